package com.zalvavex.phone.run;

import com.zalvavex.stubserver.StubServer;

import org.junit.runner.notification.RunListener;

import java.util.function.Function;

/**
 * Registered with surefire: starts one StubServer (the replacement backend, stubs/server) per test
 * JVM before any test class loads, and points the app's net code at it through the system property
 * run.host, which net/Urls reads. The server keeps its state for the whole JVM.
 */
public class StubServerListener extends RunListener {

    private static StubServer server;

    public StubServerListener() {
        start();
    }

    static synchronized void start() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("run.host", "http://127.0.0.1:" + server.port() + "/");
            // the codes it sends, as their owner reads them: a JDK type, which Robolectric's loader shares
            System.getProperties().put("run.codes", (Function<String, String>) server::issuedCode);
        }
    }
}
