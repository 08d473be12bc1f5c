/*
 * The start glue (the host's part, not a test): starts the school server stand-in on 127.0.0.1 and runs
 * the app under Robolectric from its launcher activity, through AppHost. Port: -Dschool.port (default 9090);
 * steps a person would take: -Dapp.steps (see AppHost).
 */
package com.edu.school.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Launcher {

    public static void main(String[] args) {
        SchoolServer server = new SchoolServer(Integer.getInteger("school.port", 9090));
        server.start();
        System.out.println("school server stand-in on http://127.0.0.1:" + server.getPort());
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
