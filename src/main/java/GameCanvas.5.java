import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements PlayerListener, CommandListener {
    public static int state = 0;
    public static int scaleNum;
    public static int scaleDen;
    public static int frameCount;
    public static int tick;
    public static int subState;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static long startTime = 0L;
    public static long lastTime = 0L;
    public static int paused = 0;
    public static String[] texts;
    public static int trackIndex = 0;
    public static int trackCount;
    public static String[] trackNames;
    public static int stageNumber;
    public static int gameMode = 300;
    public static int previousMode = 300;
    public static int titleReady = 0;
    public static int keyDelay = 2;
    public static int keyLatched = 0;
    public static int lives = 0;
    public static int moving;
    public static int facing;
    public static int roomY;
    public static int roomX;
    /**
     * scores[0] is cleared on a new game; scores[1] is the value shown on the title screen.
     */
    public static int[] scores = new int[2];
    public static int jumpStep;
    public static int airState;
    public static int animCounter;
    public static int shooting = 0;
    public static int hurtTimer;
    public static int blinkTimer;
    public static int weapon;
    public static int fadeCounter;
    public static int startStage;
    public static int specialPose;
    public static int menuItem = 0;
    public static int difficulty = 0;
    /**
     * These are bit positions in the readKeys mask; each action accepts either its own bit or the
     * matching alt bit.
     */
    public static int rightKeyBit = 17;
    public static int leftKeyBit = 19;
    public static int upKeyBit = 16;
    public static int downKeyBit = 18;
    public static int fireKeyBit = 20;
    public static int altRightKeyBit = 2;
    public static int altLeftKeyBit = 8;
    public static int altUpKeyBit = 4;
    public static int altDownKeyBit = 6;
    public static int altFireKeyBit = 5;
    public static int[] savedStage = new int[2];
    public static byte[] mapData;
    public static byte[] tileSolid = new byte[144];
    public static Image[] images = new Image[8];
    public static Graphics screen;
    public static short[][] entityParams;
    public static int[][] entities;
    public static int[] entityFlags = new int[527];
    public static int climbing;
    public static Font font;

    /**
     * Checks whether the player lands on the floor, a ladder top or a moving platform.
     * Returns 0 when still falling, 1 when landed and 2 when landed on a ladder top.
     */
    public static final int checkLanding(int mode) {
        int landed = 0;
        int x = entities[0][3];
        int y = entities[0][4];
        short jumpType = entityParams[entities[0][6]][12];
        int ladderLanding = 0;
        // Each room is 18 tiles wide and 14 tall (18 * 14 = 252 bytes), and rooms are stored 8 to
        // a row (8 * 252 = 2016). For roomY 1 and roomX 2 the room starts at byte 2520. Tile
        // lookups below add 1 to both row and column.
        int roomBase = roomY * 2016 + roomX * 252;
        if (y + jumpTable[jumpType][jumpStep] > 88) {
            return 0;
        }
        int openBelow = 0;
        int singleColumn = 0;
        // The feet span 8 pixels starting at x + 4. Only when x + 4 is a multiple of 8 do they sit
        // in one tile column; otherwise the column at x + 12 is tested too.
        if ((x + 4) % 8 != 0) {
            // The byte is masked with 0xff so tile values 128 to 255 index as positive. tileSolid
            // holds 144 entries, so map tile values must stay below 144.
            if (tileSolid[mapData[roomBase + ((y + 16 + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 4) / 8 + 1] & 0xff] == 0
                    && tileSolid[mapData[roomBase + ((y + 16 + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 12) / 8 + 1] & 0xff] == 0 && y < 88) {
                openBelow = 1;
                singleColumn = 0;
            }
        } else if (tileSolid[mapData[roomBase + ((y + 16 + jumpTable[jumpType][jumpStep]) / 8 + 1) * 18 + (x + 4) / 8 + 1] & 0xff] == 0 && y < 88) {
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
                // Kind 1 under every tested column lets the player keep falling (airState 2)
                // instead of landing.
                if (passable == 1) {
                    landed = 0;
                    airState = 2;
                } else {
                    int onLadder = 0;
                    if (singleColumn == 0) {
                        // A ladder landing, which makes the method return 2, needs both 8-pixel
                        // body rows (y and y + 8) to be kind 1 in every tested column.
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
                    if (entities[e][0] == 1 && (entityFlags[entities[e][6]] & 0x200000) != 0
                            && Math.abs(entities[0][3] + 8 - (entities[e][3] + entityParams[entities[e][6]][3] / 2)) < 12
                            && entities[0][4] + 12 < entities[e][4] && entities[0][4] + 16 + jumpTable[0][jumpStep] > entities[e][4]) {
                        airState = 0;
                        entities[0][4] = entities[e][4] - 16;
                        // Only mode 0 carries the player sideways by the platform's parameter 1.
                        if (mode == 0) {
                            entities[0][3] += entityParams[entities[e][6]][1];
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
            // Snaps the landing height down to the 8-pixel grid. For example, y 37 with a step of
            // 5 gives 42 / 8 * 8 = 40.
            entities[0][4] = (entities[0][4] + jumpTable[0][jumpStep]) / 8 * 8;
            // airState is cleared only when the snapped height is under 80; otherwise it keeps its
            // value.
            if (entities[0][4] < 80) {
                airState = 0;
            }
            jumpStep = 0;
            if (ladderLanding == 1) {
                return 2;
            }
            return 1;
        }
        // While climbing, every call counts as landed and clears the jump state.
        airState = 0;
        jumpStep = 0;
        return 1;
    }

    /** Shifts the player's base frame to the frame set of the current weapon. */
    public static void applyWeaponFrame() {
        short frame = entityParams[entities[0][6]][8];
        // Only base frames below 27 are shifted, so calling this again on an already shifted frame
        // leaves it alone. Weapon 0, or any value above 6, adds nothing. For example, frame 4 with
        // weapon 3 becomes 94. The offsets are not evenly spaced, so each weapon's set starts
        // exactly at its constant.
        if (frame < 27) {
            if (weapon == 1) {
                frame += 27;
            }
            if (weapon == 2) {
                frame += 54;
            }
            if (weapon == 3) {
                frame += 90;
            }
            if (weapon == 4) {
                frame += 117;
            }
            if (weapon == 5) {
                frame += 143;
            }
            if (weapon == 6) {
                frame += 170;
            }
        }
        entityParams[entities[0][6]][8] = frame;
    }

    /**
     * Picks the player's sprite frame for this tick from the climbing, airborne, facing, shooting
     * and weapon state. Nothing changes while blinkTimer or hurtTimer is above 15.
     */
    public static void updatePlayerFrame() {
        if (blinkTimer <= 15 && hurtTimer <= 15) {
            int player = entities[0][6];
            if (climbing == 1) {
                // While climbing, the frame changes only on multiples of 3: 18 on multiples of 6
                // and 23 otherwise. animCounter is not advanced on this path, because it returns
                // before the increment.
                if (animCounter % 3 == 0) {
                    entityParams[player][8] = 23;
                    if (animCounter % 6 == 0) {
                        entityParams[player][8] = 18;
                    }
                }
                if (shooting != 0) {
                    entityParams[player][8] = 19;
                    if (facing == 0) {
                        entityParams[player][8] = 22;
                    }
                }
                applyWeaponFrame();
                return;
            }
            if (airState == 0) {
                // Only counts 0, 2, 5, 8 and 11 set a frame; other counts keep the previous one.
                // At 11 the counter drops to 4, so with the increment below a moving player
                // repeats 5, 8, 11 every 6 ticks after the opening 0 and 2.
                switch (animCounter) {
                    case 0:
                        entityParams[player][8] = 0;
                        if (facing == 0) {
                            entityParams[player][8] = 15;
                        }
                        if (shooting != 0) {
                            entityParams[player][8] = 4;
                            if (facing == 0) {
                                entityParams[player][8] = 11;
                            }
                        }
                        applyWeaponFrame();
                        // The special pose is set after applyWeaponFrame, so frames 80 to 89 are
                        // never weapon-shifted.
                        if (specialPose == 1) {
                            entityParams[player][8] = 80;
                            if (facing == 0) {
                                entityParams[player][8] = 83;
                            }
                        }
                        break;
                    case 2:
                        entityParams[player][8] = 2;
                        if (facing == 0) {
                            entityParams[player][8] = 13;
                        }
                        if (shooting != 0) {
                            entityParams[player][8] = 9;
                            if (facing == 1) {
                                entityParams[player][8] = 6;
                            }
                        }
                        applyWeaponFrame();
                        if (specialPose == 1) {
                            entityParams[player][8] = 85;
                            if (facing == 0) {
                                entityParams[player][8] = 88;
                            }
                        }
                        break;
                    case 5:
                        entityParams[player][8] = 1;
                        if (facing == 0) {
                            entityParams[player][8] = 14;
                        }
                        if (shooting != 0) {
                            entityParams[player][8] = 10;
                            if (facing == 1) {
                                entityParams[player][8] = 5;
                            }
                        }
                        applyWeaponFrame();
                        if (specialPose == 1) {
                            entityParams[player][8] = 84;
                            if (facing == 0) {
                                entityParams[player][8] = 89;
                            }
                        }
                        break;
                    case 8:
                        entityParams[player][8] = 3;
                        if (facing == 0) {
                            entityParams[player][8] = 12;
                        }
                        if (shooting != 0) {
                            entityParams[player][8] = 8;
                            if (facing == 1) {
                                entityParams[player][8] = 7;
                            }
                        }
                        applyWeaponFrame();
                        if (specialPose == 1) {
                            entityParams[player][8] = 86;
                            if (facing == 0) {
                                entityParams[player][8] = 87;
                            }
                        }
                        break;
                    case 11:
                        entityParams[player][8] = 1;
                        if (facing == 0) {
                            entityParams[player][8] = 14;
                        }
                        if (shooting != 0) {
                            entityParams[player][8] = 10;
                            if (facing == 1) {
                                entityParams[player][8] = 5;
                            }
                        }
                        applyWeaponFrame();
                        if (specialPose == 1) {
                            entityParams[player][8] = 84;
                            if (facing == 0) {
                                entityParams[player][8] = 89;
                            }
                        }
                        animCounter = 4;
                        break;
                    default:
                        break;
                }
            } else {
                entityParams[player][8] = 16;
                if (facing == 0) {
                    entityParams[player][8] = 25;
                }
                if (shooting != 0) {
                    entityParams[player][8] = 24;
                    if (facing == 1) {
                        entityParams[player][8] = 17;
                    }
                }
                applyWeaponFrame();
                // Resetting the counter makes the walk cycle start again from count 0 after
                // landing.
                animCounter = 0;
            }
            if (moving != 0) {
                animCounter++;
            }
            return;
        }
    }

    /** Draws a 32x32 framed box with a blue centre. */
    public final void drawPanel(int x, int y, int style) {
        if (style == 1) {
            drawTile(screen, 6, 8, 8, x, y, 59);
            drawTile(screen, 6, 8, 8, x + 8, y, 63);
            drawTile(screen, 6, 8, 8, x + 16, y, 63);
            drawTile(screen, 6, 8, 8, x + 24, y, 60);
            drawTile(screen, 6, 8, 8, x, y + 8, 66);
            drawTile(screen, 6, 8, 8, x + 24, y + 8, 64);
            drawTile(screen, 6, 8, 8, x, y + 16, 66);
            drawTile(screen, 6, 8, 8, x + 24, y + 16, 64);
            drawTile(screen, 6, 8, 8, x, y + 24, 62);
            drawTile(screen, 6, 8, 8, x + 8, y + 24, 65);
            drawTile(screen, 6, 8, 8, x + 16, y + 24, 65);
            drawTile(screen, 6, 8, 8, x + 24, y + 24, 61);
        } else {
            drawTile(screen, 6, 8, 8, x, y, 42);
            drawTile(screen, 6, 8, 8, x + 8, y, 46);
            drawTile(screen, 6, 8, 8, x + 16, y, 46);
            drawTile(screen, 6, 8, 8, x + 24, y, 43);
            drawTile(screen, 6, 8, 8, x, y + 8, 58);
            drawTile(screen, 6, 8, 8, x + 24, y + 8, 47);
            drawTile(screen, 6, 8, 8, x, y + 16, 58);
            drawTile(screen, 6, 8, 8, x + 24, y + 16, 47);
            drawTile(screen, 6, 8, 8, x, y + 24, 45);
            drawTile(screen, 6, 8, 8, x + 8, y + 24, 57);
            drawTile(screen, 6, 8, 8, x + 16, y + 24, 57);
            drawTile(screen, 6, 8, 8, x + 24, y + 24, 44);
        }
        // Draws black lines one pixel outside the bottom and right edges. Logical coordinates are
        // scaled by scaleNum / scaleDen, multiplying first to keep precision. For example, with 3
        // / 2, x + 1 = 11 maps to 16.
        screen.setColor(0);
        screen.drawLine((x + 1) * scaleNum / scaleDen + offsetX, (y + 32) * scaleNum / scaleDen + offsetY, (x + 31) * scaleNum / scaleDen + offsetX, (y + 32) * scaleNum / scaleDen + offsetY);
        screen.drawLine((x + 32) * scaleNum / scaleDen + offsetX, (y + 1) * scaleNum / scaleDen + offsetY, (x + 32) * scaleNum / scaleDen + offsetX, (y + 31) * scaleNum / scaleDen + offsetY);
        screen.setColor(0, 0, 255);
        // Fills the 24x24 inside of the border tiles; the four centre tiles are never drawn.
        screen.fillRect((x + 4) * scaleNum / scaleDen + offsetX, (y + 4) * scaleNum / scaleDen + offsetY, 24 * scaleNum / scaleDen, 24 * scaleNum / scaleDen);
    }

    /**
     * Runs one frame of the title menu: it reads keys, moves the selection, draws and waits 40 ms.
     * Items 0 to 5 form the main list and 10 to 12 a sub-list reached by confirming item 0.
     * Confirming 12 returns to 0.
     */
    public final void runTitleMenu() {
        int keys = readKeys();
        // Setup runs once on entry. titleReady is cleared when a choice completes, so the next
        // entry sets up again.
        if (titleReady == 0) {
            titleReady = 1;
            keyDelay = 2;
            setSoftKeys(texts[56], null);
            keyLatched = 0;
        }
        // A confirmed choice sets fadeCounter to 16. It counts down once per frame, and the action
        // runs when it reaches 1, after seven white frames (15, 13, down to 3).
        if (fadeCounter > 1) {
            // Flashing transition after a menu choice
            fadeCounter--;
            if (fadeCounter == 1) {
                titleReady = 0;
                // Items 1 and 10 start a fresh game from stage 127 and reset scores[0]. Item 11
                // continues from savedStage[0] and keeps the score.
                if (menuItem == 10 || menuItem == 1) {
                    gameMode = 50;
                    lives = 3;
                    keyLatched = 0;
                    startStage = 127;
                    scores[0] = 0;
                    startGame();
                }
                if (menuItem == 11) {
                    gameMode = 50;
                    lives = 3;
                    keyLatched = 0;
                    startStage = savedStage[0];
                    startGame();
                }
                if (menuItem == 2) {
                    gameMode = 170;
                }
                if (menuItem == 5) {
                    exitGame();
                }
                fadeCounter = 0;
                // leaveTitle runs for every completed choice, after any startGame call.
                leaveTitle();
                return;
            }
        } else if (keyLatched == 0) {
            // Bits 20 (0x100000) and 21 (0x200000) confirm regardless of how the fire bits are
            // mapped.
            if ((keys & 0x100000) != 0 || (keys & 1 << fireKeyBit) != 0 || (keys & 1 << altFireKeyBit) != 0 || (keys & 0x200000) != 0) {
                keyLatched = 1;
                if (menuItem == 0) {
                    setCommand(1, (String) null);
                    menuItem = 10;
                } else if (menuItem != 1 && menuItem != 2 && menuItem != 5 && menuItem != 10 && menuItem != 11) {
                    if (menuItem == 12) {
                        menuItem = 0;
                    }
                } else {
                    setCommand(1, (String) null);
                    playSound(9);
                    fadeCounter = 16;
                    if (menuItem == 10) {
                        startStage = 127;
                    }
                }
            }
            // Up cycles 10, 12, 11, 10 in the sub-list and wraps from 0 to 5 in the main list.
            if ((keys & 1 << upKeyBit) != 0 || (keys & 1 << altUpKeyBit) != 0) {
                keyLatched = 1;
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
            if ((keys & 1 << downKeyBit) != 0 || (keys & 1 << altDownKeyBit) != 0) {
                keyLatched = 1;
                if (menuItem == 10) {
                    menuItem = 11;
                } else if (menuItem == 11) {
                    menuItem = 12;
                } else if (menuItem == 12) {
                    menuItem = 10;
                } else {
                    // Down past 5 wraps to 0.
                    menuItem++;
                    if (menuItem == 6) {
                        menuItem = 0;
                    }
                }
            }
            if ((keys & 1 << rightKeyBit) != 0 || (keys & 1 << altRightKeyBit) != 0) {
                keyLatched = 1;
                if (menuItem == 3) {
                    difficulty++;
                    if (difficulty == 3) {
                        difficulty = 0;
                    }
                    saveSetting(4, difficulty);
                }
                if (menuItem == 4) {
                    trackIndex++;
                    if (trackIndex >= trackCount) {
                        trackIndex = 0;
                    }
                    playTrack(trackIndex);
                }
            }
            // The confirm keys are also in this test, so on items 3 and 4 they step backwards. The
            // confirm block runs first, so this test sees menuItem as that block left it.
            if ((keys & 1 << leftKeyBit) != 0 || (keys & 1 << altLeftKeyBit) != 0 || (keys & 0x100000) != 0 || (keys & 0x200000) != 0
                    || (keys & 1 << fireKeyBit) != 0 || (keys & 1 << altFireKeyBit) != 0) {
                keyLatched = 1;
                if (menuItem == 3) {
                    if (difficulty != 0) {
                        difficulty--;
                    } else {
                        difficulty = 2;
                    }
                    saveSetting(4, difficulty);
                }
                if (menuItem == 4) {
                    trackIndex--;
                    if (trackIndex < 0) {
                        trackIndex = trackCount - 1;
                    }
                    playTrack(trackIndex);
                }
            }
        }
        // Odd fade counts paint the whole screen white, and the menu is not drawn on those frames.
        if (fadeCounter % 2 == 1) {
            screen.setColor(255, 255, 255);
            screen.fillRect(0, 0, getWidth(), getHeight());
        } else {
            int lineHeight = font.getHeight() + 5;
            // Places the text block above the bottom, raised further on taller screens. With
            // height 208 and font height 15, lineHeight is 20 and menuY is 208 - 60 - 14 = 134.
            int menuY = getHeight() - 3 * lineHeight - (getHeight() - 120) / 6;
            screen.setColor(0, 0, 168);
            screen.fillRect(0, 0, getWidth(), getHeight());
            drawTitleLogo(screen);
            screen.setColor(255, 0, 0);
            screen.fillRect(0, menuY + lineHeight, getWidth(), lineHeight);
            screen.setColor(255, 255, 255);
            drawCenteredText(screen, menuY, texts[1] + " : " + scores[1]);
            if (menuItem == 0) {
                drawCenteredText(screen, menuY + lineHeight + 3, texts[2]);
            }
            if (menuItem == 1) {
                drawCenteredText(screen, menuY + lineHeight + 3, texts[3]);
            }
            if (menuItem == 2) {
                drawCenteredText(screen, menuY + lineHeight + 3, texts[4]);
            }
            if (menuItem == 3) {
                if (difficulty == 0) {
                    drawCenteredText(screen, menuY + lineHeight + 3, texts[5]);
                }
                if (difficulty == 1) {
                    drawCenteredText(screen, menuY + lineHeight + 3, texts[6]);
                }
                if (difficulty == 2) {
                    drawCenteredText(screen, menuY + lineHeight + 3, texts[7]);
                }
            }
            if (menuItem == 4) {
                drawCenteredText(screen, menuY + lineHeight + 3, trackNames[trackIndex].toUpperCase());
            }
            if (menuItem == 5) {
                drawCenteredText(screen, menuY + lineHeight + 3, texts[8]);
            }
            if (menuItem == 10) {
                drawCenteredText(screen, menuY + lineHeight + 3, texts[9]);
            }
            if (menuItem == 11) {
                drawCenteredText(screen, menuY + lineHeight + 3, texts[10].toUpperCase());
            }
            if (menuItem == 12) {
                drawCenteredText(screen, menuY + lineHeight + 3, texts[11].toUpperCase());
            }
            drawCenteredText(screen, getHeight() - lineHeight, "(C) NORTHWIND 2004");
            int margin = 2;
            // Arrows on both sides of the menu bar
            drawTile(screen, 5, 16, 16, margin, (menuY + lineHeight - 1) * scaleDen / scaleNum, 104);
            drawTile(screen, 5, 16, 16, (getWidth() - margin) * scaleDen / scaleNum - 16, (menuY + lineHeight - 1) * scaleDen / scaleNum, 119);
        }
        flushScreen();
        // Limits the menu to at most 25 frames per second.
        sleepFor(40L);
    }

    public void drawTitleLogo(Graphics g) {
        // The logo moves down on screens taller than 128. At height 208, top is 21 and stripeY is
        // 27.
        int top = 1 + (getHeight() - 128) / 4;
        drawCenteredImage(g, images, 1, top + 10);
        int stripeY = top + (getHeight() - 128) / 12;
        g.setColor(0, 232, 216);
        g.fillRect(0, stripeY + 48, getWidth(), 5);
        g.setColor(0, 112, 236);
        g.fillRect(0, stripeY + 53, getWidth(), 5);
        // Drawn after the stripes, so this image covers them where they overlap.
        drawCenteredImage(g, images, 2, stripeY + 36);
    }
}
