import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SceneCanvas extends GameCanvas implements Runnable {

	public Thread thread = null;
	private static DMNRMIDlet midlet;
	
	private static Stack pendingStack = new Stack();
	private static Stack backStack = new Stack();
	// bitmask of currently held keys
	private static int keyState = 0;

	public static int cursor;
	private static int[] scratch;
	public static int currentState;
	public static boolean running;

	public static short screenWidth;
	public static short screenHeight;

	public static SceneCanvas instance;
	public static int selectedIndex = -1;
	public static int hitIndex = -1;
	public static int itemCount;
	public static int keyAction;
	public static int[] carRoadX;
	public static int carSpeed;

	public static short[][] carStats;
	public static short[] boneParents;
	public static int currentSlot;
	public static int coins;

	private static byte[][][] cellFlags;
	private static short[][] levelConfigs;
	private static short[][] bgTiles;

	private static int opponentCount = 0;
	private static int[][] animationTable = null;

	private int driftLevel = 0;
	private int camX = 0;
	private int offsetX = 0;
	private static int cameraAngle = 0;
	private static int[] colorTable = new int[3];
	private static int hudY = 0;
	private static int[][] enemies = null;
	private static int[] elapsedTimes = null;
	private static short[] hudBytes = null;
	private static int baseX = 0;
	private static boolean battleActive = false;
	private static boolean[] enabledFlags = new boolean[3];
	private static int hintShown = 0;
	private static Image[] hudImages;
	private static Image[] iconImages;
	private static Image[] fontImages;
	private static byte[][] glyphMetrics;
	private static byte[] configData;
	private static byte[][][] codeTable;

	private static void drawBlip(Graphics graphics, int dx, int dy, int color) {
		int abs = Math.abs(dx);
		int abs1 = Math.abs(dy);
		int px = 0;
		int py = 0;
		int pad1 = 0;
		int pad2 = 0;
		int limit = 232161;

		if(abs != 0 && abs1 != 0) {
			if(abs > abs1) {
				int size;
				if (abs >= limit) {
					size = 22;
				} else {
					// The distance along the dominant axis scales linearly to at most 22 pixels
					// from the centre. For abs = 116080 the size is 22*116080/232161 = 10.
					size = 22 * abs / limit;
				}

				if(dx > 0) {
					px = 24 - size;
				} else {
					px = 22 + size;
				}

				if(dy > 0) {
					// The minor axis keeps the ratio of the two offsets, so the blip lies on the
					// offset's bearing.
					py = 22 - (size * abs1 / abs + 2);
				} else {
					py = 22 + size * abs1 / abs;
				}
			} else if(abs < abs1) {
				int size;
				if(abs1 >= limit) {
					size = 22;
				} else {
					size = 22 * abs1 / limit;
				}

				if(dy > 0) {
					py = 24 - size;
				} else {
					py = 22 + size;
				}

				if(dx > 0) {
					px = 22 - (size * abs / abs1 + 2);
				} else {
					px = 22 + size * abs / abs1;
				}
			}

			// Clamped to 2..44 so the 3x3 blip stays inside the frame drawn from 2 to 46.
			int clampedY = Math.max(Math.min(py, 44), 2);
			int clampedX = Math.max(Math.min(px, 44), 2);
			graphics.setColor(color);
			graphics.fillRect(clampedX, clampedY, 3, 3);
		}
	}

	private void drawRadar(Graphics graphics, boolean enemyMode, int angle) {
		graphics.translate(0, angle);
		graphics.setClip(0, 0, 48, 48);
		graphics.setColor(9208708);
		graphics.drawRect(4, 4, 40, 40);
		graphics.setColor(14210257);
		graphics.drawRect(3, 3, 42, 42);
		graphics.drawRect(2, 2, 44, 44);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(16711680);
		long time = System.currentTimeMillis();
		graphics.setColor(-65281);
		graphics.fillRect(24, 24, 3, 3);
		// rotation in 16.16 fixed point
		long cos = (long)(Math.cos(Math.toRadians((double)(-camX / 4096.0F * 360.0F))) * 65536.0D);
		long sin = (long)(Math.sin(Math.toRadians((double)(-camX / 4096.0F * 360.0F))) * 65536.0D);
		int ox = 0;
		int oy = 0;
		int px = animationTable[1][8];
		int py = animationTable[1][9];
		if (enemyMode) {
			if (enemies == null) {
				return;
			}

			int[] colors = new int[]{16776960, 65280, 16711680, 16777215, 16777215, 16777215};
			for (int k = 0; k < enemies.length; k++) {
				// Only the last three enemies are gated by enabledFlags, and every enemy except
				// the last is shown only during battle. colors has six entries, so enemies may
				// hold at most six.
				if ((k < enemies.length - 3 || enabledFlags[k - enemies.length + 3]) 
					&& (k == enemies.length - 1 || battleActive)) {
					drawBlip(graphics,
					 (int)-((enemies[k][0] - animationTable[1][8]) * cos - (-enemies[k][1] + animationTable[1][9]) * sin >> 16),
						(int)((enemies[k][0] - animationTable[1][8]) * sin + (-enemies[k][1] + animationTable[1][9]) * cos >> 16), 
						colors[k]);
				}
			}
		} else {
			for (int k = 0; k < opponentCount; k++) {
				drawBlip(graphics, 
					(int)-((animationTable[k + 2][8] - px) * cos - (-animationTable[k + 2][9] + py) * sin >> 16),
					(int)((animationTable[k + 2][8] - px) * sin + (-animationTable[k + 2][9] + py) * cos >> 16), -65536);
			}
		}

		graphics.translate(0, -angle);
	}

	private void drawHud(Graphics graphics, boolean full, int barH) {
		if (full) {
			graphics.setClip(0, 0, screenWidth, 10);
			graphics.drawImage(iconImages[4], 0, 0, 20);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(iconImages[0], screenWidth - iconImages[0].getWidth(), 3, 20);
			drawNumber(graphics, colorTable[0], screenWidth - 24, 14, (byte)4, 1);
			drawNumber(graphics, Math.min(cameraAngle + 1, hudY), screenWidth - 11, 29, (byte)4, 1);
			drawNumber(graphics, opponentCount + 1, screenWidth - 17, 14, (byte)4, 0);
			drawNumber(graphics, hudY, screenWidth - 4, 29, (byte)4, 0);
			// Time digits are drawn right to left at the listed x positions. Positions 3 and 4 are
			// base 6 and the rest are base 10, so 12345 gives 5,4,3,0,2,0.
			int digits = elapsedTimes[0] / 10;
			Object small = null;
			int[] widths = (int[])parseNumbers("108,103,96,91,84,79", 1, ',');

			for(int d = 0; d < widths.length; d++) {
				if (d >= 3 && d <= 4) {
					drawNumber(graphics, digits % 6, widths[d], 8, (byte)1, 0);
					digits /= 6;
				} else {
					drawNumber(graphics, digits % 10, widths[d], 8, (byte)1, 0);
					digits /= 10;
				}
			}
		} else {
			graphics.setClip(0, 0, screenWidth, 10);
			graphics.drawImage(iconImages[4], 0, -10, 20);
		}

		graphics.setClip(0, screenHeight - barH, screenWidth, barH);
		graphics.drawImage(iconImages[4], 0, screenHeight - barH - 20 - 1, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int offset = 0;
		int barX = screenWidth - 8;
		int barBottom = screenHeight - 55;
		// The bar is value [4] over maximum [8], scaled to 28 pixels and grown upward, so 50 of
		// 100 gives 14. A zero maximum draws nothing instead of dividing by zero.
		int barLen = (int)(carStats[currentSlot][8] > 0 ? carStats[currentSlot][4]
			* 28 / (int)carStats[currentSlot][8] : 0);
		int pad = 0;
		int barTop = barBottom + (28 - barLen);
		graphics.setColor(-25600);
		graphics.fillRect(barX, barTop, 3, barLen);
		graphics.drawImage(iconImages[1], screenWidth - iconImages[1].getWidth(), screenHeight - iconImages[1].getHeight() - 3, 20);
		drawNumber(graphics, Math.abs(offsetX), screenWidth - 8, screenHeight - 5, (byte)4, 1);
		if (offsetX == 0) {
			drawGlyphs(graphics, new byte[]{0, 56}, screenWidth - 32, screenHeight - 3, 0);
		} else if (offsetX < 0) {
			drawGlyphs(graphics, new byte[]{0, 60}, screenWidth - 32, screenHeight - 3, 0);
		} else {
			int power;
			// Positive offsetX maps to levels 1 to 5 at thresholds 20, 60, 100 and 150.
			if (offsetX < 20) {
				power = 1;
			} else if (offsetX < 60) {
				power = 2;
			} else if (offsetX < 100) {
				power = 3;
			} else if (offsetX < 150) {
				power = 4;
			} else {
				power = 5;
			}

			drawNumber(graphics, power, screenWidth - 32 + 4, screenHeight - 3, (byte)4, 0);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (!full && hintShown >= 3 && (hintShown & 1) == 1 && hudImages != null) {
			long time = System.currentTimeMillis();
			// Blinks, shown for 500 ms and hidden for the next 500 ms.
			if ((time / 500L & 1L) == 0L) {
				graphics.setClip(3, screenHeight - 3 - 11, 15, 11);
				graphics.drawImage(hudImages[1], -144, screenHeight - 3 - 11, 20);
			}
		}
	}

	private static byte[] toDigitBytes(int value) {
		int len = 0;
		int extra = 0;
		byte[] bytes;
		(bytes = new byte[2])[1] = (byte)1;

		while (value > 0) {
			// Grows by one byte once index 1 is taken, copying the existing digits one place
			// right.
			if (len + 1 >= bytes.length) {
				byte[] grown = new byte[bytes.length + 1];
				System.arraycopy(bytes, 1, grown, 2, bytes.length - 1);
				bytes = grown;
			}

			// Each new digit goes into index 1 after the older digits shift right, so the result
			// reads most significant digit first. Codes are digit plus one because drawGlyphs
			// skips code 0, so 123 gives codes 2,3,4. Zero or a negative value gives the single
			// code 1. Index 0 is not a digit; drawNumber stores the width there.
			bytes[1] = (byte)(value % 10 + 1);
			value /= 10;
			len++;
		}

		decodeArray((Object)bytes, 1);
		return bytes;
	}

	private void drawNumber(Graphics graphics, int value, int x, int y, byte align, int spacing) {
		int startX = 0;
		int total = 0;
		Object small = null;
		byte[][] metrics = new byte[][]{{0, 5, 2, 5, 5, 6, 5, 5, 5, 5, 5}, {1, 41, 44, 0, 5, 10, 16, 21, 26, 31, 36}};
		byte[] digits = toDigitBytes(value);
		if (spacing != 0) {
			for (int k = digits.length - 1; k > 0; k--) {
				// The width is each glyph's width plus a one-pixel gap, minus the trailing gap.
				// For 12 (codes 2 and 3) it is (2+1)+(5+1)-1 = 8.
				total += metrics[0][digits[k]] + metrics[1][0];
			}

			digits[0] = (byte)(total - metrics[1][0]);
		}

		switch(align) {
		case 1:
			startX = x;
			break;
		case 2:
			startX = x - (digits[0] >> 1);
			break;
		case 4:
			startX = x - digits[0];
		}

		if (spacing == 0) {
			drawGlyphs(graphics, digits, startX, y, 0);
		} else {
			for (int k = 1; k < digits.length; k++) {
				graphics.setClip(startX, y - 9, metrics[0][digits[k]], 9);
				graphics.drawImage(iconImages[2], startX - metrics[1][digits[k]], y - 9, 20);
				startX += metrics[0][digits[k]] + spacing;
			}
		}
	}

	private static void drawGlyphs(Graphics graphics, byte[] text, int x, int y, int fontIndex) {
		int spare1 = 0;
		int spare2 = 0;
		int spare3 = 0;
		int spare4 = 0;
		int spare5 = 0;

		for (int k = 1; k < text.length; k++) {
			// text[0] is never drawn, and code 0 advances the pen without drawing. Row 2 of
			// glyphMetrics is read unsigned so sheet x positions above 127 work.
			int code = text[k] & 255;
			int advance = glyphMetrics[0][code];
			int kern = 0;
			if (code > 0) {
				// a code listed in configData is drawn stacked above the following glyph
				for (int j = 0; j < configData.length; j++) {
					if (configData[j] == code) {
						int first = code;
						// The stacked code consumes the next byte, so such a code must not be the
						// last one in text. Both glyphs are centred on the wider of the two
						// widths.
						code = text[++k] & 255;
						advance = Math.max(glyphMetrics[0][code], advance);
						int drawX = x + (advance - glyphMetrics[0][first] + 1 >> 1);
						int drawY = y - glyphMetrics[1][first] + glyphMetrics[4][first]
							- glyphMetrics[1][code] + glyphMetrics[4][code];
						graphics.setClip(drawX, drawY, glyphMetrics[0][first], glyphMetrics[1][first]);
						graphics.drawImage(fontImages[fontIndex], drawX
							- (glyphMetrics[2][first] & 255), drawY - glyphMetrics[3][first], 20);
						kern = advance - glyphMetrics[0][code] + 1 >> 1;
						break;
					}
				}

				graphics.setClip(x + kern, y - glyphMetrics[1][code] + glyphMetrics[4][code], glyphMetrics[0][code], glyphMetrics[1][code]);
				graphics.drawImage(fontImages[fontIndex], x - (glyphMetrics[2][code] & 255)
					+ kern, y - glyphMetrics[3][code] - glyphMetrics[1][code] + glyphMetrics[4][code], 20);
			}

			x += advance + glyphMetrics[2][0];
		}
	}

	private void drawTable(Graphics graphics, byte[][] rows, int x, int y, int rowH, byte align, boolean parity, int mask) {
		int startX = 0;

		for (int r = 0; r < rows.length; r++) {
			// Each row consumes one mask bit. With parity true a row is shown when its bit is
			// clear, otherwise when its bit is set.
			if ((mask & 1) == 0 == parity) {
				switch(align) {
				case 1:
					startX = x;
					break;
				case 2:
					startX = x - ((rows[r][0] & 255) >> 1);
					break;
				case 4:
					startX = x - (rows[r][0] & 255);
				}

				// When rowH is 0, rows sit at carRoadX and get a background. The cursor bar is
				// drawn on row cursor & 7 unless state bit 32 is set.
				if (rowH == 0) {
					graphics.setClip(74, carRoadX[r] - 8, 50, 10);
					if ((currentState & 32) != 32 && r == (cursor & 7)) {
						graphics.setColor(-25600);
						graphics.fillRect(121, carRoadX[r] - 8, 3, 9);
					}

					graphics.drawImage(hudImages[1], 74, carRoadX[r] - 8, 20);
				}

				drawGlyphs(graphics, rows[r], startX, rowH > 0 ? y : carRoadX[r], 0);
			}

			mask >>= 1;
			y += rowH;
		}
	}

	private void drawSelectionMarkers(Graphics graphics) {
		if (selectedIndex != -1) {
			drawGlyphs(graphics, codeTable[1][selectedIndex], 5, screenHeight - 5, 0);
		}

		if (hitIndex != -1) {
			drawGlyphs(graphics, codeTable[1][hitIndex], screenWidth - 5 - codeTable[1][hitIndex][0], screenHeight - 5, 0);
		}
	}

	public final void keyPressed(int keyCode) {
		if (!running) {
			return;
		}

		// Keys are not queued while state bit 32 is set.
		if ((currentState & 32) != 32) {
			pendingStack.push(new Integer(keyCode));
		}
	}

	public final void keyReleased(int keyCode) {
		if (!running) {
			return;
		}

		if ((currentState & 32) != 32) {
			backStack.push(new Integer(keyCode));
		}
	}

	public final void keyRepeated(int keyCode) {
		// Auto-repeat is queued like a fresh press.
		this.keyPressed(keyCode);
	}

	private static void setKeyState(int key, boolean down) {
		int bit = -1;
		// digit keys occupy bits from 9 upward
		int digitBit = 9 + key - 48;
		switch(key) {
		case -7:
			bit = 6;
			break;
		case -6:
			bit = 5;
			break;
		case -5:
		case 53:
			bit = 4;
			break;
		case -4:
		case 54:
			bit = 2;
			break;
		case -3:
		case 52:
			bit = 3;
			break;
		case -2:
		case 56:
			bit = 1;
			break;
		case -1:
		case 50:
			bit = 0;
			break;
		case 35:
			bit = 8;
			break;
		case 42:
			bit = 7;
		}

		if (bit != -1) {
			if (down) {
				keyState |= 1 << bit;
			} else {
				keyState &= ~(1 << bit);
			}
		}

		if (digitBit >= 9) {
			if (down) {
				keyState |= 1 << digitBit;
			} else {
				keyState &= ~(1 << digitBit);
			}
		}
	}
	
	private static RecordStore recordStore;
	private static String gameName;
	private static byte[] levelBytes;
	
	/**
	 * Returns false instead of throwing when the store cannot be opened.
	 */
	private static final boolean openRecordStore(boolean write) {
		boolean opened;
		try {
			recordStore = RecordStore.openRecordStore(gameName, write);
			opened = true;
		} catch (Exception ex) {
			opened = false;
		}

		return opened;
	}

	private static final void closeRecordStore() {
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException ex) {
			//not open record store
		} catch (Exception ex) {
		}
	}

	private static final void deleteRecordStore() {
		// Deletion fails on an open store, so each failure closes it and tries again.
		while(true) {
			try {
				RecordStore.deleteRecordStore(gameName);
				return;
			} catch (Exception ex) {
				closeRecordStore();
			}
		}
	}

	private static final boolean readRecord(DataInputStream stream, int slot) throws IOException {
		byte len;
		// A length byte of -1 marks an empty slot and returns true. The length is a signed byte,
		// so records longer than 127 bytes cannot round-trip.
		if ((len = stream.readByte()) != (byte)-1) {
			codeTable[5][slot] = new byte[len];

			for (int j = 0; j < len; j++) {
				codeTable[5][slot][j] = stream.readByte();
			}

			return false;
		} else {
			return true;
		}
	}

	private static final void writeRecord(DataOutputStream stream, int slot) throws IOException {
		stream.writeByte(codeTable[5][slot].length);

		for (int j = 0; j < codeTable[5][slot].length; j++) {
			stream.writeByte(codeTable[5][slot][j]);
		}
	}

	private final void startLevel(int level) {
		codeTable[5][carSpeed] = appendSegment(levelBytes, levelBytes.length, new byte[]{0, (byte)(level + 2)});
		decodeArray((Object)codeTable[5][level], 1);

		for (int i = 0; i < 20; i++) {
			bgTiles[i][0] = -1;
		}

		// Tiles 9 and 19 get -3, and the other 18 get -1.
		bgTiles[9][0] = -3;
		bgTiles[19][0] = -3;
		hintShown = 0;
		initBoneTables();
		selectBone((short)0, false, false);
		resetLayer(-2);

		for (int i = 0; i < 5; i++) {
			levelConfigs[i][9] = levelConfigs[i][7];
		}

		cellFlags = new byte[5][11][3];

		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 11; j++) {
				// Column 9 keeps 0 in both flag bytes, and every other cell starts at -1.
				if (j != 9) {
					cellFlags[i][j][1] = -1;
					cellFlags[i][j][2] = -1;
				}
			}
		}

		saveRecord(carSpeed, 4);
	}

	private final void saveState(DataOutputStream stream) throws IOException {
		writeRecord(stream, carSpeed);

		for (int i = 0; i < 20; i++) {
			stream.writeShort(bgTiles[i][0]);
		}

		stream.writeByte((byte)hintShown);

		for (int i = 0; i < 5; i++) {
			// Rows that are null, or whose boneParents entry points to themselves, are written as
			// a single -1 short instead of ten shorts.
			if (carStats[i] != null && boneParents[i] != (short)i) {
				for (int j = 0; j < 10; j++) {
					stream.writeShort(carStats[i][j]);
				}
			} else {
				stream.writeShort(-1);
			}
		}

		stream.writeInt(coins);

		for (int i = 0; i < 4; i++) {
			stream.writeShort(hudBytes[i]);
		}

		stream.writeByte((byte)currentSlot);
		if (animationTable[1] != null) {
			stream.writeInt(animationTable[1][8]);
			stream.writeInt(animationTable[1][9]);
		} else {
			stream.writeInt(0);
			stream.writeInt(0);
		}

		stream.writeInt(camX);
		stream.writeInt(baseX);

		for (int i = 0; i < 5; i++) {
			stream.writeShort(levelConfigs[i][9]);
		}

		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 11; j++) {
				stream.writeByte(cellFlags[i][j][0]);
				stream.writeByte(cellFlags[i][j][1]);
				stream.writeByte(cellFlags[i][j][2]);
			}
		}
	}

	/**
	 * Reads fields in exactly the order saveState writes them, so a change to one must be mirrored
	 * in the other. Returns false, reading nothing more, when the slot's record is empty.
	 */
	private final boolean loadState(DataInputStream stream, int slot) throws IOException {
		if (readRecord(stream, slot)) {
			return false;
		} else {
			for (int i = 0; i < 20; i++) {
				bgTiles[i][0] = stream.readShort();
			}

			hintShown = stream.readByte();
			initBoneTables();

			for (int i = 0; i < 5; i++) {
				short readShort;
				// A first short of -1 marks a skipped row, so a saved stats row must never start
				// with -1.
				if ((readShort = stream.readShort()) != (short)-1) {
					selectBone((short)((byte)i), false, false);
					carStats[i][0] = readShort;

					for (int j = 1; j < 10; j++) {
						carStats[i][j] = stream.readShort();
					}
				}
			}

			coins = stream.readInt();

			for (int i = 0; i < 4; i++) {
				hudBytes[i] = stream.readShort();
			}

			currentSlot = stream.readByte();
			resetLayer(-2);
			animationTable[1][8] = stream.readInt();
			animationTable[1][9] = stream.readInt();
			camX = stream.readInt();
			baseX = stream.readInt();

			for (int i = 0; i < 5; i++) {
				levelConfigs[i][9] = stream.readShort();
			}

			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 11; j++) {
					cellFlags[i][j][0] = stream.readByte();
					cellFlags[i][j][1] = stream.readByte();
					cellFlags[i][j][2] = stream.readByte();
				}
			}

			return true;
		}
	}

	private static Object parseNumbers(String text, int mode, char separator) {
		float[] floats = null;
		int[] ints = null;
		int length = text.length();
		int count = 1;
		int spare = 0;
		int pos = 0;
		Object placeholder = null;
		char[] chars = new char[length];
		text.getChars(0, length, chars, 0);

		// count is the number of separators plus one, so a trailing separator adds a trailing 0.
		for (int k = 0; k < length; k++) {
			if (chars[k] == separator) {
				count++;
			}
		}

		if (mode == 0) {
			floats = new float[count];
		} else {
			ints = new int[count];
		}

		for (int k = 0; k < count; k++) {
			int start = pos;
			if ((pos = text.indexOf(separator, start)) == -1) {
				pos = length;
			}

			// An unparseable or empty token leaves 0 in its slot, so "1,,3" gives {1,0,3}. In mode
			// 0, tokens containing a dot are parsed as float.
			try {
				String token = new String(chars, start, pos - start);
				if (mode == 0) {
					if (token.indexOf('.') != -1) {
						floats[k] = Float.parseFloat(token);
					} else {
						floats[k] = Integer.parseInt(token);
					}
				} else {
					ints[k] = Integer.parseInt(token);
				}
			} catch (Exception ex) {
				//cannot parse to number
			}

			pos++;
		}

		if (mode == 0) {
			return floats;
		} else {
			return ints;
		}
	}
}
