/*
 * Writes queued events and subscription requests to the server over the socket owned by the paired
 * ReceiverThread. Callers add work through send, which appends, or the indexed send, which pushes
 * with a priority. run takes one element at a time, blocking until one exists, asks the receiver
 * for its socket and writes the element. When there is no socket, or a write fails, the element is
 * pushed back on the front. When the socket has changed since the last write, the element is
 * pushed back and the head of the queue is taken again.
 */
package oracle.onc;

import java.io.IOException;
import java.net.Socket;

public class SenderThread extends Thread {

    protected void send(Notification e) {

	//
	//	create SendEvent and add to queue
	//

	SendElement se = new SendElement(e);

	if (ONS.debug)
	    ONS.outstream.println("SenderThread::send ==> queueing event e=" + e);
	
	q.enqueue(se);
    }

    protected void send(SubscriptionNotification s) {

	//
	//	create SendElement and enqueue it
	//

	SendElement se = new SendElement(s);

	if (ONS.debug)
	    ONS.outstream.println("SenderThread::send ==> queueing SubscriptionNotification e=" + s);
	
	q.enqueue(se);
    }

    protected void send(SubscriptionNotification s, int index) {

	//
	// create SendElement and push it
	//

	SendElement se = new SendElement(s);

	if (ONS.debug)
	    ONS.outstream.println("SenderThread::send ==> pushing SubscriptionNotification e=" + s + " with priority " + index);

	// Unlike the other send methods, this calls push with index as the priority instead of
	// appending.
	q.push(se, index);
    }

    public void run() {

	// Last socket written to; comparing it with the current one shows that a reconnect happened.
	Socket s = null;

	while (! shutdown) {

	    //
	    //	block here until q is non-empty
	    //

	    SendElement se = (SendElement) q.dequeue(true);

	    if (ONS.debug)
		ONS.outstream.println("SenderThread::run ==> have an event, se=" + se);
		
	    // dequeue can return null even when asked to block; the loop then checks shutdown again.
	    if (se == null)
		continue;

	    //
	    //	get Socket, get OutputStream wrapped in an OutputBuffer
	    //

	    Socket newS = r.getSocket();

	    if (ONS.debug)
		ONS.outstream.println("SenderThread::run ==> have a socket, s=" + newS);
		
	    //
	    //	If newS is null, then either we have been shutdown, or the
	    //	ReceiverThread cannot connect to the ONS daemon -- send the
	    //	SendElement that we dequeued above to the head of the queue
	    //	and if not shutdown, then loop around and get another SendElement
	    //	that we'll hopefully be able to send later down below (ONS daemon
	    //	could be temporarily down -- could be permanently down and
	    //	we're just waiting for shutdown to be called...
	    //

	    if (newS == null) {

		q.push(se);
		continue;
	    }

	    //
	    //	If newS is not null, and it is not the same as the last
	    //	one we used, then we need to push our previous event
	    //	back into the queue and try sending it again -- it must
	    //	or else we would've thrown an exception in the inner try/catch
	    //	block down below.
	    //

	    if (newS != s) {

		// s is null on the first pass, so this branch also runs before the very first send.
		q.push(se);
		se = (SendElement) q.dequeue(true);

		if (se == null)
		    continue;
	    }

	    s = newS;

	    //
	    //	send event -- question is what to do about the fact that
	    //	the OutputStream that we use below to send the event is
	    //	NOT reusable once it throws an exception -- if it winds
	    //	up throwing an exception, then the current event will be
	    //	lost -- something tells me that is OK because if the
	    //	OutputStream connection is marked at broken, then all future
	    //	attempts to write to it will fail until a new Socket
	    //	connection is made, at which point a new OutputStream is
	    //	created....
	    //

	    try {

		if (ONS.debug)
		    ONS.outstream.println("SenderThread::run ==> about to send event");
		
		// Each send wraps the socket's stream in a new OutputBuffer; SendElement's constructors
		// set exactly one of e or s.
		if (se.e != null)
		    se.e.send(new OutputBuffer(s.getOutputStream()));
		else if (se.s != null)
		    se.s.send(new OutputBuffer(s.getOutputStream()));
	    } catch (java.io.IOException e) {

		if (ONS.debug) {

		    ONS.errstream.println("SenderThread::run caught exception trying to send");
		    e.printStackTrace(ONS.errstream);
		}

		//
		//	if there was an exception sending the event, then
		//	push the SendElement back into the queue, and loop
		//	around to pick up a new Socket connection and see
		//	if we can resend the event.
		//

		q.push(se);
	    }
	}
    }

    private volatile boolean shutdown = false;
    private ONS oems;
    private ReceiverThread r;
    private NotificationQueue q;

    /**
     * A queue passed in is reused, so elements taken from an earlier sender through getSenderQueue
     * can be given to a new one. Registering with r lets the receiver resend subscriptions through
     * this thread after a reconnect.
     */
    protected SenderThread(ONS _oems, ReceiverThread r, NotificationQueue _q) {

	setDaemon(true);

	oems = _oems;
	this.r = r;

	if (_q != null)
	    q = _q;
	else
	    q = new NotificationQueue();

	r.registerSender(this);
    }
    
    protected void shutdown() {

	try {

	    // The queue is drained and closed before the flag is set.
	    q.drain_and_close();
	    shutdown = true;
	} catch (Exception e) {

	    ONS.errstream.println("Exception occured shutting down sender thread");
	    e.printStackTrace(ONS.errstream);
	}
    }

    protected boolean isReady() {

	if (r.s == null)
	    return false;
	else
	    return true;
    }

    /**
     * Unlike shutdown, leaves the queue as it is, so getSenderQueue can still take its contents.
     */
    void stopThread()
    {
	shutdown = true;
	interrupt();
    }

    /**
     * Empties the queue without blocking and returns a new queue with only the event elements, in
     * their original order; subscription elements are dropped.
     */
    NotificationQueue getSenderQueue()
    {
	NotificationQueue copyq = new NotificationQueue();
	SendElement se;

	while ((se = (SendElement) (q.dequeue(false))) != null)
	    if (se.e != null)
		copyq.enqueue(se);

	return copyq;
    }
    
}
