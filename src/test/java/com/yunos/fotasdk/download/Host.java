/*
 * Plays the update service's role in the download tests: it is listener, environment and speed
 * limiter at once. It records every callback as a short string in events and opens a one-shot
 * latch on the first completion or error. Tests steer it through enoughSpace, packageValid and
 * onLimit, then read verified, events and limiterCalls. The lists are copy-on-write and the
 * counter is volatile, so the test thread sees what the download threads wrote.
 */
package com.yunos.fotasdk.download;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.yunos.fotasdk.client.IDownloadSpeedLimiter;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.client.IFotaListener;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** The update service's part in the download tests: it records every callback. */
class Host implements IFotaListener, IFotaEnvironment, IDownloadSpeedLimiter {
    final File dir;
    /**
     * Returned as-is by isDownloadDirEnough. Set it before download starts.
     */
    boolean enoughSpace = true;
    /**
     * Returned by verifyPackage after the file has been recorded.
     */
    boolean packageValid = true;
    /**
     * When set, runs on every limiter call, on the thread making that call. The cancel test uses
     * it to cancel partway through.
     */
    Runnable onLimit;
    final List<File> verified = new CopyOnWriteArrayList<File>();
    final List<String> events = new CopyOnWriteArrayList<String>();
    volatile int limiterCalls;
    /**
     * Counts down once. A later end callback is still added to events but does not change the
     * latch.
     */
    private final CountDownLatch end = new CountDownLatch(1);

    Host() throws Exception {
        dir = Files.createTempDirectory("fota-host").toFile();
    }

    /** Waits for the completion or error callback and gives it, as "complete isBegin" or "error status code". */
    String awaitEnd() throws InterruptedException {
        // Fails after 60 s with no end callback. Returns the last event, which is the end event
        // unless more callbacks arrived after it.
        assertTrue("no end callback", end.await(60, TimeUnit.SECONDS));
        return events.get(events.size() - 1);
    }

    boolean endsWithin(long millis) throws InterruptedException {
        // Returns false on timeout, so a test can assert that no end callback came.
        return end.await(millis, TimeUnit.MILLISECONDS);
    }

    boolean resumed() {
        // True if any progress event reported isResumed as true.
        return events.stream().anyMatch(e -> e.startsWith("progress true"));
    }

    @Override
    public Context getContext() {
        // Returns Robolectric's application as the Context.
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public IFotaEnvironment getEnvironment() {
        return this;
    }

    @Override
    public IDownloadSpeedLimiter getDownloadSpeedLimiter() {
        return this;
    }

    @Override
    public void onDownloadProgress(String key, boolean isResumed, int progress, long completeSize, long totalSize) {
        // Recorded as "progress isResumed complete/total", the form the resume tests search for.
        events.add("progress " + isResumed + " " + completeSize + "/" + totalSize);
    }

    @Override
    public void onDownloadError(String key, int status, int errCode, String errMsg) {
        events.add("error " + status + " " + errCode);
        end.countDown();
    }

    @Override
    public void onDownloadComplete(String key, boolean isBegin) {
        events.add("complete " + isBegin);
        end.countDown();
    }

    @Override
    public boolean verifyPackage(File upgradeFile) {
        verified.add(upgradeFile);
        return packageValid;
    }

    @Override
    public String getFileDownloadDir(String fotaKeyName) {
        // Each key gets its own subfolder of the temp dir, created on demand. mkdirs returns false
        // when the folder already exists, and that result is ignored.
        File folder = new File(dir, fotaKeyName);
        folder.mkdirs();
        return folder.getPath();
    }

    @Override
    public boolean isDownloadDirEnough(long needDownloadSize) {
        return enoughSpace;
    }

    @Override
    public void limitDownloadSpeed(long bytesDownloadOneTime, long timeOfDownloadOneTime) {
        // Counts every call before running onLimit, so the cancel test still sees at least one
        // call.
        limiterCalls++;
        if (onLimit != null) {
            onLimit.run();
        }
    }
}
