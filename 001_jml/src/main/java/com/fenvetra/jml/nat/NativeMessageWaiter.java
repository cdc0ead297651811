package com.fenvetra.jml.nat;

import com.fenvetra.jml.MLException;
import com.fenvetra.jml.MLMessage;

import java.util.Vector;

/**
 * Background thread that waits for native messages and passes them to registered links. It starts
 * itself from the constructor.
 */
class NativeMessageWaiter extends Thread
{
/*******************************************************************************
 * Basic constructor.
 */
NativeMessageWaiter()
{
    links = new Vector(4);

    /* Some environments may not allow this */
    try {
	// Daemon, so it does not keep the JVM alive. If that is refused, it runs as a normal thread.
	setDaemon(true);
    } catch (SecurityException ex) {
    }

    /* Start the thread */
    start();
} /* constructor */



public void run()
{
    /* Local array of links for faster access */
    Object[] links = new Object[this.links.capacity()];

    outerLoop:
    while (true) {
	/* Wait as long as reasonable */
	try {
	    NativeEnvironment.messageWait(500);
	} catch (MLException ex) {
	    // An MLException from the wait ends this thread for good.
	    break outerLoop;
	}

	int n;

	/* Copy the vector */
	synchronized (this.links) {
	    // Links are copied under the lock so the scan runs without it. Links registered during a
	    // scan are seen in the next round.
	    if (this.links.capacity() > links.length)
		links = new Object[this.links.capacity()];
	    this.links.copyInto(links);
	    n = this.links.size();
	}

	/* Search the entire list again and again 'til nothing is left */
	boolean found;
	// Rescans until a full pass finds no message. Closed links leave the registry but stay in the
	// local copy until the next round.
	do {
	    found = false;
	    for (int i = 0; i < n; ++i) {
		NativeLink nl = (NativeLink)links[i];
		if (nl.hasMessageHandlers()) {
		    MLMessage mt = nl.getMessage();
		    if (mt != null) {
			found = true;
			try {
			    nl.notifyMessageHandlers(mt);
			} catch (Exception ex) {}
		    }
		}
		if (!nl.isOpen()) {
		    synchronized (this.links) {
			this.links.removeElement(nl);
		    }
		}
	    }
	} while (found);
    }

} /* run */



/*******************************************************************************
 * Register links with this waiter.
 */
void registerLink(
    NativeLink l
)
{
    synchronized (this.links) {
	links.addElement(l);
    }
} /* registerLink */



/*******************************************************************************
 * Unregister links from this waiter
 */
void unregisterLink(
    NativeLink l
)
{
    synchronized (this.links) {
	links.removeElement(l);
    }
} /* unregisterLink */



/*******************************************************************************
 * Attachments
 */

private Vector links;

} /* class NativeMessageWaiter */
