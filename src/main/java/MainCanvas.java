/*
 * Runs a full-screen game canvas for a brick game on the BlackBerry platform. The constructor
 * starts a worker thread that loads resources behind a splash progress bar and then loops at a
 * fixed period: it reads queued input, updates the game and paints into the GameCanvas off-screen
 * buffer. Key callbacks on the UI thread only record state (pendingKey, pendingMoveX/Y,
 * firePending), which updateInput consumes on the loop thread, and the drawing and inputBusy flags
 * keep painting and input handling from overlapping. The integer vid names the current screen;
 * changeScreen is the only method that assigns it and prepares each screen, while paint and
 * updateInput dispatch on it to the per-screen draw and process methods. Locale, sound, player
 * name and game state persist through one record that saveSettings writes and loadSettings reads.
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

import net.rim.device.api.system.Application;

public final class MainCanvas extends GameCanvas
    implements Runnable, CommandListener {

    /**
     * Screen codes held in vid. Menu tables also pass other codes to changeScreen, such as 4, 10
     * and 100, which changeScreen or BrickGame handle.
     */
    private static final int VM_INIT = 0;
    private static final int VM_MENU = 1;
    private static final int VM_GAME = 2;
    private static final int VM_ABOUT = 3;
    private static final int VM_QUIT = 5;
    private static final int VM_LANGUAGE = 12;
    private static final int VM_SOUND_QUESTION = 16;
    private static final int VM_HIGH_SCORES = 40;
    private static final int VM_NAME_ENTRY = 41;
    private static final int VM_GMG = 46;
    private static final int VM_GMG_YES = 49;

    // Set while the application is in background
    private static boolean prefHideNotified = false;
    // Pending left/right movement steps
    private static int pendingMoveX;
    // Pending up/down movement steps
    private static int pendingMoveY;
    // Set when the shift key was pressed
    private static int firePending;
    /**
     * Sign of the last movement key, +1 for right or down and -1 for left or up; a change of sign
     * empties both step queues.
     */
    private static int lastMoveDir = 0;
    /**
     * Time of the last movement press; a repeat within 300 ms during play triples the step count.
     */
    private static long lastMoveTime;
    /**
     * Screen to return to from the high score table and the language list; -1 until the first
     * screen change records one.
     */
    private static int vid_prev = -1;
    private static Graphics gfxGV; // Graphics of the off-screen buffer being painted
    /**
     * MIDlet used for application properties, platformRequest and destroyApp.
     */
    public static Init Main;
    // Key waiting to be processed by the game loop
    private static int pendingKey = 0;
    /**
     * Canvas instance set by the constructor, so static methods can reach repaint, display and the
     * command listener.
     */
    public static MainCanvas _this;
    public static Thread gameThread;
    public static Font fontMain;
    public static Font fontSmall;
    public static HighScores highScores;
    public static MenuScreen mm;
    public static MidiPlayer sound;
    public static LocaleStrings lc;
    public static TextView textBox;
    public static boolean prefNoGMG;
    private static String gmgAlterText;
    private static String alterImageUrl;
    private static long gmgScrollStart;
    private static long gmgScrollStep;
    private static String gmgUrl;
    private static String gmgText;
    private static String gmgImage;
    private static byte[] gmgVec;
    public static boolean gmgNoUrl;
    private static Image optionImage;
    public Display display;
    public static int scrW;
    public static int scrH;
    /**
     * Target loop period in milliseconds; the loop copies BrickGame.frameDelay into it while the
     * game screen is drawn.
     */
    private static int gamePeriod = 80;
    private static int frameCount = 0;
    // Initial resource loading percent
    private static int loadPercent;
    // Palette (color shades) for text
    public static final int[] TEXT_COLORS = {
        0x202020,
        0x404040,
        0x606060,
        0x808080,
        0xa0a0a0,
        0xc0c0c0,
        0xe0e0e0,
        0xf0f0f0,
        0xffffff,
        0xf0f0f0,
        0xe0e0e0,
        0xc0c0c0,
        0xa0a0a0,
        0x808080,
        0x606060,
        0x404040,
    };
    /**
     * Scratch buffer reused by getMenuText to build the sound on/off label without allocating each
     * frame.
     */
    public static StringBuffer sb;
    /**
     * Index into LocaleStrings.getLocales() of the chosen language; it is persisted and only
     * honoured when below the locale count.
     */
    public static int selectedIndex;
    private static int lastSelectedIndex;
    private static int langListY;
    /**
     * Row gap of the language list; -1 means not yet computed, and drawLanguageList computes it
     * once.
     */
    private static int langListGap = -1;
    /**
     * Text scroll position at the last About repaint; -1 forces the next repaint.
     */
    private static int lastScrollPos = -1;
    /**
     * Current menu table. Negative entries are never shown or selectable, and the shown tables
     * start and end with one so that wrapping works.
     */
    public static byte[] mVec;
    /**
     * Value handed to BrickGame.startRound by restoreSavedScreen.
     */
    public static int vb;
    public static int midTitle = -1;
    public static Image imgMenu;
    public static int logoX;
    public static int logoY;
    /**
     * Index into the current item table (mVec or gmgVec) of the highlighted entry, not a count of
     * visible rows.
     */
    public static int mCursor = 2;
    public static int savedCursor;
    private static int introFlag;
    private static String selectedLocaleName;
    private static String langStart;
    private static String okStr;
    private static String cancelStr;
    /**
     * True until the sound question is answered; a language choice made while it is true leads to
     * the sound question instead of the menu.
     */
    private static boolean firstRun = true;
    public static Command leftCmd;
    public static Command rightCmd;
    /**
     * Set to 1 when the right label was set through the three-argument setSoftLabel, so
     * updateSoftLabels does not replace it; changeScreen resets it to 0.
     */
    private static int CMD_SET = 0;
    private static String leftText;
    private static String rightText;
    /**
     * Left label rectangle: x, y, width and height, anchored to the bottom-left corner.
     */
    private static int sftL;
    private static int sfyL;
    private static int sftWL;
    private static int sftHL;
    /**
     * Right label rectangle, anchored to the bottom-right corner.
     */
    private static int sftR;
    private static int sfyR;
    private static int sftWR;
    private static int sftHR;
    private static Image leftImg;
    private static Image rightImg;
    private static Image buttonsImg;
    /**
     * Horizontal offset into the button strip image of the slice shown as the left label.
     */
    private static int leftSrcX;
    private static int rightSrcX;
    /**
     * Text label height and horizontal padding; goToMenu sets both from fontSmall.
     */
    private static int sftHeight;
    private static int sftPadding;
    // Time of the first key press; soft labels slide out 7.5 s later
    private static long slideStartTime;
    /**
     * Pixels the labels have slid down. -1 means they are fully hidden until setSoftLabel or
     * changeScreen sets it back to 0.
     */
    private static int slideOffset;
    private static int vid = VM_INIT;
    private static int initialized;
    private static int drawing;
    /**
     * Set to 1 by beginTransition while the game screen is being left; the loop then stops calling
     * BrickGame.update and paint skips the game frame.
     */
    private static int gfxLoading;
    public static int soundOff;
    /**
     * Track id started by a non-looping playMusic; -2 after stopAll and -1 after a looping play,
     * so any track may start then.
     */
    public static int musicBlock;
    public static int ls;
    /**
     * Becomes 1 once a saved round has been restored; only then is the menu entry 4 visible.
     */
    public static int hasContinue;
    private static int settingsLoaded;
    private static int needLayout = 1;
    /**
     * Starts true so paint returns at once until run has read the screen size; later it stays true
     * while a key is handled.
     */
    public static boolean inputBusy = true;
    public static boolean needRepaint = true;
    private static Graphics gfxBuffer;
    /**
     * When 1, the main loop ends and paint returns without drawing.
     */
    private static int exiting;
    /**
     * Set by beginTransition when a frame is in progress; paint then performs the deferred quit
     * after flushing.
     */
    private static int pendingPause;
    private static Image splashImg;
    private static Image progressImg;
    /**
     * Time loading finished; drawSplash moves on one second later, and 0 means loading is still
     * running.
     */
    private static long splashStartTime;
    public static int midHi = -1;
    public static Font f0;
    private static Image backgroundImage;
    private static String scoresTitle;
    /**
     * Formatted high score rows, built lazily by drawScores; processScores sets it to null so the
     * next visit reads the updated table.
     */
    private static StringBuffer[] scoreLines;
    private static int scoresTitleX;
    private static int scoresTitleY;
    private static int colorPhase;
    private static int scoresWidth;
    private static int scoresHeight;
    /**
     * Vertical offset of the score table relative to scoresTop; it starts at the area height so
     * the table scrolls in from below.
     */
    private static int scrollPos = -1;
    /**
     * 0 while the table moves up, 1 while it moves back down.
     */
    private static int scrollDir;
    private static int lineHeight;
    private static int scoresX;
    private static int scoresTop;
    private static int scoresAreaHeight;
    private static int lineLength;
    private static int charWidthDelta;
    private static int scoreDigits;
    /**
     * Set by processNameEntry on confirm and consumed on the next drawNameEntry, so the score is
     * stored on the drawing path.
     */
    private static int nameConfirmed;
    /**
     * Alphabet for name entry; null makes drawNameEntry load the strings and recompute the layout.
     */
    private static String nameChars;
    private static String nameTitle;
    private static String nameGreeting;
    public static String playerName = "ACME";
    private static Font f3;
    /**
     * Row of the score table shown in red, -1 for none.
     */
    public static int highlightRow = -1;
    private static int nameTitleX;
    private static int nameGreetingX;
    private static int nameTitleY;
    private static int nameGreetingY;
    /**
     * Score value given to onGameOver, later passed to highScores.qualifies and insert.
     */
    private static int pendingScore;
    /**
     * Character position being edited, 0 to 4; charIndex is that character's index in nameChars.
     */
    private static int namePos;
    private static int charIndex;
    /**
     * Five-character name being edited; its length fixes the number of name cells.
     */
    private static char[] strBuf;
    private static int cellWidth;
    private static int cellHeight;
    private static int cellGap;
    private static int nameX;
    private static int nameY;
    private static int arrowSize;
    private static int arrowOffset;
    /**
     * 1 asks the next draw of a screen with music to start its track; that draw clears it.
     */
    public static int musicPending;
    public static Image titleImg;
    /**
     * Set by moveCursor so drawMenuList keeps needRepaint set for the frame after a cursor move.
     */
    public static int keepRepaint = 1;
    /**
     * Index into the 16-entry TEXT_COLORS ramp, which rises to white and falls back; stepping it
     * modulo the length each frame gives the selected text a pulse.
     */
    private static int shade;
    private static int arrowWidth;
    private static int arrowShift = 0;
    private static int arrowBaseX;
    private static int arrowPhase;
    /**
     * 1 to resume the saved round, 2 to start a new round; changeScreen sets and clears both flags
     * within one call.
     */
    private static int startGame;
    private static int resumeGame;
    /**
     * Number of visible entries in mVec, counted by setMenu and used as the row limit for the main
     * menu.
     */
    public static int mCount;

    static {
        new Random();
    }

    public MainCanvas(Init m, Display d) {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which all input
        // here relies on; full-screen mode leaves the corners free for the drawn labels.
        super(false);
        setFullScreenMode(true);

        // Make sure we got instance of canvas
        _this = this;

        // The splash images are loaded before the worker thread so drawSplash can show them while
        // everything else loads.
        splashImg = Draw.loadImage("/de1.png");
        progressImg = Draw.loadImage("/de2.png");

        // Make some references available to drawing class
        Draw.setInstance(this);
        KeyState.initKeyCodes(this);
        Main = m;
        display = d;
        // The canvas becomes current before the thread starts; paint keeps returning early while
        // inputBusy is true.
        display.setCurrent(this);
        strBuf = new char[5];

        System.gc();

        // Run resource loading and game processing thread
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Called by the platform and also by run when the application leaves the foreground. If a
     * round is running, beginTransition leaves it and gives the screen to show, and musicPending
     * is cleared so no track restarts while hidden. New key bits are dropped and sound is stopped
     * before the screen changes.
     */
    public final void hideNotify() {
        int newvid = -1;
        needRepaint = true;
        if (vid == VM_GAME && gfxLoading == 0) {
            newvid = beginTransition();
            musicPending = 0;
        }
        KeyState.keysNew = 0;
        stopAll();
        if (newvid != -1) {
            changeScreen(newvid);
        }
    }

    /**
     * On return, a screen still on VM_GAME goes through beginTransition. musicPending is set so
     * the current screen restarts its track on its next draw.
     */
    public final void showNotify() {
        int newvid = -1;
        needRepaint = true;
        if (vid == VM_GAME) {
            newvid = beginTransition();
        }
        musicPending = 1;
        KeyState.keysNew = 0;
        if (newvid != -1) {
            changeScreen(newvid);
        }
    }

    /**
     * Called by the system and directly by run. It ignores g and draws into the cached off-screen
     * buffer, which flushGraphics then shows. The drawing flag refuses re-entry while a frame is
     * in progress, and inputBusy skips frames while a key handler may be changing screens. Any
     * Throwable clears drawing, so one failed frame does not block later ones.
     */
    public final void paint(Graphics g) {
        try {
            frameCount++;
            // Stays true unless BrickGame reports its paint incomplete; the labels are drawn on
            // top only of a complete frame.
            boolean saved = true;
            if (exiting == 1) {
                // Do not paint
                drawing = 0;
                return;
            }

            if (drawing == 1 || inputBusy) {
                return;
            }
            drawing = 1;

            // GameCanvas.getGraphics returns graphics for the off-screen buffer; it is fetched
            // once and reused.
            if (gfxBuffer == null) {
                gfxBuffer = getGraphics();
            }
            // f and gfxGV both refer to the buffer graphics.
            Graphics f;
            gfxGV = f = gfxBuffer;
            if (fontMain != null) {
                Draw.setFont(gfxGV, fontMain);
            }

            // The clip is reset each frame because the screen draw methods narrow it.
            gfxGV.setClip(0, 0, scrW, scrH);

            if (vid != -1) {
                if (vid == VM_INIT) {
                    drawSplash(gfxGV);
                } else if (vid == VM_LANGUAGE) {
                    drawLanguageList(gfxGV);
                } else if (vid == VM_MENU) {
                    // The menu starts its title track once after musicPending is raised and forces
                    // a full repaint for that frame.
                    if (vid == VM_MENU && musicPending == 1 && soundOff == 0) {
                        musicPending = 0;
                        playMusic(midTitle, 0);
                        needRepaint = true;
                    }
                    // Background image
                    gfxGV.setClip(0, 0, scrW, scrH);
                    Draw.setColor(gfxGV, 0);
                    Draw.fillRect(gfxGV, 0, 0, scrW, scrH);

                    if (imgMenu != null) {
                        // The menu background is centred, and logoX and logoY are kept for the
                        // list offsets below.
                        logoX = (scrW - imgMenu.getWidth()) / 2;
                        logoY = (scrH - imgMenu.getHeight()) / 2;
                        Draw.drawImage(gfxGV, imgMenu, logoX, logoY, 0);
                    }
                    // Width 0 makes drawImageOrText centre the title image across the screen, 3
                    // pixels from the top.
                    drawImageOrText(gfxGV, 0, 3, 0, 0, titleImg, 0, 0, 0, 0, null, 0, 0);

                    // The list starts 20 pixels below the title and is half the screen tall; the
                    // highlighted entry takes the current shade of TEXT_COLORS.
                    drawMenuList(gfxGV, mVec, -logoX + logoX, titleImg.getHeight() + 20 - logoY + logoY, scrW, scrH
                        / 2, 0xadad5e, TEXT_COLORS[shade], mCount);
                    shade++;
                    shade %= TEXT_COLORS.length;

                } else if (vid == VM_ABOUT) {
                    drawAbout(gfxGV);

                } else if (vid == VM_GMG) {
                    // A promotion with a URL shows the yes/no prompt; without one only the notice
                    // text and image are shown.
                    if (gmgNoUrl == false) {
                        drawPrompt(gfxGV);
                    } else {
                        drawNotice(gfxGV);
                    }
                } else if (vid == VM_GMG_YES) {
                    drawNotice(gfxGV);

                } else if (vid == VM_SOUND_QUESTION) {
                    gfxGV.setClip(0, 0, scrW, scrH);
                    Draw.setColor(gfxGV, 0);
                    Draw.fillRect(gfxGV, 0, 0, scrW, scrH);
                    Draw.setColor(gfxGV, 0xffffff);
                    textBox.paint(gfxGV, true, true);

                } else if (vid == VM_GAME) {

                    if (gfxLoading == 0) {
                        saved &= BrickGame.paintFrame(gfxGV, needRepaint);

                        // frameDelay is copied every frame, so a speed change inside BrickGame
                        // reaches the loop period at once.
                        if (vid == VM_GAME) {
                            needRepaint = false;
                            gamePeriod = BrickGame.frameDelay;
                        }

                        // Repaint labels, if displayed
                        if (saved && slideOffset > 0
                                && slideStartTime
                                != 0L) {
                            // While the labels slide, BrickGame repaints the regions they cover so
                            // the moving label leaves no trail on the game picture.
                            if (leftText != null || leftImg != null) {
                                BrickGame.repaintRegion(f, sftL, sfyL, sftWL,
                                        sftHL);
                            }
                            if (rightText != null || rightImg != null) {
                                BrickGame.repaintRegion(f, sftR, sfyR, sftWR,
                                        sftHR);
                            }
                        }
                    }

                } else if (vid == VM_NAME_ENTRY) {
                    drawNameEntry(gfxGV);
                } else if (vid == VM_HIGH_SCORES) {
                    drawScores(gfxGV);
                } else if (vid == VM_QUIT) {
                    // Update the display to clear
                    if (needRepaint) {
                        Draw.setColorRgb(gfxGV, 0, 0, 0);
                        Draw.fillRect(gfxGV, 0, 0, scrW, scrH);
                    }
                    exiting = 1;
                    return;
                } else {
                    // Codes without a screen of their own here are drawn by BrickGame.paintMenu.
                    saved &= BrickGame.paintMenu(f, vid);
                }
            }

            if (saved) {
                drawSoftLabel(f, 0, leftSrcX);
                drawSoftLabel(f, 1, rightSrcX);
            }
            flushGraphics();
            // A quit deferred by beginTransition runs here, after the frame is flushed; if
            // quitGame gives -1, the main menu opens with cursor 1.
            if (pendingPause == 1) {
                int m = BrickGame.quitGame();
                pendingPause = 0;
                if (m != -1) {
                    changeScreen(m);
                } else {
                    mCursor = 1;
                    changeScreen(1);
                }
            }

            drawing = 0;

        } catch (Throwable t) {
            drawing = 0;
        }
    }

    /**
     * Runs on the UI thread and only records input for updateInput on the loop thread. Fire sets
     * firePending and the shift state. Movement keys with codes below 48 (the character code of
     * '0', so digit keys are excluded) queue signed steps. Any non-zero key also becomes
     * pendingKey, so the last press before a loop pass wins.
     */
    public final void keyPressed(int c) {
        try {
            if (c == KeyState.getFireKey()) {
                firePending = 1;
                KeyState.setShift(true);
            } else if (c < 48 && KeyState.isMoveKey(c)) {
                int d = 1;
                if (KeyState.isLeftKey(c) || KeyState.isUpKey(c)) {
                    d = -1;
                }
                // Reversing direction empties both queues, so a reversed press does not first
                // consume steps left over from the other way.
                if (d != lastMoveDir) {
                    lastMoveDir = d;
                    pendingMoveY = 0;
                    pendingMoveX = 0;
                }
                if (vid == VM_GAME) {
                    // Speed boost at game
                    if (System.currentTimeMillis() - lastMoveTime < 300L) {
                        d *= 3;
                    }
                    if (!KeyState.isLeftKey(c) && !KeyState.isRightKey(c)) {
                        pendingMoveY += d;
                    } else {
                        pendingMoveX += d;
                    }
                } else if (!KeyState.isLeftKey(c) && !KeyState.isRightKey(c)) {
                    pendingMoveY = d;
                } else {
                    pendingMoveX = d;
                }
                KeyState.setMovement(pendingMoveY, pendingMoveX);
                lastMoveTime = System.currentTimeMillis();
            }
            KeyState.pressKey(c);

            // Postpone actual key processing
            // until next game loop execution in run() thread
            if (c != 0) {
                pendingKey = c;
            }
        } catch (Throwable t) { /* ignore */ }
    }

    /**
     * Releasing fire clears the shift state set in keyPressed.
     */
    public final void keyReleased(int c) {
        try {
            if (c == KeyState.getFireKey()) {
                KeyState.setShift(false);
            }
            KeyState.releaseKey(c);
        } catch (Throwable t) {}
    }

    /**
     * Turns command selections into key presses. Labels are compared with ==, so only the
     * identical String instance matches; the left command sends the code from
     * KeyState.getMinDelay() and the right one the code from getMaxDelay().
     */
    public final void commandAction(Command c, Displayable d) {
        try {
            // Translate commands into virtual key presses
            if (leftCmd != null && leftCmd.getLabel() == c.getLabel()) {
                _this.keyPressed(KeyState.getMinDelay());
                return;
            }
            if (rightCmd != null && rightCmd.getLabel() == c.getLabel()) {
                _this.keyPressed(KeyState.getMaxDelay());
            }
        } catch (Throwable t) {}
    }

    /**
     * needLayout makes the About screen lay its text out again for the new size.
     */
    public final void sizeChanged(int w, int h) {
        try {
            BrickGame.setScreenSize(w, h);
            scrW = w;
            scrH = h;
            needRepaint = true;
            needLayout = 1;
        } catch (Throwable t) {}
    }

    /**
     * Sets the labels for the new vid from slices of buttonsImg, a strip read as three equal
     * parts. From x 0 comes the right label for codes 4, 40, -1, 3 and 2, unless CMD_SET shows the
     * right label was already set; from two thirds comes OK on the right for the language list and
     * name entry; from one third comes cancel on the left for name entry. Example: a 90-pixel
     * strip gives 30-pixel slices starting at 0, 30 and 60.
     */
    private static void updateSoftLabels() {
        if (vid != 4 && vid != VM_HIGH_SCORES && vid != -1 && vid != VM_ABOUT && vid != VM_GAME) {
            if (vid == VM_LANGUAGE || vid == VM_NAME_ENTRY) {
                setSoftLabel(okStr, 1, buttonsImg, buttonsImg.getWidth() * 2 / 3, buttonsImg.getWidth() / 3);
            }
        } else if (CMD_SET == 0) {
            setSoftLabel(langStart, 1, buttonsImg, 0, buttonsImg.getWidth() / 3);
        }
        if (vid == VM_NAME_ENTRY) {
            setSoftLabel(cancelStr, 0, buttonsImg, buttonsImg.getWidth() * 1 / 3, buttonsImg.getWidth() / 3);
        }
    }

    /**
     * Passing the full image width (0 without an image) selects the text layout when img is null.
     * Setting the right label marks CMD_SET so updateSoftLabels keeps it.
     */
    private static void setSoftLabel(String s, int id, Image img) {
        if (id == 1) {
            CMD_SET = 1;
        }
        int w = 0;
        if (img != null) {
            w = img.getWidth();
        }
        setSoftLabel(s, id, img, 0, w);
    }

    /**
     * Stores a label for corner 0 (left) or 1 (right) and computes its rectangle against the
     * bottom corner. An image label is w wide (the whole image when w is 0) and as tall as the
     * image, and srcX picks the slice. A text label is its text width plus sftPadding wide and
     * sftHeight tall. Setting any label restarts the slide timing.
     */
    private static void setSoftLabel(String s, int id, Image img, int srcX, int w) {
        if (id == 0) {
            leftText = s;
            leftImg = img;
            if (leftImg == null) {
                if (leftText == null) {
                    return;
                }
                int width = Draw.stringWidth(fontSmall, leftText);
                // When both labels are text they share the larger width. Example: right "Yes" set
                // first at 18+4 = 22, then left "No" at 12+4 = 16 takes max(16, 22) = 22, and the
                // right rectangle is recomputed at 22.
                if (rightText != null) {
                    sftWL = Math.max(width + sftPadding, sftWR);
                    if (rightImg == null) {
                        sftWR = sftWL;
                        sftR = scrW - sftWR;
                        sfyR = scrH - sftHR;
                    }
                } else {
                    sftWL = width + sftPadding;
                }
                sftHL = sftHeight;
            } else {
                if (w != 0) {
                    sftWL = w;
                } else {
                    sftWL = leftImg.getWidth();
                }
                sftHL = leftImg.getHeight();
                leftSrcX = srcX;
            }
            sftL = 0;
            sfyL = scrH - sftHL;

        } else if (id == 1) {
            rightText = s;
            rightImg = img;
            if (rightImg == null) {
                if (rightText == null) {
                    return;
                }
                int width = Draw.stringWidth(fontSmall, rightText);
                if (leftText != null) {
                    sftWR = Math.max(width + sftPadding, sftWL);
                    if (leftImg == null) {
                        sftWL = sftWR;
                        sftL = 0;
                        sfyL = scrH - sftHL;
                    }
                } else {
                    sftWR = width + sftPadding;
                }
                sftHR = sftHeight;
            } else {
                if (w != 0) {
                    sftWR = w;
                } else {
                    sftWR = rightImg.getWidth();
                }
                sftHR = rightImg.getHeight();
                rightSrcX = srcX;
            }
            sftR = scrW - sftWR;
            sfyR = scrH - sftHR;
        }
        slideStartTime = 0L;
        slideOffset = 0;
    }

    /**
     * Only the contents are cleared; the rectangle values remain, but drawSoftLabel skips a corner
     * with neither text nor image.
     */
    private static void clearSoftLabel(int id) {
        if (id == 0) {
            leftText = null;
            leftImg = null;
            return;
        }
        if (id == 1) {
            rightText = null;
            rightImg = null;
        }
    }

    /**
     * Draws one corner label shifted down by slideOffset and clipped to what is left of its
     * rectangle. An image label is drawn at x - srcX so the chosen slice lands at x and the clip
     * hides the rest. A text label is a red rounded box with white text centred horizontally.
     */
    private static void drawSoftLabel(Graphics g, int i, int srcX) {
        int textWidth = -1;
        int x;
        int y;
        int w;
        int h;
        String s;
        Image img;

        if (i == 0) {
            x = sftL;
            y = sfyL;
            w = sftWL;
            h = sftHL;
            s = leftText;
            img = leftImg;
        } else {
            x = sftR;
            y = sfyR;
            w = sftWR;
            h = sftHR;
            s = rightText;
            img = rightImg;
        }

        if (s == null && img == null) {
            return;
        }
        if (slideOffset < 0) {
            return;
        }

        // Slide the labels out of the screen after a while
        if (slideStartTime != 0L) {
            long delay;
            // The offset grows one pixel per 125 ms once 7.5 s have passed. Example: 8.5 s after
            // the start it is 8, and with 16-pixel labels both vanish at 9.5 s, after which
            // slideOffset is -1 and nothing is drawn.
            if ((delay = System.currentTimeMillis() - slideStartTime) > 7500L) {
                slideOffset = (int) ((System.currentTimeMillis()
                    - slideStartTime - 7500L) / 125L);
            }
            if (slideOffset >= Math.max(sftHL, sftHR)) {
                slideOffset = -1;
                slideStartTime = 0L;
                return;
            }
        }

        if (s != null) {
            textWidth = Draw.stringWidth(fontSmall, s);
        }

        // The caller's clip is saved and restored so the narrowed label clip does not leak into
        // later drawing.
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipwidth = g.getClipWidth();
        int clipheight = g.getClipHeight();

        g.setClip(x, y + slideOffset, w, h - slideOffset);
        if (img != null) {
            // For an image label the text is ignored even when one was given.
            Draw.drawImage(g, img, x - srcX, y + slideOffset, 0);
        } else {
            Draw.setColor(g, 0xff0000);
            Draw.fillRoundRect(g, x, y + slideOffset, w, h - slideOffset, 5, 5);
            Draw.setColor(g, 0xffffff);
            Draw.setFont(g, fontSmall);
            String text = s;
            if (Draw.isFontLoaded()) {}
            int tx = x + (w - textWidth) / 2;
            if (Draw.isFontLoaded()) {}
            Draw.drawText(g, text, tx, slideOffset + y + (h - sftHeight) / 2, 0);
        }

        g.setClip(clipx, clipy, clipwidth, clipheight);
    }

    /**
     * Worker thread body. It waits one second, reads the screen size, creates textBox and clears
     * inputBusy, so the repaints requested by setProgress now draw the splash while loadResources
     * runs. Each loop pass handles at most one key, updates the running game, paints and sleeps
     * off the rest of gamePeriod. When exiting becomes 1 it stops sound, saves settings and
     * destroys the MIDlet.
     */
    public final void run() {
        pendingPause = 0;
        if (gfxBuffer == null) {
            gfxBuffer = getGraphics();
        }
        try {
            Thread.sleep(1000L);
        } catch (Throwable t) {}
        repaint();
        serviceRepaints();
        scrW = getWidth();
        scrH = getHeight();
        // Init text view before loading resources
        textBox = new TextView();
        BrickGame.setScreenSize(scrW, scrH);
        // From here on paint can draw, so loading progress becomes visible.
        inputBusy = false;

        loadResources();

        // Main cycle
        while (exiting == 0) {
            try {
                long tms_cur = System.currentTimeMillis();
                updateInput();
                if (vid == VM_GAME && gfxLoading == 0) {
                    BrickGame.update();
                }
                paint(gfxBuffer);
                // Once both queues are empty the movement state is cleared, so a single press is
                // not reported as held.
                if (pendingMoveX == 0 && pendingMoveY == 0) {
                    KeyState.setMovement(0, 0);
                }

                long tms_dst;
                // Example: a 30 ms pass with an 80 ms period sleeps 50 ms; a pass longer than the
                // period does not sleep.
                if ((tms_dst = System.currentTimeMillis() - tms_cur) < gamePeriod) {
                    try {
                        Thread.sleep(gamePeriod - tms_dst);
                    } catch (Exception e) {}
                }

                // Pause when the application goes to background
                if (!Application.getApplication().isForeground() && !prefHideNotified) {
                    hideNotify();
                    prefHideNotified = true;
                }

                if (Application.getApplication().isForeground() && prefHideNotified) {
                    showNotify();
                    prefHideNotified = false;
                }

            } catch (Throwable t) {}
        }
        stopAll();
        saveSettings();
        try {
            Main.destroyApp(false);
        } catch (Exception e) {}
    }

    /**
     * Turns recorded input into at most one key code per call and hands it to the handler of the
     * current screen. A non-movement key or a fire press wins and discards queued movement, with
     * fire sent as code -8. Otherwise one queued step per axis is consumed, as code 6 or 1 for
     * positive or negative Y and then 5 or 2 for positive or negative X; with steps on both axes
     * the X code is the one delivered.
     */
    private static void updateInput() {
        int vid_new = -1;
        if (!KeyState.isMoveKey(pendingKey) && pendingKey != 0 || firePending != 0) {
            if (firePending > 0) {
                firePending = 0;
                pendingKey = -8;
            }
            pendingMoveX = 0;
            pendingMoveY = 0;
        } else {
            if (pendingMoveY > 0) {
                pendingKey = 6;
                pendingMoveY--;
            } else if (pendingMoveY < 0) {
                pendingKey = 1;
                pendingMoveY++;
            }
            if (pendingMoveX > 0) {
                pendingKey = 5;
                pendingMoveX--;
            } else if (pendingMoveX < 0) {
                pendingKey = 2;
                pendingMoveX++;
            }
        }

        // Skip key if painting or another key is being processed
        if (pendingKey == 0 || drawing == 1 || inputBusy) {
            return;
        }

        int c = pendingKey;
        // Reset virtual key candidate to keep
        // only real (native) keys for the next game loop
        pendingKey = 0;

        // Marks handling in progress so a system-thread paint skips the frame while screens may
        // change.
        inputBusy = true;
        // The first key on the game, score or About screen starts the 7.5 s timer after which the
        // labels slide away.
        if ((vid == VM_GAME || vid == VM_HIGH_SCORES || vid == VM_ABOUT) && slideStartTime == 0L) {
            slideStartTime = System.currentTimeMillis();
        }

        switch (vid) {
        case VM_INIT:
            processSplash(c);
            break;
        case VM_MENU:
            moveCursor(c, mVec, 0);
            break;
        case VM_GAME:
            checkGameCommand(c);
            break;
        case VM_ABOUT:
            processAbout(c);
            break;
        case VM_QUIT:
            exiting = 1;
            return;
        case VM_LANGUAGE:
            processSelect(c);
            break;
        case VM_SOUND_QUESTION:
            // Sound on/off question
            if (!KeyState.isAtKey(c) && !KeyState.isFireKey(c)) {
                if (!KeyState.isHashKey(c)) {
                    break;
                }
                soundOff = 1;
                sound.setMuted(true);
            } else {
                soundOff = 0;
                sound.setMuted(false);
            }
            textBox.clear();
            firstRun = false;
            changeScreen(1);
            break;
        case VM_HIGH_SCORES:
            processScores(c);
            break;
        case VM_NAME_ENTRY:
            processNameEntry(c);
            break;
        case VM_GMG:
        case VM_GMG_YES:
            processGMG(c);
            break;
        default:
            vid_new = BrickGame.handleKey(c, vid);
            break;
        }

        if (vid_new > -1) {
            changeScreen(vid_new);
        }

        inputBusy = false;
        // Outside the game the new-key bits are dropped after each handled key.
        if (vid != VM_GAME) {
            KeyState.keysNew = 0;
        }
    }

    /**
     * Progress only rises: values at or below the current percent are ignored and values above 100
     * become 100. Repainting at once lets the splash bar move while the loop thread is still
     * loading.
     */
    public static void setProgress(int percent) {
        if (percent <= loadPercent) {
            return;
        }
        if (percent > 100) {
            loadPercent = 100;
        } else {
            loadPercent = percent;
        }
        _this.repaint();
        _this.serviceRepaints();
    }

    /**
     * Runs once and loads in a fixed order while the splash bar advances: fonts chosen by screen
     * size, settings, sound, menu screen, promotion properties, high scores, bitmap font, locale
     * strings, images and music, then the game. initialized is set last, so processSplash leaves
     * the splash only after all of it is ready.
     */
    private static void loadResources() {
        if (initialized == 1) {
            return;
        }
        musicBlock = -2;

        // Init font settings
        fontSmall = Draw.createFont(0, 0, 8);
        // Screens larger than 230 pixels on both sides, larger than 120, or smaller each get their
        // own font set.
        if (scrH > 120 && scrW > 120) {
            if (scrH > 230 && scrW > 230) {
                fontMain = Draw.createFont(0, 1, 16);
                f0 = Draw.createFont(32, 1, 16);
                f3 = Draw.createFont(0, 1, 16);
            } else {
                fontMain = Draw.createFont(0, 1, 0);
                f0 = Draw.createFont(32, 1, 0);
                f3 = Draw.createFont(0, 1, 16);
            }
        } else {
            fontMain = Draw.createFont(0, 0, 8);
            f0 = Draw.createFont(32, 0, 8);
            f3 = Draw.createFont(0, 1, 0);
        }
        setProgress(0);
        langStart = "Stop";

        _this.setCommandListener(_this);

        setProgress(5);

        // Settings are read before the player is created so a saved mute applies immediately.
        settingsLoaded = loadSettings();
        setProgress(10);

        // Init sound
        sound = new MidiPlayer(17);
        sound.setVolume(100);
        if (settingsLoaded == 1 && soundOff == 1) {
            sound.setMuted(true);
        }

        setProgress(15);
        setProgress(14);

        // Init menu screen
        mm = new MenuScreen(_this.display);
        setProgress(17);
        setProgress(21);

        // The promotion entry stays hidden unless the gmg-enabled property is "true" and at least
        // one of alter text, alter image or URL is set.
        if (!"true".equals(Main.getAppProperty("gmg-enabled"))) {
            prefNoGMG = true;
        }
        gmgAlterText = Main.getAppProperty("gmg-alter-text");
        alterImageUrl = Main.getAppProperty("gmg-alter-image");
        gmgUrl = Main.getAppProperty("gmg-url");
        gmgText = Main.getAppProperty("gmg-text");
        gmgImage = Main.getAppProperty("gmg-image");

        if (gmgAlterText == null && alterImageUrl == null && gmgUrl == null) {
            prefNoGMG = true;
        }
        // With a URL, the prompt offers the yes (47) and no (48) entries between -1 separators.
        if (gmgUrl == null) {
            gmgNoUrl = true;
        } else {
            gmgVec = new byte[] {
                -1,
                47,
                48,
                -1
            };
        }

        // Init high scores
        highScores = new HighScores("HiS", 10);
        setProgress(28);
        if (highScores.getCount() == 0) {
            setProgress(35);
            BrickGame.initScores();
        }

        setProgress(38);
        Draw.loadFontImage("/ft.9.png");
        Draw.setFontEnabled(true);

        // Init language and screens
        setProgress(42);
        sb = new StringBuffer();
        lc = new LocaleStrings("/t");
        setProgress(49);

        // A saved locale index is applied only when the record was read and the index is still
        // within range.
        if (settingsLoaded == 1 && selectedIndex < LocaleStrings.getLocaleCount()) {
            LocaleStrings.selectLocale((String) LocaleStrings.getLocales().elementAt(selectedIndex));
        }
        okStr = LocaleStrings.getString("mok");
        cancelStr = LocaleStrings.getString("mca");
        langStart = LocaleStrings.getString("m");
        LocaleStrings.getString("yes");
        LocaleStrings.getString("no");

        setProgress(56);
        // Load the menu background
        imgMenu = Draw.loadImage("/m.png");
        if ("/m.png".equals("/m.png")) {
            backgroundImage = imgMenu;
        }
        setProgress(59);
        setProgress(70);
        if (backgroundImage == null) {
            backgroundImage = Draw.loadImage("/m.png");
        }
        setProgress(63);
        midTitle = sound.load("/ti.mid");
        midHi = sound.load("/hs.mid");

        BrickGame.initGame();
        buttonsImg = Draw.loadImage("/bts.png");
        setProgress(100);
        System.gc();
        // drawSplash leaves the splash one second after this time, and musicPending lets the first
        // menu start its track.
        splashStartTime = System.currentTimeMillis();
        musicPending = 1;
        frameCount = 0;
        initialized = 1;
    }

    //--------------------
    // VM & UI functions
    //--------------------
    private static void changeScreen(int vid_new) {
        startGame = 0;
        resumeGame = 0;

        if (vid == vid_new) {
            return;
        }
        // The screen being left and its cursor are remembered, except for the sound toggle and
        // code -1.
        if (vid_prev != vid && vid_new != 10 && vid_new != -1) {
            vid_prev = vid;
            savedCursor = mCursor;
        }
        // Coming back to the menu from codes above 50, or from codes above 4 with no round to
        // continue, restores the saved cursor.
        if (vid > 50 && vid_new == 1) {
            mCursor = savedCursor;
        } else if (vid > 4 && vid_new == 1 && hasContinue == 0) {
            mCursor = savedCursor;
        }
        // Sound on/off toggle
        if (vid_new == 10) {
            if (soundOff == 1) {
                soundOff = 0;
                sound.setMuted(false);
                sound.setVolume(100);
                musicPending = 1;
            } else {
                sound.setVolume(0);
                soundOff = 1;
                sound.setMuted(true);
                stopAll();
                musicPending = 0;
            }
            saveSettings();
            return;
        }

        try {
            Thread.sleep(100L);
        } catch (Exception e) {}
        clearSoftLabel(0);
        clearSoftLabel(1);
        CMD_SET = 0;

        if (vid_new == 2 && vid == 1) {
            startGame = 1;
            resumeGame = 1;

        } else if (vid_new == 5) {
            stopAll();

        } else if (vid_new == VM_SOUND_QUESTION) {
            // Yes is the right label and no the left one, matching the @/fire and # keys
            // updateInput accepts.
            setSoftLabel(LocaleStrings.getString("yes"), 1, null);
            setSoftLabel(LocaleStrings.getString("no"), 0, null);
            textBox.clear();
            textBox.parseText(LocaleStrings.getString("qso"));
            Draw.layoutText(textBox, scrW, scrH);

        } else if (vid_new == 1) {
            showMainMenu();

        } else if (vid_new == 4) {
            // Start a new game
            stopAll();
            startGame = 2;

        } else if (vid_new == VM_HIGH_SCORES) {
            // Arriving from name entry, the score track is already playing, so it is not requested
            // again.
            if (vid != VM_NAME_ENTRY) {
                musicPending = 1;
            }
        } else if (vid_new == VM_NAME_ENTRY) {
            showCursor();

        } else if (vid_new == VM_LANGUAGE) {
            prepareLanguageList();
        } else if (vid_new == VM_GMG) {
            // The promotion image is loaded once and kept in optionImage until a screen clears it.
            // The value "true" for a text property selects the localized string; other values pass
            // through Draw.propertyText.
            gmgScrollStart = System.currentTimeMillis();
            int textHeight = Draw.fontHeight(fontMain);
            if (optionImage == null) {
                if (!gmgNoUrl) {
                    if (gmgImage != null) {
                        optionImage = Draw.loadImage(gmgImage);
                    }
                } else if (alterImageUrl != null) {
                    optionImage = Draw.loadImage(alterImageUrl);
                }
            }
            // With a URL but neither text nor image there is nothing to show, so the URL opens at
            // once and vid does not change here.
            if (!gmgNoUrl && gmgText == null && gmgImage == null) {
                openPlatformUrl();
                return;
            }
            // The text area starts below the image plus one line and, with a URL, leaves 3.5 lines
            // at the bottom for the yes/no list; cursor index 1 is the yes entry.
            if (gmgNoUrl && gmgAlterText != null || !gmgNoUrl && gmgText != null) {
                textBox.clear();
                if (!gmgNoUrl) {
                    gmgText = Main.getAppProperty("gmg-text");
                    if ("true".equals(gmgText)) {
                        gmgText = LocaleStrings.getString("gmt");
                    } else {
                        gmgText = Draw.propertyText(gmgText);
                    }
                    textBox.parseText(gmgText);
                } else {
                    gmgAlterText = Main.getAppProperty("gmg-alter-text");
                    if ("true".equals(gmgAlterText)) {
                        gmgAlterText = LocaleStrings.getString("gma");
                    } else {
                        gmgAlterText = Draw.propertyText(gmgAlterText);
                    }
                    textBox.parseText(gmgAlterText);
                }
                textBox.layout(8, optionImage == null ? 0 : optionImage.getHeight() + textHeight, scrW - 8,
                    scrH - (!gmgNoUrl ? textHeight * 7 / 2 : textHeight), 0);
            }
            mCursor = 1;
        } else if (vid_new == VM_GMG_YES) {
            gmgScrollStart = System.currentTimeMillis();
            if (alterImageUrl != null) {
                optionImage = Draw.loadImage(alterImageUrl);
            }
            textBox.clear();
            gmgAlterText = Main.getAppProperty("gmg-alter-text");
            if ("true".equals(gmgAlterText)) {
                gmgAlterText = LocaleStrings.getString("gma");
            } else {
                gmgAlterText = Draw.propertyText(gmgAlterText);
            }
            textBox.parseText(gmgAlterText);
            textBox.layout(8, optionImage == null ? 0 : optionImage.getHeight() + 5, scrW - 8, scrH - 5, 0);
        } else if (vid_new != VM_ABOUT) {
            // Save current cursor position to allow restore it at the main menu
            if (vid == 1) {
                savedCursor = mCursor;
            }
            // Other codes go to BrickGame.showTitle, which may replace the code; a result of 2
            // resumes the saved round.
            if ((vid_new = BrickGame.showTitle(vid_new)) == 2) {
                startGame = 1;
                resumeGame = 1;
            }
        }
        if (vid_prev != vid && vid_new != 10 && vid_new != -1) {
            vid_prev = vid;
            savedCursor = mCursor;
        }
        vid = vid_new;
        updateSoftLabels();
        needRepaint = true;
        slideStartTime = 0L;
        slideOffset = 0;
        needLayout = 1;
        // Both start paths end on VM_GAME; only a new round (2) rebuilds sprites and only a resume
        // restarts the saved round.
        if (startGame > 0) {
            clearLogo();
            if (startGame == 2) {
                BrickGame.updateSprites();
            }
            startGame = 0;
            gamePeriod = BrickGame.frameDelay;
            vid = 2;
            updateSoftLabels();
            gfxLoading = 0;
            if (resumeGame == 1) {
                resumeGame = 0;
                stopAll();
                restoreSavedScreen();
            }
        }
        System.gc();
    }

    /**
     * Restores the saved game round.
     */
    private static void restoreSavedScreen() {
        BrickGame.startRound(vb);
        gfxLoading = 0;
        // From now on the menu shows entry 4.
        hasContinue = 1;
    }

    /**
     * Leaves the game screen once: gfxLoading stops game update and paint, and later calls return
     * -1. If a frame is being drawn, the quit is left to paint through pendingPause. Otherwise
     * BrickGame.quitGame gives the screen for the caller to show; when it gives -1, this method
     * opens the main menu itself with cursor 1.
     */
    private static int beginTransition() {
        if (gfxLoading == 0) {
            gfxLoading = 1;
            if (drawing == 1) {
                pendingPause = 1;
                return -1;
            }
            int i;
            if ((i = BrickGame.quitGame()) != -1) {
                return i;
            }
            mCursor = 1;
            changeScreen(1);
        }
        return -1;
    }

    /**
     * Ends a round. With newGame set, a score that highScores.qualifies rejects (0) goes straight
     * to the table; a qualifying one resets the name editor and opens name entry. vid_prev is set
     * to 1 after the change so leaving either screen returns to the main menu.
     */
    public static void onGameOver(boolean newGame, int slot) {
        clearSoftLabel(0);
        clearSoftLabel(1);
        hasContinue = 0;
        mCursor = 2;
        if (newGame) {
            // vid_prev and mCursor are set after changeScreen because changeScreen overwrites
            // both.
            if (highScores.qualifies(slot) == 0) {
                changeScreen(VM_HIGH_SCORES);
                vid_prev = 1;
                mCursor = 2;
                return;
            }
            namePos = 0;
            nameChars = null;
            nameConfirmed = 0;
            pendingScore = slot;
            changeScreen(VM_NAME_ENTRY);
            vid_prev = 1;
            mCursor = 2;
            return;
        }
        showMainMenu();
        changeScreen(1);
    }

    /**
     * The @ key leaves the round through beginTransition; every other key goes to BrickGame.
     */
    private static void checkGameCommand(int c) {
        if (KeyState.isAtKey(c)) {
            processGameMenu();
            return;
        }
        BrickGame.onKeyPressed(c);
    }

    private static void processGameMenu() {
        int vid_new;
        if ((vid_new = beginTransition()) != -1) {
            changeScreen(vid_new);
        }
    }

    /**
     * Label metrics are taken here because fontSmall exists only after loading. With several
     * locales and no valid saved choice, the language list opens first, and vid_prev below 50
     * leads it on to the sound question; otherwise the sound question opens directly.
     */
    private static void goToMenu() {
        sftPadding = Draw.charWidth(fontSmall, ' ');
        sftHeight = Draw.fontHeight(fontSmall);
        // Ask for the language when there is a choice and none is saved
        if (LocaleStrings.getLocaleCount() > 1 && (settingsLoaded != 1 || selectedIndex >= LocaleStrings.getLocaleCount())) {
            selectedIndex = LocaleStrings.defaultIndex;
            changeScreen(VM_LANGUAGE);
            vid_prev = VM_SOUND_QUESTION;
            savedCursor = 2;
        } else {
            changeScreen(VM_SOUND_QUESTION);
        }
        // The splash images are released after the first screen change.
        splashImg = null;
        progressImg = null;
        System.gc();
    }

    /**
     * @ on the splash quits; any other key leaves the splash once loading is done.
     */
    private static void processSplash(int c) {
        // Exit on At-sign key
        if (KeyState.isAtKey(c)) {
            stopAll();
            exiting = 1;
            return;
        }
        if (initialized == 1) {
            goToMenu();
        }
    }

    /**
     * Draws the splash logo over a centred progress image, separated by 3 pixels. It calls
     * updateInput from inside paint, where the drawing flag makes it return before handling a key.
     * One second after loading ends it moves on by itself.
     */
    private static final void drawSplash(Graphics g) {
        updateInput();
        int width = _this.getWidth();
        int height = _this.getHeight();
        Draw.setColor(g, 0);
        Draw.fillRect(g, 0, 0, width, height);
        if (splashStartTime != 0L && splashStartTime + 1000L < System.currentTimeMillis()) {
            goToMenu();
            return;
        }
        if (splashImg != null && progressImg != null) {
            Draw.drawImage(g, splashImg, 0, (height - (splashImg.getHeight() + 3 + progressImg.getHeight())) / 2, 1);
            // The bar hides the unloaded share evenly on both sides. Example: a 100-pixel bar at
            // 40% covers (100 - 40) / 2 = 30 pixels at each end, leaving the middle 40 visible.
            if (loadPercent != 0) {
                // Progress bar: cover the not yet loaded part on both sides
                int hidden = (progressImg.getWidth() - progressImg.getWidth() * loadPercent / 100) / 2;
                int px = (width - progressImg.getWidth()) / 2;
                int py = (height - (splashImg.getHeight() + 3 + progressImg.getHeight())) / 2 + (splashImg.getHeight() + 3);
                Draw.drawImage(g, progressImg, px, py, 0);
                if (loadPercent < 100) {
                    Draw.setColor(g, 0);
                    Draw.fillRect(g, px, py, hidden, progressImg.getHeight());
                    Draw.fillRect(g, px + progressImg.getWidth() - hidden, py, hidden, progressImg.getHeight());
                }
            }
        }
    }

    /**
     * A character missing from the alphabet maps to index 0.
     */
    private static int indexOfChar(char c) {
        for (int i = 0; i < nameChars.length(); i++) {
            if (nameChars.charAt(i) == c) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Clears to black, then draws the background image, reloading it when clearLogo dropped it.
     */
    private static void drawBackground(Graphics g) {
        Draw.setColor(g, 0);
        Draw.fillRect(g, 0, 0, scrW, scrH);
        if (backgroundImage == null) {
            if (imgMenu != null && "/m.png".equals("/m.png")) {
                backgroundImage = imgMenu;
            } else {
                backgroundImage = Draw.loadImage("/m.png");
            }
        }
        if (backgroundImage != null) {
            Draw.drawImage(g, backgroundImage, 0, 0, 3);
        }
    }

    private static void showCursor() {
        musicPending = 1;
        arrowOffset = 2;
    }

    /**
     * The first draw after nameChars is reset loads the strings and computes the layout. The name
     * is seeded from playerName and padded with the first alphabet character. Cells are as wide as
     * the widest alphabet character, rounded up to an even width. The editing arrows bounce above
     * and below the current cell.
     */
    private static void drawNameEntry(Graphics g) {
        Draw.setFont(g, f3);
        if (nameChars == null) {
            nameChars = LocaleStrings.getString("sch");
            nameTitle = LocaleStrings.getString("sti");
            nameGreeting = LocaleStrings.getString("sgr");
            int i;
            for (i = 0; i < strBuf.length && i < playerName.length(); i++) {
                strBuf[i] = playerName.charAt(i);
            }
            for (; i < strBuf.length; i++) {
                strBuf[i] = nameChars.charAt(0);
            }
            charIndex = indexOfChar(strBuf[0]);
            // Example: characters up to 11 pixels wide give cellWidth 12 and arrowSize 12.
            cellWidth = 0;
            for (int k = 0; k < nameChars.length(); k++) {
                int cw;
                if ((cw = Draw.charWidth(f3, nameChars.charAt(k))) > cellWidth) {
                    cellWidth = cw;
                }
            }
            if ((cellWidth & 1) != 0) {
                cellWidth++;
            }
            cellHeight = Draw.fontHeight(f3);
            arrowSize = cellWidth;
            arrowSize &= ~1;
            // Spare width beyond five cells plus two arrow cells is spread over the four gaps and
            // capped at one cell. Example: scrW 176 with cellWidth 12 gives 176 - 84 = 92, then 92
            // / 4 = 23, capped to 12.
            cellGap = scrW - cellWidth * (strBuf.length + 2);
            if (cellGap > 0) {
                cellGap /= strBuf.length - 1;
                if (cellGap > cellWidth) {
                    cellGap = cellWidth;
                }
            } else {
                cellGap = 0;
            }
            // Continuing the example: nameX = (176 - 60 - 48) / 2 = 34, centring the row.
            nameX = (scrW - cellWidth * strBuf.length - cellGap * (strBuf.length - 1)) / 2;
            nameTitleX = (scrW - Draw.stringWidth(fontMain, nameTitle)) / 2;
            nameGreetingX = (scrW - Draw.stringWidth(fontMain, nameGreeting)) / 2;
            nameY = scrH * 2 / 3;
            nameTitleY = (nameY - 2 * cellHeight) / 2;
            nameGreetingY = (nameY - nameTitleY - cellHeight) / 2 + nameTitleY;
        }
        if (nameConfirmed == 1) {
            nameConfirmed = 0;
            // The qualifies result minus one becomes the table row drawScores highlights; it is
            // taken before the insert, and the padded name is trimmed for the table.
            highlightRow = highScores.qualifies(pendingScore) - 1;
            playerName = new String(strBuf);
            saveSettings();
            highScores.insert(playerName.trim(), pendingScore);
            highScores.save();
            changeScreen(VM_HIGH_SCORES);
            vid_prev = 1;
            savedCursor = 2;
            return;
        }
        // A full repaint also starts the score track once; otherwise only the name row with its
        // arrows is redrawn.
        if (needRepaint) {
            if (musicPending == 1) {
                musicPending = 0;
                playMusic(midHi, 0);
            }
            needRepaint = false;
            g.setClip(0, 0, scrW, scrH);
        } else {
            g.setClip(nameX - cellWidth, nameY - cellHeight - cellHeight,
                cellWidth * (strBuf.length + 2) + (strBuf.length - 1) * cellGap, 3 * cellHeight + 2 * cellHeight);
        }
        drawBackground(g);
        for (int i = 0; i < strBuf.length; i++) {
            int offset = 1 + (cellWidth - Draw.charWidth(f3, strBuf[i])) / 2;
            Draw.setColor(g, 0xffffff);
            Draw.drawChar(g, strBuf[i], nameX + i * (cellWidth + cellGap) + offset, nameY, 128);
        }
        if (++colorPhase >= TEXT_COLORS.length) {
            colorPhase = 0;
        }
        Draw.setFont(g, fontMain);
        Draw.drawText(g, nameTitle, nameTitleX, nameTitleY, 128);
        Draw.drawText(g, nameGreeting, nameGreetingX, nameGreetingY, 128);
        Draw.setFont(g, f3);
        // The arrow offset cycles from 2 to arrowSize / 4 + 2, moving the arrows one pixel per
        // frame.
        if (arrowOffset++ >= arrowSize / 4 + 2) {
            arrowOffset = 2;
        }
        int offset = 1 + (cellWidth - Draw.charWidth(f3, strBuf[namePos])) / 2;
        int cx = nameX + namePos * (cellWidth + cellGap);
        // Arrows above and below the current character
        for (int k = -1; k < 2; k++) {
            // Three lines one pixel apart make each arrow three pixels thick.
            g.drawLine(cx + k, nameY - arrowOffset, cx + arrowSize / 2 + k, nameY - arrowOffset - arrowSize / 2);
            g.drawLine(cx + arrowSize / 2 + k, nameY - arrowOffset - arrowSize / 2, cx + arrowSize + k, nameY - arrowOffset);
            g.drawLine(cx + k, nameY + arrowOffset + cellHeight, cx + arrowSize / 2 + k, nameY + arrowOffset + cellHeight + arrowSize / 2);
            g.drawLine(cx + arrowSize / 2 + k, nameY + arrowOffset + cellHeight + arrowSize / 2, cx + arrowSize + k, nameY + arrowOffset + cellHeight);
        }
        Draw.drawChar(g, strBuf[namePos], cx + offset, nameY, 128);
    }

    /**
     * # cancels to the main menu without saving. Left and right move between positions 0 and 4,
     * and down and up step through the alphabet, wrapping at both ends. @ or fire confirms; the
     * score is stored on the next draw.
     */
    private static void processNameEntry(int c) {
        if (KeyState.isHashKey(c)) {
            changeScreen(1);
            return;
        }
        if (KeyState.isLeftKey(c)) {
            if (namePos > 0) {
                namePos--;
            }
            charIndex = indexOfChar(strBuf[namePos]);
            return;
        }
        if (KeyState.isRightKey(c)) {
            if (++namePos >= 5) {
                namePos = 4;
            }
            charIndex = indexOfChar(strBuf[namePos]);
            return;
        }
        if (KeyState.isDownKey(c)) {
            if (charIndex > 0) {
                charIndex--;
            } else {
                charIndex = nameChars.length() - 1;
            }
            strBuf[namePos] = nameChars.charAt(charIndex);
            return;
        }
        if (KeyState.isUpKey(c)) {
            if (++charIndex >= nameChars.length()) {
                charIndex = 0;
            }
            strBuf[namePos] = nameChars.charAt(charIndex);
            return;
        }
        if (KeyState.isAtKey(c) || KeyState.isFireKey(c)) {
            nameConfirmed = 1;
        }
    }

    private static void hideRightLabel() {
        clearSoftLabel(1);
    }

    /**
     * Builds the rows on first use, then scrolls the table inside the area below the title, one
     * pixel per frame. Each row shifts one step further in the colour ramp, giving a wave that
     * runs with the scroll direction. The highlighted row gets a red component ORed in.
     */
    private static void drawScores(Graphics g) {
        if (slideOffset > 0 && slideStartTime != 0L) {
            needRepaint = true;
        }
        Draw.setFont(g, f0);
        // Names are padded or cut to 5 characters. Scores are padded on the left to the digit
        // count of the first score read; example: with 12500 first, 900 becomes "  900".
        if (scoreLines == null) {
            scoreDigits = -1;
            charWidthDelta = Draw.charWidth(f0, 'W') - Draw.charWidth(f0, '.');
            scrollDir = 0;
            StringBuffer name = new StringBuffer(16);
            StringBuffer score = new StringBuffer(16);
            scoreLines = new StringBuffer[highScores.getCount()];
            for (int i = 0; i < scoreLines.length; i++) {
                scoreLines[i] = new StringBuffer(20);
            }
            for (int i = 1; i <= highScores.getCount(); i++) {
                name.setLength(0);
                name.append(highScores.getName(i));
                for (int length = name.length(); length < 5; length++) {
                    name.append(' ');
                }
                name.setLength(5);
                score.setLength(0);
                score.append(highScores.getScore(i));
                if (scoreDigits == -1) {
                    scoreDigits = score.length();
                } else {
                    for (int length = score.length(); length < scoreDigits; length++) {
                        score.insert(0, ' ');
                    }
                }
                scoreLines[i - 1].append((Object) name);
                scoreLines[i - 1].append((Object) score);
            }
            scoresTitle = LocaleStrings.getString("msc");
            scoresTitleX = (scrW - Draw.stringWidth(f0, scoresTitle)) / 2;
            lineHeight = Draw.fontHeight(f0);
            if (charWidthDelta == 0) {
                Draw.charWidth(f0, 'W');
            } else {
                Draw.charWidth(f0, 'W');
            }
            scoresHeight = scoreLines.length * lineHeight;
            scoresWidth = scrW - 14;
            scoresX = (scrW - scoresWidth) / 2;
            lineLength = scoreLines[0].length();
            scoresTop = 3 * lineHeight;
            scoresAreaHeight = scrH - scoresTop - lineHeight;
            // Rows are spaced at 1.5 font heights and, when the table fits, stretched to fill the
            // area.
            lineHeight += lineHeight / 2;
            scoresHeight = scoreLines.length * lineHeight;
            if (scoresHeight < scoresAreaHeight) {
                lineHeight += (scoresAreaHeight - scoresHeight - 1) / scoreLines.length;
                scoresHeight = scoreLines.length * lineHeight;
            }
            // The table starts one area height down, so it scrolls in from below.
            scrollPos = scoresAreaHeight;
            scoresTitleY = (scoresTop - lineHeight) / 2;
            if (scoresTitleY <= 0) {
                scoresTitleY = 1;
            }
        }
        // While the labels are not sliding, only the table area is cleared each frame; otherwise
        // the whole screen is redrawn.
        if (!needRepaint && (slideOffset <= 0 || slideStartTime == 0L)) {
            g.setClip(0, scoresTop - 1, scrW, scoresAreaHeight + 1);
            drawBackground(g);
            g.setClip(0, scoresTop - 1, scrW, scoresAreaHeight);
        } else {
            if (musicPending == 1) {
                musicPending = 0;
                playMusic(midHi, 0);
            }
            needRepaint = false;
            g.setClip(0, 0, scrW, scrH);
            drawBackground(g);
            g.setClip(0, scoresTop - 1, scrW, scoresAreaHeight);
        }
        if (++colorPhase >= TEXT_COLORS.length) {
            colorPhase = 0;
        }
        // Scroll the table up and back down
        if (scrollDir == 0) {
            // A table that fits stops once its top reaches the area top. A taller one moves up
            // until its bottom is visible, then back down to the top, and repeats.
            if (scoresAreaHeight - scoresHeight > 0) {
                if (--scrollPos <= 0) {
                    scrollDir ^= 1;
                }
            } else if (--scrollPos < scoresAreaHeight - scoresHeight) {
                scrollDir ^= 1;
            }
        } else if (scoresAreaHeight - scoresHeight < 0 && ++scrollPos >= 0) {
            scrollDir ^= 1;
        }
        // Rows outside the visible area are skipped.
        int phase = colorPhase;
        for (int i = 0; i < scoreLines.length; i++) {
            int y = scoresTop + scrollPos + i * lineHeight;
            if (scoresTop <= y + lineHeight && scoresTop + scoresAreaHeight >= y) {
                String line = scoreLines[i].toString();
                if (scrollDir == 0) {
                    if (--phase < 0) {
                        phase = TEXT_COLORS.length - 1;
                    }
                } else {
                    phase++;
                    if (phase >= TEXT_COLORS.length) {
                        phase = 0;
                    }
                }
                int start;
                for (start = lineLength - scoreDigits; start < scoreDigits && line.charAt(start) == ' '; start++) {}
                if (i == highlightRow) {
                    Draw.setColor(g, TEXT_COLORS[phase] | 0xf00000);
                } else {
                    Draw.setColor(g, TEXT_COLORS[phase]);
                }
                Draw.drawSubstring(g, line, 0, 5, scoresX, y, 0);
                // The name is drawn at the left and the score right-aligned to scoresX +
                // scoresWidth.
                Draw.drawSubstring(g, line, start, line.length() - start,
                    scoresX + scoresWidth - Draw.stringWidth(f0, line.substring(start, start + (line.length() - start))),
                    y, 0);
            }
        }
        g.setClip(0, 0, scrW, scrH);
        g.setClip(0, 0, scrW, scrH);
        Draw.setColor(g, TEXT_COLORS[colorPhase]);
        Draw.drawText(g, scoresTitle, scoresTitleX, scoresTitleY, 128);
    }

    /**
     * Only #, @ and fire leave, returning to vid_prev. scoreLines is dropped so the next visit
     * reads the updated table.
     */
    private static void processScores(int c) {
        if (!KeyState.isHashKey(c) && !KeyState.isAtKey(c) && !KeyState.isFireKey(c)) {
            return;
        }
        hideRightLabel();
        changeScreen(vid_prev);
        scoreLines = null;
        System.gc();
    }

    /**
     * Lays the text out again whenever needLayout is set, which changeScreen and sizeChanged do.
     * It repaints only when forced or when the scroll position changed, and a fixed block is
     * appended after the localized help text.
     */
    private static void drawAbout(Graphics g) {
        if (slideOffset > 0 && slideStartTime != 0L) {
            needRepaint = true;
        }
        if (musicPending == 1) {
            musicPending = 0;
            playMusic(midTitle, 0);
        }
        if (needLayout == 1) {
            lastScrollPos = -1;
            needLayout = 0;
            textBox.clear();
            textBox.parseText(LocaleStrings.getString("h"));
            textBox.parseText("\n\n%bArkanoid%b\n\n\u00a9 2006\n\n#\n&\n\n\nV1.8.6\n\n");
            Draw.layoutText(textBox, scrW, scrH);
        }
        if (needRepaint || lastScrollPos != textBox.scrollY) {
            lastScrollPos = textBox.scrollY;
            needRepaint = false;
            Draw.setColor(g, 0);
            Draw.fillRect(g, 0, 0, scrW, scrH);
            Draw.setColor(g, 0xffffff);
            textBox.paint(g, true, true);
        }
    }

    /**
     * Up and down scroll by 3, left and right by a page, and fire or @ returns to the menu.
     */
    private static void processAbout(int c) {
        if (KeyState.isUpKey(c)) {
            textBox.scroll(-3);
            return;
        }
        if (KeyState.isDownKey(c)) {
            textBox.scroll(3);
            return;
        }
        if (KeyState.isLeftKey(c)) {
            textBox.pageUp();
            return;
        }
        if (KeyState.isRightKey(c)) {
            textBox.pageDown();
            return;
        }
        if (!KeyState.isFireKey(c) && !KeyState.isAtKey(c)) {
            return;
        }
        textBox.clear();
        changeScreen(1);
    }

    /**
     * Also picks the arrow width used by drawArrows for the '<' and '>' markers.
     */
    private static void prepareLanguageList() {
        if (LocaleStrings.getCurrentLocale() == null || settingsLoaded == 0 || selectedIndex < LocaleStrings.getLocaleCount()) {
            okStr = "Ok";
        }
        arrowWidth = Math.max(Draw.charWidth(fontMain, '<'), Draw.charWidth(fontMain, '>'));
    }

    /**
     * Up and down move the selection and stop at the ends without wrapping. Confirming switches
     * the locale, refreshes the label strings and saves settings, but only when nothing was saved
     * yet or the choice differs. It then returns to vid_prev when that is 50 or more, goes to the
     * sound question on the first run, and to the main menu otherwise.
     */
    private static void processSelect(int c) {
        if (KeyState.isUpKey(c)) {
            if (selectedIndex > 0) {
                selectedIndex--;
                return;
            }
        } else if (KeyState.isDownKey(c)) {
            if (++selectedIndex >= LocaleStrings.getLocaleCount()) {
                selectedIndex = LocaleStrings.getLocaleCount() - 1;
                return;
            }
        } else if (KeyState.isHashKey(c) || KeyState.isFireKey(c) || KeyState.isAtKey(c)) {
            if (settingsLoaded == 0 || LocaleStrings.getCurrentLocale() == null
                    || LocaleStrings.getCurrentLocale().compareTo((String) LocaleStrings.getLocales().elementAt(selectedIndex)) != 0) {
                LocaleStrings.selectLocale((String) LocaleStrings.getLocales().elementAt(selectedIndex));
                langStart = LocaleStrings.getString("m");
                okStr = LocaleStrings.getString("mok");
                cancelStr = LocaleStrings.getString("mca");
                LocaleStrings.getString("yes");
                LocaleStrings.getString("no");
                saveSettings();
            }
            if (vid_prev >= 50) {
                changeScreen(vid_prev);
                mCursor = savedCursor;
                return;
            }
            if (firstRun) {
                changeScreen(VM_SOUND_QUESTION);
                return;
            }
            changeScreen(1);
            return;
        }
    }

    /**
     * On a full redraw it lists all locale names with arrows around the selected one. Each frame
     * then redraws the selected name in the next shade of the colour ramp, with new arrows.
     */
    private static void drawLanguageList(Graphics g) {
        if (settingsLoaded == 1 && musicPending == 1 && soundOff == 0) {
            musicPending = 0;
            playMusic(midTitle, 0);
            needRepaint = true;
        }
        if (needRepaint || selectedIndex != lastSelectedIndex || slideOffset > 0 && slideStartTime != 0L) {
            int fh = Draw.fontHeight(Draw.getFont(g));
            int count = LocaleStrings.getLocaleCount();
            Vector locales = LocaleStrings.getLocales();
            lastSelectedIndex = selectedIndex;
            needRepaint = false;
            // Example: scrH 200, font height 20 and 4 locales give (200 - 80) / 3 = 40, capped to
            // 20; the list then starts at (200 - 80 - 60) / 2 = 30.
            if (langListGap < 0) {
                langListGap = (scrH - fh * count) / (count - 1);
                if (langListGap > fh) {
                    langListGap = fh;
                } else if (langListGap < 0) {
                    langListGap = 0;
                }
            }
            langListY = (scrH - fh * count - (count - 1) * langListGap) / 2;
            if (langListY < 0) {
                langListY = 0;
            }
            Draw.setColor(g, 0);
            Draw.fillRect(g, 0, 0, scrW, scrH);
            Draw.setColor(g, 0xffffff);
            for (int i = 0; i < count; i++) {
                String name = (String) locales.elementAt(i);
                if (i == selectedIndex) {
                    drawArrows(g, 1, '<', '>', langListY + i * (fh + langListGap), arrowWidth / 2, name, TEXT_COLORS, true, 1, scrW, 0);
                    selectedLocaleName = name;
                }
                Draw.setColor(g, 0xffffff);
                Draw.drawText(g, name, 0, langListY + i * (fh + langListGap), 129);
            }
            // langListY moves to the selected row so the per-frame redraw below lands on it.
            langListY += selectedIndex * (fh + langListGap);
        }
        shade++;
        shade %= TEXT_COLORS.length;
        Draw.setColor(g, TEXT_COLORS[shade]);
        Draw.drawText(g, selectedLocaleName, 0, langListY, 129);
        drawArrows(g, 1, '<', '>', langListY, arrowWidth / 2, selectedLocaleName, TEXT_COLORS, true, 0, scrW, 0);
    }

    // Scrolls the promotion text by a line each second after a 2 second pause
    private static void scrollGmgText() {
        // At the end of the text it jumps back to the top and waits another 2 seconds.
        if (System.currentTimeMillis() - gmgScrollStart > 2000L) {
            if (System.currentTimeMillis() - gmgScrollStep > 1000L) {
                if (textBox.isAtEnd()) {
                    textBox.scrollToTop();
                    gmgScrollStart = System.currentTimeMillis();
                } else {
                    textBox.scroll(1);
                }
                gmgScrollStep = System.currentTimeMillis();
            }
        } else {
            gmgScrollStep = System.currentTimeMillis();
        }
    }

    /**
     * The yes/no list takes three lines starting 3.5 lines above the bottom. The image sits one
     * line from the top when text follows it, otherwise it is centred vertically.
     */
    private static void drawPrompt(Graphics g) {
        scrollGmgText();
        int fh = Draw.fontHeight(Draw.getFont(g));
        Draw.setColor(g, 0);
        g.setClip(0, 0, scrW, scrH);
        Draw.fillRect(g, 0, 0, scrW, scrH);
        drawMenuList(g, gmgVec, 0, scrH - fh * 7 / 2, scrW, fh * 3, 0xadad5e, TEXT_COLORS[shade], 2);
        g.setClip(0, 0, scrW, scrH);
        if (optionImage != null) {
            Draw.drawImage(g, optionImage, (scrW - optionImage.getWidth()) / 2,
                gmgNoUrl && gmgAlterText != null || !gmgNoUrl && gmgText != null ? fh : (scrH - optionImage.getHeight()) / 2, 0);
        }
        Draw.setColor(g, 0xadad5e);
        if (gmgText != null) {
            textBox.paint(g, true, true);
        }
        shade++;
        shade %= TEXT_COLORS.length;
    }

    /**
     * The image sits 5 pixels from the top when alternative text follows it, otherwise it is
     * centred.
     */
    private static void drawNotice(Graphics g) {
        scrollGmgText();
        Draw.setColor(g, 0);
        g.setClip(0, 0, scrW, scrH);
        Draw.fillRect(g, 0, 0, scrW, scrH);
        if (optionImage != null) {
            Draw.drawImage(g, optionImage, (scrW - optionImage.getWidth()) / 2, gmgAlterText != null ? 5 : (scrH - optionImage.getHeight()) / 2, 0);
        }
        if (gmgAlterText != null) {
            Draw.setColor(g, 0xadad5e);
            textBox.paint(g, true, true);
        }
    }

    private static void openPlatformUrl() {
        try {
            // Settings are saved first because a successful request ends with the quit screen.
            saveSettings();
            Main.platformRequest(Draw.propertyText(gmgUrl).trim());
        } catch (Exception e) {
            // If the request fails, the alternative notice is shown when there is one, else the
            // main menu.
            if (alterImageUrl == null && gmgAlterText == null) {
                mCursor = 2;
                textBox.clear();
                optionImage = null;
                changeScreen(1);
                return;
            }
            changeScreen(VM_GMG_YES);
            return;
        }
        optionImage = null;
        changeScreen(VM_QUIT);
    }

    /**
     * On the prompt with a URL, # or fire selects: no (48) returns to the menu and yes (47) opens
     * the URL, and other keys move the cursor. Without a URL, and on the notice screen, only fire
     * returns to the menu.
     */
    private static void processGMG(int c) {
        if (vid == VM_GMG) {
            if (!KeyState.isHashKey(c) && !KeyState.isFireKey(c)) {
                if (!gmgNoUrl) {
                    moveCursor(c, gmgVec, 0);
                    return;
                }
            } else if (!gmgNoUrl) {
                if (gmgVec[mCursor] == 48) {
                    mCursor = 2;
                    textBox.clear();
                    optionImage = null;
                    changeScreen(1);
                    return;
                }
                if (gmgVec[mCursor] == 47) {
                    openPlatformUrl();
                    return;
                }
            } else if (KeyState.isFireKey(c)) {
                mCursor = 2;
                textBox.clear();
                optionImage = null;
                changeScreen(1);
                return;
            }
        } else if (vid == VM_GMG_YES && KeyState.isFireKey(c)) {
            mCursor = 2;
            textBox.clear();
            optionImage = null;
            changeScreen(1);
            return;
        }
    }

    /**
     * Counts entries that will be shown: non-negative ones, entry 4 only with a round to continue,
     * 12 only with more than one locale, 46 only when the promotion is enabled. Example: the main
     * table has 9 non-negative entries, so a first start with one locale and no promotion shows 6.
     */
    private static void setMenu(byte[] items) {
        mVec = items;
        mCount = 0;
        for (int i = 0; i < mVec.length; i++) {
            if (mVec[i] >= 0 && (mVec[i] != 4 || hasContinue != 0) && (mVec[i] != 12 || LocaleStrings.getLocaleCount() > 1)
                    && (mVec[i] != 46 || !prefNoGMG)) {
                mCount++;
            }
        }
    }

    /**
     * Music is requested when arriving from the game, the score table or name entry, or at
     * start-up. The menu images are loaded or shared with backgroundImage, and each table value is
     * the code passed to changeScreen when that entry is chosen.
     */
    private static void showMainMenu() {
        clearSoftLabel(0);
        clearSoftLabel(1);
        arrowWidth = Math.max(Draw.charWidth(fontMain, '_'), Draw.charWidth(fontMain, ' '));
        if (vid == VM_GAME || vid < 1 && introFlag == 0 || vid == VM_HIGH_SCORES || vid == VM_NAME_ENTRY) {
            musicPending = 1;
        }
        if (imgMenu == null) {
            if ("/m.png".equals("/m.png")) {
                if (backgroundImage == null) {
                    imgMenu = Draw.loadImage("/m.png");
                    backgroundImage = imgMenu;
                } else {
                    imgMenu = backgroundImage;
                }
            } else {
                imgMenu = Draw.loadImage("/m.png");
            }
        }
        setMenu(new byte[] {-1, 4, 2, 100, 3, 40, -1, 10, -1, 12, 46, 5, -1});
        if (titleImg == null) {
            titleImg = Draw.loadImage("/tit.png");
        }
    }

    /**
     * The menu images are dropped before play to free memory.
     */
    private static void clearLogo() {
        imgMenu = null;
        backgroundImage = null;
        System.gc();
    }

    /**
     * Draws up to maxLines visible entries centred in the area (h 0 means down to the screen
     * bottom), spreading leftover height into equal gaps. When fewer lines fit than asked for, the
     * first entry is chosen so the cursor stays in view.
     */
    private static void drawMenuList(Graphics g, byte[] items, int x, int y, int w, int h, int color, int selColor, int maxLines) {
        int areaH;
        if (h == 0) {
            areaH = scrH - y;
        } else {
            areaH = h;
        }
        int fh = Draw.fontHeight(Draw.getFont(g));
        int lines;
        // Lines are removed until they fit; example: 7 lines of 20 pixels do not fit in 100, so 5
        // are used.
        for (lines = maxLines; lines * fh > areaH; lines--) {}
        int gap = (areaH - lines * fh) / (lines - 1);
        int top = y + (areaH - (lines * fh + (lines - 1) * gap)) / 2;
        int below = 0;
        int first = 0;
        if (lines == 1) {
            first = mCursor;
        } else if (lines != maxLines) {
            // Choose the first item so that the cursor stays in view
            for (int k = mCursor + 1; k < items.length; k++) {
                if (items[k] >= 0 && (items[k] != 4 || hasContinue != 0) && (items[k] != 12 || LocaleStrings.getLocaleCount() > 1)
                        && (items[k] != 46 || !prefNoGMG)) {
                    below++;
                }
            }
            // Example: with 3 lines and nothing visible below the cursor, extra is 1 and above is
            // 2, so the walk back stops at the second visible entry before the cursor, and the
            // list shows it, the next one and the cursor last.
            int extra;
            if (below < lines - lines / 2) {
                extra = lines / 2 - below;
            } else {
                extra = 0;
            }
            int above = extra + (lines - lines / 2 - 1);
            for (int k = mCursor; k >= 0; k--) {
                if (items[k] >= 0 && (items[k] != 4 || hasContinue != 0) && (items[k] != 12 || LocaleStrings.getLocaleCount() > 1)
                        && (items[k] != 46 || !prefNoGMG)) {
                    if (above == 0) {
                        first = k - 1;
                        break;
                    }
                    above--;
                }
            }
        }
        BrickGame.drawMenuBackground(g);
        // first points one before the next entry to draw, so each line steps forward past hidden
        // entries; index 0 of both tables is a separator and is never drawn.
        for (int line = 0; line < lines; line++) {
            do {
                first++;
            } while (items[first] < 0 || items[first] == 4 && hasContinue == 0 || items[first] == 12 && LocaleStrings.getLocaleCount() <= 1
                    || items[first] == 46 && prefNoGMG);
            int col;
            if (first == mCursor) {
                col = selColor;
            } else {
                col = color;
            }
            Draw.setFont(g, fontMain);
            Draw.setColor(g, col);
            Draw.drawText(g, getMenuText(items[first]), x + w / 2, top + line * (gap + fh), 133);
            if (first == mCursor) {
                drawArrows(g, 1, '_', ' ', top + line * (gap + fh), 1, getMenuText(items[first]), TEXT_COLORS, false, 1, w, x);
            }
        }
        // After a cursor move needRepaint is kept set for one more frame.
        if (keepRepaint == 1) {
            keepRepaint = 0;
            return;
        }
        needRepaint = false;
    }

    /**
     * Draws an image, an image followed by text, or text alone. With text and w 0, the image plus
     * gap plus text width is centred on the screen and the text is right-aligned at x + w. Without
     * text, the image is centred in a w by h box, where 0 means screen width or image height. srcX
     * and srcY select the region through the clip.
     */
    public static void drawImageOrText(Graphics g, int x, int y, int w, int h, Image img, int srcX, int srcY, int imgW, int imgH,
            String text, int color, int gap) {
        Draw.setColor(g, color);
        if (img != null) {
            if (imgW == 0) {
                imgW = img.getWidth();
            }
            if (imgH == 0) {
                imgH = img.getHeight();
            }
            if (h == 0) {
                h = imgH;
            }
            if (text != null) {
                if (w == 0) {
                    w = imgW + gap + Draw.stringWidth(fontMain, text);
                    x += (scrW - w) / 2;
                }
                g.setClip(x, y, imgW, imgH);
                Draw.drawImage(g, img, x - srcX, y - srcY, 0);
                g.setClip(0, 0, scrW, scrH);
                Draw.drawText(g, text, x + w - Draw.stringWidth(fontMain, text), y + imgH / 2, 134);
                return;
            }
            if (w == 0) {
                w = scrW;
            }
            g.setClip(x + (w - imgW) / 2, y + (h - imgH) / 2, imgW, imgH);
            Draw.drawImage(g, img, x + (w - imgW) / 2, y + (h - imgH) / 2, 0);
            g.setClip(0, 0, scrW, scrH);
            return;
        }
        if (text != null) {
            Draw.drawText(g, text, x, y, 135);
        }
    }

    /**
     * Down and up (also right and left in mode 1) step to the next shown entry, wrapping from the
     * last index to the start and from 0 to the end; the tables rely on the separators at both
     * ends for this. # or fire passes the entry value to changeScreen.
     */
    private static void moveCursor(int c, byte[] items, int mode) {
        keepRepaint = 1;
        if (KeyState.isDownKey(c) || mode == 1 && KeyState.isRightKey(c)) {
            while (items[++mCursor] < 0 || vid == 1 && items[mCursor] == 4 && hasContinue == 0
                    || vid == 1 && items[mCursor] == 12 && LocaleStrings.getLocaleCount() <= 1
                    || mVec[mCursor] == 46 && prefNoGMG) {
                if (mCursor == items.length - 1) {
                    mCursor = 0;
                }
            }
            return;
        }
        if (KeyState.isUpKey(c) || mode == 1 && KeyState.isLeftKey(c)) {
            while (items[--mCursor] < 0 || vid == 1 && items[mCursor] == 4 && hasContinue == 0
                    || vid == 1 && items[mCursor] == 12 && LocaleStrings.getLocaleCount() <= 1
                    || mVec[mCursor] == 46 && prefNoGMG) {
                if (mCursor == 0) {
                    mCursor = items.length - 1;
                }
            }
            return;
        }
        if (KeyState.isHashKey(c) || KeyState.isFireKey(c)) {
            changeScreen(items[mCursor]);
            return;
        }
    }

    /**
     * On the main menu, entries map to localized strings, and the sound entry adds the current
     * on/off state. On the promotion prompt, the yes/no texts come from application properties
     * when they are set. Other codes are named by BrickGame.
     */
    private static String getMenuText(int item) {
        if (vid == 1) {
            if (item == -1) {
                return "n/a";
            }
            if (item == 4) {
                if (hasContinue == 1) {
                    return LocaleStrings.getString("mre");
                }
                // Entry 4 without a round to continue is blank and moves the cursor back to the
                // start entry.
                mCursor = 2;
                return "";
            }
            if (item == 2) {
                return LocaleStrings.getString("mst");
            }
            if (item == 3) {
                return LocaleStrings.getString("mhe");
            }
            if (item == 10) {
                sb.setLength(0);
                sb.append(LocaleStrings.getString("mso"));
                sb.append(" ");
                return sb.append(soundOff == 1 ? LocaleStrings.getString("off") : LocaleStrings.getString("on")).toString();
            }
            if (item == 40) {
                return LocaleStrings.getString("msc");
            }
            if (item == 12) {
                return LocaleStrings.getString("mla");
            }
            if (item == 46) {
                String appProperty;
                if ((appProperty = Main.getAppProperty("gmg-option")) != null && appProperty.length() > 0) {
                    return Draw.propertyText(appProperty);
                }
                return LocaleStrings.getString("gmg");
            }
            if (item == 5) {
                return LocaleStrings.getString("mqu");
            }
            return BrickGame.getMenuText(item);
        }
        if (vid == VM_GMG) {
            if (item == 47) {
                String appProperty;
                if ((appProperty = Main.getAppProperty("gmg-option-yes")) != null && appProperty.length() > 0) {
                    return Draw.propertyText(appProperty);
                }
                return LocaleStrings.getString("yes");
            }
            String appProperty;
            if ((appProperty = Main.getAppProperty("gmg-option-no")) != null && appProperty.length() > 0) {
                return Draw.propertyText(appProperty);
            }
            return LocaleStrings.getString("no");
        }
        return BrickGame.getMenuText(item);
    }

    /**
     * Tiles an image over the screen, limited to the current clip. With centerX or centerY the
     * start shifts so partial tiles split evenly; example: scrW 176 with 40-pixel tiles leaves 16,
     * so x moves by (16 - 40) / 2 = -12.
     */
    public static void tileImage(Graphics g, Image img, int x, int y, int centerX, int centerY) {
        int width = img.getWidth();
        int height = img.getHeight();
        int restX;
        if (centerX == 1 && (restX = scrW % width) != 0) {
            x += (restX - width) / 2;
        }
        int restY;
        if (centerY == 1 && (restY = scrH % height) != 0) {
            y += (restY - height) / 2;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipRight = clipX + g.getClipWidth();
        int clipBottom = clipY + g.getClipHeight();
        // Skip tiles left of and above the clip
        if (clipX > 0 && clipX > x) {
            // Whole tiles before the clip are skipped by advancing in tile-size multiples, keeping
            // the grid aligned.
            x += (clipX - x) / width * width;
        }
        if (clipY > 0 && clipY > y) {
            y += (clipY - y) / height * height;
        }
        for (int tx = x; tx < clipRight && tx < scrW; tx += width) {
            for (int ty = y; ty < clipBottom && ty < scrH; ty += height) {
                Draw.drawImage(g, img, tx, ty, 0);
            }
        }
    }

    /**
     * Reads the "Cfg" record: a flag byte, the locale index as an int, soundOff and ls bytes, the
     * player name as UTF and then BrickGame's state. It returns 1 only when the flag is non-zero
     * and everything was read; fields read before a failure keep their new values.
     */
    private static int loadSettings() {
        int loaded = 0;
        byte[] data;
        if ((data = Draw.loadRecord("Cfg")) == null) {
            return 0;
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(stream);
        try {
            if (in.readByte() != 0) {
                selectedIndex = in.readInt();
                soundOff = in.readByte();
                ls = in.readByte();
                playerName = in.readUTF();
                BrickGame.loadState(in);
                loaded = 1;
            }
        } catch (Exception e) {}
        try {
            in.close();
        } catch (Exception e) {}
        try {
            stream.close();
        } catch (Exception e) {}
        return loaded;
    }

    /**
     * Writes the same layout loadSettings reads; both must change together. settingsLoaded becomes
     * 1 so the language logic treats the choice as saved.
     */
    private static void saveSettings() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeByte(1);
            out.writeInt(selectedIndex);
            out.writeByte(soundOff);
            out.writeByte(ls);
            out.writeUTF(playerName);
            BrickGame.saveState(out);
            Draw.saveRecord("Cfg", stream.toByteArray());
            settingsLoaded = 1;
        } catch (Exception e) {}
        try {
            out.close();
        } catch (Exception e) {}
        try {
            stream.close();
        } catch (Exception e) {}
    }

    // Draws color-cycling arrow characters on both sides of a string
    private static void drawArrows(Graphics g, int count, char left, char right, int y, int spread, String s, int[] colors,
            boolean swap, int center, int width, int x0) {
        // Draws count coloured arrow characters on each side of s. center 1 recomputes the left
        // edge of s centred in width from x0, otherwise the edge from the previous call is reused,
        // as drawLanguageList does. arrowPhase advances per call, so left arrows step forward and
        // right arrows backward through the palette; swap exchanges both the characters and their
        // colours.
        if (arrowWidth == 0) {
            arrowWidth = Math.max(Draw.charWidth(fontMain, left), Draw.charWidth(fontMain, right));
        }
        if (center == 1) {
            arrowBaseX = (width - Draw.stringWidth(Draw.getFont(g), s)) / 2 + x0;
        }
        // count 0 fills the space to the left screen edge.
        if (count == 0) {
            count = arrowBaseX / arrowWidth + 1;
        }
        arrowPhase++;
        arrowPhase %= colors.length;
        if (swap) {
            char tmp = left;
            left = right;
            right = tmp;
        }
        int phaseA = arrowPhase;
        int phaseB;
        for (phaseB = arrowPhase + count; phaseB >= colors.length; phaseB -= colors.length) {}
        // Example: base 50, spread 4, arrowWidth 8, string width 40 and count 1 put the left arrow
        // at 38 and the right at 94, just past the string end at 90.
        int leftX = arrowBaseX + arrowShift - spread - arrowWidth;
        int rightX = arrowBaseX - arrowShift + spread - arrowWidth + Draw.stringWidth(Draw.getFont(g), s) + count * arrowWidth;
        for (int k = 0; k < count; k++) {
            phaseA++;
            phaseA %= colors.length;
            if (--phaseB < 0) {
                phaseB = colors.length - 1;
            }
            int rightColor;
            int leftColor;
            if (swap) {
                rightColor = phaseA;
                leftColor = phaseB;
            } else {
                leftColor = phaseA;
                rightColor = phaseB;
            }
            int offset = (k + 1 - count) * arrowWidth;
            int rx = rightX + offset;
            int lx = offset + leftX;
            Draw.setColor(g, colors[leftColor]);
            Draw.drawChar(g, left, lx, y, 0);
            Draw.setColor(g, colors[rightColor]);
            Draw.drawChar(g, right, rx, y, 0);
        }
    }

    /**
     * A non-looping request for the track recorded in musicBlock is ignored, so redraws do not
     * restart it. While muted nothing is recorded; a looping play resets musicBlock to -1.
     */
    public static void playMusic(int id, int loop) {
        try {
            if (loop == 0 && musicBlock == id || sound == null) {
                return;
            }
            if (soundOff == 0) {
                musicBlock = id;
                sound.play(id, loop);
            }
            if (loop != 0 && musicBlock > -1) {
                musicBlock = -1;
            }
        } catch (Throwable t) {}
    }

    /**
     * musicBlock -2 lets any track start after a stop.
     */
    private static void stopAll() {
        musicBlock = -2;
        if (sound != null) {
            sound.stop();
        }
    }
}
