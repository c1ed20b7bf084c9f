/*
 * Checks that a body built with BodyBlock parses back to the same segments, elements and reserved
 * text, including text whose characters take several bytes. It also checks that bytes which are
 * cut short, carry no signature or hold a bad record parse to null rather than throwing. Last, it
 * checks that HeaderBlock copies its elements into a notification's properties.
 */
package oracle.onc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

/** Jobs 12 and 13: bodies built and parsed by BodyBlock, headers set by HeaderBlock. */
class BodyBlockTest {

    /**
     * Three elements in two segments plus reserved text. The malformed-body test reuses these
     * bytes, both for its cuts and for the prefix it copies.
     */
    private static byte[] sample() {
        BodyBlock b = new BodyBlock();
        b.putBodyElement("db", "name", "orcl");
        b.putBodyElement("db", "state", "up");
        b.putBodyElement("host", "node", "n1");
        b.putOldSegment("legacy text");
        return b.generateBody();
    }

    @Test
    void bodyRoundTripsWithReservedSegment() {
        BodyBlock parsed = BodyBlock.generateBodyBlock(sample());
        assertNotNull(parsed);
        assertEquals("legacy text", parsed.getOldSegment());
        assertEquals("orcl", parsed.getBodyElementValue("db", "name"));
        assertEquals("up", parsed.getBodyElementValue("db", "state"));
        assertEquals("n1", parsed.getBodyElementValue("host", "node"));
        // A name that belongs to another segment, and a segment that was never put, both give null
        // rather than an exception.
        assertNull(parsed.getBodyElementValue("host", "name"));
        assertNull(parsed.getElementList("none"));
        LinkedList db = parsed.getElementList("db");
        assertEquals(2, db.size());
        // Elements keep the order they were put in within their segment, so "state" comes after
        // "name" at index 1.
        assertEquals("state", ((BodyElement) db.get(1)).getName());

        // text of several bytes a character keeps all its bytes
        BodyBlock b = new BodyBlock();
        // Accented and euro characters go into the segment, the element name and the value as well
        // as the reserved text, so every length-prefixed field is tested with multi-byte text.
        b.putOldSegment("vieux été");
        b.putBodyElement("sé", "clé", "€uro");
        parsed = BodyBlock.generateBodyBlock(b.generateBody());
        assertEquals("vieux été", parsed.getOldSegment());
        assertEquals("€uro", parsed.getBodyElementValue("sé", "clé"));
    }

    @Test
    void bodyWithoutReservedSegmentHasNoOldSegment() {
        BodyBlock b = new BodyBlock();
        b.putBodyElement("s", "k", "v");
        BodyBlock parsed = BodyBlock.generateBodyBlock(b.generateBody());
        // Without putOldSegment the parsed block reports null for the reserved text.
        assertNull(parsed.getOldSegment());
        assertEquals("v", parsed.getBodyElementValue("s", "k"));
    }

    @Test
    void malformedBodiesGiveNull() {
        byte[] body = sample();
        // cut inside the last value, inside the last name, and just after a record's type byte
        assertNull(BodyBlock.generateBodyBlock(Arrays.copyOf(body, body.length - 2)));
        assertNull(BodyBlock.generateBodyBlock(Arrays.copyOf(body, body.length - 9)));
        assertNull(BodyBlock.generateBodyBlock("no signature in these bytes".getBytes()));
        // A short array of zero bytes and a null array must also give null.
        assertNull(BodyBlock.generateBodyBlock(new byte[5]));
        assertNull(BodyBlock.generateBodyBlock(null));
        // an element before any segment, and an unknown record type
        byte[] sign = Arrays.copyOfRange(body, "legacy text".length(), "legacy text".length() + 12);
        byte[] orphan = Arrays.copyOf(sign, 20);
        System.arraycopy(new byte[] {2, 0, 1, 'k', 0, 0, 1, 'v'}, 0, orphan, 12, 8);
        assertNull(BodyBlock.generateBodyBlock(orphan));
        // Overwriting index 12, the first byte of that record, turns the same array into the
        // second case.
        orphan[12] = 7;
        assertNull(BodyBlock.generateBodyBlock(orphan));
    }

    @Test
    void headerBlockSetsNotificationProperties() throws Exception {
        Notification n = NotificationWireTest.parse(NotificationWireTest.event("t", 0, "", null, 0));
        HeaderBlock h = new HeaderBlock();
        h.putHeaderElement("a", "1");
        h.putHeaderElement("b", "2");
        h.putHeaderElement("a", "3");
        // The parsed event declares no properties of its own, so all three counted come from
        // setHeader. For the repeated name "a", getProperty must give the later value.
        h.setHeader(n);
        assertEquals("3", n.getProperty("a"));
        assertEquals("2", n.getProperty("b"));
        assertEquals(3, n.getAllProperties().length);
    }
}
