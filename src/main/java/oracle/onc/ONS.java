/*
 * Client-side notification service that connects to one or more ONS servers, sends subscriptions
 * and published notifications, and hands incoming notifications to registered subscribers. A
 * single instance is shared through the static myoems field. Every constructor calls onsInit,
 * which resets state and installs the new object, and then netStartup starts a ReceiverThread and
 * a SenderThread for each host:port. Local mode reads a loopback port from opmn.xml or ons.config
 * and uses one sender and one receiver. Remote mode, through ONS(String), parses a config string,
 * connects to at most maxconnections servers and, when spare servers remain, runs a MonitorThread;
 * replace swaps out failed receivers. Subscriptions wait in pendingSubscriptions until
 * handleSubscriptionReply wakes the caller, and shutdown runs once the last subscriber and
 * publisher are removed.
 */
package oracle.onc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class is used to create client side ONS. It provides APIs to subscribe/publish Data to aggregator.
 */
public class ONS
{
    /**
     * Guards the singleton reference, the subscriber and publisher id counters, and numPublishers;
     * the subscriber and pending tables use their own monitors instead.
     */
    private static Object lock = new Object();

    /**
     * only one instance of ONS is currently allowed
     */
    private static ONS myoems = null;                   // Singleton ONS object
    private Hashtable subscribers;                      // Subscription table - holds subscriber objects
    private Hashtable pendingSubscriptions;          // Pending subscriptions - holds SubscriptionNotifications
    /**
     * Entries are dropped once their count reaches connections, or by the periodic sweep once they
     * are older than notificationtimeout milliseconds.
     */
    private HashMap notifications;                      // HashMap to handle duplicate notifications  (instanceName+id) as key => timestamp+count as value
    private int subscriberId;                           // Monotonically increasing subscriber id
    private int publisherId;                            // Monotonically increasing publisher id
    private int numPublishers;                          // Number of publishers
    /**
     * Set to -1 in onsSetup, so the first remote publish advances it to sender 0; it is always
     * taken modulo the current sender count.
     */
    private int currentSenderIndex;                     // Current index into the list of sender threads
    /**
     * Stays -1 when every listed server gets a connection; otherwise it holds the index of the
     * last connected server, and getNextServer searches from the slot after it.
     */
    private int lastServerIndex;                        // Last server used from the server list
    private long startTime;
    private long lastCleanupTime;
    private String processId;
    private String hostname;
    private static String configFile;                // Config file being used (needed for shared installs)
    private static boolean isSharedInstall;       // Whether ONS client is installed in a shared location
    private static String hostNameSuffix;            // used for constructing the shared config filename
    private ReceiverThread receiver;                    // Thread to do the receiver work
    private SenderThread sender;                        // Thread to do the sender work
    private MonitorThread monitor;                      // Monitor thread which monitors receivers and kicks away failed client connections
    private List receivers;                     // List of receivers
    private List senders;                       // List of senders - based on connections
    private List serverList;                    // List of servers - extracted from hostports
    /**
     * Caps the number of simultaneous server connections; onsInit replaces it with the
     * oracle.onc.maxconnections property when that property is set.
     */
    private int maxconnections = 3;                     // Max number of connections
    /**
     * Also the number of copies of one notification the duplicate filter expects before it drops
     * that notification's table entry.
     */
    private int connections;                            // Number of connections

    //SSL adds following
    protected String walletfile = null;
    /**
     * The caller's key store, from ONS(List, KeyStore, String); when set, no wallet is opened.
     */
    protected KeyStore keystore = null;
    /**
     * Filled from the walletpassword entry of the config string; stays null when that entry is
     * absent.
     */
    protected char[] password = null;


    protected String clusterid;
    protected String clustername;
    protected String instanceid;
    protected String instancename;
    protected String oraclehome;

    // debug flag
    protected static boolean debug;
    //local connection debug flag
    protected static boolean localConn = true;

    /**
     * Replaced by setLogStream; the field is static, so the choice applies to every instance.
     */
    protected static PrintStream outstream = System.out;
    protected static PrintStream errstream = System.err;

    /**
     * Default of 5, replaced by the oracle.onc.shutdowntimeout property when that value parses as
     * an integer.
     */
    protected static int shutdowntimeout = 5;
    /**
     * Milliseconds: compared with differences of System.currentTimeMillis both to trigger the
     * duplicate-table sweep and to decide which entries it removes.
     */
    protected static int notificationtimeout = 30000;

    // SSL Protocol
    protected final static String ONS_SSL_CONTEXT_PROTOCOL = "SSL";

    // SSL Key Management type
    protected final static String ONS_SSL_KEY_MANAGEMENT = "SunX509";

    //nodes string to be parsed client config
    protected static final String ONS_NODES = "nodes=";

    //string to be parsed from client config
    protected static final String ONS_WALLET_FILE = "walletfile=";

    // password string to be parsed from client config
    protected static final String ONS_PASSWORD = "walletpassword=";

    //host list separator String
    protected static final String ONS_HP_SEPARATOR = ",";

    //file string for wallet file
    protected static final String ONS_FILE_STRING = "file:";

    //config string separator char
    protected final static char ONS_CONFIG_SEPARATOR = '\n';

	// Permission string
	public static final String ONS_PERM_STRING  = "ONSUser";

    /**
     * Constant for ONS_ORACLE_HOME.
     */
    public static final int ONS_ORACLE_HOME = 1;
    /**
     * Constant for ONS_CONFIG_FILE.
     */
    public static final int ONS_CONFIG_FILE = 2;

	// End additions for SSL
    /**
     * This is API to set the logging streams for ons client.
     * @param outstream print stream to be used for logging normal operations
     * @param errstream print stream to be used for logging error operations
     */
    public static void setLogStream(PrintStream outstream, PrintStream errstream)
    {
        // A null argument leaves the current stream in place, so callers can change just one of
        // the two.
        if(outstream != null)
            ONS.outstream = outstream;

        if(errstream != null)
            ONS.errstream = errstream;
        return;
    }

    /**
     * This constructor is used for a local connection, the Data Aggregator (mid-tier) running on the same host as the client.
     * @throws oracle.onc.ONSException thrown if local connection can't be established
     */
    protected ONS() throws ONSException
    {
            String hostport = null;
            ONSException exc = null;

			// With a security manager installed, creating an instance requires CreatePermission
			// for ONSUser; without one, no check is made.
			SecurityManager sm = System.getSecurityManager();
			if (sm != null)
				sm.checkPermission(new CreatePermission(ONS_PERM_STRING));

            // oracle.onc.oracleconfighome takes precedence; oracle.onc.oraclehome is read only
            // when the first property is absent.
            oraclehome = System.getProperty("oracle.onc.oracleconfighome");
            if(oraclehome == null)  // fall back to oracle.onc.oraclehome
                oraclehome = System.getProperty("oracle.onc.oraclehome");
            if(oraclehome == null)
                throw new ONSException("oracle.onc.oraclehome not set");

            // The port is always paired with the loopback address, so this constructor only
            // reaches a server on the same host.
            try {
                hostport = "127.0.0.1:" + readLocalPort(oraclehome);
            } catch (ONSException ex) {
                exc = ex;
            }

            // When opmn.xml yields no local port, ons.config is tried next; the first exception is
            // dropped, and the caller sees only the exception from this second attempt.
            if (exc != null) {
                hostport = "127.0.0.1:" + readStandaloneLocalPort(oraclehome);
            }

            // onsInit must run first because it creates the subscriber tables and sets the debug
            // flag that netStartup reads.
            onsInit();
            if (!netStartup(hostport, null, null))
                throw new ONSException("Error starting ONS");

            // get the value for the shutdowntimeout
            String stimeout = System.getProperty("oracle.onc.shutdowntimeout");
            // A value that does not parse resets the timeout to 5 instead of failing construction.
            if (stimeout != null) {
                try
                {
                    shutdowntimeout = Integer.valueOf(stimeout);
                }
                catch(Exception e)
                {
                    shutdowntimeout = 5;
                }
            }
    }

    /**
     * This is a constructor that is used by the mid-tier - the Data Aggregator. The first argument is used to set the
     * location of the ONS configuration file (opmn.xml) for this ONS instance. The second argument gives the way
     * the first argument is interpreted.
     *
     * ONS_ORACLE_HOME
     * The single argument supplies the absolute pathname of ORACLE_CONFIG_HOME on the local OC4J instance. In this
     * case, where a local connection is assumed, this installation must be co-located.
     *
     * ONS_CONFIG_FILE
     * The single argument supplies the absolute pathname of the ONS config file (opmn.xml) for this ONS instance.
     *
     * @param homeType Constant ONS_ORACLE_HOME / ONS_CONFIG_FILE which controls the interpretation of the next argument. <br/>
     * ONS_ORACLE_HOME Installation directory
     * ONS_CONFIG_FILE Pathname of config file
     * @param oraclehome Directory (absolute pathname) or file (absolute pathname)
     * @throws oracle.onc.ONSException thrown if local connection can't be established
     */
    public ONS(int homeType, String oraclehome) throws ONSException
    {
        String hostPort = null;
        ONSException exc = null;
        // get the security manager from System and check for permission
        // Enforce the created permission Onsuser ; 
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkPermission(new CreatePermission(ONS_PERM_STRING));

        // ONS_ORACLE_HOME takes the argument as the home directory itself; any other homeType
        // value treats it as the path of a config file.
        if(homeType == ONS_ORACLE_HOME)
        {
            this.oraclehome = oraclehome;
        }
        else
        {
            //
            // OC4J Oracle home is the directory 3 levels up from the ons config file.
            //

            // The home is found by cutting three trailing path elements. For
            // /h/opmn/conf/opmn.xml, the first cut gives /h/opmn/conf, the second /h/opmn and the
            // third /h. A path with too few separators throws at the first cut that finds none.
            int iSlash = oraclehome.lastIndexOf(File.separator);
            if (iSlash == -1)
            {
                throw new ONSException("Can't determine ORACLE_HOME from configuration file given");
            }

            this.oraclehome = oraclehome.substring(0, iSlash);

            iSlash = this.oraclehome.substring(0, iSlash).lastIndexOf(File.separator);
            if (iSlash == -1)
            {
                throw new ONSException("Can't determine ORACLE_HOME from configuration file given");
            }

            this.oraclehome = oraclehome.substring(0, iSlash);

            iSlash = this.oraclehome.substring(0, iSlash).lastIndexOf(File.separator);
            if (iSlash == -1)
            {
                throw new ONSException("Can't determine ORACLE_HOME from configuration file given");
            }

            this.oraclehome = oraclehome.substring(0, iSlash);
        }

        // Same fallback order as the no-argument constructor: the opmn.xml local port first, then
        // the localport entry of ons.config.
        try {
            hostPort = "127.0.0.1:" + readLocalPort(this.oraclehome);
        } catch (ONSException ex) {
            exc = ex;
        }

        if (exc != null) {
            hostPort = "127.0.0.1:" + readStandaloneLocalPort(this.oraclehome);
        }


        onsInit();
        if (!netStartup(hostPort, null, null))
            throw new ONSException("Error starting ONS");
    }

    /**
     * Constructor taking a list of hostports.
     * @param hostport list of hostports
     * @throws oracle.onc.ONSException declared for callers
     */
    public ONS(List hostport) throws ONSException
    {
		// Same permission check as ONS(String); the list takes the place of its nodes= line.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
			sm.checkPermission(new CreatePermission(ONS_PERM_STRING));

        onsSetup(joinHostports(hostport));
    }

    /**
     * Joins the host:port entries of a list with ONS_HP_SEPARATOR, as a nodes= line holds them;
     * a null list gives null, which onsSetup rejects.
     */
    private static String joinHostports(List hostport)
    {
        if (hostport == null)
            return null;

        StringBuffer sb = new StringBuffer();
        Iterator itr = hostport.iterator();
        while (itr.hasNext())
        {
            if (sb.length() > 0)
                sb.append(ONS_HP_SEPARATOR);
            sb.append(itr.next());
        }
        return sb.toString();
    }

    /**
     * This method is used to setup the internal attributes and build the server list and
     * establish the connection(s).
     * @params hostport comma separated hostports or seed
     * @throws oracle.onc.ONSException thrown if connection can't be established
     */

    private void onsSetup(String hostport) throws ONSException
    {
        // A null or empty list is rejected before any state is reset.
        if ((hostport == null) || (hostport.length() == 0))
            throw new ONSException("Hostport list can not be empty, at least one host:port should be specified");

        this.onsInit();
        // setup serverList (parse the hostport);
        this.serverList = this.buildServerList(hostport);

        int listsize = this.serverList.size();

        // Switches the static flag to remote mode. The later netStartup calls then record each
        // thread pair in the lists created below, and publish, deliver and shutdown work through
        // those lists.
        localConn = false;
        receivers = Collections.synchronizedList(new ArrayList());
        senders   = Collections.synchronizedList(new ArrayList());
        notifications = new HashMap();
        lastCleanupTime = 0;
        currentSenderIndex = -1;
        lastServerIndex = -1;
        ServerElement serverElement;
        monitor = null;

        // Connects to the first min(listsize, maxconnections) servers. With 5 servers and the
        // default of 3, connections is 3 and lastServerIndex is 2, leaving servers 3 and 4 as
        // spares. With 2 servers, connections is 2 and lastServerIndex stays -1.
        if(listsize > maxconnections) {
             this.connections = this.maxconnections;
             this.lastServerIndex = this.connections - 1;
        } else {
            this.connections = listsize;
        }

        // loop through the server List for number of connections required
        for(int i = 0; i < connections; i++)
        {
            serverElement = (ServerElement)this.serverList.get(i);
            // get the hostport
            hostport = serverElement.getHostport();

            // A failed start aborts setup with an exception. An element whose hostport is null is
            // skipped, but it is still marked connected.
            if ((hostport != null) && (!netStartup(hostport, serverElement, null)))
                throw new ONSException("Error starting ONS");
            // set the serverElement's isConnected to true
            serverElement.setConnected(true);
        }

        // The monitor runs only when spare servers exist; without them, getNextServer would find
        // no unconnected server for replace to move to.
        if(this.lastServerIndex >= 0) {
            // start the monitor to monitor all the connection(receiver threads) and
            // any failed connections need to be replaced
            this.monitor = new MonitorThread(this, this.receivers);
            this.monitor.start();
        }

        // get the value for the shutdowntimeout
        String stimeout = System.getProperty("oracle.onc.shutdowntimeout");
        if (stimeout != null) {
            try
            {
                shutdowntimeout = Integer.valueOf(stimeout);
            }
            catch(Exception e)
            {
                shutdowntimeout = 5;
            }
        }

    }

    /**
     * Constructor taking a list of hostports, a KeyStore and the wallet password.
     *
     * @param hostportlist list of hostports
     * @param store KeyStore object
     * @param password  String object corresponding to password of client's wallet
     */
    public ONS(List hostportlist, KeyStore store, String password) throws ONSException
    {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
			sm.checkPermission(new CreatePermission(ONS_PERM_STRING));

        // ReceiverThread uses this key store where a wallet's would be, with the same password.
        this.keystore = store;
        if (password != null)
            this.password = password.toCharArray();

        onsSetup(joinHostports(hostportlist));
    }


    /**
     * This constructor is used  to establish a connection to an AS using local / outside configuration
     * using nodes and wallet file information
     * @param config required attributes for establishing a connection
     * @throws ONSException error while establishing the connection
     */
	

    public ONS(String config) throws ONSException
    {

		// Creating an instance requires CreatePermission when a security manager is installed.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
			sm.checkPermission(new CreatePermission(ONS_PERM_STRING));

        if(config == null)
            throw new ONSException("Config string can not be null");

        // Each value is the rest of the line after its key, so nodes=h1:6200,h2:6200 yields
        // h1:6200,h2:6200. A missing key yields null, which onsSetup rejects for nodes.
        String nodes = getValue(config, ONS_NODES);
        this.walletfile = getValue(config, ONS_WALLET_FILE);
        String wfpassword = getValue(config, ONS_PASSWORD);

        // Only existence is checked here, and the field keeps the original text, including any
        // file: prefix. For file:/w/dir the check is made against /w/dir, and the prefix match
        // ignores case.
        if(this.walletfile != null)
        {
            //must be a file or directory, strip a leading "file:"
            String tmp = this.walletfile;
            if(tmp.toLowerCase().startsWith(ONS_FILE_STRING))
                tmp = tmp.substring(ONS_FILE_STRING.length());
            File f = new File(tmp);
            if(!f.isFile() && !f.isDirectory())
                throw new ONSException("walletfile: " + this.walletfile + " does not exist!");
        }

        if(wfpassword != null)
            this.password = wfpassword.toCharArray();

        // set up the connections to the nodes
        onsSetup(nodes);
    }

    /**
     *
     * @param config attribute -> values mapping from the user
     * @param attribute the one for which value is required
     * @return value of the config attribute passed
     */
    private String getValue(String config, String attribute)
    {
        // get the index of  the attribute
        int ind = -1;
        // Looks for an occurrence of attribute preceded only by spaces back to the previous
        // newline or the start of config, then returns everything after it up to the next newline
        // or the end. In nodes=a:1\nwalletfile=/w, walletfile= is found right after the newline,
        // so the value is /w. Values are not trimmed, and null means no such line was found.
        boolean atline = false;
        String value = null;
        int len = 0;
        int start = 0;
        int last = 0;
        int begin = 0;
        // check if attribute starts in the line
        while(((ind = config.indexOf(attribute, start)) != -1) && (!atline))
        {
            // check that only spaces precede the attribute on its line
            begin = ind;
            last = ind;
            atline = true;
            start += attribute.length();
            // Walks left from the match over spaces. Reaching a newline or index 0 accepts the
            // match; any other character rejects it, and the outer loop calls indexOf again.
            while(last > 0)
            {
                if(config.charAt(last-1) == ' ')
                    last--;
                else if(config.charAt(last -1) == ONS_CONFIG_SEPARATOR)
                    break;
                else
                {
                    atline = false;
                    break;
                }
            }
        }

        if(atline == true)
        {
            len = attribute.length();
            // end line will be either NULL or ONS_CONFIG_SEPARATOR
              last = begin + len;
            // The key itself, including its '=', is excluded from the value.
            ind = config.indexOf(ONS_CONFIG_SEPARATOR, last);
            if(ind == -1)
                value = config.substring(last);
            else
                value = config.substring(last, ind);
        }

        return value;
    }


    /**
     * Resets every per-instance table and counter and installs this object as the singleton, so
     * each constructor must call it before starting threads. The debug flag is cleared and then
     * set again if oracle.onc.debug exists, whatever its value. The mode flag goes back to local,
     * which onsSetup then switches to remote.
     */
    private void onsInit()
    {
        myoems = this;
        localConn = true;
        subscribers = new Hashtable();
        pendingSubscriptions = new Hashtable();
        subscriberId = 1;
        publisherId = 1;
        numPublishers = 0;
        startTime = System.currentTimeMillis();
        // The start time in milliseconds, as a decimal string, serves as the process identifier.
        processId = new Long(startTime).toString();
        receiver = null;
        hostname = getHostName();
        debug = false;
        clusterid = null;
        clustername = null;
        instanceid = null;
        instancename = null;
        try
        {
            if (System.getProperty("oracle.onc.debug") != null)
            {
                debug = true;
                outstream.println("ONS.constructor ==> DEBUG enabled");
            }
            String maxconn;
            // A non-numeric value throws NumberFormatException, which the empty catch absorbs, so
            // maxconnections keeps its previous value.
            if((maxconn = System.getProperty("oracle.onc.maxconnections")) != null) {
                this.maxconnections = Integer.parseInt(maxconn);
                if(debug)
                    outstream.println("Number of max connections:"+maxconn);
            }
        }
        catch (Exception _ex) { }
    }

    /**
     * Returns UNKNOWNHOST when the local name cannot be resolved; getConfigFileName checks for
     * that exact string.
     */
    private static String getHostName()
    {
        String hostname = null;
        try
        {
            hostname = InetAddress.getLocalHost().getHostName();
         }
        catch(Exception e)
        {
            errstream.println("Caught exception getting local hostname");
            e.printStackTrace(errstream);
            hostname = "UNKNOWNHOST";
        }
        return hostname;
    }


    private boolean netStartup(String hostport, ServerElement server, NotificationQueue senderQueue)
    {
        boolean status = true;

        if (debug)
            outstream.println("ONS::netStartup ==> hostport="+hostport);

        try
        {
            int cIndex = hostport.indexOf(':');

            if (cIndex != -1)
            {
                int port = Integer.valueOf(hostport.substring(cIndex+1));

                // The receiver and sender fields are overwritten on every call, so in remote mode
                // they hold only the most recent pair. When replace passes in an old queue, the
                // new sender is built with it, so notifications still queued there move to the new
                // connection.
                receiver = new ReceiverThread(hostport.substring(0,cIndex), port, server, this);

                // pass receiver and queue to senderthread (queue is passed when replacing receiver threads)
                sender = new SenderThread(this, receiver, senderQueue);

                // Only remote mode records the pair in the receivers and senders lists that
                // onsSetup creates.
                if(!localConn)
                {
                    // add the receiver and sender to the dynamic list
                    receivers.add(receiver);
                    senders.add(sender);
                }
                // Both threads are started, and then, for a listed server, every confirmed
                // subscription is queued on the new sender so a new or replacement connection
                // registers them with its server.
                receiver.start();   // this will initiate connect to as
                sender.start();

                // check for pending subscriptions and add to the queue
                // need to check for the receiver queue
                if(server != null)
                    resendSubscriptions(sender);
            }
        }
        catch (Exception e)
        {
            errstream.println("Caught exception in netStartup()");
            e.printStackTrace(errstream);
            status = false;
        }

        return status;
    }


    /**
     * This is used internally by subscribe() and publish() to get a pointer to the singleton ONS
     * object.
     * @throws ONSException thrown if error occurs while establishing connection
     * @return ONS object
     */
    protected static ONS getONS() throws ONSException
    {
        // Lazily builds the local-mode instance under lock, so concurrent first callers share one
        // object.
        synchronized (lock)
        {
            if (myoems == null)
            {
                myoems = new ONS();
            }
        }
        return myoems;
    }


    /**
     * Used by Subscriber object to add itself to the client side subscription table
     * @param newSubscriber subscriber object
     * @param timeout long value denoting timeout for subscriptions
     * @throws SubscriptionException
     */
    protected void addSubscriber(Subscriber newSubscriber, long timeout) throws SubscriptionException
    {
        // Ids come from a counter guarded by lock, so each subscriber gets a distinct id; ids
        // increase from 1.
        synchronized (lock)
        {
            newSubscriber.setID(subscriberId);
            subscriberId++;
        }
        SubscriptionNotification noti = new SubscriptionNotification(newSubscriber.id(), newSubscriber.subscription(), true);

		// Add this subscription to the hashtable of pending subscriptions. It can be removed
        // when the subscription ack or fail comes back, or when a re-connect occurs.
        synchronized (pendingSubscriptions)
        {
            // Registered as pending before anything is sent, so even a reply that arrives at once
            // can be found by handleSubscriptionReply.
            pendingSubscriptions.put(new Integer(newSubscriber.id()), noti);
        }

        // Local mode has a single sender. Remote mode queues the same notification on every
        // sender, so every connected server receives the subscription.
        if(localConn)
                sender.send(noti);
        else    // running on remote host
        {
            // loop through all the sender threads to add the new subscriber to the queue
            synchronized (senders)
            {
                Iterator itr = senders.listIterator();
                while(itr.hasNext())
                {
                    ((SenderThread)itr.next()).send(noti);
                }
            }
        }

        //  wait for wakeup
        noti.waitForReply(timeout);

        // The wait above blocks until handleSubscriptionReply wakes it or the timeout passes. Only
        // on success is the subscriber added to the table that deliver and resendSubscriptions
        // use.
        if (noti.success)       // subscription was successful
        {
            synchronized (subscribers)
            {
                subscribers.put(new Integer(newSubscriber.id()), newSubscriber);
            }
        }
        else
        {
            // A failure reported without a server message arrives here with ex null and becomes
            // the generic exception.
            if (noti.ex != null)    //  Exception was thrown while subscribing on server
                throw noti.ex;
            else                    //  Unknown error
                throw new SubscriptionException("Subscription failed for unknown reason");
        }
    }


    private SubscriptionNotification findPendingSubscriptionNotification(int id)
    {
        SubscriptionNotification ret = null;

        synchronized (pendingSubscriptions)
        {
            // Keys are boxed subscriber ids; the result is null when no reply is outstanding for
            // that id.
            ret = (SubscriptionNotification) pendingSubscriptions.get(new Integer(id));
        }
        return ret;
    }


    /**
     * Used by Subscriber object to remove itself from the client side subscription table.
     * Also cleans up if subscriberTable is empty.
     * @param id Id of the subscriber
     */
    protected void removeSubscriber(int id)
    {

        // Shuts the client down only after the last subscriber is gone and no publisher is
        // registered. The two checks take their locks one after the other, never nested.
        boolean cleanup = false;

        synchronized (subscribers)
        {
            subscribers.remove(new Integer(id));

            // Cleanup client connection when all subscribers and publishers are gone
            if (subscribers.size() == 0)
                cleanup = true;
        }

        if (cleanup)
        {
            synchronized (lock)
            {
                // Do we have publishers?
                if (numPublishers != 0)
                {
                    cleanup = false;
                }
            }
        }

        if (cleanup)
            shutdown();
    }

    /**
     * Returns null for an unknown or already removed id; deliver relies on that to skip stale
     * recipients.
     */
    protected Subscriber lookupSubscriber(int id)
    {
        Subscriber subscriber = null;

        synchronized (subscribers)
        {
            subscriber = (Subscriber)subscribers.get(new Integer(id));
        }

        return subscriber;
    }

    /**
     *  Used by Publisher object to add itself to publishers list.
     * @param newPublisher Publisher object
     */
    protected void addPublisher(Publisher newPublisher)
    {

        // The id counter and numPublishers change together under lock, so removePublisher sees a
        // consistent count.
        synchronized (lock)
        {
            newPublisher.id(publisherId);
            publisherId++;
            numPublishers++;
        }
    }



    /**
     * Used by Publisher object to remove itself from publisher list and does client connection cleanup if required
     * @param oldPublisher
     */
    protected void removePublisher(Publisher oldPublisher)
    {

        // Mirrors removeSubscriber: the last publisher leaving triggers shutdown only if the
        // subscriber table is also empty.
        boolean cleanup = false;
        synchronized (lock)
        {
            // Is Publisher being removed last one?
            numPublishers -= 1;

            if (numPublishers == 0)
            {
                cleanup = true;
            }
        }

        if (cleanup)
        {
            synchronized(subscribers)
            {
                if (subscribers.size() == 0)    // No subscribers either
                    cleanup = true;
                else
                    cleanup = false;        // Still have subscribers
            }
        }

        if (cleanup)
            shutdown();
    }

    private void shutdown()
    {
        // Clears the singleton first, so the next getONS call builds a fresh instance instead of
        // returning this stopped one.
        synchronized (ONS.lock)
        {
            myoems = null;
        }

        // stop the monitor thread
        if(monitor != null)
        {
            monitor.shutdown();
            // Its last pass must end before the connections below close, or it would replace them.
            try { monitor.join(); } catch (InterruptedException ie) { }
        }

        // The monitor is stopped before the connection threads. In remote mode each list's own
        // monitor is held while iterating, and the synchronized lists use that same monitor for
        // remove, so replace cannot change them mid-loop.
        if(localConn)
        {
            if (sender != null)
                sender.shutdown();
            if (receiver != null)
                receiver.shutdown();
        }
        else    // Remote connection(s)
        {
            // Need to get all the senders and receivers and stop them
            synchronized (senders)
            {
                Iterator itr = senders.listIterator();
                while(itr.hasNext())
                {
                    ((SenderThread)itr.next()).shutdown();
                }
            }

            synchronized (receivers)
            {
                Iterator itr = receivers.listIterator();
                while(itr.hasNext())
                {
                    ((ReceiverThread)itr.next()).shutdown();
                }
            }

        }
    }

     /**
     * Returns ID of the JVM instance used for reporting information to the user
     * @return process ID
     */
    protected String processId()
    {
        return processId;
    }

    /**
     * Returns the local hostname
     * @return hostname
     */
    protected String hostname()
    {
        return hostname;
    }



    /**
     * Local mode appends the notice to the one sender's queue. Remote mode hands it to a single
     * sender chosen round-robin, not to all of them. Only when no sender is usable does the notice
     * go straight to the local subscribers.
     */
    protected void publish(Notification notice)
    {
        //Check for publish to local mid-tier
        if(localConn && sender != null)
            sender.send(notice);    // Add notice to the tail of the notification queue
        else
        {

            if(!localConn && senders.size() > 0)
            {
                SenderThread st = null;
                // Advances the shared index at most once per sender and stops at the first ready
                // one. With 3 senders and the index at -1, it tries 0, then 1, then 2; if none is
                // ready, the notice still goes to the last one tried. The list's lock keeps
                // replace from shrinking it, and other publishers off the index, meanwhile.
                synchronized (senders)
                {
                    for(int i = 0; i < senders.size(); i++)
                    {
                        currentSenderIndex = (currentSenderIndex + 1) % senders.size();
                        st = (SenderThread)senders.get(currentSenderIndex);
                        if(st.isReady())
                            break;
                    }
                }

                if(st != null)
                    st.send(notice);

                return;
            }

            // Deliver notice to local subscribers
            for (Enumeration e = subscribers.elements() ; e.hasMoreElements() ;)
            {
                Subscriber s
                        = (Subscriber)e.nextElement();

                s.deliver(notice);
            }
        }
    }

    /**
     * With several remote connections the same notification can arrive once per connection, so
     * every copy after the first is dropped before lookup.
     */
    protected void deliver(Notification notice)
    {
        if(!localConn && receivers.size() > 1) {
            boolean dup = this.isDupNotification(notice);
            if(dup)
                return;
        }


        Subscriber subscriber = null;

        // Only subscribers listed in recipients receive the notice; a null or empty list delivers
        // to nobody.
        if (notice.recipients != null && notice.recipients.length > 0)
        {
            for (int i = 0; i < notice.recipients.length; i++)
            {
                // There is already code for removing a subscriber table, so
                // it is possible to have stale recipient list, when the API
                // sets up the notice.
                subscriber = lookupSubscriber(notice.recipients[i]);

                if (subscriber != null)
                    subscriber.deliver(notice);
            }
        }
    }

    /**
     * Compares byte by byte up to len and stops at the first mismatch. For {1,2,3} and {1,2,9},
     * len 2 gives true and len 3 gives false. Arrays that are shorter than len and differ in
     * length give false without any comparison; those of one length compare all their bytes.
     */
    protected boolean bytesEqual(byte[] b1, byte[] b2, int len)
    {
        int     i;
        boolean equal = true;

        if (((b1.length >= len) && (b2.length >= len)) || (b1.length == b2.length))
        {
            for (i=0; (equal && i < len && i < b1.length); i++)
            {
                equal = b1[i] == b2[i];
            }
        }
        else
            equal = false;

        return equal;
    }

    /**
     * Removes the pending entry under the table lock, so a reply for an id that was already
     * answered, or never registered, finds nothing and is ignored.
     */
    protected void handleSubscriptionReply(int id, boolean success, String message)
    {
        SubscriptionNotification noti = null;
        SubscriptionException ex = null;

        synchronized(pendingSubscriptions)   
        {
            noti = findPendingSubscriptionNotification(id);

            if (noti != null)
                pendingSubscriptions.remove(new Integer(id));
        }

        if (noti != null)
        {
            // A failure that carries a message becomes a SubscriptionException, which
            // addSubscriber rethrows; a failure without a message leaves ex null.
            if (success == false && message != null)
                ex = new SubscriptionException(message);
            noti.wakeup(success, ex);
        }
    }


    /**
     * This method resends subscriptions (from pending table in case the subscriptions did not receive ack
     * previously.
     * @param thread SenderThread which will send the pending subscriptions
     */

    protected void resendSubscriptions(SenderThread thread)
    {
        // Iterates only confirmed subscribers; subscriptions still waiting for their first reply
        // are not in this table.
        SubscriptionNotification noti = null;

        synchronized (subscribers)
        {
            if (subscribers.size()>0)
            {
                Enumeration enumeration =  subscribers.elements();
                while(enumeration.hasMoreElements())
                {
                    Subscriber subscriber = null;
                    try {
                            subscriber = (Subscriber)enumeration.nextElement();
                        } catch (NoSuchElementException ne) {
                            subscriber = null;
                        }

                    if(subscriber != null)
                    {
                        // check if subscription is in pendingSubscription queue
                        synchronized (pendingSubscriptions)
                        {
                            // An existing pending entry is reused, so each subscriber has at most
                            // one pending notification. Otherwise a new one is registered so that
                            // handleSubscriptionReply can clear it when the server answers.
                            noti = (SubscriptionNotification) pendingSubscriptions.get(new Integer(subscriber.id()));
                            if (noti == null)
                            {
                                // reconnection case, add it to the pending subscription table
                                noti = new SubscriptionNotification(subscriber.id(), subscriber.subscription(), false);
                                pendingSubscriptions.put(new Integer(subscriber.id()), noti);
                            }
                        }

                        // add it to the senderqueue
                        if(thread != null)
                            thread.send(noti, NotificationQueue.HIGH_PRIORITY);
                    }
                }
            }
        }
        return;
    }

    /**
     * This method gives the Publisher instance.
     * @param appname Name of the application
     * @return new Publisher object
     */

    public Publisher createNewPublisher(String appname)
    {
		// Publishing requires PublishPermission under a security manager; the Publisher built here
		// is bound to this instance.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
			sm.checkPermission(new PublishPermission(ONS_PERM_STRING));

        return new Publisher(this, appname);
    }

    /**
     * This is API call gives the subscriber instance
     * @param app Application ID sent along with the notifications <br/>
     * @param subscriptiontopic Topic which describes the content of notifications
     * @return new subscriber object
     */
    public Subscriber createNewSubscriber(String app, String subscriptiontopic)
    {
		// Subscribing requires SubscribePermission when a security manager is installed.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
			sm.checkPermission(new SubscribePermission(ONS_PERM_STRING));

        return new Subscriber(this, subscriptiontopic, app);
    }

    /**
     * This is API call gives the subscriber instance
     * @param app Application ID sent along with the notifications
     * @param subscriptiontopic Topic which describes the content of notifications
     * @param timeout Timeout (in milliseconds) for the subscription to be processed on the server
     * @return new subscriber object with given timeout
     */

    public Subscriber createNewSubscriber(String app, String subscriptiontopic, long timeout)
    {
		// Same permission check as the two-argument overload; the timeout is passed on to the
		// Subscriber.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
			sm.checkPermission(new SubscribePermission(ONS_PERM_STRING));

        return new Subscriber(this, subscriptiontopic, app, timeout);
    }

    /**
     *  This is the method which reads the local port from the opmn.xml config file
     * @param oraclehome directory containing opmn/conf/opmn.xml
      * @exception oracle.onc.ONSException thrown if error occurs
     * @return local port number on which to publish (localport in opmn.xml)
     */

    public static int readLocalPort(String oraclehome)  throws ONSException
    {
        // The three port readers all use readPortFromConfigFile and differ only in the attribute
        // name searched for inside the port element.
        return readPortFromConfigFile(oraclehome, "local");
    }

    /**
     * This method is to read the remote port from the opmn.xml config file
     * @param oraclehome directory containing opmn/conf/opmn.xml
     * @return remote port number for the client connections
     * @exception oracle.onc.ONSException thrown if error occurs
     */
    public static int readRemotePort(String oraclehome)  throws ONSException
    {
        return readPortFromConfigFile(oraclehome, "remote");
    }

    /**
     * This method is to read the request port from the opmn.xml config file
     * @param oraclehome directory containing opmn/conf/opmn.xml
     * @exception oracle.onc.ONSException thrown if error occurs
     * @return request port number
     */

    public static int readRequestPort(String oraclehome) throws ONSException
    {
        return readPortFromConfigFile(oraclehome, "request");
    }


    /**
     * Scans <home>/opmn/conf/opmn.xml line by line: first for a line containing <port, then for
     * portname, then for '=' followed by digits. For <port local="6100" remote="6200"/> with
     * portname remote, the text after remote is ="6200"/>. After '=' and trimming it becomes
     * "6200"/>; the quote is dropped, and the digit run 6200 is parsed.
     */
    private static int readPortFromConfigFile(String ch, String portname) throws ONSException
    {
        boolean      found = false, portline = false;
        FileInputStream fis = null;
        int             port = -1;
        // set once the <port element has been seen
        boolean      floc = false;

        String configFile = ch + File.separator + "opmn" + File.separator +  "conf"
                    + File.separator + "opmn.xml";

        try {
            fis = new FileInputStream(configFile);
        }
        catch(Exception e) {
            throw new ONSException("Unable to open config file "+configFile);
        }
        try {
            InputBuffer ibuffer = new InputBuffer(fis);
            String  line = null;

            // ibuffer gets the chunk of lines from the opmn.xml which has the port for the Data Aggregator
            while(!found)
            {
                line = ibuffer.getNextLine();

                // Once <port has been seen, floc stays true, so the search for portname and its
                // number can continue on the following lines.
                if ((floc == false) && (line.indexOf("<port") != -1))
                {
                    //<port ....
                    floc = true;
                    line = line.substring(5);
                }

                if (floc)
                {
                    //process the line to pick out the address/port info
                    if ((portline == false)) {
                        int pstart = line.indexOf(portname);

                        if (pstart != -1) {
                            portline = true;
                            line = line.substring(pstart+portname.length());
                        }
                    }

                    if (portline) {
                        int istart = line.indexOf('=');
                        if (istart != -1) {
                            line = line.substring(istart+1);
                            line = line.trim();
                            int len = line.length();

                            // Each continue keeps portline set, so a value missing from this line
                            // is looked for on the next one.
                            if (len == 0) continue;
                            // line expected to start with a number
                            if (line.charAt(0) == '"')
                                line = line.substring(1);

                            // Get digit string at the start of the line
                            int i = 0;
                            while ((i < len ) && Character.isDigit(line.charAt(i))) i++;

                            if (i == 0) continue;
                            // truncate the line to the accumulated digits
                            if (i != len)
                                line = line.substring(0, i);

                            try {
                                // A NumberFormatException, for example from a digit run too long
                                // for an int, sets port to -1, and the loop keeps reading.
                                port = Integer.decode(line).intValue();
                           } catch (NumberFormatException ne) {
                               /* ignore */
                               port = -1;
                            }
                            if (port == -1) continue;    // Record it hasn't found the port field

                            // Found the port
                            found = true;
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            String emsg;
            // The loop ends only when the port is found or an IOException is thrown. A message of
            // exactly End of stream encountered is reported as a missing entry; any other message
            // is reported as a read error.
            if (e.getMessage().equals("End of stream encountered"))
                emsg = "No port entry found in";
            else
                emsg = "I/O error encountered reading";

            throw new ONSException(emsg + " config file "+configFile);
        }
        finally {
            // The stream is closed on every path once it has been opened.
            try { fis.close(); } catch(IOException eIO) { };
        }

        // check if port is -1 i.e not found - throw an exception

        if(port == -1){
            throw new ONSException("No port entry found in config file "+configFile);
        }

        return port;
    }


    // Read the local port from the config file
    static private int readStandaloneLocalPort(String oraclehome) throws ONSException
    {
        // Reads the localport entry of ons.config. getConfigFileName chooses between the
        // host-specific and the common file and sets the static configFile, isSharedInstall and
        // hostNameSuffix, which are used here and by readFormFactor.
        boolean      found = false;
        FileInputStream fis = null;
        int             port = -1;
        boolean        portline = false;

        getConfigFileName(oraclehome);

        try {
            // When getConfigFileName found no file, configFile is null, and the failed open is
            // reported as Unable to open config file.
            fis = new FileInputStream(configFile);
        }
        catch(Exception e) {
            throw new ONSException("Unable to open config file");
        }

        try {
            InputBuffer ibuffer = new InputBuffer(fis);
            String line = null;

            // ibuffer gets the chunk of lines from the ons.config which has the local port for the Data Aggregator
            while(!found) {
                line = ibuffer.getNextLine();

                //process the line to pick out the port info
                line = line.toLowerCase();
                // Each line is lowercased and trimmed first, so LocalPort=6100 and localport=6100
                // both match; the key must still be followed directly by '='.
                line = line.trim();

                if (line.startsWith("localport=")) {
                    // 10 is the length of localport=. The same digit extraction as in
                    // readPortFromConfigFile follows, but a malformed value here throws instead of
                    // reading on.
                    line = line.substring(10);
                    line = line.trim();
                    int len = line.length();

                    // line expected to start with a number
                    if (len == 0) {
                        throw new ONSException("Format error when reading localport value");
                    }
                    if (line.charAt(0) == '"')
                        line = line.substring(1);

                    // Get digit string at the start of the line
                    int i = 0;
                    while ((i < len) && Character.isDigit(line.charAt(i))) i++;

                    if (i == 0) {
                        throw new ONSException("Format error when reading localport value");
                    }
                    // truncate the line to the accumulated digits
                    if (i != len) {
                        line = line.substring(0, i);
                    }

                    try {
                        port = Integer.decode(line).intValue();
                        portline = true;
                    } catch (NumberFormatException ne) {
                        throw new ONSException("Format error when reading localport value");
                    }
                }
                else if (isSharedInstall == false && line.startsWith("usesharedinstall=")) {
                    // 17 is the length of usesharedinstall=. A true value is accepted only when a
                    // host-name suffix was derived, because readFormFactor names the shared files
                    // with that suffix.
                    line = line.substring(17);

                    if (line.equalsIgnoreCase("true")) {
                        if (hostNameSuffix == null)
                            throw new ONSException("GetHostName system call failed. Cannot proceed");
                        else
                            isSharedInstall = true;
                    }
                }

                // The loop stops early only when both the port and the shared-install flag are
                // known; otherwise it reads to the end of the stream.
                if (portline && isSharedInstall)
                    found = true;
            }
        }
        catch (IOException e) {
            // End of stream is the normal exit for a non-shared install: a port that was already
            // read is returned, and only a file with no localport line is an error. For a file
            // holding just localport=6100, the result is 6100.
            if (e.getMessage().equals("End of stream encountered")) {
                if (portline == false)
                    throw new ONSException("No port entry found in config file "+configFile);
            }
            else
                throw new ONSException("I/O error encountered reading config file "+configFile);
        }
        finally {
            try { fis.close(); } catch(IOException eIO) { };
        }

        return port;
    }

    /**
     * Picks ons.config under <home>/opmn/conf, preferring a copy suffixed with the first label of
     * the host name. For host hostA.dom it tries ons.config.hostA first, which marks a shared
     * install, and then ons.config. The static results are reset first, so a failed lookup leaves
     * configFile null and isSharedInstall false.
     */
    static private void getConfigFileName(String oraclehome)
    {
        String configFilePrefix = oraclehome + File.separator + "opmn" + File.separator + "conf" + File.separator + "ons.config";

        configFile = null;
        isSharedInstall = false;
        hostNameSuffix = null;

        String hostname = getHostName();
        // Without a resolvable host name only the common file can be used, and hostNameSuffix
        // stays null.
        if (hostname.equals("UNKNOWNHOST")) {
            File file = new File(configFilePrefix);
            if (file.exists())
                configFile = configFilePrefix;
            else {
                errstream.println("ERROR: Hostname could not be resolved and config file (ons.config) could not be found.");
                return;
            }
        }
        else {
            // find the first '.' in the hostname
            int index = hostname.indexOf('.');
            if (index != -1)
                hostNameSuffix = hostname.substring(0, index);
            else
                hostNameSuffix = hostname;

            // check for config file with hostname as a suffix.
            // if that fails, check for common ons.config file.
            String tempfile1 = configFilePrefix;
            String tempfile2 = configFilePrefix + "." + hostNameSuffix;
            File file = new File(tempfile2);
            if (file.exists()) {
                configFile = tempfile2;
                isSharedInstall = true;
            }
            else {
                file = new File(tempfile1);
                if (file.exists())
                    configFile = tempfile1;
                else {
                    errstream.println("ERROR: config file (ons.config) could not be found.");
                    return;
                }
            }
        }
    }

    /**
     * This method reads a string which represents the form factor that the ONS
     * client is installed on depicting the type of release that is installed.
     * @param oraclehome Represents absolute path name of client ONS installation directory.
     * @exception oracle.onc.ONSException Thrown if an error is encountered
     * @return String representing the formFactor of the ONS Client.
     */
    public static String readFormFactor(String oraclehome) throws ONSException
    {
        FileInputStream fis = null;
        String formFactor = null;
        // Reads .formfactor from the same conf directory, adding the host-name suffix when an
        // earlier readStandaloneLocalPort call found a shared install. The flag is static, so the
        // result depends on that call order.
        String formFactorFile = oraclehome + File.separator + "opmn" + File.separator +  "conf"
                    + File.separator + ".formfactor";        
            if (isSharedInstall == true)
                formFactorFile = formFactorFile + "." + hostNameSuffix;

        try {
            fis = new FileInputStream(formFactorFile);
        }
        catch(Exception e) { 
                throw new ONSException("Unable to open formfactor file "+formFactorFile);
            }

        int b;
        try
        {
            // Only one read is made, so at most the first 48 bytes are used; they become a String
            // in the platform default charset.
            byte[] inBuffer = new byte[48];
            // we make the assumption that the byte array to read into will be sufficient for formfactor info.
            b = fis.read(inBuffer);
            if (b > 0)
                formFactor = new String(inBuffer, 0, b);

            fis.close();
        }
        catch (IOException ie)
        {
            String emsg;
            if (ie.getMessage().equals("End of stream encountered"))
                    emsg = "No entry found in formfactor file";
            else
                emsg = "I/O error encountered reading formfactor file";

            throw new ONSException(emsg + " " + formFactorFile);
        }
        finally {
            try { fis.close(); } catch(IOException eIO) { };
        }

        // An empty file makes read return -1, so b is at most 0 and the file is reported as having
        // no entry.
        if (b <= 0)
            throw new ONSException("No entry found in formfactor file " + formFactorFile);

        return formFactor;
    }

    /**
     * Counts arrivals per instanceName+id: the first copy is recorded with count 1 and delivered,
     * and later copies are reported as duplicates. With connections at 3, the second arrival
     * raises the count to 2 and is dropped; the third raises it to 3, is dropped, and removes the
     * entry. Notices missing either field are never treated as duplicates.
     */
    private boolean isDupNotification(Notification notice)
    {
        boolean ret = false;
        if(notice.id != null && notice.instanceName != null)
        {
            long difference, now = System.currentTimeMillis();
            synchronized(notifications)
            {
                // The whole table is swept for stale entries at most once per notificationtimeout,
                // 30000 ms by default. The first call always sweeps because lastCleanupTime starts
                // at 0.
                difference = now - lastCleanupTime;
                if(difference >= notificationtimeout)
                {
                    lastCleanupTime = now;
                    cleanupNotificationTable(now);
                }
                String key = notice.instanceName+notice.id;
                NotificationInformation ki = (NotificationInformation)notifications.get(key);
                if( ki == null)
                {
                    ki = new NotificationInformation(now);
                    ki.addCount();
                    notifications.put(key, ki);
                }
                else
                {
                    ki.addCount();
                    this.cleanupNotificationTable(key, ki);
                    ret = true;
                   
                }
            }
        }
        
        return ret;
    }

    /**
     * Once every connection has delivered its copy, no more are expected, so the key is freed; a
     * later notice with the same key counts as new.
     */
    private void cleanupNotificationTable(String key, NotificationInformation ki)
    {
        if(key == null || ki == null)
            return;
            
        if(ki.getCount() >= connections)
        {
                notifications.remove(key);
        }        
    }

    /**
     * Called from isDupNotification while it already holds notifications; the monitor is
     * reentrant, so this block does not wait. Entries are removed through the iterator, because
     * changing the map directly during the walk would throw ConcurrentModificationException.
     */
    private void cleanupNotificationTable(long currenttime)
    {
        // clean up
        synchronized(notifications)
        {
            // get entry set
            Set entries = notifications.entrySet();
            Iterator itr = entries.iterator();
            long difference;
            while(itr.hasNext())
            {
                Map.Entry entry = (Map.Entry)itr.next();
                NotificationInformation ki = (NotificationInformation)entry.getValue();
               difference = currenttime - ki.getTimestamp();
                if(difference > notificationtimeout) 
                {
                    itr.remove();
                }
            }
        }
    }


    /**
     * Swaps a failed receiver for a connection to the next unconnected server. The old server is
     * marked disconnected, both old threads are removed from the lists and stopped, and the new
     * pair is built with the old sender's queue.
     */
    void replace(ReceiverThread rt)
    {
        if(rt == null)
            return;
        // close the connection and remove the receiver
        if(rt.getServer() != null)
            rt.getServer().setConnected(false);
		SenderThread st = rt.getSenderThread();

        // remove both threads
        senders.remove(st);
        receivers.remove(rt);

        // stop these threads
        rt.shutdown();
		st.stopThread();
        try {
		        // Joining waits for the old sender to end before its queue is handed on, so two
		        // senders never drain the same queue.
		        st.join();
	    } catch (Exception e) {
            if(debug)
                e.printStackTrace(errstream);
        }

        NotificationQueue senderQueue = st.getSenderQueue();

        // create a new server - either 1 up or wrap around
        ServerElement server = getNextServer();
        // check for null to avoid monitor thread exception
        if(server != null) {
            // Runs only when getNextServer found a free server. A failed start throws; success
            // marks the new server connected so it is not picked again.
            if(!netStartup(server.getHostport(),server, senderQueue))
                throw new ONSException("Error starting receiver and sender threads");
            // set the server to be connected
            server.setConnected(true);
        }

    }

    /**
     * Searches the server list circularly, starting after lastServerIndex, and returns the first
     * server not marked connected, recording its index. With 4 servers, lastServerIndex 2 and
     * server 1 just marked disconnected, index 3 is checked first: if it is free it is chosen and
     * lastServerIndex becomes 3, otherwise the search wraps to 0 and then 1. Returns null when
     * every server is connected.
     */
    private ServerElement getNextServer()
    {
        ServerElement server = null;
        int index = -1;
        int totalservers = serverList.size();
        for(int i = 0; i < totalservers; i++) {
            index = lastServerIndex+1+i;
            index = index % totalservers;
            server = (ServerElement)serverList.get(index);
            // check for non-null and if it is not connected
            if(server != null)
            {
                if(!server.isConnected()) {
                    lastServerIndex = index;
                    break;
                }
            }
            server = null;
        }

        return server;
    }

    /**
     * This method builds a list of servers to which connections need to be established
     * @param seed is a comma separated value of server address and port (hostport) details
     * @return List of server objects of ServerElement class
     */
    private List buildServerList(String seed)
    {
        List serverList = null;
        // Each comma-separated token becomes one ServerElement, in order and without trimming, so
        // h1:6200,h2:6200 gives two servers; the order decides which servers are connected first.
        String[] list = seed.split(ONS_HP_SEPARATOR);
        serverList = new ArrayList();
        for(int i = 0; i< list.length; i++)
        {
            serverList.add(new ServerElement(list[i]));
        }
        return serverList;
    }
}
