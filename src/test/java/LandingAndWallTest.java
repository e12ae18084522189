import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Landing (groundCheck), ladder tiles (tileKind) and the player's wall probes (updateSprite) in the
 * loaded room of world 0, stage 0: floor tile 19 (solid) on rows 11-13, ladder tile 51 at column 5
 * rows 7-10, platform of 19 on row 7 columns 6-10. Pixel (x, y) is row y/8+1, column x/8+1. The
 * calls run while the game loop sits on the title menu, which touches neither the actors nor the map.
 */
public class LandingAndWallTest extends GameHarness {
  @BeforeClass
  public static void loadLevel() throws Exception {
    toTitle();
    assertEquals(19, tile(11, 0)); // the scene described above
    assertEquals(51, tile(7, 5));
    assertEquals(19, tile(7, 6));
    assertEquals(1, GameCanvas.solidTiles[19]);
    assertEquals(0, GameCanvas.solidTiles[51]);
  }

  @After
  public void restoreMap() {
    System.arraycopy(GameCanvas.backupData, 0, GameCanvas.tileMap, 0, GameCanvas.tileMap.length);
  }

  static int tile(int row, int col) {
    return GameCanvas.tileMap[row * 18 + col] & 255;
  }

  static void setTile(int row, int col, int t) {
    GameCanvas.tileMap[row * 18 + col] = (byte) t;
  }

  /** The player falling at (x, y), first fall step (7 px). */
  static void player(int x, int y) {
    GameCanvas.worldIndex = 0;
    GameCanvas.stageIndex = 0;
    GameCanvas.actors[0][3] = x;
    GameCanvas.actors[0][4] = y;
    GameCanvas.actors[0][5] = 20;
    GameCanvas.climbing = 0;
    GameCanvas.jumpStep = 0;
    GameCanvas.jumpState = 2;
  }

  @Test
  public void fallingPlayerLandsOnSolidTilesSnappedToTheGrid() {
    player(16, 59); // feet + 7 px reach row 11, the floor
    assertEquals(1, GameCanvas.groundCheck(0));
    assertEquals(64, GameCanvas.actors[0][4]);
    assertEquals(0, GameCanvas.jumpState);
    // feet over columns 5 (ladder, open) and 6 (platform): the right foot's column holds him
    player(30, 32);
    assertEquals(1, GameCanvas.groundCheck(0));
  }

  @Test
  public void openAirBelowKeepsThePlayerFalling() {
    player(16, 24);
    assertEquals(0, GameCanvas.groundCheck(0));
    assertEquals(24, GameCanvas.actors[0][4]);
    assertEquals(2, GameCanvas.jumpState);
  }

  @Test
  public void ladderTopIsLandedOnButTheShaftIsFallenThrough() {
    player(28, 32); // feet in column 5 alone, ladder top on row 7
    assertEquals(2, GameCanvas.groundCheck(0));
    assertEquals(32, GameCanvas.actors[0][4]);
    player(22, 32); // feet over columns 4 (empty) and 5 (ladder)
    assertEquals(2, GameCanvas.groundCheck(0));
    player(28, 48); // body already inside the ladder
    assertEquals(0, GameCanvas.groundCheck(0));
  }

  @Test
  public void onlyTheFourLadderTilesAreKindZero() {
    int cell = 3 * 18 + 3;
    for (int t : new int[] {2, 51, 70, 85, 0, 19, 50, 136}) {
      GameCanvas.tileMap[cell] = (byte) t;
      int ladder = t == 2 || t == 51 || t == 70 || t == 85 ? 0 : 1;
      assertEquals("tile " + t, ladder, GameCanvas.tileKind(cell));
    }
  }

  @Test
  public void aSolidTileInEitherBodyRowStopsTheWalk() {
    // standing at (16, 64): body rows 9 and 10; walking right probes column 4, left column 3
    GameCanvas.walkDirection = 18;
    for (int row : new int[] {9, 10}) {
      setTile(row, 4, 19);
      player(16, 64);
      game.updateSprite(0);
      assertEquals("wall on row " + row, 16, GameCanvas.actors[0][3]);
      setTile(row, 4, 0);
    }
    game.updateSprite(0);
    assertEquals(18, GameCanvas.actors[0][3]);

    GameCanvas.walkDirection = 16;
    setTile(10, 3, 19);
    player(16, 64);
    game.updateSprite(0);
    assertEquals(16, GameCanvas.actors[0][3]);
    setTile(10, 3, 0);
    game.updateSprite(0);
    assertEquals(14, GameCanvas.actors[0][3]);
  }

  @Test
  public void walkingIntoADeadlyTileKills() {
    setTile(10, 4, 26);
    GameCanvas.walkDirection = 18;
    player(16, 64);
    game.updateSprite(0);
    assertEquals(0, GameCanvas.actors[0][5]);
  }
}
