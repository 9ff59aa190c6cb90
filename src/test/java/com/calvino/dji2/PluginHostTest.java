/*
 * Checks that a CordovaHost routes the test action through the plugin manager and records the
 * answer as the callback id, OK and the JSON string "OK".
 */
package com.calvino.dji2;

import com.calvino.dji2.example.CordovaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {
    @Test
    public void testActionThroughPluginManagerAnswersOk() throws Exception {
        CordovaHost host = new CordovaHost();
        host.start();
        String id = host.exec("test", "[]");
        host.loop(500);
        assertTrue(host.results.toString(), host.results.contains(id + " OK \"OK\""));
        host.stop();
    }
}
