/*
 * Runs FotaDownloader on a 300000-byte image offered to system 1.0. The tests cover a full
 * download, a resume from a partial ".fota" file, a cancel from inside the speed limiter, and the
 * early endings: file already present, a URL with no file behind it, and too little space. A final
 * test fetches through an HTTP proxy. The target folder is named after info's key.
 */
package com.yunos.fotasdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yunos.fotasdk.model.DownloadParams;
import com.yunos.fotasdk.model.FotaRootXmlInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.http.HttpHost;
import org.junit.Before;
import org.junit.Test;

public class FotaDownloaderTest extends DownloadTestBase {
    private byte[] image;
    private FotaRootXmlInfo info;
    private File target;

    @Before
    public void setUp() throws Exception {
        image = server.put("system-2.0.zip", 300000);
        info = checkForUpdate("");
        target = target(info.getFotaKeyName(), "system-2.0.zip");
    }

    private static DownloadParams params() {
        DownloadParams params = new DownloadParams();
        params.setProgressTime(0);
        return params;
    }

    @Test
    public void downloadsTheWholeImage() throws Exception {
        new FotaDownloader(info, host).download(params());
        assertEquals("complete false", host.awaitEnd());
        assertArrayEquals(image, Files.readAllBytes(target.toPath()));
        // At least one limiter call shows the host's IDownloadSpeedLimiter is used. With no temp
        // file present, no progress event may report a resume.
        assertTrue(host.limiterCalls > 0);
        assertFalse(host.resumed());
    }

    @Test
    public void resumesFromTheTempFile() throws Exception {
        // A partial download sits next to the target as its name plus ".fota". With its first
        // 120000 bytes already there, the downloader continues from that point, and a progress
        // event reports exactly "true 120000/300000".
        Files.write(new File(target.getPath() + ".fota").toPath(), Arrays.copyOf(image, 120000));
        new FotaDownloader(info, host).download(params());
        assertEquals("complete false", host.awaitEnd());
        assertTrue(host.events.toString(), host.events.contains("progress true 120000/300000"));
        assertArrayEquals(image, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelKeepsTheTempFileAndCallsNothing() throws Exception {
        FotaDownloader downloader = new FotaDownloader(info, host);
        // Cancelling inside the limiter callback stops the transfer partway.
        host.onLimit = downloader::cancelDownload;
        downloader.download(params());
        // A cancel triggers neither a completion nor an error callback, so waiting 1.5 s must time
        // out. The temp file keeps the bytes received so far, and the target is never created.
        assertFalse(host.endsWithin(1500));
        File temp = new File(target.getPath() + ".fota");
        assertTrue(temp.length() > 0 && temp.length() < image.length);
        assertFalse(target.exists());
    }

    @Test
    public void endsAtOnceOrWithAnError() throws Exception {
        // With the finished file already at the target, download calls back "complete true" before
        // it returns, since no await follows. No progress event is recorded.
        Files.write(target.toPath(), image);
        new FotaDownloader(info, host).download(params());
        assertEquals(Collections.singletonList("complete true"), host.events);

        Host missing = new Host();
        DownloadParams params = params();
        // A URL for a file the server does not hold ends with "error 2 201". A new Host is used
        // because the first one's latch has already opened.
        params.setDownloadUrl(server.url + "/system-3.0.zip");
        new FotaDownloader(info, missing).download(params);
        assertEquals("error 2 201", missing.awaitEnd());

        Host full = new Host();
        // A host reporting too little space gets "error 2 210", even with null params.
        full.enoughSpace = false;
        new FotaDownloader(info, full).download(null);
        assertEquals("error 2 210", full.awaitEnd());
    }

    @Test
    public void downloadsThroughTheProxy() throws Exception {
        DownloadParams params = params();
        // The ".invalid" name never resolves, so the image can only arrive through the proxy
        // address, which is the server itself.
        params.setDownloadUrl("http://update.invalid/system-2.0.zip");
        params.setProxyHost(new HttpHost("127.0.0.1", Integer.parseInt(server.url.replaceAll(".*:", ""))));
        new FotaDownloader(info, host).download(params);
        assertEquals("complete false", host.awaitEnd());
        assertArrayEquals(image, Files.readAllBytes(target.toPath()));
    }
}
