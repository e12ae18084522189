import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** GameCanvas.decodeRle: (count, value) byte pairs, both unsigned, until the output is full. */
public class DecodeRleTest {
  private static byte[] decode(int len, int... data) {
    byte[] in = new byte[data.length];
    for (int i = 0; i < data.length; i++) {
      in[i] = (byte) data[i];
    }
    byte[] out = new byte[len];
    GameCanvas.decodeRle(len, out, in);
    return out;
  }

  @Test
  public void pairsRepeatTheValueCountTimes() {
    assertArrayEquals(new byte[] {5, 5, (byte) 200, 7, 7, 7}, decode(6, 2, 5, 0, 9, 1, 200, 3, 7));
    // counts of 128 and more are unsigned (the map data uses 0xC6 = 198)
    byte[] run = decode(130, 130, 1);
    assertArrayEquals(filled(130, 1), run);
  }

  @Test
  public void decodingStopsWhenTheOutputIsFull() {
    // the first pair fills the output; later pairs are not read
    assertArrayEquals(new byte[] {1, 1, 1, 1}, decode(4, 4, 1, 3, 2));
    // a pair that runs past the end fills what fits, and the overrun is swallowed
    assertArrayEquals(new byte[] {1, 1, 1, 2}, decode(4, 3, 1, 3, 2));
  }

  @Test
  public void shortInputLeavesTheRestZero() {
    // one pair, then a lone count byte with no value
    assertArrayEquals(new byte[] {1, 1, 0, 0, 0}, decode(5, 2, 1, 3));
  }

  private static byte[] filled(int n, int v) {
    byte[] b = new byte[n];
    java.util.Arrays.fill(b, (byte) v);
    return b;
  }
}
