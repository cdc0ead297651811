/*
 * A float-typed MLArray that passes its array and length to the MLArray checks and supplies the
 * element comparison and leaf printing that equals and toString call.
 */
package com.fenvetra.jml;

public class MLFloatArray extends MLArray
{

    public MLFloatArray( float[] data, int[] dims, String[] heads )
    {
        super( data, data.length, dims, heads );
    }

    public float[] getData()
    {
        return (float[]) getRawData();
    }

    @Override
    protected boolean dataEquals( MLArray other, int datalen )
    {
        if ( !(other instanceof MLFloatArray) )
            return false;
        float[] otherData = ((MLFloatArray) other).getData();
        float[] myData = this.getData();
        for ( int i = 0; i < datalen; i++ )
            if ( otherData[i] != myData[i] )
                return false;
        return true;
    }

    /**
     * Example: data {1.0f, 2.5f} with start 0 and length 2 appends "1.0, 2.5"; length 0 appends
     * nothing.
     */
    @Override
    protected void appendSequence( StringBuffer sb, int start, int length )
    {
        float[] data = this.getData();
        if ( length > 0 )
            sb.append( data[start] );
        for ( int i = start+1; i < start + length; i++ )
            sb.append( ", "+ data[i] );
    }

}
