/*
 * Publishes notifications for one component through an ONS instance. The constructor registers
 * with ONS, which hands back an id; publish stamps each notification with its sender's details and
 * an id unique across publishers and processes, and close unregisters once.
 */
package oracle.onc;

/**
 * Java clients use this class to publish notifications.
 * <p>The client must have the following permissions granted by the security manager:
 *		PublishPermission(&quot;ONSUser&quot;)
 * @see Subscriber#getPublisher
 * @see ONS#createNewPublisher
 */

public class Publisher {

    Publisher(ONS o, String _component) {

	oems = o;
	component = _component;
	closed = false;
	count = 0;

	oems.addPublisher(this);
    }

    protected void id(int _id) {

	id = _id;
    }

    /**
     * Publish a notification. Its generating component, node and process, its id and its creation
     * time are set here.
     * @param e the notification to publish
     */

    public void publish(Notification e) {

	long seq;

	synchronized (this) { seq = ++count; }

	e.generatingComponent = component;
	e.generatingNode = oems.hostname();
	e.generatingProcess = oems.processId();
	// The process id is the ONS start time, so with the publisher's id and its count the event id
	// is unique across publishers and processes.
	e.id = oems.processId() + "." + id + "." + seq;
	e.creationTime = System.currentTimeMillis();

	oems.publish(e);
    }

    /**
     * Close publisher. The last publisher or subscriber closed shuts the client down.
     */

    public void close() {

	synchronized (this) {

	    if (closed)
		return;
	    closed = true;
	}

	oems.removePublisher(this);
    }

    private ONS oems;
    private String component;
    private int id;
    private long count;
    private boolean closed;
}
