import javax.microedition.lcdui.Graphics;

public final class SideWalker extends Unit
{
	private int range;

	public SideWalker(Level game) throws Exception
	{
		super();
		this.animator = new AnimationSet("side.anm", true, true, ArrowDrawer.cache);
		this.game = game;
	}

	public final void loadPath(int path[][], int tileWidth, int tileHeight) throws Exception
	{
		phase = 0;
		animator.play(0, true, true);
		this.path = path;
		waypoint = 0;
		posX = this.path[waypoint][0];
		posY = this.path[waypoint][1];
		startSegment();
		waypoint++;
		// range is the percent chance that a pickup drop gets a true flag. Difficulties outside 1
		// to 5 leave range unchanged.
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
		tickRate = 2;
		exitSignal = 0;
	}

	public final void update() throws Exception
	{
		super.update();
		walk();
	}

	public final void stopAnim()
	{
		animator.advanceFrame();
	}

	public final int getAnimFrame()
	{
		return animator.getFrameWidth();
	}

	public final int getAnimLength()
	{
		return animator.getFrameHeight();
	}

	public final void attack() throws Exception
	{
		// Only the first hit counts. At difficulty 3, for example, a shell spawns with a 17%
		// chance (rolls 0 to 16 of 0 to 99).
		if(phase != 2)
		{
			phase = 2;
			animator.play(2, true, false);
			game.addScore(1000);
			game.addCash(2);
			if(Rand.randomInt(0, 99) < 20 - Level.difficulty)
				game.spawnShell(posX, posY);
		}
	}

	/**
	 * Alternates between phase 1 (turn animation at the waypoint) and phase 0 (walking to the next
	 * waypoint). At the last waypoint it switches to phase 3 and animates out.
	 */
	private void turnAtWaypoint()
	{
		if(waypoint + 1 == path.length)
		{
			phase = 3;
			animateOut();
			return;
		}
		int fromX = path[waypoint][0];
		int toX = path[waypoint + 1][0];
		switch(phase)
		{
		case 0: 
			posX = fromX;
			phase = 1;
			break;

		case 1: 
			waypoint++;
			if(fromX > toX)
			{
				direction = -1;
				flipped = true;
			} else
			if(fromX < toX)
			{
				direction = 1;
				flipped = false;
			}
			phase = 0;
			break;
		}
		switch(phase)
		{
		case 0: 
			animator.play(0, true, true);
			break;

		case 1: 
			animator.play(1, true, false);
			break;
		}
	}

	private void walk() throws Exception
	{
		switch(phase)
		{
		case 0: 
			posX += direction * 4;
			if(direction == -1 && posX <= path[waypoint][0])
			{
				turnAtWaypoint();
				return;
			}
			if(direction == 1 && posX >= path[waypoint][0])
				turnAtWaypoint();
			break;

		case 1: 
			posX += direction * 4;
			// A pickup drops on the middle frame of the turn. It may drop more than once if that
			// frame lasts several ticks.
			if(animator.currentFrame == animator.getFrameCount() / 2)
				game.dropPickup(posX, posY, range >= Rand.randomInt(1, 100), 0);
			if(animator.finished)
				turnAtWaypoint();
			break;

		case 2: 
			if(animator.finished)
				exitSignal = 1;
			break;
		}
	}

	public final void paint(Graphics g, boolean isScreenRendering)
	{
		super.paint(g, isScreenRendering);
	}

}
