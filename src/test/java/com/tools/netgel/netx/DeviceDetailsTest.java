/*
 * Checks the tabbed device details opened from the main list: which tabs each device gets, what
 * the Info tab shows, when the Monitor tab refuses to open, and how the current tab's icon is
 * tinted. Both tests build the same MainScreenFixture data, start MainActivity through it, then
 * open a device by MAC and switch tabs with the fixture's helpers. The class is configured with
 * the RealTabHost shadows in place of the default TabHost shadow.
 */
package com.tools.netgel.netx;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class DeviceDetailsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    // Returns the Info tab's name, address, MAC, vendor and type texts in that order, so all five
    // can be compared with one list.
    private static List<String> info(Fragment fragment) {
        View view = fragment.getView();
        return Arrays.asList(
                ((TextView) view.findViewById(R.id.textViewNameValue)).getText().toString(),
                ((TextView) view.findViewById(R.id.textViewAddressValue)).getText().toString(),
                ((TextView) view.findViewById(R.id.textViewMACAddressValue)).getText().toString(),
                ((TextView) view.findViewById(R.id.textViewVendorValue)).getText().toString(),
                ((TextView) view.findViewById(R.id.textViewTypeValue)).getText().toString());
    }

    @Test
    public void fourTabsOpenAndMonitorIsRefusedWithoutSshUser() throws Exception {
        // Built only for its side effects; the test afterwards uses the fixture's static constants
        // and start().
        new MainScreenFixture("Office", "00:11:22:33:44:02");
        MainActivity activity = MainScreenFixture.start().get();

        DeviceDetailsFragment details = MainScreenFixture.open(activity, MainScreenFixture.NAMED_MAC);
        TabHost tabHost = MainScreenFixture.tabs(details);
        assertEquals(4, tabHost.getTabWidget().getTabCount());
        Fragment infoTab = details.getChildFragmentManager().findFragmentByTag("Info");
        assertTrue(infoTab instanceof DeviceInfoFragment);
        assertEquals(Arrays.asList("Backup NAS", "127.0.0.9", MainScreenFixture.NAMED_MAC, "Synology", "NAS"), info(infoTab));

        assertTrue(MainScreenFixture.tap(details, 1) instanceof WakeAndSshSettingsFragment);
        assertTrue(MainScreenFixture.tap(details, 2) instanceof ToolsFragment);

        // For this fixture device, tapping tab 3 shows the configure_ssh toast and leaves Tools,
        // the tab picked just before, as current.
        MainScreenFixture.tap(details, 3);
        assertEquals(activity.getString(R.string.configure_ssh), ShadowToast.getTextOfLatestToast());
        assertEquals("Tools", tabHost.getCurrentTabTag());

        // With hideMACAddress set to 1, selecting Info again shows the MAC masked as
        // XX:XX:XX:XX:XX:XX.
        NetXApp.getInstance(activity).setHideMACAddress(1);
        Fragment maskedInfo = MainScreenFixture.tap(details, 0);
        assertEquals("XX:XX:XX:XX:XX:XX", info(maskedInfo).get(2));

        // The phone's own entry gets only three tabs and no view at index 3. Its name is
        // Build.MODEL, its MAC is masked by the setting above, and Tools sits at index 1.
        activity.onBackPressed();
        DeviceDetailsFragment phone = MainScreenFixture.open(activity, MainScreenFixture.PHONE_MAC);
        TabHost phoneTabs = MainScreenFixture.tabs(phone);
        assertEquals(3, phoneTabs.getTabWidget().getTabCount());
        assertNull(phoneTabs.getTabWidget().getChildTabViewAt(3));
        assertEquals(Arrays.asList(Build.MODEL, MainScreenFixture.PHONE_IP, "XX:XX:XX:XX:XX:XX", "Apple", "Smartphone"),
                info(phone.getChildFragmentManager().findFragmentByTag("Info")));
        assertTrue(MainScreenFixture.tap(phone, 1) instanceof ToolsFragment);
    }

    @Test
    public void currentTabIconStandsOutFromTheOthersAndItsBackground() throws Exception {
        new MainScreenFixture("Office", "00:11:22:33:44:02");
        MainActivity activity = MainScreenFixture.start().get();
        ThemeColors theme = NetXApp.getInstance(activity).getThemeColors();
        DeviceDetailsFragment details = MainScreenFixture.open(activity, MainScreenFixture.PRESENT_MAC);
        MainScreenFixture.tap(details, 2);
        TabWidget tabs = MainScreenFixture.tabs(details).getTabWidget();
        ColorFilter current = ((ImageView) tabs.getChildTabViewAt(2).findViewById(android.R.id.icon)).getColorFilter();
        for (int i : new int[]{0, 1, 3}) {
            assertNotEquals(current, ((ImageView) tabs.getChildTabViewAt(i).findViewById(android.R.id.icon)).getColorFilter());
        }
        assertNotEquals(new PorterDuffColorFilter(theme.textColor, PorterDuff.Mode.SRC_ATOP), current);
    }
}
