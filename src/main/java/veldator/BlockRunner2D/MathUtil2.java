package veldator.BlockRunner2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MathUtil2 {

    /**
     * Blends i toward j by k out of 1024, so k=512 gives the midpoint and k=1024 gives j.
     */
    static int lerp(int i, int j, int k) {
        return i + ((j - i) * k >> 10);
    }

    static long lerpLong(long i, long j, long k) {
        return i + ((j - i) * k >> 10);
    }

    /**
     * Keeps the result in [0, j) even for negative i, e.g. wrap(-1, 4096) is 4095; j must not be
     * zero.
     */
    private static int wrap(int i, int j) {
        return i % j < 0 ? i % j + j : i % j;
    }

    public static int max(int i, int j) {
        return i <= j ? j : i;
    }

    public static int min(int i, int j) {
        return i >= j ? j : i;
    }

    private static int abs(int i) {
        if (i < 0) {
            return i * -1;
        } else {
            return i;
        }
    }

    /**
     * Steps i toward j by at most k and lands exactly on j once the gap is under k, so it never
     * overshoots.
     */
    private static int approach(int i, int j, int k) {
        if (abs(i - j) < k) {
            return j;
        }
        return i <= j ? i + k : i - k;
    }

    /**
     * Angles use 4096 units per turn; the result can fall outside [0, 4096) after the shorter-way
     * shift, so callers that need a normalized angle must wrap it again.
     */
    static int approachAngle(int i, int j, int k) {
        i = wrap(i, 4096);
        j = wrap(j, 4096);
        int l;
        // take the shorter way around the circle
        if ((l = j - i) >= 0) {
            if (l >= 2048) {
                j = j - 4096;
            }
        } else if (l < -2048) {
            j = j + 4096;
        }
        i = approach(i, j, k);
        return i;
    }

    static void fillRect(Graphics g, int i, int j, int k, int l, int i1) {
        g.setColor(i);
        g.fillRect(j, k, l, i1);
    }

    /**
     * Flag 4 adds minutes, 2 adds seconds and 1 adds hundredths, e.g. 83450 ms with flags 7 gives
     * "01:23:45". With no flag set the string is empty and charAt(0) throws.
     */
    static String formatTime(long l, int i) {
        String s = "";
        if ((i & 4) == 4) {
            long l1;
            if ((l1 = l / 60000L) < 10L) {
                s += "0";
            }
            s += l1 + "";
        }
        if ((i & 2) == 2) {
            s += ":";
            long l2;
            if ((l2 = l % 60000L / 1000L) < 10L) {
                s += "0";
            }
            s += l2 + "";
        }
        if ((i & 1) == 1) {
            s += ":";
            long l3;
            if ((l3 = l % 1000L / 10L) < 10L) {
                s += "0";
            }
            s += l3 + "";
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
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Maps a 0..1024 fraction onto the 240-pixel width, e.g. 512 gives 120.
     */
    static int scaleX(int i) {
        return i * 240 >> 10;
    }

    static int scaleY(int i) {
        return i * 320 >> 10;
    }

    static int toScreenWidth(int i) {
        return i * 240 >> 10;
    }

    static int toScreenHeight(int i) {
        return i * 320 >> 10;
    }

    /**
     * Recurses once per match, so deep recursion follows from many matches; an empty s1 never
     * stops matching.
     */
    static String replaceAll(String s, String s1, String s2) {
        String s3 = new String(s);
        if (s.indexOf(s1) >= 0) {
            s3 = replaceAll((new StringBuffer()).append(s.substring(0, s.indexOf(s1))).append(s2).append(s.substring(s.indexOf(s1) + s1.length(), s.length())).toString(), s1, s2);
        }
        return s3;
    }

    public static void drawImage(Graphics g, Image i, int x, int y) {
        g.drawImage(i, x, y, 0);
    }

    public static boolean overlapsBox3D(int i, int j, int k, int l, int i1, int j1, int k1, int l1, int i2, int j2, int k2, int l2) {
        if (k1 <= i + l && i <= k1 + j2) {
            if (l1 <= j + i1 && j <= l1 + k2) {
                if (i2 <= k + j1 && k <= i2 + l2) {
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
    public static boolean overlapsBox(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        if (i1 <= i + k && i <= i1 + k1) {
            if (j1 <= j + l && j <= j1 + l1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean overlapsRect(int px, int py, int x, int y, int w, int h) {
        return overlapsBox(px, py, 0, 0, x, y, w, h);
    }


}
