/*
 * Records one server's host-and-port string with a connected flag, which starts false and changes
 * only through setConnected.
 */
package oracle.onc;

// reference objects to connect to multiple servers

class ServerElement {

    ServerElement(String host) {

	hostport = host;
	isConnected = false;
    }

    boolean isConnected() {

        return isConnected;
    }

    String getHostport() {

        return hostport;
    }

    void setConnected(boolean value) {

	isConnected = value;
    }

    private boolean isConnected;
    private String hostport;

}
