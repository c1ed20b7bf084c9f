/*
 * Implemented by the library's caller and registered with Subscriber.register_callback.
 */
package oracle.onc;

/**
 * Receives the notifications of a Subscriber in place of its receive methods.
 * @see Subscriber#register_callback
 */

public interface CallBack {

    /**
     * Called once for each notification that matches the subscriber.
     * @param e the notification
     */
    void handle(Notification e);
}
