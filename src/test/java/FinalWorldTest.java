import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The final stage, room 7 of world 6, in a saved game (mode 10): the block wall
 * (100/105), the flying boss (110/115), the bird with seven turrets (120/125), the last boss and
 * its second form (130/135, 136/137), then the ending (200) and the title. One game runs through
 * the tests in name order. Where a phase would take minutes its energy is lowered first; the hit
 * that ends each phase is always a shot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinalWorldTest extends PlaySteps {
  @Test
  public void a_theWallFallsToAShotWhileItIsOpen() throws Exception {
    newSavedGame();
    // With the six bosses beaten only world 6's bit 6 is left: the centre slot opens.
    GameCanvas.clearedMask = 64;
    moveCursor(Canvas.LEFT);
    assertEquals(6, GameCanvas.menuCursor);
    confirmStage();
    assertEquals(6, GameCanvas.worldIndex);
    // Rooms 0-6 of the world are walked like any other (PlayTest); enter room 7 from the intro.
    GameCanvas.stageIndex = 7;
    waitFor("the walk into the final room", () -> GameCanvas.screenState == 100, 30000);
    assertEquals(0, GameCanvas.finalPhase);
    waitState(105);
    int score = GameCanvas.scores[0];

    // The wall can be hit only at wallPhase[2] 211-220 (then next at -31..-50, 230 frames on),
    // once per opening, 5 a hit against 20: leave it one hit.
    GameCanvas.wallPhase[1] = 5;
    waitFor("the wall to close up on the right", () -> GameCanvas.wallPhase[2] >= 196, 30000);
    press(key(Canvas.RIGHT));
    for (int i = 0; i < 12 && GameCanvas.bossEnergy > 0; i++) {
      fire();
    }
    frames(2);
    assertEquals(0, GameCanvas.bossEnergy);
    assertEquals(0, GameCanvas.wallPhase[1]);
    assertEquals(score + 20000, GameCanvas.scores[0]);

    waitState(110);
    assertEquals(1, GameCanvas.finalPhase);
    assertEquals(0, x());
    assertEquals(64, y());
  }

  @Test
  public void b_theFlyingBossFallsToAShot() throws Exception {
    waitState(115);
    assertTrue(GameCanvas.bossEnergy > 0);
    int score = GameCanvas.scores[0];
    // It takes 1 a hit (damageTable[7][0]) from 20 and shoots back: leave it one hit.
    GameCanvas.bossAnim[1] = 1;
    for (int i = 0; i < 30 && GameCanvas.bossEnergy > 0; i++) {
      fire();
    }
    frames(2);
    assertEquals(0, GameCanvas.bossEnergy);
    assertEquals(0, GameCanvas.bossAnim[1]);
    assertEquals(256, GameCanvas.bossPos[0]);
    assertEquals(score + 20000, GameCanvas.scores[0]);

    waitState(120);
    assertEquals(2, GameCanvas.finalPhase);
  }

  @Test
  public void c_theBirdFallsWhenItsSevenTurretsAreShot() throws Exception {
    waitFor("the four crates", () -> countActors(28) == 4);
    waitState(125);
    int score = GameCanvas.scores[0];
    // Each turret takes 1 a hit (damageTable[8][0]) from 6: leave each one hit.
    for (int i = 0; i < 7; i++) {
      GameCanvas.turretHealth[i] = 1;
    }
    long end = System.currentTimeMillis() + 60000;
    while (GameCanvas.screenState == 125 && System.currentTimeMillis() < end && hp() > 0) {
      fire();
    }
    assertEquals(7, GameCanvas.birdState[0]);
    assertEquals(score + 20000, GameCanvas.scores[0]);
    waitState(130);
    assertEquals(3, GameCanvas.finalPhase);
    waitFor("the last boss", () -> findActor(120) != -1);
    assertEquals(20, GameCanvas.actors[findActor(120)][5]);
  }

  @Test
  public void d_theLastBossAndItsSecondFormFallToShots() throws Exception {
    int boss = findActor(120);
    waitState(135);
    int score = GameCanvas.scores[0];
    long end = System.currentTimeMillis() + 60000;
    while (GameCanvas.screenState == 135 && System.currentTimeMillis() < end && hp() > 0) {
      fire();
    }
    frames(2);
    assertEquals(0, GameCanvas.actors[boss][5]);
    assertEquals(score + 5000, GameCanvas.scores[0]);
    assertEquals(135, GameCanvas.previousMode);

    waitState(137);
    assertEquals(20, GameCanvas.actors[boss][5]);
    // The second form takes the same 20 hits: leave it two.
    GameCanvas.actors[boss][5] = 2;
    end = System.currentTimeMillis() + 30000;
    while (GameCanvas.screenState == 137 && System.currentTimeMillis() < end && hp() > 0) {
      fire();
    }
    frames(2);
    assertEquals(140, GameCanvas.screenState);
    assertEquals(0, GameCanvas.actors[boss][5]);
    assertEquals(score + 10000, GameCanvas.scores[0]);
    waitFor("the ending", () -> GameCanvas.screenState == 200, 20000);
  }

  @Test
  public void e_fireOnTheEndingsLastPageReturnsToTheTitle() throws Exception {
    waitFor("the ending's first page", () -> GameCanvas.endingPage == 1);
    fire();
    assertEquals("FIRE does nothing before the last page", 200, GameCanvas.screenState);
    // Each page fades in and out over 200 frames of a clock counting down from 1000: move the
    // clock to the last frame of each of pages 1-3.
    for (int page = 1; page <= 3; page++) {
      int next = page + 1;
      waitFor("page " + page, () -> GameCanvas.endingPage == next - 1);
      GameCanvas.animFrame = 1000 - 200 * page + 1;
      waitFor("page " + next, () -> GameCanvas.endingPage == next);
    }
    holdUntil(key(Canvas.FIRE), "the title", () -> GameCanvas.screenState == 0, 10);
    frames(2);
    assertEquals(0, GameCanvas.screenState);
    assertEquals(0, GameCanvas.endingPage);
    assertEquals(64, GameCanvas.clearedMask);
    assertEquals(64, record(3));
    assertEquals("the title's main list, item 0 (the FIRE that left the ending is not a title"
        + " choice)", 0, GameCanvas.menuItem);
  }

  static int countActors(int row) {
    int n = 0;
    for (int i = 1; i < 256; i++) {
      if (GameCanvas.actors[i][0] == 1 && GameCanvas.actors[i][6] == row) {
        n++;
      }
    }
    return n;
  }
}
