import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements PlayerListener, CommandListener {
    public static int tick = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    public static int lastKey;
    public static int menuIndex = 0;
    public static int menuScroll = 0;
    public static boolean paused = false;
    public static long lastFrameTime = 0L;
    public static boolean running;
    public GameMidlet midlet;
    public static String[] texts;
    public static int stailu = 300;
    public static int previousMode;
    public static int initStage = 0;
    public static int heldKey;
    public static int difficulty;
    public static int worldid;
    public static int mapid;
    public static int[] scores = new int[2];
    public static int jumpState;
    public static int deathTimer;
    public static int xuanzhong;
    public static int comboCount;
    public static int[] ammo = new int[7];
    public static int clearedMask;
    public static int attackTimer;
    public static int deathTimer2;
    public static int[] enemyX = new int[25];
    public static int[] enemyY = new int[25];
    public static int[] bossPhase = new int[3];
    public static int blinkTimer;
    public static int[] birdState = new int[5];
    public static int[] turretHealth = new int[7];
    public static int[] birdPos = new int[2];
    public static int[] bossPos = new int[2];
    public static int[] bossAnim = new int[4];
    public static int blinkFlag;
    public static int laji;
    public static int kuangou;
    public static int[] activeFlags = new int[2];
    public static byte[] tileMap;
    public static byte[] solidTiles = new byte[144];
    public static short[][] spriteDefs;
    public static int[][] actors;
    public static int[] entityFlags = new int[527];
    public static int attackMode;
    public static int bossEnergy;
    public static int zhiling = 0;

    /**
     * Advances one actor by a tick: movement and tile collision, then projectile hits, then
     * contact with the player. Slot 0 of actors is the player. Fields used here: [3],[4] position,
     * [5] health, [6] def row, [9] jump frame, [13] hit cooldown, [14] freeze ticks.
     */
    public void updateSprite(int sprite) {
        // In mode 70 no actor moves or collides.
        if(stailu == 70) {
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
        int move = 0;
        actors[sprite][10]++;
        // Counter [10] cycles through 0 to 2*period-1. A period of 0 is never matched after the
        // increment, so that counter never resets.
        if(actors[sprite][10] == spriteDefs[def][10] * 2) {
            actors[sprite][10] = 0;
        }
        if(actors[sprite][14] == 0) {
            actors[sprite][8]++;
        }
        int nx = x + vx;
        int ny = y + vy;
        if(sprite == 0) {
            // An unaligned y moves down one full tile so the probes below test the lower row the
            // body overlaps. For example, 13 becomes 21, which is row 2 instead of row 1.
            if(ny != ((ny >> 3) << 3)) {
                ny += 8;
            }
            if(heldKey == 16) {
                if(nx > 0) {
                    // A zero from isFreeSpace at the leading edge sets player health to zero and
                    // ends the update.
                    if(isFreeSpace(nx + 2, ny) == 0) {
                        actors[0][5] = 0;
                        return;
                    }
                    // Tile index is offset + (y/8+1)*18 + (x/8+1), with a one-tile border. For
                    // example, world 1, map 2, x 22, y 16 gives 2016+504 + 3*18 + 3 = 2577. Both
                    // the row at y and the row at y+8 must be non-solid to step.
                    if(solidTiles[(tileMap[((worldid * 2016) + (mapid * 252)) + ((ny / 8 + 1) * 18) + (((nx + 2) / 8) + 1)])& 0xff] == 0 && solidTiles[(tileMap[((worldid * 2016) + (mapid * 252)) + (((ny + 8) / 8 + 1) * 18) + (((nx + 2) / 8) + 1)])& 0xff] == 0) {
                        actors[0][3] -= 2;
                    }
                }
                else {
                    // At x 0 or less the step left is taken without tile probes.
                    actors[0][3] -= 2;
                }
            }
            // The player is 16 wide and must stay left of 136; the probe column x+12 is the right
            // edge of the body.
            if(heldKey == 18 && nx + 16 < 136) {
                if(isFreeSpace(nx + 12, ny) == 0) {
                    actors[0][5] = 0;
                    return;
                }
                if(solidTiles[(tileMap[((worldid * 2016) + (mapid * 252)) + ((ny / 8 + 1) * 18) + (((nx + 12) / 8) + 1)])& 0xff] == 0 && solidTiles[(tileMap[((worldid * 2016) + (mapid * 252)) + (((ny + 8) / 8 + 1) * 18) + (((nx + 12) / 8) + 1)])& 0xff] == 0) {
                    actors[0][3] += 2;
                }
            }
        }
        else {
            if(actors[sprite][14] == 0) {
                // Flag 16 enables tile collision. The horizontal test is resolved before the
                // vertical one, and the vertical one uses the possibly reverted x.
                if((entityFlags[def] & 16) != 0) {
                    // tile map holds 2016 bytes per world and 252 per map, rows of 18 tiles
                    int offset = (worldid * 2016) + (mapid * 252);
                    if(vx < 0) {
                        // The probe row adds vy again to ny, which already includes vy. One more
                        // row is probed per 8 pixels of height, up to 4 rows.
                        if(solidTiles[(tileMap[offset + (((ny + vy) / 8 + 1) * 18) + ((nx / 8) + 1)])& 0xff] != 0) {
                            move = 1;
                        }
                        if(height > 8 && solidTiles[(tileMap[offset + (((ny + vy + 8) / 8 + 1) * 18) + ((nx / 8) + 1)])& 0xff] != 0) {
                            move = 1;
                        }
                        if(height > 16 && solidTiles[(tileMap[offset + (((ny + vy + 16) / 8 + 1) * 18) + ((nx / 8) + 1)])& 0xff] != 0) {
                            move = 1;
                        }
                        if(height > 24 && solidTiles[(tileMap[offset + (((ny + vy + 24) / 8 + 1) * 18) + ((nx / 8) + 1)])& 0xff] != 0) {
                            move = 1;
                        }
                    }
                    if(vx > 0) {
                        // The column (nx+width-vx) equals the current right edge x+width, not the
                        // moved one.
                        if(solidTiles[(tileMap[offset + (((ny + vy) / 8 + 1) * 18) + (((nx + width) - vx) / 8 + 1)])& 0xff] != 0) {
                            move = 1;
                        }
                        if(height > 8 && solidTiles[(tileMap[offset + (((ny + vy + 8) / 8 + 1) * 18) + (((nx + width) - vx) / 8 + 1)])& 0xff] != 0) {
                            move = 1;
                        }
                        if(height > 16 && solidTiles[(tileMap[offset + (((ny + vy + 16) / 8 + 1) * 18) + (((nx + width) - vx) / 8 + 1)])& 0xff] != 0) {
                            move = 1;
                        }
                        if(height > 24 && solidTiles[(tileMap[offset + (((ny + vy + 24) / 8 + 1) * 18) + (((nx + width) - vx) / 8 + 1)])& 0xff] != 0) {
                            move = 1;
                        }
                    }
                    if(vx != 0) {
                        if(move == 0) {
                            actors[sprite][3] = nx;
                        }
                        else {
                            // In these two maps a blocked actor is also clamped into x 8 to
                            // 96+width.
                            if(worldid == 3 && mapid == 7 || worldid == 6 && mapid == 4) {
                                if(actors[sprite][3] + width > 112) {
                                    actors[sprite][3] = 96;
                                }
                                if(actors[sprite][3] < 8) {
                                    actors[sprite][3] = 8;
                                }
                            }
                            nx = actors[sprite][3];
                            // A def with no jump curve turns on a wall through state 19. Flags are
                            // read again from the actor's current def after the change.
                            if(spriteDefs[actors[sprite][6]][12] == 0) {
                                changeState(sprite, 19);
                                flags = entityFlags[actors[sprite][6]];
                            }
                            else {
                                nx = actors[sprite][3];
                            }
                        }
                    }
                    // Reset so a horizontal block does not count as a vertical one.
                    move = 0;
                    if(vy < 0) {
                        if(solidTiles[(tileMap[offset + (((ny / 8) + 1) * 18) + (((nx + vx) / 8) + 1)])& 0xff] != 0) {
                            move = 1;
                        }
                        if(width > 16 && solidTiles[(tileMap[offset + ((((ny - vy) / 8) + 1) * 18) + (((nx + vx + 8) / 8) + 1)])& 0xff] != 0) {
                            move = 1;
                        }
                    }
                    if(vy > 0) {
                        if(solidTiles[(tileMap[offset + ((((ny + height) - vy) / 8 + 1) * 18) + (((nx + vx) / 8) + 1)])& 0xff] != 0) {
                            move = 1;
                        }
                        if(width > 16 && solidTiles[(tileMap[offset + ((((ny + height) - vy) / 8 + 1) * 18) + (((nx + vx + 8) / 8) + 1)])& 0xff] != 0) {
                            move = 1;
                        }
                    }
                    if(vy != 0) {
                        if(move == 0) {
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
                // Def column 12 selects a jump curve. Positive curve values move up and negative
                // ones move down; h is the foot line from before this step.
                if(spriteDefs[def][12] != 0) {
                    actors[sprite][4] -= jumpCurves[anim][frame];
                    int h = ny + height;
                    // Landing is only tested while falling. Only widths 8 and 16 are handled.
                    if(((flags & 16) != 0 || (flags & 32) != 0) && jumpCurves[anim][frame] < 0) {
                        if(width == 8) {
                            if(solidTiles[(tileMap[((worldid * 2016) + (mapid * 252)) + (((h / 8) + 1) * 18) + ((nx / 8) + 1)])& 0xff] != 0) {
                                // Snap to the tile grid on landing. For example, y 45 becomes 40.
                                actors[sprite][4] = (actors[sprite][4] / 8) * 8;
                                frame = jumpCurves[spriteDefs[def][12]].length - 1;
                                changeState(sprite, 16);
                            }
                        }
                        else if(width == 16 && h < 88) {
                            int should = 0;
                            // An unaligned 16-wide body spans three columns and an aligned one
                            // spans two. should stays 0 if any of them is solid, and that means
                            // landing.
                            if(nx != (nx / 8) * 8) {
                                if(solidTiles[(tileMap[((worldid * 2016) + (mapid * 252)) + (((h / 8) + 1) * 18) + ((nx / 8) + 1)])& 0xff] == 0 && solidTiles[(tileMap[((worldid * 2016) + (mapid * 252)) + (((h / 8) + 1) * 18) + (((nx + 8) / 8) + 1)])& 0xff] == 0 && solidTiles[(tileMap[((worldid * 2016) + (mapid * 252)) + (((h / 8) + 1) * 18) + (((nx + 16) / 8) + 1)])& 0xff] == 0) {
                                    should = 1;
                                }
                            }
                            else if(solidTiles[(tileMap[((worldid * 2016) + (mapid * 252)) + (((h / 8) + 1) * 18) + ((nx / 8) + 1)])& 0xff] == 0 && solidTiles[(tileMap[((worldid * 2016) + (mapid * 252)) + (((h / 8) + 1) * 18) + (((nx + 8) / 8) + 1)])& 0xff] == 0) {
                                should = 2;
                            }
                            if(should == 0) {
                                actors[sprite][4] = (actors[sprite][4] / 8) * 8;
                                actors[sprite][9] = jumpCurves[spriteDefs[def][12]].length - 1;
                                changeState(sprite, 16);
                                return;
                            }
                        }
                    }
                    // At the last curve frame, state 16 is entered unless handleLadder returns
                    // nonzero.
                    if(frame != jumpCurves[spriteDefs[def][12]].length - 1) {
                        actors[sprite][9]++;
                    }
                    else if(handleLadder(sprite) == 0) {
                        changeState(sprite, 16);
                    }
                }
                else {
                    if((flags & 32) != 0) {
                        handleLadder(sprite);
                    }
                    // (ny+height+7)/8 rounds the foot line up to a row. For example, 40 gives row
                    // 5 and 41 gives row 6. State 19 is entered only when both columns are solid.
                    if((flags & 65536) != 0 && solidTiles[(tileMap[((worldid * 2016) + (mapid * 252)) + ((((ny + height + 7) / 8) + 1) * 18) + ((nx / 8) + 1)])& 0xff] != 0 && solidTiles[(tileMap[((worldid * 2016) + (mapid * 252)) + ((((ny + height + 7) / 8) + 1) * 18) + (((nx + 8) / 8) + 1)])& 0xff] != 0) {
                        changeState(sprite, 19);
                    }
                }
            }
            else {
                // A frozen actor skips movement and only counts down.
                actors[sprite][14]--;
            }
        }
        // Projectile branch. Attacker id 999 and types 524 and 525 are excluded, and nothing is
        // hit once the player is dead. This loop needs at least 256 actor slots.
        if(isSpecialTile(type) == 1 && actors[sprite][11] != 999 && actors[0][5] > 0 && type != 524 && type != 525) {
            for(int i = 1; i < 256; i++) {
                if(actors[i][0] == 1) {
                    int ox = actors[i][3];
                    int oy = actors[i][4];
                    int od = actors[i][6];
                    int ow = spriteDefs[actors[i][6]][3];
                    int oh = spriteDefs[actors[i][6]][4];
                    if(i != sprite && isSpecialTile(spriteDefs[od][0]) == 0 && entitiesCollide(sprite, i) == 1 && (entityFlags[od] & 268435456) == 0) {
                        // Types 15 and 16 freeze the first ordinary target for 30 ticks instead of
                        // damaging it, then stop scanning.
                        if((type == 15 || type == 16) && actors[i][2] != 8 && actors[i][1] != 7) {
                            actors[i][14] = 30;
                            break;
                        }
                        // Hitting a flag 134217728 target removes the projectile. Defs 133 and 137
                        // to 139 raise event 5; all others raise event 2.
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
                            // A boss target ([2] 8 or [1] 7) is damaged only if its cooldown is 0,
                            // it is alive, and mode is not 136.
                            if(actors[i][13] == 0 && stailu != 136 && actors[i][5] > 0) {
                                // damageTable row: worldid on map 7, row 9 for world 6 map 7,
                                // mapid-1 elsewhere in world 6. Other worlds off map 7 deal no
                                // damage but still start the cooldown. Types 518 and 519 use
                                // column 8.
                                if(mapid == 7) {
                                    if(type != 518 && type != 519) {
                                        if(worldid == 6) {
                                            actors[i][5] -= damageTable[9][spriteDefs[def][11]];
                                            laji = i;
                                        }
                                        else {
                                            actors[i][5] -= damageTable[worldid][spriteDefs[def][11]];
                                        }
                                    }
                                    else {
                                        if(worldid == 6) {
                                            actors[i][5] -= damageTable[9][8];
                                            laji = i;
                                        }
                                        else {
                                            actors[i][5] -= damageTable[worldid][8];
                                        }
                                    }
                                }
                                else if(worldid == 6) {
                                    if(type != 518 && type != 519) {
                                        actors[i][5] -= damageTable[mapid - 1][spriteDefs[def][11]];
                                    }
                                    else {
                                        actors[i][5] -= damageTable[mapid - 1][8];
                                    }
                                }
                                // 10 ticks before this boss can be hit again.
                                actors[i][13] = 10;
                                if(isBlockType(def) == 0) {
                                    removeEntity(sprite);
                                }
                                // A kill saves the mode in previousMode, switches to 140, and adds
                                // the boss score [7].
                                if(actors[i][5] <= 0) {
                                    if(spriteDefs[od][21] != 0) {
                                        changeState(i, 21);
                                    }
                                    actors[i][5] = 0;
                                    previousMode = stailu;
                                    stailu = 140;
                                    initStage = 0;
                                    scores[0] += actors[i][7];
                                    changeEvent(6);
                                    deathTimer2 = 0;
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
            // Mode 105 boss: cells are only hittable while bossPhase[2] is outside -30 to 210.
            // Cells 0, 4, 5, 15, 20 and 23 never take hits.
            if(stailu == 105 && bossEnergy > 0 && (bossPhase[2] > 210 || bossPhase[2] < -30)) {
                for(int i = 0; i < 25; i++) {
                    int abx = Math.abs((nx + width) - (enemyX[i] + 4));
                    int aby = Math.abs((ny + height) - (enemyY[i] + 4));
                    if(abx < 8 && aby < 8 && i != 0 && i != 4 && i != 5 && i != 15 && i != 20 && i != 23 && blinkTimer == 0) {
                        bossPhase[1] -= damageTable[6][spriteDefs[def][11]];
                        bossEnergy = bossPhase[1];
                        blinkTimer = 10;
                        if(bossEnergy <= 0) {
                            bossEnergy = 0;
                            scores[0] += 20000;
                            spawnPlayer(0);
                            activeFlags[1] = 1;
                        }
                        if(isBlockType(def) == 0) {
                            removeEntity(sprite);
                        }
                        // bossEnergy was clamped above; this clamps the stored phase value too.
                        if(bossPhase[1] < 0) {
                            bossPhase[1] = 0;
                        }
                        // Ends the loop, so one projectile hits at most one cell.
                        i = 25;
                    }
                }
            }
            if(stailu == 115 && actors[sprite][11] != 999) {
                int abx = Math.abs((nx + (width / 2)) - (bossPos[0] + 8));
                int aby = Math.abs((ny + (height / 2)) - (bossPos[1] + 8));
                // Hit box measured from centres: within 16 horizontally and 8 vertically, gated by
                // the 10-tick blinkFlag.
                if(abx < 16 && aby < 8 && blinkFlag == 0) {
                    bossAnim[1] -= damageTable[7][spriteDefs[def][11]];
                    bossEnergy = bossAnim[1];
                    blinkFlag = 10;
                    if(bossEnergy <= 0) {
                        bossEnergy = 0;
                        scores[0] += 20000;
                        spawnPlayer(1);
                        bossPos[0] = 256;
                        activeFlags[1] = 1;
                    }
                    if(isBlockType(def) == 0) {
                        removeEntity(sprite);
                    }
                }
            }
            // birdState[0] indexes turretHealth, which has 7 entries, so turrets stop taking hits
            // once it reaches 7.
            if(stailu == 125 && birdState[0] < 7) {
                int abx = Math.abs((nx + width) - (birdPos[0] + 16));
                int aby = Math.abs((ny + height) - (birdPos[1] + 16));
                if(abx < 6 && aby < 16 && birdState[4] == 0) {
                    if(type == 28) {
                        // Type 28 passes through without effect.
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
                    // Each destroyed turret takes 3 boss energy, advances to the next turret, and
                    // resets its position to (0, 16) with a 20-tick gate.
                    if(turretHealth[birdState[0]] == 0) {
                        spawnPlayer(2);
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
            // Projectiles always return here, so the player contact code below applies only to
            // non-projectiles.
            return;
        }
        if(actors[0][5] != 0 && sprite != 0) {
            // Melee box spans the player x-4 to x+20 and y-4 to y+20. In world 6 map 7 it is off
            // while kuangou is 0, 1 or 2.
            if(attackTimer > 0 && (nx >= playerX - 4 && nx <= playerX + 20 || playerX - 4 >= nx && playerX - 4 <= nx + width) && (ny >= playerY - 4 && ny <= playerY + 20 || playerY - 4 >= ny && playerY - 4 <= ny + height) && (worldid != 6 || mapid != 7 || kuangou != 0 && kuangou != 1 && kuangou != 2) && (entityFlags[actors[sprite][6]] & 268435456) == 0 && (entityFlags[actors[sprite][6]] & 134217728) == 0) {
                if(actors[sprite][2] != 8 && actors[sprite][1] != 7) {
                    // 999 is passed as the attacker id for the player's melee.
                    damageEntity(999, sprite);
                }
                else {
                    if(actors[sprite][13] == 0) {
                        // Damage column is the selected weapon xuanzhong. Off map 7 outside world
                        // 6 nothing is subtracted.
                        if(worldid != 6 || mapid == 7) {
                            if(mapid == 7) {
                                laji = sprite;
                                actors[sprite][5] -= damageTable[worldid][xuanzhong];
                            }
                        }
                        else if(mapid != 7) {
                            actors[sprite][5] -= damageTable[mapid - 1][xuanzhong];
                        }
                        actors[sprite][13] = 10;
                        if(actors[sprite][5] <= 0) {
                            if(spriteDefs[actors[sprite][6]][21] != 0) {
                                changeState(sprite, 21);
                            }
                            actors[sprite][5] = 0;
                            previousMode = stailu;
                            stailu = 140;
                            initStage = 0;
                            scores[0] += actors[sprite][7];
                            deathTimer2 = 0;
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
                // Zeroing the timer means a swing hits only the first overlapping actor updated in
                // the tick.
                attackTimer = 0;
            }
            // Contact is disabled once the map 7 boss is dead.
            if(zhiling == 1 || mapid == 7 && bossEnergy == 0) {
                return;
            }
            if(entitiesCollide(0, sprite) == 1) {
                // Def column 11 at 0 or above is contact damage. Values from -99 to -1 heal, -200
                // clears bit 64, and -100 or less refills ammo.
                if(spriteDefs[actors[sprite][6]][11] >= 0) {
                    if(worldid == 6 && bossEnergy == 0) {
                        return;
                    }
                    if(actors[sprite][14] != 0) {
                        return;
                    }
                    // Contact with a 999 actor while kuangou is 1 costs a fixed 3 and always
                    // raises event 4.
                    if(deathTimer == 0 && actors[sprite][11] == 999 && kuangou == 1) {
                        actors[0][5] -= 3;
                        deathTimer = 20;
                        // This writes def row 0, the shared player def, not one actor. Difficulty
                        // 1 uses 20 instead of 21.
                        spriteDefs[0][8] = 21;
                        if(difficulty == 1) {
                            spriteDefs[0][8] = 20;
                        }
                        jumpState = 2;
                        attackMode = 0;
                        onPlayerHurt();
                        changeEvent(4);
                    }
                    else if(deathTimer == 0 && spriteDefs[actors[sprite][6]][11] > 0) {
                        actors[0][5] -= spriteDefs[actors[sprite][6]][11];
                        // 20 ticks during which no further contact damage is taken.
                        deathTimer = 20;
                        spriteDefs[0][8] = 21;
                        if(difficulty == 1) {
                            spriteDefs[0][8] = 20;
                        }
                        jumpState = 2;
                        attackMode = 0;
                        onPlayerHurt();
                        if(actors[0][5] > 0) {
                            changeEvent(4);
                        }
                    }
                }
                else if(spriteDefs[actors[sprite][6]][11] > -100) {
                    // Subtracting a negative value heals. For example, -5 adds 5, and health is
                    // capped at 20.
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
                        if(xuanzhong != 0) {
                            // Refill is -(value+100) for the selected weapon; 0 means none is
                            // selected. For example, -105 adds 5, and the total is capped at 20. A
                            // value of exactly -100 adds 0.
                            ammo[xuanzhong - 1] -= spriteDefs[actors[sprite][6]][11] + 100;
                            if(ammo[xuanzhong - 1] > 20) {
                                ammo[xuanzhong - 1] = 20;
                            }
                        }
                        removeEntity(sprite);
                    }
                    changeEvent(3);
                }
                // Runs after any contact outcome, so health never stays negative.
                if(actors[0][5] <= 0) {
                    actors[0][5] = 0;
                    changeEvent(6);
                    comboCount = 0;
                }
            }
        }
    }
}
