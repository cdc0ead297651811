/*
 * Stand-in for the kernel's part of Install, which can't be had here. Given a class name, and
 * optionally a function name with arguments, it launches JInstall over a link (java with this
 * program's own class path and library path), writes the class name, prints each definition that
 * comes back up to End (or the message text of an EvaluatePacket[Message[...]]), calls the first
 * definition whose name and argument count match, with each argument typed from its pattern
 * (_Integer, _Real, _String, _Symbol), prints the result (after any EvaluatePacket sent before it,
 * which it answers with ReturnPacket[Null]), and closes the link.
 * stubs/bin/Install runs it with java's source-file mode against 001_jml/target/classes.
 */
import com.fenvetra.jml.MLEnvironment;
import com.fenvetra.jml.MLException;
import com.fenvetra.jml.MLink;

public class Install
{
    public static void main(String[] args) throws MLException
    {
        MLEnvironment env = new MLEnvironment();
        String command = quote(System.getProperty("java.home") + "/bin/java")
            + " -cp " + quote(System.getProperty("java.class.path"))
            + " -Djava.library.path=" + quote(System.getProperty("java.library.path"))
            + " com.fenvetra.jml.util.JInstall";
        MLink link = env.openArgv(new String[] { "-linkmode", "launch", "-linkname", command });
        link.putString(args[0]);
        link.endPacket();
        String call = null;
        int number = 0;
        while (link.getType() == MLink.MLTKFUNC) {
            link.getArgCount();
            if (link.getSymbol().equals("EvaluatePacket")) {
                link.checkFunction("Message");
                link.checkFunction("MessageName");
                link.getSymbol();
                link.getString();
                System.out.println(link.getString());
                link.close();
                return;
            }
            String pattern = link.getString();
            link.getString();
            int n = link.getInteger();
            System.out.println(pattern);
            String name = pattern.substring(0, pattern.indexOf('['));
            String params = pattern.substring(name.length() + 1, pattern.length() - 1);
            int count = params.isEmpty() ? 0 : params.split(",").length;
            if (call == null && args.length > 1 && name.equals(args[1]) && count == args.length - 2) {
                call = params;
                number = n;
            }
        }
        link.getSymbol();
        if (call != null) {
            link.putFunction("CallPacket", 2);
            link.putInteger(number);
            link.putFunction("List", args.length - 2);
            String[] types = call.split(",");
            for (int i = 2; i < args.length; i++) {
                String type = types[i - 2].substring(types[i - 2].indexOf('_') + 1);
                if (type.equals("Integer"))
                    link.putLongInteger(Long.parseLong(args[i]));
                else if (type.equals("Real"))
                    link.putDouble(Double.parseDouble(args[i]));
                else if (type.equals("Symbol"))
                    link.putSymbol(args[i]);
                else
                    link.putString(args[i]);
            }
            link.endPacket();
            String result = read(link);
            // As a kernel does, an EvaluatePacket before the result (a method's exception as a
            // message) is answered with ReturnPacket[Null].
            if (result.startsWith("EvaluatePacket[")) {
                System.out.println(result);
                link.newPacket();
                link.putFunction("ReturnPacket", 1);
                link.putSymbol("Null");
                link.endPacket();
                result = read(link);
            }
            System.out.println(result);
        }
        link.close();
        env.deinitialize();
    }

    static String quote(String s)
    {
        return "'" + s.replace("'", "'\\''") + "'";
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
