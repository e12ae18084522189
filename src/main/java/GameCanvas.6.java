import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas
  implements PlayerListener, CommandListener
{
  public static int initSum = 0;
  public static int scaleNumerator;
  public static int scaleDenominator;
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int bulletCount;
  public static int cameraX;
  public static int cameraY;
  public static int offsetX = 0;

  public static int offsetY = 0;
  public static boolean soundOn;
  public Scene scene;
  public static String[] texts;
  public static int langIndex = 0;

  public static int keyState2;

  public static String[] labels;
  public static int[] checkpointPositions = new int[112];

  public static int screenState = 300;

  public static int defaultScreenState = 300;

  public static int initStage = 0;

  public static int lives = 2;

  public static int actionDelay = 0;

  public static int inputCooldown = 0;

  public static int facing;

  public static int worldIndex;

  public static int stageIndex;

  public static int[] scores = new int[2];
  public static int animFrame;
  public static int clearedMask;
  public static int flagA = 0;
  public static int keyNone = 0;

  public static int keyUp = 17;
  public static int keyDown = 19;
  public static int keyLeft = 16;
  public static int keyRight = 18;
  public static int fireKey = 10;
  public static int fireKey2 = 11;
  public static int fireKey3 = 20;
  public static int keyCodeUp = 2;
  public static int keyCodeDown = 8;
  public static int keyCodeA = 4;
  public static int keyCodeB = 6;
  public static int keyCodeC = 10;
  public static int altButtonA = 0;
  public static int altButtonB = 5;
  public static int controlState;
  public static int[] activeFlags = new int[2];
  public static byte[] tileMap;
  public static byte[] backupData;
  public static Image[] backgroundImages = new Image[8];

  public static Image[] iconImages = new Image[8];
  public static Graphics screenGraphics;
  public static int menuCursor = 0;
  public static String[] bossNames;
  public Image[] flagImages;
  public static String[] instructionLines;
  public static int scrollOffset;
  public static int visibleLines;

  public final void updateMenuScreen()
  {
    int keyMask = 0;
    String[] bossList = bossNames;
    if (initStage == 0)
    {
      changeEvent(19);
      initStage = 1;
      menuCursor = 0;
      controlState = 0;
      setSoftKeys(texts[56], texts[11]);

      // When slot 6 is reachable the cursor starts there.
      if ((clearedMask == 0) || (clearedMask == 64))
        menuCursor = 6;
    }
    int keyState = consumeKeyState();

    if ((actionDelay == 0) && (((keyState & 0x100000) != 0) || ((keyState & 0x1 << fireKey2) != 0) || ((keyState & 0x1 << altButtonA) != 0) || ((keyState & 0x1 << fireKey3) != 0) || ((keyState & 0x1 << altButtonB) != 0) || ((keyState & 0x1 << fireKey) != 0) || ((keyState & 0x1 << keyCodeC) != 0) || ((keyState & 0x200000) != 0)))
    {
      endEvent();
      // The cursor slot becomes the world number, so slot 6 starts world 6.
      worldIndex = menuCursor;
      stageIndex = 0;
      screenState = 60;

      resetStageState();
      resetGame();
    }

    if ((((keyState & 1 << keyRight)) != 0 || ((keyState & 1 << keyCodeB)) != 0) && (inputCooldown == 0))
    {
      // Blocks repeats for three frames; it is decremented once at the end of each call.
      inputCooldown = 3;

      changeEvent(7);
      menuCursor += 1;
      // Slot 6 is reachable only while clearedMask is exactly 0 or 64. Otherwise moving right from
      // 5 wraps to 0, and from 6 the step to 7 wraps to 0.
      if (menuCursor == 6)
      {
        if ((clearedMask != 0) && (clearedMask != 64))
        {
          menuCursor = 0;
        }
      }
      else if (menuCursor == 7)
      {
        menuCursor = 0;
      }
      // Restarting the blink cycle makes the new selection show at once.
      animFrame = 0;
    }

    if ((((((keyState & 1 << keyLeft)) != 0 || ((keyState & 1 << keyCodeA)) != 0)) && (inputCooldown == 0)))
    {
      inputCooldown = 3;

      changeEvent(7);
      menuCursor -= 1;
      // Moving left from 0 wraps to 5, or to 6 when slot 6 is reachable.
      if (menuCursor == -1)
      {
        if ((clearedMask != 0) && (clearedMask != 64))
        {
          menuCursor = 5;
        }
        else
        {
          menuCursor = 6;
        }
      }
      else if (menuCursor == -1)
      {
        menuCursor = 6;
      }
      animFrame = 0;
    }

    // Leaves for screen 0 without drawing this frame.
    if (((keyState & 0x400000) != 0) && (inputCooldown == 0))
    {
      inputCooldown = 3;
      actionDelay = 1;
      animFrame = 0;
      screenState = 0;
      activeFlags[0] = 0;
      flagA = 0;
      initStage = 0;

      endEvent();
      setSoftKey(0, null);
      reloadUiImages();
      return;
    }
    int tTop = clipX;
    int sTop = clipY;

    // Drawing below is relative to the clip origin; both offsets are cleared again before
    // repainting.
    offsetX = clipX; offsetY = clipY;

    screenGraphics.setColor(0, 198, 255);
    screenGraphics.fillRect(0, 0, getWidth(), getHeight());

    screenGraphics.setColor(0, 0, 0); 

    // Positions are in layout units scaled by scaleNumerator / scaleDenominator, multiplying first
    // to keep precision. For example, at 3/2 a y of 116 becomes 174.
    screenGraphics.fillRect(tTop + 4 * scaleNumerator / scaleDenominator, 
      sTop + 116 * scaleNumerator / scaleDenominator, 
      120 * scaleNumerator / scaleDenominator, 
      8 * scaleNumerator / scaleDenominator);

    drawMenuButton(28, 0, 0);
    drawMenuButton(68, 0, 0);
    drawMenuButton(88, 38, 0);
    drawMenuButton(68, 76, 0);
    drawMenuButton(28, 76, 0);
    drawMenuButton(8, 38, 0);

    // The highlight shows on frames 0-3 of the 0-8 cycle, so it is lit four frames out of nine.
    if (animFrame < 4)
    {
      if (menuCursor == 0)
        drawMenuButton(28, 0, 1);
      if (menuCursor == 1)
        drawMenuButton(68, 0, 1);
      if (menuCursor == 2)
        drawMenuButton(88, 38, 1);
      if (menuCursor == 3)
        drawMenuButton(68, 76, 1);
      if (menuCursor == 4)
        drawMenuButton(28, 76, 1);
      if (menuCursor == 5) {
        drawMenuButton(8, 38, 1);
      }
    }

    // Bits 0-5 each mark one slot. The center button is drawn only when none of them is set.
    if ((clearedMask & 0x3F) == 0)
    {
      drawMenuButton(48, 38, 0);
      if ((menuCursor == 6) && 
        (animFrame < 4)) {
        drawMenuButton(48, 38, 1);
      }
      drawTileScaled(screenGraphics, 7, 16, 16, 56, 50, 4);
    }
    else if (animFrame % 4 != 0)
    {
      if (labels[langIndex].equals("fr"))
      {
        drawImageAt(screenGraphics, flagImages, 0, (tTop + 52 - 3) * scaleNumerator / scaleDenominator, (sTop + 42) * scaleNumerator / scaleDenominator);
      }
      else
      {
        drawTileScaled(screenGraphics, 6, 24, 8, 52, 42, 15);

        drawTileScaled(screenGraphics, 6, 24, 8, 52, 50, 16);

        drawTileScaled(screenGraphics, 6, 24, 8, 52, 58, 17);
      }

    }

    if ((clearedMask & 1) == 1)
    {
      drawTileScaled(screenGraphics, 5, 16, 24, 37, 4, 31);
    }

    if ((clearedMask & 2) == 2)
    {
      drawTileScaled(screenGraphics, 5, 16, 16, 76, 12, 98);
    }

    if ((clearedMask & 4) == 4)
    {
      drawTileScaled(screenGraphics, 5, 16, 16, 96, 50, 114);
    }

    if ((clearedMask & 8) == 8)
    {
      drawTileScaled(screenGraphics, 5, 16, 16, 76, 88, 59);
    }

    if ((clearedMask & 16) == 16) {
      drawTileScaled(screenGraphics, 5, 16, 24, 37, 80, 49);
    }

    if ((clearedMask & 32) == 32) {
      drawTileScaled(screenGraphics, 5, 16, 16, 16, 50, 120);
    }

    drawTileScaled(screenGraphics, 6, 8, 8, 0, 112, 42);

    drawTileScaled(screenGraphics, 6, 8, 8, 0, 120, 45);

    drawTileScaled(screenGraphics, 6, 8, 8, 120, 112, 43);

    drawTileScaled(screenGraphics, 6, 8, 8, 120, 120, 44);
    int i;
    // Fourteen 8-wide tiles fill x 8-112 between the corner tiles at 0 and 120.
    for (i = 0; i < 14; i++) {
      drawTileScaled(screenGraphics, 6, 8, 8, 8 + i * 8, 112, 46);
      drawTileScaled(screenGraphics, 6, 8, 8, 8 + i * 8, 120, 57);
    }

    // Centers the name on x 64 at 8 units per character, so 10 characters start at x 24.
    drawText(screenGraphics, 64 - bossList[menuCursor].length() * 4, 
      116, bossList[menuCursor]);

    offsetX = (offsetY = 0);

    repaintNow();

    animFrame += 1;
    if (animFrame > 8)
      animFrame = 0;
    if (inputCooldown != 0)
      inputCooldown -= 1;
  }

  public final void updateScrollScreen()
  {
    if (initStage == 0)
    {
      setSoftKeys(null, texts[11]);

      // For example, a scale of 3/2 shows 7 lines, while line spacing stays at an unscaled 20
      // pixels.
      visibleLines = 5 * scaleNumerator / scaleDenominator;
      scrollOffset = 0;
      initStage = 1;
    }

    // Keys are read only when actionDelay is 0.
    if (actionDelay == 0)
    {
      int keyState = consumeKeyState();

      if ((keyState & 0x20000) != 0)
      {
        if (scrollOffset > 0) {
          scrollOffset -= 1;
        }
      }
      else if ((keyState & 0x80000) != 0)
      {
        // Scrolling stops with the last line at the bottom, so text that fits never scrolls down.
        if (scrollOffset < instructionLines.length - visibleLines) {
          scrollOffset += 1;
        }
      }
      else if ((keyState & 0x500020) != 0)
      {
        // Drops pending keys before returning to screen 0.
        clearKeyState();
        actionDelay = 1;
        initStage = 0;
        screenState = 0;
        return;
      }
    }
    int canvasWidth = getWidth();
    offsetX = clipX; offsetY = clipY;

    drawFrame(screenGraphics, 8);
    offsetX = (offsetY = 0);

    int textY = clipY + 12 + (scaleNumerator > scaleDenominator ? 6 : 0);
    int lineHeight = 20;

    screenGraphics.setColor(0, 255, 173);

    // up arrow when there are lines above the visible ones
    if ((scrollOffset != 0) && (instructionLines.length > visibleLines))
    {
      // Three rows 6, 4 and 2 pixels wide, rising from textY - 1, form an arrow pointing up.
      screenGraphics.drawLine(canvasWidth / 2 - 2, 
        textY + 8 - 2 - 7, 
        canvasWidth / 2 + 3, 
        textY + 8 - 2 - 7);
      screenGraphics.drawLine(canvasWidth / 2 - 1, 
        textY + 8 - 3 - 7, 
        canvasWidth / 2 + 2, 
        textY + 8 - 3 - 7);
      screenGraphics.drawLine(canvasWidth / 2, 
        textY + 8 - 4 - 7, 
        canvasWidth / 2 + 1, 
        textY + 8 - 4 - 7);
    }

    screenGraphics.setColor(255, 255, 255);

    for (int i = 0; i < visibleLines; i++) {
      if (scrollOffset + i < instructionLines.length) {
        // Anchor 1 | 0x10 is HCENTER | TOP, which centers each line on canvasWidth / 2.
        screenGraphics.drawString(instructionLines[(scrollOffset + i)], canvasWidth / 2, 
          textY + 4 + i * lineHeight - (getHeight() > 16 ? 2 : 0), 
          1 | 0x10);
      }
    }

    screenGraphics.setColor(0, 255, 173);

    // down arrow when there are lines below the visible ones
    if (scrollOffset < instructionLines.length - visibleLines)
    {
      // Rows narrow downward below the last visible line, forming an arrow pointing down.
      screenGraphics.drawLine(canvasWidth / 2 - 2, 
        textY + lineHeight * visibleLines + 1, 
        canvasWidth / 2 + 3, 
        textY + lineHeight * visibleLines + 1);
      screenGraphics.drawLine(canvasWidth / 2 - 1, 
        textY + lineHeight * visibleLines + 2, 
        canvasWidth / 2 + 2, 
        textY + lineHeight * visibleLines + 2);
      screenGraphics.drawLine(canvasWidth / 2, 
        textY + lineHeight * visibleLines + 3, 
        canvasWidth / 2 + 1, 
        textY + lineHeight * visibleLines + 3);
    }

    repaintNow();
  }

  // Splits text into lines no wider than maxWidth pixels, breaking at spaces
  // where possible; a backslash followed by 'n' forces a line break.
  public String[] wrapText(String text, int maxWidth)
  {
    // Short strings are returned without measuring or escape handling. For example, with maxWidth
    // 120, any text of 6 characters or fewer comes back as one line.
    if (text.length() < maxWidth / 20 + 1)
    {
      return new String[] { text };
    }

    int currentIndex = 0;
    int maxIndex = text.length() - 1;
    Vector lines = new Vector(10);
    while (currentIndex <= maxIndex)
    {
      StringBuffer currentLine = new StringBuffer();
      int lineWidth = 0;
      int space = 0;
      char c;
      do {
        c = text.charAt(currentIndex);
        lineWidth += screenGraphics.getFont().charWidth(c);
        // The two characters backslash and n are both skipped, and c becomes a space so the word
        // backtrack below does not run.
        if ((c == '\\') && (text.charAt(currentIndex + 1) == 'n'))
        {
          c = ' ';
          currentIndex += 2;
          break;
        }
        // A character that would reach maxWidth is neither appended nor consumed, so it opens the
        // next line.
        if (lineWidth < maxWidth)
        {
          if (c == ' ')
            space = currentLine.length();
          currentLine.append(c);
          currentIndex++;
        }

      }
      while ((lineWidth < maxWidth) && (currentIndex <= maxIndex));

      String lineStr = currentLine.toString();
      if (currentIndex <= maxIndex)
      {
        // Backtracks only when the break falls inside a word, that is, when neither the stopping
        // character nor the one before it is a space. A space at index 0 does not count.
        if ((c != ' ') && (text.charAt(currentIndex - 1) != ' '))
        {
          if (space > 0)
          {
            lineStr = lineStr.substring(0, space + 1);

            // Rewinds to the character after the last space so the cut word starts the next line.
            // For example, the line "ab cd" with space 2 keeps "ab " and steps back 5 - 2 - 1 = 2
            // characters.
            currentIndex -= currentLine.length() - space - 1;
          }
        }
      }
      // A single leading space left over from a break is dropped.
      if ((lineStr.length() > 0) && (lineStr.charAt(0) == ' '))
        lines.addElement(lineStr.substring(1, lineStr.length()));
      else
        lines.addElement(lineStr);
    }
    String[] r = new String[lines.size()];
    lines.copyInto(r);
    return r;
  }

  /**
   * Up and down set keyNone to 0 or 1, and a confirm key acts on that choice. A lives value of -1
   * takes the reset path instead.
   */
  public final void updateStatusScreen()
  {
    if (initStage == 0)
    {
      // Runs once per entry, guarded by initStage.
      saveHighScore();

      setSoftKeys(texts[56], null);

      initStage = 1;
    }

    int keyState = consumeKeyState();

    if (((keyState & 1 << keyUp) != 0) || ((keyState & 1 << keyCodeUp) != 0))
    {
      keyNone = 0;
      actionDelay = 1;
    }

    if (((keyState & 1 << keyDown) != 0) || ((keyState & 1 << keyCodeDown) != 0))
    {
      keyNone = 1;
      actionDelay = 1;
    }

    if (((keyState & 0x100000) != 0) || ((keyState & 0x1 << fireKey3) != 0) || ((keyState & 0x1 << altButtonB) != 0) || ((keyState & 0x1 << fireKey2) != 0) || ((keyState & 0x1 << altButtonA) != 0) || ((keyState & 0x1 << fireKey) != 0) || ((keyState & 0x1 << keyCodeC) != 0) || ((keyState & 0x200000) != 0))
    {
      actionDelay = 1;
      System.gc();
      // Resets lives to 2 and the score to 0, then returns to screen 0 without touching the map.
      if (lives == -1)
      {
        initStage = 0;
        screenState = 0;
        animFrame = 0;
        lives = 2;

        resumeLevel(0);
        scores[0] = 0;
        flagA = 0;
        return;
      }
      // Restores the map from backupData, which must be at least as long as tileMap.
      for (int i = 0; i < tileMap.length; i++)
      {
        tileMap[i] = backupData[i];
      }
      // keyNone 0 goes to screen 70 with the stage prepared again; keyNone 1 goes to screen 50 at
      // stage 0.
      if (keyNone == 0)
      {
        screenState = 70;
        resetGame();
        resetStageState();
        prepareStage();
      } else {
        inputCooldown = 3;
        actionDelay = 0;
        screenState = 50;
        stageIndex = 0;
      }
      reloadUiImages();
      initStage = 0;
      facing = 0;

      buildBackground(stageIndex);
    }

    offsetX = clipX; 
    offsetY = clipY;

    int tTop = 0;

    screenGraphics.setColor(0, 65, 198);
    screenGraphics.fillRect(0, 0, getWidth(), getHeight());

    int spacingY = 20;

    drawFrame(screenGraphics, 8);

    if (lives >= 0)
    {
      drawCenteredText(screenGraphics, clipY + 15, texts[52]);

      drawLabel(screenGraphics, (clipX + 34 + tTop) * scaleNumerator / scaleDenominator, 
        clipY + (57 + spacingY) * scaleNumerator / scaleDenominator, texts[10].toUpperCase());

      drawLabel(screenGraphics, (clipX + 34 + tTop) * scaleNumerator / scaleDenominator, 
        clipY + (57 + 2 * spacingY) * scaleNumerator / scaleDenominator, texts[54]);

      // The marker sits beside the chosen label, 20 units lower for keyNone 1.
      drawTileScaled(screenGraphics, 5, 16, 16, 18 + tTop, 55 + spacingY * (1 + keyNone), 119);

      if (flagA == 1)
      {
        drawTileScaled(screenGraphics, 5, 16, 16, 48, 32, 44);

        drawLabel(screenGraphics, clipX + 80 * scaleNumerator / scaleDenominator, 
          clipY + 34 * scaleNumerator / scaleDenominator, "x " + lives);

        drawCenteredText(screenGraphics, clipY + 54 * scaleNumerator / scaleDenominator, 
          texts[36] + " : " + scores[0]);
      } else {
        drawImageCentered(screenGraphics, iconImages, 2, clipY + (23 + spacingY / 2) * 
          scaleNumerator / scaleDenominator);
      }
    } else {
      drawImageCentered(screenGraphics, iconImages, 2, clipY + 22 * 
        scaleNumerator / scaleDenominator);

      drawLabel(screenGraphics, (clipX + 37 + tTop) * scaleNumerator / scaleDenominator, 
        clipY + (55 + spacingY) * scaleNumerator / scaleDenominator, texts[57]);

      drawCenteredText(screenGraphics, clipX + (55 + 2 * spacingY + tTop) * 
        scaleNumerator / scaleDenominator, 
        texts[36] + " : " + scores[0]);
    }

    offsetX = (offsetY = 0);

    repaintNow();
  }

  /**
   * Afterwards backgroundImages is null and later calls return at once, so it must be given a new
   * array before it is indexed again.
   */
  public void releaseImages()
  {
    if (backgroundImages == null)
    {
      return;
    }
    int i = 0;
    for (; i < backgroundImages.length; i++)
    {
      backgroundImages[i] = null;
    }
    backgroundImages = null;

    System.gc();
  }

  public final void updateFadeScreen()
  {
    // Setup runs on frame 1, which is also a white flash frame.
    if (animFrame == 1)
    {
      changeEvent(20);
      initStage = 0;
      setSoftKeys(null, null);
      activeFlags[0] = 2;
    }
    int fadeTimer;
    // odd frames up to 12 flash the screen white
    if (((animFrame & 1) != 0) && (animFrame <= 12))
    {
      screenGraphics.setColor(255, 255, 255);
      screenGraphics.fillRect(0, 0, getWidth(), getHeight());
    }
    else
    {
      int sTop = (offsetY = clipY);
      // Centers a 128-pixel area. For example, a width of 176 gives 24, and narrower screens get
      // 0.
      int leftMargin = Math.max(0, (getWidth() - 128) / 2);
      screenGraphics.setColor(0, 198, 255);
      screenGraphics.fillRect(0, 0, getWidth(), getHeight());

      screenGraphics.setColor(0, 66, 255);
      screenGraphics.fillRect(0, sTop + 48 * scaleNumerator / scaleDenominator, getWidth(), 32 * scaleNumerator / scaleDenominator);

      if (worldIndex == 0)
      {
        drawTileScaled(screenGraphics, 5, 16, 24, 20, 52, 31);
      }

      if (worldIndex == 1)
      {
        drawTileScaled(screenGraphics, 5, 16, 16, 20, 60, 98);
      }

      if (worldIndex == 2)
      {
        drawTileScaled(screenGraphics, 5, 16, 16, 20, 60, 114);
      }

      if (worldIndex == 3)
      {
        drawTileScaled(screenGraphics, 5, 16, 16, 20, 60, 59);
      }

      if (worldIndex == 4)
      {
        drawTileScaled(screenGraphics, 5, 16, 24, 20, 52, 49);
      }

      if (worldIndex == 5)
      {
        drawTileScaled(screenGraphics, 5, 16, 16, 20, 60, 120);
      }

      if (worldIndex == 6)
      {
        drawTileScaled(screenGraphics, 7, 16, 16, 20, 60, 4);
      }

      drawText(screenGraphics, 48, 60, bossNames[worldIndex]);

      if (flagA == 1)
      {
        drawLabel(screenGraphics, leftMargin + 20, sTop / 2 + 20, texts[3]);

        drawTileScaled(screenGraphics, 5, 16, 16, 48, 86, 44);

        drawLabel(screenGraphics, leftMargin + 68, sTop + 88 * scaleNumerator / scaleDenominator, "x " + lives);

        drawCenteredText(screenGraphics, sTop + 118 * scaleNumerator / scaleDenominator, 
          texts[36] + " : " + scores[0]);
      }

      if ((flagA == 10) || (flagA == 11))
      {
        drawLabel(screenGraphics, leftMargin + 20, sTop / 2 + 20, texts[2]);
      }

      offsetY = 0;
      // Runs once, on frame 13, the first frame after the flashes; initStage guards against
      // repeats.
      if ((initStage == 0) && (animFrame > 12))
      {
        for (int i = 0; i < tileMap.length; i++)
        {
          tileMap[i] = backupData[i];
        }
        releaseImages();
        buildBackground(stageIndex);
        initStage = 1;
      }
    }
    repaintNow();
    delay(40L);
    fadeTimer = 64;

    // The fade ends when animFrame reaches 48, which with the 40 ms delay per frame takes at least
    // 1920 ms.
    fadeTimer -= 16;
    if (animFrame < fadeTimer)
    {
      animFrame += 1;
    }
    else
    {
      initStage = 0;
      animFrame = 0;
      screenState = 70;

      prepareStage();

      activeFlags[0] = 0;
      endEvent();
    }
  }
      
}
