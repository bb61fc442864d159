/*
 * Runs one boss opponent of kind 102, 103 or 106. It loads the per-frame images and keeps a
 * numbered state machine: intro idle, dialog, idle, walk or dash, hurt, two attacks and two
 * counters, death, reveal and ending. Each tick it moves the boss and tests its body, attack
 * strip, pillar and projectiles against the player box in BattleScene. It draws the boss with an
 * HP bar, dialog box, effects and rising damage digits. setState is the single place that enters a
 * state: it resets the tick count and step and picks the kind's frame sequence and delay, while
 * update steps the AI, animation (updateFrame), movement and collision (hitRects), and takeDamage
 * applies a player hit.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BossEnemy {
    // frame sequences of boss kind 102
    private byte[] idleFrames102;
    private byte[] walkFrames102;
    private byte[] hurtFrames102;
    private byte[] dieFrames102;
    private byte[] revealFrames102;
    private byte[] defeatedFrames102;
    private byte[] attackAFrames102;
    private byte[] attackBFrames102;
    private byte[] counterAFrames102;
    private byte[] counterBFrames102;
    /**
     * Attack reach in pixels for each step of attackAFrames102, indexed by frameIndex; hitRects
     * copies it into attackWidth and update only hurts the player while it is positive, which here
     * is the sixth step (70).
     */
    private byte[] attackRange102;
    /**
     * Same per-step reach for counterAFrames102; only the second step reaches (70), so the counter
     * hits sooner than the plain attack.
     */
    private byte[] counterRange102;
    // frame sequences of boss kind 103
    private byte[] idleFrames103;
    private byte[] moveFrames103;
    private byte[] hurtFrames103;
    private byte[] dieFrames103;
    private byte[] defeatedFrames103;
    private byte[] revealFrames103;
    private byte[] talkFrames103;
    private byte[] attackAFrames103;
    private byte[] attackBFrames103;
    private byte[] counterAFrames103;
    private byte[] counterBFrames103;
    /**
     * Pixels kind 103 lunges per tick toward its facing side during state 51, indexed by
     * frameIndex: three steps standing, then 3, 7 and 11. As the sequence holds its last step, it
     * keeps lunging 11 per tick until an edge rule in update stops it.
     */
    private byte[] attackSteps103;
    private byte[] counterSteps103;
    /**
     * Kind 103 reaches from its fourth attack step (and second counter step) on, unlike kinds 102
     * and 106, whose reach lasts one or two steps.
     */
    private byte[] attackRange103;
    private byte[] counterRange103;
    // frame sequences of boss kind 106
    private byte[] idleFrames106;
    private byte[] moveFrames106;
    private byte[] hurtFrames106;
    private byte[] dieFrames106;
    private byte[] defeatedFrames106;
    private byte[] revealFrames106;
    private byte[] talkFrames106;
    private byte[] attackAFrames106;
    private byte[] attackBFrames106;
    private byte[] counterAFrames106;
    private byte[] counterBFrames106;
    /**
     * Kind 106's reach is used to place the slash strip; steps 3 and 4 of the attack (and 1 and 2
     * of the counter) are where update also spawns the slash sprite.
     */
    private byte[] attackRange106;
    private byte[] counterRange106;
    /**
     * World position of the sprite; render adds Stage.scrollX/scrollY and the shake offsets to
     * reach screen coordinates.
     */
    private short posX;
    private short posY;
    /**
     * For kind 103 the centre of the swoop circle; for kind 106 anchorX keeps posX and anchorY
     * keeps the player's x at the start of a dash, so anchorY holds an x value there.
     */
    private short anchorX;
    private short anchorY;
    /**
     * Only set for kind 103 (150): the radius of its swoop arc and the horizontal distance it
     * keeps from the player on the ground.
     */
    private short swoopRadius;
    /**
     * Offset of the body box from posX/posY, set through setBody; the y offset is stored 10 pixels
     * lower than requested.
     */
    private short bodyOffsetX;
    private short bodyOffsetY;
    /**
     * Body hit box, rebuilt by hitRects from position and offsets; package-visible so other
     * classes can read it.
     */
    short bodyX;
    short bodyY;
    short bodyWidth;
    short bodyHeight;
    /**
     * Exact attack strip along x, valid in states 51 and 61; attackLeft and attackRight form a
     * coarser band 30 pixels wider than the body on each side.
     */
    private short attackX;
    private short attackWidth;
    private short attackLeft;
    private short attackRight;
    /**
     * Width of each image minus the width of images[0]; used to keep the right edge of mirrored
     * frames aligned when frames differ in width.
     */
    private short[] frameWidthDelta;
    /**
     * Per-image draw offsets, filled per kind in the constructor; they need an entry for every
     * image index a sequence can show.
     */
    private short[] frameOffsetX;
    private short[] frameOffsetY;
    /**
     * Kind 106 counts ticks spent in state 1 and only picks its next move after 5 of them.
     */
    private int idleTicks;
    /**
     * Ticks since the last setState; the pillar and kind 103's fall also reset it to restart their
     * own timing.
     */
    int stateTicks;
    /**
     * Ticks each animation step is shown; set by setState per kind and state.
     */
    private int frameDelay;
    /**
     * Active sequence, position in it, and the image index it yields; render and hitRects read
     * frame, not frameIndex.
     */
    private byte[] currentFrames;
    private byte frameIndex;
    private byte frame;
    /**
     * Signed horizontal speed set through setVelocityX, applied in update only for kinds 102 and
     * 103.
     */
    private short velocityX;
    /**
     * Side the boss faces: 1 when the target lies left of the body centre (image drawn as is), 2
     * otherwise (image mirrored).
     */
    byte facing;
    /**
     * Facing captured when kind 106 enters state 10; during that state posX moves 1 pixel per
     * tick, up when it is 1 and down otherwise.
     */
    private byte hurtFacing;
    byte state;
    byte kind;
    private int hp;
    private int maxHp;
    private short attackPower;
    private short defense;
    /**
     * Ticks since the last attack start; reset when entering states 51, 52, 61 and 62, and when
     * kind 102's pillar sinks. Kinds 102 and 103 force an attack once it passes 100 and 150.
     */
    private int attackTimer;
    /**
     * update only passes the boss to scene.hitBoss while this is true; hurt, death, defeat and
     * counter states clear it.
     */
    boolean hittable;
    /**
     * Armed when an attack or counter starts and cleared by the first hit, so one attack damages
     * the player at most once.
     */
    private boolean attackActive;
    /**
     * Which counter to answer with after the hurt animation: 1 for counter A (state 61), 2 for
     * counter B (state 62), 0 for none.
     */
    private byte counterType;
    /**
     * Kind 102's rising pillar: pillarPhase 0 rises, 1 shakes at the top, 2 sinks; its box is
     * pillarX, pillarY, pillarWidth, pillarHeight.
     */
    boolean pillarActive;
    private byte pillarPhase;
    short pillarX;
    short pillarY;
    short pillarWidth;
    short pillarHeight;
    /**
     * Base and peak y of the pillar; the height is always recomputed as pillarBottom - pillarY.
     */
    private int pillarBottom;
    private int pillarTop;
    private int pillarTicks;
    /**
     * One image per path; images[10] is the pillar for kind 102 and the projectile strip for kinds
     * 103 and 106, and images[6] and images[7] form kind 106's slash.
     */
    Image[] images;
    private Image hpBarImage;
    private Image dialogImage;
    /**
     * Kind 102's screen shake: while shaking is 1, update moves Stage.offsetY for shakeTicks
     * ticks.
     */
    private byte shaking;
    private int shakeTicks;
    /**
     * 1-based index of the dialog line shown; render reads dialogLines[dialogLine - 1] and the
     * matching speakerSides entry.
     */
    int dialogLine;
    int dialogCount;
    private String[] dialogLines;
    ParticleEmitter particles;
    private Effect hitEffect;
    /**
     * Kind 103's swoop: 1 moves 2 pixels toward lower x per tick, 2 toward higher x, 0 means no
     * swoop.
     */
    private byte swoopDirection;
    private BossProjectile[] projectiles;
    /**
     * Static count of kind 103's knockdowns: raised on entering state 11, reset by the kind 103
     * constructor, and checked against 2 during the fall.
     */
    static byte knockdowns;
    /**
     * Sparkle burst timer; while sparkling is 1, update spawns dust until sparkleTicks passes 40.
     */
    private byte sparkling;
    private int sparkleTicks;
    /**
     * Static ring of three dust effects with a static write index, replaced each time a boss is
     * constructed.
     */
    private static Effect[] dustEffects;
    private static byte dustIndex;
    private Effect[] bigDustEffects;
    private static byte bigDustIndex;
    /**
     * Kind 106's slash sprite step: -1 hides it, 0 to 2 pick a third of images[7]; slashX/slashY
     * fix where it was spawned, so it does not follow the boss.
     */
    private byte slashFrame;
    private byte slashFacing;
    private short slashX;
    private short slashY;
    /**
     * Pixels of a 40x40 ARGB white tile used for the reveal overlay; refilled with lower alpha
     * values during state 103.
     */
    private int[] overlayPixels;
    private Image overlayImage;
    /**
     * Rising damage popup: shown while damageShown is above 0, at damageX/damageY, with
     * damageCritical picking the glyph strip.
     */
    private short damageShown;
    private short damageTicks;
    private int damageValue;
    private short damageX;
    private short damageY;
    private byte damageCritical;
    private byte level;

    /**
     * Builds a boss of the given kind with one image per path, indexed as the frame sequences
     * expect, then enters intro state 100 at the given position.
     */
    public BossEnemy(String[] paths, byte kind, byte level, short posX, short posY) {
        idleFrames102 = new byte[]{0, 1};
        walkFrames102 = new byte[]{0, 2, 2, 0, 3, 3};
        hurtFrames102 = new byte[]{11, 12};
        dieFrames102 = new byte[]{13};
        revealFrames102 = new byte[]{13, 14, 15};
        defeatedFrames102 = new byte[]{14, 15};
        attackAFrames102 = new byte[]{4, 4, 4, 4, 4, 5, 6, 6, 6, 6};
        attackBFrames102 = new byte[]{7, 7, 7, 7, 7, 8, 9, 9, 9, 9, 9, 9, 9};
        counterAFrames102 = new byte[]{4, 5, 6, 6, 6, 6};
        counterBFrames102 = new byte[]{7, 8, 9, 9, 9, 9, 9, 9, 9};
        attackRange102 = new byte[]{-10, -10, -10, -10, -10, 70, -10, -10, -10, -10};
        counterRange102 = new byte[]{-10, 70, -10, -10, -10, -10};
        idleFrames103 = new byte[]{0, 1};
        moveFrames103 = new byte[]{0, 1};
        hurtFrames103 = new byte[]{9, 6};
        dieFrames103 = new byte[]{7, 8};
        defeatedFrames103 = new byte[]{8};
        revealFrames103 = new byte[]{8, 11, 12};
        talkFrames103 = new byte[]{11, 12};
        attackAFrames103 = new byte[]{2, 2, 2, 3, 3, 3};
        attackBFrames103 = new byte[]{4, 4, 4, 5, 5, 5};
        counterAFrames103 = new byte[]{2, 3, 3, 3};
        counterBFrames103 = new byte[]{4, 5, 5, 5};
        attackSteps103 = new byte[]{0, 0, 0, 3, 7, 11};
        counterSteps103 = new byte[]{0, 3, 7, 11};
        attackRange103 = new byte[]{-10, -10, -10, 70, 70, 70};
        counterRange103 = new byte[]{-10, 70, 70, 70};
        idleFrames106 = new byte[]{0, 1};
        moveFrames106 = new byte[]{2, 3, 2};
        hurtFrames106 = new byte[]{11, 12};
        dieFrames106 = new byte[]{13};
        defeatedFrames106 = new byte[]{13};
        revealFrames106 = new byte[]{13, 14, 15};
        talkFrames106 = new byte[]{14, 15};
        attackAFrames106 = new byte[]{4, 4, 4, 5, 5, 4, 4, 4, 4};
        attackBFrames106 = new byte[]{8, 8, 9, 9, 9, 9, 9};
        counterAFrames106 = new byte[]{4, 5, 5, 4, 4, 4, 4};
        counterBFrames106 = new byte[]{8, 9, 9, 9, 9, 9};
        attackRange106 = new byte[]{-10, -10, -10, 42, 40, -10, -10, -10, -10};
        counterRange106 = new byte[]{-10, 42, 40, -10, -10, -10, -10};
        // Alpha 0xC0 gives a mostly opaque white tile; update lowers it to 0x80 and then 0x40 as
        // the reveal fades.
        overlayPixels = new int[1600];
        for (int i = 0; i < overlayPixels.length; i++) {
            overlayPixels[i] = 0xC0FFFFFF;
        }
        overlayImage = Image.createRGBImage(overlayPixels, 40, 40, true);
        this.level = level;
        this.kind = kind;
        this.posX = posX;
        this.posY = posY;
        images = new Image[paths.length];
        frameWidthDelta = new short[images.length];
        int i = 0;
        try {
            for (; i < images.length; i++) {
                // images[0] is loaded on the first pass, so every later delta measures against it
                // and the delta of image 0 is 0.
                images[i] = Image.createImage(paths[i]);
                frameWidthDelta[i] = (short) (images[i].getWidth() - images[0].getWidth());
            }
            hpBarImage = Image.createImage("/bossBlood.png");
            dialogImage = Image.createImage("/dialog.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        bigDustIndex = 0;
        dustEffects = new Effect[]{new Effect(), new Effect(), new Effect()};
        bigDustEffects = new Effect[]{new Effect(), new Effect(), new Effect()};
        slashFrame = -1;
        // Each kind sets its dialog, the speaker side of each line (1 or 2, read by render to
        // mirror the box), health, attack and defense, and per-image draw offsets.
        switch (this.kind) {
            case 102:
                {
                    dialogLines = new String[]{"\u8bf7\u95ee\u89c1\u8fc7\u4e00\u4e2a\u80d6\u7537\u5b69\u5417\uff1f",
                            "\u4ed6\u53eb\u5df4\u6258\u5c14", "......",
                            "\u9732\u5a1c\uff0c\u5feb\u8dd1\uff0c\u6211\u6ca1\u6cd5\u63a7\u5236\u81ea\u5df1\u3002",
                            "\u4f60\u7684\u58f0\u97f3\u7adf\u7136\u50cf\u4e2a\u5c0f\u5b69\u5b50\uff01", "......"};
                    GameScreen.scene.speakerSides = null;
                    GameScreen.scene.speakerSides = new byte[]{1, 1, 2, 2, 1, 2};
                    hp = 500;
                    maxHp = hp;
                    attackPower = 45;
                    defense = 50;
                    // Sixteen entries, one per image index used by kind 102's sequences (up to
                    // 15).
                    frameOffsetX = new short[]{0, 1, 1, -13, 6, -18, -14, -6, -3, 0, 0, 0, 0, 0, 41, 41};
                    frameOffsetY = new short[]{0, 4, 5, 3, -38, -25, 36, -5, -2, 24, 0, 0, 0, 68, 51, 51};
                    break;
                }
            case 103:
                {
                    knockdowns = 0;
                    dialogLines = new String[]{"\u8bf7\u95ee\u89c1\u8fc7\u4e00\u5bf9\u53cc\u80de\u80ce\u59d0\u59b9",
                            "\u590f\u5a1c\u548c\u552f\u838e\u5417\uff1f",
                            "\u53ea\u89c1\u8fc7\u4f60\uff0c\u800c\u4e14\u9a6c\u4e0a\u5c31\u8981\u6b7b\u4e86\u3002",
                            "\u54a6\uff1f\u4f60\u4fe9\u957f\u5f97\u4e5f\u5f88\u50cf\uff0c\u96be\u9053\u8bf4..."};
                    GameScreen.scene.speakerSides = null;
                    GameScreen.scene.speakerSides = new byte[]{1, 1, 2, 1};
                    hp = 500;
                    maxHp = hp;
                    attackPower = 65;
                    defense = 50;
                    // The swoop radius also sets how far kind 103 keeps away from the player on
                    // the ground.
                    swoopRadius = 150;
                    swoopDirection = 0;
                    frameOffsetX = new short[]{0, 1, 3, -5, 2, 2, 8, 11, 2, 8, 0, 27, 27};
                    frameOffsetY = new short[]{0, 10, 7, 14, 0, 0, 12, 8, 50, 12, 0, 20, 20};
                    // Kind 103 fires one aimed shot at a time; kind 106 gets three for its
                    // horizontal volley.
                    projectiles = new BossProjectile[1];
                    projectiles[0] = new BossProjectile();
                    break;
                }
            case 106:
                {
                    dialogLines = new String[]{"\u514b\u6d1b\uff0c\u662f\u4f60\u5417\uff01\uff1f",
                            "\u5466~\u8fd9\u4e0d\u662f\u5e2d\u8bfa\u666e\u963f\u561b!",
                            "\u4f60\u679c\u7136\u8fd8\u662f\u6765\u4e86\u3002",
                            "\u4f60\u5728\u8bf4\u4ec0\u4e48\u554a\uff0c\u514b\u7f57?",
                            "\u4f60\u4e0d\u8bb0\u5f97\u4e86\u5417\uff0c\u5e2d\u8bfa\u666e\u963f\u3002",
                            "\u4e5f\u5bf9\u554a\uff0c\u4e09\u5343\u5e74\u524d\u5929\u4e0a\u754c\u4e00",
                            "\u6218\u4e4b\u540e\u6211\u4eec\u5c31\u4e00\u76f4\u6ca1\u89c1\u9762\u4e86\uff0c",
                            "\u4f60\u8fd8\u662f\u8fd9\u4e48\u5e74\u8f7b\u6f02\u4eae\u2026\u554a\u54c8\u54c8\u54c8",
                            "\u4f60\u8bf4\u6211\u662f\u5973\u795e\u5e2d\u8bfa\u666e\u963f\uff1f",
                            "\u5e9f\u8bdd\uff0c\u662f\u4f60\u628a\u6211\u6253\u5165\u5730\u4e0a\u754c",
                            "\u8fd8\u9020\u4e86\u8fd9\u4e2a\u9b3c\u5854\u6765\u5173\u62bc\u6211\u3002",
                            "\u4e09\u5343\u5e74\u7684\u75db\u82e6\uff0c\u4f60\u8981\u600e\u4e48\u507f\u8fd8\uff01",
                            "\u6211\u3002\u3002\u3002\u3002\u3002\u3002",
                            "\u770b\u6765\u4f60\u7684\u529b\u91cf\u8fd8\u6ca1\u6709\u5b8c\u5168\u590d\u82cf\uff0c",
                            "\u4e5f\u597d\uff0c\u8ba9\u6211\u4eb2\u624b\u9001\u4f60\u53bb\u5730\u4e0b\u754c\u5427"};
                    GameScreen.scene.speakerSides = null;
                    GameScreen.scene.speakerSides = new byte[]{1, 2, 2, 1, 2, 2, 2, 2, 1, 2, 2, 2, 1, 2, 2};
                    hp = 800;
                    maxHp = hp;
                    attackPower = 100;
                    defense = 85;
                    frameOffsetX = new short[]{0, -1, -3, -18, 1, -6, -14, -6, 1, -8, 0, 1, 1, 0, 6, 6};
                    frameOffsetY = new short[]{0, 1, 0, 4, 0, 0, 36, -5, 0, 0, 0, 2, 2, 35, 1, 1};
                    projectiles = new BossProjectile[3];
                    for (int j = 0; j < projectiles.length; j++) {
                        projectiles[j] = new BossProjectile();
                    }
                    break;
                }
            default:
                break;
        }
        // Dialog restarts at its first line; dialogCount tells the caller how many lines there
        // are.
        dialogLine = 1;
        dialogCount = dialogLines.length;
        facing = 2;
        hurtFacing = facing;
        // State 100 loops the idle animation until update sees the player reach the kind's trigger
        // point; setState also sets frame from the first idle step.
        setState((byte) 100);
        attackTimer = 0;
        shaking = 0;
        hitEffect = new Effect();
        // Places the body box before the first update so collision code sees a valid box.
        hitRects();
        damageTicks = 0;
        damageShown = 0;
    }

    /**
     * Starts an eight-tick shake unless one is already running, so repeated calls during the same
     * attack step do not restart it.
     */
    private void startShake(int max) {
        if (shaking != 0) {
            return;
        }
        shaking = 1;
        shakeTicks = 8;
    }

    /**
     * Stores vx as a speed toward the facing side: setVelocityX(2) gives -2 when facing is 1 and
     * +2 otherwise, so callers pass magnitudes.
     */
    private void setVelocityX(short vx) {
        if (facing == 1) {
            velocityX = (short) -vx;
            return;
        }
        velocityX = vx;
    }

    /**
     * Sets the body box; the stored y offset is 10 more than given, so setBody(5, 20, 40, 60) puts
     * the box top 30 pixels below posY.
     */
    public final void setBody(short ox, short oy, short w, short h) {
        bodyOffsetX = ox;
        bodyOffsetY = (short) (oy + 10);
        bodyWidth = w;
        bodyHeight = h;
    }

    /**
     * Rebuilds the body box from the current position and, in states 51 and 61, the attack strip
     * for the current step; update calls it after moving the boss.
     */
    private void hitRects() {
        // Kinds 102 and 106 use the offset as given; kind 103 shifts its box 10 pixels right when
        // facing 1, and any other kind keeps the previous bodyX.
        if (kind != 102 && kind != 106) {
            if (kind == 103) {
                if (facing == 2) {
                    bodyX = (short) (posX + bodyOffsetX);
                } else {
                    bodyX = (short) (posX + bodyOffsetX + 10);
                }
            }
        } else {
            bodyX = (short) (posX + bodyOffsetX);
        }
        bodyY = (short) (posY + bodyOffsetY);
        // The coarse band spans the body plus 30 pixels on each side; update tests it before the
        // exact strip.
        attackLeft = (short) (bodyX - 30);
        attackRight = (short) (bodyX + bodyWidth + 30);
        // Only the A attack and A counter use a reach table; states 52 and 62 leave attackWidth
        // unchanged, since those attacks hit through the pillar or projectiles.
        if (state == 51 || state == 61) {
            if (state == 51) {
                if (kind == 102) {
                    attackWidth = attackRange102[frameIndex];
                } else if (kind == 103) {
                    attackWidth = attackRange103[frameIndex];
                } else if (kind == 106) {
                    attackWidth = attackRange106[frameIndex];
                }
            } else if (kind == 102) {
                attackWidth = counterRange102[frameIndex];
            } else if (kind == 103) {
                attackWidth = counterRange103[frameIndex];
            } else if (kind == 106) {
                attackWidth = counterRange106[frameIndex];
            }
            if (kind == 106) {
                images[7].getHeight();
            }
            // Facing 1 draws the image unmirrored at posX + frameOffsetX[frame], so for kinds 102
            // and 103 the strip starts at its left edge; kind 106 starts 5 pixels left of the
            // slash sprite.
            if (facing == 1) {
                if (kind != 106) {
                    attackX = (short) (posX + frameOffsetX[frame]);
                    return;
                }
                attackX = (short) (slashX - 5);
                return;
            }
            if (kind != 106) {
                // Mirrored frames are drawn at posX - frameOffsetX - frameWidthDelta, and adding
                // width minus reach pushes the strip to the image's right edge: an image 100 wide
                // with reach 70 starts the strip 30 pixels in. A reach of -10 makes the strip
                // unusable, as update needs a positive width.
                attackX = (short) (posX - frameOffsetX[frame] - frameWidthDelta[frame]
                        + (images[frame].getWidth() - attackWidth));
                return;
            }
            attackX = (short) (slashX + 5);
        }
    }

    /**
     * Enters a state: records a counter if an attack was interrupted, clears speed, tick count and
     * step, then picks frameDelay and the frame sequence for this kind and state.
     */
    public final void setState(byte newState) {
        // Re-entering the current state is ignored except for kind 106, where it restarts the
        // state; kind 106 relies on this to restart state 1 and zero idleTicks.
        if (kind != 106 && state == newState) {
            return;
        }
        // remember which attack was interrupted so the boss can answer with a counter
        if (kind == 102) {
            // Kind 102 answers either interrupted attack with the matching counter.
            if (newState == 10) {
                if (state == 51) {
                    counterType = 1;
                } else if (state == 52) {
                    counterType = 2;
                }
            }
        } else if (kind == 106 && newState == 10 && state == 51) {
            counterType = 1;
        }
        // Every transition starts on step 0 with stateTicks 0, so updateFrame holds the first step
        // a full frameDelay.
        state = newState;
        setVelocityX((short) 0);
        stateTicks = 0;
        frameIndex = 0;
        currentFrames = null;
        switch (state) {
            // States 1 (idle) and 100 (waiting for the intro) share the idle loop; kind 106 also
            // restarts its idle countdown in state 1.
            case 1:
            case 100:
                switch (kind) {
                    case 102:
                        frameDelay = 7;
                        currentFrames = idleFrames102;
                        break;
                    case 103:
                        frameDelay = 3;
                        currentFrames = idleFrames103;
                        break;
                    case 106:
                        if (state == 1) {
                            idleTicks = 0;
                        }
                        frameDelay = 3;
                        currentFrames = idleFrames106;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (kind) {
                    case 102:
                        // Kind 102 walks 2 pixels per tick toward its facing side, though update
                        // only applies it on some walk steps.
                        setVelocityX((short) 2);
                        frameDelay = 5;
                        currentFrames = walkFrames102;
                        break;
                    case 103:
                        setVelocityX((short) 2);
                        // Kind 103 swoops away from the player: if its body lies right of the
                        // target's right edge it moves toward lower x with the circle centre one
                        // radius left of posX, otherwise the mirror. velocityX is set directly
                        // here, bypassing the facing sign.
                        if (bodyX > BattleScene.targetX + BattleScene.hitRangeX) {
                            swoopDirection = 1;
                            velocityX = 2;
                            anchorX = (short) (posX - swoopRadius);
                        } else {
                            swoopDirection = 2;
                            velocityX = -2;
                            anchorX = (short) (posX + swoopRadius);
                        }
                        // The swoop starts at the circle's level: with the centre 150 pixels to
                        // the side, the arc height in update begins at posY.
                        anchorY = posY;
                        frameDelay = 3;
                        currentFrames = moveFrames103;
                        break;
                    case 106:
                        // Kind 106 records where the dash starts and where the player stood;
                        // update's dash rules compare those two values throughout the dash.
                        anchorX = posX;
                        anchorY = BattleScene.playerX;
                        frameDelay = 3;
                        currentFrames = moveFrames106;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (kind) {
                    case 102:
                        // Being hit ends kind 102's pillar and makes the boss not hittable during
                        // the hurt animation; speed 1 becomes a 1-pixel-per-tick knockback since
                        // update subtracts velocityX in state 10.
                        pillarActive = false;
                        hittable = false;
                        setVelocityX((short) 1);
                        frameDelay = 2;
                        currentFrames = hurtFrames102;
                        break;
                    case 103:
                        // Kind 103 drops its aimed shot when hurt.
                        projectiles[0].state = 0;
                        hittable = false;
                        setVelocityX((short) 1);
                        frameDelay = 2;
                        currentFrames = hurtFrames103;
                        break;
                    case 106:
                        hittable = false;
                        hurtFacing = facing;
                        frameDelay = 2;
                        currentFrames = hurtFrames106;
                        break;
                    default:
                        break;
                }
                break;
            // Death: health is forced to 0 and the shake and stage offset are cleared so the
            // screen settles. A hit effect plays at the body and kind 102 also starts particles.
            case 11:
                pillarActive = false;
                hittable = false;
                hp = 0;
                shaking = 0;
                setVelocityX((short) 0);
                Stage.offsetY = 0;
                if (kind == 102) {
                    hitEffect.start((short) (posX + 20), (short) (posY + 50), (byte) 4, 3, (short) 0, (short) 0, (byte) 2);
                } else {
                    hitEffect.start(posX, posY, (byte) 4, 3, (short) 0, (short) 0, (byte) 2);
                }
                switch (kind) {
                    case 102:
                        particles = new ParticleEmitter();
                        particles.configure(level, (byte) 1, (short) (posX - 20), (short) (posY + 70), (short) 100,
                                (short) 60);
                        frameDelay = 7;
                        currentFrames = dieFrames102;
                        break;
                    case 103:
                        // Counts kind 103's knockdown; update's fall logic reads the count to
                        // decide between rising again and staying down.
                        knockdowns++;
                        frameDelay = 3;
                        currentFrames = dieFrames103;
                        break;
                    case 106:
                        frameDelay = 3;
                        currentFrames = dieFrames106;
                        break;
                    default:
                        break;
                }
                break;
            // Defeat: kind 102 adds a tile with a movement range and sets
            // GameScreen.playerData[16], which hides its HP bar in render.
            case 12:
                pillarActive = false;
                hittable = false;
                switch (kind) {
                    case 102:
                        GameScreen.world.addTile((byte) 6, (byte) 2, (byte) 1, (short) 160, (short) 120, (byte) 3,
                                (byte) 3);
                        GameScreen.world.tiles[GameScreen.world.tiles.length - 1].setRange((byte) 2, (short) 160,
                                (short) 160, (short) 60, (short) 360);
                        GameScreen.playerData[16] = 1;
                        setVelocityX((short) 1);
                        frameDelay = 2;
                        currentFrames = defeatedFrames102;
                        break;
                    case 103:
                        // Kind 103 gets its particles on defeat instead of at death, since its
                        // death starts a fall it may rise from.
                        particles = new ParticleEmitter();
                        particles.configure(level, (byte) 1, (short) (posX - 20), posY, (short) 100, (short) 60);
                        frameDelay = 3;
                        currentFrames = defeatedFrames103;
                        break;
                    case 106:
                        frameDelay = 2;
                        currentFrames = defeatedFrames106;
                        break;
                    default:
                        break;
                }
                break;
            // Ending pose: kind 103 sets playerData[17], moves world tile 11 to y 127 and adds two
            // tiles placed by tile image widths; kind 106 changes the screen from update after 30
            // ticks.
            case 13:
                switch (kind) {
                    case 103:
                        GameScreen.playerData[17] = 1;
                        setVelocityX((short) 0);
                        GameScreen.world.tiles[11].posY = 127;
                        GameScreen.world.addTile((byte) 1, (byte) 1, (byte) 8,
                                (short) (3 * GameScreen.world.tileImages[8].getWidth()), (short) 0, (byte) 3, (byte) 3);
                        GameScreen.world.addTile((byte) 3, (byte) 2, (byte) 1,
                                (short) (24 + 3 * GameScreen.world.tileImages[1].getWidth()), (short) 60, (byte) 3,
                                (byte) 3);
                        frameDelay = 3;
                        currentFrames = talkFrames103;
                        break;
                    case 106:
                        frameDelay = 3;
                        currentFrames = talkFrames106;
                        break;
                    default:
                        break;
                }
                break;
            case 51:
                // Each attack resets the attack timer and arms a single hit.
                attackTimer = 0;
                attackActive = true;
                switch (kind) {
                    case 102:
                        frameDelay = 3;
                        currentFrames = attackAFrames102;
                        break;
                    case 103:
                        swoopDirection = 0;
                        frameDelay = 3;
                        currentFrames = attackAFrames103;
                        break;
                    case 106:
                        frameDelay = 3;
                        currentFrames = attackAFrames106;
                        break;
                    default:
                        break;
                }
                break;
            case 52:
                attackTimer = 0;
                attackActive = true;
                switch (kind) {
                    case 102:
                        frameDelay = 3;
                        currentFrames = attackBFrames102;
                        break;
                    case 103:
                        frameDelay = 3;
                        currentFrames = attackBFrames103;
                        break;
                    case 106:
                        // Clears all three projectiles so update can launch them on steps 1 to 3
                        // of this attack.
                        for (int i = 0; i < projectiles.length; i++) {
                            projectiles[i].state = 0;
                        }
                        frameDelay = 3;
                        currentFrames = attackBFrames106;
                        break;
                    default:
                        break;
                }
                break;
            // Counters cannot be hit and clear counterType, so the next hurt starts without a
            // pending counter.
            case 61:
                hittable = false;
                attackActive = true;
                counterType = 0;
                attackTimer = 0;
                switch (kind) {
                    case 102:
                        frameDelay = 3;
                        currentFrames = counterAFrames102;
                        break;
                    case 103:
                        frameDelay = 3;
                        currentFrames = counterAFrames103;
                        break;
                    case 106:
                        frameDelay = 3;
                        currentFrames = counterAFrames106;
                        break;
                    default:
                        break;
                }
                break;
            case 62:
                hittable = false;
                attackActive = true;
                counterType = 0;
                attackTimer = 0;
                switch (kind) {
                    case 102:
                        frameDelay = 3;
                        currentFrames = counterBFrames102;
                        break;
                    case 103:
                        frameDelay = 3;
                        currentFrames = counterBFrames103;
                        break;
                    case 106:
                        frameDelay = 3;
                        currentFrames = counterBFrames106;
                        break;
                    default:
                        break;
                }
                break;
            // Intro dialog: the player is stopped through BattleScene and the scene's action is
            // set to 1 while the boss idles.
            case 101:
                BattleScene.moveDirection = 0;
                BattleScene.setMoveDelta((byte) 0);
                GameScreen.scene.setAction((byte) 1);
                switch (kind) {
                    case 102:
                        frameDelay = 7;
                        currentFrames = idleFrames102;
                        break;
                    case 103:
                        frameDelay = 3;
                        currentFrames = idleFrames103;
                        break;
                    case 106:
                        frameDelay = 3;
                        currentFrames = idleFrames106;
                        break;
                    default:
                        break;
                }
                break;
            // Post-fight dialog: replaces the lines and speaker sides for this kind and restarts
            // at the first line, then stops the player as in state 101.
            case 102:
                switch (kind) {
                    case 102:
                        dialogLines = null;
                        dialogLines = new String[]{"\u5df4\u6258\u5c14\uff0c\u600e\u4e48\u4f1a\u662f\u4f60!\uff1f",
                                "\u9732\u5a1c\uff0c\u8c22\u8c22\u4f60\u6551\u4e86\u6211\u3002",
                                "\u6211\u6765\u91c7\u5de8\u529b\u77f3\u65f6\u53d8\u6210\u8fd9\u6837\u7684\u3002",
                                "\u4f60\u5148\u56de\u53bb\u5427\uff0c\u6211\u8fd8\u8981\u627e\u5176\u4ed6\u4eba\u3002",
                                "\u597d\u5427\uff0c\u4f60\u5148\u8d70\uff0c\u6211\u4e00\u4f1a\u513f\u56de\u53bb\u3002",
                                "\u624d\u51e0\u5929\u6ca1\u89c1\uff0c\u4f60\u53d8\u5f97\u8fd9\u4e48\u5f3a\u4e86\uff0c",
                                "\u96be\u9053\u8bf4\u795e\u4e4b\u529b\u5728\u4f60\u4f53\u5185\u590d\u82cf\u4e86\uff1f",
                                "\u4e5f\u8bb8\u5427\u3002\u613f\u5973\u795e\u4fdd\u4f51\u6211\u7684\u670b\u53cb\u4eec\u3002"};
                        GameScreen.scene.speakerSides = null;
                        GameScreen.scene.speakerSides = new byte[]{1, 2, 2, 1, 2, 2, 2, 1};
                        frameDelay = 2;
                        currentFrames = defeatedFrames102;
                        break;
                    case 103:
                        dialogLines = null;
                        dialogLines = new String[]{"\u590f\u5a1c\u3001\u552f\u838e\uff01\u771f\u7684\u662f\u4f60\u4eec?",
                                "\u9732\u5a1c\uff0c\u662f\u4f60\u6551\u4e86\u6211\u4eec\uff1f",
                                "\u4f60\u4eec\u6ca1\u4e8b\u5c31\u597d\uff0c\u6211\u8fd8\u8981\u627e\u514b\u6d1b\u3002",
                                "\u4f60\u81ea\u5df1\u8981\u5c0f\u5fc3\u554a\uff01"};
                        GameScreen.scene.speakerSides = null;
                        GameScreen.scene.speakerSides = new byte[]{1, 2, 1, 2};
                        frameDelay = 3;
                        currentFrames = talkFrames103;
                        break;
                    case 106:
                        dialogLines = null;
                        dialogLines = new String[]{"\u514b\u6d1b\uff0c\u4f60\u6ca1\u4e8b\u5427\uff01",
                                "\u9732\u2026\u9732\u5a1c\uff01\u4f60\u600e\u4e48\u4f1a\u5728\u8fd9\u91cc\uff1f",
                                "\u54fc\uff01\u4f60\u8fd8\u8bf4\u5462\uff0c\u81ea\u5df1\u4e00\u4e2a\u4eba",
                                "\u8dd1\u6765\u53e4\u5854\u91cc\uff0c\u90fd\u4e0d\u544a\u8bc9\u6211\u3002",
                                "\u6211\u6765\u5411\u5973\u795e\u7948\u7977\uff0c\u5e0c\u671b\u548c\u4f60\u6c38",
                                "\u8fdc\u4e00\u8d77\uff0c\u4e0d\u77e5\u600e\u7684\u5c31\u6ca1\u77e5\u89c9\u4e86\u3002",
                                "\u539f\u6765\u662f\u8fd9\u6837\uff0c\u4f60\u8eab\u4f53\u600e\u4e48\u6837\uff1f",
                                "\u6ca1\u4ec0\u4e48\uff0c\u5c31\u662f\u6ca1\u6709\u529b\u6c14\u3002",
                                "\u4f60\u989d\u5934\u4e0a\u7684\u795e\u4e4b\u5370\u8bb0\u5462\uff1f",
                                "\u600e\u4e48\u6d88\u5931\u4e86\uff1f",
                                "\u5148\u522b\u7ba1\u8fd9\u4e2a\uff0c\u6211\u4eec\u56de\u6751\u5b50\u5427\uff0c",
                                "\u5927\u5bb6\u90fd\u5728\u62c5\u5fc3\u5462\u3002"};
                        GameScreen.scene.speakerSides = null;
                        GameScreen.scene.speakerSides = new byte[]{1, 2, 1, 1, 2, 2, 1, 2, 2, 2, 1, 1};
                        frameDelay = 3;
                        currentFrames = talkFrames106;
                        break;
                    default:
                        break;
                }
                dialogLine = 1;
                dialogCount = dialogLines.length;
                BattleScene.moveDirection = 0;
                BattleScene.setMoveDelta((byte) 0);
                GameScreen.scene.setAction((byte) 1);
                break;
            // Reveal: update sets frame directly from steps 1 and 2 after 30 ticks instead of
            // calling updateFrame.
            case 103:
                switch (kind) {
                    case 102:
                        frameDelay = 7;
                        currentFrames = revealFrames102;
                        break;
                    case 103:
                        frameDelay = 3;
                        currentFrames = revealFrames103;
                        break;
                    case 106:
                        frameDelay = 3;
                        currentFrames = revealFrames106;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Shows the first step of the new sequence right away.
        frame = currentFrames[frameIndex];
    }

    /**
     * Applies a player hit: computes damage from attack against defense, turns the boss to
     * direction, enters hurt or death, and starts the damage popup.
     */
    public final void takeDamage(byte direction, int attack) {
        // Base damage is a fifth of the smaller of attack and defense, at least 1: attack 30
        // against defense 50 gives 6.
        int base = defense / 5;
        if (attack < defense) {
            base = attack / 5;
        }
        if (base < 1) {
            base = 1;
        }
        // bonus grows with the squared gap between attack and defense
        int bonus;
        // Attack 100 against defense 50: bonus 2500/50/2 = 25, base 10, total 35. Attack 30: bonus
        // 400/50/2 = 4, negated to -4, total 2. Attack 52: the bonus rounds to 0 and becomes 1.
        if ((bonus = GameScreen.power(attack - defense, 2) / defense / 2) == 0) {
            if (attack > defense) {
                bonus = 1;
            } else if (attack < defense) {
                bonus = -1;
            }
        } else if (attack < defense) {
            bonus = -bonus;
        }
        int total;
        // Damage is held between 1 and 999, so even a weak hit lowers health.
        if ((total = base + bonus) < 1) {
            total = 1;
        } else if (total > 999) {
            total = 999;
        }
        hp -= total;
        // facing takes the hit direction value, which sets the side of the hurt knockback.
        facing = direction;
        if (hp > 0) {
            // A critical hit from the scene picks effect type 2; only kinds 102 and 103 get a hit
            // effect here.
            int effectType = 1;
            if (GameScreen.scene.critHit) {
                effectType = 2;
            }
            if (kind == 102) {
                hitEffect.start((short) (posX + 20), (short) (posY + 60), (byte) 4, 3, (short) 0, (short) 0,
                        (byte) effectType);
            } else if (kind == 103) {
                hitEffect.start((short) (posX + 20), (short) (posY + 3), (byte) 4, 3, (short) 0, (short) 0,
                        (byte) effectType);
            }
            shaking = 0;
            Stage.offsetY = 0;
            // Being hit cancels a running shake so the stage offset returns to 0 before the hurt
            // state.
            setState((byte) 10);
        } else {
            setState((byte) 11);
        }
        damageShown = 1;
        damageTicks = 0;
        // The popup starts 5 pixels below posY and rises 3 pixels per tick in update.
        damageX = posX;
        damageY = (short) (posY + 5);
        damageValue = total;
        if (GameScreen.scene.critHit) {
            damageCritical = 1;
            return;
        }
        damageCritical = 0;
    }

    /**
     * Advances the animation every frameDelay ticks and, when a sequence ends, loops it, holds its
     * last step or chains to the next state; kind 102 also raises its pillar on frame 8.
     */
    private void updateFrame() {
        // Kind 103's fall sets frame itself, so the death animation is frozen here.
        if (kind == 103 && state == 11) {
            return;
        }
        // Skipping tick 0 gives the first step a full delay: with frameDelay 3 the step moves on
        // at ticks 3, 6 and 9.
        if (stateTicks % frameDelay == 0 && stateTicks != 0) {
            frameIndex++;
            if (frameIndex > currentFrames.length - 1) {
                switch (state) {
                    case 1:
                    case 2:
                    case 11:
                    case 12:
                    case 13:
                    case 100:
                    case 101:
                    case 102:
                        // Looping states restart at step 0, except kind 106's dash, which ends in
                        // idle after its three steps.
                        if (kind == 106) {
                            if (state == 2) {
                                setState((byte) 1);
                                break;
                            }
                            frameIndex = 0;
                            break;
                        }
                        frameIndex = 0;
                        break;
                    case 10:
                        // After the hurt animation, a recorded counter wins; otherwise kind 102
                        // idles and the others go to state 2.
                        if (counterType == 1) {
                            setState((byte) 61);
                            break;
                        }
                        if (counterType == 2) {
                            setState((byte) 62);
                            break;
                        }
                        if (kind == 102) {
                            setState((byte) 1);
                            break;
                        }
                        setState((byte) 2);
                        break;
                    case 51:
                    case 61:
                        // At the end of attack A or counter A, kind 102 idles with a fresh attack
                        // timer, kind 106 idles, and kind 103 stays on its last step, still
                        // lunging, until an edge rule in update ends it.
                        if (kind == 102) {
                            attackTimer = 0;
                            setState((byte) 1);
                        } else if (kind == 103) {
                            frameIndex--;
                        } else if (kind == 106) {
                            setState((byte) 1);
                        }
                        break;
                    case 52:
                    case 62:
                        if (kind == 106) {
                            setState((byte) 1);
                            break;
                        }
                        // Kinds 102 and 103 hold the last step of attack B; the pillar's end or
                        // kind 103's shot leaving ends the state in update.
                        frameIndex--;
                        break;
                    default:
                        break;
                }
            }
            frame = currentFrames[frameIndex];
            // frame 8 of boss 102 raises a pillar under the player
            if (kind == 102 && frame == 8 && !pillarActive) {
                pillarActive = true;
                pillarTicks = 0;
                pillarPhase = 0;
                // The pillar starts at the body's bottom edge with zero height, below the player's
                // x shifted 8 or 12 pixels left by facing; its peak is one pillar image height
                // above.
                if (facing == 1) {
                    pillarX = (short) (BattleScene.playerX - 8);
                } else {
                    pillarX = (short) (BattleScene.playerX - 12);
                }
                pillarY = (short) (bodyY + bodyHeight);
                pillarWidth = (short) images[10].getWidth();
                pillarHeight = 0;
                pillarBottom = bodyY + bodyHeight;
                pillarTop = pillarBottom - images[10].getHeight();
            }
        }
    }

    /**
     * Advances one tick: popup, projectiles and effects first, then the state's own logic, which
     * returns early for intro, dialog, reveal, death and defeat states. After that come AI
     * decisions, animation, movement, shake, collision with the player, pillar, sparkles and
     * remaining projectiles.
     */
    public final void update() {
        stateTicks++;
        // The popup lasts 9 ticks and rises 27 pixels before it is hidden.
        if (damageShown > 0) {
            damageTicks++;
            damageY -= 3;
            if (damageTicks > 8) {
                damageTicks = 0;
                damageShown = 0;
            }
        }
        // Kind 106's projectiles update before any early return, so they keep moving in dialog and
        // ending states; other kinds update theirs at the end of this method.
        if (kind == 106) {
            for (int i = 0; i < projectiles.length; i++) {
                projectiles[i].update();
            }
        }
        if (particles != null) {
            particles.update();
        }
        hitEffect.update();
        if (dustEffects != null) {
            for (int i = 0; i < dustEffects.length; i++) {
                dustEffects[i].update();
            }
        }
        if (bigDustEffects != null) {
            for (int i = 0; i < bigDustEffects.length; i++) {
                bigDustEffects[i].update();
            }
        }
        // The ending state only animates; for kind 106 it sets playerData[18], level 0,
        // previousLevel 23 and nextScreenId 7 on each tick past 30.
        if (state == 13) {
            updateFrame();
            if (kind == 106 && stateTicks > 30) {
                GameScreen.playerData[18] = 1;
                GameScreen.level = 0;
                GameScreen.previousLevel = 23;
                GameScreen.nextScreenId = 7;
            }
            return;
        }
        if (state == 101) {
            updateFrame();
            return;
        }
        // Reveal: the first step shows for 30 ticks, then steps 1 and 2 alternate every 2 ticks;
        // the overlay alpha drops at ticks 36 and 38 and the post-fight dialog starts after tick
        // 50.
        if (state == 103) {
            if (stateTicks > 30) {
                if (stateTicks % 4 < 2) {
                    frame = currentFrames[1];
                } else {
                    frame = currentFrames[2];
                }
                if (stateTicks == 36) {
                    for (int i = 0; i < overlayPixels.length; i++) {
                        overlayPixels[i] = 0x80FFFFFF;
                    }
                    overlayImage = Image.createRGBImage(overlayPixels, 40, 40, true);
                } else if (stateTicks == 38) {
                    for (int i = 0; i < overlayPixels.length; i++) {
                        overlayPixels[i] = 0x40FFFFFF;
                    }
                    overlayImage = Image.createRGBImage(overlayPixels, 40, 40, true);
                } else if (stateTicks > 50) {
                    setState((byte) 102);
                }
                // startSparkle resets sparkleTicks on each of ticks 37 to 41, so the sparkle burst
                // lasts 40 ticks after tick 41.
                if (stateTicks > 36 && stateTicks < 42) {
                    startSparkle();
                }
            }
            return;
        }
        if (state == 102) {
            updateFrame();
            return;
        }
        if (state == 12) {
            updateFrame();
            return;
        }
        if (state == 100) {
            // Intro triggers: kind 102 starts talking when Stage.scrollX reaches -40, kind 103
            // when the player's y reaches 370, kind 106 when the player's x is 180 or less.
            if (kind == 102 && Stage.scrollX >= -40 || kind == 103 && BattleScene.playerY >= 370
                    || kind == 106 && BattleScene.playerX <= 180) {
                setState((byte) 101);
                return;
            }
            updateFrame();
            return;
        }
        if (state == 11) {
            // Kind 103 falls 10 pixels per tick to y 350 and shows image 8, with stateTicks reset
            // on landing.
            if (kind == 103) {
                if (posY < 350) {
                    posY += 10;
                    if (posY > 350) {
                        frame = 8;
                        posY = 350;
                        return;
                    }
                } else {
                    if (frame != 8) {
                        posY = 350;
                        stateTicks = 0;
                        frame = 8;
                        return;
                    }
                    // With 2 counted knockdowns the boss stays down; otherwise it regains 1 health
                    // per tick.
                    if (knockdowns >= 2) {
                        setState((byte) 12);
                        return;
                    }
                    // knocked down: regain health, then stand up again
                    hp++;
                    // From 0, health passes 500 on the 501st tick; it is clamped, sparkles play,
                    // the count drops by one and the boss stands up idle.
                    if (hp > maxHp) {
                        hp = maxHp;
                        startSparkle();
                        knockdowns--;
                        setState((byte) 1);
                        return;
                    }
                }
            } else if (kind == 106) {
                // Kind 106 goes straight from death to the reveal.
                setState((byte) 103);
            }
            return;
        }
        attackTimer++;
        // An early break leaves only the AI; animation, movement and collision below still run
        // this tick.
        decide: {
            if (kind == 102) {
                // Kind 102 forces an attack after 100 ticks: A when the target overlaps its body
                // horizontally, otherwise the pillar attack B.
                if (attackTimer > 100) {
                    if (BattleScene.targetX + BattleScene.hitRangeX > bodyX && BattleScene.targetX < bodyX + bodyWidth) {
                        setState((byte) 51);
                        break decide;
                    }
                    setState((byte) 52);
                    break decide;
                }
            } else if (kind == 103) {
                if (attackTimer > 150) {
                    // Kind 103 forces an attack after 150 ticks: the aimed shot while above
                    // groundY - 83, the lunge otherwise.
                    if (posY < BattleScene.groundY - 83) {
                        setState((byte) 52);
                        break decide;
                    }
                    setState((byte) 51);
                    break decide;
                }
            } else if (kind == 106) {
                // Kind 106 counts its attack timer twice per tick, so its threshold of 100 passes
                // after about 50 ticks.
                attackTimer++;
                // The slash sprite steps every 3 ticks through steps 0, 1 and 2, then hides.
                if (slashFrame >= 0 && stateTicks % 3 == 0 && stateTicks != 0) {
                    slashFrame++;
                    if (slashFrame > 2) {
                        slashFrame = -1;
                    }
                }
                if (state == 1) {
                    idleTicks++;
                    // After 6 idle ticks kind 106 attacks if its timer passed 100: A when the
                    // target's right edge is within 90 of the body centre, B otherwise. Otherwise
                    // it dashes when the target's x is between 65 and 380 or within 110 of the
                    // body centre, and if neither holds it restarts idle.
                    if (idleTicks > 5) {
                        if (attackTimer > 100) {
                            if (Math.abs(BattleScene.targetX + BattleScene.hitRangeX - (bodyX + bodyWidth / 2)) < 90) {
                                setState((byte) 51);
                            } else {
                                setState((byte) 52);
                            }
                        } else if (BattleScene.targetX < 380 && BattleScene.targetX > 65) {
                            setState((byte) 2);
                        } else if (Math.abs(bodyX + bodyWidth / 2 - (BattleScene.targetX + BattleScene.hitRangeX / 2)) < 110) {
                            setState((byte) 2);
                        } else {
                            setState((byte) 1);
                        }
                    }
                }
                if (state == 2) {
                    // Dash rules use the gap from the boss centre at dash start to the player's x
                    // at dash start plus half of hitRangeX. With the gap between -110 and 0 and
                    // room on the left, it retreats left: a 2-pixel creep, then a jump to anchorX
                    // - 50 (anchorX 200 gives 150) or halfway to 20 when anchorX is under 110 (100
                    // gives 60).
                    if (anchorX + bodyWidth / 2 - (anchorY + BattleScene.hitRangeX / 2) > -110
                            && anchorX + bodyWidth / 2 - (anchorY + BattleScene.hitRangeX / 2) < 0
                            && anchorX - 100 > 20) {
                        if (frameIndex == 0) {
                            if (posX > 21) {
                                posX -= 2;
                            } else {
                                posX = 20;
                            }
                        } else if (frameIndex == 1) {
                            if (anchorX >= 110) {
                                posX = (short) (anchorX - 50);
                            } else {
                                posX = (short) (20 + (anchorX - 20) / 2);
                            }
                        } else if (frameIndex == 2) {
                            if (posX > 21) {
                                posX -= 2;
                            } else {
                                posX = 20;
                            }
                        }
                        break decide;
                    }
                    // With the gap between 0 and 110 and room on the right, it retreats right
                    // toward 456 - bodyWidth when the player is left of 350; near the right wall
                    // it instead jumps onto the player and then past to the player's left.
                    if (anchorX + bodyWidth / 2 - (anchorY + BattleScene.hitRangeX / 2) < 110
                            && anchorX + bodyWidth / 2 - (anchorY + BattleScene.hitRangeX / 2) >= 0
                            && anchorX < 456 - bodyWidth) {
                        if (BattleScene.playerX < 350) {
                            if (frameIndex == 0) {
                                if (posX < 456 - bodyWidth) {
                                    posX += 2;
                                } else {
                                    posX = (short) (456 - bodyWidth);
                                }
                            } else if (frameIndex == 1) {
                                if (anchorX <= 356 - bodyWidth) {
                                    posX = (short) (anchorX + 50);
                                } else {
                                    posX = (short) (anchorX + (456 - bodyWidth - anchorX) / 2);
                                }
                            } else if (frameIndex == 2) {
                                if (posX < 456 - bodyWidth) {
                                    posX += 2;
                                }
                                if (posX > 456 - bodyWidth) {
                                    posX = (short) (456 - bodyWidth);
                                }
                            }
                            break decide;
                        }
                        if (frameIndex == 0) {
                            if (posX > 20) {
                                posX -= 2;
                            }
                            if (posX < 20) {
                                posX = 20;
                            }
                        } else if (frameIndex == 1) {
                            // This simplifies to anchorY + hitRangeX/2 - bodyWidth/2, which
                            // centres the boss on the player's point.
                            posX = (short) (anchorX + anchorY + BattleScene.hitRangeX / 2 - (anchorX + bodyWidth / 2));
                        } else if (frameIndex == 2) {
                            if (posX > 20) {
                                posX = (short) (anchorY - bodyWidth - 10);
                            }
                            if (posX < 20) {
                                posX = 20;
                            }
                        }
                        break decide;
                    }
                    // When the boss started left of the player (gap below 0) and the player is
                    // left of 380, it passes through: creep right, centre on the player, then land
                    // hitRangeX + 10 beyond the player's x, capped at 456 - bodyWidth.
                    if (anchorX + bodyWidth / 2 - (anchorY + BattleScene.hitRangeX / 2) < 0 && anchorY < 380) {
                        if (frameIndex == 0) {
                            if (posX < 456 - bodyWidth) {
                                posX += 2;
                            }
                            if (posX >= 456 - bodyWidth) {
                                posX = (short) (456 - bodyWidth);
                            }
                        } else if (frameIndex == 1) {
                            posX = (short) (anchorX + anchorY + BattleScene.hitRangeX / 2 - (anchorX + bodyWidth / 2));
                        } else if (frameIndex == 2) {
                            posX = (short) (anchorY + BattleScene.hitRangeX + 10);
                            if (posX > 456 - bodyWidth) {
                                posX = (short) (456 - bodyWidth);
                            }
                        }
                        break decide;
                    }
                    // The mirror case: the boss started right of the player, who is right of 65,
                    // so it passes to the left and lands bodyWidth + 10 before the player's x,
                    // held at 20 or more.
                    if (anchorX + bodyWidth / 2 - (anchorY + BattleScene.hitRangeX / 2) >= 0 && anchorY > 65) {
                        if (frameIndex == 0) {
                            if (posX > 20) {
                                posX -= 2;
                            }
                            if (posX < 20) {
                                posX = 20;
                            }
                        } else if (frameIndex == 1) {
                            posX = (short) (anchorX + anchorY + BattleScene.hitRangeX / 2 - (anchorX + bodyWidth / 2));
                        } else if (frameIndex == 2) {
                            if (posX > 20) {
                                posX = (short) (anchorY - bodyWidth - 10);
                            }
                            if (posX < 20) {
                                posX = 20;
                            }
                        }
                        break decide;
                    }
                    setState((byte) 1);
                    break decide;
                }
                if (state == 51) {
                    // The slash spawns once per attack, on attack A's step 3 or counter A's step
                    // 1, the first steps with a positive reach.
                    if (frameIndex == 3 && slashFrame < 0) {
                        startSlash();
                    }
                    break decide;
                }
                if (state == 61) {
                    if (frameIndex == 1 && slashFrame < 0) {
                        startSlash();
                    }
                    break decide;
                }
                if (state == 52) {
                    // The volley launches projectile 0 on step 1 toward the facing side, passing
                    // -10 or 10 as its x speed. On steps 2 and 3, projectiles 1 and 2 follow in
                    // projectile 0's direction at posY and posY + 35, so all three fly the same
                    // way. Facing 2 starts them at the right edge of images[0] minus the
                    // projectile image width.
                    if (frameIndex == 1 && projectiles[0].state == 0) {
                        if (facing == 1) {
                            projectiles[0].init(kind, attackPower, posX, (short) (posY + 15), -10, 0,
                                    (short) (images[10].getWidth() - 4), (short) (images[10].getHeight() - 4));
                        } else {
                            projectiles[0].init(kind, attackPower,
                                    (short) (posX + images[0].getWidth() - images[10].getWidth()), (short) (posY + 15),
                                    10, 0, (short) (images[10].getWidth() - 4), (short) (images[10].getHeight() - 4));
                        }
                    } else if (frameIndex == 2) {
                        if (projectiles[0].speedX < 0) {
                            projectiles[1].init(kind, attackPower, posX, posY, -10, 0,
                                    (short) (images[10].getWidth() - 4), (short) (images[10].getHeight() - 4));
                        } else {
                            projectiles[1].init(kind, attackPower,
                                    (short) (posX + images[0].getWidth() - images[10].getWidth()), posY, 10, 0,
                                    (short) (images[10].getWidth() - 4), (short) (images[10].getHeight() - 4));
                        }
                    } else if (frameIndex == 3) {
                        if (projectiles[0].speedX < 0) {
                            projectiles[2].init(kind, attackPower, posX, (short) (posY + 35), -10, 0,
                                    (short) (images[10].getWidth() - 4), (short) (images[10].getHeight() - 4));
                        } else {
                            projectiles[2].init(kind, attackPower,
                                    (short) (posX + images[0].getWidth() - images[10].getWidth()), (short) (posY + 35),
                                    10, 0, (short) (images[10].getWidth() - 4), (short) (images[10].getHeight() - 4));
                        }
                    }
                    break decide;
                }
                if (state == 10) {
                    // Kind 106 has no velocity knockback; it drifts 1 pixel per tick while hurt.
                    if (hurtFacing == 1) {
                        posX++;
                    } else {
                        posX--;
                    }
                }
                break decide;
            }
            // Kinds 102 and 103 turn toward the target only in states below 10, so they keep their
            // facing during hurt, attacks and counters.
            if (state < 10) {
                if (BattleScene.targetX < bodyX + bodyWidth / 2) {
                    facing = 1;
                } else {
                    facing = 2;
                }
            }
            if (state == 1) {
                // After 30 idle ticks kind 102 attacks if the target overlaps its body and walks
                // otherwise; kind 103 lunges when level with or below the player's y - 35 and
                // shoots otherwise.
                if (stateTicks > 30) {
                    if (kind == 102) {
                        if (BattleScene.targetX + BattleScene.hitRangeX > bodyX && BattleScene.targetX < bodyX + bodyWidth) {
                            setState((byte) 51);
                        } else {
                            setState((byte) 2);
                        }
                    } else if (kind == 103) {
                        if (posY >= BattleScene.playerY - 35) {
                            setState((byte) 51);
                        } else {
                            setState((byte) 52);
                        }
                    }
                }
            } else if (state == 2 && kind == 102) {
                // A walking kind 102 attacks as soon as the target overlaps its body, or raises
                // the pillar after 90 ticks of walking.
                if (BattleScene.targetX + BattleScene.hitRangeX > bodyX && BattleScene.targetX < bodyX + bodyWidth) {
                    setState((byte) 51);
                } else if (stateTicks > 90) {
                    setState((byte) 52);
                }
            }
            // aim the shot at the player with a total speed of 18
            if (kind == 103 && state == 52 && projectiles[0].state == 0 && frame == 4) {
                int distanceX = posX - BattleScene.playerX;
                int distanceY = posY - BattleScene.playerY;
                int towardRight;
                // The signs are kept apart from the magnitudes so the speed split below works on
                // positive distances.
                if (distanceX < 0) {
                    towardRight = 1;
                    distanceX = -distanceX;
                } else {
                    towardRight = 0;
                }
                int towardDown;
                if (distanceY < 0) {
                    towardDown = 1;
                    distanceY = -distanceY;
                } else {
                    towardDown = 0;
                }
                // Splits a total speed of 18 between the axes in proportion to distance; with
                // dx=90 and dy=90 the divisor is 180/18=10, so speedX=9 and speedY=9. When dx+dy
                // is under 18 the divisor is 1, so speedX is dx itself.
                int speedX = distanceX / Math.max(1, (distanceX + distanceY) / 18);
                // The split is not proportional when dx + dy is under 18: dx 5 and dy 5 give
                // speedX 5 and speedY 13.
                int speedY = 18 - speedX;
                if (towardRight == 0) {
                    speedX = -speedX;
                }
                if (towardDown == 0) {
                    speedY = -speedY;
                }
                // The shot fires while frame 4 shows and projectile 0 is idle, from 20 right of
                // and 38 below posY, with a hit box 4 pixels smaller than images[10].
                projectiles[0].init(kind, attackPower, (short) (posX + 20), (short) (posY + 38), speedX, speedY,
                        (short) (images[10].getWidth() - 4), (short) (images[10].getHeight() - 4));
            }
        }
        // A state entered this tick has stateTicks 0, so this leaves it on its first step.
        updateFrame();
        if (kind == 106) {
            // Kind 106 turns toward the target after its frame step; its movement happened in the
            // dash rules above.
            if (state < 10) {
                if (BattleScene.targetX < bodyX + bodyWidth / 2) {
                    facing = 1;
                } else {
                    facing = 2;
                }
            }
        } else {
            if (state == 2) {
                if (kind == 102) {
                    // Kind 102 moves 2 pixels only on ticks where frame 0 shows after the first
                    // delay, giving a stepping gait; other walk steps stand still.
                    if (frame == 0 && stateTicks > frameDelay) {
                        setVelocityX((short) 2);
                    } else {
                        setVelocityX((short) 0);
                    }
                } else if (kind == 103) {
                    // An anchor at or above groundY - 83 means kind 103 is airborne.
                    // distanceSquared is taken before posX moves, so each tick's height uses the
                    // previous x.
                    if (anchorY <= BattleScene.groundY - 83) {
                        int distanceSquared = GameScreen.power(posX - anchorX, 2);
                        if (swoopDirection == 1) {
                            posX -= 2;
                        } else if (swoopDirection == 2) {
                            posX += 2;
                        }
                        if (swoopDirection != 0) {
                            // follow a circular arc around the anchor point
                            short arcY = (short) (-GameScreen.intSqrt(GameScreen.power(swoopRadius, 2) - distanceSquared, 2)
                                    + anchorY);
                            // The arc is followed while the boss is no higher than playerY - 35 -
                            // radius and not more than 20 pixels above the screen top; otherwise
                            // it is pinned at that limit and the swoop ends.
                            if (posY >= BattleScene.playerY - 35 - swoopRadius && posY + Stage.scrollY > -20) {
                                posY = arcY;
                            } else if (posY + Stage.scrollY <= -20) {
                                posY = (short) (-Stage.scrollY - 20);
                                swoopDirection = 0;
                            } else {
                                swoopDirection = 0;
                                posY = (short) (BattleScene.playerY - 35 - swoopRadius);
                            }
                        } else if (posY < BattleScene.playerY - 35) {
                            posY++;
                            if (BattleScene.playerX < posX + images[0].getWidth() / 2) {
                                posX += 2;
                            } else {
                                posX -= 2;
                            }
                        } else {
                            setState((byte) 51);
                        }
                        // Airborne, an extra pixel of descent applies each tick while above the
                        // attack height, so with no swoop it sinks 2 pixels per tick.
                        if (posY < BattleScene.playerY - 35) {
                            posY++;
                        }
                    } else {
                        // On the ground kind 103 moves 1 pixel per tick toward playerY - 35 and
                        // lunges once level. It also backs away from the target's centre while
                        // within the radius of the player's x.
                        if (posY < BattleScene.playerY - 35) {
                            posY++;
                        } else if (posY > BattleScene.playerY - 35) {
                            posY--;
                        } else {
                            setState((byte) 51);
                        }
                        if (posX > BattleScene.playerX - swoopRadius && bodyX < BattleScene.targetX + BattleScene.hitRangeX / 2) {
                            posX--;
                        } else if (posX < BattleScene.playerX + swoopRadius
                                && bodyX >= BattleScene.targetX + BattleScene.hitRangeX / 2) {
                            posX++;
                        }
                    }
                }
            }
            if (kind == 102) {
                // Kind 102 moves by velocityX, but in the hurt state the sign is reversed so the
                // knockback goes away from its facing side.
                if (state != 10) {
                    posX += velocityX;
                } else {
                    posX -= velocityX;
                }
            } else if (kind == 103) {
                if (state == 10) {
                    posX -= velocityX;
                }
                // Kind 103 lunges by the step table while attacking. Leaving the arena (x below 0
                // or above 420), going more than 30 pixels off the screen's left, or coming within
                // 50 of its right edge, ends the lunge, turns it around and returns it to state 2.
                if (state == 51 || state == 61) {
                    if (state == 51) {
                        if (facing == 1) {
                            posX -= attackSteps103[frameIndex];
                        } else {
                            posX += attackSteps103[frameIndex];
                        }
                    } else if (state == 61) {
                        if (facing == 1) {
                            posX -= counterSteps103[frameIndex];
                        } else {
                            posX += counterSteps103[frameIndex];
                        }
                    }
                    if (posX < 0) {
                        posX = 0;
                        facing = 2;
                        swoopDirection = 0;
                        setState((byte) 2);
                    } else if (posX + Stage.scrollX < -30 && facing == 1) {
                        posX = (short) (-30 - Stage.scrollX);
                        facing = 2;
                        swoopDirection = 0;
                        setState((byte) 2);
                    } else if (posX > 420) {
                        posX = 420;
                        facing = 1;
                        swoopDirection = 0;
                        setState((byte) 2);
                    } else if (posX + 50 + Stage.scrollX > GameScreen.screenWidth && facing == 2) {
                        posX = (short) (GameScreen.screenWidth - Stage.scrollX - 50);
                        swoopDirection = 0;
                        facing = 1;
                        setState((byte) 2);
                    }
                }
            }
            if (kind == 102) {
                // Kind 102's body is held between x 24 and 456, and the box is rebuilt at once
                // from the clamped position.
                if (bodyX < 24) {
                    posX = (short) (24 - bodyOffsetX);
                    hitRects();
                } else if (bodyX + bodyWidth > 456) {
                    posX = (short) (456 - bodyWidth - bodyOffsetX);
                    hitRects();
                }
            } else if (kind == 103) {
                // Kind 103 is held between x 0 and 420 in every state, cancelling any swoop when
                // it hits a side.
                if (posX < 0) {
                    posX = 0;
                    facing = 2;
                    swoopDirection = 0;
                } else if (posX > 420) {
                    posX = 420;
                    facing = 1;
                    swoopDirection = 0;
                }
            }
        }
        // Only kind 102 shakes: attack A's sixth step and counter A's second step start it, the
        // steps where its reach is 70.
        if (kind != 103 && kind != 106) {
            if (state == 51) {
                if (frameIndex == 5) {
                    startShake(8);
                }
            } else if (state == 61 && frameIndex == 1) {
                startShake(8);
            }
            if (shaking == 1) {
                // shakeTicks counts down from 8, odd ticks adding 2 and even ticks taking 2, so
                // Stage.offsetY jitters and is reset to 0 after 8 ticks.
                if (shakeTicks % 2 == 1) {
                    Stage.offsetY += 2;
                } else {
                    Stage.offsetY -= 2;
                }
                shakeTicks--;
                if (shakeTicks <= 0) {
                    shaking = 0;
                    Stage.offsetY = 0;
                }
            }
        }
        // The boxes are rebuilt after all movement so the collision below uses this tick's
        // positions.
        hitRects();
        boolean playerHit = false;
        if (state != 11 && state != 12) {
            // Hits are tested only while the current attack has not landed and the boss is not
            // dead or defeated.
            if (attackActive && (state == 51 || state == 52 || state == 61 || state == 62)) {
                if (state != 51 && state != 61) {
                    // The B attacks hit through kind 102's pillar, its box trimmed by 3 pixels on
                    // the left, 6 on the right and 10 at the top; pillarActive stays false for
                    // other kinds.
                    if (pillarActive && BattleScene.targetX < pillarX + pillarWidth - 6
                            && BattleScene.targetX + BattleScene.hitRangeX > pillarX + 3
                            && BattleScene.targetY < pillarY + pillarHeight
                            && BattleScene.targetY + BattleScene.hitRangeY > pillarY + 10) {
                        // Direction 20 when the player's x is right of the body centre, 21
                        // otherwise; passed to the scene's takeDamage.
                        int direction = 21;
                        if (bodyX + bodyWidth / 2 < BattleScene.playerX) {
                            direction = 20;
                        }
                        GameScreen.scene.takeDamage((byte) direction, attackPower);
                        attackActive = false;
                        playerHit = true;
                    }
                } else if (BattleScene.targetY < bodyY + bodyHeight && BattleScene.targetY + BattleScene.hitRangeY > bodyY) {
                    if (kind == 106) {
                        attackLeft = attackX;
                        attackRight = (short) (attackX + attackWidth);
                    }
                    if (BattleScene.targetX < attackRight + 40 && BattleScene.targetX + BattleScene.hitRangeX > attackLeft - 30) {
                        if (attackWidth > 0 && BattleScene.targetX < attackX + attackWidth
                                && BattleScene.targetX + BattleScene.hitRangeX > attackX) {
                            int direction = 21;
                            if (bodyX + bodyWidth / 2 < BattleScene.playerX) {
                                direction = 20;
                            }
                            if (kind == 102) {
                                // Kind 102's A attacks deal double attackPower.
                                GameScreen.scene.takeDamage((byte) direction, attackPower << 1);
                            } else {
                                GameScreen.scene.takeDamage((byte) direction, attackPower);
                            }
                            attackActive = false;
                            playerHit = true;
                        }
                        // Inside the coarse band a running shake stuns the player and stops its
                        // movement even when the strip misses.
                        if (shaking != 0) {
                            GameScreen.scene.dizzyTimer = 1;
                            BattleScene.setMoveDelta((byte) 0);
                        }
                    }
                }
            }
            // push the player back out of the boss body
            if (!playerHit && BattleScene.targetX < bodyX + bodyWidth && BattleScene.targetX + BattleScene.hitRangeX > bodyX
                    && BattleScene.targetY < bodyY + bodyHeight && BattleScene.targetY + BattleScene.hitRangeY > bodyY) {
                // A player overlapping the body loses half of this tick's x step: moving from 100
                // to 104 ends at 102.
                BattleScene.playerX -= (BattleScene.playerX - BattleScene.prevPlayerX) / 2;
            }
            // The scene tests the player's hits on the boss only while it is hittable and not
            // countering, and kind 106 not while dashing.
            if (hittable && state < 61 && (kind != 106 || kind == 106 && state != 2)) {
                GameScreen.scene.hitBoss(this);
            }
        }
        // The pillar rises 15 pixels per tick until it passes its peak, where stateTicks is reset
        // (this also restarts the frame timing). It then shakes 1 pixel for 6 ticks and sinks 15
        // per tick; back at the base it ends the attack and kind 102 idles with a fresh timer. An
        // image 90 high peaks on the 7th tick.
        if (pillarActive) {
            pillarTicks++;
            if (pillarPhase == 0) {
                pillarY -= 15;
                if (pillarY < pillarTop) {
                    stateTicks = 0;
                    pillarY = (short) (pillarTop - 1);
                    pillarPhase = 1;
                }
            } else if (pillarPhase == 1) {
                if (stateTicks % 2 < 1) {
                    pillarY++;
                } else {
                    pillarY--;
                }
                if (stateTicks > 5) {
                    pillarPhase = 2;
                }
            } else {
                pillarY += 15;
                if (pillarY >= pillarBottom) {
                    pillarActive = false;
                    attackTimer = 0;
                    setState((byte) 1);
                }
            }
            pillarHeight = (short) (pillarBottom - pillarY);
        }
        // Kind 103 leaves attack B for state 2 once the firing frame 5 shows and projectile 0 is
        // not in flight.
        if (kind == 103 && (state == 52 || state == 62) && frame == 5 && projectiles[0].state != 1) {
            setState((byte) 2);
        }
        // During a sparkle, ticks divisible by 3 spawn small dust and ticks leaving remainder 2
        // spawn big dust; it stops after tick 40.
        if (sparkling == 1) {
            sparkleTicks++;
            if (sparkleTicks % 3 == 0) {
                spawnDust();
            } else if (sparkleTicks % 3 == 2) {
                spawnBigDust();
            }
            if (sparkleTicks > 40) {
                sparkling = 0;
                sparkleTicks = 0;
            }
        }
        // Kind 103's shot moves only here, so it stays still on ticks that returned early.
        if (projectiles != null && kind != 106) {
            for (int i = 0; i < projectiles.length; i++) {
                projectiles[i].update();
            }
        }
    }

    /**
     * Starts a sparkle burst with one small and one big dust at once; update spawns the rest.
     */
    private void startSparkle() {
        sparkling = 1;
        sparkleTicks = 0;
        spawnDust();
        spawnBigDust();
    }

    /**
     * Places small dust at a random point across images[0]'s width and within half its height, 5
     * pixels above posY (30 lower for kind 102). It then reuses the oldest of the three effects,
     * with a vertical speed argument of -3.
     */
    private void spawnDust() {
        int spreadX = Math.abs(GameScreen.random.nextInt()) % images[0].getWidth();
        int spreadY = Math.abs(GameScreen.random.nextInt()) % images[0].getHeight() / 2;
        short dustX = (short) (posX + spreadX);
        short dustY = (short) (posY + spreadY - 5);
        if (kind == 102) {
            dustY += 30;
        }
        dustEffects[dustIndex].start(dustX, dustY, (byte) 3, 2, (short) 0, (short) -3, (byte) 1);
        if (++dustIndex >= dustEffects.length) {
            dustIndex = 0;
        }
    }

    /**
     * Like spawnDust, but with the big dust ring and a vertical speed argument of 0.
     */
    private void spawnBigDust() {
        int spreadX = Math.abs(GameScreen.random.nextInt()) % images[0].getWidth();
        int spreadY = Math.abs(GameScreen.random.nextInt()) % images[0].getHeight() / 2;
        short dustX = (short) (posX + spreadX);
        short dustY = (short) (posY + spreadY - 5);
        if (kind == 102) {
            dustY += 30;
        }
        bigDustEffects[bigDustIndex].start(dustX, dustY, (byte) 3, 2, (short) 0, (short) 0, (byte) 1);
        if (++bigDustIndex >= bigDustEffects.length) {
            bigDustIndex = 0;
        }
    }

    /**
     * Places kind 106's slash for the current facing: facing 1 puts it one third of images[7]'s
     * width left of posX, facing 2 at the right edge of images[0], both 35 pixels above posY. The
     * facing is kept so a turn during the slash does not flip it.
     */
    private void startSlash() {
        slashFrame = 0;
        slashFacing = facing;
        if (slashFacing == 1) {
            slashX = (short) (posX - images[7].getWidth() / 3);
        } else {
            slashX = (short) (posX + images[0].getWidth());
        }
        slashY = (short) (posY - 35);
    }

    /**
     * Draws the HP bar, the boss frame, dialog, slash, hit effect, particles, projectiles, dust,
     * reveal overlay and damage digits, each clipped to its own area; barY picks the bar position
     * and colour.
     */
    public final void render(Graphics graphics, int barY) {
        // The bar shows until the kind's playerData flag is set; its fill is 192 pixels at full
        // health, so 250 of 500 fills 96.
        if (kind == 102 && GameScreen.playerData[16] == 0 || kind == 103 && GameScreen.playerData[17] == 0
                || kind == 106 && GameScreen.playerData[18] == 0) {
            graphics.setClip(14, barY, 212, 15);
            graphics.drawImage(hpBarImage, 14, barY, 0);
            if (barY == 275) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(0, 0, 255);
            }
            graphics.fillRect(24, barY + 6, 192 * hp / maxHp, 3);
        }
        // Facing 1 draws the image as is; facing 2 draws it mirrored (drawRegion transform 2 is
        // Sprite.TRANS_MIRROR).
        if (facing == 1) {
            graphics.setClip(posX + frameOffsetX[frame] + Stage.scrollX + Stage.offsetX,
                    posY + frameOffsetY[frame] + Stage.scrollY + Stage.offsetY, images[frame].getWidth(),
                    images[frame].getHeight());
            graphics.drawImage(images[frame], posX + frameOffsetX[frame] + Stage.scrollX + Stage.offsetX,
                    posY + frameOffsetY[frame] + Stage.scrollY + Stage.offsetY, 0);
        } else {
            // Subtracting frameWidthDelta keeps the mirrored right edge at posX - frameOffsetX +
            // width of images[0]: a frame 20 pixels wider than images[0] is drawn 20 pixels
            // further left.
            graphics.setClip(posX + Stage.scrollX + Stage.offsetX - frameOffsetX[frame] - frameWidthDelta[frame],
                    posY + Stage.scrollY + Stage.offsetY + frameOffsetY[frame], images[frame].getWidth(),
                    images[frame].getHeight());
            graphics.drawRegion(images[frame], 0, 0, images[frame].getWidth(), images[frame].getHeight(), 2,
                    posX + Stage.scrollX + Stage.offsetX - frameOffsetX[frame] - frameWidthDelta[frame],
                    posY + Stage.scrollY + Stage.offsetY + frameOffsetY[frame], 0);
        }
        // The dialog shows in the intro and post-fight states from their third tick on, wrapping
        // the current line to the box width minus 5. The box is centred horizontally and 50 pixels
        // above the vertical centre.
        if ((state == 101 || state == 102) && stateTicks > 2) {
            String[] lines = TextWrapper.wrapText(dialogLines[dialogLine - 1], dialogImage.getWidth() - 5);
            int boxX = (GameScreen.screenWidth - dialogImage.getWidth()) / 2;
            int boxY = (GameScreen.screenHeight - dialogImage.getHeight()) / 2 - 50;
            graphics.setClip(boxX, boxY, dialogImage.getWidth(), dialogImage.getHeight());
            // The box is mirrored to point at the speaker. Except for kind 103, when the player is
            // right of the boss centre, speaker side 2 draws the box as is; otherwise side 1 does.
            if (BattleScene.playerX + BattleScene.frameWidths[0] / 2 >= posX + bodyWidth / 2 && kind != 103) {
                if (GameScreen.scene.speakerSides[dialogLine - 1] == 2) {
                    graphics.drawImage(dialogImage, boxX, boxY, 0);
                } else {
                    graphics.drawRegion(dialogImage, 0, 0, dialogImage.getWidth(), dialogImage.getHeight(), 2, boxX,
                            boxY, 0);
                }
            } else if (GameScreen.scene.speakerSides[dialogLine - 1] == 1) {
                graphics.drawImage(dialogImage, boxX, boxY, 0);
            } else {
                graphics.drawRegion(dialogImage, 0, 0, dialogImage.getWidth(), dialogImage.getHeight(), 2, boxX, boxY,
                        0);
            }
            graphics.setColor(0, 0, 0);
            // Wrapped lines go 8 pixels in, one font height apart, with the scene's popup image
            // near the box's lower right corner.
            for (int i = 0; i < lines.length; i++) {
                graphics.drawString(lines[i], boxX + 8, boxY + 1 + i * GameMenu.font.getHeight(), 0);
            }
            graphics.drawImage(GameScreen.scene.popupImage, boxX + dialogImage.getWidth() - 25,
                    boxY + dialogImage.getHeight() - 30, 0);
        }
        // images[7] is a strip of three slash frames side by side; step 0 also draws images[6] 34
        // pixels lower, 26 or 11 pixels in by facing.
        if (slashFrame >= 0) {
            graphics.setClip(slashX + Stage.scrollX + Stage.offsetX, slashY + Stage.scrollY + Stage.offsetY,
                    images[7].getWidth() / 3, images[7].getHeight());
            if (slashFrame == 0) {
                if (slashFacing == 1) {
                    graphics.drawImage(images[7], slashX + Stage.scrollX + Stage.offsetX,
                            slashY + Stage.scrollY + Stage.offsetY, 0);
                    graphics.setClip(slashX + Stage.scrollX + Stage.offsetX + 26,
                            slashY + Stage.scrollY + Stage.offsetY + 34, images[6].getWidth(), images[6].getHeight());
                    graphics.drawImage(images[6], slashX + Stage.scrollX + Stage.offsetX + 26,
                            slashY + Stage.scrollY + Stage.offsetY + 34, 0);
                } else {
                    graphics.drawRegion(images[7], 0, 0, images[7].getWidth() / 3, images[7].getHeight(), 2,
                            slashX + Stage.scrollX + Stage.offsetX, slashY + Stage.scrollY + Stage.offsetY, 0);
                    graphics.setClip(slashX + Stage.scrollX + Stage.offsetX + 11,
                            slashY + Stage.scrollY + Stage.offsetY + 34, images[6].getWidth(), images[6].getHeight());
                    graphics.drawRegion(images[6], 0, 0, images[6].getWidth(), images[6].getHeight(), 2,
                            slashX + Stage.scrollX + Stage.offsetX + 11, slashY + Stage.scrollY + Stage.offsetY + 34, 0);
                }
            } else if (slashFrame == 1) {
                if (slashFacing == 1) {
                    // Unmirrored steps draw the whole strip shifted left by a third (or two
                    // thirds) so the clip shows the second (or third) frame.
                    graphics.drawImage(images[7], slashX + Stage.scrollX + Stage.offsetX - images[7].getWidth() / 3,
                            slashY + Stage.scrollY, 0);
                } else {
                    // Mirrored steps cut the wanted third from the strip and flip it.
                    graphics.drawRegion(images[7], images[7].getWidth() / 3, 0, images[7].getWidth() / 3,
                            images[7].getHeight(), 2, slashX + Stage.scrollX + Stage.offsetX,
                            slashY + Stage.scrollY + Stage.offsetY, 0);
                }
            } else if (slashFrame == 2) {
                if (slashFacing == 1) {
                    graphics.drawImage(images[7],
                            slashX + Stage.scrollX + Stage.offsetX - (images[7].getWidth() / 3 << 1),
                            slashY + Stage.scrollY, 0);
                } else {
                    graphics.drawRegion(images[7], images[7].getWidth() / 3 << 1, 0, images[7].getWidth() / 3,
                            images[7].getHeight(), 2, slashX + Stage.scrollX + Stage.offsetX,
                            slashY + Stage.scrollY + Stage.offsetY, 0);
                }
            }
        }
        hitEffect.draw(graphics, BattleScene.hitLightImage, false);
        if (particles != null) {
            particles.render(graphics);
        }
        if (projectiles != null) {
            for (int i = 0; i < projectiles.length; i++) {
                BossProjectile projectile = projectiles[i];
                // images[10] is a vertical strip of projectile frames: 2 for kind 103 and 6 for
                // kind 106. Leftward or still shots draw the strip shifted up by frame times the
                // frame height, rightward ones a mirrored cut-out.
                Image image = images[10];
                if (projectile.state == 1) {
                    int frameHeight = image.getHeight() / 2;
                    if (projectile.kind == 106) {
                        frameHeight = image.getHeight() / 6;
                    }
                    graphics.setClip(projectile.posX + Stage.scrollX + Stage.offsetX,
                            projectile.posY + Stage.scrollY + Stage.offsetY, image.getWidth(), frameHeight);
                    if (projectile.speedX <= 0) {
                        graphics.drawImage(image, projectile.posX + Stage.scrollX + Stage.offsetX,
                                projectile.posY - projectile.frame * frameHeight + Stage.scrollY + Stage.offsetY, 0);
                    } else {
                        graphics.drawRegion(image, 0, projectile.frame * frameHeight, image.getWidth(), frameHeight, 2,
                                projectile.posX + Stage.scrollX + Stage.offsetX,
                                projectile.posY + Stage.scrollY + Stage.offsetY, 0);
                    }
                }
            }
        }
        if (dustEffects != null) {
            for (int i = 0; i < dustEffects.length; i++) {
                dustEffects[i].draw(graphics, BattleScene.dustImage, true);
            }
        }
        if (bigDustEffects != null) {
            for (int i = 0; i < bigDustEffects.length; i++) {
                bigDustEffects[i].draw(graphics, BattleScene.dustBigImage, true);
            }
        }
        // white flash, then a fading tiled overlay
        if (state == 103 && stateTicks > 30) {
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // Ticks 31 to 33 fill the screen white, ticks 34 to 39 tile the 40x40 overlay over a
            // 240x320 area, its alpha dropping as update rebuilds it.
            if (stateTicks < 34) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            } else if (stateTicks < 40) {
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 6; col++) {
                        graphics.drawImage(overlayImage, col * 40, row * 40, 0);
                    }
                }
            }
        }
        // The popup first draws the strip's first glyph at damageX, then each digit d in a clip,
        // shifting the strip left by (d + 1) glyph widths. The gap grows by one per digit: with
        // glyphs 8 wide, damage 35 draws 3 at +9 and 5 at +20.
        if (damageShown > 0) {
            int spacing = 0;
            int digits = GameScreen.digitCount(damageValue);
            int digitWidth = Enemy.bloodDigitsNormal.getWidth() / 11;
            int digitHeight = Enemy.bloodDigitsNormal.getHeight();
            int remaining = damageValue;
            if (damageCritical == 1) {
                digitWidth = Enemy.bloodDigitsCritical.getWidth() / 11;
                digitHeight = Enemy.bloodDigitsCritical.getHeight();
            }
            graphics.setClip(damageX + Stage.scrollX + Stage.offsetX, damageY + Stage.scrollY + Stage.offsetY,
                    digitWidth, digitHeight);
            if (damageCritical == 0) {
                graphics.drawImage(Enemy.bloodDigitsNormal, damageX + Stage.scrollX + Stage.offsetX,
                        damageY + Stage.scrollY + Stage.offsetY, 0);
            } else {
                graphics.drawImage(Enemy.bloodDigitsCritical, damageX + Stage.scrollX + Stage.offsetX,
                        damageY + Stage.scrollY + Stage.offsetY, 0);
            }
            // each digit is clipped out of a strip of 11 glyphs
            for (int i = 0; i < digits; i++) {
                spacing++;
                graphics.setClip(damageX + Stage.scrollX + Stage.offsetX + (i + 1) * (spacing + digitWidth),
                        damageY + Stage.scrollY + Stage.offsetY, digitWidth, digitHeight);
                // Once the remainder is below 10 it is drawn as it stands; until then the leading
                // digit is cut off by dividing by the matching power of ten.
                if (remaining < 10) {
                    if (damageCritical == 0) {
                        graphics.drawImage(Enemy.bloodDigitsNormal, damageX + Stage.scrollX + Stage.offsetX
                                + (i + 1) * (spacing + digitWidth) - (remaining + 1) * digitWidth,
                                damageY + Stage.scrollY + Stage.offsetY, 0);
                    } else {
                        graphics.drawImage(Enemy.bloodDigitsCritical, damageX + Stage.scrollX + Stage.offsetX
                                + (i + 1) * (spacing + digitWidth) - (remaining + 1) * digitWidth,
                                damageY + Stage.scrollY + Stage.offsetY, 0);
                    }
                } else {
                    if (damageCritical == 0) {
                        graphics.drawImage(Enemy.bloodDigitsNormal,
                                damageX + Stage.scrollX + Stage.offsetX + (i + 1) * (spacing + digitWidth)
                                        - (remaining / GameScreen.power(10, digits - 1 - i) + 1) * digitWidth,
                                damageY + Stage.scrollY + Stage.offsetY, 0);
                    } else {
                        graphics.drawImage(Enemy.bloodDigitsCritical,
                                damageX + Stage.scrollX + Stage.offsetX + (i + 1) * (spacing + digitWidth)
                                        - (remaining / GameScreen.power(10, digits - 1 - i) + 1) * digitWidth,
                                damageY + Stage.scrollY + Stage.offsetY, 0);
                    }
                    remaining %= GameScreen.power(10, digits - 1 - i);
                }
            }
        }
    }
}
