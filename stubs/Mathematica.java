/*
 * Stand-in for the Mathematica front end, which can't be had here. It renders no boxes: it answers
 * each ConvertToBitmapPacket by drawing the request's first string, the box string as sent, in a
 * plain Java2D font, at the size of the request's "FontSize" rule when there is one, and replies
 * List[GraphicsData["PNG", bytes], List[List[0., 0.], List[width, height]]] with PNG bytes in place
 * of MGF. Other packets are discarded; it ends when its link closes. stubs/bin/Mathematica runs it
 * with java's source-file mode against 001_jml/target/classes and the built libJML.
 */
import com.fenvetra.jml.MLEnvironment;
import com.fenvetra.jml.MLException;
import com.fenvetra.jml.MLink;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class Mathematica
{
    static String boxes;
    static int fontSize;

    public static void main(String[] args) throws MLException, IOException
    {
        MLEnvironment env = new MLEnvironment();
        MLink link = env.openArgv(args);
        try {
            while (true) {
                int n = link.getArgCount();
                if (link.getSymbol().equals("ConvertToBitmapPacket")) {
                    boxes = null;
                    fontSize = 12;
                    for (int i = 0; i < n; i++)
                        walk(link);
                    reply(link);
                }
                link.newPacket();
            }
        } catch (MLException closed) {
            // the other side closed the link
        } finally {
            link.close();
            env.deinitialize();
        }
    }

    /* The text of the last atom read: in Rule[key, value] it is the key when the value comes. */
    static String key;

    /* Reads one expression, keeping its first string and the value of a "FontSize" rule. */
    static void walk(MLink link) throws MLException
    {
        switch (link.getType()) {
        case MLink.MLTKFUNC:
            int n = link.getArgCount();
            String head = null;
            if (link.getType() == MLink.MLTKSYM)
                head = link.getSymbol();
            else
                walk(link);
            for (int i = 0; i < n; i++) {
                if ("Rule".equals(head) && i == 1 && "FontSize".equals(key) && link.getType() == MLink.MLTKINT)
                    fontSize = link.getInteger();
                else
                    walk(link);
            }
            break;
        case MLink.MLTKSTR:
            key = link.getString();
            if (boxes == null)
                boxes = key;
            break;
        case MLink.MLTKSYM:
            key = link.getSymbol();
            break;
        default:
            key = link.getString();
        }
    }

    static void reply(MLink link) throws MLException, IOException
    {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, fontSize);
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        FontMetrics fm = g.getFontMetrics(font);
        int width = fm.stringWidth(boxes) + 4, height = fm.getHeight() + 4;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setFont(font);
        g.drawString(boxes, 2, 2 + fm.getAscent());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        link.putFunction("List", 2);
        link.putFunction("GraphicsData", 2);
        link.putString("PNG");
        link.putByteString(png.toByteArray());
        link.putFunction("List", 2);
        link.putFunction("List", 2);
        link.putDouble(0.);
        link.putDouble(0.);
        link.putFunction("List", 2);
        link.putDouble(width);
        link.putDouble(height);
        link.endPacket();
        link.flush();
    }
}
