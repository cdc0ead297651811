/*
 * Sends EvaluatePacket[head[arg, ...]] built from the command line to a kernel and prints the
 * expression of the ReturnPacket that comes back. Arguments that are whole numbers go as integers,
 * other numbers as reals, and the rest as symbols.
 */
import com.fenvetra.jml.MLEnvironment;
import com.fenvetra.jml.MLException;
import com.fenvetra.jml.MLink;

public class Evaluate
{
    public static void main(String[] args) throws MLException
    {
        MLEnvironment env = new MLEnvironment();
        MLink kernel = env.openProgram0(MLEnvironment.MATHKERNEL);
        kernel.putFunction("EvaluatePacket", 1);
        kernel.putFunction(args.length > 0 ? args[0] : "List", Math.max(args.length - 1, 0));
        for (int i = 1; i < args.length; i++) {
            if (args[i].matches("-?\\d+"))
                kernel.putLongInteger(Long.parseLong(args[i]));
            else if (args[i].matches("-?\\d*\\.\\d*(e-?\\d+)?"))
                kernel.putDouble(Double.parseDouble(args[i]));
            else
                kernel.putSymbol(args[i]);
        }
        kernel.endPacket();
        while (kernel.nextPacket() != MLink.RETURNPKT)
            kernel.newPacket();
        System.out.println(read(kernel));
        kernel.close();
        env.deinitialize();
    }

    static String read(MLink link) throws MLException
    {
        switch (link.getType()) {
        case MLink.MLTKFUNC:
            int n = link.getArgCount();
            StringBuilder s = new StringBuilder(read(link)).append('[');
            for (int i = 0; i < n; i++)
                s.append(i > 0 ? ", " : "").append(read(link));
            return s.append(']').toString();
        case MLink.MLTKSTR:
            return '"' + link.getString() + '"';
        case MLink.MLTKSYM:
            return link.getSymbol();
        default:
            return link.getString();
        }
    }
}
