/*
 * Enumerates Unknown, Windows, Linux, Mac and VMWare as operating system kinds.
 */
package com.tools.netgel.netx;

/**
 * Operating systems
 */
public enum OsType {
    Unknown,
    Windows,
    Linux,
    Mac,
    VMWare
}
