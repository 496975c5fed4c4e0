/*
 * End-to-end tests that start the packaged jar in a child JVM, run from a fresh temporary working
 * directory, and check its exit codes, printed text and the files it leaves behind. The idorus
 * helper writes the given standard input, closes it, and keeps the merged stdout and stderr in
 * output for the asserts that follow. A temporary preferences root is shared by every test: this
 * JVM and each child both use it, so a value this test stores is read by idorus. Backends are
 * replaced by a shell script that appends its arguments to args.txt, or by a local echo.js plugin.
 */
package net.quanobex.idorus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the packaged idorus.jar as a user would, in a temporary working directory.
 */
class IdorusTest {

	/**
	 * Resolved against the test JVM's working directory when the class loads, so the jar must
	 * already be packaged under target there.
	 */
	private static final Path JAR = Path.of("target", "idorus.jar").toAbsolutePath();

	/**
	 * Static, so it is created once and shared by all tests, while cwd is new for each test.
	 */
	@TempDir
	static Path prefs;

	@TempDir
	Path cwd;

	/**
	 * Per instance, so a test can point it at a copy of the jar without changing the path that
	 * other tests use.
	 */
	private Path jar = JAR;

	private String output;

	@BeforeAll
	static void isolatePreferences() {
		// read before the first use of Preferences; idorus runs with the same root
		System.setProperty("java.util.prefs.userRoot", prefs.toString());
	}

	/**
	 * The -D arguments go before -jar because anything after the jar name reaches the program
	 * instead of the JVM. The other arguments keep their order. For example ("-Dthreads=abc",
	 * "u1", "--directory-prefix=got", "u2") runs java -Djava.util.prefs.userRoot=…
	 * -Djava.awt.headless=true -Dthreads=abc -jar idorus.jar u1 --directory-prefix=got u2.
	 */
	private int idorus(String input, String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.util.prefs.userRoot=" + prefs, "-Djava.awt.headless=true"));
		for (String arg : args) {
			if (arg.startsWith("-D")) {
				command.add(arg);
			}
		}
		command.add("-jar");
		command.add(this.jar.toString());
		for (String arg : args) {
			if (!arg.startsWith("-D")) {
				command.add(arg);
			}
		}

		Process process = new ProcessBuilder(command).directory(this.cwd.toFile())
				.redirectErrorStream(true).start();
		// Closing stdin right after writing gives the child end of input, so a script that reads a
		// line never waits for more.
		try (OutputStream stdin = process.getOutputStream()) {
			stdin.write(input.getBytes(StandardCharsets.UTF_8));
		}
		// Reads everything before waitFor so the child cannot stall on a full output pipe.
		this.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor();
	}

	/** A backend binary that appends its arguments to args.txt. */
	private String recorder() throws IOException {
		// Uses >> so that several runs add lines, and echo "$@" joins the arguments with single
		// spaces.
		Path script = Files.writeString(this.cwd.resolve("recorder.sh"), "#!/bin/sh\necho \"$@\" >> args.txt\n");
		assertTrue(script.toFile().setExecutable(true));
		return script.toString();
	}

	private String recorded() throws IOException {
		return Files.readString(this.cwd.resolve("args.txt")).trim();
	}

	private void localBackend() throws IOException {
		Files.createDirectories(this.cwd.resolve("js"));
		// Declares the plugin name echo. It reads one line of input, prints what it finds for ui
		// and lang, and adds an end hook that prints the execution number. Its binary property is
		// echo.path and its default binary does not exist, so a test must supply one.
		Files.writeString(this.cwd.resolve("js").resolve("echo.js"),
				"plugin.type = \"backend\"; plugin.name = \"echo\"; plugin.apiVersion = 1;\n" +
				"out.println('read ' + input.readLine() + ', ui ' + typeof ui.prompt + ', lang ' + (null != lang));\n" +
				"hooks.addEndHook(function() { err.println('execution ' + plugin.execution() + ' ended'); });\n" +
				"var backend = {\n" +
				" getDefaultOptions: function() { return ['-e']; },\n" +
				" getDefaultBinary: function(os) { return '/no/such/echo'; },\n" +
				" getBinPropertyName: function() { return 'echo.path'; },\n" +
				" getExtraParameters: function(url, log) { return [url]; }\n" +
				"};\n");
	}

	@Test
	void noArguments() throws Exception {
		// 64 is the sysexits usage code.
		assertEquals(64, idorus(""));
		assertTrue(this.output.contains("Idorus v0.0.1"), this.output);
		assertTrue(this.output.contains("No arguments provided!"), this.output);
	}

	@Test
	void downloadsEveryUrlWithWget() throws Exception {
		// Port 0 lets the system pick a free port. The path /missing answers 404 and every other
		// path answers 200 with a body that names the path.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("content of " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals(1, idorus("", base + "/missing"), this.output);
			assertTrue(this.output.contains("Failed download of " + base + "/missing"), this.output);

			// The invalid threads value must fall back to 4, and --directory-prefix placed between
			// the URLs still reaches wget. The asserts run after the server stops because output
			// is kept.
			assertEquals(0, idorus("", "-Dthreads=abc", base + "/a.txt", "--directory-prefix=got", base + "/b.txt"),
					this.output);
		} finally {
			server.stop(0);
		}

		assertTrue(this.output.contains("resetting to default (4)"), this.output);
		assertTrue(this.output.contains("+URL: " + base + "/b.txt"), this.output);
		assertTrue(this.output.contains("All downloads finished\n"), this.output);
		assertEquals("content of /a.txt", Files.readString(this.cwd.resolve("got").resolve("a.txt")));
		assertEquals("content of /b.txt", Files.readString(this.cwd.resolve("got").resolve("b.txt")));
	}

	@Test
	void listsBundledAndLocalBackends() throws Exception {
		localBackend();
		// a path that a URI must escape
		this.jar = Files.copy(JAR, Files.createDirectories(this.cwd.resolve("a b")).resolve("idorus.jar"));

		assertEquals(0, idorus("", "-Dbackend=?"));
		assertTrue(this.output.contains(" * wget\n") && this.output.contains(" * echo\n"), this.output);

		assertEquals(0, idorus("", "-Dbackend=??"));
		// getRawPath keeps the space of "a b" escaped as %20, which is how it appears in the jar
		// URL.
		assertTrue(this.output.contains(" * wget -> jar:file:" + this.jar.toUri().getRawPath() + "!/js/wget.js\n"), this.output);
		assertTrue(this.output.contains(" * echo -> " + this.cwd.toFile().toURI() + "js/echo.js\n"), this.output);
	}

	@Test
	void choosesBackendByNameAndExportsUtilitiesToIt() throws Exception {
		localBackend();

		// The recorded arguments show the default options first, then the extra parameters (the
		// URL), then the remaining command-line arguments.
		assertEquals(0, idorus("hello\n", "-Dbackend=echo", "-Decho.path=" + recorder(), "-x", "ftp://h/1"), this.output);
		assertTrue(this.output.contains("read hello, ui function, lang true"), this.output);
		// The end hook ran once, at the end of the first execution.
		assertTrue(this.output.contains("execution 1 ended"), this.output);
		assertEquals("-e ftp://h/1 -x", recorded());
	}

	@Test
	void unknownBackendFallsBackToTheFirstFound() throws Exception {
		// No backend is named nosuch, so the first one found is used. Here that is wget, since
		// wget.path is the property that takes effect.
		assertEquals(0, idorus("", "-Dbackend=nosuch", "-Dwget.path=" + recorder(), "https://h/1"), this.output);

		assertTrue(recorded().matches("--no-verbose --append-output=\\S+/idorus-\\d+\\.log https://h/1"), recorded());
	}

	@Test
	void binaryComesFromThePreferences() throws Exception {
		// The node sits under the isolated root. It is flushed before the launch so the child
		// reads the value, and it is removed in finally so later tests do not inherit it.
		Preferences preferences = Preferences.userNodeForPackage(Backend.class);
		preferences.put("wget.path", recorder());
		preferences.flush();
		try {
			assertEquals(0, idorus("", "http://h/1"), this.output);
		} finally {
			preferences.remove("wget.path");
			preferences.flush();
		}

		assertTrue(recorded().endsWith(" http://h/1"), recorded());
	}
}
