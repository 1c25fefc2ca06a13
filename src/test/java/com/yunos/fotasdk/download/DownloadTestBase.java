/*
 * Each download test gets a new StubServer and Host, and the server is closed after every test.
 * checkForUpdate sends the system and app-list headers to the server's /update path and returns
 * the parsed info for the test to hand to a downloader. target resolves where a finished file
 * should land in the host's folder.
 */
package com.yunos.fotasdk.download;

import com.yunos.fotasdk.StubServer;
import com.yunos.fotasdk.httpxml.OsUpdateXmlService;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.util.FotaConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each download test gets the stand-in server and a host, and checks for its update as a device with system 1.0. */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {
    StubServer server;
    Host host;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        host = new Host();
    }

    @After
    public void stopServer() {
        server.close();
    }

    FotaRootXmlInfo checkForUpdate(String applist) throws Exception {
        Map<String, String> heads = new HashMap<String, String>();
        heads.put(FotaConstants.SYSTEM_KEY, "1.0");
        // applist takes "package:versionCode" entries. An empty string reports no apps.
        heads.put(FotaConstants.APPLIST_KEY, applist);
        return new OsUpdateXmlService().getUpdateInfoFromRemote(server.url + "/update", heads);
    }

    File target(String folder, String name) {
        // Goes through the host's getFileDownloadDir, which also creates the folder, so the path
        // matches the one the downloader is given.
        return new File(host.getFileDownloadDir(folder), name);
    }
}
