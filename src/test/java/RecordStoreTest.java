import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * readRecord/writeRecord on the game's record store: 4-byte little-endian ints, and a record that
 * is missing or shorter than 4 bytes reads as its default (127 for record 3, else 0), which is then
 * written. Runs on the language screen, whose frames don't touch the store.
 */
public class RecordStoreTest extends GameHarness {
  private static int read(int id) throws Exception {
    Method m = GameCanvas.class.getDeclaredMethod("readRecord", int.class);
    m.setAccessible(true);
    return (Integer) m.invoke(game, id);
  }

  private static void write(int id, int value) throws Exception {
    Method m = GameCanvas.class.getDeclaredMethod("writeRecord", int.class, int.class);
    m.setAccessible(true);
    m.invoke(game, id, value);
  }

  private static byte[] raw(int id) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
    try {
      return rs.getRecord(id);
    } finally {
      rs.closeRecordStore();
    }
  }

  @Test
  public void aValueIsStoredLittleEndianAndReadBack() throws Exception {
    write(2, 9999999); // the hi-score cap, 0x0098967F: two bytes above 127
    assertArrayEquals(new byte[] {0x7F, (byte) 0x96, (byte) 0x98, 0}, raw(2));
    assertEquals(9999999, read(2));
  }

  @Test
  public void missingRecordsReadAsTheirDefaultAndAreWritten() throws Exception {
    RecordStore.deleteRecordStore(RecordStore.listRecordStores()[0]);
    // record 3 absent: 127, written as record 3 (records 1 and 2 are added as 1-byte fillers)
    assertEquals(127, read(3));
    assertArrayEquals(new byte[] {127, 0, 0, 0}, raw(3));
    // record 2 is a 1-byte filler: 0, written back as 4 bytes
    assertEquals(1, raw(2).length);
    assertEquals(0, read(2));
    assertArrayEquals(new byte[] {0, 0, 0, 0}, raw(2));
  }
}
