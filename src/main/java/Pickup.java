/*
 * A collectable item that follows the inherited path movement from its start point to its end
 * point. Once that movement reports finished, it counts steps and sets expired to 1 after 30 of
 * them. It draws frame itemId of the shared items sheet at its scrolled position.
 */
import javax.microedition.lcdui.Graphics;

public final class Pickup extends PathMover {
  private int age;
  
  public int expired;
  
  public int itemId;
  
  public Pickup(int sx, int sy, int ex, int ey, int iid) throws Exception {
    super(sx,sy,ex,ey, 20, 2);
    
    itemId = iid;
    expired = 0;
    sprite = ArrowDrawer.cache.acquire("items.is");
  }
  
  public final void step() {
    super.step();
    if (finished) {
      age++;
      if (age >= 30) {
        expired = 1;
      }
    }
  }
  
  public final int getWidth() {
    return sprite.getWidth(frameCount);
  }

  public final int getHeight() {
    return sprite.getHeight(frameCount);
  }

  public final void paint(Graphics g, boolean restored) {
    g.setColor(0xFFFFFF);
    sprite.draw(g, 
      itemId, 
      posX + Level.scrollX,  
      posY + Level.scrollY, 
      -16777183, 
      0);
  }
}
