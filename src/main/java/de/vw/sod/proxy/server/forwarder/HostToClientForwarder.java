/*
 * Relays the host's replies back to the client without changing them. The constructor passes the
 * host socket as input and the client socket as output, and adjustHttpHeader only logs byte counts
 * and the header before returning the same RequestData.
 */
package de.vw.sod.proxy.server.forwarder;

import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.server.IConnectionHandler;
import de.vw.sod.proxy.server.RequestData;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HostToClientForwarder extends Forwarder {

    private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);

    private long numberOfBytesSinceLastLogging = 0;

    /**
     * Constructor
     *
     * @param proxyConfig
     * @param forwarderNumber
     * @param connectionHandler
     * @throws IOException
     */
    public HostToClientForwarder(ProxyConfig proxyConfig, int forwarderNumber,
                                 IConnectionHandler connectionHandler) throws IOException {

        super(proxyConfig, "HostToClientForwarder-" + forwarderNumber, connectionHandler.getHostSocket(),
                connectionHandler.getClientSocket(), connectionHandler);
    }

    @Override
    public RequestData adjustHttpHeader(RequestData data) {

        logByteSize(data);
        logHttpHeader(data, false);
        return data;
    }

    /**
     * The counter grows only while FINE is enabled and is logged and reset on any read that is not
     * exactly 8192 bytes, or once it passes 2 MiB. For example, three full reads followed by a
     * 500-byte read log 25076 on that last read.
     */
    private void logByteSize(RequestData data) {

        if (LOGGER.isLoggable(Level.FINE)) {

            numberOfBytesSinceLastLogging += data.getLength();

            if ((data.getLength() != READ_BUFFER_SIZE) || (numberOfBytesSinceLastLogging > NUMBER_OF_BYTES_TO_LOGGING)) {

                LOGGER.fine(getName() + "- size of received and sent data: " + numberOfBytesSinceLastLogging);
                numberOfBytesSinceLastLogging = 0;
            }
        }
    }
}
