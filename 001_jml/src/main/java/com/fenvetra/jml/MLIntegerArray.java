/*
 * An int-typed MLArray that passes its array and length to the MLArray checks and supplies the
 * element comparison and leaf printing that equals and toString call.
 */
package com.fenvetra.jml;

public class MLIntegerArray extends MLArray
{

    public MLIntegerArray( int[] data, int[] dims, String[] heads )
    {
        super( data, data.length, dims, heads );
    }

    public int[] getData()
    {
        return (int[]) getRawData();
    }

    /**
     * datalen is the dims product computed in MLArray.equals, which the constructor check makes
     * equal to the data length.
     */
    @Override
    protected boolean dataEquals( MLArray other, int datalen )
    {
        if ( !(other instanceof MLIntegerArray) )
            return false;
        int[] otherData = ((MLIntegerArray) other).getData();
        int[] myData = this.getData();
        for ( int i = 0; i < datalen; i++ )
            if ( otherData[i] != myData[i] )
                return false;
        return true;
    }

    @Override
    protected void appendSequence( StringBuffer sb, int start, int length )
    {
        int[] data = this.getData();
        if ( length > 0 )
            sb.append( data[start] );
        for ( int i = start + 1; i < start + length; i++ )
            sb.append( ", "+ data[i] );
    }
}
