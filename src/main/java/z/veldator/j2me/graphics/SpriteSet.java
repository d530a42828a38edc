/*
 * Loads a sprite sheet image with its frame rectangles, groups that place several frames around an
 * origin, and timed animations over those groups, then draws them. load and loadAt both hand a
 * stream to read, which parses the whole binary layout in one fixed order. Drawing runs from
 * animation to group to frame: drawAnimation picks a group by elapsed time, drawGroup draws each
 * part near the screen, and drawFrame cuts its region from the shared image. The size getters read
 * the same frame and group tables.
 */
package z.veldator.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import veldator.BlockRunner2D.MathUtil;
import z.veldator.j2me.util.ResourceLoader;

public final class SpriteSet
{

    /**
     * A composed picture: each part is {frame index, x offset, y offset}, drawn relative to the
     * group's origin.
     */
    static final class Group
    {

        short[][] parts;
        int partCount;

        Group()
        {
            super();
        }
    }

    /**
     * Each frame entry is {group index, duration, a third stored value}, with durations in 10 ms
     * units. totalDuration is their sum.
     */
    static final class Animation
    {

        short[][] frames;
        int frameCount;
        int totalDuration;

        Animation()
        {
            super();
        }
    }


    public Image image;
    /**
     * Largest width and height over all frames, raised while reading.
     */
    public int maxFrameWidth;
    public int maxFrameHeight;
    /**
     * Each row is {x, y, width, height} of a region in image.
     */
    short frames[][];
    Group groups[];
    Animation animations[];
    int frameCount;
    int groupCount;
    int animationCount;

    public static SpriteSet load(String name, Graphics g)
    {
        // No try block here, so a failure inside loadBytes propagates to the caller, unlike
        // loadAt which returns null.
        DataInputStream di = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(name)));
        return read(di);
    }

    /**
     * Parses a sprite set stored at offset inside data. Any exception while skipping or parsing
     * yields null.
     */
    public static SpriteSet loadAt(byte data[], int offset)
    {
        try
        {
            DataInputStream di = new DataInputStream(new ByteArrayInputStream(data));
            di.skipBytes(offset);
            return read(di);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    private static SpriteSet read(DataInputStream di)
    {
        SpriteSet sset = new SpriteSet();

        try
        {
            // Stream layout: format byte, then a flag byte (1 means every later value is a 16-bit
            // short, otherwise a signed byte), the image length as an int and the image bytes.
            // Then come the frame, group and animation tables, each after a count byte.
            byte format = di.readByte();
            boolean isWord = di.readByte() == 1;
            byte bufImage[] = new byte[di.readInt()];
            di.read(bufImage);
            sset.image = Image.createImage(bufImage, 0, bufImage.length);
            // Counts are signed bytes, so a count above 127 reads as negative, the array
            // allocation throws, and read returns null.
            sset.frameCount = di.readByte();
            sset.frames = new short[sset.frameCount][];
            for(int i = 0; i < sset.frameCount; i++)
            {
                sset.frames[i] = new short[4];
                sset.frames[i][0] = readValue(di, isWord);
                sset.frames[i][1] = readValue(di, isWord);
                sset.frames[i][2] = readValue(di, isWord);
                sset.frames[i][3] = readValue(di, isWord);
                if(sset.frames[i][2] > sset.maxFrameWidth) {
                      sset.maxFrameWidth = sset.frames[i][2];
                }
                if(sset.frames[i][3] > sset.maxFrameHeight) {
                      sset.maxFrameHeight = sset.frames[i][3];
                }
            }

            sset.groupCount = di.readByte();
            sset.groups = new Group[sset.groupCount];
            for(int i = 0; i < sset.groupCount; i++)
            {
                sset.groups[i] = new Group();
                sset.groups[i].partCount = di.readByte();
                sset.groups[i].parts = new short[sset.groups[i].partCount][];
                for(int j = 0; j < sset.groups[i].partCount; j++)
                {
                    sset.groups[i].parts[j] = new short[3];
                    sset.groups[i].parts[j][0] = readValue(di, isWord);
                    sset.groups[i].parts[j][1] = readValue(di, isWord);
                    sset.groups[i].parts[j][2] = readValue(di, isWord);
                }

            }

            sset.animationCount = di.readByte();
            sset.animations = new Animation[sset.animationCount];
            for(int i = 0; i < sset.animationCount; i++)
            {
                sset.animations[i] = new Animation();
                sset.animations[i].frameCount = di.readByte();
                sset.animations[i].frames = new short[sset.animations[i].frameCount][];
                sset.animations[i].totalDuration = 0;
                for(int j = 0; j < sset.animations[i].frameCount; j++)
                {
                    sset.animations[i].frames[j] = new short[3];
                    sset.animations[i].frames[j][0] = readValue(di, isWord);
                    // Stores the duration and adds it to totalDuration in one expression.
                    sset.animations[i].totalDuration += sset.animations[i].frames[j][1] = readValue(di, isWord);
                    sset.animations[i].frames[j][2] = readValue(di, isWord);
                }

            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return sset;
    }

    /**
     * In byte mode the value is sign-extended, giving -128 to 127. Word mode gives the full short
     * range.
     */
    private static short readValue(DataInputStream di, boolean isWord) throws Exception
    {
        if(isWord)
            return di.readShort();
        else
            return di.readByte();
    }

    /**
     * Anchor bits follow the Graphics constants (HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 0x20) and
     * are turned into a top-left position here. This is needed because drawRegion then gets
     * TRANS_NONE and anchor 0, which Graphics treats as top-left.
     */
    private void drawFrame(Graphics g, int index, int x, int y, int anchor)
    {
        if((anchor & 2) != 0)
            y -= frames[index][3] / 2;
        if((anchor & 0x20) != 0)
            y -= frames[index][3];
        if((anchor & 1) != 0)
            x -= frames[index][2] / 2;
        if((anchor & 8) != 0)
            x -= frames[index][2];
        g.drawRegion(image, frames[index][0], frames[index][1], frames[index][2], frames[index][3], 0, x, y, 0);

    }

    public final void drawGroup(Graphics g, int index, int x, int y)
    {
        int cx, cy, w, h;
        for(int j = 0; j < groups[index].partCount; j++)
        {
            // Culling example: a 20-wide part at cx = -21 fails cx >= -20 and is skipped, while at
            // cx = -20 it is drawn.
            cx = x + groups[index].parts[j][1];
            cy = y + groups[index].parts[j][2];
            w = frames[groups[index].parts[j][0]][2];
            h = frames[groups[index].parts[j][0]][3];
            // skip parts lying entirely outside the 240x320 screen
            if(cx >= -w && cx <= 240 + w && cy >= -h && cy <= 320 + h)
            {
                drawFrame(g, groups[index].parts[j][0], x + groups[index].parts[j][1], y + groups[index].parts[j][2], 0);
            }
        }

    }

    /**
     * elapsedTime is in milliseconds. frameAt turns it into a group index, which drawGroup draws
     * at (x, y).
     */
    public final void drawAnimation(Graphics g, int index, int x, int y, int elapsedTime, boolean loop)
    {
        drawGroup(g, frameAt(index, elapsedTime, loop), x, y);
    }

    private int frameAt(int index, long elapsedTime, boolean loop)
    {
        // Converts milliseconds to the 10 ms units of the durations. Looping wraps by the total (a
        // zero total gives time 0), and one-shot playback clamps at the total so it holds the last
        // frame.
        elapsedTime /= 10;
        if(loop)
            elapsedTime = animations[index].totalDuration != 0 ? elapsedTime % animations[index].totalDuration : 0L;
        else
        if(elapsedTime >= animations[index].totalDuration)
        {
            elapsedTime = animations[index].totalDuration;
        }
        long accumTime = 0L;
        int i = 0;
        // Example with durations 5, 5, 5: 120 ms gives 12, and the sums 5 and 10 stay below 12, so
        // index 2 is chosen. 100 ms gives 10, and only the sum 5 is below it, so index 1 is
        // chosen. A boundary belongs to the earlier frame, and time 0 gives index 0.
        while(accumTime < elapsedTime)
        {
            if((accumTime += animations[index].frames[i][1]) < elapsedTime)
                i++;
        }
        return animations[index].frames[i][0];
    }

    public final int getFrameWidth(int index)
    {
        return frames[index][2];
    }

    public final int getFrameHeight(int index)
    {
        return frames[index][3];
    }

    /**
     * Span from the leftmost part offset to the farthest right edge. Example: parts at dx -4
     * (width 10) and dx 8 (width 6) give 14 - (-4) = 18. A group with no parts returns -131072.
     */
    public final int getGroupWidth(int index)
    {
        int minx, maxx, sx, px;
        minx = 65536;
        maxx = -65536;

        for(int j = 0; j < groups[index].partCount; j++)
        {
            sx = frames[groups[index].parts[j][0]][2];
            px = groups[index].parts[j][1];
            maxx = MathUtil.max(maxx, px + sx);
            minx = MathUtil.min(minx, px);
        }

        return maxx - minx;
    }

    /**
     * Same span as getGroupWidth, taken vertically from offsets and frame heights.
     */
    public final int getGroupHeight(int index)
    {
        int miny, maxy, sy, py;
        miny = 65536;
        maxy = -65536;

        for(int j = 0; j < groups[index].partCount; j++)
        {
            sy = frames[groups[index].parts[j][0]][3];
            py = groups[index].parts[j][2];
            miny = MathUtil.min(miny, py);
            maxy = MathUtil.max(maxy, py + sy);
        }

        return maxy - miny;
    }

    /**
     * Uses the group of the animation's first frame.
     */
    public final int getAnimationWidth(int index)
    {
        return getGroupWidth(animations[index].frames[0][0]);
    }

    public final int getAnimationHeight(int index)
    {
        return getGroupHeight(animations[index].frames[0][0]);
    }

    /**
     * Converts the summed 10 ms units back to milliseconds.
     */
    public final int getAnimationDuration(int index)
    {
        return animations[index].totalDuration * 10;
    }

}
