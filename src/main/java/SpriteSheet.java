import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image holding numbered frames. A sheet file is the frame count, then the x, y, width and
 * height of each frame in the image (shorts), then the length and bytes of the PNG image.
 */
public final class SpriteSheet {
    public int frameCount;
    private final String name;
    private final short[] frames;
    private Image image;

    /**
     * Reads only the frame table; the image is read by load, or by the first draw.
     */
    public SpriteSheet(final String name) throws Exception {
        this.name = name;
        final DataInputStream stream = Rand.openStream(name);
        this.frameCount = stream.readShort();
        this.frames = new short[this.frameCount * 4];
        for (int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = stream.readShort();
        }
        stream.close();
    }

    public final void load() throws Exception {
        if (this.image == null) {
            final DataInputStream stream = Rand.openStream(this.name);
            stream.skip(2 + this.frames.length * 2);
            final byte[] png = new byte[stream.readInt()];
            stream.readFully(png);
            stream.close();
            this.image = Image.createImage(png, 0, png.length);
        }
    }

    public final int getWidth(final int frame) {
        return this.frames[frame * 4 + 2];
    }

    public final int getHeight(final int frame) {
        return this.frames[frame * 4 + 3];
    }

    /**
     * The transform is a MIDP Sprite code (0 none, 1 mirrored and turned, 2 mirrored, 3 turned).
     * A sheet whose image cannot be read draws nothing.
     */
    public final void draw(final Graphics g, final int frame, final int x, final int y, final int anchor, final int transform) {
        try {
            this.load();
        }
        catch (Exception ex) {
            return;
        }
        final int i = frame * 4;
        final int midpAnchor = anchor & 0xFFFFFF;
        g.drawRegion(this.image, this.frames[i], this.frames[i + 1], this.frames[i + 2], this.frames[i + 3], transform, x, y,
                (midpAnchor == 0) ? (Graphics.TOP | Graphics.LEFT) : midpAnchor);
    }

    public final Image getImage(final int frame) throws Exception {
        this.load();
        final int i = frame * 4;
        return Image.createImage(this.image, this.frames[i], this.frames[i + 1], this.frames[i + 2], this.frames[i + 3], 0);
    }
}
