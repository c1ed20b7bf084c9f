/*
 * Queue entry that holds either an event or a subscription request; the constructor not used
 * leaves its field null.
 */
package oracle.onc;

class SendElement {

   protected SendElement(Notification e) {

      this.e = e;
      this.s = null;
   }

   protected SendElement(SubscriptionNotification s) {

      e      = null;
      this.s = s;
   }

   protected Notification e;
   protected SubscriptionNotification s;
}
