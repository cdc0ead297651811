/*
 * A double-typed MLArray that passes its array and length to the MLArray checks and supplies the
 * element comparison and leaf printing that equals and toString call.
 */
package com.fenvetra.jml;

public class MLDoubleArray extends MLArray
{

    public MLDoubleArray( double[] data, int[] dims, String[] heads )
    {
        super( data, data.length, dims, heads );
    }

    public double[] getData()
    {
        return (double[]) getRawData();
    }

    @Override
    protected boolean dataEquals( MLArray other, int datalen )
    {
        if ( !(other instanceof MLDoubleArray) )
            return false;
        double[] otherData = ((MLDoubleArray) other).getData();
        double[] myData = this.getData();
        for ( int i = 0; i < datalen; i++ )
            if ( otherData[i] != myData[i] )
                return false;
        return true;
    }

    /**
     * Example: data {1.5, 2.0, 3.0} with start 1 and length 2 appends "2.0, 3.0"; length 0 appends
     * nothing.
     */
    @Override
    protected void appendSequence( StringBuffer sb, int start, int length )
    {
        double[] data = this.getData();
        if ( length > 0 )
            sb.append( data[start] );
        for ( int i = start + 1; i < start + length; i++ )
            sb.append( ", "+ data[i] );
    }

}
