/*
 * Turns packed 12x12 one-bit glyph bitmaps into 14x14 ARGB images and draws them, keeping a fixed
 * number of decoded images in a round-robin cache. The constructor stores the bitmap table and at
 * once decodes the first cacheSize glyphs. drawGlyph looks a glyph up by index in glyphIds, and on
 * a miss decodes it into the next slot before drawing. decodeGlyph colours set bits with the
 * foreground or a per-row palette, and it can add a one-pixel background outline.
 */
package z.veldator.j2me.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphCache
{

    /**
     * One colour per glyph row, indexed by row 0 to 11, used instead of foreground when usePalette
     * is set.
     */
    int palette[] = {
        0xffbbff00, 0xffaaff11, 0xff99ff22, 0xff88ff33, 0xff77ff44, 0xff66ff55, 0xff55ff66, 0xff44ff77, 0xff33ff88, 0xff22ff99, 
        0xff11ffaa, 0xff00ffbb
    };
    int foreground;
    int background;
    boolean usePalette;
    boolean outline;
    public static final int bitMasks[] = {
        128, 64, 32, 16, 8, 4, 2, 1
    };

    /**
     * Static, so every GlyphCache shares it, and each constructor call replaces it for all
     * instances.
     */
    public static byte[][] glyphData = null;
    public Image[] glyphImages;
    public short[] glyphIds;
    public int nextSlot;
    /**
     * Slot count: initCache pre-decodes glyphs 0 to cacheSize-1, and later misses overwrite slots
     * in turn.
     */
    public int cacheSize = 80;
    
    
    GlyphCache(byte[][] data)
    {
        foreground = 0xffffffff;
        background = 0xff000000;
        usePalette = false;
        outline = true;
        nextSlot = 0;
        glyphData = data;
        initCache();
    }

    private void initCache()
    {
        if (glyphData == null) {
            System.out.println("DMLab not find");
        }
        glyphIds = null;
        glyphImages = null;
        nextSlot = 0;
        glyphIds = new short[cacheSize];
        glyphImages = new Image[cacheSize];
        for(int i = 0; i < cacheSize; i++)
            cacheGlyph(i);
    }

    private void cacheGlyph(int glyphIndex)
    {
        if(glyphIndex >= glyphData.length | glyphIndex < 0)
        {
            System.out.println("Add fontBuf err");
            return;
        }
        // Wraps to slot 0 once the array is full, so a new glyph replaces the slot written longest
        // ago.
        if(nextSlot >= glyphImages.length)
            nextSlot = 0;

        glyphIds[nextSlot] = (short)glyphIndex;
        glyphImages[nextSlot] = null;
        glyphImages[nextSlot] = Image.createRGBImage(decodeGlyph(glyphData[glyphIndex]), 14, 14, true);
        nextSlot++;
    }

    private boolean drawCached(int glyphIndex, Graphics gc, int x, int y)
    {
        if(glyphIndex >= glyphData.length | glyphIndex < 0)
        {
            System.out.println("draw fontBuf err");
            return false;
        }
        for(int i = 0; i < glyphImages.length; i++)
        {
            if(glyphIndex != glyphIds[i])
                continue;
            // Anchor 20 is TOP|LEFT, and subtracting the 14-pixel height makes y the glyph's
            // bottom edge.
            gc.drawImage(glyphImages[i], x, y - 14, 20);
            return true;
        }

        return false;
    }

    public final void drawGlyph(int glyphIndex, Graphics gc, int x, int y)
    {
        if(drawCached(glyphIndex, gc, x, y))
            return;
        // The second lookup finds the glyph just decoded into the slot cacheGlyph filled.
        cacheGlyph(glyphIndex);
        drawCached(glyphIndex, gc, x, y);
    }

    private int[] decodeGlyph(byte[] rawData)
    {
        // 14x14 ARGB image; each of the 12 glyph rows holds 12 pixels from two bytes
        int pixels[] = new int[196];
        // Starts at 14 and is bumped before each row, so row r begins at pixel 15 + 14r (column
        // 1), leaving a transparent border one pixel wide. The extra increment after the 12 pixels
        // lands on the next row's column 0.
        int dataIndex = 14;
        int rowIndex = 0;
        for(; rowIndex < 12; rowIndex++)
        {
            dataIndex++;
            for(int i = 0; i < 8; i++)
            {
                // Bits are read most significant first: byte 2r gives columns 1 to 8, and the high
                // nibble of byte 2r+1 gives columns 9 to 12.
                if((rawData[rowIndex * 2] & bitMasks[i]) == bitMasks[i])
                {
                    if(usePalette)
                        pixels[dataIndex] = palette[rowIndex];
                    else
                        pixels[dataIndex] = foreground;
                } else
                {
                    pixels[dataIndex] = 0;
                }
                dataIndex++;
            }

            for(int i = 0; i < 4; i++)
            {
                if((rawData[rowIndex * 2 + 1] & bitMasks[i]) == bitMasks[i])
                {
                    if(usePalette)
                        pixels[dataIndex] = palette[rowIndex];
                    else
                        pixels[dataIndex] = foreground;
                } else
                {
                    pixels[dataIndex] = 0;
                }
                dataIndex++;
            }
            dataIndex++;
        }

        if(!outline)
            return pixels;
        // Every transparent 4-neighbour of a drawn pixel becomes background. Pixels already turned
        // to background are skipped, so the outline stays one pixel thick. The border keeps left
        // and right neighbours inside the same row.
        for(int i = 0; i < pixels.length; i++)
        {
            if(pixels[i] == 0 || pixels[i] == background)
                continue;
            if(i-14 >= 0 && pixels[i - 14] == 0)
                pixels[i - 14] = background;
            if(i - 1 >= 0 && pixels[i - 1] == 0)
                pixels[i - 1] = background;
            if(i+14 < pixels.length && pixels[i + 14] == 0)
                pixels[i + 14] = background;
            if(i + 1 < pixels.length && pixels[i + 1] == 0)
                pixels[i + 1] = background;
        }

        return pixels;
    }
}
