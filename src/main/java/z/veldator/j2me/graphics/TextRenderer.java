/*
 * Renders text with a bitmap font parsed from a byte array. fromBytes reads the header and glyph
 * table into static arrays, sorts them by character and builds a GlyphCache over them. wrap splits
 * a char array into line spans that fit a pixel width, breaking at the last space where it can.
 * The drawing methods then place those spans inside a box by Graphics anchor bits. Each character
 * is found by binary search and drawn through the cache, with y as the glyph's bottom edge.
 */
package z.veldator.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{

    GlyphCache glyphCache;
    public int lineHeight;
    public int lineGap;
    public int charGap;
    public int spaceWidth;
    /**
     * Static tables shared by every renderer and by findGlyph; glyphChars[i] is the character
     * whose bitmap is glyphData[i]. Parsing another font replaces them for all instances.
     */
    public static byte glyphData[][];
    private static char glyphChars[];

    public static TextRenderer fromBytes(byte[] buf)
    {
        return parse(buf);
    }

    private static TextRenderer parse(byte[] buf)
    {
        System.out.println("get here");
        if(buf == null)
            System.out.println("data is null");
        TextRenderer textRenderer = new TextRenderer();
        try
        {
            DataInputStream inData = new DataInputStream(new ByteArrayInputStream(buf));
            // Header: version, lineHeight, lineGap, charGap and spaceWidth as bytes, then the
            // glyph count as an int, then every character, then every bitmap.
            byte version = inData.readByte();
            textRenderer.lineHeight = inData.readByte();
            // Each byte is still read to keep the stream aligned, but lineGap is then forced to 3
            // and charGap to 0.
            textRenderer.lineGap = inData.readByte();
            textRenderer.lineGap = 3;
            textRenderer.charGap = inData.readByte();
            textRenderer.charGap = 0;
            textRenderer.spaceWidth = inData.readByte();
            System.out.println("spaceSize" + textRenderer.spaceWidth);
            int glyphCount = inData.readInt();
            System.out.println(glyphCount + "");
            glyphChars = new char[glyphCount];
            // 24 bytes per glyph: two bytes for each of the 12 bitmap rows GlyphCache decodes.
            glyphData = new byte[glyphCount][24];
            for(int i = 0; i < glyphCount; i++)
            {
                glyphChars[i] = inData.readChar();
            }
            for(int i = 0; i < glyphCount; i++)
            {
                for(int k = 0; k < 24; k++)
                    glyphData[i][k] = inData.readByte();
            }

            // Sorting must come before the cache is built. findGlyph binary-searches glyphChars,
            // and the position it returns is used as the GlyphCache index, so the arrays and the
            // cache must share one order.
            sortGlyphs();
            textRenderer.glyphCache = new GlyphCache(glyphData);
        }
        catch(Exception e)
        {
            // On a read error the renderer is still returned as filled so far, possibly with no
            // glyph cache.
            e.printStackTrace();
        }
        return textRenderer;
    }

    private static void sortGlyphs()
    {
        quickSort(0, glyphChars.length - 1);
    }

    /**
     * Quicksort on glyphChars around the middle element. Each swap also moves the matching
     * glyphData row, so a character keeps its bitmap.
     */
    private static void quickSort(int low, int high)
    {
        int i = low;
        int j;
        j = high;
        char pivot = glyphChars[(low + high) / 2];
        do
        {
            while(glyphChars[i] < pivot && i < high)
                i++;
            while(pivot < glyphChars[j] && j > low)
                j--;
            if(i <= j)
            {
                char ch = glyphChars[i];
                byte imgBuf[] = glyphData[i];
                glyphChars[i] = glyphChars[j];
                glyphData[i] = glyphData[j];
                glyphChars[j] = ch;
                glyphData[j] = imgBuf;
                i++;
                j--;
            }
        } while(i <= j);
        // After partitioning, [i, high] and [low, j] are each sorted recursively.
        if(i < high)
            quickSort(i, high);
        if(low < j)
            quickSort(low, j);
    }

    public final short[][] drawText(Graphics gc, String text, int x, int y, int width, int height, int anchor)
    {
        return drawChars(gc, text.toCharArray(), x, y, width, height, anchor);
    }

    /**
     * Returns the line spans {first index, last index inclusive, pixel width}, so a caller can
     * redraw parts of them with drawLines without wrapping again.
     */
    public final short[][] drawChars(Graphics gc, char chars[], int x, int y, int width, int height, int anchor)
    {
        short seps[][] = wrap(chars, width);

        drawWrapped(gc, chars, x, y, width, height, anchor, seps);
        return seps;
    }

    public final int drawLine(Graphics gc, String text, int x, int y, int anchor)
    {
        return drawCharsLine(gc, text.toCharArray(), x, y, anchor);
    }

    private int drawCharsLine(Graphics gc, char chars[], int x, int y, int anchor)
    {
        // Glyphs are drawn with y as their bottom edge, so TOP moves down one lineHeight, BOTTOM
        // lifts by lineGap and VCENTER moves down half a line.
        if((anchor & 0x10) != 0)
            y += lineHeight;
        else
        if((anchor & 0x20) != 0)
            y -= lineGap;
        else
        if((anchor & 2) != 0)
            y += lineHeight / 2;

        int w = 0;
        if((anchor & 8) != 0)
        {
            w = measureWidth(chars);
            x -= w;
        } else
        if((anchor & 1) != 0)
        {
            w = measureWidth(chars);
            x -= w / 2;
        }

        // With left anchoring w is still 0 here, so it serves as the running offset and ends as
        // the drawn width, including a charGap after each character. Otherwise the measured width
        // is returned.
        if(w == 0)
        {
            for(int i = 0; i < chars.length; i++)
                w += drawChar(gc, chars[i], x + w, y) + charGap;

        } else
        {
            for(int i = 0; i < chars.length; i++)
                x += drawChar(gc, chars[i], x, y) + charGap;

        }
        return w;
    }

    /**
     * Draws a window of already wrapped lines, from lineStart up to lineStart+lineCount-1, clamped
     * to the span count. The first line's glyph bottoms sit one lineHeight below y.
     */
    public final void drawLines(Graphics gc, char chars[], short seps[][], int x, int y, int width, int anchor, int lineStart, 
            int lineCount)
    {
        int lineEnd = lineStart + lineCount;
        if(lineEnd > seps.length)
            lineEnd = seps.length;
        y += lineHeight;
        if((anchor & 8) != 0)
            x += width;
        else if((anchor & 1) != 0)
            x += width / 2;
        for (int i = lineStart; i < lineEnd; i++) {
            // Empty lines draw nothing but still take their vertical space.
            if (seps[i][2] != 0) {
                drawWord(gc, chars, x, y, anchor, seps[i]);
            }
            y += lineGap + lineHeight;
        }

    }

    public final short[][] drawWrapped(Graphics gc, char chars[], int x, int y, int width, int height, int anchor, 
            short seps[][])
    {
        // Example: height 50 with lineHeight 12 gives 4 lines, and the remainder 2 drops that to
        // 3. Height 48 keeps 4.
        int maxLines = height / lineHeight;

        if(maxLines > 1 && height % lineHeight != 0)
            maxLines--;

        if(seps.length < maxLines)
            maxLines = seps.length;

        int textHeight = 0;

        // A single line needs no gap, while several lines count a gap after every line.
        if(maxLines == 1)
        {
            textHeight = maxLines * lineHeight;
        } else
        {
            textHeight = maxLines * (lineHeight + lineGap);
        }

        int lineY = 0;
        if((anchor & 0x20) != 0)
        {
            lineY =  y - textHeight;
        } else
        if((anchor & 2) != 0)
        {
            // Example: height 50, lineHeight 12, lineGap 3 and 3 lines give textHeight 45. The
            // shift is (50 - 45) >> 1 = 2, so the first bottom is at y + 14.
            lineY =  y + lineHeight + (height - textHeight >> 1);
        } else
        {
            lineY = y + lineHeight;
        }
        // For right or centre anchoring x moves to the box's right edge or middle, and drawWord
        // then shifts each line by all or half of its own width.
        if((anchor & 8) != 0)
            x += width;
        else if((anchor & 1) != 0)
            x += width / 2;
        for(int i = 0; i < maxLines; i++)
        {
            if(seps[i][2] != 0)
                drawWord(gc, chars, x, lineY, anchor, seps[i]);

            lineY += lineGap + lineHeight;
        }

        return seps;
    }

    private void drawWord(Graphics gc, char chars[], int x, int y, int anchor, short wp[])
    {
        if((anchor & 8) != 0)
            x -= wp[2];
        else if((anchor & 1) != 0)
            x -= wp[2] / 2;
        // wp[1] is inclusive, so the span's last index is drawn.
        for(int index = wp[0]; index < wp[1] + 1; index++)
            x += drawChar(gc, chars[index], x, y) + charGap;

    }

    private int drawChar(Graphics gc, char ch, int x, int y)
    {
        if(ch == ' ')
            return spaceWidth;
        int glyphIndex;
        if((glyphIndex = findGlyph(ch, 0, glyphChars.length - 1)) == -1)
        {
            return 0;
        } else
        {
            glyphCache.drawGlyph(glyphIndex, gc, x, y);
            // The advance is fixed, as charWidth measures it: 7 for ASCII up to '~' and spaceWidth
            // for wider characters.
            return ch > 126 ? spaceWidth : 7;
        }
    }

    /**
     * Produces spans {start, end inclusive, width}. Example with width 30, spaceWidth 4, charGap 0
     * and "ab cd ef": the first line stops at 'd' (25 is not below 23), backs up to the space at
     * index 2 and gives [0,1,14]. The next lines give [3,4,14] and [6,7,14].
     */
    public final short[][] wrap(char str[], int width)
    {
        // Raises any width of at most 14 + charGap to 15 + charGap.
        if(width <= 14 + charGap) {
            width = 14 + charGap + 1;
        }

        Vector separators = new Vector();
        int i = 0;
        short curWord[] = new short[3];
        curWord[0] = 0;
        curWord[1] = 0;
        curWord[2] = 0;
        int lastSpaceIndex = 0;
        int lastSpaceWidth = 0;
        for(; i < str.length;)
        {
            int curLen = 0;
            lastSpaceIndex = 0;
            lastSpaceWidth = 0;
            // A character is taken only while the line so far is strictly below width minus that
            // character's advance and charGap.
            while(curLen < width - charWidth(str[i]) - charGap && i < str.length)
            {
                // A newline ends the line, and it is consumed so the next line starts after it.
                if(str[i] == '\n')
                {
                    i++;
                    break;
                }
                // Remembers the last space and the width before it. A space at width 0 is ignored
                // by the break test below.
                if(str[i] == ' ')
                {
                    lastSpaceIndex = i;
                    lastSpaceWidth = curLen;
                }
                curLen += charWidth(str[i]) + charGap;
                i++;
                if(i >= str.length)
                    break;
            }
            // an overflowing line is broken at its last space
            if(lastSpaceWidth != 0 && i < str.length && str[i - 1] != '\n')
            {
                i = lastSpaceIndex;
                curLen = lastSpaceWidth;
            }
            curWord[1] = (short)(i - 1);
            curWord[2] = (short)curLen;
            separators.addElement(curWord);
            // Skips the space the line was broken at, so the next line does not begin with it.
            if(lastSpaceWidth != 0 && i < str.length && str[i - 1] != '\n')
                i++;
            curWord = new short[3];
            curWord[0] = (short)i;
            curWord[1] = (short)i;
            curWord[2] = 0;
        }
        short res[][] = new short[separators.size()][];
        for(i = 0; i < separators.size(); i++)
        {
            short line[] = (short[])separators.elementAt(i);
            res[i] = new short[3];
            res[i][0] = line[0];
            res[i][1] = line[1];
            res[i][2] = line[2];
        }

        return res;
    }

    /**
     * Sum of advances with charGap only between characters. Example with charGap 2: "ab" gives 7 +
     * 2 + 7 = 16, and an empty array gives 0.
     */
    public final int measureWidth(char chars[])
    {
        int w;
        int i;

        if(chars.length < 1)
            return 0;
        w = 0;
        w += charWidth(chars[0]);
        for(i = 1; i < chars.length; i++)
            w += charWidth(chars[i]) + charGap;

        return w;
    }

    /**
     * Returns 0 for characters without a glyph, matching drawChar, which draws nothing for them.
     */
    private int charWidth(char ch)
    {
        if(ch == ' ')
            return spaceWidth;
        int glyphIndex;
        if((glyphIndex = findGlyph(ch, 0, glyphChars.length - 1)) < 0)
            return 0;
        if (ch > 126)
            return spaceWidth;
        else
            return 7;
    }

    /**
     * Recursive binary search over glyphChars[minIndex..maxIndex], which relies on sortGlyphs
     * having run. It returns -1 when the character is absent.
     */
    private static int findGlyph(char ch, int minIndex, int maxIndex)
    {

        int i;

        if(maxIndex < minIndex)
            return -1;
        i = (minIndex + maxIndex) / 2;
        if(glyphChars[i] == ch)
            return i;
        if(ch < glyphChars[i])
            return findGlyph(ch, minIndex, i - 1);
        else
            return findGlyph(ch, i + 1, maxIndex);
    }
}
