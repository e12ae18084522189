import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The best score of the lives-and-score mode, saved when a run ends. */
public class HighScoreTest extends TitleSteps {
  @BeforeClass
  public static void title() throws Exception {
    toTitle();
  }

  @Test
  public void aLostLifeSavesAScoreAboveTheBest() throws Exception {
    assertEquals(0, GameCanvas.scores[1]);
    selectItem(1);
    fire();
    atScreen(50);
    fire();
    atScreen(20);
    GameCanvas.scores[0] = 4321; // the run's score
    GameCanvas.actors[0][5] = 0; // the hero's energy runs out
    atScreen(210);
    assertEquals(4321, GameCanvas.scores[1]);
    assertEquals(4321, record(2));
  }
}
