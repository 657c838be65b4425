/*
 * Base drawable with a position whose update, size and paint methods do nothing by default.
 */
import javax.microedition.lcdui.Graphics;

public class Widget {
	public int posX;
	public int posY;

	public void update() {}
	public int getWidth() { return 0; }
	public int getHeight() { return 0; }

	public void paint(Graphics g, boolean special) {}
}
