/*
 * A long-typed MLArray that passes its array and length to the MLArray checks and supplies the
 * element comparison and leaf printing that equals and toString call.
 */
package com.fenvetra.jml;

public class MLLongIntegerArray extends MLArray
{

    public MLLongIntegerArray( long[] data, int[] dims, String[] heads )
    {
        super( data, data.length, dims, heads  );
    }

    public long[] getData()
    {
        return (long[]) getRawData();
    }

    @Override
    protected boolean dataEquals( MLArray other, int datalen )
    {
        if ( !(other instanceof MLLongIntegerArray) )
            return false;
        long[] otherData = ((MLLongIntegerArray) other).getData();
        long[] myData = this.getData();
        for ( int i = 0; i < datalen; i++ )
            if ( otherData[i] != myData[i] )
                return false;
        return true;
    }

    /**
     * Example: data {1, 2, 3, 4, 5, 6} with start 3 and length 3 appends "4, 5, 6", the second row
     * of a {2, 3} array.
     */
    @Override
    protected void appendSequence( StringBuffer sb, int start, int length )
    {
        long[] data = this.getData();
        if ( length > 0 )
            sb.append( data[start] );
        for ( int i = start + 1; i < start + length; i++ )
            sb.append( ", "+ data[i] );
    }

}
