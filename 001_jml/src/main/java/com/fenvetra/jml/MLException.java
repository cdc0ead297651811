/*
 * A checked exception that carries an int error code next to its message. The codes are the
 * constants below, and the no-argument and message-only constructors leave the code at MLEUNKNOWN
 * (-1).
 */
package com.fenvetra.jml;

public class MLException extends Exception
{
    /**
     * Package-private, so classes in this package can read or set the code directly as well as
     * through getErrorCode.
     */
    int err = MLEUNKNOWN;

    /**
     * Returns the code given to the two-argument constructor, otherwise MLEUNKNOWN.
     */
    public int getErrorCode()
    {
        return err;
    }

    public MLException()
    {
        super();
        this.err = MLEUNKNOWN;
    }

    public MLException( String s )
    {
        super( s );
        this.err = MLEUNKNOWN;
    }

    /**
     * The code is stored as given with no range check, so values past MLELAST, such as custom
     * codes built on MLEUSER, pass through unchanged.
     */
    public MLException( String s, int err )
    {
        super( s );
        this.err = err;
    }


    /**
     * Protocol error codes: MLEOK is zero, and MLEUNKNOWN is the default whenever no code is
     * supplied.
     */
    public static final int	MLEUNKNOWN = -1;
    public static final int	MLEOK       = 0;
    public static final int	MLEDEAD     = 1;
    public static final int	MLEGBAD     = 2;
    public static final int	MLEGSEQ     = 3;
    public static final int	MLEPBTK     = 4;
    public static final int	MLEPSEQ     = 5;
    public static final int	MLEPBIG     = 6;
    public static final int	MLEOVFL     = 7;
    public static final int	MLEMEM      = 8;
    public static final int	MLEACCEPT   = 9;
    public static final int	MLECONNECT  = 10;
    public static final int	MLECLOSED   = 11;
    public static final int	MLEDEPTH    = 12;
    public static final int	MLENODUPFCN = 13;
    public static final int	MLENOACK    = 15;
    public static final int	MLENODATA   = 16;
    public static final int	MLENOTDELIVERED = 17;
    public static final int	MLENOMSG    = 18;
    public static final int	MLEFAILED   = 19;

    public static final int	MLEPUTENDPACKET = 21;
    public static final int	MLENEXTPACKET   = 22;
    public static final int	MLEUNKNOWNPACKET = 23;
    public static final int	MLEGETENDPACKET = 24;
    public static final int	MLEABORT = 25;
    public static final int	MLEMORE = 26;
    public static final int	MLENEWLIB      = 27;
    public static final int	MLEOLDLIB      = 28;
    public static final int	MLEBADPARAM    = 29;

    public static final int    MLEINIT            = 32;
    public static final int    MLEARGV            = 33;
    public static final int    MLEPROTOCOL        = 34;
    public static final int    MLEMODE            = 35;
    public static final int    MLELAUNCH          = 36;
    public static final int    MLELAUNCHAGAIN     = 37;
    public static final int    MLELAUNCHSPACE     = 38;
    public static final int    MLENOPARENT        = 39;
    public static final int    MLENAMETAKEN       = 40;
    public static final int    MLENOLISTEN        = 41;
    public static final int    MLEBADNAME         = 42;
    public static final int    MLEBADHOST         = 43;
    public static final int    MLERESOURCE       = 44;
    public static final int    MLELAST            = 44; /* the last valid error code */

    /**
     * Codes 996 to 999 sit above MLELAST and below MLEUSER, outside the range that MLELAST marks
     * as valid.
     */
    public static final int    MLETRACEON  = 996;
    public static final int    MLETRACEOFF = 997;
    public static final int    MLEDEBUG    = 998;
    public static final int    MLEASSERT   = 999;

    public static final int    MLEUSER    = 1000; /* offset for custom error codes */

}
