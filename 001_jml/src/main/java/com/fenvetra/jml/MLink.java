/*
 * An abstract link type that declares the whole API and implements none of it. It has typed
 * get/put pairs for scalars, lists, strings, symbols and the MLArray subclasses, plus packet,
 * mark, message and connection operations. The int constants name token types, packet kinds and
 * numeric encodings, all passed as plain ints. Errors come back as MLException. Methods declared
 * without a throws clause cannot raise that checked exception.
 */
package com.fenvetra.jml;

public abstract class MLink
{

    /**
     * MLMark has no fields, so whatever a mark records is kept by the implementation, not in the
     * MLMark class itself.
     */
    public abstract MLMark   createMark() throws MLException;
    /**
     * Token type constants. They are plain ints, so the signatures do not keep them apart from
     * packet constants; MLTKERR and ILLEGALPKT are both 0.
     */
    public static final int MLTKERR   = 0;
    public static final int MLTKINT   = 43;
    public static final int MLTKFUNC  = 70;
    public static final int MLTKREAL  = 42;
    public static final int MLTKSTR   = 34;
    public static final int MLTKSYM   = 35;
    public static final int MLTKPACKED = 80;
    public static final int MLTKARRAY  = 65;
    public static final int MLTKDIM    = 68;

    public abstract void     seekMark( MLMark v, int i ) throws MLException;
    public abstract void     destroyMark( MLMark v );
    public abstract int      getArgCount() throws MLException;
    /**
     * putMessage and getMessage declare no MLException; getMessage returns an MLMessage, whose two
     * ints are fixed at construction.
     */
    public abstract boolean  putMessage( int m );
    public abstract MLMessage getMessage();
    public abstract int      getNext() throws MLException;
    public abstract int      getRawType() throws MLException;
    public abstract void     putNext( int t ) throws MLException;

    public abstract int      expressionsToGet() throws MLException;

    /**
     * Packet kind constants; FIRSTUSERPKT (128) and LASTUSERPKT (255) bound the user-defined
     * kinds.
     */
    public static final int ILLEGALPKT    = 0;
    public static final int CALLPKT       = 7;

    public static final int EVALUATEPKT   = 13;
    public static final int RETURNPKT     = 3;

    public static final int INPUTNAMEPKT  = 8;
    public static final int ENTERTEXTPKT  = 14;
    public static final int ENTEREXPRPKT  = 15;
    public static final int OUTPUTNAMEPKT = 9;
    public static final int RETURNTEXTPKT = 4;
    public static final int RETURNEXPRPKT = 16;

    public static final int DISPLAYPKT    = 11;
    public static final int DISPLAYENDPKT = 12;
    public static final int MESSAGEPKT    = 5;
    public static final int TEXTPKT       = 2;
    public static final int INPUTPKT      = 1;
    public static final int INPUTSTRPKT   = 21;
    public static final int MENUPKT       = 6;
    public static final int SYNTAXPKT     = 10;
    public static final int SUSPENDPKT    = 17;
    public static final int RESUMEPKT     = 18;
    public static final int BEGINDLGPKT   = 19;
    public static final int ENDDLGPKT     = 20;

    public static final int FIRSTUSERPKT  = 128;
    public static final int LASTUSERPKT   = 255;

    public abstract int  getType() throws MLException;
    public abstract void putType( int i ) throws MLException;

    public abstract void transferExpression( MLink other ) throws MLException;

    /**
     * ready, name, setName and number declare no checked exception, unlike nextPacket, newPacket
     * and takeLast beside them.
     */
    public abstract boolean ready();
    public abstract int  nextPacket() throws MLException;
    public abstract void newPacket() throws MLException;
    public abstract String name();
    public abstract void setName( String name );
    public abstract int  number();
    public abstract void takeLast( int n ) throws MLException;

    /**
     * Getters and putters come in pairs of the same Java type: long with long[], float with
     * float[], double with double[], plus symbols and strings.
     */
    public abstract long   getLongInteger() throws MLException;
    public abstract float  getFloat() throws MLException;
    public abstract double getDouble() throws MLException;

    public abstract long[]   getLongIntegerList() throws MLException;
    public abstract float[]  getFloatList() throws MLException;
    public abstract double[] getDoubleList() throws MLException;

    public abstract String getSymbol() throws MLException;
    public abstract String getString() throws MLException;

    public abstract void putLongInteger(   long   i ) throws MLException;
    public abstract void putFloat(  float  i ) throws MLException;
    public abstract void putDouble( double i ) throws MLException;

    public abstract void putLongIntegerList(   long[]   i ) throws MLException;
    public abstract void putFloatList(  float[]  i ) throws MLException;
    public abstract void putDoubleList( double[] i ) throws MLException;

    public abstract void putSymbol( String s ) throws MLException;
    public abstract void putString( String s ) throws MLException;

    public abstract int getInteger() throws MLException;
    public abstract void putInteger( int i ) throws MLException;

    public abstract int[] getIntegerList() throws MLException;
    public abstract void putIntegerList( int[] i ) throws MLException;

    public abstract short getShortInteger() throws MLException;
    public abstract void putShortInteger( short i ) throws MLException;

    public abstract short[] getShortIntegerList() throws MLException;
    public abstract void putShortIntegerList( short[] i ) throws MLException;

    /**
     * The MLArray subclass constructors throw ArrayIndexOutOfBoundsException when the data length
     * differs from the dims product, so an implementation must build these results with matching
     * dims and data.
     */
    public abstract MLIntegerArray    getIntegerArray()    throws MLException;
    public abstract MLShortIntegerArray getShortIntegerArray()    throws MLException;
    public abstract MLLongIntegerArray   getLongIntegerArray()   throws MLException;
    public abstract MLFloatArray getFloatArray()   throws MLException;
    public abstract MLDoubleArray getDoubleArray() throws MLException;

    /**
     * For the arrays passed in, getDimensions and getHeads return copies, while getData returns
     * the array held inside.
     */
    public abstract void         putIntegerArray( MLIntegerArray a ) throws MLException;
    public abstract void         putShortIntegerArray( MLShortIntegerArray a ) throws MLException;
    public abstract void         putLongIntegerArray( MLLongIntegerArray a )throws MLException;
    public abstract void         putFloatArray( MLFloatArray a )   throws MLException;
    public abstract void         putDoubleArray( MLDoubleArray a ) throws MLException;

    public abstract void flush() throws MLException;
    public abstract byte[] getByteString( int n ) throws MLException;
    public abstract void   putByteString( byte[] b ) throws MLException;
    public abstract int checkFunction( String name ) throws MLException;
    public abstract void putArgCount( int n ) throws MLException;
    public abstract void putFunction( String name, int n ) throws MLException;

    /**
     * abort, close, messageReady and the handler methods declare no checked exception; handlers
     * passed here implement MLMessageHandler.message(MLink, MLMessage).
     */
    public abstract void abort();
    public abstract void connect() throws MLException;
    public abstract void close();
    public abstract void activate() throws MLException;
    public abstract void endPacket() throws MLException;
    public abstract boolean messageReady();
    public abstract void installMessageHandler( MLMessageHandler handler );
    public abstract void uninstallMessageHandler( MLMessageHandler handler );

    
    /**
     * Numeric encoding codes, named by width, sign and byte order. Each little-endian code here is
     * its big-endian counterpart plus 0x40, as with 0xa2 and 0xe2, or 0xb4 and 0xf4.
     */
    public static final int MLTK_8BIT_SIGNED_2sCOMPLEMENT_INTEGER = 0xa0;
    public static final int MLTK_8BIT_UNSIGNED_2sCOMPLEMENT_INTEGER  = 0xa1;

    public static final int MLTK_16BIT_SIGNED_2sCOMPLEMENT_BIGENDIAN_INTEGER = 0xa2;
    public static final int MLTK_16BIT_UNSIGNED_2sCOMPLEMENT_BIGENDIAN_INTEGER  = 0xa3;

    public static final int MLTK_32BIT_SIGNED_2sCOMPLEMENT_BIGENDIAN_INTEGER = 0xa4;
    public static final int MLTK_32BIT_UNSIGNED_2sCOMPLEMENT_BIGENDIAN_INTEGER  = 0xa5;

    public static final int MLTK_16BIT_SIGNED_2sCOMPLEMENT_LITTLEENDIAN_INTEGER = 0xe2;
    public static final int MLTK_16BIT_UNSIGNED_2sCOMPLEMENT_LITTLEENDIAN_INTEGER  = 0xe3;

    public static final int MLTK_32BIT_SIGNED_2sCOMPLEMENT_LITTLEENDIAN_INTEGER = 0xe4;
    public static final int MLTK_32BIT_UNSIGNED_2sCOMPLEMENT_LITTLEENDIAN_INTEGER  = 0xe5;

    public static final int MLTK_BIGENDIAN_IEEE754_SINGLE =   0xb4;
    public static final int MLTK_BIGENDIAN_IEEE754_DOUBLE =   0xb6;

    public static final int MLTK_LITTLEENDIAN_IEEE754_SINGLE = 0xf4;
    public static final int MLTK_LITTLEENDIAN_IEEE754_DOUBLE =  0xf6;

    
}
