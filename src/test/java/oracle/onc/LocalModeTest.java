/*
 * Exercises local mode, where the server's port is read from config files under a home. The home
 * is named either by system properties or by constructor arguments. ONS.getONS shares the instance
 * it builds, and once the last subscriber or publisher closes, the next getONS builds another.
 * port, server and waitFor come from ServerTestCase. Each test writes its own files into a
 * temporary home, and clearHome removes both home properties afterwards.
 */
package oracle.onc;

import static oracle.onc.ConfigReaderTest.conf;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8 and 11: local mode, with the port read from the config files under a home. */
class LocalModeTest extends ServerTestCase {

    @TempDir
    Path home;

    @AfterEach
    void clearHome() {
        // Both properties are global to the JVM, so leaving them set would let later tests find a
        // home they did not write.
        System.clearProperty("oracle.onc.oraclehome");
        System.clearProperty("oracle.onc.oracleconfighome");
    }

    /** Subscribes and publishes through the public constructors, then closes. */
    private ONS roundTrip(String topic) {
        // The public constructor takes no ONS. roundTrip returns what getONS gives while s is
        // open, so callers can compare it with an instance they built themselves.
        Subscriber s = new Subscriber(topic, "app", 5000);
        ONS ons = ONS.getONS();
        s.getPublisher().publish(new Notification(topic + "/x", null, null, "b".getBytes()));
        assertEquals(topic + "/x", s.receive(5000).type());
        s.close();
        return ons;
    }

    @Test
    void homePropertyFindsThePortInOpmnXml() throws Exception {
        // The remote port is 1, where nothing listens; only the local port is usable.
        conf(home, "opmn.xml", "<opmn>\n <port local=\"" + port + "\" remote=\"1\"/>\n</opmn>\n");
        conf(home, ".formfactor", "midtier");
        System.setProperty("oracle.onc.oraclehome", home.toString());
        // a remote instance, created and shut down before, leaves local mode working
        new ONS("nodes=127.0.0.1:" + port).createNewSubscriber("app", "r").close();
        ONS first = roundTrip("a");
        // lastFormFactor is what the server received from the client; it must be the .formfactor
        // text.
        assertEquals("midtier", server.lastFormFactor);
        // the last close shut the instance down, so the next getONS builds a new one
        Subscriber s = new Subscriber("b", "app");
        // The first instance was shut down by the last close in roundTrip, so getONS must return a
        // different object.
        assertNotSame(first, ONS.getONS());
        s.close();
    }

    @Test
    void configHomeFallsBackToOnsConfig() throws Exception {
        // Key case differs between LocalPort and remoteport, and the file begins with a # line;
        // the reader must cope with both.
        conf(home, "ons.config", "# local\nLocalPort=" + port + "\nremoteport=1\n");
        conf(home, ".formfactor", "standalone");
        // The home points nowhere, so the port and form factor can only come from the config home.
        System.setProperty("oracle.onc.oraclehome", "/nonexistent");
        System.setProperty("oracle.onc.oracleconfighome", home.toString());
        roundTrip("c");
        assertEquals("standalone", server.lastFormFactor);
    }

    @Test
    void sharedInstallReadsHostFiles() throws Exception {
        // The short host name, without its domain, is the suffix of the per-host files.
        String host = InetAddress.getLocalHost().getHostName().split("\\.")[0];
        conf(home, "ons.config", "localport=1\n");
        // The general files name port 1 and form factor "common". A working round trip and a
        // server that sees "shared" show the per-host files were used instead.
        conf(home, "ons.config." + host, "localport=" + port + "\nusesharedinstall=true\n");
        conf(home, ".formfactor", "common");
        conf(home, ".formfactor." + host, "shared");
        System.setProperty("oracle.onc.oraclehome", home.toString());
        roundTrip("d");
        assertEquals("shared", server.lastFormFactor);
    }

    @Test
    void constructorsTakeAHomeOrAConfigFile() throws Exception {
        // A bare port element, without the surrounding opmn elements, is enough for the reader.
        Path xml = conf(home, "opmn.xml", "<port local=\"" + port + "\"/>\n");
        conf(home, ".formfactor", "ff");
        ONS ons = new ONS(ONS.ONS_ORACLE_HOME, home.toString());
        assertSame(ons, roundTrip("e"));
        ons = new ONS(ONS.ONS_CONFIG_FILE, xml.toString());
        // The home is worked out from the file path: home/opmn/conf/opmn.xml gives home.
        assertEquals(home.toString(), ons.oraclehome);
        assertSame(ons, roundTrip("f"));
    }

    @Test
    void missingHomeOrConfigThrows() throws Exception {
        // Neither home property is set here, so no local instance can be built.
        assertEquals("oracle.onc.oraclehome not set",
            assertThrows(ONSException.class, () -> new Subscriber("t", "app")).getMessage());
        // Building a Notification also throws ONSException when no instance is available.
        assertThrows(ONSException.class, () -> new Notification("t", null, null, null));
        assertEquals("Can't determine ORACLE_HOME from configuration file given",
            assertThrows(ONSException.class, () -> new ONS(ONS.ONS_CONFIG_FILE, "conf" + File.separator + "opmn.xml")).getMessage());
        // The home exists but holds no config file yet.
        assertEquals("Unable to open config file",
            assertThrows(ONSException.class, () -> new ONS(ONS.ONS_ORACLE_HOME, home.toString())).getMessage());
        // An ons.config with only a remote port gives no local port.
        conf(home, "ons.config", "remoteport=1\n");
        assertTrue(assertThrows(ONSException.class, () -> new ONS(ONS.ONS_ORACLE_HOME, home.toString()))
            .getMessage().startsWith("No port entry found in config file "));
    }
}
