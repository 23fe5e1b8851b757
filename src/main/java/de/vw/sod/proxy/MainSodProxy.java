/*
 * Starts the proxy by parsing and validating the command line, probing the backend host, and then
 * launching the IPC listener and the proxy server on one shared pool of 20 threads. Every startup
 * failure ends the process through ProxyIPC.exit with a specific ExitCode instead of throwing. The
 * constructor order matters: parsing the configuration also initialises logging, the checks may
 * exit before any thread starts, and the IPC task and the server share one lazily created
 * ProxyServer. main returns right after construction, and the non-daemon pool threads keep the JVM
 * running.
 */
package de.vw.sod.proxy;

import de.vw.sod.proxy.server.ConnectionHandler;
import de.vw.sod.proxy.server.ProxyServer;
import de.vw.sod.proxy.utils.AutomaticIdleShutdownHandler;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main program to start proxy server
 *
 */
public class MainSodProxy {

	/**
	 *   Logger instance
	 */
	private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);

	/**
	 * ThreadPoolExecutor for all threads
	 */
	private static final ThreadPoolExecutor EXECUTOR = (ThreadPoolExecutor) Executors.newFixedThreadPool(20);

	/**
	 * Instance of the proxy configuration
	 */
	private ProxyConfig proxyConfig;

	/**
	 * Instance of the proxy server
	 */
	private ProxyServer proxyServer = null;
	
	/**
	 * Constructor
	 * @param args are the transferred command line arguments
	 */
	public MainSodProxy(final String[] args) {

		//get proxy configuration
		this.proxyConfig = new ProxyConfig(args);
		
		//check proxy configuration
		this.proxyConfig.checkProxyConfig();
		
		//check host permission
		checkPermissionForHostAccess();

		//start IPC to monitor the spawning program
		ProxyIPC ipc = new ProxyIPC(this, System.in, System.out);
		// The IPC task starts before the server so that the spawning program can already send
		// commands while the server is being set up.
		execute(ipc, "IPC");

		//start automatic shutdown handler
		AutomaticIdleShutdownHandler.getInstance().start(this.proxyConfig.getMaxIdleTime(), () -> ProxyIPC.exit(ExitCode.AUTOMATIC_SHUTDOWN));

		//start proxy server
		execute(getProxyServer(ipc), "ProxyServer");
		LOGGER.info("proxy is started...");
	}

	/**
	 * Main method to start proxy server
	 * @param args are the transferred command line arguments
	 */
	public static void main(final String[] args) {
		new MainSodProxy(args);
	}

	/**
	 * @return reference to the proxy configuration
	 */
	private ProxyConfig getProxyConfig() {
		return this.proxyConfig;
	}

	/**
	 * Check permission to the configured host
	 */
	private void checkPermissionForHostAccess() {
		// An empty check path skips the request; responseCode then stays HTTP_OK, and the method
		// only logs that the check was skipped.
		String hostAccessCheckPath = this.proxyConfig.getHostAccessCheckPath();
		ExitCode code = ExitCode.NO_ERROR;
		int responseCode = HttpURLConnection.HTTP_OK;
		try {
			URL hostURL = this.proxyConfig.getHostURL();
			String protocol = hostURL.getProtocol();
			String authority = hostURL.getAuthority();
			// get response code from url
			if (!hostAccessCheckPath.isEmpty() && this.proxyConfig.isTLSHostConnection()) {
				// set SSL Context and execute http-request
				ConnectionHandler.getSSLContext();
				// Only the https branch sends the bearer token; failures from getSSLContext are
				// mapped to SSL_FAILURE_ACCESS_HOST.
				HttpURLConnection connection = (HttpURLConnection) new URL(String.format("%s://%s%s", protocol, authority, hostAccessCheckPath)).openConnection();
				connection.setRequestProperty("Authorization", "Bearer " + getProxyConfig().getToken());
				connection.connect();
				responseCode = connection.getResponseCode();
				connection.disconnect();
			} else if (!hostAccessCheckPath.isEmpty()) {
				// execute http request
				HttpURLConnection connection = (HttpURLConnection) new URL(String.format("%s://%s%s", protocol, authority, hostAccessCheckPath)).openConnection();
				connection.connect();
				responseCode = connection.getResponseCode();
				connection.disconnect();
			}
		} catch (UnknownHostException e) {
			// UnknownHostException is caught before IOException because it is a subclass and would
			// otherwise be reported as FAILURE_ACCESS_HOST.
			LOGGER.log(Level.SEVERE, "Unknown host server <" + this.proxyConfig.getHostURL() + ">.", e);
			code = ExitCode.UNKNOWN_HOST_ACCESS_HOST;
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			LOGGER.log(Level.SEVERE, "SSL initializing failure", e);
			code = ExitCode.SSL_FAILURE_ACCESS_HOST;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Failure access host server.", e);
			code = ExitCode.FAILURE_ACCESS_HOST;
		}
		// A non-200 status counts only when no exception has already chosen a code, so a 403
		// reached without exceptions yields exit code 3.
		if (responseCode != HttpURLConnection.HTTP_OK && code.equals(ExitCode.NO_ERROR)) {
			LOGGER.log(Level.SEVERE, "Bad response code <" + responseCode + "> from host server.");
			code = ExitCode.BAD_RESPONSE_CODE_ACCESS_HOST;
		}
		// Inform the started program if and what is wrong to start the proxy.
		if (hostAccessCheckPath.isEmpty()) {
			LOGGER.log(Level.INFO, "skip access permission check. no endpoint configured.");
		} else if (code.equals(ExitCode.NO_ERROR)) {
			LOGGER.log(Level.INFO, "access permission check was successful.");
		} else {
			// Terminates the JVM, so the constructor never starts the IPC task or the server when
			// the check fails.
			ProxyIPC.exit(code);
		}
	}

	/**
	 * @param ipc is the reference to the IPC-method required for communication with the proxy-server wrapper
	 * @return reference on the proxy-server
	 */
	protected ProxyServer getProxyServer(final ProxyIPC ipc) {
		// Lazily creates a single ProxyServer; the IPC exit command calls this again to reach the
		// same running instance and stop it.
		if (this.proxyServer == null) {
			this.proxyServer = new ProxyServer(getProxyConfig(), ipc);
		}
		return this.proxyServer;
	}

	/**
	 * Execute threads via ThreadPoolExecutor
	 * @param task is the thread which shall be executed via ThreadPoolExecutor
	 * @param threadName is the name of the thread for unique identifying in the logfile
	 */
	public static void execute(final Runnable task, final String threadName) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Pool threads are reused, so the name is set on every run; the log format prints
				// the thread name, and this keeps each line tied to the current task.
				Thread.currentThread().setName(threadName);
				task.run();
			}
		};
		EXECUTOR.execute(r);
	}

	
	/**
	 * Works like execute, but returns the Future so the caller can wait for completion or cancel
	 * the task.
	 */
	public static Future<?> executeWaitable(final Runnable task, final String threadName) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(threadName);
				task.run();
			}
		};
		return EXECUTOR.submit(r);
	}
	
}
