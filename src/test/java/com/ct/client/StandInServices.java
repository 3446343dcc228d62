package com.ct.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;

/** Starts the stand-in services from stubs/ once per test run and points the launcher at them. */
final class StandInServices {
    /**
     * Static, so one process serves every test class in the JVM; null until the first start.
     */
    private static Process process;

    private StandInServices() {
    }

    /**
     * Synchronized with the null check, so concurrent or repeated calls start the process only
     * once.
     */
    static synchronized void start() throws IOException {
        if (process != null) {
            return;
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Standard error is merged into the output read below, so error text reaches the same
        // stream.
        process = new ProcessBuilder(java, "stubs/OnlineServices.java", "0").redirectErrorStream(true).start();
        // Stops the service process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = output.readLine(); line != null; line = output.readLine()) {
            if (line.contains("http://")) {
                System.setProperty(ServiceClient.SERVICES_PROPERTY, line.substring(line.indexOf("http://")));
                return;
            }
        }
        // Reaching end of stream means the process exited before printing an address.
        throw new IOException("The stand-in services did not start.");
    }

    static String awaitLine(List<String> output, String start) throws InterruptedException {
        // 100 tries with 100 ms sleeps gives about ten seconds, and each try scans the whole list
        // from the start.
        for (int attempt = 0; attempt < 100; attempt++) {
            for (String line : output) {
                if (line.startsWith(start)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No line starting with " + start + " in " + output);
    }
}
