/*
 * Runs the Sekhmet boss fight as a tick-driven state machine. onPlayerTouch is called once per
 * frame and does several jobs: it moves the boss and her four projectiles, trades damage with the
 * player and the player's fireball, and advances `ticks`, which most states reset to 0 on entry
 * and then use as their clock. The draw method reads the same `state`, `frame2`, `facing` and
 * `flip` values to pick clipped cells from two sprite sheets, and to show dialog during the intro
 * and the pre-transformation pause. The `lifeTimer` field serves as her health, and reaching state
 * 6 ends the level through GameLevel.changeState(4).
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public // classe que representa a chefe Sekhmet
final class LionBoss extends Sprite
{  // coluna de animação
   /**
    * Toggled between 0 and 1 every fourth tick; only the state 6 effect in draw uses it, to
    * alternate between two 16-pixel image columns.
    */
   public int flip;
   public int speed;
   public int state;
   /**
    * Holds -1 or -2, not a sign; -2 adds 7 or 5 to the drawn frame and launches projectiles from x
    * + 16 with positive horizontal speed.
    */
   public int facing;
   /**
    * Logical pose index that draw copies into `frame`: values below 14 come from `artwork`, 14 and
    * up come from the shared sprite image.
    */
   public int frame2;
   /**
    * Set at tick 18 of state 2: 1 means one fast homing claw, 2 means four slowly homing orbs.
    */
   public int attackMode;
   public Sprite[] claws;
   public Image artwork;
   public Random random;
   
   // construtor
   public LionBoss(Image p_Image, int p_width, int p_height, int p_frames, int p_offsetX, int p_offsetY)
   {
      super(p_Image, p_width, p_height, p_frames, p_offsetX, p_offsetY);
      flip = 0;
      speed = 0;
      state = 0;
      facing = -1;
      frame2 = 0;
      attackMode = 0;
      random = new Random();
      setHitBox(6, 2, 12, 24);
      lifeTimer = 60;
      x = 72;
      y = 201;
      frame2 = 23;
      // The four projectiles share the boss image and stay inactive until an attack launches them.
      claws = new Sprite[4];
      for (int i = 0; i < 4; ++i)
      {
         (claws[i] = new Sprite(p_Image, 10, 8, 5, 79, 83)).setHitBox(3, 2, 4, 4);
         claws[i].deactivate();
      }
      try
      {
         artwork = Image.createImage("/sek1.png");
      }
      catch (Exception ex) {}
   }
   
   // atualiza a chefe a cada quadro
   public final void onPlayerTouch(PlayerSprite p_PlayerSprite)
   {
      // Cleared on every call, so the boss only walks while state 5 sets speed to ±2 in this same
      // call.
      speed = 0;
      if (lifeTimer > 0)
      {
         // Body contact drains one point of player life per tick it lasts.
         if (overlaps(p_PlayerSprite))
         {
            --p_PlayerSprite.lifeTimer;
         }
         switch (state)
         {
            case 0:
            {
               // Intro: from tick 132, every third tick steps frame2 23, 22, 21, 20, 19, then
               // jumps to 6 and counts down to 0 at tick 162.
               if (ticks > 130L && ticks % 3L == 0L)
               {
                  if (frame2 < 7 && frame2 > 0)
                  {
                     --frame2;
                  }
                  if (frame2 == 19)
                  {
                     frame2 = 6;
                  }
                  if (frame2 > 19)
                  {
                     --frame2;
                  }
               }
               // The intro always ends in an attack, not a jump.
               if (ticks > 200L)
               {
                  ticks = 0L;
                  state = 2;
                  frame2 = 0;
               }
               break;
            }
            case 1:
            {
               // The calls at ticks 0 and 1 launch the jump; from tick 2 the vertical speed is
               // recomputed.
               if (ticks <= 1L)
               {
                  if (facing == -1)
                  {
                     setMotion(x, y, -200, -320);
                  }
                  else
                  {
                     setMotion(x, y, 200, -400);
                  }
                  frame2 = 5;
                  break;
               }
               // Gravity as a linear ramp: tick 17 gives -14, tick 18 gives +4, which switches to
               // the falling pose.
               int l_velY = -320 + 18 * (int)ticks;
               if (l_velY > 0)
               {
                  frame2 = 4;
               }
               velY = l_velY;
               advance();
               if (y > 191)
               {
                  frame2 = 3;
               }
               if (y > 201)
               {
                  y = 201;
                  frame2 = 0;
                  ticks = 0L;
                  state = 2;
                  // Landing flips facing and nudges x by 10; if the player is then on the checked
                  // side she transforms (state 3) instead of attacking again.
                  if (facing == -2)
                  {
                     facing = -1;
                     x -= 10;
                     if (p_PlayerSprite.x > x)
                     {
                        state = 3;
                     }
                  }
                  else
                  {
                     facing = -2;
                     x += 10;
                     if (p_PlayerSprite.x < x)
                     {
                        state = 3;
                     }
                  }
                  break;
               }
               break;
            }  // ataque
            case 2:
            {
               // Ticks 18 to 89 are the active attack; outside that window the wind-up and
               // recovery frames play.
               if (ticks >= 18L && ticks < 90L)
               {
                  if (ticks == 18L)
                  {
                     // Even health picks the single claw, odd health picks the spread, so each hit
                     // from a fireball switches the next pattern.
                     if (lifeTimer % 2 == 0)
                     {
                        attackMode = 1;
                        claws[0].activate();
                        claws[0].drawOffsetX = 80;
                        if (facing == -2)
                        {
                           claws[0].setMotion(x + 16, y, 150, 0);
                        }
                        else
                        {
                           claws[0].setMotion(x, y, -150, 0);
                        }
                     }
                     else
                     { // dispara quatro esferas
                        attackMode = 2;
                        for (int j = 0; j < 4; ++j)
                        {
                           claws[j].activate();
                           claws[j].drawOffsetX = 80;
                           // Each remainder can be negative, so the vertical speed falls between
                           // -198 and 198.
                           final int l_velY2 = random.nextInt() % 120 - random.nextInt() % 80;
                           // Math.abs keeps the magnitude between 100 and 199 before the facing
                           // sets its sign.
                           int l_velX = 100 + Math.abs(random.nextInt() % 100);
                           int targetX;
                           if (facing == -2)
                           {
                              targetX = x + 16;
                           }
                           else
                           {
                              targetX = x;
                              l_velX = -l_velX;
                           }
                           claws[j].setMotion(targetX, y + 4, l_velX, l_velY2);
                        }
                     }
                  }
                  // modo de ataque
                  if (attackMode == 1)
                  {
                     claws[0].advance();
                     final Sprite claw = claws[0];
                     // Cycles the claw's draw offset 80, 90, 100, 110, 120, then wraps to 100, so
                     // after launch it loops over three cells (assuming width 10).
                     claw.drawOffsetX += claw.width;
                     if (claws[0].drawOffsetX > 120)
                     {
                        claws[0].drawOffsetX = 100;
                     }
                     // A ±50 change per tick makes the single claw home in hard, while the four
                     // orbs below steer by only 1 per tick.
                     if (p_PlayerSprite.y < claws[0].y)
                     {
                        claws[0].velY -= 50;
                     }
                     if (p_PlayerSprite.y > claws[0].y)
                     {
                        claws[0].velY += 50;
                     }
                     if (claws[0].overlaps(p_PlayerSprite))
                     {
                        --p_PlayerSprite.lifeTimer;
                     }
                  }  // modo de ataque ( 1 bola )
                  else  // ataque com quatro esferas que seguem o jogador
                  {
                     for (int n = 0; n < 4; ++n)
                     {
                        claws[n].advance();
                        if (p_PlayerSprite.y < claws[n].y)
                        {
                           --claws[n].velY;
                        }
                        if (p_PlayerSprite.y > claws[n].y)
                        {
                           ++claws[n].velY;
                        }
                        if (claws[n].overlaps(p_PlayerSprite))
                        {
                           --p_PlayerSprite.lifeTimer;
                        }
                     }
                  }
               }
               else
               {  // frame do ataque
                  // Every sixth tick advances the pose: ticks 6 and 12 reach frames 1 and 2, and
                  // ticks 90 to 108 reach 3 to 6; at tick 114 the attack ends.
                  if (ticks > 0L && ticks % 6L == 0L)
                  {
                     if (frame2 < 6)
                     {
                        ++frame2;
                     }
                     else
                     {
                        for (int i = 0; i < 4; ++i)
                        {
                           claws[i].deactivate();
                        }
                        // Low health leads to the scripted pause before the final form; otherwise
                        // she jumps again.
                        if (lifeTimer < 25)
                        {
                           state = 4;
                        }
                        else
                        {
                           state = 1;
                        }
                        ticks = 0L;
                     }
                  }
               }
               break;
            }  // transformação
            case 3:
            {
               // Entered with ticks already at 1 from the landing, so this sets frame 14 once;
               // frames 15 to 18 then follow one per tick.
               if (ticks <= 1L)
               {
                  frame2 = 14;
                  break;
               }
               if (frame2 < 18)
               {
                  ++frame2;
                  break;
               }
               frame2 = 24;
               state = 5;
               // The bonus raises her health well above 200, and that threshold is what state 5
               // tests. Example: 50 becomes 250, so 51 fireball hits drop it to 199 and start the
               // death sequence.
               lifeTimer += 200;
               break;
            }
            case 4:
            {
               if (p_PlayerSprite.x > x)
               {
                  facing = -1;
               }
               else
               {
                  facing = -2;
               }
               // Scripted pause: poses change at ticks 1, 60, 140, 146 and 148, and the final form
               // begins at 152, with health unchanged (below 25).
               if (ticks == 1L)
               {
                  frame2 = 14;
               }
               if (ticks == 60L)
               {
                  frame2 = 15;
               }
               if (ticks == 140L)
               {
                  frame2 = 16;
               }
               if (ticks == 146L)
               {
                  frame2 = 17;
               }
               if (ticks == 148L)
               {
                  frame2 = 18;
               }
               if (ticks == 152L)
               {
                  ticks = 0L;
                  state = 5;
                  frame2 = 24;
               }
               break;
            }
            case 5:
            {
               if (ticks % 3L == 0L)
               {
                  ++frame2;
               }
               if (frame2 > 26)
               {
                  frame2 = 24;
               }
               // Chases the player at 2 pixels per tick while cycling frames 24 to 26.
               if (p_PlayerSprite.x > x)
               {
                  facing = -1;
                  speed = 2;
                  break;
               }
               facing = -2;
               speed = -2;
               break;
            }
            case 6:
            {
               // Death animation: frame2 climbs to 28, then health is zeroed so the whole update
               // block stops running, and the level state changes.
               if (ticks % 3L == 0L)
               {
                  ++frame2;
                  if (frame2 > 28)
                  {
                     frame2 = 28;
                     speed = 0;
                     lifeTimer = 0;
                     GameLevel.changeState(4);
                  }
               }
               break;
            }
         }
         // Only a fireball younger than 25 ticks can hit; it is consumed on contact even in states
         // 0 and 4, where she takes no damage.
         if (p_PlayerSprite.fireball.ticks < 25L && p_PlayerSprite.fireball.active && overlaps(p_PlayerSprite.fireball))
         {
            if (state != 0 && state != 4)
            {
               --lifeTimer;
               // Coming from state 4 her health is already below 25, so the first hit in state 5
               // starts the death.
               if (state == 5 && lifeTimer < 200)
               {
                  state = 6;
               }
            }
            p_PlayerSprite.fireball.deactivate();
         }
      }
      if (ticks % 4L == 0L)
      {
         flip = 1 - flip;
      }
      // Runs after the health check, so movement and ticks keep advancing after death; speed is 0
      // by then.
      x += speed;
      ++ticks;
   }
   
   // desenha sprite
   public final void draw(final Graphics g)
   {
      // Projectiles are drawn first, so the boss covers them.
      for (int i = 0; i < 4; ++i)
      {
         claws[i].draw(g);
      }
      g.setClip(0, 0, GameLevel.screenWidth, GameLevel.screenHeight);
      frame = frame2;
      // Cells from artwork are 21 by 29 and stacked vertically; the -2 facing uses frames 7 to 13,
      // drawn 21 pixels further left, which means a second column.
      if (frame < 14)
      {
         g.clipRect(GameLevel.cameraX + x, GameLevel.cameraY + y + 2, 21, 29);
         if (facing == -2)
         {
            frame += 7;
         }
      }
      else
      {
         g.clipRect(GameLevel.cameraX + x, GameLevel.cameraY + y + 11, width, 21);
         if (facing == -2)
         {
            frame += 5;
         }
      }
      // Sprite-sheet cells are 25 wide and in rows 20 high. Example: frame 25 uses base 24 and
      // offset 29, so the image is drawn 25 left and 29 up, and the clip at y + 11 shows the cell
      // at (25, 40).
      int baseFrame = 0;
      int offsetY = 0;
      if (frame < 19)
      {
         baseFrame = 14;
         offsetY = -11;
      }
      else if (frame < 24)
      {
         baseFrame = 19;
         offsetY = 9;
      }
      else if (frame < 29)
      {
         baseFrame = 24;
         offsetY = 29;
      }
      else
      {
         baseFrame = 29;
         offsetY = 49;
      }
      if (frame >= 14)
      {
         g.drawImage(image, GameLevel.cameraX + x - (frame - baseFrame) * 25, GameLevel.cameraY + y - offsetY, Graphics.LEFT | Graphics.TOP);
      }
      else if (facing == -1)
      {
         g.drawImage(artwork, GameLevel.cameraX + x, GameLevel.cameraY + y - frame * 29 + 2, Graphics.LEFT | Graphics.TOP);
      }
      else
      {
         // Frames 7 to 13 map back to rows 0 to 6 of the second column.
         g.drawImage(artwork, GameLevel.cameraX + x - 21, GameLevel.cameraY + y - (frame - 7) * 29 + 2, Graphics.LEFT | Graphics.TOP);
      }
      // The death effect draws two 16 by 41 strips at fixed level positions, taken from image x
      // 125 or 141 depending on flip.
      if (state == 6)
      {
         g.setClip(0, 0, GameLevel.screenWidth, GameLevel.screenHeight);
         g.clipRect(GameLevel.cameraX + 16, GameLevel.cameraY + 192, 16, 41);
         g.drawImage(image, GameLevel.cameraX + 16 - 125 - flip * 16, GameLevel.cameraY + 192 - 0, Graphics.LEFT | Graphics.TOP);
         g.setClip(0, 0, GameLevel.screenWidth, GameLevel.screenHeight);
         g.clipRect(GameLevel.cameraX + 96, GameLevel.cameraY + 56, 16, 41);
         g.drawImage(image, GameLevel.cameraX + 96 - 125 - flip * 16, GameLevel.cameraY + 56 - 39, Graphics.LEFT | Graphics.TOP);
      }
      // Dialog shows for the first 140 ticks of the intro and of the pause, in a box drawn from y
      // -40.
      if ((state == 0 && ticks < 140L) || (state == 4 && ticks < 140L))
      {
         g.setClip(0, -40, 128, 64);
         g.setFont(Font.getFont(0, 0, 8));
         g.setColor(0, 0, 0);
         g.fillRect(0, -40, 128, GameLevel.textBoxHeight);
         g.setColor(235, 215, 115);
         if (state == 0)
         {
            g.drawString("SEKHMET: Simple", 4, -36, Graphics.LEFT | Graphics.TOP);
            g.drawString(" mortal! I will finish ", 4, -27, Graphics.LEFT | Graphics.TOP);
            g.drawString(" with you immediately!", 4, -18, Graphics.LEFT | Graphics.TOP);
         }
         if (state == 4)
         {
            g.drawString("SEKHMET: Agh!... You ...", 4, -36, Graphics.LEFT | Graphics.TOP);
            g.drawString(" will not be able to defeat me!", 4, -24, Graphics.LEFT | Graphics.TOP);
         }
      }
   }
}
