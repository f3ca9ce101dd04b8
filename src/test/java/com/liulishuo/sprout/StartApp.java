package com.liulishuo.sprout;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command (`mvn -B test-compile exec:exec@start-app [-Dlink=sprout://...]`):
 * Robolectric is hosted only by its JUnit runner, so this runs {@link AppTest#launchAndScreenshot}
 * through JUnit and then exits, because Robolectric leaves non-daemon threads behind.
 */
public final class StartApp {

    private StartApp() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppTest.class, "launchAndScreenshot"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.println(result.wasSuccessful()
                ? "Started; screenshot and texts in target/screenshots"
                : "Start failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
