/*
 * Checks that the tag and debug switch held statically in LogTag take effect on UpdateLog calls
 * made afterwards, with the output read back from Robolectric's ShadowLog.
 */
package com.yunos.fotasdk.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTagTest {
    /**
     * JUnit builds a fresh instance for each test, so these fields capture the global settings
     * just before the test runs, and restore() puts them back for other tests.
     */
    private final String oldTag = LogTag.getTAG();
    private final boolean oldDebug = LogTag.getDEBUG();

    @After
    public void restore() {
        LogTag.setTAG(oldTag);
        LogTag.setDEBUG(oldDebug);
    }

    @Test
    public void tagAndDebugSwitchApplyToLaterLogCalls() {
        LogTag.setTAG("MyUpdater");
        LogTag.setDEBUG(false);
        // With DEBUG off, this debug line must not appear, while the error line below still must.
        // That is why exactly two entries are expected, in call order.
        UpdateLog.d("hidden");
        UpdateLog.e("shown");
        LogTag.setDEBUG(true);
        UpdateLog.d("visible");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MyUpdater");
        assertEquals(2, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("shown", logs.get(0).msg);
        assertEquals(Log.DEBUG, logs.get(1).type);
        assertEquals("visible", logs.get(1).msg);
        assertEquals("MyUpdater", LogTag.getTAG());
    }
}
