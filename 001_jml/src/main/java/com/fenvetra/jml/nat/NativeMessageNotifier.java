/*
 * Runs one message-handler callback on its own thread: the constructor stores the handler, link
 * and message, and when the thread starts, run passes the link and message to the handler once.
 */
package com.fenvetra.jml.nat;

import com.fenvetra.jml.MLMessage;
import com.fenvetra.jml.MLMessageHandler;
import com.fenvetra.jml.MLink;

class NativeMessageNotifier extends Thread
{
/*******************************************************************************
 * Basic constructor. Just poke values.
 */
NativeMessageNotifier(
    MLMessageHandler handler,
    MLink link,
    MLMessage type
)
{
    this.handler = handler;
    this.link = link;
    this.type = type;
} /* constructor */



public void run()
{
    handler.message(link, type);
} /* run */



/*******************************************************************************
 * Attachments
 */

private MLMessageHandler handler;
private MLink link;
private MLMessage type;

} /* class NativeMessageNotifier */
