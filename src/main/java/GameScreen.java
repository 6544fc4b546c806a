/*
 * Runs a MIDP game canvas as a state machine driven by one worker thread. Each pass of run drains
 * queued pointer events, lets updateTimers dispatch one pending key by gameState, advances
 * BreakoutGame while a game is unpaused, paints the current screen into the off-screen buffer and
 * sleeps out frameDelay. setState switches gameState and runs each screen's entry work, such as
 * loading images or starting a game. Platform callbacks for keys, pointer, size and visibility
 * mostly set static fields that the next frame consumes. Menu, help, language, sound, score,
 * keypad and gmg screens are handled here; other states go to BreakoutGame, and settings persist
 * in the "Cfg" record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so the platform callbacks and the game thread share one copy. The
 * constructor stores the canvas in instance so static code can reach it, its display and repaint.
 */
public final    class   GameScreen extends GameCanvas implements Runnable, CommandListener
{
    /**
     * Index into menuData of the highlighted menu row, or -1 for none. The values 5000 and 5001
     * stand for the "UP" and "DOWN" scroll rows that paintMenuItems draws and hitTestMenu returns.
     */
    public static int            selectedIndex = -1;
    /**
     * Position of the latest press or drag, read by drawLabel to show a pressed label;
     * handlePointerReleased sets both back to -1.
     */
    public static int            pointerX    = -1;
    public static int            pointerY    = -1;


    /**
     * The state left by the last real change in setState. handleScoreKey goes back to it, while
     * onGameOver and submitName force it to 1 so the score table exits to the menu.
     */
    private static int  previousState = -1;


    /**
     * Set to screenGraphics by paint. findItemAt and hitTestMenu take their row height from its
     * current font, so they need paint to have run at least once.
     */
    private static Graphics backBuffer;


    public static  Init   midlet;

    /**
     * Key code waiting for updateTimers, which takes it, zeroes it and handles one per frame, so
     * only the latest press between two frames survives. Pointer handlers also post codes here,
     * including 1006 and 1007 for taps on the two labels.
     */
    public  static int      pendingKey;
    public static GameScreen    instance;
    public static Font          fontMain;


    public static Font fontSmall;


    public static HighScoreTable    highScoreTable;
    public static Notifier       notifier;
    public static SoundPlayer    soundPlayer;
    public static LocaleStrings  stringTable;
    public static TextView       textBox;
    /**
     * Packed line table filled by wrapText for the gmg page text, in the same layout as
     * landscapeLines, with room for 20 lines.
     */
    public static int[]          textWidths;
    /**
     * Number of wrapped lines in textWidths; keyPressedReset and openPlatformUrl set it to -1 when
     * the page is left.
     */
    public static int            textLines;
    public static String textMessage;
    /**
     * True when the "gmg-enabled" property is not "true", or when none of "gmg-alter-text",
     * "gmg-alter-image" and "gmg-url" is set; it hides menu entry 46.
     */
    public static boolean    gmgDisabled;
    private static String gmgAlterText;
    private static String alterImageUrl;
    private static String gmgUrl;
    private static String gmgText;
    private static String gmgImage;
    /**
     * Set when "gmg-url" is missing: state 46 then shows the alternate text and image with a
     * single OK box instead of a yes/no choice.
     */
    private static boolean    gmgNoUrl;
    /**
     * Choice on the gmg page: 0 is the upper box, which opens the URL, and 1 the lower box, which
     * returns to the menu.
     */
    private static int            optionIndex;
    private static Image     optionImage;
    public Display         display;
    public static  int          screenWidth;
    public static  int          screenHeight;
    /**
     * Frame length in milliseconds. run sleeps whatever is left of it after each frame, and play
     * copies BreakoutGame.frameDelay into it.
     */
    private static int            frameDelay = 80;
    /**
     * Set when initResources finishes; drawSplash moves on to the menu flow once 1000 ms have
     * passed since then.
     */
    private static long           splashStartTime;
    private static int            frameCount = 0;
    /**
     * Splash progress from 0 to 100, only ever raised by setProgress.
     */
    private static int            loadPercent;



    /**
     * Sixteen-step colour ramp that climbs to 16777215 (0xFFFFFF) and falls back. Stepping an
     * index through it with wrap-around gives the pulsing text in menus, arrows and the score
     * table.
     */
    public static final int[] colorCycle = {
        2105376, 4210752, 6316128, 8421504, 10526880, 12632256,
        14737632, 15790320, 16777215, 15790320, 14737632, 12632256,
        10526880, 8421504, 6316128, 4210752
    };



    /**
     * Reused for building the sound menu label, so no new buffer is made each frame.
     */
    public static StringBuffer textBuilder;
    /**
     * While true, paint shows only the wrapped "fct" message and updateTimers handles no keys; it
     * is set whenever the screen is wider than tall after loading.
     */
    private static boolean          landscapeShown;
    /**
     * Up to 8 wrapped lines of the landscape message; a landscapeLineCount of -1 makes paint wrap
     * the text again.
     */
    private static int[]            landscapeLines = new int[8];
    private static int              landscapeLineCount = -1;
    /**
     * 0 when not yet known, 1 when the big font was in use before the landscape message and must
     * be turned back on, -1 when it was not.
     */
    private static int              fontRestore;
    /**
     * selectedItem at the last full paint of the language list; a different value forces a full
     * redraw.
     */
    private static int              lastHighlight;
    private static int              listTop;
    /**
     * Pixel gap between language rows. It stays -1 until paintLanguageSelect sets it to 30, and
     * findItemAt uses the same value to hit-test those rows.
     */
    private static int              rowSpacing = -1;


    /**
     * Help text scroll offset at the last paint; -1 forces the next paint.
     */
    private static int              lastScrollOffset = -1;
    private static int              introFlag;

    /**
     * Horizontal shift into a label image passed to drawLabel, so a strip image can show a frame
     * other than its left edge.
     */
    private static int              label1Shift;


    private static int              label2Shift;


    /**
     * Height of fontSmall, set in startMenu and used to centre label text vertically.
     */
    private static int              fontHeight;
    /**
     * How far both soft-key labels have slid down, in pixels; -1 hides them until the next
     * setLabel or setState resets it to 0.
     */
    private static int              slideOffset;
    /**
     * Time of the first key handled in states 2, 3 or 40, which starts the label slide; 0 means no
     * slide is running.
     */
    private static long             slideStartTime;


    /**
     * Current screen: 0 splash, 1 main menu, 2 play, 3 help, 4 resume, 5 exit, 12 language, 16
     * sound question, 17 exit question, 40 scores, 41 name prompt, 46 and 49 gmg pages, 51 keypad.
     * Other values are handled by BreakoutGame.
     */
    public static int              gameState;

    /**
     * 1 while the game is paused; run stops calling updateBall and paint draws nothing of the
     * game.
     */
    public static  byte             pausedFlag;
    /**
     * Set to 1 as the last step of initResources; before that, paint only shows the splash.
     */
    private static byte             initialized;
    /**
     * 1 while paint is drawing a frame. During that time updateTimers holds keys back and
     * pauseGame defers its work through pendingPause.
     */
    private static byte             paintBusy;
    /**
     * 1 mutes sound, which is the default before settings are read, and 0 plays it; saved with the
     * settings.
     */
    public static byte              soundMuted = 1;
    public static byte              cfgFlag2;
    /**
     * 1 while a game can be resumed. This makes menu entry 4 visible and lets a landscape rotation
     * pause the game.
     */
    public static byte              hasContinue;
    /**
     * 1 after loadSettings read a record or saveSettings wrote one.
     */
    private static byte             settingsLoaded;
    /**
     * 1 makes paintHelp rebuild its text; setState and sizeChanged set it.
     */
    private static byte             redrawNeeded = 1;
    /**
     * Starts true, so the frame drawing in paint and the key handling in updateTimers wait until
     * run has created the screen objects. updateTimers also holds it true while it dispatches a
     * key.
     */
    public static boolean           inputLocked    = true;
    /**
     * Asks the current screen for a full repaint; screens that draw only their changes clear it
     * after a full paint.
     */
    public static boolean           needsRedraw    = true;
    private static Graphics         screenGraphics;
    /**
     * Set when state 5 is reached. run leaves its loop on the next check, then saves and destroys
     * the MIDlet.
     */
    private static byte             exitRequested;
    /**
     * Set by pauseGame when a frame is being painted; the end of paint then carries out the pause.
     */
    public static byte              pendingPause;
    private static Image            splashImageTop;
    private static Image            splashImageBottom;


    /**
     * Sound id from soundPlayer.load for the score table; -1 until loaded.
     */
    public static int               highScoreSong = -1;


    public static Font fontMono;


    private static Image            menuBackground;
    private static String           scoreHeader;


    /**
     * Formatted score rows, built on the first paint of the table. handleScoreKey sets it to null
     * so new scores show on the next visit.
     */
    private static StringBuffer[]   scoreLines;
    private static int              scoreHeaderX;
    private static int              scoreHeaderY;
    private static int              scoreColorIndex;
    private static int              scoreRowWidth;
    private static int              scoreTotalHeight;
    /**
     * Vertical offset of the list inside the score area. It starts at the area height, so rows
     * scroll in from below. scrollDir 0 moves up and 1 moves down.
     */
    private static int              scrollY = -1;
    private static int              scrollDir;
    private static int              scoreRowHeight;
    private static int              scoreX;
    private static int              scoreTop;
    private static int              scoreAreaHeight;
    private static int              scoreRowLength;
    private static int              scoreFontDelta;
    /**
     * Digit count of the first score; later scores are padded with leading spaces to this width.
     */
    private static int              scoreDigits;
    private static String           enterNameText;
    private static String           wellDoneText;


    /**
     * Name offered on the keypad and stored with the settings.
     */
    public static String playerName = "HERO";

    private static Font fontTitle;

    /**
     * Zero-based table row of the score just entered, drawn with its red channel forced high; -1
     * for none.
     */
    public static int               highlightRow = -1;
    /**
     * Score held by onGameOver until submitName adds it under the typed name.
     */
    private static int              pendingScore;
    /**
     * 1 asks the next screen that plays music to start its track; that screen clears it.
     */
    public static byte              musicPending;
    public static Image             titleImage;
    /**
     * 1 makes paintMenuItems keep needsRedraw set for one more frame; moveMenuSelection and
     * showNotify set it.
     */
    public static byte              selectPending = 1;
    /**
     * Position in colorCycle for the menu and language highlights, advanced once per paint.
     */
    private static int              colorIndex;
    /**
     * Character step for drawArrows, set from the widths of the arrow characters in use.
     */
    private static int              arrowWidth;
    private static int              scrollPhase = 0;
    /**
     * Left edge of the centred text that drawArrows frames. It is kept between calls, so a call
     * with center 0 reuses it.
     */
    private static int              arrowBaseX;
    /**
     * Rotates the arrow colours by one step per drawArrows call.
     */
    private static int              arrowPhase;
    private static int              transitionMode;
    private static byte             restartFlag;
    /**
     * Number of menuData entries that pass the visibility filter, set by setMenuData.
     */
    public static int               menuItemCount;
    /**
     * Frames left before a pending multi-tap character is committed; appendTextKey sets it to 15.
     */
    private static int              commitDelay = 0;
    /**
     * Committed text of the keypad field. textCursor holds the pending character: "-" when there
     * is none, or "" when setTextValue got a full-length value.
     */
    private static String           textValue = "";
    private static String           textCursor = "-";
    /**
     * Key that produced the pending character, so that repeated presses of that key cycle its
     * letters; -1 after a commit or deletion.
     */
    private static int              lastTextKey = 0;
    private static int              tapCount = 0;
    /**
     * True until appendTextKey first handles a key, which then drops the initial text; nothing
     * here sets it back to true.
     */
    private static boolean          textFresh = true;
    /**
     * Length limit for the keypad field, set by openKeypad.
     */
    private static int              textMaxLen = 16;
    /**
     * When true, a key enters only the digit at the end of its letter string.
     */
    private static boolean numericMode             = false;


    /**
     * Index i here selects keyLetters[i], so both arrays must keep the same order and length.
     */
    public static int[]             keyCodes = {
        KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8,
        KEY_NUM9, KEY_STAR, KEY_POUND
    };
    /**
     * Letters for each key in keyCodes order, filled with twelve strings by initResources and
     * reloadStrings. Pressing a key repeatedly walks its string, ending on the digit or symbol.
     */
    public static String[]          keyLetters = new String[8];


    // queued pointer events as (x, y, type) triples
    private static int[] pointerEvents = new int[30];
    /**
     * Number of ints queued, three per event, not the number of events.
     */
    private static int   pointerEventCount;
    /**
     * startY and startX hold the last pointer position; dragY and dragX add up the motion since
     * then, for scrolling and swipes.
     */
    private static int startY;
    private static int dragY;
    private static int startX;
    private static int dragX;
    /**
     * Set when a press or drag has already acted, so the following release does not also post the
     * fire key.
     */
    public static boolean       pointerHandled = false;
    public static Image     keypadImage;
    public static String keypadTitle;
    /**
     * States that keypad confirm and keypad cancel lead to, both set by openKeypad.
     */
    public static int           keypadOkState = -1;
    public static int           keypadBackState = -1;
    /**
     * Keypad button under the pointer, drawn darkened by paintKeypad; -1 for none.
     */
    public static int           keypadSelected = -1;
    public static int           keypadY;
    public static int           keypadX;
    /**
     * Half of keypadY. The title is drawn above this line and the text field below it.
     */
    public static int           keypadMidY;
    /**
     * Fifteen keypad buttons of five ints each: x, y, width, height, and the key code passed to
     * appendTextKey, or -1 for buttons 12 to 14 (delete, cancel, confirm). x and y are relative to
     * keypadX and to a point 20 px above keypadY.
     */
    public static final int[]       keypadButtons =
    {
        2, 21, 51, 51, 49, 53, 21, 51, 51, 50, 104, 21, 51, 51, 51, 2, 72,
        51, 51, 52, 53, 72, 51, 51, 53, 104, 72, 51, 51, 54, 2, 123, 51, 51,
        55, 53, 123, 51, 51, 56, 104, 123, 51, 51, 57, 2, 174, 51, 51, 42, 53,
        174, 51, 51, 48, 104, 174, 51, 51, 35, 163, 21, 53, 51, -1, 163, 72,
        53, 51, -1, 163, 123, 53, 51, -1
    };
    /**
     * commandAction matches incoming commands against these by label reference and turns them into
     * soft-key presses.
     */
    public static Command       softKeyLeft;
    public static Command       softKeyRight;
    public static Image         menuLogo;
    /**
     * Menu entries as state ids. Negative values are separators, and moveMenuSelection passes the
     * chosen id straight to setState.
     */
    public static byte[]        menuData;
    /**
     * While 0, updateLabels puts the menu button on the right label during play.
     */
    private static byte         buttonState = 0;
    /**
     * Index into menuData of the current menu entry, starting at 2; savedMenuMode keeps it while
     * other screens run.
     */
    public static int           menuMode = 2;
    public static int           savedMenuMode;
    /**
     * Bounds of the two soft-key labels, set by setLabel: label 1 at the bottom-left and label 2
     * at the bottom-right.
     */
    public static int           label1X;
    public static int           label1Y;
    public static int           label1W;
    public static int           label1H;
    public static int           label2X;
    public static int           label2Y;
    public static int           label2W;
    public static int           label2H;
    public static int           logoX;
    public static int           logoY;
    private static String       label1Text;
    private static String       label2Text;
    private static Image        label1Image;
    private static Image        label2Image;
    /**
     * True until the sound question is answered; until then the language screen leads to that
     * question instead of the menu.
     */
    private static boolean      firstRun = true;
    public static int           startLevelIndex;
    /**
     * Index of the chosen locale in LocaleStrings.getLocales(), saved with the settings; also the
     * highlighted row on the language screen.
     */
    public static int           selectedItem;
    public static int           titleSong  = -1;
    /**
     * Id of the track playing, -2 after stopMusic and -1 after a non-zero-mode request; playSound
     * compares against it to avoid restarting a track.
     */
    public static int           musicTrackId;

    private static Image        buttonsImage;

    private static String       menuLabel;
    private static String       yesText;
    private static String       noText;

    static
    {
        new Random();
    }


    /**
     * Loads the splash images before starting the thread, because the first frames draw them while
     * initResources is still running. The thread is started last, after every field it reads has
     * been set.
     */
    public GameScreen(Init init, Display display)
    {
        super(false);
        setFullScreenMode(true);
        instance = this;
        splashImageTop = GraphicsUtil.loadImage("/de1.png");
        splashImageBottom = GraphicsUtil.loadImage("/de2.png");
        GraphicsUtil.setCanvas(this);
        KeyState.initKeyCodes(this);
        midlet = init;
        this.display = display;
        this.display.setCurrent(this);
        textWidths = new int[20];
        System.gc();
        gameThread = new Thread(this);
        gameThread.start();
    }


    /**
     * When the app is hidden during unpaused play, the game is paused and the menu is shown. Music
     * stops before any state returned by pauseGame is applied.
     */
    public final void hideNotify()
    {
        int newState = -1;
        needsRedraw = true;
        if (gameState == 2 && pausedFlag == 0)
        {
            newState = pauseGame();
            selectPending = 0;
        }
        // Clears KeyState.keyFlags so no key state carries over the hide.
        KeyState.keyFlags = 0;
        stopMusic();
        if (newState != -1)
        {
            setState(newState);
        }
    }






    /**
     * On return, a game still in state 2 is paused if hideNotify did not already do it, because
     * pauseGame acts only while pausedFlag is 0. selectPending makes the menu repaint fully.
     */
    public final void showNotify()
    {
        int newState = -1;
        needsRedraw = true;
        if (gameState == 2)
        {
            newState = pauseGame();
        }
        selectPending = 1;
        KeyState.keyFlags = 0;
        if (newState != -1)
        {
            setState(newState);
        }
    }






    /**
     * Draws one frame for the current gameState into the off-screen buffer and pushes it with
     * flushGraphics. The landscape message overrides every state, and a pause requested during the
     * frame is carried out after the flush.
     */
    public final void paint(Graphics g)
    {
        // The host's GameCanvas shows the off-screen buffer through paint, so a call from the
        // platform copies the buffer that the game thread draws; while loading it draws the splash.
        if (g != screenGraphics && screenGraphics != null)
        {
            // Until initResources finishes, platform repaints such as those from setProgress draw
            // the splash into the buffer first, so progress shows.
            if (initialized == 0)
            {
                drawSplash(screenGraphics);
            }
            super.paint(g);
            return;
        }
        // Any frame drawn in a landscape size after loading switches to the message screen, even
        // if sizeChanged was not called.
        if (initialized == 1 && screenWidth > screenHeight)
        {
            landscapeShown = true;
        }
        if (landscapeShown && stringTable != null)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            // Remembers once whether the big font was on, then turns it off so the message uses
            // the plain fontSmall.
            if (fontRestore == 0)
            {
                fontRestore = GraphicsUtil.usesBigFont() ? 1 : -1;
                GraphicsUtil.setBigFont(false);
            }
            GraphicsUtil.setColor(g, 16777215);
            GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
            GraphicsUtil.setFont(g, fontMain);
            GraphicsUtil.setColor(g, 0);
            // Makes sure a locale is loaded so "fct" can be fetched.
            if (LocaleStrings.getCurrentLocale() == null)
            {
                LocaleStrings.loadLocale(0);
                LocaleStrings.getString("fct");
            }
            Font savedFont = GraphicsUtil.currentFont(g);
            GraphicsUtil.setFont(g, fontSmall);
            // Wraps only when the count was reset to -1, since the text and width do not change
            // between frames.
            if (landscapeLineCount < 0)
            {
                landscapeLineCount = GraphicsUtil.wrapText(LocaleStrings.getString("fct"),
                                                        screenWidth, landscapeLines,
                                                        GraphicsUtil.currentFont(g));
            }
            int lineH = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(g));
            // Centres the block vertically: 3 lines of 16 px on a 240 px high screen start at y =
            // (240 - 48) / 2 = 96.
            int y = (screenHeight - landscapeLineCount * lineH) / 2;
            for (int i = 0; i < landscapeLineCount; i++)
            {
                // Each landscapeLines entry packs one wrapped line: bits 18 and up hold the start
                // offset (14 bits), bits 10-17 the character count (8 bits) and bits 0-9 the pixel
                // width (10 bits). For example, start 5, count 12 and width 80 pack to 1323088. A
                // field read back this way can never exceed 255 characters or 1023 pixels.
                int start = landscapeLines[i] >> 18 & 0x3FFF;
                int length = landscapeLines[i] >> 10 & 0xFF;
                int width = landscapeLines[i] >> 0 & 0x3FF;
                GraphicsUtil.drawString(g,
                                        LocaleStrings.getString("fct").substring(start,
                    start + length),
                                        (screenWidth - width) / 2, y, 0);
                y += lineH;
            }
            GraphicsUtil.setFont(g, savedFont);
            flushGraphics();
            return;
        }
        ++frameCount;
        // Screens that report no change leave this false, and the labels are then not redrawn over
        // them.
        boolean changed = true;
        if (exitRequested == 1)
        {
            paintBusy = 0;
            return;
        }
        // paintBusy stops a nested frame, and inputLocked stops drawing before run has finished
        // setup or while a key is being handled.
        if (paintBusy != 1&& !inputLocked)
        {
            paintBusy =1;
            if (screenGraphics == null)
            {
                screenGraphics = getGraphics();
            }
            Graphics g2 = screenGraphics;
            backBuffer = screenGraphics;
            if (fontMain != null)
            {
                GraphicsUtil.setFont(backBuffer, fontMain);
            }
            backBuffer.setClip(0, 0, screenWidth, screenHeight);
            if (gameState != -1)
            {
                if (gameState == 0)
                {
                    drawSplash(backBuffer);
                }
                else if (gameState == 12)
                {
                    paintLanguageSelect(backBuffer);
                }
                else if (gameState == 1)
                {
                    // Starts the title song on the first menu frame after musicPending was set, if
                    // sound is on.
                    if (gameState == 1 && musicPending == 1 && soundMuted == 0)
                    {
                        musicPending = 0;
                        playSound(titleSong, 0);
                        needsRedraw = true;
                    }
                    backBuffer.setClip(0, 0, screenWidth, screenHeight);
                    GraphicsUtil.setColor(backBuffer, 0);
                    GraphicsUtil.fillRect(backBuffer, 0, 0, screenWidth,
                                          screenHeight);
                    if (menuLogo != null)
                    {
                        // Centres the logo on the screen.
                        logoX =  (screenWidth - menuLogo.getWidth()) / 2;
                        logoY = (screenHeight - menuLogo.getHeight()) / 2;
                        GraphicsUtil.drawImage(backBuffer, menuLogo, logoX, logoY, 0);
                    }
                    drawLabelImage(backBuffer, 0, 3, 0, 0, titleImage,
                                   0, 0, 0, 0, null, 0, 0);
                    // The logo terms cancel, so the menu area starts at x 0, 20 px below the title
                    // image, and is 220 px tall. Rows use colour 11382110, and the selected row
                    // uses the current cycle colour.
                    paintMenuItems(backBuffer, menuData,
                                   -logoX + logoX,
                                   titleImage.getHeight() + 20 - logoY + logoY,
                                   screenWidth, 220, 11382110,
                                   colorCycle[colorIndex], menuItemCount);
                    // Advances the pulse one step per frame, wrapping after 16.
                    ++colorIndex;
                    colorIndex %= colorCycle.length;
                }
                else if (gameState == 3)
                {
                    paintHelp(backBuffer);
                }
                else if (gameState == 51)
                {
                    paintKeypad(backBuffer);
                }
                else if (gameState == 46)
                {
                    // Without a URL, the page shows the alternate text with a single OK box.
                    if (!gmgNoUrl)
                    {
                        paintGmgPage(backBuffer, false);
                    }
                    else
                    {
                        paintGmgPage(backBuffer, true);
                    }
                }
                else if (gameState == 49)
                {
                    paintGmgPage(backBuffer, true);
                }
                else if (gameState == 16 || gameState == 17)
                {
                    // Sound and exit questions: white text from textBox on black, with yes and no
                    // on the labels.
                    backBuffer.setClip(0, 0, screenWidth, screenHeight);
                    if (gameState == 16)
                    {}
                    GraphicsUtil.setColor(backBuffer, 0);
                    GraphicsUtil.fillRect(backBuffer, 0, 0, screenWidth,
                                          screenHeight);
                    GraphicsUtil.setColor(backBuffer, 16777215);
                    textBox.paint(backBuffer, true, true);
                }
                else if (gameState == 2)
                {
                    // While paused, nothing of the game is drawn here.
                    if (pausedFlag == 0)
                    {
                        changed &=
                            BreakoutGame.paintGame(backBuffer,
                                                   needsRedraw);
                        // paintGame may change gameState, so frameDelay is taken over only while
                        // play continues.
                        if (gameState == 2)
                        {
                            needsRedraw = false;
                            frameDelay = BreakoutGame.frameDelay;
                        }
                        // While the labels slide off, paintArea redraws the game under both label
                        // rectangles before the labels are drawn at their new offset.
                        if (changed && slideOffset > 0 &&
                            slideStartTime != 0L)
                        {
                            if (label1Text != null || label1Image != null)
                            {
                                BreakoutGame.paintArea(g2, label1X,
                                    label1Y, label1W, label1H);
                            }
                            if (label2Text != null || label2Image != null)
                            {
                                BreakoutGame.paintArea(g2, label2X,
                                    label2Y, label2W, label2H);
                            }
                        }
                    }
                }
                else if (gameState == 41)
                {
                    paintTextBox(backBuffer);
                }
                else if (gameState == 40)
                {
                    paintScoreTable(backBuffer);
                }
                else
                {
                    // State 5 blacks the screen on a full redraw and sets exitRequested, which
                    // ends run.
                    if (gameState == 5)
                    {
                        if (needsRedraw)
                        {
                            GraphicsUtil.setColor(backBuffer, 0, 0, 0);
                            GraphicsUtil.fillRect(backBuffer, 0, 0, screenWidth, screenHeight);
                        }
                        exitRequested = 1;
                        return;
                    }
                    // Any other state is drawn by BreakoutGame.paintMenu on the screen graphics.
                    changed &= BreakoutGame.paintMenu(g2, gameState);
                }
            }
            if (changed)
            {
                drawLabel(g2, 0, label1Shift);
                drawLabel(g2, 1, label2Shift);
            }
            // Pushes the buffer to the display.
            flushGraphics();
            // A pause requested while this frame was drawn is done now: a state from exitGame
            // wins, otherwise the menu opens with the resume entry selected.
            if (pendingPause == 1)
            {
                int pauseState = BreakoutGame.exitGame();
                pendingPause = 0;
                if (pauseState != -1)
                {
                    setState(pauseState);
                    paintBusy =0;
                    return;
                }
                menuMode = 1;
                setState(1);

            }
            // Clears the guard so the next frame can draw.
            paintBusy =0;
        }
    }


    /**
     * Runs on the platform event thread. It records the press in KeyState and queues the code for
     * updateTimers; a code of 0 is not queued.
     */
    public final void keyPressed(int keyCode)
    {
        KeyState.pressKey(keyCode);

        if (keyCode != 0)
        {
            pendingKey = keyCode;
        }
    }

    /**
     * Only updates KeyState; releases never reach updateTimers.
     */
    public final void keyReleased(int keyCode)
    {
        KeyState.releaseKey(keyCode);
    }

    /**
     * Commands are matched by label reference, not by equals, and turned into soft-key presses so
     * they follow the normal key path.
     */
    public final void commandAction(Command c,
                                    Displayable disp)
    {
        if(softKeyLeft != null &&  softKeyLeft.getLabel() == c.getLabel())
        {
            GameScreen.instance.keyPressed(KeyState.leftSoftKey());
        }
        else if(softKeyRight != null &&  softKeyRight.getLabel() == c.getLabel())
        {
            GameScreen.instance.keyPressed(KeyState.rightSoftKey());
        }
    }

    /**
     * A landscape size shows the full-screen message and pauses a game in progress. Back in
     * portrait, the big font is restored and pauseToMenu runs the pause path.
     */
    public final void sizeChanged(int w, int h)
    {
        screenWidth = w;
        screenHeight = h;
        needsRedraw = true;
        redrawNeeded = 1;
        // BreakoutGame gets the new size before any state logic runs.
        BreakoutGame.setScreenSize(screenWidth,
                                   screenHeight);
        if (initialized == 1)
        {
            if (screenWidth > screenHeight)
            {
                // Forces the message to be re-wrapped for the new width.
                landscapeLineCount = -1;
                landscapeShown = true;
                // Only the flag is set here; the move to the menu happens when portrait returns.
                if (hasContinue == 1 && pausedFlag == 0)
                {
                    pausedFlag = 1;
                }
            }
            else if (landscapeShown)
            {
                landscapeShown = false;
                landscapeLineCount = -1;
                if (fontRestore == 1)
                {
                    GraphicsUtil.setBigFont(true);
                }
                fontRestore = 0;
                // pausedFlag is cleared first because pauseGame acts only when it is 0.
                // pauseToMenu then sets it again and opens the menu.
                if (hasContinue == 1 || pausedFlag == 1)
                {
                    pausedFlag = 0;
                    pauseToMenu();
                }
            }
        }
    }


    /**
     * In states 2 and 4, while buttonState is 0, the right label shows menuLabel with the first
     * third of buttonsImage as its frame. States 16 and 17 get yes on the left and no on the
     * right. Other states keep the labels that setState cleared.
     */
    private static void updateLabels()
    {
        if (gameState != 4 && gameState != 2)
        {
            if (gameState == 16 || gameState == 17)
            {
                setLabel(yesText, 0, null, 0, 0);
                setLabel(noText, 1, null, 0, 0);
            }
        }
        else
        {
            if (buttonState == 0)
            {
                setLabel(menuLabel, 1, buttonsImage,
                         0, buttonsImage.getWidth() / 3);
                return;
            }

        }
    }


    /**
     * str or img supply the label. A nonzero frameWidth is used as the width, so a strip image
     * shows only its first frame. imageShift is the horizontal shift that drawLabel applies. Text
     * labels are a fixed 96 by 32 px. Label 0 is anchored bottom-left and label 1 bottom-right.
     * Every call restarts the slide.
     */
    private static void setLabel(String str,
                                 int type,
                                 Image img,
                                 int imageShift,
                                 int frameWidth)
    {
        if (type == 0)
        {
            label1Text = str;
            label1Image = img;
            if (label1Image == null)
            {
                if (label1Text == null)
                {
                    // With nothing to show, the label stays cleared and its bounds keep their old
                    // values.
                    return;
                }
                GraphicsUtil.stringWidth(fontSmall, label1Text);
                label1W = 96;
                label1H = 32;
            }
            else
            {
                if (frameWidth != 0)
                {
                    label1W = frameWidth;
                }
                else
                {
                    label1W = label1Image.getWidth();
                }
                label1H = label1Image.getHeight();
                label1Shift = imageShift;
            }
            label1X = 0;
            // Both labels sit on the bottom edge, using the height just chosen.
            label1Y = screenHeight - label1H;
        }
        else if (type == 1)
        {
            label2Text = str;
            label2Image = img;
            if (label2Image == null)
            {
                if (label2Text == null)
                {
                    return;
                }
                GraphicsUtil.stringWidth(fontSmall, label2Text);
                label2W = 96;
                label2H = 32;
            }
            else
            {
                if (frameWidth != 0)
                {
                    label2W = frameWidth;
                }
                else
                {
                    label2W = label2Image.getWidth();
                }
                label2H = label2Image.getHeight();
                label2Shift = imageShift;
            }
            label2X = screenWidth - label2W;
            label2Y = screenHeight - label2H;
        }
        slideStartTime = 0L;
        slideOffset = 0;
    }

    /**
     * A cleared slot is skipped by drawLabel and by the tap checks in handlePointerReleased.
     */
    private static void clearLabel(int index)
    {
        if (index == 0)
        {
            label1Text = null;
            label1Image = null;
        }
        else if (index == 1)
        {
            label2Text = null;
            label2Image = null;
        }
    }


    /**
     * Draws one soft-key label inside a clip that shrinks as the label slides down. imageOffset
     * shifts an image left to pick a frame of a strip.
     */
    private static void drawLabel(Graphics g,
                                  int index,
                                  int imageOffset)
    {
        int strWidth = -1;
        int labelX,
            labelY,
            labelW,
            labelH;
        String str;
        Image img;
        if (index == 0)
        {
            labelX = label1X;
            labelY = label1Y;
            labelW = label1W;
            labelH = label1H;
            str = label1Text;
            img = label1Image;
        }
        else
        {
            labelX = label2X;
            labelY = label2Y;
            labelW = label2W;
            labelH = label2H;
            str = label2Text;
            img = label2Image;
        }
        if (str == null && img == null)
        {
            return;
        }
        // -1 means the slide has ended, and both labels stay hidden.
        if (slideOffset < 0)
        {
            return;
        }
        if (slideStartTime != 0L)
        {
            // The labels stay still for 7500 ms after the first key, then drop 1 px per 125 ms: at
            // 9500 ms the offset is (9500 - 7500) / 125 = 16.
            if (System.currentTimeMillis() - slideStartTime >
                7500L)
            {
                slideOffset = (int)((System.currentTimeMillis() -
                                     slideStartTime - 7500L) / 125L);
            }
            // Once the offset reaches the taller label's height both are off-screen, so the slide
            // ends.
            if (slideOffset >= Math.max(label1H,
                                        label2H))
            {
                slideOffset = -1;
                slideStartTime = 0;
                return;
            }
        }
        if (str != null)
        {
            strWidth = GraphicsUtil.stringWidth(fontSmall, str);
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // Clips to the part of the label still above the bottom edge.
        g.setClip(labelX, labelY + slideOffset, labelW, labelH - slideOffset);
        if (img != null)
        {
            int pointerImageY = 0;
            // A pointer held over the label pushes its image down 5 px as pressed feedback.
            if ((pointerX > labelX && pointerX < labelX + labelW) && (pointerY > labelY && pointerY < labelY + labelH))
            {
                pointerImageY = 5;
            }
            GraphicsUtil.drawImage(g, img, labelX - imageOffset, labelY + slideOffset + pointerImageY, 0);
        }
        else
        {
            GraphicsUtil.setColor(g, 16711680);
            // Text labels fill the whole rectangle when pressed and a rectangle inset by 5 px
            // otherwise.
            if ((pointerX > labelX && pointerX < labelX + labelW) &&
                (pointerY > labelY && pointerY < labelY + labelH))
            {
                GraphicsUtil.fillRoundRect(g, labelX, labelY, labelW, labelH, 5, 5);
            }
            else
            {
                GraphicsUtil.fillRoundRect(g, labelX + 5, labelY + 5, labelW - 10, labelH - 10, 5, 5);
            }
            GraphicsUtil.setColor(g, 16777215);
            GraphicsUtil.setFont(g, fontSmall);
            if (GraphicsUtil.usesBigFont())
            {
            }
            int textX = 0 + labelX + (labelW - strWidth) / 2;
            if (GraphicsUtil.usesBigFont())
            {
            }
            // Centres the text in the label, moved down by the slide offset.
            GraphicsUtil.drawString(g, str, textX, 0 + slideOffset + labelY + (labelH - fontHeight) / 2, 0);
        }
        // Restores the caller's clip.
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }




    public static Thread gameThread;


    /**
     * The first repaint shows the splash through paint. Sizes and the text box are set before
     * inputLocked is released, and initResources then loads everything while setProgress repaints.
     */
    public final void run()
    {
        pendingPause = 0;
        if (screenGraphics == null)
        {
            screenGraphics = getGraphics();
        }
        repaint();
        serviceRepaints();
        screenWidth = getWidth();
        screenHeight = getHeight();
        textBox = new TextView();
        BreakoutGame.setScreenSize(screenWidth, screenHeight);
        inputLocked = false;
        initResources();
        // Main loop, one frame per pass, until state 5 sets exitRequested.
        while (exitRequested == 0)
        {
            long t0 = System.currentTimeMillis();
            processPointerEvents();
            updateTimers();
            if (gameState == 2 && pausedFlag == 0)
            {
                BreakoutGame.updateBall();
            }
            paint(screenGraphics);
            long delta;
            // Sleeps for the rest of the frame: with frameDelay 80 and 30 ms of work it sleeps 50
            // ms. A slower frame does not sleep at all.
            if ((delta = ((System.currentTimeMillis() - t0))) < frameDelay)
            {
                try
                {
                    Thread.sleep((frameDelay - delta));
                }
                catch (Exception e)
                {}
            }
        }
        // On exit, the music stops and the settings are saved before the MIDlet is destroyed; any
        // exception from destroyApp is dropped.
        stopMusic();
        saveSettings();
        try
        {
            midlet.destroyApp(false);
            return;
        }
        catch (Exception ex)
        {
            return;
        }
    }

    /**
     * Handles at most one pending key per call, routed by gameState. drawSplash also calls it, so
     * keys work on the splash screen.
     */
    private static void updateTimers()
    {
        int newState = -1;
        // No key is handled while the landscape message is shown; pendingKey waits until the
        // message is gone.
        if (landscapeShown)
        {
            return;
        }
        // A key is taken only when no frame is being drawn and input is not locked.
        if (pendingKey != 0 && paintBusy != 1 && !inputLocked)
        {
            int keyCode = pendingKey;
            pendingKey = 0;
            inputLocked = true;
            // The first key on the play, help or score screen starts the timer that slides the
            // labels away.
            if ((gameState == 2 || gameState == 40 || gameState ==
                 3) && slideStartTime == 0L)
            {
                slideStartTime = System.currentTimeMillis();
            }
            switch (gameState)
            {
                case 0:
                    handleSplashKey();
                    break;
                case 1:
                    moveMenuSelection(keyCode, menuData, (byte)0);
                    break;
                case 2:
                    handleKey(keyCode);
                    break;
                case 3:
                    handleListKey(keyCode);
                    break;
                case 5:
                    exitRequested = 1;
                    return;
                case 12:
                    handleLanguageSelectKey(keyCode);
                    break;
                // Sound question: left soft or fire sets soundMuted to 0, right soft sets it to 1,
                // and any other key leaves the question open.
                case 16:
                    if (KeyState.isLeftSoft(keyCode) || KeyState.isFireKey(keyCode))
                    {
                        soundMuted = 0;
                        soundPlayer.setMuted(false);
                        musicPending = 1;
                    }
                    else if (KeyState.isRightSoft(keyCode))
                    {
                        soundMuted = 1;
                        soundPlayer.setMuted(true);
                    }
                    else
                    {
                        break;
                    }
                    textBox.clear();
                    firstRun = false;
                    setState(1);
                    break;
                // Exit question: left soft goes to state 5. Right soft goes back to the menu with
                // the big font restored, and with resume selected if a game exists.
                case 17:
                    if (KeyState.isLeftSoft(keyCode))
                    {
                        newState = 5;
                    }
                    else if (KeyState.isRightSoft(keyCode))
                    {
                        if (fontRestore == 1)
                        {
                            GraphicsUtil.setBigFont(true);
                        }
                        fontRestore = 0;
                        if (hasContinue == 1)
                        {
                            menuMode = 1;
                        }
                        else
                        {
                            menuMode = 2;
                        }
                        newState = 1;
                    }
                    break;
                case 40:
                    handleScoreKey(keyCode);
                    break;
                case 41:
                    handleNamePromptKey(keyCode);
                    break;
                case 46:
                case 49:
                    handleGmgKey(keyCode);
                    break;
                case 51:
                    handleKeypadKey(keyCode);
                    break;
                // Unknown states let BreakoutGame pick the next state, or -1 to stay.
                default:
                    newState = BreakoutGame.handleMenuInput(keyCode,
                        gameState);
                    break;
            }
            if(newState > -1)
            {
                setState(newState);
            }
            inputLocked = false;
            // Outside play the KeyState flags are cleared after each key; during play they are
            // kept for BreakoutGame.
            if (gameState != 2)
            {
                KeyState.keyFlags = 0;
            }
            return;
        }
    }


    /**
     * Raises the splash progress and repaints at once. A value not above the current one is
     * ignored, so the bar never goes back: a call with 14 after 15 does nothing. Values over 100
     * are clamped. serviceRepaints makes the caller wait for the paint.
     */
    public static void setProgress(int percent)
    {
        if (percent <= loadPercent)
        {
            return;
        }
        if (percent > 100)
        {
            loadPercent = 100;
        }
        else
        {
            loadPercent = percent;
        }
        instance.repaint();
        instance.serviceRepaints();
    }



    /**
     * Runs once per launch on the game thread, loading fonts, settings, sound, strings and images
     * while reporting progress. initialized is set last, so paint leaves the splash paths only
     * when all of this exists.
     */
    private static void initResources()
    {
        if (initialized == 1)
        {
            return;
        }
        musicTrackId = -2;
        fontSmall = GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Font sizes follow the screen sides: a side of 120 px or less gives small fonts, a side
        // up to 230 px medium, and larger screens large. For example, 176 x 208 gets medium and
        // 240 x 320 large.
        if (screenHeight <= 120 || screenWidth <= 120)
        {
            fontMain = GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontMono = GraphicsUtil.createFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                                               Font.SIZE_SMALL);
            fontTitle = GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                                Font.SIZE_MEDIUM);
        }
        else
        {
            if (screenHeight <= 230 || screenWidth <= 230)
            {
                fontMain = GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                                   Font.SIZE_MEDIUM);
                fontMono = GraphicsUtil.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                                                   Font.SIZE_MEDIUM);
                fontTitle = GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                                    Font.SIZE_LARGE);
            }
            else
            {
                fontMain = GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                                   Font.SIZE_LARGE);
                fontMono = GraphicsUtil.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                                                   Font.SIZE_LARGE);
                fontTitle = GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                                    Font.SIZE_LARGE);
            }
        }
        setProgress(0);
        menuLabel = "Stop";
        instance.setCommandListener(instance);
        setProgress(5);
        // Settings are read before SoundPlayer is created, so a saved mute applies at once.
        settingsLoaded = loadSettings();
        setProgress(10);
        soundPlayer = new SoundPlayer(17);
        if (settingsLoaded == 1 && soundMuted == 1)
        {
            soundPlayer.setMuted(true);
        }
        setProgress(15);

        setProgress(14);
        notifier = new Notifier(instance.display);
        setProgress(17);

        setProgress(21);
        // The gmg page is enabled only when "gmg-enabled" is "true" and at least one of its text,
        // image or URL properties is set.
        if (!"true".equals(midlet.getAppProperty("gmg-enabled")))
        {
            gmgDisabled = true;
        }
        gmgAlterText = midlet.getAppProperty("gmg-alter-text");
        alterImageUrl = midlet.getAppProperty("gmg-alter-image");
        gmgUrl = midlet.getAppProperty("gmg-url");
        gmgText = midlet.getAppProperty("gmg-text");
        gmgImage = midlet.getAppProperty("gmg-image");
        if (gmgAlterText == null && alterImageUrl == null &&
            gmgUrl == null)
        {
            gmgDisabled = true;
        }
        if (gmgUrl == null)
        {
            gmgNoUrl = true;
        }

        highScoreTable = new HighScoreTable("HiS", 10);
        setProgress(28);
        // An empty table is seeded by BreakoutGame.
        if (highScoreTable.count() == 0)
        {
            setProgress(35);
            BreakoutGame.initHighScores();
        }
        setProgress(38);
        // Loads the bitmap font and switches to it; the landscape message, labels and option boxes
        // check this setting.
        GraphicsUtil.loadFontImage("/ft.9.png");
        GraphicsUtil.setBigFont(true);
        setProgress(42);
        textBuilder = new StringBuffer();
        stringTable = new LocaleStrings("/t");
        setProgress(49);
        // A saved locale index in range selects that locale right away; otherwise startMenu may
        // offer the language screen.
        if (settingsLoaded == 1 && selectedItem < LocaleStrings.getLocaleCount())
        {
            LocaleStrings.selectLocale((String)LocaleStrings.getLocales().
                             elementAt(selectedItem));
            LocaleStrings.getString("fct");
            LocaleStrings.getString("mok");
        }
        // Letters for each key, in keyCodes order.
        keyLetters = new String[] {
            "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6",
            "PQRS7", "TUV8", "WXYZ9", "*", "#"
        };


        LocaleStrings.getString("mca");
        menuLabel = LocaleStrings.getString("m");
        yesText = LocaleStrings.getString("yes");
        noText = LocaleStrings.getString("no");


        setProgress(56);
        menuLogo = GraphicsUtil.loadImage("/m.png");
        // The test always holds, so menuBackground and menuLogo are the same image.
        if ("/m.png".equals("/m.png"))
        {
            menuBackground = menuLogo;
        }

        setProgress(59);
        setProgress(70);
        if (menuBackground == null)
        {
            menuBackground = GraphicsUtil.loadImage("/m.png");
        }
        setProgress(63);

        // Sound ids kept for playSound.
        titleSong = soundPlayer.load("/ti.mid");
        highScoreSong = soundPlayer.load("/hs.mid");
        BreakoutGame.initGame();
        buttonsImage = GraphicsUtil.loadImage("/bts.png");


        setProgress(100);
        System.gc();
        // Starts the 1000 ms the splash stays after loading.
        splashStartTime = System.currentTimeMillis();
        musicPending = 1;
        frameCount = 0;
        initialized = 1;
    }

    /**
     * Switches gameState and runs the entry work of the new state. previousState and savedMenuMode
     * record where to return, labels are cleared and rebuilt, and the redraw and slide flags are
     * reset. When a move into play is requested, the menu images are freed and the game is started
     * or resumed.
     */
    private static void setState(int newState)
    {
        transitionMode = 0;
        restartFlag = 0;
        // Asking for the current state does nothing apart from the two resets above.
        if (gameState == newState)
        {
            return;
        }
        // Records the state being left and the menu selection, except for the sound toggle and -1.
        if (previousState != gameState && newState != 10 &&
            newState != -1)
        {
            previousState = gameState;
            savedMenuMode = menuMode;
        }
        // Coming back to the menu from the keypad (states above 50), or from another screen when
        // no game can be resumed, restores the saved selection.
        if (gameState > 50 && newState == 1)
        {
            menuMode = savedMenuMode;
        }
        else if (gameState > 4 && newState == 1 && hasContinue == 0)
        {
            menuMode = savedMenuMode;
        }
        // State 10 is the sound toggle. It flips soundMuted, saves the settings and returns without
        // leaving the current state.
        if (newState == 10)
        {
            if (soundMuted == 1)
            {
                soundMuted = 0;
                soundPlayer.setMuted(false);
                musicPending = 1;
            }
            else
            {
                soundMuted = 1;
                soundPlayer.setMuted(true);
                stopMusic();
                musicPending = 0;
            }
            saveSettings();
            return;
        }
        try
        {
            // Waits 100 ms before changing screens; an interrupt is ignored.
            Thread.sleep(100L);
        }
        catch (Exception ex)
        { }
        // Both labels start empty; updateLabels refills them after the switch.
        clearLabel(0);
        clearLabel(1);
        buttonState = 0;
        // transitionMode 1 with restartFlag starts a new game. transitionMode 2, set for state 4,
        // resumes the paused game through updateLevel.
        if (newState == 2 && gameState == 1)
        {
            transitionMode = 1;
            restartFlag = 1;
        }
        else
        {
            if (newState == 5)
            {
                stopMusic();
            }
            else if (newState == 51)
            {
                // Centres the keypad image horizontally and places it 12 px above the bottom. The
                // shift binds after the minus, so a 240 px screen and a 200 px image give x = 20.
                // keypadMidY is half of keypadY.
                keypadImage = GraphicsUtil.loadImage("/keypad");
                keypadX = screenWidth -
                    keypadImage.getWidth() >> 1;
                keypadY = screenHeight -
                    keypadImage.getHeight() - 12;
                keypadMidY = keypadY >> 1;
            }
            else if (newState == 16 || newState == 17)
            {
                updateLabels();
                textBox.clear();
                if (newState == 16)
                {
                    textBox.parseText(LocaleStrings.getString("qso"));
                }
                else
                {
                    textBox.parseText(LocaleStrings.getString("qex"));
                }
                GraphicsUtil.layoutTextBox(textBox, screenWidth,
                                           screenHeight);
            }
            else if (newState == 1)
            {
                showMainMenu();
            }
            else
            {
                if (newState == 4)
                {
                    stopMusic();
                    transitionMode = 2;
                }
                else if (newState == 40)
                {
                    // Music restarts on the score table unless arriving from the name prompt,
                    // which already requested it.
                    if (gameState != 41)
                    {
                        musicPending = 1;
                    }
                }
                else if (newState == 41)
                {
                    showNamePrompt();
                }
                else if (newState == 12)
                {
                    computeFontMetrics();
                }
                else if (newState == 46)
                {
                    // The page starts on the upper box. The image is loaded only once: from
                    // "gmg-image" when there is a URL, from "gmg-alter-image" when there is not.
                    optionIndex = 0;
                    needsRedraw = true;
                    System.currentTimeMillis();
                    if (optionImage == null)
                    {
                        if (!gmgNoUrl)
                        {
                            if (gmgImage != null)
                            {
                                optionImage = GraphicsUtil.
                                    loadImage(gmgImage);
                            }
                        }
                        else if (alterImageUrl != null)
                        {
                            optionImage = GraphicsUtil.loadImage(alterImageUrl);
                        }
                    }
                    // With a URL but neither text nor image, the URL opens straight away and the
                    // state is not changed here.
                    if (!gmgNoUrl && gmgText == null && gmgImage == null)
                    {
                        openPlatformUrl();
                        return;
                    }
                    // Text is shown only when the property for the current case is set. A value of
                    // "true" uses the locale's default string, and anything else goes through
                    // expandText.
                    if (gmgNoUrl && gmgAlterText != null || !gmgNoUrl && gmgText != null)
                    {
                        if (!gmgNoUrl)
                        {
                            gmgText = midlet.getAppProperty("gmg-text");
                            if ("true".equals(gmgText))
                            {
                                gmgText = LocaleStrings.getString("gmt");
                            }
                            else
                            {
                                gmgText = GraphicsUtil.expandText(gmgText);
                            }
                            textMessage = gmgText;
                        }
                        else
                        {
                            gmgAlterText = midlet.getAppProperty("gmg-alter-text");
                            if ("true".equals(gmgAlterText))
                            {
                                gmgAlterText = LocaleStrings.getString("gma");
                            }
                            else
                            {
                                gmgAlterText = GraphicsUtil.expandText(gmgAlterText);
                            }
                            textMessage = gmgAlterText;
                        }
                        // Wrapped to the screen width less 8 px on each side, in the medium system
                        // font that paintGmgPage draws with.
                        textLines =
                            GraphicsUtil.wrapText(textMessage, screenWidth - 8 - 8,
                            textWidths,
                            GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                                    Font.SIZE_MEDIUM));
                    }
                }
                else if (newState == 49)
                {
                    // State 49 is the alternate page shown when the platform request fails.
                    needsRedraw = true;
                    System.currentTimeMillis();
                    if (alterImageUrl != null)
                    {
                        optionImage = GraphicsUtil.loadImage(alterImageUrl);
                    }
                    gmgAlterText = midlet.getAppProperty("gmg-alter-text");
                    if ("true".equals(gmgAlterText))
                    {
                        gmgAlterText = LocaleStrings.getString("gma");
                    }
                    else
                    {
                        gmgAlterText = GraphicsUtil.expandText(gmgAlterText);
                    }
                    textMessage = gmgAlterText;
                    textLines =
                        GraphicsUtil.wrapText(textMessage, screenWidth - 8 - 8,
                        textWidths,
                        GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                                Font.SIZE_MEDIUM));
                }
                else if (newState != 3)
                {
                    // Other states go through BreakoutGame.onStateChange, which may replace the
                    // target: 2 starts a new game, and 51 is entered through a nested setState.
                    if (gameState == 1)
                    {
                        savedMenuMode = menuMode;
                    }
                    newState = BreakoutGame.onStateChange(gameState,
                        newState);
                    if (newState == 2)
                    {
                        transitionMode = 2 - 1;
                        restartFlag = 1;
                    }
                    else if (newState == 51)
                    {
                        setState(newState);
                    }
                }
            }
        }
        // Records the state being left once more, with the target as it now stands.
        if (previousState != gameState && newState != 10 &&
            newState != -1)
        {
            previousState = gameState;
            savedMenuMode = menuMode;
        }
        gameState = newState;
        // Sets the labels for the new state; updateLabels reads gameState, so it must follow the
        // assignment.
        updateLabels();
        needsRedraw = true;
        slideStartTime = 0L;
        slideOffset = 0;
        redrawNeeded = 1;
        // Entering play frees the menu images. A resume (mode 2) calls updateLevel, and a new game
        // (restartFlag) stops the music and starts level startLevelIndex.
        if (transitionMode > 0)
        {
            clearMenuImages();
            if (transitionMode == 2)
            {
                BreakoutGame.updateLevel();
            }
            transitionMode = 0;
            frameDelay = BreakoutGame.frameDelay;
            gameState = 2;
            updateLabels();
            pausedFlag = 0;
            if (restartFlag == 1)
            {
                restartFlag = 0;
                stopMusic();
                restartGame();
            }
        }
        System.gc();
    }

    /**
     * Starts the chosen level and marks the game as resumable.
     */
    private static void restartGame()
    {
        BreakoutGame.startLevel(startLevelIndex);
        pausedFlag = 0;
        hasContinue = 1;
    }

    /**
     * Pauses a running game. If a frame is being painted, the pause is deferred through
     * pendingPause and carried out at the end of paint. Returns the state that
     * BreakoutGame.exitGame asks for. Otherwise it switches to the main menu itself with the resume entry (slot 1)
     * selected and returns -1.
     */
    private static int pauseGame()
    {
        // A second call while already paused does nothing.
        if (pausedFlag == 0)
        {
            pausedFlag = 1;
            if (paintBusy == 1)
            {
                pendingPause = 1;
                return -1;
            }
            int state;
            if ( (state = BreakoutGame.exitGame()) != -1)
            {
                return state;
            }
            menuMode = 1;
            setState(1);
        }
        return -1;
    }

    /**
     * A rankOf result of 0 means the score does not enter the table, so the table is just shown.
     * Otherwise the score is kept in pendingScore and the name prompt (state 41) opens.
     * previousState is forced to 1 afterwards, so leaving either screen returns to the main menu.
     */
    public static void onGameOver(boolean result,
                                  int score)
    {
        clearLabel(0);
        clearLabel(1);
        hasContinue = 0;
        menuMode = 2;
        if (result)
        {
            if (highScoreTable.rankOf(score) == 0)
            {
                setState(40);
                previousState = 1;
                menuMode = 2;
                return;
            }
            pendingScore = score;
            setState(41);
            previousState = 1;
            menuMode = 2;
            return;
        }
        // A game that ended without a result goes straight back to the menu.
        showMainMenu();
        setState(1);
    }

    /**
     * During play, the right soft key pauses to the menu and every other key goes to BreakoutGame.
     */
    private static void handleKey(int keyCode)
    {
        if (KeyState.isRightSoft(keyCode))
        {
            pauseToMenu();
        }
        else
        {
            BreakoutGame.handleKeyPressed(keyCode);
        }
    }

    /**
     * Applies the state that pauseGame returns; on -1, pauseGame has already switched screens or
     * deferred the pause.
     */
    private static void pauseToMenu()
    {
        int state;
        if ( (state = pauseGame()) != -1)
        {
            setState(state);
        }
    }

    /**
     * Leaves the splash. It measures fontSmall for the labels, then shows the language screen when
     * there are several locales and no valid saved choice, and the sound question otherwise. The
     * splash images are dropped afterwards.
     */
    private static void startMenu()
    {
        GraphicsUtil.charWidth(fontSmall, ' ');
        fontHeight = GraphicsUtil.fontHeight(fontSmall);
        if (LocaleStrings.getLocaleCount() > 1 && (settingsLoaded != 1 || selectedItem >= LocaleStrings.getLocaleCount()))
        {
            selectedItem = LocaleStrings.defaultIndex;
            setState(12);
            // previousState is forced to 16, so the language screen's return check sees a value
            // below 50, and the saved menu selection starts at 2.
            previousState = 16;
            savedMenuMode = 2;
        }
        else
        {
            setState(16);
        }
        splashImageTop = null;
        splashImageBottom = null;
        System.gc();
    }




    /**
     * Any key skips the rest of the splash wait once loading is done.
     */
    private static void handleSplashKey()
    {
        if (initialized == 1)
        {
            startMenu();
        }
    }








    /**
     * Draws the splash on black: the top image above a progress bar made from the bottom image,
     * revealed from the middle outwards as loadPercent grows. It also handles keys and leaves for
     * the menu flow 1000 ms after loading.
     */
    private static final void drawSplash(Graphics g)
    {
        // Keys are polled here too, so a key pressed during the splash is handled.
        updateTimers();
        int w = instance.getWidth();
        int h = instance.getHeight();
        GraphicsUtil.setColor(g, 0);
        GraphicsUtil.fillRect(g, 0, 0, w, h);
        if (splashStartTime != 0L && splashStartTime + 1000L <
            System.currentTimeMillis())
        {
            startMenu();
            return;
        }
        if (splashImageTop != null && splashImageBottom != null)
        {
            GraphicsUtil.drawImage(g, splashImageTop, 0,
                                   (h -
                                    (splashImageTop.getHeight() + 3 +

                                     splashImageBottom.getHeight())) / 2, 1);
            // For an image of width W, hiddenW = (W - W * loadPercent / 100) / 2 is blacked out at
            // each end: W 100 at 40 % hides 30 px per side and leaves 40 px showing.
            if (loadPercent != 0)
            {
                int hiddenW = splashImageBottom.getWidth() -
                    splashImageBottom.getWidth() *
                    loadPercent / 100;
                hiddenW /= 2;
                int dstX = (w - splashImageBottom.getWidth()) / 2;
                int dstY = (h -
                            (splashImageTop.getHeight() + 3 +
                             splashImageBottom.getHeight())) / 2 +
                    (splashImageTop.getHeight() + 3);
                GraphicsUtil.drawImage(g, splashImageBottom, dstX, dstY, 0);
                if (loadPercent < 100)
                {
                    GraphicsUtil.setColor(g, 0);
                    GraphicsUtil.fillRect(g, dstX, dstY, hiddenW,
                                          splashImageBottom.getHeight());
                    GraphicsUtil.fillRect(g,
                                          dstX + splashImageBottom.getWidth() -
                                          hiddenW, dstY, hiddenW,
                                          splashImageBottom.getHeight());
                }
            }
        }
    }


    /**
     * Clears to black and draws the menu background, loading it again if clearMenuImages freed it.
     */
    private static void drawBackground(Graphics g)
    {
        GraphicsUtil.setColor(g, 0);
        GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        if (menuBackground == null)
        {
            if (menuLogo != null && "/m.png".equals("/m.png"))
            {
                menuBackground = menuLogo;
            }
            else
            {
                menuBackground = GraphicsUtil.loadImage("/m.png");
            }
        }
        if (menuBackground != null)
        {
            GraphicsUtil.drawImage(g, menuBackground, 0, 0, 3);
        }
    }


    /**
     * Builds the prompt from three locale strings and requests music. musicPending stays set, so
     * the next screen that plays music starts its track.
     */
    private static void showNamePrompt()
    {
        textBox.clear();
        enterNameText = LocaleStrings.getString("sti");
        wellDoneText = LocaleStrings.getString("sgr");
        textBox.parseText(enterNameText);
        textBox.parseText(wellDoneText);
        textBox.parseText(LocaleStrings.getString("mis"));
        GraphicsUtil.layoutTextBox(textBox, screenWidth, screenHeight);
        musicPending = 1;
    }


    /**
     * Name prompt: the text box in white over the menu background, in the title font.
     */
    private static void paintTextBox(Graphics g)
    {
        GraphicsUtil.setFont(g, fontTitle);
        drawBackground(g);
        GraphicsUtil.setColor(g, 16777215);
        textBox.paint(g, true, true);
    }






    /**
     * Right soft returns to the menu without saving the score. Left soft or fire opens the keypad
     * prefilled with playerName and limited to 5 characters; confirming leads to state 40 and
     * cancelling to 1.
     */
    private static void handleNamePromptKey(int keyCode)
    {
        if (KeyState.isRightSoft(keyCode))
        {
            setState(1);
            return;
        }
        if (KeyState.isLeftSoft(keyCode) || KeyState.isFireKey(keyCode))
        {
            openKeypad(40, 1, LocaleStrings.getString("sti"),
                       playerName, 5);
            setState(51);
        }
    }

    private static void clearLabelSlot1()
    {
        clearLabel(1);
    }

    /**
     * Builds the rows once. Each frame then redraws the list area and scrolls the rows by one
     * pixel, with each row's colour offset from the header's so that a wave runs through the list.
     */
    private static void paintScoreTable(Graphics g)
    {
        // While the labels slide, the whole screen is redrawn every frame.
        if (slideOffset > 0 && slideStartTime != 0L)
        {
            needsRedraw = true;
        }
        GraphicsUtil.setFont(g, fontMono);
        if (scoreLines == null)
        {
            scoreDigits = -1;
            scoreFontDelta = GraphicsUtil.charWidth(fontMono, 'W') -
                GraphicsUtil.charWidth(fontMono, '.');
            scrollDir = 0;
            StringBuffer nameText = new StringBuffer(16);
            StringBuffer scoreText = new StringBuffer(16);
            scoreLines = new StringBuffer[highScoreTable.count()];
            for (int i = 0; i < scoreLines.length; i++)
            {
                scoreLines[i] = new StringBuffer(20);
            }
            for (int j = 1; j <= highScoreTable.count(); j++)
            {
                nameText.setLength(0);
                nameText.append(highScoreTable.getName(j));
                // Names are padded or cut to exactly 5 characters.
                for (int remaining = nameText.length(); remaining < 5; remaining++)
                {
                    nameText.append( ' ');
                }
                nameText.setLength(5);
                scoreText.setLength(0);
                scoreText.append(highScoreTable.getScore(j));
                if (scoreDigits == -1)
                {
                    scoreDigits = scoreText.length();
                }
                else
                {
                    // right-align scores to the width of the first entry
                    for (int remaining = scoreText.length();
                         remaining < scoreDigits; remaining++)
                    {
                        scoreText.insert(0, ' ');
                    }
                }
                scoreLines[j - 1].append(nameText);
                scoreLines[j - 1].append(scoreText);
            }
            scoreHeader = LocaleStrings.getString("msc");
            scoreHeaderX =
                (screenWidth - GraphicsUtil.stringWidth(fontMono, scoreHeader))
                / 2;
            scoreRowHeight = GraphicsUtil.fontHeight(fontMono);
            if (scoreFontDelta == 0)
            {
                GraphicsUtil.charWidth(fontMono, 'W');
            }
            else
            {
                GraphicsUtil.charWidth(fontMono, 'W');
            }
            scoreTotalHeight = scoreLines.length * scoreRowHeight;
            scoreRowWidth = screenWidth - 14;
            scoreX = (screenWidth - scoreRowWidth) / 2;
            scoreRowLength = scoreLines[0].length();
            // Layout with a 12 px font, a 240 px screen and 10 rows: scoreTop 36, area 240 - 36 -
            // 12 = 192. Rows of 18 px total 180, then (192 - 180 - 1) / 10 = 1 px more each gives
            // 19 px rows and 190 px in all.
            scoreTop = 3 * scoreRowHeight;
            scoreAreaHeight = screenHeight - scoreTop - scoreRowHeight;
            scoreRowHeight += scoreRowHeight / 2;
            scoreTotalHeight = scoreLines.length * scoreRowHeight;
            if (scoreTotalHeight < scoreAreaHeight)
            {
                scoreRowHeight += (scoreAreaHeight - scoreTotalHeight - 1) /
                    scoreLines.length;
                scoreTotalHeight = scoreLines.length * scoreRowHeight;
            }
            scrollY = scoreAreaHeight;
            // The header is centred in the space above the list, at least 1 px from the top.
            scoreHeaderY = (scoreTop - scoreRowHeight) / 2;
            if (scoreHeaderY <= 0)
            {
                scoreHeaderY = 1;
            }
        }
        // Without a full redraw, only the list area is cleared, one pixel taller than the clip
        // used for the rows.
        if (!needsRedraw && (slideOffset <= 0 || slideStartTime == 0L))
        {
            g.setClip(0, scoreTop - 1,
                      screenWidth, scoreAreaHeight + 1);
            drawBackground(g);
            g.setClip(0, scoreTop - 1,
                      screenWidth, scoreAreaHeight);
        }
        else
        {
            // A full redraw also starts the high score song, once.
            if (musicPending == 1)
            {
                musicPending = 0;
                playSound(highScoreSong, 0);
            }
            needsRedraw = false;
            g.setClip(0, 0, screenWidth, screenHeight);
            drawBackground(g);
            g.setClip(0, scoreTop - 1,
                      screenWidth, scoreAreaHeight);
        }
        if (++scoreColorIndex >= colorCycle.length)
        {
            scoreColorIndex = 0;
        }
        // Direction 0 moves up one pixel per frame. A list that fits stops at offset 0, because
        // direction 1 then does nothing. A taller list bounces between 0 and the area height minus
        // its total height.
        if (scrollDir==0)
        {
            if (scoreAreaHeight - scoreTotalHeight > 0)
            {
                if (--scrollY <= 0)
                {
                    scrollDir ^= 1;
                }
            }
            else if (--scrollY < scoreAreaHeight - scoreTotalHeight)
            {
                scrollDir ^= 1;
            }
        }
        else if (scoreAreaHeight - scoreTotalHeight < 0)
        {
            if (++scrollY >= 0)
            {
                scrollDir ^= 1;
            }
        }
        int rowColorIndex = scoreColorIndex;
        for (int i = 0; i < scoreLines.length; i++)
        {
            int y = scoreTop + scrollY + i * scoreRowHeight;
            // Only rows overlapping the area are drawn.
            if (scoreTop <= y + scoreRowHeight &&
                scoreTop + scoreAreaHeight >= y)
            {
                String str = scoreLines[i].toString();
                // Row colours step against the scroll direction, wrapping at both ends.
                if (scrollDir==0)
                {
                    if (--rowColorIndex < 0)
                    {
                        rowColorIndex = colorCycle.length - 1;
                    }
                }
                else if (++rowColorIndex >= colorCycle.length)
                {
                    rowColorIndex = 0;
                }
                int scoreStart;
                // The score part starts at index 5, after the name, and the loop skips leading
                // spaces only while the index stays below scoreDigits.
                for (scoreStart = scoreRowLength - scoreDigits;
                     scoreStart < scoreDigits;
                    scoreStart++)
                {
                    if (str.charAt(scoreStart) != ' ')
                    {
                        break;
                    }
                }
                if (i == highlightRow)
                {
                    // OR-ing 0xF00000 forces the high bits of the red channel on for the new
                    // entry.
                    GraphicsUtil.setColor(g, colorCycle[rowColorIndex] | 0xF00000);
                }
                else
                {
                    GraphicsUtil.setColor(g, colorCycle[rowColorIndex]);
                }
                // The name is drawn left-aligned, and the score right-aligned to scoreX +
                // scoreRowWidth, which is 7 px from the right edge.
                GraphicsUtil.drawStringPart(g, str, 0, 5, scoreX, y, 0);
                GraphicsUtil.drawStringPart(g, str, scoreStart, str.length() - scoreStart,
                                            scoreX + scoreRowWidth -
                                            GraphicsUtil.
                                            stringWidth(fontMono,
                    str.substring(scoreStart, scoreStart + (str.length() - scoreStart))), y, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The header pulses in the frame's cycle colour.
        GraphicsUtil.setColor(g, colorCycle[scoreColorIndex]);
        GraphicsUtil.drawString(g, scoreHeader, scoreHeaderX, scoreHeaderY,
                                128);
    }

    /**
     * Any soft key or fire returns to previousState and drops the rows, so the next visit rebuilds
     * them with the current scores.
     */
    private static void handleScoreKey(int keyCode)
    {
        if (KeyState.isRightSoft(keyCode) || KeyState.isLeftSoft(keyCode) ||
            KeyState.isFireKey(keyCode))
        {
            clearLabelSlot1();
            setState(previousState);
            scoreLines = null;
            System.gc();
        }
    }

    /**
     * Draws the help text and starts the title song on entry.
     */
    private static void paintHelp(Graphics g)
    {
        if (slideOffset > 0 && slideStartTime != 0L)
        {
            needsRedraw = true;
        }
        if (musicPending == 1)
        {
            musicPending = 0;
            playSound(titleSong, 0);
        }
        // The text box is rebuilt only when redrawNeeded is set (on state entry or resize). It is
        // repainted only when needsRedraw is set or its scroll offset has changed.
        if (redrawNeeded == 1)
        {
            lastScrollOffset = -1;
            redrawNeeded = 0;
            textBox.clear();
            textBox.parseText(LocaleStrings.getString("h"));
            textBox.parseText(
                "\n\n%bArkanoid%b\n\n\u00a9 2006\n\n#\n&\n\n\nV2.0.5\n\n");
            GraphicsUtil.layoutTextBox(textBox, screenWidth, screenHeight);
        }
        if (needsRedraw || lastScrollOffset != textBox.scrollOffset)
        {
            lastScrollOffset = textBox.scrollOffset;
            needsRedraw = false;
            GraphicsUtil.setColor(g, 0);
            GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
            GraphicsUtil.setColor(g, 16777215);
            textBox.paint(g, true, true);
        }
    }

    /**
     * Help keys: up and down scroll one line, left pages down, right and left soft page up, and
     * fire or right soft clear the text and return to the menu. Other keys are ignored.
     */
    private static void handleListKey(int keyCode)
    {
        if (KeyState.isUpKey(keyCode))
        {
            textBox.scrollBy(-1);
            return;
        }
        if (KeyState.isDownKey(keyCode))
        {
            textBox.scrollBy(1);
            return;
        }
        if (KeyState.isLeftKey(keyCode))
        {
            textBox.pageDown();
            return;
        }
        if (KeyState.isRightKey(keyCode))
        {
            textBox.pageUp();
            return;
        }
        if (KeyState.isLeftSoft(keyCode))
        {
            textBox.pageUp();
            return;
        }
        if (!KeyState.isFireKey(keyCode) && !KeyState.isRightSoft(keyCode))
        {
            return;
        }
        textBox.clear();
        setState(1);
    }


    /**
     * Arrow step for the language screen: the wider of '<' and '>' in fontMain.
     */
    private static void computeFontMetrics()
    {
        arrowWidth = Math.max(GraphicsUtil.charWidth(fontMain, '<'),
                              GraphicsUtil.charWidth(fontMain, '>'));
    }

    /**
     * Switches to the selected locale only when no settings exist, no locale is loaded, or the
     * loaded one differs. It then refreshes the cached strings and saves, so the choice survives a
     * restart.
     */
    private static void reloadStrings()
    {
        if (settingsLoaded == 0 ||
            LocaleStrings.getCurrentLocale() == null ||
            LocaleStrings.getCurrentLocale().compareTo((String)
                                                  LocaleStrings.getLocales().
                                                  elementAt(selectedItem)) != 0)
        {
            LocaleStrings.selectLocale((String)LocaleStrings.getLocales().
                             elementAt(selectedItem));
            keyLetters = new String[] {
                "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6",
                "PQRS7", "TUV8", "WXYZ9", "*", "#"
            };
            menuLabel = LocaleStrings.getString("m");


            LocaleStrings.getString("mok");
            LocaleStrings.getString("mca");
            yesText = LocaleStrings.getString("yes");
            noText = LocaleStrings.getString("no");


            saveSettings();
        }
    }

    /**
     * Up and down move within the list, stopping at both ends. Fire or either soft key applies the
     * locale and leaves: to previousState when that is 50 or more, to the sound question on first
     * run, and to the menu otherwise.
     */
    private static void handleLanguageSelectKey(int keyCode)
    {
        if (KeyState.isUpKey(keyCode))
        {
            if (selectedItem > 0)
            {
                --selectedItem;
                return;
            }

        }
        else if (KeyState.isDownKey(keyCode))
            {
                ++selectedItem;
                if (selectedItem >= LocaleStrings.getLocaleCount())
                {
                    selectedItem = LocaleStrings.getLocaleCount() - 1;
                    return;
                }

            }
            else if (KeyState.isFireKey(keyCode) || KeyState.isRightSoft(keyCode) || KeyState.isLeftSoft(keyCode))
                {
                    reloadStrings();
                    if (previousState >= 50)
                    {
                        setState(previousState);
                        menuMode = savedMenuMode;
                        return;
                    }
                    if (firstRun)
                    {
                        setState(16);
                        return;
                    }
                    setState(1);
                }
    }

    /**
     * A full paint lists every locale in white and notes where the selected row is. Every frame
     * then redraws only that row, in the current cycle colour with arrows around it.
     */
    private static void paintLanguageSelect(Graphics g)
    {
        if (settingsLoaded == 1 && musicPending == 1 && soundMuted == 0)
        {
            musicPending = 0;
            playSound(titleSong, 0);
            needsRedraw = true;
        }
        if (needsRedraw || selectedItem != lastHighlight ||
            slideOffset > 0 && slideStartTime != 0L)
        {
            int lineH = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(g));
            int count = LocaleStrings.getLocaleCount();
            Vector names = LocaleStrings.getLocales();
            lastHighlight = selectedItem;
            needsRedraw = false;
            if (rowSpacing < 0)
            {
                rowSpacing = 30;
                if (rowSpacing < 0)
                {
                    rowSpacing = 0;
                }
            }
            // The list is centred: 3 locales of 16 px with 30 px gaps on a 240 px screen start at
            // (240 - 48 - 60) / 2 = 66, or at 0 when they do not fit.
            listTop = screenHeight - lineH * count - (count - 1) * rowSpacing;
            listTop /= 2;
            if (listTop < 0)
            {
                listTop = 0;
            }
            GraphicsUtil.setColor(g, 0);
            GraphicsUtil.fillRect(g,0, 0, screenWidth, screenHeight);
            GraphicsUtil.setColor(g, 16777215);
            for (int i = 0; i < count; i++)
            {
                String name = (String)names.elementAt(i);
                if (i == selectedItem)
                {
                    drawArrows(g, 1, '<', '>',
                                        listTop + i * (lineH + rowSpacing),
                                        arrowWidth / 2, name, colorCycle, true,
                                        (byte)1, screenWidth, 0);
                    selectedLocaleName = name;
                }
                GraphicsUtil.setColor(g, 16777215);
                GraphicsUtil.drawString(g, name, 0,
                                        listTop + i * (lineH + rowSpacing), 129);
            }
            // listTop now points at the selected row, for the per-frame redraw below.
            listTop += selectedItem * (lineH + rowSpacing);
        }
        ++colorIndex;
        colorIndex %= colorCycle.length;
        GraphicsUtil.setColor(g, colorCycle[colorIndex]);
        GraphicsUtil.drawString(g, selectedLocaleName, 0, listTop, 129);
        drawArrows(g, 1, '<', '>', listTop, arrowWidth / 2,
                            selectedLocaleName, colorCycle, true, (byte)0,
                            screenWidth, 0);
    }

    private static String selectedLocaleName;

    /**
     * Repaints only when needsRedraw is set: the boxes at the bottom and the optional text centred
     * above them, then clears the flag.
     */
    private static void paintGmgPage(Graphics g,
                                     boolean okOnly)
    {
        if (!needsRedraw)
        {
            return;
        }
        GraphicsUtil.setColor(g, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        // Spacing unit from the screen height: 320 px gives (320 / 50) * (320 / 50) + 1 = 37.
        int h = screenHeight / 50 * (screenHeight / 50) + 1;
        int boxHeight;
        if(okOnly)
        {
            // A negative top counts from the bottom; drawOptionBox returns the box height, which
            // is used to place a second box.
            boxHeight = drawOptionBox(g, -h, LocaleStrings.getString("mok"), 13947080, 0, -1,
                          0, 16777215, 8421504, true);
        }
        else
        {
            String str;
            if ( (str = midlet.getAppProperty("gmg-option-no")) != null &&
                str.length() > 0)
            {
                str = GraphicsUtil.expandText(str);
            }
            else
            {
                str = LocaleStrings.getString("no");
            }
            // The "no" box sits lowest, and "yes" is stacked above it with a gap of 4/3 of the
            // spacing unit.
            boxHeight = drawOptionBox(g, -h, str, 13947080, 0, -1, 0,
                          16777215, 8421504, optionIndex != 0);
            String str2;
            if ( (str2 = midlet.getAppProperty("gmg-option-yes")) != null &&
                str2.length() > 0)
            {
                str2 = GraphicsUtil.expandText(str2);
            }
            else
            {
                str2 = LocaleStrings.getString("yes");
            }
            drawOptionBox(g, -(boxHeight + ( (h << 2) / 3) + 1), str2, 13947080, 0, -1, 0,
                          16777215, 8421504, optionIndex == 0);
        }
        GraphicsUtil.setColor(g, 11382110);
        int textX;
        int textY = 0;
        if (textMessage != null)
        {
            GraphicsUtil.setFont(g, GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                                            Font.SIZE_MEDIUM));
            int lineH = GraphicsUtil.fontHeight(GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                                                        Font.SIZE_MEDIUM));
            if (okOnly)
            {
                textY = (screenHeight - 5 - (optionImage == null ? 0 : (optionImage.getHeight() + +5)) >> 1) +
                     ( (textLines & 1) == 1 ? 0 : lineH / 2);
                textX = screenWidth / 2;
            }
            else
            {
                textY = ( (screenHeight - (! (gmgNoUrl) ? 2 * boxHeight + (h << 2) / 3 : boxHeight) >> 1) +
                             ( (optionImage == null ? 0 : (optionImage.getHeight() + boxHeight)) >> 1)) +
                            ( (textLines & 1) == 1 ? 0 : lineH / 2);
                textX = ( (screenWidth - 8) >> 1) + 4;
            }
            // Lines are placed around textY at offsets from -(n / 2) to n - n / 2 - 1, so 4 lines
            // use -2 to 1; the textY formula shifts an even count down by half a line. Each line's
            // start and length are unpacked from textWidths as in the landscape message.
            for (int i = -(textLines / 2), j = 0; i < textLines - (textLines / 2); i++, j++)
            {
                GraphicsUtil.drawStringPart(g, textMessage, textWidths[j] >> 18 & 0x3fff,
                                            textWidths[j] >> 10 & 0xff, textX, textY + i * lineH,
                                            17);
            }
        }
        needsRedraw = false;
    }

    /**
     * On page 46, fire or left soft opens the URL from the upper box, and returns to the menu from
     * the lower box or from the single OK box shown without a URL; up and down switch boxes. Page
     * 49 is left only by fire.
     */
    private static void handleGmgKey(int keyCode)
    {
        if (gameState == 46)
        {
            if (KeyState.isLeftSoft(keyCode) || KeyState.isFireKey(keyCode))
            {
                if (!gmgNoUrl)
                {
                    if (optionIndex == 1)
                    {
                        keyPressedReset();
                        return;
                    }
                    openPlatformUrl();
                    return;
                }
                else if (KeyState.isLeftSoft(keyCode) || KeyState.isFireKey(keyCode))
                {
                    keyPressedReset();
                    return;
                }
            }
            else if (!gmgNoUrl)
            {
                if (optionIndex < 1 && KeyState.isDownKey(keyCode))
                {
                    ++optionIndex;
                    needsRedraw = true;
                    return;
                }
                else if (optionIndex > 0 && KeyState.isUpKey(keyCode))
                {
                    --optionIndex;
                    needsRedraw = true;
                    return;
                }
            }
        }
        else if (gameState == 49 && KeyState.isFireKey(keyCode))
        {
            keyPressedReset();
            return;
        }
    }

    /**
     * Drops the page text and image and returns to the menu.
     */
    private static void keyPressedReset()
    {
        textLines = -1;
        textMessage = null;
        optionImage = null;
        setState(1);
    }

    /**
     * Returns 1 for the lowest box (no or OK), 0 for the yes box above it, and -1 elsewhere. It
     * repeats drawOptionBox's height rule so the hit areas match what is drawn.
     */
    private static int hitTestGmg(boolean isAlter, int x, int y)
    {
        int h = screenHeight / 50 * (screenHeight / 50) + 1;
        if (isAlter)
        {
            if (isInOptionBox(-h, x, y))
            {
                return 1;
            }

        }
        else
        {
            if (isInOptionBox(-h, x, y))
            {
                return 1;
            }
            // With the big font, the box is 1.5 times the font height on screens under 140 px high
            // and twice it otherwise: a 16 px font gives 24 or 32.
            int boxHeight = GraphicsUtil.fontHeight(fontMain);
            if (GraphicsUtil.usesBigFont())
            {


                if(screenHeight < 140)
                {


                    boxHeight = (boxHeight * 3);




                    boxHeight >>= 1;
                }
                else
                {
                    boxHeight <<= 1;
                }
            }
            if (isInOptionBox(-(boxHeight + ( (h << 2) / 3) + 1), x, y))
            {
                return 0;
            }

        }
        return -1;
    }

    /**
     * Uses drawOptionBox's geometry. On a 240 px screen the box spans x 51 to 188, centred; a
     * negative top is measured from the bottom, so -37 on a 320 px screen with a 32 px box gives
     * 251.
     */
    private static boolean isInOptionBox(int top,
                                         int x,
                                         int y)
    {
        int left = screenWidth / 6 + 11;
        int h = GraphicsUtil.fontHeight(fontMain);
        if (GraphicsUtil.usesBigFont())
        {


            if (screenHeight < 140)
            {
                h = (h * 3);
                h >>= 1;
            }
            else
            {
                h <<= 1;
            }
        }
        int w = screenWidth - screenWidth / 3 - 22;
        if (top < 0)
        {
            top += screenHeight - h;
        }
        if (x >= left && y >= top && x < left + w && y < top + h)
        {
            return true;
        }

        return false;
    }

    /**
     * Draws one choice box in layers (border, highlight when not selected, frame, fill) and
     * returns its height so callers can stack boxes. A colour of -1 skips that layer.
     */
    private static int drawOptionBox(Graphics g,
                                     int top,
                                     String text,
                                     int fillColor,
                                     int textColor,
                                     int shadowColor,
                                     int borderColor,
                                     int highlightColor,
                                     int frameColor,
                                     boolean selected)
    {
        int left = screenWidth / 6 + 11;
        int h = GraphicsUtil.fontHeight(fontMain);
        if (GraphicsUtil.usesBigFont())
        {


            if(screenHeight < 140)
            {
                h = (h * 3);
                h >>= 1;
            }
            else
            {
                h <<= 1;
            }
        }
        int w = screenWidth - screenWidth / 3 - 22;
        if (top < 0)
        {
            top += screenHeight - h;
        }
        if (borderColor > -1)
        {
            GraphicsUtil.setColor(g, borderColor);
            GraphicsUtil.fillRect(g, left, top, w, h);
        }
        if (!selected && highlightColor > -1)
        {
            GraphicsUtil.setColor(g, highlightColor);
            GraphicsUtil.fillRect(g, left + 1, top + 1, w - 2, h - 2);
        }
        if (frameColor > -1 && (highlightColor > -1 || !selected))
        {
            GraphicsUtil.setColor(g, frameColor);
            GraphicsUtil.fillRect(g, left + 2, top + 2, w - 3, h - 3);
        }
        if (fillColor > -1)
        {
            GraphicsUtil.setColor(g, fillColor);
            GraphicsUtil.fillRect(g, left + 2, top + 2, w - 4, h - 4);
        }
        // Big-font text is placed a sixth or a quarter of the box height below the top, depending
        // on screen height. Otherwise an optional shadow is drawn 1 px to the right before the
        // text.
        if (GraphicsUtil.usesBigFont())
        {
            GraphicsUtil.drawString(g, text, screenWidth / 2,
                                    top + 1 +
                                    h /
                                    (screenHeight < 140 ? 6 : 4), 1);
        }
        else
        {
            if (shadowColor > -1)
            {
                GraphicsUtil.setColor(g, shadowColor);

                GraphicsUtil.drawString(g, text, screenWidth / 2 + 1, top + 1, 17);
            }
            GraphicsUtil.setColor(g, textColor);
            GraphicsUtil.drawString(g, text, screenWidth / 2, top, 17);
        }
        return h;
    }

    /**
     * Saves first, then asks the platform to open the expanded "gmg-url". On success the app
     * enters state 5 and exits. On failure the alternate page is shown if it has content, and the
     * menu otherwise.
     */
    private static void openPlatformUrl()
    {
        try
        {
            saveSettings();
            midlet.platformRequest(GraphicsUtil.expandText(gmgUrl).trim());
        }
        catch (Exception ex1)
        {
            if (alterImageUrl != null || gmgAlterText != null)
            {
                setState(49);
                return;
            }
            textLines = -1;
            textMessage = null;
            optionImage = null;
            setState(1);
            return;
        }
        optionImage = null;
        setState(5);
    }

    /**
     * Counts the visible entries: separators are skipped, entry 4 needs a resumable game, 12 needs
     * several locales, and 46 needs gmg enabled. The main menu has 9 ids, so with none of those
     * conditions met it counts 6.
     */
    private static void setMenuData(byte[] data)
    {
        menuData = data;
        menuItemCount = 0;
        for (int i = 0; i < menuData.length; i++)
        {
            if (menuData[i] >= 0)
            {
                if (menuData[i] != 4 || hasContinue != 0)
                {
                    if (menuData[i] != 12 || LocaleStrings.getLocaleCount() > 1)
                    {
                        if (menuData[i] != 46 || !gmgDisabled)
                        {
                            ++menuItemCount;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the labels, sets the underline arrow width, reloads freed images and installs the
     * main menu entries.
     */
    private static void showMainMenu()
    {
        clearLabel(0);
        clearLabel(1);
        arrowWidth = Math.max(GraphicsUtil.charWidth(fontMain, '_'),
                              GraphicsUtil.charWidth(fontMain, ' '));
        // Music is requested when arriving from play, the score table, the name prompt, or a state
        // below 1 while introFlag is 0.
        if (gameState != 2 && (gameState >= 1 || introFlag != 0) &&
            gameState != 40 && gameState != 41)
        {}
        else
        {
            musicPending = 1;
        }
        if (menuLogo == null)
        {
            if ("/m.png".equals("/m.png"))
            {
                if (menuBackground == null)
                {
                    menuLogo = GraphicsUtil.loadImage("/m.png");
                    menuBackground = menuLogo;
                }
                else
                {
                    menuLogo = menuBackground;
                }
            }
            else
            {
                menuLogo = GraphicsUtil.loadImage("/m.png");
            }
        }
        // Each id is also the state that setState receives when it is chosen: 4 resume, 2 new
        // game, 3 help, 40 scores, 10 sound toggle, 12 language, 46 gmg page, 17 exit question.
        // 100 is labelled and handled by BreakoutGame.
        setMenuData(new byte[] {-1, 4, 2, 100, 3, 40, -1, 10, -1, 12, 46, 17, -1});


        if (titleImage == null)
        {
            titleImage = GraphicsUtil.loadImage("/tit.png");
        }

    }

    /**
     * Frees the menu images when play starts; showMainMenu and drawBackground load them again.
     */
    private static void clearMenuImages()
    {
        menuLogo = menuBackground = null;
        System.gc();
    }

    /**
     * Lays out n visible entries in the given area and draws them centred, the selected one in
     * selectedColor with underline arrows. When not all fit, the first and last rows become "UP"
     * and "DOWN" markers, and a window of entries around menuMode is shown.
     */
    private static void paintMenuItems(Graphics g, byte[] items, int x, int y,
                                       int width, int height,
                                       int normalColor,
                                       int selectedColor, int n)
    {
        if (height == 0)
        {
            height = screenHeight - y;
        }
        int h = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(g));
        int visibleRows = n;
        // Drops rows until they fit, then spreads the spare height as gaps: 6 rows of 20 px in 220
        // px give gaps of (220 - 120) / 5 = 20.
        while (visibleRows * h > height)
        {
            --visibleRows;
        }
        int gap = visibleRows - 1 > 0 ? (height - visibleRows * h) / (visibleRows - 1) : 0;
        y += (height - (visibleRows * h + (visibleRows - 1) * gap)) / 2;
        int k = 0, itemCount = 0, offset = 0, selectedIdx = 0;
        // With one visible row, selectedIdx starts one before menuMode because the loop below
        // pre-increments.
        if (visibleRows == 1)
        {
            selectedIdx = menuMode - 1;
        }
        else if (visibleRows != n)
        {
            if (visibleRows <= n)
            {
                // Two rows go to the markers, and the entries start one row lower.
                visibleRows -= 2;
                y += h + gap;
                k = 1;
            }
            for (int m = menuMode + 1; m < items.length; m++)
            {
                if (items[m] >= 0)
                {
                    if (items[m] != 4 || hasContinue != 0)
                    {
                        if (items[m] != 12 || LocaleStrings.getLocaleCount() > 1)
                        {
                            if (items[m] != 46 || !gmgDisabled)
                            {
                                itemCount++;
                            }
                        }
                    }
                }
            }
            // Counts the entries after the selection; near the end of the list the window is
            // pushed up so it stays full.
            if (itemCount < visibleRows - visibleRows / 2)
            {
                offset = visibleRows / 2 - itemCount;
            }
            // Walks back from menuMode to find the first entry of the window. selectedIdx is set
            // one before it because the drawing loop pre-increments.
            int rowsBefore = offset + (visibleRows - visibleRows / 2 - 1);
            for (int j = menuMode; j >= 0; j--)
            {
                if (items[j] >= 0)
                {
                    if (items[j] != 4 || hasContinue != 0)
                    {
                        if (items[j] != 12 || LocaleStrings.getLocaleCount() > 1)
                        {
                            if (items[j] != 46 || !gmgDisabled)
                            {
                                if (rowsBefore == 0)
                                {
                                    selectedIdx = j - 1;
                                    break;
                                }
                                rowsBefore--;
                            }
                        }
                    }
                }
            }
        }
        if (gameState != 46 && gameState != 49)
        {
            BreakoutGame.resetClip(g);
        }
        if (k != 0)
        {
            int color;
            // The "UP" marker takes the selected colour while the pointer hovers it (selectedIndex
            // 5000); "DOWN" does the same with 5001.
            if (5000 == selectedIndex)
            {
                color = selectedColor;
            }
            else
            {
                color = normalColor;
            }
            GraphicsUtil.setFont(g, fontMain);
            GraphicsUtil.setColor(g, color);
            GraphicsUtil.drawString(g, "UP", x + width / 2, y - h - gap,
                                    133);
        }
        int i;
        for (i = 0; i < visibleRows; i++)
        {
            // Advances to the next entry that passes the visibility filter. At least visibleRows
            // entries must follow selectedIdx, or indexing runs off the array.
            do
            {
                selectedIdx++;
            }
            while (items[selectedIdx] < 0 ||
                   items[selectedIdx] == 4 && hasContinue == 0 ||
                   items[selectedIdx] == 12 && LocaleStrings.getLocaleCount() <= 1 ||
                   items[selectedIdx] == 46 && gmgDisabled);
            int color;
            if (selectedIdx == selectedIndex)
            {
                color = selectedColor;
            }
            else
            {
                color = normalColor;
            }
            GraphicsUtil.setFont(g, fontMain);
            GraphicsUtil.setColor(g, color);
            GraphicsUtil.drawString(g, getMenuLabel(items[selectedIdx]), x + width / 2,
                                    y + i * (gap + h),
                                    133);
            if (selectedIdx == selectedIndex)
            {
                drawArrows(g, 1, '_', ' ', y + i * (gap + h), 1,
                                    getMenuLabel(items[selectedIdx]), colorCycle, false,
                                    (byte)1, width, x);
            }
        }
        if (k != 0)
        {
            int color;
            if (5001 == selectedIndex)
            {
                color = selectedColor;
            }
            else
            {
                color = normalColor;
            }
            GraphicsUtil.setFont(g, fontMain);
            GraphicsUtil.setColor(g, color);
            GraphicsUtil.drawString(g, "DOWN", x + width / 2,
                                    y + i * (gap + h),
                                    133);
        }
        // selectPending keeps needsRedraw for one more frame; otherwise the menu clears it here.
        if (selectPending==1)
        {
            selectPending = 0;
        }
        else
        {
            needsRedraw = false;
        }
    }




    /**
     * Draws an image, text or both. With text and width 0, the pair is centred on the screen with
     * the image left and the text right. An image alone is centred in width (the screen width when
     * 0) and height. srcX, srcY and the image sizes cut one frame out of a strip; 0 means the full
     * image.
     */
    public static void drawLabelImage(Graphics g, int x, int y, int width, int height, Image image, int srcX, int srcY, int imageWidth, int imageHeight, String text, int color, int gap)
    {

        GraphicsUtil.setColor(g, color);
        if(image != null)
        {
            if(imageWidth == 0)
            {
                imageWidth = image.getWidth();
            }
            if(imageHeight == 0)
            {
                imageHeight = image.getHeight();
            }
            if(height == 0)
            {
                height = imageHeight;
            }
            if(text != null)
            {
                if(width == 0)
                {
                    // A 20 px image, a 4 px gap and 60 px of text on a 240 px screen give width
                    // 84, and x moves right by 78.
                    width = imageWidth + gap + GraphicsUtil.stringWidth(fontMain, text);
                    x += (screenWidth - width) / 2;
                }
                g.setClip(x, y, imageWidth, imageHeight);
                GraphicsUtil.drawImage(g, image, x - srcX, y - srcY, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                GraphicsUtil.drawString(g, text, x + width - GraphicsUtil.stringWidth(fontMain, text), y + imageHeight / 2, 134);
                return;
            }
            if(width == 0)
            {
                width = screenWidth;
            }
            g.setClip(x + (width - imageWidth) / 2, y + (height - imageHeight) / 2, imageWidth, imageHeight);
            GraphicsUtil.drawImage(g, image, x + (width - imageWidth) / 2, y + (height - imageHeight) / 2, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        if(text != null)
        {
            GraphicsUtil.drawString(g, text, x, y, 135);
        }
    }



    /**
     * Down and up step through data, skipping separators and hidden entries, and wrap around; mode
     * 1 adds right and left. A hovered row in selectedIndex becomes the starting point. Fire or
     * left soft calls setState with the chosen id.
     */
    private static void moveMenuSelection(int keyCode,
                                          byte[] data,
                                          byte mode)
    {
        selectPending = 1;
        if (KeyState.isDownKey(keyCode) || (mode == 1 && KeyState.isRightKey(keyCode)))
        {
            if (selectedIndex != -1 && selectedIndex != 5000 && selectedIndex != 5001)
            {
                menuMode = selectedIndex;
            }
            while (true)
            {
                ++menuMode;
                if (data[menuMode] >= 0 &&
                    (gameState != 1 || data[menuMode] != 4 || hasContinue != 0) &&
                    (gameState != 1 || data[menuMode] != 12 || LocaleStrings.getLocaleCount() > 1) &&
                    (menuData[menuMode] != 46 || !gmgDisabled))
                {
                    break;
                }
                // When the index reaches an end it jumps to the other end, and the next step moves
                // past it. The main menu keeps -1 in both end slots, so they are never chosen.
                if (menuMode == data.length - 1)
                {
                    menuMode = 0;
                }
            }
            selectedIndex = menuMode;
        }
        else
        {
            if (KeyState.isUpKey(keyCode) || (mode == 1 && KeyState.isLeftKey(keyCode)))
            {
                if (selectedIndex != -1 && selectedIndex != 5000 && selectedIndex != 5001)
                {
                    menuMode = selectedIndex;
                }
                while (true)
                {
                    --menuMode;
                    if (data[menuMode] >= 0 &&
                        (gameState != 1 || data[menuMode] != 4 || hasContinue != 0) &&
                        (gameState != 1 || data[menuMode] != 12 || LocaleStrings.getLocaleCount() > 1) &&
                        (menuData[menuMode] != 46 || !gmgDisabled))
                    {
                        break;
                    }
                    if (menuMode == 0)
                    {
                        menuMode = data.length - 1;
                    }
                }
                selectedIndex = menuMode;
            }
            else if (KeyState.isLeftSoft(keyCode) || KeyState.isFireKey(keyCode))
            {
                if (selectedIndex != -1 && selectedIndex != 5000 && selectedIndex != 5001)
                {
                    menuMode = selectedIndex;
                    setState(data[menuMode]);
                }
            }
        }
    }

    /**
     * While in state 1, menu labels come from locale strings; other ids, and every id in other
     * states, ask BreakoutGame.
     */
    private static String getMenuLabel(int id)
    {
        if (gameState == 1)
        {
            if (id == -1)
            {
                return "n/a";
            }
            if (id == 4)
            {
                if (hasContinue == 1)
                {
                    return LocaleStrings.getString("mre");
                }
                // Entry 4 without a resumable game has no label, and the selection is moved back
                // to entry 2.
                menuMode = 2;
                return "";
            }
            if (id == 2)
            {
                return LocaleStrings.getString("mst");
            }
            if (id ==3)
            {
                return LocaleStrings.getString("mhe");
            }
            // The sound entry shows the "off" string while soundMuted is 1.
            if (id == 10)
            {
                textBuilder.setLength(0);
                textBuilder.append(LocaleStrings.getString("mso"));
                textBuilder.append(" ");
                return textBuilder.
                    append(soundMuted == 1 ? LocaleStrings.getString("off") :
                           LocaleStrings.getString("on")).toString();
            }
            if (id == 40)
            {
                return LocaleStrings.getString("msc");
            }
            if(id == 12)
            {
                return LocaleStrings.getString("mla");
            }
            if(id == 46)
            {
                String str;
                if ( (str = midlet.getAppProperty("gmg-option")) != null &&
                    str.length() > 0)
                {
                    return GraphicsUtil.expandText(str);
                }
                return LocaleStrings.getString("gmg");


            }
            else
            {
                if (id == 5)
                {
                    return LocaleStrings.getString("mqu");
                }
                if(id == 17)
                      {
                          return LocaleStrings.getString("mqu");
                      }
                else
                {
                    return BreakoutGame.getLabel(id);
                }
            }
        }
        else
        {
            return BreakoutGame.getLabel(id);
        }
    }


    /**
     * Tiles the image over the clip area. A centerX or centerY of 1 centres the grid: a 240 px
     * screen with a 50 px tile shifts x by (40 - 50) / 2 = -5, leaving 5 px outside each edge.
     */
    public static void tileImage(Graphics g,
                                 Image image,
                                 int x,
                                 int y,
                                 byte centerX,
                                 byte centerY)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        int val;
        if (centerX == 1)
        {
            val = screenWidth % w;
            if (val != 0)
            {
                x += (val - w) / 2;
            }
        }
        if (centerY == 1)
        {
            val = screenHeight % h;
            if (val != 0)
            {
                y += (val - h) / 2;
            }
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int clipRight = oldClipX + g.getClipWidth();
        int clipBottom = oldClipY + g.getClipHeight();
        // Skips whole tiles left of the clip: a clip x of 130, a grid at -5 and 50 px tiles jump
        // to 95, the last tile start before the clip.
        if (oldClipX > 0)
        {
            if (oldClipX > x)
            {
                oldClipX -= x;
                x += oldClipX / w * w;
            }
        }
        if (oldClipY > 0)
        {
            if (oldClipY > y)
            {
                oldClipY -= y;
                y += oldClipY / h * h;
            }
        }
        // Stops at the clip's or the screen's right and bottom edges, whichever comes first.
        for (int i = x; i < clipRight &&
             i < screenWidth; i += w)
        {
            for (int j = y; j < clipBottom &&
                 j < screenHeight; j += h)
            {
                GraphicsUtil.drawImage(g, image, i, j, 0);
            }
        }
    }
    /**
     * Reads the "Cfg" record in saveSettings' order: marker byte, locale index, mute, cfgFlag2,
     * player name, then BreakoutGame's state. It returns 1 only if the marker is nonzero and every
     * read succeeded; a failure part way leaves the fields read so far set.
     */
    private static byte loadSettings()
    {
        int result = 0;
        byte[] data;
        if ( (data = GraphicsUtil.readRecord("Cfg")) == null)
        {
            return 0;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            if (dis.readByte() != 0)
            {
                selectedItem = dis.readInt();
                soundMuted = dis.readByte();
                cfgFlag2 = dis.readByte();
                playerName = dis.readUTF();
                BreakoutGame.readState(dis);
                result = 1;
            }
        }
        catch (Exception ex)
        {
        }
        try
        {
            dis.close();
        }
        catch (Exception ex1)
        {
        }
        try
        {
            bais.close();
        }
        catch (Exception ex2)
        {
        }
        return (byte)result;
    }


    /**
     * Writes the fields in the order loadSettings reads them, after a marker byte of 1. Errors are
     * dropped, and settingsLoaded is set only after writeRecord returns.
     */
    private static void saveSettings()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeByte(1);
            dos.writeInt(selectedItem);
            dos.writeByte(soundMuted);
            dos.writeByte(cfgFlag2);
            dos.writeUTF(playerName);
            BreakoutGame.writeState(dos);
            GraphicsUtil.writeRecord("Cfg", baos.toByteArray());
            settingsLoaded = 1;
        }
        catch (Exception ex)
        {
        }
        try
        {
            dos.close();
        }
        catch (Exception ex1)
        {
        }
        try
        {
            baos.close();
        }
    catch (Exception ex2) {}
}

/**
 * Draws n pairs of c1/c2 characters on both sides of str, each in a colour from colors offset by
 * arrowPhase. A center of 1 recomputes arrowBaseX so str is centred within width. An n of 0 fills
 * out to the left edge. swap swaps the two characters.
 */
private static void drawArrows(Graphics g, int n, char c1, char c2, int y, int offset, String str, int[] colors, boolean swap, byte center, int width, int left)
{
    // arrowWidth serves as the character step and is computed here if it is still 0.
    if (arrowWidth == 0)
    {
        arrowWidth = Math.max(GraphicsUtil.charWidth(fontMain, c1),
                              GraphicsUtil.charWidth(fontMain, c2));
    }

    if(center == 1)
    {
        arrowBaseX = (width - GraphicsUtil.stringWidth(GraphicsUtil.currentFont(g), str)) / 2 + left;
    }
    if (n == 0)
    {
        n = arrowBaseX / arrowWidth + 1;
    }
    ++arrowPhase;
    arrowPhase %= colors.length;
    int j;
    if (swap)
    {
        j = c2;
        c2 = c1;
        c1 = (char) j;
    }
    // j walks forwards from arrowPhase and i backwards from arrowPhase + n, so the colours on the
    // two sides run in opposite directions; swap exchanges which side uses which.
    j = arrowPhase;
    int i = arrowPhase + n;
    while (i >= colors.length)
    {
        i -= colors.length;
    }
    // With scrollPhase 0, the last left character ends at arrowBaseX - offset, and the first right
    // character starts at the text's right edge plus offset. Base 100, step 8, offset 4, 40 px of
    // text and n 1 put them at 88 and 144.
    int outOfRange1 = arrowBaseX + scrollPhase - offset - arrowWidth;
    int outOfRange2 = arrowBaseX - scrollPhase + offset - arrowWidth +
        GraphicsUtil.stringWidth(GraphicsUtil.currentFont(g), str) +
        n * arrowWidth;
    for (int k = 0; k < n; k++)
    {
        ++j;
        j %= colors.length;
        --i;
        if (i < 0)
        {
            i = colors.length - 1;
        }
        int j1;
        int i1;
        if (swap)
        {
            j1 = j;
            i1 = i;
        }
        else
        {
            i1 = j;
            j1 = i;
        }
        int x1 = (k + 1 - n) * arrowWidth;
        int x2 = outOfRange2 + x1;
        x1 += outOfRange1;
        GraphicsUtil.setColor(g, colors[i1]);
        GraphicsUtil.drawChar(g, c1, x1, y, 0);
        GraphicsUtil.setColor(g, colors[j1]);
        GraphicsUtil.drawChar(g, c2, x2, y, 0);
    }
}

    /**
     * Mode 0 does not restart the track already playing. A track starts only while soundMuted is 0.
     * A nonzero mode clears musicTrackId, so a later mode-0 request plays again.
     */
    public static void playSound(int id, int mode)
    {
        if (mode == 0)
        {
            if (musicTrackId == id)
            {
                return;
            }
        }
        if (soundPlayer == null)
        {
            return;
        }
        // While muted, musicTrackId is not updated, so the same mode-0 request plays after
        // unmuting.
        if (soundMuted == 0)
        {
            musicTrackId = id;
            soundPlayer.play(id, mode);
        }
        if (mode != 0 && musicTrackId > -1)
        {
            musicTrackId = -1;
        }
    }

    /**
     * After this call, a mode-0 request plays unless its id is -2.
     */
    private static void stopMusic()
    {
        musicTrackId = -2;
        if (soundPlayer != null)
        {
            soundPlayer.stop();
        }
    }




    /**
     * Draws the field text followed by its pending character or the "-" placeholder.
     */
    private static void drawTextWithCursor(Graphics g, int y)
    {
        GraphicsUtil.drawString(g, getTextWithCursor(), 0, y,
                                1);
    }

    private static void drawTextFieldLine(Graphics g, int y)
    {
        GraphicsUtil.stringWidth(fontMain, getTextEntry());
        drawTextWithCursor(g, y);
    }

    /**
     * Called once per keypad frame. It counts commitDelay down and, when it reaches 0, commits the
     * pending character if there is room.
     */
    private static String updateTextEntry()
    {
        if (commitDelay == 0)
        {
            if (!textCursor.equals("-"))
            {
                // Commits only while the text is shorter than textMaxLen - 1, so at the limit the
                // last character stays pending. At the initial 80 ms frameDelay, a commitDelay of
                // 15 is 1.2 s.
                if (textValue.length() < textMaxLen - 1)
                {
                    textValue = textValue + textCursor;
                    textCursor = "-";
                    tapCount = 0;
                    lastTextKey = -1;
                }
            }
        }
        else
        {
            --commitDelay;
        }
        return textValue + textCursor;
    }

    /**
     * Removes the pending character if there is one, otherwise the last committed one, and ends
     * any multi-tap cycle.
     */
    private static String deleteTextChar()
    {
        if (textCursor != "-")
        {
            textCursor = "-";
        }
        else if (textValue.length() > 0)
        {
            textValue = textValue.substring(0, textValue.length() - 1);
        }
        tapCount = 0;
        lastTextKey = -1;
        return textValue + textCursor;
    }

    /**
     * The field's value, pending character included, without the "-" placeholder.
     */
    private static String getTextEntry()
    {
        if (!textCursor.equals("-"))
        {
            return textValue + textCursor;
        }
        return textValue;
    }

    /**
     * A value at full length gets an empty cursor, so no placeholder follows it.
     */
    private static void setTextValue(String value)
    {
        if (value.length() < textMaxLen)
        {
            textCursor = "-";
        }
        else
        {
            textCursor = "";
        }
        textValue = value;
    }

    private static String getTextWithCursor()
    {
        return textValue + textCursor;
    }

    /**
     * Multi-tap entry: repeated presses of one key cycle its letters in keyLetters, so "ABC2"
     * gives A, B, C, 2 and A again. Pressing another key commits the pending character first if
     * there is room. Keys outside keyCodes delete, except fire, right, up and down.
     */
    private static String appendTextKey(int keyCode)
    {
        int i;
        char c;
        if (keyCode == 0)
        {
            return textValue + textCursor;
        }
        // The first key on the keypad replaces the prefilled text.
        if (textFresh)
        {
            textValue = "";
            textCursor = "-";
            textFresh = false;
        }
        for (i = 0; i < keyCodes.length; i++)
        {
            if (keyCode == keyCodes[i])
            {
                break;
            }
        }
        if (i == keyCodes.length)
        {
            if (!KeyState.isFireKey(keyCode) && !KeyState.isRightKey(keyCode) && !KeyState.isUpKey(keyCode) && !KeyState.isDownKey(keyCode))
            {
                deleteTextChar();
            }
            return textValue + textCursor;
        }
        // repeated presses of the same key cycle through its letters
        if (lastTextKey == keyCode)
        {
            ++tapCount;
        }
        else
        {
            tapCount = 0;
            if (!textCursor.equals("-"))
            {
                // At textMaxLen - 1 committed characters, a new key replaces the pending one: with
                // a limit of 5 the field holds at most 4 committed characters plus 1 pending.
                if (textValue.length() < textMaxLen - 1)
                {
                    textValue = textValue + textCursor;
                }
            }
        }
        if (numericMode)
        {
            c = keyLetters[i].charAt(keyLetters[i].length() - 1);
            if (c >= '0' && c <= '9')
            {
                textCursor = String.valueOf(c);
            }
            else
            {
                textCursor = "-";
            }
        }
        else
        {
            // tapCount modulo the string length wraps the cycle.
            textCursor = String.valueOf(keyLetters[i].charAt(tapCount % keyLetters[i].length()));
        }
        // Restarts the commit countdown in updateTextEntry.
        commitDelay = 15;
        if (!numericMode)
        {
            lastTextKey = keyCode;
        }
        else
        {
            lastTextKey = -1;
        }
        return textValue + textCursor;
    }

    /**
     * Runs on the game thread and handles queued events in arrival order, each a (x, y, type)
     * triple with 0 press, 1 drag and 2 release. Any pending key is dropped when pointer events
     * arrived, so only keys posted by these handlers remain.
     */
    private static void processPointerEvents()
    {
        if (pointerEventCount > 0)
            {
                pendingKey = 0;
            }
            for (int i = 0; i < pointerEventCount; )
            {
                int x = pointerEvents[i++];
                int y = pointerEvents[i++];
                int mode;
                if ( (mode = pointerEvents[i++]) == 0)
                {
                    handlePointerPressed(x, y);
                }
                else if (mode == 1)
                {
                    handlePointerDragged(x, y);
                }
                else if (mode == 2)
                {
                    handlePointerReleased(x, y);
                }
            }
            pointerEventCount = 0;
        }

    /**
     * Grows the queue by 10 events once 3 or fewer slots remain: 30 ints become 60 when 27 are in
     * use.
     */
    private static void ensurePointerCapacity()
    {
        int n = pointerEvents.length;
        if (pointerEventCount >= n - 3)
        {
            int[] newEvents = new int[n + 10 * 3];

            System.arraycopy(pointerEvents, 0, newEvents, 0, n);
            pointerEvents = newEvents;
        }
    }
    /**
     * Platform callbacks only append to the queue; the game thread handles the events in
     * processPointerEvents.
     */
    public final void pointerDragged(int x, int y)
    {
        ensurePointerCapacity();
        pointerEvents[pointerEventCount++] = x;
        pointerEvents[pointerEventCount++] = y;
        pointerEvents[pointerEventCount++] = 1;
    }

    public final void pointerPressed(int x, int y)
    {
        ensurePointerCapacity();
        pointerEvents[pointerEventCount++] = x;
        pointerEvents[pointerEventCount++] = y;
        pointerEvents[pointerEventCount++] = 0;
    }

    public final void pointerReleased(int x, int y)
    {
        ensurePointerCapacity();
        pointerEvents[pointerEventCount++] = x;
        pointerEvents[pointerEventCount++] = y;
        pointerEvents[pointerEventCount++] = 2;
    }

    /**
     * A release over a label that has text posts 1006 (left) or 1007 (right); otherwise the
     * release is routed by gameState.
     */
    private static void handlePointerReleased(int x,
                                         int y)
    {
        pointerX = -1;
        pointerY = -1;
        if (label1Text != null && x > label1X &&
            x < label1X + label1W && y > label1Y &&
            y < label1Y + label1H)
        {
            pendingKey = 1006;
            return;
        }
        if (label2Text != null && x > label2X &&
            x < label2X + label2W && y > label2Y &&
            y < label2Y + label2H)
        {
            pendingKey = 1007;
            return;
        }
        switch (gameState)
        {
            case -1:
            case 41:
                return;
            case 0:
            case 16:
            case 17:
                return;
                case 1:
                int i;
                // On the "UP" row, the code probes the entry at the middle of the menu area (110
                // px down) and presses up until a different entry is there, which scrolls the
                // window; the highlight is cleared afterwards.
                if ( (i = hitTestMenu(menuData, -logoX + logoX,
                                        titleImage.getHeight() + 20 -
                                        logoY + logoY,
                                        screenWidth, 220, menuItemCount, x, y)) ==
                    5000)
                {
                    int prevSelected = hitTestMenu(menuData, -logoX +
                        logoX, titleImage.getHeight() + 20 - logoY + logoY,
                        screenWidth, 220, menuItemCount, -logoX + logoX +
                        screenWidth / 2,
                        titleImage.getHeight() + 20 - logoY +
                        logoY + 110);
                    while (prevSelected == hitTestMenu(menuData,
                               -logoX + logoX,
                               titleImage.getHeight() + 20 - logoY + logoY,
                               screenWidth, 220, menuItemCount,
                               -logoX + logoX + screenWidth / 2,
                               titleImage.getHeight() + 20 - logoY +
                               logoY + 110))
                    {
                        moveMenuSelection(KeyState.upKey(), menuData,
                                          (byte)0);
                    }
                    selectedIndex = -1;
                }
                else if (i == 5001)
                {
                    int prevSelected = hitTestMenu(menuData, -logoX +
                        logoX, titleImage.getHeight() + 20 - logoY + logoY,
                        screenWidth, 220, menuItemCount, -logoX + logoX +
                        screenWidth / 2,
                        titleImage.getHeight() + 20 - logoY +
                        logoY + 110);
                    while (prevSelected == hitTestMenu(menuData,
                               -logoX + logoX,
                               titleImage.getHeight() + 20 - logoY + logoY,
                               screenWidth, 220, menuItemCount,
                               -logoX + logoX + screenWidth / 2,
                               titleImage.getHeight() + 20 - logoY +
                               logoY + 110))
                    {
                        moveMenuSelection(KeyState.downKey(), menuData,
                                          (byte)0);
                    }
                    selectedIndex = -1;
                }
                else if (i > -1)
                {
                    menuMode = selectedIndex = i;
                    moveMenuSelection(KeyState.getFireKey(), menuData, (byte)0);
                }
                pointerHandled = false;
                return;
                case 3:
                // On the help screen, a release that did not scroll acts as fire and leaves;
                // pointerHandled marks a drag that scrolled.
                if (textBox.scrollOffset != textBox.lineCount)
                {
                    if (!pointerHandled)
                    {
                        pendingKey = KeyState.getFireKey();
                    }
                    pointerHandled = false;
                    return;
                }
                break;
            case 12:
                int itemIndex;
                if ( (itemIndex = findItemAt(y)) > -1)
                {
                    // Tapping the highlighted locale confirms it; tapping another only highlights
                    // it.
                    if (selectedItem == itemIndex)
                    {
                        pendingKey = KeyState.getFireKey();
                    }
                    else
                    {
                        selectedItem = itemIndex;
                    }
                }
                pointerHandled = true;
                return;
                case 40:
                // On the score table a plain tap leaves, while a swipe that was already handled
                // does not.
                if (!pointerHandled)
                {
                    pendingKey = KeyState.getFireKey();
                }
                dragX = 0;
                dragY = 0;
                pointerHandled = false;
                return;
            case 46:
                // A hit on either box posts 1006, which handleGmgKey then handles with the
                // optionIndex set by the press.
                if (hitTestGmg(false, x, y) != -1)
                {
                    pendingKey = 1006;
                    return;
                }
                break;
            case 49:
                if (hitTestGmg(true, x, y) != -1)
                {
                    pendingKey = 1006;
                    return;
                }
                break;
            case 51:
                int cx;
                int cy;
                int sq;
                // Coordinates are made relative to the button origin 20 px above keypadY. Buttons
                // 0 to 11, apart from 9 and 11, enter their code; 12 deletes, 13 cancels and 14
                // confirms.
                cx = x - keypadX;
                cy = y - (keypadY - 20);
                for (int i2 = 0;
                     i2 < keypadButtons.length / 5; i2++)
                {
                    sq = i2 * 5;
                    if (cx > keypadButtons[sq] &&
                        cx <
                        keypadButtons[sq] +
                        keypadButtons[sq + 2] &&
                        cy > keypadButtons[sq + 1] &&
                        cy <
                        keypadButtons[sq + 1] +
                        keypadButtons[sq + 3])
                    {
                        keypadSelected = -1;
                        if (i2 < 12 && i2 != 9 &&
                            i2 != 11)
                        {
                            appendTextKey(keypadButtons[sq + 4]);
                            return;
                        }
                        if (i2 == 12)
                        {
                            deleteTextChar();
                            return;
                        }
                        if (i2 == 13)
                        {
                            pendingKey = KeyState.cancelKey();
                            return;
                        }
                        if (i2 == 14)
                        {
                            pendingKey = KeyState.getFireKey();
                            return;
                        }
                        return;
                    }
                }
                return;
            default:
                int nextState;
                // Other states ask BreakoutGame for the next state, and the rest of the queue is
                // dropped when the state changes.
                if ( (nextState = BreakoutGame.handlePointerRelease(gameState, x, y)) > -1)
                {
                    setState(nextState);
                    pointerEventCount = 0;
                }
                break;
        }
    }

    /**
     * A drag moves the highlight on menus and lists, scrolls help, detects swipes on the score
     * table and tracks the keypad button under the pointer.
     */
    private static void handlePointerDragged(int x,
                                         int y)
    {
        pointerX = x;
        pointerY = y;
        switch (gameState)
        {
            case -1:
                return;
                case 41:
                return;
            case 0:
            case 16:
            case 17:
                return;
            case 1:
                int i;
                if ( (i = hitTestMenu(menuData, -logoX + logoX,
                                        titleImage.getHeight() + 20 -
                                        logoY + logoY,
                                        screenWidth, 220, menuItemCount, x, y)) > -1)
                {
                    selectedIndex = i;
                }
                pointerHandled = true;
                return;
            case 3:
                if (textBox.scrollOffset != textBox.lineCount)
                {
                    dragY += y - startY;
                    startY = y;
                    // Scrolls one line for each full line height of drag: 30 px down with 14 px
                    // lines scrolls back two lines and keeps 2 px.
                    while (Math.abs(dragY) > textBox.lineHeight)
                    {
                        if (dragY > 0)
                        {
                            dragY -= textBox.lineHeight;
                            textBox.scrollBy(-1);
                        }
                        else
                        {
                            dragY += textBox.lineHeight;
                            textBox.scrollBy(1);
                        }
                        pointerHandled = true;
                    }
                }
                break;
            case 12:
                int itemIndex;
                if ( (itemIndex = findItemAt(y)) > -1)
                {
                    selectedItem = itemIndex;
                }
                pointerHandled = false;
                return;
            case 40:
                dragX += x - startX;
                startX = x;
                dragY += y - startY;
                startY = y;
                // A swipe past 16 px posts a right or left key once and sets pointerHandled, so
                // the release does not also fire; vertical swipes use the same keys.
                if (!pointerHandled && Math.abs(dragX) > 16)
                {
                    pointerHandled = true;
                    pendingKey = dragX > 0 ?
                        KeyState.rightKey() :
                        KeyState.leftKey();
                    break;
                }
                if (!pointerHandled && Math.abs(dragY) > 16)
                {
                    pointerHandled = true;
                    pendingKey = dragY > 0 ?
                        KeyState.rightKey() :
                        KeyState.leftKey();
                }
                return;
            case 46:
                int hit;
                if ( (hit = hitTestGmg(false, x, y)) != -1)
                {
                    optionIndex = hit;
                    needsRedraw = true;
                    return;
                }
                break;
            case 49:
                return;
            case 51:
                int cx;
                int cy;
                int sq;
                cx = x - keypadX;
                cy = y - (keypadY - 20);
                for (int i2 = 0;
                     i2 < keypadButtons.length / 5; i2++)
                {
                    sq = i2 * 5;
                    if (cx > keypadButtons[sq] &&
                        cx <
                        keypadButtons[sq] +
                        keypadButtons[sq + 2] &&
                        cy > keypadButtons[sq + 1] &&
                        cy <
                        keypadButtons[sq + 1] +
                        keypadButtons[sq + 3])
                    {
                        keypadSelected = i2;
                        return;
                    }
                }
                break;
            default:
                BreakoutGame.handlePointerDrag(x, y);
                break;
        }
    }

    /**
     * A press highlights what is under it and records start points for drags; on the name prompt
     * it opens the keypad at once.
     */
    private static void handlePointerPressed(int x,
                                         int y)
    {
        pointerX = x;
        pointerY = y;
        switch (gameState)
        {
            case -1:
                return;
            case 0:
            case 5:
            case 16:
            case 17:
                return;
            case 1:
                int i;
                if ( (i = hitTestMenu(menuData, -logoX + logoX,
                                        titleImage.getHeight() + 20 -
                                        logoY + logoY,
                                        screenWidth, 220, menuItemCount, x, y)) > -1)
                {
                    selectedIndex = i;
                }
                pointerHandled = true;
                return;
            case 3:
                if (textBox.scrollOffset != textBox.lineCount)
                {
                    startY = y;
                    return;
                }
                break;
            case 12:
                int itemIndex;
                if ( (itemIndex = findItemAt(y)) > -1)
                {
                    selectedItem = itemIndex;
                }
                pointerHandled = false;
                return;
            case 40:
                startX = x;
                startY = y;
                return;
                case 41:
                openKeypad(40, 1, LocaleStrings.getString("sti"),
                           playerName, 5);
                setState(51);
                return;
            case 46:
                int hit;
                if ( (hit = hitTestGmg(false, x, y)) != -1)
                {
                    optionIndex = hit;
                    needsRedraw = true;
                    return;
                }
                break;
            case 49:
                return;
            case 51:
                int cx;
                int cy;
                int sq;
                cx = x - keypadX;
                cy = y - (keypadY - 20);
                for (int i2 = 0;
                     i2 < keypadButtons.length / 5; i2++)
                {
                    sq = i2 * 5;
                    if (cx > keypadButtons[sq] &&
                        cx <
                        keypadButtons[sq] +
                        keypadButtons[sq + 2] &&
                        cy > keypadButtons[sq + 1] &&
                        cy <
                        keypadButtons[sq + 1] +
                        keypadButtons[sq + 3])
                    {
                        keypadSelected = i2;
                        return;
                    }
                }
                break;
            default:
                int nextState;
                if ( (nextState = BreakoutGame.handlePointerPress(gameState, x, y)) > -1)
                {
                    setState(nextState);
                    pointerEventCount = 0;
                }
                pointerHandled = true;
                break;
        }
    }

    /**
     * Repeats paintLanguageSelect's row layout. Each row's hit band is lineH + rowSpacing tall and
     * starts half a spacing above the row.
     */
    private static int findItemAt(int y)
    {
        int lineH = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(backBuffer));
        int count = LocaleStrings.getLocaleCount();
        int top;
        if ( (top = (screenHeight - lineH * count - (count - 1) * rowSpacing) / 2) < 0)
        {
            top = 0;
        }
        // With top 66, spacing 30 and a 16 px line, the first band covers y 52 to 96.
        int lastY = top - (rowSpacing >> 1);
        for (int i = 0; i < count; i++)
        {
            if (y > lastY && y < lastY + (lineH + rowSpacing))
            {
                return i;
            }
            lastY += lineH + rowSpacing;
        }
        return -1;
    }


    /**
     * The row to highlight is found before the score is added. The typed name is saved, the score
     * is stored and the table written, then the score table opens with the menu as its way back.
     */
    private static void submitName()
    {
        highlightRow = highScoreTable.rankOf(pendingScore) - 1;
        playerName = getTextEntry();
        saveSettings();
        highScoreTable.add(playerName.trim(), pendingScore);
        highScoreTable.save();
        setState(40);
        previousState = 1;
        savedMenuMode = 2;
    }

    /**
     * Repeats paintMenuItems' layout and returns the menuData index of the row under the pointer,
     * 5000 or 5001 for the "UP" and "DOWN" markers, or -1. Each row's band starts half a gap above
     * the row.
     */
    private static int hitTestMenu(byte[] items, int x, int y,
                                         int width, int height,
                                         int n, int pointerX, int pointerY)
    {
        if (height == 0)
        {
            height = screenHeight - y;
        }
        int lineH = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(backBuffer));
        int visibleRows = n;
        while (visibleRows * lineH > height)
        {
            --visibleRows;
        }
        int gap = (height - visibleRows * lineH) / (visibleRows - 1);
        y += (height - (visibleRows * lineH + (visibleRows - 1) * gap)) / 2;
        int itemCount = 0, offset = 0, selectedIdx = 0;
        boolean scrolled = false;
        if (visibleRows == 1)
        {
            selectedIdx = menuMode;
        }
        else if (visibleRows != n)
        {
            if (visibleRows <= n)
            {
                scrolled = true;
                --visibleRows;
                --visibleRows;
                y += lineH + gap;
            }
            for (int i = menuMode + 1; i < items.length; ++i)
            {
                if (items[i] >= 0)
                {
                    if (items[i] != 4 || hasContinue != 0)
                    {
                        if (items[i] != 12 || LocaleStrings.getLocaleCount() > 1)
                        {
                            if (items[i] != 46 || !gmgDisabled)
                            {
                                ++itemCount;
                            }
                        }
                    }
                }
            }
            if (itemCount < visibleRows - visibleRows / 2)
            {
                offset = visibleRows / 2 - itemCount;
            }
            int rowsBefore = offset + (visibleRows - visibleRows / 2 - 1);
            for (int i = menuMode; i >= 0; --i)
            {
                if (items[i] >= 0)
                {
                    if (items[i] != 4 || hasContinue != 0)
                    {
                        if (items[i] != 12 || LocaleStrings.getLocaleCount() > 1)
                        {
                            if (items[i] != 46 || !gmgDisabled)
                            {
                                if (rowsBefore == 0)
                                {
                                    selectedIdx = i - 1;
                                    break;
                                }
                                --rowsBefore;
                            }
                        }
                    }
                }
            }
        }
        int i;
        for (i = 0; i < visibleRows; ++i)
        {
            do
            {
                ++selectedIdx;
            }
            while (items[selectedIdx] < 0 ||
                   (items[selectedIdx] == 4 && hasContinue == 0) ||
                   (items[selectedIdx] == 12 && LocaleStrings.getLocaleCount() <= 1) ||
                   (items[selectedIdx] == 46 && gmgDisabled));
            int top = y + i * (gap + lineH) - (gap >> 1);
            if (pointerY >= top && pointerY < top + (gap + lineH) &&
                pointerX >= x && pointerX < width + x)
            {
                return selectedIdx;
            }

        }
        // The marker bands: "DOWN" is the row after the last entry, "UP" the row above the first.
        if (scrolled)
        {
            int top = y + i * (gap + lineH) - (gap >> 1);
            if (pointerY >= top && pointerY < top + (gap + lineH) &&
                pointerX >= x && pointerX < width + x)
            {
                return 5001;
            }
            if(pointerY >= y - lineH - gap && pointerY < y &&
            pointerX >= x && pointerX < width + x)
            {
                return 5000;
            }

        }

        return -1;
    }


    /**
     * Prepares the keypad with the target states for confirm and cancel, the title, the starting
     * text and the length limit; the caller then enters state 51.
     */
    private static void openKeypad(int okState, int backState, String title, String initialText, int maxLen)
    {
        keypadOkState = okState;
        keypadBackState = backState;
        setTextValue(initialText);
        keypadTitle = title;
        textMaxLen = maxLen;
    }

    /**
     * Cancel returns to keypadBackState. Fire with a non-empty field confirms, going through
     * submitName when the target is state 40. Any other key edits the field.
     */
    private static void handleKeypadKey(int keyCode)
    {
        if (KeyState.isCancel(keyCode))
        {
            getTextEntry();
            keypadImage = null;
            setState(keypadBackState);
        }
        else if (KeyState.isFireKey(keyCode) && getTextEntry().length() > 0)
        {
            getTextEntry();
            keypadImage = null;
            if (keypadOkState == 40)
            {
                submitName();
                return;
            }
            setState(keypadOkState);
        }
        else
        {
            appendTextKey(keyCode);
        }
    }

    /**
     * Draws the keypad image, the title above keypadMidY and the field below it, and darkens the
     * button under the pointer. It then advances the multi-tap commit timer once per frame.
     */
    private static void paintKeypad(Graphics g)
    {
        GraphicsUtil.setColor(g, 8947848);
        GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        GraphicsUtil.drawImage(g, keypadImage, keypadX, keypadY, 0);
        GraphicsUtil.setColor(g, 16777215);
        GraphicsUtil.drawLine(g, 12, keypadMidY + 0, screenWidth - 12 - 0, keypadMidY + 0);
        GraphicsUtil.drawString(g, keypadTitle, 0, keypadMidY - GraphicsUtil.fontHeight(GraphicsUtil.currentFont(g)) - 4 + 0, 1);
        drawTextFieldLine(g, keypadMidY + 4 + 0);
        if(keypadSelected != -1)
        {
            int i;
            i = keypadSelected * 5;
            GraphicsUtil.setColor(g, 0);
            // The darkened rectangle starts 2 px right of and 2 px below the button's corner
            // (button y counts from 20 px above keypadY) and is 8 px smaller each way.
            GraphicsUtil.fillRect(g, keypadX + 2 + keypadButtons[i++], keypadY - 18 + keypadButtons[i++], keypadButtons[i++] - 8, keypadButtons[i] - 8);
        }
        updateTextEntry();
    }
}
