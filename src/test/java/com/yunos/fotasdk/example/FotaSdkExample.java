/*
 * Runs the flow a device update service would: send the system version and app list to a server's
 * /update path, print the answer, download the image, then download the first listed app. The
 * image goes to SplitDownloader when it has more than one part and to FotaDownloader otherwise.
 * The class is listener, environment and speed limiter for both downloads. run waits on a fresh
 * latch each time, so the downloads happen one after another and file and appSize describe the
 * current one. Settings come from system properties, and without fota.server the test fails at
 * once.
 */
package com.yunos.fotasdk.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.yunos.fotasdk.api.IDownloader;
import com.yunos.fotasdk.client.IDownloadSpeedLimiter;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.client.IFotaListener;
import com.yunos.fotasdk.download.AppDownloader;
import com.yunos.fotasdk.download.FotaDownloader;
import com.yunos.fotasdk.download.SplitDownloader;
import com.yunos.fotasdk.httpxml.OsUpdateXmlService;
import com.yunos.fotasdk.model.DownloadParams;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.model.SystemAppXmlInfo;
import com.yunos.fotasdk.util.FotaConstants;
import com.yunos.fotasdk.util.FotaUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's update service's part, as an example: it checks the server for an update and
 * downloads what applies. Run it with
 * mvn -B test -Dtest=FotaSdkExample -Dfota.server=http://127.0.0.1:PORT -Dfota.dir=DIR
 * -Dfota.system=VERSION -Dfota.applist=P:N,...
 */
@RunWith(RobolectricTestRunner.class)
public class FotaSdkExample implements IFotaListener, IFotaEnvironment, IDownloadSpeedLimiter {
    /**
     * The relative default resolves against the working directory. Each key gets a subfolder below
     * it.
     */
    private final File downloadDir = new File(System.getProperty("fota.dir", "fota-downloads"));
    /**
     * Expected byte count of the first app, set just before its download. It holds 0 during any
     * earlier image download.
     */
    private long appSize;
    /**
     * Used only in the completion message. It is built from the key's folder and the last segment
     * of the download URL.
     */
    private File file;
    /**
     * Created anew by run for each download and counted down by either end callback.
     */
    private CountDownLatch end;

    @Test
    public void checkAndDownload() throws Exception {
        String server = System.getProperty("fota.server");
        assertNotNull("set -Dfota.server=http://127.0.0.1:PORT (the stand-in's address)", server);
        Map<String, String> heads = new HashMap<String, String>();
        // Empty defaults send the headers with empty values rather than leaving them out.
        heads.put(FotaConstants.SYSTEM_KEY, System.getProperty("fota.system", ""));
        heads.put(FotaConstants.APPLIST_KEY, System.getProperty("fota.applist", ""));
        FotaRootXmlInfo info = new OsUpdateXmlService().getUpdateInfoFromRemote(server + "/update", heads);

        System.out.println("update: " + info.isHasUpdate() + ", image: " + info.isFotaUpdate()
                + ", app: " + info.isAppUpdate());
        if (info.isFotaUpdate()) {
            System.out.println("image " + info.getSystemVersion() + ", " + info.getSize()
                    + " bytes, SplitNum " + info.getSplitNum());
            // FotaDownloaderTest shows the target folder is named after info's key, so the key is
            // set before the download starts.
            info.setFotaKeyName(FotaConstants.FOTA_KEY_NAME);
            file = new File(getFileDownloadDir(FotaConstants.FOTA_KEY_NAME), FotaUtils.getFileName(info.getDownloadUrl()));
            // Anything with SplitNum 1 or less goes to FotaDownloader, since SplitDownloader
            // refuses SplitNum 1.
            run(info.getSplitNum() > 1 ? new SplitDownloader(info, this) : new FotaDownloader(info, this));
        }
        // Items of every kind are printed, whether update, install or delete, but only the first
        // one is downloaded.
        for (SystemAppXmlInfo app : info.getSystemAppXmlInfos()) {
            System.out.println(app.getOperType() + " " + app.getPackageName() + " " + app.getVersionCode()
                    + ", " + app.getSize() + " bytes");
        }
        if (info.isAppUpdate()) {
            // As AppDownloaderTest shows, AppDownloader works on the first item and stores it in a
            // folder named after the package.
            SystemAppXmlInfo first = info.getSystemAppXmlInfos().get(0);
            // Size text that is absent or not a number gives 0, and then verifyPackage accepts
            // only an empty file.
            appSize = FotaUtils.computeFileSize(first.getSize());
            // The same info is reused, so this key replaces the one set for the image.
            info.setFotaKeyName(FotaConstants.APP_KEY_NAME);
            file = new File(getFileDownloadDir(first.getPackageName()), FotaUtils.getFileName(first.getDownloadUrl()));
            run(new AppDownloader(info, this));
        }
    }

    private void run(IDownloader downloader) throws InterruptedException {
        end = new CountDownLatch(1);
        // download returns before the transfer ends, so the latch holds the test until an end
        // callback, for up to ten minutes.
        downloader.download(new DownloadParams());
        assertTrue("the download did not end in time", end.await(10, TimeUnit.MINUTES));
    }

    @Override
    public Context getContext() {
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
    public void onDownloadProgress(String fotaKeyName, boolean isResumed, int progress, long completeSize, long totalSize) {
        System.out.println(fotaKeyName + " progress " + progress + "% (" + completeSize + "/" + totalSize
                + (isResumed ? ", resumed)" : ")"));
    }

    @Override
    public void onDownloadError(String fotaKeyName, int status, int errCode, String errMsg) {
        System.out.println(fotaKeyName + " error: status " + status + ", code " + errCode + ", " + errMsg);
        // Counting down on error as well lets run return, and the test still passes, because run
        // only checks that the download ended.
        end.countDown();
    }

    @Override
    public void onDownloadComplete(String fotaKeyName, boolean isBegin) {
        System.out.println(fotaKeyName + " complete" + (isBegin ? " (downloaded before)" : "") + ": " + file);
        end.countDown();
    }

    @Override
    public boolean verifyPackage(File upgradeFile) {
        // Compares the length only. An exact match with appSize is the whole check.
        return upgradeFile.length() == appSize;
    }

    @Override
    public String getFileDownloadDir(String fotaKeyName) {
        File folder = new File(downloadDir, fotaKeyName);
        folder.mkdirs();
        // Returns an absolute path and creates the key's folder on the way.
        return folder.getAbsolutePath();
    }

    @Override
    public boolean isDownloadDirEnough(long needDownloadSize) {
        // getUsableSpace gives 0 for a path that does not exist. downloadDir exists by this point,
        // because file was built through getFileDownloadDir before run.
        return downloadDir.getUsableSpace() >= needDownloadSize;
    }

    @Override
    public void limitDownloadSpeed(long bytesDownloadOneTime, long timeOfDownloadOneTime) {
        // no limit
    }
}
