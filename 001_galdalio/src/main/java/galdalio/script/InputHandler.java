package galdalio.script;

/**
 * Every call takes only ints and returns nothing. Key input arrives as separate press, hold and
 * release calls.
 */
public interface InputHandler {
   void selectItem(int id);

   void drawAt(int width, int height, int id);

   void pressKey(int id);

   void releaseKey(int id);

   void holdKey(int id);

   void moveBy(int delta);


   void update();


   void scrollTo(int index);

   void setSpeed(int pos);

   void render();
}
