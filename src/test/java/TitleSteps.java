import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

/** Steps on the title menu and the stage select shared by the title, cheat and score tests. */
public abstract class TitleSteps extends GameHarness {
  /** Waits until the title menu is set up and reads keys. */
  static void atTitle() throws Exception {
    atScreen(0);
  }

  /**
   * Waits until the given screen has run its setup: the state is set midway through a frame of
   * the previous screen, so its first frame is the next one.
   */
  static void atScreen(int state) throws Exception {
    waitState(state);
    frames(2);
    assertEquals(state, GameCanvas.screenState);
  }

  /** Moves the title's red bar right, item by item, to the given item of the main list (0-5). */
  static void selectItem(int item) throws Exception {
    for (int i = 0; i < 6 && GameCanvas.menuItem != item; i++) {
      press(key(Canvas.RIGHT));
    }
    assertEquals(item, GameCanvas.menuItem);
  }

  /** Leaves the stage select for the title with the right soft key, as a player would. */
  static void leaveStageSelect() throws Exception {
    waitFor("the stage select to take keys", () -> GameCanvas.inputCooldown == 0);
    softRight();
    atTitle();
  }
}
