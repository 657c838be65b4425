import javax.microedition.lcdui.Graphics;

public final class SideWalker extends Unit
{
	private int range;

	public SideWalker(Level game) throws Exception
	{
		super();
		this.sprite = new AnimationSet("side.anm", true, true, ArrowDrawer.cache);
		this.game = game;
	}

	public final void setPath(int path[][], int aggression, int flinchChance) throws Exception
	{
		state = 0;
		sprite.play(0, true, true);
		this.path = path;
		pathIndex = 0;
		posX = this.path[pathIndex][0];
		posY = this.path[pathIndex][1];
		chooseDirection();
		pathIndex++;
		// range is the percent chance that a shot from the turn gets a true hits flag. Difficulties
		// outside 1 to 5 leave range unchanged.
		switch(Level.difficulty)
		{
		default:
			break;

		case 1: 
			range = 50;
			break;

		case 2: 
			range = 60;
			break;

		case 3: 
			range = 70;
			break;

		case 4: 
			range = 80;
			break;

		case 5: 
			range = 90;
			break;
		}
		health = 2;
		done = 0;
	}

	public final void updateLogic() throws Exception
	{
		super.updateLogic();
		walk();
	}

	public final void update()
	{
		sprite.advanceFrame();
	}

	public final int getWidth()
	{
		return sprite.getFrameWidth();
	}

	public final int getHeight()
	{
		return sprite.getFrameHeight();
	}

	public final void shotDown() throws Exception
	{
		// Only the first hit counts. At difficulty 3, for example, a bonus drops with a 17%
		// chance (rolls 0 to 16 of 0 to 99).
		if(state != 2)
		{
			state = 2;
			sprite.play(2, true, false);
			game.addScore(1000);
			game.addHits(2);
			if(Rand.nextInt(0, 99) < 20 - Level.difficulty)
				game.dropBonus(posX, posY);
		}
	}

	/**
	 * Alternates between state 1 (turn animation at the waypoint) and state 0 (walking to the next
	 * waypoint). At the last waypoint it switches to state 3 and finishes.
	 */
	private void turnAtWaypoint()
	{
		if(pathIndex + 1 == path.length)
		{
			state = 3;
			finish();
			return;
		}
		int fromX = path[pathIndex][0];
		int toX = path[pathIndex + 1][0];
		switch(state)
		{
		case 0: 
			posX = fromX;
			state = 1;
			break;

		case 1: 
			pathIndex++;
			if(fromX > toX)
			{
				direction = -1;
				facingLeft = true;
			} else
			if(fromX < toX)
			{
				direction = 1;
				facingLeft = false;
			}
			state = 0;
			break;
		}
		switch(state)
		{
		case 0: 
			sprite.play(0, true, true);
			break;

		case 1: 
			sprite.play(1, true, false);
			break;
		}
	}

	private void walk() throws Exception
	{
		switch(state)
		{
		case 0: 
			posX += direction * 4;
			if(direction == -1 && posX <= path[pathIndex][0])
			{
				turnAtWaypoint();
				return;
			}
			if(direction == 1 && posX >= path[pathIndex][0])
				turnAtWaypoint();
			break;

		case 1: 
			posX += direction * 4;
			// A shot is fired on the middle frame of the turn. It may fire more than once if that
			// frame lasts several ticks.
			if(sprite.currentFrame == sprite.getFrameCount() / 2)
				game.spawnShot(posX, posY, range >= Rand.nextInt(1, 100), 0);
			if(sprite.finished)
				turnAtWaypoint();
			break;

		case 2: 
			if(sprite.finished)
				done = 1;
			break;
		}
	}

	public final void paint(Graphics g, boolean isScreenRendering)
	{
		super.paint(g, isScreenRendering);
	}

}
