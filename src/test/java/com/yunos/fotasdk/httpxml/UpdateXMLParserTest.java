/*
 * Feeds hand-built XML to getUpdateInfoFromXml. doc writes a fixed FOTA_Image block with a chosen
 * Error, and section adds app sections, each with a list of items. The cases fix the parse rules.
 * An image Error of NoError makes an image update, not an app update. Otherwise, app sections with
 * NoError add their items in document order, and a section with another Error adds none. An
 * ActionMethod of 1 sets needReboot and 0 does not. Null, empty, cut-off or wrongly rooted text
 * gives an empty info.
 */
package com.yunos.fotasdk.httpxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.model.SystemAppXmlInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateXMLParserTest {
    private final OsUpdateXmlService service = new OsUpdateXmlService();

    private static String doc(String imageError, String sections) {
        // Every element sits on its own indented line, so the parser has to pass over whitespace
        // text between elements.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<YunOS_Update>\n  <FOTA_Info>\n    <FOTA_Image>\n"
                + "      <Error>" + imageError + "</Error>\n      <SystemVersion>2.0</SystemVersion>\n"
                + "      <Size>1234</Size>\n      <SplitNum>3</SplitNum>\n      <TimeStamp>99</TimeStamp>\n"
                + "      <DownloadMd5>abc</DownloadMd5>\n      <DownloadUrl>http://h/s.zip</DownloadUrl>\n"
                + "    </FOTA_Image>\n  </FOTA_Info>\n" + sections + "</YunOS_Update>\n";
    }

    /**
     * Builds "<name><Error>error</Error><list><item>child</item>...</list></name>". Each child is
     * inserted raw, so one child string may hold several fields.
     */
    private static String section(String name, String error, String item, String... children) {
        StringBuilder s = new StringBuilder("  <" + name + ">\n    <Error>" + error + "</Error>\n    <list>\n");
        for (String child : children) {
            s.append("      <").append(item).append(">").append(child).append("</").append(item).append(">\n");
        }
        return s.append("    </list>\n  </").append(name).append(">\n").toString();
    }

    @Test
    public void indentedImageUpdateFillsTheImageAndSkipsApps() {
        // The image has NoError, so the image fields are filled and updateType stays 0, even
        // though an UPDATE_Info section with NoError follows.
        FotaRootXmlInfo info = service.getUpdateInfoFromXml(doc("NoError",
                section("UPDATE_Info", "NoError", "UpdateItem", "<PackageName>p</PackageName>")));
        assertTrue(info.isFotaUpdate());
        assertTrue(info.isHasUpdate());
        assertFalse(info.isAppUpdate());
        assertEquals("NoError", info.getError());
        assertEquals("2.0", info.getSystemVersion());
        assertEquals("1234", info.getSize());
        assertEquals(3, info.getSplitNum());
        assertEquals(99L, info.getTimeStamp());
        assertEquals("abc", info.getDownloadMd5());
        assertEquals("http://h/s.zip", info.getDownloadUrl());
        assertEquals(0, info.getUpdateType());
    }

    @Test
    public void appSectionsGiveTheirItemsWhenTheImageHasNoUpdate() {
        // The image says NoUpdateAvailable, so SystemVersion stays null while the error text is
        // kept. The three NoError sections give four items in document order, and the last
        // UPDATE_Info, marked NoUpdateAvailable, adds nothing for e.
        FotaRootXmlInfo info = service.getUpdateInfoFromXml(doc("NoUpdateAvailable",
                section("UPDATE_Info", "NoError", "UpdateItem",
                        "<PackageName>a</PackageName><VersionCode>5</VersionCode><ActionMethod>0</ActionMethod>",
                        "<PackageName>b</PackageName><VersionCode>x</VersionCode><Size>7</Size>")
                + section("INSTALL_Info", "NoError", "InstallItem", "<PackageName>c</PackageName><ActionMethod>1</ActionMethod>")
                + section("DELETE_Info", "NoError", "DeleteItem", "<PackageName>d</PackageName>")
                + section("UPDATE_Info", "NoUpdateAvailable", "UpdateItem", "<PackageName>e</PackageName>")));
        assertFalse(info.isFotaUpdate());
        assertEquals("NoUpdateAvailable", info.getError());
        assertNull(info.getSystemVersion());
        assertTrue(info.isHasUpdate());
        assertTrue(info.isAppUpdate());
        assertEquals(1, info.getUpdateType());
        // Item c's ActionMethod of 1 sets the reboot flag.
        assertTrue(info.isNeedReboot());
        assertEquals(4, info.getSystemAppXmlInfos().size());
        String[] packages = {"a", "b", "c", "d"};
        // Each item's operType is the tag name of its element.
        String[] operTypes = {"UpdateItem", "UpdateItem", "InstallItem", "DeleteItem"};
        for (int i = 0; i < 4; i++) {
            SystemAppXmlInfo app = info.getSystemAppXmlInfos().get(i);
            assertEquals(packages[i], app.getPackageName());
            assertEquals(operTypes[i], app.getOperType());
        }
        assertEquals(5, info.getSystemAppXmlInfos().get(0).getVersionCode());
        // a field that is not a number reads as 0 and the rest of the item still parses
        assertEquals(0, info.getSystemAppXmlInfos().get(1).getVersionCode());
        // Size is kept as text, unlike VersionCode, which is parsed.
        assertEquals("7", info.getSystemAppXmlInfos().get(1).getSize());
    }

    @Test
    public void noRebootWithoutActionMethodOne() {
        FotaRootXmlInfo info = service.getUpdateInfoFromXml(doc("NoUpdateAvailable",
                section("UPDATE_Info", "NoError", "UpdateItem", "<PackageName>a</PackageName><ActionMethod>0</ActionMethod>")));
        assertEquals(1, info.getSystemAppXmlInfos().size());
        assertFalse(info.isNeedReboot());
    }

    @Test
    public void badInputGivesAnEmptyInfo() {
        // The inputs are null, empty text, a document cut off after its opening tags, and a
        // different root element.
        String[] inputs = {null, "", "<YunOS_Update><FOTA_Info>", "<Other><FOTA_Info/></Other>"};
        for (String xml : inputs) {
            FotaRootXmlInfo info = service.getUpdateInfoFromXml(xml);
            // Each one must give no error text, no update and an item list that is empty rather
            // than null.
            assertNull(info.getError());
            assertFalse(info.isHasUpdate());
            assertEquals(0, info.getSystemAppXmlInfos().size());
        }
    }
}
