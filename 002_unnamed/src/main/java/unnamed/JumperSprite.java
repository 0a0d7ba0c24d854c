/*
 * Runs a sprite through a fixed jump-attack sequence. Each runAttackTimeline call counts a tick
 * and stops early on contact with a solid tile. Otherwise it advances the sprite and, at ticks 5
 * to 20, resets its motion to a horizontal speed signed by facingRight and a rising second value.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class JumperSprite extends Sprite {

	public boolean  facingRight;
		
	public JumperSprite(Image image, int width, int height,
			int frames) {
		super(image, width, height,
				frames, 50, 158);
	}

	private boolean hitWall() {
		if (this.facingRight && 
				GameLevel.collisionAt(this.x + this.width, this.y) == 1 ||
				!this.facingRight &&
				GameLevel.collisionAt(this.x, this.y) == 1) {
	    	// Snaps y so the bottom lands one pixel into an 8-pixel grid row. For example, y 30
	    	// and height 16 give (48/8)*8 - 16 + 1 = 33.
	    	this.y = ((this.y + this.height + 2) / 8) * 8 - this.height + 1;
	    	this.frame = 2;
	    	return true;
	    }   
		
		return false;
	}
	
	public final void runAttackTimeline() { 
		if (!this.active) return;
		
		this.ticks++;
		int orientation = 1;
		if (!this.facingRight)
			orientation = -1;
		
		// A wall hit ends this tick before advance or any timeline step.
		if (this.hitWall()) return;
	    		
		this.advance();
		if (this.ticks == 5) {
			this.setMotion(this.x, this.y, orientation * 400, 0);
			this.frame += orientation;
    	}
		if (this.ticks == 10) {
			this.setMotion(this.x, this.y + 1, orientation * 400, 40);
			this.frame += orientation;
    	}
		if (this.ticks == 14) {
			this.setMotion(this.x, this.y, orientation * 400, 80);
		}
		if (this.ticks == 16) {
			this.setMotion(this.x, this.y + 1, orientation * 400, 120);
			this.frame += orientation;
		}
		if (this.ticks == 20) {
			this.setMotion(this.x, this.y, orientation * 300, 180);
    	}		
	} 
	
}
