/*
 * Keeps a flat primitive array with a shape (dims) and one head name per dimension, and the
 * constructor requires the product of the dims to equal the data length. toString walks the dims
 * recursively and lets each subclass print its leaf runs through appendSequence. equals compares
 * shape and heads, then hands the element count to the subclass's dataEquals. The data is stored
 * only as an Object, so subclasses pass its length in separately.
 */
package com.fenvetra.jml;

public class MLArray
{
    private Object data;
    private int[] dims;
    private String[] heads;

    /**
     * Example: dims {2, 3} with null heads needs datalen 6 and gets heads {"List", "List"}. Only
     * the last dimension may be zero, so {3, 0} passes with datalen 0 while {0, 3} is rejected.
     * The data array is kept as given, not copied.
     */
    protected MLArray( Object data, int datalen, int[] dims, String[] heads )
    {
        this.data = data;
        this.dims = dims.clone();
        if ( heads != null )
            this.heads = heads.clone();
        else
            this.heads = new String[dims.length];

        if ( this.data == null )
            throw new NullPointerException( "data is null" );
        if ( this.heads.length != this.dims.length )
            throw new ArrayIndexOutOfBoundsException( "dimensions and heads have different lengths" );
        int ind = 1;
        for ( int i = 0; i < dims.length; i++ )
        {
            if ( this.dims[i] < 0 )
                throw new ArrayIndexOutOfBoundsException( "dimension "+(i+1)+" is negative" );
            if ( this.dims[i] == 0 && i != ( this.dims.length - 1 ) )
                throw new ArrayIndexOutOfBoundsException( "dimension "+(i+1)+" is zero" );
            ind *= this.dims[i];
            if ( this.heads[i] == null )
                this.heads[i] = "List";
        }
        if ( datalen != ind )
            throw new ArrayIndexOutOfBoundsException( "length of data does not match dimensions" );
    }

    protected Object getRawData()
    {
        return this.data;
    }

    /**
     * The typed subclasses override this to print data[start] through data[start + length - 1].
     */
    protected void appendSequence( StringBuffer sb, int start, int length )
    {
        sb.append( "..." );
    }

    /**
     * This version treats an array as equal only to itself; the subclasses override it to compare
     * datalen elements.
     */
    protected boolean dataEquals( MLArray other, int datalen )
    {
        if ( this != other )
            return false;
        return true;
    }

    // return index of next element
    private int appendLevel( StringBuffer sb, int level, int index )
    {
        // A "List" head prints as braces and any other head h prints as h[...]. With dims {2, 3},
        // the two inner calls use indexes 0–2 and 3–5, giving {{a, b, c}, {d, e, f}}.
        sb.append( heads[level].equals("List") ? "{" : heads[level]+"[" );
        int ind = index;
        if ( level < dims.length - 1 )
        {
            for ( int i = 0; i < dims[level]; i++ )
            {
                ind = appendLevel( sb, level + 1, ind );
                if ( i < dims[level] - 1 )
                    sb.append( ", " );
            }
        }
        else
        {
            appendSequence( sb, index, dims[level] );
            ind += dims[level];
        }
        sb.append( heads[level].equals("List") ? "}" : "]" );
        return ind;
    }


    @Override
    public String toString()
    {
        StringBuffer rval = new StringBuffer();
        appendLevel( rval, 0, 0 );
        return rval.toString();
    }

    @Override
    public boolean equals( Object other )
    {
        if ( other == null )
            return false;
        if ( !(other instanceof MLArray) )
            return false;
        MLArray oArray = (MLArray) other;

        if ( this.dims.length != oArray.dims.length )
            return false;
        int ind = 1;
        for ( int i = 0; i < dims.length; i++ )
        {
            ind *= this.dims[i];
            if ( dims[i] != oArray.dims[i] )
                return false;
            if ( !(heads[i].equals( oArray.heads[i] ) ) )
                return false;
        }
        return this.dataEquals( oArray, ind );
    }

    // Equal arrays have equal dims and heads, so these give equal arrays equal hash codes.
    @Override
    public int hashCode()
    {
        return 31 * java.util.Arrays.hashCode( dims ) + java.util.Arrays.hashCode( heads );
    }

    public int[] getDimensions()
    {
        return this.dims.clone();
    }

    public String[] getHeads()
    {
        return this.heads.clone();
    }

}
