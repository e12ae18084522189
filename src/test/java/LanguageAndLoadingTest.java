/*
 * Picks the second of the two languages on the language screen, then checks that its code, its
 * choice saved in record 1 and its 59 texts load along with the game data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LanguageAndLoadingTest extends GameHarness {
  @Test
  public void choosingALanguageLoadsItsTextsAndTheGame() throws Exception {
    assertEquals(2, GameCanvas.languageCount);
    press(key(Canvas.RIGHT));
    assertEquals(1, GameCanvas.langIndex);
    toTitle();
    assertEquals("fr", GameCanvas.languageCodes[1]);
    assertEquals(1, record(1));
    assertEquals(59, GameCanvas.texts.length);
    assertEquals("Chargement...", GameCanvas.texts[0]);
    assertNotNull(GameCanvas.spriteDefs);
    assertNotNull(GameCanvas.tileMap);
  }
}
