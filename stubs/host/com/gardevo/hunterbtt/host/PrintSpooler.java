/*
 * Jobs and their adapters sit in two parallel lists under the shadow's lock; a job stays
 * STATE_CREATED until cancel or printTo moves it, since nothing here queues or starts it.
 */
package com.gardevo.hunterbtt.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's print service, spooler and print dialog, as a shadow of PrintManager.
 * Robolectric has no print service, so the real print() returns null; only the tests install
 * this shadow. It takes the jobs the app hands to
 * print(), answers their state, and plays the dialog's Print button and the printer: it lays out
 * and writes the document through the app's adapter, then completes the job.
 */
@Implements(PrintManager.class)
public class PrintSpooler {
    @RealObject
    private PrintManager printManager;
    /** The jobs print() created, in order, and their documents' adapters. */
    public final List<PrintJobInfo> jobs = new ArrayList<>();
    private final List<PrintDocumentAdapter> adapters = new ArrayList<>();
    private volatile boolean written, failed;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        PrintJobInfo job = new PrintJobInfo();
        job.setId(new PrintJobId());
        job.setLabel(printJobName);
        job.setAttributes(attributes);
        job.setState(PrintJobInfo.STATE_CREATED);
        synchronized (this) {
            jobs.add(job);
            adapters.add(documentAdapter);
        }
        return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, job),
                ClassParameter.from(PrintManager.class, printManager));
    }

    @Implementation
    protected synchronized PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        for (PrintJobInfo job : jobs) {
            if (job.getId().equals(printJobId)) return new PrintJobInfo(job);
        }
        return null;
    }

    /** Plays Cancel in the print dialog of the newest job. */
    public synchronized void cancel() {
        jobs.get(jobs.size() - 1).setState(PrintJobInfo.STATE_CANCELED);
    }

    /**
     * Plays Print on the newest job: lays it out with its attributes and has the adapter write the
     * document into out; the job then completes, or fails when the adapter reports the write
     * failed. With neither answer the job stays where it was, as the framework keeps waiting.
     */
    public void printTo(File out) throws Exception {
        PrintJobInfo job;
        PrintDocumentAdapter adapter;
        synchronized (this) {
            job = jobs.get(jobs.size() - 1);
            adapter = adapters.get(adapters.size() - 1);
        }
        written = failed = false;
        adapter.onStart();
        // The framework waits for onLayoutFinished before asking for pages; here the layout answer
        // is ignored and onWrite follows at once.
        adapter.onLayout(null, job.getAttributes(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
            }
        }, new Bundle());
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written = true;
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        failed = true;
                    }
                });
        // onFinish comes without waiting for the write answer, so an adapter answering later
        // leaves the job unchanged.
        adapter.onFinish();
        synchronized (this) {
            if (written || failed) job.setState(written ? PrintJobInfo.STATE_COMPLETED : PrintJobInfo.STATE_FAILED);
        }
    }
}
