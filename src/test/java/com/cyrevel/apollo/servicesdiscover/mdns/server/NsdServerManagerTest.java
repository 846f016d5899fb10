/*
 * Tests NsdServerManager.registerService. Bad ports and an empty name throw
 * IllegalArgumentException. A valid call returns the port and reports to the listener, with a
 * result that depends on whether the machine has an IP address. Repeating the registration gives
 * the same answer again.
 */
package com.cyrevel.apollo.servicesdiscover.mdns.server;

import com.cyrevel.apollo.servicesdiscover.com.ComData;
import com.cyrevel.apollo.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class NsdServerManagerTest {

    @Test
    public void registerServiceRefusesBadArgumentsAndAnswersARepeatAtOnce() throws Exception {
        NsdServerManager manager = new NsdServerManager(RuntimeEnvironment.getApplication());
        final List<String> heard = new ArrayList<>();
        NsdServerManager.RegisterListener listener = new NsdServerManager.RegisterListener() {
            public void onSuccess(int port, String name) { heard.add(port + " " + name); }
            public void onFailed(int port, String reason, int code) { heard.add(port + " failed " + code); }
        };
        // Each row breaks one rule: port 0, port 65536 (one above the largest TCP port), and an
        // empty name.
        Object[][] refused = {{0, "apollo"}, {65536, "apollo"}, {40123, ""}};
        for (Object[] args : refused) {
            try {
                manager.registerService((Integer) args[0], (String) args[1], listener);
                fail("accepted " + Arrays.toString(args));
            } catch (IllegalArgumentException expected) {
            }
        }

        // The machine's address goes into the announcement; without one registration fails.
        String heardFirst = ComData.INVALID_IP.equals(Utils.GetIpAddress())
                ? "40123 failed " + ComData.NETWORK_EXCEPTION : "40123 apollo";
        // The return value is the port passed in, whether the listener then hears success or
        // failure.
        assertEquals(40123, manager.registerService(40123, "apollo", listener));
        assertEquals(Arrays.asList(heardFirst), heard);
        // A second registration with the same name would fail in NsdManager; this one is answered at once.
        manager.registerService(40123, "apollo", listener);
        // The repeated call adds a second entry equal to the first outcome.
        assertEquals(heardFirst, heard.get(1));
    }
}
