/*
 * Holds one name/value pair and caches both string lengths at construction, where a null name or
 * value throws NullPointerException.
 */
package oracle.onc;

public class BodyElement {
	private String eltName;
	private String eltValue;
	private int nameLen;
	private int valueLen;
	
	public BodyElement(String eName, String eValue) {
		//Sets the Body Element Name and Name Length
		eltName = eName;
		nameLen = eName.length();
		//Sets the Body Element Value and Value Length
		eltValue = eValue;
		valueLen = eValue.length();
	}

	public String getName() {
		return eltName;
	}

	public String getValue() {
		return eltValue;
	}
	
	public int getNameLength() {
		return nameLen;
	}
	
	public int getValueLength() {
		return valueLen;
	}
}
