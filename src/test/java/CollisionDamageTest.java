import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shots against enemies and bosses, enemy contact and heal pickups, through updateSprite on actors
 * set up by hand in world 0 stage 0 (floor on row 11, y 80). The calls run while the game loop
 * sits on the title menu, which touches neither the actors nor the map.
 */
public class CollisionDamageTest extends GameHarness {
  static final int ENEMY = 100, BUSTER_RIGHT = 9, WEAPON4_RIGHT = 18, BOSS = 110;

  @BeforeClass
  public static void loadLevel() throws Exception {
    toTitle();
  }

  @After
  public void clearActors() {
    for (int i = 1; i < 256; i++) {
      GameCanvas.actors[i][0] = 0;
    }
    GameCanvas.worldIndex = 0;
    GameCanvas.stageIndex = 0;
    GameCanvas.bossEnergy = 0;
  }

  /** The player standing at (16, 64), full health, not hurt. */
  static void player() {
    GameCanvas.actors[0][3] = 16;
    GameCanvas.actors[0][4] = 64;
    GameCanvas.actors[0][5] = 20;
    GameCanvas.hurtTimer = 0;
    GameCanvas.attackTimer = 0;
  }

  static void actor(int slot, int def, int x, int y, int hp) {
    int[] a = GameCanvas.actors[slot];
    Arrays.fill(a, 0);
    a[0] = 1;
    a[3] = x;
    a[4] = y;
    a[5] = hp;
    a[6] = def;
  }

  @Test
  public void aShotTakesOneHpAndIsUsedUpAndTheLastHitScores() {
    player();
    actor(1, ENEMY, 40, 64, 3);
    GameCanvas.actors[1][7] = 100; // score for the kill
    actor(2, BUSTER_RIGHT, 34, 68, 0); // moves 6 px onto the enemy
    game.updateSprite(2);
    assertEquals(2, GameCanvas.actors[1][5]);
    assertEquals(0, GameCanvas.actors[2][0]);

    GameCanvas.actors[1][5] = 1;
    int score = GameCanvas.scores[0];
    actor(2, BUSTER_RIGHT, 34, 68, 0);
    game.updateSprite(2);
    assertEquals(score + 100, GameCanvas.scores[0]);
    assertEquals(GameCanvas.spriteDefs[ENEMY][21], GameCanvas.actors[1][6]); // its "killed" row
    assertEquals(0, GameCanvas.actors[2][0]);

    // A child of a boss shot carries the boss's 999 in [11] (spawnChild), not a parent's slot.
    actor(1, ENEMY, 40, 64, 1);
    GameCanvas.actors[1][11] = 999;
    actor(2, BUSTER_RIGHT, 34, 68, 0);
    game.updateSprite(2);
    assertEquals(GameCanvas.spriteDefs[ENEMY][21], GameCanvas.actors[1][6]);
  }

  @Test
  public void enemyContactHurtsThenTheInvulnerabilityTimerBlocksIt() {
    player();
    actor(1, ENEMY, 16, 64, 3);
    game.updateSprite(1);
    assertEquals(20 - GameCanvas.spriteDefs[ENEMY][11], GameCanvas.actors[0][5]);
    assertEquals(20, GameCanvas.hurtTimer);
    game.updateSprite(1);
    assertEquals(20 - GameCanvas.spriteDefs[ENEMY][11], GameCanvas.actors[0][5]);
  }

  @Test
  public void bossTakesItsWorldsDamageForTheWeaponThenCoolsDown() {
    player();
    GameCanvas.worldIndex = 2;
    GameCanvas.stageIndex = 7;
    assertEquals(4, GameCanvas.spriteDefs[WEAPON4_RIGHT][11]); // weapon column 4
    actor(1, BOSS, 40, 64, 20);
    GameCanvas.actors[1][2] = 8; // a boss-room actor
    actor(2, WEAPON4_RIGHT, 34, 68, 0);
    game.updateSprite(2);
    int hp = 20 - GameCanvas.damageTable[2][4]; // 4; the transposed entry would be 2
    assertEquals(hp, GameCanvas.actors[1][5]);
    assertEquals(10, GameCanvas.actors[1][13]);
    assertEquals(0, GameCanvas.actors[2][0]);

    actor(2, WEAPON4_RIGHT, 34, 68, 0);
    game.updateSprite(2);
    assertEquals(hp, GameCanvas.actors[1][5]);
  }

  @Test
  public void healPickupsAddHealthUpTo20() {
    player();
    GameCanvas.actors[0][5] = 15;
    actor(1, 520, 20, 72, 0); // small heal, column 11 = -2
    game.updateSprite(1);
    assertEquals(17, GameCanvas.actors[0][5]);
    assertEquals(0, GameCanvas.actors[1][0]);
    actor(1, 521, 20, 72, 0); // big heal, -10
    game.updateSprite(1);
    assertEquals(20, GameCanvas.actors[0][5]);
  }
}
