/*
 * Stand-in for the native screen recorder's VideoQuality (cn.uc.librendr, not here): the quality
 * Tictac asks for.
 */
package cn.uc.librendr.lib.screencap;

public enum VideoQuality {
    HIGHEST
}
