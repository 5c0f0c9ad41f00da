/*
 * Static drawing helpers for a full-screen canvas: sprite-region blits with MIDP transforms, digit
 * strips, outlined and wavy text, and width-based line wrapping. drawImageRegion sets a clip for
 * each draw and resets it to screenWidth by screenHeight afterwards. drawDigits leaves its last
 * clip in place. drawWavyString reads textPhase to animate the wave, and random is seeded once
 * from the clock.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer extends Canvas {

    public static final byte ANCHOR_TOP_LEFT = 20;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int[] PALETTE = new int[] {
            0x000000,
            0xFF0000,
            0x00FF00,
            0x0000FF,
            0xFFFF00,
            0xFF00FF,
            0x00FFFF,
            0xFFFFFF,
            0x888888,
            0x123456
    };
    public static final int DRAW_OP_NONE    = 0;
    public static final int DRAW_OP_UP      = 1;
    public static final int DRAW_OP_LEFT    = 2;
    public static final int DRAW_OP_ROT_CW  = 3;
    public static final int DRAW_OP_ROT_CCW = 6;
    public static final int DRAW_OP_ROT_180 = 5;
    public static final int FLIP_X_TRANSFORM  = 8192;
    public static final int FLIP_Y_TRANSFORM = 16384;
    public static final int ROTATE_90  = 90;
    public static final int ROTATE_270  = 270;
    public static final int ROTATE_180  = 180;
    public static final byte KEY_UP                = 1;
    public static final byte GAME_ACTION_DOWN  = 3;
    public static final byte KEY_CLEAR = 11;
    public static final byte GAME_ACTION_UP = 4;
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte GAME_ACTION_SELECT = 5;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;
    public static final byte GAME_ACTION_LEFT  = 2;
    public static final byte GAME_ACTION_FIRE  = 3;
    public static final byte GAME_ACTION_RIGHT  = 6;
    public static final byte GAME_ACTION_MENU  = 7;

    public static int textPhase = 0;
    public static Random random;

    static {
        random = new Random(System.currentTimeMillis());
    }

    public TextRenderer() {
        this.setFullScreenMode(true);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int trans) {
        drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), trans, x, y);
    }

    /**
     * digitImg is a strip of equal-width cells starting with 0; each character's cell is shown by
     * shifting the strip left by digit * digitWidth under a one-cell clip. A one-character
     * string's hashCode equals its char code, so '7' gives 7. Characters sit digitWidth + spacing
     * apart: width 8 and spacing 1 put the third at x + 18.
     */
    public static void drawDigits(Graphics g, Image digitImg, String text, int x, int y, int digitWidth, int spacing) {
        for(int i = 0; i < text.length(); ++i) {
            int digit = text.substring(i, i + 1).hashCode() - '0';
            int dx = i * (digitWidth + spacing) + x;
            g.setClip(dx, y, digitWidth, digitImg.getHeight());
            g.drawImage(digitImg, dx - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    // 关于动画、图片的绘制
    public static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int width, int height, int trans, int x, int y) {
        // Sprite transforms 4 to 7 rotate by 90 degrees, so the drawn area is height wide and
        // width tall and the clip must swap them.
        if (trans < 4) {
            g.setClip(x, y, width, height);
            g.clipRect(x, y, width, height);
        } else {
            g.setClip(x, y, height, width);
            g.clipRect(x, y, height, width);
        }
        // Anchor 20 is TOP | LEFT, so (x, y) is the corner of the transformed region.
        g.drawRegion(img, srcX, srcY, width, height, trans, x, y, ANCHOR_TOP_LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * With offset 0 the string is drawn in one call; otherwise each character is drawn alone at
     * the smallFont width of the characters before it, then moved up or down by the wave table.
     */
    public static void drawWavyString(Graphics g, String s, int x, int y, int fontColor, int outlineColor, int offset) {
        if (offset != 0) {
            int[] waveOffsets = new int[]{-offset, 0, offset, 0};
            for(int i = 0; i < s.length(); ++i) {
                int width = smallFont.substringWidth(s, 0, i);
                // Parsed as ((textPhase & 3) + i) & 3, so neighbouring characters step through the
                // table: with textPhase 1 and offset 2 the first four move by 0, 2, 0, -2.
                int k = (textPhase & 3) + i & 3;
                drawOutlinedString(g, s.substring(i, i + 1), x + width, y + waveOffsets[k], fontColor, outlineColor);
            }
            return;
        }

        drawOutlinedString(g, s, x, y, fontColor, outlineColor);
    }

    /**
     * A negative outlineColor skips the outline; otherwise the text is drawn at its eight
     * neighbouring pixels in that colour, then once on top in fontColor.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int fontColor, int outlineColor) {
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawString(s, x - 1, y - 1, 0);
            g.drawString(s, x , y - 1, 0);
            g.drawString(s, x + 1, y - 1, 0);
            g.drawString(s, x - 1, y, 0);
            g.drawString(s, x + 1, y, 0);
            g.drawString(s, x - 1, y + 1, 0);
            g.drawString(s, x , y + 1, 0);
            g.drawString(s, x + 1, y + 1, 0);
        }
        g.setColor(fontColor);
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Frames are numbered row by row: a 64-wide image with frameWidth 16 has 4 columns, so frame 6
     * is column 2, row 1.
     */
    public static void drawImageFrame(Graphics g, Image img, int x, int y, int frame, int frameWidth, int frameHeight, int trans) {
        int columns = img.getWidth() / frameWidth;
        int col = frame % columns;
        int row = frame / columns;
        drawImageRegion(g, img, col * frameWidth, row * frameHeight, frameWidth, frameHeight, trans, x, y);
    }

    // 按给定宽度把文本拆成多行
    public static String[] wrapText(String txt, int maxWidth, Font font) {
        int charCount = txt.length();
        int lineWidth = 0;
        int lineEnd = 0;
        int lineStart = 0;
        int lastSpace = 0;
        boolean lineBreak;
        Vector vector = new Vector();
        for(int i = 0; i < charCount; ++i) {
            lineBreak = false;
            char currentChar = txt.charAt(i);
            if(i == charCount - 1) {
                lineEnd = i + 1;
                lineBreak = true;
            } else {
                if (currentChar == ' ') {
                    lastSpace = i;// 记录最近一个空格的位置
                }

                lineWidth = font.substringWidth(txt, lineStart, i - lineStart + 1);
                if(lineWidth >= maxWidth) {
                    if(currentChar != ' ') {
                        // lastSpace not past lineStart means no space has appeared since the
                        // line began.
                        if(lastSpace <= lineStart) {
                            lineEnd = i;
                        } else {
                            lineEnd = lastSpace + 1;
                        }
                    } else {
                        lineEnd = i + 1;
                    }

                    lineBreak = true;
                }
            }

            if (lineBreak) {
                vector.addElement(txt.substring(lineStart, lineEnd));
                lineStart = lineEnd;
            }
        }

        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    public void paint(Graphics g) {
    }
}
