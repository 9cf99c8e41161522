import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.World;

/**
 * One Runnable serves two threads. gameThread runs the frame loop, and a short-lived thread is
 * created on each state change to apply it. run() tells them apart by comparing
 * Thread.currentThread().
 */
public final class SceneCanvas
extends GameCanvas
implements Runnable {
    private static DMNRMIDlet midlet;
    public Thread gameThread = null;
    public Thread thread = null;
    private static Stack pendingStack = new Stack();
    private static Stack backStack = new Stack();
    private static int keyState = 0;
    public static int cursor;
    private static int[] scratch;
    public static int currentState;
    public static int lastMode;
    public static boolean running;
    public static boolean active;
    public static short screenWidth;
    public static short screenHeight;
    public static SceneCanvas instance;
    public static int animFrame = 0;
    public static int frameCount;
    public static int cameraZ;
    public static int phase;
    public static int baseX2;
    public static int contentHeight;
    public static int pickedIndex;
    public static int[] carRoadX;
    public static int scrollY;
    public static int carY;
    public static int poseId;
    public static int itemCount;
    private static int opponentCount = 0;
    private static Object world = null;
    private static int[][] animationTable = null;
    private int camX = 0;
    private int camY = 0;
    private int bounceOffset = 0;
    private int extraScore = 0;
    private boolean finished = true;
    private static int[] colorTable = new int[3];
    private static int colorCounter = 0;
    private static int[] elapsedTimes = null;
    private static boolean[] doneFlags = null;
    private static int introStep = 0;

    /**
     * Elements are signed bytes, so a value outside -128..127 never matches. An empty array
     * returns -1.
     */
    private static int indexOfByte(byte[] byArray, int value) {
        for (int i = 0; i < byArray.length; ++i) {
            if (byArray[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The output has length + byArray2.length + 3 + byArray3.length bytes. The first bytes of
     * byArray2 and byArray3 are skipped and their slots stay zero, as do the last two bytes. With
     * length 4 and source lengths 3 and 2, the 12 bytes are: byArray in 0..3, zero, byArray2 in
     * 5..6, 73 at 7, zero, byArray3 at 9, and zeros in 10..11. Both arrays must be non-empty, or
     * the copy length of -1 throws.
     */
    private static byte[] concatWithMarker(byte[] byArray, int length, byte[] byArray2, byte[] byArray3) {
        byte[] byArray4 = new byte[length + byArray2.length + 3 + byArray3.length];
        System.arraycopy(byArray, 0, byArray4, 0, Math.min(length, byArray.length));
        System.arraycopy(byArray2, 1, byArray4, length + 1, byArray2.length - 1);
        int pos = length + byArray2.length;
        byArray4[pos++] = 73;
        System.arraycopy(byArray3, 1, byArray4, pos + 1, byArray3.length - 1);
        return byArray4;
    }

    /**
     * Builds length + byArray2.length + 11 bytes: the first length bytes of byArray, byArray2 from
     * its second byte on, byte 73, then eight digit slots ending at the last index. Index length
     * and the two bytes after the 73 stay zero before decodeArray runs.
     */
    private static byte[] buildScoreRecord(byte[] byArray, int length, byte[] byArray2, int score) {
        int pos = length + byArray2.length + 11;
        // Integer division drops the last decimal digit, so 12345 and 12349 give the same record.
        int value = score / 10;
        byte[] byArray3 = new byte[pos];
        System.arraycopy(byArray, 0, byArray3, 0, Math.min(length, byArray.length));
        System.arraycopy(byArray2, 1, byArray3, length + 1, byArray2.length - 1);
        pos -= 11;
        byArray3[pos] = 73;
        pos += 10;
        // Writes the value backwards as 8 digit slots, with separators at slots 2 and 5
        int digit = 0;
        // From the right the bases are 10, 10, separator, 10, 6, separator, 6, 10, and each slot
        // stores its digit plus one. For score 12345, value 1234 gives the last eight bytes 1, 1,
        // 73, 2, 3, 73, 4, 5. The bases multiply to 360000, so higher parts of value are dropped.
        // A negative score gives negative remainders.
        while (digit < 8) {
            if (digit != 2 && digit != 5) {
                if (digit >= 4 && digit <= 6) {
                    byArray3[pos] = (byte)(value % 6 + 1);
                    value /= 6;
                } else {
                    byArray3[pos] = (byte)(value % 10 + 1);
                    value /= 10;
                }
            } else {
                byArray3[pos] = 73;
            }
            ++digit;
            --pos;
        }
        decodeArray(byArray3, 1);
        return byArray3;
    }

    /**
     * The result is length + byArray2.length bytes. byArray2's first byte is not copied, so index
     * length stays zero, and an empty byArray2 throws on the negative copy length. If byArray is
     * shorter than length, the gap is zero-filled.
     */
    private static byte[] appendSegment(byte[] byArray, int length, byte[] byArray2) {
        byte[] byArray3 = new byte[length + byArray2.length];
        System.arraycopy(byArray, 0, byArray3, 0, Math.min(length, byArray.length));
        System.arraycopy(byArray2, 1, byArray3, length + 1, byArray2.length - 1);
        decodeArray(byArray3, 1);
        return byArray3;
    }

    private static byte[] appendEncodedSegment(byte[] byArray, int length, int value) {
        byte[] byArray2 = toDigitBytes(value);
        return appendSegment(byArray, length, byArray2);
    }

    public final void run() {
        if (Thread.currentThread() == this.gameThread) {
            // sleepMillis keeps its last value across ticks, so each branch sets the pause it
            // needs.
            long sleepMillis = 300L;
            int introTicks = 0;
            long lastTick = 0L;
            while (running) {
                if (active) {
                    // Per-state work runs only while no state change is in flight. While
                    // currentState and lastMode differ, the loop only sleeps 50 ms and redraws.
                    if (currentState == lastMode) {
                        // Queued presses are applied before the state logic reads keyState.
                        while (!pendingStack.empty()) {
                            setKeyState(((Integer)pendingStack.pop()).intValue(), true);
                        }
                        // Key bits 0x20 and 0x40 become cursor bits 8 and 0x10 and take priority
                        // over all per-state handling this tick. They reach handleKey below as 1
                        // or 2.
                        if ((keyState & 0x20) != 0) {
                            cursor |= 8;
                            keyState = 0;
                        } else if ((keyState & 0x40) != 0) {
                            cursor |= 0x10;
                            keyState = 0;
                        } else {
                            // The low five bits pick the mode (1, 2, 4, 8 or 16), bit 0x20 marks a
                            // transition, and bits 8..15 hold its step. For 548 (0x224) that is
                            // mode 4, transition, step 2.
                            switch (currentState & 0x1F) {
                                case 1: {
                                    switch (phase) {
                                        case -1: {
                                            sleepMillis = 1L;
                                            this.updatePhysics(keyState, true);
                                            // Intro counts are in ticks, not time. Step 1 waits
                                            // 400 ticks, then sets up menu 45. Step 2 waits 100
                                            // ticks, then advances.
                                            if (introStep == 1) {
                                                if (++introTicks >= 400) {
                                                    introTicks = 0;
                                                    setupMenu(45);
                                                }
                                                break;
                                            }
                                            if (introStep == 2 && ++introTicks >= 100) {
                                                introTicks = 0;
                                                ++introStep;
                                            }
                                            break;
                                        }
                                        case 11: 
                                        case 32: {
                                            sleepMillis = 1L;
                                            this.tick();
                                            if (keyState != 0 && cameraZ > 0) {
                                                sleepMillis = 20L;
                                                handleKeyInput(keyState, cameraZ);
                                            }
                                            break;
                                        }
                                        // Phase 69 slows the loop to 30 ms and ignores keys.
                                        case 69: {
                                            this.tick();
                                            sleepMillis = 30L;
                                            break;
                                        }
                                        default: {
                                            sleepMillis = 1L;
                                            this.tick();
                                            if (keyState != 0 && cameraZ > 0) {
                                                sleepMillis = 20L;
                                                handleKeyInput(keyState, cameraZ);
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    if ((currentState & 0x20) == 32) {
                                        int subState = currentState >> 8 & 0xFF;
                                        sleepMillis = 50L;
                                        switch (subState) {
                                            case 1: {
                                                ++animFrame;
                                                for (int i = 0; i < cameraZ; ++i) {
                                                    // Cars slide left 18 per tick toward evenly spaced
                                                    // targets. The break moves one car per tick, so a
                                                    // car starts only once all cars before it are
                                                    // placed. With baseX2 20 and pickedIndex 2, car 1
                                                    // targets 32.
                                                    int target = baseX2 + (10 + pickedIndex) * i;
                                                    if (carRoadX[i] - 18 > target) {
                                                        carRoadX[i] -= 18;
                                                        break;
                                                    }
                                                    carRoadX[i] = target;
                                                    // The slide ends when the last car is placed and
                                                    // scrollY has reached 49, or, with no cars, once
                                                    // scrollY reaches 49.
                                                    if (i == cameraZ - 1 && scrollY == 49) {
                                                        lastMode = 2;
                                                        currentState = lastMode;
                                                    }
                                                }
                                                if (scrollY - 30 > 49) {
                                                    scrollY -= 30;
                                                } else {
                                                    scrollY = 49;
                                                    if (cameraZ <= 0) {
                                                        lastMode = 2;
                                                        currentState = lastMode;
                                                    }
                                                }
                                                // The crop happens only in phases 26, 22 and 27. Its
                                                // top is scrollY - 39, so 10 at the resting 49 and
                                                // 164 at 203.
                                                if (phase != 26 && phase != 22 && phase != 27) break;
                                                ((World)world).getBackground().setCrop(0, scrollY - 39, 91, 50);
                                                break;
                                            }
                                            case 2: {
                                                --animFrame;
                                                if (cameraZ <= 0) {
                                                    if (scrollY + 30 < 203) {
                                                        scrollY += 30;
                                                    } else {
                                                        scrollY = 203;
                                                        this.drawFrame(null);
                                                        this.handleKey((cursor & 0x18) >> 3);
                                                    }
                                                }
                                                // Cars leave from the last index down. scrollY moves
                                                // only when the loop reaches car 0, which happens
                                                // once every later car sits at 203. When both reach
                                                // 203, the frame is redrawn and the pending cursor
                                                // choice goes to handleKey.
                                                for (int i = cameraZ - 1; i >= 0; --i) {
                                                    if (i == 0) {
                                                        if (scrollY + 30 < 203) {
                                                            scrollY += 30;
                                                        } else {
                                                            scrollY = 203;
                                                        }
                                                    }
                                                    if (carRoadX[i] + 15 < 203) {
                                                        carRoadX[i] += 15;
                                                        break;
                                                    }
                                                    carRoadX[i] = 203;
                                                    if (i == 0 && scrollY == 203) {
                                                        this.drawFrame(null);
                                                        this.handleKey((cursor & 0x18) >> 3);
                                                    }
                                                }
                                                if (phase != 26 && phase != 22 && phase != 27) break;
                                                ((World)world).getBackground().setCrop(0, scrollY - 39, 91, 50);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    if (keyState != 0 && cameraZ > 0) {
                                        handleKeyInput(keyState, cameraZ);
                                    }
                                    // Outside a transition, mode 2 ticks only in phases 26, 22 and
                                    // 27.
                                    if (phase != 26 && phase != 22 && phase != 27) break;
                                    this.tick();
                                    break;
                                }
                                case 4: {
                                    if ((currentState & 0x20) != 32) {
                                        // Outside a transition, mode 4 reacts to keys only in
                                        // phase 68.
                                        if (phase == 68) {
                                            handleKeyInput(keyState, cameraZ);
                                        }
                                        break;
                                    }
                                    int subState = currentState >> 8 & 0xFF;
                                    sleepMillis = 50L;
                                    switch (subState) {
                                        case 1: {
                                            ++animFrame;
                                            // Each step sets lastMode and currentState together,
                                            // so the next step runs on the next tick without a
                                            // worker thread. The chain runs 548, 804, ... 2084
                                            // (steps 2 to 8 of mode 4), then 290, which is mode 2
                                            // at transition step 1.
                                            if (animFrame >= frameCount) {
                                                lastMode = 548;
                                                currentState = lastMode;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            // The 250 ms and 600 ms pauses in steps 2 and 6 hold a
                                            // frame longer.
                                            sleepMillis = 250L;
                                            lastMode = 804;
                                            currentState = lastMode;
                                            break;
                                        }
                                        case 3: {
                                            --animFrame;
                                            if (animFrame <= 0) {
                                                lastMode = 1060;
                                                currentState = lastMode;
                                                // Step 4 counts animFrame up by 5 to this height.
                                                frameCount = screenHeight;
                                            }
                                            break;
                                        }
                                        case 4: {
                                            animFrame += 5;
                                            if (animFrame >= frameCount) {
                                                lastMode = 1316;
                                                currentState = lastMode;
                                            }
                                            break;
                                        }
                                        case 5: {
                                            animFrame -= 5;
                                            if (animFrame <= 0) {
                                                lastMode = 1572;
                                                currentState = lastMode;
                                            }
                                            break;
                                        }
                                        case 6: {
                                            sleepMillis = 600L;
                                            lastMode = 1828;
                                            currentState = lastMode;
                                            // Step 7 then runs animFrame 0, 2, ... 14, which takes
                                            // seven ticks.
                                            frameCount = 14;
                                            animFrame = 0;
                                            break;
                                        }
                                        case 7: {
                                            animFrame += 2;
                                            sleepMillis = 50L;
                                            drawBackground(true);
                                            if (animFrame >= frameCount) {
                                                lastMode = 2084;
                                                currentState = lastMode;
                                            }
                                            break;
                                        }
                                        case 8: {
                                            buildBannerImages();
                                            lastMode = 290;
                                            currentState = lastMode;
                                            setupMenu(0);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 8: {
                                    if ((currentState & 0x20) == 32) {
                                        int subState = currentState >> 8 & 0xFF;
                                        sleepMillis = 50L;
                                        switch (subState) {
                                            case 1: {
                                                ++animFrame;
                                                // This is the same slide as mode 2, but it ends in
                                                // mode 8 and crops the background in every phase.
                                                for (int i = 0; i < cameraZ; ++i) {
                                                    int target = baseX2 + (10 + pickedIndex) * i;
                                                    if (carRoadX[i] - 18 > target) {
                                                        carRoadX[i] -= 18;
                                                        break;
                                                    }
                                                    carRoadX[i] = target;
                                                    if (i == cameraZ - 1 && scrollY == 49) {
                                                        lastMode = 8;
                                                        currentState = lastMode;
                                                    }
                                                }
                                                if (scrollY - 30 > 49) {
                                                    scrollY -= 30;
                                                } else {
                                                    scrollY = 49;
                                                    if (cameraZ <= 0) {
                                                        lastMode = 8;
                                                        currentState = lastMode;
                                                    }
                                                }
                                                ((World)world).getBackground().setCrop(0, scrollY - 39, 91, 50);
                                                break;
                                            }
                                            case 2: {
                                                --animFrame;
                                                if (cameraZ <= 0) {
                                                    if (scrollY + 30 < 203) {
                                                        scrollY += 30;
                                                    } else {
                                                        scrollY = 203;
                                                        this.drawFrame(null);
                                                        this.handleKey((cursor & 0x18) >> 3);
                                                    }
                                                }
                                                for (int i = cameraZ - 1; i >= 0; --i) {
                                                    if (i == 0) {
                                                        if (scrollY + 30 < 203) {
                                                            scrollY += 30;
                                                        } else {
                                                            scrollY = 203;
                                                        }
                                                    }
                                                    if (carRoadX[i] + 15 < 203) {
                                                        carRoadX[i] += 15;
                                                        break;
                                                    }
                                                    carRoadX[i] = 203;
                                                    if (i == 0 && scrollY == 203) {
                                                        this.drawFrame(null);
                                                        this.handleKey((cursor & 0x18) >> 3);
                                                    }
                                                }
                                                ((World)world).getBackground().setCrop(0, scrollY - 39, 91, 50);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    this.tick();
                                    if (keyState != 0 && cameraZ > 0) {
                                        handleKeyInput(keyState, cameraZ);
                                    }
                                    break;
                                }
                                case 16: {
                                    long now = System.currentTimeMillis();
                                    // Milliseconds since the previous mode-16 tick.
                                    int elapsed = (int)(now - lastTick);
                                    lastTick = now;
                                    switch (phase) {
                                        case -1: {
                                            sleepMillis = 1L;
                                            if (!this.finished) {
                                                // Unfinished racers keep counting time; finished ones get their place
                                                for (int i = 0; i < opponentCount; ++i) {
                                                    // Index 0 is the player and opponents use
                                                    // 1..opponentCount, so elapsedTimes and doneFlags
                                                    // need opponentCount + 1 entries. colorTable has 3
                                                    // entries, which allows at most two opponents. A
                                                    // colorTable entry of 0 counts as not yet assigned.
                                                    if (!doneFlags[i + 1]) {
                                                        elapsedTimes[i + 1] += elapsed;
                                                    } else if (colorTable[i + 1] == 0) {
                                                        colorTable[i + 1] = colorCounter++;
                                                    }
                                                }
                                                if (!doneFlags[0]) {
                                                    elapsedTimes[0] += elapsed;
                                                }
                                            }
                                            this.updatePhysics(keyState, false);
                                            this.updateOpponents();
                                            break;
                                        }
                                        case 33: 
                                        case 34: 
                                        case 35: 
                                        case 36: 
                                        case 37: {
                                            // Phases 33 to 37 advance one per one-second tick.
                                            // After five ticks phase passes 37, the menu is set up
                                            // and the first three times are cleared, so
                                            // elapsedTimes needs at least 3 entries.
                                            ++phase;
                                            sleepMillis = 1000L;
                                            this.applyPose(poseId, this.camY, this.bounceOffset, this.camX, animationTable[1][8], animationTable[1][9]);
                                            // finished is true only for this updateOpponents call,
                                            // then false so the phase -1 branch counts time.
                                            this.finished = true;
                                            this.updateOpponents();
                                            this.finished = false;
                                            // Holding key bit 0x10 adds 5 to extraScore on each
                                            // countdown tick.
                                            if ((keyState & 0x10) == 16) {
                                                this.extraScore += 5;
                                            }
                                            if (phase > 37) {
                                                setupMenu(-1);
                                                elapsedTimes[0] = 0;
                                                elapsedTimes[1] = 0;
                                                elapsedTimes[2] = 0;
                                            }
                                            break;
                                        }
                                        case 38: {
                                            if (keyState != 0 && cameraZ > 0) {
                                                sleepMillis = 50L;
                                                handleKeyInput(keyState, cameraZ);
                                            }
                                            break;
                                        }
                                        case 69: {
                                            sleepMillis = 30L;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        // Releases are applied only while no presses are pending, so a press is
                        // handled before its release.
                        while (!backStack.empty() && pendingStack.empty()) {
                            setKeyState(((Integer)backStack.pop()).intValue(), false);
                        }
                        int pending;
                        // Cursor choices are acted on only outside transitions. Afterwards
                        // keyState is cleared and both stacks are replaced, dropping queued input.
                        if ((currentState & 0x20) != 32 && (pending = cursor & 0x18) != 0) {
                            cursor &= ~pending;
                            this.handleKey(pending >> 3);
                            keyState = 0;
                            pendingStack = new Stack();
                            backStack = new Stack();
                        }
                        // A state change is carried out on the worker thread
                        if (currentState != lastMode) {
                            try {
                                // animFrame is reset before the worker starts, since transition
                                // steps count from 0. Exceptions while starting the worker are
                                // ignored.
                                animFrame = 0;
                                this.thread = new Thread(instance);
                                this.thread.start();
                            } catch (Exception exception) {
                            }
                        }
                    } else {
                        sleepMillis = 50L;
                    }
                    // running or active may have changed during this tick, so both are checked
                    // again before drawing.
                    if (running && active) {
                        this.drawFrame(null);
                    }
                }
                try {
                    Thread.sleep(sleepMillis);
                } catch (Exception exception) {
                }
            }
            return;
        }
        if (Thread.currentThread() == this.thread) {
            try {
                // The worker applies the new state, then waits a second before making currentState
                // equal lastMode, which lets the frame loop resume per-state work. Input is then
                // cleared and both stacks replaced, so keys pressed during the change are dropped.
                // Any exception ends the worker without further action.
                this.applyCurrentState();
                this.updateScene();
                Thread.sleep(1000L);
                currentState = lastMode;
                keyState = 0;
                pendingStack = new Stack();
                backStack = new Stack();
                Thread.sleep(1000L);
                return;
            } catch (Exception exception) {
                return;
            }
        }
    }
}
