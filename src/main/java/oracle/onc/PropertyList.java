/*
 * Keeps name/value header pairs in a singly linked list of PropertyElement nodes, newest first,
 * with a count that put keeps in step. The parsing constructor reads n lines of the form "name:
 * value" from an InputBuffer and puts each one, so the list ends up in reverse of read order.
 * write sends the pairs back out as name, separator, value, CRLF in list order. get returns the
 * first match from the head, so when a name is duplicated it yields the value put most recently.
 */
package oracle.onc;

import java.io.IOException;

/**
 * REFERENCE
 *
 * Linked list of name=value properties.
 * Internal class, you should never see this.
 * <p>
 */

public class PropertyList {

   protected void put(String name, String value) {
      
      PropertyElement e = new PropertyElement(name, value);

      if (head == null)
         head = e;
      else {
         // New elements go in front, so put takes constant time, and write and getAll list pairs
         // in reverse insertion order.
         e.next = head;
         head = e;
      }

      numelems++;
   }

   protected String get(String name) {

      String result = null;
      PropertyElement e;

      // The loop stops at the list end or as soon as result is set, because e only advances on a
      // miss; result stays null when no name matches.
      for (e = head; e != null && result == null; ) {
         
         if (e.name.equals(name))
            result = e.value;
         else
            e = e.next;
      }

      return result;
   }

   protected void write(OutputBuffer buf) throws java.io.IOException {

      PropertyElement e = head;
      
      while (e != null) {

         buf.putString(e.name);
         buf.putBytes(Notification.headerseparator, 2);
         buf.putString(e.value);
         buf.putBytes(Notification.crlf, 2);
         e = e.next;
      }      
   }

   protected NotificationProperty[] getAll() {

      NotificationProperty[] result = null;
      int i = 0;
      PropertyElement e = head;

      // An empty list gives null rather than a zero-length array, so callers must check for null.
      if (numelems > 0) {

         result = new NotificationProperty[numelems];

         while (e != null) {
            
            result[i] = new NotificationProperty(e.name, e.value);
            i++;
            e = e.next;
         }
      }

      return result;
   }

   protected int num() {

      return numelems;
   }

   protected void print() {

      PropertyElement e = head;
      
      while (e != null) {
         
         ONS.outstream.println("PROPERTY ==> " + e.name + " = " + e.value);
         e = e.next;
      }
   }

   protected PropertyList() {
      
      head = null;
      numelems = 0;
   }

   protected PropertyList(int n, InputBuffer inbuf) throws java.io.IOException {

      numelems = 0;
      head = null;
      
      for (int i=0; i < n; i++) {
         
         String line = inbuf.getNextString();
         int pos = line.indexOf(':');
         String name = line.substring(0, pos);
         // Skips the colon and the one character after it, so "Host: abc" gives name "Host" and
         // value "abc".
         String value = line.substring(pos+2);

         put(name, value);
      }
   }

   PropertyElement head;
   int numelems;
}
