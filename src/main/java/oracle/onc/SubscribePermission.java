/*
 * Named permission that the public Subscriber constructors check with the security manager, with
 * target "ONSUser", before a subscription is made. It adds nothing to BasicPermission, so names
 * are matched by BasicPermission's rules.
 */
package oracle.onc;

import java.security.BasicPermission;

/**
 * The permission to subscribe for events matching a particular pattern.
 * <p>
 * SubscribePermission conforms to the permission model and the concepts are
 * further explained in the class documentation for {@link Subscriber}
 * <p>
 * The only permission types allowed for SubscribePermission are
 * &quot;ONSUser&quot; and &quot;AllPermissions&quot;.
 * <p>
 */

public final class SubscribePermission extends BasicPermission {

    /**
     * Constructs new permission with specified target
     * @param target permission name (must be either &quot;ONSUser&quot; or
     * &quot;AllPermissions&quot;)
     * @returns Newly initialized permission object
     */

    public SubscribePermission(String target) {

	super(target);
    }

    /**
     * Constructs new permission with specified target and action list.
     * Action list is ignored as SubscribePermission doesn&#39;t support  action
     * lists.
     * @param target permission name (must be either &quot;ONSUser&quot; or
     * &quot;AllPermissions&quot;)
     * @param actions Dummy argument, action list is ignored
     * @returns Newly initialized permission object
     */

    public SubscribePermission(String target, String actions) {

	// The actions string goes to BasicPermission, which does not use it when it compares
	// permissions.
	super(target, actions);
    }
}
