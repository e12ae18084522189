import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title menu's jobs, one game for all: each test starts and ends on the title, in name order.
 * Test a saves a game in which world 2's boss is beaten (mask 123), test b's new game brings all
 * bosses back (127), and test c continues the saved game (123 again).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends TitleSteps {
  @BeforeClass
  public static void title() throws Exception {
    toTitle();
  }

  @Test
  public void a_newGameWithSavedProgressStartsWithAllBossesAndSavesABeatenOne() throws Exception {
    GameCanvas.scores[0] = 900; // an earlier run's score
    fire();
    assertEquals("the sub-list's New game", 10, GameCanvas.menuItem);
    fire();
    atScreen(50);
    assertEquals(10, GameCanvas.menuItem);
    assertEquals(127, GameCanvas.clearedMask);
    assertEquals(0, GameCanvas.scores[0]);
    // The boss of world 2 falls (the fight itself is too long to play here): progress is saved.
    GameCanvas.worldIndex = 2;
    GameCanvas.bossEnergy = 0;
    GameCanvas.victoryTimer = 9;
    GameCanvas.screenState = 140;
    atScreen(50);
    assertEquals(127 & ~4, record(3));
    leaveStageSelect();
  }

  @Test
  public void b_newGameForBestScoreStartsWithAllBossesTwoLivesNoScore() throws Exception {
    GameCanvas.scores[0] = 900;
    selectItem(1);
    fire();
    atScreen(50);
    assertEquals(1, GameCanvas.menuItem);
    assertEquals("all bosses back, world 2's too", 127, GameCanvas.clearedMask);
    assertEquals(2, GameCanvas.lives);
    assertEquals(0, GameCanvas.scores[0]);
    leaveStageSelect();
  }

  @Test
  public void c_continueTakesTheSavedBosses() throws Exception {
    selectItem(0);
    fire();
    press(key(Canvas.RIGHT));
    assertEquals("the sub-list's Continue", 11, GameCanvas.menuItem);
    fire();
    atScreen(50);
    assertEquals(record(3), GameCanvas.clearedMask);
    assertEquals(127 & ~4, GameCanvas.clearedMask);
    leaveStageSelect();
  }

  @Test
  public void d_helpScrollsAndGoesBack() throws Exception {
    selectItem(2);
    fire();
    atScreen(170);
    // The text scrolls a line per frame while the key is held.
    press(key(Canvas.DOWN));
    int down = GameCanvas.scrollOffset;
    assertTrue(down > 0);
    press(key(Canvas.UP));
    assertTrue(GameCanvas.scrollOffset < down);
    softRight();
    atTitle();
  }

  @Test
  public void e_soundSettingCyclesAndIsSaved() throws Exception {
    selectItem(3);
    assertEquals(0, GameCanvas.audioState);
    press(key(Canvas.UP));
    assertEquals("effects only", 1, GameCanvas.audioState);
    assertEquals(1, record(4));
    press(key(Canvas.DOWN));
    press(key(Canvas.DOWN));
    assertEquals("off, wrapped from all", 2, GameCanvas.audioState);
    assertEquals(2, record(4));
  }

  @Test
  public void f_languageChangesTheTextsAndIsSaved() throws Exception {
    selectItem(4);
    assertEquals("Loading...", GameCanvas.texts[0]);
    press(key(Canvas.UP));
    assertEquals("fr", GameCanvas.languageCodes[GameCanvas.langIndex]);
    assertEquals("Chargement...", GameCanvas.texts[0]);
    assertNotNull("the French images", game.frenchImages);
    assertEquals(1, record(1));
  }

  @Test
  public void z_exitEndsTheGameLoopAndTheMidlet() throws Exception {
    Thread loop = gameLoopThread();
    selectItem(5);
    fire();
    loop.join(5000);
    assertFalse(loop.isAlive());
    assertTrue(GameCanvas.exitRequested);
    assertNotSame(Rock.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
  }

  static Thread gameLoopThread() {
    for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement s : e.getValue()) {
        if (s.getMethodName().equals("gameLoop")) {
          return e.getKey();
        }
      }
    }
    throw new AssertionError("no thread runs gameLoop");
  }
}
