import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** IniReader on tiny files in src/test/resources (lines end in CRLF unless noted). */
public class IniReaderTest {
  private static String[] section(String file, String name) throws Exception {
    return new IniReader(file).getSection(name);
  }

  @Test
  public void crlfLinesGoToTheirSectionWithoutTheCr() throws Exception {
    // [a] one two [empty] [b] three
    assertArrayEquals(new String[] {"one", "two"}, section("ini_crlf.txt", "a"));
    assertArrayEquals(new String[] {"three"}, section("ini_crlf.txt", "b"));
  }

  @Test
  public void missingOrEmptySectionGivesTheNullMarker() throws Exception {
    assertArrayEquals(new String[] {"null: c"}, section("ini_crlf.txt", "c"));
    assertArrayEquals(new String[] {"null: empty"}, section("ini_crlf.txt", "empty"));
  }

  @Test
  public void blankAndWhitespaceLinesAreSkipped() throws Exception {
    // [a] "" one " \t " two
    assertArrayEquals(new String[] {"one", "two"}, section("ini_blank.txt", "a"));
  }

  @Test
  public void lfLinesAndBlankLinesKeepTheirLastCharacter() throws Exception {
    // LF only: [a] "" one [b] two
    assertArrayEquals(new String[] {"one"}, section("ini_lf.txt", "a"));
    assertArrayEquals(new String[] {"two"}, section("ini_lf.txt", "b"));
  }

  @Test
  public void lastLineWithoutNewlineIsKeptWhole() throws Exception {
    // [a] one, then "last" with no line end
    assertArrayEquals(new String[] {"one", "last"}, section("ini_eof.txt", "a"));
  }

  @Test
  public void byteOrderMarkIsSkippedAndUtf8Decoded() throws Exception {
    // EF BB BF, [a], "Fran" C3 A7 "ais"
    assertArrayEquals(new String[] {"Fran\u00e7ais"}, section("ini_utf8.txt", "a"));
  }
}
