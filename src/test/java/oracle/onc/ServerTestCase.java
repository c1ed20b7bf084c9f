package oracle.onc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.NotificationServer;

/** The stand-in server on one loopback port for each test, and the waits the tests share. */
abstract class ServerTestCase {

    NotificationServer server;
    int port;

    @BeforeEach
    void start() throws Exception {
        server = new NotificationServer();
        port = server.listen(0);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in " + millis + " ms");
            Thread.sleep(50);
        }
    }

    /** True once no receiver, sender, monitor or callback thread of the library is alive. */
    static boolean clientThreadsGone() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && (t instanceof ReceiverThread || t instanceof SenderThread
                    || t instanceof MonitorThread || t instanceof CallBackThread))
                return false;
        return true;
    }

    static int freePort() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        int p = ss.getLocalPort();
        ss.close();
        return p;
    }
}
