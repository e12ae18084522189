import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

/**
 * Steps a player takes between the title and a running stage, shared by the play, pause/death,
 * boss and final-world tests. actors[0] is the player: [3] x, [4] y, [5] hit points.
 */
public abstract class PlaySteps extends GameHarness {
  /** Title item 1: a new game with lives (mode 1); ends on the stage select. */
  static void newGameWithLives() throws Exception {
    toTitle();
    press(key(Canvas.RIGHT));
    assertEquals(1, GameCanvas.menuItem);
    fire();
    atStageSelect();
  }

  /** Title item 0, then item 10: a new game that saves progress (mode 10); ends on the stage select. */
  static void newSavedGame() throws Exception {
    toTitle();
    fire();
    assertEquals(10, GameCanvas.menuItem);
    fire();
    atStageSelect();
  }

  /** Waits for the stage select's first frame and for its key cooldown to run out. */
  static void atStageSelect() throws Exception {
    waitFor("the stage select", () -> GameCanvas.screenState == 50 && GameCanvas.initStage == 1
        && GameCanvas.inputCooldown == 0);
  }

  /** Presses a direction on the stage select and waits out the menu's key cooldown. */
  static void moveCursor(int gameAction) throws Exception {
    press(key(gameAction));
    waitFor("the stage select's key cooldown", () -> GameCanvas.inputCooldown == 0);
  }

  /** Confirms the stage under the cursor and waits for the intro (60). */
  static void confirmStage() throws Exception {
    fire();
    waitState(60);
  }

  /** Waits through the intro (60) and the walk-in (70) to play (20). */
  static void waitForPlay() throws Exception {
    waitFor("play after the intro and walk-in", () -> GameCanvas.screenState == 20, 30000);
    frames(1);
  }

  /** Holds a key until the condition holds (or maxFrames pass), then lets it go. */
  static void holdUntil(int keyCode, String what, Condition c, int maxFrames) throws Exception {
    game.keyPressed(keyCode);
    try {
      int start = GameCanvas.frameCount;
      waitFor(what, () -> c.holds() || GameCanvas.frameCount - start >= maxFrames, 60000);
    } finally {
      game.keyReleased(keyCode);
    }
    frames(1);
    assertTrue("no " + what + " within " + maxFrames + " frames", c.holds());
  }

  /** The first live actor (slot 1 up) whose sprite definition row is one of rows, or -1. */
  static int findActor(int... rows) {
    for (int i = 1; i < 256; i++) {
      if (GameCanvas.actors[i][0] == 1) {
        for (int r : rows) {
          if (GameCanvas.actors[i][6] == r) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  static int x() {
    return GameCanvas.actors[0][3];
  }

  static int y() {
    return GameCanvas.actors[0][4];
  }

  static int hp() {
    return GameCanvas.actors[0][5];
  }
}
