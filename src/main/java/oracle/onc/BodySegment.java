/*
 * Holds a named, insertion-ordered list of BodyElement entries for BodyBlock, with lookups by name
 * or by index.
 */
package oracle.onc;

import java.util.LinkedList;
import java.util.ListIterator;

public class BodySegment {
	private String segName;
	private int nameLen;
	// List element type is BodyElement
	private LinkedList eltList;
	
	public BodySegment(String sName) {
		eltList = new LinkedList();
		segName = sName;
		// The length is cached here, and BodyBlock compares it before comparing names.
		nameLen = segName.length();
	}
	
	public String getName() {
		return segName;
	}
	
	public int getNameLength() {
		return nameLen;
	}
	
	public void addElement(BodyElement bElement) {
		eltList.add(bElement);
	}
	
	/**
	 * Scans in insertion order and returns the first matching element's value, or null when none
	 * matches.
	 */
	public String getElementValue(String elementName) {
		BodyElement bElement;
		ListIterator listIt;
		bElement = null;
		listIt = eltList.listIterator(0);
		while (listIt.hasNext() == true) {
			bElement = (BodyElement)listIt.next();
			if (bElement.getNameLength() == elementName.length()
			&& bElement.getName().equals(elementName) == true) {
				break;
			} else {
				bElement = null;
			}
		}
		if (bElement != null) {
			return bElement.getValue();
		} else {
			return null;
		}
	}
	
	/**
	 * LinkedList.getFirst throws NoSuchElementException when the segment has no elements.
	 */
	public BodyElement getFirstElement() {
		return (BodyElement)eltList.getFirst();
	}
	
	public BodyElement getElement(int index) {
		// Throws IndexOutOfBoundsException for an index outside the list.
		return (BodyElement)eltList.get(index);
	}
	
	public LinkedList getElementList() {
		return eltList;
	}
}
