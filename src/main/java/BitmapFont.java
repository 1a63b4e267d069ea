import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text from a glyph image: a strip of glyphs side by side, described by a metrics
 * resource (big-endian): short line height, short glyph count, then per glyph, in ascending
 * character order, a char, its short x in the strip and its short width. The long given to the
 * constructor holds the image id in its high int and the metrics id in its low int. An image id
 * of -1 uses the device's small system font instead, in white.
 */
public final class BitmapFont {
    private GameEngine image;
    private Font systemFont;
    private int height;
    private int[] codes;
    private int[] glyphX;
    private int[] glyphWidth;

    public BitmapFont(long ids) {
        // For example, (5L << 32) | 7 draws image 5 with metrics 7.
        int imageId = (int) (ids >>> 32);
        if (imageId == -1) {
            systemFont = Font.getFont(0, 0, 8);
            height = systemFont.getHeight();
            return;
        }
        image = new GameEngine(GameEngine.loadResourceData(imageId));
        try {
            DataInputStream in = GameEngine.openResourceStream((int) ids);
            height = in.readShort();
            int count = in.readShort();
            codes = new int[count];
            glyphX = new int[count];
            glyphWidth = new int[count];
            for (int i = 0; i < count; i++) {
                codes[i] = in.readChar();
                glyphX[i] = in.readShort();
                glyphWidth[i] = in.readShort();
            }
            in.close();
        } catch (IOException e) {
            // With no glyphs every width is 0 and nothing is drawn, so glyphX and glyphWidth are
            // never read.
            codes = new int[0];
        }
    }

    public int getHeight() {
        return height;
    }

    // glyph index of the character, the '?' glyph for one the font lacks, or -1
    private int glyph(char c) {
        // The metrics list characters in ascending order, as this search needs.
        int index = GameEngine.binarySearch(codes, c, 0, -1);
        // Characters below space get no '?' substitute, so a line break has width 0.
        return index != -1 || c < ' ' ? index : GameEngine.binarySearch(codes, '?', 0, -1);
    }

    private int charWidth(char c) {
        if (systemFont != null) {
            // Characters below space get width 0 here too, so both fonts wrap alike.
            return c < ' ' ? 0 : systemFont.charWidth(c);
        }
        int index = glyph(c);
        return index == -1 ? 0 : glyphWidth[index];
    }

    public int stringWidth(String text) {
        return substringWidth(text, 0, text.length());
    }

    public int substringWidth(String text, int offset, int length) {
        return charsWidth(text.toCharArray(), offset, length);
    }

    private int charsWidth(char[] chars, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            width += charWidth(chars[i]);
        }
        return width;
    }

    public void drawString(Graphics g, String text, int x, int y) {
        drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        drawChars(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
    }

    // centred on x
    public void drawChars(Graphics g, char[] chars, int x, int y) {
        drawChars(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(),
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws length characters from offset, anchored at x, y as Graphics anchors are (0 is the top
     * left), and only inside the given clip.
     */
    public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int clipX, int clipY,
            int clipWidth, int clipHeight, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centring moves left by half the width, rounding down: 41 pixels move it 20.
            x -= charsWidth(chars, offset, length) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= charsWidth(chars, offset, length);
        }
        // BASELINE is treated like BOTTOM, so the text sits fully above y.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        // popClip restores the caller's clip at the end.
        GameEngine.pushClip(g);
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
        // This is the intersection of the caller's clip and the given one, and it is restored
        // before each glyph narrows it.
        int areaX = g.getClipX();
        int areaY = g.getClipY();
        int areaWidth = g.getClipWidth();
        int areaHeight = g.getClipHeight();
        if (systemFont != null) {
            g.setFont(systemFont);
            g.setColor(0xFFFFFF);
        }
        for (int i = offset; i < offset + length; i++) {
            char c = chars[i];
            int width = charWidth(c);
            if (width > 0 && systemFont != null) {
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (width > 0) {
                g.setClip(areaX, areaY, areaWidth, areaHeight);
                g.clipRect(x, y, width, height);
                // The whole strip is drawn shifted so that the glyph lands at x: a glyph at 30 in
                // the strip, drawn at 100, places the strip at 70.
                image.draw(g, x - glyphX[glyph(c)], y);
            }
            x += width;
        }
        GameEngine.popClip(g);
    }

    /**
     * Breaks text into lines no wider than width, after a space where it can, and after each
     * line break, which stays at the end of its line. Returns the characters, then each line's
     * start and each line's length, as chars.
     */
    public char[][] wrap(String text, int width) {
        char[] chars = text.toCharArray();
        StringBuffer starts = new StringBuffer();
        StringBuffer lengths = new StringBuffer();
        int start = 0;
        do {
            int end = start;
            int lineWidth = 0;
            int lastBreak = -1;
            while (end < chars.length && chars[end] != '\n') {
                int charWidth = charWidth(chars[end]);
                // A line always takes at least one character, even one wider than width, so the
                // loop always moves on.
                if (lineWidth + charWidth > width && end > start) {
                    break;
                }
                lineWidth += charWidth;
                end++;
                if (chars[end - 1] == ' ') {
                    lastBreak = end;
                }
            }
            // A line break ends its line and stays in it.
            if (end < chars.length && chars[end] == '\n') {
                end++;
            } else if (end < chars.length && lastBreak != -1) {
                end = lastBreak;
            }
            // Starts and lengths are stored as chars, so only text of up to 65535 characters comes
            // back intact.
            starts.append((char) start);
            lengths.append((char) (end - start));
            start = end;
        } while (start < chars.length);
        char[] lineStarts = new char[starts.length()];
        char[] lineLengths = new char[lengths.length()];
        starts.getChars(0, lineStarts.length, lineStarts, 0);
        lengths.getChars(0, lineLengths.length, lineLengths, 0);
        return new char[][]{chars, lineStarts, lineLengths};
    }
}
