/*
 * Runs as a daemon thread that, every five seconds, finds receiver threads in the shared list that
 * report not ready and asks the ONS instance to replace each one.
 */
package oracle.onc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MonitorThread extends Thread {

	private ONS oems;
	private final int LOOPINTERVAL = 5000;
	private List rthreads;
	private volatile boolean shutdown = false;

	MonitorThread(ONS oems, List rthreads) {

			setDaemon(true);

			this.oems 			= oems;
			this.rthreads		= rthreads;
	}

	public void run() {
		ReceiverThread rt;

		while (!shutdown) {

			try { Thread.sleep(LOOPINTERVAL); } catch (InterruptedException ie) { }
			if (ONS.debug) ONS.outstream.println("Monitor::run ==> Wakeup,checking receiverthreads");

			// Stale threads are collected while holding the list's lock but replaced only after
			// the lock is released, so replace never runs under this thread's lock.
			List gonethreads = new ArrayList();

			synchronized (this.rthreads) {
				Iterator it =  rthreads.listIterator();
				while(it.hasNext()){
					rt = (ReceiverThread) it.next();
					if( !rt.isReady() ){

						gonethreads.add(rt);
					}
				}
			}
			Iterator it =  gonethreads.listIterator();
			while(it.hasNext()){
				if (ONS.debug) ONS.outstream.println("Monitor::run ==> about to replace a thread");
				rt = (ReceiverThread) it.next();
				oems.replace(rt);
			}
		}
	}
	/**
	 * The interrupt cuts the sleep short and is swallowed in run, so the loop finishes its current
	 * pass and then exits on the flag.
	 */
	void shutdown(){
		shutdown = true;
		interrupt();
	}
}
