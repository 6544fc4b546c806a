import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
   Graphics, font, text, resource and record-store helpers.

   Anchors of drawString, drawImage and the other draw calls: 0 is top-left at (x, y),
   bit 0x1 centres horizontally on the screen and bit 0x2 vertically; other bits draw top-left.
   Text is always drawn with MIDP fonts.
*/
public final class GraphicsUtil
{
   private static Canvas canvas;

   public static void setCanvas(Canvas c)
   {
      canvas = c;
   }

   // x and y for an item of size w by h, moved to the screen centre by anchor bits 0x1 and 0x2
   private static int anchorX(int x, int w, int anchor)
   {
      return (anchor & 1) != 0 ? (canvas.getWidth() - w) / 2 : x;
   }

   private static int anchorY(int y, int h, int anchor)
   {
      return (anchor & 2) != 0 ? (canvas.getHeight() - h) / 2 : y;
   }

   public static void setColor(Graphics g, int rgb)
   {
      g.setColor(rgb);
   }

   public static void setColor(Graphics g, int r, int gr, int b)
   {
      g.setColor(r, gr, b);
   }

   public static void fillRect(Graphics g, int x, int y, int w, int h)
   {
      g.fillRect(x, y, w, h);
   }

   public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH)
   {
      g.fillRoundRect(x, y, w, h, arcW, arcH);
   }

   public static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
   {
      g.drawLine(x1, y1, x2, y2);
   }

   // outline of a w by h pixel rectangle
   public static void drawFrame(Graphics g, int x, int y, int w, int h)
   {
      g.drawRect(x, y, w - 1, h - 1);
   }

   // scroll bar track and thumb of a TextView
   public static void fillTrack(Graphics g, int x, int y, int w, int h)
   {
      g.setColor(0x404040);
      g.fillRect(x, y, w, h);
   }

   public static void fillThumb(Graphics g, int x, int y, int w, int h)
   {
      g.setColor(0xFFFFFF);
      g.fillRect(x, y, w, h);
   }

   public static void drawImage(Graphics g, Image img, int x, int y, int anchor)
   {
      if (img != null)
         g.drawImage(img, anchorX(x, img.getWidth(), anchor), anchorY(y, img.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
   }

   public static void drawString(Graphics g, String s, int x, int y, int anchor)
   {
      drawStringPart(g, s, 0, s.length(), x, y, anchor);
   }

   public static void drawStringPart(Graphics g, String s, int offset, int length, int x, int y, int anchor)
   {
      Font f = g.getFont();
      g.drawSubstring(s, offset, length, anchorX(x, f.substringWidth(s, offset, length), anchor), anchorY(y, f.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
   }

   public static void drawChar(Graphics g, char c, int x, int y, int anchor)
   {
      drawString(g, String.valueOf(c), x, y, anchor);
   }

   public static void drawText(Graphics g, String s, int x, int y, int mode)
   {
      drawString(g, s, x, y, mode);
   }

   public static Font createFont(int face, int style, int size)
   {
      return Font.getFont(face, style, size);
   }

   public static Font currentFont(Graphics g)
   {
      return g.getFont();
   }

   public static void setFont(Graphics g, Font f)
   {
      g.setFont(f);
   }

   public static int fontHeight(Font f)
   {
      return f.getHeight();
   }

   public static int charWidth(Font f, char c)
   {
      return f.charWidth(c);
   }

   public static int stringWidth(Font f, String s)
   {
      return f.stringWidth(s);
   }

   // TextView selects MIDP fonts while this is false
   public static boolean isDisabled()
   {
      return false;
   }

   /*
      The bitmap font is not drawn: all text uses MIDP fonts, so the big-font mode, in which
      callers leave the size and colour of text to that font, stays off.
   */
   public static void loadFontImage(String name)
   {
   }

   public static void setBigFont(boolean b)
   {
   }

   public static boolean usesBigFont()
   {
      return false;
   }

   /*
      Breaks text into lines of at most width pixels, at spaces where it can and always at '\n',
      and stores each line as start << 18 | count << 10 | pixel width. Returns the line count,
      at most lines.length.
   */
   public static int wrapText(String text, int width, int[] lines, Font f)
   {
      int n = 0;
      int start = 0;
      int len = text.length();
      while (start < len && n < lines.length)
      {
         int end = start;
         int lastSpace = -1;
         while (end < len && text.charAt(end) != '\n')
         {
            if (text.charAt(end) == ' ')
               lastSpace = end;
            if (f.substringWidth(text, start, end - start + 1) > width && end > start)
            {
               if (lastSpace > start)
                  end = lastSpace;
               break;
            }
            ++end;
         }
         lines[n++] = start << 18 | (end - start) << 10 | f.substringWidth(text, start, end - start);
         start = end;
         if (start < len && (text.charAt(start) == '\n' || text.charAt(start) == ' '))
            ++start;
      }
      return n;
   }

   // lays a text box out over the screen, above the soft-key labels, with room for its scroll bar
   public static void layoutTextBox(TextView box, int w, int h)
   {
      box.layout(8, 8, w - 8, h - 36, 0);
   }

   // a property value written on one line gets its "\n" sequences as line breaks
   public static String expandText(String s)
   {
      if (s == null)
         return null;
      StringBuffer b = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); ++i)
      {
         if (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n')
         {
            b.append('\n');
            ++i;
         }
         else
            b.append(s.charAt(i));
      }
      return b.toString();
   }

   public static Image loadImage(String name)
   {
      try
      {
         return Image.createImage(name);
      }
      catch (Exception e)
      {
         return null;
      }
   }

   public static InputStream openResource(String name)
   {
      return GraphicsUtil.class.getResourceAsStream(name);
   }

   public static byte[] loadBytes(String name)
   {
      InputStream in = openResource(name);
      if (in == null)
         return null;
      try
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int n;
         while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
         in.close();
         return out.toByteArray();
      }
      catch (Exception e)
      {
         return null;
      }
   }

   public static boolean exists(String name)
   {
      InputStream in = openResource(name);
      if (in == null)
         return false;
      try
      {
         in.close();
      }
      catch (Exception e)
      {
      }
      return true;
   }

   public static String toText(byte[] data)
   {
      try
      {
         return new String(data, "UTF-8");
      }
      catch (Exception e)
      {
         return null;
      }
   }

   // each store holds one record
   public static byte[] readRecord(String name)
   {
      try
      {
         RecordStore rs = RecordStore.openRecordStore(name, true);
         byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
         rs.closeRecordStore();
         return data;
      }
      catch (Exception e)
      {
         return null;
      }
   }

   public static void writeRecord(String name, byte[] data)
   {
      try
      {
         RecordStore rs = RecordStore.openRecordStore(name, true);
         if (rs.getNumRecords() > 0)
            rs.setRecord(1, data, 0, data.length);
         else
            rs.addRecord(data, 0, data.length);
         rs.closeRecordStore();
      }
      catch (Exception e)
      {
      }
   }
}
