import javax.microedition.lcdui.Graphics;

public final class CameraScene extends Unit
{

	private CameraTarget stage;
	private int limit;
	private int startFrame;

	public CameraScene(Level game) throws Exception
	{
		this.game = game;
		this.animator = new AnimationSet("cam.anm", true, true, ArrowDrawer.cache);
	}

	public final void loadPath(int tiles[][], int tileWidth, int tileHeight) throws Exception
	{
	}

	/**
	 * Stages at or below scrollThreshold use the second half of the animation set. The camera
	 * starts just off the left edge, moving right.
	 */
	public final void enterStage(CameraTarget stage)
	{
		this.stage = stage;
		this.posY = stage.posY;
		this.limit = stage.posX;
		phase = 0;
		if(posY < Level.scrollThreshold)
			startFrame = 0;
		else
			startFrame = animator.getAnimationCount() / 2;
		animator.play(0 + startFrame, true, true);
		posX = -animator.getFrameWidth();
		direction = 1;
		flipped = false;
		tickRate = 1;
		exitSignal = 0;
	}

	public final void update() throws Exception
	{
		super.update();
		moveStep();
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

	public final void emitEffect(int x) throws Exception
	{
		game.triggerEvent(posX, posY, 11);
	}

	/**
	 * Phase 0 walks in until limit. Phase 1 plays the stop animation. Phase 2 turns around and
	 * walks out.
	 */
	private void moveStep()
	{
		switch(phase)
		{
		case 0: 
			posX += direction * 4;
			if(posX >= limit)
			{
				posX = limit;
				phase = 1;
				animator.play(1 + startFrame, true, false);
			}
			break;

		case 1: 
			// While on the middle frame, the stage is signalled to exit, and the finished check is
			// skipped for that tick.
			if(animator.currentFrame == animator.getFrameCount() / 2)
			{
				stage.exitSignal = 1;
				break;
			}
			if(animator.finished)
			{
				phase = 2;
				animator.play(2 + startFrame, true, true);
				direction = -direction;
				flipped = !flipped;
			}
			break;

		case 2: 
			// The camera's own exitSignal is set only once it is fully past the left edge.
			if(posX < -animator.getFrameWidth())
				exitSignal = 1;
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
