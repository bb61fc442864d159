/*
 * Runs the game's full-screen canvas and its single loop thread. The constructor reads screen size
 * and key codes from /1.txt and starts run(). Each 50 ms frame, run() takes the latched key codes,
 * updates the current screen, acts on any switch requested through nextScreenId, then repaints
 * synchronously. The screen ids are 2 (timed intro text), 3 (logo), 4 (title menu), 6 (credits), 7
 * (StoryScene) and 8 (Stage and BattleScene). The static player arrays, world, scene, dialog and
 * overlay are shared with the other game classes, and are written to and read from record stores
 * by saveRecord and loadRecord. While messageMode is above 0, a purchase menu that sends an SMS
 * takes over both input and painting.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Is both the displayed canvas and the Runnable for the loop thread; paint() and the screen-switch
 * block in run() synchronize on this same instance.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Read from /1.txt in the constructor, then used for every full-screen clip, fill and
     * horizontal centring.
     */
    public static short screenWidth;
    public static short screenHeight;
    /**
     * Sentinel meaning no key is latched in lastKeyPressed or lastKeyReleased, so a real key code
     * equal to 1000 would be ignored.
     */
    private static int noKey = 1000;
    /**
     * Key codes from /1.txt are stored as bytes; run() compares them with the raw int key code, so
     * a configured value only matches when the device code lies within -128..127.
     */
    public static byte fireKey;
    public static byte softKey1;
    public static byte softKey2;
    public static byte leftKey;
    public static byte rightKey;
    public static byte upKey;
    public static byte downKey;
    /**
     * Set in the constructor to the character codes 48..57 of '0'..'9', which MIDP reports for the
     * number keys.
     */
    public static byte digitKey0;
    public static byte digitKey1;
    public static byte digitKey2;
    public static byte digitKey3;
    public static byte digitKey4;
    public static byte digitKey5;
    public static byte digitKey6;
    public static byte digitKey7;
    public static byte digitKey8;
    public static byte digitKey9;
    private boolean initialized;
    /**
     * Screen updates in run() happen only while this is 0; the constructor sets it to 0.
     */
    static byte state;
    public static byte screenId;
    /**
     * A value of 0 means no switch is pending; run() acts on any other value at the end of the
     * frame's update, and enterScreen clears it.
     */
    public static byte nextScreenId;
    public static short level;
    public static short previousLevel;
    /**
     * Advanced once per frame in run() and wrapped to 0 above 100000; on the title screen it is
     * advanced twice per frame. Entering screens 2, 3, 4 and 6 resets it to 0, and the timed
     * drawing in paint keys off it.
     */
    public static int frameCounter;
    /**
     * Holds the first Graphics handed to paint; all later drawing goes through this cached object
     * rather than the one passed in.
     */
    static Graphics screenGraphics;
    static Random random;
    static Stage world;
    static BattleScene scene;
    static StoryScene dialog;
    static GameMenu overlay;
    /**
     * On the title screen, entry 0 is the selected item index 0..5 and entries 1..6 are the y
     * positions of the six menu strips.
     */
    private int[] menuOffsets;
    private Image[] images;
    /**
     * Holds 50 ints that are persisted whole as record 0; saveAll documents indices 4..14, and
     * initNewGame treats index 4 being 0 as no game in progress.
     */
    static int[] playerData;
    /**
     * Holds one value per map unit (24), where 100 is the value written for a fresh or reset map.
     */
    static int[] mapState;
    static int[] skillState;
    static int[] weaponKinds;
    static int[] weaponCounts;
    /**
     * Kind and count arrays are parallel: slot i of a kind array pairs with slot i of its count
     * array, and -1 marks an empty slot.
     */
    static int[] thingKinds;
    static int[] thingCounts;
    static int[] hallThingKinds;
    static int[] hallThingCounts;
    static int[] sellCanBuy;
    /**
     * Loaded from the "loadSetting" store on entering the title; a nonzero settings[2] keeps
     * startMusic from playing anything.
     */
    static int[] settings;
    /**
     * Set by choosing the second title item; entering screen 7 then loads every record before
     * building the game, and clears the flag.
     */
    static boolean reloadPending;
    private Player music;
    /**
     * Written by the system event thread in keyPressed and keyReleased, then consumed and reset to
     * noKey by the loop thread; only the last key of each kind per frame is seen.
     */
    private int lastKeyPressed;
    private int lastKeyReleased;
    /**
     * 0 means no message. Mode 1 is the four-item purchase menu; modes 2..7, 21 and 22 show a
     * price prompt; modes 8..11 show a fixed result text.
     */
    static int messageMode;
    private SmsSender sender;
    private String shopFooter;
    private String[] menuItems;
    /**
     * Selected row 0..3 of the purchase menu in messageMode 1.
     */
    private int menuIndex;
    private String smsPort;
    private String productCode;
    private String edition;
    private String mobileType;
    private String gameSite;
    private String[] dialogLines;
    private Image logo;

    public GameScreen() {
        super();
        this.music = null;
        // Appended after the item name in every purchase prompt drawn by paint.
        this.shopFooter = "\u91d1\u989d2\u5143\uff0c\u901a\u8fc71\u67612\u5143\u77ed\u4fe1\u53d1\u9001\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09;\u5ba2\u670d\u7535\u8bdd\uff1a010-12345678";
        // Has four entries; confirming row i in run() sets messageMode to i + 4, so these rows map
        // to modes 4..7.
        this.menuItems = new String[]{"\u53cc\u500d\u7ecf\u9a8c", "\u6062\u590d\u836f\u54c1", "\u8d2d\u4e70\u7b49\u7ea7", "\u968f\u673a\u9ad8\u7ea7\u88c5\u5907"};
        this.menuIndex = 0;
        // Destination and first field of the SMS sent in run() when a purchase is confirmed.
        this.smsPort = "106000000";
        this.productCode = "PRODUCT_CODE";
        random = new Random();
        this.initialized = false;
        state = 0;
        reloadPending = false;
        // Sets up screen 2 so that it is ready when the loop thread starts; this setup does not
        // use the screen size.
        enterScreen((byte) 2);
        this.lastKeyPressed = noKey;
        this.lastKeyReleased = noKey;
        // Starts run() as the game loop thread, which keeps running for the life of the canvas.
        new Thread(this).start();
        digitKey0 = 48;
        digitKey1 = 49;
        digitKey2 = 50;
        digitKey3 = 51;
        digitKey4 = 52;
        digitKey5 = 53;
        digitKey6 = 54;
        digitKey7 = 55;
        digitKey8 = 56;
        digitKey9 = 57;
        // Each setting is found in /1.txt by its "name=" prefix through extractField and parsed as
        // a decimal int. A value that is not a decimal integer makes parseInt throw, and the
        // constructor then fails.
        final String readUtf = ResourceUtil.readUtf(ResourceUtil.readResourceBytes("/1.txt", this));
        screenWidth = (short) Integer.parseInt(ResourceUtil.extractField(readUtf, "screen_width="));
        screenHeight = (short) Integer.parseInt(ResourceUtil.extractField(readUtf, "screen_height="));
        upKey = (byte) Integer.parseInt(ResourceUtil.extractField(readUtf, "UP="));
        downKey = (byte) Integer.parseInt(ResourceUtil.extractField(readUtf, "DOWN="));
        leftKey = (byte) Integer.parseInt(ResourceUtil.extractField(readUtf, "LEFT="));
        rightKey = (byte) Integer.parseInt(ResourceUtil.extractField(readUtf, "RIGHT="));
        fireKey = (byte) Integer.parseInt(ResourceUtil.extractField(readUtf, "FIRE="));
        softKey1 = (byte) Integer.parseInt(ResourceUtil.extractField(readUtf, "SOFT1="));
        softKey2 = (byte) Integer.parseInt(ResourceUtil.extractField(readUtf, "SOFT2="));
        this.edition = ResourceUtil.extractField(readUtf, "edition=");
        this.mobileType = ResourceUtil.extractField(readUtf, "mobile=");
        // Reads the Game-Site application property from the JAD or manifest; getAppProperty
        // returns null when it is absent, and the SMS body would then contain the text "null".
        this.gameSite = ((MIDlet) MainMIDlet.instance).getAppProperty("Game-Site");
    }

    /**
     * Picks a MIDI track from screenId and plays it in an endless loop. Nothing changes when
     * settings is not loaded yet, music is switched off, or the screen is neither 7 nor 8. On
     * screen 8 the boss track plays on levels 3, 14, 20 and 23 while that level's flag in
     * playerData[15..18] is still 0; other nonzero levels get the play track.
     */
    public final void startMusic(final boolean unused) {
        if (GameScreen.settings == null) {
            return;
        }
        if (GameScreen.settings[2] != 0) {
            return;
        }
        String track = new String();
        if (GameScreen.screenId == 7) {
            track = "/gameHall.mid";
        } else {
            if (GameScreen.screenId != 8) {
                return;
            }
            if ((GameScreen.level == 3 && GameScreen.playerData[15] == 0) || (GameScreen.level == 14 && GameScreen.playerData[16] == 0) || (GameScreen.level == 20 && GameScreen.playerData[17] == 0) || (GameScreen.level == 23 && GameScreen.playerData[18] == 0)) {
                track = "/boss.mid";
            } else if (GameScreen.level != 0) {
                track = "/play.mid";
            }
        }
        try {
            // Closes any earlier player first, so at most one Player is held and two tracks never
            // overlap.
            if (this.music != null) {
                this.music.close();
                this.music = null;
            }
            (this.music = Manager.createPlayer(this.getClass().getResourceAsStream(track), "audio/midi")).setLoopCount(-1);
            // realize() acquires the decoder before start(); IO and media errors are only printed,
            // so a failure leaves the game running without sound.
            this.music.realize();
            this.music.start();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases the current player; hideNotify and the switch to the title screen both rely on this
     * to silence music.
     */
    public final void stopMusic() {
        if (this.music != null) {
            try {
                this.music.stop();
                this.music.close();
                this.music = null;
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds the resources for one screen. Clearing nextScreenId first means a switch requested
     * during this setup is still honoured on a later frame. run() releases the resources of the
     * old screen before calling this.
     */
    private void enterScreen(final byte screenId) {
        GameScreen.nextScreenId = 0;
        GameScreen.screenId = screenId;
        switch (screenId) {
            case 2: {
                GameScreen.overlay = new GameMenu();
                try {
                    this.images = new Image[]{Image.createImage("/press_5.png")};
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                GameScreen.frameCounter = 0;
                final byte[] dialogEffects = {2, 1, 1, 2, 2, 1};
                // Six lines that paint shows one after another over set frame ranges on screen 2.
                this.dialogLines = new String[]{"\u6211\u7684\u4e3b\uff0c\u4e0b\u81e3\u6709\u8981\u4e8b\u7980\u62a5\uff01", "...", "\u662f\u5173\u4e8e\u514b\u96f7\u91cc\u8bfa\u5417\uff1f", "\u662f\u7684\uff0c\u636e\u4e0b\u81e3\u89c2\u6d4b\uff0c\u4e5d\u767e\u5e74\u540e\u5723\u5854\u5c06\u51fa\u73b0\u677e\u52a8\u3002", "\u90aa\u517d\u514b\u96f7\u91cc\u8bfa\u5f88\u53ef\u80fd\u4f1a\u8d81\u673a\u590d\u82cf\u3002", "\u770b\u6765\u6211\u4e5f\u8be5\u505a\u70b9\u4ec0\u4e48\u4e86\u3002\u3002\u3002"};
                return;
            }
            case 3: {
                GameScreen.frameCounter = 0;
                try {
                    this.logo = Image.createImage("/logo1.png");
                    this.images = new Image[]{Image.createImage("/logoPressAny.png")};
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Allocates every persistent array at its fixed size. saveRecord and loadRecord
                // write and read exactly these lengths, so changing a size changes the stored
                // record format.
                GameScreen.playerData = new int[50];
                GameScreen.mapState = new int[24];
                GameScreen.skillState = new int[2];
                GameScreen.thingKinds = new int[28];
                GameScreen.thingCounts = new int[28];
                GameScreen.hallThingKinds = new int[28];
                GameScreen.hallThingCounts = new int[28];
                GameScreen.weaponKinds = new int[5];
                GameScreen.weaponCounts = new int[5];
                GameScreen.sellCanBuy = new int[27];
                GameScreen.settings = new int[4];
                return;
            }
            case 4: {
                this.stopMusic();
                GameScreen.frameCounter = 0;
                // Record 10 is the "loadSetting" store; if it does not exist yet, settings keeps
                // the zeros it was allocated with.
                loadRecord(10);
                try {
                    if (this.logo == null) {
                        this.logo = Image.createImage("/logo1.png");
                    }
                    this.images = new Image[]{Image.createImage("/logoBlank.png"), Image.createImage("/logoText1.png"), Image.createImage("/jiantou.png"), Image.createImage("/logoText2.png")};
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Starting positions are 230 + (i-1)*22, and a value of 340 or more wraps to 208,
                // giving 230, 252, 274, 296, 318, 208 for entries 1..6. Entry 1 sits on the
                // highlight row at y 230, which matches selected index 0.
                this.menuOffsets = new int[7];
                this.menuOffsets[0] = 0;
                for (int i = 1; i < this.menuOffsets.length; ++i) {
                    this.menuOffsets[i] = 230 + (i - 1) * 22;
                    if (this.menuOffsets[i] >= 340) {
                        this.menuOffsets[i] = 208;
                    }
                }
                // Coming back from level 23 clears both level fields, so the next game entry
                // starts from level 0.
                if (GameScreen.previousLevel == 23) {
                    GameScreen.previousLevel = (GameScreen.level = 0);
                }
                this.repaint();
                return;
            }
            case 6: {
                GameScreen.frameCounter = 0;
                return;
            }
            // Loads all records in load numbering: map, skills, item counts and kinds, hall counts
            // and kinds, weapon counts and kinds, sell values, and player data last. initNewGame
            // then sees a nonzero playerData[4] and keeps the loaded game.
            case 7: {
                if (GameScreen.reloadPending) {
                    loadRecord(1);
                    loadRecord(2);
                    loadRecord(3);
                    loadRecord(4);
                    loadRecord(5);
                    loadRecord(6);
                    loadRecord(7);
                    loadRecord(8);
                    loadRecord(9);
                    loadRecord(0);
                }
                // For a new game, the title menu set playerData[4] to 0, so this call resets all
                // arrays to starting values.
                initNewGame();
                if (GameScreen.dialog == null) {
                    GameScreen.dialog = new StoryScene();
                }
                // Only a continued game pushes the loaded stats into an already existing battle
                // scene; a new BattleScene is built later on screen 8.
                if (GameScreen.reloadPending && GameScreen.scene != null) {
                    GameScreen.scene.loadStats();
                }
                GameScreen.reloadPending = false;
                return;
            }
            // A new Stage and level are built on every entry to screen 8, while the BattleScene is
            // created once and kept across levels.
            case 8: {
                initNewGame();
                if (GameScreen.scene == null) {
                    GameScreen.scene = new BattleScene();
                }
                (GameScreen.world = new Stage()).loadLevel();
                break;
            }
            default:
                break;
        }
    }

    /**
     * When playerData[4] is 0, resets everything to a fresh game. All player data goes to 0 and
     * every item slot to -1. The first three weapon slots get ids 1, 11 and 21 with count 1,
     * indices 4..8 get 1, index 9 gets 10, and indices 12 and 13 get 15. Because index 4 ends up
     * as 1, a later call leaves the game alone.
     */
    private static void initNewGame() {
        if (GameScreen.playerData[4] == 0) {
            for (int i = 0; i < GameScreen.playerData.length; ++i) {
                GameScreen.playerData[i] = 0;
            }
            GameScreen.mapState[1] = 0;
            for (int j = 0; j < GameScreen.thingKinds.length; ++j) {
                GameScreen.thingKinds[j] = -1;
                GameScreen.thingCounts[j] = -1;
                GameScreen.hallThingKinds[j] = -1;
                GameScreen.hallThingCounts[j] = -1;
            }
            GameScreen.weaponKinds[0] = 1;
            GameScreen.weaponKinds[1] = 11;
            GameScreen.weaponKinds[2] = 21;
            GameScreen.weaponKinds[3] = -1;
            GameScreen.weaponKinds[4] = -1;
            GameScreen.weaponCounts[0] = 1;
            GameScreen.weaponCounts[1] = 1;
            GameScreen.weaponCounts[2] = 1;
            GameScreen.weaponCounts[3] = -1;
            GameScreen.weaponCounts[4] = -1;
            for (int k = 4; k < 9; ++k) {
                GameScreen.playerData[k] = 1;
            }
            GameScreen.playerData[9] = 10;
            GameScreen.playerData[12] = 15;
            GameScreen.playerData[13] = 15;
        }
        // The reset above sets mapState[1] to 0, so a fresh game always refills the whole map with
        // 100. A loaded map whose second entry is nonzero is kept as it is.
        if (GameScreen.mapState[1] == 0) {
            for (int i = 0; i < GameScreen.mapState.length; ++i) {
                GameScreen.mapState[i] = 100;
            }
        }
    }

    /**
     * Returns base raised to exponent by repeated multiplication; any exponent below 1 gives 1.
     * Results above int range wrap silently, for example power(2, 31) is negative.
     */
    public static int power(final int base, final int exponent) {
        if (exponent == 1) {
            return base;
        }
        if (exponent < 1) {
            return 1;
        }
        int result = 1;
        for (int i = 0; i < exponent; ++i) {
            result *= base;
        }
        return result;
    }

    /**
     * Returns the floor of the square root by linear search. For 10, i = 3 gives 9 and i = 4 gives
     * 16 > 10, so it returns 3. For 0 it returns 0. A negative value skips the loop and is
     * returned unchanged. The second parameter is not read.
     */
    public static int intSqrt(final int value, final int unused) {
        for (int i = 0; i <= value; ++i) {
            if (power(i, 2) > value) {
                return i - 1;
            }
            if (power(i, 2) == value) {
                return i;
            }
        }
        return value;
    }

    /**
     * Counts the decimal digits by repeated division: 345 becomes 34, then 3, then 0, which is
     * three steps, so it returns 3. Zero gives 1 and any negative value gives 0.
     */
    public static int digitCount(int value) {
        int count = 0;
        if (value < 0) {
            return 0;
        }
        if (value == 0) {
            return 1;
        }
        while (value >= 1) {
            value /= 10;
            ++count;
        }
        return count;
    }

    /**
     * Handles a key on the title menu. An open overlay takes every key first. Up and down move the
     * selection with wraparound between 0 and 5 and scroll the strips by 22 pixels. Confirm acts
     * on the selected index.
     */
    private void handleKey(final int key) {
        if (GameScreen.overlay.state != 0) {
            GameScreen.overlay.onKeyPressed(key);
            return;
        }
        if (key == GameScreen.upKey || key == GameScreen.digitKey2) {
            // Moving up shifts every strip down 22 and wraps positions of 340 or more back to 208.
            // From the start layout this puts entry 6 at 230, which matches the new index 5.
            --this.menuOffsets[0];
            if (this.menuOffsets[0] < 0) {
                this.menuOffsets[0] = 5;
            }
            for (int i = 1; i < this.menuOffsets.length; ++i) {
                this.menuOffsets[i] += 22;
                if (this.menuOffsets[i] >= 340) {
                    this.menuOffsets[i] = 208;
                }
            }
            return;
        }
        if (key == GameScreen.downKey || key == GameScreen.digitKey8) {
            // Moving down shifts every strip up 22 and wraps positions of 120 or less to 252.
            // drawTitleMenu only draws strips lying within 208..252.
            ++this.menuOffsets[0];
            if (this.menuOffsets[0] > 5) {
                this.menuOffsets[0] = 0;
            }
            for (int j = 1; j < this.menuOffsets.length; ++j) {
                this.menuOffsets[j] -= 22;
                if (this.menuOffsets[j] <= 120) {
                    this.menuOffsets[j] = 252;
                }
            }
            return;
        }
        if (key == GameScreen.fireKey || key == GameScreen.softKey1 || key == GameScreen.digitKey5) {
            // Index 0 zeroes playerData[4] so that initNewGame starts a new game; index 1 sets
            // reloadPending so that screen 7 loads the saved game. Both then enter screen 7.
            if (this.menuOffsets[0] == 0 || this.menuOffsets[0] == 1) {
                if (this.menuOffsets[0] == 1) {
                    GameScreen.reloadPending = true;
                } else {
                    GameScreen.playerData[4] = 0;
                }
                GameScreen.nextScreenId = 7;
            } else if (this.menuOffsets[0] == 2) {
                // Indices 2 and 3 open overlay screens 11 and 12 over the title, index 4 goes to
                // the credits, and index 5 ends the MIDlet.
                GameScreen.overlay.setScreen((byte) 11);
                GameScreen.overlay.setState((byte) 2, true);
            } else if (this.menuOffsets[0] == 3) {
                GameScreen.overlay.setScreen((byte) 12);
            } else if (this.menuOffsets[0] == 4) {
                GameScreen.nextScreenId = 6;
            } else if (this.menuOffsets[0] == 5) {
                final MIDlet instance = MainMIDlet.instance;
                if (MainMIDlet.canvas != null) {
                    MainMIDlet.canvas = null;
                }
                // notifyDestroyed tells the application manager that the MIDlet has ended; MIDP
                // does not call destroyApp for this, so nothing is saved on this path.
                instance.notifyDestroyed();
            }
        }
    }

    /**
     * Runs on the system event thread and only latches the code; run() handles it on the next
     * frame, and a second press before then replaces the first.
     */
    public final void keyPressed(final int keyCode) {
        this.lastKeyPressed = keyCode;
    }

    public final void keyReleased(final int keyCode) {
        this.lastKeyReleased = keyCode;
    }

    /**
     * Resets the clip to the full screen before filling, so a clip left by earlier drawing cannot
     * confine the clear.
     */
    private static void clearScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Synchronized with the screen-switch block in run(), so a paint never sees a screen that is
     * half torn down or half built.
     */
    public final synchronized void paint(final Graphics g) {
        if (GameScreen.screenGraphics == null) {
            GameScreen.screenGraphics = g;
            // Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; the font is
            // chosen once and shared through GameMenu.font.
            GameMenu.font = Font.getFont(0, 0, 8);
        }
        GameScreen.screenGraphics.setFont(GameMenu.font);
        // A message replaces the whole screen: a black background with white text. Mode 1 lists
        // the four items centred from y 60, one font height apart, with the selected row in red
        // (0xFF0000).
        if (GameScreen.messageMode > 0) {
            String[] array = null;
            clearScreen(GameScreen.screenGraphics, 0);
            GameScreen.screenGraphics.setColor(16777215);
            if (GameScreen.messageMode == 1) {
                for (int i = 0; i < this.menuItems.length; ++i) {
                    final int n = (GameScreen.screenWidth - GameMenu.font.stringWidth(this.menuItems[i])) / 2;
                    final int n2 = 60 + i * GameMenu.font.getHeight();
                    if (this.menuIndex == i) {
                        GameScreen.screenGraphics.setColor(16711680);
                    }
                    else {
                        GameScreen.screenGraphics.setColor(16777215);
                    }
                    GameScreen.screenGraphics.drawString(this.menuItems[i], n, n2, 0);
                }
            }
            else {
                if (GameScreen.messageMode == 2) {
                    // Price prompts join an item name with shopFooter and wrap the result to the
                    // screen width minus 40. Each wrapped line is then centred, starting at y 60.
                    array = TextWrapper.wrapText(new StringBuffer("\u8d2d\u4e70\u590d\u6d3b\uff0c").append(this.shopFooter).toString(), GameScreen.screenWidth - 40);
                }
                else if (GameScreen.messageMode == 3) {
                    array = TextWrapper.wrapText(new StringBuffer("\u8d2d\u4e70\u6062\u590d\u836f\u6c34\uff0c").append(this.shopFooter).toString(), GameScreen.screenWidth - 40);
                }
                else if (GameScreen.messageMode == 4) {
                    array = TextWrapper.wrapText(new StringBuffer("\u8d2d\u4e70\u53cc\u500d\u7ecf\u9a8c\uff0c").append(this.shopFooter).toString(), GameScreen.screenWidth - 40);
                }
                else if (GameScreen.messageMode == 5) {
                    array = TextWrapper.wrapText(new StringBuffer("\u8d2d\u4e70\u6062\u590d\u836f\u6c34\uff0c").append(this.shopFooter).toString(), GameScreen.screenWidth - 40);
                }
                else if (GameScreen.messageMode == 6) {
                    array = TextWrapper.wrapText(new StringBuffer("\u8d2d\u4e70\u7b49\u7ea7\uff0c").append(this.shopFooter).toString(), GameScreen.screenWidth - 40);
                }
                else if (GameScreen.messageMode == 7) {
                    array = TextWrapper.wrapText(new StringBuffer("\u968f\u673a\u9ad8\u7ea7\u88c5\u5907,").append(this.shopFooter).toString(), GameScreen.screenWidth - 40);
                }
                else if (GameScreen.messageMode == 8) {
                    array = TextWrapper.wrapText("\u60a8\u8d2d\u4e70\u6210\u529f\u5973\u795e\u4e4b\u5149\uff0c\u80fd\u4f7f\u4f69\u6234\u8005\u4e0d\u53d7\u6bd2\u7269\u7684\u4fb5\u5bb3\u3002", GameScreen.screenWidth - 40);
                }
                else if (GameScreen.messageMode == 9) {
                    array = TextWrapper.wrapText("\u60a8\u8d2d\u4e70\u6210\u529f\u5973\u795e\u4e4b\u661f\uff0c\u80fd\u907f\u514d\u4f69\u6234\u8005\u51fa\u73b0\u7729\u6655\u72b6\u6001\u3002", GameScreen.screenWidth - 40);
                }
                else if (GameScreen.messageMode == 10) {
                    array = TextWrapper.wrapText("\u60a8\u8d2d\u4e70\u6210\u529f\u5973\u795e\u4e4b\u795d\uff0c\u80fd\u4f7f\u4f69\u6234\u8005\u62b5\u6297\u8bc5\u5492\u3002", GameScreen.screenWidth - 40);
                }
                else if (GameScreen.messageMode == 11) {
                    array = TextWrapper.wrapText("\u60a8\u5df2\u590d\u6d3b\uff0c\u5e76\u83b7\u5f975\u4e2a\u8840\u74f6\u3002", GameScreen.screenWidth - 40);
                }
                else if (GameScreen.messageMode == 21) {
                    array = TextWrapper.wrapText(new StringBuffer("\u8d2d\u4e70\u7b2c3\u5173,").append(this.shopFooter).toString(), GameScreen.screenWidth - 40);
                }
                else if (GameScreen.messageMode == 22) {
                    array = TextWrapper.wrapText(new StringBuffer("\u8d2d\u4e70\u7b2c4\u5173,").append(this.shopFooter).toString(), GameScreen.screenWidth - 40);
                }
                for (int j = 0; j < array.length; ++j) {
                    final int n3 = (GameScreen.screenWidth - GameMenu.font.stringWidth(array[j])) / 2;
                    GameScreen.screenGraphics.drawString(array[j], n3, 60 + j * GameMenu.font.getHeight(), 0);
                }
            }
            GameScreen.screenGraphics.setColor(16777215);
            // OK is drawn at the lower left and BACK at the right, inset by twice the width of one
            // wide character. These labels line up with softKey1 and softKey2 as handled in run().
            GameScreen.screenGraphics.drawString("OK", 3, GameScreen.screenHeight - GameMenu.font.getHeight() - 2, 0);
            GameScreen.screenGraphics.drawString("BACK", GameScreen.screenWidth - (GameMenu.font.charWidth('\u6682') << 1), GameScreen.screenHeight - GameMenu.font.getHeight() - 2, 0);
            return;
        }
        // While a full-screen popup (kind above 0) is open, the normal screen is not painted. Popup
        // state 2 is drawn on its own.
        if (GameScreen.overlay.state != 0 && GameScreen.overlay.kind > 0) {
            // Drawing switches the popup to state 1, so it is not drawn again until something sets
            // state 2 once more; the canvas below is left as it was.
            if (GameScreen.overlay.state == 2) {
                GameScreen.overlay.setState((byte)1, true);
                GameScreen.overlay.paint();
            }
            return;
        }
        switch (GameScreen.screenId) {
            case 2: {
                // The white clear is painted over at once by the black fill below, so the intro
                // shows white text on black.
                clearScreen(g, 16777215);
                final Graphics graphics = GameScreen.screenGraphics;
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                graphics.setColor(16777215);
                // Nothing is drawn before frame 20. Each line then has its own frame range, with
                // short blank gaps between them: 20..59, 66..84, 91..129, 136..254, 261..319 and
                // 326..384. Wrapped lines reveal their later parts after further delays.
                if (GameScreen.frameCounter >= 20) {
                    if (GameScreen.frameCounter < 60) {
                        graphics.drawString(this.dialogLines[0], 30, 220, 0);
                    } else if (GameScreen.frameCounter > 65 && GameScreen.frameCounter < 85) {
                        graphics.drawString(this.dialogLines[1], 30, 30, 0);
                    } else if (GameScreen.frameCounter > 90 && GameScreen.frameCounter < 130) {
                        graphics.drawString(this.dialogLines[2], 30, 30, 0);
                    } else if (GameScreen.frameCounter > 135 && GameScreen.frameCounter < 255) {
                        // How many parts wrapping at 180 pixels gives depends on the font, so
                        // each later part is drawn only where the wrap made it.
                        final String[] lines = TextWrapper.wrapText(this.dialogLines[3], 180);
                        graphics.drawString(lines[0], 30, 220, 0);
                        if (GameScreen.frameCounter > 155 && lines.length > 1) {
                            graphics.drawString(lines[1], 30, 240, 0);
                            if (GameScreen.frameCounter > 175 && lines.length > 2) {
                                graphics.drawString(lines[2], 30, 260, 0);
                            }
                        }
                    } else if (GameScreen.frameCounter > 260 && GameScreen.frameCounter < 320) {
                        final String[] lines = TextWrapper.wrapText(this.dialogLines[4], 180);
                        graphics.drawString(lines[0], 30, 220, 0);
                        if (GameScreen.frameCounter > 280 && lines.length > 1) {
                            graphics.drawString(lines[1], 30, 240, 0);
                        }
                    } else if (GameScreen.frameCounter > 325 && GameScreen.frameCounter < 385) {
                        final String[] lines = TextWrapper.wrapText(this.dialogLines[5], 180);
                        graphics.drawString(lines[0], 30, 30, 0);
                        if (GameScreen.frameCounter > 335 && lines.length > 1) {
                            graphics.drawString(lines[1], 30, 50, 0);
                        }
                    }
                    // The prompt image blinks, shown for 5 frames and hidden for 5. run() moves on
                    // to the logo after frame 400 even without a key.
                    if (GameScreen.frameCounter % 10 < 5) {
                        graphics.drawImage(this.images[0], 5, GameScreen.screenHeight - this.images[0].getHeight() - 3, 0);
                    }
                }
                break;
            }
            case 3: {
                clearScreen(g, 16777215);
                final Graphics graphics = GameScreen.screenGraphics;
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                graphics.drawImage(this.logo, 0, 0, 0);
                // The prompt under the logo blinks on a 20-frame cycle, 10 frames on and 10 off,
                // centred at y 230.
                if (GameScreen.frameCounter % 20 < 10) {
                    graphics.drawImage(this.images[0], (GameScreen.screenWidth - this.images[0].getWidth()) / 2, 230, 0);
                }
                break;
            }
            case 4: {
                clearScreen(g, 16777215);
                drawTitleMenu(GameScreen.screenGraphics);
                break;
            }
            case 6: {
                clearScreen(GameScreen.screenGraphics, 16777215);
                drawCredits(GameScreen.screenGraphics);
                break;
            }
            case 7: {
                clearScreen(g, 16777215);
                // The story scene draws itself and is given the battle scene, so it can draw the
                // player in the hall.
                GameScreen.dialog.paint(GameScreen.screenGraphics, GameScreen.scene);
                break;
            }
            case 8: {
                // Drawing order on the battle screen is the goddess in phase 2 (in place of the
                // scene paint), then the world, the scene, level extras, the HUD, the world map
                // and finally the overlay. While critHit is set, drawGame replaces all of this.
                clearScreen(g, 0);
                final Graphics graphics = GameScreen.screenGraphics;
                if (GameScreen.scene != null) {
                    boolean visible = false;
                    if (GameScreen.world != null && GameScreen.world.goddess != null) {
                        // While the goddess is in phase 2, it is drawn instead of the scene's own
                        // paint.
                        if (GoddessSprite.phase == 2) {
                            visible = true;
                            GameScreen.world.goddess.render(graphics);
                        }
                    }
                    if (GameScreen.scene.critHit) {
                        // This break leaves only the switch, so a kind 0 popup is still drawn on
                        // top after drawGame.
                        this.drawGame(graphics);
                        break;
                    }
                    if (GameScreen.world != null) {
                        GameScreen.world.render(graphics);
                    }
                    if (!visible) {
                        GameScreen.scene.paint(graphics);
                    }
                    if (GameScreen.level == 3) {
                        // On level 3, while the boss is in state 21, its damage is drawn over the
                        // scene and the HUD is drawn again above it, unless an overlay is open.
                        if (GameScreen.world.boss.state == 21) {
                            GameScreen.world.boss.drawDamage(graphics);
                            if (GameScreen.overlay.state == 0) {
                                GameScreen.world.hud.drawPanel(graphics, (short)3, (short)3, (short)51, (short)3, (byte)0);
                            }
                        }
                    } else if (GameScreen.level == 14 && GameScreen.world.bossPrimary != null) {
                        // frame 10 of the boss, mirrored unless it faces direction 1
                        if (GameScreen.world.bossPrimary.pillarActive) {
                            if (GameScreen.world.bossPrimary.facing == 1) {
                                // The pillar's screen position is its world position plus
                                // Stage.scrollX/scrollY and Stage.offsetX/offsetY, and the clip
                                // limits the image to the pillar's width and height.
                                graphics.setClip(GameScreen.world.bossPrimary.pillarX + Stage.scrollX + Stage.offsetX, GameScreen.world.bossPrimary.pillarY + Stage.scrollY + Stage.offsetY, GameScreen.world.bossPrimary.pillarWidth, GameScreen.world.bossPrimary.pillarHeight);
                                graphics.drawImage(GameScreen.world.bossPrimary.images[10], GameScreen.world.bossPrimary.pillarX + Stage.scrollX + Stage.offsetX, GameScreen.world.bossPrimary.pillarY + Stage.scrollY + Stage.offsetY, 0);
                            } else {
                                graphics.setClip(GameScreen.world.bossPrimary.pillarX + Stage.scrollX + Stage.offsetX, GameScreen.world.bossPrimary.pillarY + Stage.scrollY + Stage.offsetY, GameScreen.world.bossPrimary.pillarWidth, GameScreen.world.bossPrimary.pillarHeight);
                                graphics.drawRegion(GameScreen.world.bossPrimary.images[10], 0, 0, GameScreen.world.bossPrimary.images[10].getWidth(), GameScreen.world.bossPrimary.images[10].getHeight(), 2, GameScreen.world.bossPrimary.pillarX + Stage.scrollX + Stage.offsetX, GameScreen.world.bossPrimary.pillarY + Stage.scrollY + Stage.offsetY, 0);
                            }
                        }
                    }
                    if (GameScreen.world != null && GameScreen.world.hud != null && GameScreen.screenId != 7) {
                        GameScreen.world.hud.drawPanel(graphics, (short)3, (short)3, (short)51, (short)3, (byte)0);
                    }
                    // The world map is drawn at (197, 45) only while no overlay is open, so popups
                    // are not covered by it.
                    if (Stage.worldMap != null && GameScreen.overlay.state == 0) {
                        Stage.worldMap.render(graphics, 197, 45, (byte)0);
                    }
                    GameScreen.overlay.paint();
                }
                break;
            }
            default:
                break;
        }
        // A kind 0 popup (the system menu) is drawn last, on top of whichever screen was painted.
        if (GameScreen.overlay.state != 0 && GameScreen.overlay.kind == 0 && GameScreen.overlay.state != 0) {
            GameScreen.overlay.paint();
        }
    }

    /**
     * Draws the title logo, a background strip at y 226 and the six menu strips. images[1] and
     * images[3] each hold six equal rows, one per entry. Each entry is clipped to a single row,
     * and the image is shifted up by (i-1) rows, so entry i shows row i-1.
     */
    private void drawTitleMenu(final Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.drawImage(this.logo, 0, 0, 0);
        graphics.drawImage(this.images[0], (GameScreen.screenWidth - this.images[0].getWidth()) / 2, 226, 0);
        for (int i = 1; i < this.menuOffsets.length; ++i) {
            // Only strips whose y lies within 208..252 are drawn, so at most the rows near the
            // highlight line show.
            if (this.menuOffsets[i] >= 208 && this.menuOffsets[i] <= 252) {
                graphics.setClip((GameScreen.screenWidth - this.images[1].getWidth()) / 2, this.menuOffsets[i], this.images[1].getWidth(), this.images[1].getHeight() / 6);
                graphics.drawImage(this.images[3], (GameScreen.screenWidth - this.images[1].getWidth()) / 2, this.menuOffsets[i] - (i - 1) * this.images[1].getHeight() / 6, 0);
            }
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        for (int j = 1; j < this.menuOffsets.length; ++j) {
            // The entry at y 230 is drawn again from images[1], the highlighted version, over its
            // plain row.
            if (this.menuOffsets[j] == 230) {
                graphics.setClip((GameScreen.screenWidth - this.images[1].getWidth()) / 2, this.menuOffsets[j], this.images[1].getWidth(), this.images[1].getHeight() / 6);
                graphics.drawImage(this.images[1], (GameScreen.screenWidth - this.images[1].getWidth()) / 2, this.menuOffsets[j] - (j - 1) * this.images[1].getHeight() / 6, 0);
            }
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // The arrow bobs over a 10-frame cycle: for m = frameCounter % 10, x is 70 + m while m < 5
        // and 70 + (10 - m) after that. For m = 7 that gives x 73.
        if (GameScreen.frameCounter % 10 < 5) {
            graphics.drawImage(this.images[2], 70 + GameScreen.frameCounter % 10, 228, 0);
        }
        else {
            graphics.drawImage(this.images[2], 70 + (10 - GameScreen.frameCounter % 10), 228, 0);
        }
    }

    /**
     * Draws nine fixed lines in black, 20 pixels apart from y 10. It then shows the right half of
     * GameMenu.images[3] in the bottom-right corner, which relies on GameMenu having loaded that
     * image.
     */
    private static void drawCredits(final Graphics graphics) {
        final String[] lines = { "\u53d1\u884c\u5546\uff1a", "\u793a\u4f8b\u6e38\u620f", "\u79d1\u6280\u6709\u9650\u516c\u53f8", "\u5ba2\u670d\u7535\u8bdd010-", "-12345678", "\u5f00\u53d1\u5546\uff1a\u6837\u672c", "\u79d1\u6280\u6709\u9650\u516c\u53f8", "\u5236\u4f5c\u4eba\uff1a\u5f20\u4e09", "\u674e\u56db\u3001\u738b\u4e94" };
        graphics.setColor(0);
        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], 10, 10 + i * 20, 0);
        }
        // Clipping to the right half of the image, while drawing it with its right edge at the
        // screen edge, shows only that half.
        graphics.setClip(GameScreen.screenWidth - GameMenu.images[3].getWidth() / 2, GameScreen.screenHeight - GameMenu.images[3].getHeight(), GameMenu.images[3].getWidth() / 2, GameMenu.images[3].getHeight());
        graphics.drawImage(GameMenu.images[3], GameScreen.screenWidth - GameMenu.images[3].getWidth(), GameScreen.screenHeight - GameMenu.images[3].getHeight(), 0);
    }

    /**
     * Auto mode draws the scene on a white background. Effects are drawn only in modes 10, 11 and
     * 20, using the image set named by their kind (1..5). Any other kind value is skipped.
     */
    private void drawGame(final Graphics graphics) {
        clearScreen(graphics, 16777215);
        GameScreen.scene.paint(graphics);
        // Only enemies in states 10, 11 or 20 are drawn in this view, each with the image set of
        // its kind.
        if (GameScreen.world.enemies != null) {
            for (int i = 0; i < GameScreen.world.enemies.length; ++i) {
                if (GameScreen.world.enemies[i].state == 10 || GameScreen.world.enemies[i].state == 11 || GameScreen.world.enemies[i].state == 20) {
                    switch (GameScreen.world.enemies[i].kind) {
                        case 1: {
                            GameScreen.world.enemies[i].draw(graphics, GameScreen.world.images1);
                            break;
                        }
                        case 2: {
                            GameScreen.world.enemies[i].draw(graphics, GameScreen.world.images2);
                            break;
                        }
                        case 3: {
                            GameScreen.world.enemies[i].draw(graphics, GameScreen.world.images3);
                            break;
                        }
                        case 4: {
                            GameScreen.world.enemies[i].draw(graphics, GameScreen.world.images4);
                            break;
                        }
                        case 5: {
                            GameScreen.world.enemies[i].draw(graphics, GameScreen.world.images5);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        if (GameScreen.world.boss != null) {
            // The scene is painted again after each boss, so the player appears in front of it.
            GameScreen.world.boss.drawScene(graphics);
            GameScreen.scene.paint(graphics);
            if (GameScreen.level == 3 && GameScreen.world.boss.state == 21) {
                GameScreen.world.boss.drawDamage(graphics);
            }
        }
        else if (GameScreen.world.bossPrimary != null) {
            GameScreen.world.bossPrimary.render(graphics, 275);
            GameScreen.scene.paint(graphics);
        }
        if (GameScreen.world.bossSecondary != null) {
            GameScreen.world.bossSecondary.render(graphics, 265);
            GameScreen.scene.paint(graphics);
        }
        // The HUD is drawn last, above everything else in this view.
        GameScreen.world.hud.drawPanel(graphics, (short)3, (short)3, (short)51, (short)3, (byte)0);
    }

    // key presses while the story scene is shown
    private static void dialogKeyPressed(final StoryScene story, final int key) {
        // Scene 103 ignores keys until tick passes 350, and after that any key returns to the
        // title.
        if (StoryScene.sceneId == 103) {
            if (story.tick > 350) {
                GameScreen.nextScreenId = 4;
            }
            return;
        }
        // An open overlay takes the key; state 2 then makes paint redraw the popup on the next
        // frame.
        if (GameScreen.overlay != null && GameScreen.overlay.state != 0) {
            GameScreen.overlay.onKeyPressed(key);
            GameScreen.overlay.setState((byte) 2, true);
            return;
        }
        // Outside dialog state 2, and when the scene is not 102, the key goes to that scene's own
        // controls. Otherwise it advances the dialog, below.
        if (story.dialogState != 2 && StoryScene.sceneId != 102) {
            switch (StoryScene.sceneId) {
                // In hall scene 1 the tiles and bubbles are dropped and both corner sprites hidden
                // on any key. Left and right move the player. Confirm either enters the scene
                // stored in hitResult, stopping movement, or marks the press as ready. Keys 1 and
                // soft1 open overlay screen 0, and key 3 opens screen 2.
                case 1: {
                    story.tiles = null;
                    story.bubbles = null;
                    story.bottomLeftSprite.enabled = false;
                    story.bottomRightSprite.enabled = false;
                    if (key == GameScreen.leftKey || key == GameScreen.rightKey || key == GameScreen.digitKey4 || key == GameScreen.digitKey6) {
                        GameScreen.scene.onKeyPressed(key);
                    } else if (key == GameScreen.fireKey || key == GameScreen.digitKey5) {
                        // hitResult 1, or the current scene, counts as nothing to enter; then
                        // confirm only sets pressReady.
                        if (story.hitResult != 1 && StoryScene.sceneId != story.hitResult) {
                            story.setScene(story.hitResult);
                            BattleScene.moveDirection = 0;
                            GameScreen.scene.setAction((byte) 1);
                        } else {
                            GameScreen.scene.pressReady = true;
                        }
                    } else if (key == GameScreen.digitKey1 || key == GameScreen.softKey1) {
                        GameScreen.overlay.setScreen((byte) 0);
                        GameScreen.overlay.setState((byte) 2, true);
                    } else if (key == GameScreen.digitKey3) {
                        GameScreen.overlay.setScreen((byte) 2);
                        GameScreen.overlay.setState((byte) 2, true);
                    } else {
                        GameScreen.scene.pressReady = true;
                    }
                    break;
                }
                case 5:
                case 6:
                case 8: {
                    // Keys act only once tiles[0] has reached y 116 or more. Until then, presses
                    // in these choice scenes are ignored.
                    if (story.tiles[0].posY >= 116) {
                        if (key == GameScreen.upKey || key == GameScreen.digitKey2) {
                            // subState is kept within 0..animState. Tiles 0 and 2 swap their step
                            // value, and the cursor tiles 4 and 5 jump 31 pixels, but only while
                            // on the side of y 100 that allows the move.
                            if (story.subState > 0) {
                                story.subState--;
                            }
                            story.tiles[0].step = 0;
                            story.tiles[2].step = 1;
                            if (story.tiles[4].posY > 100) {
                                story.tiles[4].posY -= 31;
                                story.tiles[5].posY -= 31;
                            }
                        } else if (key == GameScreen.downKey || key == GameScreen.digitKey8) {
                            if (story.subState < story.animState) {
                                story.subState++;
                            }
                            story.tiles[0].step = 1;
                            story.tiles[2].step = 0;
                            if (story.tiles[4].posY < 100) {
                                story.tiles[4].posY += 31;
                                story.tiles[5].posY += 31;
                            }
                        } else if (key == GameScreen.softKey1 || key == GameScreen.fireKey || key == GameScreen.digitKey5) {
                            // Confirm maps the choice to a sub-scene: scene 5 to 21 or 22, scene 6
                            // to 31 or 32, and scene 8 to 51 or 52, for subState 0 or 1. A
                            // subState above 1 does nothing.
                            if (StoryScene.sceneId == 5) {
                                if (story.subState == 0) {
                                    story.setScene((byte) 21);
                                } else if (story.subState == 1) {
                                    story.setScene((byte) 22);
                                }
                            } else if (StoryScene.sceneId == 6) {
                                if (story.subState == 0) {
                                    story.setScene((byte) 31);
                                } else if (story.subState == 1) {
                                    story.setScene((byte) 32);
                                }
                            } else if (StoryScene.sceneId == 8) {
                                if (story.subState == 0) {
                                    story.setScene((byte) 51);
                                } else if (story.subState == 1) {
                                    story.setScene((byte) 52);
                                }
                            }
                        } else if (key == GameScreen.softKey2) {
                            story.setScene((byte) 1);
                        }
                    }
                    break;
                }
                // Scene 9 confirms into scene 61, which makes run() switch to the battle screen,
                // or goes back to the hall and drops its tiles and bubbles.
                case 9: {
                    if (key == GameScreen.softKey1 || key == GameScreen.digitKey5 || key == GameScreen.fireKey) {
                        story.setScene((byte) 61);
                    } else if (key == GameScreen.softKey2) {
                        story.setScene((byte) 1);
                        story.tiles = null;
                        story.bubbles = null;
                    }
                    break;
                }
                case 21:
                case 22:
                case 31:
                case 32:
                case 51:
                case 52: {
                    // All six shop scenes hand keys to the same shop object.
                    story.shop.handleKey(key);
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Fire restarts the line timer and moves to the next line. In scene 102, once dialogIndex
        // passes 5, the dialog of scene 103 is loaded with five new lines. In state 2, running
        // past the last line ends the dialog, sets playerData[22] to 1 and returns to hall scene
        // 1.
        if (key == GameScreen.fireKey || key == GameScreen.digitKey5) {
            story.tick = 0;
            story.dialogIndex++;
            if (StoryScene.sceneId == 102 && story.dialogIndex > 5) {
                story.dialogState = 3;
                StoryScene.sceneId = 103;
                story.dialogIndex = 0;
                story.dialogLines = new String[]{"\u6211\u7684\u4e3b\u554a\uff0c\u606d\u8fce\u60a8\u7684\u56de\u5f52\uff01",
                        "\u6211\u4e0d\u5728\u7684\u65f6\u5019\uff0c\u5929\u4e0a\u754c\u7684\u4e8b\u52a1\u8ba9\u4f60\u8d39\u5fc3\u4e86\u3002",
                        "\u8fd9\u662f\u4e0b\u81e3\u7684\u8363\u8000\uff01",
                        "\u4f60\u8bf4\u5982\u679c\u628a\u6211\u4eec\u8fd9\u91cc\u7684\u95e8\u6539\u6210\u4f1a\u8bf4\u8bdd\u7684\u5982\u4f55\uff1f",
                        "\u4ec0\u4e48\uff1f\u95e8\uff1f"};
                story.dialogEffects = new byte[]{2, 1, 2, 1, 2};
            } else if (story.dialogState == 2 && story.dialogIndex >= story.dialogLines.length) {
                story.dialogState = 3;
                GameScreen.playerData[22] = 1;
                story.hitResult = 1;
                StoryScene.sceneId = 1;
            }
        }
        // Every key that reaches this point resets the player action to 1, unless it is already 1.
        if (BattleScene.currentAction != 1) {
            GameScreen.scene.setAction((byte) 1);
        }
    }

    // key releases while the story scene is shown
    private static void dialogKeyReleased(final StoryScene story, final int key) {
        // An open overlay takes the release too, and state 2 makes paint redraw it.
        if (GameScreen.overlay != null && GameScreen.overlay.state != 0) {
            GameScreen.overlay.onKeyReleased(key);
            GameScreen.overlay.setState((byte) 2, true);
            return;
        }
        switch (StoryScene.sceneId) {
            // Left and right releases stop the player in the hall; any other release clears the
            // pressReady flag that a press set.
            case 1: {
                if (GameScreen.scene != null) {
                    if (key == GameScreen.leftKey || key == GameScreen.rightKey || key == GameScreen.digitKey4 || key == GameScreen.digitKey6) {
                        GameScreen.scene.onKeyReleased(key);
                    } else {
                        GameScreen.scene.pressReady = false;
                    }
                }
                break;
            }
            // Key release in the shop moves the arrow sprites counted from the end of the arrays.
            // The last eight entries of widgets, and the last two of popupItems, must be the
            // directional arrows. Scene 32 is not listed here.
            case 21:
            case 22:
            case 31:
            case 51:
            case 52: {
                if (story.shop != null) {
                    // With no popup open, the tab and scroll directions are cleared and one arrow
                    // widget is shifted back by one pixel for the released direction.
                    if (story.shop.popupItems == null) {
                        story.shop.tabDir = 0;
                        story.shop.scrollDir = 0;
                        if (key == GameScreen.leftKey || key == GameScreen.digitKey4) {
                            story.shop.widgets[story.shop.widgets.length - 7].x++;
                        } else if (key == GameScreen.rightKey || key == GameScreen.digitKey6) {
                            story.shop.widgets[story.shop.widgets.length - 8].x--;
                        } else if (key == GameScreen.upKey || key == GameScreen.digitKey2) {
                            story.shop.widgets[story.shop.widgets.length - 5].y++;
                        } else if (key == GameScreen.downKey || key == GameScreen.digitKey8) {
                            story.shop.widgets[story.shop.widgets.length - 6].y--;
                        }
                        break;
                    }
                    // With a popup open, only the repeat direction and the popup's left and right
                    // arrows are touched.
                    story.shop.repeatDir = 0;
                    if (key == GameScreen.leftKey || key == GameScreen.digitKey4) {
                        story.shop.popupItems[story.shop.popupItems.length - 1].x++;
                    } else if (key == GameScreen.rightKey || key == GameScreen.digitKey6) {
                        story.shop.popupItems[story.shop.popupItems.length - 2].x--;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void run() {
        long frameEnd = 0L;
        long frameStart = 0L;
        while (true) {
            frameStart = System.currentTimeMillis();
            if (this.lastKeyPressed != noKey) {
                // While a message is shown, keys go only to it and never reach the screens.
                if (GameScreen.messageMode > 0) {
                    if (GameScreen.messageMode == 1) {
                        // Up and down keep menuIndex within 0..3; confirm opens that item's
                        // prompt, and BACK closes the menu.
                        if (this.lastKeyPressed == GameScreen.upKey || this.lastKeyPressed == GameScreen.digitKey2) {
                            if (this.menuIndex > 0) {
                                --this.menuIndex;
                            }
                        }
                        else if (this.lastKeyPressed == GameScreen.downKey || this.lastKeyPressed == GameScreen.digitKey8) {
                            if (this.menuIndex < 3) {
                                ++this.menuIndex;
                            }
                        }
                        else if (this.lastKeyPressed == GameScreen.softKey1 || this.lastKeyPressed == GameScreen.fireKey) {
                            // Row i opens prompt mode i + 4; for example, row 2 gives mode 6.
                            GameScreen.messageMode = this.menuIndex + 4;
                        }
                        else if (this.lastKeyPressed == GameScreen.softKey2) {
                            GameScreen.messageMode = 0;
                        }
                    }
                    else if (this.lastKeyPressed == GameScreen.softKey1 || this.lastKeyPressed == GameScreen.fireKey) {
                        // Confirm on modes 8..20 only closes the message. Other modes send an SMS
                        // whose body is productCode, edition, the mode's code, gameSite and
                        // mobileType, separated by colons. After sending, the message stays on
                        // screen.
                        if (GameScreen.messageMode >= 2) {
                            String s = null;
                            switch (GameScreen.messageMode) {
                                case 2: {
                                    s = "02";
                                    break;
                                }
                                case 3: {
                                    s = "05";
                                    break;
                                }
                                case 4: {
                                    s = "13";
                                    break;
                                }
                                case 5: {
                                    s = "05";
                                    break;
                                }
                                case 6: {
                                    s = "15";
                                    break;
                                }
                                case 7: {
                                    s = "04";
                                    break;
                                }
                            }
                            if (GameScreen.messageMode >= 8 && GameScreen.messageMode <= 20) {
                                GameScreen.messageMode = 0;
                            }
                            else {
                                if (this.sender == null) {
                                    this.sender = new SmsSender();
                                }
                                SmsSender.sendSms(this.smsPort, new StringBuffer(String.valueOf(this.productCode)).append(":").append(this.edition).append(":").append(s).append(":").append(this.gameSite).append(":").append(this.mobileType).toString());
                            }
                        }
                    }
                    else if (this.lastKeyPressed == GameScreen.softKey2) {
                        // BACK from modes 2..3 closes the message. Modes 20 and up close it and
                        // also push the player down 50 and re-arm every trap (ready 1). Modes 4..19
                        // return to the purchase menu (mode 1).
                        if (GameScreen.messageMode <= 3) {
                            GameScreen.messageMode = 0;
                        }
                        else if (GameScreen.messageMode >= 20) {
                            GameScreen.messageMode = 0;
                            BattleScene.playerY += 50;
                            BattleScene.syncPosition();
                            BattleScene.updateBounds();
                            for (int i = 0; i < GameScreen.world.traps.length; ++i) {
                                GameScreen.world.traps[i].ready = 1;
                            }
                        }
                        else {
                            GameScreen.messageMode = 1;
                        }
                    }
                    this.lastKeyPressed = noKey;
                }
                else if ((GameScreen.screenId != 8 && (GameScreen.screenId != 7 || StoryScene.sceneId != 1 || (GameScreen.dialog.dialogState != 0 && GameScreen.dialog.dialogState != 3))) || GameScreen.messageMode != 0 || (GameScreen.overlay != null && GameScreen.overlay.state != 0) || this.lastKeyPressed != GameScreen.softKey2) {
                    switch (GameScreen.screenId) {
                        case 2: {
                            // The intro can be skipped with 5, fire or soft1; on the logo screen,
                            // any key goes to the title.
                            if (this.lastKeyPressed == GameScreen.digitKey5 || this.lastKeyPressed == GameScreen.fireKey || this.lastKeyPressed == GameScreen.softKey1) {
                                GameScreen.nextScreenId = 3;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            GameScreen.nextScreenId = 4;
                            break;
                        }
                        case 6: {
                            // Only soft2 leaves the credits; other keys are ignored there.
                            if (this.lastKeyPressed == GameScreen.softKey2) {
                                GameScreen.nextScreenId = 4;
                                break;
                            }
                            break;
                        }
                        case 4: {
                            this.handleKey(this.lastKeyPressed);
                            break;
                        }
                        case 7: {
                            final int key = this.lastKeyPressed;
                            if (GameScreen.dialog != null) {
                                dialogKeyPressed(GameScreen.dialog, key);
                                break;
                            }
                            break;
                        }
                        case 8: {
                            final int key = this.lastKeyPressed;
                            if (GameScreen.scene != null) {
                                GameScreen.scene.onKeyPressed(key);
                            }
                            break;
                        }
                    }
                    this.lastKeyPressed = noKey;
                }
                else {
                    GameScreen.messageMode = 1;
                    this.lastKeyPressed = noKey;
                }
            }
            // Releases are forwarded only on the story, title and battle screens; on the others
            // they are dropped.
            if (this.lastKeyReleased != noKey) {
                switch (GameScreen.screenId) {
                    case 7: {
                        final int key = this.lastKeyReleased;
                        if (GameScreen.dialog != null) {
                            dialogKeyReleased(GameScreen.dialog, key);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (GameScreen.overlay.state != 0) {
                            GameScreen.overlay.onKeyReleased(this.lastKeyReleased);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        final int key = this.lastKeyReleased;
                        if (GameScreen.scene != null) {
                            GameScreen.scene.onKeyReleased(key);
                            break;
                        }
                        break;
                    }
                }
                this.lastKeyReleased = noKey;
            }
            // An open message freezes every screen update, but the frame counter and overlay tick
            // still run below.
            if (GameScreen.state == 0 && GameScreen.messageMode <= 0) {
                switch (GameScreen.screenId) {
                    case 2: {
                        // At 50 ms a frame, 400 frames is about 20 seconds before the intro moves
                        // on by itself.
                        if (GameScreen.frameCounter > 400) {
                            GameScreen.nextScreenId = 3;
                        }
                        break;
                    }
                    case 4: {
                        if (GameScreen.overlay != null) {
                            GameScreen.overlay.tickIdle();
                        }
                        // With the increment at the end of the loop, the title advances
                        // frameCounter twice per frame, and the overlay is ticked again below as
                        // well.
                        ++GameScreen.frameCounter;
                        break;
                    }
                    case 7: {
                        // Screen 7 updates only once world, scene and dialog all exist. It records
                        // the scroll position, updates effects and the dialog, and lowers playerY
                        // by one each frame.
                        if (GameScreen.world != null && GameScreen.scene != null && GameScreen.dialog != null) {
                            Stage.lastScrollX = Stage.scrollX;
                            GameScreen.scene.updateEffects();
                            GameScreen.dialog.update();
                            --BattleScene.playerY;
                            // Scene 61 always leads to the battle screen. Otherwise, a finished
                            // overlay selection (selectState 2) re-enters screen 7 for level 0, or
                            // screen 8 for any other level.
                            if (StoryScene.sceneId != 61) {
                                if (GameScreen.overlay.selectState == 2) {
                                    GameScreen.overlay.selectState = 0;
                                    if (GameScreen.level == 0) {
                                        GameScreen.nextScreenId = 7;
                                    }
                                    else {
                                        GameScreen.nextScreenId = 8;
                                    }
                                }
                                break;
                            }
                            GameScreen.nextScreenId = 8;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (GameScreen.scene == null) {
                            break;
                        }
                        if (GameScreen.world != null && GameScreen.world.goddess != null) {
                            // While the goddess is in phase 2, only she is updated, so the world
                            // is paused.
                            if (GoddessSprite.phase == 2) {
                                GameScreen.world.goddess.update();
                                break;
                            }
                        }
                        // While critHit is set, the world is paused and comboCount counts frames.
                        // Starting from 0, the flag clears on the sixth frame, when the count
                        // reaches 6.
                        if (GameScreen.scene.critHit) {
                            ++GameScreen.scene.comboCount;
                            if (GameScreen.scene.comboCount > 5) {
                                GameScreen.scene.setCritHit(false);
                            }
                            break;
                        }
                        if (GameScreen.world == null) {
                            break;
                        }
                        Stage.lastScrollX = Stage.scrollX;
                        GameScreen.scene.updateEffects();
                        GameScreen.world.update();
                        // Action 100 returns to the title and resets the levels, but only once no
                        // message is shown; until then, the check repeats each frame.
                        if (BattleScene.currentAction == 100) {
                            if (GameScreen.messageMode == 0) {
                                GameScreen.nextScreenId = 4;
                                if (GameScreen.overlay != null) {
                                    GameScreen.overlay.setState((byte)0, true);
                                }
                                GameScreen.previousLevel = (GameScreen.level = 0);
                            }
                            break;
                        }
                        // Walking past x -10 on level 1 returns to the hall (level 0) and records
                        // level 1 as previousLevel.
                        if (GameScreen.level == 1 && BattleScene.playerX < -10) {
                            GameScreen.previousLevel = 1;
                            GameScreen.level = 0;
                            GameScreen.nextScreenId = 7;
                            break;
                        }
                        if (GameScreen.overlay.selectState == 2) {
                            GameScreen.overlay.selectState = 0;
                            if (GameScreen.level == 0) {
                                GameScreen.nextScreenId = 7;
                                break;
                            }
                            GameScreen.nextScreenId = 8;
                            break;
                        }
                        break;
                    }
                }
                // nextScreenId is set by key handlers and updates during the frame, and is acted
                // on here once per frame. Resources of the screen being left are dropped first,
                // then enterScreen builds the new screen and clears nextScreenId to 0. paint waits
                // for the switch, as the emulator may paint on its own thread meanwhile.
                if (GameScreen.nextScreenId != 0) synchronized (this) {
                    // A copy is taken because enterScreen resets the field, while the teardown
                    // cases below still read the pending value.
                    final byte nextScreenId = GameScreen.nextScreenId;
                    switch (GameScreen.screenId) {
                        case 2: {
                            this.images = null;
                            this.menuOffsets = null;
                            break;
                        }
                        case 3: {
                            this.images = null;
                            break;
                        }
                        case 4: {
                            this.menuOffsets = null;
                            this.images = null;
                            this.logo = null;
                            break;
                        }
                        case 7: {
                            // Leaving the story or battle screen drops the world. Only a return to
                            // the title also drops the inventories, the world map and the scene,
                            // and refills mapState with 100, so the next game rebuilds them from
                            // records or defaults.
                            GameScreen.world = null;
                            GameScreen.dialog = null;
                            if (GameScreen.nextScreenId == 4) {
                                BattleScene.equipment = null;
                                BattleScene.weaponItems = null;
                                BattleScene.materialItems = null;
                                BattleScene.bagItems = null;
                                BattleScene.armourItems = null;
                                BattleScene.potionItems = null;
                                StoryScene.hallWeaponItems = null;
                                StoryScene.hallPotionItems = null;
                                StoryScene.hallArmourItems = null;
                                StoryScene.inventory = null;
                                StoryScene.hallMaterialItems = null;
                                if (GameScreen.mapState != null) {
                                    Stage.worldMap = null;
                                    for (int j = 0; j < GameScreen.mapState.length; ++j) {
                                        GameScreen.mapState[j] = 100;
                                    }
                                }
                                GameScreen.scene = null;
                            }
                            break;
                        }
                        case 8: {
                            GameScreen.world = null;
                            if (GameScreen.nextScreenId == 4) {
                                BattleScene.equipment = null;
                                BattleScene.weaponItems = null;
                                BattleScene.materialItems = null;
                                BattleScene.bagItems = null;
                                BattleScene.armourItems = null;
                                BattleScene.potionItems = null;
                                StoryScene.hallWeaponItems = null;
                                StoryScene.hallPotionItems = null;
                                StoryScene.hallArmourItems = null;
                                StoryScene.inventory = null;
                                StoryScene.hallMaterialItems = null;
                                if (GameScreen.mapState != null) {
                                    Stage.worldMap = null;
                                    for (int k = 0; k < GameScreen.mapState.length; ++k) {
                                        GameScreen.mapState[k] = 100;
                                    }
                                }
                                GameScreen.scene = null;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    this.enterScreen(nextScreenId);
                }
            }
            if (GameScreen.overlay != null && GameScreen.messageMode == 0) {
                GameScreen.overlay.tickIdle();
            }
            // serviceRepaints blocks until paint has run, so the measured frame time includes
            // drawing.
            this.repaint();
            this.serviceRepaints();
            frameEnd = System.currentTimeMillis();
            // Sleeps for the rest of the 50 ms budget. A 20 ms frame sleeps 30 ms, and a frame of
            // 50 ms or more does not sleep at all.
            if (frameEnd - frameStart < 50L) {
                try {
                    Thread.sleep(50L - (frameEnd - frameStart));
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // Wrapping keeps the counter small; modulo-based blinking is unaffected, and a screen
            // that was entered long before sees its count restart.
            if (++GameScreen.frameCounter > 100000) {
                GameScreen.frameCounter = 0;
            }
        }
    }

    /**
     * Writes settings to the "loadSetting" store, using record 10 in saveRecord numbering.
     */
    public static void saveSetting() {
        saveRecord(10);
    }

    /**
     * Picks a store and array by number, writes each int as four big-endian bytes through
     * DataOutputStream, and replaces record 1 with the result. The ByteArrayOutputStream size is
     * only an initial capacity and grows as needed. IO and record store errors are swallowed, and
     * the store is always closed in finally.
     */
    private static void saveRecord(final int recordNumber) {
        RecordStore store = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            switch (recordNumber) {
                case 0: {
                    store = RecordStore.openRecordStore("record", true);
                    byteArrayOutputStream = new ByteArrayOutputStream(GameScreen.playerData.length);
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    for (int i = 0; i < GameScreen.playerData.length; ++i) {
                        dataOutputStream.writeInt(GameScreen.playerData[i]);
                    }
                    break;
                }
                case 1: {
                    store = RecordStore.openRecordStore("loadSkill", true);
                    byteArrayOutputStream = new ByteArrayOutputStream(GameScreen.skillState.length);
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    for (int j = 0; j < GameScreen.skillState.length; ++j) {
                        dataOutputStream.writeInt(GameScreen.skillState[j]);
                    }
                    break;
                }
                case 2: {
                    store = RecordStore.openRecordStore("loadMap", true);
                    byteArrayOutputStream = new ByteArrayOutputStream(GameScreen.mapState.length);
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    for (int k = 0; k < GameScreen.mapState.length; ++k) {
                        dataOutputStream.writeInt(GameScreen.mapState[k]);
                    }
                    break;
                }
                case 3: {
                    store = RecordStore.openRecordStore("loadThingKind", true);
                    byteArrayOutputStream = new ByteArrayOutputStream(GameScreen.thingKinds.length);
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    for (int i = 0; i < GameScreen.thingKinds.length; ++i) {
                        dataOutputStream.writeInt(GameScreen.thingKinds[i]);
                    }
                    break;
                }
                case 4: {
                    store = RecordStore.openRecordStore("loadThingNum", true);
                    byteArrayOutputStream = new ByteArrayOutputStream(GameScreen.thingCounts.length);
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    for (int i = 0; i < GameScreen.thingCounts.length; ++i) {
                        dataOutputStream.writeInt(GameScreen.thingCounts[i]);
                    }
                    break;
                }
                case 5: {
                    store = RecordStore.openRecordStore("loadGameHallThingKind", true);
                    byteArrayOutputStream = new ByteArrayOutputStream(GameScreen.hallThingKinds.length);
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    for (int i = 0; i < GameScreen.hallThingKinds.length; ++i) {
                        dataOutputStream.writeInt(GameScreen.hallThingKinds[i]);
                    }
                    break;
                }
                case 6: {
                    store = RecordStore.openRecordStore("loadGameHallThingNum", true);
                    byteArrayOutputStream = new ByteArrayOutputStream(GameScreen.hallThingCounts.length);
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    for (int i = 0; i < GameScreen.hallThingCounts.length; ++i) {
                        dataOutputStream.writeInt(GameScreen.hallThingCounts[i]);
                    }
                    break;
                }
                case 7: {
                    store = RecordStore.openRecordStore("loadWeaponOnKind", true);
                    byteArrayOutputStream = new ByteArrayOutputStream(GameScreen.weaponKinds.length);
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    for (int i = 0; i < GameScreen.weaponKinds.length; ++i) {
                        dataOutputStream.writeInt(GameScreen.weaponKinds[i]);
                    }
                    break;
                }
                case 8: {
                    store = RecordStore.openRecordStore("loadWeaponOnNum", true);
                    byteArrayOutputStream = new ByteArrayOutputStream(GameScreen.weaponCounts.length);
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    for (int i = 0; i < GameScreen.weaponCounts.length; ++i) {
                        dataOutputStream.writeInt(GameScreen.weaponCounts[i]);
                    }
                    break;
                }
                case 9: {
                    store = RecordStore.openRecordStore("loadSellCanBuyNum", true);
                    byteArrayOutputStream = new ByteArrayOutputStream(GameScreen.sellCanBuy.length);
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    for (int i = 0; i < GameScreen.sellCanBuy.length; ++i) {
                        dataOutputStream.writeInt(GameScreen.sellCanBuy[i]);
                    }
                    break;
                }
                case 10: {
                    store = RecordStore.openRecordStore("loadSetting", true);
                    byteArrayOutputStream = new ByteArrayOutputStream(GameScreen.settings.length);
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    for (int i = 0; i < GameScreen.settings.length; ++i) {
                        dataOutputStream.writeInt(GameScreen.settings[i]);
                    }
                    break;
                }
            }
            dataOutputStream.flush();
            final byte[] data = byteArrayOutputStream.toByteArray();
            try {
                // setRecord fails with InvalidRecordIDException in a store that has no records
                // yet; the first addRecord in a new store then receives ID 1, so later saves
                // overwrite it.
                store.setRecord(1, data, 0, data.length);
            }
            catch (InvalidRecordIDException ex) {
                store.addRecord(data, 0, data.length);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (IOException ex) {}
        catch (RecordStoreException ex) {}
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Copies the live game state into the persistent arrays and writes each one. Player data is
     * written last, so its nonzero index 4 marks a complete save.
     */
    public static void saveAll() {
        if (GameScreen.scene != null && GameScreen.scene.slots != null) {
            for (int i = 0; i < GameScreen.scene.slots.length; ++i) {
                // skillState holds two entries, so the scene must have at most two slots.
                GameScreen.skillState[i] = GameScreen.scene.slots[i].level;
            }
            saveRecord(1);
        }
        if (GameScreen.world != null && Stage.worldMap != null && MonsterGroup.units != null) {
            for (int j = 0; j < MonsterGroup.units.length; ++j) {
                // mapState holds 24 entries, one per map unit state.
                GameScreen.mapState[j] = MonsterGroup.units[j].state;
            }
            saveRecord(2);
        }
        // Kind and count arrays are first set to -1 and saved, then filled from the live lists and
        // saved again. With no list, the record marks every slot empty; slots beyond the list's
        // length stay -1.
        for (int k = 0; k < GameScreen.thingKinds.length; ++k) {
            GameScreen.thingKinds[k] = -1;
        }
        saveRecord(3);
        if (GameScreen.scene != null && BattleScene.bagItems != null) {
            for (int i = 0; i < BattleScene.bagItems.length; ++i) {
                GameScreen.thingKinds[i] = BattleScene.bagItems[i].itemId;
            }
            saveRecord(3);
        }
        for (int i = 0; i < GameScreen.thingCounts.length; ++i) {
            GameScreen.thingCounts[i] = -1;
        }
        saveRecord(4);
        if (GameScreen.scene != null && BattleScene.bagItems != null) {
            for (int i = 0; i < BattleScene.bagItems.length; ++i) {
                GameScreen.thingCounts[i] = BattleScene.bagItems[i].count;
            }
            saveRecord(4);
        }
        for (int i = 0; i < GameScreen.hallThingKinds.length; ++i) {
            GameScreen.hallThingKinds[i] = -1;
        }
        saveRecord(5);
        if (GameScreen.scene != null && StoryScene.inventory != null) {
            for (int i = 0; i < StoryScene.inventory.length; ++i) {
                GameScreen.hallThingKinds[i] = StoryScene.inventory[i].itemId;
            }
            saveRecord(5);
        }
        for (int i = 0; i < GameScreen.hallThingCounts.length; ++i) {
            GameScreen.hallThingCounts[i] = -1;
        }
        saveRecord(6);
        if (GameScreen.scene != null && StoryScene.inventory != null) {
            for (int i = 0; i < StoryScene.inventory.length; ++i) {
                GameScreen.hallThingCounts[i] = StoryScene.inventory[i].count;
            }
            saveRecord(6);
        }
        // Equipment overwrites only as many weapon slots as it has entries, so the weapon arrays
        // are not cleared to -1 first.
        if (GameScreen.scene != null && BattleScene.equipment != null) {
            for (int i = 0; i < BattleScene.equipment.length; ++i) {
                GameScreen.weaponKinds[i] = BattleScene.equipment[i].itemId;
            }
            saveRecord(7);
        }
        if (GameScreen.scene != null && BattleScene.equipment != null) {
            for (int i = 0; i < BattleScene.equipment.length; ++i) {
                GameScreen.weaponCounts[i] = BattleScene.equipment[i].count;
            }
            saveRecord(8);
        }
        if (GameScreen.scene != null && GameScreen.scene.skillLevels != null) {
            for (int i = 0; i < GameScreen.scene.skillLevels.length; ++i) {
                // Each entry takes column 1 of the matching skillLevels row, and sellCanBuy holds
                // 27 entries.
                GameScreen.sellCanBuy[i] = GameScreen.scene.skillLevels[i][1];
            }
            saveRecord(9);
        }
        // playerData indices 4..14 hold the player's level, the four base stats, gold, pending
        // points, skill points, hp, mp and exp. Index 4 being nonzero is what initNewGame treats as
        // an existing game.
        if (GameScreen.scene != null) {
            GameScreen.playerData[4] = GameScreen.scene.level;
            GameScreen.playerData[5] = GameScreen.scene.baseVitality;
            GameScreen.playerData[6] = GameScreen.scene.baseStrength;
            GameScreen.playerData[7] = GameScreen.scene.baseAgility;
            GameScreen.playerData[8] = GameScreen.scene.baseSpirit;
            GameScreen.playerData[9] = GameScreen.scene.gold;
            GameScreen.playerData[10] = GameScreen.scene.pendingPoints;
            GameScreen.playerData[11] = GameScreen.scene.skillPoints;
            GameScreen.playerData[12] = GameScreen.scene.hp;
            GameScreen.playerData[13] = GameScreen.scene.mp;
            GameScreen.playerData[14] = GameScreen.scene.exp;
        }
        saveRecord(0);
    }

    /**
     * Fills an array from record 1 of its store. The numbers differ from saveRecord for 1..8: 1 is
     * the map, 2 skills, 3 and 4 item counts and kinds, 5 and 6 hall counts and kinds, 7 and 8
     * weapon counts and kinds. A missing record leaves the array unchanged, and a short one stops
     * part way with earlier entries already replaced.
     */
    private static void loadRecord(final int recordNumber) {
        RecordStore store = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            switch (recordNumber) {
                case 0: {
                    store = RecordStore.openRecordStore("record", true);
                    // Opening with create true makes an empty store on first run; getRecord then
                    // throws, and the catch below leaves the defaults in place.
                    byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int i = 0; i < GameScreen.playerData.length; ++i) {
                        GameScreen.playerData[i] = dataInputStream.readInt();
                    }
                    break;
                }
                case 1: {
                    store = RecordStore.openRecordStore("loadMap", true);
                    byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int j = 0; j < GameScreen.mapState.length; ++j) {
                        GameScreen.mapState[j] = dataInputStream.readInt();
                    }
                    break;
                }
                case 2: {
                    store = RecordStore.openRecordStore("loadSkill", true);
                    byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int k = 0; k < GameScreen.skillState.length; ++k) {
                        GameScreen.skillState[k] = dataInputStream.readInt();
                    }
                    break;
                }
                case 3: {
                    store = RecordStore.openRecordStore("loadThingNum", true);
                    byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int i = 0; i < GameScreen.thingCounts.length; ++i) {
                        GameScreen.thingCounts[i] = dataInputStream.readInt();
                    }
                    break;
                }
                case 4: {
                    store = RecordStore.openRecordStore("loadThingKind", true);
                    byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int i = 0; i < GameScreen.thingKinds.length; ++i) {
                        GameScreen.thingKinds[i] = dataInputStream.readInt();
                    }
                    break;
                }
                case 5: {
                    store = RecordStore.openRecordStore("loadGameHallThingNum", true);
                    byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int i = 0; i < GameScreen.hallThingCounts.length; ++i) {
                        GameScreen.hallThingCounts[i] = dataInputStream.readInt();
                    }
                    break;
                }
                case 6: {
                    store = RecordStore.openRecordStore("loadGameHallThingKind", true);
                    byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int i = 0; i < GameScreen.hallThingKinds.length; ++i) {
                        GameScreen.hallThingKinds[i] = dataInputStream.readInt();
                    }
                    break;
                }
                case 7: {
                    store = RecordStore.openRecordStore("loadWeaponOnNum", true);
                    byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int i = 0; i < GameScreen.weaponCounts.length; ++i) {
                        GameScreen.weaponCounts[i] = dataInputStream.readInt();
                    }
                    break;
                }
                case 8: {
                    store = RecordStore.openRecordStore("loadWeaponOnKind", true);
                    byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int i = 0; i < GameScreen.weaponKinds.length; ++i) {
                        GameScreen.weaponKinds[i] = dataInputStream.readInt();
                    }
                    break;
                }
                case 9: {
                    store = RecordStore.openRecordStore("loadSellCanBuyNum", true);
                    byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int i = 0; i < GameScreen.sellCanBuy.length; ++i) {
                        GameScreen.sellCanBuy[i] = dataInputStream.readInt();
                    }
                    break;
                }
                case 10: {
                    store = RecordStore.openRecordStore("loadSetting", true);
                    byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int i = 0; i < GameScreen.settings.length; ++i) {
                        GameScreen.settings[i] = dataInputStream.readInt();
                    }
                    break;
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception ex) {}
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * When the canvas is hidden during the story or battle screens, and no overlay is open,
     * overlay screen 0 is opened and the music is stopped.
     */
    public final void hideNotify() {
        if (GameScreen.screenId != 8 && GameScreen.screenId != 7) {
            return;
        }
        if (GameScreen.overlay == null || GameScreen.overlay.state == 0) {
            GameScreen.overlay.setScreen((byte)0);
        }
        this.stopMusic();
    }

    /**
     * Music is restarted only on the story and battle screens; startMusic picks the track again
     * from the current screen and level.
     */
    public final void showNotify() {
        if (GameScreen.screenId != 8 && GameScreen.screenId != 7) {
            return;
        }
        this.startMusic(true);
    }
}
