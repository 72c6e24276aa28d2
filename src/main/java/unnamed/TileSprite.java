package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class TileSprite {
    public Image tileImage;

    public byte[] frameOffsets;

    public byte frameCount;

    public boolean isWide;

    static {
        MultiME.classLoaded("cd");
    }

    public TileSprite(byte[] data, int offset, int length) {
        // Header: low 4 bits are frame count minus 1 (1-16), and bit 4 is the wide flag. Byte
        // offset+1 is skipped. Next come 20 offset bytes per frame, then the image. For example,
        // header 0x13 gives 4 wide frames, an 80-byte table, and an image starting at offset+82.
        frameCount = (byte)((data[offset] & 15) + 1);
        isWide = (data[offset] & 16) >= 16;

        frameOffsets = new byte[20 * frameCount];

        System.arraycopy(data, offset + 2, frameOffsets, 0, 20 * frameCount);

        int off = offset + 2 + 20 * frameCount;
        tileImage = Image.createImage(data, off, length - (20 * frameCount + 2));
    }

    /**
     * Draw a 16x16 tile from 4x 8x8 blocks based on the 8-bit edge flags.
     * @param g     graphics
     * @param x     screen x
     * @param y     screen y
     * @param mask  8-bit edge flags (bits: 0=top, 1=left, 2=right, 3=bottom,
     *              4-7 = corners top-left, top-right, bottom-left, bottom-right)
     * @param frame animation frame index
     */
    public final void drawTile(Graphics g, int x, int y, byte mask, int frame) {
        if (isWide == false) {
            // Non-wide sprites halve the frame, so each image frame lasts two frame counts.
            frame /= 2;
        }
        // Map each quadrant to one of 20 frame offsets
        // Bits 0-3 (edges): top(1), left(2), right(4), bottom(8)
        // Bits 4-7 (corners): top-left(16), top-right(32), bottom-left(64), bottom-right(128)
        byte[] quadFrame = new byte[4];
        boolean top, left, right, bottom, topLeft, topRight, bottomLeft, bottomRight;
        top = (mask & 1) > 0;
        left = (mask & 2) > 0;
        right = (mask & 4) > 0;
        bottom = (mask & 8) > 0;
        topLeft = (mask & 16) > 0;
        topRight = (mask & 32) > 0;
        bottomLeft = (mask & 64) > 0;
        bottomRight = (mask & 128) > 0;

        // Top-left quadrant
        if (left && top) quadFrame[0] = 12;
        else if (left && !top) quadFrame[0] = 4;
        else if (!left && top) quadFrame[0] = 8;
        else if (!left && !top && topLeft) quadFrame[0] = 16;
        else quadFrame[0] = 0;

        // Top-right quadrant
        if (right && top) quadFrame[1] = 13;
        else if (right && !top) quadFrame[1] = 5;
        else if (!right && top) quadFrame[1] = 9;
        else if (!right && !top && topRight) quadFrame[1] = 17;
        else quadFrame[1] = 1;

        // Bottom-left quadrant
        if (left && bottom) quadFrame[2] = 14;
        else if (left && !bottom) quadFrame[2] = 6;
        else if (!left && bottom) quadFrame[2] = 10;
        else if (!left && !bottom && bottomLeft) quadFrame[2] = 18;
        else quadFrame[2] = 2;

        // Bottom-right quadrant
        if (right && bottom) quadFrame[3] = 15;
        else if (right && !bottom) quadFrame[3] = 7;
        else if (!right && bottom) quadFrame[3] = 11;
        else if (!right && !bottom && bottomRight) quadFrame[3] = 19;
        else quadFrame[3] = 3;

        int f = frameCount > 0 ? frame % frameCount : 0;

        // Each clip shows one 8x8 cell, and shifting x by 8*offset selects the image column.
        // The clip stays set to the last quadrant afterwards.
        g.setClip(x, y, 8, 8);
        g.drawImage(tileImage, x - 8 * frameOffsets[f * 20 + quadFrame[0]], y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + 8, y, 8, 8);
        g.drawImage(tileImage, x + 8 - 8 * frameOffsets[f * 20 + quadFrame[1]], y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 8, 8, 8);
        g.drawImage(tileImage, x - 8 * frameOffsets[f * 20 + quadFrame[2]], y + 8, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + 8, y + 8, 8, 8);
        g.drawImage(tileImage, x + 8 - 8 * frameOffsets[f * 20 + quadFrame[3]], y + 8, Graphics.TOP | Graphics.LEFT);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cd");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
