/*
 * Unchecked exception for failed subscriptions; its constructor is protected, so only this package
 * and subclasses can create it.
 */
package oracle.onc;

/**
 * The exception thrown when an invalid subscription is requested.
 */

public class SubscriptionException extends RuntimeException {

    /**
     * Construct a SubscriptionException instance with the specified detail message
     */

    protected SubscriptionException(String s) {

	super(s);
    }
}
