/*
 * Holds the launcher's fixed dark palette as shared Color constants and builds fonts from Java's
 * logical sans-serif and monospaced families, which map to an installed font on each platform;
 * every call returns a new Font of the requested point size.
 */
package com.ct.client;

import java.awt.Color;
import java.awt.Font;

/** Colours and fonts of the launcher window. */
public final class Theme {
    public static final Color BACKGROUND = new Color(0x16, 0x18, 0x1D);
    public static final Color SURFACE = new Color(0x20, 0x23, 0x2A);
    public static final Color BORDER = new Color(0x34, 0x38, 0x42);
    public static final Color TEXT = new Color(0xEC, 0xEE, 0xF2);
    public static final Color TEXT_MUTED = new Color(0x9A, 0xA1, 0xAE);
    public static final Color ACCENT = new Color(0x4C, 0xB7, 0x82);
    public static final Color CORAL = new Color(0xF2, 0x6D, 0x5B);

    private Theme() {
    }

    public static Font ui(int size) {
        return new Font(Font.SANS_SERIF, Font.PLAIN, size);
    }

    public static Font uiBold(int size) {
        return new Font(Font.SANS_SERIF, Font.BOLD, size);
    }

    public static Font mono(int size) {
        return new Font(Font.MONOSPACED, Font.PLAIN, size);
    }
}
