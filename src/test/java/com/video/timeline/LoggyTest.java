package com.video.timeline;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggyTest {

    @Test
    public void logsAtDebugUnderTheTimelineTag() {
        Loggy.d("frame ready");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TimeLineView");
        assertEquals(1, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("frame ready", logs.get(0).msg);
    }
}
