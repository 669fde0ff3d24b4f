/*
 * The script path reaches play through a system property, since JUnit builds the class; a call
 * line is split at its first space and first dot, so one without a dot throws.
 */
package com.gardevo.hunterbtt.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start on this machine: Robolectric stands in for Android, and a script file for the
 * page's JavaScript. Script lines: "Service.action [json args]", "wait <ms>", "back"; blank lines
 * and lines starting with # are skipped. Prints every plugin result and every injected script.
 *
 * <pre>java ... com.gardevo.hunterbtt.host.ConsoleHost script.txt</pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ConsoleHost {
    private static final String SCRIPT = "console.script";

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: ConsoleHost <script file>");
            System.exit(2);
        }
        System.setProperty(SCRIPT, args[0]);
        Result result = JUnitCore.runClasses(ConsoleHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty(SCRIPT)), StandardCharsets.UTF_8);
        AppHost host = new AppHost(line -> System.out.println(line));
        host.pump();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("back")) {
                host.back();
            } else if (line.startsWith("wait ")) {
                host.waitFor(Long.parseLong(line.substring(5).trim()));
            } else {
                int space = line.indexOf(' ');
                String call = space < 0 ? line : line.substring(0, space);
                String args = space < 0 ? "[]" : line.substring(space + 1).trim();
                int dot = call.indexOf('.');
                host.exec(call.substring(0, dot), call.substring(dot + 1), args);
            }
        }
        host.pump();
    }
}
