/*
 * Runs one download as a blocking external process. The command line is built in order: the
 * binary, then the backend's default options, then the backend's extra parameters for this URL and
 * a per-thread log path, then the shared non-URL arguments. A non-zero exit or a launch failure
 * sets the static failed flag. The latch is counted down either way, so the thread waiting on it
 * in main always gets released.
 */
package net.quanobex.idorus;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

import net.quanobex.misc.SynchronousProcess;

class DownloadCommand implements Runnable {
	private final String url;
	private final CountDownLatch latch;
	private final Collection<String> cliArgs;
	private final Backend backend;
	private final String binaryName;
	/** Set once any download fails, for the exit status. */
	static volatile boolean failed = false;

	DownloadCommand(String binaryName,
	                String url,
	                CountDownLatch latch,
	                Backend backend,
	                Collection<String> cliArgs)
	{
		if (null == binaryName || null == url ||
				null == latch || null == backend ||
				null == cliArgs)
		{
			throw new IllegalArgumentException("Bad implementation: " +
					"All arguments must be non-null");
		}

		this.url = url;
		this.latch = latch;
		this.cliArgs = cliArgs;
		this.backend = backend;
		this.binaryName = binaryName;
	}

	@Override
	public void run() {
		assert null != this.binaryName;
		assert null != this.cliArgs;

		// Named from the pool thread's id. A fixed pool reuses its threads, so downloads that run
		// one after another on the same thread get the same name, e.g. idorus-12.log.
		File logFile = new File("idorus-" + Thread.currentThread().getId() + ".log");

		log("Thread for " + this.url + " started, output redirected to " + logFile.getName() + "\n");

		SynchronousProcess wget = new SynchronousProcess(this.binaryName);

		String[] backendArgs = this.backend.getDefaultOptions();
		for (String arg : backendArgs) {
			wget.arg(arg);
		}

		// The backend decides how the URL and the log path appear on the command line.
		String[] extraArgs = this.backend.getExtraParameters(this.url, logFile.getAbsolutePath());
		for (String arg : extraArgs) {
			wget.arg(arg);
		}
		
		for (String arg : cliArgs) {
			wget.arg(arg);
		}

		try {
			wget.runEx();
		} catch (SynchronousProcess.ProgramExecutionException e) {
			// Set before the countDown below, so main, which reads it only after await returns,
			// sees the failure when it picks the exit status.
			failed = true;
			System.err.println("Failed download of " + url + ": " + e.getMessage());
		}

		synchronized (this.latch) {
			this.latch.countDown();
		}

		log("Thread for " + this.url + " finished\n");
		
		// Remove the log file once the JVM exits
		if (logFile.isFile()) {
			logFile.deleteOnExit();
		}
	}

	private static void log(String s) {
		System.err.println("[I] " + s);
	}
}
