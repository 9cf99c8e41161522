import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class SceneCanvas extends GameCanvas implements Runnable
{
    private static DMNRMIDlet midlet;
    public Thread thread = null;

    public static int cursor;

    private static int[] meshIndices;
    private static int[] boneIndicesA;
    private static int[] boneIndicesB;

    public static int currentState;
    public static int lastMode;

    public static short screenWidth;
    public static short screenHeight;

    public static SceneCanvas instance;

    private static byte fillByte;

    public static int selectedIndex = -1;
    public static int hitIndex = -1;
    public static int menuValue;
    public static int itemCount;
    public static int keyAction;
    public static int baseX2;
    public static int contentHeight;
    public static int pickedIndex;
    public static int[] carRoadX;
    public static int scrollY;
    public static int carY;
    public static int carSpeed;
    public static int lastCharIndex;
    public static int level;
    public static int selectedSlot;
    public static short[] boneParents;
    public static int currentSlot;
    public static int cameraYaw;

    private static short[][] bgTiles;
    private static int opponentCount = 0;
    private static String[] tableName;

    private static Object[] sceneGroups = null;
    private static Object[] uratureList = null;

    private static int[] colorTable = new int[3];
    private static int[] elapsedTimes = null;
    private static short[] hudBytes = null;
    private static boolean[] doneFlags = null;

    private static Image[] zmatureList;

    private static byte[][][] codeTable;
    private static byte[][] blobData;

    private void refreshScene(int carType, int cType)
            throws Exception {
      
        // Four textures are read in a fixed order, and only index 3 is used below. The array is
        // created before the open, so a failed open is not retried and leaves null entries.
        if(uratureList == null)
        {
            uratureList = new Object[4];

            if (openResource("/d.s", 1))
            {
                for (int i = 0; i < 4; ++i)
                {
                    uratureList[i] = new Texture2D((Image2D) Loader.load(readBytes(true), 0)[0]);
                }
                
            }

            // closeResource runs whether or not the open succeeded.
            closeResource();
        }
       
        // The four arrays are allocated together and indexed by carType, which gives one slot per
        // car type.
        if(sceneGroups == null)
        {
            sceneGroups = new Group[5];
           
            meshIndices = new int[5];
           
            boneIndicesA = new int[5];
           
            boneIndicesB = new int[5];
        }
       

        // Already built: only refresh the body meshes and the texture
        if(sceneGroups[carType] != null)
        {
            // The body group is always the last child, because the build path adds it after every
            // part group.
            int num = ((Group) sceneGroups[carType]).getChildCount() - 1;
          
            Group gpp = (Group) ((Group) sceneGroups[carType]).getChild(num);
            
            int childCount=gpp.getChildCount();
            
            Node node = null;
           
            for(int i = 0; i < childCount; ++i)
            {
                node = gpp.getChild(i);
               
                if(node.getUserID() == 87) continue;
                updateNodeVisibility(node, carType);
            }
            setMeshTexture(cType, carType);
           
            return;
        }
       
      
        sceneGroups[carType] = new Group();
        
        Group gpp = new Group();

        Texture2D texture = null;

        Mesh mesh = null;
        
        PolygonMode pm = null;
        
        pm = new PolygonMode();
       
        pm.setPerspectiveCorrectionEnable(false);
       
        pm.setWinding(PolygonMode.WINDING_CCW);
        
        pm.setShading(PolygonMode.SHADE_SMOOTH);

        PolygonMode backPm = null;
      
        backPm = new PolygonMode();
        
        backPm.setPerspectiveCorrectionEnable(false);
    
        // Only type 1 uses clockwise winding for the part meshes.
        if(carType == 1)
            backPm.setWinding(PolygonMode.WINDING_CW);
        else
            backPm.setWinding(PolygonMode.WINDING_CCW);
       
        backPm.setShading(PolygonMode.SHADE_SMOOTH);
        
        Material material = new Material();
       
        material.setShininess(12.8f);
        
        material.setColor(Material.AMBIENT, 0xff777777);

        material.setColor(Material.DIFFUSE, 0xffeeeeee);


        // REPLACE with alpha writes off draws the car opaque and leaves the buffer's alpha as it
        // was.
        CompositingMode compMode = new CompositingMode();
      
        compMode.setColorWriteEnable(true);
      
        compMode.setAlphaWriteEnable(false);
     
        compMode.setBlending(CompositingMode.REPLACE);

        byte[] model = null;

        // The resource stores the texture image first and the model second, so the two reads must
        // stay in this order.
        if(openResource(tableName[carType],1))
        {
            byte[] material1 = readBytes(true);
           
            texture = new Texture2D( (Image2D)  Loader.load(material1, 0)[0]);
           
            model = readBytes(true);
        }

        closeResource();


        Appearance frontApp = null;
        
        frontApp = new Appearance();
        
        frontApp.setPolygonMode(pm);
      
        frontApp.setTexture(0, texture);
       
        frontApp.setMaterial(material);
       
        frontApp.setCompositingMode(compMode);
    
        frontApp.setLayer(10);
        
        
        Appearance backApp = null;
    
        backApp = new Appearance();
       
        backApp.setPolygonMode(backPm);
       
        backApp.setTexture(0, (Texture2D) uratureList[3]);
      
        backApp.setMaterial(material);
       
        backApp.setCompositingMode(compMode);
      
        backApp.setLayer(10);

        // Offsets of the three separately placed parts, per car type
        String[][] fs=
        {
            {
                "0,-.383242,-1.602762", "-.965822,-.383242,1.684212",
                "1.259719,-.383242,1.684213"
            },
            {
                "0,-.371548,-1.671224", "-.877003,-.371548,1.683901",
                "1.208279,-.371548,1.683901"
            },
            {
                "0,-.421123,-1.604202", "-.969081,-.421123,1.993846",
                "1.316319,-.421123,1.993846"
            },
            {
                "0,-.3801,-1.628536", "-.959713,-.3801,2.014483",
                "1.307031,-.3801,2.014483"
            },
            {
                "0,-.480316,-1.667129", "-.82031,-.480316,2.351768",
                "1.314601,-.480316,2.351768"
            }
        };
        // Each string is "x,y,z" split on ','. For example, type 0, part 0 gives 0, -.383242 and
        // -1.602762. There are five rows, so carType must be 0 to 4.
        float [][] fs2 = new float[3][];
   
        for(int i = 0; i < 3; ++i)
        {
             fs2[i] = (float[])parseNumbers(fs[carType][i], 0, ',');
        }
    
        // Every loaded object is cast to Mesh. Any other object type in the model data throws
        // ClassCastException.
        Object3D[] objs = Loader.load(model, 0);
  
        for (int i = 0; i < objs.length; ++i)
        {
            int userID = objs[i].getUserID();
     
            mesh = (Mesh)objs[i];
       
            // User IDs 89, 84 and 88 select offset rows 0, 1 and 2. Each such mesh gets its own
            // wrapping Group, which carries the offset, so the mesh's own transform is left
            // untouched.
            if(userID == 89)
            {
                mesh.setAppearance(0, backApp);

                Group g = new Group();
            
                g.addChild(mesh);

                Transform trans = new Transform();
          
                trans.setIdentity();
           
                trans.postTranslate(fs2[0][0], fs2[0][1], fs2[0][2]);
           
                g.setTransform(trans);
           
                ((Group) sceneGroups[carType]).addChild(g);
           
                // The stored value is the child position in the car group. It stays valid because
                // the body group is appended only after all parts.
                meshIndices[carType] = ((Group) sceneGroups[carType]).getChildCount() - 1;
            }
            else if(userID == 84)
            {
                mesh.setAppearance(0, backApp);

                Group g = new Group();
            
                g.addChild(mesh);
           
                Transform trans = new Transform();
            
                trans.setIdentity();
          
                trans.postTranslate(fs2[1][0], fs2[1][1], fs2[1][2]);
           
                g.setTransform(trans);
            
                ((Group) sceneGroups[carType]).addChild(g);
            
                boneIndicesA[carType] = ((Group) sceneGroups[carType]).getChildCount() - 1;
            }
            else if(userID == 88)
            {
                mesh.setAppearance(0, backApp);

                Group g = new Group();
            
                g.addChild(mesh);
           
                Transform trans = new Transform();
            
                trans.setIdentity();
           
                trans.postTranslate(fs2[2][0], fs2[2][1], fs2[2][2]);
           
                g.setTransform(trans);
           
                ((Group) sceneGroups[carType]).addChild(g);

                boneIndicesB[carType] = ((Group) sceneGroups[carType]).getChildCount() - 1;
            }
            else
            {
                mesh.setAppearance(0, frontApp);
          
                updateNodeVisibility(mesh, carType);
            
                gpp.addChild(mesh);
            }
        }
        // The texture is applied after all body meshes are attached, matching the order used in
        // the refresh path.
        setMeshTexture(cType, carType);

        ((Group) sceneGroups[carType]).addChild(gpp);
    
        // An angle of 0 resets any rotation left on both groups.
        gpp.setOrientation(0, 0, 0, 0);
    
        ((Group) sceneGroups[carType]).setOrientation(0, 0, 0, 0);
    }

    private static void loadBackgrounds()
    {
          // If the open fails, the list stays null and the next call tries again. The five images
          // must be read in file order.
          if (zmatureList == null) {
            if (openResource("/in.11", 1)) {
                zmatureList = new Image[5];
            
                zmatureList[0] = readImage(true, false);
              
                zmatureList[1] = readImage(true, false);
               
                zmatureList[2] = readImage(true, false);
               
                zmatureList[3] = readImage(true, false);
               
                zmatureList[4] = readImage(true, false);
            }

            closeResource();
        }
    }

    /**
     * This appends codeTable[1][id] to blobData for each argument that is not -1, keeping argument
     * order. For example, (-1, 26, -1, -1) on an empty list gives one entry.
     */
    private static void appendOptions(int i, int j, int k, int l)
    {
        int m = (blobData != null) ? blobData.length : 0;
        
        int bytes[] = null;
       
        bytes = new int[] {
            i, j, k, l
        };
        
        // -1 marks an unused option slot
        for (int i1 = 0; i1 < bytes.length; ++i1)
        {
            if (bytes[i1] == -1)
                continue;
           
            byte abyte1[][] = new byte[m + 1][];
           
            if (blobData != null)
            {
                System.arraycopy(blobData, 0, abyte1, 0, m);
            }
            blobData = abyte1;
           
            blobData[blobData.length - 1] = codeTable[1][bytes[i1]];
           
            ++m;
        }
    }

    private static void setupMenu(int screen) {
        
        // Bits 8 to 15 of the mode choose the entry layout at the end. Several screens take these
        // bits from lastMode instead.
        int state = (currentState >> 8) & 0xFF;
       
        cursor = 0;
       
        blobData = null;
       
        // keyAction equals the screen id, so codeTable[keyAction] is this screen's text row.
        keyAction = screen;
       
        hitIndex = -1;
       
        selectedIndex = -1;
      
        carY = 6;
      
        cameraYaw = currentSlot;
       
        carRoadX = null;
      
        switch(screen)
        {
            case -1:
                itemCount = 1;
                blobData = null;
                break;


            case 0:
                selectedIndex = 0;
             
                itemCount = codeTable[keyAction].length;
             
                pickedIndex = 5;
              
                // This centres itemCount rows, 10 tall with 5-unit gaps, in a 154-unit span that
                // starts at 39. For example, 4 rows: 40 + 15 = 55, (154 - 55) >> 1 = 49, giving
                // 88.
                baseX2 = 39 + ((154 - (10 * itemCount +
                                       (itemCount - 1) * 5)) >> 1);
                break;


            case 2: 
                selectedIndex = 0;
                hitIndex = 1; 
               
                itemCount = codeTable[keyAction].length;
              
                pickedIndex = 5;
               
                baseX2 = 39 + ((154 - (10 * itemCount +
                                       (itemCount - 1) * 5)) >> 1);
                carY = 5;
                
                // Row 0 of this screen is replaced inside codeTable, so later reads of that row
                // see the new bytes.
                codeTable[keyAction][0] =
                    appendSegment(codeTable[keyAction][0], 6,
                                  codeTable[1][fillByte]);
                                
                break;

            // Screens 3 and 17 fall through with blobData already set, so the null check keeps
            // their order (2, 3). Screens 11, 28 and 29 get (3, 2).
            case 3:
            case 17:
                blobData = new byte[][] {
                    codeTable[1][2], codeTable[1][3]
                };
            case 11:
            case 28:
            case 29:
                if(blobData == null)
                  blobData = new byte[][] {
                      codeTable[1][3], codeTable[1][2]
                  };
                itemCount = blobData.length;
               
                pickedIndex = 11;
                
                // This allows 10 per option, 1-unit gaps and 10 of padding. For example, 2 options
                // give 31, which is then centred on the screen height.
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10;
               
                baseX2 = (screenHeight - contentHeight) >> 1;
               
                state = (lastMode >> 8) & 0xFF;
                break;

            case 4:
                itemCount = codeTable[keyAction].length;
                pickedIndex = 2;
                contentHeight = itemCount * 8 + (itemCount - 1) * pickedIndex + 16;
                baseX2 = (screenHeight - contentHeight) >> 1;
                break;

            case 5:
            case 8:
                selectedIndex = 0;
                hitIndex = 1;
                itemCount = codeTable[keyAction].length;
                pickedIndex = 5;
                baseX2 = 39 + ((154 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                carY = 8;
                // Screen 5 uses 4, and screen 8 keeps 8.
                if ((keyAction == 5)) {
                    carY = 4;
                }
                break;

            case 7:
                blobData = new byte[][] {
                    codeTable[1][2], codeTable[1][7]
                };
                itemCount = blobData.length;
                pickedIndex = 11;
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10;
                baseX2 = (screenHeight - contentHeight) >> 1;
                codeTable[keyAction][1] = codeTable[5][carSpeed];
                lastCharIndex = codeTable[5][carSpeed].length - 1;
                break;

            case 9:
            case 10:
                blobData = new byte[][] {
                    codeTable[5][0], codeTable[5][1], codeTable[5][2], codeTable[5][3]
                };
                itemCount = blobData.length;
                pickedIndex = 11;
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10;
                baseX2 = (screenHeight - contentHeight) >> 1;
                carSpeed = 0;
                break;

            case 12:
            case 14:
                updateSelection();
                selectedIndex = 0;
                hitIndex = 1;
                itemCount = codeTable[keyAction].length;
                pickedIndex = 5;
                baseX2 = 92 + ((102 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                carY = 9;
                state = (lastMode >> 8) & 0xFF;
                break;
            case 13:
                selectedIndex = 0;
                hitIndex = 1;
                itemCount = codeTable[keyAction].length;
                pickedIndex = 5;
                baseX2 = 92 + ((102 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                carY = 31;
                
                state = (lastMode >> 8) & 0xFF;
                
                instance.showModelScene(cameraYaw);
                break;
            case 15:
                selectedIndex = 0;
                hitIndex = 1;
                carY = 12 + selectedSlot;
                appendOptions(23, 24, 25, -1);
                pickedIndex = 10;
                itemCount = codeTable[keyAction].length;
                baseX2 = 120 + ((72 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                break;
            case 16:
                selectedIndex = 0;
                hitIndex = 1;
                carY = 12 + selectedSlot;
                appendOptions(-1, 26, -1, -1);
                updateSelection();
                pickedIndex = 10;
                itemCount = codeTable[keyAction].length;
                baseX2 = 110 + ((72 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                break;

            case 18:
            case 19:
            case 30:
            case 31:
                itemCount = codeTable[keyAction].length;
                pickedIndex = 11;
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10;
                baseX2 = (screenHeight - contentHeight) >> 1;

                state = (lastMode >> 8) & 0xFF;
                break;

            case 20:
            case 21:
                selectedIndex = 0;
                hitIndex = 1;
                carY = 31;
                appendOptions(23, 24, 25, -1);
                pickedIndex = 5;
                itemCount = codeTable[keyAction].length;  
                baseX2 = 120 + ((72 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                
                // This picks the first slot that is its own parent. If there is none, cameraYaw
                // keeps currentSlot. boneParents must have at least 5 entries.
                for (int i = 0; i < 5; ++i) {
                    if (boneParents[i] == i) {
                        cameraYaw = i;
                        break;
                    }
                }

                instance.showModelScene(cameraYaw);

                break;

            case 22:
            case 27:
              // This picks the first slot that is neither its own parent nor currentSlot.
              // Otherwise cameraYaw keeps currentSlot.
              for (int i = 0; i < 5; ++i) {
                    if (boneParents[i] == i || i == currentSlot) {
                        continue;
                    }

                    cameraYaw = i;
                    break;
                }
                selectedIndex = 0;
                hitIndex = 1;
                carY = 9;
                appendOptions(23, 24, 25, 26);
                pickedIndex = 5;
                itemCount = codeTable[keyAction].length;  
                baseX2 = 120 + ((72 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
              
                instance.showModelScene(cameraYaw);
              
                break;

            case 24:
            case 25:
                blobData = new byte[][]
                {
                    codeTable[1][2], codeTable[1][3]
                };
                itemCount = blobData.length;
                pickedIndex = 11;
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10;
                baseX2 = (screenHeight - contentHeight) >> 1;
                state = (lastMode >> 8) & 0xFF;
                break;

            case 26:
                cameraYaw = currentSlot;
                selectedIndex = 0;
                hitIndex = 1;
                carY = 9;
                appendOptions(23, 24, 25, 26);
                pickedIndex = 5;
                itemCount = codeTable[keyAction].length;
                baseX2 = 120 + ((72 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                instance.showModelScene(cameraYaw);
                break;

            case 32: 
            {
                blobData = new byte[][] {
                    codeTable[1][34], codeTable[1][33]
                };
                // Strict < keeps the lowest index among equal highest values, so selectedSlot is 0
                // to 2. It ends up -2 only if all three values are below 0.
                if ((level == 9) || (level == 19)) {
                    int place = -1;
                    int max = -1;
                    for (int it = 1; it < 4; ++it)
                    {
                        if (max < hudBytes[it]) {
                            max = hudBytes[it];
                            place = it;
                        }
                    }

                    selectedSlot = place - 1;
                }

                int index = indexOfByte(codeTable[keyAction][0], 0);

                // Column 2 of the level row picks the text entry. Min(..., 1) limits the second
                // row to entry 38 or 39.
                codeTable[keyAction][0] = appendSegment(codeTable[keyAction][0], index, codeTable[1][35 + bgTiles[level][2]]);

                codeTable[keyAction][1] = appendSegment(codeTable[keyAction][1], 0, codeTable[1][38 + Math.min(bgTiles[level][2], 1)]);
               
                // The number is inserted one byte past the segment added just above.
                codeTable[keyAction][1] = appendEncodedSegment(codeTable[keyAction][1], codeTable[1][38 + Math.min(bgTiles[level][2], 1)].length + 1, bgTiles[level][3]);

                index = indexOfByte(codeTable[keyAction][2], 0);
                codeTable[keyAction][2] = appendEncodedSegment(codeTable[keyAction][2], index, bgTiles[level][4]);

                index = indexOfByte(codeTable[keyAction][3], 0);
                codeTable[keyAction][3] = appendEncodedSegment(codeTable[keyAction][3], index, bgTiles[level][5]);

                itemCount = blobData.length;
                pickedIndex = 11;
                // The extra 34 reserves space below the options.
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10 + 34;
                baseX2 = (screenHeight - contentHeight) >> 1;
                state = (lastMode >> 8) & 0xFF;
                break;
            }

            case 38: 
            {
                // When colorTable[0] is 1, only one option is offered.
                blobData = new byte[((colorTable[0] == 1)) ? 1 : 2][];
             
                blobData[0] = codeTable[1][33];
                if (colorTable[0] != 1) {
                    blobData[1] = codeTable[1][43];
                }

                itemCount = blobData.length;
             
                pickedIndex = 11;
              
                contentHeight = (10 * itemCount + 10) + (opponentCount + 1) * 37;
              
                baseX2 = (screenHeight - contentHeight) >> 1;
              
                // carRoadX is made non-null here, so the shared layout block at the end of this
                // method is skipped for this screen. The screen's row must hold at least
                // opponentCount + 2 entries, because entry 0 and one entry per finishing place are
                // filled.
                carRoadX = new int[codeTable[keyAction].length];
                carRoadX[0] = baseX2 + 10;
               
                state = (lastMode >> 8) & 0xFF;
                int nec = 0;
                int isy = bgTiles[level][2];
                
                // i is the finishing place counted from 0, and colorTable[j] holds participant j's
                // place counted from 1. Each matching row is drawn 37 units apart: with baseX2 =
                // 50, place 0 sits at 73 and place 1 at 110.
                for (int i = 0; i < opponentCount + 1; ++i) 
                {

                    for (int j = 0; j < opponentCount + 1; ++j) 
                    {
                        if (colorTable[j] != i + 1) continue;

                        carRoadX[i + 1] = baseX2 + 3 + 20 + 37 * i;

                        switch (j) {
                            case 0:
                                codeTable[keyAction][i + 1] = buildScoreRecord(codeTable[keyAction][i + 1], 0, codeTable[5][carSpeed], elapsedTimes[j]);
                                elapsedTimes[j] = 0;
                                break;
                            case 1:

                                if ((level == 9) || (level == 19)) {
                                    int place = -1;
                                    int max = -1;
                                    for (int it = 1; it < 4; ++it) {
                                        if (max < hudBytes[it]) {
                                            max = hudBytes[it];
                                            place = it;
                                        }
                                    }

                                    isy = place - 1;
                                } 
                                else {
                                    isy = bgTiles[level][2];
                                }

                                if (doneFlags[j]) {
                                    codeTable[keyAction][i + 1] = buildScoreRecord(codeTable[keyAction][i + 1], 0, codeTable[1][40 + isy], elapsedTimes[j]);
                                } 
                                else {
                                    codeTable[keyAction][i + 1] = concatWithMarker(codeTable[keyAction][i + 1], 0, codeTable[1][40 + isy], codeTable[1][44]);
                                }
                                // From here on, elapsedTimes[j] holds an index into hudBytes (1 to
                                // 3 for this participant) rather than a time. For participant 0 it
                                // is set to 0 instead.
                                elapsedTimes[j] = isy + 1;
                                break;

                            case 2:
                                // pick a value other than the one chosen above
                                do {
                                    // This loop exits only once the clock's value mod 3 differs
                                    // from isy. When isy is 0 to 2, it can spin until the
                                    // millisecond changes.
                                    nec = (int) (System.currentTimeMillis() % 3);
                                } while (nec == isy);

                                if (doneFlags[j]) {
                                    codeTable[keyAction][i + 1] = buildScoreRecord(codeTable[keyAction][i + 1], 0, codeTable[1][40 + nec], elapsedTimes[j]);
                                } else {
                                    codeTable[keyAction][i + 1] = concatWithMarker(codeTable[keyAction][i + 1], 0, codeTable[1][40 + nec], codeTable[1][44]);
                                }

                                elapsedTimes[j] = nec + 1;
                        }

                        if (doneFlags[j]) {
                            // Points awarded are opponentCount - i + 1. With two opponents, first
                            // place adds 3, second adds 2 and third adds 1.
                            hudBytes[elapsedTimes[j]] += opponentCount - i + 1;
                        }
                    }
                }

                break;
            }

            // Screen 39 inserts the name first and then falls through to the shared layout for 40
            // to 51.
            case 39: 
            {
                int index = indexOfByte(codeTable[keyAction][0], 0);
                codeTable[keyAction][0] = appendSegment(codeTable[keyAction][0], index, codeTable[5][carSpeed]);
            }
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                if ((screen == 39) || (screen == 45)) {
                    blobData = new byte[][] {
                        codeTable[1][32]
                    };
                } else if ((screen == 44) || (screen == 51)) {
                    blobData = new byte[][] {
                        codeTable[1][33], codeTable[1][1]
                    };
                } else {
                    blobData = new byte[][] {
                        codeTable[1][32], codeTable[1][1]
                    };
                }

                // itemCount first sizes the height from the text rows and is then replaced by the
                // option count.
                itemCount = codeTable[keyAction].length;
                pickedIndex = 11;
                contentHeight = itemCount * 9 + 10;
                baseX2 = (screenHeight - contentHeight) >> 1;
                itemCount = blobData.length;
                break;

            case 52:
            case 53:
            case 54:
            case 55: 
            case 58: 
            case 62:
            case 57:
            case 61:
            case 56:
            case 60:
            case 59:
            case 63: 
                if (((screen == 52) || (screen == 56)) || ((screen == 60) || (screen == 58))) {
                    blobData = new byte[][] {
                        codeTable[1][32]
                    };
                } else if (((screen == 53) || (screen == 57)) || ((screen == 61) || (screen == 59))) {
                    blobData = new byte[][] {
                        codeTable[1][33], codeTable[1][1]
                    };
                } else {
                    blobData = new byte[][] {
                        codeTable[1][33]
                    };
                    // This sets 1 for screen 54 and 2 for screen 55. Screens 62 and 63 are
                    // reassigned just below.
                    selectedSlot = keyAction - 52 - 1;
                }

                if ((screen == 53) || (screen == 52)) {
                    selectedSlot = 0;
                } else if (((screen == 57) || (screen == 56)) || ((screen == 61) || (screen == 60)) || ((screen == 63) || (screen == 62))) {
                    int place = -1;
                    int max = -1;

                    for (int it = 1; it < 4; ++it)
                        if (max < hudBytes[it]) {
                            max = hudBytes[it];
                            place = it;
                        }

                    selectedSlot = place - 1;
                } else if ((screen == 59) || (screen == 58)) {
                    selectedSlot = 1;
                }

                itemCount = codeTable[keyAction].length;
                pickedIndex = 11;
                // The taller of the text block and the option block sets the height.
                contentHeight = Math.max(itemCount * 9 + 10, blobData.length * pickedIndex + 10 + 34);
                baseX2 = (screenHeight - contentHeight) >> 1;
                itemCount = blobData.length;
                break;

            case 64:
                hitIndex = 1;
                pickedIndex = 20;
                carY = 26;

                // rank the four entries by score, 0 = highest
                elapsedTimes = new int[] {3, 3, 3, 3};
                // Each of the six pairs lowers the rank of exactly one entry, and ties go to the
                // lower index, so the ranks 0 to 3 come out distinct. For example, scores
                // {5,9,5,1} give ranks {1,0,2,3}.
                for (int it = 0; it < 4; ++it) 
                {
                    for (int it2 = it + 1; it2 < 4; ++it2) 
                    {
                        if (hudBytes[it] >= hudBytes[it2]) 
                        {
                            --elapsedTimes[it];
                        } 
                        else 
                        {
                            --elapsedTimes[it2];
                        }
                    }
                }

                blobData = new byte[4][];
                // This replaces the screen's row array in codeTable itself, so later visits to
                // this screen see the ranked rows.
                codeTable[keyAction] = new byte[4][];
                for (int it = 0; it < 4; ++it) {
                    if (it == 0) {
                        // Each row is stored at its rank, so row 0 shows the top scorer. Entry 0
                        // shows the codeTable[5] name, and entries 1 to 3 show codeTable[1][40] to
                        // [42].
                        codeTable[keyAction][elapsedTimes[it]] = codeTable[5][carSpeed];
                    } else {
                        codeTable[keyAction][elapsedTimes[it]] = codeTable[1][40 + it - 1];
                    }

                    blobData[elapsedTimes[it]] = toDigitBytes(hudBytes[it]);
                }

                itemCount = codeTable[keyAction].length;
                baseX2 = 65;

                loadBackgrounds();
                
                break;

            case 65:
            case 66:
            case 67:
                itemCount = codeTable[keyAction].length;
                pickedIndex = 2;
                contentHeight = itemCount * 8 + 16;
                baseX2 = (screenHeight - contentHeight) >> 1;
                break;

            case 68: 
                itemCount = 4;
                blobData = new byte[][] {
                    new byte[] {0, 27, 30, 28, 28, 21, 19, 20}, new byte[] {0, 47, 56, 49, 54, 51, 61, 50}, new byte[] {0, 30, 21, 27, 11, 82, 51, 24, 28, 39, 21, 11}, new byte[] {0, 47, 61, 58, 43, 83, 56, 57, 54}
                };

                decodeArray(blobData, 2);
                pickedIndex = 10;
                baseX2 = (screenHeight >> 1);
                break;

            case 69:
                itemCount = codeTable[keyAction].length;
                pickedIndex = 11;
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10;
                baseX2 = (screenHeight - contentHeight) >> 1;
                break;

            default:
                break;
        }

        // This runs only when no case built carRoadX. State 1 places every row at 203 and returns.
        // States 0 and 2 stack rows 10 + pickedIndex apart: with baseX2 = 88 and pickedIndex = 5,
        // rows sit at 88, 103 and 118. Any other state leaves zeros and scrollY unchanged.
        if (carRoadX == null)
        {
            carRoadX = new int[itemCount];
            if (state == 1)
            {
                int i = 0;
               
                for ( ; i < itemCount; ++i)
                {
                    carRoadX[i] = 203;
                }

                scrollY = 203;
                return;
            }
            if((state == 2) || (state == 0))
            {
                int i = 0;
                
                for ( ; i < itemCount; ++i)
                {
                    carRoadX[i] = baseX2 + (10 + pickedIndex) * i;
                }

                scrollY = 49;
            }
        }
    }

}
