/*
 * Tests of SynchronousProcess against real shell commands: the exit code and captured streams,
 * runEx and an unstartable program both throwing, input and output that must not deadlock, the
 * working directory, and how command lines are rendered. It also checks that ExitCodes holds the
 * sysexits values.
 */
package net.quanobex.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import net.quanobex.misc.posix.ExitCodes;

class SynchronousProcessTest {

	private static final String NL = System.lineSeparator();

	@Test
	void runGivesTheExitCodeAndRunExThrowsOnIt() throws Exception {
		// arg adds a single argument, so the whole script reaches sh -c as one word.
		SynchronousProcess process = new SynchronousProcess("sh", "-c")
				.arg("echo out; echo err >&2; exit 3");

		assertEquals(3, process.run());
		assertEquals("out" + NL, process.getOut());
		assertEquals("err" + NL, process.getErr());
		// Exit code 3 makes runEx throw, and the exception carries the same process object.
		assertSame(process, assertThrows(SynchronousProcess.ProgramExecutionException.class,
				process::runEx).getProcess());
		assertThrows(SynchronousProcess.ProgramExecutionException.class,
				new SynchronousProcess("/no/such/program")::run);
	}

	@Test
	@Timeout(20)
	void endsWhenTheProcessReadsInputOrFillsThePipe() throws Exception {
		// cat only ends once run gives it end of input, and the 100000 lines of seq are more than
		// a pipe holds, so output must be drained while the process runs. The timeout catches a
		// hang.
		SynchronousProcess process = new SynchronousProcess("sh", "-c").arg("cat; seq 100000");

		assertEquals(0, process.run());
		assertTrue(process.getOut().endsWith(NL + "100000" + NL));
	}

	@Test
	void runsInTheGivenDirectory(@TempDir Path dir) throws Exception {
		SynchronousProcess process = new SynchronousProcess("pwd").cwd(dir.toFile());
		process.runEx();

		assertEquals(dir.toFile().getAbsoluteFile(), process.pwd());
		// The printed directory is compared with the real path, while pwd() returns the absolute
		// File as it was given.
		assertEquals(dir.toRealPath() + NL, process.getOut());
	}

	@Test
	void commandLines() {
		SynchronousProcess process = new SynchronousProcess("cmd", "a b", "-q");

		assertEquals("cmd a b -q", process.getCommandLine());
		// Only the argument that contains a space is wrapped in single quotes.
		assertEquals("cmd 'a b' -q", process.getEscapedCommandLine());
		assertTrue(process.toString().contains("Command: cmd" + NL + "  Arguments: [a b, -q]"));
	}

	@Test
	void exitCodesAreTheSysexitsValues() {
		assertEquals(0, ExitCodes.EX_OK);
		assertEquals(64, ExitCodes.EX_USAGE);
		assertEquals(75, ExitCodes.EX_TEMPFAIL);
		assertEquals(78, ExitCodes.EX__MAX);
	}
}
