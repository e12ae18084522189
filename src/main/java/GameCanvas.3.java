import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements PlayerListener, CommandListener {
    public static int gameStatus = 0;

    // Scaling
    public static int scaleNumerator;
    public static int scaleDenominator;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int cameraY;
    public static int offsetX = 0;
    public static int offsetY = 0;

    // Pause
    public static boolean paused = false;
    public static int phase;

    // Timing
    public static long elapsedMillis = 0L;
    public static long lastTime = 0L;
    public static int lastButton = 0;

    public static boolean soundOn;
    public GameData gameData;
    public static int screenState = 300;
    public static int initStage = 0;
    public static int comboCount2;
    public static int worldIndex;
    public static int stageIndex;
    public static int[] scores = new int[2];
    public static int animFrame;
    public static int clearedMask;
    public static int bonusUnlocked;
    public static int deathTimer;
    public static int bonusState;
    public static int playerSlot;
    public static int projectileSlotAlt;
    public static int[] bossPhase = new int[3];
    public static int[] birdPos = new int[2];
    public static int[] bossPos = new int[2];
    public static int pendingBonus;
    public static int controlState;

    // Tile map: worldIndex * 2016 + stageIndex * 252 + row * 18 + column
    public static byte[] tileMap;
    public static byte[] solidTiles = new byte[144];
    public static Image[] iconImages = new Image[8];
    public static Image[] spriteImages = new Image[196];
    /**
     * Indexed by sprite id: [0] type, [3] width, [4] height, [5]/[6] offset added to x/y when the
     * sprite is entered, [13] lifetime checked against actors[][8], [14]/[15] horizontal/vertical
     * trigger range, [16]-[35] next sprite per trigger (0 for none), [36] child sprite.
     */
    public static short[][] spriteDefs;
    /**
     * Slot columns used here: [0] active, [1] world, [2] stage, [3] x, [4] y, [5] hit points, [6]
     * sprite id, [7] score value, [8]-[10] counters cleared on every state change, [11] parent
     * slot or 999, [12] linked slot. Zero in [11] or [12] means no link, so slot 0 can never be
     * linked.
     */
    public static int[][] actors;
    public static int[] entityFlags = new int[527];
    /**
     * -1 means freed, 0 means the sprite's child may still be spawned, and 1 means it has been
     * spawned.
     */
    public static int[] entityState = new int[172];
    public static int attackMode;
    public static int currentEvent = 999;

    public void drawTile(Graphics g, int category, int tileW, int tileH, int x, int y, int sprite) {
        int scaledX = x * scaleNumerator / scaleDenominator;
        int scaledY = y * scaleNumerator / scaleDenominator;
        int drawX = scaledX + offsetX;
        int drawY = scaledY + offsetY;
        int imgX = sprite * tileW;
        int imgY = 0;
        int sheetWidth = 0;

        if (category == 0 || category == 6) { sheetWidth = 128; }
        if (category == 4)                  { sheetWidth = 256; }
        if (category == 5)                  { sheetWidth = 240; }
        if (category == 7)                  { sheetWidth = 120; }

        // The sprite index wraps into rows of sheetWidth/tileW. Example: category 0 with tileW 16
        // gives 8 per row, so sprite 10 maps to imgX 32 and imgY tileH.
        if (sprite >= sheetWidth / tileW) {
            imgY = sprite / (sheetWidth / tileW) * tileH;
            imgX = sprite % (sheetWidth / tileW) * tileW;
        }

        int dw = tileW * scaleNumerator / scaleDenominator;
        int dh = tileH * scaleNumerator / scaleDenominator;
        int sx = imgX * scaleNumerator / scaleDenominator;
        int sy = imgY * scaleNumerator / scaleDenominator;

        // The clip is narrowed to one tile and restored afterwards, so callers keep their own
        // clip.
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        g.clipRect(drawX, drawY, dw, dh);

        if (category == 4) {
            int logW = dw * scaleDenominator / scaleNumerator;
            int logH = dh * scaleDenominator / scaleNumerator;

            // Tiles under 16 logical pixels are packed 2x2 into 16x16 images, and the draw is
            // shifted so the wanted quarter falls inside the clip. Example with 8x8: sprite 34 is
            // row 1, col 2, which gives image 1 shifted by 8 on y.
            if (logW < 16 || logH < 16) {
                int row = sprite / (256 / logW);
                int col = sprite % (256 / logH);
                g.setClip(savedX, savedY, savedW, savedH);
                g.clipRect(drawX, drawY, logW, logH);
                if (logW < 16) { drawX -= col % 2 * logW; }
                if (logH < 16) { drawY -= row % 2 * logH; }
                sprite = row * logW / 16 * 16 + col * logH / 16;
            }
            drawImageAt(g, spriteImages, sprite, drawX, drawY);
        } else {
            // The whole sheet is drawn, shifted back by the scaled source offset, and the clip
            // shows only the tile.
            drawImageAt(g, iconImages, category, drawX - sx, drawY - sy);
        }

        g.setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Column j of the current sprite names the sprite for trigger j. The offsets are read after
     * the switch, so they come from the new sprite. Resetting entityState lets the new sprite
     * spawn its own child. A missing trigger-16 transition removes the player slot.
     */
    public static void changeState(int i, int j) {
        if (spriteDefs[actors[i][6]][j] != 0) {
            actors[i][6] = spriteDefs[actors[i][6]][j];
            actors[i][3] += spriteDefs[actors[i][6]][5];
            actors[i][4] += spriteDefs[actors[i][6]][6];
            actors[i][9] = 0;
            actors[i][10] = 0;
            actors[i][8] = 0;
            entityState[i] = 0;
        } else if (j == 16 && i == playerSlot) {
            removeEntity(i);
        }
    }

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
        // to choose pendingBonus over comboCount2.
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
        if ((entityFlags[actors[parent][6]] & 0x800) != 0) {
            actors[parent][12] = childSlot;
        }
        short linkedSprite = spriteDefs[baseSprite][36];
        if (linkedSprite != 0) {
            actors[childSlot][6] = linkedSprite;
        }
        // The parent is marked before recursing. The chain grows one generation per call and stops
        // when a sprite has no child sprite or no slot is free.
        if (entityState[parent] == 0) {
            entityState[parent] = 1;
            spawnChild(childSlot);
        }
    }

    public void spawnPlayer(int spawnMode) {
        int playerSpriteId = 42;
        int slot = findFreeSlot();
        entityState[slot] = 0;
        actors[slot][6] = playerSpriteId;
        actors[slot][0] = 1;
        // Modes outside 0-2 keep the slot's previous position.
        if (spawnMode == 0) {
            if (bossPhase[2] < -30) {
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

    public static int isSpecialTile(int t) {
        return (t < 9 || t > 40) && t != 518 && t != 519 && t != 524 && t != 525 ? 0 : 1;
    }

    /**
     * Links are released while [11] and [12] still hold their values, because they are cleared
     * afterwards.
     */
    public static void removeEntity(int i) {
        if (i == playerSlot) {
            comboCount2 = 0;
        }
        if (i == projectileSlotAlt) {
            pendingBonus = 0;
        }
        releaseLinks(i);
        actors[i][0] = 0;
        actors[i][12] = 0;
        entityState[i] = -1;
        if (actors[i][6] == 19) {
            comboCount2 = 0;
        }
        if (actors[i][6] == 28) {
            int replacement = 0;
            int x = actors[i][3];
            int y = actors[i][4];
            int tile = tileMap[worldIndex * 2016 + stageIndex * 252 + (y / 8 + 1) * 18 + x / 8 + 1] & 0xff;
            if (tile == 139) replacement = 6;
            if (tile == 140) replacement = 31;
            if (tile == 141) replacement = 66;
            if (tile == 142) replacement = 107;
            if (tile == 143) replacement = 95;
            // (y+8)/8*18 + (x+8)/8 is the same cell that was read above. The replacement covers
            // the 2x2 tiles from there.
            if (replacement != 0) {
                tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 8) / 8 * 18 + (x + 8) / 8] = (byte) replacement;
                tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 8) / 8 * 18 + (x + 16) / 8] = (byte) replacement;
                tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 16) / 8 * 18 + (x + 8) / 8] = (byte) replacement;
                tileMap[worldIndex * 2016 + stageIndex * 252 + (y + 16) / 8 * 18 + (x + 16) / 8] = (byte) replacement;
            }
        }
    }

    /**
     * A parent flagged 0x40000000 gets trigger 23 and a linked child flagged 0x20000000 gets
     * trigger 22.
     */
    public static void releaseLinks(int i) {
        if (actors[i][11] != 0 && actors[i][11] != 999 && actors[i][11] > 0 && (entityFlags[actors[actors[i][11]][6]] & 0x40000000) != 0) {
            changeState(actors[i][11], 23);
        }
        if (actors[i][12] != 0 && actors[i][12] != 99 && actors[i][12] > 0 && (entityFlags[actors[actors[i][12]][6]] & 0x20000000) != 0) {
            changeState(actors[i][12], 22);
        }
    }

    /**
     * Returns 1 on overlap, 0 otherwise, comparing centre distance with half sizes.
     */
    public static int entitiesCollide(int i, int j) {
        short w1 = spriteDefs[actors[i][6]][3];
        short h1 = spriteDefs[actors[i][6]][4];
        short w2 = spriteDefs[actors[j][6]][3];
        short h2 = spriteDefs[actors[j][6]][4];
        int dx = Math.abs(actors[i][3] + w1 / 2 - (actors[j][3] + w2 / 2));
        int dy = Math.abs(actors[i][4] + h1 / 2 - (actors[j][4] + h2 / 2));
        // Slot 0 uses a box of at least 6x8 around the other actor's half size.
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
     * The sprite, flags, size and position are taken once up front. Later tests read the original
     * sprite's columns even after changeState has moved the actor to another sprite. Slot 0 is the
     * target being tracked.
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
        if (spriteDefs[sprite][36] != 0 && entityState[i] == 0) {
            spawnChild(i);
        }
        // Probes the tile 8px below the top at the left edge (0x2000) and just past the right edge
        // (0x1000). A non-solid tile there fires the edge trigger.
        if ((flags & 0x2000) != 0 && solidTiles[0xff & tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + 8) / 8 + 1) * 18 + x / 8 + 1]] == 0) {
            changeState(i, 23);
        }
        if ((flags & 0x1000) != 0 && solidTiles[0xff & tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + 8) / 8 + 1) * 18 + (x + width) / 8 + 1]] == 0) {
            changeState(i, 22);
        }
        if ((flags & 0x4000000) != 0 && bonusUnlocked == 0) {
            bonusUnlocked = 1;
        }
        if (spriteDefs[sprite][34] != 0) {
            int dir = nextRandom(1);
            if (dir == 0) {
                changeState(i, 34);
            }
            if (dir == 1) {
                changeState(i, 35);
            }
        }
        if (spriteDefs[sprite][14] != 0) {
            if (Math.abs(x - targetX) < spriteDefs[sprite][14]) {
                changeState(i, 30);
            }
            if (Math.abs(x - targetX) >= spriteDefs[sprite][14]) {
                changeState(i, 31);
            }
        }
        if (spriteDefs[sprite][15] != 0) {
            if (Math.abs(y - targetY) < spriteDefs[sprite][15]) {
                changeState(i, 32);
            }
            if (Math.abs(y - targetY) >= spriteDefs[sprite][15]) {
                changeState(i, 33);
            }
        }
        // After the switch, column 20 is read from the new sprite. stateChanged then skips
        // tracking and bounds checks for this call.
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
        // Each tracking match returns at once. A sprite with 0x4000 or 0x8000 therefore never
        // reaches the bounds checks, and the -1 reset below is skipped.
        if (stateChanged == 0) {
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
            // Exit bounds: above -8, at or past the bottom at 96, left of -16, or at or past the
            // right at 128.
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
        // A slot freed during this call leaves with state 0, not -1.
        if (entityState[i] == -1) {
            entityState[i] = 0;
        }
        if (offScreen == 1) {
            return 0;
        }
        return -1;
    }

    public final void resetStage() {
        // In world 6 every stage except 0 ends the run of stages.
        boolean isLast = (stageIndex == 7 || worldIndex == 6);
        boolean allInTier = (worldIndex != 6) && ((clearedMask & (1 << worldIndex)) == (1 << worldIndex));
        if (!isLast || (worldIndex == 6 && stageIndex == 0)) {
            screenState = 20;
        } else {
            // Event 18 starts only once. It needs bit worldIndex of clearedMask or world 6.
            if (currentEvent != 18 && (allInTier || worldIndex == 6)) {
                changeEvent(18);
            }
            this.attackMode = 0;
            this.animFrame = 0;
            this.deathTimer = 0;
            this.initStage = 0;
            this.screenState = 90;
            // controlState 0-3 picks screens 100-130 after the final stage. Any other value leaves
            // 90.
            if (worldIndex == 6 && stageIndex == 7 && this.controlState == 0) {
                this.screenState = 100;
            }
            if (worldIndex == 6 && stageIndex == 7 && this.controlState == 1) {
                this.screenState = 110;
            }
            if (worldIndex == 6 && stageIndex == 7 && this.controlState == 2) {
                this.screenState = 120;
            }
            if (worldIndex == 6 && stageIndex == 7 && this.controlState == 3) {
                this.screenState = 130;
                resetStageState();
            }
        }
    }

    /**
     * Only comboCount2 is held at zero or above here.
     */
    public static void updateCounters(int i) {
        short type = spriteDefs[actors[i][6]][0];
        if (type == 9 || type == 10 || type == 524 || type == 525) {
            if (actors[i][11] == 999) {
                pendingBonus--;
            } else if (comboCount2 > 0) {
                comboCount2--;
            }
        }
        if (type >= 15 && type <= 25 || type == 29 || type == 31 || type == 35 || type == 37 || type == 518 || type == 519) {
            if (actors[i][11] == 999) {
                pendingBonus = 0;
            } else {
                comboCount2 = 0;
            }
        }
    }

    /**
     * Takes an absolute tileMap index, not coordinates.
     */
    public static int isNotWallTile(int i) {
        return (tileMap[i] & 0xff) != 2 && (tileMap[i] & 0xff) != 51 && (tileMap[i] & 0xff) != 70 && (tileMap[i] & 0xff) != 85 ? 1 : 0;
    }

    /**
     * Returns 0 if the column under x+2 holds tile 26, 73 or 88 in either the row at y or the one
     * 8px lower.
     */
    public static int isFreeSpace(int i, int j) {
        if (tileMap[worldIndex * 2016 + stageIndex * 252 + (j / 8 + 1) * 18 + (i + 2) / 8 + 1] != 26
                && tileMap[worldIndex * 2016 + stageIndex * 252 + ((j + 8) / 8 + 1) * 18 + (i + 2) / 8 + 1] != 26
                && tileMap[worldIndex * 2016 + stageIndex * 252 + (j / 8 + 1) * 18 + (i + 2) / 8 + 1] != 73
                && tileMap[worldIndex * 2016 + stageIndex * 252 + ((j + 8) / 8 + 1) * 18 + (i + 2) / 8 + 1] != 73
                && tileMap[worldIndex * 2016 + stageIndex * 252 + (j / 8 + 1) * 18 + (i + 2) / 8 + 1] != 88
                && tileMap[worldIndex * 2016 + stageIndex * 252 + ((j + 8) / 8 + 1) * 18 + (i + 2) / 8 + 1] != 88) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int handleLadder(int i) {
        int flags = entityFlags[actors[i][6]];
        // In these two stages x is clamped to 8..96.
        if ((worldIndex == 3 && stageIndex == 7) || (worldIndex == 6 && stageIndex == 4)) {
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
            // solidTiles has 144 entries, so tile bytes looked up through it must stay below 144.
            if (y + height + 7 >= 96) {
                actors[i][4] += 7;
                removeEntity(i);
                return 1;
            }
            if (width == 8) {
                if (solidTiles[tileMap[worldIndex * 2016 + stageIndex * 252 + ((y + height + 7) / 8 + 1) * 18 + x / 8 + 1] & 0xff] == 0) {
                    actors[i][4] += 7;
                    return 1;
                }
                // Rounds up to the next multiple of 8. Example: y=13 lands at 16.
                actors[i][4] = (y + 7) / 8 * 8;
                changeState(i, 19);
            } else if (width >= 16) {
                int falling = 0;
                // An unaligned actor 16 or more wide spans three tile columns and an aligned one
                // spans two. Widths 9-15 never fall.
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
                    // A linked actor rides 2px above the falling one.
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
     * i is the hitter or 999 for none, and j is the one hit. Returns with the hitter removed
     * unless the kill was of a block type.
     */
    public void damageEntity(int i, int j) {
        short type = spriteDefs[actors[j][6]][0];
        changeEvent(1);
        --actors[j][5];
        if (actors[j][5] <= 0) {
            if (spriteDefs[actors[j][6]][21] != 0) {
                scores[0] += actors[j][7];
                changeState(j, 21);
                if (actors[j][11] != 0 && actors[actors[j][11]][6] != 0 && (entityFlags[actors[actors[j][11]][6]] & 0x40000000) != 0) {
                    changeState(actors[j][11], 23);
                }
                if (actors[j][12] != 0 && actors[actors[j][12]][6] != 0 && (entityFlags[actors[actors[j][12]][6]] & 0x20000000) != 0) {
                    changeState(actors[j][12], 22);
                }
                // A random drop, except for sprites whose column 8 is 102 and in stages 1 and 6 of
                // world 4.
                if (spriteDefs[actors[j][6]][8] != 102 && (stageIndex != 1 || worldIndex != 4) && (stageIndex != 6 || worldIndex != 4) && nextRandom(5) == 0) {
                    spawnEffect(actors[j][3], actors[j][4], 520 + nextRandom(3));
                }
            } else if (isBlockType(type) == 0) {
                removeEntity(j);
            }
            if (i != 999 && isBlockType(type) == 0) {
                removeEntity(i);
            }
            return;
        }
        // A target that survives always uses up the hitter.
        if (i != 999) {
            removeEntity(i);
        }
    }

    public static int isBlockType(int wpnType) {
        return wpnType != 11 && wpnType != 13 && wpnType != 12 && wpnType != 14 ? 0 : 1;
    }
}
