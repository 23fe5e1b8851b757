/*
 * Turns the command-line arguments into proxy settings and exposes derived views of the host URL,
 * such as its name, port and path. Construction runs in a fixed order: a first scan finds the log
 * directory and the allow-http flag and initialises ProxyLogger, a second scan reads the other
 * keys, and then the result is logged. Validation is a separate step, checkProxyConfig, which
 * callers run after construction and which ends the process when required values are missing.
 * Unknown or malformed values only log warnings and keep the field defaults.
 */
package de.vw.sod.proxy;

import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Configuration class for the proxy
 *
 */
public class ProxyConfig {

	/**
	 *   Logger instance
	 */
	private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);

	/**
	 *  Fixed command line command declerations
	 */
	private static final String PROXY_PORT_KEY = "-proxyPort";
	/**
	 * Keys are matched case-insensitively, and each one takes the following argument as its value.
	 */
	private static final String TOKEN_KEY = "-token";
	private static final String HOST_URL_KEY = "-hostURL";
	private static final String HOST_ACCESS_CHECK_PATH_KEY = "-hostAccessCheckPath";
	private static final String VCI_IP_ADDRESS_KEY = "-vciIPAddress";
	private static final String USE_STATIC_HOST_PATH = "-useStaticHostPath";
	private static final String MAX_IDLE_TIME_KEY = "-maxIdleTime";
	private static final String LOG_LEVEL_KEY = "-logLevel";
	private static final String LOG_LEVEL_CONSOLE_KEY = "-logLevelConsole";
	private static final String LOG_DIR_KEY = "-logDir";
	private static final String ALLOW_HTTP_KEY = "-allowHttp";
	/**
	 * Resolved under the folder named by the ProgramData environment variable; the backslashes
	 * make it a Windows-style path.
	 */
	private static final String DEFAULT_LOG_DIR_POSTFIX = "OS\\UpdateProxy\\log";

	/**
	 * argument that specifies proxy to keep internal host path
	 */
	private boolean useStaticHostPath = false;

	/**
	 * argument that allows the http protocol for the host url
	 */
	private boolean allowHttp = false;
	
	/**
	 * argument that specifies proxy which port to use
	 */
	private int proxyPort = 8080;

	/**
	 * argument that specifies proxy the max timespan between requests
	 */
	private int maxIdleTime = -1;

	/**
	 * argument that specifies proxy which host to use
	 */
	private URL hostURL = null;

	/**
	 * argument that specifies proxy which host path to use for the access check
	 */
	private String hostAccessCheckPath = "";
	
	/**
	 * argument that specifies proxy which IP address to use
	 */
	private String vciIPAddress = "";

	/**
	 * argument that specifies proxy which token to use
	 */
	private String token = "";

	/**
	 * Constructor to initialize the <code>ProxyConfig</code> object
	 * and transferred command line arguments to object internal variables.
	 *  @param args are the transferred command line arguments
	 */
	public ProxyConfig(final String[] args) {
		// The arguments must be evaluated first, because that step initialises the logger to which
		// the summary is written.
		evaluateArguments(args);
		logProxyConfiguration();
	}

	/**
	 * @return the proxyPort
	 */
	public int getProxyPort() {
		return this.proxyPort;
	}

	/**
	 * @return the hostURL
	 */
	public URL getHostURL() {
		return this.hostURL;
	}

	/**
	 * @return host endpoint given from argument -hostAccessCheckPath
	 */
	public String getHostAccessCheckPath() {
		return this.hostAccessCheckPath;
	}

	/**
	 * @return the host url as string or empty string if no url given.
	 */
	public String getHostURLAsString() {
		return this.hostURL != null ? this.hostURL.toString() : "";
	}

	/**
	 * @return true if this host url is configured with the "https" protocol. Otherwise, false.
	 */
	public boolean isTLSHostConnection() {
		// Only an https scheme, in any letter case, counts as TLS; a missing URL is treated as
		// plain.
		if (this.hostURL != null) {
			return this.hostURL.getProtocol().equalsIgnoreCase("https");
		}
		return false;
	}

	/**
	 * @return the path of the host url. This method returns always the format '/something/'.
     */
	public String getHostPath() {
		// Guarantees a trailing slash: the path /api becomes /api/, and a URL with no path, where
		// getPath is empty, gives /.
		if (this.hostURL != null) {
			if (this.hostURL.getPath().endsWith("/")) {
				return this.hostURL.getPath();
			}
			return this.hostURL.getPath() + "/";
		}
		return "";
	}

	/**
	 * @return the host name of the host url
	 */
	public String getHostName() {
		if (this.hostURL != null) {
			return this.hostURL.getHost();
		}
		return "";
	}

	/**
	 * @return the host port or the default port for this protocol
	 */
	public int getHostPort() {
		if (this.hostURL != null) {
			return this.hostURL.getPort() != -1 ? this.hostURL.getPort() : this.hostURL.getDefaultPort();
		}
		return -1;
	}

	/**
	 * @return the timespan between requests
	 */
	public int getMaxIdleTime() {
		return this.maxIdleTime;
	}

	/**
	 * @return the token gathered from command line-argument
	 */
	public String getToken() {
		return this.token;
	}

	/**
	 * Returns the IP address of the VCI device configured via command line option.
	 *
	 * @return IP address of the VCI device configured via command line option
	 */
	public String getVciIPAddress() {
		return this.vciIPAddress;
	}

	/**
	 * Indicates if the proxy checks if the client has the correct address
	 * has been configured.
	 *
	 * @return true if a client address has been configured, false otherwise
	 */
	public boolean isClientAddressCheckEnabled() {
		// This flag and isBindAllSubnetsEnabled are always opposites: a configured VCI address
		// enables the client check, and an empty one means binding on all addresses.
		return !getVciIPAddress().isEmpty();
	}

	/**
	 * Indicates that the proxy listens on a wildcard address
	 *
	 * @return true if no address has been configured for the client, false otherwise
	 */
	public boolean isBindAllSubnetsEnabled() {
		return getVciIPAddress().isEmpty();
	}

	/**
	 * @return the parameter from command line-argument.
	 */
	public boolean useStaticHostPath() {
		return this.useStaticHostPath;
	}

	/**
	 * Checks if every necessary information like host url and token is present in the proxy configuration.
	 */
	public void checkProxyConfig() {
		// Each missing value adds its own weight to the offset from CONFIGURATION_INVALID_START: a
		// missing URL gives 101, and an https URL without a token gives 102. The two cannot occur
		// together, because a null URL is never TLS.
		int offset = 0;
		if (getHostURL() == null) {
			offset++;
			LOGGER.warning("Incomplete proxy configuration: '" + HOST_URL_KEY + "' missing");
		}
		if (isTLSHostConnection() && (getToken() == null || getToken().isEmpty())) {
			offset += 2;
			LOGGER.warning("Incomplete proxy configuration: '" + TOKEN_KEY + "' missing");
		}
		if (offset != 0) {
			// Ends the process, so no caller continues with an incomplete configuration.
			ProxyIPC.exit(ExitCode.CONFIGURATION_INVALID_START.withOffset(offset));
		}
	}

	/**
	 * Try to get the given directory under the program data folder and create if necessary.
	 * @param dirName the path relative to the program data folder
	 * @return the absolute path to the given directory or null if method fails
     */
	private static String getProgramDataDirectory(String dirName) {
		// Reuses an existing writable directory and otherwise tries to create it along with its
		// parents; an existing directory that is not writable makes mkdirs return false, so the
		// result is null.
		File file = new File(System.getenv("ProgramData"), dirName);
		if (file.exists() && file.isDirectory() && file.canWrite()) {
			return file.getAbsolutePath();
		}
		if (file.mkdirs()) {
			return file.getAbsolutePath();
		}
		return null;
	}

	/**
	 * @param args are the transferred command line arguments
	 */
	private void evaluateArguments(final String[] args) {
		// This pass runs before the logger exists, so problems go to System.err; if -logDir
		// appears more than once, the last value wins. -allowHttp is read here too, so that it
		// holds for -hostURL wherever it stands.
		String logDir = "";
		for (int i = 0; i < args.length; i++) {
			if (LOG_DIR_KEY.equalsIgnoreCase(args[i]) && i < args.length - 1) {
				logDir = args[i + 1];
			} else if (ALLOW_HTTP_KEY.equalsIgnoreCase(args[i]) && i < args.length - 1 && args[i + 1].equalsIgnoreCase("true")) {
				// Only true, in any case, switches the flag on; any other value leaves it as it is.
				this.allowHttp = true;
			}
		}
		// A configured directory that is missing or unwritable falls back to the ProgramData
		// default instead of failing.
		if (!logDir.isEmpty()) {
			File file = new File(logDir);
			if (!file.exists() || !file.canWrite()) {
				System.err.println("Could not use configured log directory <" + file + ">");
				logDir = "";
			}
		}
		if (logDir.isEmpty()) {
			logDir = getProgramDataDirectory(DEFAULT_LOG_DIR_POSTFIX);
			if (logDir == null) {
				System.err.println("Could not use standard log directory.");
				// With no usable log directory at all, the process stops before any other argument
				// is read.
				ProxyIPC.exit(ExitCode.ERROR_INITIALIZE_LOGGING);
			}
		}
		// Must run before the second pass, because the level keys call ProxyLogger setters that
		// use its handlers, and the other keys log warnings.
		ProxyLogger.initLogger(logDir);

		for (int i = 0; i < args.length; i++) {
			// A dash argument in last position has no value and is reported. Arguments without a
			// dash, which are the values already consumed by their key, and empty ones reach the
			// default branch and are ignored. A value that itself starts with a dash is also
			// examined as a key.
			String arg = args[i];
			// a key needs a following value
			if (i < args.length - 1 || !arg.startsWith("-")) {
				switch(arg.isEmpty() ? ' ' : arg.charAt(0)) {
					case '-':
						if (args[i].equalsIgnoreCase(PROXY_PORT_KEY)) {
							// An invalid number keeps the previous value, so -proxyPort abc leaves
							// the port at 8080.
							this.proxyPort = parseInt(args[i + 1], this.proxyPort);
						} else if (args[i].equalsIgnoreCase(HOST_URL_KEY)) {
							try {
								String host = args[i + 1];
								if(!this.allowHttp && host.toLowerCase().startsWith("http:")) {
									host = "https:".concat(host.substring(5));
									LOGGER.warning("the protocol is changed from http to https. New host url: " + host);
								}
								// A malformed URL leaves hostURL null, which checkProxyConfig
								// later turns into exit code 101.
								this.hostURL = new URL(host);
							} catch (MalformedURLException e) {
								LOGGER.log(Level.WARNING, "the host url '" + args[i + 1] + "' isn't supported: " + e.getMessage(), e);
							}
						} else if (args[i].equalsIgnoreCase(HOST_ACCESS_CHECK_PATH_KEY)) {
							this.hostAccessCheckPath = args[i + 1];
							// Normalised to start with a slash so that it can be appended directly
							// to the host authority: status becomes /status.
							if (!this.hostAccessCheckPath.startsWith("/")) {
								this.hostAccessCheckPath = "/" + this.hostAccessCheckPath;
							}
						} else if (args[i].equalsIgnoreCase(VCI_IP_ADDRESS_KEY)) {
							this.vciIPAddress = args[i + 1];
						} else if (args[i].equalsIgnoreCase(LOG_LEVEL_KEY)) {
							ProxyLogger.setFileLevel(args[i + 1].toUpperCase());
						} else if (args[i].equalsIgnoreCase(LOG_LEVEL_CONSOLE_KEY)) {
								ProxyLogger.setConsoleLevel(args[i + 1].toUpperCase());
						} else if (args[i].equalsIgnoreCase(TOKEN_KEY)) {
							this.token = args[i + 1];
						} else if (args[i].equalsIgnoreCase(USE_STATIC_HOST_PATH)) {
							// Boolean.valueOf yields true only for the text true, ignoring case;
							// any other value sets the flag to false.
							this.useStaticHostPath = Boolean.valueOf(args[i + 1]);
						} else if (args[i].equalsIgnoreCase(MAX_IDLE_TIME_KEY)) {
							this.maxIdleTime = parseInt(args[i + 1], this.maxIdleTime);
						} else if (args[i].equalsIgnoreCase(ALLOW_HTTP_KEY) || args[i].equalsIgnoreCase(LOG_DIR_KEY)) {
							// already handled in the first pass
						} else {
							LOGGER.log(Level.WARNING, "the argument '" + arg + "' isn't supported");
						}
						break;
					default:
						break;
				}
			} else {
				LOGGER.log(Level.WARNING, "the argument '" + arg + "' has no value");
			}
		}
	}

	/**
	 * @param input is the string to convert to an integer value
	 * @param value is the internal value, which is  set before calling the method
	 * @return converted integer value or the given value if the input can't be parsed to an integer
	 */
	private int parseInt(final String input, final int value) {
		// Returns the fallback for any input that cannot be parsed, including numbers outside the
		// int range, after logging a warning.
		try {
			return Integer.parseInt(input);
		} catch (NumberFormatException e) {
			LOGGER.log(Level.WARNING, "the value '" + input + "' is invalid: " + e.getMessage());
		}
		return value;
	}

	/**
	 * Logs proxy configuration after initialization
	 */
	private void logProxyConfiguration() {
		LOGGER.info("--------------ProxyConfiguration---------------");
		LOGGER.info("Proxy-Version:          " + ProxyConstants.PROXY_VERSION);
		LOGGER.info("ProxyPort:              " + getProxyPort());
		LOGGER.info("HostURL:                " + getHostURLAsString());
		LOGGER.info("HostName:               " + getHostName());
		LOGGER.info("HostPort:               " + getHostPort());
		LOGGER.info("HostPath:               " + getHostPath());
		if (!getHostAccessCheckPath().isEmpty()) {
			LOGGER.info("HostAccessCheckPath:    " + getHostAccessCheckPath());
		}
		LOGGER.info("TLS-Connection:         " + isTLSHostConnection());
		LOGGER.info("VciIPAddress:           " + getVciIPAddress());
		// Optional settings are logged only when they differ from their defaults, which keeps the
		// summary short.
		if (!isClientAddressCheckEnabled()) {
			LOGGER.info("ClientAddressCheck:     " + isClientAddressCheckEnabled());
		}
		if (isBindAllSubnetsEnabled()) {
			LOGGER.info("BindAllSubnetsToProxy:  " + isBindAllSubnetsEnabled());
		}
		if (getMaxIdleTime() > 0) {
			LOGGER.info("MaxIdleTime:            " + getMaxIdleTime());
		}
		if (useStaticHostPath()) {
			LOGGER.info("UseStaticHostPath:      " + useStaticHostPath());
		}
		if (this.allowHttp) {
			LOGGER.info("AllowHttp:              " + this.allowHttp);
		}
		LOGGER.info("-----------------------------------------------");
	}
}
