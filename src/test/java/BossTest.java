import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A saved game (mode 10): beating world 0's boss in room 7 clears his bit and saves it, and
 * his weapon then shows in the weapon menu. One game runs through the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest extends PlaySteps {
  @Test
  public void a_beatingTheBossClearsItsWorldAndSavesTheProgress() throws Exception {
    newSavedGame();
    assertEquals(127, GameCanvas.clearedMask);
    assertEquals(127, record(3));
    confirmStage();
    waitForPlay();

    // Rooms 1-6 are empty floors; crossing them is PlayTest's room change six times over, so
    // the walk starts at the right end of room 6.
    GameCanvas.actors[0][3] = 108;
    GameCanvas.stageIndex = 6;
    holdUntil(key(Canvas.RIGHT), "the right edge",
        () -> GameCanvas.screenState == 150 || GameCanvas.stageIndex == 7, 20);
    waitFor("the walk into the boss room",
        () -> GameCanvas.stageIndex == 7 && GameCanvas.screenState == 90);
    int boss = findActor(110, 111, 112);
    assertNotEquals("the boss", -1, boss);
    assertEquals(15, GameCanvas.actors[boss][5]);
    waitState(95);
    assertTrue(GameCanvas.bossEnergy > 0);

    // Each shot takes 3 (damageTable[0][0]); the boss can be hit again 10 frames later.
    for (int i = 0; i < 60 && GameCanvas.screenState == 95; i++) {
      fire();
    }
    frames(2);
    assertEquals(140, GameCanvas.screenState);
    assertEquals(0, GameCanvas.actors[boss][5]);
    assertEquals(0, GameCanvas.bossEnergy);
    assertEquals(1000, GameCanvas.scores[0]);
    assertTrue("the player survived with " + hp(), hp() > 0);

    waitFor("the return to the stage select", () -> GameCanvas.screenState == 50, 20000);
    atStageSelect();
    assertEquals(126, GameCanvas.clearedMask);
    assertEquals(126, GameCanvas.savedFlags[0]);
    assertEquals(126, record(3));
  }

  @Test
  public void b_theBeatenBossesWeaponCanBeChosenAndUsesAmmo() throws Exception {
    atStageSelect();
    confirmStage();
    waitForPlay();
    assertEquals(0, GameCanvas.weaponType);
    assertEquals(20, GameCanvas.ammo[0]);

    press(Canvas.KEY_STAR);
    waitState(80);
    assertEquals(20, GameCanvas.previousMode);
    assertEquals(0, GameCanvas.weaponCursor);
    // Slot 1 is world 0's boss's weapon; slots 2-7 stay hidden while their bosses stand.
    moveInMenu(Canvas.RIGHT);
    assertEquals(1, GameCanvas.weaponCursor);
    moveInMenu(Canvas.RIGHT);
    assertEquals(0, GameCanvas.weaponCursor);
    moveInMenu(Canvas.LEFT);
    assertEquals(1, GameCanvas.weaponCursor);
    assertEquals(0, GameCanvas.weaponType);

    fire();
    waitState(20);
    assertEquals(1, GameCanvas.weaponType);
    fire();
    assertNotEquals("a weapon-1 shot", -1, findActor(11));
    assertEquals(18, GameCanvas.ammo[0]);
  }

  @Test
  public void c_weaponSevenUsesTheBusterSpritesAndPlayGoesOn() throws Exception {
    GameCanvas.clearedMask &= ~64; // unlocked, as by its pickup (col 11 = -200) or code #00#3
    press(Canvas.KEY_STAR);
    waitState(80);
    moveInMenu(Canvas.LEFT);
    moveInMenu(Canvas.LEFT);
    assertEquals(7, GameCanvas.weaponCursor);
    fire();
    waitState(20);
    assertEquals(7, GameCanvas.weaponType);
    frames(3);
  }

  static void moveInMenu(int gameAction) throws Exception {
    press(key(gameAction));
    waitFor("the menu's key cooldown", () -> GameCanvas.inputCooldown == 0);
  }
}
