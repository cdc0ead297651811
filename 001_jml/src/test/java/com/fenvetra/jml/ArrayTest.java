/*
 * Tests that each typed MLArray and each typed list comes back unchanged from a put and get on one
 * loopback link, read in the same order they were put. It also checks that a get whose shape or
 * kind does not match throws a coded MLException and leaves the refused list for a later get.
 * Last, it checks that array values compare, hash and print by dimensions, data and element type.
 * The first two tests each open their own MLEnvironment and loopback link and close both at the
 * end; the last needs no link.
 */
package com.fenvetra.jml;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Numeric arrays and lists over a loopback link, and the MLArray values themselves. */
class ArrayTest
{
    @Test
    void everyKindOfArrayAndListRoundTrips() throws MLException
    {
        MLEnvironment env = new MLEnvironment();
        MLink link = env.openLoopback();
        // Dims {2, 3} mean 2 rows of 3, so each data array below holds exactly 6 values, and heads
        // name the head at each level, outermost first.
        int[] dims = { 2, 3 };
        String[] heads = { "Matrix", "Row" };
        // Each array ends with an extreme of its type (Integer.MAX_VALUE, -32768, Long.MAX_VALUE,
        // 1e300), so any narrowing on the way would show.
        MLIntegerArray ints = new MLIntegerArray(new int[] { 1, -2, 3, 4, 5, Integer.MAX_VALUE }, dims, heads);
        MLShortIntegerArray shorts = new MLShortIntegerArray(new short[] { 1, 2, 3, 4, 5, -32768 }, dims, heads);
        MLLongIntegerArray longs = new MLLongIntegerArray(new long[] { 1, 2, 3, 4, 5, Long.MAX_VALUE }, dims, heads);
        MLFloatArray floats = new MLFloatArray(new float[] { 0.1f, 2, 3, 4, 5, 6 }, dims, heads);
        MLDoubleArray doubles = new MLDoubleArray(new double[] { 0.1, 2, 3, 4, 5, 1e300 }, dims, heads);
        link.putIntegerArray(ints);
        link.putShortIntegerArray(shorts);
        link.putLongIntegerArray(longs);
        link.putFloatArray(floats);
        link.putDoubleArray(doubles);
        // The lists cover two, one and zero elements; the empty double list checks that an empty
        // put reads back as an empty array.
        link.putIntegerList(new int[] { 7, 8 });
        link.putShortIntegerList(new short[] { 9 });
        link.putLongIntegerList(new long[] { 1L << 40 });
        link.putFloatList(new float[] { 1.5f });
        link.putDoubleList(new double[0]);
        // Gets follow the order of the puts, since the loopback link returns expressions first in,
        // first out; assertEquals relies on MLArray.equals.
        assertEquals(ints, link.getIntegerArray());
        assertEquals(shorts, link.getShortIntegerArray());
        assertEquals(longs, link.getLongIntegerArray());
        assertEquals(floats, link.getFloatArray());
        assertEquals(doubles, link.getDoubleArray());
        assertArrayEquals(new int[] { 7, 8 }, link.getIntegerList());
        assertArrayEquals(new short[] { 9 }, link.getShortIntegerList());
        assertArrayEquals(new long[] { 1L << 40 }, link.getLongIntegerList());
        assertArrayEquals(new float[] { 1.5f }, link.getFloatList());
        assertArrayEquals(new double[0], link.getDoubleList());
        link.close();
        env.deinitialize();
    }

    @Test
    void arraysThatDoNotFitAreRefusedAndLeftToRead() throws MLException
    {
        MLEnvironment env = new MLEnvironment();
        MLink link = env.openLoopback();
        // A 1x2 array has two levels, and getIntegerList refuses it with MLEGSEQ.
        link.putIntegerArray(new MLIntegerArray(new int[] { 1, 2 }, new int[] { 1, 2 }, null));
        assertEquals(MLException.MLEGSEQ, assertThrows(MLException.class, link::getIntegerList).getErrorCode());

        // The refused real list stays on the link: the integer list put after it is reached only
        // after getDoubleList has read the 1.5.
        link.putDoubleList(new double[] { 1.5 });
        assertEquals(MLException.MLEGSEQ, assertThrows(MLException.class, link::getIntegerList).getErrorCode());
        link.putIntegerList(new int[] { 40000 });
        assertArrayEquals(new double[] { 1.5 }, link.getDoubleList());
        // 40000 is above the short maximum of 32767, so getShortIntegerList fails with MLEOVFL,
        // and the same list then reads as floats, so the failed get consumed nothing.
        assertEquals(MLException.MLEOVFL, assertThrows(MLException.class, link::getShortIntegerList).getErrorCode());
        assertArrayEquals(new float[] { 40000 }, link.getFloatList());

        // List[{1}, {2, 3}] has rows of unequal length, which no rectangular array can hold, so
        // getIntegerArray gives MLEGSEQ.
        link.putFunction("List", 2);
        link.putIntegerList(new int[] { 1 });
        link.putIntegerList(new int[] { 2, 3 });
        assertEquals(MLException.MLEGSEQ, assertThrows(MLException.class, link::getIntegerArray).getErrorCode());
        // List[x] holds a symbol where a number must be, so getDoubleArray is refused as well.
        link.putFunction("List", 1);
        link.putSymbol("x");
        assertEquals(MLException.MLEGSEQ, assertThrows(MLException.class, link::getDoubleArray).getErrorCode());
        link.close();
        env.deinitialize();
    }

    @Test
    void valueArraysPrintAndCompare()
    {
        // The inner head is null here and "List" below, yet the two compare equal, hash alike (the
        // HashSet keeps one) and print the inner level as braces, so a null head acts as List.
        MLIntegerArray a = new MLIntegerArray(new int[] { 1, 2, 3, 4, 5, 6 }, new int[] { 2, 3 }, new String[] { "f", null });
        assertEquals("f[{1, 2, 3}, {4, 5, 6}]", a.toString());
        MLIntegerArray same = new MLIntegerArray(new int[] { 1, 2, 3, 4, 5, 6 }, new int[] { 2, 3 }, new String[] { "f", "List" });
        assertEquals(a, same);
        assertEquals(1, new java.util.HashSet<>(java.util.Arrays.asList(a, same)).size());
        // Dims {3, 2}, one changed element, or a long array of equal values each gives a value
        // that is not equal, so equality takes in shape, data and element type.
        assertNotEquals(a, new MLIntegerArray(new int[] { 1, 2, 3, 4, 5, 6 }, new int[] { 3, 2 }, new String[] { "f", "List" }));
        assertNotEquals(a, new MLIntegerArray(new int[] { 1, 2, 3, 4, 5, 7 }, new int[] { 2, 3 }, new String[] { "f", "List" }));
        assertNotEquals(a, new MLLongIntegerArray(new long[] { 1, 2, 3, 4, 5, 6 }, new int[] { 2, 3 }, new String[] { "f", "List" }));
        assertEquals("{}", new MLDoubleArray(new double[0], new int[] { 0 }, null).toString());
        // Each mismatch throws ArrayIndexOutOfBoundsException at construction: one value for dims
        // {2}, dims {0, 2} even with no data, and two heads for a single dimension.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new MLFloatArray(new float[1], new int[] { 2 }, null));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new MLFloatArray(new float[0], new int[] { 0, 2 }, null));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new MLShortIntegerArray(new short[1], new int[] { 1 }, new String[2]));
    }
}
