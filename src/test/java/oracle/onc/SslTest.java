package oracle.onc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.NotificationServer;

/** Jobs 1 and 10: the list constructors, and SSL through a wallet or the caller's key store. */
class SslTest {

    /**
     * Shared by all tests; the wallet directory holds ewallet.p12, which is the file name the
     * wallet loader looks for inside a directory.
     */
    @TempDir
    static Path wallet;

    static KeyStore store;

    NotificationServer server;

    @BeforeAll
    static void makeWallet() throws Exception {
        // a self-signed key pair, so the same store serves the client and the server
        File p12 = wallet.resolve("ewallet.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "ons", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", p12.toString(),
            "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
        // Fails here if keytool exited non-zero, rather than later with a confusing load error.
        assertEquals(0, keytool.waitFor());
        store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            store.load(in, "secret1".toCharArray());
        }
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /** Subscribes, publishes and receives through ons, then closes. */
    private static void roundTrip(ONS ons) {
        Subscriber s = ons.createNewSubscriber("app", "ssl/", 5000);
        s.getPublisher().publish(new Notification("ssl/x", null, null, "secret".getBytes()));
        Notification n = s.receive(5000);
        assertNotNull(n);
        assertEquals("secret", new String(n.body()));
        s.close();
    }

    @Test
    void walletFromConfigConnectsOverSsl() throws Exception {
        server = new NotificationServer(store, "secret1".toCharArray());
        int port = server.listen(0);
        // walletfile names the directory, not the .p12; the "file:" prefix is stripped and
        // ewallet.p12 is opened inside it.
        roundTrip(new ONS("nodes=127.0.0.1:" + port + "\nwalletfile=file:" + wallet + "\nwalletpassword=secret1"));
    }

    @Test
    void callersKeyStoreConnectsOverSsl() throws Exception {
        server = new NotificationServer(store, "secret1".toCharArray());
        // Two listen calls on one server give two ports sharing one subscription table, so either
        // connection can deliver the round trip.
        List nodes = Arrays.asList(new String[] {"127.0.0.1:" + server.listen(0), "127.0.0.1:" + server.listen(0)});
        ONS ons = new ONS(nodes, store, "secret1");
        assertEquals("standin", ons.clusterid);
        roundTrip(ons);
    }

    @Test
    void listConnectsOverPlainSocketsAndBadWalletsThrow() throws Exception {
        server = new NotificationServer();
        int port = server.listen(0);
        int other = server.listen(0);
        ONS ons = new ONS(Arrays.asList(new String[] {"127.0.0.1:" + port, "127.0.0.1:" + other}));
        // Each node in the list gets exactly one connection.
        assertEquals(1, server.connectionCount(port));
        assertEquals(1, server.connectionCount(other));
        roundTrip(ons);
        assertThrows(ONSException.class, () -> new ONS(Arrays.asList(new String[0])));

        String missing = "file:" + wallet.resolve("missing");
        // The exact message is checked, including the "file:" prefix kept as given.
        assertEquals("walletfile: " + missing + " does not exist!", assertThrows(ONSException.class,
            () -> new ONS("nodes=127.0.0.1:" + port + "\nwalletfile=" + missing)).getMessage());
    }
}
