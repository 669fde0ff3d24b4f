/*
 * Tests the Print plugin's printPdf and printSetting actions through the host bridge, with the
 * print service shadowed by PrintSpooler. PrintSpooler records each queued job and lets a test
 * write the job out or cancel it. Answers arrive asynchronously, so each test polls lines with
 * waitForLine before asserting. The set-up writes a padded PDF into the files directory, and every
 * printPdf call points at it.
 */
package com.evvemex.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.print.PrintAttributes;
import android.provider.Settings;

import com.gardevo.hunterbtt.host.AppHost;
import com.gardevo.hunterbtt.host.PrintSpooler;
import com.gardevo.hunterbtt.host.RecordingWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, PrintSpooler.class})
public class PrintPluginTest {
    private final List<String> lines = new ArrayList<>();
    private AppHost host;
    private PrintSpooler spooler;
    private File pdf;
    private byte[] bytes;

    @Before
    public void start() throws Exception {
        host = new AppHost(lines);
        // Shadow.extract reaches the shadow behind the real print service, so tests can read its
        // jobs and drive them.
        spooler = Shadow.extract(host.activity.getSystemService(Context.PRINT_SERVICE));
        // a small PDF, longer than the adapter's 1024-byte buffer
        StringBuilder text = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
        while (text.length() < 2500) text.append("% padding\n");
        // ISO-8859-1 maps each character to one byte, so bytes matches the file exactly. The
        // padding loop makes the file at least 2500 bytes long.
        bytes = text.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes("ISO-8859-1");
        pdf = new File(host.activity.getFilesDir(), "doc.pdf");
        Files.write(pdf.toPath(), bytes);
    }

    private void waitForLine() throws Exception {
        // Polls up to 40 times at 100 ms, about four seconds, and stops at the first line. On a
        // timeout the list stays empty and the next assertion fails with it shown.
        for (int i = 0; i < 40 && lines.isEmpty(); i++) host.waitFor(100);
    }

    @Test
    public void printPdfPrintsTheFileAndPrintSettingOpensSettings() throws Exception {
        // The arguments are the file path, a count and a media size name.
        host.exec("Print", "printPdf", "[\"" + pdf + "\",2,\"ISO_A5\"]");
        assertEquals(1, spooler.jobs.size());
        assertEquals(PrintAttributes.MediaSize.ISO_A5, spooler.jobs.get(0).getAttributes().getMediaSize());
        File printed = new File(host.activity.getCacheDir(), "printed.pdf");
        spooler.printTo(printed);
        // The job's output must match the source byte for byte, across more than one buffer-sized
        // chunk.
        assertArrayEquals(bytes, Files.readAllBytes(printed.toPath()));
        waitForLine();
        assertEquals("[Print.printPdf OK \"打印完成\"]", lines.toString());

        lines.clear();
        host.exec("Print", "printSetting", "[]");
        assertEquals(Settings.ACTION_PRINT_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        // printSetting only starts the settings screen and answers nothing.
        assertEquals("[]", lines.toString());
    }

    @Test
    public void unknownMediaSizeGivesA4CancelFailsAndMissingFileFails() throws Exception {
        // Size names match case-sensitively: lower-case "iso_a5" is not recognised and falls back
        // to ISO_A4.
        host.exec("Print", "printPdf", "[\"" + pdf + "\",1,\"iso_a5\"]");
        assertEquals(PrintAttributes.MediaSize.ISO_A4, spooler.jobs.get(0).getAttributes().getMediaSize());
        // Cancelling the queued job makes printPdf answer ERROR.
        spooler.cancel();
        waitForLine();
        assertEquals("[Print.printPdf ERROR \"打印取消\"]", lines.toString());
        lines.clear();

        host.exec("Print", "printPdf", "[\"" + new File(pdf.getParent(), "missing.pdf") + "\",1,\"ISO_A4\"]");
        host.exec("Print", "printPdf", "[\"\",1,\"ISO_A4\"]");
        // A missing file and an empty path are both refused before any job is queued, so only the
        // earlier job remains and each answers JSON_EXCEPTION.
        assertEquals(1, spooler.jobs.size());
        assertEquals("[Print.printPdf JSON_EXCEPTION \"JSON error\", Print.printPdf JSON_EXCEPTION \"JSON error\"]",
                lines.toString());
    }

    @Test
    public void aFileGoneBeforeTheWriteFailsTheJob() throws Exception {
        host.exec("Print", "printPdf", "[\"" + pdf + "\",1,\"ISO_A4\"]");
        // Deleting the file after the job is queued, but before printTo writes it, makes the write
        // fail; the answer is ERROR, not cancel.
        pdf.delete();
        spooler.printTo(new File(host.activity.getCacheDir(), "printed.pdf"));
        waitForLine();
        assertEquals("[Print.printPdf ERROR \"打印失败\"]", lines.toString());
    }
}
