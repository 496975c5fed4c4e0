package net.quanobex.misc.posix;

/**
 * Exit status values for a process; every value is positive and below 0x80, so it keeps its value
 * when widened to an int.
 */
public final class ExitCodes {
    public static final byte EX_OK          = 0x00;

    /**
     * Lowest error code, equal to EX_USAGE; error codes run without gaps from here to EX__MAX.
     */
    public static final byte EX__BASE       = 0x40;

public static final byte EX_USAGE       = 0x40;     /* command line usage error */
public static final byte EX_DATAERR     = 0x41;     /* data format error */
public static final byte EX_NOINPUT     = 0x42;     /* cannot open input */
public static final byte EX_NOUSER      = 0x43;     /* addressee unknown */
public static final byte EX_NOHOST      = 0x44;     /* host name unknown */
public static final byte EX_UNAVAILABLE = 0x45;     /* service unavailable */
public static final byte EX_SOFTWARE    = 0x46;     /* internal software error */
public static final byte EX_OSERR       = 0x47;     /* system error (e.g., can't fork) */
public static final byte EX_OSFILE      = 0x48;     /* critical OS file missing */
public static final byte EX_CANTCREAT   = 0x49;     /* can't create (user) output file */
public static final byte EX_IOERR       = 0x4a;     /* input/output error */
public static final byte EX_TEMPFAIL    = 0x4b;     /* temp failure; user is invited to retry */
public static final byte EX_PROTOCOL    = 0x4c;     /* remote error in protocol */
public static final byte EX_NOPERM      = 0x4d;     /* permission denied */
public static final byte EX_CONFIG      = 0x4e;     /* configuration error */

/**
 * Must equal the highest code above; raise it when adding one.
 */
public static final byte EX__MAX        = 0x4e;
}
