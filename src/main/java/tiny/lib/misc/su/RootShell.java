/*
 * Runs one command in a fresh "su -c sh" process and shares no state between calls. The command is
 * written with "; exit" appended, stdout is read to end of stream, then stderr, and the process's
 * exit value becomes the exit code. ProcessOutput is the result type shared with RootSession,
 * holding the command, its output lines, the exit code and flags for missing root, refused root
 * and interruption.
 */
package tiny.lib.misc.su;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;

public class RootShell {
    /**
     * Returns a noRoot result when su cannot be started, and null on an I/O error or interruption.
     * Once started, the process is destroyed in every case. The readers and the command bytes use
     * the platform default charset, unlike RootSession.
     */
    public static @Nullable
    ProcessOutput execCommandUnThreaded(String command)
    {
        Process shellProcess; ProcessOutput out;
        String[] cCommand = new String[] {"su", "-c", "sh"};

        InputStreamReader stdOutStreamReader, stdErrStreamReader;
        BufferedReader    stdOutBufferedReader, stdErrBufferedReader;

        try {
            L.e("[RootShell.execCommandUnThreaded]: executing command \"%s\"...", command);
            shellProcess = Runtime.getRuntime().exec(cCommand);
        } catch (IOException e) {
            L.e("[RootShell.execCommandUnThreaded]: failed getting runtime. (%s)", e.getMessage());
            out = new ProcessOutput(command);
            out.noRoot = true;
            return out;
        }

        if (shellProcess != null) {
            stdOutStreamReader   = new InputStreamReader(shellProcess.getInputStream());
            stdOutBufferedReader = new BufferedReader(stdOutStreamReader, 1024);

            stdErrStreamReader   = new InputStreamReader(shellProcess.getErrorStream());
            stdErrBufferedReader = new BufferedReader(stdErrStreamReader, 1024);

            try {
                shellProcess.getOutputStream().write((command + " ; exit\n").getBytes());
                shellProcess.getOutputStream().flush();

                out = new ProcessOutput(command);

                //noinspection InfiniteLoopStatement
                for(;;) {
                    // check for stdout lines
                    final String outString = stdOutBufferedReader.readLine();
                    // readLine blocks; end of stream comes once the shell exits after "exit" and
                    // closes stdout.
                    if (outString == null)
                        break;

                    L.e("[RootShell.execCommandUnThreaded][stdout]: %s", outString);
                    out.stdOut.add(outString);

                    if (Thread.interrupted()) {
                        L.e("[RootShell.execCommandUnThreaded]: we got interrupted.");
                        return null;
                    }
                }

                //noinspection InfiniteLoopStatement
                for(;;) {
                    // check for stderr lines
                    final String errorString = stdErrBufferedReader.readLine();
                    // Stderr is read only after stdout has reached end of stream.
                    if (errorString == null)
                        break;

                    L.e("[RootShell.execCommandUnThreaded][stderr]: %s", errorString);
                    out.stdErr.add(errorString);

                    if (Thread.interrupted()) {
                        L.e("[RootShell.execCommandUnThreaded]: we got interrupted.");
                        out.isInterrupted = true;
                        return null;
                    }
                }

                // Waited for only once its output is read, so a long output cannot fill the pipe
                // and stop the shell. After "exit" with no argument, the shell's exit value is the
                // status of the command.
                shellProcess.waitFor();
                out.exitCode = shellProcess.exitValue();
                L.e("[RootShell.execCommandUnThreaded]: Returned value: %d", shellProcess.exitValue());
                // Any non-zero status sets notAllowed, including a failure of the command itself.
                if (shellProcess.exitValue() != 0)
                    out.notAllowed = true;

                // Readers are closed only on this path; the finally block still destroys the
                // process on every path.
                stdOutStreamReader.close();
                stdOutBufferedReader.close();

                stdErrStreamReader.close();
                stdErrBufferedReader.close();

                return out;
            } catch (IOException e) {
                L.e("[RootShell.execCommandUnThreaded]: IOException occurred. (%s)", e.getMessage());
                return null;
            } catch (InterruptedException e) {
                L.e("[RootShell.execCommandUnThreaded]: we got interrupted.");
                return null;
            } finally {
                L.e("[RootShell.execCommandUnThreaded]: finally destroying process.");
                shellProcess.destroy();
            }
        } else {
            L.e("[RootShell.execCommandUnThreaded]: error! we don't have root.");
            out = new ProcessOutput(command);
            out.noRoot = true;
            return out;
        }
    }

    public static class ProcessOutput {
        public ProcessOutput(String command) { this.command = command; stdOut = new ArrayList<>(); stdErr = new ArrayList<>(); }

        /**
         * Copies the flags, exit code and both line lists, but not process or isInterrupted, which
         * start again as null and false.
         */
        public ProcessOutput(@NotNull ProcessOutput orig) {
            this(orig.command);
            notAllowed = orig.notAllowed;
            noRoot     = orig.noRoot;
            exitCode = orig.exitCode;
            stdOut.addAll(orig.stdOut);
            stdErr.addAll(orig.stdErr);
        }

        public final String command;

        public @Nullable Process process;

        public boolean notAllowed = false;
        public boolean noRoot     = false;
        /**
         * -1 means no status was obtained; RootSession marks such a result notAllowed.
         */
        public int     exitCode   = -1;

        public boolean isInterrupted = false;

        public final @NotNull List<String> stdOut;
        public final @NotNull List<String> stdErr;
        
        /**
         * Each part is joined with the system line separator.
         */
        public @NotNull String dump() {
            return toString() +
                    System.getProperty("line.separator") +
                    Arrays.toString(stdOut.toArray()) +
                    System.getProperty("line.separator") +
                    Arrays.toString(stdErr.toArray());
        }

        /**
         * Needs root present, root allowed and exit code 0; stderr is not checked here.
         */
        public boolean isSuccessful() {
            return !noRoot && !notAllowed && exitCode == 0;
        }

        /**
         * True for any unsuccessful result; a successful one counts as erroneous only if some
         * stderr line has non-blank text.
         */
        public boolean isErrors() {
            if (isSuccessful()) {
                for (String s : stdErr)
                    if (s != null && s.trim().length() > 0)
                        return true;
                return false;
            }
            return true;
        }
    }
}
