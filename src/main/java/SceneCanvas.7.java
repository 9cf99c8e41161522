import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class SceneCanvas extends GameCanvas implements Runnable {
    private static DMNRMIDlet midlet;
    public Thread thread = null;
    private static int keyRepeat;
    public static int cursor;
    private static int[] meshIndices;
    private static int[] boneIndicesA;
    private static int[] boneIndicesB;
    public static SceneCanvas instance;
    public static int selectedIndex;
    public static int hitIndex;
    public static int itemCount;
    public static int stateParam;
    public static int keyAction;
    public static int carSpeed;
    public static int activeCount;
    public static int focusIndex;
    public static int lastIndex;
    public static int selectedSlot;
    public static short[][] carStats;
    public static short[] boneParents;
    public static int currentSlot;
    public static int cameraYaw;
    public static int coins;
    private static byte[][][] cellFlags;
    private static short[][] costTable;
    private static short[][] levelConfigs;
    private static Object camera;
    private static Object backCamera;
    private static Object cacheD;
    private static Object[] sceneGroups;
    private static Object[] textures;
    private static int[][] animationTable;
    private int camX;
    private int desiredHeading;
    private int cameraHeight = -96;
    private static short[] hudBytes;
    private static int roll;
    private static int fadeCount;
    private static byte[][][] codeTable;

    private static void applyItem(int category, int slot) {
        int entry;
        // Stops at the first negative flag. After the decrement, entry is the last non-negative
        // row, or -1 when row 0 is negative, and then nothing is bought. Category 9 skips the
        // decrement and takes the first negative row itself.
        for (entry = 0; entry < cellFlags[slot][category].length && cellFlags[slot][category][entry] >= 0; entry++) {
        }
        entry--;
        if (category == 9) {
            entry++;
        }
        if (entry != -1) {
            // Each entry owns six shorts: percentages at offsets 0 to 4 and the price at 5. Half
            // the price is added to levelConfigs, so a price of 200 takes 200 coins and adds 100.
            coins -= costTable[category][entry * 6 + 5];
            levelConfigs[currentSlot][9] += costTable[category][entry * 6 + 5] >> 1;
            cellFlags[slot][category][entry] = 1;
            if (category == 9) {
                cellFlags[slot][category][0] = 0;
                cellFlags[slot][category][1] = 0;
                cellFlags[slot][category][2] = 0;
                // Texture 3 is the applied one that setMeshTexture reads for -1, so the chosen
                // texture is swapped into that place.
                Object tmp = textures[entry];
                textures[entry] = textures[3];
                textures[3] = tmp;
            }
            // Buying a row changes the next row from -1 to 0.
            if (entry + 1 < cellFlags[slot][category].length && cellFlags[slot][category][entry + 1] == -1) {
                cellFlags[slot][category][entry + 1] = 0;
            }
            // Percent growth truncates and is then capped: stat 1 at 200 with 10 percent becomes
            // 220, and never exceeds 300. The compound assignment narrows the sum back to short.
            carStats[slot][1] += (costTable[category][entry * 6 + 0] * carStats[slot][1] / 100);
            carStats[slot][1] = (short) Math.min(carStats[slot][1], 300);
            carStats[slot][2] += (costTable[category][entry * 6 + 0] * carStats[slot][2] / 100);
            carStats[slot][2] = (short) Math.min(carStats[slot][2], 350);
            carStats[slot][3] += (costTable[category][entry * 6 + 1] * carStats[slot][3] / 100);
            carStats[slot][3] = (short) Math.min(carStats[slot][3], 24);
            carStats[slot][5] += (costTable[category][entry * 6 + 2] * carStats[slot][5] / 100);
            carStats[slot][5] = (short) Math.min(carStats[slot][5], 128);
            // Stat 6 rises by at least 3 per purchase even when its percentage is zero.
            carStats[slot][6] += Math.max(costTable[category][entry * 6 + 3] * carStats[slot][6] / 100, 3);
            carStats[slot][6] = (short) Math.min(carStats[slot][6], 100);
            // hudBytes[0] gains at most 2 per purchase.
            hudBytes[0] += Math.min(costTable[category][entry * 6 + 3] * 1, 2);
            carStats[slot][8] = (short) (carStats[slot][8] + (costTable[category][entry * 6 + 4] * carStats[slot][8] / 100));
            // Stat 4 is overwritten with stat 8 after every purchase.
            carStats[slot][4] = carStats[slot][8];
        }
    }

    private static void setMeshTexture(int textureIndex, int slot) {
        Mesh mesh;
        Appearance appearance;
        mesh = (Mesh) ((Group) ((Group) sceneGroups[slot]).getChild(meshIndices[slot])).getChild(0);
        appearance = mesh.getAppearance(0);
        // -1 selects texture 3, the applied one.
        appearance.setTexture(0, (Texture2D) textures[textureIndex == -1 ? 3 : textureIndex]);
    }

    // Shows or hides a part node by the installed upgrade level; some parts also move vertically per level.
    private static void updateNodeVisibility(Object nodeObj, int slot) {
        Node node;
        int userID = (node = (Node) nodeObj).getUserID();
        int layer = -1;
        int visibleIndex = -1;
        float[] offsets = null;
        String[] texts = null;
        switch (userID) {
            case 82: {
                layer = 10;
                break;
            }
            case 83: {
                texts = new String[]{"1.026005,1.056005,1.086005", "1.099046,1.129046,1.159046", "1.08269,1.11269,1.14269",
                        "-.749628,-.719628,-.689628", "-3.068346,-3.038346,-3.008346"};
                layer = 8;
                break;
            }
            case 85: {
                layer = 5;
                texts = new String[]{"2.081071,2.048359,1.975987", " .293214,.264453,.190257", " .570777,.470777,.370777",
                        " .561788,.461788,.361788", " 1.505098,1.405098,1.305098"};
                break;
            }
            case 86: {
                texts = new String[]{"1.614358,1.646542,1.687849", "1.727232,1.747232,1.767232", "-.53615,-.51615,-.49615",
                        "1.91632,1.93632,1.95632", "1.753404,1.773404,1.793404"};
                layer = 7;
                break;
            }
            case 91: {
                texts = new String[]{"1.420924,1.520924,1.620924", "1.420726,1.450726,1.480726", "1.441424,1.471424,1.501424",
                        "1.520142,1.550142,1.580142", "1.512711,1.542711,1.572711"};
                layer = 6;
                break;
            }
            case 92: {
                texts = new String[]{"1.313457,1.413457,1.513457", "1.332092,1.362092,1.392092", "1.50029,1.53029,1.56029",
                        "1.573825,1.603825,1.633825", "1.437941,1.467941,1.497941"};
                layer = 6;
                break;
            }
            default:
                break;
        }
        if (layer != -1) {
            // The highest row from 0 to 2 with a positive flag decides what shows.
            int row = 2;
            while (row >= 0) {
                if (cellFlags[slot][layer][row] > 0) {
                    visibleIndex = row;
                    break;
                }
                row--;
            }
            // With no row set, node 82 stays visible and the others are hidden.
            if (visibleIndex == -1) {
                if (userID == 82) {
                    node.setRenderingEnable(true);
                    return;
                }
                node.setRenderingEnable(false);
                return;
            }
            node.setRenderingEnable(true);
            if (texts != null) {
                // The strings are picked by slot, so slot must be 0 to 4. Each string holds three
                // Y positions, one per row.
                offsets = (float[]) (float[]) parseNumbers(texts[slot], 0, ',');
            }
            if (offsets != null) {
                float[] translation = new float[3];
                node.getTranslation(translation);
                // Only Y is replaced. X and Z keep the node's current values.
                node.setTranslation(translation[0], offsets[visibleIndex], translation[2]);
                return;
            }
            return;
        }
        // User IDs not listed above are hidden.
        node.setRenderingEnable(false);
    }

    private static void updateSelection() {
        int lastChildIndex = ((Group) sceneGroups[cameraYaw]).getChildCount() - 1;
        Group group;
        int childCount = (group = (Group) (Group) ((Group) sceneGroups[cameraYaw]).getChild(lastChildIndex)).getChildCount();
        int j;
        Object placeholder = null;
        int index = 0;
        switch (keyAction) {

            case 14: {
                j = 0;
                while (j < childCount) {
                    Node child;
                    // Nodes with user ID 87 are never changed by this refresh.
                    if ((child = group.getChild(j)).getUserID() != 87) {
                        updateNodeVisibility(child, cameraYaw);
                    }
                    j++;
                }
                setMeshTexture(-1, cameraYaw);
                // Restores the applied texture, a neutral pose and a zero camera orientation and
                // translation. The distance set here stays in the generic matrix.
                setCameraDistance(100, 120);
                applyPose(cameraYaw, 0, 0, 0, 0, 0);
                ((Camera) camera).setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
                ((Camera) camera).setTranslation(0.0f, 0.0f, 0.0f);
                return;
            }
            case 16: {
                // Preview the highlighted upgrade, then restore the real state
                byte saved = cellFlags[cameraYaw][selectedSlot][cursor & 7];
                cellFlags[cameraYaw][selectedSlot][cursor & 7] = 1;
                int j2 = 0;
                while (j2 < childCount) {
                    Node child;
                    if ((child = group.getChild(j2)).getUserID() != 87) {
                        updateNodeVisibility(child, cameraYaw);
                    }
                    j2++;
                }
                cellFlags[cameraYaw][selectedSlot][cursor & 7] = saved;
                // Frames the camera per category. Yaw 1024 is a quarter turn, and offset 8064 is
                // about 1.97 units.
                switch (selectedSlot) {

                    case 5:
                    case 10: {
                        setCameraDistance(100, 120);
                        applyPose(cameraYaw, 0, 0, 1024, 0, 0);
                        return;
                    }
                    case 6: {
                        setCameraDistance(120, 50);
                        applyPose(cameraYaw, 0, 0, -682, 8064, 0);
                        return;
                    }
                    case 7: {
                        setCameraDistance(190, 40);
                        applyPose(cameraYaw, 0, 0, 1365, 0, 0);
                        ((Camera) camera).setOrientation(-10.0f, 1.0f, 0.0f, 0.0f);
                        return;
                    }
                    case 8: {
                        setCameraDistance(120, 40);
                        applyPose(cameraYaw, 0, 0, 1365, 8064, 0);
                        return;
                    }
                    case 9: {
                        setMeshTexture(cursor & 7, cameraYaw);
                        setCameraDistance(60, 40);
                        applyPose(cameraYaw, 0, 0, 1024, 8064, 0);
                        return;
                    }
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    private void tick() {
        if (keyAction == 16) {
            return;
        }
        // These screens spin the model 5 degrees per tick, and the rest orbit the camera. Screen
        // 16 returns earlier so the preview pose stays still.
        if (keyAction != 32 && keyAction != 11 && keyAction < 39 && keyAction != 69) {
            if (sceneGroups == null || (Group) sceneGroups[cameraYaw] == null) {
                return;
            }
            ((Group) sceneGroups[cameraYaw]).postRotate(5.0f, 0.0f, 1.0f, 0.0f);
            return;
        }
        setCameraDistance(245, 120);
        this.desiredHeading += 16;
        // A step of 16 is about 1.4 degrees, so a full lap takes 256 ticks. A value of exactly
        // 4096 is kept before the wrap happens.
        if (this.desiredHeading > 4096) {
            this.desiredHeading -= 4096;
        }
        applyCameras(this.camX, this.cameraHeight, this.desiredHeading, animationTable[1][8], animationTable[1][9]);
    }

    private static void setCameraDistance(int height, int distance) {
        Transform transform;
        (transform = new Transform()).setIdentity();
        // Height is in hundredths and distance in tenths, so (100, 120) puts the camera 1.0 up and
        // 12.0 back.
        transform.postTranslate(0.0f, height / 100.0f, distance / 10.0f);
        ((Camera) camera).setTransform(transform);
    }

    // Angles are in 4096ths of a full turn.
    private static void applyPose(int slot, int bank, int pitch, int yaw, int offsetX, int offsetZ) {
        float yawDeg = yaw / 4096.0f * 360.0f;
        float bankDeg = bank / 4096.0f * 360.0f;
        float fadeDeg = fadeCount / 4096.0f * 360.0f;
        float rollDeg = -roll / 4096.0f * 360.0f;
        float pitchDeg = pitch / 4096.0f * 360.0f;
        if (cacheD != null) {
            ((Light) cacheD).setTranslation(0.0f, 0.0f, 0.0f);
            ((Light) cacheD).setOrientation(yawDeg, 0.0f, 1.0f, 0.0f);
            ((Light) cacheD).setTranslation(offsetX / 4096.0f, 0.0f, offsetZ / 4096.0f);
        }
        if (sceneGroups[cameraYaw] != null) {
            ((Group) sceneGroups[slot]).setTranslation(offsetX / 4096.0f, 0.0f, offsetZ / 4096.0f);
            int lastChild = ((Group) sceneGroups[slot]).getChildCount() - 1;
            ((Group) sceneGroups[slot]).getChild(lastChild).setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
            ((Group) sceneGroups[slot]).getChild(lastChild).preRotate(bankDeg, 0.0f, 0.0f, 1.0f);
            ((Group) sceneGroups[slot]).getChild(lastChild).preRotate(pitchDeg, 1.0f, 0.0f, 0.0f);
            Transform transform;
            Transform transform2 = new Transform();
            float[] fs = new float[16];
            int[] array = new int[3];
            array[0] = meshIndices[slot];
            array[1] = boneIndicesA[slot];
            array[2] = boneIndicesB[slot];
            Object placeholder = null;
            int k = 0;
            while (k < 3) {
                Node bone;
                (bone = ((Group) sceneGroups[slot]).getChild(array[k])).setOrientation(rollDeg, 1.0f, 0.0f, 0.0f);
                if (k > 0) {
                    bone.preRotate(fadeDeg, 0.0f, 1.0f, 0.0f);
                }
                // getTransform reads only the node's generic matrix, and Transform.get fills it
                // row-major, so elements 3, 7 and 11 are its translation. The node's own
                // translation is set to the negation of that. transform2 is reused for all three
                // nodes because get overwrites it.
                bone.getTransform((Transform) (((Transform) (transform = transform2))));
                ((Transform) transform).get(fs);
                bone.setTranslation(-fs[3], -fs[7], -fs[11]);
                k++;
            }
            ((Group) sceneGroups[slot]).setOrientation(yawDeg, 0.0f, 1.0f, 0.0f);
        }
    }

    private static void applyCameras(int backYaw, int pitch, int yaw, int offsetX, int offsetZ) {
        float pitchDeg = pitch / 4096.0f * 360.0f;
        float yawDeg = yaw / 4096.0f * 360.0f;
        float backYawDeg = backYaw / 4096.0f * 360.0f;
        if (camera != null) {
            ((Camera) camera).setTranslation(0.0f, 0.0f, 0.0f);
            ((Camera) camera).setOrientation(yawDeg, 0.0f, 1.0f, 0.0f);
            ((Camera) camera).postRotate(pitchDeg, 1.0f, 0.0f, 0.0f);
            ((Camera) camera).setTranslation(offsetX / 4096.0f, 0.0f, offsetZ / 4096.0f);
        }
        if (backCamera != null) {
            ((Camera) backCamera).setTranslation(0.0f, 0.0f, 0.0f);
            ((Camera) backCamera).setOrientation(backYawDeg, 0.0f, 1.0f, 0.0f);
            ((Camera) backCamera).postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
            ((Camera) backCamera).setTranslation(offsetX / 4096.0f, 150.0f, offsetZ / 4096.0f);
        }
    }

    private static void handleKeyInput(int keys, int count) {
        if (keyAction == 7) {
            // Keys 512 and 2048 through 262144 map to codeTable[6] lists 8 and 0 through 7.
            if ((keys & 512) != 0) {
                if (lastIndex != 8) {
                    focusIndex = 1;
                }
                // Pressing the same key again cycles through its list from index 1 and wraps back
                // to 1. A different key restarts at 1, so entry 0 of a list is never copied.
                codeTable[5][carSpeed][activeCount] = codeTable[6][8][focusIndex++];
                if (focusIndex >= codeTable[6][8].length) {
                    focusIndex = 1;
                }
                lastIndex = 8;
            } else if ((keys & 2048) != 0) {
                if (lastIndex != 0) {
                    focusIndex = 1;
                }
                codeTable[5][carSpeed][activeCount] = codeTable[6][0][focusIndex++];
                if (focusIndex >= codeTable[6][0].length) {
                    focusIndex = 1;
                }
                lastIndex = 0;
            } else if ((keys & 4096) != 0) {
                if (lastIndex != 1) {
                    focusIndex = 1;
                }
                codeTable[5][carSpeed][activeCount] = codeTable[6][1][focusIndex++];
                if (focusIndex >= codeTable[6][1].length) {
                    focusIndex = 1;
                }
                lastIndex = 1;
            } else if ((keys & 8192) != 0) {
                if (lastIndex != 2) {
                    focusIndex = 1;
                }
                codeTable[5][carSpeed][activeCount] = codeTable[6][2][focusIndex++];
                if (focusIndex >= codeTable[6][2].length) {
                    focusIndex = 1;
                }
                lastIndex = 2;
            } else if ((keys & 16384) != 0) {
                if (lastIndex != 3) {
                    focusIndex = 1;
                }
                codeTable[5][carSpeed][activeCount] = codeTable[6][3][focusIndex++];
                if (focusIndex >= codeTable[6][3].length) {
                    focusIndex = 1;
                }
                lastIndex = 3;
            } else if ((32768 & keys) != 0) {
                if (lastIndex != 4) {
                    focusIndex = 1;
                }
                codeTable[5][carSpeed][activeCount] = codeTable[6][4][focusIndex++];
                if (focusIndex >= codeTable[6][4].length) {
                    focusIndex = 1;
                }
                lastIndex = 4;
            } else if ((65536 & keys) != 0) {
                if (lastIndex != 5) {
                    focusIndex = 1;
                }
                codeTable[5][carSpeed][activeCount] = codeTable[6][5][focusIndex++];
                if (focusIndex >= codeTable[6][5].length) {
                    focusIndex = 1;
                }
                lastIndex = 5;
            } else if ((131072 & keys) != 0) {
                if (lastIndex != 6) {
                    focusIndex = 1;
                }
                codeTable[5][carSpeed][activeCount] = codeTable[6][6][focusIndex++];
                if (focusIndex >= codeTable[6][6].length) {
                    focusIndex = 1;
                }
                lastIndex = 6;
            } else if ((262144 & keys) != 0) {
                if (lastIndex != 7) {
                    focusIndex = 1;
                }
                codeTable[5][carSpeed][activeCount] = codeTable[6][7][focusIndex++];
                if (focusIndex >= codeTable[6][7].length) {
                    focusIndex = 1;
                }
                lastIndex = 7;
            } else if ((keys & 1) != 0) {
                // Adding count keeps the result non-negative. count must be positive.
                cursor = (cursor - 1 + count) % count;
            } else if ((keys & 2) != 0) {
                cursor = (cursor + 1) % count;
            } else if ((keys & 8) != 0) {
                activeCount--;
                // Position 0 is never edited, so activeCount stays at least 1.
                if (activeCount < 1) {
                    activeCount = 1;
                }
                focusIndex = 1;
                lastIndex = -1;
            } else if ((keys & 4) != 0) {
                activeCount++;
                // The code grows by one byte per step up to length 10, so positions run from 1 to
                // 9.
                if (activeCount > codeTable[5][carSpeed].length - 1) {
                    if (activeCount >= 10) {
                        activeCount = codeTable[5][carSpeed].length - 1;
                    } else {
                        int length;
                        byte[] grown = new byte[(length = codeTable[5][carSpeed].length) + 1];
                        System.arraycopy(codeTable[5][carSpeed], 0, grown, 0, length);
                        codeTable[5][carSpeed] = grown;
                        // keyAction is 7 here, so codeTable[7][1] is pointed at the same grown
                        // array.
                        codeTable[keyAction][1] = codeTable[5][carSpeed];
                    }
                }
                focusIndex = 1;
                lastIndex = -1;
            } else if ((keys & 16) != 0) {
                cursor |= 8;
            }
        } else if ((keys & 1) != 0) {
            cursor = (cursor - 1 + count) % count;
        } else if ((keys & 2) != 0) {
            cursor = (cursor + 1) % count;
        } else if ((keys & 16) != 0) {
            cursor |= 8;
        }
        if (keyAction == 16) {
            updateSelection();
        } else if (keyAction == 22 || keyAction == 27) {
            byte b = -1;
            cameraYaw = currentSlot;
            byte b2 = 0;
            // Picks the (cursor & 7)-th slot of 0 to 4 whose boneParents entry differs from its
            // index, skipping currentSlot. With no match, currentSlot stays.
            while (b2 < 5) {
                if (boneParents[b2] != b2) {
                    if (b2 != currentSlot && ++b == (cursor & 7)) {
                        cameraYaw = b2;
                        break;
                    }
                }
                b2++;
            }
            instance.showModelScene(cameraYaw);
        } else if (keyAction == 21 || keyAction == 20) {
            byte b = -1;
            cameraYaw = currentSlot;
            byte b2 = 0;
            // Same count, but over slots whose boneParents entry equals its index, currentSlot
            // included.
            while (b2 < 5) {
                if ((boneParents[b2] == b2) && ++b == (cursor & 7)) {
                    cameraYaw = b2;
                    break;
                }
                b2++;
            }
            instance.showModelScene(cameraYaw);
        }
        keyRepeat = 0;
    }

    static {
        selectedIndex = -1;
        hitIndex = -1;
        // 1 is the same restart value the multi-tap entry uses.
        focusIndex = 1;
        lastIndex = -1;
        SceneCanvas.textures = null;
    }
}
