import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * This single game screen keeps all its state in static fields. update() runs one frame: player
 * input and physics, scripted scenes, actor updates, then drawing and repaint. Actor rows use
 * column 0 as the active flag, 3 and 4 as x and y, 5 as hit points, 6 as the sprite definition
 * index and 13 as the hit-flash counter.
 */
public class GameCanvas extends Canvas implements PlayerListener, CommandListener {
    public static int menuState = 0;
    public static int menuIndex;
    public static int screenWidth;
    public static int screenHeight;
    public static int cameraX;
    public static int cameraY;
    public static int frameCount = 0;
    public static int tickCount = 0;
    public static boolean isPaused = false;
    public static int lastKey;
    public static long lastFrameTime = 0L;
    public static long startTime = 0L;
    public static int loadStep = 0;
    public static String[] texts;
    public static int languageIndex = 0;
    public static String[] languageNames;
    public static int selectedItem = -1;
    public static final int[] dataBuffer = new int[1500];
    /**
     * Each stage has two entries and each world 8 stages: 112 = 7 worlds * 16. The odd entry is
     * the one compared with the player's y.
     */
    public static int[] checkpointPositions = new int[112];
    public static int savedValue;
    public static int screenState = 300;
    public static int nextScreenState = 300;
    public static int previousMode;
    public static int initStage = 0;
    public static int lives = 2;
    public static int actionDelay = 0;
    public static int inputCooldown = 0;
    public static int walkAnim;
    public static int facing;
    public static int fireLock = 0;
    public static int shotCount;
    public static int worldIndex;
    public static int stageIndex;
    public static int jumpPhase;
    public static int jumpState;
    public static int jumpLock = 0;
    public static int animFrame;
    public static int transitionTimer;
    public static int fireCooldown = 0;
    public static int hurtTimer;
    public static int stunTimer;
    public static int weaponType;
    public static int prevWeapon;
    public static int deathTimer;
    public static int deathStep;
    public static int gateStep;
    public static int[] ammo = new int[7];
    public static int clearedMask;
    public static int grabbing;
    public static int shakeTimer;
    public static int auraTimer;
    public static int sceneTimer;
    public static int finaleTimer;
    public static int limitedLives = 0;
    public static int soundOff = 0;
    public static int projectileSlot;
    public static int bossProjectileSlot;
    /**
     * These are the wall blocks of the final area. State 0 rests right, 1 rests left, 2 slides
     * right and 3 slides left.
     */
    public static int[] blockFrames = new int[25];
    public static int[] blockX = new int[25];
    public static int[] blockY = new int[25];
    public static int[] blockStates = new int[25];
    /**
     * wallPhase[0] is the direction of the wall sequence and wallPhase[2] its tick counter.
     */
    public static int[] wallPhase = new int[3];
    public static int blinkCounter;
    public static int[] birdState = new int[5];
    public static int[] birdPos = new int[2];
    public static int[] bossPos = new int[2];
    public static int[] bossAnim = new int[4];
    public static int bossJumpPhase;
    public static int bossTimer;
    public static int bossJumpDelay;
    public static int bossJumpState;
    public static int bossShotCount;
    public static int bossBlinkTimer;
    public static int bossSlot;
    // Bit positions inside the key state returned by consumeKeyState()
    public static int pendingKeyBit = 0;
    public static int keyUpBit = 17;
    public static int keyDownBit = 19;
    public static int keyLeftBit = 16;
    public static int keyRightBit = 18;
    public static int keyMenuBit = 10;
    public static int keyJumpBit = 11;
    public static int keyFireBit = 20;
    public static int altUpBit = 2;
    public static int altDownBit = 8;
    public static int altLeftBit = 4;
    public static int altRightBit = 6;
    public static int altMenuBit = 10;
    public static int altJumpBit = 0;
    public static int altFireBit = 5;
    public static int fireHeld = 0;
    /**
     * This is the order in which blocks start, one entry per 10 ticks. The 19 entries cover
     * counter values 0 to 180.
     */
    public static final byte[] blockOrder = {19, 14, 24, 9, 8, 3, 18, 13, 22, 17, 12, 2, 7, 16, 6, 11, 1, 21, 10};
    public static byte[] tileMap;
    public static byte[] tileSolidity = new byte[144];
    /**
     * There is one exit direction per border between neighbouring stages, 7 per world (49 = 7 *
     * 7). Entry worldIndex * 7 + s is the border between stages s and s + 1.
     */
    public static byte[] exitDirections = new byte[49];
    public static Image[] backgroundImages = new Image[8];
    public static Graphics screenGraphics;
    public static short[][] spriteDefs;
    public static int[][] actors;
    public static int climbing;
    public static int exitDirection = 0;
    public static int sceneProgress;
    public Image[] flagImages;

    /**
     * Timers tick first. Unless a stage transition is counting down, input, jump physics, exits,
     * death and the gate run next. Drawing follows in the order background, actors and final-area
     * scenes, player, held crate, banner, HUD. The stage-entry walk reaching its checkpoint, a
     * shot that spawns nothing and a finished death delay all return before drawing.
     */
    public final void update() {
        int spare = 0;
        int keyState = 0;
        int playerSprite = actors[0][6];
        // bossJumpDelay counts down to 1, the frame the boss hop starts. The jump press sets it to
        // 10 after this decrement, so the hop begins 9 frames after the press.
        if (bossJumpDelay != 0) {
            bossJumpDelay--;
        }

        if (bossBlinkTimer != 0) {
            bossBlinkTimer--;
        }

        if (blinkCounter != 0) {
            blinkCounter--;
        }

        // initStage 0 marks a freshly entered stage or state. This block runs once and then sets
        // it to 1.
        if (initStage == 0) {
            setSoftKeys(null, texts[58]);
            // Worlds 0 to 5 outside stage 7 play event 11 + worldIndex (world 2 gives 13). Stage 0
            // of world 6 plays 17, and every other stage-7 or world-6 screen plays 18.
            if (soundOff == 0 && actors[0][5] > 0 && screenState == 70 && soundOff == 0) {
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

        // While transitionTimer is non-zero, all game logic is frozen and only the timer counts
        // down.
        if (transitionTimer == 0) {
            // State 70 is the stage-entry walk. The player moves down 8 pixels a frame until y
            // equals the checkpoint value exactly, so the start y and the checkpoint must differ
            // by a multiple of 8. Then resetStage() takes over and this frame draws nothing.
            if (screenState == 70) {
                if (actors[0][4] == checkpointPositions[worldIndex * 16 + stageIndex * 2 + 1]) {
                    resetStage();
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
                // Both timers start at 20 and are decremented before this check. Input is ignored
                // for the 5 frames where they read 19 down to 15, and the player is knocked back
                // instead.
                if (hurtTimer < 15 && stunTimer < 15) {
                    keyState = consumeKeyState();
                    // Bit 22 opens the pause; it is not one of the configurable key bits.
                    if ((keyState & 1 << 22) != 0 && screenState != 140 && actors[0][5] > 0) {
                        pauseGame();
                    }
                    // Scripted states 90 to 136 lock out walking, firing and jumping.
                    if (screenState != 90 && screenState != 100 && screenState != 110 && screenState != 120 && screenState != 130 && screenState != 136 && actors[0][5] > 0) {
                        if (climbing == 0) {
                            if ((keyState & 1 << keyLeftBit) == 0 && (keyState & 1 << altLeftBit) == 0) {
                                if ((keyState & 1 << keyRightBit) == 0 && (keyState & 1 << altRightBit) == 0) {
                                    // Standing still: idle frame facing the current direction
                                    if (fireCooldown == 0) {
                                        animFrame = 0;
                                        spriteDefs[playerSprite][8] = 0;
                                        if (facing == 0) {
                                            spriteDefs[playerSprite][8] = 15;
                                        }
                                    } else {
                                        // While a shot cooldown runs, the shooting pose is kept
                                        // and only the walk cycle is cleared.
                                        walkAnim = 0;
                                    }
                                } else {
                                    facing = 1;
                                    // The walk cycle restarts only when the direction changes, so
                                    // holding a direction keeps animating.
                                    if (walkAnim != 18) {
                                        animFrame = 0;
                                    }
                                    walkAnim = 18;
                                    // Walking right stops at x 120 and walking left below -4. The
                                    // same bounds apply to knockback.
                                    if (actors[0][3] < 120) {
                                        updateSprite(0);
                                    }
                                }
                            } else {
                                facing = 0;
                                if (walkAnim != 16) {
                                    animFrame = 0;
                                }
                                walkAnim = 16;
                                if (actors[0][3] >= -4) {
                                    updateSprite(0);
                                }
                            }
                        } else {
                            // On a ladder, left and right only turn the player.
                            if ((keyState & 1 << keyLeftBit) != 0 || (keyState & 1 << altLeftBit) != 0) {
                                facing = 0;
                            }
                            if ((keyState & 1 << keyRightBit) != 0 || (keyState & 1 << altRightBit) != 0) {
                                facing = 1;
                            }
                        }

                        // fireHeld makes firing edge-triggered: the fire key has to be released
                        // before the next shot.
                        if (fireHeld == 1 && (keyState & 1 << keyFireBit) == 0 && (keyState & 1 << altFireBit) == 0) {
                            fireHeld = 0;
                        }
                        // Weapons 0 and 7 allow up to three shots while shotCount stays below 3.
                        // Other weapons set shotCount to 3 when they fire, blocking further shots
                        // until it drops. A held crate can always be thrown.
                        if (fireHeld == 0 && ((keyState & 1 << keyFireBit) != 0 || (keyState & 1 << altFireBit) != 0) && fireLock == 0
                                && ((weaponType != 0 || weaponType != 7) && shotCount == 0 || (weaponType == 0 || weaponType == 7) && shotCount < 3 || grabbing == 1)
                                && fireCooldown < 14 && actors[0][5] > 0 && screenState != 140) {
                            fireHeld = 1;
                            int shotFired = 0;
                            int bulletSpriteId = 0;
                            // Weapon n draws on ammo[n - 1]. Each shot costs 2 and is allowed only
                            // while the count is above 0. Facing 0 picks the second sprite of each
                            // pair.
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
                                auraTimer = 20;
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
                            // Weapon 7 fires only while y >= 0.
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
                                    // With no crate in reach, the plain weapon-2 shot is fired
                                    // instead.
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
                                    // The throw frame is 81 or 82 by facing; on a ladder it shifts
                                    // to 96 or 93.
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
                                // The throw costs 4, so the count is clamped at 0.
                                if (ammo[1] < 0) {
                                    ammo[1] = 0;
                                }
                                shotFired = 1;
                            }
                            if (shotFired == 1) {
                                //Try and spawn bullet
                                fireLock = 1;
                                int bulletSlot = findFreeSlot();
                                // A successful crate grab reaches here with sprite 0. No
                                // projectile is spawned, and, as with a full actor table, the rest
                                // of the frame including drawing is skipped. Ammo, shotCount and
                                // fireLock have already been set by then.
                                if (bulletSlot == -1 || bulletSpriteId == 0) {
                                    return;
                                }
                                //Play shooting sound
                                changeEvent(0);
                                // Only weapon-1 shots are tracked by slot. 999 never matches an
                                // actor index.
                                if (weaponType == 1) {
                                    projectileSlot = bulletSlot;
                                } else {
                                    projectileSlot = 999;
                                }
                                actors[bulletSlot][6] = bulletSpriteId; //Set bullet sprite
                                actors[bulletSlot][0] = 1; //Set bullet active flag
                                // The spawn offset from the player comes from columns 5 and 6 of
                                // the shot's sprite definition.
                                actors[bulletSlot][3] = actors[0][3] + spriteDefs[bulletSpriteId][5];
                                actors[bulletSlot][4] = actors[0][4] + spriteDefs[bulletSpriteId][6];
                                actors[bulletSlot][5] = 0;
                                actors[bulletSlot][8] = 0;
                                actors[bulletSlot][9] = 0;
                                actors[bulletSlot][10] = 0;
                                actors[bulletSlot][11] = 0;
                                // The cooldown is set to 15 and decremented at the end of this
                                // frame, so it reads 14 next frame. The < 14 gate therefore holds
                                // the next shot back for one more frame.
                                fireCooldown = 15;
                                animFrame = 0;
                            }
                        }

                        if (((keyState & 1 << keyJumpBit) != 0 || (keyState & 1 << altJumpBit) != 0) && jumpLock == 0 && actionDelay == 0) {
                            actionDelay = 1;
                            // In the boss room, the player's jump schedules the boss hop.
                            if (screenState == 115) {
                                bossJumpDelay = 10;
                            }
                            if (climbing == 0) {
                                if (jumpState == 0) {
                                    jumpLock = 1;
                                    jumpState = 1;
                                    // Starting a jump snaps x to an even value. Division truncates
                                    // toward zero, so -3 becomes -2 and 7 becomes 6.
                                    if (actors[0][3] % 2 != 0) {
                                        actors[0][3] = actors[0][3] / 2 * 2;
                                    }
                                }
                            } else if ((keyState & 1 << keyUpBit) == 0 && (keyState & 1 << keyDownBit) == 0) {
                                // Jump off the ladder
                                jumpState = 2;
                                // Leaving a ladder needs jump without up or down held. It starts
                                // the fall at phase 5 rather than 0.
                                jumpPhase = 5;
                                climbing = 0;
                                updatePlayerAnim();
                            }
                        }

                        // Releasing jump ends the ascent
                        if ((keyState & 1 << keyJumpBit) == 0 && (keyState & 1 << altJumpBit) == 0 && climbing == 0) {
                            // This runs every frame the jump key is up while off a ladder, so the
                            // ascent stops as soon as the key is released.
                            jumpState = 2;
                            jumpPhase = 0;
                        }
                    }
                } else if (facing == 0) {
                    // Knocked back away from the facing direction
                    walkAnim = 18;
                    if (actors[0][3] < 120) {
                        updateSprite(0);
                    }
                } else {
                    walkAnim = 16;
                    if (actors[0][3] >= -4) {
                        updateSprite(0);
                    }
                }

                if (actors[0][5] > 0) {
                    // The weapon menu (state 80) remembers the state and weapon to return to. It
                    // is blocked in scripted states, in state 140 and while a crate is held.
                    if (screenState != 90 && screenState != 100 && screenState != 110 && screenState != 120 && screenState != 130 && screenState != 136 && screenState != 140
                            && ((keyState & 1 << keyMenuBit) != 0 || (keyState & 1 << altMenuBit) != 0) && grabbing != 1 && actionDelay == 0) {
                        stopCurrentSound();
                        actionDelay = 1;
                        previousMode = screenState;
                        screenState = 80;
                        prevWeapon = weaponType;
                        setSoftKeys(texts[56], texts[11]);
                    }

                    //If jumping, rise until blocked overhead or the jump curve ends
                    if (jumpState == 1) {
                        // The tile map holds 8 stages of 14 rows by 18 columns per world (252 = 14
                        // * 18, 2016 = 8 * 252). A pixel maps to row y / 8 + 1 and column x / 8 +
                        // 1. Java division truncates toward zero, so x from -7 to 7 all land in
                        // column 1. For world 1, stage 2 and the player at (40, 24), the left
                        // probe reads 2016 + 504 + 4 * 18 + 6 = 2598. The & 0xff makes negative
                        // tile bytes such as -120 index tileSolidity as 136.
                        if (tileSolidity[tileMap[worldIndex * 2016 + stageIndex * 252 + (actors[0][4] / 8 + 1) * 18 + (actors[0][3] + 5) / 8 + 1] & 0xff] == 0
                                && tileSolidity[tileMap[worldIndex * 2016 + stageIndex * 252 + (actors[0][4] / 8 + 1) * 18 + (actors[0][3] + 11) / 8 + 1]
                                & 0xff] == 0) {
                            // jumpCurve[0] gives the step per phase. The ascent climbs phases 0 to
                            // 7 and the fall walks them back down, so the fall mirrors the rise.
                            actors[0][4] -= jumpCurve[0][jumpPhase];
                            if (jumpPhase == 7) {
                                jumpState = 2;
                            } else {
                                jumpPhase++;
                            }
                        } else {
                            jumpState = 2;
                        }
                    }

                    //If falling, alter position and phase of fall
                    if ((jumpState == 2 || jumpState == 0) && climbing == 0) {
                        // The player moves down only while groundCheck(0) returns 0. The phase
                        // still counts down either way.
                        if (groundCheck(0) == 0) {
                            actors[0][4] += jumpCurve[0][jumpPhase];
                        }
                        if (jumpPhase != 0) {
                            jumpPhase--;
                        }
                    }

                    //Deadly tiles under the player
                    if (tileMap[worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 8) / 8 + 1) * 18 + (actors[0][3] + 4) / 8 + 1] == 26
                            || tileMap[worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 8) / 8 + 1) * 18 + (actors[0][3] + 4) / 8 + 1] == 73
                            || tileMap[worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 8) / 8 + 1) * 18 + (actors[0][3] + 4) / 8 + 1] == 88) {
                        // The tile at (x + 4, y + 8) is probed. Tile bytes 26, 73 and 88 set hit
                        // points to 0 outright.
                        actors[0][5] = 0;
                    }

                    //Climb up: grab a ladder or move up along it
                    if ((keyState & 1 << keyUpBit) != 0 || (keyState & 1 << altUpBit) != 0) {
                        // Grabbing a ladder checks the tile at the player's column and the one to
                        // the right. A 0 result from isNotWallTile starts climbing, with x snapped
                        // 4 pixels before or after the column edge.
                        if (climbing == 0) {
                            if (actors[0][4] >= 0) {
                                if (isNotWallTile(worldIndex * 2016 + stageIndex * 252 + (actors[0][4] / 8 + 1) * 18 + actors[0][3] / 8 + 1) == 0
                                        && actors[0][3] < actors[0][3] / 8 * 8 + 8) {
                                    actors[0][3] = actors[0][3] / 8 * 8 - 4;
                                    climbing = 1;
                                    jumpState = 0;
                                    jumpPhase = 0;
                                    animFrame = 0;
                                }
                                if (isNotWallTile(worldIndex * 2016 + stageIndex * 252 + (actors[0][4] / 8 + 1) * 18 + (actors[0][3] + 8) / 8 + 1) == 0
                                        && actors[0][3] < actors[0][3] / 8 * 8 + 8) {
                                    actors[0][3] = actors[0][3] / 8 * 8 + 4;
                                    climbing = 1;
                                    jumpState = 0;
                                    jumpPhase = 0;
                                    animFrame = 0;
                                }
                            }
                        } else if (actors[0][4] > -8) {
                            // Climbing moves 2 pixels a frame while y > -8. When neither the tile
                            // at the feet nor the body reads 0, the player steps off and y is
                            // snapped to a multiple of 8.
                            if (isNotWallTile(worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 8) / 8 + 1) * 18 + ((actors[0][3] + 4) / 8 + 1)) != 0
                                    && isNotWallTile(worldIndex * 2016 + stageIndex * 252 + (actors[0][4] / 8 + 1) * 18 + ((actors[0][3] + 4) / 8 + 1)) != 0) {
                                // Reached the top of the ladder
                                climbing = 0;
                                actors[0][4] = actors[0][4] / 8 * 8;
                                endAnimStep();
                                animFrame = 0;
                            } else {
                                actors[0][4] -= 2;
                                walkAnim = 0;
                                animFrame++;
                            }
                        }
                    }

                    //Climb down: move down a ladder or step onto one from above
                    if ((keyState & 1 << keyDownBit) != 0 || (keyState & 1 << altDownBit) != 0) {
                        // Holding down also sets actionDelay, which keeps blocking the jump until
                        // cleared.
                        actionDelay = 1;
                        if (climbing == 1) {
                            // Below y 86 the ladder end is checked. From 86 on, the player keeps
                            // climbing past the bottom edge and reaches the exit at y >= 88.
                            if (actors[0][4] < 86) {
                                // isNotWallTile returning 1 two tiles below ends the climb. y is
                                // snapped to a multiple of 8 and the player falls.
                                if (isNotWallTile(worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 16) / 8 + 1) * 18 + (actors[0][3] + 8) / 8 + 1)
                                        == 1) {
                                    animFrame++;
                                    climbing = 0;
                                    spriteDefs[playerSprite][8] = 0;
                                    actors[0][4] = actors[0][4] / 8 * 8;
                                    animFrame = 0;
                                    jumpState = 2;
                                } else {
                                    actors[0][4] += 2;
                                    animFrame++;
                                }
                            } else {
                                actors[0][4] += 2;
                                animFrame++;
                            }
                        } else if (groundCheck(1) == 2) {
                            // From standing, groundCheck(1) == 2 allows stepping onto a ladder
                            // below. The player is snapped beside the column and moved 8 pixels
                            // down onto it.
                            if (isNotWallTile(worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 16) / 8 + 1) * 18 + actors[0][3] / 8 + 1) == 0) {
                                actors[0][3] = actors[0][3] / 8 * 8 - 4;
                                climbing = 1;
                                spriteDefs[playerSprite][8] = 18;
                                jumpState = 0;
                                jumpPhase = 0;
                                actors[0][4] += 8;
                                walkAnim = 0;
                            }
                            if (isNotWallTile(worldIndex * 2016 + stageIndex * 252 + ((actors[0][4] + 16) / 8 + 1) * 18 + (actors[0][3] + 8) / 8 + 1) == 0) {
                                actors[0][3] = actors[0][3] / 8 * 8 + 4;
                                climbing = 1;
                                spriteDefs[playerSprite][8] = 18;
                                jumpState = 0;
                                jumpPhase = 0;
                                actors[0][4] += 8;
                                walkAnim = 0;
                            }
                        }
                    }
                }

                //Leaving the screen towards the previous one
                if (stageIndex != 0 && worldIndex != 6 && stageIndex != 7) {
                    // Border entry 0 means the next stage lies above, 1 below, 2 to the left and 3
                    // to the right. Going back to the previous stage crosses border stage - 1 in
                    // the opposite direction. The guard keeps stage 0 out, so the index never
                    // reaches the previous world's entries. exitDirection stores the entry + 1;
                    // state 160 goes back and state 150 goes forward.
                    if (exitDirections[worldIndex * 7 + stageIndex - 1] == 0 && (actors[0][4] >= 84 && climbing == 0 || actors[0][4] >= 88 && climbing == 1)) {
                        initStage = 0;
                        exitDirection = 1;
                        screenState = 160;
                    }
                    if (exitDirections[worldIndex * 7 + stageIndex - 1] == 1 && actors[0][4] < -4 && climbing == 1) {
                        initStage = 0;
                        exitDirection = 2;
                        screenState = 160;
                    }
                    if (exitDirections[worldIndex * 7 + stageIndex - 1] == 2 && actors[0][3] > 116) {
                        initStage = 0;
                        exitDirection = 3;
                        screenState = 160;
                    }
                    if (exitDirections[worldIndex * 7 + stageIndex - 1] == 3 && actors[0][3] < -4) {
                        initStage = 0;
                        exitDirection = 4;
                        screenState = 160;
                    }
                }

                //Leaving the screen towards the next one
                if (stageIndex != 7) {
                    // Stage 7 has no following border within its world.
                    if (exitDirections[worldIndex * 7 + stageIndex] == 0 && actors[0][4] <= -4 && climbing == 1) {
                        initStage = 0;
                        exitDirection = 1;
                        screenState = 150;
                    }
                    if (exitDirections[worldIndex * 7 + stageIndex] == 1 && (actors[0][4] >= 84 && climbing == 0 || actors[0][4] >= 88 && climbing == 1)) {
                        initStage = 0;
                        exitDirection = 2;
                        screenState = 150;
                    }
                    if (exitDirections[worldIndex * 7 + stageIndex] == 2 && actors[0][3] <= -8) {
                        initStage = 0;
                        exitDirection = 3;
                        screenState = 150;
                    }
                    if (exitDirections[worldIndex * 7 + stageIndex] == 3 && actors[0][3] >= 116) {
                        initStage = 0;
                        exitDirection = 4;
                        screenState = 150;
                    }
                }

                //Falling out of the bottom of the screen kills the player
                if ((worldIndex == 2 && stageIndex == 3 && actors[0][4] >= 80 || actors[0][4] >= 88) && exitDirection == 0 && climbing != 1) {
                    // This runs after the exit checks, which set exitDirection at y >= 84 or 88,
                    // so a bottom exit taken this frame is not fatal. Stage 3 of world 2 kills
                    // from y 80.
                    actors[0][5] = 0;
                }

                //Screen shake stuns the player on the ground
                if (shakeTimer == 1 && hurtTimer == 0 && jumpState == 0) {
                    // shakeTimer 1 is the first shake frame. Only a player on the ground and not
                    // already hurt is stunned. Facing 1 shows frame 20, otherwise 21.
                    stunTimer = 20;
                    spriteDefs[0][8] = 21;
                    if (facing == 1) {
                        spriteDefs[0][8] = 20;
                    }
                    endAnimStep();
                    changeEvent(4);
                }

                if (shakeTimer != 0) {
                    // The shake counts 1 to 19 and stops at 20. Meanwhile the background jitters
                    // by +2 on odd counts and -2 on even ones.
                    shakeTimer++;
                    if (shakeTimer == 20) {
                        shakeTimer = 0;
                    }
                }
            }

            //If hp is zero
            if (actors[0][5] <= 0) {
                // deathStep makes spawnChild, the sound and the life loss happen once. With
                // limitedLives the count can drop to -1.
                if (deathStep == 0) {
                    spawnChild(0);
                    initStage = 0;
                    changeEvent(6);
                    if (limitedLives == 1 && lives >= 0) {
                        lives--;
                    }
                    deathStep++;
                }

                //Hold the screen for a while before leaving
                deathTimer++;
                // After 20 frames the game switches to state 210 and calls finishGame(), and this
                // frame is not drawn.
                if (deathTimer >= 20) {
                    screenState = 210;
                    setSoftKeys(texts[56], null);
                    endEvent();
                    initStage = 0;
                    deathStep = 0;
                    pendingKeyBit = 0;
                    finishGame();
                    return;
                }
            }

            //Open the gate step by step
            if (gateStep != 6 && worldIndex != 3 && sceneTimer > 10) {
                if (stageIndex == 7 && worldIndex != 6) {
                    gateStep++;
                    // gateStep 1 to 6 writes tile rows 5, 6, 6, 7, 7, 8 (gateStep / 2 + 5), so
                    // three rows change, each written twice. The drawn y is (gateStep / 2 + 4) *
                    // 8, 32 to 56, one row less because of the map's +1 offset. Writing tileMap as
                    // well as the back buffer keeps map lookups in step with the picture.
                    tileMap[worldIndex * 2016 + stageIndex * 252 + (gateStep / 2 + 4 + 1) * 18 + 1] = -120;
                    drawTileScaled(getBackBufferGraphics(), 5, 8, 8, 0, (gateStep / 2 + 4) * 8, 153);
                }
                if (worldIndex == 6 && stageIndex != 0 && stageIndex != 7) {
                    gateStep++;
                    tileMap[worldIndex * 2016 + stageIndex * 252 + (gateStep / 2 + 4 + 1) * 18 + 1] = -120;
                    // Column 15 matches x 112: 112 / 8 + 1 = 15.
                    tileMap[worldIndex * 2016 + stageIndex * 252 + (gateStep / 2 + 4 + 1) * 18 + 15] = -120;
                    Graphics g = getBackBufferGraphics();
                    drawTileScaled(g, 5, 8, 8, 0, (gateStep / 2 + 4) * 8, 153);
                    drawTileScaled(g, 5, 8, 8, 112, (gateStep / 2 + 4) * 8, 153);
                }
            }

            // This runs after the shot gate; see fireCooldown = 15.
            if (fireCooldown != 0) {
                fireCooldown--;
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
                // After a stage the player walks 1 pixel right per frame for sceneTimer 1 to 20.
                // After 40 frames, an uncleared world other than 6 goes to state 50; a cleared one
                // or world 6 goes to 95.
                sceneTimer++;
                if (sceneTimer > 21) {
                    walkAnim = 0;
                    // The test is true when this world's bit in clearedMask is not set.
                    if ((clearedMask & 1 << worldIndex) != 1 << worldIndex && worldIndex != 6) {
                        if (sceneTimer > 40) {
                            inputCooldown = 3;
                            actionDelay = 0;
                            screenState = 50;
                            initStage = 0;
                        }
                    } else {
                        sceneProgress++;
                        if (sceneTimer > 40) {
                            screenState = 95;
                        }
                    }
                }

                //Make player walk right for set time
                if (sceneTimer < 21 && worldIndex != 3) {
                    if (worldIndex != 3) {
                        walkAnim = 18;
                        actors[0][3]++;
                    }
                } else {
                    walkAnim = 0;
                    animFrame = 0;
                    updatePlayerAnim();
                    endAnimStep();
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
                        // updateEntity can clear the active flag. A special-tile actor removed
                        // this frame gets updateCounters().
                        if (isSpecialTile(spriteDefs[actors[actorIndex][6]][0]) == 1 && actors[actorIndex][0] == 0) {
                            updateCounters(actorIndex);
                        }
                    }

                    //Use weapon specific tiles for the player's shots
                    int spriteId = actors[actorIndex][6];
                    int tileStart = 0;
                    // Sprite definitions 1 to 8 take their tile from a per-weapon range. Weapon 6
                    // shares weapon 1's 118, and weapons 0 and 7 use offset 0.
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
                        // The boss is drawn only on even hit-flash counts, so it blinks instead of
                        // getting the overlay other actors get.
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
                        // Column 10 of the actor against column 10 of its definition picks frame
                        // column 8 or 9.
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
                walkAnim = 18;
                sceneTimer++;
                if (sceneTimer > 21) {
                    sceneProgress++;
                }
                if (sceneTimer > 40) {
                    screenState = 105;
                }
            }

            //Moving block wall
            if (screenState == 105 && sceneProgress > 0) {
                // There are 25 blocks, 5 per row; j % 5 is the column.
                for (int j = 0; j < 25; j++) {
                    // Bumping j skips that index for this pass. 0 becomes 1, 4 becomes 5 and 23
                    // becomes 24, so 0, 4, 15, 20 and 23 are never processed while 5 still is.
                    if (j == 0 || j == 4 || j == 5 || j == 15 || j == 20 || j == 23) {
                        j++;
                    }

                    //Blocks hurt the player on contact
                    if (wallPhase[2] <= 210 && wallPhase[2] >= -20) {
                        byte unusedTile = blockOrder[deathTimer / 10];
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
                            endAnimStep();
                            changeEvent(4);
                        }
                    }

                    //Slide blocks to their new side
                    if (blockStates[j] == 2) {
                        // Blocks slide 4 pixels a frame. Column c stops at c * 8 + 88 on the right
                        // and 32 - c * 8 on the left (column 2: 104 and 16).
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
                        // Blocks 1, 3, 10, 21 and 24 span extra tiles. On the left side the side
                        // neighbours swap over.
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

                    // Moving blocks use one fixed tile.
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
                    sceneProgress++;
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
                bossPos[1] -= jumpCurve[0][bossJumpPhase];
                if (bossJumpPhase == 5) {
                    bossJumpState = 2;
                } else {
                    bossJumpPhase++;
                }
            }

            if (bossJumpState == 2) {
                bossPos[1] += jumpCurve[0][bossJumpPhase];
                if (bossJumpPhase != 0) {
                    bossJumpPhase--;
                } else {
                    bossJumpState = 0;
                }
            }

            //Boss fight
            if (screenState == 115 && sceneProgress > 0) {
                // The boss acts on every 4th tick, and bossTimer wraps to 0 at 20.
                if (bossTimer % 4 == 0) {
                    //The boss randomly fires the player's current weapon
                    if (nextRandom(4) == 0 && ((weaponType != 0 || weaponType != 7) && bossShotCount == 0 || weaponType == 0 && bossShotCount < 3) && weaponType != 7 && bossJumpPhase == 0) {
                        int bossPowerupId = 0;
                        // bossAnim[0] is the boss's direction, 0 right and 1 left, and picks the
                        // sprite of each pair.
                        if (bossAnim[0] == 0) {
                            if (weaponType == 0) {
                                bossShotCount++;
                                bossPowerupId = 9;
                            }
                            if (weaponType == 1) {
                                bossShotCount = 3;
                                bossPowerupId = 11;
                            }
                            if (weaponType == 2) {
                                bossShotCount = 3;
                                bossPowerupId = 518;
                            }
                            if (weaponType == 3) {
                                bossShotCount = 3;
                                bossPowerupId = 15;
                            }
                            if (weaponType == 4) {
                                bossShotCount = 3;
                                bossPowerupId = 18;
                            }
                            if (weaponType == 5) {
                                bossShotCount = 3;
                                bossPowerupId = 20;
                            }
                            if (weaponType == 6) {
                                bossShotCount = 3;
                                bossPowerupId = 22;
                            }
                        } else {
                            if (weaponType == 0) {
                                bossShotCount++;
                                bossPowerupId = 10;
                            }
                            if (weaponType == 1) {
                                bossShotCount = 3;
                                bossPowerupId = 13;
                            }
                            if (weaponType == 2) {
                                bossShotCount = 3;
                                bossPowerupId = 519;
                            }
                            if (weaponType == 3) {
                                bossShotCount = 3;
                                bossPowerupId = 16;
                            }
                            if (weaponType == 4) {
                                bossShotCount = 3;
                                bossPowerupId = 17;
                            }
                            if (weaponType == 5) {
                                bossShotCount = 3;
                                bossPowerupId = 21;
                            }
                            if (weaponType == 6) {
                                bossShotCount = 3;
                                bossPowerupId = 23;
                            }
                        }
                        int slot = findFreeSlot();
                        // Only weapons 1 and 4 are tracked by slot. 999 lies outside the 256 actor
                        // slots, so it never matches one.
                        if (weaponType != 1 && weaponType != 4) {
                            bossProjectileSlot = 999;
                        } else {
                            bossProjectileSlot = slot;
                        }
                        actors[slot][6] = bossPowerupId;
                        actors[slot][0] = 1;
                        actors[slot][3] = bossPos[0] + spriteDefs[bossPowerupId][5];
                        actors[slot][4] = bossPos[1] + spriteDefs[bossPowerupId][6];
                        actors[slot][5] = 0;
                        actors[slot][8] = 0;
                        actors[slot][9] = 0;
                        actors[slot][10] = 0;
                        // 999 in column 11 marks the shot as the boss's, while player shots keep
                        // 0.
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
                    // The boss patrols x 8 to 96 at 2 pixels a frame, turning at each end.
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
                if (bossBlinkTimer % 2 != 0) {
                    drawTileScaled(screenGraphics, 5, 16, 16, bossPos[0], bossPos[1], 139);
                }

                bossTimer++;
                //Damage player on contact with the boss
                int dx = Math.abs(actors[0][3] + 8 - (bossPos[0] + 8));
                int dy = Math.abs(actors[0][4] + 8 - (bossPos[1] + 8));
                if (dx < 6 && dy < 8 && hurtTimer == 0) {
                    // This is the same hit response as the wall blocks and bird: lose 2 hit points
                    // (floored at 0), 20 frames of hurt and knockback, then drop into a fall.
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
                    endAnimStep();
                    changeEvent(4);
                }
            }

            if (screenState == 120) {
                // Moving initStage from 1 to 2 spawns the four type-28 objects once on entry.
                if (initStage == 1) {
                    facing = 1;
                    spawnObject(40, 64, 28);
                    spawnObject(56, 64, 28);
                    spawnObject(72, 64, 28);
                    spawnObject(56, 48, 28);
                    initStage = 2;
                }
                sceneTimer++;
                if (sceneTimer > 21) {
                    sceneProgress++;
                }
                if (sceneTimer > 40) {
                    screenState = 125;
                }
            }

            //Bird fight
            if (screenState == 125 && sceneProgress > 0) {
                // birdState[4] is a countdown during which the bird is neither drawn nor moving
                // nor harmful.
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
                    // Speed rises to 4 at birdState[0] 2 to 4 and to 8 at 5 or 6.
                    if (birdState[0] == 2 || birdState[0] == 3 || birdState[0] == 4) {
                        birdState[1] = 4;
                    }
                    if (birdState[0] == 5 || birdState[0] == 6) {
                        birdState[1] = 8;
                    }
                    int dx = Math.abs(actors[0][3] + 8 - (birdPos[0] + 16));
                    int dy = Math.abs(actors[0][4] + 8 - (birdPos[1] + 16));
                    // Contact happens when centres are within 15 pixels on both axes (player
                    // centre +8, bird +16).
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
                        endAnimStep();
                        changeEvent(4);
                    }
                } else {
                    birdState[4]--;
                }
            }

            if (screenState == 130) {
                facing = 1;
                sceneTimer++;
                // sceneProgress grows only for sceneTimer 22 to 41. The state ends after 84 frames
                // with the timer reset.
                if (sceneTimer > 21 && sceneTimer < 42) {
                    sceneProgress++;
                }
                if (sceneTimer > 84) {
                    screenState = 135;
                    sceneTimer = 0;
                }
            }

            if (screenState == 136) {
                sceneTimer++;
                if (sceneTimer > 21) {
                    sceneProgress++;
                }
                if (sceneTimer > 40) {
                    screenState = 137;
                    // Entering state 137 sets the boss actor's hit points to 20.
                    actors[bossSlot][5] = 20;
                    finaleTimer = 0;
                    changeEvent(18);
                }
            }
        }

        if (screenState == 70) {
            // During the stage-entry walk only an 8 by 8 tile is drawn: 117 when the player is 16
            // pixels below the checkpoint, 116 otherwise.
            if (actors[0][4] - 16 == checkpointPositions[worldIndex * 16 + stageIndex * 2 + 1]) {
                drawTileScaled(screenGraphics, 4, 8, 8, actors[0][3] + 4, actors[0][4], 117);
            } else {
                drawTileScaled(screenGraphics, 4, 8, 8, actors[0][3] + 4, actors[0][4], 116);
            }
        } else if (actors[0][5] > 0 && hurtTimer % 2 == 0) {
            // While hurt, the player shows only on even hurtTimer counts, which gives the blink.
            drawTileScaled(screenGraphics, spriteDefs[playerSprite][7], spriteDefs[playerSprite][3], spriteDefs[playerSprite][4], actors[0][3], actors[0][4], spriteDefs[playerSprite][8]);
            //Sparks around the player
            if (auraTimer > 0) {
                // Sparks from a weapon-5 shot alternate a corner pattern and an edge pattern.
                // auraTimer only counts down on frames the player is drawn, so the effect lasts
                // longer while hurt.
                if (auraTimer % 2 == 0) {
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
                auraTimer--;
            }
        }

        //Draw the held crate above the player
        if (grabbing == 1) {
            drawTileScaled(screenGraphics, 5, 16, 16, actors[0][3], actors[0][4] - 16, 115);
        }

        //Blink the banner during the stage transition
        if (transitionTimer != 0 && transitionTimer % 8 != 0) {
            // The banner shows on 7 of every 8 frames. French gets a flag image; other languages
            // get a 40 by 8 tile at (44, 44).
            if (languageNames[languageIndex].equals("fr")) {
                drawImageCentered(screenGraphics, flagImages, 1, getHeight() / 3);
            } else {
                int bannerX = getWidth() / 2 - 20;
                drawTileScaled(screenGraphics, 6, 40, 8, 44, 44, 14);
            }
        }

        //Reset screen clip
        screenGraphics.setClip(0, 0, getWidth(), getHeight());
        // The clip is reset first so applyClip's clip does not limit the HUD.
        drawHud();
        repaintNow();
    }
}
