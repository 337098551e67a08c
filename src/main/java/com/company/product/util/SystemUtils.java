package com.company.product.util;

import com.company.product.data.OperatingSystem;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

public final class SystemUtils {

    private static final long EXEC_TIMEOUT_MILLIS = 5 * Constants.MILLIS_IN_MINUTE;
    private static final int CONNECT_TIMEOUT_MILLIS = 2000;

    private SystemUtils() {
    }

    public static OperatingSystem getOS() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
                ? OperatingSystem.WINDOWS
                : OperatingSystem.LINUX;
    }

    /** Starts a command (one string is split at white space) without waiting for it. */
    public static Process exec(String... command) {
        try {
            return new ProcessBuilder(tokenize(command)).start();
        } catch (IOException ex) {
            throw CommonException.build(ex, "Can not execute \"%s\"", String.join(" ", command));
        }
    }

    /**
     * Runs a command (one string is split at white space) and waits for it (5 minutes at most). Returns the
     * finished process, whose output streams can still be read, if it exits with 0; else throws a CommonException
     * with the command's error output and output in its message (code TIMEOUT when it did not finish in time).
     * The output goes through temp files, so a background child keeping it open does not block the wait.
     */
    public static Process syncExec(String... command) {
        String[] cmd = tokenize(command);
        String commandLine = String.join(" ", cmd);
        File out = FileUtils.createTempFile("nbr-exec-", ".out");
        File err = FileUtils.createTempFile("nbr-exec-", ".err");
        try {
            Process process = new ProcessBuilder(cmd)
                    .redirectOutput(out)
                    .redirectError(err)
                    .start();
            process.getOutputStream().close();
            boolean finished = process.waitFor(EXEC_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (!finished) {
                process.destroy();
            }
            byte[] output = Files.readAllBytes(out.toPath());
            byte[] error = Files.readAllBytes(err.toPath());
            if (!finished) {
                throw CommonException.newBuilder()
                        .setCode(ExceptionCode.TIMEOUT)
                        .setMessage("Command \"%s\" did not finish in %s: %s %s", commandLine,
                                ConverterUtils.formatTime(EXEC_TIMEOUT_MILLIS), text(error), text(output))
                        .build();
            }
            if (process.exitValue() != 0) {
                throw CommonException.newBuilder()
                        .setMessage("Command \"%s\" failed with exit code %s: %s %s", commandLine,
                                process.exitValue(), text(error), text(output))
                        .build();
            }
            return new FinishedProcess(process, output, error);
        } catch (IOException ex) {
            throw CommonException.build(ex, "Can not execute \"%s\": %s", commandLine, ex.getMessage());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        } finally {
            out.delete();
            err.delete();
        }
    }

    private static String[] tokenize(String... command) {
        if (command.length != 1) {
            return command;
        }
        StringTokenizer tokenizer = new StringTokenizer(command[0]);
        String[] result = new String[tokenizer.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tokenizer.nextToken();
        }
        return result;
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    /** True if a TCP connection to the host and port can be made. */
    public static boolean reachable(String host, int port) {
        if (Objects.isNull(host) || port <= 0) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** True if nothing listens on the port (it can be bound). */
    public static boolean isFreePort(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** A port free at the moment. */
    public static int getFreePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    /** A process that has ended, with its output kept in memory. */
    private static final class FinishedProcess extends Process {
        private final Process process;
        private final byte[] output;
        private final byte[] error;

        private FinishedProcess(Process process, byte[] output, byte[] error) {
            this.process = process;
            this.output = output;
            this.error = error;
        }

        @Override
        public OutputStream getOutputStream() {
            return OutputStream.nullOutputStream();
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(output);
        }

        @Override
        public InputStream getErrorStream() {
            return new ByteArrayInputStream(error);
        }

        @Override
        public int waitFor() {
            return process.exitValue();
        }

        @Override
        public int exitValue() {
            return process.exitValue();
        }

        @Override
        public void destroy() {
            // already finished
        }
    }
}
