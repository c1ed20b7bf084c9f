/*
 * Runs a Subscriber's CallBack. Built without a notification (CBMODE_ONETHREAD), it takes the
 * subscriber's notifications with receive and a short time-out and hands each to the callback
 * until set_shutdown; built with one (CBMODE_THREADPERCB), it hands over that one. Either way it
 * tells the subscriber through cbthread_exit when it ends.
 */
package oracle.onc;

class CallBackThread extends Thread {

    private Subscriber sub;
    private CallBack cb;
    private Notification e;
    private volatile boolean shutdown = false;

    /**
     * How long, in milliseconds, one receive waits before the shutdown flag is checked again.
     */
    private static final long RECEIVETIMEOUT = 500;

    CallBackThread(Subscriber sub, CallBack cb) {

	this(sub, cb, null);
    }

    CallBackThread(Subscriber sub, CallBack cb, Notification e) {

	setDaemon(true);

	this.sub = sub;
	this.cb = cb;
	this.e = e;
    }

    public void run() {

	try {

	    if (e != null)
		cb.handle(e);
	    else {

		while (! shutdown) {

		    Notification n = sub.receive(RECEIVETIMEOUT);

		    if (n != null)
			cb.handle(n);
		}
	    }
	} finally {

	    sub.cbthread_exit();
	}
    }

    void set_shutdown() {

	shutdown = true;
    }
}
