/*
 * Collects header name/value pairs in insertion order and later copies them onto a Notification.
 */
package oracle.onc;

import java.util.LinkedList;
import java.util.ListIterator;

public class HeaderBlock {
	private LinkedList eltList;
	
	public HeaderBlock() {
		eltList = new LinkedList();
	}
	
  public void putHeaderElement(String name, String value) {

  	BodyElement hdrElement;

		hdrElement = new BodyElement(name, value);
  
    eltList.add(hdrElement);
  }

	public LinkedList getElementList() {
		return eltList;
	}
	
	/**
	 * Calls setProperty once per element in insertion order; putHeaderElement keeps duplicates, so
	 * the later pair for a repeated name is applied last.
	 */
	public void setHeader(Notification theNotif) {
		
		BodyElement hdrElement;
		ListIterator listIt;
		hdrElement = null;
		listIt = eltList.listIterator(0);
		while (listIt.hasNext() == true) {
			hdrElement = (BodyElement)listIt.next();
  		theNotif.setProperty(hdrElement.getName(), hdrElement.getValue());
		}
	}
}
