/*
 * Node of a singly linked queue that holds an object and a priority, which is
 * NotificationQueue.DEFAULT_PRIORITY when none is given.
 */
package oracle.onc;

class QueueElement {

   

   public QueueElement(Object obj) {

      this.obj      = obj;
      this.next     = null;
      this.priority = NotificationQueue.DEFAULT_PRIORITY;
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
