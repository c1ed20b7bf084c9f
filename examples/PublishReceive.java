/*
 * The library as a caller uses it: connect to a server, subscribe, publish a notification with a
 * property and a body, receive it back and print it, then close everything.
 *
 *   java -cp target/classes examples/PublishReceive.java localhost:6200
 */
import oracle.onc.Notification;
import oracle.onc.ONS;
import oracle.onc.Publisher;
import oracle.onc.Subscriber;

public class PublishReceive {

    public static void main(String[] args) {
        ONS ons = new ONS("nodes=" + (args.length > 0 ? args[0] : "localhost:6200"));

        Subscriber subscriber = ons.createNewSubscriber("example", "example/greeting", 5000);
        Publisher publisher = ons.createNewPublisher("example");

        Notification n = new Notification("example/greeting", "example", "node1", "hello".getBytes());
        n.setProperty("language", "en");
        publisher.publish(n);

        Notification received = subscriber.receive(5000);
        if (received == null)
            System.out.println("no notification received");
        else {
            received.print();
            System.out.println("body text:                 " + new String(received.body()));
        }

        publisher.close();
        subscriber.close();
    }
}
