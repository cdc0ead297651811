/*
 * The callback type that installMessageHandler takes; message receives the link and the MLMessage.
 */
package com.fenvetra.jml;

public interface MLMessageHandler
{
    public void message( MLink link, MLMessage mlmsg );
}
