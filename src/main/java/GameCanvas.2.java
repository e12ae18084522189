import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameCanvas
extends Canvas
implements PlayerListener, CommandListener
{

	// init stages
	private static final int GAME_STATE_INIT   = 0;
	private static final int GAME_STATE_AUDIO  = 1;

	// audio states
	private static final int AUDIO_STATE_ON    = 0;
	private static final int AUDIO_STATE_PRE   = 1;
	private static final int AUDIO_STATE_OFF   = 2;

	// screen states
	protected static final int STATE_TITLE       = 130;
	protected static final int STATE_END_MENU    = 200;
	protected static final int STATE_LANG_SELECT = 300;

	// actor data indices
	private static final int DATA_ACTIVE = 0;
	private static final int DATA_HP     = 5;
	private static final int DATA_SPRITE = 6;

	public static int phase = 0;
	public static int xScale;
	public static int yScale;
	public static int xScalePrev;
	public static int yScalePrev;
	public static int clipW;
	public static int clipH;
	public static int cameraX;
	public static int cameraY;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static boolean paused = false;
	// loading bar progress
	public static int gameStatus;
	public static boolean sound;

	public IniReader scene;
	public static String[] texts;
	public static int langIndex = 0;

	// language screen
	public static int keyState2;
	public static String[] labels;
	public static String[] commandLabels;
	public static int currentTrack = -1;

	// game data
	public static final int[] LEVEL = new int[1500];
	public static int[] stageTable = new int[112];
	public static int tableIndex;
	public static int screenState = STATE_LANG_SELECT;
	public static int lastState = STATE_LANG_SELECT;
	public static int initStage = 0;
	public static int generalTimer = 0;
	public static int imgNum = 0;
	public static int endAnimTimer;
	public static int curStage;
	public static int curLevel;
	public static int weaponType;
	public static int endAnimStep;
	public static int[] ammo = new int[7];
	public static int levelsCleared;
	public static int flagA = 0;
	public static int audioState = AUDIO_STATE_ON;

	// key bit positions
	public static int leftKeyBit = 16;
	public static int okKeyBit = 20;
	public static int leftKeyBitAlt = 4;
	public static int okKeyBitAlt = 5;

	public static int[] checkpoints = new int[2];
	public static byte[] LEVEL_TILES;
	public static Image[] BACKGROUND = new Image[8];
	public static Image[] uiImages = new Image[8];
	public static Image[] sprites = new Image[196];

	// first and last sprite index of each sprite group
	public int[][] spriteGroups = {
		{ 0, 25 }, { 27, 52 }, { 54, 89 }, { 90, 115 }, { 117, 142 },
		{ 143, 168 }, { 170, 195 }
	};

	public int[] bossSpriteIndex = {
		26, 53, 116, 169
	};

	public static Graphics g;
	public static short[][] spriteDefs;
	public static int[][] actors;
	public static int[] jumpType = new int[172];
	public static int randomToggle = 0;
	public static int lastRandom = 0;
	public static Random random = new Random();
	public static int curEvent = 999;
	public static int bossEnergy;
	public static Font font;
	public static String[] bossName;
	public Image[] flags;
	public static String[] instructionLines;

	/**
	* Draw text with the bitmap font
	* @param g drawing graphics
	* @param x x position
	* @param y y position
	* @param text string to draw
	*/
	public void drawText(Graphics g, int x, int y, String text) {
		int posX = x;
		int xAdvance = 8;
		int yAdvance = 8;
		int aux = 0;
		String character = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZcr.,'!";
		for (int i = 0; i < text.length(); i++) {
			// Characters outside the set are skipped but still advance 8 pixels. A character's
			// index in the set is its tile in image set 6.
			if (character.indexOf(text.charAt(aux)) != -1) {
				drawTileScaled(g, 6, xAdvance, yAdvance, posX, y, character.indexOf(text.charAt(aux)));
			}
			posX += 8;
			aux++;
		}
	}

	/**
	* Draw centered text on canvas
	*/
	public void drawCenteredText(Graphics g, int y, String text) {
		int x = (getWidth() - font.stringWidth(text)) / 2;
		drawString(g, x, y, text);
	}

	//language menu
	public final void loadLooney() {
		if (initStage == GAME_STATE_INIT) {
			try {
				uiImages[1] = Image.createImage("/1.png");
				uiImages[2] = Image.createImage("/2.png");
			} catch (Exception e) { }
			try { 
				scene = new IniReader("lang.txt");
			} catch (Exception e) { }
			String aux[] = scene.getSection("lang");
			scene.sections.clear(); // deallocate memory
			scene = null; // deallocate memory
			System.gc();
			labels = new String[aux.length];
			commandLabels = new String[aux.length];

			int j = 0;
			String file = null;
			final String filePrefix = "/text__";
			for (int i = 0; i < aux.length; i++) {
				int indexOfComma = aux[i].indexOf(",");
				labels[j] = aux[i].substring(0, indexOfComma);
				commandLabels[j] = aux[i].substring(indexOfComma + 1, aux[i].length());
				try {
					// keep the language only if its text file exists
					file = filePrefix + labels[j] + ".txt";
					// getResourceAsStream gives null for a missing file, and closing a stream
					// built on null throws. In that case j is not advanced and the next entry
					// overwrites this slot, so the first keyState2 labels are the languages that
					// have a text file.
					new DataInputStream(this.getClass().getResourceAsStream(file)).close();
					file = null;
					System.gc();
					j++;
				} catch (Exception e) { }
			}
			keyState2 = j;
			file = null;
			System.gc(); // deallocate memory
			
			// Without sound, the saved language from record 1 is applied and no keys are read.
			if (!sound) {
				langIndex = readRecord(1);
				loadLanguage(langIndex);
				screenState = STATE_LANG_SELECT;
				return;
			}
			String lang = System.getProperty("microedition.locale");
			if (lang != null) {
				// The first label the locale starts with wins, so "fr_FR" matches "fr". No match
				// falls back to index 0.
				for (langIndex = 0; langIndex < keyState2 && (!lang.startsWith(labels[langIndex])); langIndex++);
				if (langIndex >= keyState2) {
					langIndex = 0;
				}
			} else {
				langIndex = 0;
			}
			setSoftKeys("OK", null);
			generalTimer = 0;
			initStage = 1;
		}
		
		// Keys are acted on only while generalTimer is 0. Every handled press sets it to 1, so
		// later keys are ignored until it is reset to 0.
		if (generalTimer == 0) {
			final int keyState = readKeys();
			// With the default okKeyBit of 20, 0x100000 is the same bit as 1 << okKeyBit; 0x200000
			// is bit 21.
			if ((keyState & 0x100000) != 0 || (keyState & 1 << okKeyBit) != 0
					|| (keyState & 1 << okKeyBitAlt) != 0 || (keyState & 0x200000) != 0) {
				generalTimer = 1;
				setSoftKeys(null, null);
				uiImages[0] = null;
				System.gc();
				loadLanguage(langIndex);
				initStage = GAME_STATE_INIT;
				screenState = STATE_LANG_SELECT;
			} else if ((keyState & 1 << leftKeyBit) != 0 || (keyState & 1 << leftKeyBitAlt) != 0) {
				generalTimer = 1;
				langIndex--;
				if (langIndex < 0) {
					langIndex = keyState2 - 1;
				}
			} else if (keyState != 0) {
				generalTimer = 1;
				langIndex++;
				if (langIndex >= keyState2) {
					langIndex = 0;
				}
			}
		} 
		int aa = getHeight() * 2 / 3;

		g.setColor(0x0000a8);
		g.fillRect(0, 0, getWidth(), getHeight());
		setCurrentLanguage(g);
		g.setColor(0xffffff);
		drawCenteredText(g, aa, "<< " + commandLabels[langIndex] + " >>");
		repaintNow();
	}

	//load selected language
	public void loadLanguage(int p) {
		final String filePrefix = "/text__";
		final String str = labels[p];
		try { 
			texts = null;
			instructionLines = null;
			System.gc(); //deallocate memory
			scene = new IniReader(filePrefix + str + ".txt");
			texts = scene.getSection("game");
			// fill is the side margin beyond a 128-wide layout. A 240-wide screen gives 56 and a
			// wrap width of 240 - 112 - 16 = 112. Screens 128 wide or narrower get 0.
			final int fill = Math.max(0, (getWidth() - 128) / 2); 
			// In Java source "\\n" is a backslash followed by n, not a newline character.
			instructionLines = wrapText(
					scene.getSection("instr")[0] + 
					"\\n\\n" + "Megaman" + 
					"\\n" + "Version: " + ((MIDlet)Rock.getInstance()).getAppProperty("MIDlet-Version") + 
					"\\n" + scene.getSection("instr")[1], (getWidth() - fill * 2) - 16);
			// The index is saved only when the text file loaded; any exception above skips this.
			writeRecord(1, p);
			scene.sections.clear(); // deallocate memory
			scene = null; // deallocate memory
			System.gc(); // perform garbage collection
		} catch (Exception e) { }
		try {
			//flags
			if (str.equals("fr") && flags == null) {
				// Flag images are loaded only for fr and released when another language is chosen.
				flags = new Image[2];
				for (int i = 0; i < flags.length; i++) {
					flags[i] = Image.createImage(
							"/" + str + i + ".png"); 
				}
			} else if (!str.equals("fr") && flags != null) {
				for (int i = 0; i < flags.length; i++) {
					flags[i] = null;
				}
				flags = null;
				System.gc(); // deallocate memory
			}
		} catch (Exception e) { }
	}

	//load game resources
	private final void loadMine() {
		if ((initStage == GAME_STATE_INIT)) {
			initStage = GAME_STATE_AUDIO;
		}

		bossName = new String[]{
			"CUTMAN", "GUTSMAN", "ICEMAN", "BOMBMAN","FIREMAN", "ELECMAN", "DrWILY"
		};

		try {
			loadResources();
		} catch (Exception e) { }
		drawLoadingBar();
		loadGameData(true);
		drawLoadingBar();
		loadUiImages("Img");
		BACKGROUND = new Image[8];
		drawLoadingBar();
		initStage = GAME_STATE_INIT;
		screenState = 0;
	}

	public void drawLoadingBar() {
		final int y = (getHeight() / 2) - 26;
		final int width = (getWidth() / 2) + 50;
		final int x = (getWidth() - width) / 2;
		g.setColor(0x00000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		int barTotal = 51;
		// Every call advances gameStatus, so the bar grows with the number of calls and stops
		// after 51. At 51 the colour is (255, 255, 251), still within 0 to 255.
		final int barWidth = Math.min(gameStatus++, barTotal);
		g.setColor(0xffffff);
		// texts must already be loaded by loadLanguage.
		drawCenteredText(g, y + 16, texts[0]);
 
		g.drawRect(
			x - 2,
			y + 38,
			width + 2, 15);
		g.setColor(0x000000);
		g.fillRect(x - 1, y + 39, width + 1, 14);

		g.setColor(5 * barWidth, 5 * barWidth, (200 + barWidth));
		// For a 240-wide screen width is 170, so after 10 calls the fill is 10 * 170 / 51 = 33
		// pixels.
		g.fillRect(x, y + 40, barWidth * width / barTotal, 12);
		repaintNow();
		Thread.yield();
	}// end drawLoadingBar

	//load Image
	public void loadUiImages(String str) {
		for (int i = 0; i < uiImages.length; i++) {
			if (uiImages[i] == null) {
				try {
					// Slot 4 has no PNG. It loads sprite sets 0 and 7 and stays null, so every
					// call retries them; loadSpriteSet returns at once when they are loaded.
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

	public void reloadUiImages() {
		try {
			// Groups 1 to 6 are released, while group 0 and the boss sprites stay.
			for (int i = 1; i < spriteGroups.length; i++) {
				unloadSpriteSet(i);
			}
			uiImages[1] = Image.createImage("/1.png");
			uiImages[2] = Image.createImage("/2.png");
		} catch (Exception e) { }
	}

	public void releaseUiImages() {
		uiImages[1] = null;
		uiImages[2] = null;
		System.gc();
	}

	public void loadSpriteGroup(int group) {
		if (group == 0) {
			return;
		}
		// Groups 1 to 6 are exclusive: every other loaded one is released first. Group 0 and the
		// boss sprites are never released here.
		for (int i = 1; i < 7; i++) {
			if (sprites[spriteGroups[i][0]] != null && i != group) {
				unloadSpriteSet(i);
			}
		}

		System.gc();
		// restored after loading
		int tempVar = currentTrack;
		if (audioState == AUDIO_STATE_ON) {
			playSound(9, false);
		}

		// If the group is already loaded, the method waits one second instead, with sound 9
		// playing when audio is on.
		if (sprites[spriteGroups[group][0]] == null) {
			loadSpriteSet(group);
		} else {
			try {
				Thread.sleep(1000);
			} catch(Exception e) {}
		}
		if (audioState == AUDIO_STATE_ON) {
			stopCurrentSound();
		}
		currentTrack = tempVar;
	}

	public void loadSpriteSet(int set) {
		// A set counts as loaded when its first sprite is present. Set 7 is the boss sprites.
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
			// Ranges are inclusive, so group 0 reads 26 images and set 7 reads 4.
			for (int i = 0; i < spriteGroups[set][1] - spriteGroups[set][0] + 1; i++) {
				try {
					byte[] temp;
					// A failed image leaves its sprite null, and reading continues with the next
					// length.
					length = in.readInt();
					temp = new byte[length];
					in.readFully(temp);
					sprites[spriteGroups[set][0] + i] = Image.createImage(temp, 0, length);
					temp = null;
					System.gc(); // deallocate memory
				} catch (Exception e) { }
			}
		} else {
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
			for (int i = spriteGroups[set][0]; i <= spriteGroups[set][1]; i++) {
				sprites[i] = null;
			}
		} catch (Exception e) { }
	}

	public void resumeLevel(int sg) {
		int temp = 0;
		int count2 = 1;

		setSoftKey(0, null);

		System.gc(); // deallocate memory

		g.setColor(0x00000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);

		if (screenState != STATE_END_MENU) {
			// XOR flips bit curStage, so a stage whose bit is already set gets it cleared.
			levelsCleared ^= 1 << curStage;
		}
		saveHighScore();

		// Only flagA 10 or 11 persists the cleared-stage bits to record 3 and checkpoints[0].
		switch (flagA) {
			case 10:
			case 11:
				writeRecord(3, levelsCleared);
				checkpoints[0] = levelsCleared;
			break;
		}
	}

	public void loadGameData(boolean fromLoadMine) {
		// sprite definition search index, kept across actors
		int spriteIndex = 0;

		if (fromLoadMine) {
			drawLoadingBar();
		}

		//load sprite data block
		try {
			DataInputStream d = new DataInputStream(this.getClass().getResourceAsStream("/e.d"));
			// Each row has 38 slots but only the first 37 are read, so the last slot stays 0. The
			// file must hold 527 * 37 = 19499 shorts, which is 38998 bytes.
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

		if (fromLoadMine) {
			drawLoadingBar();
		}

		actors = new int[256][15];
		for(int i = 0; i < 15; i++) {
			actors[0][i] = LEVEL[i];
		}

		if (fromLoadMine) {
			drawLoadingBar();
		}

		for (int n = 1; n <= 172; n++) {
			for (int i = 0; i < 15; i++) {
				// Records start every 8 entries but 15 values are copied, so each actor also takes
				// the first 7 values of the next record. The last read, LEVEL[172 * 8 + 14] =
				// 1390, stays inside the 1500 entries.
				actors[n][i] = LEVEL[n*8+i];
			}
			// The search never restarts from 0, so sprite ids in LEVEL must appear in the same
			// order as column 0 of spriteDefs. If an id is not found, the method returns: this
			// actor and later ones keep the raw id, and the last loading-bar step is skipped.
			while (spriteDefs[spriteIndex][0] != LEVEL[n*8+6]) {
				if (++spriteIndex == 527) {
					return;
				}
			}
			actors[n][DATA_SPRITE] = spriteIndex;
		}

		if (fromLoadMine) {
			drawLoadingBar();
		}
	}//end loadGameData

	//stage loading
	public static void resetStageState() {
		int i = 1;
		int player = 0;
		for (i = 1; i < 172; i++) {
			actors[i][DATA_ACTIVE] = 0;
			actors[i][13] = 0;
			actors[i][14] = 0;
		}
		for(i = 0; i < 172; i++) {
			jumpType[i] = 0;
		}

		// On stage 6, level 7 the current actors are kept unless the title screen is showing.
		if ((curStage != 6 || curLevel != 7) || (screenState == STATE_TITLE)) {
			// Records whose stage and level fields, stored plus one, match are packed into slots
			// from 1 upward. player counts the filled slots and i counts the scanned records.
			for (i = player = 1; i < 173; i++) {
				jumpType[player] = 0;
				if (curLevel + 1 == LEVEL[i*8+2] && curStage + 1 == LEVEL[i*8+1]) {
					actors[player][DATA_ACTIVE] = 0;
					for(int j=0;j<15;j++)
					{
						actors[player][j] = LEVEL[i*8+j];
					}
					actors[player][13] = 0;
					actors[player][10] = 0;
					actors[player][11] = 0;
					actors[player][12] = 0;
					actors[player][14] = 0;
					if (actors[player][DATA_SPRITE] == 28 && ((((levelsCleared & 1 << curStage) == 1 << curStage) || (curStage == 6)))) {
						placeEntity(actors[player][3], actors[player][4]);
					}
					// On level 7 an actor starts active only if the stage's bit in levelsCleared
					// is set, or on stage 6.
					if (curLevel == 7) {
						int stageCleared = 1 << curStage;
						if((levelsCleared & stageCleared) != stageCleared && (curStage != 6)) {
							actors[player][DATA_ACTIVE] = 0;
						} else {
							actors[player][DATA_ACTIVE] = 1;
						}
					} else {
						actors[player][DATA_ACTIVE] = 1;
					}
					player++;
				}
			}
		}

		endAnimStep = 0;
		endAnimTimer = 0;
		System.gc(); // deallocate memory
	}

	public void changeEvent(int eventId) {
		if (audioState == AUDIO_STATE_OFF) {
			return;
		}

		// OFF plays nothing. ON plays only ids 6, 9, and 11 and above. PRE plays only ids up to
		// 10, plus 20, 22 and 23.
		if (audioState == AUDIO_STATE_ON && (eventId < 11) && eventId != 6 && eventId != 9) {
		    return;
		}

		if (audioState == AUDIO_STATE_PRE && ((eventId > 10) && eventId != 20 && eventId != 22 && eventId != 23)) {
		    return;
		}

		// Ids below 11, and ids 20 and 21, get false as the second argument; all others get true.
		if (eventId < 11 || eventId == 20 || eventId == 21) {
			playSound(eventId, false);
		} else {
			playSound(eventId, true);
		}
		// endEvent resets this to 999, its initial value.
		curEvent = eventId;
	}//end changeEvent

	public void endEvent() {
		//off audio
		if (audioState == AUDIO_STATE_OFF) {
			return;
		}
		stopCurrentSound();
		curEvent = 999;
	}//end endEvent

	public static int nextRandom(int bitMask) {
		// A non-negative mask keeps the result non-negative even when nextInt is negative, so 0x0F
		// gives 0 to 15. randomToggle flips whenever the value differs from the previous one.
		int temprandom = random.nextInt() & bitMask;
		if (lastRandom != temprandom) {
			randomToggle ^= 1;
		}
		lastRandom = temprandom;
		return temprandom;
	}

	public void drawHud() { // drawStageInfo
		// The layout uses a 128-wide base grid scaled by xScale / yScale, multiplying before
		// dividing to keep precision. With xScale 15 and yScale 8, y 96 becomes 180. scaleValue
		// shifts the bars 1 pixel left when scaling up.
		final int scaleValue = (xScale > yScale) ? 1 : 0;

		//01. HUD background
		g.setColor(0x848484);
		g.fillRect(
			(0 * xScale / yScale) + cameraX,
			(((96)) * xScale / yScale) + cameraY,
			((128) * xScale / yScale),
			((16) * xScale / yScale));

		//02. Player HP border
		g.setColor(0x000000);
		g.fillRect(
			((7) * xScale / yScale) + cameraX,
			((97) * xScale / yScale) + cameraY,
			(((42)) * xScale / yScale),
			((6) * xScale / yScale));

		//03. boss hud
		if ((curLevel == 7 && (levelsCleared & 1 << curStage) == 1 << curStage) || (curStage == 6 && curLevel != 0)) {
			// This is drawn on level 7 of a stage whose bit is set, or on stage 6 past level 0.
			g.fillRect(
				(((7 + 60)) * xScale / yScale) + cameraX,
				(((97)) * xScale / yScale) + cameraY,
				(((42)) * xScale / yScale),
				((6) * xScale / yScale));
		}//end if

		//04. weapon bar background
		g.fillRect(
			((0) * xScale / yScale) + cameraX, 
			((112) * xScale / yScale) + cameraY, 
			(((128) * xScale / yScale) * xScale / yScale),
			((16) * xScale / yScale));
		g.setColor(0xffffff);

		//05. Player HP
		if (actors[0][DATA_HP] < 0) {
			// Negative HP is written back as 0 so the width is never negative. Each point is 2
			// base units, so 20 points fill 40 of the 42-wide border.
			actors[0][DATA_HP] = 0;
		}
		g.fillRect(
			(((8) * xScale / yScale) + cameraX) - scaleValue,
			(((98) * xScale / yScale) + cameraY),
			((((actors[0][DATA_HP] * 2)) * xScale / yScale)),
			(((6 - 2)) * xScale / yScale));

		//06. Boss energy
		if ((curLevel == 7 && (levelsCleared & 1 << curStage) == 1 << curStage) || (curStage == 6 && curLevel != 0)) {
			g.setColor(0x00ff00);
			if (bossEnergy < 0) {
				bossEnergy = 0;
			}
			g.fillRect(
				((68) * xScale / yScale) + cameraX,
				((98) * xScale / yScale) + cameraY,
				(((bossEnergy * 2) * xScale / yScale)),
				(((6 - 2) * xScale / yScale)));
		}//end if

		//07. Player selected weapon
		if (weaponType != 0) {
			g.setColor(0x000000);
			g.fillRect(
				(7 * xScale / yScale) + cameraX,
				(105 * xScale / yScale) + cameraY,
				(42 * xScale / yScale),
				(6 * xScale / yScale));

			//08. weapon energy color
			if (weaponType == 1) {
				g.setColor(0x737373);
			}
			if (weaponType == 2) {
				g.setColor(0xffb209);
			}
			if (weaponType == 3) {
				g.setColor(0x2139ef);
			}
			if (weaponType == 4) {
				g.setColor(0x009400);
			}
			if (weaponType == 5) {
				g.setColor(0xde2900);
			}
			if (weaponType == 6) {
				g.setColor(0xffff00);
			}
			if (weaponType == 7) {
				g.setColor(0x00ffdc);
			}
			// weaponType 1 to 7 reads ammo[0] to ammo[6].
			g.fillRect(
				(8 * xScale / yScale + cameraX) - scaleValue,
				(106 * xScale / yScale) + cameraY,
				ammo[weaponType - 1] * 2 * xScale / yScale,
				(6 - 2) * xScale / yScale);
		}//end if
		
		//09. weapon icons
		final int JUMP_WEAPON = 8;
		// Icons sit 14 base units apart starting at 12. Each stage icon is drawn only while that
		// stage's bit in levelsCleared is clear.
		drawTileScaled(g, 6, JUMP_WEAPON, JUMP_WEAPON, 12, 116, 67);
		if ((levelsCleared & 1) != 1) {
			drawTileScaled(g, 6, JUMP_WEAPON, JUMP_WEAPON, 12 + 14, 116, 68);
		}
		if ((levelsCleared & 2) != 2) {
			drawTileScaled(g, 6, JUMP_WEAPON, JUMP_WEAPON, 12 + 14 * 2, 116, 69);
		}
		if ((levelsCleared & 4) != 4) {
			drawTileScaled(g, 6, JUMP_WEAPON, JUMP_WEAPON, 12 + 14 * 3, 116, 70);
		}
		if ((levelsCleared & 8) != 8) {
			drawTileScaled(g, 6, JUMP_WEAPON, JUMP_WEAPON, 12 + 14 * 4, 116, 71);
		}
		if ((levelsCleared & 0x10) != 16) {
			drawTileScaled(g, 6, JUMP_WEAPON, JUMP_WEAPON, 12 + 14 * 5, 116, 72);
		}
		if ((levelsCleared & 0x20) != 32) {
			drawTileScaled(g, 6, JUMP_WEAPON, JUMP_WEAPON, 12 + 14 * 6, 116, 73);
		}
		if ((levelsCleared & 0x40) != 64) {
			drawTileScaled(g, 6, JUMP_WEAPON, JUMP_WEAPON, 12 + 14 * 7, 116, 79);
		}
		
		//10. selection frame
		g.setColor(0xde2900);
		// The 11-unit frame starts 2 units left of the icon at 12 + 14 * weaponType, so it
		// surrounds the 8-unit tile.
		g.drawRect((10 + 14 * weaponType) * xScale / yScale + cameraX, (114 * xScale / yScale) + cameraY, ((10 + 1) * xScale / yScale), ((10 + 1) * xScale / yScale));
	}

	public int findFreeSlot() {
		int i = 1;
		for (i = 1; i < 256; i++) {
			// Slot 0 is never returned, and any DATA_ACTIVE other than 1 counts as free. -1 means
			// all 255 slots are taken.
			if (actors[i][DATA_ACTIVE] != 1) {
				return i;
			}
		}
		return -1;
	}

	public void buildBackground(int pice) {
		offsetX = 0;
		offsetY = 0;

		try {
			if (BACKGROUND == null) {
				BACKGROUND = new javax.microedition.lcdui.Image[8];
			}
			if (BACKGROUND[pice] != null) {
				BACKGROUND[pice] = null;
				System.gc();
			}

			BACKGROUND[pice] = javax.microedition.lcdui.Image.createImage(clipW, clipH);
			javax.microedition.lcdui.Graphics gDC = BACKGROUND[pice].getGraphics();
			if (curStage == 0 || curStage == 2) {
				gDC.setColor(0x00e8d8);
			}
			if (curStage == 1 || curStage == 6) {
				gDC.setColor(0x0000ad);
			}
			if (curStage == 3) {
				gDC.setColor(0x3cbcfc);
			}
			if (curStage == 5) {
				gDC.setColor(0x183c5c);
			}
			if (curStage == 4) {
				gDC.setColor(0x000000);
			}
			gDC.fillRect(0, 0, clipW, clipH);

			int i = 0;
			int j = 0;
			while(i < 12) {
			   	while(j < 16) {
				   	// Each stage uses 2016 bytes: 8 pieces of 252, each 14 rows of 18 tiles. Only
				   	// rows 1 to 12 and columns 1 to 16 are drawn, skipping a one-tile border. For
				   	// stage 1, piece 2, i = 0, j = 0 the index is 2016 + 504 + 18 + 1 = 2539. The
				   	// mask turns the signed byte into 0 to 255.
				   	drawTileScaled(gDC, 0, 8, 8, j * 8, i * 8, LEVEL_TILES[curStage * 2016 + pice * 252 + (i + 1) * 18 + j + 1] & 0xff);
					j++;
				}
				j = 0;
				i++;
			}
		} catch (Exception e) {}
	}

}
