/*
 * An immutable pair of ints set once by the constructor, plus message constants. Codes 128 to 255
 * form the user range, matching FIRSTUSERPKT to LASTUSERPKT in MLink.
 */
package com.fenvetra.jml;

public class MLMessage
{
    public MLMessage( int m, int n )
    {
        this.m = m;
        this.n = n;
    }
    public final int m;
    public final int n;

    public static final int MLTerminateMessage = 1;
    public static final int MLInterruptMessage = 2;
    public static final int MLAbortMessage = 3;
    public static final int MLEndPacketMessage = 4;
    public static final int MLSynchronizeMessage = 5;
    public static final int MLImDyingMessage = 6;
    public static final int MLWaitingAcknowledgment = 7;
    public static final int MLMarkTopLevelMessage = 8;
    public static final int MLFirstUserMessage = 128;
    public static final int MLLastUserMessage = 255;
}
