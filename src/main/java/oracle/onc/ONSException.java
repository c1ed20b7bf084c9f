/*
 * Unchecked exception with a message, created only within this package or by subclasses.
 */
package oracle.onc;

public class ONSException extends RuntimeException {
    protected ONSException(String message) {
        super(message);
    }  
}
