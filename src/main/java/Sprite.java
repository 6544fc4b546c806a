import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
   A sprite cut from a sheet image. Each frame has its source corner in frameOffsetX and
   frameOffsetY (x and y in the image). status is the frame drawn; a negative status hides the
   sprite.
*/
public final class Sprite
{
   public Image image;

   public int x;
   public int y;
   public int width;
   private int height;

   public int status;
   // animation step that update() advances
   public int frameIndex;
   private int frameCount;

   public int[] frameOffsetY;
   public int[] frameOffsetX;

   public Sprite(int frames)
   {
      frameOffsetY = new int[frames];
      frameOffsetX = new int[frames];
      frameCount = frames;
   }

   /*
      Frames of w by h lie side by side from (x, y), going on at x in the next row when the
      image ends. The sprite starts again at frame 0.
   */
   public void setImage(Image image, int x, int y, int w, int h, int frames)
   {
      this.image = image;
      width = w;
      height = h;
      frameCount = frames;

      int fx = x;
      int fy = y;
      for (int i = 0; i < frames; i++)
      {
         if (fx + w > image.getWidth() && fx > x)
         {
            fx = x;
            fy += h;
         }
         frameOffsetX[i] = fx;
         frameOffsetY[i] = fy;
         fx += w;
      }
      status = 0;
      frameIndex = 0;
   }

   public void setPosition(int x, int y)
   {
      this.x = x;
      this.y = y;
   }

   public void update()
   {
      frameIndex = (frameIndex + 1) % frameCount;
      status = frameIndex;
   }

   public void draw(Graphics g)
   {
      draw(g, x, y, x + width, y + height);
   }

   // draws the current frame clipped to the rectangle from (left, top) to (right, bottom)
   public void draw(Graphics g, int left, int top, int right, int bottom)
   {
      if (status < 0 || image == null)
         return;

      int x1 = Math.max(left, x);
      int y1 = Math.max(top, y);
      int x2 = Math.min(right, x + width);
      int y2 = Math.min(bottom, y + height);
      if (x2 <= x1 || y2 <= y1)
         return;

      g.setClip(x1, y1, x2 - x1, y2 - y1);
      g.drawImage(image, x - frameOffsetX[status], y - frameOffsetY[status], Graphics.TOP | Graphics.LEFT);
   }
}
