/*
 * Drives one game through stage choice, shooting, walking and jumping, climbing a ladder, and
 * leaving a room by its right edge. The tests run in name order and share the static GameCanvas
 * state, so each starts where the previous one left the player; a test run alone or out of order
 * starts from the wrong place. Input goes through key presses and frame steps, and each check
 * reads GameCanvas fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Picking a stage and playing it: walk, jump, climb the ladder, shoot the enemy and leave by the
 * right edge. One game runs through the tests in name order (mode 1, world 1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends PlaySteps {
  @Test
  public void a_pickingAStageRunsTheIntroAndTheWalkIntoPlay() throws Exception {
    newGameWithLives();
    assertEquals(0, GameCanvas.menuCursor);
    // The cursor goes from 0 to 2 and back to 1, so confirming picks world 1, stage 0.
    moveCursor(Canvas.RIGHT);
    assertEquals(1, GameCanvas.menuCursor);
    moveCursor(Canvas.RIGHT);
    assertEquals(2, GameCanvas.menuCursor);
    moveCursor(Canvas.LEFT);
    assertEquals(1, GameCanvas.menuCursor);

    confirmStage();
    assertEquals(1, GameCanvas.worldIndex);
    assertEquals(0, GameCanvas.stageIndex);
    waitFor("the walk-in", () -> GameCanvas.screenState == 70, 15000);
    waitForPlay();
    assertEquals(1, GameCanvas.worldIndex);
    // The walk-in ends at x 16 and ground y 64 with full hit points (20), and later tests rely on
    // these values.
    assertEquals(16, x());
    assertEquals(64, y());
    assertEquals(20, hp());
  }

  @Test
  public void b_shotsTakeTheEnemysHitPointsAndItsKillScores() throws Exception {
    int enemy = findActor(100, 101, 102);
    assertNotEquals("the stage's enemy", -1, enemy);
    // Slot 5 of an actor holds its hit points; the enemy starts with 3.
    assertEquals(3, GameCanvas.actors[enemy][5]);
    int score = GameCanvas.scores[0];

    fire();
    int shot = findActor(9);
    assertNotEquals("a shot flying right", -1, shot);
    assertTrue(GameCanvas.actors[shot][3] > x());
    waitFor("the first hit", () -> GameCanvas.actors[enemy][5] == 2);
    // A hit that doesn't kill adds no score; only the kill adds 100.
    assertEquals(score, GameCanvas.scores[0]);

    // The cap of 10 shots keeps the loop from running forever if shots miss.
    for (int i = 0; i < 10 && GameCanvas.actors[enemy][5] > 0; i++) {
      fire();
    }
    waitFor("the enemy's death", () -> GameCanvas.actors[enemy][5] <= 0);
    assertEquals(score + 100, GameCanvas.scores[0]);
    waitFor("the enemy's removal", () -> GameCanvas.actors[enemy][0] == 0);
    // Hit points are still 20, so the enemy never touched the player.
    assertEquals(20, hp());
  }

  @Test
  public void c_walkingMovesThePlayerAndAJumpRisesAndLands() throws Exception {
    int start = x();
    hold(key(Canvas.RIGHT), 4);
    assertTrue("walked right from " + start + " to " + x(), x() > start);
    // Facing is 1 after walking right and 0 after walking left.
    assertEquals(1, GameCanvas.facing);
    int right = x();
    hold(key(Canvas.LEFT), 2);
    assertTrue("walked left from " + right + " to " + x(), x() < right);
    assertEquals(0, GameCanvas.facing);

    game.keyPressed(Canvas.KEY_POUND);
    frames(4);
    int top = y();
    assertEquals(1, GameCanvas.jumpState);
    game.keyReleased(Canvas.KEY_POUND);
    // After 4 frames the jump must be more than 8 pixels above the ground at 64.
    assertTrue("rose from 64 to " + top, top < 64 - 8);
    waitFor("the landing", () -> y() == 64 && GameCanvas.jumpState == 0);
  }

  @Test
  public void d_upAtTheLadderClimbsToThePlatform() throws Exception {
    // The ladder is map column 5 (x 32-39); UP grabs it from x 24-39.
    int toward = x() < 28 ? Canvas.RIGHT : Canvas.LEFT;
    // Stopping at x 26 to 34 keeps the player inside the grab range of 24 to 39.
    holdUntil(key(toward), "the foot of the ladder", () -> x() >= 26 && x() <= 34, 20);

    game.keyPressed(key(Canvas.UP));
    try {
      waitFor("the grab", () -> GameCanvas.climbing == 1);
      // Grabbing the ladder snaps x to 28.
      assertEquals(28, x());
      waitFor("climbing up", () -> y() < 56);
      assertEquals(1, GameCanvas.climbing);
      waitFor("the top of the ladder", () -> GameCanvas.climbing == 0);
    } finally {
      game.keyReleased(key(Canvas.UP));
    }
    frames(2);
    assertEquals(32, y());
    assertEquals(0, GameCanvas.climbing);
  }

  @Test
  public void e_walkingOffTheRightEdgeMovesIntoTheNextRoom() throws Exception {
    assertEquals(0, GameCanvas.stageIndex);
    // The scroll (150) ends on its first frame (advanceSlide sets moved = 1 as it starts), too
    // soon to be seen for sure, so the walk also stops on the new room number.
    holdUntil(key(Canvas.RIGHT), "the right edge",
        () -> GameCanvas.screenState == 150 || GameCanvas.stageIndex == 1, 60);
    waitFor("the next room", () -> GameCanvas.stageIndex == 1 && GameCanvas.screenState == 20);
    assertEquals(1, GameCanvas.worldIndex);
    assertTrue("entered at the left edge, x " + x(), x() >= -4 && x() <= 0);
    // Three more frames show that screen state 20 and room 1 stay as they are.
    frames(3);
    assertEquals(20, GameCanvas.screenState);
    assertEquals(1, GameCanvas.stageIndex);
    assertEquals(64, y());
  }
}
