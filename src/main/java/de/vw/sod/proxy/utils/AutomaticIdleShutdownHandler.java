package de.vw.sod.proxy.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Shuts down the proxy if no client activity occurs for a specified period.
 * Use {@link #start(int, Runnable)} to start this service and {@link #proxyActivityOccurred()} to let the
 * handler know client activity has occurred.
 */
public final class AutomaticIdleShutdownHandler {

    private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);
    private static final AutomaticIdleShutdownHandler INSTANCE = new AutomaticIdleShutdownHandler();
    /**
     * A single-thread scheduler runs the shutdown task; its thread is not a daemon thread.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> currentScheduledTask;
    private Runnable proxyTerminatingRunnable;
    private int maxIdleTime;
    
    private AutomaticIdleShutdownHandler() {
	// singleton
    }
    
    public static AutomaticIdleShutdownHandler getInstance() {
	return INSTANCE;
    }
    
    /**
     * Starts the automatic idle shutdown handler.
     * If maxIdleTime is >0, the handler is started. Otherwise, the proxy will not be shutdown due to inactivity.
     * @param maxIdleTime
     * @param proxyTerminatingRunnable
     */
    public void start(int maxIdleTime, Runnable proxyTerminatingRunnable) {
	this.maxIdleTime = maxIdleTime;
	this.proxyTerminatingRunnable = proxyTerminatingRunnable;
	
	// A maxIdleTime of zero or below disables the idle shutdown; proxyActivityOccurred then does
	// nothing.
	if(this.maxIdleTime > 0) {
	    proxyActivityOccurred();
	}
    }
    
    /**
     * Restarts the idle countdown: the pending task is cancelled without interruption and a new
     * one is scheduled maxIdleTime seconds ahead.
     */
    public void proxyActivityOccurred() {
	if(maxIdleTime > 0) {
	    // cancel current task if running
	    if(currentScheduledTask != null && !currentScheduledTask.isCancelled()) {
		currentScheduledTask.cancel(false);
	    }
	    CloseProxyTask task = new CloseProxyTask();
	    currentScheduledTask = executor.schedule(task, maxIdleTime, TimeUnit.SECONDS);
	}
    }
    
    private class CloseProxyTask implements Runnable {

	@Override
	public void run() {
	    // Renames the scheduler's worker thread, so the name stays for later tasks.
	    Thread.currentThread().setName("AutomaticIdleShutdown");
	    LOGGER.info("Proxy has been idle for "+maxIdleTime+" seconds and will be closed.");
	    proxyTerminatingRunnable.run();
	}
	
    }
}
