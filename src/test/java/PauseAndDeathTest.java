/*
 * Each test leaves the game where the next one starts: resumed play, then the stage select, then a
 * restarted stage. So the tests share the lives count and the enemy in the first room.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Pause, resume and quit from play, then dying with lives (mode 1) until the game is over. One
 * game runs through the tests in name order, in world 0, whose first room has an enemy
 * that walks at the player and takes 3 hit points a touch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndDeathTest extends PlaySteps {
  @Test
  public void a_rightSoftKeyPausesPlayAndLeftSoftKeyResumesIt() throws Exception {
    newGameWithLives();
    confirmStage();
    waitForPlay();
    // Rows 100-102 are the definition rows the enemy may show. Its slot is kept so its x can be
    // compared across the pause.
    int enemy = findActor(100, 101, 102);
    assertNotEquals(-1, enemy);

    assertNotNull("play shows a right soft key", GameCanvas.commandB);
    softRight();
    waitState(21);
    frames(2);
    assertEquals(20, GameCanvas.previousMode);
    int playerX = x();
    int enemyX = GameCanvas.actors[enemy][3];
    // While paused, holding RIGHT for 4 frames must move neither the player nor the enemy, which
    // shows that the pause stops the actors' updates.
    hold(key(Canvas.RIGHT), 4);
    assertEquals(21, GameCanvas.screenState);
    assertEquals(playerX, x());
    assertEquals(enemyX, GameCanvas.actors[enemy][3]);

    assertNotNull("the pause shows a left soft key", GameCanvas.commandA);
    softLeft();
    waitState(20);
    hold(key(Canvas.RIGHT), 3);
    assertEquals(20, GameCanvas.screenState);
    assertTrue("walks again after the pause, x " + x(), x() > playerX);
  }

  @Test
  public void b_rightSoftKeyInThePauseQuitsToTheStageSelect() throws Exception {
    assertNotNull("play shows a right soft key", GameCanvas.commandB);
    softRight();
    waitState(21);
    assertNotNull("the pause shows a right soft key", GameCanvas.commandB);
    softRight();
    waitState(50);
    atStageSelect();
    assertEquals(0, GameCanvas.menuCursor);
  }

  @Test
  public void c_dyingShowsTheStatusScreenAndRetryingRestartsTheStage() throws Exception {
    confirmStage();
    waitForPlay();
    // Quitting from the pause in the previous test cost no life, so mode 1 still has its 2.
    assertEquals(2, GameCanvas.lives);

    dieByTheEnemy();
    assertEquals(1, GameCanvas.lives);
    waitState(210);
    // DOWN and UP move statusChoice between 1 and 0. FIRE on choice 0 restarts the stage through
    // the walk-in (70) at the full 20 hit points.
    press(key(Canvas.DOWN));
    assertEquals(1, GameCanvas.statusChoice);
    press(key(Canvas.UP));
    assertEquals(0, GameCanvas.statusChoice);
    fire();
    assertEquals(70, GameCanvas.screenState);
    assertEquals(20, hp());
    waitForPlay();
    assertEquals(0, GameCanvas.worldIndex);
    assertEquals(0, GameCanvas.stageIndex);
    assertEquals(16, x());
    assertEquals(64, y());
    assertEquals(20, hp());
    assertNotEquals("the enemy is back", -1, findActor(100, 101, 102));
  }

  @Test
  public void d_losingTheLastLifeEndsTheGameAndReturnsToTheTitle() throws Exception {
    dieByTheEnemy();
    assertEquals(0, GameCanvas.lives);
    waitState(210);
    fire();
    waitForPlay();

    dieByTheEnemy();
    // Lives count down past 0 to -1, and only then does FIRE on the status screen lead to the
    // title instead of a retry.
    assertEquals(-1, GameCanvas.lives);
    waitState(210);
    frames(2);
    assertEquals(210, GameCanvas.screenState);
    // FIRE is held until the title appears, within 10 frames. The title then has lives reset to 2
    // and the score reset to 0.
    holdUntil(key(Canvas.FIRE), "the title", () -> GameCanvas.screenState == 0, 10);
    frames(2);
    assertEquals(2, GameCanvas.lives);
    assertEquals(0, GameCanvas.scores[0]);
    assertEquals("the title's main list, item 0 (the FIRE that left the game-over screen is not"
        + " a title choice)", 0, GameCanvas.menuItem);
  }

  /**
   * Walks into the enemy with 3 hit points left, so its first touch is the last (from 20 it takes
   * seven touches, 20 frames apart).
   */
  static void dieByTheEnemy() throws Exception {
    // With 3 hit points left, one touch ends the run. Two frames after hp reaches 0 the state is
    // still 20, so the status screen (210) comes later.
    GameCanvas.actors[0][5] = 3;
    holdUntil(key(Canvas.RIGHT), "the enemy's touch", () -> hp() == 0, 60);
    frames(2);
    assertEquals(20, GameCanvas.screenState);
  }
}
