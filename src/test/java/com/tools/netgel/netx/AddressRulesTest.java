package com.tools.netgel.netx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AddressRulesTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void networkRangeFromLittleEndianDhcpAddress() {
        NetXApp netXApp = NetXApp.getInstance(RuntimeEnvironment.getApplication());
        PacketData range = netXApp.findNetworkRange(198 | (51 << 8) | (100 << 16) | (200 << 24));
        assertArrayEquals(new byte[]{(byte) 198, 51, 100, 1}, range.getHeader());
        assertArrayEquals(new byte[]{(byte) 198, 51, 100, (byte) 254}, range.getMac());
        assertNull(netXApp.findNetworkRange(0));
    }

    private static NetworkSettings device(String ip, String mac, boolean present) {
        NetworkSettings device = new NetworkSettings(19, new ArrayList<>(Arrays.asList(ip)), mac, 1);
        device.setOptions(new BooleanPair(false, present));
        return device;
    }

    @Test
    public void registryListsPresentDevicesByAddressThenAbsentOnes() {
        DeviceRegistry registry = new DeviceRegistry();
        NetworkSettings absentFirst = device("127.0.0.9", "02:00:00:00:00:01", false);
        NetworkSettings absentSecond = device("127.0.0.9", "02:00:00:00:00:02", false);
        NetworkSettings presentHigh = device("192.0.2.10", "02:00:00:00:00:03", true);
        NetworkSettings presentNine = device("192.0.2.9", "02:00:00:00:00:04", true);
        NetworkSettings presentShared = device("127.0.0.9", "02:00:00:00:00:05", true);
        for (NetworkSettings item : Arrays.asList(absentFirst, absentSecond, presentHigh, presentNine, presentShared)) {
            registry.add(item);
        }
        List<NetworkSettings> order = new ArrayList<>(registry.getDevices());
        assertEquals(Arrays.asList(presentShared, presentNine, presentHigh, absentFirst, absentSecond), order);

        registry.remove(absentFirst);
        assertEquals(Arrays.asList(presentShared, presentNine, presentHigh, absentSecond), new ArrayList<>(registry.getDevices()));
    }
}
