package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Replacement for the phone maker's UI class that no registry serves: hands out a DirectGraphics
 * that draws through the MIDP Graphics it wraps.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
