/*
 * Checks three helpers under Robolectric. It checks that MapUtil.stringToMap decodes an access
 * string and keeps key order, and that MyFunctions.formatDateApp gives back an unparseable date
 * unchanged. It also checks that MultipartUtility.finish throws when the in-process stub server
 * refuses the request.
 */
package com.mivitra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivitra.AppTestSupport;
import com.mivitra.Server_Configuration.MultipartUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void accessStringsAreDecodedInOrderAndEmptyGivesNoBatch() {
        // B9 comes before B1, so the key assertion would catch sorted output; only B1's value is
        // checked, where "+" must decode to a space.
        Map<String, String> access = MapUtil.stringToMap("B9=Z%20Batch_1_0&B1=A+Batch_0_1");
        assertEquals(List.of("B9", "B1"), List.copyOf(access.keySet()));
        assertEquals("A Batch_0_1", access.get("B1"));
        assertTrue(MapUtil.stringToMap("").isEmpty());
    }

    @Test
    public void aDateThatDoesNotParseIsShownAsItIs() {
        assertEquals("not set", MyFunctions.formatDateApp("not set", RuntimeEnvironment.getApplication()));
        // The digits fit a date shape, but month 13 and day 45 are out of range, so the input is
        // expected back as it is.
        assertEquals("2026-13-45", MyFunctions.formatDateApp("2026-13-45", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aRequestThatTheServerRefusesThrows() throws Exception {
        StubServer server = AppTestSupport.startServer();
        try {
            // The query has contacts but no msg, and the form field goes in the body, which the
            // gateway reads and ignores, so the stub answers 400.
            MultipartUtility multipart = new MultipartUtility("https://sms.example/app/smsapi/index.php?contacts=98", "UTF-8");
            multipart.addFormField("close", "close");
            multipart.finish();
            fail("a 400 answer must throw");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("400"));
        } finally {
            // This is in finally so the server stops even when an assertion fails.
            server.stop();
        }
    }
}
