/*
 * Installs a security manager that refuses only the permission class held in denied, and only when
 * its name is ONS_PERM_STRING. It then checks that building an ONS needs CreatePermission,
 * subscribing needs SubscribePermission, and publishing needs PublishPermission. The finally block
 * removes the manager and closes the server even when an assertion fails.
 */
package oracle.onc;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Permission;

import org.junit.jupiter.api.Test;

import standin.NotificationServer;

/** Job 15: under a security manager each step needs its permission. */
class PermissionTest {

    /**
     * Read on every check; null matches no class, so nothing is refused.
     */
    static Class denied;

    @Test
    @SuppressWarnings("removal")
    void eachStepNeedsItsPermission() throws Exception {
        NotificationServer server = new NotificationServer();
        int port = server.listen(0);
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
                // The class is compared exactly, so only that permission type with the ONS name is
                // refused.
                if (p.getClass() == denied && p.getName().equals(ONS.ONS_PERM_STRING))
                    throw new SecurityException("denied " + p);
            }
        });
        try {
            denied = CreatePermission.class;
            assertThrows(SecurityException.class, () -> new ONS("nodes=127.0.0.1:" + port));
            assertThrows(SecurityException.class, () -> new ONS(ONS.ONS_ORACLE_HOME, "/h"));
            assertThrows(SecurityException.class, () -> new Subscriber("t", "app"), "no ONS is built");
            // With nothing refused, an instance and one subscriber are built for the later steps.
            denied = null;
            ONS ons = new ONS("nodes=127.0.0.1:" + port);
            Subscriber s = ons.createNewSubscriber("app", "t");

            denied = SubscribePermission.class;
            assertThrows(SecurityException.class, () -> ons.createNewSubscriber("app", "t"));
            assertThrows(SecurityException.class, () -> ons.createNewSubscriber("app", "t", 1000));
            assertThrows(SecurityException.class, () -> new Subscriber("t", "app", 1000));
            denied = PublishPermission.class;
            assertThrows(SecurityException.class, () -> ons.createNewPublisher("app"));
            // Getting a subscriber's publisher is checked as a publishing step too.
            assertThrows(SecurityException.class, () -> s.getPublisher());
            s.close();
        } finally {
            System.setSecurityManager(null);
            server.close();
        }
    }
}
