package com.soltefen.mobile.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogFactoryTest {

    @After
    public void tearDown() {
        LogFactory.setRemoteLogger(null);
    }

    @Test
    public void formatsEachLevelToItsPriorityAndHandsItToTheRemoteLogger() {
        final List<String> remote = new ArrayList<>();
        LogFactory.setRemoteLogger(new BaseLogger(null) {
            @Override
            public String getTag() {
                return "remote";
            }

            @Override
            public void writeLog(char level, String message, Throwable e, Object... args) {
                remote.add(level + ":" + format(message, args));
            }
        });
        Logger logger = LogFactory.getLogger(LogFactoryTest.class);

        logger.log('d', "count=%d", 3);
        logger.log('e', "failed %s", new IllegalStateException("boom"), "upload");
        logger.log('s', "server %s", "report");
        logger.log('w', "pattern {} kept", "x");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LogFactoryTest");
        assertEquals(4, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("count=3", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertTrue(logs.get(1).msg.startsWith("failed upload\njava.lang.IllegalStateException: boom"));
        assertEquals(Log.INFO, logs.get(2).type);
        assertEquals("pattern {} kept", logs.get(3).msg);
        assertEquals(Log.WARN, logs.get(3).type);
        assertEquals("[d:count=3, e:failed upload, s:server report, w:pattern {} kept]", remote.toString());
    }
}
