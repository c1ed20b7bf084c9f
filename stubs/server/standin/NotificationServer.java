/*
 * Stand-in for the notification server, which is not to be had here. It speaks the protocol the
 * library speaks, on loopback only, for the tests, the README's example and anyone trying the
 * library. One process may serve several ports: they share one table of subscriptions, so a
 * notification published on any port reaches the matching subscribers on every port, as a cluster
 * of servers would. Stopping a port closes its listener and its connections, as a server that goes
 * down. JDK classes only; run it as
 *
 *   java stubs/server/standin/NotificationServer.java [--ssl KEYSTORE.p12 PASSWORD] PORT [PORT...]
 *
 * With --ssl every port is served over SSL with that PKCS12 key store.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public class NotificationServer {

    private SSLContext ssl;                     // null: plain sockets
    private Map listeners = new HashMap();      // port -> ServerSocket
    private List connections = new ArrayList(); // every open Connection, on every port

    /**
     * The FormFactor value of the last connect request.
     */
    public volatile String lastFormFactor;

    public NotificationServer() {
    }

    /**
     * Serves every port over SSL with the given key store.
     */
    public NotificationServer(KeyStore store, char[] password) throws GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
    }

    /**
     * Starts listening on a loopback port, 0 for any free one.
     * @return the port listened on
     */
    public int listen(int port) throws IOException {
        final ServerSocket ss = ssl == null ? new ServerSocket() : ssl.getServerSocketFactory().createServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final int bound = ss.getLocalPort();
        synchronized (this) {
            listeners.put(Integer.valueOf(bound), ss);
        }
        Thread t = new Thread("standin-accept-" + bound) {
            public void run() {
                try {
                    while (true) {
                        Connection c = new Connection(ss.accept(), bound);
                        synchronized (NotificationServer.this) {
                            // a connection that slipped in while the port was being stopped
                            if (listeners.get(Integer.valueOf(bound)) != ss) {
                                closeQuietly(c.socket);
                                return;
                            }
                            connections.add(c);
                        }
                        Thread ct = new Thread(c, "standin-conn-" + bound);
                        ct.setDaemon(true);
                        ct.start();
                    }
                } catch (IOException e) {
                    // the listener was closed
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return bound;
    }

    /**
     * Closes the port's listener and its connections, as a server that goes down.
     */
    public void stop(int port) {
        List gone = new ArrayList();
        synchronized (this) {
            ServerSocket ss = (ServerSocket) listeners.remove(Integer.valueOf(port));
            closeQuietly(ss);
            for (Iterator it = connections.iterator(); it.hasNext();) {
                Connection c = (Connection) it.next();
                if (c.port == port)
                    gone.add(c);
            }
        }
        for (Iterator it = gone.iterator(); it.hasNext();)
            ((Connection) it.next()).close();
    }

    /**
     * Stops every port.
     */
    public void close() {
        List ports;
        synchronized (this) {
            ports = new ArrayList(listeners.keySet());
        }
        for (Iterator it = ports.iterator(); it.hasNext();)
            stop(((Integer) it.next()).intValue());
    }

    /**
     * The number of open connections on a port.
     */
    public synchronized int connectionCount(int port) {
        int n = 0;
        for (Iterator it = connections.iterator(); it.hasNext();)
            if (((Connection) it.next()).port == port)
                n++;
        return n;
    }

    private void publish(String requestLine, List headers, byte[] body) throws IOException {
        String type = value(headers, "eventType");
        StringBuilder head = new StringBuilder(requestLine).append("\r\n");
        for (Iterator h = headers.iterator(); h.hasNext();)
            head.append(h.next()).append("\r\n");
        List targets;
        synchronized (this) {
            targets = new ArrayList(connections);
        }
        for (Iterator it = targets.iterator(); it.hasNext();) {
            Connection c = (Connection) it.next();
            String ids = c.matching(type == null ? "" : type);
            if (ids.length() == 0)
                continue;
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            msg.write((head + "SubscriberID: " + ids + "\r\n\r\n").getBytes("ISO-8859-1"));
            msg.write(body);
            c.write(msg.toByteArray());
        }
    }

    /**
     * One client connection and the subscriptions it holds.
     */
    private class Connection implements Runnable {

        final Socket socket;
        final int port;
        private Map subscriptions = new LinkedHashMap(); // subscriber id -> subscription

        Connection(Socket socket, int port) {
            this.socket = socket;
            this.port = port;
        }

        public void run() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                String line;
                while ((line = readLine(in)) != null) {
                    if (line.length() == 0)
                        continue;
                    List headers = new ArrayList();
                    String h;
                    while ((h = readLine(in)) != null && h.length() > 0)
                        headers.add(h);
                    if (line.startsWith("POST /connect"))
                        greet(headers);
                    else if (line.startsWith("POST /subscribe"))
                        subscribe(headers);
                    else if (line.startsWith("POST /event")) {
                        String length = value(headers, "Content-Length");
                        byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
                        publish(line, headers, body);
                    }
                }
            } catch (IOException e) {
                // the client went away, or the port was stopped
            } finally {
                close();
            }
        }

        private void greet(List headers) throws IOException {
            String ff = value(headers, "FormFactor");
            lastFormFactor = ff;
            write(("HTTP/1.1 200 OK\r\nVersion: 3\r\nFormFactor: " + (ff == null ? "" : ff)
                + "\r\nRemoteFormFactor: \r\nNotify: all\r\n\r\n"
                + "clusterId: standin\r\nclusterName: standin-cluster\r\ninstanceId: " + port
                + "\r\ninstanceName: standin-" + port + "\r\n\r\n").getBytes("ISO-8859-1"));
        }

        private void subscribe(List headers) throws IOException {
            String id = value(headers, "SubscriberID");
            String subscription = value(headers, "Subscription");
            if (subscription == null)
                subscription = "";
            String result = "success";
            String message = "subscribed to \"" + subscription + "\"";
            if ((subscription.length() - subscription.replace("\"", "").length()) % 2 != 0) {
                result = "failure";
                message = "unbalanced double quotes in subscription " + subscription;
            } else {
                synchronized (this) {
                    subscriptions.put(id, subscription.replace("\"", ""));
                }
            }
            write(("POST /status HTTP/1.1\r\nResult: " + result + "\r\nSubscriberID: " + id
                + "\r\nMessage: " + message + "\r\n\r\n").getBytes("ISO-8859-1"));
        }

        /**
         * The ids, joined by ';', of this connection's subscriptions that are a prefix of type.
         */
        synchronized String matching(String type) {
            StringBuilder ids = new StringBuilder();
            for (Iterator it = subscriptions.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (type.startsWith((String) e.getValue()))
                    ids.append(ids.length() == 0 ? "" : ";").append(e.getKey());
            }
            return ids.toString();
        }

        void write(byte[] b) {
            try {
                synchronized (socket) {
                    OutputStream out = socket.getOutputStream();
                    out.write(b);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            synchronized (NotificationServer.this) {
                connections.remove(this);
            }
            closeQuietly(socket);
        }
    }

    /**
     * A line without its CRLF (or LF), or null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1)
                return null;
            line.write(b);
        }
        String s = line.toString("ISO-8859-1");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * The value of the first header with that name, or null.
     */
    private static String value(List headers, String name) {
        for (Iterator it = headers.iterator(); it.hasNext();) {
            String h = (String) it.next();
            if (h.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return h.substring(name.length() + 1).trim();
        }
        return null;
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
        }
    }

    public static void main(String[] args) throws Exception {
        int first = 0;
        NotificationServer server = new NotificationServer();
        if (args.length > 2 && args[0].equals("--ssl")) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] password = args[2].toCharArray();
            FileInputStream in = new FileInputStream(args[1]);
            try {
                ks.load(in, password);
            } finally {
                in.close();
            }
            server = new NotificationServer(ks, password);
            first = 3;
        }
        if (args.length <= first) {
            System.err.println("usage: NotificationServer [--ssl KEYSTORE.p12 PASSWORD] PORT [PORT...]");
            System.exit(2);
        }
        for (int i = first; i < args.length; i++)
            System.out.println("standin notification server listening on 127.0.0.1:" + server.listen(Integer.parseInt(args[i])));
        Thread.currentThread().join();
    }
}
