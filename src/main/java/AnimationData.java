/*
 * Holds one sprite sheet's animation data and draws its frames. load fills the tables from a
 * stream: rectangles on the sheet, per-frame lists of 4-byte part commands, and indexed groups of
 * frame numbers. paintFrame and paintFrameAligned walk a frame's commands and combine each part's
 * own flip bits with the caller's flips. They then hand the rectangle to drawRegionTransformed,
 * which clips and draws the sheet using getFlipCode's codes. load never sets sheetImage,
 * sheetWidth or sheetHeight, so they must be assigned before anything is drawn.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationData {

    static final int INDEX_ENTRY_SIZE = 2;
    static final int RECT_SIZE = 4;
    static final int COMMAND_SIZE = 4;
    static final int BOUNDS_SIZE = 4;
    static final int ORIGIN_SIZE = 4;
    static final int EXTRA_SIZE = 4;
    public static final int FLIP_Y_FLAG = 2;
    public static final int FLIP_X_FLAG = 1;
    public static final int FLIP_XY_FLAG = 3;
    public Image sheetImage;
    public int sheetWidth;
    public int sheetHeight;
    byte[][] indexTable;
    /**
     * One array per frame, 4 bytes per part: atlas rectangle number, flip bits, signed x offset,
     * signed y offset.
     */
    public byte[][] frameCommands;
    int sheetId;
    /**
     * Four values per rectangle, each 0 to 255, passed to drawRegionTransformed as source left,
     * top, width and height.
     */
    short[] atlasRects;
    byte[] frameBounds;
    byte[] frameOrigins;
    /**
     * Number of 2-byte pairs in each indexTable group; getIndexValue uses it as the bound for i.
     */
    byte[] indexCounts;
    byte[] headerFlags;
    short[] extraValues;

    public void paintFrame(Graphics g, int x, int y, boolean flipH, boolean flipV, int frameIndex) {
        byte[] frameData = this.frameCommands[frameIndex];
        int partCount = frameData.length / COMMAND_SIZE;
        int offset = 0;
        for(int i = 0; i < partCount; i++) {
            // Shifting by 2 gives the rectangle's first slot in atlasRects, e.g. rectangle 3
            // starts at 12.
            int rectIndex = (frameData[offset++] & 255) << 2;
            int partFlags = frameData[offset++] & 255;
            short left = this.atlasRects[rectIndex++];
            short top = this.atlasRects[rectIndex++];
            short width = this.atlasRects[rectIndex++];
            short height = this.atlasRects[rectIndex++];
            int partFlipX = (partFlags & FLIP_X_FLAG) != 0 ? FLIP_X_FLAG : 0;
            int partFlipY = (partFlags & FLIP_Y_FLAG) != 0 ? FLIP_Y_FLAG : 0;
            // != binds tighter than ^, so this is a boolean XOR: a part already flipped inside the
            // frame is drawn unflipped when the whole frame is flipped the same way.
            boolean flipX = flipH ^ partFlipX != 0;
            boolean flipY = flipV ^ partFlipY != 0;
            // A caller flip mirrors the offset around x, and a flipped part also has its width
            // subtracted so it extends left from that point; x 100, offset 10, width 20 with flipH
            // and no part flip gives 100 - 10 - 20 = 70.
            int drawX = (flipH ? x - frameData[offset++] : x + frameData[offset++]) - (flipX ? width : 0);
            int drawY = (flipV ? y - frameData[offset++] : y + frameData[offset++]) - (flipY ? height : 0);
            int flipCode = getFlipCode(flipX, flipY);
            // Parts failing this test against the screen are not drawn.
            if(drawY <= GameConstants.SCREEN_HEIGHT && drawY + height >= 0 && drawX <= GameConstants.SCREEN_WIDTH && drawX + width >= 0) {
                this.drawRegionTransformed(g, this.sheetId, 0, left, top, width, height, flipCode, drawX, drawY);
            }
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole sheet shifted so only the region
     * shows, then restores the caller's clip. Flipped cases measure the region in the mirrored
     * sheet: sheetWidth 100, left 10, width 20 puts it at 70, so the sheet is drawn at x - 70
     * through GameCanvas.directGraphics.
     */
    void drawRegionTransformed(Graphics g, int imageId, int unused, int left, int top, int width, int height, int transform, int x, int y) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.setClip(x, y, width, height);
        DirectGraphics dg = GameCanvas.directGraphics;
        // transform is a flip code from getFlipCode: 1 = vertical, 2 = horizontal, 3 = both
        switch(transform) {
            case 0:
                g.drawImage(this.sheetImage, x - left, y - top, 0);
                break;
            case 1:
                dg.drawImage(this.sheetImage, x - left, y - (this.sheetHeight - top - height), 0, DirectGraphics.FLIP_VERTICAL);
                break;
            case 2:
                dg.drawImage(this.sheetImage, x - (this.sheetWidth - left - width), y - top, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 3:
                dg.drawImage(this.sheetImage, x - (this.sheetWidth - left - width), y - (this.sheetHeight - top - height), 0, DirectGraphics.ROTATE_180);
                break;
            default:
                break;
        }

        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Like paintFrame, but each part is reflected horizontally and drawn with its horizontal flip
     * inverted to match; the visibility test still uses the unreflected fx, not newX.
     */
    public void paintFrameAligned(Graphics g, int x, int y, boolean flipH, boolean flipV, int frameIndex, int boundsLeft, int boundsWidth, int boundsHalfWidth) {
        byte[] data = this.frameCommands[frameIndex];
        int partCount = data.length / COMMAND_SIZE;
        int offset = 0;

        for(int i = 0; i < partCount; ++i) {
            int rectIndex = (data[offset++] & 255) << 2;
            int flags = data[offset++] & 255;
            short left = this.atlasRects[rectIndex++];
            short top = this.atlasRects[rectIndex++];
            short w = this.atlasRects[rectIndex++];
            short h = this.atlasRects[rectIndex++];
            boolean flipX = flipH ^ (flags & FLIP_X_FLAG) != 0;
            boolean flipY = flipV ^ (flags & FLIP_Y_FLAG) != 0;
            int fx = flipH ? x - data[offset++] : x + data[offset++];
            fx -= flipX ? w : 0;
            int fy = flipV ? y - data[offset++] : y + data[offset++];
            fy -= flipY ? h : 0;
            // Subtracting the right edge fx + w makes parts further right in the frame land
            // further left.
            int newX = boundsWidth - (fx + w) + boundsLeft + x - boundsHalfWidth + x - 17;
            int trans = getFlipCode(!flipX, flipY);
            if(fy <= GameConstants.SCREEN_HEIGHT && fy + h >= 0 && fx <= GameConstants.SCREEN_WIDTH && fx + w >= 0) {
                drawRegionTransformed(g, sheetId, 0, left, top, w, h, trans, newX, fy);
            }
        }
    }

    /**
     * Returns the first byte of pair i in the group as 0 to 255, or -1 when group or i is out of
     * range; the second byte of each pair is not read.
     */
    public int getIndexValue(int group, int i) {
        if (group >= 0 && group < this.indexCounts.length && (i >= 0 && i < this.indexCounts[group])) {
            return this.indexTable[group][i << 1] & 255;
        } else {
            return -1;
        }
    }

    /**
     * Returns the smallest x offset and the largest offset plus width, using absolute offsets:
     * offsets -5 and 3 with widths 10 and 4 give {3, 15}; a frame with no parts gives {0, 0}.
     */
    public int[] getFrameBounds(int frameIndex) {
        int[] bounds = new int[2];
        byte[] frameData = this.frameCommands[frameIndex];
        int frameDataLength = frameData.length;
        int leftMost = 0;
        int rightMost = 0;

        for(int i = 0; i < frameDataLength; i += COMMAND_SIZE) {
            short width = this.atlasRects[((frameData[i] & 255) << 2) + 2];
            int tranX = Math.abs(frameData[i + 2]);
            if (i == 0) {
                leftMost = tranX;
                rightMost = tranX + width;
            } else {
                if (leftMost > tranX) {
                    leftMost = tranX;
                }

                if (rightMost < tranX + width) {
                    rightMost = tranX + width;
                }
            }
        }

        bounds[0] = leftMost;
        bounds[1] = rightMost;
        return bounds;
    }

    /**
     * Fields are read big-endian in a fixed order, so reading one out of order shifts every later
     * value; the leading short is ignored.
     */
    public void load(DataInputStream dis) throws Exception {
        dis.readUnsignedShort();
        this.sheetId = dis.readUnsignedShort();
        int count = dis.readUnsignedShort();
        this.atlasRects = new short[count * RECT_SIZE];

        for(int i = 0; i < count; ++i) {
            this.atlasRects[RECT_SIZE * i] = (short)(dis.readByte() & 255);
            this.atlasRects[RECT_SIZE * i + 1] = (short)(dis.readByte() & 255);
            this.atlasRects[RECT_SIZE * i + 2] = (short)(dis.readByte() & 255);
            this.atlasRects[RECT_SIZE * i + 3] = (short)(dis.readByte() & 255);
        }

        int frameCount = dis.readUnsignedShort();
        this.frameBounds = new byte[frameCount * BOUNDS_SIZE];
        this.frameOrigins = new byte[frameCount * ORIGIN_SIZE];
        this.frameCommands = new byte[frameCount][];

        for(int j = 0; j < frameCount; ++j) {
            // Per frame: one ignored byte, the part count, count * 4 command bytes, then 4 bound
            // and 4 origin bytes; frameBounds and frameOrigins are reassigned each pass, so
            // afterwards they hold the last frame's bytes.
            dis.readUnsignedByte();
            int partCount = dis.readUnsignedByte();
            this.frameCommands[j] = TileMap.readBytes(dis, partCount * COMMAND_SIZE);
            this.frameBounds = TileMap.readBytes(dis, BOUNDS_SIZE);
            this.frameOrigins = TileMap.readBytes(dis, ORIGIN_SIZE);
        }

        // 读取帧集合信息
        int indexCount = dis.readUnsignedShort();
        this.indexCounts = new byte[indexCount];
        this.indexTable = new byte[indexCount][];
        this.headerFlags = new byte[indexCount];
        this.extraValues = new short[indexCount * EXTRA_SIZE];

        for(int l = 0; l < indexCount; ++l) {
            int totalEntries = dis.readUnsignedByte();
            int cnt = dis.readUnsignedByte();
            this.indexCounts[l] = (byte) cnt;
            this.indexTable[l] = TileMap.readBytes(dis, cnt * INDEX_ENTRY_SIZE);
            this.headerFlags[l] = (byte) dis.readUnsignedByte();
            // Bytes left after the count, the pairs and the flag are read as shorts: total 10 with
            // cnt 2 gives (10 - 1 - 4 - 1) / 2 = 2.
            int extraCount = (totalEntries - 1 - (cnt << 1) - 1) / 2;

            for(int m = 0; m < extraCount; ++m) {
                this.extraValues[l * EXTRA_SIZE + m] = dis.readShort();
            }
        }

    }

    /**
     * Horizontal flip contributes 2 and vertical 1, so both together yield 3.
     */
    static int getFlipCode(boolean flipH, boolean flipV) {
        if(!flipH && !flipV) {
            return 0;
        } else if(flipH && !flipV) {
            return 2;
        } else {
            return !flipH && flipV ? 1 : 3;
        }
    }
}
