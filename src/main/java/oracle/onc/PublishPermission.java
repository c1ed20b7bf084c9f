/*
 * Named permission that Subscriber.getPublisher checks with the security manager, as
 * PublishPermission("ONSUser"), before it returns a publisher. Both constructors pass straight to
 * BasicPermission, so names are matched by BasicPermission's rules.
 */
package oracle.onc;

import java.security.BasicPermission;

/**
 * The permission to publish an event.
 * <p>
 * PublishPermission conforms to the permission model and the concepts are
 * further explained in the class documentation for {@link Publisher}
 * <p>
 * The only permission types allowed for PublishPermission are
 * &quot;ONSUser&quot; and &quot;AllPermissions&quot;.
 * <p>
 */

public final class PublishPermission extends BasicPermission {

    /**
     * Constructs new permission with specified target
     * @param target permission name (must be either &quot;ONSUser&quot; or
     * &quot;AllPermissions&quot;)
     * @returns Newly initialized permission object
     */

    public PublishPermission(String target) {

	super(target);
    }

    /**
     * Constructs new permission with specified target and action list.
     * Action list is ignored as PublishPermission doesn&#39;t support action
     * lists.
     * @param target permission name (must be either &quot;ONSUser&quot; or
     * &quot;AllPermissions&quot;)
     * @param actions Dummy argument, action list is ignored
     * @returns Newly initialized permission object
     */

    public PublishPermission(String target, String actions) {

	// BasicPermission does not use the actions string when it compares permissions, so only the
	// target matters.
	super(target, actions);
    }
}
