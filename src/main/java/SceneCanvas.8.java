import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Transform;

/**
 * Game canvas: opponent updates, collision tests and per-state frame dispatch.
 */
public final class SceneCanvas extends GameCanvas
implements Runnable {
    
    static private DMNRMIDlet midlet;
    
    public Thread thread = null;

    private static Stack orderStack = new Stack();
    public static int pendingOrder;

    private static int[] primaryValues;
    private static int[] secondaryValues;

    static public int currentState;    // current state
    static public int lastMode;        // previous game mode

    public static boolean running;
    public static short screenWidth;        // GameCanvas width
    public static short screenHeight;        // GameCanvas height

    public static int spinnerFrame = 0;
    public static int cupIndex = -1;
    public static int trackIndex = -1;
    public static int bannerHeight;

    public static int seriesId;

    static public int starCount;

    private static short[][] trackSettings;
    private static short[][] opponentParams;
    private static int opponentCount = 0;
    private static int[][] opponentStates;
    private static int[] waypoints;
    private static int[] waypointProgress;
    private static Object[] itemEffectTimers = null;
    private static int[][] staticEntities = (int[][])null;
    private static int[][] sprites = (int[][])null;
    private static int[][] bgLayers = (int[][])null;
    private static int[] coords = null;

    private int playerAngle = 0;
    private int playerSpeed = 0;

    private boolean gameOver = true;
    private boolean leftPressed = false;
    private boolean rightPressed = false;

    private static int bumpAngle = 0;
    private static int totalLaps = 0;

    private static boolean[] goalCrossed = null;

    /**
     * Places the rotated player shape into outPoly and casts two rays along the movement against
     * all segments. Returns the nearest hit segment index in the low 7 bits and the edge (or the
     * extra zone index) above them.
     */
    private int findIntersection(int[] outPoly, int sinV, int cosV, int speed, int ignoreIndex) {
        int hitX = 0;
        // Angles use 4096 units per full turn. With sinV scaled by 409600, the offset is speed ×
        // sin × 100, written to the shared coords scratch that the caller then uses to move the
        // shape.
        coords[0] = -speed * sinV / 4096;
        coords[1] = -speed * cosV / 4096;
        long leftDistance = 0L;
        long rightDistance = 0L;
        int leftExtra = -1;
        int rightExtra = -1;
        int segmentCount = staticEntities.length;
        // In state 16 the series' extra segment layer is tested as one more index after the static
        // entities.
        if ((currentState & 0x1F) == 16) {
            ++segmentCount;
        }
        int leftHit = -1;
        int rightHit = -1;
        int leftEdge = -1;
        int rightEdge = -1;
        leftPressed = false;
        rightPressed = false;
        // The loop stops before the last pair because indices 8 and 9 hold the centre. The four
        // corners of sprites[0] are rotated by the fixed-point sin/cos (scaled by 409600) and
        // moved to that centre.
        for (int i = 0; i < outPoly.length - 2; i += 2) {
            outPoly[i] = (int)(((long)sprites[0][i] * cosV + (long)sprites[0][i + 1] * sinV) / 409600L);
            outPoly[i + 1] = (int)(-((long)sprites[0][i] * sinV - (long)sprites[0][i + 1] * cosV) / 409600L);
            outPoly[i] += outPoly[8];
            outPoly[i + 1] += outPoly[9];
        }
        // The polygon is still placed, and both flags cleared, before this early return for a zero
        // movement vector.
        if (coords[0] == 0 && coords[1] == 0) {
            return -1;
        }
        int leftStartX = outPoly[2] + outPoly[0] >> 1;
        int leftStartY = outPoly[3] + outPoly[1] >> 1;
        int rightStartX = outPoly[4] + outPoly[6] >> 1;
        int rightStartY = outPoly[5] + outPoly[7] >> 1;
        int leftEndX;
        int leftEndY;
        int rightEndX;
        int rightEndY;
        if (speed > 0) {
            leftEndX = outPoly[0] + coords[0];
            leftEndY = outPoly[1] + coords[1];
            rightEndX = outPoly[6] + coords[0];
            rightEndY = outPoly[7] + coords[1];
        } else {
            leftEndX = outPoly[4] + coords[0];
            leftEndY = outPoly[5] + coords[1];
            rightEndX = outPoly[2] + coords[0];
            rightEndY = outPoly[3] + coords[1];
            // both rays start from the same midpoint when reversing
            leftStartX = rightStartX;
            leftStartY = rightStartY;
        }
        long leftA = leftEndY - leftStartY;
        long leftB = leftStartX - leftEndX;
        long leftC = (long)leftStartX * leftEndY - (long)leftStartY * leftEndX;
        long rightA = rightEndY - rightStartY;
        long rightB = rightStartX - rightEndX;
        long rightC = (long)rightStartX * rightEndY - (long)rightStartY * rightEndX;
        for (int index = 0; index < segmentCount; index++) {
            boolean isStatic;
            int[] points;
            int pointCount;
            if (isStatic = index < staticEntities.length) {
                if ((points = staticEntities[index]) == null || points.length <= 2) {
                    continue;
                }
                pointCount = points.length;
                if (ignoreIndex != -1) {
                    // Vehicle shapes are the last opponentCount + 1 static entities. Slot
                    // ignoreIndex within that block is the moving shape itself and is skipped.
                    if (ignoreIndex == index - staticEntities.length + opponentCount + 1) {
                        continue;
                    }
                    if (index >= staticEntities.length - opponentCount - 1) {
                        // Vehicle shapes store their centre as the last pair, so it is dropped
                        // from the outline.
                        pointCount -= 2;
                    }
                }
            } else {
                if ((points = bgLayers[seriesId]) == null || points.length <= 1) {
                    continue;
                }
                pointCount = points.length;
            }
            // Static entities are closed outlines stepped by one point, with the last edge
            // wrapping to point 0. The extra layer holds separate segments, four values each.
            for (int p = 0; p < pointCount; p += isStatic ? 2 : 4) {
                long cross = -1L;
                int x1 = points[p];
                int y1 = points[p + 1];
                int x2;
                int y2;
                if (p >= pointCount - 2) {
                    x2 = points[0];
                    y2 = points[1];
                } else {
                    x2 = points[p + 2];
                    y2 = points[p + 3];
                }
                long segA = y2 - y1;
                long segB = x1 - x2;
                // A cheap range rejection before solving for the intersection.
                if (!isDisjoint(x1, x2, leftStartX, leftEndX) && !isDisjoint(y1, y2, leftStartY, leftEndY)) {
                    cross = (long)x1 * y2 - (long)y1 * x2;
                    long det;
                    int hitY;
                    // Cramer's rule on the two line equations; a zero determinant means parallel
                    // lines and is skipped. Ranges are compared after >> 12, so only whole units
                    // count.
                    if ((det = segB * leftA - leftB * segA) != 0L && isBetween((hitY = (int)((cross * leftA - leftC * segA) / det))
                            >> 12, y1 >> 12, y2 >> 12, leftStartY >> 12, leftEndY >> 12)) {
                        // A horizontal segment (segA == 0) gives no X from its own equation, so
                        // the ray's equation is used instead.
                        if (segA != 0L) {
                            hitX = (int)((cross - hitY * segB) / segA);
                        } else if (leftA != 0L) {
                            hitX = (int)((leftC - hitY * leftB) / leftA);
                        }
                        if (isBetween(hitX >> 12, x1 >> 12, x2 >> 12, leftStartX >> 12, leftEndX >> 12)) {
                            int dx = hitX - leftStartX;
                            int dy = hitY - leftStartY;
                            long distance = ((long)dx * dx >> 12) + ((long)dy * dy >> 12);
                            if (leftPressed && distance <= leftDistance || !leftPressed) {
                                // Indices 19 and up are pass-through zones. They are recorded as
                                // extras without blocking the ray. When ignoreIndex is set,
                                // indices from 24 up count as solid again.
                                if (index >= 19 && (ignoreIndex == -1 || index < 24)) {
                                    leftExtra = index;
                                } else {
                                    leftPressed = true;
                                    leftDistance = distance;
                                    leftHit = index;
                                    leftEdge = p;
                                }
                            }
                        }
                    }
                }
                if (!isDisjoint(x1, x2, rightStartX, rightEndX) && !isDisjoint(y1, y2, rightStartY, rightEndY)) {
                    if (cross == -1L) {
                        cross = (long)x1 * y2 - (long)y1 * x2;
                    }
                    long det;
                    int hitY;
                    if ((det = segB * rightA - rightB * segA) != 0L && isBetween((hitY = (int)((cross * rightA - rightC * segA) / det))
                            >> 12, y1 >> 12, y2 >> 12, rightStartY >> 12, rightEndY >> 12)) {
                        if (segA != 0L) {
                            hitX = (int)((cross - hitY * segB) / segA);
                        } else if (rightA != 0L) {
                            hitX = (int)((rightC - hitY * rightB) / rightA);
                        }
                        if (isBetween(hitX >> 12, x1 >> 12, x2 >> 12, rightStartX >> 12, rightEndX >> 12)) {
                            int dx = hitX - rightStartX;
                            int dy = hitY - rightStartY;
                            long distance = ((long)dx * dx >> 12) + ((long)dy * dy >> 12);
                            if (rightPressed && distance <= rightDistance || !rightPressed) {
                                if (index >= 19 && (ignoreIndex == -1 || index < 24)) {
                                    rightExtra = index;
                                } else {
                                    rightPressed = true;
                                    rightDistance = distance;
                                    rightHit = index;
                                    rightEdge = p;
                                }
                            }
                        }
                    }
                }
            }
        }
        // When both rays hit, only the nearer one is kept. The caller reads these flags as
        // "blocked on this side".
        if (leftPressed && rightPressed) {
            if (leftDistance > rightDistance) {
                leftPressed = false;
            } else {
                rightPressed = false;
            }
        }
        // The upper bits hold the vertex offset of the hit edge (0, 2, 4 or 6) only when a vehicle
        // shape was hit with ignoreIndex set. Otherwise they hold the extra zone index. With no
        // solid hit and no zone, 0x7F | -1 << 7 equals -1, the same value as the no-movement
        // return.
        int result;
        if (leftPressed) {
            if (ignoreIndex >= 0 && leftHit >= staticEntities.length - opponentCount - 1) {
                result = leftHit | leftEdge << 7;
            } else {
                result = leftHit | leftExtra << 7;
            }
        } else if (rightPressed) {
            if (ignoreIndex >= 0 && rightHit >= staticEntities.length - opponentCount - 1) {
                result = rightHit | rightEdge << 7;
            } else {
                result = rightHit | rightExtra << 7;
            }
        } else if (leftExtra >= 0) {
            result = 0x7F | leftExtra << 7;
        } else {
            result = 0x7F | rightExtra << 7;
        }
        return result;
    }

    /** Translates every point of the polygon by the given offset. */
    private static void drawGrassShadowRow(int[] pointA, int[] offset) {
        for (int i = 0; i < pointA.length; i += 2) {
            pointA[i] += offset[0];
            pointA[i + 1] += offset[1];
        }
    }

    /** Tests whether a coordinate falls within both ranges given by their endpoints. */
    private static boolean isBetween(int n, int t, int n3, int n4, int n5) {
        if (n < (t < n3 ? t : n3) || n > (t < n3 ? n3 : t) || n < (n4 < n5 ? n4 : n5) || n > (n4 < n5 ? n5 : n4)) {
            return false;
        }
        return true;
    }

    /** Returns true if the ranges [leftY, rightY] and [maxLeftY, maxRightY] do not overlap. */
    private static boolean isDisjoint(int leftY, int rightY, int maxLeftY, int maxRightY) {
        if ((maxLeftY < maxRightY ? maxLeftY : maxRightY) > (leftY < rightY ? rightY : leftY) || (maxLeftY < maxRightY ? maxRightY : maxLeftY) < (leftY < rightY ? leftY : rightY)) {
            return true;
        }
        return false;
    }

    private void updateOpponents() {
        for (int i = 0; i < opponentCount; i++) {
            if (!gameOver) {
                int previousAngle = opponentStates[i][2];
                // Rubber-banding compares waypoint progress with slot 0. An opponent more than 1
                // behind speeds up to at most 350. One more than 2 ahead slows to at least 40.
                if (waypointProgress[0] - waypointProgress[i + 1] > 1) {
                    opponentStates[i][3] += 10;
                    if (opponentStates[i][3] > 350) {
                        opponentStates[i][3] = 350;
                    }
                    opponentStates[i][0] = 1;
                } else if (waypointProgress[i + 1] - waypointProgress[0] > 2) {
                    opponentStates[i][3] -= 10;
                    if (opponentStates[i][3] < 40) {
                        opponentStates[i][3] = 40;
                    }
                    opponentStates[i][1] = 1;
                } else {
                    opponentStates[i][0] = 0;
                    opponentStates[i][1] = 0;
                }
                float sin = (float)Math.sin(Math.toRadians(opponentStates[i][2] / 4096.0f * 360.0f));
                float cos = (float)Math.cos(Math.toRadians(opponentStates[i][2] / 4096.0f * 360.0f));
                int hit;
                // The return value packs two fields. The low 7 bits hold the hit segment index,
                // offset here by 22 so that indices 24, 25 and 26 become cases 2, 3 and 4. The
                // bits above hold the edge offset or the extra zone. A return of -1 gives 127 - 22
                // = 105 and edge 255, so both switches fall to their defaults.
                int hitIndex = ((hit = findIntersection(sprites[i + 2], (int)(sin * 409600.0f), (int)(cos * 409600.0f), opponentStates[i][3], i + 1))
                        & 0x7F) - 22;
                int edge = hit >> 7 & 0xFF;
                // Index 24 pushes the player angle or speed. Indices 25 and 26 push opponents 0
                // and 1. Edges 0 and 4 turn by bumpAngle in opposite directions; edges 2 and 6 add
                // or remove 20 speed.
                switch (hitIndex) {
                    case 2:
                        if (goalCrossed[i + 1]) {
                            break;
                        }
                        switch (edge) {
                            case 0:
                                playerAngle -= bumpAngle;
                                break;
                            case 2:
                                playerSpeed += 20;
                                break;
                            case 4:
                                playerAngle += bumpAngle;
                                break;
                            case 6:
                                playerSpeed -= 20;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // Index 26 maps to opponentStates[1], which is used only when a second
                        // opponent exists.
                        if (opponentCount < 2) {
                            break;
                        }
                        // falls through
                    case 3:
                        if (!goalCrossed[i + 1]) {
                            hitIndex -= 3;
                            switch (edge) {
                                case 0:
                                    opponentStates[hitIndex][2] -= bumpAngle;
                                    break;
                                case 2:
                                    opponentStates[hitIndex][3] += 20;
                                    break;
                                case 4:
                                    opponentStates[hitIndex][2] += bumpAngle;
                                    break;
                                case 6:
                                    opponentStates[hitIndex][3] -= 20;
                                    if (opponentStates[hitIndex][3] < 0) {
                                        opponentStates[hitIndex][3] = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Here edge is the zone index. The field [6] cycles 0 → 1 (zone 23) → -1 (next
                // waypoint reached) → 0 (zone 22). A lap is counted only on that last step, so
                // lingering inside zone 22 counts it once.
                switch (edge) {
                    case 22:
                        // Setting 0 counts laps against totalLaps. Settings 1 and 2 end the race
                        // on the first zone-22 contact.
                        switch (trackSettings[seriesId][2]) {
                            case 0:
                                if (opponentStates[i][6] == -1) {
                                    opponentStates[i][6] = 0;
                                    opponentStates[i][4]++;
                                    if (opponentStates[i][4] >= totalLaps) {
                                        goalCrossed[i + 1] = true;
                                    }
                                }
                                break;
                            case 1:
                            case 2:
                                goalCrossed[i + 1] = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 23:
                        if (opponentStates[i][6] == 0) {
                            opponentStates[i][6]++;
                        }
                        break;
                    default:
                        break;
                }
                // A blocked ray turns the opponent by twice its turn rate and cuts speed. At
                // exactly 10 or 20 it backs off at -40; otherwise at 40 or below it stops.
                if (leftPressed) {
                    opponentStates[i][2] -= opponentParams[i][5] << 1;
                    if (opponentStates[i][3] > 40) {
                        opponentStates[i][3] -= 15;
                    } else if (opponentStates[i][3] != 10 && opponentStates[i][3] != 20) {
                        opponentStates[i][3] = 0;
                    } else {
                        opponentStates[i][3] = -40;
                    }
                } else if (rightPressed) {
                    opponentStates[i][2] += opponentParams[i][5] << 1;
                    if (opponentStates[i][3] > 40) {
                        opponentStates[i][3] -= 15;
                    } else if (opponentStates[i][3] != 10 && opponentStates[i][3] != 20) {
                        opponentStates[i][3] = 0;
                    } else {
                        opponentStates[i][3] = -40;
                    }
                } else {
                    // Only an unblocked opponent moves. Its whole shape, centre included, is
                    // shifted by the movement vector and its Transform is rebuilt.
                    drawGrassShadowRow(sprites[i + 2], coords);
                    Transform transform = (Transform)itemEffectTimers[i];
                    transform.setIdentity();
                    transform.postTranslate(sprites[i + 2][8] / 4096.0f, 0.0f, sprites[i + 2][9] / 4096.0f);
                    transform.postRotate(opponentStates[i][2] / 4096.0f * 360.0f, 0.0f, 1.0f, 0.0f);
                    if (goalCrossed[i + 1]) {
                        opponentStates[i][3] -= 15;
                        if (opponentStates[i][3] < 0) {
                            opponentStates[i][3] = 0;
                        }
                    } else {
                        int dx = sprites[i + 2][8] - waypoints[waypointProgress[i + 1] % waypoints.length];
                        int dz = sprites[i + 2][9] - waypoints[(waypointProgress[i + 1] + 1) % waypoints.length];
                        int targetAngle;
                        int diff = Math.abs((targetAngle = angleTo(dx, dz)) - opponentStates[i][2]);
                        int speedChange = opponentParams[i][3];
                        // A target between a quarter and three quarters of a turn away means the
                        // waypoint is roughly behind. If it is within 122880 (30 units at 4096 per
                        // unit) on both axes, the next x/z pair becomes the target.
                        if (diff > 1024 && diff < 3072) {
                            if (Math.abs(dx) < 122880 && Math.abs(dz) < 122880) {
                                waypointProgress[i + 1] += 2;
                                diff = Math.abs((targetAngle = angleTo(sprites[i + 2][8] - waypoints[waypointProgress[i + 1] % waypoints.length],
                                        sprites[i + 2][9] - waypoints[(waypointProgress[i + 1] + 1) % waypoints.length])) - opponentStates[i][2]);
                                if (opponentStates[i][6] > 0) {
                                    opponentStates[i][6] = -1;
                                }
                                // After the goal, the opponent stops at the waypoint pair at
                                // offset 2.
                                if (goalCrossed[i + 1] && waypointProgress[i + 1] % waypoints.length == 2) {
                                    speedChange = 0;
                                    opponentParams[i][3] = 0;
                                    opponentStates[i][3] = 0;
                                }
                            }
                        } else if (diff >= 3072) {
                            if (targetAngle > 2048) {
                                targetAngle -= 4096;
                            } else {
                                targetAngle += 4096;
                            }
                            diff = Math.abs(targetAngle - opponentStates[i][2]);
                        }
                        if (diff < opponentParams[0][5]) {
                            opponentStates[i][2] = targetAngle;
                        } else if (opponentStates[i][2] < targetAngle) {
                            opponentStates[i][2] += opponentParams[i][5];
                            // The cornering penalty scales with the remaining angle; for example,
                            // diff 1024 gives -7.
                            speedChange = -(15 * diff / 2048);
                            opponentStates[i][1] = 1;
                        } else if (opponentStates[i][2] > targetAngle) {
                            opponentStates[i][2] -= opponentParams[i][5];
                            speedChange = -(15 * diff / 2048);
                            opponentStates[i][1] = 1;
                        }
                        while (opponentStates[i][2] < 0) {
                            opponentStates[i][2] += 4096;
                        }
                        while (opponentStates[i][2] >= 4096) {
                            opponentStates[i][2] -= 4096;
                        }
                        // Speed above opponentParams[i][1] is shed by at most 15 per update,
                        // unless the opponent is behind.
                        if (opponentStates[i][0] == 0 && opponentStates[i][3] >= opponentParams[i][1]) {
                            speedChange = -Math.min(opponentStates[i][3] - opponentParams[i][1], 15);
                        }
                        if (speedChange < 0) {
                            // Before the goal, braking never pushes speed below 20.
                            if (opponentStates[i][3] <= 20 && !goalCrossed[i + 1]) {
                                speedChange = 0;
                            } else if (opponentStates[i][3] < 0 && goalCrossed[i + 1]) {
                                opponentStates[i][3] = 0;
                                speedChange = 0;
                            }
                        }
                        opponentStates[i][3] += speedChange;
                    }
                }
                if (opponentStates[i][2] - previousAngle != 0) {
                    float newSin = (float)Math.sin(Math.toRadians(opponentStates[i][2] / 4096.0f * 360.0f));
                    float newCos = (float)Math.cos(Math.toRadians(opponentStates[i][2] / 4096.0f * 360.0f));
                    if (collidesAfterRotation(sprites[i + 2], (int)(newSin * 409600.0f), (int)(newCos * 409600.0f), i + 1) && leftPressed && rightPressed) {
                        opponentStates[i][3] = -40;
                    }
                }
            } else {
                Transform transform = (Transform)itemEffectTimers[i];
                transform.setIdentity();
                transform.postTranslate(sprites[i + 2][8] / 4096.0f, 0.0f, sprites[i + 2][9] / 4096.0f);
                transform.postRotate(opponentStates[i][2] / 4096.0f * 360.0f, 0.0f, 1.0f, 0.0f);
            }
        }
    }

    /**
     * Draws the frame for the current state, or the loading spinner while the state changes.
     * Flushes the GameCanvas after all draw calls.
     */
    private void drawFrame(Graphics screenGraphics) {
        // The spinner is drawn only when the state is changing and no Graphics is passed in.
        if (currentState != lastMode && screenGraphics == null) {
            if (screenGraphics == null) {
                screenGraphics = getGraphics();
            }
            drawSpinner(screenGraphics);
        } else {
            if (screenGraphics == null) {
                screenGraphics = getGraphics();
            }
            // Only the low 5 bits select the painter. Other values draw nothing but are still
            // flushed.
            switch (currentState & 0x1F) {
                case 2: {
                    paintState(screenGraphics);
                    break;
                }
                case 1: {
                    paintDialog(screenGraphics);
                    break;
                }
                case 16: {
                    paintScene(screenGraphics);
                    break;
                }
                case 8: {
                    paintBattle(screenGraphics);
                    break;
                }
                case 4: {
                    paintTransition(screenGraphics);
                }
            }
        }
        flushGraphics();
    }

    private static void drawSpinner(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(-25600);
        // There are seven 5-pixel squares on a 6-pixel pitch, ending 5 pixels from the right edge.
        // At width 240 they start at x 194.
        int startX = screenWidth - 5 - 7 * 5 - 6;
        int y = screenHeight - 5 - 5;
        // The frame advances before drawing, so the first frame drawn is 1.
        ++spinnerFrame;
        if (spinnerFrame >= 7) {
            spinnerFrame = 0;
        }
        int x = startX + spinnerFrame * 6;
        int i = 0;
        while (i < 3) {
            graphics.fillRect(x, y, 5, 5);
            x += 6;
            // Squares past the seventh slot wrap to the start. At frame 5 they land at 224, 230
            // and 194.
            if (i + spinnerFrame == 6) {
                x = screenWidth - 5 - 7 * 5 - 6;
            }
            ++i;
        }
    }

}
