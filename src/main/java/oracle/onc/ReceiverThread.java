/*
 * Owns the connection to one notification server. It opens a plain or SSL socket, sends a connect
 * request and reads the server's greeting, which sets the cluster and instance identifiers on the
 * shared ONS object. It then loops reading POST messages: status messages go to
 * handleSubscriptionReply, and event messages are parsed into Notification objects and passed to
 * deliver. The SenderThread registered through registerSender writes on the same socket, which it
 * gets from getSocket; that call blocks on socketlock until a connection exists. After a read
 * failure the socket is dropped and run reconnects, waiting between tries from 500 ms up to 10 s,
 * and once reconnected it sends the subscriptions again.
 */
package oracle.onc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import oracle.security.pki.OracleWallet;

public class ReceiverThread extends Thread {

    /**
     * Null while disconnected. It is set to a connected socket only inside socketlock, which is
     * the lock getSocket waits on.
     */
    protected Socket s;
    
    protected void registerSender(SenderThread st) {

	sender = st;
    }
	
    /**
     * This method is called by the SenderThread prior to sending anything.
     * If the socket is alread up and we are not shutting down, then
     * a Socket instance is returned immediately.  Else, we simply
     * block (infinitely) until the socket comes up (or we are shutting down).
     * If we are shutting down then the method returns null immediately.
     */

    protected Socket getSocket() {

	Socket socket = null;

	// Returns early without taking the lock; the loop below checks shutdown again.
	if (shutdown)
	    return null;
		
	synchronized (socketlock) {

	    // Loops rather than waiting once, because Object.wait can return without a notify; waiters
	    // tells establishConnection whether anyone needs to be woken.
	    while (! shutdown && s == null) {

		try {

		    waiters++;
		    socketlock.wait();
		} catch (Exception e) { }

		// Decremented after every wake-up, whether it came from notify or from an exception, so
		// the count matches the threads still inside wait.
		waiters--;
	    }

	    socket = s;
	}
	
	return socket;
    }

    /**
     * Connects synchronously before the thread starts. If this first attempt fails, s stays null
     * and run goes straight to its reconnect loop.
     */
    protected ReceiverThread(String hostname, int port, ServerElement se, ONS _oems) {

	setDaemon(true);

	oems = _oems;
	this.se = se;
	this.hostname = hostname;
	this.port = port;
	socketlock = new Object();

	firstconnection = true;
	// firstconnection must be true before this call so that the first success does not resend
	// subscriptions; sender is still null here.
	establishConnection();
    }

    /**
     * Clears s, then tries to connect and complete the handshake. Nothing is thrown to the caller:
     * any exception closes the partial socket and leaves s null, and callers test s to see whether
     * it worked.
     */
    private void establishConnection() {

	InputStream in;

	Socket sock = null;
	s = null;

	try {

	    //
	    //	check if we're using SSL
	    //

	    if (oems.walletfile == null && oems.keystore == null)
		sock = new Socket(hostname, port);
	    else {

		if (ONS.debug)
		    ONS.outstream.println("ReceiverThread::establishConnection ==> Using SSL, walletfile is " + oems.walletfile);

		SSLContext sctx = SSLContext.getInstance(ONS.ONS_SSL_CONTEXT_PROTOCOL);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(ONS.ONS_SSL_KEY_MANAGEMENT);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(ONS.ONS_SSL_KEY_MANAGEMENT);
		KeyStore ks = oems.keystore;

		// A key store given to the ONS constructor is used as it is; only without one is the
		// wallet opened.
		if (ks == null) {

		    OracleWallet ow = new OracleWallet();

		    ow.open(oems.walletfile, oems.password);

		    ks = ow.getKeyStore();
		}

		// The key and trust managers both come from the wallet's keystore, so the wallet supplies
		// both the client keys and the trusted certificates; the same password opens the wallet
		// and unlocks its keys.
		kmf.init(ks, oems.password);
		tmf.init(ks);
		sctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		SocketFactory factory = sctx.getSocketFactory();
		sock = factory.createSocket(hostname, port);
	    }

	    OutputStream os = sock.getOutputStream();
	    OutputBuffer buf = new OutputBuffer(os);

	    //
	    //	send the connection message
	    //

	    buf.putBytes(connectmessage, connectmessage.length);

	    //
	    //	check if we want to get events only from form-factor local
	    //

	    if (ONS.localConn) {

		// The form factor becomes the value of the "FormFactor: " header that ends connectmessage;
		// when localConn is off, that header is sent with an empty value.
		String formFactor = ONS.readFormFactor(oems.oraclehome);
		buf.putString(formFactor);
	    }

	    //
	    //	finish connect message, and flush
	    //

	    buf.putBytes(endconnect, endconnect.length);
	    // Without the flush the request could stay in the buffer while the next step blocks
	    // reading the reply.
	    buf.flush();

	    //
	    //	get InputStream from socket
	    //

	    in     = sock.getInputStream();

	    //
	    //	process greeting message from server
	    //

	    InputBuffer ibuf = new InputBuffer(in);

	    // Assumes exactly five header lines and then a blank line; their contents are read and
	    // thrown away.
	    ibuf.getNextString();  // get HTTP string
	    ibuf.getNextString();  // get Version: string
	    ibuf.getNextString();  // get FormFactor: string
	    ibuf.getNextString();  // get RemoteFormFactor: string
	    ibuf.getNextString();  // get Notify: string
	    ibuf.getNextString(); // Get blank lin between headers and data

	    //
	    //	We know that the body is exactly 4 lines of message so read
	    //	the next five values
	    //

	    // ClusterId header
	    ibuf.skipBytes(Notification.clusteridheader.length);
	    // The body must list the four headers in this order, because each line is read by skipping
	    // a fixed-length prefix, not by matching its name.
	    oems.clusterid = ibuf.getNextString();

	    // ClusterName header
	    ibuf.skipBytes(Notification.clusternameheader.length);
	    oems.clustername = ibuf.getNextString();

	    // InstanceId header
	    ibuf.skipBytes(Notification.instanceidheader.length);
	    oems.instanceid = ibuf.getNextString();

	    // InstanceName header
	    ibuf.skipBytes(Notification.instancenameheader.length);
	    oems.instancename = ibuf.getNextString();

	    ibuf.getNextString(); // Get last blank line of the body

	} catch (Exception e) {

	    if (ONS.debug) {

		ONS.errstream.println("Caught exception in ReceiverThread::establishConnection");
		e.printStackTrace(ONS.errstream);
	    }

	    // Closes a socket that was opened but failed during the handshake.
	    if (sock != null) {

		try {

		    sock.close();
		} catch (java.io.IOException ex) { }
	    }

	    sock = null;
	    s = null;
	}

	// Reached after both success and failure; sock is non-null only if the whole handshake
	// completed.
	if (sock != null) {

	    //
	    //	It was successful, if not, then this will be the
	    //	first time through.
	    //

	    if (! firstconnection) {

		// Runs on reconnects only: subscriptions made over an earlier connection are sent again
		// through the registered sender.
		oems.resendSubscriptions(sender);
	    }

	    firstconnection = false;

	    //
	    //	If the flag is non-null, then we're connected.
	    //

	    synchronized (socketlock) {

		// Setting s under the lock pairs with the wait in getSocket; notify wakes just one waiting
		// thread.
		s = sock;

		if (waiters > 0)
		    socketlock.notify();
	    }
	}
    }

    //
    //	The run method is the heart and soul of the process of receiving
    //	and processing incoming messages from the server.
    //

    public void run() {

	InputStream in = null;
	InputBuffer ibuf = null;

	while (! shutdown) {

	    //
	    //	check if we're connected; if so, get input stream
	    //

	    boolean disconnected = false;
	
	    // A new InputBuffer is made for each connection, so no buffered bytes from a dropped
	    // socket carry over.
	    if (s != null) {

		try {

		    in = s.getInputStream();
		    ibuf = new InputBuffer(in);
		} catch (Exception e) {

		    if (ONS.debug) {

			ONS.errstream.println("Exception occured getting InputStream in ReceiverThread::run");
			e.printStackTrace(ONS.errstream);
		    }

		    // Failing to get the stream ends run entirely instead of reconnecting.
		    break;
		}
	    }

	    //
	    //	Now process input stream until an error occurs, or we've
	    //	been told to exit.
	    //

	    while (! shutdown && s != null) {

		String line = null;

		//
		//	get line from Stream -- looking for POST
		//

		try {

		    line = ibuf.getNextString();

		    if (ONS.debug)
			ONS.outstream.println("ReceiverThread::run ==> returned from getNextString, line=" + line);

		    // Only lines that start with "POST " begin a message; every other line is read and
		    // skipped.
		    if (line == null || line.charAt(0) != 'P' ||
			line.charAt(1) != 'O' ||
			line.charAt(2) != 'S' ||
			line.charAt(3) != 'T' ||
			line.charAt(4) != ' ') {

			//
			//	Ignore lines that don't start with POST --
			//	sometimes we get an empty line just after
			//	the HTTP reply to connnection request, and
			//	occasionally there are extra CR/LFs that
			//	are just ignored.
			//
			if (ONS.debug)
			    ONS.outstream.println("Got unexpected message start ==> " + line);
			continue;
		    }
		} catch (java.io.IOException e) {

		    //
		    //	error occured, close Socket and set S to null
		    //	so we fall out of loop below, and then try
		    //	to reestablish the connection
		    //

		    if (ONS.debug) {

			ONS.errstream.println("Exception occured reading from InputStream");
			e.printStackTrace(ONS.errstream);
		    }

		    // Closing the socket and setting s to null ends the inner loop and leads into the
		    // reconnect loop.
		    try { s.close(); } catch (java.io.IOException ex) { }
		    s = null;
		    disconnected = true;
		}
		
		// The message type is read from the path after "POST /", starting at index 6: "POST
		// /status" or "POST /event". Any other path is ignored and the next line is read.
		if (! disconnected) {

		    //
		    //	cmp erroring out (don't wait to get bytes we're not
		    //	interested in
		    //

		    if (line.charAt(6) == 's' &&
			line.charAt(7) == 't' &&
			line.charAt(8) == 'a' &&
			line.charAt(9) == 't' &&
			line.charAt(10) == 'u' &&
			line.charAt(11) == 's') {

			//
			//	have a status message - if an error occurs, then
			//	we set s to null so we wind up just below and try
			//	to reconnect
			//

			if (! readStatusMessage(ibuf)) {
			    try { s.close(); } catch (java.io.IOException ex) { }
			    s = null;
			}
			
		    } else if (line.charAt(6) == 'e' &&
				line.charAt(7) == 'v' &&
				line.charAt(8) == 'e' &&
				line.charAt(9) == 'n' &&
				line.charAt(10) == 't') {

			//
			//	have a notification message -- read it in
			//	and do some minor validation, and handoff
			//	to the deliver mechanism
			//

			Notification ev = readNotificationMessage(ibuf);

			if (ONS.debug)
			    ONS.outstream.println("ReceiverThread::run ==> have an event, ev=" + ev);
			    
			if (ev != null) {

			    if (ONS.debug)
				ONS.outstream.println("ReceiverThread::run ==> about to deliver event");
			    
			    // Delivery runs on this thread, so the next message is not read until deliver
			    // returns.
			    oems.deliver(ev);
			} else {

			    //
			    //	if we couldn't read a complete event, then
			    //	we assume that there is a disconnect, and
			    //	try and reestablish the connection
			    //

			    try { s.close(); } catch (java.io.IOException ex) { }
			    s = null;
			}
		    }
		}
	    }

	    //
	    //	If we get here, then we've either been shutdown, or
	    //	we got an error and have to reestablish the connection
	    //	so loop around until reestablished, or we're shutdown.
	    //

	    long interval = 500;
	
	    // Retries with growing waits: the sleeps after failed tries are 500, 1000, 2000, 4000 and
	    // 8000 ms, then 10000 ms for every later try, since 16000 is capped. The interval starts
	    // again at 500 after each loss of connection.
	    while (s == null && ! shutdown) {

		establishConnection();

		if (s == null) {

		    try {

			// The interrupt from shutdown cuts the sleep short.
			Thread.sleep(interval);
		    } catch (Exception e) { }

		    if (interval < 10000) {

			interval = interval * 2;

			if (interval > 10000)
			    interval = 10000;
		    }
		}
	    }
	}
    }

    /**
     * Setting the flag ends both loops in run the next time they check it; interrupt cuts short a
     * sleep between reconnect tries.
     */
    protected void shutdown() {

	try {

	    shutdown = true;
	    interrupt();
	    // A sender waiting in getSocket is woken to see the flag; closing the socket ends a read
	    // that waits on the server, and the connection with it.
	    synchronized (socketlock) { socketlock.notifyAll(); }
	    if (s != null)
		s.close();
	} catch (Exception e) {

	    if (ONS.debug) {

		ONS.errstream.println("Exception occured shutting down receiver thread");
		e.printStackTrace(ONS.errstream);
	    }
	}
    }

    /**
     * Reads header lines until getNextString returns null and picks out result, subscriberid and
     * message by case-insensitive name, skipping lines without a colon. It returns false, which
     * makes run reconnect, on a read error or when no valid subscriber id was found; only a true
     * result passes the reply to handleSubscriptionReply.
     */
    private boolean readStatusMessage(InputBuffer ibuf) {

	boolean status = true;

	int subscriberid = -1;
	boolean success = false;
	String line = null;
	String message = null;

	//
	//	loop through headers and just pick out
	//
	
	try {
	    
	    for (line = ibuf.getNextString(); line != null; line = ibuf.getNextString()) {

		int pos = line.indexOf(':');

		if (pos == -1)
		    continue;

		String name  = line.substring(0, pos);
		// The value starts two characters after the colon, so "Result: success" gives "success".
		String value = line.substring(pos+2);

		if (name.equalsIgnoreCase("result")) {

		    // Any result other than "success", compared ignoring case, counts as failure.
		    if (value.equalsIgnoreCase("success"))
			success = true;
		    else
			success = false;
		} else if (name.equalsIgnoreCase("subscriberid")) {

		    try {

			subscriberid = Integer.parseInt(value);
		    } catch (NumberFormatException e) {

			if (ONS.debug) {

			    ONS.errstream.println("ReceiverThread.readStatusMessage ==> Caught exception");
			    e.printStackTrace(ONS.errstream);
			}

			// An id that cannot be parsed is treated as missing, which fails the whole message.
			subscriberid = -1;
		    }
		} else if (name.equalsIgnoreCase("message"))
		    message = value;
	    }
	} catch (IOException e) {

	    //
	    //	There was an error trying to read the next string from
	    //	the input stream -- turn status to false so that the
	    //	run method will try to reestablish the connection.
	    //

	    status = false;
	}

	if (subscriberid == -1)
	    status = false;

	if (status)
	    oems.handleSubscriptionReply(subscriberid, success, message);
	
	return status;
    }
    
    /**
     * Returns null on any read error while parsing, and run treats null as a lost connection.
     */
    private Notification readNotificationMessage(InputBuffer ibuf) {

	
	Notification event;

	try {
	    event = new Notification(ibuf);
	} catch (IOException e) {
	    
	    if (ONS.debug) {

		ONS.errstream.println("ReceiverThread.readNotificationMessage ==> Exception occurred");
		e.printStackTrace(ONS.errstream);
	    }

	    event  = null;
	}

	return event;
    }

    SenderThread getSenderThread()
    {
	return sender;
    }

    /**
     * Shows only whether s is set at this moment.
     */
    boolean isReady()
    {
	if (s == null)
	    return false;
	else
	    return true;
    }
    
    ServerElement getServer()
    {
	return se;
    }
    
    private String hostname;
    private int port;

    private volatile boolean shutdown = false;

    private ONS oems;
    private SenderThread sender;
    private ServerElement se;
    
    /**
     * Number of threads blocked in getSocket; read and changed only under socketlock.
     */
    private int waiters;
    private Object socketlock;    
    /**
     * True until the first successful connect; it decides whether subscriptions are resent.
     */
    private boolean firstconnection;

    /**
     * Request line and headers up to the FormFactor value; establishConnection adds the value and
     * then endconnect.
     */
    private static byte[] connectmessage = (new String("POST /connect HTTP/1.1\r\nVersion: 3\r\nFormFactor: ")).getBytes();
    /**
     * Ends the FormFactor header line and adds the blank line that closes the headers.
     */
    private static byte[] endconnect = (new String("\r\n\r\n")).getBytes();
}
