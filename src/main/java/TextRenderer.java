/*
 * Lays out and draws text with one proportional Font: textWidth measures, drawText anchors and
 * paints with an outline, wrapText splits text into lines that fit a width, and
 * toUpperCaseAccented upper-cases with a small accent table. All share inline markup: a § followed
 * by one digit is skipped by measuring and drawing and is carried onto continuation lines by
 * wrapText. A no-break space draws as a space, a tilde marks a hyphenation point and a backslash
 * forces a line break.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    private Font font;
    private int textColor = 0;
    private int outlineColor = 0;
    private int shadowStyle = 0;
    /**
     * Font height plus padding; drawText uses it for vertical anchoring.
     */
    public final int lineHeight;
    /**
     * Added to every measured width and to lineHeight, giving room for the offset copies drawText
     * paints.
     */
    private int padding = 0;
    private int baseline;
    private TextRenderer[] subFonts = null;
    /**
     * Parallel table: the character at index j of lowerAccents upper-cases to index j of
     * upperAccents.
     */
    private static final char[] lowerAccents = new char[]{'\u00e7', '\u00f1', '\u00ea'};
    private static final char[] upperAccents = new char[]{'\u00c7', '\u00d1', '\u00ca'};

    /**
     * Always uses the proportional face, and sets shadowStyle to 2, the four-copy outline in
     * drawText, in outlineColor 0.
     */
    public TextRenderer(int fontId, int style, int size, int color, int extra, int unused2) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        this.textColor = color;
        this.padding = 2;
        this.lineHeight = this.font.getHeight() + this.padding;
        this.shadowStyle = 2;
        this.outlineColor = 0;
        this.baseline = 0;
    }

    private int charWidth(char ch) {
        int w = 0;
        if (this.font != null) {
            w = this.font.charWidth(ch);
        }
        return w;
    }

    /**
     * Width as drawn: each marker and its digit are removed, no-break spaces become spaces, and
     * padding is added; 0 without a font.
     */
    public final int textWidth(String text) {
        if (this.font == null) return 0;
        StringBuffer clean = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char ch;
            if ((ch = text.charAt(i)) == '\u00a0') {
                ch = ' ';
            } else if (ch == '\u00a7') {
                // skip the marker and the colour digit after it
                i += 2;
                continue;
            }
            clean.append(ch);
            ++i;
        }
        return this.font.stringWidth(clean.toString()) + this.padding;
    }

    /**
     * Anchor bits are applied here and drawing always uses TOP|LEFT: a measured width of 40 with
     * HCENTER shifts x left by 20, and VCENTER shifts y up by half of lineHeight.
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        int len = this.textWidth(text);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= len >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x-= len;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y-= this.lineHeight;
        }
        if (this.font == null) return;
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char ch;
            if ((ch = text.charAt(i)) == '\u00a0') {
                ch = ' ';
            } else if (ch == '\u00a7') {
                i += 2;
                continue;
            }
            buffer.append(ch);
            ++i;
        }
        String clean = buffer.toString();
        int oldColor = g.getColor();
        g.setFont(this.font);
        // Style 2 paints outline copies at the four orthogonal neighbours of (x+1, y+1) and then
        // the text at (x+1, y+1); style 1 paints one copy one pixel down and right.
        if (this.shadowStyle == 2) {
            g.setColor(this.outlineColor);
            g.drawString(clean, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(clean, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(clean, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(clean, x, y + 1, Graphics.TOP | Graphics.LEFT);
        } else if (this.shadowStyle == 1) {
            g.setColor(this.outlineColor);
            g.drawString(clean, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(this.textColor);
        g.drawString(clean, this.shadowStyle == 2 ? x + 1 : x, this.shadowStyle == 2 ? y + 1 : y, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's colour; the font set above stays on the Graphics.
        g.setColor(oldColor);

    }

    /**
     * Returns text[start, end) without tildes and appends '-' when the range ends on a tilde, so a
     * line cut at a soft hyphen shows one; with no tilde in range the plain substring is returned.
     */
    private static String stripTildes(String text, int start, int end) {
        int idx;
        if ((idx = text.indexOf('~', start)) == -1 || idx >= end) {
            return text.substring(start, end);
        }
        StringBuffer out = new StringBuffer(end - start);
        for (int i = start; i < end; ++i) {
            if (text.charAt(i) == '~') continue;
            out.append(text.charAt(i));
        }
        if (text.charAt(end - 1) == '~') {
            out.append('-');
        }
        return out.toString();
    }

    /**
     * Greedy wrap: wx sums widths since the line start, and w adjusts it so a trailing space is
     * not counted and a tilde counts as a hyphen. last is the latest break point, with trailing 1
     * when the break character stays on the line (hyphen, tilde) and 0 when dropped (space,
     * backslash). colorAcc tracks the current marker digit, and colorLine re-emits it at the start
     * of the next line.
     */
    public final Vector wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        int wx = 0;
        int start = 0;
        int last = -1;
        int trailing = 0;
        int colorAcc = 0;
        int colorLine = 0;
        int colorLast = 0;
        int len = text.length();
        int i = 0;
        while (i < len) {
            int w = 0;
            String out;
            char ch;
            // The digit after the marker is read as its numeric value, so digit 3 sets colorAcc to
            // 3.
            if ((ch = text.charAt(i)) == '\u00a7') {
                ++i;
                colorAcc = text.charAt(i) - 48;
                ++i;
                continue;
            }
            if (ch != '~') {
                wx+= this.charWidth(ch);
            }
            w = wx;
            if (ch == ' ') {
                w-= this.charWidth(' ');
            } else if (ch == '~') {
                w+= this.charWidth('-');
            }
            // On overflow with no break point yet on this line (last < start) the line is cut just
            // before the current character. Setting i to last, then incrementing, resumes scanning
            // at last + 1.
            if (w > maxWidth || ch == '\\') {
                if (ch == '\\') {
                    last = i;
                    trailing = 0;
                    colorLast = colorAcc;
                } else if (last < start) {
                    last = i - 1;
                    trailing = 1;
                    colorLast = colorAcc;
                }
                out = TextRenderer.stripTildes(text, start, last + trailing);
                // Colour 0 gets no prefix, so default-colour lines carry no marker.
                if (colorLine > 0) {
                    out = '\u00a7' + String.valueOf(colorLine) + out;
                }
                lines.addElement(out);
                wx = 0;
                start = last + 1;
                colorLine = colorLast;
                i = last;
            } else if (ch == ' ') {
                last = i;
                trailing = 0;
                colorLast = colorAcc;
            } else if (ch == '-' || ch == '~') {
                last = i;
                trailing = 1;
                colorLast = colorAcc;
            }
            ++i;
        }
        // The remainder is always added, so an empty input yields one empty line.
        String out = TextRenderer.stripTildes(text, start, len);
        if (colorLine > 0) {
            out = '\u00a7' + String.valueOf(colorLine) + out;
        }
        lines.addElement(out);
        return lines;
    }

    /**
     * Characters that Character.toUpperCase changes take that result; the rest found in
     * lowerAccents are swapped for the entry at the same index of upperAccents.
     */
    public static String toUpperCaseAccented(String text) {
        StringBuffer out = new StringBuffer(text);
        for (int i = 0; i < out.length(); ++i) {
            char ch;
            char up;
            if ((up = Character.toUpperCase(ch = out.charAt(i))) != ch) {
                out.setCharAt(i, up);
                continue;
            }
            for (int j = 0; j < lowerAccents.length; ++j) {
                if (ch != lowerAccents[j]) continue;
                out.setCharAt(i, upperAccents[j]);
            }
        }
        return out.toString();
    }
}
