/*
 * Maps raw key codes to game actions and keeps one combined bit mask of held keys, movement and
 * shift in static fields. initKeyCodes records the canvas codes for the five game actions, and the
 * is*Key tests accept those codes plus fixed letter and digit aliases. pressKey and releaseKey set
 * or clear bits in keyFlags, setMovement turns signed speeds into directionFlags, and setShift
 * sets shiftFlag. Each of them returns state; pressKey, releaseKey and setMovement rebuild it as
 * the OR of the three masks. Call initKeyCodes before the tests, since the code fields start at 0.
 */
import javax.microedition.lcdui.Canvas;

/*
   Handles key states and movement.
*/

public final class KeyState
{      
   // game action key codes
   private static int upKey;
   private static int downKey;
   private static int leftKey;
   private static int rightKey;
   private static int fireKey;

   // keypress delays
   private static int minDelay = 1000;
   private static int maxDelay = 2000;

   // combined state bit flags. Movement uses 4 bits, shift a single bit.
   public static int state;
   
   /**
    * One bit per direction with a positive speed: 0x1 left, 0x2 right, 0x4 up, 0x8 down; only
    * setMovement and releaseKey recompute it.
    */
   private static int directionFlags;
   /**
    * Held-key bits: 0x01 up, 0x02 down, 0x04 left, 0x08 right, 0x10 fire, 0x20 to 0x4000 for
    * digits and several letters, and 0x8000 to 0x40000 for the remaining symbols.
    */
   public static int keyFlags;
   
   /**
    * Speeds are magnitudes; setMovement keeps at most one of each opposite pair above zero.
    */
   public static int upSpeed;
   public static int downSpeed;
   public static int leftSpeed;
   public static int rightSpeed;

   /**
    * Either 0x10 or 0, kept apart so every rebuild of state carries the shift bit.
    */
   private static int shiftFlag;

   public static void initKeyCodes(Canvas canvas)
   {
      if(canvas == null) throw new IllegalArgumentException("canvas");

      // left, right, up, down and fire use the key codes the canvas gives for the game actions
      upKey = canvas.getKeyCode(Canvas.UP);
      downKey = canvas.getKeyCode(Canvas.DOWN);
      leftKey = canvas.getKeyCode(Canvas.LEFT);
      rightKey = canvas.getKeyCode(Canvas.RIGHT);

      fireKey = canvas.getKeyCode(Canvas.FIRE);
   }
   
   // true if k is one of the up keys
   public static final boolean isUpKey(int k)
   {
      // Rejecting 0 first keeps this false while upKey is still 0 before initKeyCodes.
      if( k == 0 ) return false;

      if( k == upKey ) return true;

      // Letter and digit aliases accepted in addition to the canvas code.
      if( k == 'i' ) return true;
      if( k == '2' ) return true;
      if( k == 'e' ) return true;

      return false;
   }
   public static final boolean isDownKey(int k)
   {
      if( k == 0 ) return false;

      if( k == downKey ) return true;

      if( k == 'm' ) return true;
      if( k == '8' ) return true;
      if( k == 'x' ) return true;

      return false;
   }
   public static final boolean isLeftKey(int k)
   {
      if( k == 0 ) return false;  

      if( k == leftKey ) return true;

      if( k == 'j' ) return true;
      if( k == '4' ) return true;
      if( k == 's' ) return true;

      return false;
   }
   public static final boolean isRightKey(int k)
   {
      if( k == 0 ) return false;

      if( k == rightKey ) return true;

      if( k == 'l' ) return true;
      if( k == '6' ) return true;
      if( k == 'f' ) return true;

      return false;
   }

   // this does not include 0
   public static final boolean isFireKey(int k)
   {
      if( k == 0 ) return false;

      if( k == fireKey ) return true;
      // the on-screen fire button of the game
      if( k == 1005 ) return true;

      if( k == ' ' ) return true;
      if( k == '\n' ) return true;
      if( k == 'k' ) return true;
      if( k == '5' ) return true;
      if( k == 'd' ) return true;

      return false;
   }
   public static final boolean isHashKey(int k)
   {
      if( k == 0 ) return false;

      if( k == '#' ) return true;
      if( k == 'q' ) return true;

      return false;
   }
   public static final boolean isAtKey(int k)
   {
      if( k == 0 ) return false;

      if( k == '@' ) return true;
      if( k == 'p' ) return true;

      return false;
   }
   // soft keys and cancel as the host sends them; 1006 and 1007 are taps on the soft-key labels
   public static final boolean isLeftSoft(int k)
   {
      return k == -6 || k == 1006;
   }
   public static final boolean isRightSoft(int k)
   {
      return k == -7 || k == 1007;
   }
   public static final boolean isCancel(int k)
   {
      return k == -8;
   }
   /**
    * Returns the same fixed codes that isLeftSoft, isRightSoft and isCancel compare against.
    */
   public static final int leftSoftKey()
   {
      return -6;
   }
   public static final int rightSoftKey()
   {
      return -7;
   }
   public static final int cancelKey()
   {
      return -8;
   }
   public static final int upKey()
   {
      return upKey;
   }
   public static final int downKey()
   {
      return downKey;
   }
   public static final int leftKey()
   {
      return leftKey;
   }
   public static final int rightKey()
   {
      return rightKey;
   }
   public static final int getFireKey()
   {
      return fireKey;
   }
   public static final int getMinDelay()
   {
      return minDelay;
   }
   public static final int getMaxDelay()
   {
      return maxDelay;
   }
   public static int pressKey(int k)
   {
      // Only the first matching test sets a bit, in the order fire, left, right, up, down.
      if(isFireKey(k)) keyFlags |= 0x10;
      else if(isLeftKey(k)) keyFlags |= 0x04;
      else if(isRightKey(k)) keyFlags |= 0x08;
      else if(isUpKey(k)) keyFlags |= 0x01;
      else if(isDownKey(k)) keyFlags |= 0x02;

      // Digits shift 0x20 by their value, so '0' gives 0x20 and '5' gives 0x20<<5 = 0x400; this
      // chain runs apart from the action chain, so '5' sets both fire 0x10 and 0x400.
      if(k>='0' && k<='9') keyFlags |= 0x20<<(k-'0');
      else if(k=='a' || k=='*') keyFlags |= 0x8000;
      else if(k=='#') keyFlags |= 0x10000;
      else if(k=='q') keyFlags |= 0x20000;
      else if(k=='p') keyFlags |= 0x40000;
      else if(k=='0') keyFlags |= 0x20;
      else if(k=='w') keyFlags |= 0x40;
      else if(k=='e') keyFlags |= 0x80;
      else if(k=='r') keyFlags |= 0x100;
      else if(k=='s') keyFlags |= 0x200;
      else if(k=='d') keyFlags |= 0x400;
      else if(k=='f') keyFlags |= 0x800;
      else if(k=='y' || k=='z') keyFlags |= 0x1000;
      else if(k=='x') keyFlags |= 0x2000;
      else if(k=='c') keyFlags |= 0x4000;

      // directionFlags is not recomputed here, so state keeps the movement last set by setMovement
      // or releaseKey.
      state = keyFlags | directionFlags | shiftFlag;

      return state;
   }

   public static int releaseKey(int k)
   {
   
      // Rebuilt from the current speeds, the same way setMovement builds it, before the key bits
      // are cleared.
      directionFlags = 0;
      if(leftSpeed>0) directionFlags |= 0x1;
      if(rightSpeed>0) directionFlags |= 0x2;
      if(upSpeed>0) directionFlags |= 0x4;
      if(downSpeed>0) directionFlags |= 0x8;

      if(isFireKey(k)) keyFlags &= ~0x10;
      else if(isLeftKey(k)) keyFlags &= ~0x04;
      else if(isRightKey(k)) keyFlags &= ~0x08;
      else if(isUpKey(k)) keyFlags &= ~0x01;
      else if(isDownKey(k)) keyFlags &= ~0x02;

      // Clears the same bit pressKey set; releasing a key that was never pressed leaves keyFlags
      // unchanged.
      if(k>='0' && k<='9') keyFlags &= ~(0x20<<(k-'0'));
      else if(k=='a' || k=='*') keyFlags &= ~0x8000;
      else if(k=='#') keyFlags &= ~0x10000;
      else if(k=='q') keyFlags &= ~0x20000;
      else if(k=='p') keyFlags &= ~0x40000;
      else if(k=='0') keyFlags &= ~0x20;
      else if(k=='w') keyFlags &= ~0x40;
      else if(k=='e') keyFlags &= ~0x80;
      else if(k=='r') keyFlags &= ~0x100;
      else if(k=='s') keyFlags &= ~0x200;
      else if(k=='d') keyFlags &= ~0x400;
      else if(k=='f') keyFlags &= ~0x800;
      else if(k=='y'||k=='z') keyFlags &= ~0x1000;
      else if(k=='x') keyFlags &= ~0x2000;
      else if(k=='c') keyFlags &= ~0x4000;

      state = keyFlags | directionFlags | shiftFlag;

      return state;
   }
   // is this a movement key for game actions?
   public static boolean isMoveKey(int k)
   {
      // Checks only the four canvas codes, not the letter and digit aliases.
      if( k == upKey || k == downKey || k == leftKey || k == rightKey ) 
         return true;
      return false;
   }

   // set the shift state for game actions
   public static int setShift(boolean b)
   {
      // Updates state in place instead of rebuilding it, touching only bit 0x10.
      state &= ~0x10;
      shiftFlag = b? 0x10 : 0;
      state |= shiftFlag;

      return state;
   }
   // set movement for keyboard-based game actions
   public static int setMovement(int dirX, int dirY)
   {
      // The sign picks the direction and the magnitude is stored, zeroing the opposite speed.
      if( dirY>0 )
      {
         downSpeed = dirY;
         upSpeed = 0;
      }
      else if( dirY<0 )
      {
         upSpeed = -dirY ;
         downSpeed = 0;
      }
      else
      {
         upSpeed = 0;
         downSpeed = 0;
      }

      if( dirX>0 )
      {
         rightSpeed = dirX;
         leftSpeed = 0;
      }
      else if( dirX<0 )
      {
         leftSpeed = -dirX;
         rightSpeed = 0;
      }
      else
      {
         leftSpeed = 0;
         rightSpeed = 0;
      }

      // Example: setMovement(-3, 2) gives leftSpeed 3 and downSpeed 2, so directionFlags is 0x1 |
      // 0x8 = 0x9.
      directionFlags = 0;
      if(leftSpeed>0) directionFlags |= 0x1;
      if(rightSpeed>0) directionFlags |= 0x2;
      if(upSpeed>0) directionFlags |= 0x4;
      if(downSpeed>0) directionFlags |= 0x8;

      state = keyFlags | directionFlags | shiftFlag;

      return state;
   } 
}
