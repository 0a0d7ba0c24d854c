package galdalio.script;

/**
 * What the engine tells the game. Every call takes only ints and returns nothing: sounds and
 * flashes are signalled by id, and the other calls report what the play changed.
 */
public interface InputHandler {
   void signal(int id);

   void spawnEffect(int type, int x, int y);

   void addHits(int count);

   void addMedal(int bonus);

   void addTargets(int count);

   void addScore(int points);


   void gameOver();


   void setSpecialAmmo(int ammo);

   void setFuel(int fuel);

   void stageCleared();
}
