/*
 * Checks update discovery end to end against a StubServer holding a 3000-byte image and a 500-byte
 * app. System 1.0 is offered image 2.0 with its size, MD5, one part and URL. System 2.0 with the
 * app at version 3 gets no image but one update item for version 5. Raw XML fetched and parsed
 * separately must match the direct result, and a path the server does not serve must throw an
 * IOException naming 404.
 */
package com.yunos.fotasdk.httpxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yunos.fotasdk.StubServer;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.model.HttpXmlParams;
import com.yunos.fotasdk.model.SystemAppXmlInfo;
import com.yunos.fotasdk.util.FotaConstants;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private static Map<String, String> heads(String system, String applist) {
        Map<String, String> heads = new HashMap<String, String>();
        heads.put(FotaConstants.SYSTEM_KEY, system);
        heads.put(FotaConstants.APPLIST_KEY, applist);
        return heads;
    }

    @Test
    public void updateCheckAgainstTheServer() throws Exception {
        // try-with-resources closes the server, killing its process and deleting its files, even
        // when an assertion fails.
        try (StubServer server = new StubServer()) {
            byte[] image = server.put("system-2.0.zip", 3000);
            server.put("com.example.a-5.apk", 500);
            HttpXmlParams params = new HttpXmlParams();
            // The timeouts go through the OsUpdateXmlService(HttpXmlParams) constructor, while the
            // other tests use the default one.
            params.setConnectTimeout(5000);
            params.setReadTimeout(5000);
            OsUpdateXmlService service = new OsUpdateXmlService(params);
            String url = server.url + "/update";

            // The app is already reported at version 5 here, so this request is about the image.
            FotaRootXmlInfo image1 = service.getUpdateInfoFromRemote(url, heads("1.0", "com.example.a:5"));
            assertTrue(image1.isFotaUpdate());
            assertTrue(image1.isHasUpdate());
            assertEquals("2.0", image1.getSystemVersion());
            // Size comes back as the raw text from the XML, not as a number.
            assertEquals("3000", image1.getSize());
            // "%032x" pads with leading zeros, so a digest whose BigInteger form is shorter still
            // compares as 32 lowercase hex characters.
            assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(image))),
                    image1.getDownloadMd5());
            assertEquals(1, image1.getSplitNum());
            assertEquals(server.url + "/system-2.0.zip", image1.getDownloadUrl());

            // On 2.0 the image is no longer offered, but the older app version is, which gives
            // update type 1.
            FotaRootXmlInfo apps = service.getUpdateInfoFromRemote(url, heads("2.0", "com.example.a:3"));
            assertFalse(apps.isFotaUpdate());
            assertTrue(apps.isAppUpdate());
            assertEquals(1, apps.getUpdateType());
            assertEquals(1, apps.getSystemAppXmlInfos().size());
            SystemAppXmlInfo app = apps.getSystemAppXmlInfos().get(0);
            assertEquals("com.example.a", app.getPackageName());
            assertEquals(5, app.getVersionCode());
            assertEquals("500", app.getSize());

            // Fetching the XML and parsing it in two steps must give the same error and item URL
            // as the one-step call.
            String xml = service.getXmlFromRemote(url, heads("2.0", "com.example.a:3"));
            assertTrue(xml.contains("<PackageName>com.example.a</PackageName>"));
            FotaRootXmlInfo parsed = service.getUpdateInfoFromXml(xml);
            assertEquals(apps.getError(), parsed.getError());
            assertEquals(app.getDownloadUrl(), parsed.getSystemAppXmlInfos().get(0).getDownloadUrl());
        }
    }

    @Test
    public void aRefusedCheckThrows() throws Exception {
        try (StubServer server = new StubServer()) {
            try {
                // /nothing is a path the server answers with 404, and the thrown IOException must
                // carry that code in its message.
                new OsUpdateXmlService().getUpdateInfoFromRemote(server.url + "/nothing", heads("1.0", ""));
                fail("a 404 answer must throw");
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("404"));
            }
        }
    }
}
