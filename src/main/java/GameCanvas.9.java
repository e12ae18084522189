import java.io.DataInputStream;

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

// Game canvas: title and intro screens, sound playback, record store access, soft keys,
// key handling and painting.
public class GameCanvas extends javax.microedition.lcdui.Canvas implements PlayerListener, CommandListener {

    public static int frameTick = 0;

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

    public static int scaleNumerator, scaleDenominator;
    public static int clipY, clipWidth;

    public static int bulletCount;

    public static int offsetX = 0;

    public static boolean paused = false;
    public static int gameStatus;

    public static String[] texts;
    public static int key;
    public static String[] labels;
    public static String[] commandLabels;

    //players for the music objects
    public Player[] players = new Player[24];

    // index of the sound played last, -1 if none
    public static int currentLanguage = -1;

    public static final int[] levelData = new int[1500];
    public static int[] checkpointPositions = new int[112];
    public static int currentLevel;

    public static int screenState = 300;
    public static int defaultScreenState = 300;
    // screen to go back to when leaving the pause screen
    public static int previousMode;
    public static int initStage = 0;

    public static int lives = 2;

    public static int actionDelay = 0;
    public static int inputCooldown = 0;
    public static int facing;
    public static int difficulty;
    public static int attackLock = 0;
    public static int multiKillBonus;
    public static int comboCount2;
    public static int[] scores = new int[2];
    public static int attackHold = 0;

    public static int animFrame;
    public static int flagA = 0;
    public static int audioState = 0;

    //settings
    public static int actionButtonA = 11;
    public static int actionButtonB = 20;
    public static int altButtonA = 0;
    public static int altButtonB = 5;

    public static int introStep = 0;

    public static byte tileMap[];
    public static byte backupData[];
    public static byte[] solidTiles = new byte[144];
    public static byte[] header = new byte[49];
    public static Image[] iconImages = new Image[8];
    public static Graphics screenGraphics;
    public static int[] entityFlags = new int[527];

    public static Font font;
    // while true, paint() leaves the screen as it is
    public static boolean paintFlag = true;
    public static Command commandA = null;
    public static Command commandB = null;

    public static int keyState;
    private static Image backBuffer;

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

    public void pauseGame() {
        stopCurrentSound();
        clearKeyState();
        setSoftKeys(texts[10], texts[11]);
        previousMode = screenState;
        screenState = 21;
    }

    public void handleSoftKeys() {
        int action = consumeKeyState();
        if ((action & KEY_SOFT_LEFT) != 0) {
            setSoftKeys(null, texts[58]);

            if (currentLanguage >= 11 && currentLanguage != 21) {
                playSound(currentLanguage, true);
            }

            screenState = previousMode;
        } else if ((action & KEY_SOFT_RIGHT) != 0) {
            inputCooldown = 3;
            actionDelay = 0;
            initStage = 0;
            screenState = 50;
        }
    }

    public final void runTitleScreen() {
        int selectionTemp = 0;
        if (initStage == 0) {
            saveHighScore();
            initStage = 1; // Avoids calling this stage twice in the loop.
            animFrame = 1000;

            // Set music to be used.
            if (audioState == 0) {
                changeEvent(22);
            }
            setSoftKeys(null, null);
        }

        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, getWidth(), getHeight());

        if (introStep >= 4 && iconImages[3] != null) {
            drawImageCentered(screenGraphics, iconImages, 3, (getHeight() - iconImages[3].getHeight()) / 2);
        }

        // Text
        selectionTemp = animFrame % 200;
        drawIntroCredits(selectionTemp, screenGraphics, (getHeight() - 120) / 2);
        if (animFrame > 0) {
            animFrame--;
        }

        // the text has faded out: go to the next page
        if (selectionTemp == 0) {
            introStep++;
        }

        int action = consumeKeyState();
        if ((action & KEY_FIRE) != 0 && introStep >= 4) {
            initStage = 0;
            resumeLevel(0);
            screenState = 0;
            flagA = 0;
            introStep = 0;
            resetGameState();
            endEvent();
        }

        repaintNow();
    }

    public void drawIntroCredits(int i, Graphics g, int posYInitial) {

        if (i < 195) {
            // Text Color
            g.setColor(90, 90, 90);
        }
        if (i < 190) {
            g.setColor(125, 125, 125);
        }
        if (i < 185) {
            g.setColor(150, 150, 150);
        }
        if (i < 180) {
            g.setColor(200, 200, 200);
        }
        if (i < 175) {
            g.setColor(255, 255, 255);
        }
        if (i < 20) {
            g.setColor(200, 200, 200);
        }
        if (i < 15) {
            g.setColor(150, 150, 150);
        }
        if (i < 10) {
            g.setColor(125, 125, 125);
        }
        if (i < 5) {
            g.setColor(90, 90, 90);
        }
        if (introStep == 1) {

            drawCenteredText(g, (34 * scaleNumerator / scaleDenominator) + clipY, texts[37]);
            drawCenteredText(g, (48 * scaleNumerator / scaleDenominator) + clipY, texts[38]);
            drawCenteredText(g, (62 * scaleNumerator / scaleDenominator) + clipY, texts[39]);
            drawCenteredText(g, (76 * scaleNumerator / scaleDenominator) + clipY, texts[40]);
            drawCenteredText(g, (90 * scaleNumerator / scaleDenominator) + clipY, texts[41]);
        }

        if (introStep == 2) {

            drawCenteredText(g, (22 * scaleNumerator / scaleDenominator) + clipY, texts[42]);
            drawCenteredText(g, (36 * scaleNumerator / scaleDenominator) + clipY, texts[43]);
            drawCenteredText(g, (50 * scaleNumerator / scaleDenominator) + clipY, texts[44]);
            drawCenteredText(g, (64 * scaleNumerator / scaleDenominator) + clipY, texts[45]);
            drawCenteredText(g, (90 * scaleNumerator / scaleDenominator) + clipY, texts[46]);
            drawCenteredText(g, (104 * scaleNumerator / scaleDenominator) + clipY, texts[47]);

        }
        if (introStep == 3) {

            drawCenteredText(g, (46 * scaleNumerator / scaleDenominator) + clipY, texts[48]);
            drawCenteredText(g, (60 * scaleNumerator / scaleDenominator) + clipY, texts[49]);
            drawCenteredText(g, (74 * scaleNumerator / scaleDenominator) + clipY, texts[50]);
        }

        if (introStep >= 4) {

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
                val = (int) (data[count] & 0xFF);
                current = (int) (data[count + 1] & 0xFF);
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
        gameStatus = 0;
        byte[] buffer = null;
        drawLoadingBar();
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/data.bin"));
        for (int j = 0; j < 49; j++) {
            header[j] = dis.readByte();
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
            levelData[j] = dis.readInt();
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
        if (flagA == 1) {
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

    private int toUnsigned(byte dropLetters) {
        if (dropLetters >= 0) {
            return dropLetters;
        }
        int region = (dropLetters + 128) & 0xFF;
        return region + 128;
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
        try {
            byte[] scoreData = new byte[4];
            for (int i = 0; i < 4; ++i) {
                scoreData[i] = (byte) ((score / power(256, i)) % 256);
            }

            // open the score repository
            RecordStore rs = RecordStore.openRecordStore("megaman", true);

            // if we don't have enough records written, then insert empty records
            if (recordPosition >= rs.getNextRecordID()) {
                ensureRecords(recordPosition, rs);
            }

            rs.setRecord(recordPosition, scoreData, 0, 4);
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private int readRecord(int recordPosition) {
        int score = 0;

        try {
            // open the score repository
            RecordStore rs = RecordStore.openRecordStore("megaman", true);

            // get the score
            byte[] scoreData = rs.getRecord(recordPosition);

            // close the score repository
            rs.closeRecordStore();

            for (int i = 0; i < 4; ++i) {
                score += (toUnsigned(scoreData[i]) * power(256, i));
            }
            return score;
        } catch (Exception ex) {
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
        if (currentLanguage < 0) {
            return;
        }
        stopSound(currentLanguage);
    }

    /**
     * Stops specified sound.
     *
     * @param sound
     */
    public void stopSound(int sound) {
        System.out.println("stop sound: " + sound);
        if (audioState == 2) {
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
        if (audioState == 2) {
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
        currentLanguage = music;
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
        paused = true;

        ((MIDlet) Rock.getInstance()).notifyDestroyed();
    }

    public void setSoftKeys(String commandA, String commandB) {
        setSoftKey(0, commandA);
        setSoftKey(1, commandB);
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
    public final int consumeKeyState() {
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
        if (action == actionButtonA || action == altButtonA) {
            attackHold = 0;
        }
        if (action == actionButtonB || action == altButtonB) {
            attackLock = 0;
        }
    }

    // Sets or clears the key's bit in keyState and returns the key's action code.
    private int setKeyBit(int code, boolean log) {

        switch (code) {
            case Canvas.KEY_NUM0:
                if (log == true) {
                    keyState |= KEY_NUM0;
                } else if (log == false) {
                    keyState &= ~(KEY_NUM0);
                }
                return 0;

            case Canvas.KEY_NUM1:
                if (log == true) {
                    keyState |= KEY_NUM1;
                } else if (log == false) {
                    keyState &= ~(KEY_NUM1);
                }
                return 10;

            case Canvas.KEY_NUM2:
                if (log == true) {
                    keyState |= KEY_NUM2;
                } else if (log == false) {
                    keyState &= ~(KEY_NUM2);
                }
                return 2;

            case Canvas.KEY_NUM3:
                if (log == true) {
                    keyState |= KEY_NUM3;
                } else if (log == false) {
                    keyState &= ~(KEY_NUM3);
                }
                return 10;

            case Canvas.KEY_NUM4:
                if (log == true) {
                    keyState |= KEY_NUM4;
                } else if (log == false) {
                    keyState &= ~(KEY_NUM4);
                }
                return 4;

            case Canvas.KEY_NUM5:
                if (log == true) {
                    keyState |= KEY_NUM5;
                } else if (log == false) {
                    keyState &= ~(KEY_NUM5);
                }
                return 5;

            case Canvas.KEY_NUM6:
                if (log == true) {
                    keyState |= KEY_NUM6;
                } else if (log == false) {
                    keyState &= ~(KEY_NUM6);
                }
                return 6;

            case Canvas.KEY_NUM7:
                if (log == true) {
                    keyState |= KEY_NUM7;
                } else if (log == false) {
                    keyState &= ~(KEY_NUM7);
                }
                return 7;

            case Canvas.KEY_NUM8:
                if (log == true) {
                    keyState |= KEY_NUM8;
                } else if (log == false) {
                    keyState &= ~(KEY_NUM8);
                }
                return 8;

            case Canvas.KEY_NUM9:
                if (log == true) {
                    keyState |= KEY_NUM9;
                } else if (log == false) {
                    keyState &= ~(KEY_NUM9);
                }
                return 9;

            case Canvas.KEY_STAR:
                if (log == true) {
                    keyState |= KEY_STAR;
                } else if (log == false) {
                    keyState &= ~(KEY_STAR);
                }
                return 10;

            case Canvas.KEY_POUND:
                if (log == true) {
                    keyState |= KEY_POUND;
                } else if (log == false) {
                    keyState &= ~KEY_POUND;
                }
                return 11;
        }

        int gKey = 0;
        try {
            gKey = getGameAction(code);
        } catch (Exception ex) {
        }
        switch (gKey) {
            case Canvas.UP:
                if (log == true) {
                    keyState |= KEY_UP;
                } else if (log == false) {
                    keyState &= ~KEY_UP;
                }
                return 17;

            case Canvas.LEFT:
                if (log == true) {
                    keyState |= KEY_LEFT;
                } else if (log == false) {
                    keyState &= ~KEY_LEFT;
                }
                return 16;

            case Canvas.RIGHT:
                if (log == true) {
                    keyState |= KEY_RIGHT;
                } else if (log == false) {
                    keyState &= ~KEY_RIGHT;
                }
                return 18;

            case Canvas.DOWN:
                if (log == true) {
                    keyState |= KEY_DOWN;
                } else if (log == false) {
                    keyState &= ~KEY_DOWN;
                }
                return 19;

            case Canvas.FIRE:
                if (log == true) {
                    keyState |= KEY_FIRE;
                } else if (log == false) {
                    keyState &= ~KEY_FIRE;
                }
                return 20;
        }
        return 0;
    }

    public void commandAction(Command c, Displayable disp) {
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
}
