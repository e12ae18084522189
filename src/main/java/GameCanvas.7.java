import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Canvas for the game screens; it also listens for player and command events. Almost all state is
 * static and shared between screens.
 */
public class GameCanvas extends Canvas implements PlayerListener, CommandListener
{

	public static int phase = 0;
	public static int scaleNumerator;
	public static int scaleDenominator;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	public static int cameraX;
	public static int cameraY;
	public static int cameraEx = 0;
	public static int cameraEy = 0;
	public static int gameOnly;
	public static String[] texts;
	public static int langIndex = 0;
	public static String[] labels;
	public static String[] commandLabels;
	public Player[] players = new Player[24];
	public static int currentTrack = -1;
	public static int screenState = 300;
	public static int defaultScreenState = 300;
	public static int previousMode;
	public static int initStage = 0;
	public static int actionDelay = 0;
	public static int inputCooldown = 0;
	public static int stageIndex;
	public static int weaponType;
	public static int prevWeapon;
	public static int animFrame;
	/**
	 * Ammo for slots 1 to 7. Slot n's bar shows ammo[n-1] and is drawn only while clearedMask bit
	 * n-1 is clear.
	 */
	public static int[] ammo = new int[7];
	/**
	 * Bit n-1 set means weapon slot n is hidden on the selection screen and skipped by the cursor.
	 */
	public static int clearedMask;
	public static int attackTimer;
	/**
	 * Key fields hold bit positions in the mask returned by consumeKeyState, tested as 1 << field.
	 * Bits 20–22 (0x100000, 0x200000, 0x400000) are tested as literals.
	 */
	public static int keyFirst = 17;
	public static int keyDown = 19;
	public static int keyLeft = 16;
	public static int keyDownCode = 18;
	public static int keyFire = 10;
	public static int actionButtonB = 20;
	public static int keyAltFirst = 2;
	public static int keyAltSecond = 8;
	public static int keyCodeA = 4;
	public static int keyCodeB = 6;
	public static int keyCodeC = 10;
	public static int altButtonB = 5;
	public static int fromBack = 0;
	public static int[] activeFlags = new int[2];
	public static Image[] backgroundImages = new Image[8];
	public static Graphics screenGraphics;
	public static short[][] spriteDefs;
	public static int[][] actors;
	public static int[] objectX = new int[2];
	public static int[] objectY = new int[2];
	public static int endReason = 0;

	// Weapon selection screen: handles the cursor keys and draws the ammo bars.
	public final void processKeys()
	{
		int keys = consumeKeyState();
		// Confirm closes the screen without touching weaponType, so the previous weapon stays
		// equipped.
		if (actionDelay == 0 && ((keys & 1 << keyFire) != 0 || (keys & 1 << keyCodeC) != 0 || (keys & 0x400000) != 0))
		{
			actionDelay = 1;
			screenState = previousMode;
			if (prevWeapon != 5)
			{
				attackTimer = 0;
			}
			animFrame = 0;
			setSoftKeys(null, texts[58]);
			// The track is restarted only when currentTrack is at least 11 and is not 21.
			if (currentTrack >= 11 && currentTrack != 21)
			{
				playSound(currentTrack, true);
			}
			return;
		}
		if (actionDelay == 0 && ((keys & 0x100000) != 0 || (keys & 1 << actionButtonB) != 0 || (keys & 1 << altButtonB) != 0) || (keys & 0x200000) != 0)
		{
			// Only the back keys mark the exit with fromBack. The 0x100000 key applies the choice
			// without it.
			if ((keys & 1 << actionButtonB) != 0 || (keys & 1 << altButtonB) != 0 || (keys & 0x200000) != 0)
			{
				fromBack = 1;
			}
			actionDelay = 1;
			screenState = previousMode;
			loadSpriteGroup(prevWeapon);
			weaponType = prevWeapon;
			if (prevWeapon != 5)
			{
				attackTimer = 0;
			}
			animFrame = 0;
			// The cursor starts at slot 0 the next time this screen opens.
			prevWeapon = 0;
			setSoftKeys(null, texts[58]);
			if (currentTrack >= 11 && currentTrack != 21)
			{
				playSound(currentTrack, true);
			}
			return;
		}
		// Slots form a 2×4 grid: column = slot % 2, row = slot / 2. Up and down step by 2 and
		// wrap, so 6+2 wraps to 0 and 7+2 to 1.
		if (((keys & 1 << keyDown) != 0 || (keys & 1 << keyAltSecond) != 0) && inputCooldown == 0)
		{
			// The first direction handled blocks the rest in this call. Because of the decrement
			// at the end, the next two calls ignore direction keys.
			inputCooldown = 3;
			changeEvent(7);
			prevWeapon += 2;
			if (prevWeapon == 8)
			{
				prevWeapon = 0;
			}
			if (prevWeapon == 9)
			{
				prevWeapon = 1;
			}
			// skip weapons whose bit is set in the cleared mask
			while ((clearedMask & 1 << prevWeapon - 1) == 1 << prevWeapon - 1)
			{
				if (++prevWeapon == 8)
				{
					prevWeapon = 0;
				}
			}
			animFrame = 0;
		}
		if (((keys & 1 << keyFirst) != 0 || (keys & 1 << keyAltFirst) != 0) && inputCooldown == 0)
		{
			inputCooldown = 3;
			changeEvent(7);
			prevWeapon -= 2;
			if (prevWeapon == -2)
			{
				prevWeapon = 6;
			}
			if (prevWeapon == -1)
			{
				prevWeapon = 7;
			}
			while ((clearedMask & 1 << prevWeapon - 1) == 1 << prevWeapon - 1)
			{
				if (--prevWeapon == -1)
				{
					prevWeapon = 7;
				}
			}
			animFrame = 0;
		}
		if (((keys & 1 << keyLeft) != 0 || (keys & 1 << keyCodeA) != 0) && inputCooldown == 0)
		{
			inputCooldown = 3;
			changeEvent(7);
			if (--prevWeapon == -1)
			{
				prevWeapon = 7;
			}
			while ((clearedMask & 1 << prevWeapon - 1) == 1 << prevWeapon - 1)
			{
				if (--prevWeapon == -1)
				{
					prevWeapon = 7;
				}
			}
			animFrame = 0;
		}
		if (((keys & 1 << keyDownCode) != 0 || (keys & 1 << keyCodeB) != 0) && inputCooldown == 0)
		{
			inputCooldown = 3;
			changeEvent(7);
			if (++prevWeapon == 8)
			{
				prevWeapon = 0;
			}
			while ((clearedMask & 1 << prevWeapon - 1) == 1 << prevWeapon - 1)
			{
				if (++prevWeapon == 8)
				{
					prevWeapon = 0;
				}
			}
			animFrame = 0;
		}
		// drawFrame's fill is offset by cameraEx/cameraEy, so they follow the camera here and are
		// cleared before returning.
		cameraEx = cameraX;
		cameraEy = cameraY;
		int baseX = cameraX;
		int baseY = cameraY;
		drawFrame(screenGraphics, 8);
		screenGraphics.setColor(0, 0, 0);
		// Logical 128-wide coordinates are scaled by multiplying before dividing to keep integer
		// precision. For example, with 3/2, 124 becomes 186.
		screenGraphics.drawLine(baseX + 124 * scaleNumerator / scaleDenominator, baseY + 5 * scaleNumerator / scaleDenominator, baseX + 124 * scaleNumerator / scaleDenominator, baseY + 118 * scaleNumerator / scaleDenominator);
		screenGraphics.drawLine(baseX + 5 * scaleNumerator / scaleDenominator, baseY + 120 * scaleNumerator / scaleDenominator, baseX + 122 * scaleNumerator / scaleDenominator, baseY + 120 * scaleNumerator / scaleDenominator);
		screenGraphics.fillRect(baseX + 21 * scaleNumerator / scaleDenominator, baseY + 13 * scaleNumerator / scaleDenominator, 42 * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
		screenGraphics.setColor(255, 255, 255);
		// The bar box is 42 wide with a 40-wide interior, so a value of 20 fills it. 14 draws 28
		// logical pixels.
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
		// Each slot owns three consecutive texts, so slots 0–7 use texts[12..35].
		drawCommandLabel(screenGraphics, texts[12 + 3 * prevWeapon + 0], texts[12 + 3 * prevWeapon + 1], texts[12 + 3 * prevWeapon + 2]);
		// blinking selection cursor
		if (animFrame < 4)
		{
			drawTileScaled(screenGraphics, 5, 16, 16, 1 + prevWeapon % 2 * 52, 8 + 12 * (prevWeapon / 2), 119);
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
		cameraEx = 0;
		cameraEy = 0;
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
		graphics.fillRect(cameraEx + 8 * scaleNumerator / scaleDenominator, cameraEy + 8 * scaleNumerator / scaleDenominator, 112 * scaleNumerator / scaleDenominator, 108 * scaleNumerator / scaleDenominator);
	}

	// Scrolls from the current stage to the next one in the direction given by endReason.
	public final void advanceSlide()
	{
		int moved = 0;
		if (initStage == 0)
		{
			initStage = 1;
			activeFlags[0] = 1;
			releaseImages();
			// The player actor is put at the edge it enters from. actors[0][3] is x and
			// actors[0][4] is y, both drawn relative to objectX[0]/objectY[0].
			buildBackground(stageIndex + 1);
			moved = 1;
			if (endReason == 1)
			{
				actors[0][4] = 86;
			}
			if (endReason == 2)
			{
				actors[0][4] = 0;
			}
			if (endReason == 3)
			{
				actors[0][3] = 112;
			}
			if (endReason == 4)
			{
				actors[0][3] = -4;
			}
		}
		if (endReason == 1)
		{
			// Starting from the zeros a finished slide leaves, objectY[1] reaches -2 after 47
			// steps of 2, when objectY[0] is 94.
			objectY[0] += 2;
			objectY[1] = objectY[0] - 96;
			if (objectY[1] == -2)
			{
				moved = 1;
				actors[0][4] = 86;
			}
		}
		if (endReason == 2)
		{
			objectY[0] -= 2;
			objectY[1] = objectY[0] + 96;
			if (objectY[1] == -2)
			{
				moved = 1;
				actors[0][4] = 0;
			}
		}
		if (endReason == 3)
		{
			// Starting from zero, objectX[1] reaches -4 after 31 steps of 4, when objectX[0] is
			// 124.
			objectX[0] += 4;
			objectX[1] = objectX[0] - 128;
			if (objectX[1] == -4)
			{
				moved = 1;
				actors[0][3] = 112;
			}
		}
		if (endReason == 4)
		{
			objectX[0] -= 4;
			objectX[1] = objectX[0] + 128;
			if (objectX[1] == -4)
			{
				moved = 1;
				actors[0][3] = -4;
			}
		}
		if (moved == 0)
		{
			// Offsets are logical and scaled before the camera is added. The actor tile is drawn
			// from the spriteDefs row chosen by actors[0][6].
			drawImageAt(screenGraphics, backgroundImages, stageIndex, objectX[0] * scaleNumerator / scaleDenominator + cameraX, objectY[0] * scaleNumerator / scaleDenominator + cameraY);
			drawImageAt(screenGraphics, backgroundImages, stageIndex + 1, objectX[1] * scaleNumerator / scaleDenominator + cameraX, objectY[1] * scaleNumerator / scaleDenominator + cameraY);
			drawTileScaled(screenGraphics, spriteDefs[actors[0][6]][7], spriteDefs[actors[0][6]][3], spriteDefs[actors[0][6]][4], actors[0][3] + objectX[0], actors[0][4] + objectY[0], spriteDefs[actors[0][6]][8]);
			drawHud();
			repaintNow();
		}
		else
		{
			activeFlags[0] = 0;
			objectX[0] = 0;
			objectX[1] = 0;
			objectY[0] = 0;
			objectY[1] = 0;
			endReason = 0;
			// stageIndex already holds the new stage when resetStage and resetStageState run.
			++stageIndex;
			screenState = 20;
			initStage = 0;
			resetStage();
			resetStageState();
		}
	}

	// Scrolls from the current stage back to the previous one in the direction given by endReason.
	public final void retreatSlide()
	{
		int moved = 0;
		if (initStage == 0)
		{
			initStage = 1;
			activeFlags[0] = 1;
			releaseImages();
			buildBackground(stageIndex - 1);
			moved = 1;
			if (endReason == 1)
			{
				actors[0][4] = 0;
			}
			if (endReason == 2)
			{
				actors[0][4] = 86;
			}
			if (endReason == 3)
			{
				actors[0][3] = -4;
			}
			if (endReason == 4)
			{
				actors[0][3] = 112;
			}
		}
		if (endReason == 1)
		{
			objectY[0] -= 2;
			objectY[1] = objectY[0] + 96;
			// Mirrors advanceSlide. From zero, objectY[1] reaches 2 after 47 steps, when
			// objectY[0] is -94.
			if (objectY[1] == 2)
			{
				moved = 1;
				actors[0][4] = 0;
			}
		}
		if (endReason == 2)
		{
			objectY[0] += 2;
			objectY[1] = objectY[0] - 96;
			if (objectY[1] == 2)
			{
				moved = 1;
				actors[0][4] = 86;
			}
		}
		if (endReason == 3)
		{
			objectX[0] -= 4;
			objectX[1] = objectX[0] + 128;
			if (objectX[1] == 4)
			{
				moved = 1;
				actors[0][3] = -4;
			}
		}
		if (endReason == 4)
		{
			objectX[0] += 4;
			objectX[1] = objectX[0] - 128;
			if (objectX[1] == 4)
			{
				moved = 1;
				actors[0][3] = 112;
			}
		}
		if (moved == 0)
		{
			drawImageAt(screenGraphics, backgroundImages, stageIndex, objectX[0] * scaleNumerator / scaleDenominator + cameraX, objectY[0] * scaleNumerator / scaleDenominator + cameraY);
			drawImageAt(screenGraphics, backgroundImages, stageIndex - 1, objectX[1] * scaleNumerator / scaleDenominator + cameraX, objectY[1] * scaleNumerator / scaleDenominator + cameraY);
			drawTileScaled(screenGraphics, spriteDefs[actors[0][6]][7], spriteDefs[actors[0][6]][3], spriteDefs[actors[0][6]][4], actors[0][3] + objectX[0], actors[0][4] + objectY[0], spriteDefs[actors[0][6]][8]);
			drawHud();
			repaintNow();
		}
		else
		{
			activeFlags[0] = 0;
			screenState = 20;
			objectX[0] = 0;
			objectX[1] = 0;
			objectY[0] = 0;
			objectY[1] = 0;
			endReason = 0;
			// Unlike advanceSlide, only resetStageState runs after the step back.
			--stageIndex;
			resetStageState();
		}
	}

	public void applyClip(Graphics graphics)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
