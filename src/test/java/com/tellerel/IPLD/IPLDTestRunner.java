/*
 * Custom JUnit runner for the app's Robolectric tests. It keeps org.apache.http classes out of
 * Robolectric's instrumented class loader. When the first test class is constructed, it starts the
 * stub content server in a child JVM and publishes the server's address in system properties for
 * the app and the tests to read.
 */
package com.tellerel.IPLD;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Runs the app under Robolectric with httpclient 4.5 kept outside the sandbox's android-all, and
 * starts the server stand-ins of stubs/server once per JVM, pointing the app's server settings at them.
 */
public class IPLDTestRunner extends RobolectricTestRunner {

    /**
     * Set once the server is reachable; null means it has not started yet, and later runners reuse
     * the value.
     */
    private static String serverUrl;

    public IPLDTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // Every test class builds a runner, but only the first call actually starts the server.
        startStubs();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // doNotAcquirePackage leaves classes under org.apache.http to the normal class loader
        // instead of Robolectric's sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }

    /** Starts `java stubs/server/ContentServer.java PORT DATA`; it ends with this JVM (its stdin closes). */
    public static synchronized String startStubs() {
        if (serverUrl == null) {
            try {
                int port;
                // Port 0 asks the system for a free port; the socket is closed at once so that the
                // child can bind it.
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                }
                // The child runs on this JVM's own java executable, which can launch a single
                // source file directly.
                String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
                final Process server = new ProcessBuilder(java, "stubs/server/ContentServer.java",
                        String.valueOf(port), "stubs/server/content.xml")
                        .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
                // Polls by connecting every 100 ms and gives up after 300 failed tries, about 30
                // s, or as soon as the child has exited.
                for (int i = 0; ; i++) {
                    try (Socket socket = new Socket("127.0.0.1", port)) {
                        break;
                    } catch (IOException notYet) {
                        if (i == 300 || !server.isAlive()) {
                            throw new IllegalStateException("stub server did not start: see target/stub-server.log");
                        }
                        Thread.sleep(100);
                    }
                }
                // Also destroys the child when this JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                serverUrl = "http://127.0.0.1:" + port + "/";
                // LinkViewerTest reads ipld.serverUrl to build a link that the server does not
                // serve.
                System.setProperty("ipld.serverUrl", serverUrl);
                System.setProperty("ipld.authUrl", serverUrl + "auth");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return serverUrl;
    }
}
