/*
 * Represents one event message that is written and read as HTTP-style header lines, built either
 * from caller values or by parsing an InputBuffer. The static block precomputes the bytes of every
 * header name. send() writes them, each followed by its value and CRLF. The parsing constructor
 * steps past each name by its byte length and then reads the value, so both sides depend on the
 * header order. From eventType through Content-Length that order is the same, but the parser then
 * expects a 14-byte header carrying a semicolon-separated recipient list before the closing CRLF.
 */
package oracle.onc;

import java.io.IOException;

public class Notification {

    /**
     * Written after every header line, and once more on its own to end the headers.
     */
    static protected byte[] crlf=new byte[2];
    static protected byte[] eventmessageline;
    static protected byte[] poststring;
    static protected byte[] headerseparator;
    static protected byte[] versionheader;
    static protected byte[] versionheaderid;
    static protected byte[] typeheader;
    static protected byte[] affectedcomponentsheader;
    static protected byte[] affectednodesheader;
    static protected byte[] generatingcomponentheader;
    static protected byte[] generatingnodeheader;
    static protected byte[] generatingprocessheader;
    static protected byte[] idheader;
    static protected byte[] clusteridheader;
    static protected byte[] clusternameheader;
    static protected byte[] instanceidheader;
    static protected byte[] instancenameheader;
    static protected byte[] creationtimeheader;
    static protected byte[] contentlengthheader;
    static protected byte[] numpropertiesheader;
    static protected byte[] localonlyheader;
    static protected byte[] clusteronlyheader;
    static protected byte[] stampheader;
    static protected byte[] hostname;
    static protected byte[] truestring;
    static protected byte[] falsestring;

    static {
        crlf[0]='\r';
        crlf[1]='\n';
	// The request line "POST /event HTTP/1.1" is 20 ASCII bytes, so the array is 22 bytes: those
	// 20 bytes followed by CRLF at offsets 20 and 21.
	eventmessageline=new byte[22];
	System.arraycopy(new String("POST /event HTTP/1.1").getBytes(),0,eventmessageline,0,20);
	System.arraycopy(crlf,0,eventmessageline,20,2);
        poststring=new String("POST ").getBytes();
        headerseparator=new String(": ").getBytes();
        versionheader=new String("Version: ").getBytes();
        // Sent as the value after "Version: "; it is the only header whose value is fixed.
        versionheaderid=(new String("3")).getBytes();
        typeheader=(new String("eventType: ")).getBytes();
        affectedcomponentsheader=new String("affectedComponents: ").getBytes();
        affectednodesheader=new String("affectedNodes: ").getBytes();
        generatingcomponentheader=new String("generatingComponent: ").getBytes();
        generatingnodeheader=new String("generatingNode: ").getBytes();
        generatingprocessheader=new String("generatingProcess: ").getBytes();
        idheader=new String("eventId: ").getBytes();
	clusteridheader=new String("clusterId: ").getBytes();
	clusternameheader=new String("clusterName: ").getBytes();
	instanceidheader=new String("instanceId: ").getBytes();
	instancenameheader=new String("instanceName: ").getBytes();
        creationtimeheader=new String("creationTime: ").getBytes();
        contentlengthheader=new String("Content-Length: ").getBytes();
        numpropertiesheader=new String("numberOfProperties: ").getBytes();
	// Each header name includes its trailing ": ", so its length is exactly what the parser skips
	// before the value; changing a name's text changes how many bytes are skipped.
	localonlyheader = new String("LocalOnly: ").getBytes();
	clusteronlyheader = new String("ClusterOnly: ").getBytes();
	stampheader=new String("stamp: ").getBytes();
        hostname=new String("hostName: ").getBytes();
	// Written by send() as the value of the LocalOnly and ClusterOnly headers.
	truestring=new String("true").getBytes();
	falsestring=new String("false").getBytes();
    }

    /**
     * Builds an outgoing notification: the caller supplies the four main values, and every other
     * attribute starts empty, false or -1.
     */
    public Notification(String type, String affectedComponents, String affectedNodes, byte[] body) {
	this.type = type;
	this.affectedComponents=affectedComponents;
	this.affectedNodes=affectedNodes;
	this.body=body;

	// Initialize the rest of the attributes to their defaults
	generatingComponent=null;
	generatingProcess=null;
	id=null;
	// -1 means the time is not set; send() still writes it as the literal "-1".
	creationTime=-1;
        deliveryTime=-1;
	properties=null;
	readonly=false;
	localonly=false;
	clusteronly = false;
	recipients=null;
	clusterId=null;
	clusterName=null;
	instanceId=null;
	instanceName=null;

	// Cluster and instance headers in send() are taken from this shared ONS object, not from this
	// notification's own clusterId, clusterName, instanceId and instanceName fields.
	oems=ONS.getONS();
    }
    
    /**
     * Parses one notification by reading header values in a fixed order; getNextString returns
     * null for a missing value, and malformed numbers raise IOException. After the body has been
     * read, deliveryTime is set to the current time.
     */
    protected Notification(InputBuffer ibuf) throws IOException {
	int i, numproperties, contentlength, numrecipients;
	Long longval;
	Integer intval;
	String strval;
	String recip;
	int version=0;

	// Check for initial string
	strval=ibuf.getNextString();
	// A first string starting with 'o' marks the older format: two more strings are read and
	// discarded, and version 1 later causes the ClusterOnly header to be skipped.
	if (strval.charAt(0)=='o') {
	    // Older format: eat the rest of this request line and two header lines
	    ibuf.getNextString();
	    ibuf.getNextString();
	    version=1;   // old version
	}

	// Assume that the headers are in the fixed order.
	// Skip over each header name, and then read its data (if present).

        ibuf.skipBytes(typeheader.length);
	// For example, typeheader "eventType: " is 11 bytes, so 11 bytes are skipped and the rest of
	// the line becomes the type.
	type = ibuf.getNextString();
        ibuf.skipBytes(affectedcomponentsheader.length);
	affectedComponents = ibuf.getNextString();
        ibuf.skipBytes(affectednodesheader.length);
	affectedNodes = ibuf.getNextString();
        ibuf.skipBytes(generatingcomponentheader.length);
	generatingComponent = ibuf.getNextString();
        ibuf.skipBytes(generatingprocessheader.length);
	generatingProcess = ibuf.getNextString();
        ibuf.skipBytes(generatingnodeheader.length);
	generatingNode = ibuf.getNextString();
        ibuf.skipBytes(idheader.length);
	id = ibuf.getNextString();
        ibuf.skipBytes(creationtimeheader.length);
	strval = ibuf.getNextString();
        // A missing value leaves creationTime at -1; a non-numeric value is logged in debug mode
        // and aborts parsing.
        if (strval != null) {
	    try {
                longval=new Long(strval);
                creationTime=longval.longValue();
	    }
	    catch (NumberFormatException e) {
                if (ONS.debug) ONS.errstream.println("Caught NumberFormatException trying to convert creationTime string "+strval+" to long value");
                throw new IOException();
	    }
        }
        else {
            creationTime = -1;
        }
        ibuf.skipBytes(clusteridheader.length);
	clusterId = ibuf.getNextString();
        ibuf.skipBytes(clusternameheader.length);
	clusterName = ibuf.getNextString();
        ibuf.skipBytes(instanceidheader.length);
	instanceId = ibuf.getNextString();
        ibuf.skipBytes(instancenameheader.length);
	instanceName = ibuf.getNextString();
        ibuf.skipBytes(localonlyheader.length);
	strval = ibuf.getNextString();
        if (strval != null) {
	    // Only a case-insensitive "true" sets the flag; any other text, or a missing value, leaves
	    // it false.
	    if(strval.equalsIgnoreCase("true")) {
	      localonly = true;
	    } else {
	      localonly = false;
	    }
        }
        else {
            localonly = false;
        }
	// Only version 0 has a ClusterOnly header; for version 1 no bytes are skipped here and the
	// flag stays false.
	if (version==0) {
	  ibuf.skipBytes(clusteronlyheader.length);
	  strval = ibuf.getNextString();
	  if (strval != null) {
	    if(strval.equalsIgnoreCase("true")) {
	      clusteronly = true;
	    } else {
	      clusteronly = false;
	    }
	  }
	  else {
	    clusteronly = false;
	  }
	}
	else {
	  clusteronly = false;
	}
        ibuf.skipBytes(numpropertiesheader.length);
	strval = ibuf.getNextString();
	if (strval != null) {
	    try {
                numproperties=new Integer(strval).intValue();
	    }
	    catch (NumberFormatException e) {
                if (ONS.debug) ONS.errstream.println("Caught NumberFormatException trying to convert numproperties string "+strval+" to int value");
                throw new IOException();
	    }
	}
	else {
	    numproperties=0;
	}
	// PropertyList reads its entries from the same buffer, so it must consume them before the
	// Content-Length header name is skipped.
	if (numproperties>0) {
	    properties = new PropertyList(numproperties,ibuf);
	}
	else {
	    properties = null;
	}
        ibuf.skipBytes(contentlengthheader.length);
	// A missing Content-Length counts as 0, and the body then becomes null.
	strval = ibuf.getNextString();
	if (strval != null) {
	    try {
                intval=new Integer(strval);
                contentlength=intval.intValue();
	    }
	    catch (NumberFormatException e) {
                if (ONS.debug) ONS.errstream.println("Caught NumberFormatException trying to convert contentlength string "+strval+" to int value");
                throw new IOException();
	    }
	}
	else {
	    contentlength=0;
	}

	// Handle the semicolon-separated recipients list in a special way

	ibuf.skipBytes(14);
	// The 14 bytes skipped above are the name of the recipient header, which has no precomputed
	// array.
	strval = ibuf.getNextString();
	if (strval != null) {
	    // First, count the number of recipients
	    int first=0;
	    int semicolon=0;
	    numrecipients=1;
	    // The first pass counts separators: the count is semicolons plus one, so "3;7;x" yields 3
	    // slots.
	    while ((semicolon=strval.indexOf(';',first))!=-1) {
		numrecipients++; 
		first=semicolon+1;
	    }
	    recipients = new int[numrecipients];
	    // Then, parse out the recipients into the array
	    first=0;
	    semicolon=0;
	    // The second pass fills the slots. For "3;7;x" the array is {3, 7, -1}, because a
	    // non-numeric entry becomes -1. For "3;" it is {3, -1}, because the empty text after the
	    // trailing semicolon also fails to parse.
	    for (i=0; i<numrecipients; i++) {
		semicolon=strval.indexOf(';',first);
		if (semicolon==-1) {
		    recip=strval.substring(first);
		}
		else {
		    recip=strval.substring(first,semicolon);
		}
		try {
		    recipients[i]=Integer.parseInt(recip);
		}
		catch (NumberFormatException e) {
		    recipients[i]=-1;
		}
		// After the last entry semicolon is -1, so first resets to 0, but the loop has already
		// finished.
		first=semicolon+1;
	    }
	}
	else {
	    recipients=null;
	}

	// Get the CRLF to signal the end of the header.
        ibuf.skipBytes(2);

	// Finally, read the body (if present)
	if (contentlength>0) {
	    // Exactly contentlength bytes are read after the header-ending CRLF; a length of 0 leaves
	    // body null.
	    body = new byte[contentlength];
	    ibuf.getBytes(body,contentlength);
	}
	else {
	    body = null;
	}

	// The last thing to do is to record the delivery time.
	deliveryTime=System.currentTimeMillis();
    }

    /**
     * Writes the request line, the headers in the shared order, a blank CRLF line and the body,
     * then flushes. Header lines are always written, and a null string value produces an empty
     * value after the name.
     */
    protected void send(OutputBuffer obuf) throws IOException {
        if (ONS.debug) ONS.outstream.println(
                                   "Notification::send ==> "+"obuf="+obuf);

	obuf.putBytes(eventmessageline,eventmessageline.length);

        // Header: Version
	obuf.putBytes(versionheader,versionheader.length);
	obuf.putBytes(versionheaderid,versionheaderid.length);
	obuf.putBytes(crlf,2);

        // Header: eventType
	obuf.putBytes(typeheader,typeheader.length);
	if (type != null) {
	    obuf.putString(type);
	}
	obuf.putBytes(crlf,2);

        // Header: affectedComponents
	obuf.putBytes(affectedcomponentsheader,affectedcomponentsheader.length);
	if (affectedComponents != null) {
	    obuf.putString(affectedComponents);
	}
	obuf.putBytes(crlf,2);

        // Header: affectedNodes
	obuf.putBytes(affectednodesheader,affectednodesheader.length);
	if (affectedNodes != null) {
	    obuf.putString(affectedNodes);
	}
	obuf.putBytes(crlf,2);

        // Header: generatingComponent
	obuf.putBytes(generatingcomponentheader,generatingcomponentheader.length);
	if (generatingComponent != null) {
	    obuf.putString(generatingComponent);
	}
	obuf.putBytes(crlf,2);

        // Header: generatingProcess
	obuf.putBytes(generatingprocessheader,generatingprocessheader.length);
	if (generatingProcess != null) {
	  obuf.putString(generatingProcess);
	}
	obuf.putBytes(crlf,2);

        // Header: generatingNode
	obuf.putBytes(generatingnodeheader,generatingnodeheader.length);
	if (generatingNode != null) {
	    obuf.putString(generatingNode);
	}
	obuf.putBytes(crlf,2);

        // Header: eventId
	obuf.putBytes(idheader,idheader.length);
	if (id != null) {
	    obuf.putString(id);
	}
	obuf.putBytes(crlf,2);

        // Header: creationTime
	obuf.putBytes(creationtimeheader,creationtimeheader.length);
	// Written as decimal text, so an unset time appears as "-1".
	byte[] val=(new Long(creationTime)).toString().getBytes();
	obuf.putBytes(val,val.length);
	obuf.putBytes(crlf,2);

        // Header: clusterId
	obuf.putBytes(clusteridheader,clusteridheader.length);
	// These four values come from oems, so a parsed notification that is forwarded carries the
	// local instance's cluster and instance details rather than the ones it arrived with.
	if (oems.clusterid != null) {
	    obuf.putString(oems.clusterid);
	}
	obuf.putBytes(crlf,2);

        // Header: clusterName
	obuf.putBytes(clusternameheader,clusternameheader.length);
	if (oems.clustername != null) {
	    obuf.putString(oems.clustername);
	}
	obuf.putBytes(crlf,2);

        // Header: instanceId
	obuf.putBytes(instanceidheader,instanceidheader.length);
	if (oems.instanceid != null) {
	    obuf.putString(oems.instanceid);
	}
	obuf.putBytes(crlf,2);

        // Header: instanceName
	obuf.putBytes(instancenameheader,instancenameheader.length);
	if (oems.instancename != null) {
	    obuf.putString(oems.instancename);
	}
	obuf.putBytes(crlf,2);

        // Header: localOnly
	obuf.putBytes(localonlyheader,localonlyheader.length);
	if (localonly) {
	    obuf.putBytes(truestring,truestring.length);
	}
	else {
	    obuf.putBytes(falsestring,falsestring.length);
	}
	obuf.putBytes(crlf,2);

        // Header: clusterOnly
	obuf.putBytes(clusteronlyheader,clusteronlyheader.length);
	if (clusteronly) {
	    obuf.putBytes(truestring,truestring.length);
	}
	else {
	    obuf.putBytes(falsestring,falsestring.length);
	}
	obuf.putBytes(crlf,2);

        // Header: numberOfProperties
	obuf.putBytes(numpropertiesheader,numpropertiesheader.length);
	// The count line comes first, and PropertyList.write then emits the entries right after it,
	// before Content-Length. This is the layout the parser reads.
	if (properties!=null) {
	    val=(new Integer(properties.num())).toString().getBytes();
	    obuf.putBytes(val, val.length);
	    obuf.putBytes(crlf,2);

	    // Since the property list is non-null, send it out
	    properties.write(obuf);
	}
	else {
	    // With no property list the count is written as the single character '0'.
	    obuf.putByte((byte)'0');
	    obuf.putBytes(crlf,2);
	}

        // Header: Content-Length
	if (body != null) {
	  obuf.putBytes(contentlengthheader,contentlengthheader.length);
	  val=(new Integer(body.length)).toString().getBytes();
	  obuf.putBytes(val, val.length);
	  obuf.putBytes(crlf,2);
	}
	else {
	  obuf.putBytes(contentlengthheader,contentlengthheader.length);
	  obuf.putByte((byte)'0');
	  obuf.putBytes(crlf,2);
	}

	// To signal the end of the headers, send out another CRLF

	obuf.putBytes(crlf,2);

        // If there is a body, then send it out
        if (body != null) {
          obuf.putBytes(body, body.length);
        }

	// Flushing makes the whole notification leave the buffer in one step after it has been
	// assembled.
	obuf.flush();
    }

    // Accessor functions for the Notification
    public String type() {return type;}
    public String affectedComponents() {return affectedComponents;}
    public String affectedNodes() {return affectedNodes;}
    public String generatingComponent() {return generatingComponent;}
    public String generatingNode() {return generatingNode;}
    public String generatingProcess() {return generatingProcess;}
    public String clusterId() {return clusterId;}
    public String clusterName() {return clusterName;}
    public String instanceId() {return instanceId;}
    public String instanceName() {return instanceName;}
    public String id() {return id;}
    public long creationTime() {return creationTime;}
    public long deliveryTime() {return deliveryTime;}
    /**
     * Does nothing while readonly is set; otherwise it creates the property list on first use.
     */
    public void setProperty(String name, String value) {
	if (!readonly) {
	    if (properties==null) {
		properties=new PropertyList();
	    }
	    properties.put(name,value);
	}
    }
    /**
     * Returns null when no property list exists; otherwise the result is whatever PropertyList.get
     * gives for the name.
     */
    public String getProperty(String name) {
        String ret=null;
	if (properties!=null) {
	    ret=properties.get(name);
	}
	return ret;
    }
    /**
     * Returns null, not an empty array, when no properties have been set or parsed.
     */
    public NotificationProperty[] getAllProperties() {
        if (properties!=null) {
	    return properties.getAll();
        }
	return null;
    }
    public byte[] body() { return body; }
    public void setLocalOnly() {localonly=true;}
    public void setClusterOnly() {clusteronly=true;}
    public boolean getLocalOnly() {return localonly;}
    public boolean getClusterOnly() {return clusteronly;}
    /**
     * Dumps every field to ONS.outstream; the body is turned into text with the platform default
     * charset.
     */
    public void print() {
        ONS.outstream.println("Notification Type:         "+type);
        ONS.outstream.println("Affected Components:       "+affectedComponents);
        ONS.outstream.println("Affected Nodes:            "+affectedNodes);
        ONS.outstream.println("Delivery Time:             "+deliveryTime);
        ONS.outstream.println("Generating Component:      "+generatingComponent);
        ONS.outstream.println("Generating Node:           "+generatingNode);
        ONS.outstream.println("Generating Process:        "+generatingProcess);
        ONS.outstream.println("Notification ID:           "+id);
        ONS.outstream.println("Notification Creation Time:"+creationTime);
        ONS.outstream.println("Cluster ID:                "+clusterId);
        ONS.outstream.println("Cluster Name:              "+clusterName);
        ONS.outstream.println("Instance ID:               "+instanceId);
        ONS.outstream.println("Instance Name:             "+instanceName);
	if (localonly) {
            ONS.outstream.println("Local Only Flag:           TRUE");
	} else {
            ONS.outstream.println("Local Only Flag:           FALSE");
	}
	if (clusteronly) {
            ONS.outstream.println("Cluster Only Flag:         TRUE");
	} else {
            ONS.outstream.println("Cluster Only Flag:         FALSE");
	}
	if (properties != null) {
	    properties.print();
	}
        ONS.outstream.println("Body:                      "+(body != null ? new String(body) : null));
    }

    // Member variables for the Notification
    private String type;
    private String affectedComponents;
    private String affectedNodes;
    private byte[] body;

    /**
     * In an outgoing notification these can only be set to true, through setLocalOnly and
     * setClusterOnly.
     */
    protected boolean localonly;
    protected boolean clusteronly;
    protected long deliveryTime;
    protected String generatingComponent;
    protected String generatingNode;
    protected String generatingProcess;

    protected String id;
    protected long creationTime;
    protected String clusterId;
    protected String clusterName;
    protected String instanceId;
    protected String instanceName;

    // The local ONS instance
    protected ONS oems;

    /**
     * Tested by setProperty; the public constructor sets it to false.
     */
    private boolean readonly;
    /**
     * Stays null when there are no properties, both after construction and after parsing a count
     * of 0.
     */
    private PropertyList properties;
    /**
     * Filled only by the parsing constructor: null when the recipient header has no value, and -1
     * for each unparsable entry.
     */
    protected int[] recipients;
}
