/*
 * Stand-in for the Mathematica kernel, which can't be had here. It evaluates nothing: it answers
 * each EvaluatePacket[e] with ReturnPacket[e], the expression as it came, discards every other
 * packet, and ends when its link closes. stubs/bin/MathKernel runs it with java's source-file mode
 * against 001_jml/target/classes and the built libJML, opening its link from its command line.
 */
import com.fenvetra.jml.MLEnvironment;
import com.fenvetra.jml.MLException;
import com.fenvetra.jml.MLink;

public class MathKernel
{
    public static void main(String[] args) throws MLException
    {
        MLEnvironment env = new MLEnvironment();
        MLink link = env.openArgv(args);
        try {
            while (true) {
                if (link.nextPacket() == MLink.EVALUATEPKT) {
                    link.putFunction("ReturnPacket", 1);
                    link.transferExpression(link);
                    link.endPacket();
                } else {
                    link.newPacket();
                }
            }
        } catch (MLException closed) {
            // the other side closed the link
        } finally {
            link.close();
            env.deinitialize();
        }
    }
}
