/*
 * Loads a multi-piece animation either from an ".anm" stream or from one sprite sheet, and draws
 * its current frame by layering one image per piece slot. Both loaders fill three parallel arrays
 * indexed by animation, frame and slot: a piece entry, plus x and y offsets. Sheets come from the
 * shared RefCountedCache, and unload hands them back to it. Callers pick an animation with play,
 * step it with advanceFrame and paint it with draw. A negative animation number draws every piece
 * of that animation mirrored.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationSet {
    /**
     * An entry of 0 leaves the slot empty, a value v draws frame v-1 of pieces[slot], and a
     * negative v draws the same frame mirrored; the first dimension is the animation count.
     */
    private short[][][] pieceIndices;
    /**
     * Horizontal offset of each piece from the draw point, negated when drawing flipped; the width
     * code treats it as the piece's horizontal centre.
     */
    private short[][][] offsetX;
    /**
     * Vertical offset, which the height code treats as the piece's bottom edge, so a piece spans
     * from offsetY minus its height down to offsetY.
     */
    private short[][][] offsetY;
    /**
     * One sheet per slot; slot i of every frame always draws from pieces[i].
     */
    private SpriteSheet[] pieces;
    /**
     * Set only by loadSprites; in this mode every slot is drawn, while file mode skips zero
     * entries.
     */
    private boolean sheetMode;
    /**
     * When true, drawPieces keeps one Image per slot and reuses it while that slot shows the same
     * sheet frame; preloadPieces forces it off.
     */
    public boolean cacheImages;
    public Image[] cachedImages;
    /**
     * Sheet frame currently held in cachedImages for each slot; it starts at -65000, which no
     * drawn index can equal, so the first draw always fetches.
     */
    public int[] cachedImageIds;
    private int currentAnimation;
    /**
     * Position within the current animation; play resets it to 0.
     */
    public int currentFrame;
    /**
     * advanceFrame does nothing unless this is set, so a non-looping animation stays on frame 0
     * after play.
     */
    public boolean looping;
    /**
     * Chooses what advanceFrame does past the last frame: true wraps to 0, false holds the last
     * frame.
     */
    public boolean restartOnEnd;
    /**
     * Set by advanceFrame when the end is reached; cleared by play and by the next step that stays
     * inside the animation.
     */
    public boolean finished;
    /**
     * Source of every piece sheet; unload releases each one back to it.
     */
    private RefCountedCache loader;
    private boolean preloadPieces;

    /**
     * The options are stored before loading because both loaders read cacheImages and
     * preloadPieces; any name not ending in ".anm" is treated as one sprite sheet.
     */
    public AnimationSet(final String name, final boolean cacheImages, final boolean preloadPieces, final RefCountedCache loader) throws Exception {
        this.cacheImages = false;
        this.loader = loader;
        this.cacheImages = cacheImages;
        this.preloadPieces = preloadPieces;
        if (this.preloadPieces) {
            this.cacheImages = false;
        }
        if (name.endsWith(".anm")) {
            this.loadFromFile(name);
        }
        else {
            this.loadSprites(name);
        }
    }
    
    /**
     * Builds one animation per sheet frame, each holding a single frame with a single slot at
     * offset 0,0, so play(i) shows sheet frame i; a 3-frame sheet gets entries 1, 2 and 3.
     */
    private void loadSprites(final String name) throws Exception {
        this.sheetMode = true;
        this.pieces = new SpriteSheet[1];
        if (this.cacheImages) {
            this.cachedImageIds = new int[1];
            this.cachedImages = new Image[1];
            this.cachedImageIds[0] = -65000;
        }
        this.pieces[0] = this.loader.acquire(name);
        if (this.preloadPieces) {
            this.pieces[0].load();
        }
        final int pieceCount = this.pieces[0].frameCount;
        this.pieceIndices = new short[pieceCount][][];
        this.offsetX = new short[pieceCount][][];
        this.offsetY = new short[pieceCount][][];
        for (int i = 0; i < pieceCount; ++i) {
            this.pieceIndices[i] = new short[1][];
            this.offsetX[i] = new short[1][];
            this.offsetY[i] = new short[1][];
            for (int j = 0; j < 1; ++j) {
                this.pieceIndices[i][j] = new short[1];
                this.offsetX[i][j] = new short[1];
                this.offsetY[i][j] = new short[1];
                this.pieceIndices[i][j][0] = (short)(i + 1);
                this.offsetX[i][j][0] = 0;
                this.offsetY[i][j][0] = 0;
            }
        }
    }
    
    /**
     * After the skipped byte the stream holds a short piece count, one UTF sheet name per piece, a
     * short animation count, then per animation a short frame count and, per frame, an entry, x
     * and y short for every slot.
     */
    private void loadFromFile(final String name) throws Exception {
        final DataInputStream stream = Rand.openStream(name);
        // The leading byte is skipped
        stream.readByte();
        this.pieces = new SpriteSheet[stream.readShort()];
        if (this.cacheImages) {
            this.cachedImageIds = new int[this.pieces.length];
            this.cachedImages = new Image[this.pieces.length];
        }
        for (int i = 0; i < this.pieces.length; ++i) {
            final String pieceName = stream.readUTF();
            try {
                this.pieces[i] = this.loader.acquire(pieceName);
                if (this.preloadPieces) {
                    this.pieces[i].load();
                }
            }
            catch (Exception ex) {
                // A sheet that fails to acquire is reported and its slot stays null; reading goes
                // on, so the stream stays in step with the format.
                ex.printStackTrace();
            }
            if (this.cacheImages) {
                this.cachedImageIds[i] = -65000;
            }
        }
        final short animationCount = stream.readShort();
        this.pieceIndices = new short[animationCount][][];
        this.offsetX = new short[animationCount][][];
        this.offsetY = new short[animationCount][][];
        for (int j = 0; j < animationCount; ++j) {
            final short frameCount = stream.readShort();
            this.pieceIndices[j] = new short[frameCount][];
            this.offsetX[j] = new short[frameCount][];
            this.offsetY[j] = new short[frameCount][];
            for (int k = 0; k < frameCount; ++k) {
                this.pieceIndices[j][k] = new short[this.pieces.length];
                this.offsetX[j][k] = new short[this.pieces.length];
                this.offsetY[j][k] = new short[this.pieces.length];
                for (int l = 0; l < this.pieces.length; ++l) {
                    this.pieceIndices[j][k][l] = stream.readShort();
                    this.offsetX[j][k][l] = stream.readShort();
                    this.offsetY[j][k][l] = stream.readShort();
                }
            }
        }
        stream.close();
    }
    
    public final void advanceFrame() {
        if (this.looping) {
            ++this.currentFrame;
            // Example with 4 frames: a step from frame 3 reaches 4, which wraps to 0 with
            // restartOnEnd and otherwise stays at 3; finished is set either way.
            if (this.currentFrame >= this.getFrameCountOf(this.currentAnimation)) {
                if (this.restartOnEnd) {
                    this.currentFrame = 0;
                    this.finished = true;
                    return;
                }
                this.currentFrame = this.getFrameCountOf(this.currentAnimation) - 1;
                this.finished = true;
            }
            else {
                this.finished = false;
            }
        }
    }
    
    public final void play(final int currentAnimation, final boolean looping, final boolean restartOnEnd) {
        this.currentAnimation = currentAnimation;
        this.currentFrame = 0;
        this.looping = looping;
        this.restartOnEnd = restartOnEnd;
        this.finished = false;
    }
    
    public final int getFrameWidth() {
        int frameWidthAt = 0;
        // A negative animation or frame returns 0 without indexing the arrays.
        if (this.currentAnimation >= 0 && this.currentFrame >= 0) {
            frameWidthAt = this.getFrameWidthAt(this.currentAnimation, this.currentFrame);
        }
        return frameWidthAt;
    }
    
    /**
     * Returns the span between the outermost edges of the visible pieces, each centred on its
     * offsetX; with no visible piece the result is 0. Example: a 20-wide piece at offset 5 spans
     * -5 to 15, and a 10-wide piece in a later slot at 30 spans 24 to 36 with its extra pixel each
     * side, giving 41.
     */
    public final int getFrameWidthAt(final int animation, final int frame) {
        final short[] frameIndices = this.pieceIndices[animation][frame];
        int minX = 0;
        int maxX = 0;
        int first = 0;
        for (int i = 0; i < frameIndices.length; ++i) {
            // Math.abs makes mirrored entries count like plain ones.
            final int index = Math.abs(frameIndices[i]);
            if (index - 1 >= 0) {
                minX = this.offsetX[animation][frame][i] - this.pieces[i].getWidth(index - 1) / 2;
                maxX = this.offsetX[animation][frame][i] + this.pieces[i].getWidth(index - 1) / 2;
                first = i;
                break;
            }
        }
        // Starts after the first visible piece, which only counts through the first loop.
        for (int j = first + 1; j < this.pieces.length; ++j) {
            final int index = Math.abs(frameIndices[j]);
            if (index - 1 >= 0) {
                final int left = this.offsetX[animation][frame][j] - this.pieces[j].getWidth(index - 1) / 2 - 1;
                final int right = this.offsetX[animation][frame][j] + this.pieces[j].getWidth(index - 1) / 2 + 1;
                if (left < minX) {
                    minX = left;
                }
                if (right > maxX) {
                    maxX = right;
                }
            }
        }
        return maxX - minX;
    }
    
    public final int getFrameHeight() {
        int frameHeightAt = 0;
        if (this.currentAnimation >= 0 && this.currentFrame >= 0) {
            frameHeightAt = this.getFrameHeightAt(this.currentAnimation, this.currentFrame);
        }
        return frameHeightAt;
    }
    
    /**
     * Each piece hangs upward from its offsetY, and the result runs from the highest top to the
     * lowest bottom; both arguments pass through Math.abs, so a mirrored animation measures like
     * its plain one. Example: a 30-high piece at 0 and a 10-high piece at 5 give -30 to 5, a
     * height of 35.
     */
    private int getFrameHeightAt(final int animation, final int frame) {
        final int frameIndex = Math.abs(frame);
        final int animationIndex = Math.abs(animation);
        final short[] frameIndices = this.pieceIndices[animationIndex][frameIndex];
        int minY = 0;
        short maxY = 0;
        for (int i = 0; i < frameIndices.length; ++i) {
            final int index = Math.abs(frameIndices[i]);
            if (index - 1 >= 0) {
                minY = -this.pieces[i].getHeight(index - 1) + this.offsetY[animationIndex][frameIndex][i];
                maxY = this.offsetY[animationIndex][frameIndex][i];
                break;
            }
        }
        for (int j = 1; j < this.pieces.length; ++j) {
            final int index = Math.abs(frameIndices[j]);
            if (index - 1 >= 0) {
                final int top = -this.pieces[j].getHeight(index - 1) + this.offsetY[animationIndex][frameIndex][j];
                final short bottom = this.offsetY[animationIndex][frameIndex][j];
                if (top < minY) {
                    minY = top;
                }
                if (bottom > maxY) {
                    maxY = bottom;
                }
            }
        }
        return maxY - minY;
    }
    
    public final int getFrameCount() {
        return this.pieceIndices[Math.abs(this.currentAnimation)].length;
    }
    
    public final int getOffsetX(final int piece) {
        return this.offsetXAt(this.currentAnimation, this.currentFrame, piece);
    }
    
    private int offsetXAt(final int animation, final int frame, final int piece) {
        return this.offsetX[animation][frame][piece];
    }
    
    public final int getOffsetY(final int piece) {
        return this.offsetYAt(this.currentAnimation, this.currentFrame, piece);
    }
    
    private int offsetYAt(final int animation, final int frame, final int piece) {
        return this.offsetY[animation][frame][piece];
    }
    
    /**
     * Stored entries are one higher than the sheet frame, hence the minus one.
     */
    public final int getPieceHeight(final int piece) {
        return this.pieces[piece].getHeight(this.pieceIndices[this.currentAnimation][this.currentFrame][piece] - 1);
    }
    
    public final int getAnimationCount() {
        return this.pieceIndices.length;
    }
    
    public final int getFrameCountOf(final int animation) {
        return this.pieceIndices[Math.abs(animation)].length;
    }
    
    public final void unload() {
        // Each acquire made while loading is matched by one release here, and the slot is cleared.
        for (int i = 0; i < this.pieces.length; ++i) {
            this.loader.release(this.pieces[i]);
            this.pieces[i] = null;
        }
        System.gc();
    }
    
    /**
     * Delegates through drawFrame to drawPieces with the current animation and frame; flipped
     * mirrors the whole drawing around x.
     */
    public final void draw(final Graphics graphics, final int x, final int y, final boolean flipped) {
        this.drawFrame(graphics, this.currentAnimation, this.currentFrame, x, y, flipped);
    }
    
    private void drawFrame(final Graphics graphics, final int animation, final int frame, final int x, final int y, final boolean flipped) {
        this.drawPieces(graphics, animation, frame, x, y, flipped);
    }
    
    private void drawPieces(final Graphics graphics, final int animation, final int frame, final int x, final int y, final boolean flipped) {
        // The absolute value selects the stored animation, while the original sign is kept to
        // mirror the pieces below.
        final int animationIndex = Math.abs(animation);
        try {
            final short[] frameIndices = this.pieceIndices[animationIndex][frame];
            final short[] frameOffsetsX = this.offsetX[animationIndex][frame];
            final short[] frameOffsetsY = this.offsetY[animationIndex][frame];
            for (int i = 0; i < this.pieces.length; ++i) {
                int pieceValue = frameIndices[i];
                // In file mode a zero entry marks an empty slot; in sheet mode every slot is
                // drawn.
                if (!this.sheetMode && pieceValue != 0 || this.sheetMode) {
                    // A negative animation index mirrors every piece
                    if (animation < 0) {
                        pieceValue = -pieceValue;
                    }
                    final short pieceX = frameOffsetsX[i];
                    final short pieceY = frameOffsetsY[i];
                    final boolean mirrored = pieceValue < 0;
                    final int index = Math.abs(pieceValue);
                    // The image is fetched again only when this slot's sheet frame has changed
                    // since the last draw.
                    if (this.cacheImages) {
                        if (this.cachedImageIds[i] != index - 1) {
                            this.cachedImages[i] = this.pieces[i].getImage(index - 1);
                            this.cachedImageIds[i] = index - 1;
                        }
                        // Flipping negates the x offset, and even-width pieces move one pixel
                        // right, so a 16-wide piece at offset 10 drawn flipped lands at x - 9. The
                        // transform is 2 when exactly one of mirrored and flipped holds, so both
                        // together cancel.
                        drawPieceImage(graphics, this.pieces[i], index - 1, x + (flipped ? (-pieceX) : pieceX) + ((this.pieces[i].getWidth(index - 1) % 2 == 0) ? 1 : 0), y + pieceY, -16777183, ((mirrored && !flipped) || (flipped && !mirrored)) ? 2 : 0, this.cachedImages[i]);
                    }
                    else {
                        this.pieces[i].draw(graphics, index - 1, x + (flipped ? (-pieceX) : pieceX) + ((this.pieces[i].getWidth(index - 1) % 2 == 0) ? 1 : 0), y + pieceY, -16777183, ((mirrored && !flipped) || (flipped && !mirrored)) ? 2 : 0);
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * The offsets come from the sheet frame's size, not the Image's; halving truncates, so a
     * 21-pixel-wide frame gives 10.
     */
    private void drawPieceImage(final Graphics graphics, final SpriteSheet spriteSheet, final int frame, final int x, final int y, final int anchor, final int transform, final Image image) {
        // Turn the anchor's right/center and bottom/middle bits into offsets from the top-left corner
        int anchorDx = 0;
        int anchorDy = 0;
        if ((anchor & ~0xfffff7) == -16777208) {
            anchorDx = spriteSheet.getWidth(frame);
        }
        else if ((anchor & ~0xfffffe) == -16777215) {
            anchorDx = spriteSheet.getWidth(frame) / 2;
        }
        if ((anchor & ~0xffffdf) == -16777184) {
            anchorDy = spriteSheet.getHeight(frame);
        }
        else if ((anchor & ~0xfffffd) == -16777214) {
            anchorDy = spriteSheet.getHeight(frame) / 2;
        }
        drawScaledImage(graphics, spriteSheet, frame, x, y, anchorDx, anchorDy, transform, image);
    }
    
    /**
     * Subtracting the anchor offsets lets the image be placed by its top-left corner; transform 0
     * uses plain Graphics, and any other goes through DirectGraphics for the flip.
     */
    private static void drawScaledImage(final Graphics graphics, final SpriteSheet spriteSheet, final int frame, final int x, final int y, final int anchorDx, final int anchorDy, final int transform, final Image image) {
        if (transform == 0) {
            graphics.drawImage(image, x - anchorDx, y - anchorDy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // The only other transform is 2, mirrored, which the device API takes as its horizontal flip.
        directGraphics.drawImage(image, x - anchorDx, y - anchorDy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    }
}
