/*
 * Types each cheat code on the title menu and checks both the flag it flips and that the run's
 * score drops to 0. The title is reached once for the class, and each test first sets a score of
 * 1500 so that the reset can be seen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The three key-code cheats, typed on the title menu, where # and 0 do nothing. */
public class CheatCodeTest extends TitleSteps {
  @BeforeClass
  public static void title() throws Exception {
    toTitle();
  }

  @Before
  public void aRunWithAScore() {
    GameCanvas.scores[0] = 1500;
  }

  /** Types # 0 0 # and the code's last digit, key by key. */
  static void typeCode(int lastDigit) throws Exception {
    // The keys go straight to the canvas, each pressed and released at once with no frames in
    // between; frames(2) then lets the game loop act on the typed code.
    int[] codes = {Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND, lastDigit};
    for (int code : codes) {
      game.keyPressed(code);
      game.keyReleased(code);
    }
    frames(2);
  }

  @Test
  public void code1TogglesInvincibility() throws Exception {
    int before = GameCanvas.invincible;
    typeCode(Canvas.KEY_NUM1);
    assertEquals(1 - before, GameCanvas.invincible);
    assertEquals(0, GameCanvas.scores[0]);
  }

  @Test
  public void code2TogglesThisWorldsBoss() throws Exception {
    GameCanvas.worldIndex = 4; // the world last played
    int before = GameCanvas.clearedMask;
    typeCode(Canvas.KEY_NUM2);
    // XOR with 16 flips only bit 4, which is 1 << 4 for worldIndex 4, so the same code typed twice
    // would restore the mask.
    assertEquals(before ^ 16, GameCanvas.clearedMask);
    assertEquals(0, GameCanvas.scores[0]);
  }

  @Test
  public void code3TogglesAllSevenBosses() throws Exception {
    int before = GameCanvas.clearedMask;
    typeCode(Canvas.KEY_NUM3);
    // 127 sets bits 0-6, one bit for each of the seven bosses.
    assertEquals(before ^ 127, GameCanvas.clearedMask);
    assertEquals(0, GameCanvas.scores[0]);
  }
}
