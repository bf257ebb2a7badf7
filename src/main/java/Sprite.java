import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite sheet and font: box frames, animations, palettes and hit rects, text in the device font.
final class Sprite {
    /** The glyph art is missing, so text is drawn and measured with this device font. */
    static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Width of the text last measured or drawn: the widest line of a page. */
    static int textWidth;
    /** Height of one text line; pages step down by it. */
    static int textHeight = FONT.getHeight();
    /** The font stores Í Ñ Ê Ç at code points \u00b2..\u00b5. */
    private static final String REMAPPED = "\u00cd\u00d1\u00ca\u00c7";

    int loadedLength; //bytes of the entry that load read
    Image[][] imageCache; //callers clear it; frames are always drawn directly
    /**
     * One row per frame: x, y, w, h of the box, then x, y, w, h of each hit rect. All are
     * pixels relative to the point the frame is drawn at. Two sheets may share it.
     */
    short[][] frameData;
    short[][] frameItems; //per frame: item, highlight, selected, x, y of each item marker (GameCanvas.drawEntry)
    short[][] anims; //per animation: frame, duration, dx, dy for each of its frames
    byte[] frameCounts; //frames per animation, read & 255
    byte[] sequenceKinds; //kind byte per animation
    int[][] palettes; //[palette][colour] ARGB
    int paletteCount;
    int palette; //palette that frames are drawn in
    int paletteId; //0 after load; the map loader marks recoloured sheets with it
    int totalWidth; //sum of the frame widths, the width of the frames laid in a row

    Sprite() {
    }

    /**
     * Reads an entry (little-endian): u8 version; u16 F; F x {s16 x, s16 y, u16 w, u16 h,
     * u8 R, R x {s16 x, s16 y, u16 w, u16 h}, u8 M, M x {u8 item, u8 highlight, u8 selected,
     * s16 x, s16 y}}; u16 A; A x {u8 kind, u8 n, n x {u8 frame,
     * u8 duration, s16 dx, s16 dy}}; u16 P; u8 C; P x C x u32 ARGB. The entry carries its own
     * sizes, so count (1 or -1 at the call sites) and full do not change what is read.
     */
    void load(byte[] data, int offset, int count, boolean full) {
        int p = offset + 1;
        int n = u16(data, p);
        p += 2;
        frameData = new short[n][];
        frameItems = new short[n][];
        totalWidth = 0;
        for (int f = 0; f < n; f++) {
            short[] row = new short[4 + (data[p + 8] & 255) * 4];
            for (int i = 0; i < row.length; i++) {
                row[i] = (short) u16(data, p);
                // The rect count byte sits between the box and the rects.
                p += i == 3 ? 3 : 2;
            }
            totalWidth += row[2];
            frameData[f] = row;
            short[] items = new short[(data[p] & 255) * 5];
            p++;
            for (int i = 0; i < items.length; i += 5, p += 7) {
                items[i] = (short) (data[p] & 255);
                items[i + 1] = (short) (data[p + 1] & 255);
                items[i + 2] = (short) (data[p + 2] & 255);
                items[i + 3] = (short) u16(data, p + 3);
                items[i + 4] = (short) u16(data, p + 5);
            }
            frameItems[f] = items;
        }
        n = u16(data, p);
        p += 2;
        anims = new short[n][];
        frameCounts = new byte[n];
        sequenceKinds = new byte[n];
        for (int a = 0; a < n; a++) {
            sequenceKinds[a] = data[p];
            frameCounts[a] = data[p + 1];
            short[] steps = new short[(data[p + 1] & 255) * 4];
            p += 2;
            for (int i = 0; i < steps.length; i += 4, p += 6) {
                steps[i] = (short) (data[p] & 255);
                steps[i + 1] = (short) (data[p + 1] & 255);
                steps[i + 2] = (short) u16(data, p + 2);
                steps[i + 3] = (short) u16(data, p + 4);
            }
            anims[a] = steps;
        }
        paletteCount = u16(data, p);
        palettes = new int[paletteCount][data[p + 2] & 255];
        p += 3;
        for (int i = 0; i < paletteCount; i++) {
            for (int c = 0; c < palettes[i].length; c++, p += 4) {
                palettes[i][c] = u16(data, p) | u16(data, p + 2) << 16;
            }
        }
        loadedLength = p - offset;
    }

    /**
     * Selects the palette pal. x, y, w, h crop the frames; the callers pass the whole frame
     * (0, 0, -1, -1), the only crop there is.
     */
    void prepare(int x, int y, int w, int h, int pal) {
        palette = pal;
    }

    /** Caches nothing: a frame box is an outline, and a drawn Image would cover what lies inside it. */
    void buildCache() {
    }

    void release() {
        imageCache = null;
    }

    int getFrameWidth(int frame) {
        return hasFrame(frame) ? frameData[frame][2] : 0;
    }

    int getFrameHeight(int frame) {
        return hasFrame(frame) ? frameData[frame][3] : 0;
    }

    /** Side of the square that holds the frame (icons). */
    int getFrameSize(int frame) {
        return Math.max(getFrameWidth(frame), getFrameHeight(frame));
    }

    /** Ticks that frame aframe of animation anim stays; 0 holds it. */
    int getFrameDuration(int anim, int aframe) {
        int i = step(anim, aframe);
        return i < 0 ? 0 : anims[anim][i + 1];
    }

    /**
     * Draws the frame's box with its offset at x, y, then has GameCanvas.drawEntry draw each of
     * its item markers at x, y plus the marker's position. Flags bit 0 mirrors the box left-right
     * about x, bit 1 top-bottom about y. The last two ints are 0 at every call site.
     */
    void paintFrame(Graphics g, int frame, int x, int y, int flags, int unused1, int unused2) {
        if (!hasFrame(frame)) return;
        int[] r = new int[4];
        place(r, frame, 0, x, y, flags, 0);
        short[] items = frameItems[frame];
        // A page (a frame with item markers) is filled: its items are drawn over it.
        drawBox(g, r[0], r[1], r[2] - r[0], r[3] - r[1], items.length > 0);
        for (int i = 0; i < items.length; i += 5) {
            GameCanvas.drawEntry(g, items[i], items[i + 1], items[i + 2], x + items[i + 3], y + items[i + 4]);
        }
    }

    /** Draws frame aframe of animation anim, moved by its dx, dy (mirrored with the flags). */
    void paintAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int unused1, int unused2) {
        int i = step(anim, aframe);
        if (i < 0) return;
        short[] s = anims[anim];
        paintFrame(g, s[i], x + flip(s[i + 2], flags & 1), y + flip(s[i + 3], flags & 2), flags, 0, 0);
    }

    /** Draws all frames of the animation on top of each other. */
    void paintAnim(Graphics g, int anim, int x, int y, int flags) {
        for (int i = 0; step(anim, i) >= 0; i++) {
            paintAnimFrame(g, anim, i, x, y, flags, 0, 0);
        }
    }

    /** Sets out to left, top, right, bottom of the frame box; x, y and out are in 1/256 pixels. */
    void getFrameBounds(int[] out, int frame, int x, int y, int flags, int unused1, int unused2) {
        if (!hasFrame(frame) || !place(out, frame, 0, x, y, flags, 8)) {
            out[0] = out[2] = x;
            out[1] = out[3] = y;
        }
    }

    /** Bounds of frame aframe of animation anim, in 1/256 pixels like getFrameBounds. */
    void getAnimFrameBounds(int[] out, int anim, int aframe, int x, int y, int flags, int unused1, int unused2) {
        int i = step(anim, aframe);
        if (i < 0) {
            getFrameBounds(out, -1, x, y, flags, 0, 0);
            return;
        }
        short[] s = anims[anim];
        getFrameBounds(out, s[i], x + (flip(s[i + 2], flags & 1) << 8), y + (flip(s[i + 3], flags & 2) << 8), flags, 0, 0);
    }

    /** Union of the bounds of all frames of the animation, unflipped, in 1/256 pixels. */
    void getAnimBounds(int[] out, int anim, int x, int y) {
        getAnimFrameBounds(out, anim, 0, x, y, 0, 0, 0);
        int[] r = new int[4];
        for (int i = 1; step(anim, i) >= 0; i++) {
            getAnimFrameBounds(r, anim, i, x, y, 0, 0, 0);
            out[0] = Math.min(out[0], r[0]);
            out[1] = Math.min(out[1], r[1]);
            out[2] = Math.max(out[2], r[2]);
            out[3] = Math.max(out[3], r[3]);
        }
    }

    /**
     * Hit rect number rect of the animation frame as left, top, right, bottom in pixels, placed
     * at offset[0], offset[1] (pixels). Without that rect it is the empty rect at the point.
     */
    int[] getAnimFrameRect(int anim, int aframe, int[] offset, int flags, int rect) {
        int[] r = new int[]{offset[0], offset[1], offset[0], offset[1]};
        int i = step(anim, aframe);
        if (i >= 0 && hasFrame(anims[anim][i])) {
            short[] s = anims[anim];
            place(r, s[i], rect + 1, offset[0] + flip(s[i + 2], flags & 1), offset[1] + flip(s[i + 3], flags & 2), flags, 0);
        }
        return r;
    }

    /** Sets textWidth to the width of the widest line of text. */
    void measure(String text) {
        int max = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                max = Math.max(max, FONT.stringWidth(plain(text.substring(start, i))));
                start = i + 1;
            }
        }
        textWidth = max;
    }

    /** Draws text at a Graphics anchor in colour 0 of palette pal, as a page if it holds '\n'. */
    void drawString(Graphics g, String text, int x, int y, int anchor, int pal) {
        drawPage(g, text, x, y, anchor, pal);
    }

    /**
     * Draws a page: lines split at '\n', one line height apart. The anchor's vertical part places
     * the whole page, its horizontal part each line. textWidth ends as the widest line.
     */
    void drawPage(Graphics g, String text, int x, int y, int anchor, int pal) {
        int lines = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            lines++;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * textHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * textHeight;
        }
        int max = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                drawLine(g, text.substring(start, i), x, y, anchor, pal);
                max = Math.max(max, textWidth);
                y += textHeight;
                start = i + 1;
            }
        }
        textWidth = max;
    }

    /**
     * Draws one line with its top at y, placed by the anchor's horizontal part. Each ^ switches
     * between colour 0 and colour 1 (the highlight) and takes no space.
     */
    private void drawLine(Graphics g, String text, int x, int y, int anchor, int pal) {
        measure(text);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        }
        int[] colors = colors(pal);
        g.setFont(FONT);
        boolean highlight = false;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '^') {
                String part = plain(text.substring(start, i));
                g.setColor(colors.length == 0 ? 0 : colors[highlight && colors.length > 1 ? 1 : 0]);
                g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
                x += FONT.stringWidth(part);
                highlight = !highlight;
                start = i + 1;
            }
        }
    }

    /** Text as the device font shows it: ^ dropped, remapped letters restored. */
    private static String plain(String text) {
        StringBuffer b = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u00b2' && c <= '\u00b5') {
                c = REMAPPED.charAt(c - '\u00b2');
            }
            if (c != '^') {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * The frame box: an outline in colour 0 of the current palette, so text under or over it shows;
     * filled, a box in colour 0 outlined in colour 1.
     */
    private void drawBox(Graphics g, int x, int y, int w, int h, boolean filled) {
        int[] colors = colors(palette);
        g.setColor(colors.length == 0 ? 0 : colors[0]);
        if (filled) {
            g.fillRect(x, y, w, h);
            g.setColor(colors.length > 1 ? colors[1] : 0);
        }
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Colours of palette pal; palette 0 stands in for one the sheet lacks. */
    private int[] colors(int pal) {
        if (palettes == null || palettes.length == 0) return new int[0];
        return palettes[pal >= 0 && pal < palettes.length ? pal : 0];
    }

    /**
     * Sets out to left, top, right, bottom of rect r of the frame (0 = its box, 1.. = its hit
     * rects) at x, y, mirrored by the flags. shift scales the frame's pixels to out's units.
     */
    private boolean place(int[] out, int frame, int r, int x, int y, int flags, int shift) {
        short[] fr = frameData[frame];
        int i = r * 4;
        if (r < 0 || i + 4 > fr.length) return false;
        int left = (flags & 1) != 0 ? -fr[i] - fr[i + 2] : fr[i];
        int top = (flags & 2) != 0 ? -fr[i + 1] - fr[i + 3] : fr[i + 1];
        out[0] = x + (left << shift);
        out[1] = y + (top << shift);
        out[2] = x + (left + fr[i + 2] << shift);
        out[3] = y + (top + fr[i + 3] << shift);
        return true;
    }

    private boolean hasFrame(int frame) {
        return frameData != null && frame >= 0 && frame < frameData.length;
    }

    /** Index of frame aframe of animation anim in anims[anim], or -1 if there is none. */
    private int step(int anim, int aframe) {
        if (anims == null || anim < 0 || anim >= anims.length || aframe < 0 || aframe * 4 >= anims[anim].length) return -1;
        return aframe * 4;
    }

    private static int flip(int d, int mirrored) {
        return mirrored != 0 ? -d : d;
    }

    private static int u16(byte[] data, int p) {
        return (data[p] & 255) | (data[p + 1] & 255) << 8;
    }
}
