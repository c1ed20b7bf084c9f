/*
 * Builds and parses a binary body made of named segments, each holding ordered name/value
 * elements. A BodyBlock keeps its segments in a linked list: putBodyElement, addSegment and
 * putOldSegment fill it, generateBody serializes it, and generateBodyBlock parses bytes back into
 * a new block. On the wire, any leading raw text comes first, then a fixed 12-byte signature, then
 * type-tagged records whose lengths are 2-byte big-endian counts written by writeLength and read
 * by getLength. Raw text found before the signature is held as the only element of a reserved
 * segment at the head of the list.
 */
package oracle.onc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class BodyBlock {
	private static final String Old_Segment_Name = "(Opmn:0lDS3G_EN+/ ";
	private static final String Old_Element_Name = "None";
	private static final byte Body_Begin = (byte) 0x00;
	/**
	 * Body_Segment and Body_Element tag records on the wire; the parser forces Body_Unknown when a
	 * record's length runs past the data, which makes it reject the block.
	 */
	private static final byte Body_Segment =  (byte) 0x01;
	private static final byte Body_Element = (byte) 0x02;
	private static final byte Body_Unknown = (byte) 0x03;
	private static final int Length_Size = 2;
	/**
	 * A record header is the type byte plus the 2-byte length; a data header, used for an
	 * element's value length, is just the 2-byte length.
	 */
	private static final int Rec_Header_Size = 1+Length_Size;
	private static final int Dat_Header_Size = Length_Size;
	private static final int Body_Sign_Size = 12;
  private static final byte Body_Sign[] = {
		(byte) 0x00, (byte) 0xa3, (byte) 0x7c, (byte) 0x08,
    (byte) 0xe7, (byte) 0x78, (byte) 0xee, (byte) 0x24,
    (byte) 0x5f, (byte) 0xd3, (byte) 0xb6, (byte) 0x4e
		};
	/**
	 * Segments are kept in insertion order, except that putOldSegment keeps the reserved segment
	 * at the head.
	 */
	private LinkedList segList;

	public BodyBlock() {

		segList = new LinkedList();
	}

	/**
	 * Serializes the block. Example: one segment "s" holding element "k"="v" gives the signature,
	 * then 01 00 01 's' 00, then 02 00 01 'k' 00 00 01 'v' 00. From the reserved segment, only the
	 * first element is emitted, as raw bytes before the signature with no header.
	 */
	public byte [] generateBody() {
		ByteArrayOutputStream baos;
		ListIterator listIt;
		BodySegment bSegment;
		BodyElement bElement;
		byte [] ba;
		baos = new ByteArrayOutputStream();
		bSegment = null;
		bElement = null;
		listIt = segList.listIterator(0);
		if (listIt.hasNext() == true) {
			bSegment = (BodySegment)listIt.next();
			// If the head is the reserved segment, its text goes out before the signature and
			// bSegment is cleared, so the loop below starts at the next segment instead of
			// emitting it as a record.
			if (bSegment.getNameLength() == Old_Segment_Name.length()
			&& bSegment.getName().equals(Old_Segment_Name) == true) {
				bElement = bSegment.getFirstElement();
				if (bElement != null) {
					ba = bElement.getValue().getBytes();
					baos.write(ba, 0, ba.length);
				}
				bSegment = null;
			}
		}
		//Write the Begin segment
		baos.write(Body_Sign, 0, Body_Sign.length);
		// With no reserved segment, bSegment still holds the first segment and is written as it
		// is; otherwise the next one is fetched.
		if (bSegment == null
		&& listIt.hasNext() == true) {
			bSegment = (BodySegment)listIt.next();
		}
		while (bSegment != null) {
			baos.write(Body_Segment);
			// Lengths count the bytes of the default charset, which the parser decodes with, not
			// the characters.
			ba = bSegment.getName().getBytes();
			writeLength(baos, ba.length);
			baos.write(ba, 0, ba.length);
			// Each name and value is followed by a zero byte that its length does not count; the
			// parser relies on this by consuming length+1 bytes.
			baos.write(0);
			ListIterator bElements = bSegment.getElementList().listIterator(0);
			while (bElements.hasNext() == true) {
				bElement = (BodyElement)bElements.next();
				baos.write(Body_Element);
				ba = bElement.getName().getBytes();
				writeLength(baos, ba.length);
				baos.write(ba, 0, ba.length);
				baos.write(0);
				ba = bElement.getValue().getBytes();
				writeLength(baos, ba.length);
				baos.write(ba, 0, ba.length);
				baos.write(0);
			}
			if (listIt.hasNext() == true) {
				bSegment = (BodySegment)listIt.next();
			} else {
				bSegment = null;
			}
		}
		// Closing a ByteArrayOutputStream does not affect the array already taken, so a failure is
		// only logged when ONS.debug is set.
		ba = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException ioe) {
			if (ONS.debug == true) {
				ONS.errstream.println("Caught IOException trying to close the byteArrayOutputStream.");
			}
		}
		return ba;
	}
	
	/**
	 * Parses bytes into a new block. Returns null for null input, input shorter than the
	 * signature, no signature found, or any malformed record; a partly parsed block is never
	 * returned.
	 */
	public static BodyBlock generateBodyBlock(byte [] ba) {
		BodyBlock bodyBlock;
		BodySegment bSegment;
		String name;
		byte type;
		int offset, remainLen, lengthSize;
		bSegment = null;
		name = null;
		if (ba != null
		&& ba.length >= Body_Sign_Size) {
			// Scan for a zero byte that starts the body signature
			offset = -1;
			// remainLen starts one above the length because the loop decrements it before use, so
			// on each pass remainLen equals ba.length - offset.
			remainLen = ba.length + 1;
			while (true) {
				offset++;
				remainLen--;
				// Nonzero bytes are skipped while a whole signature could still fit. A zero byte
				// whose following bytes do not match the signature fails the compare, and scanning
				// goes on.
				if (ba[offset] != 0 && remainLen >= Body_Sign_Size) {
					continue;
				}
				if (remainLen < Body_Sign_Size) {
					return null;
				}
				if (bytesCmp(ba, Body_Sign, offset, Body_Sign_Size) == true) {
					bodyBlock = new BodyBlock();
					// Bytes before the signature become the reserved segment's text, decoded with
					// the platform default charset.
					if (offset > 0) {
						bodyBlock.putOldSegment(new String(ba, 0, offset));
					}
					offset = offset + Body_Sign_Size;
					remainLen = remainLen - Body_Sign_Size;
					// Each record needs more than its 3-byte header left. Setting bodyBlock to
					// null ends the loop and makes the method return null.
					while (remainLen > Rec_Header_Size
					&& bodyBlock != null) {
						type = ba[offset++];
						// lengthSize also counts the terminating zero byte. A segment record 01 00
						// 02 'a' 'b' 00 gives length 2 and lengthSize 3, yields the name "ab", and
						// advances offset by 3.
						lengthSize = getLength(ba, offset)+1;
						offset = offset + Dat_Header_Size;
						remainLen = remainLen - Rec_Header_Size;
						if (remainLen < lengthSize) {
							type = Body_Unknown;
						}
						if (type == Body_Segment) {
							name = new String(ba, offset, lengthSize-1);
							bSegment = new BodySegment(name);
							bodyBlock.addSegment(bSegment);
							offset = offset + lengthSize;
							remainLen = remainLen - lengthSize;
						} else if (type == Body_Element && bSegment != null) {
							name = new String(ba, offset, lengthSize-1);
							offset = offset + lengthSize;
							remainLen = remainLen - lengthSize;
							// After the name, 2 bytes must remain for the value length, or the
							// block is rejected.
							if (remainLen < Dat_Header_Size) {
								bodyBlock = null;
								continue;
							}
							lengthSize = getLength(ba, offset)+1;
							offset = offset + Dat_Header_Size;
							remainLen = remainLen - Dat_Header_Size;
							if (remainLen < lengthSize) {
								bodyBlock = null;
							} else {
								bSegment.addElement(new BodyElement(name, new String(ba, offset, lengthSize-1)));
								offset = offset + lengthSize;
								remainLen = remainLen - lengthSize;
							}
						} else {
							bodyBlock = null;
						}
					}
					return bodyBlock;
				}
			}
		}
    return null;
	}
	
	/**
	 * Appends an element to the named segment, creating and appending the segment when no name
	 * matches. Element names are not checked, so a repeated name adds a second element and lookups
	 * see only the first.
	 */
	public void putBodyElement(String segName, String elName, String elValue) {
		BodySegment bSegment;
		BodyElement bElement;
		ListIterator listIt;
		bSegment = null;
		bElement = null;
		listIt = segList.listIterator(0);
		while (listIt.hasNext() == true) {
			bSegment = (BodySegment)listIt.next();
			if (bSegment.getNameLength() == segName.length()
			&& bSegment.getName().equals(segName) == true) {
				break;
			} else {
				bSegment = null;
			}
		}
		if (bSegment == null) {
			bSegment = new BodySegment(segName);
			if (bSegment != null) {
				segList.add(bSegment);
			} else {
				return;
			}
		}
		if (bSegment != null) {
			bElement = new BodyElement(elName, elValue);
			if (bElement != null) {
				bSegment.addElement(bElement);
			} else {
				return;
			}
		}
	}
	
	/**
	 * Returns the value of the first matching element in the first segment with that name, or null
	 * when either is absent; a null segName throws NullPointerException.
	 */
	public String getBodyElementValue(String segName, String elName) {
		BodySegment bSegment;
		ListIterator listIt;
		bSegment = null;
		listIt = segList.listIterator(0);
		while (listIt.hasNext() == true) {
			bSegment = (BodySegment)listIt.next();
			if (bSegment.getNameLength() == segName.length()
			&& bSegment.getName().equals(segName) == true) {
				break;
			} else {
				bSegment = null;
			}
		}
		if (bSegment != null) {
			return bSegment.getElementValue(elName);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the live list, so changes made through it alter the block.
	 */
	public List getSegmentList() {
		return segList;
	}
	
	//Used with generateBodyBlock()
	public void addSegment(BodySegment bSegment) {
		if (bSegment != null) {
			segList.add(bSegment);
		} else {
			return;
		}
	}
	
	/**
	 * Returns the named segment's live element list, or null when no segment matches.
	 */
	public LinkedList getElementList(String segName) {
		BodySegment bSegment;
		ListIterator listIt;
		bSegment = null;
		listIt = segList.listIterator(0);
		while (listIt.hasNext() == true) {
			bSegment = (BodySegment)listIt.next();
			if (bSegment.getNameLength() == segName.length()
			&& bSegment.getName().equals(segName) == true) {
				break;
			} else {
				bSegment = null;
			}
		}
		if (bSegment != null) {
			return bSegment.getElementList();
		} else {
			return null;
		}
	}
	
	/**
	 * Puts the reserved segment at the head with oldSegment as its single element. If the head is
	 * already the reserved segment the call does nothing, so the first stored text is kept and
	 * later values are ignored.
	 */
	public void putOldSegment(String oldSegment) {
		BodySegment bSegment;
		BodyElement bElement;
		bSegment = null;
		bElement = null;
		if (segList.size() > 0) {
			bSegment = (BodySegment)segList.getFirst();
			if (bSegment.getNameLength() == Old_Segment_Name.length()
			&& bSegment.getName().equals(Old_Segment_Name) == true) {
				return; // Old segment already set.
			}
		}
		bSegment = new BodySegment(Old_Segment_Name);
		if (bSegment != null) {
			segList.addFirst(bSegment);
		} else {
			return;
		}
		bElement = new BodyElement(Old_Element_Name, oldSegment);
		if (bElement != null) {
			bSegment.addElement(bElement);
		} else {
			return;
		}
	}

	/**
	 * Returns null when the list is empty, when the head is another segment, or when the reserved
	 * segment has no elements.
	 */
	public String getOldSegment() {
		BodySegment bSegment;
		bSegment = null;
		if (segList.size() > 0) {
			bSegment = (BodySegment)segList.getFirst();
			if (bSegment.getNameLength() == Old_Segment_Name.length()
			&& bSegment.getName().equals(Old_Segment_Name) == true
			&& bSegment.getElementList().size() > 0) {
				return bSegment.getFirstElement().getValue();
			}
		}
		return null;
	}
	
	/**
	 * Writes the low 16 bits big-endian and drops higher bits: 300 gives 0x01 then 0x2C.
	 */
	public static void writeLength(ByteArrayOutputStream tbaos, int i) {
		tbaos.write((byte)(i>>>8));
		tbaos.write((byte)i);
	}
	
	public static int getLength(byte[] ba, int offset) {
		// Masking with 0xff prevents sign extension, so bytes 0x01, 0x2C read back as 300 and
		// 0xFF, 0xFF as 65535.
		return (((ba[offset] & 0xff)<<8) + (ba[offset+1] & 0xff));
	}
	
	/**
	 * True when i bytes of ba starting at offset equal the first i bytes of baCmp; the caller must
	 * keep offset+i within ba.
	 */
	public static boolean bytesCmp(byte[] ba, byte[] baCmp, int offset, int i) {
		int j;
		j = offset; 
		for (int intCnt=0;intCnt<i;intCnt++) {
			if (ba[j++] != baCmp[intCnt]) {
				return false;
			}
		}
    return true;
	}
}
