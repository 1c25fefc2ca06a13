/*
 * Runs AppDownloader against a server that offers com.example.a version 5 to a device reporting
 * version 3. A good run writes the apk into the package's own folder and passes it to
 * verifyPackage exactly once. A refused verify ends with "error 2 206" and the file deleted. An
 * info with no items ends with "error 2 207".
 */
package com.yunos.fotasdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.yunos.fotasdk.model.DownloadParams;
import com.yunos.fotasdk.model.FotaRootXmlInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class AppDownloaderTest extends DownloadTestBase {
    private byte[] apk;
    private FotaRootXmlInfo info;
    private File target;

    @Before
    public void setUp() throws Exception {
        // The file name matches the one the server's update item points to, and target() below
        // expects the same name.
        apk = server.put("com.example.a-5.apk", 200000);
        info = checkForUpdate("com.example.a:3");
        target = target("com.example.a", "com.example.a-5.apk");
    }

    @Test
    public void downloadsTheFirstItemAndVerifiesIt() throws Exception {
        // download returns before the work ends, so awaitEnd blocks until the end callback.
        // "complete false" means the file was fetched in this run.
        new AppDownloader(info, host).download(new DownloadParams());
        assertEquals("complete false", host.awaitEnd());
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        // File equality compares paths, so the downloader must pass verifyPackage the canonical
        // target path for this list to match.
        assertEquals(Collections.singletonList(target.getCanonicalFile()), host.verified);
    }

    @Test
    public void aFailedCheckDeletesTheFile() throws Exception {
        host.packageValid = false;
        // A null DownloadParams is accepted and still starts a download.
        new AppDownloader(info, host).download(null);
        assertEquals("error 2 206", host.awaitEnd());
        assertEquals(1, host.verified.size());
        assertFalse(target.exists());
    }

    @Test
    public void noItemsIsAnError() throws Exception {
        new AppDownloader(new FotaRootXmlInfo(), host).download(null);
        assertEquals("error 2 207", host.awaitEnd());
    }
}
