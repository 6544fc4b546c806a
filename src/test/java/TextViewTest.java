/*
 * Tests TextView's word wrapping, measurement in the bold style, and scrolling limits. lines holds
 * segment objects, and field reads their private text, width and line number by reflection. Each
 * test parses text, calls layout with a position, a width, a height and a base style, and then
 * inspects lineCount, lines or the scroll state.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TextViewTest
{
    /**
     * getDeclaredField finds only fields declared on the segment's own class, and setAccessible
     * allows private ones to be read.
     */
    private static Object field(Object segment, String name) throws ReflectiveOperationException
    {
        Field f = segment.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(segment);
    }

    @Test
    public void wordsWrapWithinTheWidthAndNewlinesBreakLines() throws ReflectiveOperationException
    {
        Emulator.start();
        TextView box = new TextView();
        box.parseText("one two three four five six seven eight nine ten\nend");
        box.layout(0, 0, 80, 300, 0);
        assertTrue(box.lineCount > 3);
        int lastLine = -1;
        // Segments come in line order, so the last one read holds the highest line number,
        // lineCount - 1.
        for (Object segment : box.lines)
        {
            assertTrue((Integer) field(segment, "width") <= 80);
            lastLine = (Integer) field(segment, "line");
        }
        assertEquals(box.lineCount - 1, lastLine);
        // "end" stands alone on the last line
        assertEquals("end", field(box.lines.lastElement(), "text"));
    }

    @Test
    public void boldTextIsMeasuredBoldAfterAStyleRunAndATrailingPercentIsKept() throws ReflectiveOperationException
    {
        Emulator.start();
        TextView box = new TextView();
        box.parseText("%iitalic%i plain 100%");
        // The base style is bold: after the %i italic run, the rest is measured in bold, and a
        // final % with nothing after it stays in the text.
        box.layout(0, 0, 240, 300, Font.STYLE_BOLD);
        Object last = box.lines.lastElement();
        assertEquals(" plain 100%", field(last, "text"));
        Font bold = GraphicsUtil.createFont(0, Font.STYLE_BOLD, 0);
        int width = 0;
        for (char c : " plain 100%".toCharArray())
            width += bold.charWidth(c);
        assertEquals(width, field(last, "width"));
    }

    @Test
    public void scrollingStaysWithinTheText()
    {
        Emulator.start();
        TextView box = new TextView();
        for (int i = 0; i < 20; i++)
            box.parseText("line\n");
        // The height fits five font lines, so five are visible; scrollBy(100) stops at lineCount -
        // 5, pageUp goes back five more, and scrollBy(-100) stops at 0.
        box.layout(0, 0, 200, 5 * GraphicsUtil.fontHeight(GraphicsUtil.createFont(0, 0, 0)), 0);
        assertEquals(5, box.visibleLineCount);
        assertFalse(box.isAtEnd());
        box.scrollBy(100);
        assertEquals(box.lineCount - 5, box.scrollOffset);
        assertTrue(box.isAtEnd());
        box.pageUp();
        assertEquals(box.lineCount - 10, box.scrollOffset);
        box.scrollBy(-100);
        assertEquals(0, box.scrollOffset);
    }
}
