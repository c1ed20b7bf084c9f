/*
 * One name/value property of a Notification, as Notification.getAllProperties returns them.
 */
package oracle.onc;

public class NotificationProperty extends BodyElement {

	public NotificationProperty(String name, String value) {
		super(name, value);
	}
}
