/*
 * Enumerates the screen types Main, NavigationDrawer and LinearLayout.
 */
package com.tools.netgel.netx;

/**
 * Screen types
 */
public enum ScreenType {
    Main,
    NavigationDrawer,
    LinearLayout
}
