/*
 * A boss sprite cycles through three states on its tick counter. It faces the player, then jumps,
 * then drops up to four minion sprites at x positions taken from a looping table. onPlayerTouch
 * must run once per frame: it applies fireball hits, contact damage, the state step and minion
 * movement, then moves the boss and advances ticks. draw paints the minions first and then one
 * cell of the boss sheet.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShooterSprite extends Sprite {

	public int   velocityX     	= 0;
    public int   velocityY			= 0;
	public int   state          	= 0;
	public int   attackSide   		= -1;
	public int   stateTimer      	= 0;
	/**
	 * Minions share the boss image and each has its own hit box. They stay inactive until
	 * launchMinion places them.
	 */
	public Sprite minions[];
	public int patternIndex; 
	
	public ShooterSprite( Image image, int width, int height,
            int frames, int offsetX, int offsetY) {
		super(image, width, height,
				frames, offsetX, offsetY);
		this.patternIndex = 0;
        
        this.minions = new Sprite[4];
        for (int m = 0; m < 4; m++) {
        	this.minions[m] = new Sprite(image, 15, 11, 8, 0, 0);
        	this.minions[m].setHitBox(5, 2, 7, 7);
        	this.minions[m].deactivate();
        }
                
    	this.setHitBox(4, 1, 16, 20);
    	// The boss takes 40 fireball hits. Starting ticks at -40 means state 0 reaches tick 20
    	// only after 60 calls.
    	this.lifeTimer = 40;
        this.x = 65;
        this.y = 60;
		this.ticks = -40;
    }

	private void updateFacing() {
		if (this.attackSide == -2) 
			this.velocityX = 1;
		else 
			this.velocityX = -1;
			
		// Horizontal drift happens only while jumping (state 1), toward the side in attackSide.
		if (this.state != 1) this.velocityX = 0;		
	}
	
	private void resetState() {
		GameLevel.playSound(4);
		this.stateTimer = 0;
		this.velocityX = 0;
	}
	
	public final void onPlayerTouch(PlayerSprite player) {
		//fireball touch
		if (this.lifeTimer > 0 && player.fireball.ticks < 25 
				&& player.fireball.active) {
			if (this.overlaps(player.fireball)) { 
				this.lifeTimer--;
				player.fireball.deactivate();
				
				if (this.lifeTimer <= 0) {
					this.resetState();
					if (player.fireball.facingRight) this.attackSide = -2;
					else this.attackSide = -1;
				}
			}
		}
		
		if (this.lifeTimer > 0) {
			if (this.overlaps(player)) player.lifeTimer--;
					    		
    		switch (this.state) {
    		case 0: //facing the player
    			this.stateTimer++;
    			
    			if (player.x > this.x) this.attackSide = -2;
    			else this.attackSide = -1;
    			    			    			
    			// stateTimer alternates 0 and 1 to animate a two-frame idle, with frames 0-1 or
    			// 6-7 depending on side.
    			if (this.stateTimer >= 2) this.stateTimer = 0;
    			if (this.attackSide == -2) this.frame = stateTimer + 6;
    			else this.frame = stateTimer;
    			
    			if (this.ticks == 20) {
    				this.state = 1;
    				this.ticks = 0;
    				this.stateTimer = 0;
    			}
    			
    			break;
    		case 1: //jumping
    			if (this.ticks == 1) {
    				// At the start of the jump, a boss near either screen edge (x below 40 or
    				// above 110) is sent back toward the middle.
    				if (this.x < 40)  this.attackSide = -2;
    				if (this.x > 110)  this.attackSide = -1;
    			}
    			
    			if (this.ticks == 2) this.stateTimer++;
    			if (this.ticks == 4) this.stateTimer++;
    			if (this.ticks >= 4) {
    				// The vertical value starts at -76 at tick 4 and rises by 6 each tick. It
    				// first turns positive at tick 17 (-100 + 102 = 2), where the falling frame 3
    				// is shown.
    				int velocityY = -100 + (6 * (int)this.ticks);
    				if (velocityY > 0) this.stateTimer = 3;
    				this.setMotion(this.x, this.y, 0, velocityY);
        			this.advance();
        			
        			// Landing below y 60 clamps back to 60 and starts the minion phase with a
        			// fresh tick count.
        			if (this.y > 60) {
        				this.y = 60;
            			this.state = 2;
            			this.stateTimer = 0;
            			this.ticks = 0;
        			}
    			}
    			
    			if (this.attackSide == -2) this.frame = stateTimer + 8;
    			else this.frame = stateTimer + 2;
    			
    			break;
    		case 2: //launching minions
        		this.stateTimer++;
    			
    			if (player.x > this.x) this.attackSide = -2;
    			else this.attackSide = -1;
    			    			    			
    			if (this.stateTimer >= 2) this.stateTimer = 0;
    			if (this.attackSide == -2) this.frame = stateTimer + 14;
    			else this.frame = stateTimer + 12;
    			
    			if (this.ticks == 10) this.launchMinion(0);
    			if (this.ticks == 15) this.launchMinion(1);
    			if (this.ticks == 23) this.launchMinion(2);
    			if (this.ticks == 35) this.launchMinion(3);
    			
    			// After 70 ticks of launching, the boss goes back to facing the player.
    			if (this.ticks == 70) {
    				this.state = 0;
    				this.ticks = 0;
    			}
    			break;
    		}
    		
			this.updateFacing();
		} else { //shooter defeated
			this.deactivate();
		}
		
		for (int m = 0; m < 4; m++) {
			// Minions move for their first 31 ticks and switch frame every 10 ticks. After that
			// they only step frames and are deactivated once frame 8 is reached.
			if (minions[m].ticks <= 30) {
				minions[m].advance();
				minions[m].ticks++;
				
				if (minions[m].ticks % 10 == 0) minions[m].frame++;
				
				if (minions[m].overlaps(player)) player.lifeTimer--;
			} else {
				this.minions[m].frame++;
				if (this.minions[m].frame == 8) this.minions[m].deactivate();
			}
		}
			
		//update game parameters
        this.x = this.x + this.velocityX;
        this.y = this.y + this.velocityY;
		this.ticks++;
	}

	private void launchMinion(int minionIndex) {
		// Entries are minion start x positions, and -1 marks the end. After the last real entry,
		// patternIndex wraps to 0, so launches cycle through 11 positions.
		int pattern[] = {35, 60, 50, 80, 23, 101, 62, 85, 119, 44, 75, -1};		
		
		this.minions[minionIndex].setMotion(pattern[patternIndex], 16, 0, 200);
		this.minions[minionIndex].activate();
		patternIndex++;
		if (pattern[patternIndex] == -1) patternIndex = 0;
	}
	
	public final void draw(Graphics g) {
		
		for (int m = 0; m < 4; m++) {
			this.minions[m].draw(g);
		}		
		
		if (!this.visible) return;

		g.setClip(0, 0, GameLevel.screenWidth, GameLevel.screenHeight);
		g.clipRect(GameLevel.cameraX + this.x, GameLevel.cameraY + this.y, 
	          this.width, this.height);

		// The sheet holds four frames per row, and rows are 30 px apart. The image is shifted left
		// by column times width and up by 30 times row, so the clip shows one cell. For frame 9,
		// that is column 1, row 2, shifted up 60. Anchor 20 is LEFT | TOP.
		if (this.frame < 4)	
			g.drawImage(this.image, GameLevel.cameraX + this.x - this.drawOffsetX - (this.frame) * this.width, 
					GameLevel.cameraY + this.y - this.drawOffsetY, 20);
		else if (this.frame < 8) 
			g.drawImage(this.image, GameLevel.cameraX + this.x - this.drawOffsetX - (this.frame - 4) * this.width, 
					GameLevel.cameraY + this.y - 30 - this.drawOffsetY, 20);
		else if (this.frame < 12) 
			g.drawImage(this.image, GameLevel.cameraX + this.x - this.drawOffsetX - (this.frame - 8) * this.width, 
					GameLevel.cameraY + this.y - 60 - this.drawOffsetY, 20);
		else 
			g.drawImage(this.image, GameLevel.cameraX + this.x - this.drawOffsetX - (this.frame - 12) * this.width, 
					GameLevel.cameraY + this.y - 90 - this.drawOffsetY, 20);
	}
}
