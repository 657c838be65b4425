/*
 * Background tile grid read from a data stream and drawn as one block. The constructor reads a
 * sprite sheet name and a grid of 16-bit cell values. draw fills the map area with a solid colour,
 * then paints each non-negative cell; the cell value selects both a frame and one of four draw
 * modes, in blocks of frameCount.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    private SpriteSheet tileset;
    private int tileSize;
    /**
     * Exclusive upper bounds of the second to fourth value blocks; for frameCount 10 they are 20,
     * 30 and 40.
     */
    private int secondTileEnd;
    private int thirdTileEnd;
    private int fourthTileEnd;
    public int cellWidth;
    public int cellHeight;
    public int cols;
    public int rows;
    public int mapWidth;
    public int mapHeight;
    private int pixelWidth;
    private int pixelHeight;
    private int cells[][];

    public TileMap(DataInputStream stream)
            throws Exception {
        String s = readString(stream);
        tileset = new SpriteSheet(s);
        tileset.load();
        tileSize = tileset.frameCount;
        secondTileEnd = tileSize + tileSize;
        thirdTileEnd = secondTileEnd + tileSize;
        fourthTileEnd = thirdTileEnd + tileSize;
        cellWidth = tileset.getWidth(0);
        cellHeight = tileset.getHeight(0);
        cells = readGrid(stream);
        // Width comes from the first row; readGrid gives every row the same length.
        cols = cells[0].length;
        rows = cells.length;
        mapWidth = cols * cellWidth;
        mapHeight = rows * cellHeight;
        pixelHeight = mapHeight;
        pixelWidth = mapWidth;
    }

    /**
     * Drops the sheet; draw must not run afterwards.
     */
    public final void release() {
        tileset = null;
        System.gc();
    }

    private static String readString(DataInputStream stream) throws Exception {
        String s = "";
        // The length is one signed byte, so at most 127, and each byte becomes one char.
        for (int count = stream.readByte(); count > 0; count--)
            s = s + (char) stream.readByte();
        return s;
    }

    static int[][] readGrid(DataInputStream stream) throws Exception {
        // Column count; like the row count it is a signed byte, so a grid holds at most 127 rows
        // and 127 columns.
        byte cellSize = stream.readByte();
        byte rowCount;
        int[][] grid = new int[rowCount = stream.readByte()][];
        for (int i1 = 0; i1 < rowCount; i1++) {
            grid[i1] = new int[cellSize];
            for (int i2 = 0; i2 < cellSize; i2++)
                grid[i1][i2] = stream.readShort();
        }

        return grid;
    }

    public final void draw(Graphics graphics, int x, int y) {
        drawCells(graphics, x, y);
    }

    private void drawCells(Graphics graphics, int x, int y) {
        graphics.setColor(3377322);
        graphics.fillRect(x, y, pixelWidth, pixelHeight);
        for (int i2 = 0; i2 < rows; i2++)
            for (int i3 = 0; i3 < cols; i3++) {
                int i4;
                // Negative cells are left as background. For frameCount 10, value 13 draws frame 3
                // with mode 2, and values of 40 or more draw nothing.
                if ((i4 = cells[i2][i3]) >= 0)
                    if (i4 < tileSize)
                        tileset.draw(graphics, i4, i3 * cellWidth + x, i2
                                * cellHeight + y, -16777196, 0);
                    else if (i4 < secondTileEnd) {
                        int tile = i4 - tileSize;
                        tileset.draw(graphics, tile, i3 * cellWidth + x, i2
                                * cellHeight + y, -16777196, 2);
                    } else if (i4 < thirdTileEnd) {
                        int tile = i4 - secondTileEnd;
                        tileset.draw(graphics, tile, i3 * cellWidth + x, i2
                                * cellHeight + y, -16777196, 1);
                    } else if (i4 < fourthTileEnd) {
                        int tile = i4 - thirdTileEnd;
                        tileset.draw(graphics, tile, i3 * cellWidth + x, i2
                                * cellHeight + y, -16777196, 3);
                    }
            }

    }
}
