import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;

/**
 * Starts Rock in MicroEmulator's headless host (one JVM per test class, see pom.xml) and
 * presses keys on its canvas as a player would. The game loop runs on its own thread at one
 * frame per 120 ms or more, so every step waits for what it expects.
 */
public abstract class GameHarness {
  static GameCanvas game;

  interface Condition {
    boolean holds() throws Exception;
  }

  @BeforeClass
  public static void startGame() throws Exception {
    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Rock"});
    game = Rock.canvas;
    waitFor("the language screen", () -> GameCanvas.screenState == 299 && GameCanvas.initStage == 1);
  }

  static void waitFor(String what, Condition c) throws Exception {
    waitFor(what, c, 20000);
  }

  static void waitFor(String what, Condition c, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!c.holds()) {
      assertTrue("timed out waiting for " + what + " (screenState " + GameCanvas.screenState + ")",
          System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  static void waitState(int state) throws Exception {
    waitFor("screen state " + state, () -> GameCanvas.screenState == state);
  }

  /** Waits for the given number of frames of the game loop. */
  static void frames(int n) throws Exception {
    int start = GameCanvas.frameCount;
    waitFor(n + " frames", () -> GameCanvas.frameCount - start >= n);
  }

  static int key(int gameAction) {
    return game.getKeyCode(gameAction);
  }

  /**
   * Holds a key for the given number of frames, then lets it go midway through a frame, after
   * that frame's screen has read the keys: a release as the screen reads them would clear its key
   * latch before the screen sets it, and the next press would be ignored.
   */
  static void hold(int keyCode, int n) throws Exception {
    game.keyPressed(keyCode);
    frames(n);
    Thread.sleep(50);
    game.keyReleased(keyCode);
    frames(1);
  }

  static void press(int keyCode) throws Exception {
    hold(keyCode, 2);
  }

  static void fire() throws Exception {
    press(key(Canvas.FIRE));
  }

  static void softLeft() throws Exception {
    game.commandAction(GameCanvas.commandA, game);
    frames(2);
  }

  static void softRight() throws Exception {
    game.commandAction(GameCanvas.commandB, game);
    frames(2);
  }

  /** Takes the first run through the language screen and the loading bar to the title. */
  static void toTitle() throws Exception {
    fire();
    waitState(0);
    waitFor("the title's setup", () -> GameCanvas.initStage == 1);
  }

  /** Reads a record of the game's record store, whatever its name. */
  static int record(int id) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
    byte[] b = rs.getRecord(id);
    rs.closeRecordStore();
    return (b[0] & 255) | (b[1] & 255) << 8 | (b[2] & 255) << 16 | (b[3] & 255) << 24;
  }
}
