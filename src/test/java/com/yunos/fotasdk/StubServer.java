/*
 * Launches stubs/UpdateServer.java in a separate JVM, serving a new temporary folder, and takes
 * the first line the process prints as the base URL. Tests write files into dir with put, then
 * send requests to url plus a path. close kills the process and removes the folder.
 */
package com.yunos.fotasdk;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Random;

/**
 * The tests' handle on stubs/UpdateServer.java: starts it as a process on a free port over a new
 * temporary folder, and stops it on close.
 */
public class StubServer implements Closeable {
    public final File dir;
    public final String url;
    private final Process process;

    public StubServer() throws IOException {
        dir = Files.createTempDirectory("fota-server").toFile();
        // Uses the same Java as the tests and launches the source file directly. The path is
        // relative, so the tests must run from the project root.
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/UpdateServer.java", dir.getPath(), "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Only the first output line is read. Callers append paths such as "/update", so that line
        // must not end with a slash.
        url = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (url == null) {
            throw new IOException("stubs/UpdateServer.java did not start");
        }
    }

    /** Writes size random bytes to the server's file name and gives them back. */
    public byte[] put(String name, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding with size makes the content repeatable: the same size always gives the same
        // bytes.
        new Random(size).nextBytes(data);
        Files.write(new File(dir, name).toPath(), data);
        return data;
    }

    @Override
    public void close() {
        process.destroy();
        // Only plain files directly inside dir are removed, which covers everything put writes.
        // dir.delete then succeeds only if nothing else is left.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }
}
