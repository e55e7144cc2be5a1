/*
 * Takes the place of Robolectric's ShadowTabHost and its ShadowTabSpec, so the real TabHost code
 * (tabs, indicators, current tab, change listener) runs.
 */
package com.tools.netgel.netx;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
