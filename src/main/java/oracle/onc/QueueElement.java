/*
 * Node of a singly linked queue that holds an object and a priority, which is 10 when none is
 * given.
 */
package oracle.onc;

class QueueElement {

   

   public QueueElement(Object obj) {

      this.obj      = obj;
      this.next     = null;
      this.priority = 10;
   }

   public QueueElement(Object obj, int priority) {

      this.obj      = obj;
      this.next     = null;
      this.priority = priority;
   }

   public Object obj;
   public int priority;
   public QueueElement next;
}
