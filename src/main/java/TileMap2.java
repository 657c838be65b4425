/*
 * Draws a grid of tile numbers from one sprite sheet, centred horizontally on posX with its bottom
 * edge at the given y offset, both moved by the level scroll. Three group ends cut the tile
 * numbers into four ranges; each range is rebased to zero and drawn from its own sheet group, and
 * negative cells are left empty.
 */
import javax.microedition.lcdui.Graphics;

public class TileMap2 extends Widget {
  /*--fields---------------------------------------------------------------------------------------------------------*/
  public int[][] tiles;
  public SpriteSheet tileset;
  public int tileWidth;
  public int tileHeight;
  
  public int firstGroupEnd;
  public int secondGroupEnd;
  public int thirdGroupEnd;
  
  public final int pixelWidth() {
    return tiles[0].length * tileWidth;
  }
  public final int pixelHeight() {
    return tiles.length * tileHeight;
  }
  
   
  public void paint(Graphics g, boolean paintAll) {
    paintTiles(g, posY);
  }
  
  public final void paintTiles(Graphics g, int tileHeightOffset) {
    int startX = posX - (((tiles[0].length * tileWidth) / 2)) + Level.scrollX;
    int startY = tileHeightOffset - (tiles.length * tileHeight) + Level.scrollY;
    for (int y = 0; y < tiles.length; y++) {
      for (int x = 0; x < tiles[y].length; x++) {
        int cell = tiles[y][x];
        if (cell >= 0) { // 0 is a valid tile
		  int group = 0;
		  if(cell < firstGroupEnd){
			  group = 0;
			  // cell stays
		  }else if(cell < secondGroupEnd){
			  // Ranges map to groups 0, 2, 1 and 3 in order. Example with ends 10, 20, 30: cell 12
			  // draws tile 2 of group 2, cell 25 draws tile 5 of group 1, and cell 31 draws tile 1
			  // of group 3.
			  group = 2;
			  cell = cell - firstGroupEnd;
		  }else if(cell < thirdGroupEnd){
			  group = 1;
			  cell = cell - secondGroupEnd;
		  } else{
			  group = 3; 
			  cell = cell - thirdGroupEnd;
		  }
            tileset.draw(g, 
              cell, 
              startX + x * tileWidth, 
              startY + y * tileHeight, 
              -16777196, group);
        }
      }
    }
  }
}
