/*
 * Carries one subscribe request for a subscriber id. When built as a waiter, it also lets the
 * requesting thread block until the reply arrives. send writes it as a POST /subscribe request
 * with SubscriberID and Subscription headers and no body. The receiving side later calls wakeup
 * with the outcome, which sets replyrecvd under lock and releases waitForReply.
 */
package oracle.onc;

import java.io.IOException;

public class SubscriptionNotification {

   protected SubscriptionNotification(int subsid, String subscription, boolean waiter) {

      this.subsid = subsid;
      this.subscription = subscription;
      this.waiter = waiter;

      //
      //	success and ex are only valid if waiter is true
      //

      ex = null;
      success = false;
      replyrecvd = false;
      // Only a waiter gets a lock; waitForReply synchronizes on lock, so it needs a waiter
      // instance.
      if (this.waiter) {
	  lock = new Object();
      } else lock = null;
   }

   protected void waitForReply(long timeout) throws SubscriptionException {

       try {

	   long end = System.currentTimeMillis() + timeout, left;
	   synchronized (lock) {
	       // Checking replyrecvd under the lock catches a reply that came before the wait began,
	       // so its notify is not missed; a wake-up before the reply and the time limit waits
	       // again.
	       while(!replyrecvd) {
		   // Zero or a negative timeout waits with no time limit.
		   if (timeout <= 0) lock.wait();
		   else if ((left = end - System.currentTimeMillis()) > 0) lock.wait(left);
		   else break;
	       }
	   }
       } catch (InterruptedException e) {
	   // The caller still sees the interrupt.
	   Thread.currentThread().interrupt();
       }

       // Only a non-negative timeout can report a time-out. For example, 5000 ms with no reply
       // throws here; -1 never does and goes on to the success check.
       if(timeout >= 0 && !replyrecvd) {
	   throw new SubscriptionException("Subscription request timed out after " + timeout +
					" millseconds.  Possible causes: OPMN may not be running," +
		         " you may have an OPMN running in an alternate ORACLE_HOME using duplicate port values," +
		         " or OPMN may be misconfigured.");
       }
       
       // A failed reply throws the exception passed to wakeup, or a generic one if that was null.
       if (!success) {

	   if (ex != null)
	       throw ex;
	   else
	       throw new SubscriptionException("Subscription failed for unknown reason");
       }
   }
   
   protected void wakeup(boolean success, SubscriptionException ex) {

       // The results are stored before the lock is taken; notifyAll under the lock then releases
       // waitForReply.
       this.success = success;
       this.ex = ex;

       if (waiter) {

	   synchronized (lock) {
	       
	       replyrecvd = true;
	       lock.notifyAll();
	   }
       }
   }

   protected void send(OutputBuffer buf) throws java.io.IOException {

      //
      //	send common greeting
      //

      buf.putBytes(subsmessageline, subsmessageline.length);
      buf.putBytes(contentlengthline, contentlengthline.length);

      //
      //	SubscriberID line
      //

      buf.putBytes(subsidheader, subsidheader.length);
      String idstr = Integer.toString(subsid);
      // The length in characters is used as the byte count; the decimal form of an int is all
      // single-byte characters, so the two match.
      buf.putBytes(idstr.getBytes(), idstr.length());
      buf.putBytes(Notification.crlf, 2);

      //
      //	Subscription line
      //

      buf.putBytes(subsheader, subsheader.length);
      // A null or empty subscription still sends the header, with no value after it.
      if (subscription != null && subscription.length() > 0)
	  buf.putString(subscription);
      buf.putBytes(Notification.crlf, 2);

      //
      //	finish this event
      //

      buf.putBytes(Notification.crlf, 2);
      // The extra CRLF just before this ends the headers, and Content-Length 0 means no body
      // follows.
      buf.flush();
   }

   protected int subsid;
   protected String subscription;
   protected Object lock;
   protected boolean waiter;
   protected SubscriptionException ex;
   protected boolean success;
   private boolean replyrecvd;

   /**
    * Filled in the static block: the 24-byte request line plus 2 bytes of CRLF.
    */
   private static byte[] subsmessageline  = new byte[26];
   private static byte[] subsidheader = (new String("SubscriberID: ")).getBytes();
   private static byte[] subsheader   = (new String("Subscription: ")).getBytes();
   /**
    * Filled in the static block: the 17-byte Content-Length line plus 2 bytes of CRLF.
    */
   private static byte[] contentlengthline = new byte[19];

   static {

      //
      //	construct static common header
      //

      System.arraycopy((new String("POST /subscribe HTTP/1.1")).getBytes(), 0, subsmessageline, 0, 24);
      System.arraycopy(Notification.crlf, 0, subsmessageline, 24, 2);

      //
      //	construct static Content-Length: line for events
      //

      System.arraycopy((new String("Content-Length: 0")).getBytes(), 0, contentlengthline, 0, 17);
      System.arraycopy(Notification.crlf, 0, contentlengthline, 17, 2);
   }
}
