/*
 * Builds the header lines and body of an event as the server sends them, and parses them with the
 * Notification constructor over an InputBuffer. It checks every header field, the numbered
 * properties, the semicolon-separated recipient ids, the body and the delivery time. It also
 * covers header lines longer than the buffer, empty optional parts, and input that must fail with
 * IOException. BodyBlockTest reuses event and parse.
 */
package oracle.onc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Job 4's parsing side: a notification read from the wire form the server forwards. */
class NotificationWireTest {

    /** The headers and body that follow "POST /event HTTP/1.1", with n properties p0=v0... */
    static byte[] event(String type, int n, String recipients, byte[] body, int cut) throws IOException {
        // Headers go in a fixed order, each ending in CRLF, with one pN: vN line per property
        // after numberOfProperties.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder h = new StringBuilder("Version: 3\r\neventType: " + type
            + "\r\naffectedComponents: comp\r\naffectedNodes: node1\r\ngeneratingComponent: app"
            + "\r\ngeneratingProcess: 42\r\ngeneratingNode: host1\r\neventId: 42.1.1"
            + "\r\ncreationTime: 1234\r\nclusterId: c1\r\nclusterName: cluster\r\ninstanceId: i1"
            + "\r\ninstanceName: inst\r\nLocalOnly: true\r\nClusterOnly: false\r\nnumberOfProperties: " + n + "\r\n");
        for (int i = 0; i < n; i++)
            h.append("p" + i + ": v" + i + "\r\n");
        // A null body gives Content-Length 0. The blank line after SubscriberID ends the headers.
        h.append("Content-Length: " + (body == null ? 0 : body.length) + "\r\nSubscriberID: " + recipients + "\r\n\r\n");
        out.write(h.toString().getBytes());
        if (body != null)
            out.write(body);
        byte[] all = out.toByteArray();
        // cut drops that many bytes from the end; with cut = 3 a 7-byte body leaves 4 bytes
        // against a Content-Length of 7.
        return java.util.Arrays.copyOf(all, all.length - cut);
    }

    static Notification parse(byte[] wire) throws IOException {
        // Reading from a byte array never blocks, so input cut short ends in end-of-stream rather
        // than a hang.
        return new Notification(new InputBuffer(new ByteArrayInputStream(wire)));
    }

    @Test
    void parsesHeadersPropertiesRecipientsAndBody() throws IOException {
        Notification n = parse(event("db/down", 2, "3;7;x", "payload".getBytes(), 0));
        assertEquals("db/down", n.type());
        assertEquals("comp", n.affectedComponents());
        assertEquals("node1", n.affectedNodes());
        assertEquals("app", n.generatingComponent());
        assertEquals("42", n.generatingProcess());
        assertEquals("host1", n.generatingNode());
        assertEquals("42.1.1", n.id());
        assertEquals(1234, n.creationTime());
        assertEquals("c1", n.clusterId());
        assertEquals("cluster", n.clusterName());
        assertEquals("i1", n.instanceId());
        assertEquals("inst", n.instanceName());
        assertTrue(n.getLocalOnly());
        assertFalse(n.getClusterOnly());
        assertEquals("v0", n.getProperty("p0"));
        assertEquals("v1", n.getProperty("p1"));
        assertEquals(2, n.getAllProperties().length);
        // "3;7;x" parses to {3, 7, -1}: an id that is not a number becomes -1 instead of an error.
        assertArrayEquals(new int[] {3, 7, -1}, n.recipients);
        assertEquals("payload", new String(n.body()));
        // No header carries a delivery time, so a positive value is one the parser set itself.
        assertTrue(n.deliveryTime() > 0);
    }

    @Test
    void headerLinesLongerThanTheBufferAreRead() {
        // a type line past the 1024-byte buffer, and one whose CR is the last byte of a full buffer
        for (int len : new int[] {2000, 1023}) {
            String type = "t".repeat(len);
            // The preemptive time-out turns a read that never finishes into a failure instead of a
            // hung run.
            Notification n = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> parse(event(type, 1, "1", "b".getBytes(), 0)));
            // The property line after the long type must still parse, showing the reader resumed
            // at the right byte.
            assertEquals(type, n.type());
            assertEquals("v0", n.getProperty("p0"));
        }
    }

    @Test
    void emptyFieldsAndMissingPartsAreHandled() throws IOException {
        Notification n = parse(event("t", 0, "", null, 0));
        // An empty SubscriberID gives a null array rather than an empty one, and no body gives a
        // null body.
        assertNull(n.recipients);
        assertNull(n.body());
        assertNull(n.getAllProperties());
        assertNull(n.getProperty("p0"));
        // a body cut short, and a creation time that is not a number, are read errors
        assertThrows(IOException.class, () -> parse(event("t", 0, "1", "payload".getBytes(), 3)));
        // The replace changes the creationTime value 1234 to 12x4, which must fail to parse.
        byte[] bad = new String(event("t", 0, "1", null, 0)).replace("1234", "12x4").getBytes();
        assertThrows(IOException.class, () -> parse(bad));
    }
}
