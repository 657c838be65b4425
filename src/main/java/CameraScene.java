/*
 * Walks a camera sprite in from the left edge to the x of a given stage unit and plays a one-shot
 * animation there. At the animation's middle frame it marks the stage done, then turns and walks
 * back off the left edge. enterStage must run first; updateLogic advances the walk each tick.
 */
import javax.microedition.lcdui.Graphics;

public final class CameraScene extends Unit
{

	private Unit stage;
	private int limit;
	private int startFrame;

	public CameraScene(Level game) throws Exception
	{
		this.game = game;
		this.sprite = new AnimationSet("cam.anm", true, true, ArrowDrawer.cache);
	}

	public final void setPath(int path[][], int aggression, int flinchChance) throws Exception
	{
	}

	/**
	 * Stages at or below groundY use the second half of the animation set. The camera
	 * starts just off the left edge, moving right.
	 */
	public final void enterStage(Unit stage)
	{
		this.stage = stage;
		this.posY = stage.posY;
		this.limit = stage.posX;
		state = 0;
		if(posY < Level.groundY)
			startFrame = 0;
		else
			startFrame = sprite.getAnimationCount() / 2;
		sprite.play(0 + startFrame, true, true);
		posX = -sprite.getFrameWidth();
		direction = 1;
		facingLeft = false;
		health = 1;
		done = 0;
	}

	public final void updateLogic() throws Exception
	{
		super.updateLogic();
		moveStep();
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

	public final void emitEffect(int x) throws Exception
	{
		// Ignores x and sends effect 11 at the camera's own position.
		game.spawnEffect(posX, posY, 11);
	}

	private void moveStep()
	{
		switch(state)
		{
		case 0: 
			// Moves 4 pixels per tick; on arrival it snaps to the stage's x.
			posX += direction * 4;
			if(posX >= limit)
			{
				posX = limit;
				state = 1;
				sprite.play(1 + startFrame, true, false);
			}
			break;

		case 1: 
			// While the middle frame shows, the finished check is skipped for that tick.
			if(sprite.currentFrame == sprite.getFrameCount() / 2)
			{
				stage.done = 1;
				break;
			}
			if(sprite.finished)
			{
				state = 2;
				sprite.play(2 + startFrame, true, true);
				// Reversing makes the same 4-pixel step carry the camera back to the left.
				direction = -direction;
				facingLeft = !facingLeft;
			}
			break;

		case 2: 
			// The camera's own done is set only once it is fully past the left edge.
			if(posX < -sprite.getFrameWidth())
				done = 1;
			posX += direction * 4;
			break;
		}
	}

	public final void onExit()
	{
	}

	public final void paint(Graphics g, boolean isScreenRendering)
	{
		super.paint(g, isScreenRendering);
	}

}
