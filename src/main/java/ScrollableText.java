/*
 * Holds marked-up text as styled segments, wraps it into numbered display lines for a rectangle,
 * and draws a scrolled window of those lines with an optional scrollbar. setText parses the markup
 * into items and appends to what is already there. layout measures the items with the current font
 * and rebuilds lines, and sets lineCount, visibleLines and scrollOffset. scroll, pageUp, pageDown,
 * atEnd and paint read those values, so layout must run after setText and before painting. clear
 * empties both lists, and the bold flag left by layout decides whether setText honours "%b".
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableText
{
    /**
     * Unwrapped runs straight from setText, each in one style or a lone "\n"; layout reads them
     * but never changes them.
     */
    private Vector<Segment> items = new Vector<>(5, 3);
    /**
     * Laid-out pieces in reading order, each tagged with its display line; a line holds several
     * pieces when the style changes mid-line, and an empty line has no piece.
     */
    public Vector<Segment> lines = new Vector<>(5, 3);
    private int fontSize;
    private int fontFace;
    public int lineHeight;
    /**
     * Index of the first line shown; scroll keeps it between 0 and lineCount - visibleLines.
     */
    public int scrollOffset;
    public int lineCount;
    public int visibleLines;
    private int areaLeft;
    private int areaTop;
    private int areaRight;
    private int areaBottom;
    /**
     * Half of the height left under the last whole line, added above the first line so the block
     * sits vertically centred.
     */
    private int topPadding;
    /**
     * Set by layout from bit 0x1 of its flags; while true every piece is drawn with
     * Font.STYLE_BOLD added and setText ignores "%b".
     */
    private boolean bold;
    /**
     * Pixel offsets added to every drawn string, reset to 0 by clear.
     */
    public int offsetX;
    public int offsetY;
    
    private void addSegment(final String text, final int style) {
        if (text == null) {
            return;
        }
        final Segment segment;
        (segment = new Segment()).text = text;
        // keep the bold/italic/underline bits and the 0x1000 "continues the previous line" marker
        segment.style = (style & 0x1007);
        // Items keep width and line at 0; layout measures and numbers the new pieces it puts in
        // lines.
        segment.width = 0;
        segment.line = 0;
        this.items.addElement(segment);
    }
    
    // "%b", "%i" and "%u" toggle bold, italic and underline; "%%" is a literal percent sign
    public final void setText(final String s) {
        // flags is the style for upcoming text and previousFlags the style of the text in buffer.
        // A segment is emitted whenever they differ, and once one has been emitted flags carry
        // 0x1000, so later segments continue the current line. With bold off, "a%bB%bc" yields "a"
        // with style 0, "B" with 0x1001 and "c" with 0x1000.
        int flags = 0;
        int previousFlags = 0;
        int newline = 0;
        final StringBuffer buffer = new StringBuffer();
        if (s == null) {
            return;
        }
        for (int index = 0; index < s.length(); ++index) {
            final char ch = s.charAt(index);
            if (ch == '\n') {
                newline = 1;
            }
            else if (ch == '%' && index + 1 < s.length()) {
                ++index;
                final char escaped;
                switch (escaped = s.charAt(index)) {
                    case 'b': {
                        if (!this.bold) {
                            flags ^= 1;
                            break;
                        }
                        break;
                    }
                    case 'i': {
                        flags ^= 0x2;
                        break;
                    }
                    case 'u': {
                        flags ^= 0x4;
                        break;
                    }
                    case '%': {
                        buffer.append('%');
                        break;
                    }
                    // Unknown escapes are kept as typed, percent sign included.
                    default: {
                        buffer.append('%');
                        buffer.append(escaped);
                        break;
                    }
                }
            }
            else {
                buffer.append(ch);
            }
            // The escape has already changed flags, so the text collected before it is flushed
            // with previousFlags, the style it was typed in.
            if (flags != previousFlags || newline == 1) {
                if (buffer.length() > 0) {
                    this.addSegment(buffer.toString(), previousFlags);
                    buffer.setLength(0);
                    flags |= 0x1000;
                }
                previousFlags = flags;
            }
            // A newline adds no character; it flushes pending text and then adds a lone "\n"
            // segment, which layout turns into a line break.
            if (newline == 1) {
                this.addSegment("\n", 0);
                newline = 0;
            }
        }
        // Pending text takes flags, which equal previousFlags here because any change is flushed
        // at once.
        if (buffer.length() > 0) {
            this.addSegment(buffer.toString(), flags);
        }
    }
    
    public final void clear() {
        this.bold = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.items.removeAllElements();
        this.lines.removeAllElements();
    }
    
    /**
     * Bit 0x2000 of flags turns word wrapping off, bit 0x1 makes the whole text bold, and bits
     * 0x18 pick the MIDP font size (0 medium, 8 small, 16 large; 24 falls back to 0).
     */
    public final void layout(final int left, final int top, final int right, final int bottom, int flags) {
        int prevStyle = 0;
        final int maxWidth = right - left;
        final int height = bottom - top;
        Font font = null;
        int wrap = 1;
        if ((flags & 0x2000) != 0x0) {
            wrap = 0;
        }
        Object o = null;
        this.areaLeft = left;
        this.areaTop = top;
        this.areaRight = right;
        this.areaBottom = bottom;
        this.scrollOffset = 0;
        if (!Platform.isFontDisabled()) {
            this.fontFace = Font.FACE_PROPORTIONAL;
            if (this.fontFace != Font.FACE_SYSTEM && this.fontFace != Font.FACE_MONOSPACE && this.fontFace != Font.FACE_PROPORTIONAL) {
                this.fontFace = 0;
            }
            this.fontSize = (flags & 0x18);
            if (this.fontSize != 8 && this.fontSize != 0 && this.fontSize != 16) {
                this.fontSize = 0;
            }
            if ((flags & 0x1) == 0x1) {
                this.bold = true;
                font = Platform.getFont(this.fontFace, Font.STYLE_BOLD, this.fontSize);
            }
            else {
                this.bold = false;
                font = Platform.getFont(this.fontFace, Font.STYLE_PLAIN, this.fontSize);
            }
        }
        this.lineHeight = Platform.getFontHeight(font);
        // An area 100 pixels high with lineHeight 14 gives visibleLines 7 and topPadding (100 -
        // 98) / 2 = 1.
        this.visibleLines = height / this.lineHeight;
        this.topPadding = (this.areaBottom - this.areaTop - this.visibleLines * this.lineHeight) / 2;
        this.lines.removeAllElements();
        int lineIndex = -1;
        int lineWidth = 0;
        for (int itemIndex = 0; itemIndex < this.items.size(); ++itemIndex) {
            final String text = this.items.elementAt(itemIndex).text;
            int style = this.items.elementAt(itemIndex).style;
            if (text.compareTo("\n") == 0) {
                lineWidth = 0;
                ++lineIndex;
            }
            else {
                // Without the marker a segment starts a new line; with it, the bit is stripped so
                // style holds only font style bits.
                if ((style & 0x1000) == 0x0) {
                    lineWidth = 0;
                    ++lineIndex;
                }
                else {
                    style &= 0xFFFFEFFF;
                }
                // The font is fetched again only when the style changes.
                if (prevStyle != style && !Platform.isFontDisabled()) {
                    font = Platform.getFont(this.fontFace, this.bold ? (style | Font.STYLE_BOLD) : style, this.fontSize);
                    prevStyle = style;
                }
                int segWidth = 0;
                // The most recent space in this segment and the width before it, used as the
                // preferred break point.
                int lastSpace = 0;
                int lastSpaceWidth = 0;
                int lineStart = 0;
                int charIndex;
                for (charIndex = 0; charIndex < text.length(); ++charIndex) {
                    if (wrap == 1 && text.charAt(charIndex) == ' ') {
                        lastSpace = charIndex;
                        lastSpaceWidth = segWidth;
                    }
                    int charWidth;
                    if (text.charAt(charIndex) != '\n') {
                        charWidth = Platform.charWidth(font, text.charAt(charIndex));
                    }
                    else {
                        charWidth = 0;
                    }
                    // With maxWidth 30 and every character 6 wide, "ab cd ef" overflows at the
                    // space at index 5 (36 > 30). The piece "ab cd", width 30, stays on this line,
                    // the space is skipped and "ef", width 12, lands on the next line.
                    if (lineWidth + charWidth > maxWidth) {
                        // break at the last space if word wrapping is on
                        if (wrap == 1 && lastSpace > lineStart) {
                            // The characters after the space are measured again on the new line;
                            // since lineStart then passes that space, the same space is never
                            // chosen twice.
                            charIndex = lastSpace;
                            segWidth = lastSpaceWidth;
                        }
                        final Segment piece;
                        (piece = new Segment()).text = text.substring(lineStart, charIndex);
                        piece.style = style;
                        piece.width = segWidth;
                        piece.line = lineIndex++;
                        this.lines.addElement(piece);
                        segWidth = 0;
                        lineStart = charIndex;
                        lineWidth = 0;
                        // A space at the break is dropped, and continue skips its width. Any other
                        // overflowing character starts the new line and is counted below.
                        if (text.charAt(charIndex) == ' ') {
                            ++lineStart;
                            continue;
                        }
                    }
                    lineWidth += charWidth;
                    segWidth += charWidth;
                }
                // The rest stays on lineIndex, where a following continuation segment can join it.
                if (lineStart < charIndex) {
                    final Segment piece;
                    (piece = new Segment()).text = text.substring(lineStart, charIndex);
                    piece.style = style;
                    piece.width = segWidth;
                    piece.line = lineIndex;
                    this.lines.addElement(piece);
                }
            }
        }
        // With no items lineIndex is still -1, so lineCount is 0.
        this.lineCount = lineIndex + 1;
        int currentLine = 0;
        // trim a trailing space at the end of each line and a leading space at the start of the next
        for (int i = 0; i < this.lines.size(); ++i) {
            // Trimming runs only where the line number changes, and pieces one character long are
            // left as they are.
            if (this.lines.elementAt(i).line != currentLine) {
                Segment prev;
                if (i > 0 && (prev = this.lines.elementAt(i - 1)).text.length() > 1 && prev.text.charAt(prev.text.length() - 1) == ' ') {
                    prev.text = prev.text.substring(0, prev.text.length() - 1);
                    this.lines.setElementAt(prev, i - 1);
                }
                Segment next;
                currentLine = (next = this.lines.elementAt(i)).line;
                if (next.text.length() > 1 && next.text.charAt(0) == ' ') {
                    next.text = next.text.substring(1, next.text.length());
                    this.lines.setElementAt(next, i);
                }
            }
        }
    }
    
    /**
     * An amount of 0 jumps to the top, and any other amount moves relative to the current
     * position. The result is clamped, so 20 lines with 7 visible allow 0..13. When all lines fit,
     * the upper bound is negative and the lower clamp yields 0.
     */
    public final void scroll(final int amount) {
        if (amount == 0) {
            this.scrollOffset = 0;
        }
        else {
            this.scrollOffset += amount;
        }
        if (this.scrollOffset > this.lineCount - this.visibleLines) {
            this.scrollOffset = this.lineCount - this.visibleLines;
        }
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }
    
    public final void pageDown() {
        this.scroll(this.visibleLines);
    }
    
    public final void pageUp() {
        this.scroll(-this.visibleLines);
    }
    
    /**
     * True once the last visible row reaches the last line, including when everything fits.
     */
    public final boolean atEnd() {
        if (this.scrollOffset + this.visibleLines >= this.lineCount) {
            return true;
        }
        return false;
    }
    
    public final void paint(final Graphics graphics, final boolean centered, final boolean showScrollbar) {
        int lastStyle = -1;
        int extraSpacing = 0;
        final Font font = Platform.currentFont(graphics);
        int firstIndex;
        // Skips pieces above the scroll position; if none remain, nothing is drawn, not even the
        // scrollbar.
        for (firstIndex = 0; firstIndex < this.lines.size() && this.lines.elementAt(firstIndex).line < this.scrollOffset; ++firstIndex) {}
        if (firstIndex == this.lines.size()) {
            return;
        }
        // spread the lines out when they do not fill the area
        if (this.lineCount < this.visibleLines) {
            // 3 lines in a 7-line area with lineHeight 14 give (4 * 14) / 4 = 14 extra pixels.
            // Rows then start at 14, 42 and 70, which leaves 14 below the last.
            extraSpacing = (this.visibleLines - this.lineCount) * this.lineHeight / (this.lineCount + 1);
        }
        final int rowHeight = this.lineHeight + extraSpacing;
        int lastLine = -1;
        final int startLine = this.scrollOffset;
        int x = 0;
        for (; firstIndex < this.lines.size(); ++firstIndex) {
            final Segment seg = this.lines.elementAt(firstIndex);
            if (lastLine != seg.line) {
                if (seg.line - startLine >= this.visibleLines) {
                    break;
                }
                lastLine = seg.line;
                if (centered) {
                    // Adds up the widths of all pieces on this line so the whole line is centred,
                    // not just this piece.
                    int width = seg.width;
                    for (int n = firstIndex + 1; n < this.lines.size(); ++n) {
                        if (this.lines.elementAt(n).line == lastLine) {
                            width += this.lines.elementAt(n).width;
                        }
                    }
                    x = (this.areaRight - this.areaLeft - width) / 2;
                    // Moves centred text 3 pixels right exactly when a scrollbar is requested but
                    // not drawn.
                    if (showScrollbar && this.visibleLines >= this.lineCount) {
                        x += 3;
                    }
                }
                else {
                    x = 0;
                }
            }
            // The bold bit is OR'd in so whole-text bold survives style changes between pieces.
            if (seg.style != lastStyle && !Platform.isFontDisabled()) {
                lastStyle = seg.style;
                if (this.bold) {
                    lastStyle |= Font.STYLE_BOLD;
                }
                Platform.setFont(graphics, Platform.getFont(this.fontFace, lastStyle, this.fontSize));
            }
            if (seg.text.length() != 1 || seg.text.charAt(0) != '\n') {
                // Pieces on a line are placed one after another by their measured widths; anchor 0
                // is top-left in MIDP.
                Platform.drawString(graphics, seg.text, this.offsetX + this.areaLeft + x, this.offsetY + this.areaTop + this.topPadding + (seg.line - startLine) * rowHeight + extraSpacing, 0);
                x += seg.width;
            }
        }
        Platform.setFont(graphics, font);
        if (showScrollbar && this.visibleLines < this.lineCount) {
            Platform.drawRect(graphics, this.areaRight + 1, this.areaTop, 6, this.areaBottom - this.areaTop + 1);
            // The inner track (area height minus 2) is scaled by visibleLines / lineCount for the
            // thumb height and by scrollOffset / lineCount for its offset.
            int thumbHeight = (this.areaBottom - this.areaTop - 2) * this.visibleLines / this.lineCount;
            final int thumbOffset = (this.areaBottom - this.areaTop - 2) * this.scrollOffset / this.lineCount;
            // Keeps the thumb's end inside the track. With a track of 98, 20 lines, 7 visible and
            // offset 13, the thumb is 34 high at offset 63 and ends exactly at bottom - 1, so it
            // is clamped to 100 - 1 - 2 - 63 = 34.
            if (thumbHeight + this.areaTop + 2 + thumbOffset >= this.areaBottom - 1) {
                thumbHeight = this.areaBottom - 1 - this.areaTop - 2 - thumbOffset;
            }
            Platform.fillRect(graphics, this.areaRight + 3, this.areaTop + 2 + thumbOffset, 2, thumbHeight);
        }
    }
    
    /**
     * One run of text in a single style; in items it may carry the 0x1000 continuation bit and
     * width and line stay 0, while in lines it holds the measured pixel width and the display line
     * index.
     */
    private static class Segment
    {
        public String text;
        public int style;
        public int width;
        public int line;
    }
}
