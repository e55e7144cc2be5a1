/*
 * Enumerates eight theme colour names, Orange through Blue_Grey, in declaration order.
 */
package com.tools.netgel.netx;

/**
 * Theme colors
 */
public enum ThemeColor {
    Orange,
    Red,
    Pink,
    Deep_Purple,
    Blue,
    Teal,
    Green,
    Blue_Grey
}
