/*
 * Writes config files under a temporary home's opmn/conf directory. It checks that the static ONS
 * readers pull the local, remote and request ports and the form factor out of them. It also checks
 * that each reader throws ONSException with a fixed message when a file or an entry is missing.
 */
package oracle.onc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: the port and form-factor readers on a home directory. */
class ConfigReaderTest {

    @TempDir
    Path home;

    /**
     * Shared with LocalModeTest; it creates the directories as needed and returns the path of the
     * written file.
     */
    static Path conf(Path home, String name, String text) throws Exception {
        Path dir = home.resolve("opmn").resolve("conf");
        Files.createDirectories(dir);
        return Files.write(dir.resolve(name), text.getBytes());
    }

    @Test
    void readsPortsAndFormFactor() throws Exception {
        // a first line longer than the reader's 1024-byte buffer
        conf(home, "opmn.xml", "<!--" + "x".repeat(2000) + "-->\n<opmn>\n <notification-server>\n  <port local=\"6100\" remote=\"6200\"\n"
            + "        request\n  =\"6003\"/>\n </notification-server>\n</opmn>\n");
        conf(home, ".formfactor", "midtier");
        String h = home.toString();
        assertEquals(6100, ONS.readLocalPort(h));
        assertEquals(6200, ONS.readRemotePort(h));
        // The request attribute name and its ="6003" sit on separate lines with spaces around the
        // equals sign, yet 6003 must still be found.
        assertEquals(6003, ONS.readRequestPort(h));
        assertEquals("midtier", ONS.readFormFactor(h));
    }

    @Test
    void missingFilesAndPortsThrow() throws Exception {
        String h = home.toString();
        String xml = h + File.separator + "opmn" + File.separator + "conf" + File.separator + "opmn.xml";
        ONSException e = assertThrows(ONSException.class, () -> ONS.readLocalPort(h));
        assertEquals("Unable to open config file " + xml, e.getMessage());
        e = assertThrows(ONSException.class, () -> ONS.readFormFactor(h));
        assertTrue(e.getMessage().startsWith("Unable to open formfactor file "));

        // This opmn.xml has a local port but no remote one, so readRemotePort fails although the
        // file opens.
        conf(home, "opmn.xml", "<opmn>\n <port local=\"6100\"/>\n</opmn>\n");
        e = assertThrows(ONSException.class, () -> ONS.readRemotePort(h));
        assertEquals("No port entry found in config file " + xml, e.getMessage());
        // An empty form-factor file counts as having no entry.
        conf(home, ".formfactor", "");
        e = assertThrows(ONSException.class, () -> ONS.readFormFactor(h));
        assertTrue(e.getMessage().startsWith("No entry found in formfactor file "));
    }
}
