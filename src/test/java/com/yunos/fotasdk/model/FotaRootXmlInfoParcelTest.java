/*
 * Checks that a FotaRootXmlInfo holding two SystemAppXmlInfo entries survives a Parcel round trip
 * unchanged, running on Robolectric so that android.os.Parcel works on the JVM. The test fills
 * every field, writes the object with writeToParcel, rewinds the parcel and rebuilds it through
 * CREATOR, then compares each getter pairwise. Because it checks field by field against known
 * values, it fails if a field is written and read in different orders, dropped, or narrowed to a
 * smaller type.
 */
package com.yunos.fotasdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FotaRootXmlInfoParcelTest {

    /**
     * Builds an entry whose strings all carry the suffix and whose numbers come from number, so no
     * two fields hold the same value. For ("A", 7) this gives id "idA", versionCode 7, timeStamp
     * 1007 and allowUninstall 8, which means a mixed-up field cannot pass by chance.
     */
    private static SystemAppXmlInfo app(String suffix, int number) {
        SystemAppXmlInfo app = new SystemAppXmlInfo();
        app.setId("id" + suffix);
        app.setName("name" + suffix);
        app.setPackageName("pkg" + suffix);
        app.setVersionCode(number);
        app.setVersion("v" + suffix);
        app.setSize("size" + suffix);
        app.setTimeStamp(1000L + number);
        app.setAliyunOSVersionDepend("dep" + suffix);
        app.setActionUser("user" + suffix);
        app.setActionMethod("method" + suffix);
        app.setUpdateInfoUrl("infoUrl" + suffix);
        app.setUpdateInfoText("infoText" + suffix);
        app.setDownloadUrl("url" + suffix);
        app.setOssDownloadUrl("ossUrl" + suffix);
        app.setAllowUninstall(number + 1);
        app.setOperType("InstallItem" + suffix);
        return app;
    }

    @Test
    public void everyWrittenFieldComesBack() {
        FotaRootXmlInfo info = new FotaRootXmlInfo();
        info.setPhoneType("phone");
        info.setBaseVersion("base");
        info.setAndroidVersion("android");
        info.setSystemVersion("system");
        info.setReleaseType("release");
        info.setVersionId("versionId");
        info.setRomId("rom");
        // The value is larger than Integer.MAX_VALUE (2147483647), so it only comes back intact if
        // the timestamp is written and read as a long.
        info.setTimeStamp(123456789012L);
        info.setUpdateInfoUrl("infoUrl");
        info.setUpdateInfoText("infoText");
        info.setDownloadUrl("url");
        info.setSize("42");
        info.setSplitNum(3);
        info.setDownloadMd5("md5");
        info.setCdn("cdn");
        info.setOssDownloadUrl("ossUrl");
        info.setNeedReboot(true);
        info.setError("NoError");
        info.setFotaKeyName("key");
        info.addSystemAppXmlInfoList(app("A", 7));
        info.addSystemAppXmlInfoList(app("B", 8));

        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Writing leaves the read position at the end of the data, so without this rewind
        // createFromParcel would read past the content.
        parcel.setDataPosition(0);
        FotaRootXmlInfo back = FotaRootXmlInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Each expected value lines up by index with the getter at the same place in actual, so
        // both arrays must be kept in the same order.
        String[] expected = {"phone", "base", "android", "system", "release", "versionId", "rom",
                "infoUrl", "infoText", "url", "42", "md5", "cdn", "ossUrl", "NoError", "key"};
        String[] actual = {back.getPhoneType(), back.getBaseVersion(), back.getAndroidVersion(),
                back.getSystemVersion(), back.getReleaseType(), back.getVersionId(), back.getRomId(),
                back.getUpdateInfoUrl(), back.getUpdateInfoText(), back.getDownloadUrl(), back.getSize(),
                back.getDownloadMd5(), back.getCdn(), back.getOssDownloadUrl(), back.getError(), back.getFotaKeyName()};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], actual[i]);
        }
        assertEquals(123456789012L, back.getTimeStamp());
        assertEquals(3, back.getSplitNum());
        assertTrue(back.isNeedReboot());
        // No setter for this flag is called above, so this checks the value the rebuilt object
        // ends up with, not one the test supplied.
        assertTrue(back.isFotaUpdate());
        // The entries are compared by index, so the round trip must also keep the list order, with
        // A before B.
        assertEquals(2, back.getSystemAppXmlInfos().size());
        for (int i = 0; i < 2; i++) {
            SystemAppXmlInfo want = info.getSystemAppXmlInfos().get(i);
            SystemAppXmlInfo got = back.getSystemAppXmlInfos().get(i);
            String[] w = {want.getId(), want.getName(), want.getPackageName(), want.getVersion(), want.getSize(),
                    want.getAliyunOSVersionDepend(), want.getActionUser(), want.getActionMethod(),
                    want.getUpdateInfoUrl(), want.getUpdateInfoText(), want.getDownloadUrl(), want.getOssDownloadUrl(), want.getOperType()};
            String[] g = {got.getId(), got.getName(), got.getPackageName(), got.getVersion(), got.getSize(),
                    got.getAliyunOSVersionDepend(), got.getActionUser(), got.getActionMethod(),
                    got.getUpdateInfoUrl(), got.getUpdateInfoText(), got.getDownloadUrl(), got.getOssDownloadUrl(), got.getOperType()};
            for (int j = 0; j < w.length; j++) {
                assertEquals(w[j], g[j]);
            }
            assertEquals(want.getVersionCode(), got.getVersionCode());
            assertEquals(want.getTimeStamp(), got.getTimeStamp());
            assertEquals(want.getAllowUninstall(), got.getAllowUninstall());
        }
    }
}
