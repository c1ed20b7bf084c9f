/*
 * Runs one NotificationServer listening on four loopback ports and points ONS at some of them
 * through a nodes= list. The tests check that a notification seen on several connections reaches a
 * subscriber once and that publishing skips dead connections. They also check that a dead
 * connection moves to an unused listed server, that a lost connection is reopened with its
 * subscription, and that close waits for queued sends before the client threads end. Each test
 * gets fresh ports from start, and stop closes the server.
 */
package oracle.onc;

import static oracle.onc.ServerTestCase.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.NotificationServer;

/** Jobs 1, 6 and 7: several servers, duplicate filtering, fail-over and reconnect. */
class ClusterTest {

    NotificationServer server;
    int[] ports;

    @BeforeEach
    void start() throws Exception {
        server = new NotificationServer();
        // Port 0 lets listen pick a free port; the numbers it returns are kept so nodes and
        // server.stop can name each one.
        ports = new int[4];
        for (int i = 0; i < ports.length; i++)
            ports[i] = server.listen(0);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private String nodes(int n) {
        StringBuilder sb = new StringBuilder("nodes=");
        for (int i = 0; i < n; i++)
            sb.append(i == 0 ? "" : ",").append("127.0.0.1:").append(ports[i]);
        return sb.toString();
    }

    @Test
    void notificationOnEveryConnectionIsDeliveredOnceAndPublishingSkipsDeadOnes() throws Exception {
        ONS ons = new ONS(nodes(3));
        Subscriber s = ons.createNewSubscriber("app", "t/");
        // One subscriber opens exactly one connection to each listed server.
        for (int i = 0; i < 3; i++)
            assertEquals(1, server.connectionCount(ports[i]));
        Publisher pub = ons.createNewPublisher("app");
        pub.publish(new Notification("t/1", null, null, null));
        assertEquals("t/1", s.receive(5000).type());
        // Nothing more arriving within a second shows the copies coming in over the other
        // connections were dropped.
        assertNull(s.receive(1000));

        // with one server down, each goes round-robin to a connection that is ready
        server.stop(ports[1]);
        // The pause gives the client time to notice the closed connection before it publishes.
        Thread.sleep(500);
        for (int i = 0; i < 3; i++)
            pub.publish(new Notification("t/" + i, null, null, null));
        for (int i = 0; i < 3; i++)
            assertNotNull(s.receive(5000));
        assertNull(s.receive(1000));
        s.close();
        pub.close();
    }

    @Test
    void monitorMovesADeadConnectionToASpareServer() throws Exception {
        ONS ons = new ONS(nodes(4));
        Subscriber s = ons.createNewSubscriber("app", "t/");
        // Four servers are listed but the fourth gets no connection at first, so it is left as the
        // spare.
        assertEquals(0, server.connectionCount(ports[3]));

        server.stop(ports[1]);
        // Polls for up to 15 seconds until the client opens a connection on the spare port to
        // replace the dead one.
        waitFor(() -> server.connectionCount(ports[3]) == 1, 15000);
        Publisher pub = ons.createNewPublisher("app");
        List types = new ArrayList();
        for (int i = 0; i < 3; i++)
            pub.publish(new Notification("t/" + i, null, null, null));
        for (int i = 0; i < 3; i++)
            types.add(s.receive(5000).type());
        // each went through another server, so they may arrive in any order
        Collections.sort(types);
        assertEquals(List.of("t/0", "t/1", "t/2"), types);
        assertNull(s.receive(1000));
        s.close();
        pub.close();
        // the monitor is stopped before the connections, so it replaces none of them
        waitFor(ServerTestCase::clientThreadsGone, 5000);
    }

    @Test
    void receiverReconnectsAndSubscribesAgain() throws Exception {
        ONS ons = new ONS(nodes(1));
        Subscriber s = ons.createNewSubscriber("app", "t/");
        server.stop(ports[0]);
        // For 700 ms nothing listens on the port; then the same port is opened again.
        Thread.sleep(700);
        server.listen(ports[0]);
        waitFor(() -> server.connectionCount(ports[0]) == 1, 15000);
        // Receiving on the new connection proves the subscription was sent again after the
        // reconnect.
        s.getPublisher().publish(new Notification("t/again", null, null, null));
        assertEquals("t/again", s.receive(5000).type());
        s.close();
    }

    @Test
    void closeWithTheServerDownWaitsForQueuedSendsThenEndsThreads() throws Exception {
        // The property is set only around the constructor. With a value of 1, close is expected
        // below to take at least 900 ms.
        System.setProperty("oracle.onc.shutdowntimeout", "1");
        ONS ons = new ONS(nodes(1));
        System.clearProperty("oracle.onc.shutdowntimeout");
        Subscriber s = ons.createNewSubscriber("app", "t/");
        server.stop(ports[0]);
        Thread.sleep(500);
        // the sender waits for a connection with the first; the second stays queued
        s.getPublisher().publish(new Notification("t/1", null, null, null));
        s.getPublisher().publish(new Notification("t/2", null, null, null));
        long start = System.currentTimeMillis();
        s.close();
        // close must block for about the shutdown time-out while the queued sends cannot go out.
        assertTrue(System.currentTimeMillis() - start >= 900);
        waitFor(ServerTestCase::clientThreadsGone, 5000);
    }
}
