/*
 * Keeps one root shell process open across many commands. create starts su (by default "su -c
 * sh"), and initSession wraps the process's three pipes in ISO-8859-1 readers and writers, then
 * checks the shell with "echo 1". Each exec writes a command to stdin and, when output is
 * processed, appends an echo of the exit status placed between two copies of an end marker.
 * execCommandInternal then reads stdout up to that marker line, parses the status and drains
 * stderr without blocking. A command sent without output processing sets hasUnprocessedCommands,
 * which makes close skip its final "exit".
 */
package tiny.lib.misc.su;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.utils.StrUtils;
import tiny.lib.misc.utils.refs.ref;

public class RootSession {
	/**
	 * Prefix of a stdout line whose remainder is a decimal byte count; the raw chars that follow
	 * are collected as binary data, but only when a ref holder is passed.
	 */
	private static final String DATA_SIGNATURE = "BIN DATA:";
	/**
	 * Echoed on both sides of the exit status; a stdout line is parsed as the status line only
	 * when it ends with this marker.
	 */
	private static final String END_SIGNATURE = "AC0UmBcQL1Jp5SXT1lAmT42K7Dxu9yxs3C75mHa0AcZ0h0sicBAIyOFP";
	/**
	 * ISO-8859-1 maps each byte to the char with the same value and back, so raw bytes read
	 * through the char readers keep their values when cast to byte.
	 */
	private static final Charset ISO_8859_1     = Charset.forName("ISO-8859-1");

	/**
	 * Shared by every session; when true, the per-command and per-line logs are skipped, while
	 * error logs for writes, status parsing, I/O failures and closing still run.
	 */
	private static boolean disableLogging = false;

	public static void setDisableLogging(boolean disableLogging) {
		RootSession.disableLogging = disableLogging;
	}

	private boolean isRootNotAllowed = false;
	private boolean isRootNotExist = false;
	private boolean processOutput = true;

	/**
	 * True after a command was sent with processOutput false and its output left unread; reset by
	 * the next processed command.
	 */
	private boolean hasUnprocessedCommands;

	private @Nullable Process shell;
	/**
	 * Set to a non-null value once a command finds the shell has ended; isOpen then returns false
	 * for good.
	 */
	private @Nullable Integer shellExitValue;
	private @Nullable OutputStreamWriter stdInStreamWriter;
	private @Nullable BufferedWriter stdInBufferedWriter;
	private @Nullable InputStreamReader stdOutStreamReader;
	private @Nullable BufferedReader stdOutBufferedReader;
	private @Nullable InputStreamReader stdErrStreamReader;
	private @Nullable BufferedReader stdErrBufferedReader;

	// used in readLineNoBlock()
	private int readLineNoBlockLastChar = -1;

	/**
	 * Both are null before initSession and after closeResources.
	 */
	public @Nullable BufferedReader getStdOutReader()  { return stdOutBufferedReader; }
	public @Nullable BufferedReader getStdErrReader()  { return stdErrBufferedReader; }

	private RootSession() {
		this(true);
	}

	/**
	 * This value is used by exec and close; false makes them return right after writing the
	 * command.
	 */
	private RootSession(boolean processOutput) {
		this.processOutput = processOutput;
	}

	/**
	 * Takes only the lines readLineNoBlock can return without blocking, so it can run while stdout
	 * is still pending; empty lines are dropped only while stdErr is still empty, so blank lines
	 * between messages are kept.
	 */
	private void drainStdErr(@NotNull RootShell.ProcessOutput ret) throws IOException {
		String line;
		while ((line = readLineNoBlock(stdErrBufferedReader)) != null) {
			if (ret.stdErr.size() == 0 && line.length() == 0) // strip leading empty lines
				continue;
			if (!disableLogging)
				L.e("[RootSession.execCommandInternal][stderr]: %s", line);
			ret.stdErr.add(line);
		}
	}

	private boolean isCrLf(int charCode) {
		return charCode == '\r' || charCode == '\n';
	}

	/**
	 * Builds a line only from chars the reader reports as ready, so it never blocks, and returns
	 * null only when nothing at all was read; a line cut off by missing data comes back partial.
	 * One char of lookahead is carried between calls in readLineNoBlockLastChar.
	 */
	private @Nullable String readLineNoBlock(@NotNull BufferedReader reader) throws IOException {
		final StringBuilder sb = new StringBuilder();
		int prevC = -1;
		boolean anyReads = false;

		// A char held back by the previous call starts this line; a held CR or LF means an empty
		// line and is not appended.
		if (readLineNoBlockLastChar >= 0) {
			prevC = readLineNoBlockLastChar;
			anyReads = true;
			if (!isCrLf(prevC))
				sb.append((char) readLineNoBlockLastChar);
			readLineNoBlockLastChar = -1;
		}

		// do not use readLine() without ready() check !!!!!!!!!!!!!
		while (reader.ready()) {
			final int c = reader.read();
			if (c < 0)
				break;

			anyReads = true;

			// A first CR or LF is only remembered, and the next char decides the outcome: the
			// other of CR/LF ends a CRLF or LFCR pair, the same one again is held back as an empty
			// line, and any other char is held back as the next line's start. For "ab\n\ncd",
			// calls return "ab", then "", then "cd".
			if (isCrLf(c)) {
				if (!isCrLf(prevC)) {
					prevC = c;
					continue;
				}

				if (prevC == c) {
					readLineNoBlockLastChar = c;
				}

				break;
			} else {
				if (!isCrLf(prevC)) {
					sb.append((char) c);
					prevC = c;
					continue;
				}

				readLineNoBlockLastChar = c;
				break;
			}
		}

		return anyReads ? sb.toString() : null;
	}

	private @NotNull RootShell.ProcessOutput execCommandInternal(@NotNull String command, @Nullable ref<byte[]> binaryData) {
		return execCommandInternal(command, binaryData, processOutput);
	}

	/**
	 * With processOutput false it returns right after writing, leaving exit code -1 and all output
	 * in the pipes. Otherwise it reads up to the marker line and then checks whether the shell
	 * process has ended.
	 */
	private @NotNull RootShell.ProcessOutput execCommandInternal(@NotNull String command, @Nullable ref<byte[]> binaryData, boolean processOutput) {
		RootShell.ProcessOutput ret = new RootShell.ProcessOutput(command);

		try {
		    // write command
			boolean grabResult = true;
			try {
				if (!disableLogging)
					L.e("[RootSession.execCommandInternal] exec '%s'", command);
				ret.process = shell;

				stdInBufferedWriter.write(command);

				if (!processOutput) {
					stdInBufferedWriter.write("\n");
					stdInBufferedWriter.flush();

					hasUnprocessedCommands = true;
					return ret;
				} else {
					hasUnprocessedCommands = false;
				}

				// The shell expands $? to the command's status. For example, "echo hi" is followed
				// by its own line holding marker, "0", marker. A command whose output has no
				// trailing newline puts its last output in front of the marker on that same line.
				stdInBufferedWriter.write("; echo " + END_SIGNATURE + "$?" + END_SIGNATURE);
				stdInBufferedWriter.write("\n");
				stdInBufferedWriter.flush();
			} catch (IOException ioe) {
				L.e("[RootSession.execCommandInternal] write error", ioe);
				grabResult = false;
			}

			// read result
			if (grabResult) {
				//noinspection InfiniteLoopStatement
				while (true) {
					// check for stdout lines
					while (true) {
						// This blocks until a full line or end of stream arrives, so the loop ends
						// only at the marker line or when the shell closes stdout.
						// Stderr is drained while stdout has nothing ready, so a full stderr pipe
						// cannot stall the command.
						while (!stdOutBufferedReader.ready() && isOpen()) {
							drainStdErr(ret);
							try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
						}
						String line = stdOutBufferedReader.readLine();
						if (line == null)
							break;

						boolean breakAfterStep = false;
						// Trace for the line marker+"127"+marker: the trailing marker is cut, the
						// scan back over digits and '-' isolates "127" as the exit code, the
						// remaining marker is cut, and the empty rest stops the loop without
						// adding a stdout line.
						if (line.endsWith(END_SIGNATURE)) {
							String origLine = line;
							line = line.substring(0, line.length() - END_SIGNATURE.length()); // remove signature
							int pos = line.length() - 1;
							while (pos >= 0 && (Character.isDigit(line.charAt(pos)) || line.charAt(pos) == '-'))
								pos--;
							pos++;
							String retValueString = line.substring(pos);
							line = line.substring(0, pos); // remove retValue
							try {
								ret.exitCode = Integer.parseInt(retValueString);
							} catch (NumberFormatException e) {
								L.e("[RootSession.execCommandInternal] retCode error", e);
								// A status left at -1 later marks the result notAllowed.
								ret.exitCode = -1;
							}
							// The parsed status is kept, but the loop stops here and the line is
							// not added to stdOut.
							if (!line.endsWith(END_SIGNATURE)) {
								L.e("[RootSession.execCommandInternal] signature begin not found, '%s'", origLine);
								break;
							}
							line = line.substring(0, line.length() - END_SIGNATURE.length()); // now the line contained only produced output
							if (StrUtils.isNullOrEmpty(line)) // no output before the return code
								break;

							// found required return code, proceed
							breakAfterStep = true;
						} else if (binaryData != null && line.startsWith(DATA_SIGNATURE)) {
							// A count of zero or less reads nothing. Otherwise exactly that many
							// chars are read straight after the header line and each is cast to a
							// byte, while the header line itself still goes into stdOut.
							String countString = line.substring(DATA_SIGNATURE.length());
							int length = StrUtils.toInt(countString, 0);
							if (length > 0) {
								byte[] data = new byte[length];
								for (int i = 0; i < data.length; i++)
									data[i] = (byte) stdOutBufferedReader.read();
								// If a command prints a second header, its array replaces the
								// first.
								binaryData.s(data);
							}
						}

						if (!disableLogging)
							L.i("[RootSession.execCommandInternal][stdout]: %s", line);
						ret.stdOut.add(line);

						// Thread.interrupted() also clears the flag; unread output, including the
						// marker line, stays in the pipe.
						if (Thread.interrupted()) { // We've been interrupted: no more messages need to be read.
							L.e("[RootSession.execCommandInternal]: we got interrupted.");
							ret.isInterrupted = true;
							return ret;
						}

						if (breakAfterStep)
							break;
					}

					// check for stderr lines
					// Remaining stderr is read after stdout is done, and only what ready() reports.
					// Lines that have not arrived yet stay in the pipe for the next command's read.
					drainStdErr(ret);

					// The outer loop makes a single pass.
					break;
				}
			}

			if (!disableLogging)
				L.e("[RootSession.execCommandInternal]: returned value: %d", ret.exitCode);

			// check shell exit code
			Integer shellExitValue = null;
			try {
				// waitFor() called if grabResult == false guarantees that shellExitValue will be non-null if shell process was killed
				if (!grabResult) {
					// wait for process termination
					try {
						shell.waitFor();
					} catch (InterruptedException ignore) {}
				}
				// exitValue() throws IllegalThreadStateException while the shell still runs, which
				// leaves shellExitValue null in the normal case.
				shellExitValue = shell.exitValue();
			} catch (IllegalThreadStateException ignore) {}

			// When the shell is still running and a status was parsed, nothing changes. Otherwise
			// the exit value is stored, and the result is marked notAllowed if the shell exited
			// with a non-zero value or no status was parsed.
			if (shellExitValue != null || ret.exitCode == -1) {
				this.shellExitValue = shellExitValue;
				if (!disableLogging)
					L.e("[RootSession.execCommandInternal] shell exit = %s", shellExitValue);
				if ((shellExitValue != null && shellExitValue != 0) || ret.exitCode == -1)
					ret.notAllowed = true;
			}
		} catch (IOException e) {
			L.e("[RootSession.execCommandInternal]: IOException", e);
			ret.notAllowed = true;
		}

		return ret;
	}

	/**
	 * Must run before any exec. The "echo 1" check always processes output, even for a session
	 * created without it, and a failed check marks isRootNotAllowed and releases the process and
	 * streams.
	 */
	private void initSession(Process shellProcess) {
		this.shell = shellProcess;

		stdInStreamWriter = new OutputStreamWriter(shell.getOutputStream(), ISO_8859_1);
		stdInBufferedWriter = new BufferedWriter(stdInStreamWriter, 1024);
		stdOutStreamReader = new InputStreamReader(shell.getInputStream(), ISO_8859_1);
		stdOutBufferedReader = new BufferedReader(stdOutStreamReader, 1024);
		stdErrStreamReader = new InputStreamReader(shell.getErrorStream(), ISO_8859_1);
		stdErrBufferedReader = new BufferedReader(stdErrStreamReader, 1024);

		// check root by executing echo
		RootShell.ProcessOutput out = execCommandInternal("echo 1", null, true);
		if (this.shellExitValue != null || out.notAllowed) {
			isRootNotAllowed = true;
			closeResources();
		}
	}

	/**
	 * The process is destroyed first. An IOException skips the remaining closes, but the finally
	 * block nulls every field either way, so isOpen returns false afterwards.
	 */
	private void closeResources() {
		try {
			if (shell != null)
				shell.destroy();
			if (stdInBufferedWriter != null)
				stdInBufferedWriter.close();
			if (stdInStreamWriter != null)
				stdInStreamWriter.close();
			if (stdOutBufferedReader != null)
				stdOutBufferedReader.close();
			if (stdOutStreamReader != null)
				stdOutStreamReader.close();
			if (stdErrBufferedReader != null)
				stdErrBufferedReader.close();
			if (stdErrStreamReader != null)
				stdErrStreamReader.close();
		} catch (IOException e) {
			L.e("[RootSession.closeResources]", e);
		} finally {
			shell = null;
			stdInBufferedWriter = null;
			stdInStreamWriter = null;
			stdOutBufferedReader = null;
			stdOutStreamReader = null;
			stdErrBufferedReader = null;
			stdErrStreamReader = null;
		}
	}

	public static @NotNull RootSession create() {
		return create(true, "su", "-c", "sh");
	}

	/**
	 * The command array is binary followed by args, so ("su", "-c", "sh") becomes [su, -c, sh].
	 * The returned session is never null: a failed start shows up as isRootNotExist, and a failed
	 * check as isRootNotAllowed.
	 */
	public static @NotNull RootSession create(boolean output, String binary, String... args) {
		RootSession session = new RootSession(output);

		final String[] argsMerged = new String[args.length + 1];
		System.arraycopy(args, 0, argsMerged, 1, args.length);
		argsMerged[0] = binary;

		Process shellProcess;
		try {
			if (!disableLogging)
				L.e("[RootSession.create]");
			shellProcess = Runtime.getRuntime().exec(argsMerged);
		} catch (IOException ie) {
			if (!disableLogging)
				L.e("[RootSession.create]: failed getting runtime", ie);
			session.isRootNotExist = true;
			return session;
		}

		if (shellProcess != null) {
			session.initSession(shellProcess);
		} else {
			if (!disableLogging)
				L.e("[RootSession.create]: error! we don't have root.");
			session.isRootNotExist = true;
		}

		return session;
	}

	public static class BinaryProcessOutput extends RootShell.ProcessOutput {
		public final @Nullable byte[] binaryData;

		public BinaryProcessOutput(@NotNull RootShell.ProcessOutput processOutput, @Nullable byte[] binaryData) {
			super(processOutput);
			this.binaryData = binaryData;
		}
	}

	/**
	 * Sends the command without waiting, so the result has exit code -1 and no output. A closed
	 * session or an empty command instead gets a result built from the session flags, with exit
	 * code 127 for an empty command.
	 */
	public @NotNull RootShell.ProcessOutput execNoProcess(@NotNull String command) {
		final RootShell.ProcessOutput output;
		if (!isOpen() || StrUtils.isNullOrEmpty(command)) {
			output = new RootShell.ProcessOutput(command);
			output.notAllowed = isRootNotAllowed;
			output.noRoot = isRootNotExist;
			if (StrUtils.isNullOrEmpty(command))
				output.exitCode = 127;
		} else {
			output = execCommandInternal(command, null, false);
		}
		return output;
	}

	/**
	 * Same guard as execNoProcess. Otherwise the session's processOutput setting decides whether
	 * output is read.
	 */
	public @NotNull RootShell.ProcessOutput exec(@NotNull String command) {
		final RootShell.ProcessOutput output;
		if (!isOpen() || StrUtils.isNullOrEmpty(command)) {
			output = new RootShell.ProcessOutput(command);
			output.notAllowed = isRootNotAllowed;
			output.noRoot = isRootNotExist;
			if (StrUtils.isNullOrEmpty(command))
				output.exitCode = 127;
		} else {
			output = execCommandInternal(command, null);
		}
		return output;
	}

	/**
	 * Only this path passes a holder, so "BIN DATA:" lines are decoded only here; in other paths
	 * they are plain stdout lines.
	 */
	public @NotNull BinaryProcessOutput execWithBinaryData(@NotNull String command) {
		final BinaryProcessOutput output;
		if (!isOpen() || StrUtils.isNullOrEmpty(command)) {
			RootShell.ProcessOutput out = new RootShell.ProcessOutput(command);
			out.notAllowed = isRootNotAllowed;
			out.noRoot = isRootNotExist;
			if (StrUtils.isNullOrEmpty(command))
				out.exitCode = 127;
			output = new BinaryProcessOutput(out, null);
		} else {
			final ref<byte[]> binaryData = new ref<>(null);
			final RootShell.ProcessOutput result = execCommandInternal(command, binaryData);
			output = new BinaryProcessOutput(result, binaryData.g());
		}
		return output;
	}

	/**
	 * Sends "exit" only when no command was left unprocessed and the shell is alive. Any Throwable
	 * from it is held until closeResources has run, then rethrown wrapped in a RuntimeException.
	 */
	public void close() {
		Throwable error = null;
		try {
			if (!hasUnprocessedCommands && isOpen())
				execCommandInternal("exit", null);
		} catch (Throwable e) {
			error = e;
		}

		closeResources();

		if (error != null) {
			throw new RuntimeException(error);
		}
	}

	public boolean isRootNotAllowed() {
		return isRootNotAllowed;
	}

	public boolean isRootNotExist() {
		return isRootNotExist;
	}

	/**
	 * Checks the flags first, then calls exitValue(), which throws while the process runs, so
	 * reaching ret = false means the process has ended. This state is not stored.
	 */
	public boolean isOpen() {
		boolean ret = !isRootNotAllowed && !isRootNotExist && shell != null && shellExitValue == null;
		if (ret) {
			try {
				shell.exitValue();
				ret = false;
			} catch (IllegalThreadStateException ignore) {
			}
		}
		return ret;
	}
}
