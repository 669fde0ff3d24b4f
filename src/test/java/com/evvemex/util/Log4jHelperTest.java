/*
 * Checks that Log4jHelper writes each message to the configured file exactly once, laid out as
 * date, time, DEBUG LogHelper and a line number before the message, and that a later initLog4j
 * with an unusable path leaves that file in use.
 */
package com.evvemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Log4jHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Keeps only lines whose text after the " - " separator is exactly the given message; putting
     * the file path inside each message makes it unique to this run.
     */
    private static List<String> lines(File file, String text) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream()
                .filter(line -> line.endsWith(" - " + text)).collect(Collectors.toList());
    }

    @Test
    public void logLandsOnceInTheFileAndOutlivesABadPath() throws Exception {
        File file = new File(folder.getRoot(), "app.log");
        Log4jHelper.initLog4j(file.getPath());
        Log4jHelper.log("first " + file);
        List<String> first = lines(file, "first " + file);
        assertEquals(first.toString(), 1, first.size());
        assertTrue(first.get(0), first.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d DEBUG LogHelper:\\d+ - .*"));

        // a directory cannot be the log file: the error is printed and logging goes on
        Log4jHelper.initLog4j(folder.getRoot().getPath());
        Log4jHelper.log("second " + file);
        assertEquals(1, lines(file, "second " + file).size());
    }
}
