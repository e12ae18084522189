/*
 * Loads a classpath resource, decodes it as UTF-8 and splits it into named sections, each holding
 * its non-blank lines as a String array. readBytes supplies the raw bytes and readText decodes
 * them. On any malformed or four-byte sequence, readText returns the whole buffer decoded with the
 * platform default charset instead. parse fills the shared sections table; the path constructor
 * runs it at once, and getSection reads the table afterwards.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class IniReader {
  public Hashtable sections;
  public StringBuffer buffer;
  public String path;

  public IniReader() {
    sections = new Hashtable();
    buffer = new StringBuffer();
    path = null;
  }

  public IniReader(String filepath) throws IOException {
    sections = new Hashtable();
    buffer = new StringBuffer();
    path = null;
    parse(filepath);
  }

  public void parse(String file) throws IOException {
    String section = null;
    int i = 0;
    Vector items = new Vector();
    String ini = readText(file);
    int e;
    int s;
    i = e = s = 0;
    String line = null;
    // i is never -1, so the loop ends only through the break taken on the last line, the one with
    // no newline after it.
    while ((e = ini.indexOf("\n", i)) != -1 || i != -1) {
      // each line ends before the newline, and before a '\r' that precedes it
      line = ini.substring(s, e == -1 ? ini.length() : e > s && ini.charAt(e-1) == '\r' ? e-1 : e);
      // The last line gets no header check before this, so a non-blank final line is stored as an
      // item of the open section.
      if( e == -1 && section != null) {
        if( line != null && line.trim().length() > 0 )
          items.addElement(line);
      }
      if ((line.startsWith("[") && line.endsWith("]")) || e == -1) {
          // Sections with no items are never stored, and a repeated header name replaces the
          // earlier array. For example, "[a]\nx\n\n[b]\ny" gives a={"x"} and b={"y"}.
          if (section != null && items.size() > 0) {
            String array[] = new String[items.size()];
            items.copyInto(array);
            sections.put(section, array);
            items = new Vector();
          }
          if( e == -1 )
            break;
          // Strips the brackets, so "[b]" becomes the key "b". Lines before the first header are
          // dropped because section is still null.
          section = line.substring(1, line.length()-1);
        } else {
          if (section != null && line != null && line.trim().length() > 0)
            items.addElement(line);
        }
        s = i = e + 1;
    }
  }

  public String readText(String name)
    throws IOException
  {
    byte[] buf;
    int len;
    char[] chars;
    int i, third, second;
    int inByte;
    int outChar;

    buf = readBytes(name);
    if (buf == null) {
      throw new IOException("resource not found: " + name);
    }

    len = buf.length;
    chars = new char[len];
    i = outChar = 0;

    while (i < len) {
      inByte = buf[i++] & 0xFF;

      // The top four bits of the lead byte give the sequence length: 0xC/0xD start two bytes, 0xE
      // starts three, and 0x0 to 0x7 are single ASCII bytes.
      switch (inByte >> 4) {
        case 0xc:
        case 0xd:
          if (i + 1 > len) {
            return new String(buf, 0, len);
          }
          second = buf[i++];
          if ((second & 0xc0) != 0x80) {
            return new String(buf, 0, len);
          }
          // For example, C3 A9 gives (0x03<<6)|0x29 = 0xE9.
          chars[outChar++] = (char)
            ((inByte & 0x1f) << 6 | ((second & 0x3f) << 0));
          break;
        case 0xe:
          if (i + 2 > len) {
            return new String(buf, 0, len);
          }
          second = buf[i++];
          third = buf[i++];
          if ((second & 0xc0) != 0x80 ||
              (third & 0xc0) != 0x80) {
            return new String(buf, 0, len);
          }
          chars[outChar++] = (char)
             ((inByte & 0x0f) << 12
              | ((second & 0x3f) << 6)
              | ((third & 0x3f) << 0));
          break;
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          chars[outChar++] = (char) inByte;
          break;
        case 8:
        case 9:
        case 0xa:
        case 0xb:
        default:
          return new String(buf, 0, len);
      }
    }
    // skip everything before the first section header
    for (i = 0; i < outChar && chars[i] != '['; i++) { }
    return new String(chars, i, outChar - i);
  }

  public byte[] readBytes(String name) {
    InputStream is;
    ByteArrayOutputStream os;
    int inByte;
    byte[] returned;

    is = null;
    os = null;
    returned = null;
    try {
      is = getClass().getResourceAsStream(name);
      if (is != null) {
        os = new ByteArrayOutputStream();
        // Any read failure is swallowed, so returned stays null unless the whole stream was
        // copied.
        for ( ; (inByte = is.read()) >= 0; ) {
          os.write(inByte);
        }
        returned = os.toByteArray();
      }
    } catch (Exception ex) {
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (Exception ex) { }
      try {
        if (os != null) {
          os.close();
        }
      } catch (Exception ex) { }
    }
    return returned;
  }
  
  public String[] getSection(String key) {
    try {
      if( key==null )
        throw new NullPointerException("key is null");
      // A missing key returns a one-element marker array instead of null. A null key reaches the
      // catch and returns "error: null".
      if (sections.get(key) == null)
        return new String [] {"null: "+key};
      return (String[]) sections.get(key);
    } catch( Exception e ) {
      return new String [] {"error: "+key};
    }
  }
      
}
