package veldator.BlockRunner2D;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Trigonometry in 16.16 fixed point over degrees, random numbers, and the small helpers for numbers,
 * times, strings and drawing that the screens share.
 */
public final class MathUtil {

    private static Random random = new Random();

    /**
     * Sine scaled by 65536 and rounded to nearest, e.g. sin(90) is 65536, sin(30) is 32768 and
     * sin(-90) is -65536.
     */
    static int sin(int degrees) {
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 65536 + 0.5);
    }

    /**
     * A quarter-turn shift of sin, so cos(0) is 65536.
     */
    static int cos(int degrees) {
        return sin(degrees + 90);
    }

    /**
     * Both bounds are inclusive.
     */
    static int randomRange(int min, int max) {
        // Masking the sign bit keeps the remainder non-negative, e.g. randomRange(3, 5) yields 3,
        // 4 or 5.
        return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    /**
     * Blends from toward to by fraction out of 1024, so 512 gives the midpoint and 1024 gives to.
     */
    static int lerp(int from, int to, int fraction) {
        // The shift rounds toward minus infinity, e.g. lerp(100, 200, 256) is 125 and lerp(200,
        // 100, 1) is 199.
        return from + ((to - from) * fraction >> 10);
    }

    /**
     * Same blend in long. The int version's product overflows once |to - from| passes about
     * 2097152 at fraction 1024.
     */
    static long lerpLong(long from, long to, long fraction) {
        return from + ((to - from) * fraction >> 10);
    }

    /**
     * Keeps the result in [0, modulus) even for a negative value, e.g. wrap(-1, 4096) is 4095;
     * modulus must not be zero.
     */
    private static int wrap(int value, int modulus) {
        return value % modulus < 0 ? value % modulus + modulus : value % modulus;
    }

    public static int max(int a, int b) {
        return a <= b ? b : a;
    }

    public static int min(int a, int b) {
        return a >= b ? b : a;
    }

    private static int abs(int value) {
        if (value < 0) {
            // Integer.MIN_VALUE comes back negative, since its negation overflows.
            return value * -1;
        } else {
            return value;
        }
    }

    /**
     * Steps value toward target by at most step and lands exactly on target once the gap is under
     * step, so it never overshoots.
     */
    private static int approach(int value, int target, int step) {
        if (abs(value - target) < step) {
            return target;
        }
        return value <= target ? value + step : value - step;
    }

    /**
     * Angles use 4096 units per turn; the result can fall outside [0, 4096) after the shorter-way
     * shift, so callers that need a normalized angle must wrap it again.
     */
    static int approachAngle(int angle, int target, int step) {
        angle = wrap(angle, 4096);
        target = wrap(target, 4096);
        int difference;
        // take the shorter way around the circle
        if ((difference = target - angle) >= 0) {
            // E.g. angle 100, target 4000: the gap 3900 is over half a turn, so target becomes -96
            // and the result may be negative.
            if (difference >= 2048) {
                target = target - 4096;
            }
        } else if (difference < -2048) {
            // E.g. angle 4000, target 100: target becomes 4196, and the result may reach 4096 or
            // more.
            target = target + 4096;
        }
        return approach(angle, target, step);
    }

    static void fillRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Flag 4 adds minutes, 2 adds seconds and 1 adds hundredths, e.g. 83450 ms with flags 7 gives
     * "01:23:45". With no flag set the string is empty and charAt(0) throws.
     */
    static String formatTime(long millis, int flags) {
        String s = "";
        if ((flags & 4) == 4) {
            long minutes;
            // Minutes are not capped, so 3600000 ms gives "60".
            if ((minutes = millis / 60000L) < 10L) {
                s += "0";
            }
            s += minutes + "";
        }
        if ((flags & 2) == 2) {
            s += ":";
            long seconds;
            if ((seconds = millis % 60000L / 1000L) < 10L) {
                s += "0";
            }
            s += seconds + "";
        }
        if ((flags & 1) == 1) {
            s += ":";
            long hundredths;
            if ((hundredths = millis % 1000L / 10L) < 10L) {
                s += "0";
            }
            s += hundredths + "";
        }
        // Drops the leading separator left when the minutes flag is off.
        if (s.charAt(0) == ':') {
            s = s.substring(1, s.length());
        }
        return s;
    }

    static void clearScreen(Graphics g) {
        clearScreenColor(g, 0);
    }

    static void clearScreenColor(Graphics g, int color) {
        // Resets the clip first, so the whole 240x320 screen is filled whatever clip was left set.
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Maps a 0..1024 fraction onto the 240-pixel width, e.g. 512 gives 120.
     */
    static int scaleX(int fraction) {
        return fraction * 240 >> 10;
    }

    /**
     * E.g. 512 gives 160 of the 320-pixel height.
     */
    static int scaleY(int fraction) {
        return fraction * 320 >> 10;
    }

    /**
     * Same formula as scaleX, so 1024 gives 240.
     */
    static int toScreenWidth(int fraction) {
        return fraction * 240 >> 10;
    }

    static int toScreenHeight(int fraction) {
        return fraction * 320 >> 10;
    }

    /**
     * Recurses once per match, so deep recursion follows from many matches; an empty target never
     * stops matching.
     */
    static String replaceAll(String text, String target, String replacement) {
        String result = text;
        if (text.indexOf(target) >= 0) {
            // A replacement that contains target is matched again, so it also never stops.
            result = replaceAll(text.substring(0, text.indexOf(target)) + replacement + text.substring(text.indexOf(target) + target.length(), text.length()), target, replacement);
        }
        return result;
    }

    public static void drawImage(Graphics g, Image image, int x, int y) {
        // MIDP reads anchor 0 as TOP | LEFT, so x, y is the image's top-left corner.
        g.drawImage(image, x, y, 0);
    }

    /**
     * Same touching rule as overlapsBox, applied on all three axes.
     */
    public static boolean overlapsBox3D(int x1, int y1, int z1, int width1, int height1, int depth1, int x2, int y2, int z2, int width2, int height2, int depth2) {
        if (x2 <= x1 + width1 && x1 <= x2 + width2) {
            if (y2 <= y1 + height1 && y1 <= y2 + height2) {
                if (z2 <= z1 + depth1 && z1 <= z2 + depth2) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Edges that only touch count as overlapping, since both tests use <=.
     */
    public static boolean overlapsBox(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        if (x2 <= x1 + width1 && x1 <= x2 + width2) {
            if (y2 <= y1 + height1 && y1 <= y2 + height2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Tests the point as a zero-sized box, so a point on the rectangle's edge counts as inside.
     */
    public static boolean overlapsRect(int px, int py, int x, int y, int w, int h) {
        return overlapsBox(px, py, 0, 0, x, y, w, h);
    }


}
