package de.vw.sod.proxy.utils;

import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.exception.ProxyBaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to handle network tasks and network-related things.
 */
public final class NetworkUtil {

    private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);

    /**
     * Private constructor for this utility class. Prevents this class from being
     * instantiated.
     */
    private NetworkUtil() {
	// Nothing to be done here...
    }

    /**
     * Check the client address.
     * 
     * @param proxyConfig the configuration to be used
     * @param proxySourceSocket the source socket which has been accepted
     * @throws ProxyBaseException if this proxy is not responsible for the IP address.
     */
    public static void checkClientAddress(ProxyConfig proxyConfig, Socket proxySourceSocket) throws ProxyBaseException {
	// The check runs only when enabled; when disabled every client is accepted.
	if (proxyConfig.isClientAddressCheckEnabled() && !isExpectedClientAddress(proxySourceSocket.getInetAddress(), proxyConfig.getVciIPAddress())) {
		throw new ProxyBaseException(ProxyBaseException.ProxyErrorID.CLIENT_IP_ADDRESS_NOT_AUTHORIZED, "the client '" + proxySourceSocket.getInetAddress().getHostAddress() + "' isn't authorized to use the proxy");
	}
    }

    /**
     * Compare the remote address of a client with the configured vci IP address.
     */
    private static boolean isExpectedClientAddress(InetAddress clientAddress, String vciIpAddress) {
	// A missing client address or configured address counts as not authorized.
	if (clientAddress == null || vciIpAddress == null) {
	    return false;
	}
	// Compares exact textual forms after trimming the configured value, so e.g. IPv6 notation
	// variants do not match.
	return clientAddress.getHostAddress().equals(vciIpAddress.trim());
    }

    /**
     * Write an error response to the socket.
     * 
     * @param clientSourceSocket the client socket
     * @param errorResponse Must be a valid HTTP error response, so that the client is able to parse the response.
     */
    public static void writeErrorResponseToSocket(Socket clientSourceSocket, String errorResponse) {
	try {
		OutputStream out = clientSourceSocket.getOutputStream();
		// getBytes() uses the platform default charset and is called twice; both calls must yield
		// the same length.
		out.write(errorResponse.getBytes(), 0, errorResponse.getBytes().length);
		out.flush();
	} catch (IOException e) {
		LOGGER.log(Level.SEVERE, "no error response can be sent to socket (" + clientSourceSocket.toString() + "): " + e.getMessage());
	}
    }
    
    /**
     * Get the local IP address of the vci subnet.<br>
     * The host name is not used in case the vci IP address is empty or malformed.<br>
     * With a vci specified the host name is used to determine the network(s) with the ip address(es).<br>
     * A matching outward-facing network device(s) is detected using the vci ip address.<br>
     * <br>
     * VCI IP: 192.168.20.150 will be compared like:<br>
     * 1.) 192.168.20.150 with the local network IP address 192.168.20.xxx (VCI subnet)<br>
     * 2.) 192.168.20.150 with the local network IP address 192.168.xxx.xxx<br>
     * (the second step is necessary because the VCI IP address and the IP address of the
     * network can be not in the same subnet.)<br>
     *
     * @return the local IP address of the vci's ethernet connection, the default binding address 0.0.0.0 or null
     */
    public static InetAddress getLocalIPAddressOfVciSubnet(String vciIpAddress) {

	LOGGER.info("detect local IP address of vci subnet");

	InetAddress localIPAddressOfVciSubnet = null;
	
	String logOutSubnetString = "";
	// Only the dot count is checked, so values like "a.b.c.d" pass and are later used as plain
	// string prefixes.
	long numberOfDots = vciIpAddress.codePoints().filter(ch -> ch =='.').count();
	
	if (!vciIpAddress.isEmpty() && numberOfDots == 3) {
		String[] vciIPSegments = vciIpAddress.split("\\.");
		
		// Three-octet prefix with a trailing dot, e.g. "192.168.20.", so that "192.168.2" cannot
		// match "192.168.20x".
		String vciSubnetString = vciIPSegments[0] + "." + vciIPSegments[1] + "." + vciIPSegments[2] + ".";
		logOutSubnetString = vciSubnetString;
		
		localIPAddressOfVciSubnet = getLocalIPAddressBySubnet(vciSubnetString);
		
		if (localIPAddressOfVciSubnet == null) {
		    LOGGER.info("no local IP address found for vci subnet '"+vciSubnetString+"'");
	
		    // Falls back to the two-octet prefix, e.g. "192.168.", when no address matches the
		    // narrower subnet.
		    vciSubnetString = vciIPSegments[0] + "." + vciIPSegments[1] + ".";
		    logOutSubnetString = vciSubnetString;
		    
		    localIPAddressOfVciSubnet = getLocalIPAddressBySubnet(vciSubnetString);
		}
	} else {
		LOGGER.info("the VCI IP address '"+vciIpAddress+"' doesn't match to the expected structure");
		
	}
	
	if(localIPAddressOfVciSubnet == null) {
		
	    LOGGER.info("no local IP address found for vci subnet '"	+ logOutSubnetString + "'. use default binding address 0.0.0.0.");
	    
	    try {
		// The wildcard address binds on all interfaces; the catch is effectively unreachable for a
		// 4-byte array.
		localIPAddressOfVciSubnet = InetAddress.getByAddress(new byte[] { 0, 0, 0, 0 });
	    } catch (UnknownHostException e1) {
		LOGGER.warning("no default ip address available: " + e1.getMessage());
	    }
	} else {
	    LOGGER.info("the local IP address of vci subnet: " + localIPAddressOfVciSubnet);
	}

	return localIPAddressOfVciSubnet;
    }
    
    /**
     * Get the local IP address in the configured subnet.
     * 
     * @param vciSubnetString the subnet e.g. "192.168.77."
     * @return the internet address or null.
     */
    private static InetAddress getLocalIPAddressBySubnet(String vciSubnetString) {

	InetAddress localIPAddressOfVciSubnet = null;

	// host name is used to determine the network(s) with the ip address(es). 
	String hostname = "";
	
	List<InetAddress> localIPAddressesList = new ArrayList<>();
	try {
	    
	    // Only the addresses resolved from the local host name are examined, not every interface,
	    // so unresolved interfaces are missed.
	    hostname = InetAddress.getLocalHost().getHostName();

	    InetAddress localIPs[] = InetAddress.getAllByName(hostname);

	    if (localIPs != null) {

		// determine all available (all address of all network device addresses)
		// ip addresses of the computer (host name)
		for (InetAddress localIP : localIPs) {
		    localIPAddressesList.add(localIP);
		}
	    }
	} catch (UnknownHostException e1) {
	    LOGGER.warning("unknown host: " + e1.getMessage());
	}

	for (InetAddress inetAddress : localIPAddressesList) {
	    // The first match in resolver order wins.
	    if (inetAddress.getHostAddress().startsWith(vciSubnetString)) {
		localIPAddressOfVciSubnet = inetAddress;
		break;
	    }
	}

	return localIPAddressOfVciSubnet;
    }
}
