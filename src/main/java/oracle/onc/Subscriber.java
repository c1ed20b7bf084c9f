/*
 * Represents one subscription and the local queue on which its matching notifications arrive.
 * Public constructors check SubscribePermission when a security manager is present, then get the
 * shared ONS instance. Every constructor ends in realStartup, which creates a paired Publisher and
 * the queue and registers with ONS along with a timeout. ONS later calls setID and deliver;
 * deliver either queues the notification for receive or gives it to a registered CallBack on a new
 * CallBackThread. close cancels any callback, unregisters by id, then closes the publisher and the
 * queue.
 */
package oracle.onc;

/**
 * Java clients use this class to define an ONS subscription.
 * @see Publisher
 * @see CallBack
 *
 */

public class Subscriber {

    /**
     * Constructs a new <code>Subscriber</code> instance.  This operation
     * registers a subscription/component pair with the ONS daemon, and
     * instantiates an internal <code>Notification</code> queue on which
     * all notifications that match the registered subscription/component
     * pairs will be stored.
     * <p>The client must have the following permissions granted by the security manager:
     *		SubscribePermission(&quot;ONSUser&quot;)
     * @param subscription Subscription string
     * @param component Component string
     * @see #subscription
     * @see #component
     * @see #getPublisher
     */

    public Subscriber(String subscription, String component) throws SubscriptionException, ONSException
	{
    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
        sm.checkPermission(new SubscribePermission(ONS.ONS_PERM_STRING));
	oems = ONS.getONS();		// thows ONSException
	// A timeout of -1 is passed on to addSubscriber as the no-wait value described for the timeout
	// constructor.
	realStartup(subscription, component, -1);
    }
    // provide timeout param
    // to wait for servers to acknowledge sub/pub req
    /**
     * Creates a new <code>Subscriber</code> instance.
     * <p>If configured for multiple ONS servers (using the useONSservers
     * method), a timeout of greater than 0 milliseconds, provides a
     * guarantee that subscriptions have been successfully sent to and
     * noted as received by the ONS servers.<br>
     * While this does provide more processing overhead for the creation of
     * the Subscriber, it does provide a guarantee that the subscription
     * is &quot;live&quot; and events can be received.
     * <p>The client must have the following permissions granted by the security manager:
     *		SubscribePermission(&quot;ONSUser&quot;)
     * @param subscription Subscription string
     * @param component Component string
     * @param timeout time (in milliseconds) to wait for acknowledgement
     * of subscription to ONS servers.<br>
     * A timout length of 0 indicates that only the ONS
     * servers configured via setONSservers will attempt to connect.<br>
     * A timeout of less than 0 milliseconds does not wait for a timeout.
     * @see #subscription
     * @see #component
     * @see #getPublisher
     */
    public Subscriber(String subscription, String component, long timeout) throws SubscriptionException, ONSException
    {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
        sm.checkPermission(new SubscribePermission(ONS.ONS_PERM_STRING));
	oems = ONS.getONS();		// throws ONSException
	realStartup(subscription, component, timeout);
    }

    // allow non-public call from ONS.java
    // note: timeout code called from receive thread
    // generate subscription request and will wait

    Subscriber(ONS o, String subscription, String component) {
	oems = o;
	realStartup(subscription, component, -1);
    }

    //
    // also timeout for wait acknowledgement
    //
    Subscriber(ONS o, String subscription, String component, long timeout) {
	oems = o;
	realStartup(subscription, component, timeout);
    }

    /**
     * The queue is built before addSubscriber, so deliver has somewhere to put notifications as
     * soon as the subscriber is registered.
     */
    private void realStartup(String _subscription, String _component, long timeout) {

	subscription = _subscription;
	pub = new Publisher(oems, _component);
	component = _component;
	closed = false;
	// -1 means no id yet; ONS supplies the real one through setID.
	id = -1;

	queue = new NotificationQueue();

	oems.addSubscriber(this, timeout);
	cb = null;
	cbmode = 0;
	cblock = new Object();
	numcbthreads = 0;
    }

    /**
     * Return <code>Publisher</code> instance associated with this
     * <code>Subscriber</code> (and has same component string).
     * <p>The client must have the following permissions granted by the security manager:
     *		PublishPermission(&quot;ONSUser&quot;)
     * @returns A <code>Publisher</code> instance
     * @see #Subscriber
     * @see #close
     */

    public Publisher getPublisher() {

    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
        sm.checkPermission(new PublishPermission(ONS.ONS_PERM_STRING));
	return pub;
    }

    /**
     * Receive a (matching) notification.
     * @param wait Boolean value indicating whether to block waiting for a
     * notification or not.  False causes the <code>receive()</code>
     * method to return immediately, true to block until a notification
     * is available.
     * @returns A <code>Notification</code> instance, or null if no
     * matching notifications are in the internal queue.
     * @see #subscription
     * @see #component
     * @see #close
     * @see #receive(long)
     * @see #register_callback
     */

    public Notification receive(boolean wait) {

	// With wait false this returns null at once if the queue is empty; in THREADPERCB mode deliver
	// sends nothing to this queue.
	return (Notification) queue.dequeue(wait);
    }

    /**
     * Receive a (matching) notification, with specified timeout.
     * 
     * @param timeout specifies get returns immediately or blocks after
     * timeout milliseconds if no notification is available.
     * <br>
     * <br>
     *    0  : get returns immediately, regardless whether notification
     *         is available.
     * <br>
     *    >0 : get blocks if no notification is available, up to <timeout>
     *         milliseconds.
     * <br>
     *   -1  : get will block forever until a notification is available.
     * 
     * @returns A <code>Notification</code> instance, or null if there
     * are no matching notifications in the internal queue when <code>get</code> times out.
     * @see #subscription
     * @see #component
     * @see #close
     * @see #register_callback
     * @see #receive(boolean)
     */

    public Notification receive(long timeout) {

	return (Notification) queue.dequeue(timeout);
    }

    /**
     * Close subscriber.  This operation unregisters the subscription/component
     * from the ONS daemon, and releases any resources associated with this
     * particular subscription.
     * @see #Subscriber
     */

    public void close() {

	// Cancelling first waits for the callback threads to finish, and only then is the queue
	// closed.
	if (cb != null) cancel_callback();

	closed = true;
	// If setID was never called, this passes -1.
	oems.removeSubscriber(id);
	pub.close();
	queue.close();
    }

    /**
     * Reserved for use by future versions of this product. Currently a no-op.
     */

    public void relinquish(Notification e) { }

    /**
     * String containing &quot;subscription&quot; of a Subscriber.
     */

    public String subscription() {

	return subscription;
    }

    /**
     * String containing &quot;component&quot; of a Subscriber.
     */

    public String component() {

	return component;
    }

    /**
     * int - &quot;id&quot; of a Subscriber
     */

    public int id() {

	return id;
    }

    protected void setID(int _id) {

	id = _id;
    }

    protected void deliver(Notification e) {

	// Only thread-per-callback mode skips the queue; with no callback, or in ONETHREAD mode,
	// notifications are enqueued.
	if (cb != null && cbmode == CBMODE_THREADPERCB) {
	    CallBackThread cbt = new CallBackThread(this, cb, e);
	    synchronized (cblock) { numcbthreads++; }
	    cbt.start();
	} else queue.enqueue(e);
    }

    /**
     * Register a <code>CallBack</code> object to which any <code>Notification</code> instances that match a registered subscription/component pair will be delivered. This operation does not return control to its caller until the <code>CallBack</code> object has been fully registered.<p>When there is a <code>callback</code> registered, <code>Notification</code> objects are not passed to the <code>receive</code> methods of the <code>Subscriber</code> - <code>callback</code> has taken ownership of notification messages.<p>If <code>CBMODE_ONETHREAD</code> has been selected, this method will ensure that a <code>Thread</code> has been created and started that will handle the delivery of <code>Notification</code> objects to the <code>callback</code>'s <code>handle</code> method.
     *
     * @param _cb <code>CallBack</code> object reference
     * @param _cbmode Callback thread creation mode, either
     * <code>CBMODE_ONETHREAD</code> or <code>CBMODE_THREADPERCB</code>
     * @see CallBack
     * @see #Subscriber
     * @see #close
     * @see #receive(boolean)
     * @see #receive(long)
     */

    // 'callback' execution models
    public static final int CBMODE_ONETHREAD = 1;
    public static final int CBMODE_THREADPERCB = 2;

    /**
     * Only one callback may be registered at a time; cb and cbmode are set before any thread
     * starts, so the thread sees them.
     */
    public void register_callback(CallBack _cb, int _cbmode) throws SubscriptionException {

	if (cb != null)
	    throw new SubscriptionException("Callback object already registered");

	cb = _cb;
	cbmode = _cbmode;

	// Any other mode starts no thread here; THREADPERCB starts one for each notification in
	// deliver.
	if (cbmode == CBMODE_ONETHREAD) {

	    cbthread = new CallBackThread(this, cb);
	    synchronized (cblock) { numcbthreads++; }
	    cbthread.start();
	}
    }

    /**
     * Relinquish a <code>CallBack</code> object. This method instructs
     * ONS to stop delivery of notification messages to a previously
     * registered callback operation. The calling thread will be suspended
     * until the <code>CallBack</code> object has been fully relinquished.
     *
     * @see CallBack
     * @see #register_callback
     */

    public void cancel_callback() throws SubscriptionException {

	if (cb == null)
	    throw new SubscriptionException("No callback object registered");

	// Clearing cb first stops deliver from creating new callback threads; later notifications go
	// to the queue.
	cb = null;

	if (cbmode == CBMODE_ONETHREAD) {

	    // Tells the single callback thread to stop; this method does not join it.
	    cbthread.set_shutdown();
	}

	int loopc;

	synchronized (cblock) { loopc = numcbthreads; }

	// Polls numcbthreads under cblock once a second until it is no longer positive.
	while (loopc > 0) {
	    try { Thread.sleep(1000); } catch (Exception _e) { }
	    synchronized (cblock) { loopc = numcbthreads; }
	}
    }

    /**
     * Lowers the count that cancel_callback polls.
     */
    protected void cbthread_exit() {

	synchronized (cblock) {
	    numcbthreads--;
	}
    }

    private String subscription;
    private String component;
    private Publisher pub;
    private boolean closed;
    private int id;
    private ONS oems;

    /**
     * Non-null while a callback is registered; deliver, close and cancel_callback test it.
     */
    private CallBack cb;
    private int cbmode;
    private Object cblock;
    /**
     * Read and changed only while holding cblock.
     */
    private int numcbthreads;
    private CallBackThread cbthread;

    /**
     * Holds notifications for receive whenever they are not given to a thread-per-callback.
     */
    private NotificationQueue queue;
}
