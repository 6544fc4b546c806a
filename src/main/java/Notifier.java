import javax.microedition.lcdui.Display;

/*
   Created by GameScreen while the game loads; nothing else is asked of it.
*/
public final class Notifier
{
   public Notifier(Display display)
   {
   }
}
