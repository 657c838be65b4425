/*
 * A modal text menu drawn inside a tiled bar. Optional header lines, wrapped from a second text
 * and set in topFont, come before the selectable items in bottomFont, and every line is
 * pre-rendered to an image. onActivate animates the bar in, then loops, notifying the listener and
 * repainting, until done becomes true as handleKey or onPress set it, then animates the bar out.
 * getSelectedId then gives the chosen id or -1. The state field tells paint whether to draw the
 * bare bar during transitions or the items with a blinking selection and markers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenu extends TiledBar {
  /*--fields---------------------------------------------------------------------------------------------------------*/
  private int                   state;
  private MenuListener          listener;
  // labels displayed as items in the menu
  private String[]              labels;
  private boolean               rendered;
  private Image[]               labelImages;
  /**
   * Number of leading header lines in labels; key navigation never lands on them, and paintItems
   * adds a rowHeight gap after them.
   */
  private int                   firstGroupSize;
  // user-specified unique identifier for each menu item
  private int[]                 itemIds;
  private int                   selectedIndex;
  public boolean                done;
  /**
   * Set by each active paint and cleared by each move, so key navigation moves at most one row per
   * painted frame.
   */
  private boolean               scrolling;
  private int                   padding;
  private int                   rowHeight;
  private int                   frameCounter;
  private int                   tickCount;
  private String				topFont;
  private String				bottomFont;
  private boolean				cancellable;
  private String 				title;

  /**
   * Lifecycle in the order onActivate walks it: laid out and waiting, bar animating in, taking
   * input, bar animating out. paint draws nothing while waiting.
   */
  private static final int      STATE_WAITING_TO_ACTIVATE   = 2;
  private static final int      STATE_ANIMATING_IN          = 3;
  private static final int      STATE_ACTIVE                = 4;
  private static final int      STATE_ANIMATING_OUT         = 5;
  
  /*--constructors---------------------------------------------------------------------------------------------------*/
  public ItemMenu(MenuListener menuListener, 
		  String labels, 
          String title, 
          int leftMarker, 
          int centerMarker, 
          int rightMarker,
          String topFont,
          String bottomFont, 
          int[] itemIds0) throws Exception {
    this(menuListener, labels, null, title, leftMarker, centerMarker, rightMarker, topFont, bottomFont, itemIds0);
  }
  
  private ItemMenu(MenuListener menuListener, String labels, String group1, String title, 
		           int leftMarker, int centerMarker, int rightMarker, String topFont, String bottomFont, int[] itemIds0) throws Exception {
	this.title = title;
	this.listener = menuListener;
    setLeftMarker(leftMarker);
    setCenterMarker(centerMarker);
    setRightMarker(rightMarker);
    this.topFont = topFont;
    this.bottomFont = bottomFont;
    TextRenderer.setFont(this.topFont);
    padding = TextRenderer.charWidth(' ');
    // A quarter line height, used as padding above and below the list and as the gap after the
    // header.
    rowHeight = TextRenderer.lineHeight() / 4;

    baseWidth = 0;
    // Overwritten by layoutItems below, which recomputes the base size from the labels.
    baseHeight = rowHeight * 2 + ((group1 != null) ? rowHeight : 0);
    String labels0[] = TextRenderer.splitLines(labels);
    if(group1!=null){
    	String group1lines[] = TextRenderer.splitLines(TextRenderer.wrapText(group1,(MainCanvas.width-padding*3)));
    	this.labels = new String[labels0.length + group1lines.length];
    	int labelIndex = 0;
	    for (int i = 0; i < group1lines.length; i++) {
	        this.labels[labelIndex++] = group1lines[i];
	    }	   
	    for (int i = 0; i < labels0.length; i++) {
	        this.labels[labelIndex++] = labels0[i];
	    }
	    firstGroupSize = group1lines.length;
    }else{
    	this.labels = labels0;
    	firstGroupSize = 0;
    }
    layoutItems();
    // Default ids equal row indices, header lines included; a supplied array is indexed by row the
    // same way in getSelectedId.
    if (itemIds0 == null) {
      itemIds = new int[this.labels.length];
      for (int i = 0; i < itemIds.length; i++) itemIds[i] = i;
    } else {
      itemIds  = itemIds0;
    }
    selectedIndex = -1;
    cancellable = (leftMarker != -1);
  }
  
  public final void onResize() throws Exception {
    layoutTiles();
    if ((totalHeight + y > MainCanvas.height)||(totalWidth + x > MainCanvas.width)) setPosition(MainCanvas.centerX - (totalWidth / 2), MainCanvas.centerY - (totalHeight / 2));
    layoutItems();
  }
  
  private void layoutItems() throws Exception {
    // Size is rebuilt from scratch each time. Example with label widths 40 and 60, padding 4, line
    // height 12 and rowHeight 3: baseWidth is 60+8=68 and baseHeight is 6+12+12=30. A wider title
    // widens it further.
    baseWidth = 0;
    baseHeight = rowHeight * 2;
    rendered = true;
    labelImages = new Image[labels.length];
    for (int i = 0; i < labels.length; i++) renderItem(i);
    for (int i = 0; i < labels.length; i++) {
      TextRenderer.setFont((i < firstGroupSize) ? topFont : bottomFont);
      int w = TextRenderer.stringWidth(labels[i]) + padding * 2;
      if (w > baseWidth) baseWidth = w;
      baseHeight += TextRenderer.lineHeight();
    }
    if(title!=null){
    	TextRenderer.setFont(topFont);
    	int w = TextRenderer.stringWidth(title) + padding * 2;
    	if (w > baseWidth) baseWidth = w;
    	labelStyle = topFont;
    }
    label = title;
    layoutTiles();
    setPosition((MainCanvas.width - totalWidth) >> 1, (MainCanvas.height - totalHeight) >> 1);
    state = STATE_WAITING_TO_ACTIVATE;
  }
  
  /**
   * Index must lie between 0 and labels.length inclusive; the new line lands there and later lines
   * shift down. Because firstGroupSize is then reset to 0, all lines, former header lines too,
   * become selectable in bottomFont.
   */
  public final void insertItem(String text, int id, int index) throws Exception {
    int[] newIds = new int[labels.length + 1];
    String[] newLabels = new String[labels.length + 1];
    int oldIndex = 0;
    for (int k = 0; k < newLabels.length; k++) {
      if (k != index) {
        newLabels[k] = labels[oldIndex];
        newIds[k] = itemIds[oldIndex];
        oldIndex++;
      } else {
        newLabels[k] = text;
        newIds[k] = id;
      }
    }
    labels = newLabels;
    itemIds = newIds;
    if (rendered) { // need to do this to render the new item
      labelImages = new Image[labels.length];
      for (int k = 0; k < labels.length; k++) renderItem(k);
    }
    firstGroupSize= 0;
    layoutItems();
  }
  
  private void renderItem(int index) throws Exception {
    TextRenderer.setFont((index < firstGroupSize) ? topFont : bottomFont);
    int w = TextRenderer.stringWidth(labels[index]);
    int h = TextRenderer.lineHeight();
    labelImages[index] = Image.createImage(w, h);
    Graphics g = labelImages[index].getGraphics();
    g.setColor(fillColor);
    g.fillRect(0, 0, w, h);
    TextRenderer.drawText(g, 0, 0, -16777196, labels[index]);
  }
  
  public final int getSelectedId() {
    return (selectedIndex >= 0) ? itemIds[selectedIndex] : selectedIndex;
  }
  
  public final void onActivate() throws Exception {
    // Blocks the caller until done turns true and the out-animation has run; the selection starts
    // on the first row after the header.
    state = STATE_ANIMATING_IN;
    needsRedraw = true;
    animateIn();
    state = STATE_ACTIVE;
    selectedIndex = firstGroupSize;
    done = false;
    scrolling = false;
    frameCounter = 0;
    tickCount = 0;
    do {
      frameTimer.start();
      frameCounter++;
      tickCount++;
      if (listener != null) listener.onFrame(); 
      requestRepaint();
      frameTimer.sleepFor(50L);
    } while (done == false);
    state = STATE_ANIMATING_OUT;
    animateOut();
    state = STATE_WAITING_TO_ACTIVATE;
  }
  
  public final void paint(Graphics g, boolean restored) throws Exception {
    switch (state) {
      case STATE_ANIMATING_IN:
      case STATE_ANIMATING_OUT: {
        super.drawBar(g);
        break;
      }
      case STATE_ACTIVE: {
        paintItems(g);
        // tickCount is already 1 at the first paint, so markers hide on ticks 1, 3, 5 and 7, show
        // on even ticks, and stay on from tick 9.
        if (((tickCount % 2) < 1)||(tickCount>8)) drawMarkers(g);
        scrolling = true;
        break;
      }
    }
  }

  private void paintItems(Graphics g) throws Exception {
    super.drawBar(g);
    int x = innerX + baseWidth / 2;
    int y = innerY + rowHeight;
    // The selection is hidden whenever frameCounter mod 6 is 0 or 1, which makes it blink. A move
    // resets the counter and the next loop pass raises it to 1, so the newly selected row starts
    // hidden.
    int hiddenIndex = ((frameCounter % 6) < 2) ? selectedIndex : -1;
    for (int i = 0; i < labels.length; i++) {
      // With no header every row stays in bottomFont; otherwise row 0 sets topFont, and the first
      // item row switches back and adds the gap.
      if ((firstGroupSize == 0)||(i == 0)) {
        TextRenderer.setFont((i < firstGroupSize) ? topFont : bottomFont);
      } else if (i == firstGroupSize) {
        TextRenderer.setFont(bottomFont);
        y += rowHeight;
      }
      if (i != hiddenIndex) {
        if (rendered) {
          g.drawImage(labelImages[i], x, y, Graphics.TOP | Graphics.HCENTER);
        } else {
          TextRenderer.drawText(g, x, y, -16777199, labels[i]);
        }
      }
      y += TextRenderer.lineHeight();
    }
  }
  
  public final void onPress(int x1, int y1) throws Exception {
    int x = innerX + baseWidth / 2;
    int y = innerY + rowHeight;
    // Rows are stepped by the first label's height, while each hit box is as tall as its own label
    // and as wide as its text, centred. Edges use strict comparisons, and a later matching row
    // overrides an earlier one.
    int h = TextRenderer.getTextHeight(labels[0]);
    for (int i = 0; i < labels.length; i++) {
      int w = TextRenderer.stringWidth(labels[i]);
      int h1 = TextRenderer.getTextHeight(labels[i]);
      if (x1 > (x - w / 2) && x1 < (x + w / 2) && y1 > (y + h * i) && y1 < (y + h * i + h1)) {
        selectedIndex = i;
        done = true;
      }
    }
  }
  
  public final void handleKey(int key) { 
    if (state == STATE_ACTIVE) {
      switch (key) {
        case Canvas.KEY_NUM2:
        case 12288: {
          if (scrolling) {
            selectedIndex--;
            // Wraps within the item rows: with two header lines and five labels, moving back from
            // row 2 goes to row 4, and moving on from row 4 returns to row 2.
            if (selectedIndex < firstGroupSize) selectedIndex = labels.length-1;
            frameCounter =  0;
            scrolling = false;
          }
          break;
        }
        case Canvas.KEY_NUM8:
        case 16384: {
          if (scrolling) {
            selectedIndex++;
            if (selectedIndex == labels.length) selectedIndex = firstGroupSize;
            frameCounter =  0;
            scrolling = false;
          }
          break;
        }
        case 7: {
          // With a listener and a shown right marker, onConfirm decides whether the menu closes;
          // otherwise the key closes it at once.
          if ((listener != null) && (rightMarker != -1)) done = listener.onConfirm(); 
          else done = true;
          if ((done)&&(listener != null)) return;
          break;
        }
        case 5:
        case Canvas.KEY_NUM5: {
          if ((listener != null) && (centerMarker != -1)) done = listener.onConfirm(); 
          else done = true;
          if ((done)&&(listener != null)) return;
          break;
        }
        case 6:
        case 99: {
          if (cancellable) {
            selectedIndex = -1;
            done = true;
            if (listener != null) return;
          }
          break;
        }
      }
    }
  }
}
