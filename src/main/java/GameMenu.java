/*
 * Builds, drives and draws the in-game menu screens: a system menu, a teleport list, a map, an
 * item list, equipment slots, skills, attribute allocation, settings and a help page. setScreen
 * picks a screen by kind and clears every layout left by the previous one. It then builds the
 * sprite layers that kind needs from the shared static images array, calls buildPanels, and calls
 * setState, which raises GameScreen.state. onKeyPressed reads and writes game data held in
 * BattleScene, StoryScene, GameScreen.scene and GameScreen.settings, and at the end of most
 * presses rebuilds the panels and labels so they follow the new cursor; onKeyReleased undoes the
 * one-pixel arrow nudges made on press. tickIdle animates the carousels, and paint draws the
 * layers in a fixed order while state is nonzero.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏内菜单界面：系统菜单、传送、地图、道具、装备、技能、属性、设置和帮助

public final class GameMenu {

    /**
     * Header built by buildFrames: background image 0 plus one or more frames of image 1, whose
     * height is split into 19 equal rows.
     */
    private SpriteFrame titlePanel;
    /**
     * Boxes appended by addPanel and painted in insertion order before the title; buildPanels
     * empties and refills this array after most key presses.
     */
    private SpriteFrame[] panels;
    /**
     * Full-screen background from buildBackdrop, painted before everything else.
     */
    private SpriteFrame backdropPanel;
    /**
     * Message box written by showMessage. It is created once in the constructor and setScreen
     * never sets it to null, so the key code reads its mode without a null check; a nonzero mode
     * is treated as "a message is showing".
     */
    private SpriteFrame textPanel;
    /**
     * Use/discard popup of the item screen. While it is non-null the menu block of onKeyPressed is
     * skipped, the list stays still, and up/down only move discardCursor.
     */
    private SpriteFrame popupPanel;
    /**
     * Left soft-key button from buildPopup; the system menu zeroes its mode after saving and when
     * a message is dismissed.
     */
    private SpriteFrame confirmPanel;
    /**
     * Right soft-key button from buildSaveMenu; on the system menu a nonzero mode is what lets the
     * second fire press on the save row actually save.
     */
    private SpriteFrame choicePanel;
    /**
     * Arrow sprites that move one pixel on key press and back on release: up and down use image 13
     * on the item and equipment screens; left and right use image 12 on kinds 2 to 6 and 11.
     */
    private SpriteFrame upPanel;
    private SpriteFrame downPanel;
    private SpriteFrame leftPanel;
    private SpriteFrame rightPanel;
    /**
     * Text layer set by buildLabels; on the attribute screen it carries the captions while
     * statPanel carries the numbers.
     */
    private SpriteFrame labelPanel;
    /**
     * Numeric layer of the attribute screen, rebuilt with pendingCounts added to the base stats so
     * uncommitted points show at once.
     */
    private SpriteFrame statPanel;

    /**
     * Parallel arrays handed to SpriteFrame.setFrames, one entry per sprite: image index into
     * images, row, transform, alignment, x, y, width and height. Entry i of each array describes
     * the same sprite, and the build methods always create all eight with the same length.
     */
    private byte[] titleIds;
    private byte[] titleRows;
    private byte[] titleTransforms;
    private byte[] titleAlignments;
    private short[] titlePanelX;
    private short[] titlePanelY;
    private short[] titlePanelWidths;
    private short[] titlePanelHeights;

    /**
     * Same eight-array layout for confirmPanel, holding a single sprite cut from image 3.
     */
    private byte[] popupIds;
    private byte[] popupRows;
    private byte[] popupTransforms;
    private byte[] popupAlignments;
    private short[] popupX;
    private short[] popupY;
    private short[] popupWidths;
    private short[] popupHeights;

    /**
     * Same eight-array layout for choicePanel, also a single sprite from image 3.
     */
    private byte[] saveMenuIds;
    private byte[] saveMenuRows;
    private byte[] saveMenuTransforms;
    private byte[] saveMenuAlignments;
    private short[] saveMenuX;
    private short[] saveMenuY;
    private short[] saveMenuWidths;
    private short[] saveMenuHeights;

    /**
     * Same layout for the four arrow panels, one sprite each. The clear helpers null a whole group
     * at once, so a later kind cannot inherit stale arrays from an earlier one.
     */
    private byte[] upPanelIds;
    private byte[] leftPanelIds;
    private byte[] rightPanelIds;
    private byte[] downPanelIds;
    private byte[] upPanelRows;
    private byte[] leftPanelRows;
    private byte[] rightPanelRows;
    private byte[] downPanelRows;
    private byte[] upPanelTransforms;
    private byte[] leftPanelTransforms;
    private byte[] rightPanelTransforms;
    private byte[] downPanelTransforms;
    private byte[] upPanelAlignments;
    private byte[] leftPanelAlignments;
    private byte[] rightPanelAlignments;
    private byte[] downPanelAlignments;

    private short[] upPanelX;
    private short[] leftPanelX;
    private short[] rightPanelX;
    private short[] downPanelX;
    private short[] upPanelY;
    private short[] leftPanelY;
    private short[] rightPanelY;
    private short[] downPanelY;
    private short[] upPanelWidths;
    private short[] leftPanelWidths;
    private short[] rightPanelWidths;
    private short[] downPanelWidths;
    private short[] upPanelHeights;
    private short[] leftPanelHeights;
    private short[] rightPanelHeights;
    private short[] downPanelHeights;

    // 界面图片集
    // 0.textBackImg.png 1.text.png 2.menu_blank.png 3.ok_cancel.png 4.press_5.png 5.choose_text.png
    // 6.menu_blank2.png 7.panel.png 8.thing_blank.png 9.menu_background.png 10.yellow_Blank.png 11.XieGang.png
    // 12.press_46.png 13.press_28.png 14.select2_1.png 15.select2_2.png 16.select2_back.png 17.thing_icon.png
    // 18.up_down.png 19.systemMenu.png 20.weaponOnIcon.png 21.jiantou.png 22.skillCircle.png 23.XieGang.png
    // 24.flower.png
    static Image[] images;

    /**
     * 0 means closed, and then nothing is painted or ticked; setScreen leaves it at 1 and key
     * presses ask for 2. setState ignores a request for 2 while it is 0.
     */
    public byte state;
    /**
     * Screen code chosen by setScreen; every build method and most key branches switch on it.
     */
    byte kind;

    /**
     * Only the static TextWrapper.wrapText helper is called in this class; the instance is kept in
     * a static field shared by all menus.
     */
    static TextWrapper textWrapper;
    /**
     * Used only to measure a single wide character when centering the message box and the teleport
     * confirmation. This class never assigns it, so it has to be set before showMessage runs or a
     * kind 1 confirmation is built.
     */
    static Font font;
    /**
     * Rows of the item or equipment list, filled by buildItemList. null stands for an empty list;
     * buildDetailMenu and buildPanels test for it before indexing it with detailMenu.index.
     */
    private ItemData[] itemList;
    /**
     * Six-entry vertical menu of the system screen; its index picks the action taken on fire.
     */
    private Carousel mainMenu;
    /**
     * Five-tab strip shown on kinds 2 to 6. setScreen does not clear it (only its kind 0 branch
     * does), so moving between those screens keeps one strip and its position.
     */
    private Carousel tabMenu;
    /**
     * Scrolling item rows for kinds 3 and 4; its index selects the entry of itemList that
     * descriptions, popups and equipping act on.
     */
    private Carousel detailMenu;
    /**
     * Equipment slot picker for kind 4. Its index is the slot in BattleScene.equipment and also
     * decides which bag items buildItemList offers.
     */
    private Carousel equipMenu;
    /**
     * Kind 4 only: 0 while choosing a slot, 1 while choosing the item to put in it. Tab moves and
     * left/right nudges are blocked while it is 1, and the up/down arrows move only while it is 1.
     */
    private byte subMode;
    /**
     * Item popup stage: 0 closed, 1 discard only (ids above 33), 2 use or discard.
     */
    private byte popupStage;
    /**
     * Row in a stage 2 popup: 0 for use, 1 for discard. Up sets 0 and down sets 1; it does not
     * wrap.
     */
    private byte discardCursor;
    /**
     * Highlighted skill row on kind 5, wrapping between 0 and slots.length - 1.
     */
    private byte skillSelected;
    /**
     * Kind 6 allocation mode. While true, left/right move points between pendingCounts and
     * pendingPoints, and the menu block of onKeyPressed is skipped.
     */
    private boolean selectingMode;
    /**
     * Row on kind 1 (teleport point 0 to 3) and on kind 6 (stat 0 to 3); both screens wrap it at
     * either end.
     */
    int cursor;
    /**
     * Points tentatively added to vitality, strength, agility and spirit, in that order. Fire in
     * selecting mode adds them to the base stats; soft key 2 refunds them to pendingPoints.
     * setScreen does not reset it.
     */
    private int[] pendingCounts = new int[4];
    /**
     * x of the left arrow drawn beside the selected stat in kind 6 selecting mode. Like the arrow
     * panels, it moves by one on press and back on release.
     */
    private int leftBarOffset;
    private int rightBarOffset;
    /**
     * Settings row 0 to 3 on kind 11, used directly as the index into GameScreen.settings.
     */
    private byte slotCursor;
    /**
     * Kind 1 teleport step: 0 browsing, 1 confirmation shown, 2 destination chosen.
     */
    byte selectState;
    /**
     * Help page lines, wrapped once in the constructor and drawn 20 pixels apart by paint for kind
     * 12.
     */
    private String[] helpText = null;

    public GameMenu() {
        // All 25 images are assigned in one expression, and the rest of the class indexes images
        // freely, relying on every file loading. Entries 11 and 23 load the same file.
        try {
            images = new Image[]{Image.createImage("/textBackImg.png"), Image.createImage("/text.png"),
                    Image.createImage("/menu_blank.png"), Image.createImage("/ok_cancel.png"),
                    Image.createImage("/press_5.png"), Image.createImage("/choose_text.png"),
                    Image.createImage("/menu_blank2.png"), Image.createImage("/panel.png"),
                    Image.createImage("/thing_blank.png"), Image.createImage("/menu_background.png"),
                    Image.createImage("/yellow_Blank.png"), Image.createImage("/XieGang.png"),
                    Image.createImage("/press_46.png"), Image.createImage("/press_28.png"),
                    Image.createImage("/select2_1.png"), Image.createImage("/select2_2.png"),
                    Image.createImage("/select2_back.png"), Image.createImage("/thing_icon.png"),
                    Image.createImage("/up_down.png"), Image.createImage("/systemMenu.png"),
                    Image.createImage("/weaponOnIcon.png"), Image.createImage("/jiantou.png"),
                    Image.createImage("/skillCircle.png"), Image.createImage("/XieGang.png"),
                    Image.createImage("/flower.png")};
        } catch (IOException e) {
            e.printStackTrace();
        }
        textWrapper = new TextWrapper();
        // Wrapped once to width 210; paint draws these lines at x 10, starting at y 10 and
        // stepping 20 pixels per line.
        helpText = TextWrapper.wrapText("\u73a9\u5bb6\u5c06\u4f5c\u4e3a\u5723\u5973\uff0c\u5728\u53e4\u5854\u4e2d\u548c\u9b54\u7269\u6218\u6597\u3001\u89e3\u6551\u4f19\u4f34\uff0c\u5e76\u6700\u7ec8\u74e6\u89e3\u90aa\u6076\u7684\u529b\u91cf\u3002\u6e38\u620f\u64cd\u4f5c\uff1a1\u3001\u7cfb\u7edf\u83dc\u5355\uff1b3\u3001\u5c5e\u6027\u83dc\u5355\uff1b0\u3001\u91ca\u653e\u6280\u80fd\uff1b7\u3001\u6280\u80fd\u5207\u6362\uff1b9\u3001\u6b66\u5668\u5207\u6362\uff1b5\u3001\u653b\u51fb\uff1b2\u30014\u30016\u30018\u4e3a\u65b9\u5411\u952e\uff1b\u5de6\u8f6f\u952e\u3001\u7cfb\u7edf\u83dc\u5355\u6216\u786e\u5b9a\uff1b\u53f3\u8f6f\u952e\u3001\u8fd4\u56de",
                210);
        // textPanel gets no text here; showMessage lays it out later.
        textPanel = new SpriteFrame();
        popupStage = 0;
        discardCursor = 0;
        state = 0;
        // Starts the left stat arrow half an arrow frame left of x 66, since image 12 holds two
        // frames side by side. Example: a 20-pixel-wide image 12 gives frames of 10, so the offset
        // is 66 - 10 = 56; the right one starts at 91.
        leftBarOffset = 66 - images[12].getWidth() / 2;
        rightBarOffset = 91;
    }

    // 切换界面：0 系统菜单，1 传送，2 地图，3 道具，4 装备，5 技能，6 属性，11 设置，12 帮助
    public final void setScreen(byte kind) {
        // Stored first because every build helper below switches on this.kind.
        this.kind = kind;
        // The per-screen cursors start over on every switch; pendingCounts and slotCursor are not
        // touched here.
        selectState = 0;
        skillSelected = 0;
        subMode = 0;
        cursor = 0;
        selectingMode = false;
        // Only the active flag is cleared; paint still renders the world map whenever it is
        // non-null.
        if (Stage.worldMap != null) {
            Stage.worldMap.active = false;
        }
        // Everything built for the previous kind is dropped so nothing stale is painted. tabMenu
        // and textPanel are left as they are.
        statPanel = null;
        itemList = null;
        detailMenu = null;
        equipMenu = null;
        mainMenu = null;
        titlePanel = null;
        backdropPanel = null;
        panels = null;
        titleIds = null;
        titleRows = null;
        titleTransforms = null;
        titleAlignments = null;
        titlePanelX = null;
        titlePanelY = null;
        titlePanelWidths = null;
        titlePanelHeights = null;
        confirmPanel = null;
        popupIds = null;
        popupRows = null;
        popupTransforms = null;
        popupAlignments = null;
        popupX = null;
        popupY = null;
        popupWidths = null;
        popupHeights = null;
        choicePanel = null;
        saveMenuIds = null;
        saveMenuRows = null;
        saveMenuTransforms = null;
        saveMenuAlignments = null;
        saveMenuX = null;
        saveMenuY = null;
        saveMenuWidths = null;
        saveMenuHeights = null;
        // The arrow panels go through their helpers, which also drop their frame arrays.
        clearUpPanel();
        clearLeftPanel();
        clearRightPanel();
        clearDownPanel();
        // Also resets the popup stage and its cursor.
        closePopup();
        labelPanel = null;
        // Held at 0 while building; the setState call at the end raises it to 1.
        state = 0;
        // Build order matters for kinds 3 and 4. itemList must exist before buildDetailMenu and
        // buildPanels, and on kind 4 equipMenu must exist before buildItemList, which reads its
        // selection.
        switch (this.kind) {
            // System menu: six rows, each a blank bar from image 2 (2 frames tall) with a caption
            // from image 19 (6 frames tall) laid over it, 26 pixels apart, both centered
            // horizontally. Example: row 3 puts the bar at y 101 + 78 = 179 and the caption at 106
            // + 78 = 184.
            case 0: {
                buildItemList();
                buildFrames();
                tabMenu = null;
                mainMenu = new Carousel();
                short[][] itemX = {new short[2], new short[2], new short[2], new short[2], new short[2], new short[2]};
                short[][] itemY = {new short[2], new short[2], new short[2], new short[2], new short[2], new short[2]};
                short[][] itemWidths = {new short[2], new short[2], new short[2], new short[2], new short[2], new short[2]};
                short[][] itemHeights = {new short[2], new short[2], new short[2], new short[2], new short[2], new short[2]};
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 2; col++) {
                        int baseY;
                        int imageId;
                        int frames;
                        if (col == 0) {
                            baseY = 101;
                            imageId = 2;
                            frames = 2;
                        } else {
                            baseY = 106;
                            imageId = 19;
                            frames = 6;
                        }
                        itemX[row][col] = (short) ((GameScreen.screenWidth - images[imageId].getWidth()) / 2);
                        itemY[row][col] = (short) (baseY + row * 26);
                        itemWidths[row][col] = (short) images[imageId].getWidth();
                        itemHeights[row][col] = (short) (images[imageId].getHeight() / frames);
                    }
                }
                // config[3] is the entry count and config[4] the visible rows, both 6 here.
                // config[1], the starting index, stays 0, so the cursor opens on the first row.
                byte[] config = new byte[5];
                config[0] = 1;
                config[3] = 6;
                config[4] = 6;
                // Each row shows frame 0 of image 2 and frame row of image 19, so row r carries
                // caption r.
                mainMenu.loadItems(config, (short) 26,
                        new byte[][]{{2, 19}, {2, 19}, {2, 19}, {2, 19}, {2, 19}, {2, 19}},
                        new byte[][]{{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}},
                        new byte[][]{new byte[2], new byte[2], new byte[2], new byte[2], new byte[2], new byte[2]},
                        new byte[][]{{1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}},
                        itemX, itemY, itemWidths, itemHeights);
                // The cursor layer uses frame 1 of image 2, frame 0 of image 19, and the two
                // halves of image 6 as side pieces. The caption's x offset reduces to (width of
                // image 2 - width of image 19) / 2, centering it on the bar; the halves sit at -8
                // and at the bar's width minus 5.
                mainMenu.loadMenu(new byte[]{2, 19, 6, 6}, new byte[]{1, 0, 0, 1}, new byte[4], new byte[]{1, 1, 0, 0},
                        new short[]{0,
                                (short) ((GameScreen.screenWidth - images[19].getWidth() - (GameScreen.screenWidth - images[2].getWidth())) / 2),
                                -8, (short) (images[2].getWidth() - 5)},
                        new short[]{0, 5, 1, 1},
                        new short[]{(short) images[2].getWidth(), (short) images[19].getWidth(),
                                (short) (images[6].getWidth() / 2), (short) (images[6].getWidth() / 2)},
                        new short[]{(short) (images[2].getHeight() / 2), (short) (images[19].getHeight() / 6),
                                (short) images[6].getHeight(), (short) images[6].getHeight()});
                // Both soft-key buttons are built for the system menu as well as for the other
                // screens.
                buildPopup();
                buildSaveMenu();
                break;
            }
            // Teleport: the cursor starts on the point matching the current level, the reverse of
            // levelForIndex (level 5 gives 1, 15 gives 2, 21 gives 3, anything else stays 0). It
            // must be set before buildLabels, which highlights the row at cursor.
            case 1:
                Stage.updateWorldMap((short) 10, (short) 10);
                switch (GameScreen.level) {
                    case 5:
                        cursor = 1;
                        break;
                    case 15:
                        cursor = 2;
                        break;
                    case 21:
                        cursor = 3;
                        break;
                    default:
                        break;
                }
                // buildItemList has no branch for kind 1 and leaves itemList null.
                buildItemList();
                buildBackdrop();
                buildLabels();
                buildFrames();
                buildPopup();
                buildSaveMenu();
                break;
            // Map screen: buildItemList returns at once for kind 2, so no list exists here.
            case 2:
                buildTabMenu();
                Stage.updateWorldMap((short) 10, (short) 10);
                buildItemList();
                buildBackdrop();
                buildLabels();
                buildFrames();
                buildLeftPanel();
                buildRightPanel();
                buildSaveMenu();
                break;
            // The up and down arrows are built here even when the list is empty; buildPanels
            // removes them again when itemList is null.
            case 3:
                buildItemList();
                buildTabMenu();
                buildBackdrop();
                buildLeftPanel();
                buildRightPanel();
                buildUpPanel();
                buildDownPanel();
                buildFrames();
                buildDetailMenu();
                buildPopup();
                buildSaveMenu();
                break;
            // buildItemList already calls buildDetailMenu whenever it produces a list. The call
            // after it builds the rows once more, or leaves detailMenu null when the slot has no
            // candidates.
            case 4:
                buildEquipMenu();
                buildTabMenu();
                buildItemList();
                buildDetailMenu();
                buildBackdrop();
                buildUpPanel();
                buildLeftPanel();
                buildRightPanel();
                buildDownPanel();
                buildFrames();
                buildLabels();
                buildPopup();
                buildSaveMenu();
                break;
            // Skill screen: buildLabels reads the names of slots 0 and 1 of GameScreen.scene, so
            // at least two slots must exist.
            case 5:
                buildTabMenu();
                buildBackdrop();
                buildLabels();
                buildLeftPanel();
                buildRightPanel();
                buildFrames();
                buildPopup();
                buildSaveMenu();
                break;
            // Attribute screen: buildLabels fills both statPanel and labelPanel for this kind.
            case 6:
                buildTabMenu();
                buildBackdrop();
                buildLeftPanel();
                buildRightPanel();
                buildLabels();
                buildFrames();
                buildPopup();
                buildSaveMenu();
                break;
            // slotCursor is reset before the arrows are placed, because buildLeftPanel and
            // buildRightPanel put them at y 55 + slotCursor * 34.
            case 11:
                slotCursor = 0;
                buildBackdrop();
                buildFrames();
                buildLabels();
                buildLeftPanel();
                buildRightPanel();
                buildSaveMenu();
                break;
            // Kind 12, the help page, builds nothing; paint draws it straight from helpText.
            default:
                break;
        }
        // Runs for every kind and reads the cursor, selectState and list set up above.
        buildPanels();
        // Opening a screen sets state 1, which sets GameScreen.state.
        setState((byte) 1, true);
        // The same overlay request is made by onKeyReleased and by tickIdle on the teleport
        // screen.
        GameScreen.overlay.setState((byte) 2, true);
    }

    /**
     * The guard drops a request for 2 while the menu is closed, so the setState((byte) 2, true) at
     * the end of onKeyPressed cannot reopen a menu that the same key just closed. Example: soft
     * key 2 sets state 0, the trailing request for 2 leaves it at 0, and GameScreen.state is
     * cleared again. Any other value, 0 and 1 included, is stored. The repaint argument is not
     * read.
     */
    public final void setState(byte newState, boolean repaint) {
        if (state != 0 || newState != 2) {
            state = newState;
        }
        // Closing clears GameScreen.state and, on screen 8, restores the stage offset that
        // the teleport and map screens changed to (10, 10).
        if (state == 0) {
            if (GameScreen.screenId == 8) {
                Stage.updateWorldMap((short) 10, (short) 10);
            }
            GameScreen.state = 0;
            return;
        }
        // Any open state, 1 or 2, marks GameScreen.state as 1.
        GameScreen.state = 1;
    }

    /**
     * Fills itemList for the item screen (kind 3) and the equipment screen (kind 4). itemList stays
     * null when there is nothing to list. buildDetailMenu and buildPanels treat null as "empty
     * list", so this must run before them.
     */
    private void buildItemList() {
        // Cleared first so that every early return below leaves the empty-list marker.
        itemList = null;
        int total = 0;
        int skippedCount = 0;
        int filteredTotal = 0;
        switch (kind) {
            case 2:
                return;
            // Item screen: potions and materials are counted together, and a null array counts as
            // zero.
            case 3: {
                if (BattleScene.potionItems != null) {
                    total = 0 + BattleScene.potionItems.length;
                }
                if (BattleScene.materialItems != null) {
                    total += BattleScene.materialItems.length;
                }
                if (total < 1) {
                    return;
                }
                // The combined list puts consumables first and misc items after them.
                // detailMenu.index indexes this combined list, and the use/discard code
                // searches by id, not by position.
                itemList = new ItemData[total];
                // Potions are copied first; skippedCount then holds how many there were and serves
                // as the start offset for materials. Example: 3 potions and 2 materials give a
                // list of 5 with the materials at indexes 3 and 4.
                if (BattleScene.potionItems != null) {
                    int last = 0 + BattleScene.potionItems.length;
                    for (int i = 0; i < last; i++) {
                        itemList[i] = BattleScene.potionItems[i];
                    }
                    skippedCount = last;
                }
                if (BattleScene.materialItems != null) {
                    int last = skippedCount + BattleScene.materialItems.length;
                    for (int i = skippedCount; i < last; i++) {
                        itemList[i] = BattleScene.materialItems[i - skippedCount];
                    }
                    return;
                }
                break;
            }
            // Equipment screen: the list depends on the slot under equipMenu, so equipMenu must
            // already exist. Slot 0 takes weapon ids below 11, slot 1 weapon ids 11 to 20, slot 2
            // armour ids below 25, and slots 3 and 4 armour ids 25 to 30.
            case 4: {
                switch (equipMenu.index) {
                    case 0: {
                        // Counts the entries with ids below 11, then copies that many from the
                        // front of weaponItems. The copy goes by position, not by id, so it relies
                        // on those ids sitting at the front of the array.
                        if (BattleScene.weaponItems != null) {
                            for (int i = 0; i < BattleScene.weaponItems.length; i++) {
                                if (BattleScene.weaponItems[i].itemId < 11) {
                                    total++;
                                }
                            }
                            filteredTotal = total + 0;
                        }
                        if (total < 1) {
                            return;
                        }
                        itemList = new ItemData[total];
                        if (BattleScene.weaponItems != null) {
                            for (int i = 0; i < filteredTotal; i++) {
                                itemList[i] = BattleScene.weaponItems[i];
                            }
                        }
                        // Rebuilding the rows here keeps detailMenu in step with the new list each
                        // time the slot changes.
                        buildDetailMenu();
                        return;
                    }
                    case 1: {
                        // Counts the entries with ids below 21, of which skippedCount have ids
                        // below 11; the list is the positions from skippedCount up to
                        // filteredTotal. Example: ids 3, 5, 12, 14, 22 give total 4 and
                        // skippedCount 2, so itemList holds the entries with ids 12 and 14.
                        if (BattleScene.weaponItems != null) {
                            for (int i = 0; i < BattleScene.weaponItems.length; i++) {
                                if (BattleScene.weaponItems[i].itemId < 21) {
                                    if (BattleScene.weaponItems[i].itemId < 11) {
                                        skippedCount++;
                                    }
                                    total++;
                                }
                            }
                            filteredTotal = total;
                        }
                        // Leaves itemList null when nothing falls in the range, for example when
                        // only ids below 11 are owned.
                        if (total < 1 || (filteredTotal - skippedCount) < 1) {
                            return;
                        }
                        itemList = new ItemData[filteredTotal - skippedCount];
                        if (BattleScene.weaponItems != null) {
                            for (int i = skippedCount; i < filteredTotal; i++) {
                                itemList[i - skippedCount] = BattleScene.weaponItems[i];
                            }
                        }
                        buildDetailMenu();
                        return;
                    }
                    case 2: {
                        // Slot 2 counts armour ids below 25 and copies that many from the front of
                        // armourItems, in the same way as slot 0.
                        if (BattleScene.armourItems != null) {
                            for (int i = 0; i < BattleScene.armourItems.length; i++) {
                                if (BattleScene.armourItems[i].itemId < 25) {
                                    total++;
                                }
                            }
                            filteredTotal = total + 0;
                        }
                        if (total < 1) {
                            return;
                        }
                        itemList = new ItemData[total];
                        if (BattleScene.armourItems != null) {
                            for (int i = 0; i < filteredTotal; i++) {
                                itemList[i] = BattleScene.armourItems[i];
                            }
                        }
                        buildDetailMenu();
                        return;
                    }
                    case 3:
                    case 4: {
                        // Slots 3 and 4 share one list: armour ids 25 to 30, taken as the entries
                        // after the skippedCount ones below 25, in the same way as slot 1.
                        if (BattleScene.armourItems != null) {
                            for (int i = 0; i < BattleScene.armourItems.length; i++) {
                                if (BattleScene.armourItems[i].itemId < 31) {
                                    if (BattleScene.armourItems[i].itemId < 25) {
                                        skippedCount++;
                                    }
                                    total++;
                                }
                            }
                            filteredTotal = total;
                        }
                        if (total < 1 || (filteredTotal - skippedCount) < 1) {
                            return;
                        }
                        itemList = new ItemData[filteredTotal - skippedCount];
                        if (BattleScene.armourItems != null) {
                            for (int i = skippedCount; i < filteredTotal; i++) {
                                itemList[i - skippedCount] = BattleScene.armourItems[i];
                            }
                        }
                        buildDetailMenu();
                        return;
                    }
                    default:
                        return;
                }
            }
            // Other kinds leave itemList null.
            default:
                break;
        }
    }

    /**
     * Rebuilds the text layers for the current kind from live game values. It runs after each key
     * press that does not return early, so numbers and highlights follow the cursor. Kinds 0, 3
     * and 12 get no labels.
     */
    private void buildLabels() {
        labelPanel = null;
        statPanel = null;
        switch (kind) {
            case 1: {
                labelPanel = new SpriteFrame();
                // Four teleport names at x 166, y 50 to 110 in steps of 20; the row at cursor gets
                // the second color pair as its highlight.
                String[] labels = new String[] { "village", "Teleport 1", "Teleport 2", "Teleport 3" };
                int[][] colorLabels = new int[labels.length][2];
                for (int i = 0; i < colorLabels.length; i++) {
                    if (i != cursor) {
                        colorLabels[i][0] = 4989749;
                        colorLabels[i][1] = 12686504;
                    } else {
                        colorLabels[i][0] = 3677224;
                        colorLabels[i][1] = 16777215;
                    }
                }
                // With the last argument true, the color array holds two colors per label: all
                // first colors, then all second colors.
                labelPanel.setTexts(labels, new short[] { 166, 166, 166, 166 }, new short[] { 50, 70, 90, 110 }, new byte[4],
                        new int[] { colorLabels[0][0], colorLabels[1][0], colorLabels[2][0], colorLabels[3][0], colorLabels[0][1],
                                colorLabels[1][1], colorLabels[2][1], colorLabels[3][1] }, true);
                break;
            }
            case 2: {
                labelPanel = new SpriteFrame();
                // Legend names for the three colored squares that paint draws on kind 2, each 15
                // pixels right of its square.
                String[] labels = new String[] { "village", "Player", "Teleport" };
                labelPanel.setTexts(labels, new short[] { 65, 125, 185 }, new short[] { 248, 248, 248 }, new byte[3],
                        new int[] { 5186888, 5186888, 5186888, 16761796, 16761796, 16761796 }, true);
                break;
            }
            case 4: {
                // Shows the levels of slots 0 to 2 next to the current attack and defense values;
                // slots 3 and 4 have no level label.
                labelPanel = new SpriteFrame();
                String[] values = new String[3];
                int[][] colors = new int[3][2];
                // While slots are browsed, the levels of what is equipped are shown.
                if (subMode == 0) {
                    values[0] = String.valueOf(BattleScene.equipment[0].level);
                    values[1] = String.valueOf(BattleScene.equipment[1].level);
                    values[2] = String.valueOf(BattleScene.equipment[2].level);
                    for (int i = 0; i < 3; i++) {
                        colors[i][0] = 1791;
                        colors[i][1] = 60159;
                    }
                } else if (equipMenu.index < 3) {
                    // While an item is chosen for slot 0, 1 or 2, that slot shows the candidate's
                    // level instead. Example: equipped level 8 and candidate level 5 show "5" in
                    // the warning pair; a candidate of 8 or more keeps the normal pair.
                    for (int i = 0; i < 3; i++) {
                        if (i == equipMenu.index) {
                            values[i] = String.valueOf(itemList[detailMenu.index].level);
                            // 新装备数值低于当前装备时以红色显示
                            if (itemList[detailMenu.index].level < BattleScene.equipment[i].level) {
                                colors[i][0] = 9633847;
                                colors[i][1] = 16711680;
                            } else {
                                colors[i][0] = 1791;
                                colors[i][1] = 60159;
                            }
                        } else {
                            values[i] = String.valueOf(BattleScene.equipment[i].level);
                            colors[i][0] = 1791;
                            colors[i][1] = 60159;
                        }
                    }
                } else {
                    // Choosing for slot 3 or 4 leaves all three levels at their equipped values.
                    values[0] = String.valueOf(BattleScene.equipment[0].level);
                    values[1] = String.valueOf(BattleScene.equipment[1].level);
                    values[2] = String.valueOf(BattleScene.equipment[2].level);
                    for (int i = 0; i < colors.length; i++) {
                        colors[i][0] = 1791;
                        colors[i][1] = 60159;
                    }
                }
                // Twelve labels in four columns over three rows (y 259, 277, 295): names, current
                // power, level value, and a plus sign at x 175 between the last two. The first two
                // rows both show attackPower.
                String[] labels = new String[] { "Sword", "bow", "DEF", String.valueOf(GameScreen.scene.attackPower),
                        String.valueOf(GameScreen.scene.attackPower), String.valueOf(GameScreen.scene.defensePower),
                        String.valueOf(values[0]), String.valueOf(values[1]), String.valueOf(values[2]), "+", "+", "+" };
                labelPanel.setTexts(labels, new short[] { 118, 118, 118, 168, 168, 168, 198, 198, 198, 175, 175, 175 },
                        new short[] { 259, 277, 295, 259, 277, 295, 259, 277, 295, 259, 277, 295 },
                        new byte[] { 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0 },
                        new int[] { 4194396, 4194396, 4194396, 2300416, 2300416, 2300416, colors[0][0], colors[1][0],
                                colors[2][0], 1791, 1791, 1791, 16763124, 16763124, 16763124, 16777215, 16777215, 16777215,
                                colors[0][1], colors[1][1], colors[2][1], 60159, 60159, 60159 }, true);
                break;
            }
            case 5: {
                labelPanel = new SpriteFrame();
                // Reads the names of slots 0 and 1 only; with the last argument false, the colors
                // array holds one color per label.
                String[] labels = new String[] { "Skill points", String.valueOf(GameScreen.scene.skillPoints), GameScreen.scene.slots[0].name,
                        GameScreen.scene.slots[1].name };
                labelPanel.setTexts(labels, new short[] { 15, 215, 30, 30 }, new short[] { 184, 184, 56, 77 }, new byte[] { 0, 1, 0, 0 },
                        new int[] { 16773801, 16773801, 7487488, 7487488 }, false);
                break;
            }
            case 6: {
                // Each stat shows base plus pending, so a change made with left/right appears
                // before it is committed. Example: baseStrength 12 with pendingCounts[1] = 3 shows
                // 15.
                statPanel = new SpriteFrame();
                String[] labels = new String[] { String.valueOf(GameScreen.scene.baseVitality + pendingCounts[0]), String.valueOf(GameScreen.scene.baseStrength + pendingCounts[1]),
                        String.valueOf(GameScreen.scene.baseAgility + pendingCounts[2]), String.valueOf(GameScreen.scene.baseSpirit + pendingCounts[3]),
                        String.valueOf(GameScreen.scene.attackPower), String.valueOf(GameScreen.scene.attackPower), String.valueOf(GameScreen.scene.defensePower),
                        String.valueOf(GameScreen.scene.agility), String.valueOf(GameScreen.scene.critRate), String.valueOf(GameScreen.scene.critDamage), "+", "+", "+",
                        String.valueOf(BattleScene.equipmentLevel(0)), String.valueOf(BattleScene.equipmentLevel(1)), String.valueOf(BattleScene.equipmentLevel(2)) };
                // Only the cursor row in selecting mode switches to the highlight pair; otherwise
                // all four rows share one pair.
                int[][] colors = new int[4][2];
                for (int i = 0; i < 4; i++) {
                    if (cursor == i) {
                        if (selectingMode) {
                            colors[i][0] = 1791;
                            colors[i][1] = 60159;
                        } else {
                            colors[i][0] = 2300416;
                            colors[i][1] = 16777215;
                        }
                    } else {
                        colors[i][0] = 2300416;
                        colors[i][1] = 16777215;
                    }
                }
                statPanel.setTexts(
                        labels,
                        new short[] { 90, 90, 90, 90, 190, 190, 190, 190, 190, 175, 195, 195, 195, 220, 220, 220 },
                        new short[] { 123, 143, 163, 183, 123, 137, 151, 165, 179, 193, 123, 137, 151, 123, 137, 151 },
                        new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1 },
                        new int[] { colors[0][0], colors[1][0], colors[2][0], colors[3][0], 2300416, 2300416, 2300416, 2300416, 2300416, 2300416, 1791, 1791, 1791, 1791, 1791, 1791, colors[0][1], colors[1][1], colors[2][1], colors[3][1], 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 60159, 60159, 60159, 60159, 60159, 60159 },
                        true);
                // Caption layer: gold with a "z" suffix, the four stat names, the six derived stat
                // names, and the unspent attribute points.
                labelPanel = new SpriteFrame();
                labels = new String[] { "Gold", GameScreen.scene.gold + "z",
                        "physique", "Strength", "purpose", "wisdom", "Sword", "bow", "DEF", "resistance", "\u66b4\u7387", "force",
                        "Attribute points", String.valueOf(GameScreen.scene.pendingPoints) };
                labelPanel.setTexts(labels, new short[] { 15, 215, 23, 23, 23, 23, 133, 133, 133, 133, 133, 133, 15, 215 },
                        new short[] { 103, 103, 123, 143, 163, 183, 123, 137, 151, 165, 179, 193, 218, 218 },
                        new byte[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 },
                        new int[] { 7487488, 7487488, 7487488, 7487488, 7487488, 7487488, 7487488, 7487488, 7487488, 7487488, 7487488, 7487488, 16773801, 16773801 },
                        false);
                break;
            }
            case 11: {
                labelPanel = new SpriteFrame();
                // The four "ON" entries are overwritten by the loop, which writes ON for a setting
                // of 0 and OFF for any other value.
                String[] labels = new String[] { "Status", "Minimap", "Sound", "vibration", "ON", "ON", "ON", "ON" };
                for (int i = 0; i < 4; i++) {
                    if (GameScreen.settings[i] == 0) {
                        labels[i + 4] = "ON";
                    } else {
                        labels[i + 4] = "OFF";
                    }
                }
                labelPanel.setTexts(labels, new short[] { 72, 72, 72, 72, 142, 142, 142, 142 },
                        new short[] { 53, 87, 121, 155, 53, 87, 121, 155 }, new byte[8],
                        new int[] { 7487488, 7487488, 7487488, 7487488, 7487488, 7487488, 7487488, 7487488 }, false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the title header for the current kind: background image 0 plus title frames from
     * image 1. Kind 0 sits lower (y 70) over the system menu with row 13; kind 1 has a four-piece
     * header; kinds 2 to 6 use row 18; kind 11 uses row 16; kind 12 gets none.
     */
    private void buildFrames() {
        switch (kind) {
            case 0: {
                titlePanel = new SpriteFrame();
                titleIds = new byte[2];
                titleIds[0] = 0;
                titleIds[1] = 1;
                titleRows = new byte[2];
                titleRows[0] = 0;
                titleRows[1] = 13;
                titleTransforms = new byte[2];
                titleTransforms[0] = 0;
                titleTransforms[1] = 0;
                titleAlignments = new byte[2];
                titleAlignments[0] = 0;
                titleAlignments[1] = 1;
                titlePanelX = new short[2];
                // Both images are centered horizontally, so the title row sits in the middle of
                // the background.
                titlePanelX[0] = (short) ((GameScreen.screenWidth - images[0].getWidth()) / 2);
                titlePanelX[1] = (short) ((GameScreen.screenWidth - images[1].getWidth()) / 2);
                titlePanelY = new short[2];
                titlePanelY[0] = 70;
                titlePanelY[1] = 73;
                titlePanelWidths = new short[2];
                titlePanelWidths[0] = (short) images[0].getWidth();
                titlePanelWidths[1] = (short) images[1].getWidth();
                titlePanelHeights = new short[2];
                titlePanelHeights[0] = (short) images[0].getHeight();
                titlePanelHeights[1] = (short) (images[1].getHeight() / 19);
                titlePanel.setFrames(titleIds, titleRows, titleTransforms, titleAlignments, titlePanelX, titlePanelY, titlePanelWidths, titlePanelHeights);
                break;
            }
            // Teleport header: image 11 is centered, with row 2 of image 1 placed just left of it
            // and row 8 just right. Example: a 240-wide screen and an 80-wide image 11 put image
            // 11 at x 80, the right piece at (240 + 80) / 2 = 160, and the left piece at 80 minus
            // its own width.
            case 1: {
                titlePanel = new SpriteFrame();
                titleIds = new byte[4];
                titleIds[0] = 0;
                titleIds[1] = 1;
                titleIds[2] = 11;
                titleIds[3] = 1;
                titleRows = new byte[4];
                titleRows[0] = 0;
                titleRows[1] = 2;
                titleRows[2] = 0;
                titleRows[3] = 8;
                titleTransforms = new byte[4];
                titleTransforms[0] = 0;
                titleTransforms[1] = 0;
                titleTransforms[2] = 0;
                titleTransforms[3] = 0;
                titleAlignments = new byte[4];
                titleAlignments[0] = 0;
                titleAlignments[1] = 1;
                titleAlignments[2] = 1;
                titleAlignments[3] = 1;
                titlePanelX = new short[4];
                titlePanelX[0] = (short) ((GameScreen.screenWidth - images[titleIds[0]].getWidth()) / 2);
                titlePanelX[1] = (short) ((GameScreen.screenWidth - images[titleIds[2]].getWidth()) / 2 - images[titleIds[1]].getWidth());
                titlePanelX[2] = (short) ((GameScreen.screenWidth - images[titleIds[2]].getWidth()) / 2);
                titlePanelX[3] = (short) ((GameScreen.screenWidth + images[titleIds[2]].getWidth()) / 2);
                titlePanelY = new short[4];
                titlePanelY[0] = 3;
                titlePanelY[1] = 6;
                titlePanelY[2] = 6;
                titlePanelY[3] = 6;
                titlePanelWidths = new short[4];
                titlePanelWidths[0] = (short) images[titleIds[0]].getWidth();
                titlePanelWidths[1] = (short) images[titleIds[1]].getWidth();
                titlePanelWidths[2] = (short) images[titleIds[2]].getWidth();
                titlePanelWidths[3] = (short) images[titleIds[3]].getWidth();
                titlePanelHeights = new short[4];
                titlePanelHeights[0] = (short) images[titleIds[0]].getHeight();
                titlePanelHeights[1] = (short) (images[titleIds[1]].getHeight() / 19);
                titlePanelHeights[2] = (short) images[titleIds[2]].getHeight();
                titlePanelHeights[3] = (short) (images[titleIds[3]].getHeight() / 19);
                titlePanel.setFrames(titleIds, titleRows, titleTransforms, titleAlignments, titlePanelX, titlePanelY, titlePanelWidths, titlePanelHeights);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                titlePanel = new SpriteFrame();
                titleIds = new byte[2];
                titleIds[0] = 0;
                titleIds[1] = 1;
                titleRows = new byte[2];
                titleRows[0] = 0;
                titleRows[1] = 18;
                titleTransforms = new byte[2];
                titleTransforms[0] = 0;
                titleTransforms[1] = 0;
                titleAlignments = new byte[2];
                titleAlignments[0] = 0;
                titleAlignments[1] = 1;
                titlePanelX = new short[2];
                titlePanelX[0] = (short) ((GameScreen.screenWidth - images[0].getWidth()) / 2);
                titlePanelX[1] = (short) ((GameScreen.screenWidth - images[1].getWidth()) / 2);
                titlePanelY = new short[2];
                titlePanelY[0] = 3;
                titlePanelY[1] = 6;
                titlePanelWidths = new short[2];
                titlePanelWidths[0] = (short) images[0].getWidth();
                titlePanelWidths[1] = (short) images[1].getWidth();
                titlePanelHeights = new short[2];
                titlePanelHeights[0] = (short) images[0].getHeight();
                titlePanelHeights[1] = (short) (images[1].getHeight() / 19);
                titlePanel.setFrames(titleIds, titleRows, titleTransforms, titleAlignments, titlePanelX, titlePanelY, titlePanelWidths, titlePanelHeights);
                break;
            }
            case 11: {
                titlePanel = new SpriteFrame();
                titleIds = new byte[2];
                titleIds[0] = 0;
                titleIds[1] = 1;
                titleRows = new byte[2];
                titleRows[0] = 0;
                titleRows[1] = 16;
                titleTransforms = new byte[2];
                titleTransforms[0] = 0;
                titleTransforms[1] = 0;
                titleAlignments = new byte[2];
                titleAlignments[0] = 0;
                titleAlignments[1] = 1;
                titlePanelX = new short[2];
                titlePanelX[0] = (short) ((GameScreen.screenWidth - images[0].getWidth()) / 2);
                titlePanelX[1] = (short) ((GameScreen.screenWidth - images[1].getWidth()) / 2);
                titlePanelY = new short[2];
                titlePanelY[0] = 3;
                titlePanelY[1] = 6;
                titlePanelWidths = new short[2];
                titlePanelWidths[0] = (short) images[0].getWidth();
                titlePanelWidths[1] = (short) images[1].getWidth();
                titlePanelHeights = new short[2];
                titlePanelHeights[0] = (short) images[0].getHeight();
                titlePanelHeights[1] = (short) (images[1].getHeight() / 19);
                titlePanel.setFrames(titleIds, titleRows, titleTransforms, titleAlignments, titlePanelX, titlePanelY, titlePanelWidths, titlePanelHeights);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reuses an existing tab menu. Handlers that leave the screen null tabMenu so the next screen
     * builds a fresh one. The initial tab is kind - 2, so kinds 2..6 map to tabs 0..4.
     */
    private void buildTabMenu() {
        if (tabMenu != null) {
            return;
        }
        tabMenu = new Carousel();
        // Only kinds 2 to 6 call this, giving tabs 0 to 4. Example: kind 4 starts on tab 2.
        byte initialTab = (byte) (kind - 2);
        byte[] config = new byte[5];
        config[1] = initialTab;
        config[3] = 5;
        config[4] = 5;
        byte[][] borderSprites = { { 16, 15 }, { 16, 15 }, { 16, 15 }, { 16, 15 }, { 16, 15 } };
        // The second array holds frames: each tab shows frame 1 of image 16 and one of frames 5 to
        // 9 of image 15, one per tab.
        byte[][] textSprites = { { 1, 5 }, { 1, 6 }, { 1, 7 }, { 1, 8 }, { 1, 9 } };
        byte[][] tabTransforms = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
        byte[][] tabAlignments = { { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 } };
        // Tabs step 31 pixels along x, the same step passed to loadItems; the second sprite of
        // each tab sits 4 pixels right of and below the first.
        short[][] xPositions = { { 25, 29 }, { 56, 60 }, { 87, 91 }, { 118, 122 }, { 149, 153 } };
        short[][] yPositions = { { 25, 29 }, { 25, 29 }, { 25, 29 }, { 25, 29 }, { 25, 29 } };
        // Sizes come from half of image 16's width (two frames side by side) and from image 14's
        // width and one tenth of its height; the image 15 sprites are sized by image 14's
        // measures.
        short[][] frameWidthById = {
                { (short) (images[16].getWidth() / 2), (short) images[14].getWidth() },
                { (short) (images[16].getWidth() / 2), (short) images[14].getWidth() },
                { (short) (images[16].getWidth() / 2), (short) images[14].getWidth() },
                { (short) (images[16].getWidth() / 2), (short) images[14].getWidth() },
                { (short) (images[16].getWidth() / 2), (short) images[14].getWidth() }
        };
        short[][] frameHeightById = {
                { (short) images[16].getHeight(), (short) (images[14].getHeight() / 10) },
                { (short) images[16].getHeight(), (short) (images[14].getHeight() / 10) },
                { (short) images[16].getHeight(), (short) (images[14].getHeight() / 10) },
                { (short) images[16].getHeight(), (short) (images[14].getHeight() / 10) },
                { (short) images[16].getHeight(), (short) (images[14].getHeight() / 10) }
        };
        tabMenu.loadItems(config, (short) 31, borderSprites, textSprites, tabTransforms, tabAlignments, xPositions,
                yPositions, frameWidthById, frameHeightById);
        // The cursor's text frame is initialTab + 5, matching the text frame of the current tab
        // (frames 5..9).
        tabMenu.loadMenu(new byte[] { 16, 14 }, new byte[] { 0, (byte) (initialTab + 5) }, new byte[] { 0, 0 }, new byte[] { 0, 1 },
                new short[] { 0, 4 }, new short[] { 0, 4 },
                new short[] { (short) (images[16].getWidth() / 2), (short) images[14].getWidth() },
                new short[] { (short) images[16].getHeight(), (short) (images[14].getHeight() / 10) });
    }

    /**
     * Builds the scrolling list for kinds 3 and 4 from itemList: one row per entry with a
     * background frame, an icon chosen by id range, the name on the left and a count label on the
     * right, plus a cursor layer and a scroll indicator. Any other kind, or an empty list, leaves
     * detailMenu null.
     */
    private void buildDetailMenu() {
        detailMenu = null;
        if (kind != 3 && kind != 4) {
            return;
        }
        if (itemList == null) {
            return;
        }
        detailMenu = new Carousel();
        byte[][] borderSprites = new byte[itemList.length][2];
        byte[][] borderFrames = new byte[itemList.length][2];
        byte[][] borderTransforms = new byte[itemList.length][2];
        byte[][] borderAlignments = new byte[itemList.length][2];
        short[][] itemX = new short[itemList.length][2];
        short[][] itemY = new short[itemList.length][2];
        short[][] borderWidths = new short[itemList.length][2];
        short[][] borderHeights = new short[itemList.length][2];
        String[][] labelText = new String[itemList.length][2];
        short[][] labelX = new short[itemList.length][2];
        short[][] labelY = new short[itemList.length][2];
        byte[][] labelAlign = new byte[itemList.length][2];
        int[][] labelColors = new int[itemList.length][2];
        for (int row = 0; row < itemList.length; row++) {
            int pos;
            byte ownedCount = 0;
            // ownedCount is looked up in StoryScene.inventory by id. With duplicate ids the last
            // match wins, and it stays 0 when nothing matches or the inventory is null.
            if (StoryScene.inventory != null) {
                for (int i = 0; i < StoryScene.inventory.length; i++) {
                    if (StoryScene.inventory[i].itemId == itemList[row].itemId) {
                        ownedCount = StoryScene.inventory[i].count;
                    }
                }
            }
            // 按物品编号区间选择图标
            if (itemList[row].itemId < 11) {
                // Example: id 32 is not below 31 but is below 33, so it gets icon 5; id 45 gets
                // icon 7.
                pos = 0;
            } else if (itemList[row].itemId < 21) {
                pos = 1;
            } else if (itemList[row].itemId < 25) {
                pos = 2;
            } else if (itemList[row].itemId < 31) {
                pos = 3;
            } else if (itemList[row].itemId < 32) {
                pos = 4;
            } else if (itemList[row].itemId < 33) {
                pos = 5;
            } else if (itemList[row].itemId < 41) {
                pos = 6;
            } else {
                pos = 7;
            }
            // Each row pairs frame 0 of image 8, whose height holds 4 frames, with frame pos of
            // image 17, which holds 9.
            borderSprites[row][0] = (byte) 8;
            borderSprites[row][1] = (byte) 17;
            borderFrames[row][0] = (byte) 0;
            borderFrames[row][1] = (byte) pos;
            borderTransforms[row][0] = (byte) 0;
            borderTransforms[row][1] = (byte) 0;
            borderAlignments[row][0] = (byte) 1;
            borderAlignments[row][1] = (byte) 1;
            itemX[row][0] = 8;
            itemX[row][1] = 14;
            // Rows step by a quarter of image 8's height, starting at y 45 on the item screen and
            // 113 on the equipment screen, with the icon 3 pixels lower and 6 to the right.
            // Example: an 80-pixel-tall image 8 gives a step of 20, so row 2 of the item list
            // starts at y 85.
            if (kind == 3) {
                itemY[row][0] = (short) (45 + row * images[8].getHeight() / 4);
                itemY[row][1] = (short) (48 + row * images[8].getHeight() / 4);
            } else if (kind == 4) {
                itemY[row][0] = (short) (113 + row * images[8].getHeight() / 4);
                itemY[row][1] = (short) (116 + row * images[8].getHeight() / 4);
            }
            borderWidths[row][0] = (short) images[8].getWidth();
            borderWidths[row][1] = (short) images[17].getWidth();
            borderHeights[row][0] = (short) (images[8].getHeight() / 4);
            borderHeights[row][1] = (short) (images[17].getHeight() / 9);
            labelX[row][0] = 32;
            labelX[row][1] = 203;
            labelY[row][0] = (short) (itemY[row][1] - 1);
            labelY[row][1] = (short) (itemY[row][1] - 1);
            labelAlign[row][0] = 0;
            labelAlign[row][1] = 2;
            labelColors[row][0] = 0;
            labelColors[row][1] = 0;
            labelText[row][0] = itemList[row].name;
            // The count label reads list count over list count plus inventory stock. Example: 2 in
            // the list and 5 in the inventory gives "2/7".
            labelText[row][1] = itemList[row].count + "/" + (ownedCount + itemList[row].count);
        }
        // Six rows are visible on the item screen and three on the equipment screen.
        int visibleRows = 0;
        if (kind == 3) {
            visibleRows = 6;
        } else if (kind == 4) {
            visibleRows = 3;
        }
        byte[] config = new byte[5];
        config[0] = 1;
        // The row count is cast to byte, so config can only describe lists of up to 127 entries.
        config[3] = (byte) itemList.length;
        config[4] = (byte) visibleRows;
        detailMenu.loadLabeledItems(config, (short) (images[8].getHeight() / 4), borderSprites, borderFrames, borderTransforms, borderAlignments,
                itemX, itemY, borderWidths, borderHeights, labelText, labelX, labelY, labelAlign, labelColors);
        int cursorY = 0;
        if (kind == 3) {
            cursorY = 48;
        } else if (kind == 4) {
            cursorY = 116;
        }
        // The item screen always gets a cursor layer, starting with the first row's labels. The
        // equipment screen gets one only in subMode 1, labelled from equipMenu.labels[0]; while
        // slots are browsed the rows are shown without it.
        if (kind != 4) {
            detailMenu.loadLabelMenu(new byte[] { 8, 17 }, new byte[] { 1, 0 }, new byte[] { 0, 0 }, new byte[] { 1, 1 }, new short[] { 0, 6 }, new short[] { 0, 3 },
                    new short[] { (short) images[8].getWidth(), (short) images[17].getWidth() },
                    new short[] { (short) (images[8].getHeight() / 4), (short) (images[17].getHeight() / 9) },
                    labelText[0], new short[] { 32, 203 }, new short[] { (short) (cursorY - 1), (short) (cursorY - 1) },
                    new byte[] { 0, 2 }, new int[2]);
        } else if (subMode == 1) {
            detailMenu.loadLabelMenu(new byte[] { 8, 17 }, new byte[] { 1, 0 }, new byte[] { 0, 0 }, new byte[] { 1, 1 }, new short[] { 0, 6 }, new short[] { 0, 3 },
                    new short[] { (short) images[8].getWidth(), (short) images[17].getWidth() },
                    new short[] { (short) (images[8].getHeight() / 4), (short) (images[17].getHeight() / 9) },
                    equipMenu.labels[0], new short[] { 32, 203 }, new short[] { (short) (cursorY - 1), (short) (cursorY - 1) },
                    new byte[] { 0, 2 }, new int[2]);
        }
        // The scroll indicator from image 18 sits at x 211 beside the top row of each list. The
        // item screen passes 128 and 92 as its extents; the equipment screen passes 68 and 34.
        if (kind == 3) {
            detailMenu.initIndicator((byte) 18, new short[] { 211, 214 }, new short[] { 46, 46 + 18 }, new short[] { (short) images[18].getWidth(), 13 },
                    new short[] { 128, 0 }, 92);
        } else if (kind == 4) {
            detailMenu.initIndicator((byte) 18, new short[] { 211, 214 }, new short[] { 113, 113 + 17 }, new short[] { (short) images[18].getWidth(), 13 },
                    new short[] { 68, 0 }, 34);
        }
    }

    /**
     * Rebuilds the slot picker from BattleScene.equipment, keeping the previous slot index so a
     * rebuild after equipping leaves the cursor on the same slot; null names display as Empty. The
     * sprite and position tables hold five rows, so equipment must have at most five entries.
     * Slots 0 to 2 sit in a column at x 32 and slots 3 and 4 at x 125, using frames 0, 1, 2, 3 and
     * 3 of image 20, whose height holds 4 frames.
     */
    private void buildEquipMenu() {
        byte selected = 0;
        if (equipMenu != null) {
            selected = equipMenu.index;
        }
        equipMenu = new Carousel();
        String[][] names = new String[BattleScene.equipment.length][1];
        for (int i = 0; i < BattleScene.equipment.length; i++) {
            if (BattleScene.equipment[i].name != null) {
                names[i][0] = BattleScene.equipment[i].name;
            } else {
                names[i][0] = "Empty";
            }
        }
        byte[] config = new byte[5];
        config[0] = 1;
        config[1] = selected;
        config[3] = (byte) BattleScene.equipment.length;
        config[4] = (byte) BattleScene.equipment.length;
        short slotHeight = (short) (images[20].getHeight() / 4);
        equipMenu.loadLabeledItems(config, (short) 0, new byte[][] { { 20 }, { 20 }, { 20 }, { 20 }, { 20 } },
                new byte[][] { new byte[1], { 1 }, { 2 }, { 3 }, { 3 } },
                new byte[][] { new byte[1], new byte[1], new byte[1], new byte[1], new byte[1] },
                new byte[][] { { 1 }, { 1 }, { 1 }, { 1 }, { 1 } }, new short[][] { { 32 }, { 32 }, { 32 }, { 125 }, { 125 } },
                new short[][] { { 48 }, { 65 }, { 82 }, { 48 }, { 65 } }, new short[][] { { 65 }, { 65 }, { 120 }, { 120 }, { 120 } },
                new short[][] { { slotHeight }, { slotHeight }, { slotHeight }, { slotHeight }, { slotHeight } },
                names, new short[][] { { 50 }, { 50 }, { 50 }, { 145 }, { 145 } }, new short[][] { { 48 }, { 65 }, { 82 }, { 48 }, { 65 } },
                new byte[][] { new byte[1], new byte[1], new byte[1], new byte[1], new byte[1] },
                new int[][] { { 7487488 }, { 7487488 }, { 7487488 }, { 7487488 }, { 7487488 } });
        // At build time the cursor label is filled with slot 0's name, wrapped to 120 pixels.
        String[] nameLines;
        if (BattleScene.equipment[0].name != null) {
            nameLines = TextWrapper.wrapText(BattleScene.equipment[0].name, 120);
        } else {
            nameLines = TextWrapper.wrapText("Empty", 120);
        }
        // The pointer from image 21 sits 18 pixels left of the slot sprite.
        equipMenu.loadLabelMenu(new byte[] { 21 }, new byte[1], new byte[1], new byte[] { 1 }, new short[] { -18 }, new short[1],
                new short[] { (short) images[21].getWidth() }, new short[] { (short) images[21].getHeight() }, nameLines, new short[] { 32 },
                new short[] { 48 }, new byte[1], new int[] { 64255 });
    }

    /**
     * Puts text in the central message box: lines are wrapped to 60 pixels inside a 100 by 50 box
     * centered horizontally at y 100. The text's x centers the first line by its character count
     * times the width of one wide character. Example: screen width 240, character width 12 and a
     * 5-character line give (240 - 60) / 2 = 90.
     */
    private void showMessage(String text) {
        String[] lines = TextWrapper.wrapText(text, 60);
        int[] colors = { 0, 16777215 };
        byte[] align = { 7 };
        short[] lineX = {
                (short) ((GameScreen.screenWidth - 100) / 2),
                (short) ((GameScreen.screenWidth - font.charWidth('\u4fdd') * lines[0].length()) / 2)
        };
        short[] startY = { 100, 100 + 3 };
        short[] boxWidth = { 100 };
        short[] boxHeight = { 50 };
        textPanel.setLayout(lines, colors, align, lineX, startY, boxWidth, boxHeight);
    }

    /**
     * Closes the item popup and resets its stage and cursor, so the next fire press on the item
     * screen opens a fresh one.
     */
    private void closePopup() {
        popupStage = 0;
        discardCursor = 0;
        popupPanel = null;
    }

    /**
     * Rebuilds the boxes for the current kind from scratch by appending to panels, so the paint
     * order follows the order of the addPanel calls. It runs at the end of setScreen and after
     * each key press that does not return early, so descriptions and highlights follow the cursor.
     */
    private void buildPanels() {
        panels = null;
        switch (kind) {
            case 1: {
                // Teleport: a 140 by 200 map area at (5, 42), with one image 24 sprite in each
                // corner turned by transforms 0 to 3.
                SpriteFrame area = new SpriteFrame();
                area.setLayout(null, new int[] { 0, 16770757 }, new byte[] { 7 }, new short[] { 5 }, new short[] { 42 },
                        new short[] { 140 }, new short[] { 200 });
                addPanel(area);
                area = new SpriteFrame();
                // The corners sit at x 8 and 142 minus the image width, and at y 45 and 239 minus
                // its height, just inside the area's edges.
                area.setFrames(new byte[] { 24, 24, 24, 24 }, new byte[] { 0, 0, 0, 0 }, new byte[] { 0, 1, 2, 3 }, new byte[] { 0, 0, 0, 0 },
                        new short[] { 8, (short) (142 - images[24].getWidth()), 8, (short) (142 - images[24].getWidth()) },
                        new short[] { 45, 45, (short) (239 - images[24].getHeight()), (short) (239 - images[24].getHeight()) },
                        new short[] { (short) images[24].getWidth(), (short) images[24].getWidth(), (short) images[24].getWidth(),
                                (short) images[24].getWidth() },
                        new short[] { (short) images[24].getHeight(), (short) images[24].getHeight(), (short) images[24].getHeight(),
                                (short) images[24].getHeight() });
                addPanel(area);
                // The confirmation box appears only while a point is selected.
                if (selectState != 1) {
                    break;
                }
                area = new SpriteFrame();
                String confirmText;
                // A point is refused when its level's unit has state 100, or when it is not point
                // 0 and playerData[cursor + 18] is 0. Example: cursor 2 maps to level 15 and
                // checks units[15] and playerData[20]. The fire handler applies the same test.
                if (MonsterGroup.units[levelForIndex(cursor)].state != 100) {
                    if (cursor != 0 && GameScreen.playerData[cursor + 18] == 0) {
                        confirmText = "not activate \uff01";
                    } else {
                        confirmText = "Sent to you here\uff1f";
                    }
                } else {
                    confirmText = "not activate \uff01";
                }
                // The message is centered by its length times the width of one wide character,
                // inside a 227 by 30 box at y 245.
                area.setLayout(new String[] { confirmText }, new int[] { 0, 16770757 }, new byte[] { 7 },
                        new short[] { 5, (short) ((GameScreen.screenWidth - confirmText.length() * font.charWidth('\u786e')) / 2) },
                        new short[] { 245, 250 }, new short[] { 227 }, new short[] { 30 });
                addPanel(area);
                break;
            }
            case 2: {
                SpriteFrame area = new SpriteFrame();
                area.setLayout(null, new int[] { 0, 16770757 }, new byte[] { 7 }, new short[] { 5 }, new short[] { 42 },
                        new short[] { 227 }, new short[] { 200 });
                addPanel(area);
                area = new SpriteFrame();
                area.setFrames(new byte[] { 24, 24, 24, 24 }, new byte[] { 0, 0, 0, 0 }, new byte[] { 0, 1, 2, 3 }, new byte[] { 0, 0, 0, 0 },
                        new short[] { 8, (short) (229 - images[24].getWidth()), 8, (short) (229 - images[24].getWidth()) },
                        new short[] { 45, 45, (short) (239 - images[24].getHeight()), (short) (239 - images[24].getHeight()) },
                        new short[] { (short) images[24].getWidth(), (short) images[24].getWidth(), (short) images[24].getWidth(),
                                (short) images[24].getWidth() },
                        new short[] { (short) images[24].getHeight(), (short) images[24].getHeight(), (short) images[24].getHeight(),
                                (short) images[24].getHeight() });
                addPanel(area);
                break;
            }
            case 3: {
                SpriteFrame area = new SpriteFrame();
                // Item screen: a 227 by 138 list area, then a description box at y 180 for the
                // selected row.
                area.setLayout(null, new int[] { 0, 7679488 }, new byte[] { 7 }, new short[] { 5 }, new short[] { 42 },
                        new short[] { 227 }, new short[] { 138 });
                addPanel(area);
                area = new SpriteFrame();
                String[] descLines;
                // With an empty list there is no description, and the up/down arrows are removed.
                if (itemList != null) {
                    descLines = TextWrapper.wrapText(itemList[detailMenu.index].description, 220);
                } else {
                    descLines = null;
                    clearUpPanel();
                    clearDownPanel();
                }
                area.setLayout(descLines, new int[] { 7487488, 16770757 }, new byte[] { 7 }, new short[] { 5, 12 }, new short[] { 180, 185 },
                        new short[] { 227 }, new short[] { 55 });
                addPanel(area);
                break;
            }
            case 4: {
                // Equipment screen: a slot area at y 42, a list area at y 109, and a description
                // box at y 185.
                SpriteFrame frame = new SpriteFrame();
                frame.setLayout(null, new int[] { 0, 16770757 }, new byte[] { 7 }, new short[] { 5 }, new short[] { 42 },
                        new short[] { 227 }, new short[] { 66 });
                addPanel(frame);
                frame = new SpriteFrame();
                frame.setLayout(null, new int[] { 0, 7679488 }, new byte[] { 7 }, new short[] { 5 }, new short[] { 109 },
                        new short[] { 227 }, new short[] { 76 });
                addPanel(frame);
                String[] descLines = null;
                SpriteFrame area = new SpriteFrame();
                // While slots are browsed, the box describes the equipped item (Empty when it has
                // no description); while choosing, it describes the candidate under detailMenu.
                if (subMode == 0) {
                    descLines = BattleScene.equipment[equipMenu.index].description != null ? TextWrapper.wrapText(BattleScene.equipment[equipMenu.index].description, 220) : new String[] { "Empty" };
                }
                // The arrows exist only while there is a list, and are recreated if an earlier
                // empty list removed them.
                if (itemList != null) {
                    if (upPanel == null) {
                        buildUpPanel();
                        buildDownPanel();
                    }
                    if (subMode == 1) {
                        descLines = TextWrapper.wrapText(itemList[detailMenu.index].description, 220);
                    }
                } else {
                    clearUpPanel();
                    clearDownPanel();
                }
                area.setLayout(descLines, new int[] { 7487488, 16770757 }, new byte[] { 7 }, new short[] { 5, 12 }, new short[] { 185, 190 },
                        new short[] { 227 }, new short[] { 72 });
                addPanel(area);
                break;
            }
            case 5: {
                // Skill screen: a list area, a points bar at y 180, and the selected skill's
                // description at y 205.
                SpriteFrame area = new SpriteFrame();
                area.setLayout(null, new int[] { 0, 16770757 }, new byte[] { 7 }, new short[] { 5 }, new short[] { 42 },
                        new short[] { 227 }, new short[] { 138 });
                addPanel(area);
                area = new SpriteFrame();
                area.setLayout(null, new int[] { 0, 7679488 }, new byte[] { 7 }, new short[] { 5 }, new short[] { 180 },
                        new short[] { 227 }, new short[] { 25 });
                addPanel(area);
                area = new SpriteFrame();
                area.setLayout(TextWrapper.wrapText(GameScreen.scene.slots[skillSelected].description, 220), new int[] { 7487488, 16770757 }, new byte[] { 7 },
                        new short[] { 5, 12 }, new short[] { 205, 210 }, new short[] { 227 }, new short[] { 75 });
                addPanel(area);
                break;
            }
            case 6: {
                // Attribute screen: a stat area, a points bar at y 215, and the text at
                // statNames[cursor] shown at y 240.
                SpriteFrame area = new SpriteFrame();
                area.setLayout(null, new int[] { 0, 16770757 }, new byte[] { 7 }, new short[] { 5 }, new short[] { 42 },
                        new short[] { 227 }, new short[] { 173 });
                addPanel(area);
                area = new SpriteFrame();
                area.setLayout(null, new int[] { 0, 7679488 }, new byte[] { 7 }, new short[] { 5 }, new short[] { 215 },
                        new short[] { 227 }, new short[] { 25 });
                addPanel(area);
                area = new SpriteFrame();
                area.setLayout(TextWrapper.wrapText(GameScreen.scene.statNames[cursor], 220), new int[] { 7487488, 16770757 }, new byte[] { 7 },
                        new short[] { 5, 12 }, new short[] { 240, 245 }, new short[] { 227 }, new short[] { 50 });
                addPanel(area);
                break;
            }
            case 11: {
                // Settings: four 121 by 24 rows, 34 pixels apart from y 49; the row at slotCursor
                // gets a different text color from the others.
                for (int i = 0; i < 4; i++) {
                    int[] textColor;
                    SpriteFrame area = new SpriteFrame();
                    if (slotCursor == i) {
                        textColor = new int[] { 0, 16770757 };
                    } else {
                        textColor = new int[] { 0, 12558717 };
                    }
                    area.setLayout(null, textColor, new byte[] { 7 }, new short[] { 60 }, new short[] { (short) (49 + i * 34) },
                            new short[] { 121 }, new short[] { 24 });
                    addPanel(area);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Appends panel by building an array one longer and copying the old entries in order. The
     * fresh SpriteFrame objects made in the loops are overwritten at once, so panels ends up
     * holding the same objects as before with panel at the end. A null panels gives a one-entry
     * array.
     */
    private void addPanel(SpriteFrame panel) {
        SpriteFrame[] grown = null;
        int count;
        if (panels != null) {
            count = panels.length + 1;
        } else {
            count = 1;
        }
        grown = new SpriteFrame[count];
        for (int i = 0; i < count - 1; i++) {
            grown[i] = new SpriteFrame();
            if (panels[i] != null) {
                grown[i] = panels[i];
            }
        }
        grown[count - 1] = new SpriteFrame();
        grown[count - 1] = panel;
        panels = null;
        panels = new SpriteFrame[count];
        for (int i = 0; i < count; i++) {
            panels[i] = new SpriteFrame();
            panels[i] = grown[i];
        }
    }

    /**
     * Covers the screen with four quarter-size copies of image 9, using transforms 0..3 (the row
     * values in substituteTransforms) to form the full backdrop.
     */
    private void buildBackdrop() {
        backdropPanel = null;
        backdropPanel = new SpriteFrame();
        byte[] substituteSprites = { 9, 9, 9, 9 };
        byte[] substituteRows = new byte[4];
        byte[] substituteTransforms = new byte[4];
        substituteTransforms[0] = 0;
        substituteTransforms[1] = 1;
        substituteTransforms[2] = 2;
        substituteTransforms[3] = 3;
        byte[] substituteAlignments = new byte[4];
        substituteAlignments[0] = 0;
        substituteAlignments[1] = 0;
        substituteAlignments[2] = 0;
        substituteAlignments[3] = 0;
        short[] substituteX = new short[4];
        substituteX[0] = 0;
        // Example: a 240 by 320 screen gives four 120 by 160 quarters at (0, 0), (120, 0), (0,
        // 160) and (120, 160). With an odd size the halves are rounded down.
        substituteX[1] = (short) (GameScreen.screenWidth / 2);
        substituteX[2] = 0;
        substituteX[3] = (short) (GameScreen.screenWidth / 2);
        short[] substituteY = new short[4];
        substituteY[0] = 0;
        substituteY[1] = 0;
        substituteY[2] = (short) (GameScreen.screenHeight / 2);
        substituteY[3] = (short) (GameScreen.screenHeight / 2);
        short[] substituteWidth = new short[4];
        substituteWidth[0] = (short) (GameScreen.screenWidth / 2);
        substituteWidth[1] = (short) (GameScreen.screenWidth / 2);
        substituteWidth[2] = (short) (GameScreen.screenWidth / 2);
        substituteWidth[3] = (short) (GameScreen.screenWidth / 2);
        short[] substituteHeight = new short[4];
        substituteHeight[0] = (short) (GameScreen.screenHeight / 2);
        substituteHeight[1] = (short) (GameScreen.screenHeight / 2);
        substituteHeight[2] = (short) (GameScreen.screenHeight / 2);
        substituteHeight[3] = (short) (GameScreen.screenHeight / 2);
        backdropPanel.setFrames(substituteSprites, substituteRows, substituteTransforms, substituteAlignments, substituteX, substituteY, substituteWidth, substituteHeight);
    }

    /**
     * The left soft-key button: row 0 of image 3, half its width, flush with the bottom-left
     * corner. Rebuilding replaces confirmPanel with a new object; the system menu does this when
     * it shows or dismisses a message.
     */
    private void buildPopup() {
        confirmPanel = new SpriteFrame();
        popupIds = new byte[1];
        popupIds[0] = 3;
        popupRows = new byte[1];
        popupRows[0] = 0;
        popupTransforms = new byte[1];
        popupTransforms[0] = 0;
        popupAlignments = new byte[1];
        popupAlignments[0] = 0;
        popupX = new short[1];
        popupX[0] = 0;
        popupY = new short[1];
        popupY[0] = (short) (GameScreen.screenHeight - images[3].getHeight());
        popupWidths = new short[1];
        popupWidths[0] = (short) (images[3].getWidth() / 2);
        popupHeights = new short[1];
        popupHeights[0] = (short) (images[3].getHeight());
        confirmPanel.setFrames(popupIds, popupRows, popupTransforms, popupAlignments, popupX, popupY, popupWidths, popupHeights);
    }

    /**
     * The right soft-key button: row 1 of image 3, half its width, flush with the bottom-right
     * corner. Example: a 240-wide screen and an 80-wide image put it at x 200.
     */
    private void buildSaveMenu() {
        choicePanel = new SpriteFrame();
        saveMenuIds = new byte[1];
        saveMenuIds[0] = 3;
        saveMenuRows = new byte[1];
        saveMenuRows[0] = 1;
        saveMenuTransforms = new byte[1];
        saveMenuTransforms[0] = 0;
        saveMenuAlignments = new byte[1];
        saveMenuAlignments[0] = 0;
        saveMenuX = new short[1];
        saveMenuX[0] = (short) (GameScreen.screenWidth - images[3].getWidth() / 2);
        saveMenuY = new short[1];
        saveMenuY[0] = (short) (GameScreen.screenHeight - images[3].getHeight());
        saveMenuWidths = new short[1];
        saveMenuWidths[0] = (short) (images[3].getWidth() / 2);
        saveMenuHeights = new short[1];
        saveMenuHeights[0] = (short) (images[3].getHeight());
        choicePanel.setFrames(saveMenuIds, saveMenuRows, saveMenuTransforms, saveMenuAlignments, saveMenuX, saveMenuY, saveMenuWidths, saveMenuHeights);
    }

    /**
     * Drops the up arrow and its frame arrays together. The key handlers test upPanel for null, so
     * the arrow stops reacting at once.
     */
    private void clearUpPanel() {
        upPanel = null;
        upPanelIds = null;
        upPanelRows = null;
        upPanelTransforms = null;
        upPanelAlignments = null;
        upPanelX = null;
        upPanelY = null;
        upPanelWidths = null;
        upPanelHeights = null;
    }

    /**
     * Drops the left arrow and its frame arrays together, so key handlers that test leftPanel skip
     * it.
     */
    private void clearLeftPanel() {
        leftPanel = null;
        leftPanelIds = null;
        leftPanelRows = null;
        leftPanelTransforms = null;
        leftPanelAlignments = null;
        leftPanelX = null;
        leftPanelY = null;
        leftPanelWidths = null;
        leftPanelHeights = null;
    }

    /**
     * Drops the right arrow and its frame arrays together.
     */
    private void clearRightPanel() {
        rightPanel = null;
        rightPanelIds = null;
        rightPanelRows = null;
        rightPanelTransforms = null;
        rightPanelAlignments = null;
        rightPanelX = null;
        rightPanelY = null;
        rightPanelWidths = null;
        rightPanelHeights = null;
    }

    /**
     * Drops the down arrow and its frame arrays together.
     */
    private void clearDownPanel() {
        downPanel = null;
        downPanelIds = null;
        downPanelRows = null;
        downPanelTransforms = null;
        downPanelAlignments = null;
        downPanelX = null;
        downPanelY = null;
        downPanelWidths = null;
        downPanelHeights = null;
    }

    /**
     * Only kinds 3 and 4 create upPanel. Calling this for any other kind leaves it null at
     * setSprites, so callers must keep to those kinds. The same holds for downPanel.
     */
    private void buildUpPanel() {
        clearUpPanel();
        switch (kind) {
            case 3:
                // Item screen: row 0 of image 13 at (213, 49), at the top right of the list; the
                // matching down arrow sits at y 158.
                upPanel = new SpriteFrame();
                upPanelIds = new byte[1];
                upPanelIds[0] = 13;
                upPanelRows = new byte[1];
                upPanelRows[0] = 0;
                upPanelTransforms = new byte[1];
                upPanelTransforms[0] = 0;
                upPanelAlignments = new byte[1];
                upPanelAlignments[0] = 1;
                upPanelX = new short[1];
                upPanelX[0] = (short) 213;
                upPanelY = new short[1];
                upPanelY[0] = (short) 49;
                upPanelWidths = new short[1];
                upPanelWidths[0] = (short) images[13].getWidth();
                upPanelHeights = new short[1];
                upPanelHeights[0] = (short) (images[13].getHeight() / 2);
                break;
            case 4:
                // Equipment screen: the same arrow lower, at y 116, level with the first equipment
                // row; the matching down arrow sits at y 165.
                upPanel = new SpriteFrame();
                upPanelIds = new byte[1];
                upPanelIds[0] = 13;
                upPanelRows = new byte[1];
                upPanelRows[0] = 0;
                upPanelTransforms = new byte[1];
                upPanelTransforms[0] = 0;
                upPanelAlignments = new byte[1];
                upPanelAlignments[0] = 1;
                upPanelX = new short[1];
                upPanelX[0] = (short) 213;
                upPanelY = new short[1];
                upPanelY[0] = (short) 116;
                upPanelWidths = new short[1];
                upPanelWidths[0] = (short) images[13].getWidth();
                upPanelHeights = new short[1];
                upPanelHeights[0] = (short) (images[13].getHeight() / 2);
                break;
            default:
                break;
        }
        upPanel.setFrames(upPanelIds, upPanelRows, upPanelTransforms, upPanelAlignments, upPanelX, upPanelY, upPanelWidths, upPanelHeights);
    }

    /**
     * Places the left arrow using row 0 of image 12 at half its width. Kinds 2 to 6 put it at (6,
     * 30) beside the tabs; kind 11 puts it at x 124 on the selected settings row. Other kinds
     * reach setFrames with leftPanel null, so only these kinds may call it.
     */
    private void buildLeftPanel() {
        clearLeftPanel();
        switch (kind) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                leftPanel = new SpriteFrame();
                leftPanelIds = new byte[1];
                leftPanelIds[0] = 12;
                leftPanelRows = new byte[1];
                leftPanelRows[0] = 0;
                leftPanelTransforms = new byte[1];
                leftPanelTransforms[0] = 0;
                leftPanelAlignments = new byte[1];
                leftPanelAlignments[0] = 0;
                leftPanelX = new short[1];
                leftPanelX[0] = 6;
                leftPanelY = new short[1];
                leftPanelY[0] = 30;
                leftPanelWidths = new short[1];
                leftPanelWidths[0] = (short) (images[12].getWidth() / 2);
                leftPanelHeights = new short[1];
                leftPanelHeights[0] = (short) (images[12].getHeight());
                break;
            case 11:
                leftPanel = new SpriteFrame();
                leftPanelIds = new byte[1];
                leftPanelIds[0] = 12;
                leftPanelRows = new byte[1];
                leftPanelRows[0] = 0;
                leftPanelTransforms = new byte[1];
                leftPanelTransforms[0] = 0;
                leftPanelAlignments = new byte[1];
                leftPanelAlignments[0] = 0;
                leftPanelX = new short[1];
                leftPanelX[0] = 124;
                leftPanelY = new short[1];
                // Example: slotCursor 2 gives y 55 + 68 = 123. Later up/down presses move it by 34
                // directly instead of rebuilding.
                leftPanelY[0] = (short) (55 + slotCursor * 34);
                leftPanelWidths = new short[1];
                leftPanelWidths[0] = (short) (images[12].getWidth() / 2);
                leftPanelHeights = new short[1];
                leftPanelHeights[0] = (short) (images[12].getHeight());
                break;
            default:
                break;
        }
        leftPanel.setFrames(leftPanelIds, leftPanelRows, leftPanelTransforms, leftPanelAlignments, leftPanelX, leftPanelY, leftPanelWidths, leftPanelHeights);
    }

    /**
     * Mirror of buildLeftPanel using row 1 of image 12: x 217 on the tab screens, and x 160 on the
     * settings row, so the two arrows flank the ON/OFF value drawn at x 142. The same kind limits
     * apply.
     */
    private void buildRightPanel() {
        clearRightPanel();
        switch (kind) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                rightPanel = new SpriteFrame();
                rightPanelIds = new byte[1];
                rightPanelIds[0] = 12;
                rightPanelRows = new byte[1];
                rightPanelRows[0] = 1;
                rightPanelTransforms = new byte[1];
                rightPanelTransforms[0] = 0;
                rightPanelAlignments = new byte[1];
                rightPanelAlignments[0] = 0;
                rightPanelX = new short[1];
                rightPanelX[0] = (short) 217;
                rightPanelY = new short[1];
                rightPanelY[0] = (short) 30;
                rightPanelWidths = new short[1];
                rightPanelWidths[0] = (short) (images[12].getWidth() / 2);
                rightPanelHeights = new short[1];
                rightPanelHeights[0] = (short) (images[12].getHeight());
                break;
            case 11:
                rightPanel = new SpriteFrame();
                rightPanelIds = new byte[1];
                rightPanelIds[0] = 12;
                rightPanelRows = new byte[1];
                rightPanelRows[0] = 1;
                rightPanelTransforms = new byte[1];
                rightPanelTransforms[0] = 0;
                rightPanelAlignments = new byte[1];
                rightPanelAlignments[0] = 0;
                rightPanelX = new short[1];
                rightPanelX[0] = (short) 160;
                rightPanelY = new short[1];
                rightPanelY[0] = (short) (55 + slotCursor * 34);
                rightPanelWidths = new short[1];
                rightPanelWidths[0] = (short) (images[12].getWidth() / 2);
                rightPanelHeights = new short[1];
                rightPanelHeights[0] = (short) (images[12].getHeight());
                break;
            default:
                break;
        }
        rightPanel.setFrames(rightPanelIds, rightPanelRows, rightPanelTransforms, rightPanelAlignments, rightPanelX, rightPanelY, rightPanelWidths, rightPanelHeights);
    }

    /**
     * Row 1 of image 13 at x 213 below the list: y 158 on the item screen and 165 on the equipment
     * screen. Like buildUpPanel, it suits only kinds 3 and 4.
     */
    private void buildDownPanel() {
        clearDownPanel();
        switch (kind) {
            case 3:
                downPanel = new SpriteFrame();
                downPanelIds = new byte[1];
                downPanelIds[0] = 13;
                downPanelRows = new byte[1];
                downPanelRows[0] = 1;
                downPanelTransforms = new byte[1];
                downPanelTransforms[0] = 0;
                downPanelAlignments = new byte[1];
                downPanelAlignments[0] = 1;
                downPanelX = new short[1];
                downPanelX[0] = (short) 213;
                downPanelY = new short[1];
                downPanelY[0] = (short) (158);
                downPanelWidths = new short[1];
                downPanelWidths[0] = (short) images[13].getWidth();
                downPanelHeights = new short[1];
                downPanelHeights[0] = (short) (images[13].getHeight() / 2);
                break;
            case 4:
                downPanel = new SpriteFrame();
                downPanelIds = new byte[1];
                downPanelIds[0] = 13;
                downPanelRows = new byte[1];
                downPanelRows[0] = 1;
                downPanelTransforms = new byte[1];
                downPanelTransforms[0] = 0;
                downPanelAlignments = new byte[1];
                downPanelAlignments[0] = 1;
                downPanelX = new short[1];
                downPanelX[0] = (short) 213;
                downPanelY = new short[1];
                downPanelY[0] = (short) (165);
                downPanelWidths = new short[1];
                downPanelWidths[0] = (short) images[13].getWidth();
                downPanelHeights = new short[1];
                downPanelHeights[0] = (short) (images[13].getHeight() / 2);
                break;
            default:
                break;
        }
        downPanel.setFrames(downPanelIds, downPanelRows, downPanelTransforms, downPanelAlignments, downPanelX, downPanelY, downPanelWidths, downPanelHeights);
    }

    // 传送点序号对应的关卡编号
    private static short levelForIndex(int worldIndex) {
        // Teleport points 0 to 3 map to levels 0, 5, 15 and 21; any other index gives 0.
        // setScreen's teleport case applies the reverse mapping to preselect a point.
        int level = 0;
        switch (worldIndex) {
            case 0:
                level = 0;
                break;
            case 1:
                level = 5;
                break;
            case 2:
                level = 15;
                break;
            case 3:
                level = 21;
                break;
            default:
                break;
        }
        return (short) level;
    }

    /**
     * Opens options 0 to 4 as kinds 2 to 6, the same order as the tab strip's frames 5 to 9; any
     * other value does nothing.
     */
    public final void selectOption(int option) {
        if (option == 0) {
            setScreen((byte) 2);
            return;
        }
        if (option == 1) {
            setScreen((byte) 3);
            return;
        }
        if (option == 2) {
            setScreen((byte) 4);
            return;
        }
        if (option == 3) {
            setScreen((byte) 5);
            return;
        }
        if (option == 4) {
            setScreen((byte) 6);
        }
    }

    /**
     * Runs the chain below against whatever kind is current after the block, so a screen switched
     * inside the block receives the same key in its chain. A return anywhere skips the shared
     * rebuild at the end, which is why some branches call buildPanels themselves.
     */
    public final void onKeyPressed(int keyCode) {
        // 菜单内的选择与确认；跳出后仍继续处理下面的方向键等
        menuKeys: {
            if (popupPanel == null && !selectingMode) {
                // Help page: soft key 2 goes back to the system menu, except on screen 4, where it
                // closes the menu.
                if (kind == 12) {
                    if (keyCode == GameScreen.softKey2) {
                        if (GameScreen.screenId != 4) {
                            setScreen((byte) 0);
                        } else if (state != 0) {
                            setState((byte) 0, true);
                        }
                    }
                } else {
                    if (mainMenu != null) {
                        // Key 1 closes the system menu from any row and saves settings, first
                        // clearing a visible message.
                        if (keyCode == GameScreen.digitKey1 && state != 0) {
                            if (textPanel != null) {
                                textPanel.mode = 0;
                            }
                            setState((byte) 0, true);
                            GameScreen.saveSetting();
                            break menuKeys;
                        }
                        // The menu cursor does not move while a message is showing.
                        if (textPanel.mode == 0) {
                            mainMenu.onKey(keyCode);
                        }

                        // Soft key 2 first dismisses a message and rebuilds the left button; it
                        // closes the menu only when no message is showing.
                        if (keyCode != GameScreen.fireKey && keyCode != GameScreen.softKey1 && keyCode != GameScreen.digitKey5) {
                            if (keyCode == GameScreen.softKey2) {
                                if (textPanel.mode != 0) {
                                    textPanel.mode = 0;
                                    buildPopup();
                                } else {
                                    setState((byte) 0, true);
                                }
                            }
                        } else if (mainMenu.index == 0) {
                            // Row 0 resumes the game by closing the menu.
                            setState((byte) 0, true);
                        } else if (mainMenu.index == 1) {
                            // Save: the first press shows the overwrite question and rebuilds both
                            // buttons. The second press, with the message up, saves only if
                            // choicePanel.mode is nonzero, then replaces the question with the
                            // completion message.
                            if (textPanel.mode == 0) {
                                showMessage("Do you want to save the game in progress by overwriting the game selected? ");
                                buildPopup();
                                buildSaveMenu();
                                break menuKeys;
                            }
                            if (choicePanel.mode != 0) {
                                GameScreen.saveAll();
                                showMessage("save completed\uff01");
                                confirmPanel.mode = 0;
                            }
                            break menuKeys;
                        } else if (mainMenu.index == 2) {
                            // Quit: the first press asks. The second resets level and
                            // previousLevel to 0, sets reloadPending and nextScreenId 7, clears
                            // all three button and message modes, and closes the menu.
                            if (textPanel.mode != 0) {
                                GameScreen.level = 0;
                                GameScreen.previousLevel = 0;
                                GameScreen.reloadPending = true;
                                GameScreen.nextScreenId = 7;
                                textPanel.mode = 0;
                                confirmPanel.mode = 0;
                                choicePanel.mode = 0;
                                setState((byte) 0, true);
                                break menuKeys;
                            }
                            showMessage("Give up the save\uff1f");
                            buildPopup();
                            buildSaveMenu();
                        } else if (mainMenu.index == 3) {
                            // Rows 3 and 4 open the settings and help screens.
                            setScreen((byte) 11);
                        } else if (mainMenu.index == 4) {
                            setScreen((byte) 12);
                        } else if (mainMenu.index == 5) {
                            // Row 5 sets nextScreenId 4, closes the menu and resets both level
                            // fields to 0.
                            GameScreen.nextScreenId = 4;
                            setState((byte) 0, true);
                            GameScreen.level = 0;
                            GameScreen.previousLevel = 0;
                        }
                    } else if (kind == 11) {
                        // Settings: away from screen 4, key 1 saves and closes, then applies the
                        // sound setting; settings[2] of 1 stops the music and any other value
                        // starts it. On screen 4 the canvas is only repainted.
                        if (GameScreen.screenId != 4) {
                            if (keyCode == GameScreen.digitKey1 && state != 0) {
                                GameScreen.saveSetting();
                                setState((byte) 0, true);
                                if (GameScreen.settings[2] == 1) {
                                    MainMIDlet.canvas.stopMusic();
                                } else {
                                    MainMIDlet.canvas.startMusic(true);
                                }
                                break menuKeys;
                            }
                        } else {
                            ((Canvas) MainMIDlet.canvas).repaint();
                        }
                    } else if (keyCode == GameScreen.digitKey3) {
                        // Key 3 closes any open screen that reaches this branch except the
                        // teleport screen, and drops tabMenu so the next opening builds a fresh
                        // strip.
                        if (state != 0 && kind != 1) {
                            tabMenu = null;
                            setState((byte) 0, true);
                            break menuKeys;
                        }
                    }

                    // Tabs move only while no slot is open for choosing.
                    if (tabMenu != null && subMode == 0) {
                        tabMenu.onKey(keyCode);
                    }

                    // Equipment screen: while browsing, the key moves the slot and the list and
                    // rows are rebuilt for it; while choosing, it moves the item cursor. On the
                    // item screen the list moves.
                    if (equipMenu != null) {
                        if (subMode == 0) {
                            equipMenu.onKey(keyCode);
                            buildItemList();
                            buildDetailMenu();
                        } else if (subMode == 1) {
                            detailMenu.onKey(keyCode);
                        }
                    } else if (detailMenu != null) {
                        detailMenu.onKey(keyCode);
                    }
                }
            }
        }

        // Left, with no popup, no open slot and no message.
        if (popupPanel == null && (keyCode == GameScreen.leftKey || keyCode == GameScreen.digitKey4)) {
            if (subMode != 0) {
                return;
            }
            if (textPanel != null && textPanel.mode != 0) {
                return;
            }
            if (popupPanel != null) {
                return;
            }
            // The condition reduces to selectingMode with points on the current stat; one point
            // goes back to the pool. Example: pendingCounts[2] = 1 and pendingPoints 4 become 0
            // and 5.
            if ((tabMenu == null || selectingMode) && selectingMode && pendingCounts[cursor] > 0) {
                pendingCounts[cursor]--;
                GameScreen.scene.pendingPoints++;
            }
            // On settings, left and right both flip the current setting between 0 and 1.
            if (kind == 11) {
                if (GameScreen.settings[slotCursor] == 0) {
                    GameScreen.settings[slotCursor] = 1;
                } else {
                    GameScreen.settings[slotCursor] = 0;
                }
            }
            // In selecting mode the stat arrow offset moves instead of the panel, because paint
            // draws those arrows itself.
            if (leftPanel != null && leftPanel.xs != null) {
                if (!selectingMode) {
                    leftPanel.xs[0]--;
                } else {
                    leftBarOffset--;
                }
            }
        } else if (popupPanel == null && (keyCode == GameScreen.rightKey || keyCode == GameScreen.digitKey6)) {
            if (subMode != 0) {
                return;
            }
            if (textPanel != null && textPanel.mode != 0) {
                return;
            }
            if (popupPanel != null) {
                return;
            }
            // A point moves to the current stat only while the pool has one. Example:
            // pendingPoints 1 and pendingCounts[0] = 0 become 0 and 1; a further press changes
            // nothing.
            if ((tabMenu == null || selectingMode) && selectingMode && GameScreen.scene.pendingPoints > 0) {
                pendingCounts[cursor]++;
                GameScreen.scene.pendingPoints--;
            }
            if (kind == 11) {
                if (GameScreen.settings[slotCursor] == 0) {
                    GameScreen.settings[slotCursor] = 1;
                } else {
                    GameScreen.settings[slotCursor] = 0;
                }
            }
            if (rightPanel != null && rightPanel.xs != null) {
                if (!selectingMode) {
                    rightPanel.xs[0]++;
                } else {
                    rightBarOffset++;
                }
            }
        } else if (keyCode == GameScreen.upKey || keyCode == GameScreen.digitKey2) {
            // Up does nothing while a message is showing.
            if (textPanel != null && textPanel.mode != 0) {
                return;
            }
            // The skill, attribute and teleport cursors wrap from the first row to the last; the
            // teleport cursor stays put while a confirmation is shown.
            if (kind == 5) {
                skillSelected--;
                if (skillSelected < 0) {
                    skillSelected = (byte) (GameScreen.scene.slots.length - 1);
                }
            } else if (kind == 6) {
                if (cursor > 0) {
                    cursor--;
                } else {
                    cursor = 3;
                }
            } else if (kind == 1 && selectState == 0) {
                if (cursor > 0) {
                    cursor--;
                } else {
                    cursor = 3;
                }
            }

            // Nudges the up arrow one pixel; on the equipment screen only while choosing an item,
            // the same rule the release handler uses.
            if (upPanel != null && upPanel.xs != null && popupPanel == null && (kind != 4 || subMode == 1)) {
                upPanel.ys[0]--;
            }
            // Settings: both arrows move up one row, 34 pixels, together with slotCursor.
            if (kind == 11) {
                leftPanel.ys[0] -= 34;
                rightPanel.ys[0] -= 34;
                slotCursor--;
            }
            // Wraps from row 0 to row 3. Example: arrows at y 55 go to 21 and then down by 136 to
            // 157, which is 55 + 3 * 34.
            if (slotCursor < 0) {
                leftPanel.ys[0] += 34 * 4;
                rightPanel.ys[0] += 34 * 4;
                slotCursor = 3;
            }
            // While the popup is open the list does not move, because the menu block is skipped;
            // up only selects "use".
            if (kind == 3 && popupPanel != null) {
                discardCursor = 0;
            }
        } else if (keyCode == GameScreen.downKey || keyCode == GameScreen.digitKey8) {
            if (textPanel != null && textPanel.mode != 0) {
                return;
            }
            // Down mirrors up, wrapping from the last row to the first.
            if (kind == 5) {
                skillSelected++;
                if (skillSelected >= GameScreen.scene.slots.length) {
                    skillSelected = 0;
                }
            } else if (kind == 6) {
                if (cursor < 3) {
                    cursor++;
                } else {
                    cursor = 0;
                }
            } else if (kind == 1) {
                if (selectState == 0) {
                    if (cursor < 3) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                }
            }

            // Nudges the down arrow one pixel down under the same rule as the up arrow.
            if (downPanel != null && downPanel.xs != null && popupPanel == null && (kind != 4 || subMode == 1)) {
                downPanel.ys[0]++;
            }
            if (kind == 11) {
                leftPanel.ys[0] += 34;
                rightPanel.ys[0] += 34;
                slotCursor++;
            }
            // Example: from row 3 at y 157 the arrows move to 191 and then up by 136 to 55.
            if (slotCursor > 3) {
                leftPanel.ys[0] -= 34 * 4;
                rightPanel.ys[0] -= 34 * 4;
                slotCursor = 0;
            }
            // In the popup, down selects "Discard".
            if (kind == 3 && popupPanel != null) {
                discardCursor = 1;
            }
        } else if (keyCode == GameScreen.fireKey || keyCode == GameScreen.softKey1 || keyCode == GameScreen.digitKey5) {
            // Fire on the equipment screen. While browsing, a slot opens for choosing only if some
            // bag item fits it, using the same id ranges as buildItemList; slots 3 and 4 both take
            // armour ids 25 to 30.
            if (equipMenu != null) {
                if (subMode == 0) {
                    boolean equipable = false;
                    if (equipMenu.index == 0) {
                        if (BattleScene.weaponItems != null) {
                            for (int i = 0; i < BattleScene.weaponItems.length; i++) {
                                if (BattleScene.weaponItems[i].itemId < 11) {
                                    equipable = true;
                                }
                            }
                        }
                    } else if (equipMenu.index == 1) {
                        if (BattleScene.weaponItems != null) {
                            for (int i = 0; i < BattleScene.weaponItems.length; i++) {
                                if (BattleScene.weaponItems[i].itemId >= 11 && BattleScene.weaponItems[i].itemId < 21) {
                                    equipable = true;
                                }
                            }
                        }
                    } else if (equipMenu.index == 2) {
                        if (BattleScene.armourItems != null) {
                            for (int i = 0; i < BattleScene.armourItems.length; i++) {
                                if (BattleScene.armourItems[i].itemId >= 21 && BattleScene.armourItems[i].itemId < 25) {
                                    equipable = true;
                                }
                            }
                        }
                    } else {
                        if (BattleScene.armourItems != null) {
                            for (int i = 0; i < BattleScene.armourItems.length; i++) {
                                if (BattleScene.armourItems[i].itemId >= 25 && BattleScene.armourItems[i].itemId < 31) {
                                    equipable = true;
                                }
                            }
                        }
                    }
                    // Switches to choosing and rebuilds the rows, which gives the list its cursor
                    // layer.
                    if (equipable) {
                        subMode = 1;
                        buildDetailMenu();
                    }
                } else if (subMode == 1) {
                    new ItemData();
                    // Equips the item under the cursor. The item leaving the slot goes back to the
                    // bag through addItem when its id is 1 to 40; an empty slot or any other id
                    // returns nothing.
                    ItemData selected = itemList[detailMenu.index];
                    // 卸下的旧装备放回背包
                    if (BattleScene.equipment[equipMenu.index].itemId >= 1 && BattleScene.equipment[equipMenu.index].itemId < 41) {
                        GameScreen.scene.addItem(BattleScene.equipment[equipMenu.index].itemId, (byte) 1, false);
                    }
                    BattleScene.equipment[equipMenu.index] = null;
                    BattleScene.equipment[equipMenu.index] = selected;
                    // The item's position in its bag array is found by id, with the last match
                    // winning if ids repeat. That position is passed to useItem with count 1,
                    // using category 1 for ids below 21 and category 2 for ids 21 to 30.
                    byte newIndex = 0;
                    if (itemList[detailMenu.index].itemId < 21) {
                        for (byte j = 0; j < BattleScene.weaponItems.length; j++) {
                            if (BattleScene.weaponItems[j].itemId == selected.itemId) {
                                newIndex = j;
                            }
                        }
                        GameScreen.scene.useItem((byte) 1, newIndex, (byte) 1, false);
                    } else if (itemList[detailMenu.index].itemId < 31) {
                        for (byte j = 0; j < BattleScene.armourItems.length; j++) {
                            if (BattleScene.armourItems[j].itemId == selected.itemId) {
                                newIndex = j;
                            }
                        }
                        GameScreen.scene.useItem((byte) 2, newIndex, (byte) 1, false);
                    }
                    // Back to slot browsing; rebuilding the equip menu keeps the slot index and
                    // picks up the new name.
                    subMode = 0;
                    buildItemList();
                    buildEquipMenu();
                    buildDetailMenu();
                }
            } else if (kind == 1) {
                // Teleport: the first fire shows the confirmation (selectState 1); the second
                // checks the point with the same test buildPanels uses.
                if (selectState != 0) {
                    if (MonsterGroup.units[levelForIndex(cursor)].state != 100) {
                        // A point that is not active drops back to browsing. The explicit
                        // buildPanels removes the confirmation, because return skips the shared
                        // rebuild.
                        if (cursor != 0 && GameScreen.playerData[cursor + 18] == 0) {
                            selectState = 0;
                            buildPanels();
                            return;
                        }
                        // Saves the current level as previousLevel, sets the destination level,
                        // and marks the choice as made.
                        GameScreen.previousLevel = GameScreen.level;
                        GameScreen.level = levelForIndex(cursor);
                        selectState = 2;
                        tabMenu = null;
                        // Player and goddess state is reset only when the current screen is not 7.
                        if (GameScreen.screenId != 7) {
                            GoddessSprite.phase = 3;
                            GameScreen.world.goddess.touched = 0;
                            GameScreen.scene.reset();
                        }
                        setState((byte) 0, true);
                        return;
                    }
                    selectState = 0;
                    buildPanels();
                    return;
                }
                selectState = 1;
            } else if (kind == 3) {
                // Item screen: nothing happens with an empty list.
                if (itemList == null) {
                    return;
                }
                // The first fire opens the popup; later presses act on its stage.
                if (popupStage == 0) {
                    // 编号大于 33 的物品只能丢弃
                    if (itemList[detailMenu.index].itemId > 33) {
                        popupStage = 1;
                    } else {
                        popupStage = 2;
                    }
                    popupPanel = null;
                    // A 64 by 44 box at (79, 82); paint draws the options and the pointer over it.
                    popupPanel = new SpriteFrame();
                    popupPanel.setLayout(null, new int[] { 0, 16777215 }, new byte[] { 7 }, new short[] { 79 }, new short[] { 82 }, new short[] { 64 }, new short[] { 44 });
                } else if (popupStage == 1) {
                    // Discard only: removes the whole stack of the matching material, then reopens
                    // the item screen, which rebuilds the list and closes the popup. The null
                    // check ends the loop if materialItems is null after the call.
                    for (byte i = 0; i < BattleScene.materialItems.length; i++) {
                        if (itemList[detailMenu.index].itemId == BattleScene.materialItems[i].itemId) {
                            GameScreen.scene.useItem((byte) 4, i, BattleScene.materialItems[i].count, false);
                            setScreen((byte) 3);
                        }
                        if (BattleScene.materialItems == null) {
                            break;
                        }
                    }
                } else if (popupStage == 2 && BattleScene.potionItems != null) {
                    // Use or discard: the potion is found by id in potionItems.
                    for (byte i = 0; i < BattleScene.potionItems.length; i++) {
                        if (itemList[detailMenu.index].itemId == BattleScene.potionItems[i].itemId) {
                            if (discardCursor == 0) {
                                // The last unit is applied and then removed, and the screen is
                                // reopened because the row goes away. Id 31 restores HP and id 32
                                // restores MP by the item's level; id 33 clears the poison, dizzy
                                // and curse timers.
                                if (itemList[detailMenu.index].count <= 1) {
                                    if (itemList[detailMenu.index].itemId == 31) {
                                        GameScreen.scene.addHp(itemList[detailMenu.index].level);
                                        GameScreen.messageMode = 3;
                                    } else if (itemList[detailMenu.index].itemId == 32) {
                                        GameScreen.scene.addMp(itemList[detailMenu.index].level);
                                    } else if (itemList[detailMenu.index].itemId == 33) {
                                        GameScreen.scene.poisonTimer = 0;
                                        GameScreen.scene.dizzyTimer = 0;
                                        GameScreen.scene.curseTimer = 0;
                                    }
                                    GameScreen.scene.useItem((byte) 3, i, (byte) 1, false);
                                    setScreen((byte) 3);
                                } else {
                                    // With more than one left, one unit is removed first, the
                                    // effect applied, and the list rebuilt. The current row's
                                    // count label is then patched in place so the cursor stays on
                                    // its row. Example: a list count of 3 drops to 2, and the
                                    // label shows 2 over 2 plus the inventory stock.
                                    GameScreen.scene.useItem((byte) 3, i, (byte) 1, false);
                                    if (itemList[detailMenu.index].itemId == 31) {
                                        GameScreen.scene.addHp(itemList[detailMenu.index].level);
                                    } else if (itemList[detailMenu.index].itemId == 32) {
                                        GameScreen.scene.addMp(itemList[detailMenu.index].level);
                                    } else if (itemList[detailMenu.index].itemId == 33) {
                                        GameScreen.scene.poisonTimer = 0;
                                        GameScreen.scene.dizzyTimer = 0;
                                        GameScreen.scene.curseTimer = 0;
                                    }
                                    buildItemList();
                                    byte count = 0;
                                    if (StoryScene.inventory != null) {
                                        for (int j = 0; j < StoryScene.inventory.length; j++) {
                                            if (StoryScene.inventory[j].itemId == itemList[detailMenu.index].itemId) {
                                                count = StoryScene.inventory[j].count;
                                            }
                                        }
                                    }
                                    detailMenu.items[detailMenu.index].texts[1] = itemList[detailMenu.index].count + "/" + (count + itemList[detailMenu.index].count);
                                }
                            } else {
                                // Discard removes the whole stack and reopens the screen.
                                GameScreen.scene.useItem((byte) 3, i, BattleScene.potionItems[i].count, false);
                                setScreen((byte) 3);
                            }
                            if (BattleScene.potionItems == null) {
                                break;
                            }
                        }
                    }
                }
            } else if (kind == 5) {
                // Spends one skill point on the selected skill while points remain and its level
                // is below maxLevel.
                if (GameScreen.scene.skillPoints > 0 && GameScreen.scene.slots[skillSelected].level < GameScreen.scene.slots[skillSelected].maxLevel) {
                    GameScreen.scene.skillPoints--;
                    GameScreen.scene.slots[skillSelected].level++;
                }
            } else if (kind == 6) {
                // The first fire starts allocation. The second adds the pending points to
                // vitality, strength, agility and spirit, clears them, returns the cursor to the
                // first stat, and recalculates the derived stats.
                if (selectingMode) {
                    for (int i = 0; i < pendingCounts.length; i++) {
                        switch (i) {
                            case 0:
                                GameScreen.scene.baseVitality += pendingCounts[0];
                                break;
                            case 1:
                                GameScreen.scene.baseStrength += pendingCounts[1];
                                break;
                            case 2:
                                GameScreen.scene.baseAgility += pendingCounts[2];
                                break;
                            case 3:
                                GameScreen.scene.baseSpirit += pendingCounts[3];
                                break;
                            default:
                                break;
                        }
                    }
                    for (int i = 0; i < pendingCounts.length; i++) {
                        pendingCounts[i] = 0;
                    }
                    cursor = 0;
                    selectingMode = false;
                    GameScreen.scene.recalcStats(false);
                } else {
                    selectingMode = true;
                }
            }
        } else if (keyCode == GameScreen.softKey2) {
            // Soft key 2. On the system menu it clears all three modes when the message and the
            // right button are both active.
            if (kind == 0) {
                if (textPanel.mode != 0 && choicePanel.mode != 0) {
                    textPanel.mode = 0;
                    confirmPanel.mode = 0;
                    choicePanel.mode = 0;
                }
            } else if (kind == 11) {
                // Settings are saved before leaving. On screen 4 the menu closes and returns
                // without touching the music.
                GameScreen.saveSetting();
                if (GameScreen.screenId != 4) {
                    setScreen((byte) 0);
                } else if (state != 0) {
                    setState((byte) 0, true);
                    return;
                }
                if (GameScreen.settings[2] == 1) {
                    MainMIDlet.canvas.stopMusic();
                } else {
                    MainMIDlet.canvas.startMusic(true);
                }
            } else if (equipMenu != null) {
                // Equipment: while choosing, it goes back to browsing; while browsing, it closes
                // the menu.
                if (subMode != 0) {
                    if (subMode == 1) {
                        subMode = 0;
                        buildDetailMenu();
                    }
                } else {
                    tabMenu = null;
                    setState((byte) 0, true);
                }
            } else if (kind == 3) {
                // Item screen: the first press closes the popup, and a press with no popup closes
                // the menu.
                if (popupPanel != null) {
                    closePopup();
                } else {
                    tabMenu = null;
                    setState((byte) 0, true);
                }
            } else if (kind == 1) {
                // Teleport: a shown confirmation is withdrawn; otherwise the menu closes, and on
                // screen 7 the dialog is also set to scene 6.
                if (GameScreen.screenId != 7) {
                    if (selectState == 1) {
                        selectState = 0;
                    } else {
                        tabMenu = null;
                        setState((byte) 0, true);
                    }
                } else {
                    if (selectState == 1) {
                        selectState = 0;
                    } else {
                        GameScreen.dialog.setScene((byte) 6);
                        tabMenu = null;
                        setState((byte) 0, true);
                    }
                }
            } else if (selectingMode) {
                // 取消分配，退回未确认的属性点
                int allocatedPoints = 0;
                // Example: pendingCounts 1, 0, 2, 0 with 3 points in the pool refunds 3, leaving
                // 6.
                for (int i = 0; i < pendingCounts.length; i++) {
                    allocatedPoints += pendingCounts[i];
                    pendingCounts[i] = 0;
                }
                GameScreen.scene.pendingPoints += allocatedPoints;
                selectingMode = false;
            } else {
                // Any other screen closes, and dropping tabMenu makes the next opening build a
                // fresh strip.
                tabMenu = null;
                setState((byte) 0, true);
            }
        }

        // Shared tail for every key that did not return: panels and labels follow the new state,
        // and the request for state 2 keeps an open menu open without reopening one that was just
        // closed.
        buildPanels();
        buildLabels();
        setState((byte) 2, true);
    }

    /**
     * Calls resetIdle on each existing carousel after any key, then undoes the one-pixel arrow
     * nudges made on press.
     */
    public final void onKeyReleased(int keyCode) {
        if (mainMenu != null) {
            mainMenu.resetIdle();
        }
        if (tabMenu != null) {
            tabMenu.resetIdle();
        }
        if (detailMenu != null) {
            detailMenu.resetIdle();
        }
        // With a popup open nothing is moved back, matching the press handler, which moves nothing
        // while the popup is open.
        if (popupPanel != null) {
            return;
        }
        if (keyCode == GameScreen.leftKey || keyCode == GameScreen.digitKey4) {
            if (textPanel.mode != 0 || subMode != 0) {
                return;
            }
            // Undoes the 1 px nudge applied on press. onKeyReleased returns early while a popup or
            // a slot list is open; onKeyPressed skips the nudge then, so the pair stays balanced.
            if (leftPanel != null && leftPanel.xs != null) {
                if (!selectingMode) {
                    leftPanel.xs[0]++;
                } else {
                    leftBarOffset++;
                }
            }
        } else if (keyCode == GameScreen.rightKey || keyCode == GameScreen.digitKey6) {
            if (textPanel.mode != 0 || subMode != 0) {
                return;
            }
            // Moves the right arrow back one pixel, or the stat arrow offset in selecting mode.
            if (rightPanel != null && rightPanel.xs != null) {
                if (!selectingMode) {
                    rightPanel.xs[0]--;
                } else {
                    rightBarOffset--;
                }
            }
        } else if (keyCode == GameScreen.upKey || keyCode == GameScreen.digitKey2) {
            if (textPanel.mode != 0) {
                return;
            }
            // Moves the up arrow back down one pixel, under the same kind 4 rule as the press.
            if (upPanel != null && upPanel.xs != null) {
                if (kind != 4 || subMode == 1) {
                    upPanel.ys[0]++;
                }
            }
        } else if (keyCode == GameScreen.downKey || keyCode == GameScreen.digitKey8) {
            if (textPanel.mode != 0) {
                return;
            }
            // Moves the down arrow back up one pixel, under the same kind 4 rule.
            if (downPanel != null && downPanel.xs != null) {
                if (kind != 4 || subMode == 1) {
                    downPanel.ys[0]--;
                }
            }
        } else if (keyCode == GameScreen.softKey2) {
            // After soft key 2 on the attribute screen, the boxes are rebuilt once more.
            if (kind == 6) {
                buildPanels();
            }
        }
        GameScreen.overlay.setState((byte) 2, true);
    }

    /**
     * Advances each existing carousel's idle animation once per call while a menu other than help
     * is open. The teleport screen also asks the overlay for state 2 on every tick.
     */
    public final void tickIdle() {
        if (state == 0) {
            return;
        }
        if (kind == 12) {
            return;
        }
        if (mainMenu != null) {
            mainMenu.tickIdle();
        }
        if (tabMenu != null) {
            tabMenu.tickIdle();
        }
        if (detailMenu != null) {
            detailMenu.tickIdle();
        }
        if (kind == 1) {
            GameScreen.overlay.setState((byte) 2, true);
        }
    }

    /**
     * Draws the open menu. The help page is drawn on its own. Other screens paint, in order, the
     * backdrop, boxes, title, carousels, HUD panel, world map and screen-specific cursors, then
     * text layers, buttons, arrows and the popup, so later layers cover earlier ones.
     */
    public final void paint() {
        if (state == 0) {
            return;
        }
        if (kind == 12) {
            GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            GameScreen.screenGraphics.setColor(16777215);
            GameScreen.screenGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            GameScreen.screenGraphics.setColor(0);
            for (int i = 0; i < helpText.length; i++) {
                GameScreen.screenGraphics.drawString(helpText[i], 10, 10 + i * 20, 0);
            }
            GameScreen.screenGraphics.setClip(GameScreen.screenWidth - images[3].getWidth() / 2, GameScreen.screenHeight - images[3].getHeight(), images[3].getWidth() / 2, images[3].getHeight());
            GameScreen.screenGraphics.drawImage(images[3], GameScreen.screenWidth - images[3].getWidth(), GameScreen.screenHeight - images[3].getHeight(), 0);
            return;
        }
        if (backdropPanel != null) {
            backdropPanel.paint(GameScreen.screenGraphics, images);
        }
        if (panels != null) {
            for (int i = 0; i < panels.length; i++) {
                panels[i].paint(GameScreen.screenGraphics, images);
            }
        }
        Graphics g = GameScreen.screenGraphics;
        if (titlePanel != null) {
            titlePanel.paint(g, images);
        }
        if (mainMenu != null) {
            mainMenu.draw(GameScreen.screenGraphics, images);
        }
        if (tabMenu != null) {
            tabMenu.draw(GameScreen.screenGraphics, images);
        }
        if (detailMenu != null) {
            detailMenu.draw(GameScreen.screenGraphics, images);
        }
        if (equipMenu != null) {
            equipMenu.draw(GameScreen.screenGraphics, images);
        }
        if (kind == 3 || kind == 4) {
            // The HUD panel is drawn along the bottom on the item and equipment screens, and near
            // the top on the attribute screen.
            GameScreen.world.hud.drawPanel(GameScreen.screenGraphics, (short) 3, (short) 259, (short) 23, (short) 260, (byte) 1);
        } else if (kind == 6) {
            GameScreen.world.hud.drawPanel(GameScreen.screenGraphics, (short) 30, (short) 50, (short) 130, (short) 53, (byte) 2);
        }
        // The world map is rendered whenever it exists, at a position that depends on the kind,
        // even though setScreen cleared its active flag.
        if (Stage.worldMap != null) {
            if (kind == 0) {
                Stage.worldMap.render(GameScreen.screenGraphics, 197, 45, (byte) 0);
            } else if (kind == 1) {
                Stage.worldMap.render(GameScreen.screenGraphics, 20, 180, (byte) 1);
            } else {
                Stage.worldMap.render(GameScreen.screenGraphics, 70, 180, (byte) 1);
            }
        }
        if (kind == 6) {
            // Pointer beside the stat rows at y 123 + cursor * 20, in line with the stat labels.
            GameScreen.screenGraphics.setClip(10, 123 + cursor * 20, images[21].getWidth(), images[21].getHeight());
            GameScreen.screenGraphics.drawImage(images[21], 10, 123 + cursor * 20, 0);
            // In selecting mode, a black 32-pixel box covers the value area and the two frames of
            // image 12 are drawn at the moving offsets. The right arrow is drawn half a width left
            // of its clip, so the clip shows the image's second frame.
            if (selectingMode) {
                GameScreen.screenGraphics.setClip(66, 126 + cursor * 20, 32, images[12].getHeight());
                GameScreen.screenGraphics.setColor(0);
                GameScreen.screenGraphics.fillRect(66, 126 + cursor * 20, 32, images[12].getHeight());
                GameScreen.screenGraphics.setClip(leftBarOffset + 2, 126 + cursor * 20, images[12].getWidth() / 2, images[12].getHeight());
                GameScreen.screenGraphics.drawImage(images[12], leftBarOffset + 2, 126 + cursor * 20, 0);
                GameScreen.screenGraphics.setClip(rightBarOffset + 5, 126 + cursor * 20, images[12].getWidth() / 2, images[12].getHeight());
                GameScreen.screenGraphics.drawImage(images[12], rightBarOffset + 5 - images[12].getWidth() / 2, 126 + cursor * 20, 0);
            }
        } else if (kind == 1) {
            // Pointer beside the teleport names, 20 pixels per row from y 50.
            GameScreen.screenGraphics.setClip(151, 50 + cursor * 20, images[21].getWidth(), images[21].getHeight());
            GameScreen.screenGraphics.drawImage(images[21], 151, 50 + cursor * 20, 0);
        } else if (kind == 2) {
            // Three 12-pixel squares with 10-pixel colored centers form the legend for the map
            // labels.
            GameScreen.screenGraphics.setColor(5186888);
            GameScreen.screenGraphics.setClip(50, 250, 12, 12);
            GameScreen.screenGraphics.fillRect(50, 250, 12, 12);
            GameScreen.screenGraphics.setClip(110, 250, 12, 12);
            GameScreen.screenGraphics.fillRect(110, 250, 12, 12);
            GameScreen.screenGraphics.setClip(170, 250, 12, 12);
            GameScreen.screenGraphics.fillRect(170, 250, 12, 12);
            GameScreen.screenGraphics.setColor(2079488);
            GameScreen.screenGraphics.setClip(51, 251, 10, 10);
            GameScreen.screenGraphics.fillRect(51, 251, 10, 10);
            GameScreen.screenGraphics.setColor(16755200);
            GameScreen.screenGraphics.setClip(111, 251, 10, 10);
            GameScreen.screenGraphics.fillRect(111, 251, 10, 10);
            GameScreen.screenGraphics.setColor(53247);
            GameScreen.screenGraphics.setClip(171, 251, 10, 10);
            GameScreen.screenGraphics.fillRect(171, 251, 10, 10);
        }
        if (labelPanel != null) {
            labelPanel.paint(GameScreen.screenGraphics, images);
        }
        if (statPanel != null) {
            statPanel.paint(GameScreen.screenGraphics, images);
        }
        if (textPanel != null) {
            textPanel.paint(GameScreen.screenGraphics, images);
        }
        if (confirmPanel != null) {
            confirmPanel.paint(GameScreen.screenGraphics, images);
        }
        if (choicePanel != null) {
            choicePanel.paint(GameScreen.screenGraphics, images);
        }
        if (upPanel != null) {
            upPanel.paint(GameScreen.screenGraphics, images);
        }
        if (leftPanel != null) {
            leftPanel.paint(GameScreen.screenGraphics, images);
        }
        if (rightPanel != null) {
            rightPanel.paint(GameScreen.screenGraphics, images);
        }
        if (downPanel != null) {
            downPanel.paint(GameScreen.screenGraphics, images);
        }
        if (popupPanel != null) {
            popupPanel.paint(GameScreen.screenGraphics, images);
            // The option text is clipped to 52 by 38 inside the popup. Stage 1 shows one option;
            // stage 2 shows two rows 18 pixels apart, with the pointer on the row at
            // discardCursor.
            GameScreen.screenGraphics.setColor(7487488);
            GameScreen.screenGraphics.setClip(85, 87, 52, 38);
            if (popupStage == 1) {
                GameScreen.screenGraphics.drawString("Discard", 102, 95, 0);
                GameScreen.screenGraphics.drawImage(images[21], 85, 95, 0);
            } else {
                GameScreen.screenGraphics.drawString("use", 102, 87, 0);
                GameScreen.screenGraphics.drawString("Discard", 102, 105, 0);
                GameScreen.screenGraphics.drawImage(images[21], 85, 87 + 18 * discardCursor, 0);
            }
        }
        if (kind == 5) {
            // Skill screen: the pointer follows skillSelected in rows 21 pixels apart.
            GameScreen.screenGraphics.setClip(12, 0, images[21].getWidth(), GameScreen.screenHeight);
            GameScreen.screenGraphics.drawImage(images[21], 12, 55 + skillSelected * 21, 0);
            for (int i = 0; i < GameScreen.scene.slots.length; i++) {
                // Every level up to maxLevel is drawn first with the left half of image 22. The
                // learned levels are then drawn with the image shifted left by half its width, so
                // the same clips show its right half. Example: a 20-pixel-wide image 22 gives a
                // step of 11, so the first three spots are at x 100, 111 and 122.
                for (int j = 0; j < GameScreen.scene.slots[i].maxLevel; j++) {
                    GameScreen.screenGraphics.setClip(100 + j * (images[22].getWidth() / 2 + 1), 57 + i * 21, images[22].getWidth() / 2, images[22].getHeight());
                    GameScreen.screenGraphics.drawImage(images[22], 100 + j * (images[22].getWidth() / 2 + 1), 57 + i * 21, 0);
                }
                for (int j = 0; j < GameScreen.scene.slots[i].level; j++) {
                    GameScreen.screenGraphics.setClip(100 + j * (images[22].getWidth() / 2 + 1), 57 + i * 21, images[22].getWidth() / 2, images[22].getHeight());
                    GameScreen.screenGraphics.drawImage(images[22], (100 - images[22].getWidth() / 2 + j * (images[22].getWidth() / 2 + 1)), 57 + i * 21, 0);
                }
            }
        } else if (kind == 6) {
            // Attribute screen dividers: horizontal lines at y 100 and 120 and a vertical line at
            // the center from y 123, each with a white line one pixel below or to the right.
            GameScreen.screenGraphics.setClip(13, 100, GameScreen.screenWidth, GameScreen.screenHeight);
            GameScreen.screenGraphics.setColor(12030271);
            GameScreen.screenGraphics.fillRect(13, 100, 211, 1);
            GameScreen.screenGraphics.fillRect(13, 120, 211, 1);
            GameScreen.screenGraphics.fillRect(GameScreen.screenWidth / 2 - 1, 123, 1, 105 - 20);
            GameScreen.screenGraphics.setColor(16777215);
            GameScreen.screenGraphics.fillRect(13, 100 + 1, 211, 1);
            GameScreen.screenGraphics.fillRect(13, 120 + 1, 211, 1);
            GameScreen.screenGraphics.fillRect(GameScreen.screenWidth / 2, 123, 1, 105 - 20);
        }
    }
}
