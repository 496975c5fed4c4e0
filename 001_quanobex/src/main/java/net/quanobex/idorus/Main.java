/*
 * Command-line entry point that downloads every URL argument in parallel through an external
 * downloader chosen by a script plugin. Plugins are scanned from the bundled /js/ resources and a
 * local ./js directory. One backend is picked by the "backend" system property, and its binary
 * path is resolved and checked as executable, prompting the user if needed. Each URL becomes a
 * DownloadCommand on a fixed thread pool, and main blocks on a shared latch until all of them have
 * counted down.
 */
package net.quanobex.idorus;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import net.quanobex.misc.posix.ExitCodes;
import net.quanobex.plugins.BasePluginObject;
import net.quanobex.plugins.PluginEnvironment;
import net.quanobex.plugins.PluginExecutionException;
import net.quanobex.plugins.PluginLocator;
import net.quanobex.plugins.PluginObject;
import net.quanobex.plugins.Sandbox;
import net.quanobex.plugins.utils.GUI;
import net.quanobex.plugins.utils.Hooks;
import net.quanobex.plugins.utils.Input;
import net.quanobex.plugins.utils.LanguageExtensions;
import net.quanobex.plugins.utils.Output;

public class Main {

	public static String VERSION;

	static {
		// Read from the jar manifest's Implementation-Version, so it is null when running from
		// unpackaged classes and the fallback applies.
		if (null != Main.class.getPackage().getImplementationVersion()) {
			VERSION = Main.class.getPackage().getImplementationVersion();
		} else {
			VERSION = "0.0.1";
		}
	}

	public static final Integer DEFAULT_CONNS = 4;

	protected static String binaryName = null;

	private static class TopLevelException extends Exception {
		public TopLevelException(Throwable cause) {
			super(cause);
		}

		public TopLevelException(String msg, Throwable cause) {
			super(msg, cause);
		}

		public TopLevelException(String msg) {
			super(msg);
		}

		public TopLevelException() {
		}
	}

	/**
	 * Builds the script environment with the exported helper objects and searches the bundled /js/
	 * resources, plus ./js when it resolves to a different location.
	 */
	private PluginLocator scanPlugins() {
		URI exports, plugins;
		try {
			exports = getClass().getResource("/js/").toURI();
			plugins = new File("./js").toURI().normalize();
		} catch (URISyntaxException e) {
			assert false;
			throw new IllegalStateException("Unexpected failure to initialise plugins path", e);
		}

		PluginEnvironment env = new PluginEnvironment();
		env.exportObject("err", new Output(System.err));
		env.exportObject("out", new Output(System.out));
		env.exportObject("input", new Input());
		env.exportObject("hooks", new Hooks());
		env.exportObject("lang", new LanguageExtensions());
		env.exportObject("ui", new GUI());
		env.setPluginObject(new PluginObject());

		PluginLocator locator = new PluginLocator(env, exports);
		if (!exports.equals(plugins)) {
			locator.addSearchPath(plugins);
		}

		locator.scan();

		return locator;
	}

	private Backend loadBackend()
			throws TopLevelException
	{
		PluginLocator locator = scanPlugins();

		if (0 == locator.foundPlugins()) {
			throw new TopLevelException("No backend descriptions found!");
		}

		// Tries the backend named by the property, defaulting to "wget", and falls back to
		// whichever backend is found first when no plugin has that name.
		Sandbox sandbox = locator.getFirst("backend", System.getProperty("backend", "wget"), null);
		if (null == sandbox) {
			sandbox = locator.getFirst("backend", null, null);
		}
		if (null == sandbox) {
			throw new IllegalStateException("Internal error: failed to choose a backend");
		}

		try {
			return sandbox.createDelayedImplementation(Backend.class, "backend");
		} catch (PluginExecutionException e) {
			try {
				BasePluginObject plugin = sandbox.getPluginObject();
				// If reading the plugin's name also fails, the outer catch reports it as
				// auto-selected instead.
				throw new TopLevelException("Failed to load plugin " + plugin.name, e);
			} catch (PluginExecutionException e1) {
				throw new TopLevelException("Failed to load auto-selected plugin", e1);
			}
		}
	}

	public static void main(String... args) {
		System.err.println("Idorus v" + VERSION);

		String backendName = System.getProperty("backend", "");
		// backendName is never null here because of the "" default. With no arguments, only a
		// listing request such as "?" lets the program go on.
		if (0 == args.length && (null == backendName || !backendName.startsWith("?"))) {
			System.err.println("No arguments provided!");
			System.exit(ExitCodes.EX_USAGE);
		}

		try {
			Main me = new Main();

			if (backendName.equals("?") || backendName.equals("??")) {
				PluginLocator locator = me.scanPlugins();
				StringBuilder msg = new StringBuilder("Available backends: \n");
				for (Sandbox sbx : locator.getAll("backend", null, null)) {
					// Note: if the backend property is '?' skip details
					msg.append(" * " + sbx.getPluginName());
					// "?" prints names only, while "??" also shows where each backend was loaded
					// from.
					if (!backendName.equals("?")) {
						msg.append(" -> ").append(sbx.loadedFrom());
					}
					msg.append("\n");
				}
				System.err.print(msg.toString());
				System.exit(0);
			}

			Backend backend = me.loadBackend();

			String os = System.getProperty("os.name");
			String propertyName = backend.getBinPropertyName();

			// The binary path comes first from a system property named by the backend, then from
			// the saved user preference, then from the backend's default for this OS.
			binaryName = System.getProperty(propertyName);
			if (null == binaryName) {
				binaryName = Preferences.userNodeForPackage(Backend.class).get(propertyName, backend.getDefaultBinary(os));
			}

			File bin = new File(binaryName);
			boolean pathUpdated = false;
			// Keeps prompting until the path is an existing executable file. A cancelled prompt
			// returns null and exits with EX_TEMPFAIL.
			while (!bin.isFile() || !bin.canExecute()) {
				binaryName = (new GUI()).prompt("Executable not found in the given location (" + binaryName + "), please provide a different path");
				if (null == binaryName) {
					System.err.println("Cancelled");
					System.exit(ExitCodes.EX_TEMPFAIL);
				}
				bin = new File(binaryName);
				pathUpdated = true;
			}

			if (pathUpdated) {
				// Stored only when the user typed a new path, so later runs skip the prompt.
				Preferences.userNodeForPackage(Backend.class).put(propertyName, binaryName);
			}

			int threads = -1;
			try {
				// A non-numeric value such as -Dthreads=abc falls back to 4. A value of 0 or below
				// passes this check, but then newFixedThreadPool throws IllegalArgumentException.
				threads = Integer.parseInt(System.getProperty("threads",
						DEFAULT_CONNS.toString()));
			} catch (NumberFormatException e) {
				System.err.println("Incorrect number of threads provided, resetting to default (" +
						DEFAULT_CONNS + ")");
				threads = DEFAULT_CONNS;
			}

			// Extract the URLs
			Queue<String> urls = new LinkedList<String>();
			List<String> otherArgs = new LinkedList<String>();
			Pattern urlPattern =
					Pattern.compile("^(https?|ftp)://.*$", Pattern.CASE_INSENSITIVE);
			for (String arg : args) {
				if (urlPattern.matcher(arg).matches()) {
					System.err.println("+URL: " + arg);
					urls.add(arg);
				} else {
					otherArgs.add(arg);
				}
			}

			// With no URL arguments the count is 0, so await returns at once and nothing is run.
			CountDownLatch downloaded =
					new CountDownLatch(urls.size());
			Executor threadPool =
					Executors.newFixedThreadPool(threads);

			// Enqueue the download tasks
			for (String url : urls) {
				threadPool.execute(new DownloadCommand(binaryName, url, downloaded, backend, otherArgs));
			}

			try {
				downloaded.await();
			} catch (InterruptedException e) {
				throw new TopLevelException("Main thread interrupted: " + e.getMessage(), e);
			}

		} catch (TopLevelException e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}

		System.err.println("All downloads finished");
		// The pool is never shut down and its threads are non-daemon, so the JVM ends only through
		// this exit, which is 1 if any download failed.
		System.exit(DownloadCommand.failed ? 1 : 0);
	}
}
