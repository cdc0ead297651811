/*
 * Tests TypesetConverter, which takes box text and options from a TypesetConsumer and reports
 * through its callbacks: either a dimension and then a finished image, or a failure. Consumer
 * records each callback in a queue that the test reads with a timeout. convertedHeight decodes the
 * image and checks its size and contrast. Other tests cover a bad option, cancelling a waiting
 * request, the front end link class answering a ConvertToBitmapPacket directly, and MGFImageSource
 * refusing bytes that are no image.
 */
package com.fenvetra.jml.typeset;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvetra.jml.MLException;
import com.fenvetra.jml.MLink;
import com.fenvetra.jml.util.MGFImageSource;
import com.fenvetra.jml.util.Mathematica;

import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Typesetting through the front end stand-in, and MGF images. */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TypesetConverterTest
{
    /** Records each callback as a list of objects: its name and its arguments. */
    static class Consumer implements TypesetConsumer
    {
        final String boxes;
        final Map<String, String> options = new HashMap<>();
        /**
         * Callbacks may come from another thread, and the queue hands them to the test; each test
         * reads at most two entries per consumer.
         */
        final BlockingQueue<Object[]> calls = new ArrayBlockingQueue<>(4);

        /**
         * Arguments alternate key and value; an odd count makes the last key throw
         * ArrayIndexOutOfBoundsException.
         */
        Consumer(String boxes, String... keysAndValues)
        {
            this.boxes = boxes;
            for (int i = 0; i < keysAndValues.length; i += 2)
                options.put(keysAndValues[i], keysAndValues[i + 1]);
        }

        public void conversionDimension(int width, int height)
        {
            calls.add(new Object[] { "dimension", width, height });
        }

        public void conversionComplete(ImageProducer imageProducer)
        {
            calls.add(new Object[] { "complete", imageProducer });
        }

        public void conversionFailed(Exception e)
        {
            calls.add(new Object[] { "failed", e });
        }

        public String getBoxes()
        {
            return boxes;
        }

        public String getOption(String key)
        {
            // Returns null for any key not passed to the constructor.
            return options.get(key);
        }

        Object[] next() throws InterruptedException
        {
            // Returns null if no callback comes within 60 seconds, which makes the caller's next
            // assertion fail.
            return calls.poll(60, TimeUnit.SECONDS);
        }
    }

    /** Converts and checks the image: its size as reported, dark text on a light background. */
    static int convertedHeight(Consumer c) throws InterruptedException
    {
        TypesetConverter.convert(c);
        Object[] dimension = c.next();
        assertEquals("dimension", dimension[0]);
        Object[] complete = c.next();
        assertEquals("complete", complete[0]);
        // With -1, -1 the grabber takes the whole image, and true asks for default RGB, so each
        // int is ARGB with red, green and blue at bits 16, 8 and 0.
        PixelGrabber grabber = new PixelGrabber(Toolkit.getDefaultToolkit().createImage((ImageProducer)complete[1]), 0, 0, -1, -1, true);
        // Waits up to 10 s; false means the pixels did not all arrive.
        assertTrue(grabber.grabPixels(10000));
        assertEquals(dimension[1], grabber.getWidth());
        assertEquals(dimension[2], grabber.getHeight());
        int dark = 0, light = 0;
        for (int p : (int[])grabber.getPixels()) {
            // Grey is the plain mean of red, green and blue, e.g. FF8000 gives (255 + 128 + 0) / 3
            // = 127, which counts as neither dark (below 100) nor light (above 200).
            int grey = ((p >> 16 & 255) + (p >> 8 & 255) + (p & 255)) / 3;
            dark += grey < 100 ? 1 : 0;
            light += grey > 200 ? 1 : 0;
        }
        // More than ten dark pixels and more light than dark pixels means dark marks on a light
        // ground.
        assertTrue(dark > 10 && light > dark, dark + " dark, " + light + " light");
        return grabber.getHeight();
    }

    @Test
    void requestsConvertToImages() throws InterruptedException
    {
        // In Java source "x\\^2" is the box text x\^2.
        int plain = convertedHeight(new Consumer("x\\^2"));
        int styled = convertedHeight(new Consumer("a+b", "Style", "Output", "FontSize", "30",
            "FontColor", "#FF8000", "Background", "#FFFFFF", "PageWidth", "400",
            "StyleDefinitions", "Default.nb", "FontFamily", "Times", "FormatType", "TraditionalForm"));
        // The styled request asks for FontSize 30, among other options, and its image is expected
        // to come out taller than the plain one.
        assertTrue(styled > plain);
    }

    @Test
    void aMalformedFontSizeFailsAndTheNextRequestConverts() throws InterruptedException
    {
        Consumer bad = new Consumer("x", "FontSize", "big");
        // A FontSize that is not a number is reported through conversionFailed with a
        // NumberFormatException, and a later request still converts.
        TypesetConverter.convert(bad);
        Object[] failed = bad.next();
        assertEquals("failed", failed[0]);
        assertTrue(failed[1] instanceof NumberFormatException);
        convertedHeight(new Consumer("y"));
    }

    @Test
    void aCancelledConsumerGetsNoCallback() throws InterruptedException
    {
        CountDownLatch inside = new CountDownLatch(1), release = new CountDownLatch(1);
        // first's getBoxes signals once the converter calls it and then blocks until release, so
        // second is queued and cancelled while first is still being handled.
        Consumer first = new Consumer("first") {
            public String getBoxes()
            {
                inside.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
                return boxes;
            }
        };
        Consumer second = new Consumer("second");
        TypesetConverter.convert(first);
        assertTrue(inside.await(60, TimeUnit.SECONDS));
        TypesetConverter.convert(second);
        TypesetConverter.cancel(second);
        release.countDown();
        assertEquals("dimension", first.next()[0]);
        assertEquals("complete", first.next()[0]);
        // second was cancelled before the converter reached it, so no callback for it comes within
        // a second.
        assertNull(second.calls.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void theFrontEndLinkClassAnswersARequest() throws MLException
    {
        // The link is answered with a two-element List that starts with GraphicsData["PNG",
        // bytes], and those bytes load as an MGFImageSource.
        MLink frontEnd = new Mathematica(null);
        frontEnd.putFunction("ConvertToBitmapPacket", 1);
        frontEnd.putFunction("BoxData", 1);
        frontEnd.putString("x");
        frontEnd.endPacket();
        assertEquals(2, frontEnd.checkFunction("List"));
        assertEquals(2, frontEnd.checkFunction("GraphicsData"));
        assertEquals("PNG", frontEnd.getString());
        assertNotNull(new MGFImageSource(frontEnd.getByteString(0)));
        frontEnd.close();
    }

    @Test
    void bytesThatAreNoImageAreRefused()
    {
        // Three arbitrary bytes are not an image, so the constructor throws MLException.
        assertThrows(MLException.class, () -> new MGFImageSource(new byte[] { 1, 2, 3 }));
    }
}
