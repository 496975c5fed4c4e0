package net.quanobex.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An object oriented wrapper around <code>Process</code> API.
 *
 * It's meant to provide a nicer API for writing synchronous shell scripts
 * that simply shell out to a series of external programs.
 *
 * <p>
 * Conversely, in a case where you need to run an asynchronous script,
 * You're probably managing enough state that it'd be best to write it as
 * a full blown stand-alone Java class.
 * </p>
 *
 * <p>
 * Example:
 * </p>
 * <code>
 * SynchronousProcess process = new SynchronousProcess("/bin/ls");
 * process.arg("-lh");
 * process.run();
 * System.err.println("Process: "+ process);
 * System.err.println("---");
 * System.err.println(process.getOut());
 * System.err.println("---");
 * </code>
 */
public final class SynchronousProcess {
	
    /**
     * Non-static inner class, so each exception is tied to the SynchronousProcess that created it
     * and is returned by getProcess().
     */
    public final class ProgramExecutionException extends Exception {
    	private static final String MESSAGE =
    			"Program exited with a non-zero exit code.";

    	public ProgramExecutionException(String msg, Throwable cause) {
    		super(msg, cause);
    	}

    	public ProgramExecutionException(String msg) {
    		super(msg);
    	}
    	
    	public ProgramExecutionException() {
    		super(ProgramExecutionException.MESSAGE);
    	}

		public SynchronousProcess getProcess() {
			return SynchronousProcess.this;
		}
    }
	
	/**
	 * Element 0 is the command and the rest are its arguments. The list is passed to
	 * ProcessBuilder as is.
	 */
	private final List<String> args;
	/**
	 * Resolved once when the object is created, so it defaults to the JVM working directory at
	 * that moment.
	 */
	private File cwd = (new File(".")).getAbsoluteFile();
	private final StringBuilder stdErr, stdOut;
	
	private static final String NL = System.getProperty("line.separator");

	/**
	 * Constructor.
	 * 
	 * @param command Name of the command.
	 * @param arguments Arguments passed to the command.
	 */
	public SynchronousProcess(String command, Collection<String> arguments) {
		if (null == command) {
			throw new IllegalArgumentException("Command name can't be null.");
		}
		if (null == arguments) {
			throw new IllegalArgumentException("Can't create a SyncronousProcess "+
					"from a null collection of arguments.");
		}
		stdErr = new StringBuilder();
		stdOut = new StringBuilder();
		// Copies the caller's collection, so later changes to it do not affect this process. The
		// extra slot holds the command.
		this.args = new ArrayList<String>(arguments.size() + 1);
		this.args.add(command);
		this.args.addAll(arguments);
	}
	
	/**
	 * Constructor: Initalise with the command being executed.
	 * 
	 * @param command Name of the command.
	 */
	public SynchronousProcess(String command) {
		this(command, new LinkedList<String>());
	}
	
	
	/**
	 * Constructor: Initalise with the command being executed and
	 * the arguments.
	 * 
	 * @param command Name of the command.
	 * @param arguments Arguments pass into this command.
	 */
	public SynchronousProcess(String command, String... arguments) {
		this(command, Arrays.asList(arguments));
	}
	
	/**
	 * Extracts the command name that was used to initalise this process object.
	 * 
	 * @return Name of the initialising command.
	 */
	public String getCommand() {
		return this.args.get(0);
	}
	
	/**
	 * Returns the arguments passed to this process.
	 * @return List of the arguments passed to the command.
	 */
	public Iterable<String> getArgs() {
		// Returns a copy, so callers cannot alter the argument list through it.
		return new LinkedList<String>(this.getArgs_());
	}
	
	private List<String> getArgs_() {
		// Live view of args without the command, used for building command lines without copying.
		return this.args.subList(1, this.args.size());
	}

	/**
	 * Attempts to reconstruct the command line used to initialise this process.
	 *
	 * The correctess of the command line is not guaranteed.
	 * This method <strong>should only be used in logging, or debugging
	 * stack traces</strong>.
	 *
	 * Note that it may produce incorrect results,
	 * <i>so it can't be used for sanity checks!</i>
	 * 
	 * @return Best recollection of the arguments passed to the constructor.
	 */
	public String getCommandLine() {
		if (this.args.size() == 0) {
			return this.getCommand();
		}
		
		StringBuilder cmd = new StringBuilder(this.getCommand());
		for (String arg : this.getArgs_()) {
			cmd.append(" "+ arg);
		}
		return cmd.toString();
	}

	/**
	 * Attempts to reconstruct the command line used to initialise this process.
	 *
	 * The correctess of this command line is not guaranteed.
	 * This method <strong>should only be used in logging and debugging</strong>.
	 *
	 * Note that it may produce incorrect results,
	 * <i>so it can't be used for sanity checks!</i>
	 *
	 * @return Best recollection of the arguments passed to the constructor.
	 */
	public String getEscapedCommandLine() {
		if (this.args.size() == 0) {
			return this.getCommand();
		}
		
		StringBuilder cmd = new StringBuilder(this.getCommand());
		// Arguments containing a backslash, a parenthesis, a double quote or whitespace are
		// wrapped in single quotes. For example, [a b, -q] gives cmd 'a b' -q.
		Pattern re = Pattern.compile("[\\\\(\\)\\\"\\s]");
		
		for (String arg : this.getArgs_()) {
			if (re.matcher(arg).find()) {
				cmd.append(" '" + arg + "'");
			} else {
				cmd.append(" "+ arg);
			}
		}
		return cmd.toString();
	}
	
	/**
	 * @return Text written to standard error.
	 */
	public String getErr() {
		return this.stdErr.toString();
	}
	
	/**
	 * @return Text written to the standard output.
	 */
	public String getOut() {
		return this.stdOut.toString();
	}
	
	/**
	 * Allows to append an argument to the argument list.
	 * @param arg Argument to append.
	 * @return Self-reference, for use in method chaining.
	 */
	public SynchronousProcess arg(String arg) {
		// Appended after all constructor arguments. The argument is used in the order added when
		// run() starts.
		this.args.add(arg);
		return this;
	}

	/**
	 * Overrides the process working directory
	 * (probably useful for commands like configure, make, etc)
	 * @param path new working directory path.
	 * @return Self reference, for use in method chaining.
	 */
	public SynchronousProcess cwd(File path) {
		// A relative path is resolved against the JVM working directory when this is called, not
		// when run() is called.
		this.cwd = path.getAbsoluteFile();
		return this;
	}

	/**
	 * Extract the process' current working directory
	 * @return Absolute path of the working directory.
	 */
	public File pwd() {
		return this.cwd.getAbsoluteFile();
	}
	
	/**
	 * Runs the process, throwing an exception
	 * if the process returns a non-zero error code.
	 * 
	 * @throws SynchronousProcess.ProgramExecutionException
	 *       When exitCode is non-zero.
	 */
	public void runEx()
		throws SynchronousProcess.ProgramExecutionException
	{
		// Any non-zero exit code becomes an exception carrying the default MESSAGE.
		if (0 != this.run()) {
			throw new SynchronousProcess.ProgramExecutionException();
		}
	}
	
	/**
	 * Runs the process.
	 * @return Process' exit code.
	 * @throws SynchronousProcess.ProgramExecutionException
	 * 		When there was an error invoking the process,
	 * 		or in reading from its streams.
	 */
	public int run()
		throws SynchronousProcess.ProgramExecutionException
	{
		// Returns the exit code and does not throw on a non-zero exit. Output is appended to
		// stdOut and stdErr, so repeated runs accumulate text.
		assert this.args != null;
		assert this.cwd != null;
		assert this.stdErr != null;
		assert this.stdOut != null;

		ProcessBuilder builder = new ProcessBuilder(this.args);
		builder.directory(this.cwd);
		// Keeps stderr separate so getErr() and getOut() return distinct text.
		builder.redirectErrorStream(false);
		Process process = null;
		
		try {
			process = builder.start();
			assert process != null;
			process.getOutputStream().close();
			BufferedReader stdOut_ =
					new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			while (null != (line = stdOut_.readLine())) {
				// Every line, including the last, ends with the platform line separator, whatever
				// the process wrote.
				this.stdOut.append(line +NL);
			}
			
			BufferedReader stdErr_ =
					new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while (null != (line = stdErr_.readLine())) {
				this.stdErr.append(line +NL);
			}
			stdOut_.close();
			stdErr_.close();
			// Waits only once the output is read, so a process that fills a pipe can still end.
			process.waitFor();
		} catch (IOException e) {
			// Start failures, such as a missing binary, and read errors are wrapped with the
			// original as the cause.
			throw new ProgramExecutionException(e.getMessage(), e);
		} catch (InterruptedException e) {
			// Interruption while waiting is reported the same way, so callers see only
			// ProgramExecutionException.
			throw new ProgramExecutionException(e.getMessage(), e);
		}

		assert process != null;
		return process.exitValue();
	}
	
	@Override
	public String toString() {
		return "Process (" + NL + 
				"  Command: "+ this.getCommand() + NL +
				"  Arguments: " + this.args.subList(1, this.args.size()).toString() + NL +
				"  Working directory: '" + this.cwd.getAbsolutePath() + "'"+ NL +
				")";
	}
}
