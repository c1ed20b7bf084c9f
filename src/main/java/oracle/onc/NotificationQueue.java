package oracle.onc;

// An unbounded queue: adding a new item never stalls because the queue is full.
//
// enqueue() appends at the tail; push() inserts by priority, where a lower
// value is placed closer to the head.  Dequeued items are returned as Object
// and must be cast by the caller.
//
public class NotificationQueue {

    private QueueElement head = null;
    private QueueElement tail = null;

    private Object lock;
    private Object closelock;
    private int waiters=0;
    private int count=0;
    private boolean closed;
    private boolean closing;
    private int closewaiters;
    
    // constants
    protected static final int DEFAULT_PRIORITY=10;
    protected static final int LOW_PRIORITY=10;
    protected static final int HIGH_PRIORITY=1;

    protected NotificationQueue() {
        lock = new Object();
        closed = false;
	closelock = null;
        closewaiters = 0;
    }

    protected void enqueue(Object obj) {
	QueueElement thiselement = new QueueElement(obj);
	synchronized(lock) {
            if (!closed && !closing) {
	        if (head==null) {
		    head=thiselement;
	        } else if (tail==null) {
		    head.next = tail = thiselement;
	        } else {
		    tail.next = thiselement;
		    tail = thiselement;
	        }
	        if (waiters>0) {
	            lock.notify();
		    waiters--;
	        }
		count++;
            }
        }
    }

    /**
     * Closes the queue and wakes up all waiting consumers.
    */
    protected void close() {
	synchronized (lock) {	
            closed = true;
	    if (waiters > 0) {
                lock.notifyAll();
	    }
        }
    }

    protected void push(Object obj) {
	push(obj,DEFAULT_PRIORITY);
    }

    protected void push(Object obj, int priority) {
	QueueElement curr;
	QueueElement prev;
	QueueElement thiselement = new QueueElement(obj,priority);
	synchronized(lock) {
            if (!closed && !closing) {
            if (head==null) {
	        head=thiselement;
	    } else if (priority<=head.priority) {
	        if (tail==null) {
		    tail=head;
	        }
	        thiselement.next=head;
	        head=thiselement;
	    } else {
		prev=head;
		curr=head.next;
		while ((curr!=null)&&
		       (priority>curr.priority)) {
		    prev=curr;
		    curr=curr.next;
		}
		if (curr!=null) {
		    prev.next=thiselement;
		    thiselement.next=curr;
		} else {
		    prev.next=thiselement;
		    tail=thiselement;
		}
	    }
	    if (waiters>0) {
	        lock.notify();
		waiters--;
	    }
	    count++;
            }
	}
    }

    // Blocks while the queue is empty only if blocking is true
    protected Object dequeue(boolean blocking) {
        return internalDequeue(blocking,-1);
    }

    // dequeue blocks with a given timeout set; a timeout of 0 returns at once, as
    // Subscriber.receive(long) tells, where wait(0) would block with no limit.
    protected Object dequeue(long timeout) {
        return internalDequeue(timeout != 0,timeout);
    }

    private Object internalDequeue(boolean blocking, long timeout) {
	Object ret=null;
        boolean pendingclose=false;
        synchronized(lock) {
	    pendingclose=closing;
            if (!closed) {
	        if (blocking&&(head==null)&&!closing) {
                    waiters++;
                    try {
		        if (timeout != -1) {
                            lock.wait(timeout);		
		        } else {
                            lock.wait();		
                            // A wake-up that finds the queue still empty and open, spurious or
                            // beaten to the element by another consumer, waits again.
                            while (head==null && !closed) {
                                waiters++;
                                lock.wait();
                            }
		        }
                    } catch (Exception e) {
                        if (ONS.debug) e.printStackTrace(ONS.errstream);
                        // The caller still sees the interrupt.
                        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                    }
	        }
	        // given non-blocking or (the blocking ops above has succeeded)
                if (head!=null) {
	            ret=head.obj;
	            if (head.next==tail) {
                        tail=null;
	            }
	            head=head.next;
	            count--;
	        }
	    }
        }
        
        if (ret==null && pendingclose) {
            synchronized (closelock) {
                if (closewaiters>0) {
                    closelock.notifyAll();
                }
            }
        }
	return ret;
    }

    protected int count() {
	return count;
    }

    protected int waiters() {
	return waiters;
    }

    protected void drain_and_close() {
        int mustwait = 0;
        synchronized (lock) {
	    closing = true;
	    closelock = new Object();
            if (count > 0) {
                mustwait = 1;
            }
        }
        
        if (mustwait == 1) {         
            synchronized (closelock) {
                synchronized (lock) {
                    if (count == 0) {
                        mustwait = 0;
                    }
                }
                if (mustwait == 1 ) {
                    try {
                        closewaiters++;
                        closelock.wait(ONS.shutdowntimeout*1000);
                    } catch (Exception e) {
                        // nothing here
                    } finally {
                        closewaiters--;
                    }
                }
            }
        }            
	close();
    }
}
