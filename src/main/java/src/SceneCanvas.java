import java.util.Stack;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

public final class SceneCanvas extends GameCanvas implements Runnable {
    private static DMNRMIDlet midlet;
    public Thread thread = null;

    private static Stack pendingStack = new Stack();

    public static int cursor = 0;
    public static int currentState;
    public static boolean running = false;

    private static byte fillByte;

    public static int animFrame = 0;

    public static int bannerHeight = 0;

    public static int level = 0;

    public static int selectedSlot;

    public static short[][] carStats = null;

    public static int currentSlot;
    public static int cameraYaw = 0;
    private static short[][] bgTiles = null;

    private static int opponentCount = 0;
    private static int[][] opponentData = (int[][]) null;

    private static int[] waypoints = null;
    private static int[] lapProgress = null;

    private static Object[] sceneGroups = null;
    private static Object cacheF = null;

    private static int[][] matrixB = (int[][]) null;
    private static int[][] animationTable = (int[][]) null;

    private static int[][] matrixD = (int[][]) null;

    private static int[] angleBuf = null;

    private int driftLevel = 0;

    private int camX = 0;

    private int camY = 0;

    private int bounceOffset = 0;

    private int desiredHeading = 0;

    private int cameraHeight = -96;

    private int offsetX = 0;

    private int acceleration = 0;

    private int bankAngle = 0;

    private boolean drifting = false;

    private int extraScore = 0;

    private boolean finished = true;

    private boolean turningLeft = false;

    private boolean turningRight = false;

    public static boolean actionPending = false;

    private static int cameraX = 0;

    private static int cameraZ = 0;

    private static int cameraAngle = 0;

    private static int[] colorTable = new int[3];

    private static int hudX = 0;

    private static int hudY = 0;

    private static int childTotal = 0;

    // Heading in units of 4096 per full turn
    private static int baseX = 0;

    private static int headingAccum = 0;

    private static int fadeCount = 0;

    private static int bobPhase = 0;

    private static boolean battleActive = false;

    private static boolean[] enabledFlags = new boolean[3];

    private static boolean[] doneFlags = null;

    private static int hintShown = 0;

    /**
     * This is one frame of the controlled car. It reads the keys, updates speed in offsetX,
     * heading in baseX, drift state, lap counting and race place, then poses the car and cameras.
     * Key bit 0x80 leaves through setupMenu(69) before anything changes.
     */
    private void updatePhysics(int inputs, boolean menuMode) {
        if ((inputs & 0x80) != 0) {
            setupMenu(69);
            return;
        }
        short targetSpeed = carStats[currentSlot][1];
        int steer = 0;
        float spare1 = 0.0F;
        float spare2 = 0.0F;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;
        int alignHeading = 0;
        int headingGap = 0;
        int spare8 = 0;
        int spare9 = 0;
        int spare10 = 0;
        int oldHeading = baseX;
        cameraX = carStats[currentSlot][5];
        acceleration = 0;
        int lastIndex = ((Group) sceneGroups[cameraYaw]).getChildCount() - 1;

        Group carGroup = (Group) (Group) ((Group) sceneGroups[cameraYaw]).getChild(lastIndex);
        int childCount = carGroup.getChildCount();
        Object spare = null;

        // Show or hide the car parts tagged 87 and 90 according to the pressed keys
        for (int partIndex = 0; partIndex < childCount; partIndex++) {
            Node part = carGroup.getChild(partIndex);

            if (part.getUserID() == 87) {
                // The mask keeps keys 0x1, 0x2, 0x10 and 0x200. Part 87 only shows when 0x2 is the
                // sole one held, and part 90 only when 0x10 is, with boost charge left.
                if ((inputs & 0x213) != 2) {
                    part.setRenderingEnable(false);
                } else {
                    part.setRenderingEnable(true);
                }
            } else if (part.getUserID() == 90) {
                if ((inputs & 0x213) != 16) {
                    part.setRenderingEnable(false);
                } else if (carStats[currentSlot][4] > 0) {
                    part.setRenderingEnable(true);
                    bobPhase = 1 - bobPhase;
                    // bobPhase flips every frame, so the part steps 0.25 one way and then back
                    // while shown.
                    part.translate(0.0F, 0.0F, 0.25F * (bobPhase == 0 ? -1 : 1));
                } else {
                    part.setRenderingEnable(false);
                }
            }
        }

        // baseX is converted to degrees, so 1024 is 90 degrees, giving a sine of 409600 at this
        // scale.
        float sinHeading = (float) Math.sin(Math.toRadians(baseX / 4096.0F * 360.0F));
        float cosHeading = (float) Math.cos(Math.toRadians(baseX / 4096.0F * 360.0F));
        int trackHit = findIntersection(animationTable[1], (int) (sinHeading * 409600.0F), (int) (cosHeading * 409600.0F), offsetX, menuMode ? -1 : 0);

        // trackHit packs a zone in its low 7 bits and an action code in the next 8 bits. The zone
        // is offset so that 22 becomes zone 0 and anything below gives -1. Zones 3 and 4 pick
        // opponentData rows 0 and 1.
        int zone = Math.max(-1, (trackHit & 0x7F) - 22);
        int action = trackHit >> 7 & 0xFF;
        if (!menuMode && doneFlags[0]) {
            // After this car is done it slows to a stop by up to 7 per frame. Once 40 frames have
            // passed and it is stopped, the race ends when every opponent is done. After 200
            // frames it ends anyway, and unfinished opponents get the remaining places in loop
            // order.
            if (animFrame >= 40 && offsetX <= 0) {
                if (opponentCount == 1 && doneFlags[1]) {
                    setupMenu(38);
                } else if (opponentCount == 2 && doneFlags[1] && doneFlags[2]) {
                    setupMenu(38);
                } else if (animFrame > 200) {
                    for (int i = 0; i < opponentCount; i++) {
                        if (!doneFlags[i + 1]) {
                            colorTable[i + 1] = hudX++;
                        }
                    }
                    setupMenu(38);
                }
            } else {
                // Taking -offsetX when close makes the speed land exactly on 0.
                if (Math.abs(offsetX) < 7) {
                    acceleration = -offsetX;
                } else if (offsetX > 0) {
                    acceleration = -7;
                } else {
                    acceleration = 7;
                }
                bounceOffset -= 32;
                if (bounceOffset < -56) {
                    bounceOffset = -56;
                }
                offsetX += acceleration;
            }
            animFrame += 1;
            if (!turningLeft && !turningRight) {
                addOffset(animationTable[1], angleBuf);
            }
        } else {
            if (menuMode) {
                switch (action) {
                    case 19:
                    case 20:
                    case 21:
                        if (!actionPending && battleActive) {
                            actionPending = true;
                            selectedSlot = action - 18;
                            setupMenu(11);
                        }
                        break;
                    case 22:
                    case 23:
                    case 24:
                        if (!actionPending && enabledFlags[action - 22]) {
                            selectedSlot = action - 22;

                            // This picks the first bgTiles row with column 0 equal to 0 and column
                            // 2 equal to the slot. If none matches, level keeps its value.
                            for (int i = 0; i < bgTiles.length; i++) {
                                if (bgTiles[i][0] == 0 && bgTiles[i][2] == selectedSlot) {
                                    level = i;
                                    break;
                                }
                            }

                            setupMenu(32);
                            // actionPending stops the trigger from firing again each frame while
                            // the car stays on it; any other action clears it.
                            actionPending = true;
                        }
                        break;
                    default:
                        actionPending = false;
                        break;
                }
            } else {
                switch (zone) {
                    case 4:
                        // Zone 4 only counts with two opponents; it falls through so that zone -=
                        // 3 gives row 1.
                        if (opponentCount < 2) {
                            break;
                        }
                        // falls through
                    case 3:
                        zone -= 3;
                        switch (action) {
                            case 0:
                                opponentData[zone][2] += cameraX;
                                break;
                            case 2:
                                opponentData[zone][3] += 20;
                                break;
                            case 4:
                                opponentData[zone][2] -= cameraX;
                                break;
                            case 6:
                                opponentData[zone][3] -= 20;
                                if (opponentData[zone][3] < 0) {
                                    opponentData[zone][3] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // Actions 23 and 22, with a waypoint pass between them, count laps. Action 23
                // moves cameraZ from 0 to 1, or from a negative value to 2. A waypoint pass turns
                // a positive cameraZ into -1, and only then does action 22 add one to cameraAngle.
                // When cameraAngle reaches hudY this car is done. For bgTiles[level][2] of 1 or 2,
                // the first action 22 finishes at once.
                switch (action) {
                    case 22:
                        switch (bgTiles[level][2]) {
                            case 0:
                                if (cameraZ == -1) {
                                    cameraZ = 0;
                                    cameraAngle += 1;
                                    if (cameraAngle >= hudY) {
                                        doneFlags[0] = true;
                                    }
                                }
                                break;
                            case 1:
                                doneFlags[0] = true;
                                break;
                            case 2:
                                doneFlags[0] = true;
                                break;
                            default:
                                break;
                        }
                        if (doneFlags[0]) {
                            // hudX++ hands out places in the order cars finish, which freezes this
                            // car's place.
                            colorTable[0] = hudX++;
                        }
                        break;
                    case 23:
                        if (cameraZ == 0) {
                            cameraZ += 1;
                            break;
                        }
                        if (cameraZ < 0) {
                            cameraZ = 2;
                        }
                        break;
                    default:
                        break;
                }
            }

            // With fillByte 45, a 200 ms vibration is requested on every frame of a turn.
            if ((turningRight || turningLeft) && fillByte == 45) {
                midlet.display.vibrate(200);
            }
            if (turningLeft) {
                baseX -= cameraX;
                if ((inputs & 0x8) != 0) {
                    if (offsetX <= 0) {
                        // When stopped or reversing, the facing target is half a turn (2048)
                        // behind baseX. Holding the key sheds 30 speed per frame, otherwise 15.
                        desiredHeading = baseX + 2048;
                    } else {
                        desiredHeading = baseX;
                    }
                    camX = baseX;
                    if (Math.abs(offsetX) < 30) {
                        offsetX = 0;
                    } else if (offsetX > 0) {
                        offsetX -= 30;
                    } else if (offsetX < 0) {
                        offsetX += 30;
                    }
                    camY = 0;
                } else {
                    camX -= cameraX;
                    desiredHeading -= cameraX;

                    if (Math.abs(offsetX) < 15) {
                        offsetX = 0;
                    } else if (offsetX > 0) {
                        offsetX -= 15;
                    } else if (offsetX < 0) {
                        offsetX += 15;
                    }
                }
            } else if (turningRight) {
                baseX += cameraX;
                if ((inputs & 0x4) != 0) {
                    if (offsetX <= 0) {
                        desiredHeading = baseX + 2048;
                    } else {
                        desiredHeading = baseX;
                    }
                    camX = baseX;
                    if (Math.abs(offsetX) < 30) {
                        offsetX = 0;
                    } else if (offsetX > 0) {
                        offsetX -= 30;
                    } else if (offsetX < 0) {
                        offsetX += 30;
                    }
                    camY = 0;
                } else {
                    camX += cameraX;
                    desiredHeading += cameraX;

                    if (Math.abs(offsetX) < 15) {
                        offsetX = 0;
                    } else if (offsetX > 0) {
                        offsetX -= 15;
                    } else if (offsetX < 0) {
                        offsetX += 15;
                    }
                }
            } else {
                addOffset(animationTable[1], angleBuf);

                // When accelerating, carStats column 3 applies only while extraScore is between 11
                // and 159, otherwise 1; extraScore counts the frames held.
                if ((inputs & 0x213) == 1) {
                    if (extraScore > 10 && extraScore < 160) {
                        acceleration = carStats[currentSlot][3];
                    } else {
                        acceleration = 1;
                    }
                    extraScore += 1;
                } else if ((inputs & 0x213) == 512) {
                    if (offsetX > -30 && offsetX <= 0) {
                        acceleration = -15;
                    }
                } else if ((inputs & 0x213) == 2) {
                    if (Math.abs(offsetX) < 15) {
                        acceleration = -offsetX;
                    } else if (offsetX > 0) {
                        acceleration = -15;
                    } else {
                        acceleration = 15;
                    }
                    if (offsetX > 0) {
                        steer = -10;
                    }
                    bounceOffset -= 32;
                    if (bounceOffset < -56) {
                        bounceOffset = -56;
                    }
                    extraScore = 0;
                } else if ((inputs & 0x213) == 16) {
                    if (carStats[currentSlot][4] > 0) {
                        acceleration = 24;
                        targetSpeed = carStats[currentSlot][2];
                        if (offsetX <= targetSpeed) {
                            steer = 20;
                        }
                        bounceOffset = 0;
                        carStats[currentSlot][4] -= 1;
                    } else {
                        acceleration = 1;
                    }
                }

                // With no key held, extraScore decays by 1 to a floor of 0, so a short release
                // keeps the stronger acceleration.
                if ((inputs & 0x213) == 0) {
                    if (offsetX > 0) {
                        if (extraScore > 4 && extraScore < 100) {
                            acceleration = carStats[currentSlot][3];
                        } else {
                            acceleration = 2;
                        }
                        steer = 0;
                        bounceOffset = 0;
                    }
                    extraScore -= 1;
                    if (extraScore < 0) {
                        extraScore = 0;
                    }
                }

                // This limits acceleration so speed meets targetSpeed exactly. With target 100,
                // speed 95 and acceleration 8, the step becomes 5. Above the target, as when a
                // boost ends, a positive acceleration turns into braking by carStats column 3.
                int speedDelta = targetSpeed - offsetX;
                if (speedDelta == 0) {
                    if (acceleration > 0) {
                        acceleration = 0;
                    }
                } else if (speedDelta < acceleration) {
                    if (Math.abs(speedDelta) < acceleration) {
                        acceleration = speedDelta;
                    } else if (acceleration > 0) {
                        acceleration = -carStats[currentSlot][3];
                    }
                }

                // bankAngle eases towards steer by at most 15 per frame.
                if (Math.abs(steer - bankAngle) <= 15) {
                    bankAngle = steer;
                } else if (bankAngle < steer) {
                    bankAngle += 15;
                } else if (bankAngle > steer) {
                    bankAngle -= 15;
                }

                // While finished is true the speed is not applied; the flag is cleared once the
                // view heading first reaches its target.
                if (!finished) {
                    offsetX += acceleration;
                }
                if (offsetX < -30) {
                    offsetX = -30;
                    acceleration = 0;
                }

                if (offsetX == 0) {
                    if (bounceOffset + cameraX < 0) {
                        bounceOffset += cameraX;
                    } else {
                        bounceOffset = 0;
                    }
                }

                // When reversing, the left and right keys swap roles
                if (offsetX < 0) {
                    int brakeBit = inputs & 0x8;
                    int turnBit = inputs & 0x4;
                    // -13 is ~0xC, which clears both turn bits before they are set back swapped.
                    inputs &= -13;
                    if (brakeBit != 0) {
                        inputs |= 4;
                    }
                    if (turnBit != 0) {
                        inputs |= 8;
                    }
                }

                if (offsetX != 0) {
                    // Outside menu mode, steering is disabled when bgTiles[level][2] is 1.
                    if (menuMode || bgTiles[level][2] != 1) {
                        headingAccum += offsetX >> 1;
                        if (headingAccum >= 4096) {
                            headingAccum -= 4096;
                        }
                        if ((inputs & 0x8) != 0) {
                            baseX += cameraX;

                            fadeCount = offsetX < 0 ? -256 : 256;
                            camY -= 16;
                            if (camY < -68) {
                                camY = -68;
                            }
                            // Braking alone at speed 140 or more while turning starts a drift;
                            // driftLevel jumps to at least 11 and then grows to 15.
                            if ((inputs & 0x213) == 2 && offsetX >= 140) {
                                drifting = true;
                                if (this.driftLevel < 10) {
                                    this.driftLevel = 10;
                                }
                                this.driftLevel += 1;
                                if (this.driftLevel > 15) {
                                    this.driftLevel = 15;
                                }
                            }
                        } else if ((inputs & 0x4) != 0) {
                            baseX -= cameraX;
                            fadeCount = offsetX < 0 ? 256 : -256;
                            camY += 16;
                            if (camY > 68) {
                                camY = 68;
                            }
                            if ((inputs & 0x213) == 2 && offsetX >= 140) {
                                drifting = true;
                                if (this.driftLevel < 10) {
                                    this.driftLevel = 10;
                                }
                                this.driftLevel += 1;
                                if (this.driftLevel > 15) {
                                    this.driftLevel = 15;
                                }
                            }
                        } else if ((inputs & 0xC) == 0) {
                            camY = 0;
                            alignHeading = 1;
                            fadeCount = 0;
                        }
                    }
                } else {
                    camY = 0;
                    alignHeading = 1;
                    this.driftLevel = 0;
                    fadeCount = 0;
                }

                // baseX is kept in 0..4095. desiredHeading and camX shift by the same 4096, so
                // their differences from baseX are preserved.
                if (baseX >= 4096) {
                    baseX -= 4096;
                    desiredHeading -= 4096;
                    camX -= 4096;
                }
                if (baseX < 0) {
                    baseX += 4096;
                    desiredHeading += 4096;
                    camX += 4096;
                }

                int abs = Math.abs(baseX - camX);
                // slack grows from 0 to 5 steps as driftLevel goes from 10 to 15. With cameraX 64
                // and driftLevel 13, camX is set 192 units (about 17 degrees) beyond baseX, on the
                // side away from desiredHeading.
                int slack = cameraX * (this.driftLevel - 10);
                if (this.driftLevel > 10) {
                    if (baseX < desiredHeading) {
                        camX = baseX - slack;
                    } else if (baseX > desiredHeading) {
                        camX = baseX + slack;
                    }
                } else if (drifting) {
                    carStats[currentSlot][4] += carStats[currentSlot][8] / 5;
                    if (carStats[currentSlot][4] > carStats[currentSlot][8]) {
                        carStats[currentSlot][4] = carStats[currentSlot][8];
                    }
                    if (abs < cameraX) {
                        baseX = camX;
                        drifting = false;
                    } else if (baseX < camX) {
                        baseX += cameraX;
                    } else if (baseX > camX) {
                        baseX -= cameraX;
                    }
                } else {
                    camX = baseX;
                }
                headingGap = Math.abs(baseX - desiredHeading);

                // A gap of 320 units (about 28 degrees) between heading and view at speed 140 or
                // more builds drift; otherwise driftLevel decays.
                if (headingGap >= 320) {
                    if (offsetX >= 140) {
                        this.driftLevel += 1;
                        if (this.driftLevel > 15) {
                            this.driftLevel = 15;
                        }
                        if (this.driftLevel > 10) {
                            drifting = true;
                        }
                    } else if (this.driftLevel > 0) {
                        this.driftLevel -= 1;
                    }
                    alignHeading = 1;
                } else if (this.driftLevel > 0) {
                    this.driftLevel -= 1;
                }
            }
        }

        // The turn rate is fixed at 256 per frame in the start state or when reversing, and at 512
        // once done. Reversing aims the view half a turn round; after finishing, the offset is
        // 1792, a half turn less 256.
        if (finished) {
            cameraX = 256;
            alignHeading = 1;
        }
        int camTarget = baseX;

        if (offsetX < 0) {
            alignHeading = 1;
            camTarget = baseX + 2048;
            headingGap = Math.abs(camTarget - desiredHeading);
            cameraX = 256;
        }
        if (!menuMode && doneFlags[0]) {
            alignHeading = 1;
            camTarget = baseX + 1792;
            headingGap = Math.abs(camTarget - desiredHeading);
            cameraX = 512;
        }

        // Turn the view heading towards the target heading
        if (alignHeading != 0) {
            // The heading snaps to the target when within one step. The first snap while finished
            // is set opens menu 33 in a race, or menu 39 in menu mode when hintShown is 0.
            if (headingGap < cameraX) {
                desiredHeading = camTarget;
                if (finished && !menuMode) {
                    setupMenu(33);
                } else if (finished && menuMode && hintShown == 0) {
                    setupMenu(39);
                }
                finished = false;
            } else if (camTarget < desiredHeading) {
                desiredHeading -= cameraX;
            } else if (camTarget > desiredHeading) {
                desiredHeading += cameraX;
            }
        }

        int spare15 = 0;
        int spare16 = 0;
        int spare17 = 0;
        long spare18 = 0L;
        long spare19 = 0L;

        // Advance along the waypoints and work out the player's race position
        if (!menuMode && waypoints != null) {
            // waypoints is a flat x, y list. lapProgress[0] is the index of this car's next x, so
            // +1 is its y, and the modulo wraps past the end.
            int dx = animationTable[1][8] - waypoints[lapProgress[0] % waypoints.length];
            int dy = animationTable[1][9] - waypoints[(lapProgress[0] + 1) % waypoints.length];
            int gap;
            // A waypoint is passed when the angle of dx, dy differs from baseX by a quarter to
            // three quarters of a turn and the car is within 163840 of it on both axes.
            if ((gap = Math.abs(computeAngle(dx, dy) - baseX)) > 1024 && gap < 3072 && Math.abs(dx) < 163840
                    && Math.abs(dy) < 163840) {
                lapProgress[0] += 2;
                if (cameraZ > 0) {
                    cameraZ = -1;
                }
            }
            // Squared distances scaled by 1/4096 are enough for comparing, so no square root is
            // taken.
            long distSq = (long) (dx / 4096.0F * dx + dy / 4096.0F * dy);

            // The place starts last, at opponentCount + 1, and moves up one for each opponent that
            // is on fewer counted laps, on the same lap but at a lower waypoint index, or at the
            // same waypoint but farther from it. A tie in distance does not count.
            if (!doneFlags[0]) {
                colorTable[0] = opponentCount + 1;
                for (int k = 0; k < opponentCount; k++) {
                    if (opponentData[k][4] <= cameraAngle) {
                        if (opponentData[k][4] < cameraAngle) {
                            colorTable[0] -= 1;
                        } else if (lapProgress[0] > lapProgress[k + 1]) {
                            colorTable[0] -= 1;
                        } else if (lapProgress[0] == lapProgress[k + 1]) {
                            int dxo = animationTable[k + 2][8] - waypoints[lapProgress[0] % waypoints.length];
                            int dyo = animationTable[k + 2][9] - waypoints[(lapProgress[0] + 1) % waypoints.length];
                            long otherDistSq;
                            if ((otherDistSq = (long) (dxo / 4096.0F * dxo + dyo / 4096.0F * dyo)) > distSq) {
                                colorTable[0] -= 1;
                            }
                        }
                    }
                }
            }
        }

        // Spin every child of the selected group by 5 degrees per frame
        Group cacheGroup = (Group) (Group) ((Group) cacheF).getChild(childTotal - 1);
        int cacheCount = cacheGroup.getChildCount();
        for (int n = 0; n < cacheCount; n++) {
            Node cacheNode = cacheGroup.getChild(n);
            cacheNode.postRotate(5.0F, 0.0F, 1.0F, 0.0F);
        }

        // The rotation test only runs when the heading changed; its result is not used here.
        if (baseX - oldHeading != 0) {
            float sinHead = (float) Math.sin(Math.toRadians(baseX / 4096.0F * 360.0F));
            float cosHead = (float) Math.cos(Math.toRadians(baseX / 4096.0F * 360.0F));
            collideWithTrack(animationTable[1], (int) (sinHead * 409600.0F), (int) (cosHead * 409600.0F), menuMode ? -1 : 0);
        }

        applyPose(cameraYaw, camY, bounceOffset, camX, animationTable[1][8], animationTable[1][9]);

        // Through bankAngle, boost raises the second argument by up to 20, and braking while
        // moving lowers it by 10.
        setCameraDistance(245, 120 + bankAngle);
        applyCameras(camX, cameraHeight, desiredHeading, animationTable[1][8], animationTable[1][9]);
    }

    /**
     * Rotates the outline points of track by the given sine and cosine (scaled by 409600)
     * around its centre in track[8], track[9], and tests each point's movement against
     * the collision lines. On a hit the centre is moved back so that the hitting point
     * stays where it was.
     */
    private boolean collideWithTrack(int[] track, int sin, int cos, int skip) {
        int[] original = new int[track.length];
        System.arraycopy(track, 0, original, 0, track.length);

        // The last pair is skipped because it holds the centre, read from track[8] and track[9].
        // Those must be the final pair; with any other length the centre would be overwritten
        // partway through the loop.
        for (int i = 0; i < track.length - 2; i += 2) {
            // The long casts are needed because a coordinate above about 5243 times 409600
            // overflows an int. With sin 409600 and cos 0 (a quarter turn), the local point (10,
            // 0) becomes (0, -10) before the centre is added.
            track[i] = (int) (((long) animationTable[0][i] * cos + (long) animationTable[0][i + 1] * sin) / 409600L);

            track[i + 1] = (int) (-((long) animationTable[0][i] * sin - (long) animationTable[0][i + 1] * cos) / 409600L);

            track[i] += track[8];
            track[i + 1] += track[9];
        }

        boolean collision = false;
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;
        int spare6 = 0;
        int spare7 = 0;
        int spare8 = 0;
        int spare9 = 0;
        int crossX = 0;
        long spare11 = 0L;
        long spare12 = 0L;
        long spare13 = 0L;
        long spare14 = 0L;
        long spare15 = 0L;
        long spare16 = 0L;
        long spare17 = 0L;
        int endLine = 0;
        int lower = matrixB.length;

        if ((currentState & 0x1F) == 16) {
            lower++;
        }
        int step = 0;
        Object lastLine = null;
        int spare18 = 0;

        int vertex;
        insidefor: for (vertex = 0; vertex < track.length - 2; vertex += 2) {
            int px1 = original[vertex];
            int px2 = track[vertex];
            int py1 = original[vertex + 1];
            int py2 = track[vertex + 1];
            // The moving point's path is the line dy*x + dx*y = c through its old and new
            // positions.
            long dy = py2 - py1;
            long dx = px1 - px2;
            long c = (long) px1 * py2 - (long) py1 * px2;

            // This loop runs once, on index lower - 1. That is the last row of matrixB, or
            // matrixD[level] when the low five bits of currentState are 16.
            for (int l = lower - 1; l < lower; l++) {
                boolean isMb = l < matrixB.length;
                int[] currentLine;
                int lineLength;
                if (isMb) {
                    if ((currentLine = matrixB[l]) == null || currentLine.length <= 2) {
                        continue;
                    }
                    lineLength = currentLine.length;
                    // With skip set, the row whose position among the last opponentCount + 1 rows
                    // equals skip is ignored, and the other rows of that block lose their final
                    // point. For example, 25 rows and two opponents make rows 22 to 24 the block,
                    // and skip 0 drops row 22. Rows from 19 below the block are always ignored,
                    // and with skip -1 the block is ignored too.
                    if (skip != -1) {
                        if (skip == l - matrixB.length + opponentCount + 1) {
                            continue;
                        }
                        if (l >= matrixB.length - opponentCount - 1) {
                            lineLength -= 2;
                        } else if (l >= 19) {
                            continue;
                        }
                    } else if (l >= 19) {
                        continue;
                    }
                } else {
                    if ((currentLine = matrixD[level]) == null || currentLine.length <= 1) {
                        continue;
                    }
                    lineLength = currentLine.length;
                }

                // matrixB rows are read as x, y pairs; matrixD rows are read four values at a
                // time.
                for (int i3 = 0; i3 < lineLength; i3 += isMb ? 2 : 4) {
                    int x1 = currentLine[i3];
                    int y1 = currentLine[i3 + 1];
                    int x2;
                    int y2;
                    // The last point is joined back to the first, so each matrixB row forms a
                    // closed outline.
                    if (i3 >= lineLength - 2) {
                        x2 = currentLine[0];
                        y2 = currentLine[1];
                    } else {
                        x2 = currentLine[i3 + 2];
                        y2 = currentLine[i3 + 3];
                    }

                    if (!isDisjoint(x1, x2, px1, px2) && !isDisjoint(y1, y2, py1, py2)) {
                        long db = y2 - y1;
                        long dd = x1 - x2;
                        long e = (long) x1 * y2 - (long) y1 * x2;

                        // f is the determinant of the two line equations, and crossY and crossX
                        // are solved by Cramer's rule. Zero means the lines are parallel, and no
                        // hit is taken.
                        long f = dd * dy - dx * db;
                        if (f != 0L) {
                            int crossY = (int) ((e * dy - c * db) / f);
                            collision = isBetween(crossY, y1, y2, py1, py2);
                            if (collision) {
                                if (dy != 0L) {
                                    // x comes from the path line unless its y change is zero, and
                                    // then from the outline edge.
                                    crossX = (int) ((c - crossY * dx) / dy);
                                } else if (db != 0L) {
                                    crossX = (int) ((e - crossY * dd) / db);
                                }

                                collision = isBetween(crossX, x1, x2, px1, px2);
                                if (collision) {
                                    // The first hit ends the search, leaving vertex at the point
                                    // that hit.
                                    break insidefor;
                                }
                            }
                        }
                    }
                }
            }
        }

        // On a hit the centre is moved so the hitting point, rotated about the new centre, lands
        // exactly on its old position: centre = old point + rotation of the negated local offset.
        // The other rotated points in track keep the values computed above.
        if (collision) {
            int newX = -animationTable[0][vertex];
            int newY = -animationTable[0][vertex + 1];
            int rotX = (int) (((long) newX * cos + (long) newY * sin) / 409600L);

            int rotY = (int) (-((long) newX * sin - (long) newY * cos) / 409600L);

            track[8] = original[vertex] + rotX;
            track[9] = original[vertex + 1] + rotY;
        }

        return collision;
    }
}
