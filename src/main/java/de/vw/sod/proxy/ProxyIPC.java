/*
 * Runs as a background task that reads line commands from the spawning program over stdin and
 * replies on stdout, so that program can stop the proxy or change log levels at runtime. It keeps
 * the MainSodProxy instance to reach the shared ProxyServer on exit, and the static exit method is
 * the path through which the application terminates with an ExitCode.
 */
package de.vw.sod.proxy;

import de.vw.sod.proxy.utils.AutomaticIdleShutdownHandler;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Communication between the proxy and the software which
 * spawns the proxy
 *
 */
public class ProxyIPC implements Runnable {

	/**
	 *   Logger instance
	 */
	private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);

	/**
	 * MainSodProxy instance
	 */
	private MainSodProxy mainApp;

	/**
	 * stdout of input stream
	 */
	private InputStream inputStream;

	/**
	 * stdin of output stream
	 */
	private OutputStream outputStream;
	
	/**
	 * Stream Writer to write to the output stream
	 */
	private OutputStreamWriter osw;

	/**
	 * @param mainApp is the reference to the corresponding object
	 * @param inputStream has attribute stdout for the input stream
	 * @param outputStream has attribute stdin for the output stream
	 */
	public ProxyIPC(final MainSodProxy mainApp, final InputStream inputStream, final OutputStream outputStream) {
		this.mainApp = mainApp;
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	/**
	 * Writes command back to proxy server wrapper
	 * @param command is written to outputstream
	 */
	public void writeCommand(final String command) {
		// Uses the writer that run creates, so it works only after the IPC task has started.
		try {
			LOGGER.info("Internal command: " + command);
			osw.write(command + '\n');
			osw.flush();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Error writing command <" + command + ">", e );
		}
	}

	@Override
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(this.inputStream);
			osw = new OutputStreamWriter(this.outputStream);
			BufferedReader br = new BufferedReader(isr);
			String input = null;
			// The loop ends when stdin reaches end of stream or the thread is interrupted; in that
			// case the process is not exited.
			while ( !Thread.currentThread().isInterrupted() && (input = br.readLine()) != null) {
				// Strips every character except letters, digits and =, so spaces and line endings
				// vanish: log Level = FINE becomes logLevel=FINE.
				String command = input.replaceAll("[^a-zA-Z0-9=]", "");
				if (command.length() > 5000) {
					LOGGER.severe("command too long (" + command.length() + ")");
					break;
				}
				// loglevelconsole must be tested before loglevel, because it also starts with
				// loglevel and would otherwise change the file level.
				if (command.trim().toLowerCase().startsWith("exit")) {
					LOGGER.log(Level.INFO, "incominig ipc command '" + command + "'");
					// Calls stopProxyServer before replying proxy stopped and then exits with code
					// 0.
					getMainApp().getProxyServer(this).stopProxyServer();
					osw.write("proxy stopped" + '\n');
					osw.flush();
					exit(ExitCode.NO_ERROR);
				} else if (command.trim().toLowerCase().startsWith("loglevelconsole")){
					int index = command.indexOf("=");
					// The level is the text after the first =, which must not be the first
					// character; logLevelConsole=warning sets WARNING.
					if (index > 0) {
						ProxyLogger.setConsoleLevel(command.substring(index + 1).toUpperCase());
					}
				} else if (command.trim().toLowerCase().startsWith("loglevel")){
					int index = command.indexOf("=");
					if (index > 0) {
						ProxyLogger.setFileLevel(command.substring(index + 1).toUpperCase());
					}
				} else {
					String message = "ipc command '" + command + "' isn't supported";
					osw.write(message + "\r\n");
					osw.flush();
					LOGGER.log(Level.WARNING, message);
				}
				// Every received command, even an unsupported one, counts as activity for the idle
				// shutdown timer.
				AutomaticIdleShutdownHandler.getInstance().proxyActivityOccurred();
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "the process input stream cannot be initialized: " + e.getMessage(), e);
			exit(ExitCode.INTERNAL_ERROR);
		}
	}

	/**
	 * Log exit program and terminate proxy wrapper
	 * @param code indicates the exit code to be logged
	 */
	public static void exit(final ExitCode code) {
		Level level;
		// Normal and idle shutdowns log at INFO and all others at SEVERE; equals is identity here,
		// so only the named constants match.
		if (ExitCode.NO_ERROR.equals(code) || ExitCode.AUTOMATIC_SHUTDOWN.equals(code)) {
			level = Level.INFO;
		} else {
			level = Level.SEVERE;
		}
		LOGGER.log(level, "Exit proxy with error code <" + code.getCode() + ">");
		System.exit(code.getCode());
	}

	/**
	 * @return reference to the main application class
	 */
	private MainSodProxy getMainApp() {
		return this.mainApp;
	}

}
