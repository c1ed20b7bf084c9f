/*
 * Tests an ONS in remote mode against the one server port from ServerTestCase. It covers the
 * greeting values stored on connect, rejected config strings, and subscriptions that are
 * acknowledged, refused or timed out. It also covers delivery of a published notification with all
 * its fields to matching subscribers only, callbacks in one-thread and thread-per-notification
 * modes, and shutdown on the last close. Tests that change the log stream or the debug flag put
 * them back in finally blocks or right after use.
 */
package oracle.onc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 5, 11 and 14 against the stand-in server on one loopback port. */
class RemoteTest extends ServerTestCase {

    @Test
    void connectFillsGreetingAndRejectsBadConfigs() throws Exception {
        // The log goes to a byte buffer so the debug lines can be searched afterwards.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ONS.setLogStream(new PrintStream(log, true), null);
        // The debug property is set only while the constructor runs, and the log shows the
        // constructor enabling debug output.
        System.setProperty("oracle.onc.debug", "");
        ONS ons;
        try {
            // The config is newline-separated key=value lines; a wallet password alone, without
            // nodes, is refused below.
            ons = new ONS("walletpassword=x\nnodes=127.0.0.1:" + port);
        } finally {
            System.clearProperty("oracle.onc.debug");
            ONS.setLogStream(System.out, null);
            // debug is a static flag, so it is reset here or later tests would keep logging.
            ONS.debug = false;
        }
        // These four values come from the server's greeting on connect; for example, instanceid is
        // the port number as text.
        assertEquals("standin", ons.clusterid);
        assertEquals("standin-cluster", ons.clustername);
        assertEquals(String.valueOf(port), ons.instanceid);
        assertEquals("standin-" + port, ons.instancename);
        assertEquals(1, server.connectionCount(port));
        assertTrue(log.toString().contains("ONS.constructor ==> DEBUG enabled"));
        assertTrue(log.toString().contains("ONS::netStartup ==> hostport=127.0.0.1:" + port));

        assertEquals("Config string can not be null",
            assertThrows(ONSException.class, () -> new ONS((String) null)).getMessage());
        assertThrows(ONSException.class, () -> new ONS("walletpassword=x"));
        assertThrows(ONSException.class, () -> new ONS(" xnodes=127.0.0.1:" + port));
    }

    @Test
    void subscribeIsAcknowledgedRefusedOrTimedOut() throws Exception {
        ONS ons = new ONS("nodes=127.0.0.1:" + port);
        Subscriber s = ons.createNewSubscriber("app", "db/", 5000);
        // A positive id shows the subscription was acknowledged within the 5-second wait.
        assertTrue(s.id() > 0);
        assertEquals("db/", s.subscription());
        assertEquals("app", s.component());

        SubscriptionException refused = assertThrows(SubscriptionException.class,
            () -> ons.createNewSubscriber("app", "\"db/", 5000));
        assertEquals("unbalanced double quotes in subscription \"db/", refused.getMessage());
        s.close();

        // freePort gives a port with no server, so no acknowledgement arrives and the request
        // times out after 300 ms.
        ONS nobody = new ONS("nodes=127.0.0.1:" + freePort());
        SubscriptionException late = assertThrows(SubscriptionException.class,
            () -> nobody.createNewSubscriber("app", "db/", 300));
        assertTrue(late.getMessage().startsWith("Subscription request timed out after 300 millseconds."));
    }

    @Test
    void publishedNotificationReachesMatchingSubscribersOnly() throws Exception {
        ONS ons = new ONS("nodes=127.0.0.1:" + port);
        Subscriber db = ons.createNewSubscriber("app", "db/");
        // The quoted subscription "web/" matches none of the db types published here.
        Subscriber other = ons.createNewSubscriber("app", "\"web/\"");
        Publisher pub = ons.createNewPublisher("pubapp");

        Notification n = new Notification("db/down", "comp", "node1", "payload".getBytes());
        n.setProperty("reason", "crash");
        n.setProperty("severity", "high");
        n.setLocalOnly();
        n.setClusterOnly();
        // Taken just before publish, because publish stamps creationTime.
        long before = System.currentTimeMillis();
        pub.publish(n);

        Notification r = db.receive(5000);
        assertNotNull(r);
        assertEquals("db/down", r.type());
        assertEquals("comp", r.affectedComponents());
        assertEquals("node1", r.affectedNodes());
        assertEquals("pubapp", r.generatingComponent());
        // publish set these fields on n from the ONS instance, and they must arrive unchanged.
        assertEquals(ons.hostname(), r.generatingNode());
        assertEquals(ons.processId(), r.generatingProcess());
        assertEquals(n.id(), r.id());
        assertTrue(r.creationTime() >= before);
        // The cluster id and instance name were never set by the sender; they come from the
        // server's side.
        assertEquals("standin", r.clusterId());
        assertEquals("standin-" + port, r.instanceName());
        assertTrue(r.getLocalOnly());
        assertTrue(r.getClusterOnly());
        assertEquals("crash", r.getProperty("reason"));
        assertEquals(2, r.getAllProperties().length);
        assertEquals("payload", new String(r.body()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // print writes to the ONS log stream, so that stream is redirected to a buffer and then
        // set back to System.out.
        ONS.setLogStream(new PrintStream(out, true), null);
        r.print();
        ONS.setLogStream(System.out, null);
        assertTrue(out.toString().contains("Notification Type:         db/down"));
        assertTrue(out.toString().contains("PROPERTY ==> reason = crash"));

        // a second notification gets another id; the other subscriber gets neither
        Notification n2 = new Notification("db/up", null, null, null);
        db.getPublisher().publish(n2);
        // Ids differ because each one joins the process id, the publisher's id and its own count.
        assertNotEquals(n.id(), n2.id());
        // receive(true) waits for a notification; receive(false) returns null at once when none is
        // queued.
        assertEquals("db/up", db.receive(true).type());
        assertNull(other.receive(false));
        assertNull(db.receive(false));
        // a time-out of 0 returns at once too
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> db.receive(0)));

        db.close();
        other.close();
        pub.close();
    }

    @Test
    void callbacksTakeNotificationsUntilCancelled() throws Exception {
        ONS ons = new ONS("nodes=127.0.0.1:" + port);
        Subscriber s = ons.createNewSubscriber("app", "t/");
        Publisher pub = s.getPublisher();
        // Synchronized lists, because callback threads add to them while the test thread reads.
        final List started = Collections.synchronizedList(new ArrayList());
        final List handled = Collections.synchronizedList(new ArrayList());
        CallBack cb = new CallBack() {
            public void handle(Notification e) {
                started.add(e.type());
                // The 300 ms sleep keeps each callback running long enough for overlap between
                // threads to show.
                try { Thread.sleep(300); } catch (InterruptedException ie) { }
                handled.add(e.type() + " on " + Thread.currentThread().getName());
            }
        };

        // Cancelling before any callback is registered throws, and so does registering a second
        // one.
        assertThrows(SubscriptionException.class, () -> s.cancel_callback());
        s.register_callback(cb, Subscriber.CBMODE_ONETHREAD);
        assertThrows(SubscriptionException.class, () -> s.register_callback(cb, Subscriber.CBMODE_THREADPERCB));
        pub.publish(new Notification("t/1", null, null, null));
        pub.publish(new Notification("t/2", null, null, null));
        waitFor(() -> handled.size() == 2, 5000);
        // substring(7) drops "t/1 on ", which is 7 characters, leaving the thread name.
        String thread = ((String) handled.get(0)).substring(7);
        // In one-thread mode both notifications go, in order, to the same thread.
        assertEquals("t/2 on " + thread, handled.get(1));
        s.cancel_callback();
        // cancel_callback returned only once the one callback thread was done
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertFalse(t instanceof CallBackThread && t.isAlive());

        s.register_callback(cb, Subscriber.CBMODE_THREADPERCB);
        pub.publish(new Notification("t/3", null, null, null));
        pub.publish(new Notification("t/4", null, null, null));
        // Waits for both callbacks to start, not finish, so cancel_callback is called while they
        // still sleep.
        waitFor(() -> started.size() == 4, 5000);
        s.cancel_callback();
        // cancel_callback returned only once both callback threads were done
        assertEquals(4, handled.size());
        // In thread-per-callback mode, t/3 and t/4 ran on different threads.
        assertNotEquals(((String) handled.get(2)).substring(7), ((String) handled.get(3)).substring(7));

        pub.publish(new Notification("t/5", null, null, null));
        // After cancelling, notifications go to receive again and no callback sees t/5.
        assertEquals("t/5", s.receive(5000).type());
        assertEquals(4, handled.size());
        s.close();
    }

    @Test
    void lastCloseShutsTheInstanceDown() throws Exception {
        ONS ons = new ONS("nodes=127.0.0.1:" + port);
        Subscriber s = ons.createNewSubscriber("app", "t/");
        Publisher pub = ons.createNewPublisher("app");
        // The publisher is still open, so closing the subscriber leaves the instance alive and
        // shared.
        s.close();
        assertSame(ons, ONS.getONS());
        pub.publish(new Notification("t/1", null, null, null));
        pub.close();
        // Closing the last publisher shuts the instance down, and its connection to the server
        // closes.
        waitFor(() -> server.connectionCount(port) == 0, 5000);
        // no instance is left: getONS builds a local one, which needs a home
        assertEquals("oracle.onc.oraclehome not set",
            assertThrows(ONSException.class, () -> ONS.getONS()).getMessage());
    }
}
