import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
   Multi-line, styled text-within-a-rectangle view handling.

   Supported layout flags are:

   bold - 0x1
   font size - 0x18 (Font.SIZE_*)
   font face - 0x60 (Font.FACE_*)
   no word wrapping - 0x2000

   You can use "\n" and the following tags:

   %b - bold;
   %i - italics;
   %u - underlined;
   %% - '%'

   Example: "\nThis %%is %b%ibold-italic%i%b%% text\n..."
*/
public final class TextView
{
   private Vector segments = new Vector(5,3);
   public Vector lines = new Vector(5,3);

   private int fontSize;
   private int fontFace;

   public int lineHeight;
   public int scrollOffset;
   public int lineCount;
   public int visibleLineCount;

   private int boundsLeft;
   private int boundsTop;
   private int boundsRight;
   private int boundsBottom;

   private int topPadding;
   private boolean bold;

   public int offsetX;
   public int offsetY;

   // a segment is a set of letters on a single line
   private static final class Segment
   {
      String text;
      // font style flags, plus 0x1000 when it continues the current line
      int flags;
      int width;
      // which line is it?
      int line;
   }

   private void addSegment
   (
      String text,
      int flags
   )
   {
      if(text == null)
         return;

      Segment o = new Segment();

      o.text = text;
      // bold, italic and underlined style bits plus the 0x1000 same-line flag
      o.flags = flags & 0x1007;
      o.width = 0;
      o.line = 0;

      segments.addElement(o);
   }


   public final void parseText(String text)
   {
      int flags = 0;
      int nFlags = 0;
      boolean nLine = false;

      StringBuffer b = new StringBuffer();

      if(text == null)
         return;

      // parse the text
      for(int i = 0; i < text.length(); ++i)
      {
         char c = text.charAt(i);

         if(c == '\n') // new line?
         {
            nLine = true;
         }

         if(c == '%' && i + 1 < text.length())
         {
            ++i;

            switch(c = text.charAt(i))
            {
               case 'b':
               {
                  if(bold == false)
                     nFlags ^= Font.STYLE_BOLD;
                  break;
               }
               case 'i':
               {
                  nFlags ^= Font.STYLE_ITALIC;
                  break;
               }
               case 'u':
               {
                  nFlags ^= Font.STYLE_UNDERLINED;
                  break;
               }
               case '%':
               {
                  b.append('%');
                  break;
               }
               default:
               {
                  b.append('%');
                  b.append(c);
                  break;
               }
            }

         }
         else
            if(c != '\n') // newlines are stored as their own segment below
               b.append(c);

         if((nFlags != flags) || (nLine == true))
         {
            if(b.length() > 0)
            {
               addSegment(b.toString(), flags);
               b.setLength(0);

               // the following text continues the current line
               nFlags |= 0x1000;
            }

            flags = nFlags;
         }

         if(nLine == true)
         {
            addSegment("\n", 0);
            nLine = false;
         }
      }

      if(b.length() > 0)
         addSegment(b.toString(), nFlags);
   }

   public final void clear()
   {
      lines.removeAllElements();
      segments.removeAllElements();

      offsetX = offsetY = 0;
      bold = false;
   }

   public final void layout
   (
      int x,
      int y,
      int right,
      int bottom,
      int flags
   )
   {
      int lastStyle = 0;
      int maxWidth = right-x;
      int maxHeight = bottom-y;
      Font iFont = null;
      int lineLength = 0;
      boolean rWrap = true;
      int i, ii;
      Segment seg; // a segment is a set of words on a line

      // flag 0x2000 turns word wrapping off
      if((flags & 0x2000) != 0)
         rWrap = false;

      this.boundsLeft = x;
      this.boundsTop = y;
      this.boundsRight = right;
      this.boundsBottom = bottom;

      scrollOffset = 0;

      if(GraphicsUtil.isDisabled() == false)
      {
         // font face and size are taken from the flags
         fontFace = flags & (Font.FACE_MONOSPACE | Font.FACE_PROPORTIONAL);
         if(fontFace != 0 && fontFace != Font.FACE_MONOSPACE && fontFace != Font.FACE_PROPORTIONAL)
            fontFace = 0;

         fontSize = flags & (Font.SIZE_LARGE | Font.SIZE_SMALL);
         if(fontSize != Font.SIZE_LARGE && fontSize != Font.SIZE_MEDIUM && fontSize != Font.SIZE_SMALL)
            fontSize = 0;

         if((flags & Font.STYLE_BOLD) == Font.STYLE_BOLD)
         {
            bold = true;
            iFont = GraphicsUtil.createFont(fontFace, Font.STYLE_BOLD, fontSize);
         }
         else
         {
            bold = false;
            iFont = GraphicsUtil.createFont(fontFace, Font.STYLE_PLAIN, fontSize);
         }
      }

      lineHeight = GraphicsUtil.fontHeight(iFont);
      visibleLineCount = maxHeight / lineHeight;

      topPadding = (boundsBottom-boundsTop-(visibleLineCount*lineHeight))/2;

      lines.removeAllElements();

      int line = -1;

      // convert the character flow into words, and fit them to screen
      for(i = 0; i < segments.size(); ++i) // i is segment
      {
         String text = ((Segment) segments.elementAt(i)).text;
         int nStyle = ((Segment) segments.elementAt(i)).flags;

         if(text.compareTo("\n") == 0) // new line?
         {
            // new line (forced, using "\n")
            lineLength = 0;
            ++line;
            continue;
         }

         if((nStyle & 0x1000) != 0)
         {
            // the segment continues the current line
            nStyle &= ~0x1000;
         }
         else
         {
            // new line (terminates the previous segment)
            lineLength = 0;
            ++line;
         }

         // select a new font for any new style setting
         if((lastStyle != nStyle) && (GraphicsUtil.isDisabled() == false))
         {
            iFont = GraphicsUtil.createFont(fontFace, bold ? nStyle | Font.STYLE_BOLD : nStyle, fontSize);
            lastStyle = nStyle;
         }

         int charWidth;

         int lastSpace = 0;
         int lSWidth = 0;

         int start = 0;

         int width = 0;

         for(ii = 0; ii < text.length(); ++ii)
         {
            // find out where the last space was, and the width up to that point
            if(rWrap == true)
               if(text.charAt(ii) == ' ')
               {
                  lastSpace = ii;
                  lSWidth = width;
               }

            // width of the next character
            if(text.charAt(ii) != '\n')
               charWidth = GraphicsUtil.charWidth(iFont, text.charAt(ii));
            else
               charWidth = 0;

            // does the word overflow the text area
            if(lineLength + charWidth > maxWidth)
            {
               if(rWrap == true) // toggle right wrapping (ie if ON then wrap words onto multiple lines)
               {
                  if(lastSpace > start) // was there a space suggesting a word boundary
                  {
                     // wrap nicely by going back to the space
                     ii = lastSpace;
                     width = lSWidth;
                  }
               }

               // store the word that fits best
               Segment o = new Segment();
               o.text = text.substring(start, ii);
               o.flags = nStyle;
               o.width = width;

               // the line number of the word; the rest goes on the next line
               o.line = line++;

               // push the word in the Vector
               lines.addElement(o);

               // start a new word (starts on this unprinted char ii)
               start = ii;

               lineLength = 0;
               width = 0;

               if(text.charAt(ii) == ' ')
               {
                  ++start; // skip the space following a wrapped word
                  continue;
               }
            }

            lineLength += charWidth;
            width += charWidth;
         }

         if(start < ii)
         {
            // store the rest of the segment
            Segment o = new Segment();
            o.text = text.substring(start, ii);
            o.flags = nStyle;
            o.width = width;

            o.line = line;

            // push the word in the Vector
            lines.addElement(o);
         }
      }

      lineCount = line + 1;

      // remove blanks at the start/end of lines
      int k = 0;

      for(i = 0; i < lines.size(); ++i) // i is segment counter
      {
         if(((Segment) lines.elementAt(i)).line != k)
         {
            // + remove blank spaces from the end of the previous line
            if(i > 0)
            {
               seg = (Segment) lines.elementAt(i - 1);
               if((seg.text.length() > 1) && (seg.text.charAt(seg.text.length() - 1) == ' '))
               {
                  // change the segment, then replace the original
                  seg.text = seg.text.substring(0,seg.text.length()-1);
                  lines.setElementAt(seg, i - 1);
               }
            }

            // + remove blank spaces from the beginning of the current line
            seg = (Segment) lines.elementAt(i);
            k = seg.line;
            if((seg.text.length() > 1) && (seg.text.charAt(0) == ' '))
            {
               // change the segment, then replace the original
               seg.text = seg.text.substring(1, seg.text.length());
               lines.setElementAt(seg, i);
            }
         }
      }
   }

   public final void scrollBy(int dY)
   {
      // a dY of 0 resets the scroll position
      if(dY == 0)
         scrollOffset = 0;
      else
         scrollOffset += dY;

      if(scrollOffset > lineCount - visibleLineCount)
         scrollOffset = lineCount - visibleLineCount;

      if(scrollOffset < 0)
         scrollOffset = 0;
   }

   public final void resetScroll()
   {
      scrollOffset = 0;
   }

   public final void pageDown()
   {
      scrollBy(visibleLineCount);
   }
   public final void pageUp()
   {
      scrollBy(-visibleLineCount);
   }

   public final boolean isAtEnd()
   {
      return (scrollOffset + visibleLineCount) >= lineCount;
   }

   public final void paint
   (
      Graphics g,
      boolean center,
      boolean showScrollbar
   )
   {
      int i, ii;

      int lastStyle = -1;
      Font savedFont = GraphicsUtil.currentFont(g);

      int l, fH = 0, yP;

      Segment seg;

      // find the first printed line
      for(i = 0; i < lines.size(); ++i)
      {
         if(((Segment) lines.elementAt(i)).line >= scrollOffset)
            break;
      }

      if(i == lines.size())
         return;

      // interline gap - spread the lines when they all fit
      if(lineCount < visibleLineCount)
         fH = ((visibleLineCount - lineCount) * lineHeight) / (lineCount + 1);

      // interline gap => lines + fH gap
      yP = lineHeight + fH;

      int lNum = -1;
      int nC = scrollOffset;
      int x = 0;

      for(ii = i; ii < lines.size(); ++ii)
      {
         seg = (Segment) lines.elementAt(ii);

         if(lNum != seg.line)
         {
            // drawing a new line: go to the right position
            if((seg.line - nC) < visibleLineCount)
            {
               lNum = seg.line;
               if(center)  // centered text
               {
                  // accumulate the widths of the words in the same line
                  l = seg.width;

                  for(i = ii + 1; i < lines.size(); ++i)
                  {
                     if(((Segment) lines.elementAt(i)).line == lNum)
                        l += ((Segment) lines.elementAt(i)).width;
                  }

                  x = (boundsRight - boundsLeft - l) / 2;

                  if(showScrollbar)
                     if(visibleLineCount >= lineCount) // if no scroll then +3 redundant space for the scrollbar
                        x += 3;
               }
               else
               {
                  // normal - no shift needed
                  x = 0;
               }
            }
            else break;
         }

         if((seg.flags != lastStyle) && (GraphicsUtil.isDisabled() == false))
         {
            lastStyle = seg.flags;

            // bold layout keeps all text bold
            if(bold)
               lastStyle |= Font.STYLE_BOLD;

            GraphicsUtil.setFont(g, GraphicsUtil.createFont(fontFace, lastStyle, fontSize));
         }

         // don't print newline chars
         if((seg.text.length() != 1) || (seg.text.charAt(0) != '\n'))
         {
            GraphicsUtil.drawString(g, seg.text, offsetX + boundsLeft + x, offsetY + boundsTop + topPadding + (seg.line - nC) * yP + fH, 0);

            x += seg.width;
         }
      }

      // restore the original font
      GraphicsUtil.setFont(g, savedFont);

      if(showScrollbar)
         if(visibleLineCount < lineCount)
         {
            // if lines do not fit on screen, then draw a scroller on the right side
            GraphicsUtil.fillTrack(g, boundsRight + 1, boundsTop, 6, boundsBottom - boundsTop + 1);

            int thumbSize = ((boundsBottom - boundsTop - 2) * visibleLineCount) / lineCount;
            int thumbPos = ((boundsBottom - boundsTop - 2) * scrollOffset) / lineCount;

            // at the very end a thumb that would normally cross over the visible area need adjusting to fit
            if(thumbPos + thumbSize + boundsTop + 2 >= boundsBottom - 1)
               thumbSize = boundsBottom - 1 - boundsTop - 2 - thumbPos;

            GraphicsUtil.fillThumb(g, boundsRight + 2 + 1, boundsTop + 1 + thumbPos + 1, 2, thumbSize);
         }
   }

}
