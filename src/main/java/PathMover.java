/**
 * Moves a widget along a trajectory from a start point to a target point, using
 * MathUtil.projectilePosition with a step count and gravity. setup stores the endpoints, places
 * the widget at a computed starting position and then sets stepIndex to 1. Each step call moves to
 * the position for the current stepIndex and increments it. When stepIndex equals stepCount, step
 * snaps exactly onto the target and sets finished.
 */
public class PathMover extends Widget
{

	public SpriteSheet sprite;
	public int[] frameData;
	public int frameCount;
	
	public boolean finished;
	public int startX, startY;
	public int targetX, targetY;
	public int stepIndex;
	public int stepCount;
	public int gravity;
	
	public PathMover(){}   

	public PathMover(int startX, int startY, int targetX, int targetY, int stepCount, int gravity)
	{
		setup(startX, startY, targetX, targetY, stepCount, gravity);
	}

	public final void setup(int startX, int startY, int targetX, int targetY, int stepCount, int gravity)
	{
		// Initialize the path
        finished = false;
        this.startX = startX;
        this.startY = startY;
        this.targetX = targetX;
        this.targetY = targetY;
        this.stepCount = stepCount;
        this.gravity = gravity;
		int[] position = MathUtil.projectilePosition(this.startX, this.startY, this.targetX, this.targetY, this.stepCount, stepIndex, this.gravity);
        posX = position[0];
        posY = position[1];
        stepIndex = 1;
	}

	public void step()
	{
		if (stepIndex == stepCount)
		{
			posX = targetX;
			posY = targetY;
			finished = true;
		}
		else
		{
			int[] position = MathUtil.projectilePosition(startX, startY, targetX, targetY, stepCount, stepIndex, gravity);
			posX = position[0];
			posY = position[1];
			stepIndex++;
		}
	}

}
