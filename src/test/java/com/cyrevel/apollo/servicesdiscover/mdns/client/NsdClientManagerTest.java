/*
 * Tests NsdClientManager.discoverService against ShadowNsdManager, driving the registered
 * discovery and resolve listeners by hand. A second discovery for a name that is already running
 * is refused with PARAMS_ERROR and registers no second listener. A resolve that returns a
 * different service name fails with UNKNOW_EXCEPTION even though host and port are set, and it
 * ends that discovery.
 */
package com.cyrevel.apollo.servicesdiscover.mdns.client;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.cyrevel.apollo.servicesdiscover.com.ComData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NsdClientManagerTest {

    /**
     * Records 0 for a success and the error code for a failure, so the whole sequence of outcomes
     * can be compared as a list.
     */
    static class Failures implements NsdClientManager.DiscoverServiceListener {
        final List<Integer> mCodes = new ArrayList<>();

        public void onSuccess(NsdServiceAddress address) { mCodes.add(0); }
        public void onFailed(String name, String reason, int code) { mCodes.add(code); }
    }

    /**
     * The service type must be ComData.SERVICE_TYPE, which is the type the discovery listeners are
     * kept under.
     */
    private NsdServiceInfo info(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(ComData.SERVICE_TYPE);
        return info;
    }

    @Test
    public void aRunningNameIsRefusedAndAResolveForAnotherNameFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowNsdManager nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
        NsdClientManager manager = new NsdClientManager(context);
        Failures first = new Failures();
        Failures second = new Failures();
        manager.discoverService("printer", first);
        manager.discoverService("printer", second);
        assertEquals(Arrays.asList(ComData.PARAMS_ERROR), second.mCodes);
        assertEquals(1, nsd.getDiscoveryListeners(ComData.SERVICE_TYPE).size());

        NsdServiceInfo found = info("printer");
        // Reporting the service found makes the manager start a resolve, whose listener is then
        // looked up by this same info.
        nsd.getDiscoveryListeners(ComData.SERVICE_TYPE).get(0).onServiceFound(found);
        NsdServiceInfo other = info("scanner");
        other.setHost(InetAddress.getByName("127.0.0.1"));
        other.setPort(9100);
        // The name "scanner" does not match the "printer" being looked for, so the resolve fails
        // despite a valid host and port.
        nsd.getResolveListeners(found).get(0).onServiceResolved(other);
        assertEquals(Arrays.asList(ComData.UNKNOW_EXCEPTION), first.mCodes);
        // The failed resolve ended the discovery, so the name may be discovered again.
        manager.discoverService("printer", second);
        // second's list still holds only the earlier refusal, so this call was accepted.
        assertEquals(Arrays.asList(ComData.PARAMS_ERROR), second.mCodes);
        assertEquals(1, nsd.getDiscoveryListeners(ComData.SERVICE_TYPE).size());
    }
}
