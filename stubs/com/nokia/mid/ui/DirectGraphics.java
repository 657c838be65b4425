package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Replacement for the phone maker's UI class that no registry serves: draws a whole image with a
 * MIDP transform code (2 = mirrored) through Graphics.drawRegion.
 */
public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), manipulation, x, y, anchor);
    }
}
