/*
 * A ground enemy patrols, falls under gravity when nothing is under it, and attacks when the
 * player is close. onPlayerTouch runs each frame. It culls off-screen walkers, applies fireball
 * hits, runs the falling step, picks walk, attack or death frames, turns at walls and ledges, and
 * then moves by the velocities. draw picks the sheet cell from frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WalkerSprite extends Sprite {

	public int velocityX 		= 0;
	public int velocityY 		= 0;
	public int climbCounter;
	// 1: walking, 2: attacking the nearby player
	public int mode 			= 1;
	public boolean facingRight = false;
	public int animTick		= 0;
	
	public WalkerSprite(Image image, int width, int height,
			int frames, int offsetX, int offsetY, boolean moveRight) {
		super(image, width, height,
				frames, offsetX, offsetY);
    	this.setHitBox(7, 0, 8, 8);
    	// A single fireball hit kills the walker.
    	this.lifeTimer = 1;
    	this.facingRight = moveRight;
	}
	
	public WalkerSprite(Image image, int width, int height,
			int frames, int offsetX, int offsetY) {
		super(image, width, height,
				frames, offsetX, offsetY);
    	this.setHitBox(7, 0, 8, 8);
    	this.lifeTimer = 1;
	}
	
	private void updateFrame() {
		// Walking uses five frames: 0-4 facing right, 5-9 facing left.
		if (animTick >= 5) animTick = 0;
		if (facingRight) this.frame = animTick;
		else this.frame = animTick + 5;
	}
	
	private void turnAtWall() {
		// The walker turns when it has no floor 4 px ahead at its feet, or when it meets a solid
		// tile at mid-height in front. The new direction then sets velocityX to plus or minus 1.
		if (this.velocityX != 0) {
			int posX = this.x + this.width/2;
	    	if (GameLevel.collisionAt(posX - 4,
	    			this.y + this.height) == 0 && this.velocityX < 0)
	    		this.facingRight = true;
	    	if (GameLevel.collisionAt(posX + 4,		
	    			this.y + this.height) == 0 && this.velocityX > 0)
	    		this.facingRight = false;
	    	
	    	if (GameLevel.collisionAt(posX - 4,
	    			this.y + this.height/2) == 1 && this.velocityX < 0)
	    		this.facingRight = true;
	    	if (GameLevel.collisionAt(posX + 4,		
	    			this.y + this.height/2) == 1 && this.velocityX > 0)
	    		this.facingRight = false;
		}
		
		if (this.facingRight) this.velocityX = 1;
		else this.velocityX = -1;
	}
	
	private void stopMoving() {
		GameLevel.playSound(2);
		this.velocityX = 0;
	}
	
	public final void onPlayerTouch(PlayerSprite player) {
		// Off-screen walkers are hidden and skip all updates, including movement, until they are
		// back in view.
		if (GameLevel.cameraX + this.x + 40 < -this.width ||
				GameLevel.cameraY + this.y < -this.height ||
				GameLevel.cameraX + this.x > 168 ||
				GameLevel.cameraY + this.y > 128) {
			//quit updating if not on screen
			this.visible = false;
			return;
		}
		
		this.visible = true;
		
		if (this.lifeTimer > 0 && player.fireball.ticks < 25 
				&& player.fireball.active) {
			if (this.overlaps(player.fireball)) { 
				this.lifeTimer--;
				player.fireball.deactivate();
				this.stopMoving();
				this.facingRight = player.fireball.facingRight;
			}
		}
		
		this.climbStep(); 
		this.animTick++;
		
		if (this.lifeTimer > 0) {
			if (this.overlaps(player)) player.lifeTimer--;

			this.mode = 1;
	    	// Attack mode is used when the player is within 20 px horizontally and 10 px
	    	// vertically.
	    	if (Math.abs(player.x - this.x) < 20 && Math.abs(player.y - this.y) < 10) 
	    		this.mode = 2;
			
			if (this.mode == 1) this.updateFrame();
			
			if (this.mode == 2) {
				if (player.x > this.x) this.facingRight = true;
				else this.facingRight = false;
				
					// Attack frames run six steps: 16-21 facing right or 10-15 facing left.
					if (animTick >= 6) animTick = 0;
					if (this.facingRight) this.frame = animTick + 16;
					else this.frame = animTick + 10;
			}
			
			this.turnAtWall();
		} else {
			// While dead, animTick holds at 4, so the death animation stops on frame 26 or 31.
			if (this.animTick >= 5) animTick = 4;
			if (this.facingRight) this.frame = animTick + 22;
			else this.frame = animTick + 27;
		}

		this.x += this.velocityX; 
		this.y += this.velocityY;
	}

	private void climbStep() {
		int posX = this.x + this.width/2;
    	// With both foot points clear of tiles, fall speed grows by one on two of every three
    	// calls, because climbCounter cycles 0, 1, 2, and it is capped at 7.
    	if (GameLevel.collisionAt(posX - 2, this.y + this.height) == 0 && 
    			GameLevel.collisionAt(posX + 2,this.y + this.height) == 0) {
    		if (this.climbCounter > 0 && this.velocityY < 7) this.velocityY++;    		
    		this.climbCounter++;
    		if (this.climbCounter == 3) this.climbCounter = 0;
    	} else if (this.velocityY > 0) {
    		this.velocityY = 0;
    		// Landing snaps the feet to the 8-pixel grid. With y 21 and height 16, (37/8)*8 - 16 =
    		// 16.
    		this.y = ((this.y + this.height) / 8) * 8 - this.height;
    	} 
	}
	
    public final void draw(Graphics g) {
    	if (!this.visible) return;

		g.setClip(0, 0, GameLevel.screenWidth, GameLevel.screenHeight);
		g.clipRect(GameLevel.cameraX + this.x, GameLevel.cameraY + this.y, 
	          this.width - 1, this.height);
		// Frames 0-16 are stacked in one column, each a sprite height tall. Frames 17 and up
		// restart at the top of a second column reached by shifting the image 23 px left.
		if (this.frame < 17) g.drawImage(this.image, GameLevel.cameraX + this.x - this.drawOffsetX, 
					GameLevel.cameraY + this.y - frame * this.height - this.drawOffsetY, 20);
		else g.drawImage(this.image, -23 + GameLevel.cameraX + this.x - this.drawOffsetX, 
				GameLevel.cameraY + this.y - (frame - 17) * this.height - this.drawOffsetY, 20);
	}
}
