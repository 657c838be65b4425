/*
 * Drives the player character as a small state machine: setState picks an animation from the
 * state, direction and facing, and tick lowers the hit cooldown and runs per-state movement.
 * Horizontal movement is clamped to x 10 to 230, with direction 0 moving right and 1 moving left.
 * States 4, 5 and 6 clear canAct, so further setState calls are ignored until returnToIdle
 * restores it and switches to state 3. paint blinks the sprite while cooldown is above zero.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Widget
{
	public int state;
    private int facing;
    private int lastFacing;
    public int direction;
    /**
     * Ticks of protection from takeHit; it starts at 30 and drops by one per tick.
     */
    public int cooldown;
    /**
     * False in states 4 to 6; setState does nothing while it is false.
     */
    public boolean canAct;
    public boolean busy;
    public Level game;
    private AnimationSet animator;
    private int spinTimer;


	public Hero(String animationFile, boolean loop, RefCountedCache cache, Level game, int x, int y) throws Exception
	{
		cooldown = 30;
		spinTimer = 0;
		
		animator = new AnimationSet(animationFile, loop, true, cache);
		animator.play(13, true, true);
		facing = 3;
		lastFacing = 3;
		this.game = game;
		canAct = true;
		this.posX = x;
		this.posY = y;
	}

	public final void setFacing(int facing)
	{
		this.facing = facing;
		// The animation restarts only when facing changes, and only in states 0, 3 and 7, each
		// using its base index minus facing.
		if (state == 0 && this.facing != this.lastFacing)
		{
			this.lastFacing = this.facing;
			animator.play(13 - this.facing, true, true);
		}
		else if (state == 7 && this.facing != this.lastFacing)
		{
			this.lastFacing = this.facing;
			animator.play(26 - this.facing, true, true);
		}
		else if (state == 3 && this.facing != this.lastFacing)
		{
			this.lastFacing = this.facing;
			animator.play(20 - this.facing, true, true);
		}
	}
	
	public final void takeHit()
	{
		// Hits during cooldown or in states 4 to 6 are ignored.
		if (cooldown <= 0 && state != 4 && state != 5 && state != 6)
			setState(6, direction);
    }
	
	public final void reset()
	{
		returnToIdle();
		cooldown = 30;
		busy = false;
		canAct = true;
	}
	
	public final boolean isAnimDone()
	{
		return animator.finished;
	}
	
	public final void setState(int state, int direction)
	{
		// Also ignores a repeat of the current state and direction, so the running animation is
		// not restarted.
		if ( !canAct || (this.state == state && this.direction == direction) )
			return;
		
		this.direction = direction;
		if ((this.state = state) == 0)
		{
			busy = true;
			animator.play(13 - facing, true, true);
		}
		else if(this.state == 1)
		{
			busy = true;
			animator.play(0 + this.direction, true, true);
		}
		else if(this.state == 2)
		{
			busy = true;
			animator.play(2 + this.direction, true, false);
		}
		else if(this.state == 3)
		{
			busy = true;
			animator.play(20 - facing, true, true);
		}
		else if(this.state == 4)
		{
			canAct = false;
			busy = false;
			animator.play(4 + this.direction, true, false);
		}
		else if(this.state == 5)
		{
			canAct = false;
			busy = false;
			animator.play(6 + this.direction, true, false);
		}
		else if(this.state == 6)
		{
			canAct = false;
			busy = false;
			animator.play(8 + this.direction, true, false);
		}
		else if(this.state == 7)
		{
			busy = true;
			animator.play(26 - facing, true, true);
		}
		else if(this.state == 8)
		{
			busy = true;
			animator.play(34 - facing, true, true);
		}
		else if(this.state == 9)
		{
			animator.play(38, true, true);
			// Signed distance to x 120, fixed for the whole move; state 9 steps toward 120 in its
			// direction, at most 4 pixels per tick.
			spinTimer = 120 - posX;
		}
		else if(this.state == 10)
			animator.play(39 + game.weaponType, true, false);
		else if(this.state == 11)
			animator.play(43, false, false);
    }

	public final void tick() throws Exception
	{
        if (cooldown > 0)
            cooldown--;
        updateState();
    }

    private void updateState() throws Exception
    {
        switch(state)
        {
        case 1:
            if (direction == 0)
            {
                if (posX < 230)
                	posX += 6;
                else
                	posX = 230;
            }
            else if (direction == 1)
            {
                if (posX > 10)
                	posX -= 6;
                else
                	posX = 10;
            }
            if (animator.finished)
                setState(1, direction);
            break;

        case 2:
            if (direction == 0)
            {
                if (posX < 230)
                	posX += 9;
                else
                	posX = 230;
            }
            else if (direction == 1)
            {
                if (posX > 10)
                	posX -= 9;
                else if(posX <= 10)
                	posX = 10;
            }
            if (animator.finished)
                setState(2, direction);
            break;

        case 6: 
            // In the hit state, finishing the animation hands control to the game.
            if (animator.finished)
                game.endAnimation();
            break;
            
        case 4: 
        	// Pushes the hero 8 pixels per tick along facingSign, then clamps at the bound on that
        	// side.
        	posX += facingSign() * 8;

            if (direction == 0)
            {
                if(posX > 230)
                	posX = 230;
            }
            else if (direction == 1)
            {
                if(posX < 10)
                	posX = 10;
            }
            if (animator.finished)
                returnToIdle();
            break;

        case 5: 
        	posX += facingSign() * 10;

            if (direction == 0)
            {
                if(posX > 230)
                	posX = 230;
            }
            else if (direction == 1)
            {
                if(posX < 10)
                	posX = 10;
            }
            if (animator.finished)
                returnToIdle();
            break;

        case 9:
        	posX += (Math.abs(spinTimer) < 4 ? Math.abs(spinTimer) : 4) * (spinTimer < 0 ? -1 : 1);
        	
        	if (animator.finished)
                animator.play(38, true, true);
        	
        	// Example: from x 40, spinTimer is 80 and the hero steps through 44, 48 and on to 120,
        	// where the gap drops below 4 and state 10 starts.
        	if (Math.abs(posX - 120) < 4)
        		setState(10, 1);
        	
        	break;
        }
        
        // In the other states a finished animation sends the hero back to state 3, with busy set.
        if (state != 6 && state != 10 && state != 43 && animator.finished)
        {
            returnToIdle();
            busy = true;
        }
    }

	
	/**
	 * Returns -1 for direction 1 and +1 for any other value.
	 */
	private int facingSign()
	{
		if (direction == 1)
			return -1;
		else
			return 1;
	}

	public final void settle()
	{
		// Leaves states 4 to 6 to end on their own.
		if (state != 6 && state != 4 && state != 5)
			returnToIdle();
	}

	private void returnToIdle()
	{
		// canAct is restored first; otherwise setState would ignore the switch out of states 4 to
		// 6.
		canAct = true;
		setState(3, direction);
	}

	public final int getWidth()
	{
		return animator.getFrameWidth();
	}

	public final int getHeight()
	{
		return animator.getFrameHeight();
	}

	public final void update()
	{
		animator.advanceFrame();
	}

	public final void paint(Graphics g, boolean isScreenRendering)
	{
		// While cooldown is above 0 the hero is drawn on even values only, so the sprite blinks.
		if (cooldown <= 0 || (cooldown % 2 == 0))
			animator.draw(g, posX + Level.scrollX, posY + Level.scrollY, false);
	}

}
