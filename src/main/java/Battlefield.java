/*
 * Turns a grid of tiles into destructible blocks that fall once destroyed or unsupported.
 * damageArea maps a screen rectangle to cells, and hits can spread along rows that hang over gaps.
 * A cell at zero health goes through addEnemy into four parallel arrays that share one index per
 * falling piece. advance accelerates those pieces, removes them at the floor, drops newly
 * unsupported tiles and sets state 1 once removals reach pendingCells. The grid's bottom edge sits
 * at posY, and the grid is centred on posX.
 */
import javax.microedition.lcdui.Graphics;

public final class Battlefield extends TileMap2
{
	private Level view;
	
	public int[][] cellMax;
	/**
	 * -2 marks an empty tile, -1 a filled bottom-row tile, 0 a destroyed cell, and a value above 0
	 * the hits left.
	 */
	public int[][] cellHealth;
	public int initialHealth;
	/**
	 * Counts the filled cells above the bottom row; the field completes when killedCount reaches
	 * it.
	 */
	public int pendingCells;
	public int killedCount;
	/**
	 * damageArea works only while this is positive.
	 */
	public int attackTicks;
	
	/**
	 * One entry per falling piece: vertical pixel position here, then horizontal position, fall
	 * speed and tile index at the same index in the next arrays.
	 */
	public int[] enemyProgress;
	public int[] enemyLane;
	public int[] enemySpeed;
	public int[] enemyType;
	public int completionEvent;
	
	public int state;
	public Battlefield(Level view, int[][] tiles, int[][] cellMax, String sheetName, int posX, int posY, int maxHP, int completionEvent) throws Exception
	{
		this.view = view;
		tileset = ArrowDrawer.cache.acquire(sheetName);
		this.tiles = tiles;
		this.cellMax = cellMax;
		this.posX = posX;
		this.posY = posY;
		
		// Tile indices form bands of frameCount each; with 10 frames the bounds are 10, 20 and 30.
		firstGroupEnd = tileset.frameCount;
		secondGroupEnd = firstGroupEnd + firstGroupEnd;
		thirdGroupEnd = secondGroupEnd + firstGroupEnd;
		tileWidth = tileset.getWidth(0);
		tileHeight = tileset.getHeight(0);
		
		state = 0;
		initialHealth = maxHP;
		this.completionEvent = completionEvent;
		pendingCells = 0;
		killedCount = 0;
		cellHealth = new int[this.tiles.length][this.tiles[0].length];
		for (int row = 0; row < this.tiles.length; row++)
		{
			for (int col = 0; col < this.tiles[row].length; col++)
			{
				// Bottom-row tiles get -1, so they are never damaged directly or counted in
				// pendingCells.
				if (this.tiles[row][col] >= 0)
				{
					if (row == this.tiles.length - 1)
						this.cellHealth[row][col] = -1;
					else
					{
						pendingCells++;
						this.cellHealth[row][col] = initialHealth;
					}
				}
				else
				{
					this.cellHealth[row][col] = -2;
				}
			}	
		}
		
		enemyProgress = new int[0];
		enemyLane = new int[0];
		enemySpeed = new int[0];
		enemyType = new int[0];
		attackTicks = initialHealth;
	}
	
	public final void startWave()
	{
		if (state != 0)
			return;
		
		// Every live cell falls at once, and setting attackTicks to 0 then stops further hits.
		for (int row = 0; row < tiles.length; row++)
			for (int col = 0; col < tiles[row].length; col++)
				if (cellHealth[row][col] > 0)
				{
					cellHealth[row][col] = 0;
					addEnemy(row, col);
				}
		
		attackTicks = 0;
	}
	
	public final boolean isBlocked(int screenX, int screenY)
	{
		// The grid bottom at posY maps to row tiles.length; with 4 rows of 16 pixels and posY 100,
		// screenY 90 gives (90-100+64)/16 = 3, the bottom row.
		int row = (screenY - posY + tiles.length * tileHeight) / tileHeight;
		int col = (screenX - posX + (tiles[0].length * tileWidth) / 2) / tileWidth;
		
		if (row < 0 || row >= tiles.length || col < 0 || col >= tiles[0].length)
			return true;
		else if (tiles[row][col] != -1)
			return false;
		else
			return true;
	}
	
	public final void damageArea(int damage, int originX, int originY, int width, int height)
	{
		if (attackTicks <= 0)
			return;
		
		// Every cell in the inclusive corner range is hit; damageCell skips cells off the grid.
		int startRow = (originY - posY + tiles.length * tileHeight) / tileHeight;
		int startCol = (originX - posX + (tiles[0].length * tileWidth) / 2) / tileWidth;
		int endRow = (originY + height - posY + tiles.length * tileHeight) / tileHeight;
		int endCol = (originX + width - posX + (tiles[0].length * tileWidth) / 2) / tileWidth;
		
		for (int row = startRow; row <= endRow; row++)
			for (int col = startCol; col <= endCol; col++)
				damageCell(damage, row, col);
	}
	
	private void damageCell(int damage, int row, int col)
	{
		int rows = tiles.length;
		if (row < 0 || row >= rows || col < 0 || col >= tiles[0].length)
			return;
		
		// Hits on the bottom row are applied to the row above it
		if (row == rows - 1)
			row = rows - 2;
		
		int health;
		// Destroyed cells and the -1 and -2 markers take no damage and score nothing.
		if ((health = cellHealth[row][col]) <= 0)
			return;
		
		view.addScore(damage * 10);
		view.addHits(damage);
		if ((health -= damage) <= 0)
		{
			health = 0;
			addEnemy(row, col);
		}
		
		cellHealth[row][col] = health;
		
		// Over an empty gap the damage also spreads sideways; row is at most rows - 2 here, so row
		// + 1 exists.
		if (row + 1 >= rows || cellHealth[row + 1][col] != -2)
			return;
		
		damageLeft(damage, row, col);
		damageRight(damage, row, col);
	}
	
	private void damageLeft(int damage, int row, int col)
	{
		int health;
		// Stops at the edge or at a non-live cell, and keeps walking left only while each hit cell
		// also hangs over a -2 gap.
		if (--col < 0 || col >= tiles[0].length || (health = cellHealth[row][col]) <= 0)
			return;
		
		view.addScore(damage * 10);
		view.addHits(damage);
		if ((health -= damage) <= 0)
		{
			health = 0;
			addEnemy(row, col);
		}
		
		cellHealth[row][col] = health;
		
		if (cellHealth[row + 1][col] != -2)
			return;
		
		damageLeft(damage, row, col);	
	}
	
	private void damageRight(int damage, int row, int col)
	{
		int health;
		if (++col < 0 || col >= tiles[0].length || (health = cellHealth[row][col]) <= 0)
			return;
		
		view.addScore(damage * 10);
		view.addHits(damage);
		if ((health -= damage) <= 0)
		{
			health = 0;
			addEnemy(row, col);	
		}
		
		cellHealth[row][col] = health;
		
		if (cellHealth[row + 1][col] != -2)
			return;
	
		damageRight(damage, row, col);
	}
	
	private void addEnemy(int row, int col)
	{
		int[] newProgress = new int[enemyProgress.length + 1];
		int[] newLane = new int[enemyLane.length + 1];
		int[] newSpeed = new int[enemySpeed.length + 1];
		int[] newType = new int[enemyType.length + 1];
		
		for (int i = 0; i < newProgress.length - 1; i++)
		{
			newProgress[i] = enemyProgress[i];
			newLane[i] = enemyLane[i];
			newSpeed[i] = enemySpeed[i];
			newType[i] = enemyType[i];
		}
		
		// The piece starts at the cell's pixel position with fall speed 2.
		newProgress[newProgress.length - 1] = posY - pixelHeight() + row * tileHeight;
		newLane[newLane.length - 1] = posX - pixelWidth() / 2 + col * tileWidth;
		newSpeed[newSpeed.length - 1] = 2;
		newType[newType.length - 1] = tiles[row][col];
		
		enemyProgress = null;
		enemyLane = null;
		enemySpeed = null;
		enemyType = null;
		System.gc();

		enemyProgress = newProgress;
		enemyLane = newLane;
		enemySpeed = newSpeed;
		enemyType = newType;
		
		// The cell is emptied and takes no more hits. When the cell sits just above the bottom
		// row, the bottom tile is restored from cellMax.
		tiles[row][col] = -1;
		cellHealth[row][col] = 0;
		
		if (row == tiles.length - 2)
			tiles[row + 1][col] = cellMax[row + 1][col];
	}
	
	private void removeEnemy(int index)
	{		
		int[] newProgress = new int[enemyProgress.length - 1];
		int[] newLane = new int[enemyLane.length - 1];
		int[] newSpeed = new int[enemySpeed.length - 1];
		int[] newType = new int[enemyType.length - 1];
		
		// Later entries shift down one slot, and each removal counts toward completion.
		int j = 0;
		for (int i = 0; i < enemyProgress.length; i++)
		{
			if (i == index)
				continue;
			
			newProgress[j] = enemyProgress[i];
			newLane[j] = enemyLane[i];
			newSpeed[j] = enemySpeed[i];
			newType[j] = enemyType[i];
			j++;
		}
			
		enemyProgress = null;
		enemyLane = null;
		enemySpeed = null;
		enemyType = null;
		System.gc();

		enemyProgress = newProgress;
		enemyLane = newLane;
		enemySpeed = newSpeed;
		enemyType = newType;
		
		killedCount++;
	}
	
	public final void advance() throws Exception
	{
		if (state == 1)
			return;

		if (enemyProgress.length > 0)
		{
			// i is not advanced after a removal because the next piece has moved into slot i; the
			// check below also exits once the arrays are empty.
			for (int i = 0; ; )
			{
				enemyProgress[i] += enemySpeed[i];
				// From speed 2 a piece falls 2, 3, 4 pixels on successive ticks.
				enemySpeed[i]++;
				if (enemyProgress[i] >= posY - tileHeight)
				{
					view.spawnEffect(enemyLane[i] + tileWidth / 2, posY + 1, 6);
					removeEnemy(i);
				}
				else
					i++;
				
				if (i >= enemyProgress.length)
					break;
			}
		}
		
		// A tile falls when the cell below was cleared, or when it hangs over a -2 gap and a side
		// neighbour is empty; edge columns check only their inner neighbour.
		for (int row = 0; row < tiles.length - 1; row++)
			for (int col = 0; col < tiles[row].length; col++)
				if (tiles[row][col] != -1 && tiles[row + 1][col] == -1 && cellHealth[row + 1][col] != -2)
					addEnemy(row, col);
				else if (tiles[row][col] != -1 && cellHealth[row + 1][col] == -2)
				{
					boolean isAdd = false;
					if (col - 1 < 0)
						isAdd = tiles[row][col + 1] == -1;
					else if (col + 1 > tiles[row].length - 1)
						isAdd = tiles[row][col - 1] == -1;
					else if (tiles[row][col - 1] == -1 || tiles[row][col + 1] == -1)
						isAdd = true;
					
					if (isAdd)
						addEnemy(row, col);
				}
		
		// A negative completionEvent sends no effect.
		if (killedCount >= pendingCells && enemyProgress.length == 0)
		{
			attackTicks = 0;
			state = 1;
			
			if (completionEvent >= 0)
				view.spawnEffect(posX, posY - tileHeight, completionEvent);
		}
	}

	public final void paint(Graphics g, boolean isScreenRendering)
	{
		super.paint(g, isScreenRendering);
		
		int enemyCount;
		if ((enemyCount = enemyProgress.length) > 0)
		{
			int i = 0;
			do
			{
				int pieceIndex, groupIndex;
				// Bands map to groups 0, 2, 1, 3 in that order; with 10 frames, type 14 is piece 4
				// of group 2.
				if ((pieceIndex = enemyType[i]) < firstGroupEnd)
				{
					groupIndex = 0;
				}
				else if (pieceIndex < secondGroupEnd)
				{
					pieceIndex -= firstGroupEnd;
					groupIndex = 2;
				}
				else if (pieceIndex < thirdGroupEnd)
				{
					pieceIndex -= secondGroupEnd;
					groupIndex = 1;
				}
				else
				{
					pieceIndex -= thirdGroupEnd;
					groupIndex = 3;
				}
				
				if (pieceIndex >= 0)
					tileset.draw(g, pieceIndex, enemyLane[i] + Level.scrollX, enemyProgress[i] + Level.scrollY, -16777196, groupIndex);
			}while(++i < enemyCount);
		}
	}

}
