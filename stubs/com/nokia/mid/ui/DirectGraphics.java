package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Replacement for the phone maker's UI class that no registry serves: draws a whole image,
 * mirrored when the manipulation holds FLIP_HORIZONTAL, through Graphics.drawRegion.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                ((manipulation & FLIP_HORIZONTAL) != 0) ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
    }
}
