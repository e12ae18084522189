import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The class is both the drawing surface and the whole game: it receives key and soft-key events
 * (keyPressed, keyReleased, commandAction), owns the frame loop and listens for media player
 * events. Almost every field is static, so all methods read and write the same globals instead of
 * passing values between them.
 */
public class GameCanvas extends Canvas implements PlayerListener, CommandListener {
  /**
   * Stores the MIDlet in a static field and does nothing else; the font, scale, saved records and
   * the loop itself all start in gameLoop.
   */
  public GameCanvas(MIDlet mid) {
    super();
    midlet = mid;
  }

  /**
   * Does not return until exitRequested is set by exitGame. Setup runs once: font, back buffer,
   * screen scale and clip rectangle, saved records, command listener, and the language screen
   * (299) as the first state. Each pass of the loop then paces the frame, applies pending cheat
   * flags and timers, and dispatches on screenState.
   */
  public final void gameLoop() {
    try {
      // A short wait before the first use of the canvas; an interruption is ignored.
      Thread.sleep(100L);
    } catch (Exception e) {
    }
    // MIDP font constants: face 64 is proportional, style 0 plain and size 8 small. This same font
    // measures text in drawCenteredText and, through screenGraphics, in wrapText.
    font = Font.getFont(64, 0, 8);
    // getBackBufferGraphics creates the full-screen off-screen image on its first call; every
    // screen method draws into it through screenGraphics and repaintNow shows it.
    screenGraphics = getBackBufferGraphics();
    screenGraphics.setFont(font);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, getWidth(), getHeight());
    // scale the 128-pixel base layout to the screen width
    scaleNumerator = 128;
    scaleDenominator = 128;
    // Width 176 gives numerator 160, so clipX = 8, clipWidth = 160 and clipHeight = 120. The
    // denominator stays 128. Widths under 160 keep the 1:1 scale.
    if (getWidth() >= 160) {
      scaleNumerator = 160;
    }
    if (getWidth() > 256) {
      scaleNumerator = 256;
    }
    // clipY subtracts scaleNumerator, the scaled width of 128 units, from the height: a 176 by 208
    // screen gives (208 - 160) / 2 = 24.
    clipX = (getWidth() - scaleNumerator) / 2;
    clipY = (getHeight() - scaleNumerator) / 2;
    // The playfield is 128 by 96 logical units, so at the 1:1 scale the clip is exactly 128 by 96
    // pixels.
    clipWidth = 128 * scaleNumerator / scaleDenominator;
    clipHeight = 96 * scaleNumerator / scaleDenominator;
    // The camera sits on the clip origin; update and the slide screens add cameraX and cameraY to
    // every logical position through offsetX and offsetY.
    cameraX = clipX;
    cameraY = clipY;
    // firstRun decides whether updateLanguageSelect shows its picker or applies the saved language
    // straight away.
    firstRun = isFirstRun();
    // Record 4 holds audioState, record 2 the high score kept in scores[1] and record 3 the saved
    // clearedMask kept in savedFlags[0]. readRecord writes and returns a default when a record is
    // missing: 127 for record 3, otherwise 0.
    audioState = readRecord(4);
    scores[1] = readRecord(2);
    savedFlags[0] = readRecord(3);
    // Soft-key presses reach commandAction, which turns them into the KEY_SOFT_LEFT and
    // KEY_SOFT_RIGHT bits of keyState.
    setCommandListener(this);
    // State 299 is the language screen; it moves on to 300 (loadGame), which ends on the title
    // menu, state 0.
    screenState = 299;
    lastScreenState = screenState;
    // exitRequested is only set by exitGame, which the title menu's exit item calls.
    while (!exitRequested) {
      currentTime = System.currentTimeMillis();
      // keep each frame at least 120 ms long
      if (currentTime < 120L + lastFrameStart) {
        if (!isRunning()) {
        }
        try {
          // Sleeps for the rest of the 120 ms: a frame started at 1000 ms and checked at 1050 ms
          // sleeps 70 ms.
          pause(lastFrameStart + 120L - currentTime);
        } catch (Exception e) {
        }
      }
      // The start time is taken after the sleep, so the time spent updating and drawing counts
      // toward the next frame's 120 ms.
      lastFrameStart = System.currentTimeMillis();
      // frameCount counts frames and drives the every-tenth-frame timer below.
      frameCount++;
      // Cheat A is raised by keyPressed after its five-key sequence. Every cheat also sets the
      // running score to 0.
      if (cheatActivatedA) {
        // This flips invincible between 0 and 1.
        invincible = 1 - invincible;
        scores[0] = 0;
        resetCheatA();
      }
      if (cheatActivatedB) {
        // Cheat B toggles the current world's bit in clearedMask and resets the level values; a
        // set bit keeps that world's stage-7 actors active and hides its weapon in the HUD and the
        // weapon menu.
        clearedMask ^= 1 << worldIndex;
        scores[0] = 0;
        resetLevelState();
        resetCheatB();
      }
      if (cheatActivatedC) {
        // Cheat C toggles bits 0 to 6 together, so all seven worlds flip at once; 127 becomes 0
        // and 0 becomes 127.
        for (int i = 0; i < 7; i++) {
          clearedMask ^= 1 << i;
        }
        scores[0] = 0;
        resetLevelState();
        resetCheatC();
      }
      // Only keeps the copy in step; nothing in the loop reacts to the change.
      if (screenState != lastScreenState) {
        lastScreenState = screenState;
      }
      // At the 120 ms minimum frame length, victoryTimer advances at most once every 1.2 s.
      // Reaching 9 therefore takes at least about 10.8 s.
      if (activeFlags[1] == 1 && frameCount % 10 == 0) {
        victoryTimer++;
      }
      // With frameTick at 1 the looping event in currentEvent is started again through
      // changeEvent; 21 plays once and 999 means no sound, so both are left alone.
      if (frameTick == 1) {
        if (currentEvent > 10 && currentEvent != 21 && currentEvent != 999) {
          changeEvent(currentEvent);
        }
        frameTick = 0;
      }
      // States that continue skip update for this frame. States that break fall through to the
      // camera-relative gameplay update below.
      switch (screenState) {
        // Title menu; continue skips the gameplay update because runTitleMenu draws and repaints
        // by itself.
        case 0:
          runTitleMenu();
          continue;
        // Normal play (20), the stage-entry walk (70) and the final boss's last two states (136,
        // 137) take the full update() path below.
        case 20:
        case 70:
        case 136:
        case 137:
          break;
        // Pause menu; it draws nothing, so the last gameplay frame stays on screen until a soft
        // key is pressed.
        case 21:
          updatePauseMenu();
          continue;
        case 50:
          updateStageSelect();
          continue;
        case 60:
          updateStageIntro();
          continue;
        // The weapon menu is drawn relative to the clip origin, and the offsets are zeroed
        // afterwards so no other drawing inherits them.
        case 80:
          offsetX = clipX;
          offsetY = clipY;
          updateWeaponMenu();
          offsetX = 0;
          offsetY = 0;
          continue;
        // Boss and final-area states. All of them continue into update() at the break below; when
        // bossEnergy is 0 in states 105, 115, 125, 135 or 140, the victory countdown here runs
        // first and may switch state instead.
        case 90:
        case 95:
        case 100:
        case 105:
        case 110:
        case 115:
        case 120:
        case 125:
        case 130:
        case 135:
        case 140:
          if (bossEnergy == 0 && (screenState == 140 || screenState == 105 || screenState == 115
              || screenState == 125 || screenState == 135)) {
            // When the kill happened in state 135, the final boss moves on to state 136, which
            // update plays out before switching to 137.
            if (previousMode == 135) {
              screenState = 136;
              sceneTimer = 0;
              activeFlags[1] = 0;
            }
            // The currentEvent check stops event 21 from being raised again every frame while
            // victoryTimer stays at 3.
            if (victoryTimer == 3 && currentEvent != 21) {
              if (worldIndex == 6) {
                // In world 6 the wait jumps straight to 9 unless finalPhase is 3.
                if (finalPhase != 3) {
                  victoryTimer = 9;
                }
              } else {
                changeEvent(21);
              }
            }
            // At 9 the wait is over; every timer is cleared so the next phase or room starts
            // fresh.
            if (victoryTimer >= 9) {
              activeFlags[1] = 0;
              initStage = 0;
              victoryTimer = 0;
              sceneTimer = 0;
              // States 105, 115 and 125 each move on to the next state, with finalPhase set to
              // 1, 2 or 3.
              switch (screenState) {
                case 105:
                  finalPhase = 1;
                  // restartStage puts the player at (0, 64) and reloads the room's actors; the
                  // state set next picks the next phase's intro in update.
                  restartStage();
                  screenState = 110;
                  continue;
                case 115:
                  finalPhase = 2;
                  restartStage();
                  screenState = 120;
                  continue;
                case 125:
                  finalPhase = 3;
                  restartStage();
                  screenState = 130;
                  // restore the level map from its saved copy
                  for (int i = 0; i < tileMap.length; i++) {
                    tileMap[i] = backupData[i];
                  }
                  // The held block is dropped because the restored map and the new phase start
                  // without it.
                  grabbing = 0;
                  resetStageState();
                  continue;
                // State 140 is set when a boss actor's HP reaches 0 in updateSprite. Outside world
                // 6 the game returns to stage select, and saveProgress flips the world's
                // clearedMask bit.
                case 140:
                  screenState = 50;
                  inputCooldown = 3;
                  actionDelay = 0;
                  if (worldIndex == 6) {
                    if (stageIndex != 7) {
                      // Stages 1 to 6 of world 6 reopen as normal play (state 20): four tiles are
                      // drawn straight into the back buffer and written into tileMap so the room
                      // keeps them when it is rebuilt.
                      screenState = 20;
                      Graphics graphics = getBackBufferGraphics();
                      drawTileScaled(graphics, 0, 8, 8, 112, 32, 137);
                      drawTileScaled(graphics, 0, 8, 8, 112, 40, 107);
                      drawTileScaled(graphics, 0, 8, 8, 112, 48, 107);
                      drawTileScaled(graphics, 0, 8, 8, 112, 56, 107);
                      // Index 90 + 15 is row 5, column 15 of the 18-wide room, which
                      // buildBackground draws at x (15 - 1) * 8 = 112, y (5 - 1) * 8 = 32, the
                      // spot of the first drawTileScaled call; -119 read as unsigned is 137, the
                      // tile drawn there.
                      tileMap[worldIndex * 2016 + stageIndex * 252 + 90 + 15] = -119;
                      tileMap[worldIndex * 2016 + stageIndex * 252 + 108 + 15] = 107;
                      tileMap[worldIndex * 2016 + stageIndex * 252 + 126 + 15] = 107;
                      tileMap[worldIndex * 2016 + stageIndex * 252 + 144 + 15] = 107;
                      // nextRandom(3) yields 0 to 3, so each of the four drops is one of
                      // definitions 520 to 523, placed in a row at y 72.
                      spawnActor(64, 72, 520 + nextRandom(3));
                      spawnActor(72, 72, 520 + nextRandom(3));
                      spawnActor(80, 72, 520 + nextRandom(3));
                      spawnActor(88, 72, 520 + nextRandom(3));
                      changeEvent(17);
                      continue;
                    }
                    // Stage 7 of world 6 goes to state 200 (updateEnding) only when finalPhase
                    // is 3. Otherwise the state stays 140.
                    if (finalPhase == 3) {
                      screenState = 200;
                    }
                    continue;
                  }
                  // saveProgress XORs the world's bit, stores the high score and, for menuItem 10
                  // or 11, saves the mask as record 3.
                  saveProgress(0);
                  continue;
                default:
                  continue;
              }
            }
          }
          break;
        case 150:
          // Forward room slide (advanceSlide), clipped to the playfield; the full-screen clip is
          // restored afterwards so the next screen can clear everything.
          applyClip(screenGraphics);
          offsetX = cameraX;
          offsetY = cameraY;
          advanceSlide();
          offsetX = 0;
          offsetY = 0;
          screenGraphics.setClip(0, 0, getWidth(), getHeight());
          continue;
        case 160:
          // Backward room slide (retreatSlide), with the same clip and offset handling.
          applyClip(screenGraphics);
          offsetX = cameraX;
          offsetY = cameraY;
          retreatSlide();
          offsetX = 0;
          offsetY = 0;
          screenGraphics.setClip(0, 0, getWidth(), getHeight());
          continue;
        case 170:
          // Instructions screen, opened from title item 2.
          updateScrollScreen();
          continue;
        case 200:
          // Ending credits, reached from state 140 in the final room once finalPhase is 3.
          updateEnding();
          continue;
        case 210:
          // Status screen after the player's death, offering a retry or a return to stage select.
          updateStatusScreen();
          continue;
        case 290:
          runTitleMenu();
          continue;
        case 299:
          updateLanguageSelect();
          continue;
        case 300:
          // Resource loading; it runs once and leaves for the title menu.
          loadGame();
          continue;
        // Any other state idles: the loop keeps pacing frames without updating or drawing.
        default:
          continue;
      }
      // update() works in logical coordinates shifted by the camera. Any exception inside it is
      // dropped so one failing frame does not end the loop, and the offsets are still reset
      // afterwards.
      offsetX = cameraX;
      offsetY = cameraY;
      try {
        update();
      } catch (Exception e) {
      }
      offsetX = 0;
      offsetY = 0;
    }
  }

  /**
   * Puts the player and every boss and scene variable back to its starting value for the current
   * room. The player gets x from the room's checkpoint entry, y -16 above the screen and 20 HP,
   * and transitionTimer 30 makes update show the start banner for 30 frames before play resumes.
   */
  public static void resetLevelState() {
    transitionTimer = 30;
    climbing = 0;
    animFrame = 0;
    initStage = 0;
    deathHandled = 0;
    bossEnergy = 0;
    weaponType = 0;
    jumpState = 0;
    jumpStep = 0;
    animCounter = 0;
    shakeTimer = 0;
    attackTimer = 0;
    hurtTimer = 0;
    bonusState = 0;
    grabbing = 0;
    // checkpointPositions holds two ints per stage and 16 per world: the entry x, then the y at
    // which the state-70 walk in update stops.
    actors[0][3] = checkpointPositions[worldIndex * 16 + stageIndex * 2];
    actors[0][4] = -16;
    actors[0][5] = 20;
    // Lays out the 5 by 5 block wall used by state 105: every block starts at x -8, row r at y 40
    // + 8r, with frame 15r + c + 10. Block 7 (row 1, column 2) gets y 48 and frame 27.
    for (int row = 0; row < 5; row++) {
      for (int col = 0; col < 5; col++) {
        blockX[row * 5 + col] = -8;
        blockY[row * 5 + col] = 40 + row * 8;
        blockFrames[row * 5 + col] = row * 15 + col + 10;
        blockStates[row * 5 + col] = 0;
      }
    }
    // wallPhase[0] is the wall's direction, [1] its energy (20 fills the boss bar) and [2] the
    // tick counter that updateSprite and update both test.
    wallPhase[0] = 0;
    wallPhase[1] = 20;
    wallPhase[2] = 0;
    // The flying boss starts at (70, 64); bossAnim[0] is its direction, [1] its energy of 20 and
    // [2] its frame.
    bossPos[0] = 70;
    bossPos[1] = 64;
    bossAnim[0] = 1;
    bossAnim[1] = 20;
    bossAnim[2] = 15;
    bossJumpState = 0;
    bossJumpPhase = 0;
    bossTimer = 0;
    bossJumpDelay = 0;
    bossShotCount = 0;
    // birdState[0] is the current turret, [1] the speed in units per frame, [3] the edge being
    // travelled (3 means along the top to the right) and [4] the pause after a turret falls.
    birdState[0] = 0;
    birdState[1] = 2;
    birdState[2] = 0;
    birdState[3] = 3;
    birdPos[0] = 0;
    birdPos[1] = 0;
    // Each of the seven turrets takes 6 damage before the bird moves on to the next one.
    turretHealth[0] = 6;
    turretHealth[1] = 6;
    turretHealth[2] = 6;
    turretHealth[3] = 6;
    turretHealth[4] = 6;
    turretHealth[5] = 6;
    turretHealth[6] = 6;
  }

  /**
   * 20 is a full tank: the HUD and the weapon menu draw 2 units per point inside a 42-unit frame,
   * and pickups clamp at 20.
   */
  public static void refillAmmo() {
    ammo[0] = 20;
    ammo[1] = 20;
    ammo[2] = 20;
    ammo[3] = 20;
    ammo[4] = 20;
    ammo[5] = 20;
    ammo[6] = 20;
  }

  /**
   * Puts the player back at (0, 64), stops walking, resets the frame of the player's definition
   * and reloads the room's actors through resetStageState.
   */
  public static void restartStage() {
    actors[0][3] = 0;
    actors[0][4] = 64;
    walkDirection = 0;
    animCounter = 0;
    // actors[0][6] is the player's definition row and column 8 is a definition's current frame, so
    // this resets the frame of that whole row.
    spriteDefs[actors[0][6]][8] = 0;
    resetStageState();
  }

  // replaces the 2x2 block of map tiles at (x, y) with its broken form
  public static void markBrokenTiles(int x, int y) {
    int newTile = 0;
    // The tile under the block's top-left 8 by 8 cell decides the broken form; (y + 8) / 8 is the
    // room row with its 1-tile border already added. A block at (40, 56) reads row 8, column 6, at
    // index base + 150.
    byte tile = tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 8) / 8 * 18 + (x + 8) / 8];
    // Only five tile values have a broken form; read as unsigned, -117 to -113 are 139 to 143,
    // which removeEntity maps back to 6, 31, 66, 107 and 95.
    if (tile == 6) {
      newTile = -117;
    }
    if (tile == 31) {
      newTile = -116;
    }
    if (tile == 66) {
      newTile = -115;
    }
    if (tile == 107) {
      newTile = -114;
    }
    if (tile == 95) {
      newTile = -113;
    }
    // All four cells of the 2 by 2 block get the same broken tile; any other tile leaves the map
    // untouched.
    if (newTile != 0) {
      tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 8) / 8 * 18 + (x + 8) / 8] = (byte) newTile;
      tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 8) / 8 * 18 + (x + 16) / 8] = (byte) newTile;
      tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 16) / 8 * 18 + (x + 8) / 8] = (byte) newTile;
      tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 16) / 8 * 18 + (x + 16) / 8] = (byte) newTile;
    }
  }

  /**
   * Fills the first free actor row with definition type at (x, y), marked active, with HP, age,
   * frame, animation and flash counters zeroed. The remaining columns keep whatever the row held
   * before.
   */
  public void spawnActor(int x, int y, int type) {
    int slot = findFreeSlot();
    actors[slot][6] = type;
    actors[slot][0] = 1;
    actors[slot][3] = x;
    actors[slot][4] = y;
    actors[slot][5] = 0;
    actors[slot][8] = 0;
    actors[slot][9] = 0;
    actors[slot][10] = 0;
    actors[slot][13] = 0;
    // Definition 28 covers a 2 by 2 map block, so its map cells are swapped for broken tiles while
    // the actor stands over them; removeEntity swaps them back.
    if (type == 28) {
      markBrokenTiles(x, y);
    }
  }

  /**
   * Draws the text white over a one-pixel black shadow to the right, below and diagonally, so it
   * reads on any background.
   */
  public void drawLabel(Graphics graphics, int x, int y, String text) {
    graphics.setColor(0, 0, 0);
    drawText(graphics, text, x + 1, y + 1);
    drawText(graphics, text, x, y + 1);
    drawText(graphics, text, x + 1, y);
    graphics.setColor(255, 255, 255);
    drawText(graphics, text, x, y);
  }

  // outlined red title with two lines of text below it
  public void drawMessageBox(Graphics graphics, String title, String line1, String line2) {
    // x and y are screen pixels: the clip origin plus 12 and 65 logical units, scaled. The
    // 17-pixel line spacing is not scaled.
    int lineHeight = 17;
    int x = clipX + 12 * scaleNumerator / scaleDenominator;
    int y = clipY + 65 * scaleNumerator / scaleDenominator;
    graphics.setColor(255, 255, 255);
    // The title is drawn white at the eight surrounding one-pixel offsets and then red in the
    // middle, which gives a white outline.
    drawText(graphics, title, x, y + 1);
    drawText(graphics, title, x + 1, y + 1);
    drawText(graphics, title, x + 1, y);
    drawText(graphics, title, x + 1, y - 1);
    drawText(graphics, title, x, y - 1);
    drawText(graphics, title, x - 1, y - 1);
    drawText(graphics, title, x - 1, y);
    drawText(graphics, title, x - 1, y + 1);
    graphics.setColor(255, 0, 0);
    drawText(graphics, title, x, y);
    drawLabel(graphics, x, y + lineHeight, line1);
    drawLabel(graphics, x, y + 2 * lineHeight, line2);
  }

	/**
	* Draw text with the bitmap font
	* @param g drawing graphics
	* @param x x position
	* @param y y position
	* @param text string to draw
	*/
	public void drawBitmapText(Graphics g, int x, int y, String text) {
		int posX = x;
		int xAdvance = 8;
		int yAdvance = 8;
		// The index of a character in charset is its tile number in sheet 6, so ' ' is tile 0, '0'
		// tile 1 and 'A' tile 11; a character outside the set leaves a blank 8-unit gap.
		String charset = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZcr.,'!";
		for (int i = 0; i < text.length(); i++) {
			if (charset.indexOf(text.charAt(i)) != -1) {
				drawTileScaled(g, 6, xAdvance, yAdvance, posX, y, charset.indexOf(text.charAt(i)));
			}
			posX += 8;
		}
	}

	/**
	* Draw centered text on canvas
	*/
	public void drawCenteredText(Graphics g, int y, String text) {
		// Centres on the full canvas width, not the playfield, and ignores offsetX; text wider
		// than the screen gets a negative x.
		int x = (getWidth() - font.stringWidth(text)) / 2;
		drawText(g, text, x, y);
	}

	//language menu
	public final void updateLanguageSelect() {
		// The first pass loads the title images, reads the language list and picks a starting
		// language; later passes only handle keys and redraw.
		if (initStage == GAME_STATE_INIT) {
			try {
				uiImages[1] = Image.createImage("/1.png");
				uiImages[2] = Image.createImage("/2.png");
			} catch (Exception e) { }
			try { 
				// The lang section of lang.txt lists one language per entry as a code, a comma and
				// a display name.
				iniReader = new IniReader("lang.txt");
			} catch (Exception e) { }
			String entries[] = iniReader.getSection("lang");
			iniReader.sections.clear(); // deallocate memory
			iniReader = null; // deallocate memory
			System.gc();
			// Both arrays are sized for every entry, but only the first languageCount slots are
			// kept after the file check.
			languageCodes = new String[entries.length];
			languageNames = new String[entries.length];

			int j = 0;
			String file = null;
			final String filePrefix = "/text__";
			for (int i = 0; i < entries.length; i++) {
				// An entry xx,Name splits at the first comma into code xx and display name Name.
				int indexOfComma = entries[i].indexOf(",");
				languageCodes[j] = entries[i].substring(0, indexOfComma);
				languageNames[j] = entries[i].substring(indexOfComma + 1, entries[i].length());
				try {
					// keep the language only if its text file exists
					file = filePrefix + languageCodes[j] + ".txt";
					// getResourceAsStream gives null for a missing file, and closing a stream
					// built on null throws. In that case j is not advanced and the next entry
					// overwrites this slot, so the first languageCount codes are the languages that
					// have a text file.
					new DataInputStream(this.getClass().getResourceAsStream(file)).close();
					file = null;
					System.gc();
					j++;
				} catch (Exception e) { }
			}
			// languageCount is how many entries had a text file; the picker and the title menu
			// cycle only through those.
			languageCount = j;
			file = null;
			System.gc(); // deallocate memory
			
			// On reruns, the saved language from record 1 is applied and no keys are read.
			if (!firstRun) {
				langIndex = readRecord(1);
				loadLanguage(langIndex);
				screenState = STATE_LOADING;
				return;
			}
			// microedition.locale is a string such as en-US; the first code that is a prefix of it
			// is chosen, otherwise the first language.
			String lang = System.getProperty("microedition.locale");
			if (lang != null) {
				for (langIndex = 0; langIndex < languageCount && (!lang.startsWith(languageCodes[langIndex])); langIndex++);
				if (langIndex >= languageCount) {
					langIndex = 0;
				}
			} else {
				langIndex = 0;
			}
			// OK confirms; actionDelay 0 lets the first press through.
			setSoftKeys("OK", null);
			actionDelay = 0;
			initStage = 1;
		}
		
		// Keys are acted on only while actionDelay is 0. Every handled press sets it to 1, so
		// later keys are ignored until it is reset to 0.
		if (actionDelay == 0) {
			final int keyState = consumeKeyState();
			// With the default keyShoot of 20, 0x100000 is the same bit as 1 << keyShoot; 0x200000
			// is bit 21.
			if ((keyState & KEY_FIRE) != 0 || (keyState & 1 << keyShoot) != 0
					|| (keyState & 1 << keyAltShoot) != 0 || (keyState & KEY_SOFT_LEFT) != 0) {
				// Confirm releases image 0, loads the chosen language's texts (saving its index as
				// record 1) and hands over to loading, state 300.
				actionDelay = 1;
				setSoftKeys(null, null);
				uiImages[0] = null;
				System.gc();
				loadLanguage(langIndex);
				initStage = GAME_STATE_INIT;
				screenState = STATE_LOADING;
			} else if ((keyState & 1 << keyLeft) != 0 || (keyState & 1 << keyAltLeft) != 0) {
				actionDelay = 1;
				langIndex--;
				if (langIndex < 0) {
					langIndex = languageCount - 1;
				}
			} else if (keyState != 0) {
				actionDelay = 1;
				langIndex++;
				if (langIndex >= languageCount) {
					langIndex = 0;
				}
			}
		} 
		// The language name sits two thirds of the way down, under the title logo, between << and
		// >>.
		int textY = getHeight() * 2 / 3;

		screenGraphics.setColor(0x0000a8);
		screenGraphics.fillRect(0, 0, getWidth(), getHeight());
		drawTitleLogo(screenGraphics);
		screenGraphics.setColor(0xffffff);
		drawCenteredText(screenGraphics, textY, "<< " + languageNames[langIndex] + " >>");
		repaintNow();
	}

	//load selected language
	public void loadLanguage(int index) {
		// Reads /text__ plus the code plus .txt: section game fills texts, which every screen
		// reads by index (texts[0] is the loading label; texts[56] and texts[11] are soft-key
		// labels), and section instr gives two paragraphs for the instructions screen.
		final String filePrefix = "/text__";
		final String code = languageCodes[index];
		try { 
			texts = null;
			instructionLines = null;
			System.gc(); //deallocate memory
			iniReader = new IniReader(filePrefix + code + ".txt");
			texts = iniReader.getSection("game");
			// fill is the margin outside a centred 128-pixel column; the wrap width is the screen
			// minus both margins minus 16. A 176-wide screen gives fill 24 and a width of 112.
			final int fill = Math.max(0, (getWidth() - 128) / 2); 
			// The two characters backslash and n in the joined text are what wrapText treats as a
			// forced break, so the paragraphs and the version line start on new lines.
			instructionLines = wrapText(
					iniReader.getSection("instr")[0] + 
					"\\n\\n" + "Megaman" + 
					"\\n" + "Version: " + Rock.getInstance().getAppProperty("MIDlet-Version") + 
					"\\n" + iniReader.getSection("instr")[1], (getWidth() - fill * 2) - 16);
			// Record 1 is written only when every step above succeeded; isFirstRun treats a store
			// holding record 1 as a returning player.
			writeRecord(1, index);
			iniReader.sections.clear(); // deallocate memory
			iniReader = null; // deallocate memory
			System.gc(); // perform garbage collection
		} catch (Exception e) { }
		try {
			//French
			if (code.equals("fr") && frenchImages == null) {
				// French images are loaded only for fr and released when another language is chosen.
				frenchImages = new Image[2];
				for (int i = 0; i < frenchImages.length; i++) {
					// Loads /fr0.png and /fr1.png: image 0 replaces the text tiles in the
					// stage-select centre and image 1 the start banner in update.
					frenchImages[i] = Image.createImage(
							"/" + code + i + ".png"); 
				}
			} else if (!code.equals("fr") && frenchImages != null) {
				for (int i = 0; i < frenchImages.length; i++) {
					frenchImages[i] = null;
				}
				frenchImages = null;
				System.gc(); // deallocate memory
			}
		} catch (Exception e) { }
	}

	//load game resources
	private final void loadGame() {
		// initStage is moved to GAME_STATE_AUDIO while loading and back to GAME_STATE_INIT at the
		// end, so the title menu runs its own setup.
		if ((initStage == GAME_STATE_INIT)) {
			initStage = GAME_STATE_AUDIO;
		}

		// Names indexed by worldIndex and menuCursor, drawn with the bitmap font on the stage
		// select and stage intro screens.
		bossNames = new String[]{
			"CUTMAN", "GUTSMAN", "ICEMAN", "BOMBMAN","FIREMAN", "ELECMAN", "DrWILY"
		};

		try {
			// loadResources reads data.bin and resets loadingProgress, so the bar restarts from
			// empty here. If it throws, the remaining steps still run.
			loadResources();
		} catch (Exception e) { }
		drawLoadingBar();
		loadGameData(true);
		drawLoadingBar();
		// Loads the image sheets plus sprite sets 0 and 7, which stay in memory for the whole
		// game.
		loadUiImages("Img");
		// Room images are built on demand by buildBackground.
		backgroundImages = new Image[8];
		drawLoadingBar();
		initStage = GAME_STATE_INIT;
		screenState = 0;
	}

	public void drawLoadingBar() {
		// The bar is centred and half the screen width plus 50 wide: a 176-wide screen gives width
		// 138 at x 19.
		final int y = (getHeight() / 2) - 26;
		final int width = (getWidth() / 2) + 50;
		final int x = (getWidth() - width) / 2;
		screenGraphics.setColor(0x00000000);
		screenGraphics.fillRect(0, 0, getWidth(), getHeight());
		int barTotal = 51;
		// Every call advances loadingProgress, so the bar grows with the number of calls and stops
		// after 51. At 51 the colour is (255, 255, 251), still within 0 to 255.
		final int barWidth = Math.min(loadingProgress++, barTotal);
		screenGraphics.setColor(0xffffff);
		// texts[0] must already be loaded, which updateLanguageSelect ensures through loadLanguage
		// before state 300.
		drawCenteredText(screenGraphics, y + 16, texts[0]);
 
		screenGraphics.drawRect(
			x - 2,
			y + 38,
			width + 2, 15);
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(x - 1, y + 39, width + 1, 14);

		screenGraphics.setColor(5 * barWidth, 5 * barWidth, (200 + barWidth));
		// The fill is barWidth / 51 of the width: after 17 calls on a width of 138 it is 17 * 138
		// / 51 = 46 pixels.
		screenGraphics.fillRect(x, y + 40, barWidth * width / barTotal, 12);
		repaintNow();
		// Yielding lets other threads run between loading steps.
		Thread.yield();
	}// end drawLoadingBar

	//load Image
	public void loadUiImages(String str) {
		// Each empty slot i loads /i.png, except slot 4: category 4 is drawn from sprites rather
		// than uiImages, so slot 4 loads sprite sets 0 and 7 instead and stays null. Every slot,
		// filled or not, advances the bar once.
		for (int i = 0; i < uiImages.length; i++) {
			if (uiImages[i] == null) {
				try {
					if (i == 4) {
						loadSpriteSet(0);
						loadSpriteSet(7);
					}else{
						uiImages[i] = Image.createImage("/" + i + ".png");
					}
				} catch (Exception e) { }
			}
			drawLoadingBar();
		}
	}

	public void reloadTitleImages() {
		// Frees weapon sets 1 to 6 and reloads the two title images that releaseTitleImages
		// dropped.
		try {
			for (int i = 1; i < spriteGroups.length; i++) {
				unloadSpriteSet(i);
			}
			uiImages[1] = Image.createImage("/1.png");
			uiImages[2] = Image.createImage("/2.png");
		} catch (Exception e) { }
	}

	public void releaseTitleImages() {
		// Drops the title logo images to free memory while a game runs; reloadTitleImages brings
		// them back.
		uiImages[1] = null;
		uiImages[2] = null;
		System.gc();
	}

	public void loadSpriteGroup(int group) {
		// Sets 0 and 7 stay loaded for the whole game, so only weapon sets 1 to 6 are swapped
		// here.
		if (group == 0 || group == 7) {
			return;
		}
		// Keeps at most one weapon set in memory by freeing every other loaded set first.
		for (int i = 1; i < 7; i++) {
			if (sprites[spriteGroups[i][0]] != null && i != group) {
				unloadSpriteSet(i);
			}
		}

		System.gc();
		// restored after loading
		int savedTrack = currentTrack;
		if (audioState == AUDIO_STATE_ON) {
			playSound(9, false);
		}

		if (sprites[spriteGroups[group][0]] == null) {
			// When the set is already loaded, a one-second sleep takes the place of the load.
			loadSpriteSet(group);
		} else {
			try {
				Thread.sleep(1000);
			} catch(Exception e) {}
		}
		if (audioState == AUDIO_STATE_ON) {
			stopCurrentSound();
		}
		currentTrack = savedTrack;
	}

	public void loadSpriteSet(int set) {
		// Returns at once when the set's first image is present, so a set is only read while
		// unloaded. Set 7 is checked through its first index, 26.
		if (set < 7 && sprites[spriteGroups[set][0]] != null || set == 7 && sprites[bossSpriteIndex[0]] != null) {
			return;
		}

		//open sprite group file
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/4" + set + ".bin"));
		int length = 0;
		try {
			in.readInt(); // skip header
		} catch (Exception e) { }

		//each image is stored as its length followed by its bytes
		if (set < 7) {
			// Set s fills sprites from the first to the last index in spriteGroups[s]; set 1 reads
			// 52 - 27 + 1 = 26 images into sprites 27 to 52. A failed image leaves its slot null
			// and the loop goes on to the next length.
			for (int i = 0; i < spriteGroups[set][1] - spriteGroups[set][0] + 1; i++) {
				try {
					byte[] temp;
					length = in.readInt();
					temp = new byte[length];
					in.readFully(temp);
					sprites[spriteGroups[set][0] + i] = Image.createImage(temp, 0, length);
					temp = null;
					System.gc(); // deallocate memory
				} catch (Exception e) { }
			}
		} else {
			// Set 7 fills indices 26, 53, 116 and 169, which are the single gaps between the
			// ranges in spriteGroups.
			for (int i = 0; i < bossSpriteIndex.length; i++) {
				try {
					byte[] temp;
					length = in.readInt();
					temp = new byte[length];
					in.readFully(temp);
					sprites[bossSpriteIndex[i]] = Image.createImage(temp, 0, length);
					temp = null;
					System.gc(); // deallocate memory
				} catch (Exception e) { }
			}
		}

		try {
			in.close();
		} catch (Exception e) { }
		in = null; // deallocate memory
		System.gc(); // perform garbage collection
	}

	public void unloadSpriteSet(int set) {
		//unload sprite group
		try {
			// Nulls every image in the set's range so the memory can be collected; loadSpriteSet
			// can read the set again later.
			for (int i = spriteGroups[set][0]; i <= spriteGroups[set][1]; i++) {
				sprites[i] = null;
			}
		} catch (Exception e) { }
	}

	/**
	 * Ends a run: clears the screen and the left soft key, flips the current world's clearedMask
	 * bit unless the ending is showing, records the high score and, for menuItem 10 or 11, saves
	 * the mask.
	 */
	public void saveProgress(int sg) {

		setSoftKey(0, null);

		System.gc(); // deallocate memory

		screenGraphics.setColor(0x00000000);
		screenGraphics.fillRect(0, 0, getWidth(), getHeight());
		screenGraphics.setColor(0xffffff);

		if (screenState != STATE_ENDING) {
			// XOR flips bit worldIndex, so a stage whose bit is already set gets it cleared.
			clearedMask ^= 1 << worldIndex;
		}
		saveHighScore();

		// Only menuItem 10 or 11 persists the cleared-stage bits to record 3 and checkpoints[0].
		switch (menuItem) {
			case 10:
			case 11:
				writeRecord(3, clearedMask);
				savedFlags[0] = clearedMask;
			break;
		}
	}

	/**
	 * Reads every sprite definition from e.d and builds the actor table: row 0 is the player and
	 * rows 1 to 172 come from LEVEL, each linked to its definition row. With showProgress each
	 * stage advances the loading bar.
	 */
	public void loadGameData(boolean showProgress) {
		// sprite definition search index, kept across actors
		int spriteIndex = 0;

		if (showProgress) {
			drawLoadingBar();
		}

		//load sprite data block
		try {
			DataInputStream d = new DataInputStream(this.getClass().getResourceAsStream("/e.d"));
			// 527 definitions of 38 shorts; only columns 0 to 36 are read, so column 37 stays 0.
			// Column 0 is the type id, 1 and 2 velocity, 3 and 4 size, 5 and 6 spawn offsets, 7
			// image category, 8 and 9 two animation frames, 10 frame length, 11 damage or pickup
			// value, 12 jump curve, 13 lifetime, 14 and 15 sight ranges, 16 to 35 next-definition
			// links and 36 the child definition.
			spriteDefs = new short[527][38];
			for (int i = 0; i < spriteDefs.length; i++) {
				for (int j = 0; j < (spriteDefs[i].length) - 1; j++) {
					spriteDefs[i][j] = d.readShort();
				}
			}
			d.close();
			d = null;
			System.gc(); // deallocate memory
		} catch (Exception e) { }

		if (showProgress) {
			drawLoadingBar();
		}

		// 256 rows of 15 ints per actor: 0 active, 1 and 2 world and stage ids (LEVEL stores them
		// plus one), 3 and 4 position, 5 HP, 6 definition row, 7 score value, 8 age, 9 curve step,
		// 10 animation counter, 11 parent slot or 999, 12 child slot, 13 hit flash, 14 freeze
		// frames.
		actors = new int[256][15];
		for(int i = 0; i < 15; i++) {
			// Row 0 is the player, copied from the first 15 ints of LEVEL.
			actors[0][i] = LEVEL[i];
		}

		if (showProgress) {
			drawLoadingBar();
		}

		for (int n = 1; n <= 172; n++) {
			for (int i = 0; i < 15; i++) {
				actors[n][i] = LEVEL[n*8+i];
			}
			// The search for the definition whose type id equals column 6 of the record only moves
			// forward, so records must list their types in the order the definitions appear. If
			// none matches, the method returns early and skips its last bar step.
			while (spriteDefs[spriteIndex][0] != LEVEL[n*8+6]) {
				if (++spriteIndex == 527) {
					return;
				}
			}
			// Column 6 now holds the definition row rather than the type id, which is what every
			// later spriteDefs[actors[n][6]] lookup expects.
			actors[n][DATA_SPRITE] = spriteIndex;
		}

		if (showProgress) {
			drawLoadingBar();
		}
	}//end loadGameData

	//stage loading
	public static void resetStageState() {
		// Clears every loaded actor and the child-spawn marks, then copies the LEVEL records that
		// belong to the current world and stage into slots from 1 upward.
		int i = 1;
		int slot = 0;
		for (i = 1; i < 172; i++) {
			actors[i][DATA_ACTIVE] = 0;
			actors[i][13] = 0;
			actors[i][14] = 0;
		}
		for(i = 0; i < 172; i++) {
			entityState[i] = 0;
		}

		// The final room (world 6, stage 7) only gets its actors in the last phase, state 130; in
		// its earlier phases the room stays empty.
		if ((worldIndex != 6 || stageIndex != 7) || (screenState == STATE_LAST_PHASE)) {
			// Records whose stage and level fields, stored plus one, match are packed into slots
			// from 1 upward. slot counts the filled slots and i counts the scanned records.
			for (i = slot = 1; i < 173; i++) {
				entityState[slot] = 0;
				if (stageIndex + 1 == LEVEL[i*8+2] && worldIndex + 1 == LEVEL[i*8+1]) {
					actors[slot][DATA_ACTIVE] = 0;
					for(int j=0;j<15;j++)
					{
						actors[slot][j] = LEVEL[i*8+j];
					}
					actors[slot][13] = 0;
					actors[slot][10] = 0;
					actors[slot][11] = 0;
					actors[slot][12] = 0;
					actors[slot][14] = 0;
					// Blocks placed over map cells break those cells only when the world's bit is
					// set or in world 6.
					if (actors[slot][DATA_SPRITE] == 28 && ((((clearedMask & 1 << worldIndex) == 1 << worldIndex) || (worldIndex == 6)))) {
						markBrokenTiles(actors[slot][3], actors[slot][4]);
					}
					// On level 7 an actor starts active only if the stage's bit in clearedMask
					// is set, or on stage 6.
					if (stageIndex == 7) {
						int stageCleared = 1 << worldIndex;
						if((clearedMask & stageCleared) != stageCleared && (worldIndex != 6)) {
							actors[slot][DATA_ACTIVE] = 0;
						} else {
							actors[slot][DATA_ACTIVE] = 1;
						}
					} else {
						actors[slot][DATA_ACTIVE] = 1;
					}
					slot++;
				}
			}
		}

		// Resets the gate opening in update and the player's shot count, so a new room starts with
		// both clear.
		gateStep = 0;
		shotCount = 0;
		System.gc(); // deallocate memory
	}

	/**
	 * Plays sound or music eventId according to audioState and records it in currentEvent. Ids
	 * below 11 play once as effects; 11 and up loop as music, except 20 and 21, which play once.
	 */
	public void changeEvent(int eventId) {
		if (audioState == AUDIO_STATE_OFF) {
			return;
		}

		// In state ON, ids below 11 are skipped except 6 and 9, while every music id plays.
		if (audioState == AUDIO_STATE_ON && (eventId < 11) && eventId != 6 && eventId != 9) {
		    return;
		}

		// In state PRE, music ids above 10 are skipped except 20, 22 and 23, while every effect
		// plays.
		if (audioState == AUDIO_STATE_PRE && ((eventId > 10) && eventId != 20 && eventId != 22 && eventId != 23)) {
		    return;
		}

		if (eventId < 11 || eventId == 20 || eventId == 21) {
			playSound(eventId, false);
		} else {
			playSound(eventId, true);
		}
		// currentEvent only changes when the sound was allowed to start, so gameLoop's restart
		// check sees the last played id.
		currentEvent = eventId;
	}//end changeEvent

	/**
	 * 999 is the no-sound marker that gameLoop's restart check and the victory code leave alone.
	 */
	public void endEvent() {
		//off audio
		if (audioState == AUDIO_STATE_OFF) {
			return;
		}
		stopCurrentSound();
		currentEvent = 999;
	}//end endEvent

	/**
	 * The mask keeps some bits of a random int: mask 1 gives 0 or 1, 3 gives 0 to 3, 4 gives 0 or
	 * 4, and 5 gives 0, 1, 4 or 5, so nextRandom(5) == 0 is a one-in-four chance.
	 */
	public static int nextRandom(int bitMask) {
		int value = random.nextInt() & bitMask;
		if (lastRandom != value) {
			// randomToggle flips each time the value differs from the previous one.
			randomToggle ^= 1;
		}
		lastRandom = value;
		return value;
	}

	/**
	 * Draws the 128 by 32 unit strip under the playfield: HP bar, boss bar, the current weapon's
	 * ammo bar, and the weapon icons with a frame around the selected one.
	 */
	public void drawHud() {
		// The layout uses a 128-wide base grid scaled by scaleNumerator / scaleDenominator, multiplying before
		// dividing to keep precision. With scaleNumerator 15 and scaleDenominator 8, y 96 becomes 180. scaleValue
		// shifts the bars 1 pixel left when scaling up.
		final int scaleValue = (scaleNumerator > scaleDenominator) ? 1 : 0;

		//01. HUD background
		screenGraphics.setColor(0x848484);
		screenGraphics.fillRect(
			(0 * scaleNumerator / scaleDenominator) + cameraX,
			(((96)) * scaleNumerator / scaleDenominator) + cameraY,
			((128) * scaleNumerator / scaleDenominator),
			((16) * scaleNumerator / scaleDenominator));

		//02. Player HP border
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(
			((7) * scaleNumerator / scaleDenominator) + cameraX,
			((97) * scaleNumerator / scaleDenominator) + cameraY,
			(((42)) * scaleNumerator / scaleDenominator),
			((6) * scaleNumerator / scaleDenominator));

		//03. boss hud
		if ((stageIndex == 7 && (clearedMask & 1 << worldIndex) == 1 << worldIndex) || (worldIndex == 6 && stageIndex != 0)) {
			screenGraphics.fillRect(
				(((7 + 60)) * scaleNumerator / scaleDenominator) + cameraX,
				(((97)) * scaleNumerator / scaleDenominator) + cameraY,
				(((42)) * scaleNumerator / scaleDenominator),
				((6) * scaleNumerator / scaleDenominator));
		}//end if

		//04. weapon bar background
		screenGraphics.fillRect(
			((0) * scaleNumerator / scaleDenominator) + cameraX, 
			((112) * scaleNumerator / scaleDenominator) + cameraY, 
			(((128) * scaleNumerator / scaleDenominator)),
			((16) * scaleNumerator / scaleDenominator));
		screenGraphics.setColor(0xffffff);

		//05. Player HP
		if (actors[0][DATA_HP] < 0) {
			// HP below 0 is clamped so the bar is never drawn with a negative width; 20 HP draws
			// 40 units inside the 42-unit border.
			actors[0][DATA_HP] = 0;
		}
		screenGraphics.fillRect(
			(((8) * scaleNumerator / scaleDenominator) + cameraX) - scaleValue,
			(((98) * scaleNumerator / scaleDenominator) + cameraY),
			((((actors[0][DATA_HP] * 2)) * scaleNumerator / scaleDenominator)),
			(((6 - 2)) * scaleNumerator / scaleDenominator));

		//06. Boss energy
		if ((stageIndex == 7 && (clearedMask & 1 << worldIndex) == 1 << worldIndex) || (worldIndex == 6 && stageIndex != 0)) {
			screenGraphics.setColor(0x00ff00);
			if (bossEnergy < 0) {
				bossEnergy = 0;
			}
			screenGraphics.fillRect(
				((68) * scaleNumerator / scaleDenominator) + cameraX,
				((98) * scaleNumerator / scaleDenominator) + cameraY,
				(((bossEnergy * 2) * scaleNumerator / scaleDenominator)),
				(((6 - 2) * scaleNumerator / scaleDenominator)));
		}//end if

		//07. Player selected weapon
		if (weaponType != 0) {
			screenGraphics.setColor(0x000000);
			screenGraphics.fillRect(
				(7 * scaleNumerator / scaleDenominator) + cameraX,
				(105 * scaleNumerator / scaleDenominator) + cameraY,
				(42 * scaleNumerator / scaleDenominator),
				(6 * scaleNumerator / scaleDenominator));

			//08. weapon energy color
			if (weaponType == 1) {
				screenGraphics.setColor(0x737373);
			}
			if (weaponType == 2) {
				screenGraphics.setColor(0xffb209);
			}
			if (weaponType == 3) {
				screenGraphics.setColor(0x2139ef);
			}
			if (weaponType == 4) {
				screenGraphics.setColor(0x009400);
			}
			if (weaponType == 5) {
				screenGraphics.setColor(0xde2900);
			}
			if (weaponType == 6) {
				screenGraphics.setColor(0xffff00);
			}
			if (weaponType == 7) {
				screenGraphics.setColor(0x00ffdc);
			}
			screenGraphics.fillRect(
				(8 * scaleNumerator / scaleDenominator + cameraX) - scaleValue,
				(106 * scaleNumerator / scaleDenominator) + cameraY,
				ammo[weaponType - 1] * 2 * scaleNumerator / scaleDenominator,
				(6 - 2) * scaleNumerator / scaleDenominator);
		}//end if
		
		//09. weapon icons
		final int ICON_SIZE = 8;
		// Icons sit 14 base units apart starting at 12. Each stage icon is drawn only while that
		// stage's bit in clearedMask is clear.
		drawTileScaled(screenGraphics, 6, ICON_SIZE, ICON_SIZE, 12, 116, 67);
		if ((clearedMask & 1) != 1) {
			drawTileScaled(screenGraphics, 6, ICON_SIZE, ICON_SIZE, 12 + 14, 116, 68);
		}
		if ((clearedMask & 2) != 2) {
			drawTileScaled(screenGraphics, 6, ICON_SIZE, ICON_SIZE, 12 + 14 * 2, 116, 69);
		}
		if ((clearedMask & 4) != 4) {
			drawTileScaled(screenGraphics, 6, ICON_SIZE, ICON_SIZE, 12 + 14 * 3, 116, 70);
		}
		if ((clearedMask & 8) != 8) {
			drawTileScaled(screenGraphics, 6, ICON_SIZE, ICON_SIZE, 12 + 14 * 4, 116, 71);
		}
		if ((clearedMask & 0x10) != 16) {
			drawTileScaled(screenGraphics, 6, ICON_SIZE, ICON_SIZE, 12 + 14 * 5, 116, 72);
		}
		if ((clearedMask & 0x20) != 32) {
			drawTileScaled(screenGraphics, 6, ICON_SIZE, ICON_SIZE, 12 + 14 * 6, 116, 73);
		}
		if ((clearedMask & 0x40) != 64) {
			drawTileScaled(screenGraphics, 6, ICON_SIZE, ICON_SIZE, 12 + 14 * 7, 116, 79);
		}
		
		//10. selection frame
		screenGraphics.setColor(0xde2900);
		// The frame starts 2 units left of icon weaponType, at 10 + 14 * weaponType, and is 11
		// units square around the 8-unit icon; weapon 0's frame surrounds the first icon at 12.
		screenGraphics.drawRect((10 + 14 * weaponType) * scaleNumerator / scaleDenominator + cameraX, (114 * scaleNumerator / scaleDenominator) + cameraY, ((10 + 1) * scaleNumerator / scaleDenominator), ((10 + 1) * scaleNumerator / scaleDenominator));
	}

	/**
	 * Row 0 is the player, so the search starts at 1. Returns the first row whose active flag is
	 * not 1, or -1 when all 255 are in use.
	 */
	public int findFreeSlot() {
		int i = 1;
		for (i = 1; i < 256; i++) {
			if (actors[i][DATA_ACTIVE] != 1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Renders the room's static tiles once into an image the size of the playfield, kept in
	 * backgroundImages[stage]; update and the slides draw that image each frame instead of 192
	 * tiles. An older image in the slot is dropped first.
	 */
	public void buildBackground(int stage) {
		offsetX = 0;
		offsetY = 0;

		try {
			if (backgroundImages == null) {
				backgroundImages = new Image[8];
			}
			if (backgroundImages[stage] != null) {
				backgroundImages[stage] = null;
				System.gc();
			}

			backgroundImages[stage] = Image.createImage(clipWidth, clipHeight);
			Graphics gDC = backgroundImages[stage].getGraphics();
			// The sky colour depends on the world; world 6 shares world 1's blue.
			if (worldIndex == 0 || worldIndex == 2) {
				gDC.setColor(0x00e8d8);
			}
			if (worldIndex == 1 || worldIndex == 6) {
				gDC.setColor(0x0000ad);
			}
			if (worldIndex == 3) {
				gDC.setColor(0x3cbcfc);
			}
			if (worldIndex == 5) {
				gDC.setColor(0x183c5c);
			}
			if (worldIndex == 4) {
				gDC.setColor(0x000000);
			}
			gDC.fillRect(0, 0, clipWidth, clipHeight);

			int i = 0;
			int j = 0;
			// A room is 18 tiles wide and 14 high with a 1-tile border, so the visible 16 by 12
			// tiles are read at row i + 1 and column j + 1; the image's top-left tile comes from
			// byte base + 19.
			while(i < 12) {
			   	while(j < 16) {
				   	// & 0xff turns stored bytes such as -120 into tile numbers of 128 and up, here
				   	// 136.
				   	drawTileScaled(gDC, 0, 8, 8, j * 8, i * 8, tileMap[worldIndex * 2016 + stage * 252 + (i + 1) * 18 + j + 1] & 0xff);
					j++;
				}
				j = 0;
				i++;
			}
		} catch (Exception e) {}
	}

    /**
     * Draws tile number sprite from a tileW by tileH grid on the sheet for category, at logical
     * (x, y), scaled and shifted by offsetX and offsetY. It clips to the destination cell and
     * draws the sheet shifted so only that cell shows, then restores the caller's clip.
     */
    public void drawTileScaled(Graphics g, int category, int tileW, int tileH, int x, int y, int sprite) {
        int scaledX = x * scaleNumerator / scaleDenominator;
        int scaledY = y * scaleNumerator / scaleDenominator;
        int drawX = scaledX + offsetX;
        int drawY = scaledY + offsetY;
        int imgX = sprite * tileW;
        int imgY = 0;
        int sheetWidth = 0;

        // Sheet widths in logical units: 128 for categories 0 and 6, 256 for 4, 240 for 5 and 120
        // for 7.
        if (category == 0 || category == 6) { sheetWidth = 128; }
        if (category == 4)                  { sheetWidth = 256; }
        if (category == 5)                  { sheetWidth = 240; }
        if (category == 7)                  { sheetWidth = 120; }

        // Tiles wrap into rows: in category 6 with 8-unit tiles a row holds 16, so sprite 42 lies
        // in column 10, row 2, at source (80, 16).
        if (sprite >= sheetWidth / tileW) {
            imgY = sprite / (sheetWidth / tileW) * tileH;
            imgX = sprite % (sheetWidth / tileW) * tileW;
        }

        int dw = tileW * scaleNumerator / scaleDenominator;
        int dh = tileH * scaleNumerator / scaleDenominator;
        // The source offset is scaled like the destination, matching a sheet held at the screen's
        // scale.
        int sx = imgX * scaleNumerator / scaleDenominator;
        int sy = imgY * scaleNumerator / scaleDenominator;

        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        g.clipRect(drawX, drawY, dw, dh);

        // Category 4 uses one image per sprite from sprites instead of a sheet, drawn at the cell
        // position.
        if (category == 4) {
            int logW = dw * scaleDenominator / scaleNumerator;
            int logH = dh * scaleDenominator / scaleNumerator;

            // 8-unit tiles in category 4 pick a quarter of a 16 by 16 image. Sprite 116 gives row
            // 3, column 20 and sprite 117 row 3, column 21; both map to image 16 + 10 = 26, drawn
            // 8 units up, and 117 also 8 units left, so they show its lower-left and lower-right
            // quarters.
            if (logW < 16 || logH < 16) {
                int row = sprite / (256 / logW);
                int col = sprite % (256 / logH);
                g.setClip(savedX, savedY, savedW, savedH);
                g.clipRect(drawX, drawY, logW, logH);
                if (logW < 16) { drawX -= col % 2 * logW; }
                if (logH < 16) { drawY -= row % 2 * logH; }
                sprite = row * logW / 16 * 16 + col * logH / 16;
            }
            drawImageAt(g, sprites, sprite, drawX, drawY);
        } else {
            // The sheet is drawn shifted back by the source offset, so the clipped cell shows the
            // wanted tile.
            drawImageAt(g, uiImages, category, drawX - sx, drawY - sy);
        }

        // The caller's clip, such as the playfield clip from applyClip, is restored for the next
        // draw.
        g.setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Switches actor i to the definition named in column j of its current definition, where 0
     * means no change. Columns used as triggers: 16 landing or end of shot, 17 to 19 top, left and
     * blocked, 20 lifetime, 21 death, 22 and 23 link events, 24 to 29 position relative to the
     * player, 30 to 33 range checks, 34 and 35 random.
     */
    public static void changeState(int i, int j) {
        if (spriteDefs[actors[i][6]][j] != 0) {
            actors[i][6] = spriteDefs[actors[i][6]][j];
            // The new definition's columns 5 and 6 are added to the position, so a transition can
            // shift the actor. Its counters and child-spawn mark restart for the new definition.
            actors[i][3] += spriteDefs[actors[i][6]][5];
            actors[i][4] += spriteDefs[actors[i][6]][6];
            actors[i][9] = 0;
            actors[i][10] = 0;
            actors[i][8] = 0;
            entityState[i] = 0;
        } else if (j == 16 && i == playerShotSlot) {
            removeEntity(i);
        }
    }

    /**
     * Spawns the definition named in column 36 of the parent's definition, at the parent's
     * position plus the child's offsets and with the parent's HP. Column 11 links back to the
     * parent, or carries 999 for boss shots.
     */
    public void spawnChild(int parent) {
        int baseSprite;
        short childSprite;
        int childSlot;
        baseSprite = actors[parent][6];
        if (spriteDefs[baseSprite][36] == 0) {
            return;
        }
        childSlot = 0;
        childSprite = spriteDefs[baseSprite][36];
        childSlot = findFreeSlot();
        // With no free row nothing is spawned.
        if (childSlot == -1) {
            return;
        }
        entityState[childSlot] = 0;
        actors[childSlot][0] = 1;
        actors[childSlot][3] = actors[parent][3] + spriteDefs[childSprite][5];
        actors[childSlot][4] = actors[parent][4] + spriteDefs[childSprite][6];
        actors[childSlot][5] = actors[parent][5];
        actors[childSlot][8] = 0;
        actors[childSlot][9] = 0;
        actors[childSlot][10] = 0;
        // 999 is passed down unchanged, so a whole chain keeps the marker that updateCounters uses
        // to choose bossShotCount over shotCount.
        if (actors[parent][11] == 999) {
            actors[childSlot][11] = 999;
        } else {
            actors[childSlot][11] = parent;
        }
        actors[childSlot][12] = 0;
        actors[childSlot][13] = 0;
        actors[childSlot][14] = 0;
        actors[childSlot][2] = stageIndex;
        actors[childSlot][1] = worldIndex;
        // Flag 0x800 makes the parent remember the child in column 12, so releaseLinks and
        // damageEntity can trigger it later.
        if ((entityFlags[actors[parent][6]] & 0x800) != 0) {
            actors[parent][12] = childSlot;
        }
        short linkedSprite = spriteDefs[baseSprite][36];
        if (linkedSprite != 0) {
            actors[childSlot][6] = linkedSprite;
        }
        // entityState marks a parent whose child exists; updateEntity only calls spawnChild while
        // it is 0. The recursion then gives the new child its own child, and so on down the chain
        // until a definition has no column 36 or rows run out.
        if (entityState[parent] == 0) {
            entityState[parent] = 1;
            spawnChild(childSlot);
        }
    }

    /**
     * Drops item definition 42 where a final-area boss part was beaten: mode 0 beside the wall
     * (left at x 16 when wallPhase[2] is below -30, otherwise right at 104), mode 1 at the flying
     * boss, mode 2 at the bird's centre. Its chained children are spawned too.
     */
    public void spawnBossItem(int spawnMode) {
        int itemSprite = 42;
        int slot = findFreeSlot();
        if (slot == -1) {
            return;
        }
        entityState[slot] = 0;
        actors[slot][6] = itemSprite;
        actors[slot][0] = 1;
        if (spawnMode == 0) {
            if (wallPhase[2] < -30) {
                actors[slot][3] = 16;
                actors[slot][4] = 56;
            } else {
                actors[slot][3] = 104;
                actors[slot][4] = 56;
            }
        }
        if (spawnMode == 1) {
            actors[slot][3] = bossPos[0] + 8;
            actors[slot][4] = bossPos[1] + 8;
        }
        if (spawnMode == 2) {
            actors[slot][3] = birdPos[0] + 16;
            actors[slot][4] = birdPos[1] + 16;
        }
        actors[slot][5] = 0;
        actors[slot][8] = 0;
        actors[slot][9] = 0;
        actors[slot][10] = 0;
        actors[slot][14] = 0;
        spawnChild(slot);
    }

    /**
     * Gives 1 for types 9 to 40 and 518, 519, 524 and 525, which updateSprite treats as shots;
     * type 15 gives 1 and 41 gives 0.
     */
    public static int isProjectile(int t) {
        return (t < 9 || t > 40) && t != 518 && t != 519 && t != 524 && t != 525 ? 0 : 1;
    }

    /**
     * Deactivates actor i and undoes what it held: the shot counters when it was a tracked shot
     * slot, the link transitions of its parent and child, and for definition 28 the broken map
     * cells under it.
     */
    public static void removeEntity(int i) {
        if (i == playerShotSlot) {
            shotCount = 0;
        }
        if (i == bossShotSlot) {
            bossShotCount = 0;
        }
        releaseLinks(i);
        actors[i][0] = 0;
        actors[i][12] = 0;
        // -1 marks the row as removed this frame; updateEntity resets it to 0.
        entityState[i] = -1;
        if (actors[i][6] == 19) {
            shotCount = 0;
        }
        if (actors[i][6] == 28) {
            int replacement = 0;
            int x = actors[i][3];
            int y = actors[i][4];
            // The lookup reads the top-left cell at row y / 8 + 1, which for non-negative y is the
            // (y + 8) / 8 used by the writes below, and maps the broken tiles 139 to 143 back to
            // 6, 31, 66, 107 and 95.
            int tile = tileMap[worldIndex * 2016 + stageIndex * 252 + (y / 8 + 1) * 18 + x / 8 + 1] & 0xff;
            if (tile == 139) replacement = 6;
            if (tile == 140) replacement = 31;
            if (tile == 141) replacement = 66;
            if (tile == 142) replacement = 107;
            if (tile == 143) replacement = 95;
            if (replacement != 0) {
                tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 8) / 8 * 18 + (x + 8) / 8] = (byte) replacement;
                tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 8) / 8 * 18 + (x + 16) / 8] = (byte) replacement;
                tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 16) / 8 * 18 + (x + 8) / 8] = (byte) replacement;
                tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 16) / 8 * 18 + (x + 16) / 8] = (byte) replacement;
            }
        }
    }

    /**
     * When this actor goes away, a parent with flag 0x40000000 takes its column 23 transition and
     * a child with flag 0x20000000 its column 22 transition; 0 and 999 are not slots.
     */
    public static void releaseLinks(int i) {
        if (actors[i][11] != 0 && actors[i][11] != 999 && actors[i][11] > 0 && (entityFlags[actors[actors[i][11]][6]] & 0x40000000) != 0) {
            changeState(actors[i][11], 23);
        }
        if (actors[i][12] != 0 && actors[i][12] != 999 && actors[i][12] > 0 && (entityFlags[actors[actors[i][12]][6]] & 0x20000000) != 0) {
            changeState(actors[i][12], 22);
        }
    }

    /**
     * Compares centre distances with half sizes. For the player (i 0) the half sizes are at least
     * 6 across and 8 down: a 16-wide player at x 40 and an 8-wide actor at x 52 have centres 48
     * and 56, so dx is 8 and there is no hit.
     */
    public static int entitiesCollide(int i, int j) {
        short w1 = spriteDefs[actors[i][6]][3];
        short h1 = spriteDefs[actors[i][6]][4];
        short w2 = spriteDefs[actors[j][6]][3];
        short h2 = spriteDefs[actors[j][6]][4];
        int dx = Math.abs(actors[i][3] + w1 / 2 - (actors[j][3] + w2 / 2));
        int dy = Math.abs(actors[i][4] + h1 / 2 - (actors[j][4] + h2 / 2));
        if (i == 0) {
            if (dx < Math.max(6, w2 / 2) && dy < Math.max(8, h2 / 2)) {
                return 1;
            }
        } else if (actors[j][6] >= 333 && actors[j][6] <= 362 && h2 == 24) {
            int topDy = Math.abs(actors[i][4] + h1 / 2 - (actors[j][4] + 8 + 8));
            if (dx < Math.max(w1 / 2, w2 / 2) && topDy < 8) {
                return 1;
            }
        } else if (dx < Math.max(w1 / 2, w2 / 2) && dy < Math.max(h1 / 2, h2 / 2) + 4) {
            return 1;
        }
        return 0;
    }

    /**
     * Runs the definition-driven behaviour of actor i for one frame: child spawning, edge and
     * range checks, lifetime, position relative to the player and leaving the playfield, each
     * through changeState or removeEntity. Returns 0 after a player-position transition or a top
     * or left exit transition, otherwise -1.
     */
    public int updateEntity(int i) {
        short width = spriteDefs[actors[i][6]][3];
        short height = spriteDefs[actors[i][6]][4];
        int x = actors[i][3];
        int y = actors[i][4];
        int flags = entityFlags[actors[i][6]];
        int sprite = actors[i][6];
        int targetX = actors[0][3];
        int targetY = actors[0][4];
        short targetWidth = spriteDefs[actors[0][6]][3];
        short targetHeight = spriteDefs[actors[0][6]][4];
        int offScreen = 0;
        findFreeSlot();
        int stateChanged = 0;
        // The child is spawned once per definition, since spawnChild sets entityState to 1 and
        // changeState clears it.
        if (spriteDefs[sprite][36] != 0 && entityState[i] == 0) {
            spawnChild(i);
        }
        // Flag 0x2000 checks the tile under the left foot and flag 0x1000 the tile under the right
        // edge; an open tile there takes transition 23 or 22.
        if ((flags & 0x2000) != 0 && solidTiles[0xff & tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + 8) / 8 + 1) * 18 + x / 8 + 1]] == 0) {
            changeState(i, 23);
        }
        if ((flags & 0x1000) != 0 && solidTiles[0xff & tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + 8) / 8 + 1) * 18 + (x + width) / 8 + 1]] == 0) {
            changeState(i, 22);
        }
        // Flag 0x4000000 starts a screen shake, which stuns a grounded player in update.
        if ((flags & 0x4000000) != 0 && shakeTimer == 0) {
            shakeTimer = 1;
        }
        // Column 34 picks transition 34 or 35 at random every frame.
        if (spriteDefs[sprite][34] != 0) {
            int dir = nextRandom(1);
            if (dir == 0) {
                changeState(i, 34);
            }
            if (dir == 1) {
                changeState(i, 35);
            }
        }
        // Column 14 is a horizontal range: with 24 and the player 20 units away transition 30
        // runs, and at 24 or more transition 31.
        if (spriteDefs[sprite][14] != 0) {
            if (Math.abs(x - targetX) < spriteDefs[sprite][14]) {
                changeState(i, 30);
            }
            if (Math.abs(x - targetX) >= spriteDefs[sprite][14]) {
                changeState(i, 31);
            }
        }
        // Column 15 does the same vertically, with transitions 32 and 33.
        if (spriteDefs[sprite][15] != 0) {
            if (Math.abs(y - targetY) < spriteDefs[sprite][15]) {
                changeState(i, 32);
            }
            if (Math.abs(y - targetY) >= spriteDefs[sprite][15]) {
                changeState(i, 33);
            }
        }
        // Flag 0x80 gives a lifetime: once the age in column 8 reaches column 13, the actor
        // switches to its column 20 definition or is removed when there is none. Targets 53, 151
        // and 161 also raise events.
        if ((flags & 0x80) != 0 && actors[i][8] >= spriteDefs[sprite][13]) {
            if (spriteDefs[sprite][20] == 0) {
                removeEntity(i);
            } else {
                changeState(i, 20);
                if (spriteDefs[actors[i][6]][20] == 53) {
                    bonusState = 3;
                    changeEvent(10);
                }
                if (spriteDefs[actors[i][6]][20] == 151 || spriteDefs[actors[i][6]][20] == 161) {
                    changeEvent(8);
                }
                stateChanged = 1;
            }
        }
        // A lifetime switch skips the remaining checks this frame.
        if (stateChanged == 0) {
            // Flag 0x4000 compares x with the player's: left of the player gives 24, level 25,
            // right 26.
            if ((flags & 0x4000) != 0) {
                if (x < targetX) {
                    changeState(i, 24);
                    return 0;
                }
                if (x == targetX) {
                    changeState(i, 25);
                    return 0;
                }
                if (x > targetX) {
                    changeState(i, 26);
                    return 0;
                }
            }
            // Flag 0x8000 compares bottom edges with the player's: higher gives 27, level 28,
            // lower 29.
            if ((flags & 0x8000) != 0) {
                if ((y + height) < (targetY + targetHeight)) {
                    changeState(i, 27);
                    return 0;
                }
                if ((y + height) == (targetY + targetHeight)) {
                    changeState(i, 28);
                    return 0;
                }
                if ((y + height) > (targetY + targetHeight)) {
                    changeState(i, 29);
                    return 0;
                }
            }
            // Flags 1, 2, 4 and 8 handle leaving the playfield at the top (y -8), bottom (96),
            // left (x -16) and right (128); top and left may switch to columns 17 and 18 instead
            // of removing the actor.
            if ((flags & 1) != 0 && actors[i][4] <= -8) {
                if (spriteDefs[sprite][17] == 0) {
                    removeEntity(i);
                } else {
                    changeState(i, 17);
                    offScreen = 1;
                }
            }
            if ((flags & 2) != 0 && actors[i][4] + height >= 96) {
                removeEntity(i);
            }
            if ((flags & 4) != 0 && actors[i][3] <= -16) {
                if (spriteDefs[sprite][18] == 0) {
                    removeEntity(i);
                } else {
                    changeState(i, 18);
                    offScreen = 1;
                }
            }
            if ((flags & 8) != 0 && actors[i][3] + width >= 128) {
                removeEntity(i);
            }
        }
        if (entityState[i] == -1) {
            entityState[i] = 0;
        }
        if (offScreen == 1) {
            return 0;
        }
        return -1;
    }

    /**
     * Called when the entry walk or a forward slide ends. Normal rooms, and world 6 stage 0, go to
     * play state 20. Stage 7 rooms and the other world 6 rooms start the boss intro, state 90, or
     * in the final room the intro of the current phase, with music 18 when the world's bit is set
     * or in world 6.
     */
    public final void enterStage() {
        boolean isLast = (stageIndex == 7 || worldIndex == 6);
        boolean allInTier = (worldIndex != 6) && ((clearedMask & (1 << worldIndex)) == (1 << worldIndex));
        if (!isLast || (worldIndex == 6 && stageIndex == 0)) {
            screenState = 20;
        } else {
            if (currentEvent != 18 && (allInTier || worldIndex == 6)) {
                changeEvent(18);
            }
            this.climbing = 0;
            this.animFrame = 0;
            this.sceneTimer = 0;
            this.initStage = 0;
            this.screenState = 90;
            // finalPhase 0-3 picks screens 100-130 after the final stage. Any other value leaves
            // 90.
            if (worldIndex == 6 && stageIndex == 7 && this.finalPhase == 0) {
                this.screenState = 100;
            }
            if (worldIndex == 6 && stageIndex == 7 && this.finalPhase == 1) {
                this.screenState = 110;
            }
            if (worldIndex == 6 && stageIndex == 7 && this.finalPhase == 2) {
                this.screenState = 120;
            }
            if (worldIndex == 6 && stageIndex == 7 && this.finalPhase == 3) {
                this.screenState = 130;
                resetStageState();
            }
        }
    }

    /**
     * Only shotCount is held at zero or above here.
     */
    public static void updateCounters(int i) {
        // Type ids come from column 0 of the definition. Types 9, 10, 524 and 525 allow several
        // shots, so one is subtracted; the other listed shot types allow one at a time and reset
        // the count to 0. 999 in column 11 marks a boss shot.
        short type = spriteDefs[actors[i][6]][0];
        if (type == 9 || type == 10 || type == 524 || type == 525) {
            if (actors[i][11] == 999) {
                bossShotCount--;
            } else if (shotCount > 0) {
                shotCount--;
            }
        }
        if (type >= 15 && type <= 25 || type == 29 || type == 31 || type == 35 || type == 37 || type == 518 || type == 519) {
            if (actors[i][11] == 999) {
                bossShotCount = 0;
            } else {
                shotCount = 0;
            }
        }
    }

    /**
     * Returns 0 for tiles 2, 51, 70 and 85 and 1 for all others; the climbing code in update grabs
     * on 0, and groundCheck uses it to find ladder tops.
     */
    public static int tileKind(int i) {
        return (tileMap[i] & 0xff) != 2 && (tileMap[i] & 0xff) != 51 && (tileMap[i] & 0xff) != 70 && (tileMap[i] & 0xff) != 85 ? 1 : 0;
    }

    public static int isFreeSpace(int x, int y) {
        // Returns 0 when the tile at the probe column, at y or 8 below it, is 26, 73 or 88, the
        // same tiles that kill the player when stood on in update; updateSprite zeroes HP on 0.
        if (tileMap[worldIndex * 2016 + stageIndex * 252 + (y / 8 + 1) * 18 + (x + 2) / 8 + 1] != 26
                && tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + 8) / 8 + 1) * 18 + (x + 2) / 8 + 1] != 26
                && tileMap[worldIndex * 2016 + stageIndex * 252 + (y / 8 + 1) * 18 + (x + 2) / 8 + 1] != 73
                && tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + 8) / 8 + 1) * 18 + (x + 2) / 8 + 1] != 73
                && tileMap[worldIndex * 2016 + stageIndex * 252 + (y / 8 + 1) * 18 + (x + 2) / 8 + 1] != 88
                && tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + 8) / 8 + 1) * 18 + (x + 2) / 8 + 1] != 88) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Arena clamp for two rooms, then falling for actors with flag 0x20. Returns 1 while the actor
     * is falling or was removed at the bottom, 0 when it rests or has no gravity.
     */
    public static int applyGravity(int i) {
        int flags = entityFlags[actors[i][6]];
        if ((worldIndex == 3 && stageIndex == 7) || (worldIndex == 6 && stageIndex == 4)) {
            // In stage 7 of world 3 and stage 4 of world 6 the x position is kept between 8 and 96
            // units.
            if (actors[i][3] + spriteDefs[actors[i][6]][3] > 112) {
                actors[i][3] = 96;
            }
            if (actors[i][3] < 8) {
                actors[i][3] = 8;
            }
        }
        if ((flags & 0x20) != 0) {
            int sprite = actors[i][6];
            int x = actors[i][3];
            int y = actors[i][4];
            short width = spriteDefs[actors[i][6]][3];
            short height = spriteDefs[actors[i][6]][4];
            // Falling past y 96 removes the actor.
            if (y + height + 7 >= 96) {
                actors[i][4] += 7;
                removeEntity(i);
                return 1;
            }
            // 8-wide actors fall 7 per frame while the tile 7 below their feet is open; on landing
            // y is rounded up to a multiple of 8 (43 becomes 48) and transition 19 runs.
            if (width == 8) {
                if (solidTiles[tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + height + 7) / 8 + 1) * 18 + x / 8 + 1] & 0xff] == 0) {
                    actors[i][4] += 7;
                    return 1;
                }
                actors[i][4] = (y + 7) / 8 * 8;
                changeState(i, 19);
            } else if (width >= 16) {
                int falling = 0;
                if (x % 8 != 0) {
                    if (solidTiles[tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + height) / 8 + 1) * 18 + x / 8 + 1] & 0xff] == 0
                            && solidTiles[tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + height) / 8 + 1) * 18 + (x + 8) / 8 + 1] & 0xff] == 0
                            && solidTiles[tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + height) / 8 + 1) * 18 + (x + 16) / 8 + 1] & 0xff] == 0) {
                        falling = 1;
                    }
                } else if (solidTiles[tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + height) / 8 + 1) * 18 + x / 8 + 1] & 0xff] == 0
                        && solidTiles[tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + height) / 8 + 1) * 18 + (x + 8) / 8 + 1] & 0xff] == 0) {
                    falling = 2;
                }
                if (falling != 0) {
                    actors[i][4] += 8;
                    actors[i][4] = actors[i][4] / 8 * 8;
                    if (actors[i][12] != 0) {
                        actors[actors[i][12]][4] = actors[i][4] - 2;
                    }
                    return 1;
                }
                actors[i][4] = y / 8 * 8;
            }
        }
        return 0;
    }

    /**
     * Actor j takes one point of damage from attacker i, where i is 999 for the spark attack. At 0
     * HP a definition with a death transition (column 21) adds column 7 to the score, triggers
     * linked actors and may drop a pickup; without one the actor is removed.
     */
    public void damageEntity(int i, int j) {
        short type = spriteDefs[actors[j][6]][0];
        changeEvent(1);
        --actors[j][5];
        if (actors[j][5] <= 0) {
            if (spriteDefs[actors[j][6]][21] != 0) {
                scores[0] += actors[j][7];
                changeState(j, 21);
                if (actors[j][11] != 0 && actors[j][11] != 999 && actors[actors[j][11]][6] != 0 && (entityFlags[actors[actors[j][11]][6]] & 0x40000000) != 0) {
                    changeState(actors[j][11], 23);
                }
                if (actors[j][12] != 0 && actors[actors[j][12]][6] != 0 && (entityFlags[actors[actors[j][12]][6]] & 0x20000000) != 0) {
                    changeState(actors[j][12], 22);
                }
                // Drops come one time in four (see nextRandom), never from definitions whose
                // column 8 is 102 and never in stages 1 and 6 of world 4.
                if (spriteDefs[actors[j][6]][8] != 102 && (stageIndex != 1 || worldIndex != 4) && (stageIndex != 6 || worldIndex != 4) && nextRandom(5) == 0) {
                    spawnActor(actors[j][3], actors[j][4], 520 + nextRandom(3));
                }
            } else if (isBlockType(type) == 0) {
                removeEntity(j);
            }
            if (i != 999 && isBlockType(type) == 0) {
                removeEntity(i);
            }
            return;
        }
        if (i != 999) {
            removeEntity(i);
        }
    }

    public static int isBlockType(int wpnType) {
        return wpnType != 11 && wpnType != 13 && wpnType != 12 && wpnType != 14 ? 0 : 1;
    }

    public void updateSprite(int sprite) {
        if(screenState == 70) {
            return;
        }
        int x = actors[sprite][3];
        int y = actors[sprite][4];
        int def = actors[sprite][6];
        int vx = spriteDefs[def][1];
        int vy = spriteDefs[def][2];
        int width = spriteDefs[def][3];
        int height = spriteDefs[def][4];
        int flags = entityFlags[def];
        int type = spriteDefs[def][0];
        int anim = spriteDefs[def][12];
        int frame = actors[sprite][9];
        int playerX = actors[0][3];
        int playerY = actors[0][4];
        int blocked = 0;
        actors[sprite][10]++;
        if(actors[sprite][10] == spriteDefs[def][10] * 2) {
            actors[sprite][10] = 0;
        }
        if(actors[sprite][14] == 0) {
            actors[sprite][8]++;
        }
        int nx = x + vx;
        int ny = y + vy;
        if(sprite == 0) {
            if(ny != ((ny >> 3) << 3)) {
                ny += 8;
            }
            if(walkDirection == 16) {
                if(nx > 0) {
                    if(isFreeSpace(nx + 2, ny) == 0) {
                        actors[0][5] = 0;
                        return;
                    }
                    if(solidTiles[(tileMap[((worldIndex * 2016) + (stageIndex * 252)) + ((ny / 8 + 1) * 18) + (((nx + 2) / 8) + 1)])& 0xff] == 0 && solidTiles[(tileMap[((worldIndex * 2016) + (stageIndex * 252)) + (((ny + 8) / 8 + 1) * 18) + (((nx + 2) / 8) + 1)])& 0xff] == 0) {
                        actors[0][3] -= 2;
                    }
                }
                else {
                    actors[0][3] -= 2;
                }
            }
            if(walkDirection == 18 && nx + 16 < 136) {
                if(isFreeSpace(nx + 12, ny) == 0) {
                    actors[0][5] = 0;
                    return;
                }
                if(solidTiles[(tileMap[((worldIndex * 2016) + (stageIndex * 252)) + ((ny / 8 + 1) * 18) + (((nx + 12) / 8) + 1)])& 0xff] == 0 && solidTiles[(tileMap[((worldIndex * 2016) + (stageIndex * 252)) + (((ny + 8) / 8 + 1) * 18) + (((nx + 12) / 8) + 1)])& 0xff] == 0) {
                    actors[0][3] += 2;
                }
            }
        }
        else {
            if(actors[sprite][14] == 0) {
                if((entityFlags[def] & 16) != 0) {
                    // tile map holds 2016 bytes per world and 252 per map, rows of 18 tiles
                    int offset = (worldIndex * 2016) + (stageIndex * 252);
                    if(vx < 0) {
                        if(solidTiles[(tileMap[offset + (((ny + vy) / 8 + 1) * 18) + ((nx / 8) + 1)])& 0xff] != 0) {
                            blocked = 1;
                        }
                        if(height > 8 && solidTiles[(tileMap[offset + (((ny + vy + 8) / 8 + 1) * 18) + ((nx / 8) + 1)])& 0xff] != 0) {
                            blocked = 1;
                        }
                        if(height > 16 && solidTiles[(tileMap[offset + (((ny + vy + 16) / 8 + 1) * 18) + ((nx / 8) + 1)])& 0xff] != 0) {
                            blocked = 1;
                        }
                        if(height > 24 && solidTiles[(tileMap[offset + (((ny + vy + 24) / 8 + 1) * 18) + ((nx / 8) + 1)])& 0xff] != 0) {
                            blocked = 1;
                        }
                    }
                    if(vx > 0) {
                        if(solidTiles[(tileMap[offset + (((ny + vy) / 8 + 1) * 18) + (((nx + width) - vx) / 8 + 1)])& 0xff] != 0) {
                            blocked = 1;
                        }
                        if(height > 8 && solidTiles[(tileMap[offset + (((ny + vy + 8) / 8 + 1) * 18) + (((nx + width) - vx) / 8 + 1)])& 0xff] != 0) {
                            blocked = 1;
                        }
                        if(height > 16 && solidTiles[(tileMap[offset + (((ny + vy + 16) / 8 + 1) * 18) + (((nx + width) - vx) / 8 + 1)])& 0xff] != 0) {
                            blocked = 1;
                        }
                        if(height > 24 && solidTiles[(tileMap[offset + (((ny + vy + 24) / 8 + 1) * 18) + (((nx + width) - vx) / 8 + 1)])& 0xff] != 0) {
                            blocked = 1;
                        }
                    }
                    if(vx != 0) {
                        if(blocked == 0) {
                            actors[sprite][3] = nx;
                        }
                        else {
                            if(worldIndex == 3 && stageIndex == 7 || worldIndex == 6 && stageIndex == 4) {
                                if(actors[sprite][3] + width > 112) {
                                    actors[sprite][3] = 96;
                                }
                                if(actors[sprite][3] < 8) {
                                    actors[sprite][3] = 8;
                                }
                            }
                            nx = actors[sprite][3];
                            if(spriteDefs[actors[sprite][6]][12] == 0) {
                                changeState(sprite, 19);
                                flags = entityFlags[actors[sprite][6]];
                            }
                            else {
                                nx = actors[sprite][3];
                            }
                        }
                    }
                    blocked = 0;
                    if(vy < 0) {
                        if(solidTiles[(tileMap[offset + (((ny / 8) + 1) * 18) + (((nx + vx) / 8) + 1)])& 0xff] != 0) {
                            blocked = 1;
                        }
                        if(width > 16 && solidTiles[(tileMap[offset + ((((ny - vy) / 8) + 1) * 18) + (((nx + vx + 8) / 8) + 1)])& 0xff] != 0) {
                            blocked = 1;
                        }
                    }
                    if(vy > 0) {
                        if(solidTiles[(tileMap[offset + ((((ny + height) - vy) / 8 + 1) * 18) + (((nx + vx) / 8) + 1)])& 0xff] != 0) {
                            blocked = 1;
                        }
                        if(width > 16 && solidTiles[(tileMap[offset + ((((ny + height) - vy) / 8 + 1) * 18) + (((nx + vx + 8) / 8) + 1)])& 0xff] != 0) {
                            blocked = 1;
                        }
                    }
                    if(vy != 0) {
                        if(blocked == 0) {
                            actors[sprite][4] = ny;
                        }
                        else if(spriteDefs[actors[sprite][6]][12] == 0) {
                            changeState(sprite, 19);
                        }
                        else {
                            ny = actors[sprite][4];
                        }
                    }
                }
                else {
                    actors[sprite][3] = nx;
                    actors[sprite][4] = ny;
                }
                if(spriteDefs[def][12] != 0) {
                    actors[sprite][4] -= jumpTable[anim][frame];
                    int h = ny + height;
                    if(((flags & 16) != 0 || (flags & 32) != 0) && jumpTable[anim][frame] < 0) {
                        if(width == 8) {
                            if(solidTiles[(tileMap[((worldIndex * 2016) + (stageIndex * 252)) + (((h / 8) + 1) * 18) + ((nx / 8) + 1)])& 0xff] != 0) {
                                actors[sprite][4] = (actors[sprite][4] / 8) * 8;
                                frame = jumpTable[spriteDefs[def][12]].length - 1;
                                changeState(sprite, 16);
                            }
                        }
                        else if(width == 16 && h < 88) {
                            int falling = 0;
                            // An unaligned 16-wide body spans three columns and an aligned one
                            // spans two. falling stays 0 if any of them is solid, and that means
                            // landing.
                            if(nx != (nx / 8) * 8) {
                                if(solidTiles[(tileMap[((worldIndex * 2016) + (stageIndex * 252)) + (((h / 8) + 1) * 18) + ((nx / 8) + 1)])& 0xff] == 0 && solidTiles[(tileMap[((worldIndex * 2016) + (stageIndex * 252)) + (((h / 8) + 1) * 18) + (((nx + 8) / 8) + 1)])& 0xff] == 0 && solidTiles[(tileMap[((worldIndex * 2016) + (stageIndex * 252)) + (((h / 8) + 1) * 18) + (((nx + 16) / 8) + 1)])& 0xff] == 0) {
                                    falling = 1;
                                }
                            }
                            else if(solidTiles[(tileMap[((worldIndex * 2016) + (stageIndex * 252)) + (((h / 8) + 1) * 18) + ((nx / 8) + 1)])& 0xff] == 0 && solidTiles[(tileMap[((worldIndex * 2016) + (stageIndex * 252)) + (((h / 8) + 1) * 18) + (((nx + 8) / 8) + 1)])& 0xff] == 0) {
                                falling = 2;
                            }
                            if(falling == 0) {
                                actors[sprite][4] = (actors[sprite][4] / 8) * 8;
                                actors[sprite][9] = jumpTable[spriteDefs[def][12]].length - 1;
                                changeState(sprite, 16);
                                return;
                            }
                        }
                    }
                    // At the last curve frame, state 16 is entered unless applyGravity returns
                    // nonzero.
                    if(frame != jumpTable[spriteDefs[def][12]].length - 1) {
                        actors[sprite][9]++;
                    }
                    else if(applyGravity(sprite) == 0) {
                        changeState(sprite, 16);
                    }
                }
                else {
                    if((flags & 32) != 0) {
                        applyGravity(sprite);
                    }
                    if((flags & 65536) != 0 && solidTiles[(tileMap[((worldIndex * 2016) + (stageIndex * 252)) + ((((ny + height + 7) / 8) + 1) * 18) + ((nx / 8) + 1)])& 0xff] != 0 && solidTiles[(tileMap[((worldIndex * 2016) + (stageIndex * 252)) + ((((ny + height + 7) / 8) + 1) * 18) + (((nx + 8) / 8) + 1)])& 0xff] != 0) {
                        changeState(sprite, 19);
                    }
                }
            }
            else {
                actors[sprite][14]--;
            }
        }
        if(isProjectile(type) == 1 && actors[sprite][11] != 999 && actors[0][5] > 0 && type != 524 && type != 525) {
            for(int i = 1; i < 256; i++) {
                if(actors[i][0] == 1) {
                    int ox = actors[i][3];
                    int oy = actors[i][4];
                    int od = actors[i][6];
                    int ow = spriteDefs[actors[i][6]][3];
                    int oh = spriteDefs[actors[i][6]][4];
                    if(i != sprite && isProjectile(spriteDefs[od][0]) == 0 && entitiesCollide(sprite, i) == 1 && (entityFlags[od] & 268435456) == 0) {
                        if((type == 15 || type == 16) && actors[i][2] != 8 && actors[i][1] != 7) {
                            actors[i][14] = 30;
                            break;
                        }
                        if((entityFlags[od] & 134217728) != 0) {
                            removeEntity(sprite);
                            if(actors[i][6] != 133 && actors[i][6] != 137 && actors[i][6] != 138 && actors[i][6] != 139) {
                                changeEvent(2);
                            }
                            else {
                                changeEvent(5);
                            }
                        }
                        else if(actors[i][2] != 8 && actors[i][1] != 7) {
                            damageEntity(sprite, i);
                        }
                        else {
                            if(actors[i][13] == 0 && screenState != 136 && actors[i][5] > 0) {
                                // damageTable row: worldIndex on stage 7, row 9 for world 6 stage 7,
                                // stageIndex-1 elsewhere in world 6. Other worlds off stage 7 deal no
                                // damage but still start the cooldown. Types 518 and 519 use
                                // column 8.
                                if(stageIndex == 7) {
                                    if(type != 518 && type != 519) {
                                        if(worldIndex == 6) {
                                            actors[i][5] -= damageTable[9][spriteDefs[def][11]];
                                            bossSlot = i;
                                        }
                                        else {
                                            actors[i][5] -= damageTable[worldIndex][spriteDefs[def][11]];
                                        }
                                    }
                                    else {
                                        if(worldIndex == 6) {
                                            actors[i][5] -= damageTable[9][8];
                                            bossSlot = i;
                                        }
                                        else {
                                            actors[i][5] -= damageTable[worldIndex][8];
                                        }
                                    }
                                }
                                else if(worldIndex == 6) {
                                    if(type != 518 && type != 519) {
                                        actors[i][5] -= damageTable[stageIndex - 1][spriteDefs[def][11]];
                                    }
                                    else {
                                        actors[i][5] -= damageTable[stageIndex - 1][8];
                                    }
                                }
                                actors[i][13] = 10;
                                if(isBlockType(def) == 0) {
                                    removeEntity(sprite);
                                }
                                if(actors[i][5] <= 0) {
                                    if(spriteDefs[od][21] != 0) {
                                        changeState(i, 21);
                                    }
                                    actors[i][5] = 0;
                                    previousMode = screenState;
                                    screenState = 140;
                                    initStage = 0;
                                    scores[0] += actors[i][7];
                                    changeEvent(6);
                                    victoryTimer = 0;
                                    activeFlags[1] = 1;
                                }
                                else {
                                    changeEvent(1);
                                }
                            }
                            bossEnergy = actors[i][5];
                        }
                        if(spriteDefs[actors[i][6]][8] == 102 && (type == 22 || type == 23 || type == 24 || type == 25 || type == 26 || type == 27)) {
                            removeEntity(i);
                            spawnActor(actors[i][3], actors[i][4], 259);
                        }
                    }
                }
            }
            // Mode 105 boss: cells are only hittable while wallPhase[2] is outside -30 to 210.
            // Cells 0, 4, 5, 15, 20 and 23 never take hits.
            if(screenState == 105 && bossEnergy > 0 && (wallPhase[2] > 210 || wallPhase[2] < -30)) {
                for(int i = 0; i < 25; i++) {
                    int abx = Math.abs((nx + width) - (blockX[i] + 4));
                    int aby = Math.abs((ny + height) - (blockY[i] + 4));
                    if(abx < 8 && aby < 8 && i != 0 && i != 4 && i != 5 && i != 15 && i != 20 && i != 23 && blinkCounter == 0) {
                        wallPhase[1] -= damageTable[6][spriteDefs[def][11]];
                        bossEnergy = wallPhase[1];
                        blinkCounter = 10;
                        if(bossEnergy <= 0) {
                            bossEnergy = 0;
                            scores[0] += 20000;
                            spawnBossItem(0);
                            activeFlags[1] = 1;
                        }
                        if(isBlockType(def) == 0) {
                            removeEntity(sprite);
                        }
                        if(wallPhase[1] < 0) {
                            wallPhase[1] = 0;
                        }
                        i = 25;
                    }
                }
            }
            if(screenState == 115 && actors[sprite][11] != 999) {
                int abx = Math.abs((nx + (width / 2)) - (bossPos[0] + 8));
                int aby = Math.abs((ny + (height / 2)) - (bossPos[1] + 8));
                if(abx < 16 && aby < 8 && blinkFlag == 0) {
                    bossAnim[1] -= damageTable[7][spriteDefs[def][11]];
                    bossEnergy = bossAnim[1];
                    blinkFlag = 10;
                    if(bossEnergy <= 0) {
                        bossEnergy = 0;
                        scores[0] += 20000;
                        spawnBossItem(1);
                        bossPos[0] = 256;
                        activeFlags[1] = 1;
                    }
                    if(isBlockType(def) == 0) {
                        removeEntity(sprite);
                    }
                }
            }
            if(screenState == 125 && birdState[0] < 7) {
                int abx = Math.abs((nx + width) - (birdPos[0] + 16));
                int aby = Math.abs((ny + height) - (birdPos[1] + 16));
                if(abx < 6 && aby < 16 && birdState[4] == 0) {
                    if(type == 28) {
                        return;
                    }
                    if(type != 518 && type != 519) {
                        turretHealth[birdState[0]] -= damageTable[8][spriteDefs[def][11]];
                    }
                    else {
                        turretHealth[birdState[0]] -= damageTable[8][8];
                    }
                    if(turretHealth[birdState[0]] < 0) {
                        turretHealth[birdState[0]] = 0;
                    }
                    if(turretHealth[birdState[0]] == 0) {
                        spawnBossItem(2);
                        bossEnergy -= 3;
                        if(bossEnergy <= 0) {
                            bossEnergy = 0;
                            scores[0] += 20000;
                            activeFlags[1] = 1;
                        }
                        birdState[0]++;
                        birdPos[0] = 0;
                        birdPos[1] = 16;
                        birdState[3] = 3;
                        birdState[4] = 20;
                    }
                    if(isBlockType(def) == 0) {
                        removeEntity(sprite);
                    }
                    return;
                }
            }
            return;
        }
        if(actors[0][5] != 0 && sprite != 0) {
            // Melee box spans the player x-4 to x+20 and y-4 to y+20. In world 6 stage 7 it is off
            // while finalPhase is 0, 1 or 2.
            if(attackTimer > 0 && (nx >= playerX - 4 && nx <= playerX + 20 || playerX - 4 >= nx && playerX - 4 <= nx + width) && (ny >= playerY - 4 && ny <= playerY + 20 || playerY - 4 >= ny && playerY - 4 <= ny + height) && (worldIndex != 6 || stageIndex != 7 || finalPhase != 0 && finalPhase != 1 && finalPhase != 2) && (entityFlags[actors[sprite][6]] & 268435456) == 0 && (entityFlags[actors[sprite][6]] & 134217728) == 0) {
                if(actors[sprite][2] != 8 && actors[sprite][1] != 7) {
                    damageEntity(999, sprite);
                }
                else {
                    if(actors[sprite][13] == 0) {
                        // Damage column is the selected weapon weaponType. Off stage 7 outside world
                        // 6 nothing is subtracted.
                        if(worldIndex != 6 || stageIndex == 7) {
                            if(stageIndex == 7) {
                                bossSlot = sprite;
                                actors[sprite][5] -= damageTable[worldIndex][weaponType];
                            }
                        }
                        else if(stageIndex != 7) {
                            actors[sprite][5] -= damageTable[stageIndex - 1][weaponType];
                        }
                        actors[sprite][13] = 10;
                        if(actors[sprite][5] <= 0) {
                            if(spriteDefs[actors[sprite][6]][21] != 0) {
                                changeState(sprite, 21);
                            }
                            actors[sprite][5] = 0;
                            previousMode = screenState;
                            screenState = 140;
                            initStage = 0;
                            scores[0] += actors[sprite][7];
                            victoryTimer = 0;
                            changeEvent(6);
                            activeFlags[1] = 1;
                        }
                        else {
                            changeEvent(2);
                        }
                        bossEnergy = actors[sprite][5];
                    }
                    bossEnergy = actors[sprite][5];
                }
                attackTimer = 0;
            }
            // Contact is disabled once the stage 7 boss is dead.
            if(invincible == 1 || stageIndex == 7 && bossEnergy == 0) {
                return;
            }
            if(entitiesCollide(0, sprite) == 1) {
                if(spriteDefs[actors[sprite][6]][11] >= 0) {
                    if(worldIndex == 6 && bossEnergy == 0) {
                        return;
                    }
                    if(actors[sprite][14] != 0) {
                        return;
                    }
                    // Contact with a 999 actor while finalPhase is 1 costs a fixed 3 and always
                    // raises event 4.
                    if(hurtTimer == 0 && actors[sprite][11] == 999 && finalPhase == 1) {
                        actors[0][5] -= 3;
                        hurtTimer = 20;
                        // This writes def row 0, the shared player def, not one actor. Facing
                        // 1 uses 20 instead of 21.
                        spriteDefs[0][8] = 21;
                        if(facing == 1) {
                            spriteDefs[0][8] = 20;
                        }
                        jumpState = 2;
                        climbing = 0;
                        applyWeaponFrame();
                        changeEvent(4);
                    }
                    else if(hurtTimer == 0 && spriteDefs[actors[sprite][6]][11] > 0) {
                        actors[0][5] -= spriteDefs[actors[sprite][6]][11];
                        hurtTimer = 20;
                        spriteDefs[0][8] = 21;
                        if(facing == 1) {
                            spriteDefs[0][8] = 20;
                        }
                        jumpState = 2;
                        climbing = 0;
                        applyWeaponFrame();
                        if(actors[0][5] > 0) {
                            changeEvent(4);
                        }
                    }
                }
                else if(spriteDefs[actors[sprite][6]][11] > -100) {
                    actors[0][5] -= spriteDefs[actors[sprite][6]][11];
                    if(actors[0][5] > 20) {
                        actors[0][5] = 20;
                    }
                    removeEntity(sprite);
                    changeEvent(3);
                }
                else {
                    if(spriteDefs[actors[sprite][6]][11] == -200) {
                        if((clearedMask & 64) != 0) {
                            clearedMask ^= 64;
                        }
                        removeEntity(sprite);
                    }
                    else {
                        if(weaponType != 0) {
                            ammo[weaponType - 1] -= spriteDefs[actors[sprite][6]][11] + 100;
                            if(ammo[weaponType - 1] > 20) {
                                ammo[weaponType - 1] = 20;
                            }
                        }
                        removeEntity(sprite);
                    }
                    changeEvent(3);
                }
                if(actors[0][5] <= 0) {
                    actors[0][5] = 0;
                    changeEvent(6);
                    deathHandled = 0;
                }
            }
        }
    }

    /**
     * Checks whether the player lands on the floor, a ladder top or a moving platform.
     * Returns 0 when still falling, 1 when landed and 2 when landed on a ladder top.
     */
    public static final int groundCheck(int mode) {
        int landed = 0;
        int x = actors[0][3];
        int y = actors[0][4];
        short jumpType = spriteDefs[actors[0][6]][12];
        int ladderLanding = 0;
        // Each room is 18 tiles wide and 14 tall (18 * 14 = 252 bytes), and rooms are stored 8 to
        // a row (8 * 252 = 2016). For worldIndex 1 and stageIndex 2 the room starts at byte 2520. Tile
        // lookups below add 1 to both row and column.
        int roomBase = worldIndex * 2016 + stageIndex * 252;
        if (y + jumpTable[jumpType][jumpStep] > 88) {
            return 0;
        }
        int openBelow = 0;
        int singleColumn = 0;
        if ((x + 4) % 8 != 0) {
            // The byte is masked with 0xff so tile values 128 to 255 index as positive. solidTiles
            // holds 144 entries, so map tile values must stay below 144.
            if (solidTiles[tileMap[roomBase + ((y + 16 + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 4) / 8 + 1] & 0xff] == 0
                    && solidTiles[tileMap[roomBase + ((y + 16 + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 12) / 8 + 1] & 0xff] == 0 && y < 88) {
                openBelow = 1;
                singleColumn = 0;
            }
        } else if (solidTiles[tileMap[roomBase + ((y + 16 + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 4) / 8 + 1] & 0xff] == 0 && y < 88) {
            openBelow = 1;
            singleColumn = 1;
        }
        if (climbing == 0) {
            if (openBelow == 1) {
                int passable = 0;
                if (singleColumn == 0) {
                    if (tileKind(roomBase + ((y + 16 + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 4) / 8 + 1) == 1
                            && tileKind(roomBase + ((y + 16 + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 12) / 8 + 1) == 1) {
                        passable = 1;
                    }
                } else if (tileKind(roomBase + ((y + 16 + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 4) / 8 + 1) == 1) {
                    passable = 1;
                }
                // Kind 1 under every tested column lets the player keep falling (jumpState 2)
                // instead of landing.
                if (passable == 1) {
                    landed = 0;
                    jumpState = 2;
                } else {
                    int onLadder = 0;
                    if (singleColumn == 0) {
                        if (tileKind(roomBase + ((y + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 4) / 8 + 1) == 1
                                && tileKind(roomBase + ((y + 8 + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 4) / 8 + 1) == 1
                                && tileKind(roomBase + ((y + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 12) / 8 + 1) == 1
                                && tileKind(roomBase + ((y + 8 + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 12) / 8 + 1) == 1) {
                            onLadder = 1;
                        }
                    } else if (tileKind(roomBase + ((y + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 4) / 8 + 1) == 1
                            && tileKind(roomBase + ((y + 8 + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 4) / 8 + 1) == 1) {
                        onLadder = 1;
                    }
                    if (onLadder == 1) {
                        landed = 1;
                        ladderLanding = 1;
                    }
                }
                // Platforms the player can stand on
                for (int e = 1; e < 256; e++) {
                    if (actors[e][0] == 1 && (entityFlags[actors[e][6]] & 0x200000) != 0
                            && Math.abs(actors[0][3] + 8 - (actors[e][3] + spriteDefs[actors[e][6]][3] / 2)) < 12
                            && actors[0][4] + 12 < actors[e][4] && actors[0][4] + 16 + jumpTable[0][jumpStep] > actors[e][4]) {
                        jumpState = 0;
                        actors[0][4] = actors[e][4] - 16;
                        if (mode == 0) {
                            actors[0][3] += spriteDefs[actors[e][6]][1];
                        }
                        return 1;
                    }
                }
            } else {
                landed = 1;
            }
            if (landed == 0) {
                return 0;
            }
            actors[0][4] = (actors[0][4] + jumpTable[0][jumpStep]) / 8 * 8;
            // jumpState is cleared only when the snapped height is under 80; otherwise it keeps its
            // value.
            if (actors[0][4] < 80) {
                jumpState = 0;
            }
            jumpStep = 0;
            if (ladderLanding == 1) {
                return 2;
            }
            return 1;
        }
        jumpState = 0;
        jumpStep = 0;
        return 1;
    }

    /** Shifts the player's base frame to the frame set of the current weapon. */
    public static void applyWeaponFrame() {
        short frame = spriteDefs[actors[0][6]][8];
        if (frame < 27) {
            if (weaponType == 1) {
                frame += 27;
            }
            if (weaponType == 2) {
                frame += 54;
            }
            if (weaponType == 3) {
                frame += 90;
            }
            if (weaponType == 4) {
                frame += 117;
            }
            if (weaponType == 5) {
                frame += 143;
            }
            if (weaponType == 6) {
                frame += 170;
            }
        }
        spriteDefs[actors[0][6]][8] = frame;
    }

    /**
     * Picks the player's sprite frame for this tick from the climbing, airborne, facing, shooting
     * and weapon state. Nothing changes while stunTimer or hurtTimer is above 15.
     */
    public static void updatePlayerAnim() {
        if (stunTimer <= 15 && hurtTimer <= 15) {
            int player = actors[0][6];
            if (climbing == 1) {
                if (animCounter % 3 == 0) {
                    spriteDefs[player][8] = 23;
                    if (animCounter % 6 == 0) {
                        spriteDefs[player][8] = 18;
                    }
                }
                if (shooting != 0) {
                    spriteDefs[player][8] = 19;
                    if (facing == 0) {
                        spriteDefs[player][8] = 22;
                    }
                }
                applyWeaponFrame();
                return;
            }
            if (jumpState == 0) {
                switch (animCounter) {
                    case 0:
                        spriteDefs[player][8] = 0;
                        if (facing == 0) {
                            spriteDefs[player][8] = 15;
                        }
                        if (shooting != 0) {
                            spriteDefs[player][8] = 4;
                            if (facing == 0) {
                                spriteDefs[player][8] = 11;
                            }
                        }
                        applyWeaponFrame();
                        if (grabbing == 1) {
                            spriteDefs[player][8] = 80;
                            if (facing == 0) {
                                spriteDefs[player][8] = 83;
                            }
                        }
                        break;
                    case 2:
                        spriteDefs[player][8] = 2;
                        if (facing == 0) {
                            spriteDefs[player][8] = 13;
                        }
                        if (shooting != 0) {
                            spriteDefs[player][8] = 9;
                            if (facing == 1) {
                                spriteDefs[player][8] = 6;
                            }
                        }
                        applyWeaponFrame();
                        if (grabbing == 1) {
                            spriteDefs[player][8] = 85;
                            if (facing == 0) {
                                spriteDefs[player][8] = 88;
                            }
                        }
                        break;
                    case 5:
                        spriteDefs[player][8] = 1;
                        if (facing == 0) {
                            spriteDefs[player][8] = 14;
                        }
                        if (shooting != 0) {
                            spriteDefs[player][8] = 10;
                            if (facing == 1) {
                                spriteDefs[player][8] = 5;
                            }
                        }
                        applyWeaponFrame();
                        if (grabbing == 1) {
                            spriteDefs[player][8] = 84;
                            if (facing == 0) {
                                spriteDefs[player][8] = 89;
                            }
                        }
                        break;
                    case 8:
                        spriteDefs[player][8] = 3;
                        if (facing == 0) {
                            spriteDefs[player][8] = 12;
                        }
                        if (shooting != 0) {
                            spriteDefs[player][8] = 8;
                            if (facing == 1) {
                                spriteDefs[player][8] = 7;
                            }
                        }
                        applyWeaponFrame();
                        if (grabbing == 1) {
                            spriteDefs[player][8] = 86;
                            if (facing == 0) {
                                spriteDefs[player][8] = 87;
                            }
                        }
                        break;
                    case 11:
                        spriteDefs[player][8] = 1;
                        if (facing == 0) {
                            spriteDefs[player][8] = 14;
                        }
                        if (shooting != 0) {
                            spriteDefs[player][8] = 10;
                            if (facing == 1) {
                                spriteDefs[player][8] = 5;
                            }
                        }
                        applyWeaponFrame();
                        if (grabbing == 1) {
                            spriteDefs[player][8] = 84;
                            if (facing == 0) {
                                spriteDefs[player][8] = 89;
                            }
                        }
                        animCounter = 4;
                        break;
                    default:
                        break;
                }
            } else {
                spriteDefs[player][8] = 16;
                if (facing == 0) {
                    spriteDefs[player][8] = 25;
                }
                if (shooting != 0) {
                    spriteDefs[player][8] = 24;
                    if (facing == 1) {
                        spriteDefs[player][8] = 17;
                    }
                }
                applyWeaponFrame();
                animCounter = 0;
            }
            if (walkDirection != 0) {
                animCounter++;
            }
            return;
        }
    }

    /** Draws a 32x32 framed box with a blue centre. */
    public final void drawMenuButton(int x, int y, int style) {
        if (style == 1) {
            drawTileScaled(screenGraphics, 6, 8, 8, x, y, 59);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 8, y, 63);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 16, y, 63);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 24, y, 60);
            drawTileScaled(screenGraphics, 6, 8, 8, x, y + 8, 66);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 24, y + 8, 64);
            drawTileScaled(screenGraphics, 6, 8, 8, x, y + 16, 66);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 24, y + 16, 64);
            drawTileScaled(screenGraphics, 6, 8, 8, x, y + 24, 62);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 8, y + 24, 65);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 16, y + 24, 65);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 24, y + 24, 61);
        } else {
            drawTileScaled(screenGraphics, 6, 8, 8, x, y, 42);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 8, y, 46);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 16, y, 46);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 24, y, 43);
            drawTileScaled(screenGraphics, 6, 8, 8, x, y + 8, 58);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 24, y + 8, 47);
            drawTileScaled(screenGraphics, 6, 8, 8, x, y + 16, 58);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 24, y + 16, 47);
            drawTileScaled(screenGraphics, 6, 8, 8, x, y + 24, 45);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 8, y + 24, 57);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 16, y + 24, 57);
            drawTileScaled(screenGraphics, 6, 8, 8, x + 24, y + 24, 44);
        }
        // Draws black lines one pixel outside the bottom and right edges. Logical coordinates are
        // scaled by scaleNumerator / scaleDenominator, multiplying first to keep precision. For example, with 3
        // / 2, x + 1 = 11 maps to 16.
        screenGraphics.setColor(0);
        screenGraphics.drawLine((x + 1) * scaleNumerator / scaleDenominator + offsetX, (y + 32) * scaleNumerator / scaleDenominator + offsetY, (x + 31) * scaleNumerator / scaleDenominator + offsetX, (y + 32) * scaleNumerator / scaleDenominator + offsetY);
        screenGraphics.drawLine((x + 32) * scaleNumerator / scaleDenominator + offsetX, (y + 1) * scaleNumerator / scaleDenominator + offsetY, (x + 32) * scaleNumerator / scaleDenominator + offsetX, (y + 31) * scaleNumerator / scaleDenominator + offsetY);
        screenGraphics.setColor(0, 0, 255);
        screenGraphics.fillRect((x + 4) * scaleNumerator / scaleDenominator + offsetX, (y + 4) * scaleNumerator / scaleDenominator + offsetY, 24 * scaleNumerator / scaleDenominator, 24 * scaleNumerator / scaleDenominator);
    }

    public final void runTitleMenu() {
        int keys = consumeKeyState();
        // Setup runs once on entry. initStage is cleared when a choice completes, so the next
        // entry sets up again.
        if (initStage == 0) {
            initStage = 1;
            lives = 2;
            setSoftKeys(texts[56], null);
            actionDelay = 0;
        }
        // A confirmed choice sets animFrame to 16. It counts down once per frame, and the action
        // runs when it reaches 1, after seven white frames (15, 13, down to 3).
        if (animFrame > 1) {
            // Flashing transition after a menu choice
            animFrame--;
            if (animFrame == 1) {
                initStage = 0;
                // Items 1 and 10 start a fresh game from stage 127 and reset scores[0]. Item 11
                // continues from savedFlags[0] and keeps the score.
                if (menuItem == 10 || menuItem == 1) {
                    screenState = 50;
                    inputCooldown = 3;
                    actionDelay = 0;
                    clearedMask = 127;
                    scores[0] = 0;
                    releaseTitleImages();
                }
                if (menuItem == 11) {
                    screenState = 50;
                    inputCooldown = 3;
                    actionDelay = 0;
                    clearedMask = savedFlags[0];
                    releaseTitleImages();
                }
                if (menuItem == 2) {
                    screenState = 170;
                }
                if (menuItem == 5) {
                    exitGame();
                }
                animFrame = 0;
                // endEvent runs for every completed choice, after any releaseTitleImages call.
                endEvent();
                return;
            }
        } else if (actionDelay == 0) {
            if ((keys & KEY_FIRE) != 0 || (keys & 1 << keyShoot) != 0 || (keys & 1 << keyAltShoot) != 0 || (keys & KEY_SOFT_LEFT) != 0) {
                actionDelay = 1;
                if (menuItem == 0) {
                    setSoftKey(1, null);
                    menuItem = 10;
                } else if (menuItem != 1 && menuItem != 2 && menuItem != 5 && menuItem != 10 && menuItem != 11) {
                    if (menuItem == 12) {
                        menuItem = 0;
                    }
                } else {
                    setSoftKey(1, null);
                    playSound(9, false);
                    animFrame = 16;
                    if (menuItem == 10) {
                        clearedMask = 127;
                    }
                }
            }
            // Left cycles 10, 12, 11, 10 in the sub-list and wraps from 0 to 5 in the main list.
            if ((keys & 1 << keyLeft) != 0 || (keys & 1 << keyAltLeft) != 0) {
                actionDelay = 1;
                if (menuItem == 10) {
                    menuItem = 12;
                } else if (menuItem == 11) {
                    menuItem = 10;
                } else if (menuItem != 0) {
                    menuItem--;
                } else {
                    menuItem = 5;
                }
            }
            if ((keys & 1 << keyRight) != 0 || (keys & 1 << keyAltRight) != 0) {
                actionDelay = 1;
                if (menuItem == 10) {
                    menuItem = 11;
                } else if (menuItem == 11) {
                    menuItem = 12;
                } else if (menuItem == 12) {
                    menuItem = 10;
                } else {
                    // Right past 5 wraps to 0.
                    menuItem++;
                    if (menuItem == 6) {
                        menuItem = 0;
                    }
                }
            }
            if ((keys & 1 << keyUp) != 0 || (keys & 1 << keyAltUp) != 0) {
                actionDelay = 1;
                if (menuItem == 3) {
                    audioState++;
                    if (audioState == 3) {
                        audioState = 0;
                    }
                    writeRecord(4, audioState);
                }
                if (menuItem == 4) {
                    langIndex++;
                    if (langIndex >= languageCount) {
                        langIndex = 0;
                    }
                    loadLanguage(langIndex);
                }
            }
            if ((keys & 1 << keyDown) != 0 || (keys & 1 << keyAltDown) != 0 || (keys & KEY_FIRE) != 0 || (keys & KEY_SOFT_LEFT) != 0
                    || (keys & 1 << keyShoot) != 0 || (keys & 1 << keyAltShoot) != 0) {
                actionDelay = 1;
                if (menuItem == 3) {
                    if (audioState != 0) {
                        audioState--;
                    } else {
                        audioState = 2;
                    }
                    writeRecord(4, audioState);
                }
                if (menuItem == 4) {
                    langIndex--;
                    if (langIndex < 0) {
                        langIndex = languageCount - 1;
                    }
                    loadLanguage(langIndex);
                }
            }
        }
        if (animFrame % 2 == 1) {
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
        } else {
            int lineHeight = font.getHeight() + 5;
            int menuY = getHeight() - 3 * lineHeight - (getHeight() - 120) / 6;
            screenGraphics.setColor(0, 0, 168);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
            drawTitleLogo(screenGraphics);
            screenGraphics.setColor(255, 0, 0);
            screenGraphics.fillRect(0, menuY + lineHeight, getWidth(), lineHeight);
            screenGraphics.setColor(255, 255, 255);
            drawCenteredText(screenGraphics, menuY, texts[1] + " : " + scores[1]);
            if (menuItem == 0) {
                drawCenteredText(screenGraphics, menuY + lineHeight + 3, texts[2]);
            }
            if (menuItem == 1) {
                drawCenteredText(screenGraphics, menuY + lineHeight + 3, texts[3]);
            }
            if (menuItem == 2) {
                drawCenteredText(screenGraphics, menuY + lineHeight + 3, texts[4]);
            }
            if (menuItem == 3) {
                if (audioState == AUDIO_STATE_ON) {
                    drawCenteredText(screenGraphics, menuY + lineHeight + 3, texts[5]);
                }
                if (audioState == AUDIO_STATE_PRE) {
                    drawCenteredText(screenGraphics, menuY + lineHeight + 3, texts[6]);
                }
                if (audioState == AUDIO_STATE_OFF) {
                    drawCenteredText(screenGraphics, menuY + lineHeight + 3, texts[7]);
                }
            }
            if (menuItem == 4) {
                drawCenteredText(screenGraphics, menuY + lineHeight + 3, languageCodes[langIndex].toUpperCase());
            }
            if (menuItem == 5) {
                drawCenteredText(screenGraphics, menuY + lineHeight + 3, texts[8]);
            }
            if (menuItem == 10) {
                drawCenteredText(screenGraphics, menuY + lineHeight + 3, texts[9]);
            }
            if (menuItem == 11) {
                drawCenteredText(screenGraphics, menuY + lineHeight + 3, texts[10].toUpperCase());
            }
            if (menuItem == 12) {
                drawCenteredText(screenGraphics, menuY + lineHeight + 3, texts[11].toUpperCase());
            }
            drawCenteredText(screenGraphics, getHeight() - lineHeight, "(C) NORTHWIND 2004");
            int margin = 2;
            // Arrows on both sides of the menu bar
            drawTileScaled(screenGraphics, 5, 16, 16, margin, (menuY + lineHeight - 1) * scaleDenominator / scaleNumerator, 104);
            drawTileScaled(screenGraphics, 5, 16, 16, (getWidth() - margin) * scaleDenominator / scaleNumerator - 16, (menuY + lineHeight - 1) * scaleDenominator / scaleNumerator, 119);
        }
        repaintNow();
        pause(40L);
    }

    public void drawTitleLogo(Graphics g) {
        int top = 1 + (getHeight() - 128) / 4;
        drawImageCentered(g, uiImages, 1, top + 10);
        int stripeY = top + (getHeight() - 128) / 12;
        g.setColor(0, 232, 216);
        g.fillRect(0, stripeY + 48, getWidth(), 5);
        g.setColor(0, 112, 236);
        g.fillRect(0, stripeY + 53, getWidth(), 5);
        drawImageCentered(g, uiImages, 2, stripeY + 36);
    }

  public final void updateStageSelect()
  {
    if (initStage == 0)
    {
      changeEvent(19);
      initStage = 1;
      menuCursor = 0;
      finalPhase = 0;
      setSoftKeys(texts[56], texts[11]);

      if ((clearedMask == 0) || (clearedMask == 64))
        menuCursor = 6;
    }
    int keyState = consumeKeyState();

    if ((actionDelay == 0) && (((keyState & KEY_FIRE) != 0) || ((keyState & 0x1 << keyJump) != 0) || ((keyState & 0x1 << keyAltJump) != 0) || ((keyState & 0x1 << keyShoot) != 0) || ((keyState & 0x1 << keyAltShoot) != 0) || ((keyState & 0x1 << keyWeaponMenu) != 0) || ((keyState & 0x1 << keyAltWeaponMenu) != 0) || ((keyState & KEY_SOFT_LEFT) != 0)))
    {
      endEvent();
      worldIndex = menuCursor;
      stageIndex = 0;
      screenState = 60;

      resetStageState();
      resetLevelState();
    }

    if ((((keyState & 1 << keyRight)) != 0 || ((keyState & 1 << keyAltRight)) != 0) && (inputCooldown == 0))
    {
      inputCooldown = 3;

      changeEvent(7);
      menuCursor += 1;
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
      animFrame = 0;
    }

    if ((((((keyState & 1 << keyLeft)) != 0 || ((keyState & 1 << keyAltLeft)) != 0)) && (inputCooldown == 0)))
    {
      inputCooldown = 3;

      changeEvent(7);
      menuCursor -= 1;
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

    if (((keyState & KEY_SOFT_RIGHT) != 0) && (inputCooldown == 0))
    {
      inputCooldown = 3;
      actionDelay = 1;
      animFrame = 0;
      screenState = 0;
      activeFlags[0] = 0;
      menuItem = 0;
      initStage = 0;

      endEvent();
      setSoftKey(0, null);
      reloadTitleImages();
      return;
    }
    int left = clipX;
    int top = clipY;

    offsetX = clipX; offsetY = clipY;

    screenGraphics.setColor(0, 198, 255);
    screenGraphics.fillRect(0, 0, getWidth(), getHeight());

    screenGraphics.setColor(0, 0, 0); 

    screenGraphics.fillRect(left + 4 * scaleNumerator / scaleDenominator, 
      top + 116 * scaleNumerator / scaleDenominator, 
      120 * scaleNumerator / scaleDenominator, 
      8 * scaleNumerator / scaleDenominator);

    drawMenuButton(28, 0, 0);
    drawMenuButton(68, 0, 0);
    drawMenuButton(88, 38, 0);
    drawMenuButton(68, 76, 0);
    drawMenuButton(28, 76, 0);
    drawMenuButton(8, 38, 0);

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
      if (languageCodes[langIndex].equals("fr"))
      {
        drawImageAt(screenGraphics, frenchImages, 0, (left + 52 - 3) * scaleNumerator / scaleDenominator, (top + 42) * scaleNumerator / scaleDenominator);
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
    for (i = 0; i < 14; i++) {
      drawTileScaled(screenGraphics, 6, 8, 8, 8 + i * 8, 112, 46);
      drawTileScaled(screenGraphics, 6, 8, 8, 8 + i * 8, 120, 57);
    }

    drawBitmapText(screenGraphics, 64 - bossNames[menuCursor].length() * 4, 
      116, bossNames[menuCursor]);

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

      visibleLines = 5 * scaleNumerator / scaleDenominator;
      scrollOffset = 0;
      initStage = 1;
    }

    if (actionDelay == 0)
    {
      int keyState = consumeKeyState();

      if ((keyState & KEY_UP) != 0)
      {
        if (scrollOffset > 0) {
          scrollOffset -= 1;
        }
      }
      else if ((keyState & KEY_DOWN) != 0)
      {
        if (scrollOffset < instructionLines.length - visibleLines) {
          scrollOffset += 1;
        }
      }
      else if ((keyState & (KEY_SOFT_RIGHT | KEY_FIRE | KEY_NUM5)) != 0)
      {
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
        screenGraphics.drawString(instructionLines[(scrollOffset + i)], canvasWidth / 2, 
          textY + 4 + i * lineHeight - (getHeight() > 16 ? 2 : 0), 
          1 | 0x10);
      }
    }

    screenGraphics.setColor(0, 255, 173);

    // down arrow when there are lines below the visible ones
    if (scrollOffset < instructionLines.length - visibleLines)
    {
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
        if ((c == '\\') && (text.charAt(currentIndex + 1) == 'n'))
        {
          c = ' ';
          currentIndex += 2;
          break;
        }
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
        if ((c != ' ') && (text.charAt(currentIndex - 1) != ' '))
        {
          if (space > 0)
          {
            lineStr = lineStr.substring(0, space + 1);

            currentIndex -= currentLine.length() - space - 1;
          }
        }
      }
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
   * Up and down set statusChoice to 0 or 1, and a confirm key acts on that choice. A lives value of -1
   * takes the reset path instead.
   */
  public final void updateStatusScreen()
  {
    if (initStage == 0)
    {
      saveHighScore();

      setSoftKeys(texts[56], null);

      initStage = 1;
    }

    int keyState = consumeKeyState();

    if (((keyState & 1 << keyUp) != 0) || ((keyState & 1 << keyAltUp) != 0))
    {
      statusChoice = 0;
      actionDelay = 1;
    }

    if (((keyState & 1 << keyDown) != 0) || ((keyState & 1 << keyAltDown) != 0))
    {
      statusChoice = 1;
      actionDelay = 1;
    }

    if (((keyState & KEY_FIRE) != 0) || ((keyState & 0x1 << keyShoot) != 0) || ((keyState & 0x1 << keyAltShoot) != 0) || ((keyState & 0x1 << keyJump) != 0) || ((keyState & 0x1 << keyAltJump) != 0) || ((keyState & 0x1 << keyWeaponMenu) != 0) || ((keyState & 0x1 << keyAltWeaponMenu) != 0) || ((keyState & KEY_SOFT_LEFT) != 0))
    {
      actionDelay = 1;
      System.gc();
      if (lives == -1)
      {
        initStage = 0;
        screenState = 0;
        animFrame = 0;
        lives = 2;

        saveProgress(0);
        scores[0] = 0;
        menuItem = 0;
        return;
      }
      for (int i = 0; i < tileMap.length; i++)
      {
        tileMap[i] = backupData[i];
      }
      // statusChoice 0 goes to screen 70 with the stage prepared again; statusChoice 1 goes to screen 50 at
      // stage 0.
      if (statusChoice == 0)
      {
        screenState = 70;
        resetLevelState();
        resetStageState();
        refillAmmo();
      } else {
        inputCooldown = 3;
        actionDelay = 0;
        screenState = 50;
        stageIndex = 0;
      }
      reloadTitleImages();
      initStage = 0;
      walkDirection = 0;

      buildBackground(stageIndex);
    }

    offsetX = clipX; 
    offsetY = clipY;

    int indent = 0;

    screenGraphics.setColor(0, 65, 198);
    screenGraphics.fillRect(0, 0, getWidth(), getHeight());

    int spacingY = 20;

    drawFrame(screenGraphics, 8);

    if (lives >= 0)
    {
      screenGraphics.setColor(255, 255, 255);
      drawCenteredText(screenGraphics, clipY + 15, texts[52]);

      drawLabel(screenGraphics, (clipX + 34 + indent) * scaleNumerator / scaleDenominator, 
        clipY + (57 + spacingY) * scaleNumerator / scaleDenominator, texts[10].toUpperCase());

      drawLabel(screenGraphics, (clipX + 34 + indent) * scaleNumerator / scaleDenominator, 
        clipY + (57 + 2 * spacingY) * scaleNumerator / scaleDenominator, texts[54]);

      // The marker sits beside the chosen label, 20 units lower for statusChoice 1.
      drawTileScaled(screenGraphics, 5, 16, 16, 18 + indent, 55 + spacingY * (1 + statusChoice), 119);

      if (menuItem == 1)
      {
        drawTileScaled(screenGraphics, 5, 16, 16, 48, 32, 44);

        drawLabel(screenGraphics, clipX + 80 * scaleNumerator / scaleDenominator, 
          clipY + 34 * scaleNumerator / scaleDenominator, "x " + lives);

        drawCenteredText(screenGraphics, clipY + 54 * scaleNumerator / scaleDenominator, 
          texts[36] + " : " + scores[0]);
      } else {
        drawImageCentered(screenGraphics, uiImages, 2, clipY + (23 + spacingY / 2) * 
          scaleNumerator / scaleDenominator);
      }
    } else {
      drawImageCentered(screenGraphics, uiImages, 2, clipY + 22 * 
        scaleNumerator / scaleDenominator);

      drawLabel(screenGraphics, (clipX + 37 + indent) * scaleNumerator / scaleDenominator, 
        clipY + (55 + spacingY) * scaleNumerator / scaleDenominator, texts[57]);

      drawCenteredText(screenGraphics, clipY + (55 + 2 * spacingY + indent) * 
        scaleNumerator / scaleDenominator, 
        texts[36] + " : " + scores[0]);
    }

    offsetX = (offsetY = 0);

    repaintNow();
  }

  public void releaseBackgrounds()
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

  public final void updateStageIntro()
  {
    if (animFrame == 1)
    {
      changeEvent(20);
      initStage = 0;
      setSoftKeys(null, null);
      activeFlags[0] = 2;
    }
    // odd frames up to 12 flash the screen white
    if (((animFrame & 1) != 0) && (animFrame <= 12))
    {
      screenGraphics.setColor(255, 255, 255);
      screenGraphics.fillRect(0, 0, getWidth(), getHeight());
    }
    else
    {
      int top = (offsetY = clipY);
      int leftMargin = Math.max(0, (getWidth() - 128) / 2);
      screenGraphics.setColor(0, 198, 255);
      screenGraphics.fillRect(0, 0, getWidth(), getHeight());

      screenGraphics.setColor(0, 66, 255);
      screenGraphics.fillRect(0, top + 48 * scaleNumerator / scaleDenominator, getWidth(), 32 * scaleNumerator / scaleDenominator);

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

      drawBitmapText(screenGraphics, 48, 60, bossNames[worldIndex]);

      if (menuItem == 1)
      {
        drawLabel(screenGraphics, leftMargin + 20, top / 2 + 20, texts[3]);

        drawTileScaled(screenGraphics, 5, 16, 16, 48, 86, 44);

        drawLabel(screenGraphics, leftMargin + 68, top + 88 * scaleNumerator / scaleDenominator, "x " + lives);

        drawCenteredText(screenGraphics, top + 118 * scaleNumerator / scaleDenominator, 
          texts[36] + " : " + scores[0]);
      }

      if ((menuItem == 10) || (menuItem == 11))
      {
        drawLabel(screenGraphics, leftMargin + 20, top / 2 + 20, texts[2]);
      }

      offsetY = 0;
      if ((initStage == 0) && (animFrame > 12))
      {
        for (int i = 0; i < tileMap.length; i++)
        {
          tileMap[i] = backupData[i];
        }
        releaseBackgrounds();
        buildBackground(stageIndex);
        initStage = 1;
      }
    }
    repaintNow();
    pause(40L);

    if (animFrame < 48)
    {
      animFrame += 1;
    }
    else
    {
      initStage = 0;
      animFrame = 0;
      screenState = 70;

      refillAmmo();

      activeFlags[0] = 0;
      endEvent();
    }
  }

	// Weapon selection screen: handles the cursor keys and draws the ammo bars.
	public final void updateWeaponMenu()
	{
		int keys = consumeKeyState();
		if (actionDelay == 0 && ((keys & 1 << keyWeaponMenu) != 0 || (keys & 1 << keyAltWeaponMenu) != 0 || (keys & KEY_SOFT_RIGHT) != 0))
		{
			actionDelay = 1;
			screenState = previousMode;
			if (weaponCursor != 5)
			{
				attackTimer = 0;
			}
			animFrame = 0;
			setSoftKeys(null, texts[58]);
			if (currentTrack >= 11 && currentTrack != 21)
			{
				playSound(currentTrack, true);
			}
			return;
		}
		if (actionDelay == 0 && ((keys & KEY_FIRE) != 0 || (keys & 1 << keyShoot) != 0 || (keys & 1 << keyAltShoot) != 0 || (keys & KEY_SOFT_LEFT) != 0))
		{
			// Only the back keys mark the exit with fireHeld. The 0x100000 key applies the choice
			// without it.
			if ((keys & 1 << keyShoot) != 0 || (keys & 1 << keyAltShoot) != 0 || (keys & KEY_SOFT_LEFT) != 0)
			{
				fireHeld = 1;
			}
			actionDelay = 1;
			screenState = previousMode;
			loadSpriteGroup(weaponCursor);
			weaponType = weaponCursor;
			if (weaponCursor != 5)
			{
				attackTimer = 0;
			}
			animFrame = 0;
			weaponCursor = 0;
			setSoftKeys(null, texts[58]);
			if (currentTrack >= 11 && currentTrack != 21)
			{
				playSound(currentTrack, true);
			}
			return;
		}
		if (((keys & 1 << keyDown) != 0 || (keys & 1 << keyAltDown) != 0) && inputCooldown == 0)
		{
			inputCooldown = 3;
			changeEvent(7);
			weaponCursor += 2;
			if (weaponCursor == 8)
			{
				weaponCursor = 0;
			}
			if (weaponCursor == 9)
			{
				weaponCursor = 1;
			}
			// skip weapons whose bit is set in the cleared mask
			while ((clearedMask & 1 << weaponCursor - 1) == 1 << weaponCursor - 1)
			{
				if (++weaponCursor == 8)
				{
					weaponCursor = 0;
				}
			}
			animFrame = 0;
		}
		if (((keys & 1 << keyUp) != 0 || (keys & 1 << keyAltUp) != 0) && inputCooldown == 0)
		{
			inputCooldown = 3;
			changeEvent(7);
			weaponCursor -= 2;
			if (weaponCursor == -2)
			{
				weaponCursor = 6;
			}
			if (weaponCursor == -1)
			{
				weaponCursor = 7;
			}
			while ((clearedMask & 1 << weaponCursor - 1) == 1 << weaponCursor - 1)
			{
				if (--weaponCursor == -1)
				{
					weaponCursor = 7;
				}
			}
			animFrame = 0;
		}
		if (((keys & 1 << keyLeft) != 0 || (keys & 1 << keyAltLeft) != 0) && inputCooldown == 0)
		{
			inputCooldown = 3;
			changeEvent(7);
			if (--weaponCursor == -1)
			{
				weaponCursor = 7;
			}
			while ((clearedMask & 1 << weaponCursor - 1) == 1 << weaponCursor - 1)
			{
				if (--weaponCursor == -1)
				{
					weaponCursor = 7;
				}
			}
			animFrame = 0;
		}
		if (((keys & 1 << keyRight) != 0 || (keys & 1 << keyAltRight) != 0) && inputCooldown == 0)
		{
			inputCooldown = 3;
			changeEvent(7);
			if (++weaponCursor == 8)
			{
				weaponCursor = 0;
			}
			while ((clearedMask & 1 << weaponCursor - 1) == 1 << weaponCursor - 1)
			{
				if (++weaponCursor == 8)
				{
					weaponCursor = 0;
				}
			}
			animFrame = 0;
		}
		// drawFrame's fill is offset by offsetX/offsetY, so they follow the camera here and are
		// cleared before returning.
		offsetX = cameraX;
		offsetY = cameraY;
		int baseX = cameraX;
		int baseY = cameraY;
		drawFrame(screenGraphics, 8);
		screenGraphics.setColor(0, 0, 0);
		screenGraphics.drawLine(baseX + 124 * scaleNumerator / scaleDenominator, baseY + 5 * scaleNumerator / scaleDenominator, baseX + 124 * scaleNumerator / scaleDenominator, baseY + 118 * scaleNumerator / scaleDenominator);
		screenGraphics.drawLine(baseX + 5 * scaleNumerator / scaleDenominator, baseY + 120 * scaleNumerator / scaleDenominator, baseX + 122 * scaleNumerator / scaleDenominator, baseY + 120 * scaleNumerator / scaleDenominator);
		screenGraphics.fillRect(baseX + 21 * scaleNumerator / scaleDenominator, baseY + 13 * scaleNumerator / scaleDenominator, 42 * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
		screenGraphics.setColor(255, 255, 255);
		screenGraphics.fillRect(baseX + 22 * scaleNumerator / scaleDenominator, baseY + 14 * scaleNumerator / scaleDenominator, actors[0][5] * 2 * scaleNumerator / scaleDenominator, 4 * scaleNumerator / scaleDenominator);
		drawTileScaled(screenGraphics, 6, 8, 8, 12, 12, 67);
		if ((clearedMask & 1) != 1)
		{
			drawTileScaled(screenGraphics, 6, 8, 8, 66, 12, 68);
			screenGraphics.setColor(0, 0, 0);
			screenGraphics.fillRect(baseX + 75 * scaleNumerator / scaleDenominator, baseY + 13 * scaleNumerator / scaleDenominator, 42 * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
			screenGraphics.setColor(115, 115, 115);
			screenGraphics.fillRect(baseX + 76 * scaleNumerator / scaleDenominator, baseY + 14 * scaleNumerator / scaleDenominator, ammo[0] * 2 * scaleNumerator / scaleDenominator, 4 * scaleNumerator / scaleDenominator);
		}
		if ((clearedMask & 2) != 2)
		{
			drawTileScaled(screenGraphics, 6, 8, 8, 12, 24, 69);
			screenGraphics.setColor(0, 0, 0);
			screenGraphics.fillRect(baseX + 21 * scaleNumerator / scaleDenominator, baseY + 25 * scaleNumerator / scaleDenominator, 42 * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
			screenGraphics.setColor(255, 178, 95);
			screenGraphics.fillRect(baseX + 22 * scaleNumerator / scaleDenominator, baseY + 26 * scaleNumerator / scaleDenominator, ammo[1] * 2 * scaleNumerator / scaleDenominator, 4 * scaleNumerator / scaleDenominator);
		}
		if ((clearedMask & 4) != 4)
		{
			drawTileScaled(screenGraphics, 6, 8, 8, 66, 24, 70);
			screenGraphics.setColor(0, 0, 0);
			screenGraphics.fillRect(baseX + 75 * scaleNumerator / scaleDenominator, baseY + 25 * scaleNumerator / scaleDenominator, 42 * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
			screenGraphics.setColor(33, 57, 239);
			screenGraphics.fillRect(baseX + 76 * scaleNumerator / scaleDenominator, baseY + 26 * scaleNumerator / scaleDenominator, ammo[2] * 2 * scaleNumerator / scaleDenominator, 4 * scaleNumerator / scaleDenominator);
		}
		if ((clearedMask & 8) != 8)
		{
			drawTileScaled(screenGraphics, 6, 8, 8, 12, 36, 71);
			screenGraphics.setColor(0, 0, 0);
			screenGraphics.fillRect(baseX + 21 * scaleNumerator / scaleDenominator, baseY + 37 * scaleNumerator / scaleDenominator, 42 * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
			screenGraphics.setColor(0, 148, 0);
			screenGraphics.fillRect(baseX + 22 * scaleNumerator / scaleDenominator, baseY + 38 * scaleNumerator / scaleDenominator, ammo[3] * 2 * scaleNumerator / scaleDenominator, 4 * scaleNumerator / scaleDenominator);
		}
		if ((clearedMask & 16) != 16)
		{
			drawTileScaled(screenGraphics, 6, 8, 8, 66, 36, 72);
			screenGraphics.setColor(0, 0, 0);
			screenGraphics.fillRect(baseX + 75 * scaleNumerator / scaleDenominator, baseY + 37 * scaleNumerator / scaleDenominator, 42 * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
			screenGraphics.setColor(222, 41, 0);
			screenGraphics.fillRect(baseX + 76 * scaleNumerator / scaleDenominator, baseY + 38 * scaleNumerator / scaleDenominator, ammo[4] * 2 * scaleNumerator / scaleDenominator, 4 * scaleNumerator / scaleDenominator);
		}
		if ((clearedMask & 32) != 32)
		{
			drawTileScaled(screenGraphics, 6, 8, 8, 12, 48, 73);
			screenGraphics.setColor(0, 0, 0);
			screenGraphics.fillRect(baseX + 21 * scaleNumerator / scaleDenominator, baseY + 49 * scaleNumerator / scaleDenominator, 42 * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
			screenGraphics.setColor(255, 255, 0);
			screenGraphics.fillRect(baseX + 22 * scaleNumerator / scaleDenominator, baseY + 50 * scaleNumerator / scaleDenominator, ammo[5] * 2 * scaleNumerator / scaleDenominator, 4 * scaleNumerator / scaleDenominator);
		}
		if ((clearedMask & 64) != 64)
		{
			drawTileScaled(screenGraphics, 6, 8, 8, 66, 48, 79);
			screenGraphics.setColor(0, 0, 0);
			screenGraphics.fillRect(baseX + 75 * scaleNumerator / scaleDenominator, baseY + 49 * scaleNumerator / scaleDenominator, 42 * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
			screenGraphics.setColor(0, 255, 220);
			screenGraphics.fillRect(baseX + 76 * scaleNumerator / scaleDenominator, baseY + 50 * scaleNumerator / scaleDenominator, ammo[6] * 2 * scaleNumerator / scaleDenominator, 4 * scaleNumerator / scaleDenominator);
		}
		screenGraphics.setColor(255, 0, 0);
		drawMessageBox(screenGraphics, texts[12 + 3 * weaponCursor + 0], texts[12 + 3 * weaponCursor + 1], texts[12 + 3 * weaponCursor + 2]);
		// blinking selection cursor
		if (animFrame < 4)
		{
			drawTileScaled(screenGraphics, 5, 16, 16, 1 + weaponCursor % 2 * 52, 8 + 12 * (weaponCursor / 2), 119);
		}
		if (animFrame == 8)
		{
			animFrame = 0;
		}
		++animFrame;
		if (inputCooldown != 0)
		{
			--inputCooldown;
		}
		offsetX = 0;
		offsetY = 0;
		repaintNow();
	}

	// Draws a tiled border and fills the inner area blue.
	public void drawFrame(Graphics graphics, int frame)
	{
		int cols = 12 * frame / 8;
		int rightX = 116 * frame / 8;
		int bottomY = 112 * frame / 8;
		drawTileScaled(graphics, 6, 8, 8, 4, 4, 42);
		drawTileScaled(graphics, 6, 8, 8, rightX, 4, 43);
		drawTileScaled(graphics, 6, 8, 8, 4, bottomY, 45);
		drawTileScaled(graphics, 6, 8, 8, rightX, bottomY, 44);
		for (int index = 0; index <= cols; ++index)
		{
			drawTileScaled(graphics, 6, 8, 8, index * 8 + 12, 4, 46);
			drawTileScaled(graphics, 6, 8, 8, index * 8 + 12, bottomY, 57);
			drawTileScaled(graphics, 6, 8, 8, 4, 8 * index + 12, 58);
			drawTileScaled(graphics, 6, 8, 8, rightX, 8 * index + 12, 47);
		}
		graphics.setColor(0, 0, 255);
		graphics.fillRect(offsetX + 8 * scaleNumerator / scaleDenominator, offsetY + 8 * scaleNumerator / scaleDenominator, 112 * scaleNumerator / scaleDenominator, 108 * scaleNumerator / scaleDenominator);
	}

	// Scrolls from the current stage to the next one in the direction given by slideDirection.
	public final void advanceSlide()
	{
		int moved = 0;
		if (initStage == 0)
		{
			initStage = 1;
			activeFlags[0] = 1;
			releaseBackgrounds();
			// The player actor is put at the edge it enters from. actors[0][3] is x and
			// actors[0][4] is y, both drawn relative to slideX[0]/slideY[0].
			buildBackground(stageIndex + 1);
			moved = 1;
			if (slideDirection == 1)
			{
				actors[0][4] = 86;
			}
			if (slideDirection == 2)
			{
				actors[0][4] = 0;
			}
			if (slideDirection == 3)
			{
				actors[0][3] = 112;
			}
			if (slideDirection == 4)
			{
				actors[0][3] = -4;
			}
		}
		if (slideDirection == 1)
		{
			// Starting from the zeros a finished slide leaves, slideY[1] reaches -2 after 47
			// steps of 2, when slideY[0] is 94.
			slideY[0] += 2;
			slideY[1] = slideY[0] - 96;
			if (slideY[1] == -2)
			{
				moved = 1;
				actors[0][4] = 86;
			}
		}
		if (slideDirection == 2)
		{
			slideY[0] -= 2;
			slideY[1] = slideY[0] + 96;
			if (slideY[1] == -2)
			{
				moved = 1;
				actors[0][4] = 0;
			}
		}
		if (slideDirection == 3)
		{
			// Starting from zero, slideX[1] reaches -4 after 31 steps of 4, when slideX[0] is
			// 124.
			slideX[0] += 4;
			slideX[1] = slideX[0] - 128;
			if (slideX[1] == -4)
			{
				moved = 1;
				actors[0][3] = 112;
			}
		}
		if (slideDirection == 4)
		{
			slideX[0] -= 4;
			slideX[1] = slideX[0] + 128;
			if (slideX[1] == -4)
			{
				moved = 1;
				actors[0][3] = -4;
			}
		}
		if (moved == 0)
		{
			drawImageAt(screenGraphics, backgroundImages, stageIndex, slideX[0] * scaleNumerator / scaleDenominator + cameraX, slideY[0] * scaleNumerator / scaleDenominator + cameraY);
			drawImageAt(screenGraphics, backgroundImages, stageIndex + 1, slideX[1] * scaleNumerator / scaleDenominator + cameraX, slideY[1] * scaleNumerator / scaleDenominator + cameraY);
			drawTileScaled(screenGraphics, spriteDefs[actors[0][6]][7], spriteDefs[actors[0][6]][3], spriteDefs[actors[0][6]][4], actors[0][3] + slideX[0], actors[0][4] + slideY[0], spriteDefs[actors[0][6]][8]);
			drawHud();
			repaintNow();
		}
		else
		{
			activeFlags[0] = 0;
			slideX[0] = 0;
			slideX[1] = 0;
			slideY[0] = 0;
			slideY[1] = 0;
			slideDirection = 0;
			// stageIndex already holds the new stage when enterStage and resetStageState run.
			++stageIndex;
			screenState = 20;
			initStage = 0;
			enterStage();
			resetStageState();
		}
	}

	// Scrolls from the current stage back to the previous one in the direction given by slideDirection.
	public final void retreatSlide()
	{
		int moved = 0;
		if (initStage == 0)
		{
			initStage = 1;
			activeFlags[0] = 1;
			releaseBackgrounds();
			buildBackground(stageIndex - 1);
			moved = 1;
			if (slideDirection == 1)
			{
				actors[0][4] = 0;
			}
			if (slideDirection == 2)
			{
				actors[0][4] = 86;
			}
			if (slideDirection == 3)
			{
				actors[0][3] = -4;
			}
			if (slideDirection == 4)
			{
				actors[0][3] = 112;
			}
		}
		if (slideDirection == 1)
		{
			slideY[0] -= 2;
			slideY[1] = slideY[0] + 96;
			// Mirrors advanceSlide. From zero, slideY[1] reaches 2 after 47 steps, when
			// slideY[0] is -94.
			if (slideY[1] == 2)
			{
				moved = 1;
				actors[0][4] = 0;
			}
		}
		if (slideDirection == 2)
		{
			slideY[0] += 2;
			slideY[1] = slideY[0] - 96;
			if (slideY[1] == 2)
			{
				moved = 1;
				actors[0][4] = 86;
			}
		}
		if (slideDirection == 3)
		{
			slideX[0] -= 4;
			slideX[1] = slideX[0] + 128;
			if (slideX[1] == 4)
			{
				moved = 1;
				actors[0][3] = -4;
			}
		}
		if (slideDirection == 4)
		{
			slideX[0] += 4;
			slideX[1] = slideX[0] - 128;
			if (slideX[1] == 4)
			{
				moved = 1;
				actors[0][3] = 112;
			}
		}
		if (moved == 0)
		{
			drawImageAt(screenGraphics, backgroundImages, stageIndex, slideX[0] * scaleNumerator / scaleDenominator + cameraX, slideY[0] * scaleNumerator / scaleDenominator + cameraY);
			drawImageAt(screenGraphics, backgroundImages, stageIndex - 1, slideX[1] * scaleNumerator / scaleDenominator + cameraX, slideY[1] * scaleNumerator / scaleDenominator + cameraY);
			drawTileScaled(screenGraphics, spriteDefs[actors[0][6]][7], spriteDefs[actors[0][6]][3], spriteDefs[actors[0][6]][4], actors[0][3] + slideX[0], actors[0][4] + slideY[0], spriteDefs[actors[0][6]][8]);
			drawHud();
			repaintNow();
		}
		else
		{
			activeFlags[0] = 0;
			screenState = 20;
			slideX[0] = 0;
			slideX[1] = 0;
			slideY[0] = 0;
			slideY[1] = 0;
			slideDirection = 0;
			--stageIndex;
			resetStageState();
		}
	}

	public void applyClip(Graphics graphics)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

    public final void update() {
        int keyState = 0;
        int playerSprite = actors[0][6];
        if (bossJumpDelay != 0) {
            bossJumpDelay--;
        }

        if (blinkFlag != 0) {
            blinkFlag--;
        }

        if (blinkCounter != 0) {
            blinkCounter--;
        }

        if (initStage == 0) {
            setSoftKeys(null, texts[58]);
            if (audioState == AUDIO_STATE_ON && actors[0][5] > 0 && screenState == 70) {
                if (stageIndex != 7 && worldIndex != 6) {
                    changeEvent(11 + worldIndex);
                } else if (stageIndex == 0) {
                    changeEvent(17);
                } else {
                    changeEvent(18);
                }
            }
            initStage = 1;
        }

        if (transitionTimer == 0) {
            // State 70 is the stage-entry walk. The player moves down 8 pixels a frame until y
            // equals the checkpoint value exactly, so the start y and the checkpoint must differ
            // by a multiple of 8. Then enterStage() takes over and this frame draws nothing.
            if (screenState == 70) {
                if (actors[0][4] == checkpointPositions[worldIndex * 16 + stageIndex * 2 + 1]) {
                    enterStage();
                    return;
                }
                actors[0][4] += 8;
                facing = 1;
            } else {
                if (hurtTimer != 0) {
                    hurtTimer--;
                }
                if (stunTimer != 0) {
                    stunTimer--;
                }
                if (hurtTimer < 15 && stunTimer < 15) {
                    keyState = consumeKeyState();
                    if ((keyState & KEY_SOFT_RIGHT) != 0 && screenState != 140 && actors[0][5] > 0) {
                        pauseGame();
                    }
                    if (screenState != 90 && screenState != 100 && screenState != 110 && screenState != 120 && screenState != 130 && screenState != 136 && actors[0][5] > 0) {
                        if (climbing == 0) {
                            if ((keyState & 1 << keyLeft) == 0 && (keyState & 1 << keyAltLeft) == 0) {
                                if ((keyState & 1 << keyRight) == 0 && (keyState & 1 << keyAltRight) == 0) {
                                    // Standing still: idle frame facing the current direction
                                    if (shooting == 0) {
                                        animCounter = 0;
                                        spriteDefs[playerSprite][8] = 0;
                                        if (facing == 0) {
                                            spriteDefs[playerSprite][8] = 15;
                                        }
                                    } else {
                                        walkDirection = 0;
                                    }
                                } else {
                                    facing = 1;
                                    if (walkDirection != 18) {
                                        animCounter = 0;
                                    }
                                    walkDirection = 18;
                                    if (actors[0][3] < 120) {
                                        updateSprite(0);
                                    }
                                }
                            } else {
                                facing = 0;
                                if (walkDirection != 16) {
                                    animCounter = 0;
                                }
                                walkDirection = 16;
                                if (actors[0][3] >= -4) {
                                    updateSprite(0);
                                }
                            }
                        } else {
                            if ((keyState & 1 << keyLeft) != 0 || (keyState & 1 << keyAltLeft) != 0) {
                                facing = 0;
                            }
                            if ((keyState & 1 << keyRight) != 0 || (keyState & 1 << keyAltRight) != 0) {
                                facing = 1;
                            }
                        }

                        if (fireHeld == 1 && (keyState & 1 << keyShoot) == 0 && (keyState & 1 << keyAltShoot) == 0) {
                            fireHeld = 0;
                        }
                        if (fireHeld == 0 && ((keyState & 1 << keyShoot) != 0 || (keyState & 1 << keyAltShoot) != 0) && attackLock == 0
                                && ((weaponType != 0 || weaponType != 7) && shotCount == 0 || (weaponType == 0 || weaponType == 7) && shotCount < 3 || grabbing == 1)
                                && shooting < 14 && actors[0][5] > 0 && screenState != 140) {
                            fireHeld = 1;
                            int shotFired = 0;
                            int bulletSpriteId = 0;
                            if (weaponType == 0) {
                                bulletSpriteId = 9;
                                if (facing == 0) {
                                    bulletSpriteId = 10;
                                }
                                shotCount++;
                                shotFired = 1;
                            }
                            if (weaponType == 1 && ammo[0] > 0) {
                                bulletSpriteId = 11;
                                if (facing == 0) {
                                    bulletSpriteId = 13;
                                }
                                shotCount = 3;
                                ammo[0] -= 2;
                                shotFired = 1;
                            }
                            if (weaponType == 3 && ammo[2] > 0) {
                                bulletSpriteId = 15;
                                if (facing == 0) {
                                    bulletSpriteId = 16;
                                }
                                shotCount = 3;
                                ammo[2] -= 2;
                                shotFired = 1;
                            }
                            if (weaponType == 4 && ammo[3] > 0) {
                                bulletSpriteId = 18;
                                if (facing == 0) {
                                    bulletSpriteId = 17;
                                }
                                shotCount = 3;
                                ammo[3] -= 2;
                                shotFired = 1;
                            }
                            if (weaponType == 5 && ammo[4] > 0) {
                                bulletSpriteId = 20;
                                if (facing == 0) {
                                    bulletSpriteId = 21;
                                }
                                shotCount = 3;
                                ammo[4] -= 2;
                                shotFired = 1;
                                attackTimer = 20;
                            }
                            if (weaponType == 6 && ammo[5] > 0) {
                                bulletSpriteId = 22;
                                if (facing == 0) {
                                    bulletSpriteId = 23;
                                }
                                shotCount = 3;
                                ammo[5] -= 2;
                                shotFired = 1;
                            }
                            if (weaponType == 7 && ammo[6] > 0 && actors[0][4] >= 0) {
                                bulletSpriteId = 525;
                                if (facing == 0) {
                                    bulletSpriteId = 524;
                                }
                                shotCount++;
                                ammo[6] -= 2;
                                shotFired = 1;
                            }
                            //Grab weapon, with special shot if already grabbed
                            if (weaponType == 2 && ammo[1] > 0) {
                                if (grabbing == 0) {
                                    //Find crate next to the player
                                    for (int slotIndex = 1; slotIndex < 256; slotIndex++) {
                                        if (actors[slotIndex][0] == 1 && spriteDefs[actors[slotIndex][6]][0] == 28) {
                                            if (actors[slotIndex][3] + 16 - actors[0][3] == 4 && actors[0][4] == actors[slotIndex][4]) {
                                                grabbing = 1;
                                                removeEntity(slotIndex);
                                                shotCount++;
                                            }
                                            if (actors[slotIndex][3] - actors[0][3] == 12 && actors[0][4] == actors[slotIndex][4]) {
                                                grabbing = 1;
                                                removeEntity(slotIndex);
                                                shotCount++;
                                            }
                                        }
                                    }
                                    if (grabbing == 0) {
                                        bulletSpriteId = 518;
                                        if (facing == 0) {
                                            bulletSpriteId = 519;
                                        }
                                        grabbing = 0;
                                        shotCount = 3;
                                        ammo[1] -= 2;
                                    }
                                } else { //Throwing the held crate
                                    bulletSpriteId = 29;
                                    spriteDefs[playerSprite][8] = 81;
                                    if (climbing == 1) {
                                        spriteDefs[playerSprite][8] += 15;
                                    }
                                    if (facing == 0) {
                                        bulletSpriteId = 35;
                                        spriteDefs[playerSprite][8] = 82;
                                        if (climbing == 1) {
                                            spriteDefs[playerSprite][8] += 11;
                                        }
                                    }
                                    grabbing = 0;
                                    shotCount = 3;
                                    ammo[1] -= 4;
                                }
                                if (ammo[1] < 0) {
                                    ammo[1] = 0;
                                }
                                shotFired = 1;
                            }
                            if (shotFired == 1) {
                                //Try and spawn bullet
                                attackLock = 1;
                                int bulletSlot = findFreeSlot();
                                // A successful crate grab reaches here with sprite 0. No
                                // projectile is spawned, and, as with a full actor table, the rest
                                // of the frame including drawing is skipped. Ammo, shotCount and
                                // attackLock have already been set by then.
                                if (bulletSlot == -1 || bulletSpriteId == 0) {
                                    return;
                                }
                                //Play shooting sound
                                changeEvent(0);
                                if (weaponType == 1) {
                                    playerShotSlot = bulletSlot;
                                } else {
                                    playerShotSlot = 999;
                                }
                                actors[bulletSlot][6] = bulletSpriteId; //Set bullet sprite
                                actors[bulletSlot][0] = 1; //Set bullet active flag
                                actors[bulletSlot][3] = actors[0][3] + spriteDefs[bulletSpriteId][5];
                                actors[bulletSlot][4] = actors[0][4] + spriteDefs[bulletSpriteId][6];
                                actors[bulletSlot][5] = 0;
                                actors[bulletSlot][8] = 0;
                                actors[bulletSlot][9] = 0;
                                actors[bulletSlot][10] = 0;
                                actors[bulletSlot][11] = 0;
                                shooting = 15;
                                animCounter = 0;
                            }
                        }

                        if (((keyState & 1 << keyJump) != 0 || (keyState & 1 << keyAltJump) != 0) && jumpLock == 0 && actionDelay == 0) {
                            actionDelay = 1;
                            if (screenState == 115) {
                                bossJumpDelay = 10;
                            }
                            if (climbing == 0) {
                                if (jumpState == 0) {
                                    jumpLock = 1;
                                    jumpState = 1;
                                    if (actors[0][3] % 2 != 0) {
                                        actors[0][3] = actors[0][3] / 2 * 2;
                                    }
                                }
                            } else if ((keyState & 1 << keyUp) == 0 && (keyState & 1 << keyDown) == 0) {
                                // Jump off the ladder
                                jumpState = 2;
                                jumpStep = 5;
                                climbing = 0;
                                updatePlayerAnim();
                            }
                        }

                        // Releasing jump ends the ascent
                        if ((keyState & 1 << keyJump) == 0 && (keyState & 1 << keyAltJump) == 0 && climbing == 0) {
                            jumpState = 2;
                            jumpStep = 0;
                        }
                    }
                } else if (facing == 0) {
                    // Knocked back away from the facing direction
                    walkDirection = 18;
                    if (actors[0][3] < 120) {
                        updateSprite(0);
                    }
                } else {
                    walkDirection = 16;
                    if (actors[0][3] >= -4) {
                        updateSprite(0);
                    }
                }

                if (actors[0][5] > 0) {
                    if (screenState != 90 && screenState != 100 && screenState != 110 && screenState != 120 && screenState != 130 && screenState != 136 && screenState != 140
                            && ((keyState & 1 << keyWeaponMenu) != 0 || (keyState & 1 << keyAltWeaponMenu) != 0) && grabbing != 1 && actionDelay == 0) {
                        stopCurrentSound();
                        actionDelay = 1;
                        previousMode = screenState;
                        screenState = 80;
                        weaponCursor = weaponType;
                        setSoftKeys(texts[56], texts[11]);
                    }

                    //If jumping, rise until blocked overhead or the jump curve ends
                    if (jumpState == 1) {
                        // The tile map holds 8 stages of 14 rows by 18 columns per world (252 = 14
                        // * 18, 2016 = 8 * 252). A pixel maps to row y / 8 + 1 and column x / 8 +
                        // 1. Java division truncates toward zero, so x from -7 to 7 all land in
                        // column 1. For world 1, stage 2 and the player at (40, 24), the left
                        // probe reads 2016 + 504 + 4 * 18 + 6 = 2598. The & 0xff makes negative
                        // tile bytes such as -120 index solidTiles as 136.
                        if (solidTiles[tileMap[worldIndex * 2016 + stageIndex * 252 + (actors[0][4] / 8 + 1) * 18 + (actors[0][3] + 5) / 8 + 1] & 0xff] == 0
                                && solidTiles[tileMap[worldIndex * 2016 + stageIndex * 252 + (actors[0][4] / 8 + 1) * 18 + (actors[0][3] + 11) / 8 + 1]
                                & 0xff] == 0) {
                            // jumpTable[0] gives the step per phase. The ascent climbs phases 0 to
                            // 7 and the fall walks them back down, so the fall mirrors the rise.
                            actors[0][4] -= jumpTable[0][jumpStep];
                            if (jumpStep == 7) {
                                jumpState = 2;
                            } else {
                                jumpStep++;
                            }
                        } else {
                            jumpState = 2;
                        }
                    }

                    //If falling, alter position and phase of fall
                    if ((jumpState == 2 || jumpState == 0) && climbing == 0) {
                        if (groundCheck(0) == 0) {
                            actors[0][4] += jumpTable[0][jumpStep];
                        }
                        if (jumpStep != 0) {
                            jumpStep--;
                        }
                    }

                    //Deadly tiles under the player
                    if (tileMap[worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 8) / 8 + 1) * 18 + (actors[0][3] + 4) / 8 + 1] == 26
                            || tileMap[worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 8) / 8 + 1) * 18 + (actors[0][3] + 4) / 8 + 1] == 73
                            || tileMap[worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 8) / 8 + 1) * 18 + (actors[0][3] + 4) / 8 + 1] == 88) {
                        actors[0][5] = 0;
                    }

                    //Climb up: grab a ladder or move up along it
                    if ((keyState & 1 << keyUp) != 0 || (keyState & 1 << keyAltUp) != 0) {
                        // Grabbing a ladder checks the tile at the player's column and the one to
                        // the right. A 0 result from tileKind starts climbing, with x snapped
                        // 4 pixels before or after the column edge.
                        if (climbing == 0) {
                            if (actors[0][4] >= 0) {
                                if (tileKind(worldIndex * 2016 + stageIndex * 252 + (actors[0][4] / 8 + 1) * 18 + actors[0][3] / 8 + 1) == 0
                                        && actors[0][3] < actors[0][3] / 8 * 8 + 8) {
                                    actors[0][3] = actors[0][3] / 8 * 8 - 4;
                                    climbing = 1;
                                    jumpState = 0;
                                    jumpStep = 0;
                                    animCounter = 0;
                                }
                                if (tileKind(worldIndex * 2016 + stageIndex * 252 + (actors[0][4] / 8 + 1) * 18 + (actors[0][3] + 8) / 8 + 1) == 0
                                        && actors[0][3] < actors[0][3] / 8 * 8 + 8) {
                                    actors[0][3] = actors[0][3] / 8 * 8 + 4;
                                    climbing = 1;
                                    jumpState = 0;
                                    jumpStep = 0;
                                    animCounter = 0;
                                }
                            }
                        } else if (actors[0][4] > -8) {
                            if (tileKind(worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 8) / 8 + 1) * 18 + ((actors[0][3] + 4) / 8 + 1)) != 0
                                    && tileKind(worldIndex * 2016 + stageIndex * 252 + (actors[0][4] / 8 + 1) * 18 + ((actors[0][3] + 4) / 8 + 1)) != 0) {
                                // Reached the top of the ladder
                                climbing = 0;
                                actors[0][4] = actors[0][4] / 8 * 8;
                                applyWeaponFrame();
                                animCounter = 0;
                            } else {
                                actors[0][4] -= 2;
                                walkDirection = 0;
                                animCounter++;
                            }
                        }
                    }

                    //Climb down: move down a ladder or step onto one from above
                    if ((keyState & 1 << keyDown) != 0 || (keyState & 1 << keyAltDown) != 0) {
                        actionDelay = 1;
                        if (climbing == 1) {
                            if (actors[0][4] < 86) {
                                // tileKind returning 1 two tiles below ends the climb. y is
                                // snapped to a multiple of 8 and the player falls.
                                if (tileKind(worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 16) / 8 + 1) * 18 + (actors[0][3] + 8) / 8 + 1)
                                        == 1) {
                                    animCounter++;
                                    climbing = 0;
                                    spriteDefs[playerSprite][8] = 0;
                                    actors[0][4] = actors[0][4] / 8 * 8;
                                    animCounter = 0;
                                    jumpState = 2;
                                } else {
                                    actors[0][4] += 2;
                                    animCounter++;
                                }
                            } else {
                                actors[0][4] += 2;
                                animCounter++;
                            }
                        } else if (groundCheck(1) == 2) {
                            if (tileKind(worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 16) / 8 + 1) * 18 + actors[0][3] / 8 + 1) == 0) {
                                actors[0][3] = actors[0][3] / 8 * 8 - 4;
                                climbing = 1;
                                spriteDefs[playerSprite][8] = 18;
                                jumpState = 0;
                                jumpStep = 0;
                                actors[0][4] += 8;
                                walkDirection = 0;
                            }
                            else if (tileKind(worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 16) / 8 + 1) * 18 + (actors[0][3] + 8) / 8 + 1) == 0) {
                                actors[0][3] = actors[0][3] / 8 * 8 + 4;
                                climbing = 1;
                                spriteDefs[playerSprite][8] = 18;
                                jumpState = 0;
                                jumpStep = 0;
                                actors[0][4] += 8;
                                walkDirection = 0;
                            }
                        }
                    }
                }

                //Leaving the screen towards the previous one
                if (stageIndex != 0 && worldIndex != 6 && stageIndex != 7) {
                    // Border entry 0 means the next stage lies above, 1 below, 2 to the left and 3
                    // to the right. Going back to the previous stage crosses border stage - 1 in
                    // the opposite direction. The guard keeps stage 0 out, so the index never
                    // reaches the previous world's entries. slideDirection stores the entry + 1;
                    // state 160 goes back and state 150 goes forward.
                    if (exitDirections[worldIndex * 7 + stageIndex - 1] == 0 && (actors[0][4] >= 84 && climbing == 0 || actors[0][4] >= 88 && climbing == 1)) {
                        initStage = 0;
                        slideDirection = 1;
                        screenState = 160;
                    }
                    if (exitDirections[worldIndex * 7 + stageIndex - 1] == 1 && actors[0][4] < -4 && climbing == 1) {
                        initStage = 0;
                        slideDirection = 2;
                        screenState = 160;
                    }
                    if (exitDirections[worldIndex * 7 + stageIndex - 1] == 2 && actors[0][3] > 116) {
                        initStage = 0;
                        slideDirection = 3;
                        screenState = 160;
                    }
                    if (exitDirections[worldIndex * 7 + stageIndex - 1] == 3 && actors[0][3] < -4) {
                        initStage = 0;
                        slideDirection = 4;
                        screenState = 160;
                    }
                }

                //Leaving the screen towards the next one
                if (stageIndex != 7) {
                    if (exitDirections[worldIndex * 7 + stageIndex] == 0 && actors[0][4] <= -4 && climbing == 1) {
                        initStage = 0;
                        slideDirection = 1;
                        screenState = 150;
                    }
                    if (exitDirections[worldIndex * 7 + stageIndex] == 1 && (actors[0][4] >= 84 && climbing == 0 || actors[0][4] >= 88 && climbing == 1)) {
                        initStage = 0;
                        slideDirection = 2;
                        screenState = 150;
                    }
                    if (exitDirections[worldIndex * 7 + stageIndex] == 2 && actors[0][3] <= -8) {
                        initStage = 0;
                        slideDirection = 3;
                        screenState = 150;
                    }
                    if (exitDirections[worldIndex * 7 + stageIndex] == 3 && actors[0][3] >= 116) {
                        initStage = 0;
                        slideDirection = 4;
                        screenState = 150;
                    }
                }

                //Falling out of the bottom of the screen kills the player
                if ((worldIndex == 2 && stageIndex == 3 && actors[0][4] >= 80 || actors[0][4] >= 88) && slideDirection == 0 && climbing != 1) {
                    // This runs after the exit checks, which set slideDirection at y >= 84 or 88,
                    // so a bottom exit taken this frame is not fatal. Stage 3 of world 2 kills
                    // from y 80.
                    actors[0][5] = 0;
                }

                //Screen shake stuns the player on the ground
                if (shakeTimer == 1 && hurtTimer == 0 && jumpState == 0) {
                    stunTimer = 20;
                    spriteDefs[0][8] = 21;
                    if (facing == 1) {
                        spriteDefs[0][8] = 20;
                    }
                    applyWeaponFrame();
                    changeEvent(4);
                }

                if (shakeTimer != 0) {
                    shakeTimer++;
                    if (shakeTimer == 20) {
                        shakeTimer = 0;
                    }
                }
            }

            //If hp is zero
            if (actors[0][5] <= 0) {
                // deathHandled makes spawnChild, the sound and the life loss happen once. With
                // menuItem one the lives can reach -1.
                if (deathHandled == 0) {
                    spawnChild(0);
                    initStage = 0;
                    changeEvent(6);
                    if (menuItem == 1 && lives >= 0) {
                        lives--;
                    }
                    deathHandled++;
                }

                //Hold the screen for a while before leaving
                animFrame++;
                // After 20 frames the game switches to state 210 and calls reloadTitleImages(), and this
                // frame is not drawn.
                if (animFrame >= 20) {
                    screenState = 210;
                    setSoftKeys(texts[56], null);
                    endEvent();
                    initStage = 0;
                    deathHandled = 0;
                    statusChoice = 0;
                    reloadTitleImages();
                    return;
                }
            }

            //Open the gate step by step
            if (gateStep != 6 && worldIndex != 3 && sceneTimer > 10) {
                if (stageIndex == 7 && worldIndex != 6) {
                    gateStep++;
                    tileMap[worldIndex * 2016 + stageIndex * 252 + (gateStep / 2 + 4 + 1) * 18 + 1] = -120;
                    drawTileScaled(getBackBufferGraphics(), 5, 8, 8, 0, (gateStep / 2 + 4) * 8, 153);
                }
                if (worldIndex == 6 && stageIndex != 0 && stageIndex != 7) {
                    gateStep++;
                    tileMap[worldIndex * 2016 + stageIndex * 252 + (gateStep / 2 + 4 + 1) * 18 + 1] = -120;
                    tileMap[worldIndex * 2016 + stageIndex * 252 + (gateStep / 2 + 4 + 1) * 18 + 15] = -120;
                    Graphics g = getBackBufferGraphics();
                    drawTileScaled(g, 5, 8, 8, 0, (gateStep / 2 + 4) * 8, 153);
                    drawTileScaled(g, 5, 8, 8, 112, (gateStep / 2 + 4) * 8, 153);
                }
            }

            // This runs after the shot gate; see shooting = 15.
            if (shooting != 0) {
                shooting--;
            }

            updatePlayerAnim();
        } else {
            transitionTimer--;
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, getWidth(), getHeight());
        //Draw background, offset while the screen shakes
        if (shakeTimer == 0) {
            drawImageAt(screenGraphics, backgroundImages, stageIndex, 0 + cameraX, 0 + cameraY);
        } else if (shakeTimer % 2 == 1) {
            drawImageAt(screenGraphics, backgroundImages, stageIndex, 2 + cameraX, 2 + cameraY);
        } else if (shakeTimer % 2 == 0) {
            drawImageAt(screenGraphics, backgroundImages, stageIndex, -2 + cameraX, -2 + cameraY);
        }

        applyClip(screenGraphics);

        if (transitionTimer == 0) {
            if (screenState == 90) {
                sceneTimer++;
                if (sceneTimer > 21) {
                    walkDirection = 0;
                    if ((clearedMask & 1 << worldIndex) != 1 << worldIndex && worldIndex != 6) {
                        if (sceneTimer > 40) {
                            inputCooldown = 3;
                            actionDelay = 0;
                            screenState = 50;
                            initStage = 0;
                        }
                    } else {
                        bossEnergy++;
                        if (sceneTimer > 40) {
                            screenState = 95;
                        }
                    }
                }

                //Make player walk right for set time
                if (sceneTimer < 21 && worldIndex != 3) {
                    if (worldIndex != 3) {
                        walkDirection = 18;
                        actors[0][3]++;
                    }
                } else {
                    walkDirection = 0;
                    animCounter = 0;
                    updatePlayerAnim();
                    applyWeaponFrame();
                }
            }

            //Update and draw all active actors
            for (int actorIndex = 1; actorIndex < 256; actorIndex++) {
                if (actors[actorIndex][0] == 1) {
                    //Reduce hit flash counter
                    if (actors[actorIndex][13] != 0) {
                        actors[actorIndex][13]--;
                    }

                    if (screenState != 90 && screenState != 136) {
                        updateSprite(actorIndex);
                        updateEntity(actorIndex);
                        // updateEntity can clear the active flag. A projectile-type actor removed
                        // this frame gets updateCounters().
                        if (isProjectile(spriteDefs[actors[actorIndex][6]][0]) == 1 && actors[actorIndex][0] == 0) {
                            updateCounters(actorIndex);
                        }
                    }

                    //Use weapon specific tiles for the player's shots
                    int spriteId = actors[actorIndex][6];
                    int tileStart = 0;
                    if (spriteId >= 1 && spriteId <= 8) {
                        if (weaponType == 1) {
                            tileStart = 118;
                        }
                        if (weaponType == 2) {
                            tileStart = 150;
                        }
                        if (weaponType == 3) {
                            tileStart = 372;
                        }
                        if (weaponType == 4) {
                            tileStart = 404;
                        }
                        if (weaponType == 5) {
                            tileStart = 574;
                        }
                        if (weaponType == 6) {
                            tileStart = 118;
                        }
                    }

                    //Below the threshold the normal frame is drawn, otherwise the alternate one
                    if (actorIndex == bossSlot) {
                        if (actors[actorIndex][13] % 2 == 0) {
                            if (actors[actorIndex][10] < spriteDefs[spriteId][10]) {
                                drawTileScaled(screenGraphics, spriteDefs[spriteId][7], spriteDefs[actors[actorIndex][6]][3], spriteDefs[actors[actorIndex][6]][4], actors[actorIndex][3], actors[actorIndex][4],
                                        spriteDefs[actors[actorIndex][6]][8] + tileStart);
                            } else {
                                drawTileScaled(screenGraphics, spriteDefs[spriteId][7], spriteDefs[actors[actorIndex][6]][3], spriteDefs[actors[actorIndex][6]][4], actors[actorIndex][3], actors[actorIndex][4],
                                        spriteDefs[actors[actorIndex][6]][9] + tileStart);
                            }
                        }
                    } else {
                        if (actors[actorIndex][10] < spriteDefs[spriteId][10]) {
                            drawTileScaled(screenGraphics, spriteDefs[spriteId][7], spriteDefs[actors[actorIndex][6]][3], spriteDefs[actors[actorIndex][6]][4], actors[actorIndex][3], actors[actorIndex][4],
                                    spriteDefs[actors[actorIndex][6]][8] + tileStart);
                        } else {
                            drawTileScaled(screenGraphics, spriteDefs[spriteId][7], spriteDefs[actors[actorIndex][6]][3], spriteDefs[actors[actorIndex][6]][4], actors[actorIndex][3], actors[actorIndex][4],
                                    spriteDefs[actors[actorIndex][6]][9] + tileStart);
                        }

                        //Hit flash overlay
                        if (actors[actorIndex][13] % 2 != 0) {
                            drawTileScaled(screenGraphics, 5, 16, 16, actors[actorIndex][3], actors[actorIndex][4], 139);
                        }
                    }
                }
            }
        }

        //Scripted sequences of the final area
        if (worldIndex == 6 && stageIndex == 7) {
            if (screenState == 100) {
                actors[0][3]++;
                walkDirection = 18;
                sceneTimer++;
                if (sceneTimer > 21) {
                    bossEnergy++;
                }
                if (sceneTimer > 40) {
                    screenState = 105;
                }
            }

            //Moving block wall
            if (screenState == 105 && bossEnergy > 0) {
                for (int j = 0; j < 25; j++) {
                    if (j == 0 || j == 4 || j == 5 || j == 15 || j == 20 || j == 23) {
                        j++;
                    }

                    //Blocks hurt the player on contact
                    if (wallPhase[2] <= 210 && wallPhase[2] >= -20) {
                        byte unusedTile = blockOrder[animFrame / 10];
                        if ((blockX[j] > actors[0][3] + 4 && blockX[j] < actors[0][3] + 12
                                || blockX[j] < actors[0][3] + 4 && blockX[j] + 8 > actors[0][3] + 4) && (blockY[j] > actors[0][4] + 2
                                && blockY[j] < actors[0][4] + 16 || blockY[j] < actors[0][4] + 2 && blockY[j] + 8 > actors[0][4]) && hurtTimer == 0) {
                            actors[0][5] -= 2;
                            if (actors[0][5] < 0) {
                                actors[0][5] = 0;
                            }
                            hurtTimer = 20;
                            jumpState = 2;
                            spriteDefs[0][8] = 21;
                            if (facing == 1) {
                                spriteDefs[0][8] = 20;
                            }
                            applyWeaponFrame();
                            changeEvent(4);
                        }
                    }

                    //Slide blocks to their new side
                    if (blockStates[j] == 2) {
                        if (blockX[j] < j % 5 * 8 + 88) {
                            blockX[j] += 4;
                        } else {
                            blockStates[j] = 0;
                        }
                    }

                    if (blockStates[j] == 3) {
                        if (blockX[j] > 32 - j % 5 * 8) {
                            blockX[j] -= 4;
                        } else {
                            blockStates[j] = 1;
                        }
                    }

                    //Draw blocks
                    if (blockStates[j] == 0 && blinkCounter % 2 == 0) {
                        drawTileScaled(screenGraphics, 7, 8, 8, blockX[j], blockY[j], blockFrames[j]);
                        if (j == 1) {
                            drawTileScaled(screenGraphics, 7, 8, 8, blockX[j] - 8, blockY[j], blockFrames[j] - 1);
                        }
                        if (j == 3) {
                            drawTileScaled(screenGraphics, 7, 8, 8, blockX[j] + 8, blockY[j], blockFrames[j] + 1);
                        }
                        if (j == 10) {
                            drawTileScaled(screenGraphics, 7, 8, 8, blockX[j], blockY[j] - 8, blockFrames[j] - 15);
                            drawTileScaled(screenGraphics, 7, 8, 8, blockX[j], blockY[j] + 8, blockFrames[j] + 15);
                        }
                        if (j == 21) {
                            drawTileScaled(screenGraphics, 7, 8, 8, blockX[j] - 8, blockY[j], blockFrames[j] - 1);
                        }
                        if (j == 24) {
                            drawTileScaled(screenGraphics, 7, 8, 8, blockX[j] - 8, blockY[j], blockFrames[j] - 1);
                        }
                    }

                    if (blockStates[j] == 1 && blinkCounter % 2 == 0) {
                        drawTileScaled(screenGraphics, 7, 8, 8, blockX[j], blockY[j], blockFrames[j] + 75);
                        if (j == 1) {
                            drawTileScaled(screenGraphics, 7, 8, 8, blockX[j] + 8, blockY[j], blockFrames[j] + 74);
                        }
                        if (j == 3) {
                            drawTileScaled(screenGraphics, 7, 8, 8, blockX[j] - 8, blockY[j], blockFrames[j] + 76);
                        }
                        if (j == 10) {
                            drawTileScaled(screenGraphics, 7, 8, 8, blockX[j], blockY[j] - 8, blockFrames[j] + 60);
                            drawTileScaled(screenGraphics, 7, 8, 8, blockX[j], blockY[j] + 8, blockFrames[j] + 90);
                        }
                        if (j == 21) {
                            drawTileScaled(screenGraphics, 7, 8, 8, blockX[j] + 8, blockY[j], blockFrames[j] + 74);
                        }
                        if (j == 24) {
                            drawTileScaled(screenGraphics, 7, 8, 8, blockX[j] + 8, blockY[j], blockFrames[j] + 74);
                        }
                    }

                    if (blockStates[j] == 2) {
                        drawTileScaled(screenGraphics, 7, 8, 8, blockX[j], blockY[j], 15);
                    }

                    if (blockStates[j] == 3) {
                        drawTileScaled(screenGraphics, 7, 8, 8, blockX[j], blockY[j], 15);
                    }
                }

                //Start moving the next block in order
                if (wallPhase[2] % 10 == 0) {
                    if (wallPhase[0] == 0) {
                        if (wallPhase[2] <= 180) {
                            blockStates[blockOrder[wallPhase[2] / 10]] = 2;
                        } else if (wallPhase[2] > 210) {
                            wallPhase[0] = 1;
                            wallPhase[2] = 190;
                        }
                    } else if (wallPhase[0] == 1) {
                        if (wallPhase[2] >= 0) {
                            blockStates[blockOrder[wallPhase[2] / 10]] = 3;
                        } else if (wallPhase[2] < -40) {
                            wallPhase[0] = 0;
                            wallPhase[2] = -10;
                        }
                    }
                }

                if (wallPhase[0] == 0) {
                    wallPhase[2]++;
                }

                if (wallPhase[0] == 1) {
                    wallPhase[2]--;
                }
            }

            if (screenState == 110) {
                facing = 1;
                sceneTimer++;
                if (sceneTimer > 21) {
                    bossEnergy++;
                }
                if (sceneTimer > 40) {
                    screenState = 115;
                }
                drawTileScaled(screenGraphics, 4, 16, 16, bossPos[0], bossPos[1], bossAnim[2]);
            }

            //Boss hop triggered by the player's jump
            if (bossJumpDelay == 1 && bossJumpState == 0) {
                bossJumpState = 1;
                bossTimer = 0;
            }

            if (bossJumpState == 1) {
                bossPos[1] -= jumpTable[0][bossJumpPhase];
                if (bossJumpPhase == 5) {
                    bossJumpState = 2;
                } else {
                    bossJumpPhase++;
                }
            }

            if (bossJumpState == 2) {
                bossPos[1] += jumpTable[0][bossJumpPhase];
                if (bossJumpPhase != 0) {
                    bossJumpPhase--;
                } else {
                    bossJumpState = 0;
                }
            }

            //Boss fight
            if (screenState == 115 && bossEnergy > 0) {
                if (bossTimer % 4 == 0) {
                    //The boss randomly fires the player's current weapon
                    if (nextRandom(4) == 0 && ((weaponType != 0 || weaponType != 7) && bossShotCount == 0 || weaponType == 0 && bossShotCount < 3) && weaponType != 7 && bossJumpPhase == 0 && findFreeSlot() != -1) {
                        int bossShotSprite = 0;
                        if (bossAnim[0] == 0) {
                            if (weaponType == 0) {
                                bossShotCount++;
                                bossShotSprite = 9;
                            }
                            if (weaponType == 1) {
                                bossShotCount = 3;
                                bossShotSprite = 11;
                            }
                            if (weaponType == 2) {
                                bossShotCount = 3;
                                bossShotSprite = 518;
                            }
                            if (weaponType == 3) {
                                bossShotCount = 3;
                                bossShotSprite = 15;
                            }
                            if (weaponType == 4) {
                                bossShotCount = 3;
                                bossShotSprite = 18;
                            }
                            if (weaponType == 5) {
                                bossShotCount = 3;
                                bossShotSprite = 20;
                            }
                            if (weaponType == 6) {
                                bossShotCount = 3;
                                bossShotSprite = 22;
                            }
                        } else {
                            if (weaponType == 0) {
                                bossShotCount++;
                                bossShotSprite = 10;
                            }
                            if (weaponType == 1) {
                                bossShotCount = 3;
                                bossShotSprite = 13;
                            }
                            if (weaponType == 2) {
                                bossShotCount = 3;
                                bossShotSprite = 519;
                            }
                            if (weaponType == 3) {
                                bossShotCount = 3;
                                bossShotSprite = 16;
                            }
                            if (weaponType == 4) {
                                bossShotCount = 3;
                                bossShotSprite = 17;
                            }
                            if (weaponType == 5) {
                                bossShotCount = 3;
                                bossShotSprite = 21;
                            }
                            if (weaponType == 6) {
                                bossShotCount = 3;
                                bossShotSprite = 23;
                            }
                        }
                        int slot = findFreeSlot();
                        if (weaponType != 1 && weaponType != 4) {
                            bossShotSlot = 999;
                        } else {
                            bossShotSlot = slot;
                        }
                        actors[slot][6] = bossShotSprite;
                        actors[slot][0] = 1;
                        actors[slot][3] = bossPos[0] + spriteDefs[bossShotSprite][5];
                        actors[slot][4] = bossPos[1] + spriteDefs[bossShotSprite][6];
                        actors[slot][5] = 0;
                        actors[slot][8] = 0;
                        actors[slot][9] = 0;
                        actors[slot][10] = 0;
                        actors[slot][11] = 999;
                    }

                    if (bossTimer == 20) {
                        bossTimer = 0;
                    }

                    //Animate wings
                    if (bossAnim[0] == 0) {
                        if (bossAnim[2] == 2) {
                            bossAnim[2] = 3;
                        } else {
                            bossAnim[2] = 2;
                        }
                    } else if (bossAnim[2] == 12) {
                        bossAnim[2] = 13;
                    } else {
                        bossAnim[2] = 12;
                    }
                }

                //Move boss left\right
                if (bossAnim[0] == 0) {
                    if (bossPos[0] < 96) {
                        bossPos[0] += 2;
                    } else {
                        bossAnim[0] = 1;
                        bossAnim[2] = 13;
                    }
                } else if (bossPos[0] > 8) {
                    bossPos[0] -= 2;
                } else {
                    bossAnim[0] = 0;
                    bossAnim[2] = 3;
                }

                drawTileScaled(screenGraphics, 4, 16, 16, bossPos[0], bossPos[1], bossAnim[2]);
                if (blinkFlag % 2 != 0) {
                    drawTileScaled(screenGraphics, 5, 16, 16, bossPos[0], bossPos[1], 139);
                }

                bossTimer++;
                //Damage player on contact with the boss
                int dx = Math.abs(actors[0][3] + 8 - (bossPos[0] + 8));
                int dy = Math.abs(actors[0][4] + 8 - (bossPos[1] + 8));
                if (dx < 6 && dy < 8 && hurtTimer == 0) {
                    actors[0][5] -= 2;
                    if (actors[0][5] < 0) {
                        actors[0][5] = 0;
                    }
                    hurtTimer = 20;
                    jumpState = 2;
                    spriteDefs[0][8] = 21;
                    if (facing == 1) {
                        spriteDefs[0][8] = 20;
                    }
                    applyWeaponFrame();
                    changeEvent(4);
                }
            }

            if (screenState == 120) {
                if (initStage == 1) {
                    facing = 1;
                    spawnActor(40, 64, 28);
                    spawnActor(56, 64, 28);
                    spawnActor(72, 64, 28);
                    spawnActor(56, 48, 28);
                    initStage = 2;
                }
                sceneTimer++;
                if (sceneTimer > 21) {
                    bossEnergy++;
                }
                if (sceneTimer > 40) {
                    screenState = 125;
                }
            }

            //Bird fight
            if (screenState == 125 && bossEnergy > 0) {
                if (birdState[4] == 0) {
                    drawTileScaled(screenGraphics, 7, 32, 32, birdPos[0], birdPos[1], 3);
                    if (birdState[0] != 0) {
                        drawTileScaled(screenGraphics, 7, 8, 8, birdPos[0] + 8, birdPos[1] + 16, birdState[0] - 1);
                    }
                    //Move the bird around the screen edges
                    if (birdState[3] == 0) {
                        if (birdPos[1] > 0) {
                            birdPos[1] -= birdState[1];
                        } else {
                            birdState[3] = 3;
                        }
                    }
                    if (birdState[3] == 1) {
                        if (birdPos[1] + 48 < 96) {
                            birdPos[1] += birdState[1];
                        } else {
                            birdState[3] = 2;
                        }
                    }
                    if (birdState[3] == 2) {
                        if (birdPos[0] > 0) {
                            birdPos[0] -= birdState[1];
                        } else {
                            birdState[3] = 0;
                        }
                    }
                    if (birdState[3] == 3) {
                        if (birdPos[0] + 32 < 128) {
                            birdPos[0] += birdState[1];
                        } else {
                            birdState[3] = 1;
                        }
                    }
                    if (birdState[0] == 2 || birdState[0] == 3 || birdState[0] == 4) {
                        birdState[1] = 4;
                    }
                    if (birdState[0] == 5 || birdState[0] == 6) {
                        birdState[1] = 8;
                    }
                    int dx = Math.abs(actors[0][3] + 8 - (birdPos[0] + 16));
                    int dy = Math.abs(actors[0][4] + 8 - (birdPos[1] + 16));
                    if (dx < 16 && dy < 16 && hurtTimer == 0) {
                        actors[0][5] -= 2;
                        if (actors[0][5] < 0) {
                            actors[0][5] = 0;
                        }
                        hurtTimer = 20;
                        jumpState = 2;
                        spriteDefs[0][8] = 21;
                        if (facing == 1) {
                            spriteDefs[0][8] = 20;
                        }
                        applyWeaponFrame();
                        changeEvent(4);
                    }
                } else {
                    birdState[4]--;
                }
            }

            if (screenState == 130) {
                facing = 1;
                sceneTimer++;
                // bossEnergy grows only for sceneTimer 22 to 41. The state ends after 84 frames
                // with the timer reset.
                if (sceneTimer > 21 && sceneTimer < 42) {
                    bossEnergy++;
                }
                if (sceneTimer > 84) {
                    screenState = 135;
                    sceneTimer = 0;
                }
            }

            if (screenState == 136) {
                sceneTimer++;
                if (sceneTimer > 21) {
                    bossEnergy++;
                }
                if (sceneTimer > 40) {
                    screenState = 137;
                    actors[bossSlot][5] = 20;
                    victoryTimer = 0;
                    changeEvent(18);
                }
            }
        }

        if (screenState == 70) {
            if (actors[0][4] - 16 == checkpointPositions[worldIndex * 16 + stageIndex * 2 + 1]) {
                drawTileScaled(screenGraphics, 4, 8, 8, actors[0][3] + 4, actors[0][4], 117);
            } else {
                drawTileScaled(screenGraphics, 4, 8, 8, actors[0][3] + 4, actors[0][4], 116);
            }
        } else if (actors[0][5] > 0 && hurtTimer % 2 == 0) {
            drawTileScaled(screenGraphics, spriteDefs[playerSprite][7], spriteDefs[playerSprite][3], spriteDefs[playerSprite][4], actors[0][3], actors[0][4], spriteDefs[playerSprite][8]);
            //Sparks around the player
            if (attackTimer > 0) {
                // Sparks from a weapon-5 shot alternate a corner pattern and an edge pattern.
                // attackTimer only counts down on frames the player is drawn, so the effect lasts
                // longer while hurt.
                if (attackTimer % 2 == 0) {
                    drawTileScaled(screenGraphics, 5, 8, 8, actors[0][3] - 4, actors[0][4] - 4, 71);
                    drawTileScaled(screenGraphics, 5, 8, 8, actors[0][3] + 12, actors[0][4] - 4, 71);
                    drawTileScaled(screenGraphics, 5, 8, 8, actors[0][3] - 4, actors[0][4] + 12, 71);
                    drawTileScaled(screenGraphics, 5, 8, 8, actors[0][3] + 12, actors[0][4] + 12, 71);
                } else {
                    drawTileScaled(screenGraphics, 5, 8, 8, actors[0][3] - 4, actors[0][4] + 4, 72);
                    drawTileScaled(screenGraphics, 5, 8, 8, actors[0][3] + 4, actors[0][4] - 4, 72);
                    drawTileScaled(screenGraphics, 5, 8, 8, actors[0][3] + 4, actors[0][4] + 12, 72);
                    drawTileScaled(screenGraphics, 5, 8, 8, actors[0][3] + 12, actors[0][4] + 4, 72);
                }
                attackTimer--;
            }
        }

        //Draw the held crate above the player
        if (grabbing == 1) {
            drawTileScaled(screenGraphics, 5, 16, 16, actors[0][3], actors[0][4] - 16, 115);
        }

        //Blink the banner during the stage transition
        if (transitionTimer != 0 && transitionTimer % 8 != 0) {
            // The banner shows on 7 of every 8 frames. French gets its own image; other languages
            // get a 40 by 8 tile at (44, 44).
            if (languageCodes[langIndex].equals("fr")) {
                drawImageCentered(screenGraphics, frenchImages, 1, getHeight() / 3);
            } else {
                drawTileScaled(screenGraphics, 6, 40, 8, 44, 44, 14);
            }
        }

        //Reset screen clip
        screenGraphics.setClip(0, 0, getWidth(), getHeight());
        drawHud();
        repaintNow();
    }

    public void pauseGame() {
        stopCurrentSound();
        clearKeyState();
        setSoftKeys(texts[10], texts[11]);
        previousMode = screenState;
        screenState = 21;
    }

    public void updatePauseMenu() {
        int action = consumeKeyState();
        if ((action & KEY_SOFT_LEFT) != 0) {
            setSoftKeys(null, texts[58]);

            if (currentTrack >= 11 && currentTrack != 21) {
                playSound(currentTrack, true);
            }

            screenState = previousMode;
        } else if ((action & KEY_SOFT_RIGHT) != 0) {
            inputCooldown = 3;
            actionDelay = 0;
            initStage = 0;
            screenState = 50;
        }
    }

    public final void updateEnding() {
        int fadeStep = 0;
        if (initStage == 0) {
            saveHighScore();
            initStage = 1; // Avoids calling this stage twice in the loop.
            animFrame = 1000;

            // Set music to be used.
            if (audioState == AUDIO_STATE_ON) {
                changeEvent(22);
            }
            setSoftKeys(null, null);
        }

        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, getWidth(), getHeight());

        if (endingPage >= 4 && uiImages[3] != null) {
            drawImageCentered(screenGraphics, uiImages, 3, (getHeight() - uiImages[3].getHeight()) / 2);
        }

        // Text
        fadeStep = animFrame % 200;
        drawEndingCredits(fadeStep, screenGraphics, (getHeight() - 120) / 2);
        if (animFrame > 0) {
            animFrame--;
        }

        // the text has faded out: go to the next page
        if (fadeStep == 0) {
            endingPage++;
        }

        int action = consumeKeyState();
        if ((action & KEY_FIRE) != 0 && endingPage >= 4) {
            initStage = 0;
            saveProgress(0);
            screenState = 0;
            menuItem = 0;
            endingPage = 0;
            animFrame = 0;
            reloadTitleImages();
            endEvent();
        }

        repaintNow();
    }

    public void drawEndingCredits(int fadeStep, Graphics g, int posYInitial) {

        if (fadeStep < 195) {
            // Text Color
            g.setColor(90, 90, 90);
        }
        if (fadeStep < 190) {
            g.setColor(125, 125, 125);
        }
        if (fadeStep < 185) {
            g.setColor(150, 150, 150);
        }
        if (fadeStep < 180) {
            g.setColor(200, 200, 200);
        }
        if (fadeStep < 175) {
            g.setColor(255, 255, 255);
        }
        if (fadeStep < 20) {
            g.setColor(200, 200, 200);
        }
        if (fadeStep < 15) {
            g.setColor(150, 150, 150);
        }
        if (fadeStep < 10) {
            g.setColor(125, 125, 125);
        }
        if (fadeStep < 5) {
            g.setColor(90, 90, 90);
        }
        if (endingPage == 1) {

            drawCenteredText(g, (34 * scaleNumerator / scaleDenominator) + clipY, texts[37]);
            drawCenteredText(g, (48 * scaleNumerator / scaleDenominator) + clipY, texts[38]);
            drawCenteredText(g, (62 * scaleNumerator / scaleDenominator) + clipY, texts[39]);
            drawCenteredText(g, (76 * scaleNumerator / scaleDenominator) + clipY, texts[40]);
            drawCenteredText(g, (90 * scaleNumerator / scaleDenominator) + clipY, texts[41]);
        }

        if (endingPage == 2) {

            drawCenteredText(g, (22 * scaleNumerator / scaleDenominator) + clipY, texts[42]);
            drawCenteredText(g, (36 * scaleNumerator / scaleDenominator) + clipY, texts[43]);
            drawCenteredText(g, (50 * scaleNumerator / scaleDenominator) + clipY, texts[44]);
            drawCenteredText(g, (64 * scaleNumerator / scaleDenominator) + clipY, texts[45]);
            drawCenteredText(g, (90 * scaleNumerator / scaleDenominator) + clipY, texts[46]);
            drawCenteredText(g, (104 * scaleNumerator / scaleDenominator) + clipY, texts[47]);

        }
        if (endingPage == 3) {

            drawCenteredText(g, (46 * scaleNumerator / scaleDenominator) + clipY, texts[48]);
            drawCenteredText(g, (60 * scaleNumerator / scaleDenominator) + clipY, texts[49]);
            drawCenteredText(g, (74 * scaleNumerator / scaleDenominator) + clipY, texts[50]);
        }

        if (endingPage >= 4) {

            drawCenteredText(g, (14 * scaleNumerator / scaleDenominator) + clipY, texts[51]);
            drawCenteredText(g, (116 * scaleNumerator / scaleDenominator) + clipY, "(C)ACME GAMES 2004");
        }
    }

    // Expands run-length data: each pair of bytes is (repeat count, value).
    public static void decodeRle(int len, byte[] buffer, byte[] data) {
        int count, val, last, current;
        count = 0;
        try {
            last = 0;
            while (last < len) {
                val = data[count] & 0xFF;
                current = data[count + 1] & 0xFF;
                for (int shift = 0; shift < val; shift++) {
                    buffer[last] = (byte) current;
                    last++;
                }
                count += 2;
            }
        } catch (Exception exception) {
        }
    }

    private final void loadResources() throws Exception {
        loadingProgress = 0;
        byte[] buffer = null;
        drawLoadingBar();
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/data.bin"));
        for (int j = 0; j < 49; j++) {
            exitDirections[j] = dis.readByte();
            if (j % 7 == 0) {
                drawLoadingBar();
            }
        }
        buffer = new byte[68];
        solidTiles = new byte[144];
        dis.readFully(buffer);
        decodeRle(solidTiles.length, solidTiles, buffer);
        buffer = null;

        buffer = new byte[7506];
        tileMap = new byte[14112];
        backupData = new byte[14112];
        dis.readFully(buffer);
        decodeRle(tileMap.length, tileMap, buffer);
        buffer = null;
        System.arraycopy(tileMap, 0, backupData, 0, tileMap.length);
        for (int j = 0; j < 1384; j++) {
            LEVEL[j] = dis.readInt();
            if (j % 130 == 0) {
                drawLoadingBar();
            }
        }
        for (int j = 0; j < 112; j++) {
            checkpointPositions[j] = dis.readInt();
            if (j % 10 == 0) {
                drawLoadingBar();
            }
        }
        for (int j = 0; j < 527; j++) {
            entityFlags[j] = dis.readInt();
            if (j % 100 == 0) {
                drawLoadingBar();
            }
        }
        dis.close();
        dis = null;
        System.gc();
        drawLoadingBar();
    }

    public void saveHighScore() {
        if (menuItem == 1) {
            if (scores[0] > scores[1]) {
                if (scores[0] > 9999999) {
                    scores[0] = 9999999;

                }
                scores[1] = scores[0];
                writeRecord(2, scores[0]);
            }
        }
    }

    private int power(int a, int b) {
        if (b == 0) {
            return 1;
        }
        int ret = 1;

        for (int i = 0; i < b; ++i) {
            ret *= a;
        }

        return ret;
    }

    private int toUnsigned(byte value) {
        if (value >= 0) {
            return value;
        }
        int low = (value + 128) & 0xFF;
        return low + 128;
    }

    public void showError(String s) {
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(5, 40, 90, font.getHeight() + 2);
        screenGraphics.setColor(0xFF0000);
        screenGraphics.drawString(s, 10, 40, Graphics.TOP | Graphics.LEFT);
        repaintNow();
        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
        }
    }

    private final void writeRecord(int recordPosition, int score) {
        RecordStore rs = null;
        try {
            byte[] scoreData = new byte[4];
            for (int i = 0; i < 4; ++i) {
                scoreData[i] = (byte) ((score / power(256, i)) % 256);
            }

            // open the score repository
            rs = RecordStore.openRecordStore("megaman", true);

            // if we don't have enough records written, then insert empty records
            if (recordPosition >= rs.getNextRecordID()) {
                ensureRecords(recordPosition, rs);
            }

            rs.setRecord(recordPosition, scoreData, 0, 4);
            rs.closeRecordStore();
        } catch (Exception ex) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex2) {
            }
        }
    }

    private int readRecord(int recordPosition) {
        int score = 0;
        RecordStore rs = null;

        try {
            // open the score repository
            rs = RecordStore.openRecordStore("megaman", true);

            // get the score
            byte[] scoreData = rs.getRecord(recordPosition);

            // close the score repository
            rs.closeRecordStore();

            for (int i = 0; i < 4; ++i) {
                score += (toUnsigned(scoreData[i]) * power(256, i));
            }
            return score;
        } catch (Exception ex) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex2) {
            }
            if (recordPosition == 3) {
                score = 127;
            } else {
                score = 0;
            }
            writeRecord(recordPosition, score);
        }

        return score;
    }

    private boolean isFirstRun() {
        RecordStore rs = null;

        try {
            // open the score repository
            rs = RecordStore.openRecordStore("megaman", true);

            if (rs.getNumRecords() == 0) {
                return true;
            }

            rs.getRecord(1);

            // close the score repository
            rs.closeRecordStore();
        } catch (Exception ex) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex2) {
            }
            return true;
        }

        return false;
    }

    private void ensureRecords(int recordPosition, RecordStore rs) {
        try {
            byte[] empty = new byte[1];

            // add new records (if needed)
            int nextRecID = rs.getNextRecordID();
            while (recordPosition >= nextRecID) {
                rs.addRecord(empty, 0, empty.length);
                ++nextRecID;
            }
        } catch (Exception ex) {
        }
    }

    public void playerUpdate(Player player, String evt, Object evtData) {
    }

    /**
     * Loads a sound from resource file.
     *
     * @param sound number of sound to load
     */
    public void loadSound(int sound) {
        System.out.println("init sound: " + sound);
        try {
            DataInputStream fis = new DataInputStream(this.getClass().getResourceAsStream(
                    "/" + sound + ".mid"));

            players[sound] = Manager.createPlayer(fis, "audio/midi");
            System.out.println("sound created: " + sound);
            players[sound].realize();
            players[sound].prefetch();
        } catch (Exception e) {
            System.out.println("ex init sound #" + sound + ": " + e.getMessage());
            e.printStackTrace();
            showError("init snd: " + e.getMessage());
        }
    }

    /**
     * Stops the sound played last.
     */
    public void stopCurrentSound() {
        System.out.println("stop sounds");
        if (currentTrack < 0) {
            return;
        }
        stopSound(currentTrack);
    }

    /**
     * Stops specified sound.
     *
     * @param sound
     */
    public void stopSound(int sound) {
        System.out.println("stop sound: " + sound);
        if (audioState == AUDIO_STATE_OFF) {
            return;
        }
        if (players[sound] == null) {
            return;
        }
        try {
            players[sound].stop();
            players[sound].deallocate();
            players[sound].close();
            players[sound] = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("ex stop sound");
            showError("stop snd: " + e.getMessage());
        }
    }

    /**
     * Plays specified sound.
     *
     * @param music sound number to play
     * @param loopSound whether the sound loops
     */
    public void playSound(int music, boolean loopSound) {
        System.out.println("playing sound " + music);
        if (audioState == AUDIO_STATE_OFF) {
            return;
        }
        stopCurrentSound();
        if (players[music] == null) {
            loadSound(music);
        }
        try {
            if (loopSound) {
                players[music].setLoopCount(-1);
            } else {
                players[music].setLoopCount(1);
            }

            applyPlayerLevel(players[music], 60);
            players[music].start();
            System.out.println("sound started");
        } catch (Exception e) {
            System.out.println("ex playing #" + music + ": " + e.getMessage());
            e.printStackTrace();
            showError("play snd: " + e.getMessage());
        }
        currentTrack = music;
    }

    public void applyPlayerLevel(Player pl, int percentage) {
    }

    public void drawImageAt(Graphics g, Image[] ar, int pos, int x, int y) {
        if (pos < ar.length && ar[pos] != null) {
            g.drawImage(ar[pos], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawImageCentered(Graphics g, Image[] ar, int pos, int posY) {
        try {
            int posX = (getWidth() / 2) - 6;
            if (ar[pos] != null) {
                posX = (getWidth() - ar[pos].getWidth()) / 2;
            }
            drawImageAt(g, ar, pos, posX, posY);
        } catch (Exception ex) {
        }
    }

    public void drawText(Graphics g, String text, int x, int y) {
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void hideNotify() {
        if ((screenState == 136)
                || (screenState == 137)
                || (screenState == 70)
                || (screenState == 20)) {
            pauseGame();
        }
    }

    public void showNotify() {
    }

    public void exitGame() {
        exitRequested = true;

        Rock.getInstance().notifyDestroyed();
    }

    public void setSoftKeys(String leftText, String rightText) {
        setSoftKey(0, leftText);
        setSoftKey(1, rightText);
    }

    /**
     * Sets a Soft Key to the new text.
     *
     * @param id 0 for the left soft key, 1 for the right one
     * @param text sets Soft-Key's text to "text"; null removes it.
     */
    public final void setSoftKey(int id, String text) {
        int leftType = Command.OK;
        int rightType = Command.BACK;
        if (id == 0) {
            if (text == null && commandA != null) {
                this.removeCommand(commandA);
                commandA = null;
            } else {
                if (text == null) {
                    return;
                }
                if (commandA == null) {
                    commandA = new Command(text, leftType, 0);
                    this.addCommand(commandA);
                } else {
                    if (!commandA.getLabel().equals(text)) {
                        this.removeCommand(commandA);
                        commandA = new Command(text, leftType, 0);
                        this.addCommand(commandA);
                    }
                }
            }
        } else if (id == 1) {
            if (text == null && commandB != null) {
                this.removeCommand(commandB);
                commandB = null;
            } else {
                if (text == null) {
                    return;
                }
                if (commandB == null) {
                    commandB = new Command(text, rightType, 1);
                    addCommand(commandB);
                } else {
                    if (!commandB.getLabel().equals(text)) {
                        this.removeCommand(commandB);
                        commandB = new Command(text, rightType, 1);
                        this.addCommand(commandB);
                    }
                }
            }
        }
    }

    public void paint(Graphics graphics) {
        if (backBuffer == null) {
            return;
        }
        if (paintFlag) {
            return;
        }
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void repaintNow() {
        paintFlag = false;
        try {
            repaint();
            serviceRepaints();
        } catch (Exception ex) {
        }
        paintFlag = true;
    }

    public boolean isRunning() {
        return true;
    }

    public void pause(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception ex) {
        }
    }

    // Returns the key state; soft key presses are reported only once.
    public final synchronized int consumeKeyState() {
        int backupState = keyState;
        keyState = (keyState & ~KEY_SOFT_LEFT);
        keyState = (keyState & ~KEY_SOFT_RIGHT);
        return backupState;
    }

    public final void clearKeyState() {
        actionDelay = 0;

        keyState = 0;
    }

    public final Graphics getBackBufferGraphics() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(getWidth(), getHeight());
        }

        return backBuffer.getGraphics();
    }

    public void resetCheatA() {
        cheatActivatedA = false;
        cheatIndexA = 0;
    }

    public void resetCheatB() {
        cheatActivatedB = false;
        cheatIndexB = 0;
    }

    public void resetCheatC() {
        cheatActivatedC = false;
        cheatIndexC = 0;
    }

    public void keyPressed(int keyCode) {
        if (!cheatActivatedA && keyCode == CHEAT_CODE_A[cheatIndexA]) {
            if (++cheatIndexA == CHEAT_CODE_A.length) {
                cheatActivatedA = true;
            }
        } else {
            cheatIndexA = 0;
        }
        if (!cheatActivatedB && keyCode == CHEAT_CODE_B[cheatIndexB]) {
            if (++cheatIndexB == CHEAT_CODE_B.length) {
                cheatActivatedB = true;
            }
        } else {
            cheatIndexB = 0;
        }
        if (!cheatActivatedC && keyCode == CHEAT_CODE_C[cheatIndexC]) {
            if (++cheatIndexC == CHEAT_CODE_C.length) {
                cheatActivatedC = true;
            }
        } else {
            cheatIndexC = 0;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            setKeyBit(Canvas.KEY_POUND, true);
            setKeyBit(Canvas.KEY_NUM6, true);
        } else if (keyCode == Canvas.KEY_NUM1) {
            setKeyBit(Canvas.KEY_POUND, true);
            setKeyBit(Canvas.KEY_NUM4, true);
        } else {
            setKeyBit(keyCode, true);
        }
    }

    public void keyReleased(int keyCode) {
        actionDelay = 0;

        int action = 0;
        if (keyCode == Canvas.KEY_NUM3) {
            setKeyBit(Canvas.KEY_POUND, false);
            setKeyBit(Canvas.KEY_NUM6, false);
            action = 11;
        } else if (keyCode == Canvas.KEY_NUM1) {
            setKeyBit(Canvas.KEY_POUND, false);
            setKeyBit(Canvas.KEY_NUM4, false);
            action = 11;
        } else {
            action = setKeyBit(keyCode, false);
        }
        if (action == keyJump || action == keyAltJump) {
            jumpLock = 0;
        }
        if (action == keyShoot || action == keyAltShoot) {
            attackLock = 0;
        }
    }

    // Sets or clears the key's bit in keyState and returns the key's action code.
    private synchronized int setKeyBit(int code, boolean pressed) {

        switch (code) {
            case Canvas.KEY_NUM0:
                if (pressed == true) {
                    keyState |= KEY_NUM0;
                } else if (pressed == false) {
                    keyState &= ~(KEY_NUM0);
                }
                return 0;

            case Canvas.KEY_NUM1:
                if (pressed == true) {
                    keyState |= KEY_NUM1;
                } else if (pressed == false) {
                    keyState &= ~(KEY_NUM1);
                }
                return 10;

            case Canvas.KEY_NUM2:
                if (pressed == true) {
                    keyState |= KEY_NUM2;
                } else if (pressed == false) {
                    keyState &= ~(KEY_NUM2);
                }
                return 2;

            case Canvas.KEY_NUM3:
                if (pressed == true) {
                    keyState |= KEY_NUM3;
                } else if (pressed == false) {
                    keyState &= ~(KEY_NUM3);
                }
                return 10;

            case Canvas.KEY_NUM4:
                if (pressed == true) {
                    keyState |= KEY_NUM4;
                } else if (pressed == false) {
                    keyState &= ~(KEY_NUM4);
                }
                return 4;

            case Canvas.KEY_NUM5:
                if (pressed == true) {
                    keyState |= KEY_NUM5;
                } else if (pressed == false) {
                    keyState &= ~(KEY_NUM5);
                }
                return 5;

            case Canvas.KEY_NUM6:
                if (pressed == true) {
                    keyState |= KEY_NUM6;
                } else if (pressed == false) {
                    keyState &= ~(KEY_NUM6);
                }
                return 6;

            case Canvas.KEY_NUM7:
                if (pressed == true) {
                    keyState |= KEY_NUM7;
                } else if (pressed == false) {
                    keyState &= ~(KEY_NUM7);
                }
                return 7;

            case Canvas.KEY_NUM8:
                if (pressed == true) {
                    keyState |= KEY_NUM8;
                } else if (pressed == false) {
                    keyState &= ~(KEY_NUM8);
                }
                return 8;

            case Canvas.KEY_NUM9:
                if (pressed == true) {
                    keyState |= KEY_NUM9;
                } else if (pressed == false) {
                    keyState &= ~(KEY_NUM9);
                }
                return 9;

            case Canvas.KEY_STAR:
                if (pressed == true) {
                    keyState |= KEY_STAR;
                } else if (pressed == false) {
                    keyState &= ~(KEY_STAR);
                }
                return 10;

            case Canvas.KEY_POUND:
                if (pressed == true) {
                    keyState |= KEY_POUND;
                } else if (pressed == false) {
                    keyState &= ~KEY_POUND;
                }
                return 11;
        }

        int gameAction = 0;
        try {
            gameAction = getGameAction(code);
        } catch (Exception ex) {
        }
        switch (gameAction) {
            case Canvas.UP:
                if (pressed == true) {
                    keyState |= KEY_UP;
                } else if (pressed == false) {
                    keyState &= ~KEY_UP;
                }
                return 17;

            case Canvas.LEFT:
                if (pressed == true) {
                    keyState |= KEY_LEFT;
                } else if (pressed == false) {
                    keyState &= ~KEY_LEFT;
                }
                return 16;

            case Canvas.RIGHT:
                if (pressed == true) {
                    keyState |= KEY_RIGHT;
                } else if (pressed == false) {
                    keyState &= ~KEY_RIGHT;
                }
                return 18;

            case Canvas.DOWN:
                if (pressed == true) {
                    keyState |= KEY_DOWN;
                } else if (pressed == false) {
                    keyState &= ~KEY_DOWN;
                }
                return 19;

            case Canvas.FIRE:
                if (pressed == true) {
                    keyState |= KEY_FIRE;
                } else if (pressed == false) {
                    keyState &= ~KEY_FIRE;
                }
                return 20;
        }
        return 0;
    }

    public synchronized void commandAction(Command c, Displayable disp) {
        actionDelay = 0;

        if (disp == this) {
            if (c == commandA) {
                keyState |= KEY_SOFT_LEFT;
            }
            if (c == commandB) {
                keyState |= KEY_SOFT_RIGHT;
            }
        }
    }

  public static int scaleNumerator;

  public static int scaleDenominator;
  public static int clipX, clipY, clipWidth;

  public static int clipHeight;

  public static int cameraX, cameraY;

  public static int offsetX = 0, offsetY = 0;

  public static boolean exitRequested = false;

  public static int loadingProgress;
  public static long currentTime = 0, lastFrameStart = 0;
  public static int frameCount = 0;

  public static boolean firstRun;

  public IniReader iniReader;

  public static String[] texts;

  public static int langIndex = 0;

  public static int languageCount;

  public static String[] languageCodes;

  public Player[] players = new Player[24];

  // per-frame movement offsets
  public static final byte[][] jumpTable = { { 7, 7, 4, 4, 3, 2, 1, 1 }, { 0 }, { 0 }, { 0 },
    { 5, 5, 3, 3, 2, 1, -1, -2, -3, -3, -5, -5 }, { 8, 5, 2, 1, 0, -1, -2, -5, -7, -13, -13, -20, -20, -20, -20 },
    { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 2, 2, 1, 1, 0, -1, -1, -1, -2, -2, -2, -3, -3, -4, -5, -6 },
    { 7, 7, 4, 3, 2, 1 }, { 6, 5, 4, 3, 2, 1, -1, -2, -3, -4, -5, -6 },
    { 5, 5, 4, 4, 3, 2, 1, -1, -2, -3, -4, -4, -5, -5 },
    { 5, 4, 4, 3, 2, 2, 1, 1, -1, -1, -2, -2, -3, -4, -4, -5, -5, -5, -5 }, { 8, 5, 2, 1, 0, -1, -2, -5, -8, -10 },
    { -5, -3, -2, -1, 0, -1, 2, 5 }, { -16, -9, -8, -7, -6, -5, -4, -3, -2, -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 16 },
    { 16, 9, 8, 7, 6, 5, 4, 3, 2, 1, -1, -2, -3, -4, -5, -6, -7, -8, -9, -16 },
    { -9, -8, -6, -6, -4, -3, -2, -1, 1, 2, 3, 4, 6, 6, 8, 9 },
    { 9, 8, 6, 6, 4, 3, 2, 1, -1, -2, -3, -4, -6, -6, -8, -9 }, { -4, -4, -3, -2, -2, -1, 1, 2, 2, 3, 4, 4 },
    { 4, 4, 3, 2, 2, 1, -1, -2, -2, -3, -4, -4 }, { 7, 7, 7, 3, 1, -1, -3, -7, -7, -7 },
    { 2, 2, 2, 1, 1, 1, -1, -1, -1, -2, -2, -2 }, { 0 },
    { 5, 5, 4, 3, 2, 1, -1, -2, -3, -4, -5, -5, -5, -5, -4, -3, -2, 1, 1, 2, 3, 4, 5, 5, 5, 5, 4, 3, 2, 1, -1,
      -2, -3, -4, -5, -5, -5, -5, -4, -3, -2, 1, 1, 2, 3, 4, 5, 5 } };

  public static final byte[][] damageTable = { { 3, 1, 10, 1, 2, 3, 1, 0, 5 }, { 2, 1, 2, 1, 7, 2, 1, 0, 1 },
    { 1, 2, 2, 1, 4, 1, 5, 0, 1 }, { 2, 2, 2, 1, 1, 4, 2, 0, 1 }, { 2, 2, 2, 4, 1, 1, 1, 0, 1 },
    { 1, 5, 4, 1, 2, 1, 1, 0, 2 }, { 5, 2, 2, 2, 0, 4, 7, 0, 2 }, { 1, 1, 2, 1, 2, 2, 2, 0, 1 },
    { 1, 1, 10, 1, 4, 1, 2, 0, 3 }, { 1, 1, 1, 1, 1, 4, 1, 0, 1 } };

  public static int checkpointPositions[] = new int[112];

  public static int frameTick;

  public static int screenState = 300;
  public static int lastScreenState = 300;

  public static int previousMode;

  public static int initStage = 0;
  public static int lives = 2;

  public static int actionDelay = 0, inputCooldown = 0;

  public static int attackLock = 0;

  public static int worldIndex, stageIndex;
  public static int[] scores = new int[2];

  public static int jumpState;
  public static int jumpLock = 0;
  public static int transitionTimer;

  public static int weaponType, weaponCursor;

  public static int animFrame, deathHandled;

  public static int[] ammo = new int[7];
  public static int clearedMask, grabbing, attackTimer;
  public static int victoryTimer;

  public static int audioState = 0;
  public static int bonusState, playerShotSlot, bossShotSlot;
  public static int[] birdState = new int[5], turretHealth = new int[7],
  birdPos = new int[2], bossPos = new int[2], bossAnim = new int[4];
  public static int bossTimer, blinkFlag;

  public static int statusChoice = 0;
  public static int keyUp = 17, keyDown = 19;
  public static int keyRight = 18, keyWeaponMenu = 10,
  keyJump = 11, keyShoot = 20, keyAltUp = 2, keyAltDown = 8,
  keyAltLeft = 4,
  keyAltRight = 6, keyAltWeaponMenu = 10, keyAltJump = 0, keyAltShoot = 5;
  public static int finalPhase;

  public static int savedFlags[] = new int[2];
  public static int activeFlags[] = new int[2];
  public static int endingPage = 0;

  public static byte[] tileMap;
  public static byte[] backupData;

  public static byte[] solidTiles = new byte[144];
  public static Image[] backgroundImages = new Image[8];
  public int[] bossSpriteIndex = { 26, 53, 116, 169 };

  public static Graphics screenGraphics;

  public static short spriteDefs[][];
  public static int actors[][];

  public static int entityFlags[] = new int[527];
  public static int entityState[] = new int[172];

  public static int menuCursor = 0;

  public static int randomToggle = 0;
  public static int lastRandom = 0;

  public static Random random = new Random();

  public static int currentEvent = 999;
  public static int slideX[] = new int[2], slideY[] = new int[2];

  public static int slideDirection = 0;
  public static int bossEnergy;

  public static MIDlet midlet;

  public static int invincible = 0;

  public static Font font;

  public static String[] bossNames;
  public static String[] instructionLines;

  public static int scrollOffset;
  public static int visibleLines;
  public static int keyState;
  private static Image backBuffer;

	// init stages
	private static final int GAME_STATE_INIT   = 0;
	private static final int GAME_STATE_AUDIO  = 1;

	// audio states
	private static final int AUDIO_STATE_ON    = 0;
	private static final int AUDIO_STATE_PRE   = 1;
	private static final int AUDIO_STATE_OFF   = 2;

	// screen states
	protected static final int STATE_LAST_PHASE       = 130;
	protected static final int STATE_ENDING    = 200;
	protected static final int STATE_LOADING = 300;

	// actor data indices
	private static final int DATA_ACTIVE = 0;
	private static final int DATA_HP     = 5;
	private static final int DATA_SPRITE = 6;
	public static String[] languageNames;

	// game data
	public static final int[] LEVEL = new int[1500];
	public static Image[] uiImages = new Image[8];
	public static Image[] sprites = new Image[196];

	// first and last sprite index of each sprite group
	public int[][] spriteGroups = {
		{ 0, 25 }, { 27, 52 }, { 54, 89 }, { 90, 115 }, { 117, 142 },
		{ 143, 168 }, { 170, 195 }
	};
	public Image[] frenchImages;
    public static int bossSlot;
    public static int jumpStep;
    public static int animCounter;
    public static int shooting = 0;
    public static int menuItem = 0;
  public static int keyLeft = 16;
	public static int currentTrack = -1;
    public static int walkDirection;
    public static int facing;
    public static int shotCount;
    public static int hurtTimer;
    public static int stunTimer;
    public static int gateStep;
    public static int shakeTimer;
    public static int sceneTimer;
    public static int[] blockFrames = new int[25];
    public static int[] blockX = new int[25];
    public static int[] blockY = new int[25];
    public static int[] blockStates = new int[25];
    public static int[] wallPhase = new int[3];
    public static int blinkCounter;
    public static int bossJumpPhase;
    public static int bossJumpDelay;
    public static int bossJumpState;
    public static int bossShotCount;
    public static int fireHeld = 0;
    public static final byte[] blockOrder = {19, 14, 24, 9, 8, 3, 18, 13, 22, 17, 12, 2, 7, 16, 6, 11, 1, 21, 10};
    public static byte[] exitDirections = new byte[49];
    public static int climbing;

    //input keys
    final static int KEY_NUM0 = 0x1;
    final static int KEY_NUM1 = 0x2;
    final static int KEY_NUM2 = 0x4;
    final static int KEY_NUM3 = 0x8;
    final static int KEY_NUM4 = 0x10;
    final static int KEY_NUM5 = 0x20;
    final static int KEY_NUM6 = 0x40;
    final static int KEY_NUM7 = 0x80;
    final static int KEY_NUM8 = 0x100;
    final static int KEY_NUM9 = 0x200;
    final static int KEY_STAR = 0x400;
    final static int KEY_POUND = 0x800;

    // Common game action bit-masks
    final static int KEY_LEFT = 0x10000;
    final static int KEY_UP = 0x20000;
    final static int KEY_RIGHT = 0x40000;
    final static int KEY_DOWN = 0x80000;
    final static int KEY_FIRE = 0x100000;
    public final static int KEY_SOFT_LEFT = 0x200000;
    public final static int KEY_SOFT_RIGHT = 0x400000;
    // while true, paint() leaves the screen as it is
    public static boolean paintFlag = true;
    public static Command commandA = null;
    public static Command commandB = null;

    // CHEAT CODES
    public static final int[] CHEAT_CODE_A = {Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_NUM1};
    public static int cheatIndexA = 0;
    public static boolean cheatActivatedA = false;
    public static final int[] CHEAT_CODE_B = {Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_NUM2};
    public static int cheatIndexB = 0;
    public static boolean cheatActivatedB = false;
    public static final int[] CHEAT_CODE_C = {Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_NUM3};
    public static int cheatIndexC = 0;
    public static boolean cheatActivatedC = false;
}
