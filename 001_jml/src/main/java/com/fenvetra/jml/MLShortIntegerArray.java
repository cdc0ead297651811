/*
 * A short-typed MLArray that passes its array and length to the MLArray checks and supplies the
 * element comparison and leaf printing that equals and toString call.
 */
package com.fenvetra.jml;

public class MLShortIntegerArray extends MLArray
{

    public MLShortIntegerArray( short[] data, int[] dims, String[] heads )
    {
        super( data, data.length, dims, heads );
    }

    public short[] getData()
    {
        return (short[]) getRawData();
    }

    /**
     * Any other type gives false even when the numbers match, so a short array never equals an int
     * array with the same values.
     */
    @Override
    protected boolean dataEquals( MLArray other, int datalen )
    {
        if ( !(other instanceof MLShortIntegerArray) )
            return false;
        short[] otherData = ((MLShortIntegerArray) other).getData();
        short[] myData = this.getData();
        for ( int i = 0; i < datalen; i++ )
            if ( otherData[i] != myData[i] )
                return false;
        return true;
    }


    @Override
    protected void appendSequence( StringBuffer sb, int start, int length )
    {
        short[] data = this.getData();
        if ( length > 0 )
            sb.append( data[start] );
        for ( int i = start+1; i < start + length; i++ )
            sb.append( ", "+ data[i] );
    }

}
