/*
 * Runs SplitDownloader on an image of PART plus 5000 bytes, which the server offers in two parts.
 * Both parts must land in one target file, and a temp file reaching 1000 bytes into the second
 * part must be resumed. Two cases are refused: SplitNum 1 ends with code 0xca, and a URL not
 * ending in ".zip" ends with code 0xd3.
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

import org.junit.Before;
import org.junit.Test;

public class SplitDownloaderTest extends DownloadTestBase {
    /**
     * With the image at PART + 5000 bytes, the server reports SplitNum 2, as the first test
     * asserts.
     */
    private static final int PART = 10 * 1024 * 1024;
    private byte[] image;
    private FotaRootXmlInfo info;
    private File target;

    @Before
    public void setUp() throws Exception {
        image = server.put("system-2.0.zip", PART + 5000);
        info = checkForUpdate("");
        target = target(info.getFotaKeyName(), "system-2.0.zip");
    }

    @Test
    public void downloadsThePartsIntoOneFile() throws Exception {
        assertEquals(2, info.getSplitNum());
        new SplitDownloader(info, host).download(new DownloadParams());
        assertEquals("complete false", host.awaitEnd());
        assertArrayEquals(image, Files.readAllBytes(target.toPath()));
        assertTrue(host.limiterCalls > 0);
        assertFalse(host.resumed());
    }

    @Test
    public void resumesInsideTheSecondPart() throws Exception {
        // A temp file of PART + 1000 bytes holds the whole first part and the start of the second,
        // so the download must resume inside part two.
        Files.write(new File(target.getPath() + ".fota").toPath(), Arrays.copyOf(image, PART + 1000));
        new SplitDownloader(info, host).download(new DownloadParams());
        assertEquals("complete false", host.awaitEnd());
        assertTrue(host.resumed());
        assertArrayEquals(image, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void refusesOnePartAndUrlsThatAreNotZip() throws Exception {
        // info is changed in place. SplitNum 1 is refused even though the file exists on the
        // server.
        info.setSplitNum(1);
        new SplitDownloader(info, host).download(new DownloadParams());
        assertEquals("error 2 " + 0xca, host.awaitEnd());

        // A new Host is needed because the first one's end latch has already opened. SplitNum goes
        // back to 2 so that only the URL is at fault.
        Host other = new Host();
        info.setSplitNum(2);
        DownloadParams params = new DownloadParams();
        params.setDownloadUrl(server.url + "/system-2.0.bin");
        new SplitDownloader(info, other).download(params);
        assertEquals("error 2 " + 0xd3, other.awaitEnd());
    }
}
