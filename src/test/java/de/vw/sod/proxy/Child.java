package de.vw.sod.proxy;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The proxy's main class, or the stand-in backend, run in a child JVM as its users run it: its
 * stdout lines are queued, its stderr is collected and its stdin takes IPC commands.
 */
final class Child implements AutoCloseable {

	/**
	 * java of the JVM that runs the tests
	 */
	private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

	/**
	 * own log folder of a proxy, null for the stand-in
	 */
	final Path logDir;
	private final Process process;
	private final BlockingQueue<String> out = new LinkedBlockingQueue<>();
	private final StringBuffer err = new StringBuffer();

	private Child(Path logDir, Map<String, String> env, List<String> command) throws IOException {
		this.logDir = logDir;
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment().putAll(env);
		this.process = builder.start();
		pump(this.process.getInputStream(), this.out::add);
		pump(this.process.getErrorStream(), line -> this.err.append(line).append('\n'));
	}

	/**
	 * Starts the proxy from target/classes with its own -logDir in a temporary folder, followed by
	 * the given arguments.
	 */
	static Child proxy(Map<String, String> env, String... args) throws IOException {
		Path logDir = Files.createTempDirectory("proxy-log");
		List<String> command = new ArrayList<>(List.of(JAVA, "-cp", "target/classes", MainSodProxy.class.getName(), "-logDir", logDir.toString()));
		command.addAll(List.of(args));
		return new Child(logDir, env, command);
	}

	/**
	 * Starts stubs/BackendStub.java and waits until it listens.
	 */
	static Child backend(String scheme, int port, Path dir, String token) throws Exception {
		Child child = new Child(null, Map.of(), List.of(JAVA, "stubs/BackendStub.java", scheme, String.valueOf(port), dir.toString(), token));
		assertTrue(child.nextLine().startsWith("BackendStub listening"));
		return child;
	}

	/**
	 * @return a port on which nothing listens at the moment
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * @return the next line on stdout, waiting up to 30 seconds
	 */
	String nextLine() throws InterruptedException {
		String line = this.out.poll(30, TimeUnit.SECONDS);
		assertNotNull(line, "no line on stdout; stderr: " + this.err);
		return line;
	}

	/**
	 * Writes one line to stdin.
	 */
	void send(String command) throws IOException {
		this.process.getOutputStream().write((command + "\n").getBytes());
		this.process.getOutputStream().flush();
	}

	/**
	 * @return what was written to stderr so far
	 */
	String err() {
		return this.err.toString();
	}

	/**
	 * @return the exit code, waiting up to 30 seconds for the end
	 */
	int exitCode() throws InterruptedException {
		assertTrue(this.process.waitFor(30, TimeUnit.SECONDS), "still running; stderr: " + this.err);
		return this.process.exitValue();
	}

	@Override
	public void close() {
		this.process.destroyForcibly();
	}

	private static void pump(InputStream stream, Consumer<String> sink) {
		Thread thread = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
				reader.lines().forEach(sink);
			} catch (IOException e) {
				// the child has ended
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
