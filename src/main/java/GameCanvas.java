import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements PlayerListener, CommandListener {
  public GameCanvas(MIDlet mid) {
    super();
    midlet = mid;
  }

  public final void gameLoop() {
    try {
      Thread.sleep(100L);
    } catch (Exception e) {
    }
    // These are the MIDP constants for a proportional face (64), plain style (0) and small size
    // (8).
    font = Font.getFont(64, 0, 8);
    screenGraphics = getBufferGraphics();
    screenGraphics.setFont(font);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, getWidth(), getHeight());
    loadResources();
    // scale the 128-pixel base layout to the screen width
    scaleNumerator = 128;
    scaleDenominator = 128;
    // Width 176 gives numerator 160, so clipX = 8, clipWidth = 160 and bulletCount = 120. The
    // denominator stays 128. Widths under 160 keep the 1:1 scale.
    if (getWidth() >= 160) {
      scaleNumerator = 160;
    }
    if (getWidth() > 256) {
      scaleNumerator = 256;
    }
    // clipY also subtracts the width-based size, so the play area is square. It goes negative when
    // the screen is shorter than that size.
    clipX = (getWidth() - scaleNumerator) / 2;
    clipY = (getHeight() - scaleNumerator) / 2;
    clipWidth = 128 * scaleNumerator / scaleDenominator;
    bulletCount = 96 * scaleNumerator / scaleDenominator;
    cameraX = clipX;
    cameraY = clipY;
    deviceSupported = probeDevice();
    audioState = readRecord(4);
    scores[1] = readRecord(2);
    savedFlags[0] = readRecord(3);
    setCommandListener(this);
    // This overrides the initial value 300, so the first frame runs the language selection.
    screenState = 299;
    defaultScreenState = screenState;
    while (!paused) {
      lastTime = System.currentTimeMillis();
      // keep each frame at least 120 ms long
      if (lastTime < 120L + elapsedMillis) {
        if (!isPainted()) {
        }
        try {
          pause(elapsedMillis + 120L - lastTime);
        } catch (Exception e) {
        }
      }
      // This is stored before the frame's work, so the next frame's wait counts from here.
      elapsedMillis = lastTime;
      // lastButton counts frames and drives the every-tenth-frame timer below.
      lastButton++;
      if (cheatDoneA) {
        // This flips pauseRequested between 0 and 1.
        pauseRequested = 1 - pauseRequested;
        scores[0] = 0;
        endCheatA();
      }
      if (cheatDoneB) {
        // XOR toggles the current world's cleared bit, so entering the code twice undoes it.
        clearedMask ^= 1 << worldIndex;
        scores[0] = 0;
        resetLevelState();
        endCheatB();
      }
      if (cheatDoneC) {
        // This toggles bits 0–6 rather than setting them, so worlds already cleared become
        // uncleared.
        for (int i = 0; i < 7; i++) {
          clearedMask ^= 1 << i;
        }
        scores[0] = 0;
        resetLevelState();
        endCheatC();
      }
      if (screenState != defaultScreenState) {
        defaultScreenState = screenState;
      }
      // At the 120 ms minimum frame length, deathTimer2 advances at most once every 1.2 s.
      // Reaching 9 therefore takes at least about 10.8 s.
      if (activeFlags[1] == 1 && lastButton % 10 == 0) {
        deathTimer2++;
      }
      if (frameTick == 1) {
        // 999 is the initial value of currentEvent. Events 21 and 999, and those up to 10, are not
        // reissued.
        if (currentEvent > 10 && currentEvent != 21 && currentEvent != 999) {
          changeEvent(currentEvent);
        }
        frameTick = 0;
      }
      // States that continue skip updateGame for this frame. States that break fall through to the
      // camera-relative gameplay update below.
      switch (screenState) {
        case 0:
          updateSplash();
          continue;
        case 20:
        case 70:
        case 136:
        case 137:
          break;
        case 21:
          updateRestartPrompt();
          continue;
        case 50:
          updateStageIntro();
          continue;
        case 60:
          updateInfoScreen();
          continue;
        case 80:
          // Help is drawn relative to the centred play area.
          offsetX = clipX;
          offsetY = clipY;
          updateHelp();
          offsetX = 0;
          offsetY = 0;
          continue;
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
            // Once the state is 136, the inner switch below only reaches its default case.
            if (previousMode == 135) {
              screenState = 136;
              deathTimer = 0;
              activeFlags[1] = 0;
            }
            // The currentEvent check stops event 21 from being raised again every frame while
            // deathTimer2 stays at 3.
            if (deathTimer2 == 3 && currentEvent != 21) {
              if (worldIndex == 6) {
                // In world 6 the wait jumps straight to 9 unless controlState is 3.
                if (controlState != 3) {
                  deathTimer2 = 9;
                }
              } else {
                changeEvent(21);
              }
            }
            if (deathTimer2 >= 9) {
              activeFlags[1] = 0;
              initStage = 0;
              deathTimer2 = 0;
              deathTimer = 0;
              // States 105, 115 and 125 each move on to the next state, with controlState set to
              // 1, 2 or 3.
              switch (screenState) {
                case 105:
                  controlState = 1;
                  // restartStage puts the player back at (0, 64).
                  restartStage();
                  screenState = 110;
                  continue;
                case 115:
                  controlState = 2;
                  restartStage();
                  screenState = 120;
                  continue;
                case 125:
                  controlState = 3;
                  restartStage();
                  screenState = 130;
                  // restore the level map from its saved copy
                  for (int i = 0; i < tileMap.length; i++) {
                    tileMap[i] = backupData[i];
                  }
                  grabbing = 0;
                  rebuildLevel();
                  continue;
                case 140:
                  screenState = 50;
                  inputCooldown = 3;
                  actionDelay = 0;
                  if (worldIndex == 6) {
                    if (stageIndex != 7) {
                      screenState = 20;
                      Graphics graphics = getBufferGraphics();
                      drawTile(graphics, 0, 8, 8, 112, 32, 137);
                      drawTile(graphics, 0, 8, 8, 112, 40, 107);
                      drawTile(graphics, 0, 8, 8, 112, 48, 107);
                      drawTile(graphics, 0, 8, 8, 112, 56, 107);
                      // The map index is world*2016 + stage*252 + row*18 + column, which gives 18
                      // columns by 14 rows per stage and 8 stages per world. Offset 90+15 is row
                      // 5, column 15, the cell under pixel (112, 32) drawn just above. The byte
                      // -119 stores tile 137, which wraps past 127.
                      tileMap[worldIndex * 2016 + stageIndex * 252 + 90 + 15] = -119;
                      tileMap[worldIndex * 2016 + stageIndex * 252 + 108 + 15] = 107;
                      tileMap[worldIndex * 2016 + stageIndex * 252 + 126 + 15] = 107;
                      tileMap[worldIndex * 2016 + stageIndex * 252 + 144 + 15] = 107;
                      spawnActor(64, 72, 520 + randomInt(3));
                      spawnActor(72, 72, 520 + randomInt(3));
                      spawnActor(80, 72, 520 + randomInt(3));
                      spawnActor(88, 72, 520 + randomInt(3));
                      changeEvent(17);
                      continue;
                    }
                    // Stage 7 of world 6 goes to state 200 (updateEnding) only when controlState
                    // is 3. Otherwise the state stays 140.
                    if (controlState == 3) {
                      screenState = 200;
                    }
                    continue;
                  }
                  startLevel(0);
                  continue;
                default:
                  continue;
              }
            }
          }
          break;
        case 150:
          clearBackground(screenGraphics);
          offsetX = cameraX;
          offsetY = cameraY;
          updateCutscene();
          offsetX = 0;
          offsetY = 0;
          // The cutscene may narrow the clip, so it is widened back to the full screen afterwards.
          screenGraphics.setClip(0, 0, getWidth(), getHeight());
          continue;
        case 160:
          clearBackground(screenGraphics);
          offsetX = cameraX;
          offsetY = cameraY;
          updateCutsceneEnd();
          offsetX = 0;
          offsetY = 0;
          screenGraphics.setClip(0, 0, getWidth(), getHeight());
          continue;
        case 170:
          updateScores();
          continue;
        case 200:
          updateEnding();
          continue;
        case 210:
          updateCredits();
          continue;
        case 290:
          updateTitle();
          continue;
        case 299:
          updateLanguageSelect();
          continue;
        case 300:
          updateStartup();
          continue;
        default:
          continue;
      }
      // Gameplay draws relative to the camera. The offsets go back to 0 so that later drawing is
      // unshifted.
      offsetX = cameraX;
      offsetY = cameraY;
      // An exception in one frame's update is dropped, and the loop carries on with the next
      // frame.
      try {
        updateGame();
      } catch (Exception e) {
      }
      offsetX = 0;
      offsetY = 0;
    }
  }

  /**
   * Ammo is not touched here; refillAmmo resets it separately.
   */
  public static void resetLevelState() {
    transitionTimer = 30;
    attackMode = 0;
    animFrame = 0;
    initStage = 0;
    comboCount = 0;
    bossEnergy = 0;
    weaponType = 0;
    jumpState = 0;
    jumpPhase = 0;
    hitCount = 0;
    bonusUnlocked = 0;
    attackTimer = 0;
    fireCooldown = 0;
    bonusState = 0;
    grabbing = 0;
    // checkpointPositions holds two entries per stage, 8 stages per world and 7 worlds, 112 in
    // all.
    actors[0][3] = checkpointPositions[worldIndex * 16 + stageIndex * 2];
    actors[0][4] = -16;
    actors[0][5] = 20;
    // The enemy grid is 5 rows spaced 8 pixels apart from y 40, all at x -8. The frame is row*15 +
    // col + 10; for example, row 2, column 3 gives 43.
    for (int row = 0; row < 5; row++) {
      for (int col = 0; col < 5; col++) {
        enemyX[row * 5 + col] = -8;
        enemyY[row * 5 + col] = 40 + row * 8;
        enemyFrame[row * 5 + col] = row * 15 + col + 10;
        enemyState[row * 5 + col] = 0;
      }
    }
    bossPhase[0] = 0;
    bossPhase[1] = 20;
    bossPhase[2] = 0;
    bossPos[0] = 70;
    bossPos[1] = 64;
    bossAnim[0] = 1;
    bossAnim[1] = 20;
    bossAnim[2] = 15;
    bossPhaseStep = 0;
    bossSwing = 0;
    bossTimer = 0;
    flashTimer = 0;
    pendingBonus = 0;
    birdState[0] = 0;
    birdState[1] = 2;
    birdState[2] = 0;
    birdState[3] = 3;
    birdPos[0] = 0;
    birdPos[1] = 0;
    turretHealth[0] = 6;
    turretHealth[1] = 6;
    turretHealth[2] = 6;
    turretHealth[3] = 6;
    turretHealth[4] = 6;
    turretHealth[5] = 6;
    turretHealth[6] = 6;
  }

  public static void refillAmmo() {
    ammo[0] = 20;
    ammo[1] = 20;
    ammo[2] = 20;
    ammo[3] = 20;
    ammo[4] = 20;
    ammo[5] = 20;
    ammo[6] = 20;
  }

  public static void restartStage() {
    actors[0][3] = 0;
    actors[0][4] = 64;
    facing = 0;
    hitCount = 0;
    // actors[0][6] must be a valid row of spriteDefs.
    spriteDefs[actors[0][6]][8] = 0;
    resetActors();
  }

  // replaces the 2x2 block of map tiles at (x, y) with its broken form
  public static void markBrokenTiles(int x, int y) {
    int newTile = 0;
    // Pixel (x, y) maps to the tile one column and one row further on. For example, x=16, y=24
    // gives column 3, row 4, and the block covers columns 3–4 and rows 4–5. Only the top-left tile
    // decides the replacement.
    byte tile = tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 8) / 8 * 18 + (x + 8) / 8];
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
    // Tiles other than the five listed leave the map unchanged.
    if (newTile != 0) {
      tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 8) / 8 * 18 + (x + 8) / 8] = (byte) newTile;
      tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 8) / 8 * 18 + (x + 16) / 8] = (byte) newTile;
      tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 16) / 8 * 18 + (x + 8) / 8] = (byte) newTile;
      tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 16) / 8 * 18 + (x + 16) / 8] = (byte) newTile;
    }
  }

  public void spawnActor(int x, int y, int type) {
    int actorType = type;
    int slot = findFreeActor();
    // Fields 1, 2, 7, 11 and 12 are not reset here and keep whatever the slot held before.
    actors[slot][6] = actorType;
    actors[slot][0] = 1;
    actors[slot][3] = x;
    actors[slot][4] = y;
    actors[slot][5] = 0;
    actors[slot][8] = 0;
    actors[slot][9] = 0;
    actors[slot][10] = 0;
    actors[slot][13] = 0;
    // Type 28 also breaks the map tiles under its spawn point.
    if (type == 28) {
      markBrokenTiles(x, y);
    }
  }

  public void drawShadowedText(Graphics graphics, int x, int y, String text) {
    // The black copies, offset one pixel right and/or down, are drawn first. The white pass must
    // come last to stay on top.
    graphics.setColor(0, 0, 0);
    drawText(graphics, text, x + 1, y + 1);
    drawText(graphics, text, x, y + 1);
    drawText(graphics, text, x + 1, y);
    graphics.setColor(255, 255, 255);
    drawText(graphics, text, x, y);
  }

  // outlined red title with two lines of text below it
  public void drawMessageBox(Graphics graphics, String title, String line1, String line2) {
    int lineHeight = 17;
    // The position is (12, 65) in the 128-unit layout, which is (15, 81) past the clip origin at
    // scale 160. lineHeight is not scaled.
    int x = clipX + 12 * scaleNumerator / scaleDenominator;
    int y = clipY + 65 * scaleNumerator / scaleDenominator;
    // White copies at the surrounding offsets form the outline before the red pass.
    graphics.setColor(255, 255, 255);
    drawText(graphics, title, x, y + 1);
    drawText(graphics, title, x + 1, y + 1);
    drawText(graphics, title, x + 1, y);
    drawText(graphics, title, x + 1, y);
    drawText(graphics, title, x, y - 1);
    drawText(graphics, title, x - 1, y - 1);
    drawText(graphics, title, x - 1, y);
    drawText(graphics, title, x - 1, y + 1);
    graphics.setColor(255, 0, 0);
    drawText(graphics, title, x, y);
    drawShadowedText(graphics, x, y + lineHeight, line1);
    drawShadowedText(graphics, x, y + 2 * lineHeight, line2);
  }

  public static int phase = 0;

  /**
   * Only 128, 160 or 256 is assigned here, and the denominator is always 128, so scaled sizes stay
   * integers for multiples of 4.
   */
  public static int scaleNumerator;

  public static int scaleDenominator;
  public static int clipX, clipY, clipWidth;

  public static int bulletCount;

  public static int cameraX, cameraY;

  /**
   * These are non-zero only while a screen draws relative to the clip or camera origin.
   */
  public static int offsetX = 0, offsetY = 0;

  public static boolean paused = false;

  public static int gameStatus;
  public static long lastTime = 0, elapsedMillis = 0;
  /**
   * Counts frames of the game loop.
   */
  public static int lastButton = 0;

  public static boolean deviceSupported;

  public IniReader scene;

  public static String[] texts;

  public static int langIndex = 0;

  public static int keyState2;

  public static String[] labels;

  public static String[] messages;

  public Player[] players = new Player[24];

  public static int currentLanguage = -1;

  public static final int[] mapBuffer = new int[1500];

  // per-frame movement offsets
  public static final byte[][] motionTables = { { 7, 7, 4, 4, 3, 2, 1, 1 }, { 0 }, { 0 }, { 0 },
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

  public static final byte[][] levelParams = { { 3, 1, 10, 1, 2, 3, 1, 0, 5 }, { 2, 1, 2, 1, 7, 2, 1, 0, 1 },
    { 1, 2, 2, 1, 4, 1, 5, 0, 1 }, { 2, 2, 2, 1, 1, 4, 2, 0, 1 }, { 2, 2, 2, 4, 1, 1, 1, 0, 1 },
    { 1, 5, 4, 1, 2, 1, 1, 0, 2 }, { 5, 2, 2, 2, 0, 4, 7, 0, 2 }, { 1, 1, 2, 1, 2, 2, 2, 0, 1 },
    { 1, 1, 10, 1, 4, 1, 2, 0, 3 }, { 1, 1, 1, 1, 1, 4, 1, 0, 1 } };

  /**
   * The size is 7 worlds × 8 stages × 2 entries.
   */
  public static int checkpointPositions[] = new int[112];

  public static int frameTick;

  /**
   * gameLoop replaces this with 299 before the first frame.
   */
  public static int screenState = 300;
  public static int defaultScreenState = 300;

  public static int previousMode;

  public static int initStage = 0;
  public static int lives = 2;

  public static int actionDelay = 0, inputCooldown = 0;

  public static int facing, difficulty;

  public static int attackLock = 0;
  public static int comboCount2;

  public static int worldIndex, stageIndex;
  public static int[] scores = new int[2];

  public static int jumpPhase, jumpState;
  public static int attackHold = 0;
  public static int hitCount;
  public static int transitionTimer;

  public static int attackTimer2 = 0, fireCooldown;
  public static int hurtTimer;

  public static int weaponType, prevWeapon;

  public static int animFrame, comboCount;
  public static int endAnimStep;

  public static int[] ammo = new int[7];
  public static int clearedMask, grabbing, bonusUnlocked, attackTimer;
  public static int deathTimer, deathTimer2;

  public static int flagA = 0, audioState = 0, flagB = 0;
  public static int bonusState, playerSlot, projectileSlotAlt;

  public static int[] enemyFrame = new int[25], enemyX = new int[25],
  enemyY = new int[25], enemyState = new int[25], bossPhase = new int[3];
  public static int blinkTimer;
  public static int[] birdState = new int[5], turretHealth = new int[7],
  birdPos = new int[2], bossPos = new int[2], bossAnim = new int[4];
  public static int bossSwing, bossTimer, flashTimer, bossPhaseStep, pendingBonus,
  blinkFlag,
  lastHitSprite;

  public static int keyNone = 0;
  public static int keyFirst = 17, keyDown = 19;
  public static int keyUpCode = 16;
  public static int keyDownCode = 18, keyFire = 10,
  actionButtonA = 11, actionButtonB = 20, keyAltFirst = 2, keyAltSecond = 8,
  keyCodeA = 4,
  keyCodeB = 6, keyCodeC = 10, altButtonA = 0, altButtonB = 5;
  public static int spawnCount = 1, controlState;
  public static int fromBack = 0;

  public static int savedFlags[] = new int[2];
  public static int activeFlags[] = new int[2];
  public static int introStep = 0;
  public static final byte[] jumpTable = { 19, 14, 24, 9, 8, 3, 18, 13, 22, 17, 12, 2,
    7,
    16, 6, 11, 1, 21, 10 };

  public static byte[] tileMap;
  public static byte[] backupData;

  public static byte[] solidTiles = new byte[144];

  public static byte[] header = new byte[49];
  public static Image[] backgroundImages = new Image[8];
  public static Image[] iconImages = new Image[8];

  public static Image[] spriteImages = new Image[196];

  public static Image[] uiImages = new Image[4];
  public static Image[] hudImages = new Image[2];
  public int[][] spriteRanges = { { 0, 25 }, { 27, 52 }, { 54, 89 }, { 90, 115 }, {
    117, 142
  }, { 143, 168 }, { 170, 195 } };
  public int[] bossSpriteIndex = { 26, 53, 116, 169 };

  public static final byte colorTable[][] = {
    { (byte) 253, (byte) 229, (byte) 161, 1, (byte) 233, (byte) 217, 3, 115,
      (byte) 239, (byte) 255, (byte) 255, (byte) 255, 1, 1, 1, (byte) 255,
      (byte) 255,
      (byte) 255, (byte) 255, 35, (byte) 196, 30, 0, 0, 0, 6 },
    { (byte) 253, (byte) 229, (byte) 161, 115, 115, 115, (byte) 255, (byte) 255,
      (byte) 255, 1, 1, 1, (byte) 255, (byte) 255, (byte) 255, 36, 50,
      (byte) 164,
      (byte) 197, 0, 0, 0, 5 },
    { (byte) 253, (byte) 229, (byte) 161, (byte) 255, (byte) 178, 9,
      (byte) 255, (byte) 255, (byte) 255, 1, 1, 1, (byte) 255, (byte) 255,
      (byte) 255, (byte) 192, (byte) 179, 96, 69, 0, 0, 0, 5 },
    { (byte) 253, (byte) 229, (byte) 161, 33, 57, (byte) 239, (byte) 255,
      (byte) 255, (byte) 255, 1, 1, 1, (byte) 255, (byte) 255, (byte) 255, 27,
      2,
      73, 90, 0, 0, 0, 5 },
    { (byte) 253, (byte) 229, (byte) 161, 1, (byte) 153, 1, (byte) 255,
      (byte) 255,
      (byte) 255, 1, 1, 1, (byte) 255, (byte) 255, (byte) 255, (byte) 219, 101,
      21, 40, 0, 0, 0, 5 },
    { (byte) 253, (byte) 229, (byte) 161, (byte) 223, 41, 1, (byte) 255,
      (byte) 255,
      (byte) 255, 1, 1, 1, (byte) 255, (byte) 255, (byte) 255, 49, 99,
      (byte) 141, 89,
      0, 0, 0, 5 },
    { (byte) 253, (byte) 229, (byte) 161, (byte) 174, (byte) 174, 45,
      (byte) 255,
      (byte) 255, (byte) 255, 1, 1, 1, (byte) 255, (byte) 255, (byte) 255,
      (byte) 133,
      55, (byte) 131, (byte) 128, 0, 0, 0, 5 }
  };

  public static Graphics screenGraphics;

  public static short spriteDefs[][];
  public static int actors[][];

  public static int entityFlags[] = new int[527];
  public static int entityState[] = new int[172];

  public static int attackMode;

  public static int menuCursor = 0;

  public static int randomToggle = 0;
  public static int lastRandom = 0;

  public static Random random = new Random();

  /**
   * 999 marks the starting state, and the game loop never reissues it.
   */
  public static int currentEvent = 999;
  public static int objectX[] = new int[2], objectY[] = new int[2];

  public static int endReason = 0;
  public static int bossEnergy;

  public static MIDlet midlet;

  public static int pauseRequested = 0;

  public static Font font;

  public static String[] bossNames;

  public static int[] levelBest = new int[5];

  public Image[] flagImages;
  public static String[] instructionLines;

  public static int scrollOffset;
  public static int visibleLines;

  public static boolean canPaint = true;
  public static Command softKeyLeft = null;

  public static Command softKeyRight = null;
  public static int keyState;
  private static Image backBuffer;

  // key sequence #00#1
  public static final int[] cheatCodeA = { 35, 48, 48, 35, 49 };
  /**
   * Progress through cheatCodeA. The codes are MIDP key codes: 35 is KEY_POUND and 48–51 are
   * KEY_NUM0 to KEY_NUM3.
   */
  public static int cheatPosA = 0;
  /**
   * The game loop acts on this flag once per frame and then calls endCheatA.
   */
  public static boolean cheatDoneA = false;
  // key sequence #00#2
  public static final int[] cheatCodeB = { 35, 48, 48, 35, 50 };
  public static int cheatPosB = 0;
  public static boolean cheatDoneB = false;
  // key sequence #00#3
  public static final int[] cheatCodeC = { 35, 48, 48, 35, 51 };
  public static int cheatPosC = 0;
  public static boolean cheatDoneC = false;
}
