import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class SceneCanvas extends GameCanvas implements Runnable
{    
    private static       DMNRMIDlet midlet;
        
    public Thread         thread                   = null;     
    /**
     * The low three bits hold the highlighted option. Bit 3 or 4 records the key (1 or 2) that
     * closed a menu.
     */
    public static int     cursor;
    private static int[]  boneIndicesA;
    public static int     currentState;
    public static int     lastMode;
    public static short   screenWidth;
    public static short   screenHeight;
    public static SceneCanvas instance;
    private static byte   fillByte;
    public static int     pendingIndex             = -1;
    public static int     tickCount;
    public static int     itemCount;
    public static int     keyAction;
    public static int     scrollOffset;
    public static int     carSpeed;
    public static int     activeCount;
    public static int     focusIndex               = 1;                   
    public static int     lastIndex                = -1;                  
    public static int     taskIndex;
    public static int     selectedSlot;                                   
    public static short[] boneParents;
    public static int     currentSlot;                                  
    public static int     pickedSlot;
    public static int     coins;                                      
    private static byte[][][] cellFlags;
    private static short[][]  costTable;
    private static short[][]  levelConfigs;
    private static short[][]  bgTiles;
    private static int     loadStep                = 0;

    private        int    driftLevel               = 0;
    private static int[]   taskFlags               = new int[3];
    private static boolean battleActive            = false;
    /**
     * Tutorial stage counter. Odd values 3..17 mean a hint is waiting to be shown.
     */
    private static int     hintShown               = 0;
    private static Image    backBuffer;
    private static Graphics  offscreenGraphics;
    private static byte[][][] codeTable;

    private static byte[]       currentRecord;
    private static RecordStore  recordStore;
    
    
    /**
     * Handles one key press as a two-level state machine: currentState picks the mode and
     * keyAction the open menu. Only keyCode 1 and 2 are tested, and the highlighted option is
     * always read as cursor & 7. Many paths leave by setting currentState to lastMode | 0x220 and
     * storing the key in bit 3 or 4 of cursor, which the 546 branch then clears.
     */
    private void handleKey(int keyCode)
    {
        switch (currentState)
        {
            case 1:
                switch (keyAction)
                {
                    case -1:
                        if (keyCode == 1)
                        {
                            int next = -1;
                            switch(hintShown)
                            {
                            // Only odd stages 3..17 open a hint menu. The increment below makes
                            // the stage even, so the same hint does not reopen on the next press.
                            case 3:
                                next = 52;
                                break;
                            case 5:
                                next = 54;
                                break;
                            case 7:
                                next = 55;
                                break;
                            case 9:
                                next = 56;
                                break;
                            case 11:
                                next = 62;
                                break;
                            case 13:
                                next = 58;
                                break;
                            case 15:
                                next = 60;
                                break;
                            case 17:
                                next = 63;
                                break;
                            default:
                                break;
                            }
                                
                            if(next != -1)
                            {
                                setupMenu(next);
                                hintShown++;
                            }
                            break;
                        }
                        // Keys other than 1 leave this mode. Key 1 with no pending hint does
                        // nothing.
                        lastMode = 2;
                        break;
                    case 11:
                        if(keyCode == 1 && (cursor & 7) == 1)
                        {
                            lastMode = 296;
                            break;
                        }
                        // fall through
                    case 69:
                        setupMenu(-1);
                        break;
                    case 32:                   
                        if(keyCode == 1 && (cursor & 7) == 0)
                        {
                            saveRecord(carSpeed, 3);
                            lastMode          = 16;
                            break;
                        }
                        setupMenu(-1);
                        break;
                    case 39:
                    case 45:
                    case 52:
                    case 56:
                    case 58:
                    case 60: 
                        // Each page's successor is keyAction + 1, so page ids in a sequence must
                        // stay consecutive.
                        setupMenu(++keyAction);
                        break;
                    case 40:
                    case 41:
                    case 42:
                    case 43: 
                    case 44:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 53:
                    case 57:
                    case 59:
                    case 61:
                        // Option 0 moves forward and option 1 moves back one page. Pages 44, 51,
                        // 53, 57, 59 and 61 end their sequence on option 0 instead.
                        switch(cursor & 7)
                        {
                        case 0:
                            if(keyAction == 44)
                            {
                                setupMenu(-1);
                                hintShown++;
                            }
                            else if(keyAction == 51)
                            {
                                setupMenu(-1);
                                hintShown++;
                                battleActive = true;
                                updateSlotVisibility();
                            }
                            else if(keyAction == 53)
                            {
                                bgTiles[0][0] = 0;
                                resetSlots();
                                setupMenu(-1);
                            }
                            else if(keyAction == 57)
                            {
                                bgTiles[9][0] = 0;
                                resetSlots();
                                setupMenu(-1);
                            }
                            else if(keyAction == 61)
                            {
                                bgTiles[19][0] = 0;
                                resetSlots();                                
                                setupMenu(-1);
                            }
                            else if(keyAction == 59)
                            {
                                bgTiles[18][0] = 0;
                                resetSlots();                                
                                setupMenu(-1);
                            }
                            else
                                setupMenu(++keyAction);
                            break;
                        case 1:
                            setupMenu(--keyAction);
                            break;
                        default:
                            break;
                        }
                        break;                        
                    case 54:                       
                    case 55:
                        // Menu 54 clears row 1 and menu 55 clears row 2.
                        bgTiles[keyAction - 54 + 1][0] = 0;
                        resetSlots();                                                
                        setupMenu(-1);
                        break;
                    case 62:
                        bgTiles[10][0] = 0;
                        bgTiles[11][0] = 0;
                        resetSlots();
                        setupMenu(-1);
                        break;                        
                    case 63:
                        growPathTable();
                        setupMenu(-1);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
            {
                int next = -1;
                menuSwitch:
                switch(keyAction)
                {
                case 0:
                    if(keyCode == 2)
                        return;
                    switch(cursor & 7)
                    {
                        case 2:
                            next = 4;
                            break;
                        case 3:                   
                            next = 3;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    if(keyCode == 2)
                        break;
                    switch(cursor & 7)
                    {
                    case 0:
                        // toggles between '-' and '.'
                        fillByte = (byte)(91 - fillByte);                                        
                        setupMenu(2);
                        return;
                    case 1:
                        next = 65;
                        break;                            
                    case 2:
                        next = 66;
                        break;
                    case 3:
                        next = 67;
                        break;                            
                    default:
                        break;
                    } 
                    break;
                case 3:
                    switch(cursor & 7)
                    {
                    case 0:
                        if(keyCode == 1)
                        {
                            // cursor is cleared before exiting so no option or key bits are left
                            // set.
                            cursor = 0;
                            midlet.exitApp();
                            return;
                        }
                        break;
                    case 1:
                        break;
                    default:
                        // Leaves the outer switch with next still -1, so the common exit runs.
                        break menuSwitch;
                    }
                    next = 0;
                    break;
                case 4:                   
                    if(keyCode == 2)
                    {
                        next = 0;
                        break;
                    }
                    return;
                case 5:
                    if(keyCode == 2)
                        break;
                    try
                    {
                        carSpeed  = cursor & 7;
                        // Options 4 and up are not save slots: they open menu 9 and leave carSpeed
                        // at 0.
                        if (carSpeed >= 4) {                                
                            carSpeed = 0;
                            next = 9;
                            break;
                        }
                        DataInputStream datainputstream = null;
                        if (openRecordStore(true)) {
                            try {
                                if ( recordStore.getNumRecords() > carSpeed ) {
                                    // carSpeed holds the chosen save slot here. Record ids start
                                    // at 1, so slot n is stored as record n + 1. The count check
                                    // above treats ids as contiguous from 1.
                                    currentRecord = recordStore.getRecord(carSpeed + 1);
                                    if (currentRecord != null) {
                                        try {
                                            datainputstream = new DataInputStream(new ByteArrayInputStream(currentRecord));
                                            boolean flag3 = false;
                                            // A parse failure is treated the same as no saved
                                            // state, and a fresh level is started.
                                            try { flag3 = loadState(datainputstream, carSpeed); } catch (Exception ex) { 
                                            }
                                            // A successful load opens no menu, so next stays -1
                                            // and the common exit takes currentState from
                                            // lastMode.
                                            if (flag3) next = -1;
                                            else {
                                                startLevel(carSpeed);
                                                next = 7;
                                            }
                                        } catch (Exception exception) {

                                        } finally {
                                            if (datainputstream != null)
                                                datainputstream.close();
                                        }
                                    } else {
                                        startLevel(carSpeed);
                                        next = 7;
                                    }
                                }
                            } catch (Exception e) {
                                startLevel(carSpeed);
                                next = 7;
                            } finally {
                                // Runs on every path after a successful open, including errors and
                                // a fresh start.
                                closeRecordStore();
                            }
                        }
                    }
                    catch(Exception exception2) {
                        
                    }
                    break;
                case 7:
                    if(keyCode == 2)
                    {
                        next = 5;
                        break;
                    }
                    switch (cursor & 7)
                    {
                    case 0:
                        decodeArray((Object) codeTable[5][carSpeed], 1);
                        saveRecord(carSpeed, 2);
                        setupMenu(5);
                        break;
                    case 1:                       
                        {                                
                            // remove the entry under the cursor
                            int size = codeTable[5][carSpeed].length - 1;
                            // At least two entries are always kept: an array of length 2 or less
                            // is left unchanged.
                            if (size <= 1) return;
                            byte array[] = new byte[size];
                            // Copies everything except the entry at activeCount. For example,
                            // length 5 with activeCount 2 keeps [0,2) and then [3,5), giving
                            // length 4. activeCount must be below the old length or arraycopy
                            // throws.
                            System.arraycopy(codeTable[5][carSpeed], 0, array, 0, activeCount);
                            System.arraycopy(codeTable[5][carSpeed], activeCount + 1, array, activeCount, size - activeCount);
                            // After removing the last entry, activeCount is moved back onto the
                            // new last index. For example, 4 becomes 3 when the length drops from
                            // 5 to 4.
                            if ( activeCount >= size )
                                activeCount--;
                            codeTable[5][carSpeed] = array;
                            // The entry was replaced by a new array rather than changed in place,
                            // so the menu's own reference is pointed at the new array as well.
                            codeTable[keyAction][1] = codeTable[5][carSpeed];                                
                            return;
                        }
                    default:
                        break;
                    }
                    break;                
                case 9:
                    if(keyCode == 2)
                    {
                        next = 5;
                        break;
                    }
                    carSpeed  = cursor & 7; 
                    if (carSpeed >= 4)
                        return;
                    startLevel(carSpeed); 
                    next = 10;
                    break;
                case 10:
                    next = 5;
                    break;
                case 22:
                    if (keyCode == 1 && itemCount > 0) {
                        selectedSlot = cursor & 7;
                        byte found = 0;
                        // Maps the visible option index to a slot. Only slots 0..4 that are not
                        // their own parent and are not currentSlot are listed. For example, with
                        // currentSlot 1 and slots 0, 2 and 3 listed, option 1 gives slot 2.
                        for ( byte b = 0; b < 5; b++ ) {
                            if ( boneParents[b] != b && b != currentSlot ) {
                                if ( found == selectedSlot ) {
                                    found = b;
                                    break;
                                }
                                found++;
                            }
                        }
                        selectedSlot = found;
                        next = 28;
                        break;
                    }
                    // With no items, any key is treated as key 2, so the common exit records the
                    // back key in cursor.
                    keyCode = 2;
                    break;
                case 27:
                    if (keyCode == 1) {
                        byte found = 0;
                        for ( byte b = 0; b < 5; b++ ) {
                            if ( boneParents[b] != b && b != currentSlot ) {
                                if ( found == (cursor & 7) )
                                    selectedSlot = b;
                                found++;
                            }
                        }
                        // currentSlot is never listed, so this matches only when no listed slot
                        // matched the option and selectedSlot already held currentSlot.
                        if (selectedSlot == currentSlot)
                            next = 30;
                        else
                            next = 29;
                    }
                    break;
                case 28:                                       
                    if(keyCode == 2)
                        return;
                    switch(cursor & 7)
                    {
                    case 0:                           
                        break;
                    case 1:
                        selectBone((short)selectedSlot , true, true);                            
                        break;                                                       
                    default:
                        break menuSwitch;
                    } 
                    setupMenu(22);
                    return;
                case 29:
                    if(keyCode == 1)
                    {
                        switch(cursor & 7)
                        {
                        case 0:                            
                            selectBone((short)selectedSlot , true, false);
                            // Refunds half the unsigned [9] value. For example, 50000 stored as
                            // the short -15536 reads as 50000 and refunds 25000. [9] is then reset
                            // to the base value in [7].
                            coins += (levelConfigs[selectedSlot][9] & 0xFFFF) >> 1;
                            levelConfigs[selectedSlot][9] = levelConfigs[selectedSlot][7];
                            // Resets columns 1 and 2 of all 11 rows of this slot. -1 makes menus
                            // 15 and 16 open menu 19 for that option, and row 9 goes back to 0,
                            // the buyable state.
                            for ( int d = 0; d < 11; d++ ) { 
                                if ( d != 9 ) {
                                    cellFlags[selectedSlot][d][1] = -1;
                                    cellFlags[selectedSlot][d][2] = -1;
                                } else {                                   
                                    cellFlags[selectedSlot][d][1] = 0;
                                    cellFlags[selectedSlot][d][2] = 0;
                                }
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    setupMenu(27);
                    return;                
                case 30:
                case 31:
                    setupMenu(27);
                    return;
                case 64:                   
                    if(keyCode != 2)
                        return;
                    break;               
                case 65:
                case 66:
                case 67:
                    if(keyCode == 2)
                    {
                        next = 2;
                        break;
                    }
                    return;
                default:
                    break;
                }
                if(next != -1)
                {
                    if(next != 0)
                    {
                        // The back buffer is created once, on first need, and reused by every
                        // later overlay.
                        if (offscreenGraphics == null || backBuffer == null)
                        {
                            try
                            {                                
                                backBuffer = Image.createImage(screenWidth, screenHeight);                                    
                                offscreenGraphics = backBuffer.getGraphics();                                    
                            }
                            catch(Exception exception1) {                                
                            }
                        }
                        drawFrame(offscreenGraphics);
                        // dim the frame with a translucent white layer
                        int j = screenWidth * screenHeight;
                        int ai[] = new int[j];
                        for(int k = 0; k < j; k++)
                            ai[k] = 1728053247;

                        // drawRGB respects the clip, so the clip is reset first to make the
                        // overlay cover the whole buffer whatever drawFrame left set.
                        offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);                        
                        offscreenGraphics.drawRGB(ai, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);                        
                    }
                    setupMenu(next);                    
                    return;
                }
                // Common exit when no follow-up menu was chosen. For example, lastMode 2 becomes
                // 0x222 = 546, and that state is handled further down.
                lastMode  |= 0x220;
                currentState = lastMode;
                // Records which key closed the menu: keyCode 1 sets 0x08 and keyCode 2 sets 0x10.
                // The low three option bits stay untouched.
                cursor |= keyCode<<3;
                return;
            }
            case 4:
                if(keyAction == 68)
                {
                    switch(cursor & 7)
                    {
                    case 0:
                        loadWorld(1);
                        break;
                    case 1:
                        loadWorld(2);
                        break;
                    case 2:
                        loadWorld(3);
                        break;
                    case 3:
                        loadWorld(4);
                        break;
                    default:
                        break;
                    }                   
                    // Adds 0x120 instead of 0x220, so the state after world loading differs from
                    // the menu-exit states 546 and 552.
                    lastMode    |= 0x120;                    
                    setupMenu(-1);                                  
                    currentState = lastMode;
                    loadTables();
                    initBoneTables();
                    selectBone((short) 0, false, false);
                    // Starts at 45 so that 91 - value in menu 2 alternates between 45 and 46.
                    fillByte = 45;
                    loadRecords();                
                    resetLayer(-2);
                    return;
                }
                break;
            case 8:
                switch(keyAction)
                {
                case 15:
                case 16:
                    if (keyCode == 1)
                    {
                        int next = -1;
                        switch (cellFlags[currentSlot][selectedSlot][cursor & 7])
                        {
                        case -1:
                            next = 19;
                            break;
                        case 0:
                            // Each option uses six cost values, and the sixth is compared with
                            // coins. For example, option 2 reads index 2*6 + 5 = 17.
                            if ( costTable[selectedSlot][(cursor & 7)*6 + 5] > coins )
                            {
                                next = 18;
                                break;
                            }
                            next = 17;
                            if ( selectedSlot == 9 )
                                cellFlags[currentSlot][selectedSlot][cursor & 7] = -2;
                            break;
                        case 1:
                            next = -1;
                            break;
                        default:
                            break;
                        }
                        if ( next != -1 )
                        {
                            // This branch does not create the back buffer and relies on
                            // offscreenGraphics already being set.
                            drawFrame(offscreenGraphics);
                            int j = screenWidth * screenHeight;
                            int ai[] = new int[j];
                            for(int k = 0; k < j; k++)
                                ai[k] = 1728053247;

                            offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);                        
                            offscreenGraphics.drawRGB(ai, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                            setupMenu(next);
                            return;
                        }
                        return;
                    }
                    // fall through
                case 12:
                    // Reached from menus 15 and 16 only when keyCode is not 1, so selectedSlot is
                    // left unchanged and the common exit runs.
                    if (keyCode == 1)
                        selectedSlot = cursor & 7;
                    break;
                case 13:
                    break;
                case 14:
                    lastMode |= 0x220;
                    currentState = lastMode;
                    cursor |= keyCode<<3;
                    if (keyCode == 1)
                        selectedSlot = 5 + (cursor & 7);
                    return;
                case 17:
                    if (keyCode == 2)
                        return;
                    switch (cursor & 7)
                    {
                    case 0:
                        upgradeItem(selectedSlot, currentSlot);
                        // fall through
                    case 1:
                        if (selectedSlot >= 5)
                            setupMenu(16);
                        else
                            setupMenu(15);
                        break;
                    default:
                        break;
                    }
                    return;
                case 18:
                case 19:
                    if (selectedSlot >= 5)
                    {
                        setupMenu(16);
                        return;
                    }
                    if (selectedSlot >= 0)
                    {
                        setupMenu(15);
                        return;
                    }
                    // Reached only with a negative selectedSlot set by menus 20 or 21. For
                    // example, -2 + 22 = 20 and -1 + 22 = 21.
                    setupMenu(20 + selectedSlot + 2);
                    return;
                case 20:
                case 21:
                    if (keyCode == 1 && itemCount > 0)
                    {
                        selectedSlot = cursor & 7;
                        byte found = -1;
                        for ( byte b = 0; b < 5; b++ ) {
                            if ( boneParents[b] == b && ++found == selectedSlot ) {
                                found = b;
                                break;
                            }
                        }
                        // The frame is dimmed before the price check because both outcomes open a
                        // menu over it.
                        drawFrame(offscreenGraphics);
                        int j = screenWidth * screenHeight;
                        int ai[] = new int[j];
                        for(int k = 0; k < j; k++)
                            ai[k] = 1728053247;

                        offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);                        
                        offscreenGraphics.drawRGB(ai, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                        // The & 0xFFFF reads the short as unsigned (0..65535), so values above
                        // 32767 do not go negative. Menu 21 leads to 25 and menu 20 to 24.
                        if (keyAction == 21 && coins >= (levelConfigs[found][7] & 0xFFFF))
                            setupMenu(24 + keyAction - 20);
                        else if (keyAction == 20 && coins >= Math.max(0, (levelConfigs[found][7] & 0xFFFF) - ((levelConfigs[currentSlot][9] & 0xFFFF) >> 1)))
                            setupMenu(24 + keyAction - 20);
                        else
                        {
                            // A negative selectedSlot encodes which list to go back to: menu 20
                            // gives -2 and menu 21 gives -1. Menu 18 later turns this back into 20
                            // or 21.
                            selectedSlot = keyAction - 20 - 2;
                            setupMenu(18);
                        }
                        return;
                    }
                    lastMode |= 0x220;
                    currentState = lastMode;
                    // 0x10 is the same bit keyCode 2 would set, so this exit is always recorded as
                    // key 2, whatever key was pressed.
                    cursor |= 0x10;
                    return;
                case 24:
                case 25:
                    if (keyCode == 1)
                    {
                        switch (cursor & 7)
                        {
                        case 0:
                            {
                                // selectedSlot still holds the option index from menus 20 or 21,
                                // not a slot. The scan must therefore match the one there, so the
                                // slot charged is the slot that was priced.
                                byte found = -1;
                                for ( byte b = 0; b < 5; b++ ) {
                                    if ( boneParents[b] == b && ++found == selectedSlot ) {
                                        found = b;
                                        pickedSlot = b;
                                        break;
                                    }
                                }
                                // trading in the current item refunds half its value
                                if (keyAction == 25)
                                    coins -= levelConfigs[found][7] & 0xFFFF;
                                else
                                    coins -= Math.max(0, (levelConfigs[found][7] & 0xFFFF) - ((levelConfigs[currentSlot][9] & 0xFFFF) >> 1));
                                // The third argument is true only when buying through menu 24.
                                selectBone((short) pickedSlot, false, keyAction == 24);
                                activateSlot(pickedSlot);
                                setupMenu(20 + keyAction - 24);
                                break;
                            }
                        case 1:
                            setupMenu(20 + keyAction - 24);
                            break;
                        default:
                            break;
                        }
                        return;
                    }
                    lastMode |= 0x220;
                    currentState = lastMode;
                    cursor |= keyCode<<3;
                    return;
                default:
                    return;
                }
                lastMode |= 0x220;
                currentState = lastMode;
                cursor |= keyCode<<3;
                return;
            case 16:
                switch(keyAction)
                {
                case -1:
                    if (keyCode == 2)
                        lastMode = 2;
                    break;
                case 38:
                    // While taskFlags[0] is 1, any key claims the reward, whatever the option or
                    // key.
                    if (taskFlags[0] == 1)
                    {
                        coins += bgTiles[taskIndex][5];
                        bgTiles[taskIndex][0]++;
                        // Column 1 links to another row whose counter also advances; -1 means no
                        // link.
                        if (bgTiles[taskIndex][1] != -1)
                            bgTiles[bgTiles[taskIndex][1]][0]++;
                        switch (bgTiles[taskIndex][10])
                        {
                        case 1:
                        case 2:
                            hintShown++;
                            break;
                        case 9:
                        case 19:
                            // For types 9 and 19 the value in column 10 is also used as a row
                            // index. Writing -1 means the hint is counted only while that row's
                            // counter is still 0.
                            if (bgTiles[bgTiles[taskIndex][10]][0] == 0)
                            {
                                hintShown++;
                                bgTiles[bgTiles[taskIndex][10]][0] = -1;
                            }
                            break;
                        case 10:
                        case 18:
                        case 20:
                            hintShown++;
                            break;
                        default:
                            break;
                        }
                        saveRecord(carSpeed, 3);
                        lastMode = 1;
                        break;
                    }
                    if (keyCode == 1)
                    {
                        switch (cursor & 7)
                        {
                        case 0:
                            saveRecord(carSpeed, 3);
                            lastMode = 1;
                            break;
                        case 1:
                            currentState = 1;
                            lastMode = 16;
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                case 69:
                    setupMenu(-1);
                    break;
                default:
                    break;
                }
                return;
            case 546:
                // Clears only the bit this key set on the way in. For example, cursor 0x0B (option
                // 3 plus the key-1 bit) with keyCode 1 becomes 0x03.
                cursor &= ~(keyCode << 3);
                switch(keyAction)
                {
                case 0:
                    if (keyCode == 2)
                        return;
                    switch(cursor & 7)
                    {
                    case 0:
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(5);
                        break;
                    case 1:
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(2);                    
                        break;
                    default:
                        break;
                    }
                    break;
                case 2:
                    lastMode = 290;
                    currentState = lastMode;
                    setupMenu(0);                
                    break;
                case 5:
                    if (keyCode == 2)
                    {
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(0);
                        break;
                    }
                    // This stores the same array reference, not a copy. Changes made through
                    // either codeTable[1][8] or codeTable[5][carSpeed] are seen through the other.
                    codeTable[1][8] = codeTable[5][carSpeed];
                    lastMode = 290;
                    currentState = lastMode;
                    setupMenu(8);
                    break;
                case 8:
                    if (keyCode == 2)
                    {
                        // Going back from menu 8 saves first with mode 3, the same mode used after
                        // a reward.
                        saveRecord(carSpeed, 3);
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(5);
                        break;
                    }
                    switch(cursor & 7)
                    {
                    case 0:       
                        lastMode = 1;
                        break;
                    case 1:
                        lastMode = 290;                    
                        currentState = lastMode;
                        setupMenu(26);
                        break;
                    case 2:
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(64);                    
                        break;
                    default:
                        break;
                    }                                                  
                    break;
                case 22:
                case 27:
                    lastMode = 290;
                    currentState = lastMode;
                    setupMenu(26);                                               
                    break;
                case 26:
                    if (keyCode == 2)
                    {
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(8);
                        break;
                    }
                    switch(cursor & 7)
                    {
                    case 0:
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(22);
                        break;
                    case 1:
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(27);
                        break;
                    default:
                        break;
                    }
                    break;
                case 64:
                    if (keyCode == 2)
                    {
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(8);                
                    }
                    break;
                default:
                    break;
                }
                return;
            case 552:
                if (keyCode == 2)
                {
                    switch(keyAction)
                    {
                    case 12:
                    case 13:
                    case 14:
                        lastMode = 1;
                        break;
                    case 15:
                        lastMode = 296;
                        currentState = lastMode;
                        setupMenu(12);
                        break;
                    case 16:
                        lastMode = 296;
                        currentState = lastMode;
                        setupMenu(14);
                        break;
                    case 20:
                    case 21:
                        lastMode = 296;
                        currentState = lastMode;
                        setupMenu(13);
                        break;
                    case 24:
                    case 25:
                        lastMode = 296;
                        currentState = lastMode;
                        setupMenu(20 + keyAction - 24);
                        break;
                    default:
                        break;
                    }
                    return;
                }
                switch(keyAction)
                {                
                case 12:
                    lastMode = 296;
                    currentState = lastMode;
                    setupMenu(15);
                    break;
                case 13:
                    lastMode = 296;
                    currentState = lastMode;
                    // Option 0 leads to the full-price list (menu 21) and any other option to menu
                    // 20.
                    if ( (cursor & 7) == 0 )
                    {
                        setupMenu(21);
                        break;
                    }
                    setupMenu(20);
                    break;
                case 14:
                    lastMode = 296;
                    currentState = lastMode;
                    setupMenu(16);
                    break;
                default:
                    break;
                }
                return;
            default:
                break;
        }
    }
    
}
