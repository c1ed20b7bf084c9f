/*
 * A singly linked list node holding one name/value pair; next starts as null until it is linked.
 */
package oracle.onc;

class PropertyElement {
    protected String name;
    protected String value;
    protected PropertyElement next;

    protected PropertyElement(String name, String value) {
        this.name=name;
        this.value=value;
	next=null;
    }
}
