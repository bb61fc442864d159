/*
 * Runs one battle enemy with one of five behaviours, chosen by kind 1 to 5. init derives its stats
 * from kind and level and its frame sizes from the image set, and setState switches among the
 * numeric states 2, 3, 10, 11, 20, 21 and 51, loading that kind's frame and movement tables.
 * update advances one tick of animation, movement and decisions and hands the enemy to
 * GameScreen.scene's checkEnemyHit and hitEnemy, while updateAI picks the next state from the
 * player's position in BattleScene. takeDamage turns a hit into lost health and a floating number.
 * draw renders the sprite, level digit, health bar, damage digits and effects with the shared
 * Stage scroll. loadImages must run before any draw, and init before update or draw.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy {
  /**
   * update clamps posX to minX..maxX. init stores maxX minus the width of frame 0, so maxX bounds
   * the left edge and the base frame still ends at the given limit.
   */
  short minX;
  short maxX;
  short posX;
  short posY;
  /**
   * Copied from posX at the top of the non-kind-5 update, before any movement of that tick.
   */
  short prevX;
  /**
   * Rest point for kinds 2, 4 and 5, first set to the spawn position. Kind 2's updateAI moves it
   * on every call to follow the player. Kind 4 sinks back to homeY and lands its dive on it. Kind
   * 5 plays its path relative to it and clips its drawing and hitbox at its column.
   */
  private short homeX;
  private short homeY;
  /**
   * Hitbox in world coordinates, before Stage scroll. updateHitbox rebuilds it every tick, or kind
   * 5's own code in update does.
   */
  short boxX;
  short boxY;
  short boxWidth;
  short boxHeight;
  private short rangeX;
  /**
   * Reach strip for state 51, computed as a left edge attackX and a length attackY. For kind 1 it
   * lies just outside the facing side of the hitbox, and for kinds 4 and 5 just inside it. Outside
   * state 51 it collapses to posX with zero length.
   */
  short attackX;
  short attackY;
  /**
   * Indexed by frameList while in state 51. An entry of -1000 moves the strip about a thousand
   * pixels away for that frame, so only the frames with a real value place it near the enemy.
   */
  private short[] frontOffsets;
  private short[] attackOffsets;
  /**
   * Per-frame draw offsets, indexed by currentFrame. Facing 1 adds xOffsets and facing 2 subtracts
   * it, and both add yOffsets. Kind 5 does not use them.
   */
  private short[] xOffsets;
  private short[] yOffsets;
  /**
   * Filled in init from the image set. frameOffsetX[i] is how much wider image i is than image 0,
   * so facing 1 subtracts it to keep the right edge fixed as frames change width.
   */
  private short[] frameOffsetX;
  private short[] frameWidths;
  private short[] frameHeights;
  /**
   * Frame lists hold currentFrame values, that is image indices, and the suffixes P1 to P5 match
   * kinds 1 to 5. setState assigns the stun lists to state 2, walk to 3, attack to 10 and 11, jump
   * to 20, hurt to 21 and death to 51.
   */
  private static byte[] stunFramesP1 = new byte[]{0, 1};
  private static byte[] walkFramesP1 = new byte[]{0, 1};
  private static byte[] attackFramesP1 = new byte[]{4, 5, 5, 5, 5};
  private static byte[] jumpFramesP1 = new byte[]{6, 7, 7, 8, 9, 8};
  private static byte[] hurtFramesP1 = new byte[]{8};
  private static byte[] deathFramesP1 = new byte[]{2, 2, 3, 3, 3};
  /**
   * Per-update pixel steps, indexed by frameList. The attack lists move posX in states 10 and 11,
   * deathMoveP1 moves kind 1 along its facing in state 51, and the jump lists move posY in state
   * 20.
   */
  private static byte[] attackMoveP1 = new byte[]{3, -2, 1, -1, 1};
  private static byte[] deathMoveP1 = new byte[]{0, 0, -5, -2, -1};
  private static byte[] jumpMoveP1 = new byte[]{0, 1, 4, 0, 0, 0};
  private static byte[] stunFramesP2 = new byte[]{0, 1};
  private static byte[] walkFramesP2 = new byte[]{0, 1};
  private static byte[] attackFramesP2 = new byte[]{4, 5, 5};
  private static byte[] jumpFramesP2 = new byte[]{6};
  private static byte[] hurtFramesP2 = new byte[]{7};
  private static byte[] deathFramesP2 = new byte[]{0, 2, 0, 2, 0, 2, 0, 2, 3, 2};
  private static byte[] attackMoveP2 = new byte[]{2, -2, 1};
  private static byte[] jumpMoveP2 = new byte[]{10};
  private static byte[] stunFramesP3 = new byte[]{0, 1};
  private static byte[] attackFramesP3 = new byte[]{2};
  private static byte[] jumpFramesP3 = new byte[]{3, 4};
  private static byte[] hurtFramesP3 = new byte[]{4};
  private static byte[] deathFramesP3 = new byte[]{0, 1};
  private static byte[] stunFramesP4 = new byte[]{0, 1};
  private static byte[] attackFramesP4 = new byte[]{2, 3};
  private static byte[] jumpFramesP4 = new byte[]{3};
  private static byte[] hurtFramesP4 = new byte[]{6};
  private static byte[] deathFramesP4 = new byte[]{4, 5, 5, 5, 4, 4, 4};
  /**
   * Kind 4's dive in states 10 and 11. Entries 0 to 2 are each used once as x and y steps. After
   * that diveStepY[3] repeats as the fall speed while x slows by 8 - diveStage.
   */
  private static byte[] diveStepX = new byte[]{11, 10, 8, 5};
  private static byte[] diveStepY = new byte[]{-1, 0, 1, 7};
  /**
   * Kind 4 in state 51, by frameList. The x entries are added each update along the facing. The y
   * entries are absolute heights over homeY, so the enemy rises about 20 px and comes back down.
   */
  private static byte[] dyingOffsetX = new byte[]{0, -11, -10, -8, -5, -1, 0};
  private static byte[] dyingOffsetY = new byte[]{0, -20, -21, -18, 0, 0, 0};
  private static byte[] attackFramesP5 = new byte[]{4, 5};
  private static byte[] jumpFramesP5 = new byte[]{6};
  private static byte[] hurtFramesP5 = new byte[]{7, 8, 7, 8, 9};
  private static byte[] deathFramesP5 = new byte[]{0, 0, 0, 0, 1, 2, 3, 3};
  /**
   * Kind 5's path in state 51, one entry per frameList, the same length as deathFramesP5 and its
   * attackOffsets. Facing 1 adds pathX to homeX and facing 2 subtracts it, so the path swings out
   * up to 75 px from home and ends 46 px lower.
   */
  private static byte[] pathX = new byte[]{-20, -30, -50, -63, -75, -55, -27, -10};
  private static byte[] pathY = new byte[]{0, 0, 5, 10, 40, 45, 46, 46};
  /**
   * Set by setState for the new state. Both stay null where a kind has no table for that state,
   * and currentFrame then keeps its previous value.
   */
  private byte[] currentFrames;
  private byte[] moveSteps;
  /**
   * speed is copied into currentSpeed only on entering state 3, and the other states that reset it
   * set 0. Only kinds 1 and 4 apply currentSpeed to posX in update, along their facing.
   */
  private byte speed;
  private byte currentSpeed;
  /**
   * 1 or 2. Facing 1 moves posX down and draws images unmirrored. Facing 2 moves posX up and draws
   * through drawRegion with transform 2, a mirror.
   */
  byte facing;
  /**
   * One of 2, 3, 10, 11, 20, 21 or 51. It is changed here only through setState, so the frame
   * list, tick and timers always match it.
   */
  byte state;
  /**
   * frameList is the position in currentFrames. currentFrame is the image index read from it,
   * which draw and the hitbox use.
   */
  byte frameList;
  byte currentFrame;
  byte kind;
  /**
   * stateTimer counts updates in the current state and gates idle decisions and kind 5's attack.
   * moveTimer counts walking updates and ends a walk once it passes 100. attackTimer counts
   * updates since kind 4 last entered state 51.
   */
  private short stateTimer;
  private short moveTimer;
  private short attackTimer;
  /**
   * Kind 4's dive: -1 means no dive, 0 to 2 take table steps, 3 falls, and 4 to 6 play the landing
   * bounce before state 2.
   */
  private int diveStage;
  /**
   * tick counts updates for frame timing, and frameDelay is the number of updates per frame.
   * setState sets tick to -1, so in the non-kind-5 update the first frame lasts one update longer
   * than the later ones.
   */
  short tick;
  short frameDelay;
  int health;
  int maxHealth;
  private int level;
  /**
   * Cleared on entering state 10 or 11. Nothing in this class sets it back to true.
   */
  boolean active = true;
  /**
   * When false, no ParticleEmitter is made in states 20 and 21, and kind 1 also skips its state 20
   * hit spark.
   */
  private boolean hasEffect;
  /**
   * Kind 2's beam: a chargeW by chargeH rectangle at chargeX, chargeY. While charging is true,
   * update moves it toward the player until it lines up or chargeTimer passes 60.
   */
  private boolean charging;
  private short chargeX;
  private short chargeY;
  private short chargeW;
  private short chargeH;
  private int chargeTimer;
  ParticleEmitter effect;
  Effect hitSpark = new Effect();
  /**
   * Set by init from kind and level. attackPower is passed on with the beam and with every
   * particle. hitThreshold is the damage level that takeDamage compares each hit against.
   */
  int expReward;
  int attackPower;
  int hitThreshold;
  /**
   * Kind 3 only, 27 slots. Slots 0 to 7 burst on entering state 21, 8 to 10 take spawnAttack
   * shots, and 11 to 18 and 19 to 26 are two later waves in state 21.
   */
  private MovingSprite[] particles;
  /**
   * Shared strips loaded by loadImages. digitImage holds 10 digit cells for the level, the blood
   * strips hold 11 cells each for damage numbers, and barImage frames the health bar.
   */
  static Image barImage;
  private static Image digitImage;
  static Image bloodDigitsNormal;
  static Image bloodDigitsCritical;
  /**
   * Floating damage number. damageFlash is 1 while it shows and flashTick counts its updates.
   * damageX and damageY place it, damageShown is the amount, and critical picks the strip.
   */
  private short damageFlash;
  private short flashTick;
  private int damageShown;
  private short damageX;
  private short damageY;
  private byte critical;

  /**
   * Must run before draw, since draw and drawDamage read these images with no null check. The try
   * stops at the first failed load, which prints its stack trace and leaves that image and the
   * ones after it unset.
   */
  public static void loadImages() {
    try {
      Enemy.barImage = Image.createImage("/enemyBlank.png");
      Enemy.digitImage = Image.createImage("/number1.png");
      Enemy.bloodDigitsNormal = Image.createImage("/bloodNum1.png");
      Enemy.bloodDigitsCritical = Image.createImage("/bloodNum2.png");
    }
    catch(IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * kind must be 1 to 5, because the code after the branches reads frameWidths, which only those
   * branches fill. images[0] is the base frame against which widths, the hitbox and the health bar
   * are measured.
   */
  public final void init(Image[] images, byte kind, byte state, short posX, short posY, short minX, short maxX, boolean hasEffect, byte level) {
    this.tick = 0;
    this.posX = posX;
    this.posY = posY;
    this.level = level;
    this.state = state;
    this.kind = kind;
    this.hasEffect = hasEffect;
    if(this.kind == 1) {
      this.speed = 3;
      if(this.level < 6) {
        // Below level 6 each stat is a coefficient times 1.3, 1.4 or 1.5 to the power of level, in
        // integer maths. Kind 1 at level 2: expReward 3 * (169 / 100) = 3, statScale 225,
        // attackPower 2, hitThreshold 4, health 1125 / 100 = 11.
        this.expReward = 3 * (GameScreen.power(13, this.level) / GameScreen.power(10, this.level));
        int statScale = GameScreen.power(15, this.level);
        this.attackPower = statScale * 1 / GameScreen.power(10, this.level);
        this.hitThreshold = statScale * 2 / GameScreen.power(10, this.level);
        // Level 1 is fixed at 5 health, where the formula would give 15 * 5 / 10 = 7.
        if(this.level != 1) {
          this.health = (short)(statScale * 5 / GameScreen.power(10, this.level));
        }
        else {
          this.health = 5;
        }
      }
      else {
        // From level 6 the formula restarts from the level 6 value with exponents of level - 6, so
        // the powers stay small; 15 to the 8th alone would already exceed int range. Kind 1 at
        // level 7: expReward 3 * 4 * 13 / 10 = 15, attackPower 11 * 14 / 10 = 15, health 56 * 14 /
        // 10 = 78, hitThreshold 2 * 11 * 13 / 10 = 28.
        int expScale = GameScreen.power(13, this.level - 6);
        this.expReward = 3 * (GameScreen.power(13, 6) / GameScreen.power(10, 6)) * expScale / GameScreen.power(10, this.level - 6);
        int statScale = GameScreen.power(14, this.level - 6);
        this.attackPower = 1 * (GameScreen.power(15, 6) / GameScreen.power(10, 6)) * statScale / GameScreen.power(10, this.level - 6);
        this.health = (short)(5 * GameScreen.power(15, 6) / GameScreen.power(10, 6) * statScale / GameScreen.power(10, this.level - 6));
        int defenseScale = GameScreen.power(13, this.level - 6);
        this.hitThreshold = 2 * (GameScreen.power(15, 6) / GameScreen.power(10, 6)) * defenseScale / GameScreen.power(10, this.level - 6);
      }

      // Read only by draw, as the divisor for the health bar.
      this.maxHealth = this.health;
      this.xOffsets = new short[]{0, -1, 0, 0, 0, 0, 3, 3, 0, 0};
      this.yOffsets = new short[]{0, 0, -2, 2, 0, 0, 0, 0, 33, 32};
      this.frameOffsetX = new short[images.length];
      this.frameWidths = new short[images.length];
      this.frameHeights = new short[images.length];
      for(int i = 0; i < images.length; ++i) {
        this.frameWidths[i] = (short)images[i].getWidth();
        this.frameHeights[i] = (short)images[i].getHeight();
        this.frameOffsetX[i] = (short)(images[i].getWidth() - images[0].getWidth());
      }

      // Reach per frameList in state 51. With deathFramesP1's five entries, frames 0 and 1 are
      // pushed away and frames 2 to 4 reach 23 px.
      this.frontOffsets = new short[]{-1000, -1000, 0, 0, 0};
      this.attackOffsets = new short[]{-1000, -1000, 23, 23, 23};
      // rangeX is how much wider image 3 is than image 0. updateAI doubles it to widen the band in
      // which the enemy turns to attack.
      this.rangeX = (short)(this.frameOffsetX[3] - this.frameOffsetX[0]);
    }
    else if(this.kind == 2) {
      // Kind 2 starts with its home at the spawn point. updateAI replaces both coordinates on its
      // first call in state 2, 3, 10 or 11.
      this.homeX = this.posX;
      this.homeY = this.posY;
      this.speed = 3;
      if(this.level < 6) {
        this.expReward = GameScreen.power(13, this.level) * 4 / GameScreen.power(10, this.level);
        this.attackPower = GameScreen.power(15, this.level) * 2 / GameScreen.power(10, this.level);
        int statScale = GameScreen.power(15, this.level);
        this.hitThreshold = statScale * 1 / GameScreen.power(10, this.level);
        this.health = (short)(statScale * 4 / GameScreen.power(10, this.level));
      }
      else {
        int expScale = GameScreen.power(13, this.level - 6);
        this.expReward = 4 * (GameScreen.power(13, 6) / GameScreen.power(10, 6)) * expScale / GameScreen.power(10, this.level - 6);
        int damageScale = GameScreen.power(15, this.level - 6);
        this.attackPower = 2 * (GameScreen.power(15, 6) / GameScreen.power(10, 6)) * damageScale / GameScreen.power(10, this.level - 6);
        int defenseScale = GameScreen.power(15, this.level - 6);
        this.hitThreshold = 1 * (GameScreen.power(15, 6) / GameScreen.power(10, 6)) * defenseScale / GameScreen.power(10, this.level - 6);
        this.health = (short)(3 * (GameScreen.power(15, 6) / GameScreen.power(10, 6)) * defenseScale / GameScreen.power(10, this.level - 6));
      }

      this.maxHealth = this.health;
      // No beam is out after init, so the next time image 3 shows in state 51 a beam can start.
      this.charging = false;
      this.chargeX = 0;
      this.chargeY = 0;
      this.xOffsets = new short[]{10, -1, -1, 10, 0, 0, 3, 3};
      this.yOffsets = new short[]{-20, 0, 0, -20, 0, 0, 0, 0};
      this.frameOffsetX = new short[images.length];
      this.frameWidths = new short[images.length];
      this.frameHeights = new short[images.length];
      // Kind 2's beam uses xfAttackImage: full width, and half height as one strip cell, since draw
      // flips between the two halves.
      this.chargeW = (short)BattleScene.xfAttackImage.getWidth();
      this.chargeH = (short)(BattleScene.xfAttackImage.getHeight() / 2);
      for(int i = 0; i < images.length; ++i) {
        this.frameWidths[i] = (short)images[i].getWidth();
        this.frameHeights[i] = (short)images[i].getHeight();
        this.frameOffsetX[i] = (short)(images[i].getWidth() - images[0].getWidth());
      }

      this.frontOffsets = new short[]{-1000, -1000, 0, 0, 0};
      this.attackOffsets = new short[]{-1000, -1000, 23, 23, 23};
      this.rangeX = (short)(this.frameOffsetX[3] - this.frameOffsetX[0]);
    }
    else if(this.kind == 3) {
      // Kind 3 never walks: its speed is 0, and setState and update force facing 1 for it.
      this.speed = 0;
      if(this.level < 6) {
        this.expReward = GameScreen.power(13, this.level) * 6 / GameScreen.power(10, this.level);
        int statScale = GameScreen.power(14, this.level);
        this.attackPower = statScale * 4 / GameScreen.power(10, this.level);
        this.hitThreshold = statScale * 4 / GameScreen.power(10, this.level);
        this.health = (short)(statScale * 13 / GameScreen.power(10, this.level));
      }
      else {
        int statScale = GameScreen.power(13, this.level - 6);
        this.expReward = 6 * GameScreen.power(13, 6) / GameScreen.power(10, 6) * statScale / GameScreen.power(10, this.level - 6);
        this.attackPower = 4 * GameScreen.power(14, 6) / GameScreen.power(10, 6) * statScale / GameScreen.power(10, this.level - 6);
        this.hitThreshold = 4 * GameScreen.power(14, 6) / GameScreen.power(10, 6) * statScale / GameScreen.power(10, this.level - 6);
        this.health = (short)(13 * GameScreen.power(14, 6) / GameScreen.power(10, 6) * statScale / GameScreen.power(10, this.level - 6));
      }

      this.maxHealth = this.health;
      this.xOffsets = new short[]{0, 0, 0, -11, -8};
      this.yOffsets = new short[]{0, 0, 0, 20, 63};
      this.frameOffsetX = new short[images.length];
      this.frameWidths = new short[images.length];
      this.frameHeights = new short[images.length];
      for(int i = 0; i < images.length; ++i) {
        this.frameWidths[i] = (short)images[i].getWidth();
        this.frameHeights[i] = (short)images[i].getHeight();
        this.frameOffsetX[i] = (short)(images[i].getWidth() - images[0].getWidth());
      }

      this.frontOffsets = new short[]{-1000, -1000, 0, 0, 0};
      this.attackOffsets = new short[]{-1000, -1000, 23, 23, 23};
      this.rangeX = 30;
      // Kind 3's shot size is one of the six cells of mcAttack1Image, the same size spawnAttack
      // gives each particle.
      this.chargeW = (short)BattleScene.mcAttack1Image.getWidth();
      this.chargeH = (short)(BattleScene.mcAttack1Image.getHeight() / 6);
      // Kind 3 creates its particle array here. update and draw skip the particles when the array
      // is null.
      this.particles = new MovingSprite[27];
      for(int i = 0; i < this.particles.length; ++i) {
        this.particles[i] = new MovingSprite();
      }
    }
    else if(this.kind == 4) {
      this.homeX = this.posX;
      this.homeY = this.posY;
      this.speed = 3;
      if(this.level < 6) {
        this.expReward = GameScreen.power(13, this.level) * 9 / GameScreen.power(10, this.level);
        int statScale = GameScreen.power(13, this.level);
        this.attackPower = statScale * 8 / GameScreen.power(10, this.level);
        this.hitThreshold = statScale * 6 / GameScreen.power(10, this.level);
        this.health = (short)(GameScreen.power(13, this.level) * 35 / GameScreen.power(10, this.level));
      }
      else {
        int expScale = GameScreen.power(13, this.level - 6);
        this.expReward = 9 * GameScreen.power(13, 6) / GameScreen.power(10, 6) * expScale / GameScreen.power(10, this.level - 6);
        int statScale = GameScreen.power(13, this.level - 6);
        this.attackPower = 8 * GameScreen.power(13, 6) / GameScreen.power(10, 6) * statScale / GameScreen.power(10, this.level - 6);
        this.hitThreshold = 6 * GameScreen.power(13, 6) / GameScreen.power(10, 6) * statScale / GameScreen.power(10, this.level - 6);
        this.health = (short)(35 * GameScreen.power(13, 6) / GameScreen.power(10, 6) * statScale / GameScreen.power(10, this.level - 6));
      }

      this.maxHealth = this.health;
      this.xOffsets = new short[]{0, 1, 5, 5, 0, 15, 4};
      this.yOffsets = new short[]{0, 3, 3, 3, 7, 3, 28};
      this.frameOffsetX = new short[images.length];
      this.frameWidths = new short[images.length];
      this.frameHeights = new short[images.length];
      for(int i = 0; i < images.length; ++i) {
        this.frameWidths[i] = (short)images[i].getWidth();
        this.frameHeights[i] = (short)images[i].getHeight();
        this.frameOffsetX[i] = (short)(images[i].getWidth() - images[0].getWidth());
      }

      // Kind 4 has reach only at frameList 1 to 3 of its seven-entry state 51 list, at 55 px.
      this.frontOffsets = new short[]{-1000, 0, 0, 0, -1000, -1000, -1000};
      this.attackOffsets = new short[]{-1000, 55, 55, 55, -1000, -1000, -1000};
      this.rangeX = 60;
    }
    else if(this.kind == 5) {
      this.homeX = this.posX;
      this.homeY = this.posY;
      // Kind 5 does not walk and is not driven by updateAI. Its own update branch moves it along
      // pathX and pathY instead.
      this.speed = 0;
      if(this.level < 6) {
        int expScale = GameScreen.power(13, this.level);
        this.expReward = expScale * 13 / GameScreen.power(10, this.level);
        this.hitThreshold = expScale * 5 / GameScreen.power(10, this.level);
        int statScale = GameScreen.power(13, this.level);
        this.attackPower = statScale * 12 / GameScreen.power(10, this.level);
        this.health = (short)(statScale * 28 / GameScreen.power(10, this.level));
      }
      else {
        int expScale = GameScreen.power(13, this.level - 6);
        this.expReward = 13 * GameScreen.power(13, 6) / GameScreen.power(10, 6) * expScale / GameScreen.power(10, this.level - 6);
        int statScale = GameScreen.power(13, this.level - 6);
        this.hitThreshold = 5 * GameScreen.power(13, 6) / GameScreen.power(10, 6) * statScale / GameScreen.power(10, this.level - 6);
        this.health = (short)(28 * GameScreen.power(13, 6) / GameScreen.power(10, 6) * statScale / GameScreen.power(10, this.level - 6));
        int damageScale = GameScreen.power(12, this.level - 6);
        this.attackPower = 12 * GameScreen.power(13, 6) / GameScreen.power(10, 6) * damageScale / GameScreen.power(10, this.level - 6);
      }

      this.maxHealth = this.health;
      this.xOffsets = new short[]{0, 0, 0, 0, 0, 0, 54, 53, 53, 53};
      this.yOffsets = new short[]{0, 7, 14, 19, 11, 11, 37, 35, 36, 33};
      this.frameOffsetX = new short[images.length];
      this.frameWidths = new short[images.length];
      this.frameHeights = new short[images.length];
      for(int i = 0; i < images.length; ++i) {
        this.frameWidths[i] = (short)images[i].getWidth();
        this.frameHeights[i] = (short)images[i].getHeight();
        this.frameOffsetX[i] = (short)(images[i].getWidth() - images[0].getWidth());
      }

      // Kind 5 has reach only at frameList 4 and 5 of its eight path steps: 55 px, then 40.
      this.frontOffsets = new short[]{-1000, -1000, -1000, -1000, 0, 0, -1000, -1000};
      this.attackOffsets = new short[]{-1000, -1000, -1000, -1000, 55, 40, -1000, -1000};
      this.rangeX = 60;
    }

    this.minX = minX;
    this.maxX = (short)(maxX - this.frameWidths[0]);
    // Kinds other than 5 face the player, with facing 1 when the player is left of posX. Kind 5
    // faces by which side of minX it spawned on, with facing 1 when it is right of minX.
    if(this.kind != 5) {
      if(BattleScene.playerX < this.posX) {
        this.facing = 1;
      }
      else {
        this.facing = 2;
      }
    }
    else if(this.posX > this.minX) {
      this.facing = 1;
    }
    else {
      this.facing = 2;
    }

    // setState loads the frame list and timers for the start state. The damage number is cleared
    // so none from earlier shows.
    this.setState(this.state);
    this.flashTick = 0;
    this.damageFlash = 0;
  }

  /**
   * Launches one kind 3 shot at a random spot around posX and posY into slots 8 to 10, then
   * re-runs updateAI. It is called on entering state 51 and once per frame while in that state.
   */
  private void spawnAttack() {
    // The offsets range over -30 to 39 in x and -20 to 69 in y.
    int offsetX = Math.abs(GameScreen.random.nextInt()) % 70 - 30;
    int offsetY = Math.abs(GameScreen.random.nextInt()) % 90 - 20;
    int slot = 0;
    byte minFrame = Byte.MAX_VALUE;
    // The first free slot wins. Slot 0 lies outside 8 to 10, so it doubles as the not-found
    // marker.
    for(int i = 8; i < 11; ++i) {
      if(!this.particles[i].active) {
        slot = i;
        break;
      }
    }

    // all slots busy: take the one with the lowest frame
    if(slot == 0) {
      for(int i = 8; i < 11; ++i) {
        if(this.particles[i].frame < minFrame) {
          minFrame = this.particles[i].frame;
          slot = i;
        }
      }
    }

    this.particles[slot].reset((byte)1, (byte)6, 2, (short)(this.posX + offsetX), (short)(this.posY + offsetY), (short)BattleScene.mcAttack1Image.getWidth(), (short)(BattleScene.mcAttack1Image.getHeight() / 6), 0, 0, this.attackPower);
    // When this is called from setState, state is already 51, so updateAI can only send kind 3
    // back to state 2 here and never re-enters 51.
    this.updateAI();
  }

  /**
   * Rebuilds the hitbox and reach strip from posX and posY after movement, as the last step of
   * each non-kind-5 tick. The width always comes from frame 0 and the height from the current
   * frame.
   */
  public void updateHitbox() {
    if(this.facing == 1) {
      // The hitbox is 9 px narrower than frame 0 and starts 2 px in when facing 1, or 8 px in when
      // facing 2.
      this.boxX = (short)(this.posX + 2);
      this.boxWidth = (short)(this.frameWidths[0] - 9);
      if(this.state == 51) {
        if(this.kind == 1) {
          // Facing 1: kind 1's strip ends at the hitbox's left side, and kind 4's starts at that
          // side and lies inside the box.
          this.attackX = (short)(this.boxX - this.attackOffsets[this.frameList]);
          this.attackY = this.attackOffsets[this.frameList];
        }
        else if(this.kind == 4) {
          this.attackX = this.boxX;
          this.attackY = this.attackOffsets[this.frameList];
        }
      }
      else {
        this.attackX = this.posX;
        this.attackY = 0;
      }
    }
    else {
      this.boxX = (short)(this.posX + 8);
      this.boxWidth = (short)(this.frameWidths[0] - 9);
      if(this.state == 51) {
        if(this.kind == 1) {
          this.attackX = (short)(this.boxX + this.boxWidth + this.frontOffsets[this.frameList]);
          this.attackY = this.attackOffsets[this.frameList];
        }
        else if(this.kind == 4) {
          this.attackX = (short)(this.boxX + this.boxWidth - this.attackOffsets[this.frameList]);
          this.attackY = this.attackOffsets[this.frameList];
        }
      }
      else {
        this.attackX = this.posX;
        this.attackY = 0;
      }
    }

    // Vertically the box starts 5 px below posY and is 8 px shorter than the current frame, so it
    // follows frames of different heights.
    this.boxY = (short)(this.posY + 5);
    this.boxHeight = (short)(this.frameHeights[this.currentFrame] - 8);
  }

  /**
   * Enters a state. It resets the animation to the first entry and clears the tables, then loads
   * that kind's frames, moves and timers. For states 10, 11, 20 and 21 it also starts sparks,
   * emitters or particles.
   */
  public void setState(byte state) {
    // With tick at -1, the next update brings it to 0, which never advances a frame. So with
    // frameDelay 2 the first frame stays for three updates and the rest for two.
    this.tick = -1;
    this.frameList = 0;
    this.state = state;
    this.currentFrames = null;
    this.moveSteps = null;
    int hitStyle = 1;
    switch(this.state) {
      case 2:
        this.stateTimer = 0;
        this.moveTimer = 0;
        this.currentSpeed = 0;
        // Kind 5 in state 2 is hidden and still. It returns with currentFrames null, which update
        // and draw never read in that state.
        if(this.kind == 5) {
          return;
        }

        if(this.kind == 1) {
          this.frameDelay = 3;
          this.currentFrames = Enemy.stunFramesP1;
          break;
        }

        if(this.kind == 2) {
          this.frameDelay = 2;
          this.currentFrames = Enemy.stunFramesP2;
          break;
        }

        if(this.kind == 3) {
          this.frameDelay = 2;
          this.currentFrames = Enemy.stunFramesP3;
          break;
        }

        if(this.kind == 4) {
          // diveStage -1 marks that no dive is in progress, so a later state 10 or 11 on the
          // ground does not start one.
          this.diveStage = -1;
          this.frameDelay = 2;
          this.currentFrames = Enemy.stunFramesP4;
        }
        break;
      case 3:
        this.stateTimer = 0;
        this.moveTimer = 0;
        this.currentSpeed = this.speed;
        // A walk that starts at either bound turns inward first.
        if(this.posX <= this.minX) {
          this.facing = 2;
        }
        else if(this.posX >= this.maxX) {
          this.facing = 1;
        }

        if(this.kind == 1) {
          this.frameDelay = 3;
          this.currentFrames = Enemy.walkFramesP1;
          break;
        }

        if(this.kind == 2) {
          this.frameDelay = 2;
          this.currentFrames = Enemy.walkFramesP2;
        }
        break;
      case 10:
        // State 10 keeps facing 1 while its steps push posX up, and state 11 does the reverse, so
        // the enemy is knocked back away from its facing.
        this.facing = 1;
        this.active = false;
        this.stateTimer = 0;
        this.moveTimer = 0;
        this.currentSpeed = 0;
        this.frameDelay = 2;
        // The hit spark style follows critHit. drawDamage makes the same choice through critical.
        if(GameScreen.scene.critHit) {
          hitStyle = 2;
        }

        if(this.kind == 1) {
          this.hitSpark.start((short)(this.posX - 10), this.posY, (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          this.moveSteps = Enemy.attackMoveP1;
          this.currentFrames = Enemy.attackFramesP1;
          break;
        }

        if(this.kind == 2) {
          this.hitSpark.start((short)(this.posX + 3), (short)(this.posY - 10), (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          this.moveSteps = Enemy.attackMoveP2;
          this.currentFrames = Enemy.attackFramesP2;
          break;
        }

        if(this.kind == 3) {
          this.hitSpark.start((short)(this.posX + 3), (short)(this.posY + 20), (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          this.currentFrames = Enemy.attackFramesP3;
          break;
        }

        if(this.kind == 4) {
          // Kind 4 dives only when hit in the air, above homeY. On the ground diveStage keeps its
          // earlier value.
          if(this.posY < this.homeY) {
            this.diveStage = 0;
          }

          this.hitSpark.start((short)(this.posX - 10), this.posY, (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          this.currentFrames = Enemy.attackFramesP4;
          break;
        }

        if(this.kind == 5) {
          this.hitSpark.start((short)(this.posX - 10), this.posY, (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          this.currentFrames = Enemy.attackFramesP5;
          // Kind 5 is put at the path's lowest point, homeY + 46. update then slides it 5 px a
          // tick toward homeX.
          this.posY = (short)(this.homeY + Enemy.pathY[Enemy.pathY.length - 1]);
        }
        break;
      case 11:
        this.facing = 2;
        this.active = false;
        this.stateTimer = 0;
        this.moveTimer = 0;
        this.currentSpeed = 0;
        this.frameDelay = 2;
        if(GameScreen.scene.critHit) {
          hitStyle = 2;
        }

        if(this.kind == 1) {
          this.hitSpark.start((short)(this.posX - 10), this.posY, (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          this.moveSteps = Enemy.attackMoveP1;
          this.currentFrames = Enemy.attackFramesP1;
          break;
        }

        if(this.kind == 2) {
          this.hitSpark.start((short)(this.posX + 3), (short)(this.posY - 10), (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          this.moveSteps = Enemy.attackMoveP2;
          this.currentFrames = Enemy.attackFramesP2;
          break;
        }

        if(this.kind == 3) {
          this.hitSpark.start((short)(this.posX + 3), (short)(this.posY + 20), (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          this.currentFrames = Enemy.attackFramesP3;
          break;
        }

        if(this.kind == 4) {
          if(this.posY < this.homeY) {
            this.diveStage = 0;
          }

          this.hitSpark.start((short)(this.posX - 10), this.posY, (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          this.currentFrames = Enemy.attackFramesP4;
          break;
        }

        if(this.kind == 5) {
          // The spark is never placed further left than homeX + frameWidths[1] - 20.
          if(this.posX - 10 > this.homeX + this.frameWidths[1] - 20) {
            this.hitSpark.start((short)(this.posX - 10), this.posY, (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          }
          else {
            this.hitSpark.start((short)(this.homeX + this.frameWidths[1] - 20), this.posY, (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          }

          this.currentFrames = Enemy.attackFramesP5;
          this.posY = (short)(this.homeY + Enemy.pathY[Enemy.pathY.length - 1]);
        }
        break;
      case 20:
        this.stateTimer = 0;
        this.moveTimer = 0;
        this.currentSpeed = 0;
        // Zeroing health keeps draw's bar maths from going negative and hides the bar, however
        // large the final hit was.
        this.health = 0;
        this.frameDelay = 2;
        if(GameScreen.scene.critHit) {
          hitStyle = 2;
        }

        // expReward is credited as experience on defeat.
        GameScreen.scene.addExp(this.expReward);
        if(this.kind == 1) {
          if(this.hasEffect) {
            this.effect = new ParticleEmitter();
            this.effect.configure((byte)41, (byte)1, this.posX, this.posY, this.frameWidths[0], this.frameHeights[0]);
            this.hitSpark.start((short)(this.posX - 10), this.posY, (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          }

          // Kind 1 drops 10 px in all: 1 px on each of frame 1's two updates and 4 px on each of
          // frame 2's. It switches to state 21 when its six frames run out.
          this.moveSteps = Enemy.jumpMoveP1;
          this.currentFrames = Enemy.jumpFramesP1;
          break;
        }

        if(this.kind == 2) {
          this.hitSpark.start((short)(this.posX + 3), (short)(this.posY - 10), (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          // jumpMoveP2's single entry of 10 makes kind 2 fall 10 px every update until update
          // lands it on a tile.
          this.moveSteps = Enemy.jumpMoveP2;
          this.currentFrames = Enemy.jumpFramesP2;
          break;
        }

        if(this.kind == 3) {
          this.hitSpark.start((short)(this.posX + 3), (short)(this.posY + 20), (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          this.currentFrames = Enemy.jumpFramesP3;
          break;
        }

        if(this.kind == 4) {
          this.hitSpark.start((short)(this.posX + 3), (short)(this.posY - 10), (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          this.currentFrames = Enemy.jumpFramesP4;
          break;
        }

        if(this.kind == 5) {
          // Kind 5 is thrown 10 px up and out of its home column. Facing 1 shifts it 10 px left,
          // or 5 px right overall if that would pass one frame width left of home. Facing 2 shifts
          // it 40 px right, and at least to homeX + frameWidths[1] + 10.
          if(this.facing == 1) {
            this.posX = (short)(this.posX - 10);
            this.posY = (short)(this.posY - 10);
            if(this.posX < this.homeX - this.frameWidths[1]) {
              this.posX = (short)(this.posX + 15);
            }

            this.hitSpark.start((short)(this.posX - 10), (short)(this.posY + 10), (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          }
          else {
            this.posX = (short)(this.posX + 40);
            this.posY = (short)(this.posY - 10);
            if(this.posX < this.homeX + this.frameWidths[1]) {
              this.posX = (short)(this.homeX + this.frameWidths[1] + 10);
            }

            this.hitSpark.start((short)(this.posX + 10), (short)(this.posY + 10), (byte)4, 3, (short)0, (short)0, (byte)hitStyle);
          }

          this.currentFrames = Enemy.jumpFramesP5;
        }
        break;
      case 21:
        // Emitter types 42, 43 and 44 go with kinds 2, 3 and 4. Kind 1 gets no emitter in this
        // state.
        if(this.kind == 2 || this.kind == 3 || this.kind == 4) {
          int effectType = 42;
          if(this.kind == 3) {
            effectType = 43;
          }
          else if(this.kind == 4) {
            effectType = 44;
          }

          if(this.hasEffect) {
            this.effect = new ParticleEmitter();
            this.effect.configure((byte)effectType, (byte)1, this.posX, (short)(this.posY - 10), this.frameWidths[0], this.frameHeights[0]);
          }
        }

        this.frameDelay = 2;
        if(this.kind == 1) {
          this.currentFrames = Enemy.hurtFramesP1;
          break;
        }

        if(this.kind == 2) {
          this.currentFrames = Enemy.hurtFramesP2;
          break;
        }

        if(this.kind == 3) {
          // Eight particles with pathType 0 to 7 start together from posX + 26, posY + 55. update
          // launches two more waves of eight later in this same state.
          for(byte i = 0; i < 8; ++i) {
            this.particles[i].pathType = i;
            this.particles[i].reset((byte)2, (byte)2, 2, (short)(this.posX + 26), (short)(this.posY + 55), (short)BattleScene.doubleLightImage.getWidth(), (short)(BattleScene.doubleLightImage.getHeight() / 2), -2, 0, this.attackPower);
          }

          this.currentFrames = Enemy.hurtFramesP3;
          break;
        }

        if(this.kind == 4) {
          this.currentFrames = Enemy.hurtFramesP4;
          break;
        }

        if(this.kind == 5) {
          if(this.hasEffect) {
            this.effect = new ParticleEmitter();
            // Sized to image 9, the last entry of hurtFramesP5, with a few pixels of margin.
            this.effect.configure((byte)45, (byte)1, (short)(this.posX - 5), (short)(this.posY - 2), (short)(this.frameWidths[9] + 6), (short)(this.frameHeights[9] + 5));
          }

          // With frameDelay 1, the five hurt frames pass one per update after the first, then hold
          // on image 9.
          this.frameDelay = 1;
          this.currentFrames = Enemy.hurtFramesP5;
        }
        break;
      case 51:
        this.stateTimer = 0;
        this.currentSpeed = 0;
        this.frameDelay = 3;
        // Kind 1 lunges along its facing. Frames 2 to 4 move it 5, 2 and 1 px per update for three
        // updates each, 24 px in all, before the list ends and setState(2) follows.
        if(this.kind == 1) {
          this.moveSteps = Enemy.deathMoveP1;
          this.currentFrames = Enemy.deathFramesP1;
          break;
        }

        if(this.kind == 2) {
          this.currentFrames = Enemy.deathFramesP2;
          break;
        }

        if(this.kind == 3) {
          this.spawnAttack();
          this.currentFrames = Enemy.deathFramesP3;
          break;
        }

        if(this.kind == 4) {
          this.frameDelay = 2;
          // attackTimer restarts, so kind 4's idle updateAI waits until more than 5 updates have
          // passed since this attack began.
          this.attackTimer = 0;
          this.currentFrames = Enemy.deathFramesP4;
          break;
        }

        if(this.kind == 5) {
          this.frameDelay = 1;
          // Kind 5 starts its path from home. currentFrame is set now because update reaches
          // setState(51) after that tick's frame was picked, and the hitbox code later in the same
          // update reads it.
          this.posX = this.homeX;
          this.posY = this.homeY;
          this.currentFrames = Enemy.deathFramesP5;
          this.currentFrame = this.currentFrames[this.frameList];
        }
        break;
      default:
        break;
    }

    // Kind 3 always ends up facing 1, whatever its branch set.
    if(this.kind == 3) {
      this.facing = 1;
    }
  }

  /**
   * Turns raw damage into lost health, measured against hitThreshold. The base is a fifth of the
   * smaller of the two, and a squared bonus or penalty is added for the gap. Threshold 4, damage
   * 10: base 4 / 5 = 0, raised to 1; bonus 36 / 4 / 2 = 4; total 5. Damage 30 gives 1 + 84 = 85,
   * so large hits grow quadratically.
   */
  public void takeDamage(byte state, int damage) {
    int base = this.hitThreshold / 5;
    if(damage < this.hitThreshold) {
      base = damage / 5;
    }

    if(base < 1) {
      base = 1;
    }

    // Damage 2 against a threshold of 4 gives 4 / 4 / 2 = 0, so the sign rule makes the bonus -1,
    // and the total of 0 is raised to 1. Every hit costs between 1 and 999.
    int bonus = GameScreen.power(damage - this.hitThreshold, 2) / this.hitThreshold / 2;
    if(bonus == 0) {
      if(damage > this.hitThreshold) {
        bonus = 1;
      }
      else if(damage < this.hitThreshold) {
        bonus = -1;
      }
    }
    else if(damage < this.hitThreshold) {
      bonus = -bonus;
    }

    int total = base + bonus;
    if(total < 1) {
      total = 1;
    }
    else if(total > 999) {
      total = 999;
    }

    // An enemy that survives enters the state the caller passed, unless kind is 100. A fatal hit
    // goes to state 20, which zeroes health.
    this.health -= total;
    if(this.health > 0) {
      if(this.kind != 100) {
        this.setState(state);
      }
    }
    else {
      this.setState((byte)20);
    }

    // The number appears at the enemy's position, 5 px down, and update makes it rise.
    this.damageFlash = 1;
    this.flashTick = 0;
    this.damageX = this.posX;
    this.damageY = (short)(this.posY + 5);
    this.damageShown = total;
    if(GameScreen.scene.critHit) {
      this.critical = 1;
      return;
    }

    this.critical = 0;
  }

  /**
   * Chooses the next state from BattleScene's player and target positions. Kind 2 hovers near the
   * player and attacks once it comes to rest. Other kinds test whether the target is in their area
   * and then attack, walk or idle. It is called by update, by spawnAttack and at the end of the
   * state 10 and 11 frame lists.
   */
  private void updateAI() {
    if(this.kind == 2) {
      if(this.state == 3 || this.state == 2 || this.state == 10 || this.state == 11) {
        // Kind 2's home is 70 px above playerY, but never above 0.
        if(BattleScene.playerY - 70 > 0) {
          this.homeY = (short)(BattleScene.playerY - 70);
        }
        else {
          this.homeY = 0;
        }

        // Let d = posX - playerX. If d > 80 or 0 <= d < 60, home goes 70 px right of the player.
        // If d < -80 or -60 < d < 0, it goes 70 px left. If 60 <= |d| <= 80, home stays as it was.
        // Player at 100 and enemy at 200: home becomes 170.
        if(this.posX - BattleScene.playerX <= 80) {
          if(this.posX - BattleScene.playerX < -80) {
            this.homeX = (short)(BattleScene.playerX - 70);
          }
          else if(this.posX - BattleScene.playerX > -60 && this.posX - BattleScene.playerX < 60) {
            if(this.posX - BattleScene.playerX < 0) {
              this.homeX = (short)(BattleScene.playerX - 70);
            }
            else {
              this.homeX = (short)(BattleScene.playerX + 70);
            }
          }
        }
        else {
          this.homeX = (short)(BattleScene.playerX + 70);
        }

        boolean moved = false;
        // The enemy moves one pixel per call on each axis, with a 10 px dead zone around home.
        // Decreasing steps stop at 0.
        if(this.posY > this.homeY + 10) {
          if(this.posY > 0) {
            --this.posY;
          }

          moved = true;
        }
        else if(this.posY < this.homeY - 10) {
          ++this.posY;
          moved = true;
        }

        if(this.posX > this.homeX + 10) {
          if(this.posX > 0) {
            --this.posX;
          }

          moved = true;
        }
        else if(this.posX < this.homeX - 10) {
          ++this.posX;
          moved = true;
        }

        // While moving it keeps facing the player, with facing 2 when it is left of playerX.
        if(moved) {
          if(this.posX < BattleScene.playerX) {
            this.facing = 2;
            return;
          }

          this.facing = 1;
          return;
        }

        // Once it is within 10 px of home on both axes it enters state 51, unless a beam is still
        // out.
        if(!this.charging) {
          this.setState((byte)51);
        }
      }

      return;
    }

    // Area test: targetX must be within rangeX of minX..maxX, and groundY must be between half and
    // one and a half hitbox heights below boxY. A 40 px box needs groundY 21 to 59 px below boxY.
    if(BattleScene.targetX + this.rangeX > this.minX && BattleScene.targetX - this.rangeX < this.maxX && BattleScene.groundY - this.boxY > this.boxHeight / 2 && BattleScene.groundY - this.boxY < this.boxHeight * 3 / 2) {
      // Outside states 2, 3, 10 and 11, only kind 3 reacts here: in state 51 it goes idle when the
      // target leaves its band.
      if(this.state != 2 && this.state != 3 && this.state != 10 && this.state != 11) {
        if(this.kind == 3 && this.state == 51 && (BattleScene.targetX - this.boxX >= this.boxWidth + (this.rangeX << 1) || BattleScene.targetX - this.boxX <= -BattleScene.hitRangeX - (this.rangeX << 1))) {
          this.setState((byte)2);
          return;
        }
      }
      else if(BattleScene.targetX - this.boxX < this.boxWidth + (this.rangeX << 1) && BattleScene.targetX - this.boxX > -BattleScene.hitRangeX - (this.rangeX << 1)) {
        // If the target is more than half of hitRangeX right of boxX, the enemy takes facing 2 and
        // attacks. If it is at least that far left, the enemy takes facing 1 and attacks.
        if(BattleScene.targetX - this.boxX > BattleScene.hitRangeX / 2) {
          if(this.kind != 3) {
            this.facing = 2;
          }

          this.setState((byte)51);
        }
        else if(BattleScene.targetX - this.boxX <= -BattleScene.hitRangeX / 2) {
          if(this.kind != 3) {
            this.facing = 1;
          }

          this.setState((byte)51);
        }
        else if(BattleScene.targetX - this.boxX >= 0 && BattleScene.targetX - this.boxX <= BattleScene.hitRangeX / 2) {
          if(this.kind != 3) {
            this.facing = 1;
            if(this.kind != 4 && this.state != 3) {
              this.setState((byte)3);
            }
          }
          else {
            this.setState((byte)2);
          }
        }
        else if(BattleScene.targetX - this.boxX < 0 && BattleScene.targetX - this.boxX >= -BattleScene.hitRangeX / 2) {
          if(this.kind != 3) {
            this.facing = 2;
            if(this.kind != 4 && this.state != 3) {
              this.setState((byte)3);
            }
          }
          else {
            this.setState((byte)2);
          }
        }
      }
      else if(BattleScene.targetX - this.boxX > this.boxWidth) {
        if(this.kind != 3) {
          this.facing = 2;
          if(this.kind != 4 && this.state != 3) {
            this.setState((byte)3);
          }
        }
        else if(this.state == 51 || this.state == 10 || this.state == 11) {
          this.setState((byte)2);
          return;
        }
      }
      else if(BattleScene.targetX - this.boxX < -BattleScene.hitRangeX) {
        if(this.kind != 3) {
          this.facing = 1;
          if(this.kind != 4 && this.state != 3) {
            this.setState((byte)3);
          }
        }
        else if(this.state == 51 || this.state == 10 || this.state == 11) {
          this.setState((byte)2);
          return;
        }
      }
    }
    else {
      // Target out of the area: kind 4 holds, kind 3 goes idle unless it is in state 20 or 21, and
      // kind 1 starts walking from state 2, 10 or 11.
      if(this.kind == 4 || this.kind == 3) {
        if(this.kind == 3 && this.state != 20 && this.state != 21) {
          this.setState((byte)2);
          return;
        }

        return;
      }

      if(this.state == 2 || this.state == 10 || this.state == 11) {
        this.setState((byte)3);
      }
    }

    // A walk that crossed a bound is put back on that bound and stops.
    if(this.state == 3) {
      if(this.posX < this.minX) {
        this.posX = this.minX;
        this.setState((byte)2);
        return;
      }

      if(this.posX > this.maxX) {
        this.posX = this.maxX;
        this.setState((byte)2);
      }
    }
  }

  /**
   * One tick. Kind 5 takes its own branch and returns. Other kinds update particles, kind 2's beam
   * and the emitter. Outside state 21 they then run, in this order: timers and decisions, state
   * motion, frame advance, facing motion, hit checks, bounds and hitbox. In state 21 only kind 3
   * acts, with its two particle waves.
   */
  public void update() {
    // The damage number rises 3 px a tick for 9 updates, 27 px in all, then hides.
    if(this.damageFlash > 0) {
      ++this.flashTick;
      this.damageY = (short)(this.damageY - 3);
      if(this.flashTick > 8) {
        this.flashTick = 0;
        this.damageFlash = 0;
      }
    }

    // Kind 5 never resets tick, so with frameDelay 1 its frames advance every update after the
    // first.
    if(this.kind == 5) {
      ++this.tick;
      ++this.stateTimer;
      if(this.effect != null) {
        this.effect.update();
      }

      this.hitSpark.update();
      if(this.state != 21) {
        if(this.state != 2) {
          if(this.tick % this.frameDelay == 0 && this.tick != 0) {
            ++this.frameList;
            if(this.frameList >= this.currentFrames.length) {
              // At the end of the list, state 51 returns to state 2, states 10 and 11 hold the
              // last frame, and the other states loop.
              if(this.state == 51) {
                this.setState((byte)2);
              }
              else if(this.state != 10 && this.state != 11) {
                this.frameList = 0;
              }
              else {
                this.frameList = (byte)(this.currentFrames.length - 1);
              }
            }
          }

          if(this.state == 2) {
            return;
          }

          if(this.currentFrames != null) {
            this.currentFrame = this.currentFrames[this.frameList];
          }
          else {
            this.currentFrame = 0;
          }

          // States 10 and 11 slide 5 px a tick toward homeX. Once past it, posX snaps onto homeX
          // and the enemy enters state 2.
          if(this.state == 10) {
            this.posX = (short)(this.posX + 5);
            if(this.posX > this.homeX) {
              this.posX = this.homeX;
              this.setState((byte)2);
              if(this.state == 2) {
                return;
              }
            }
          }
          else if(this.state == 11) {
            this.posX = (short)(this.posX - 5);
            if(this.posX < this.homeX) {
              this.posX = this.homeX;
              this.setState((byte)2);
              if(this.state == 2) {
                return;
              }
            }
          }
          else if(this.state == 20) {
            // Falls 8px a tick until it meets a platform whose hidden is 8 or 2 and that lies
            // below home. It then rests 2px into that platform.
            this.posY = (short)(this.posY + 8);
            for(int i = 0; i < GameScreen.world.tiles.length; ++i) {
              if((GameScreen.world.tiles[i].kind == 8 || GameScreen.world.tiles[i].kind == 2)
                  && this.posX <= GameScreen.world.tiles[i].drawX + GameScreen.world.tiles[i].drawW
                  && this.posX + this.frameWidths[this.currentFrame] >= GameScreen.world.tiles[i].drawX
                  && this.posY <= GameScreen.world.tiles[i].drawY + GameScreen.world.tiles[i].drawH
                  && this.posY + this.frameHeights[this.currentFrame] >= GameScreen.world.tiles[i].drawY
                  && GameScreen.world.tiles[i].drawY > this.homeY) {
                if(this.facing == 1) {
                  this.posX = this.posX;
                }
                else {
                  this.posX = this.posX;
                }

                this.posY = (short)(GameScreen.world.tiles[i].drawY - this.frameHeights[this.currentFrame] + 2);
                this.setState((byte)21);
              }
            }
          }
        }

        if(this.state != 20) {
          if(this.facing == 1) {
            // Attack trigger. The player's ground must lie within 20 px of homeY + 75 (under 20 px
            // for facing 1), kind 5 must have spent over 30 updates in the current state, and the
            // target must be on its side of minX. Facing 1 needs targetX + hitRangeX at or right
            // of minX, and facing 2 needs targetX at or left of it.
            if(Math.abs(this.homeY + 75 - BattleScene.groundY) < 20 && BattleScene.targetX + BattleScene.hitRangeX >= this.minX && this.stateTimer > 30 && this.state != 51) {
              this.setState((byte)51);
            }

            // While in state 51, the path entry for the current frameList places the enemy,
            // mirrored in x for facing 2.
            if(this.state == 51) {
              this.posX = (short)(this.homeX + Enemy.pathX[this.frameList]);
              this.posY = (short)(this.homeY + Enemy.pathY[this.frameList]);
            }
          }
          else if(this.facing == 2) {
            if(Math.abs(this.homeY + 75 - BattleScene.groundY) <= 20 && BattleScene.targetX <= this.minX && this.stateTimer > 30 && this.state != 51) {
              this.setState((byte)51);
            }

            if(this.state == 51) {
              this.posX = (short)(this.homeX - Enemy.pathX[this.frameList]);
              this.posY = (short)(this.homeY + Enemy.pathY[this.frameList]);
            }
          }

          if(this.state == 2) {
            return;
          }

          // Hit checks run only while the enemy is shown and not falling: state 2 has returned
          // above, and state 20 skips this block.
          GameScreen.scene.checkEnemyHit(this);
          GameScreen.scene.hitEnemy(this);
        }

        // hitbox is clipped so it never reaches into the home column
        if(this.facing == 1) {
          this.boxX = (short)(this.posX + 2);
          this.boxWidth = (short)(this.homeX - this.boxX);
          if(this.state == 51) {
            this.attackX = this.boxX;
            this.attackY = this.attackOffsets[this.frameList];
          }
          else {
            this.attackX = this.posX;
            this.attackY = 0;
          }
        }
        else {
          // Facing 2: the frame's left edge is posX - frameOffsetX, raised to homeX +
          // frameWidths[1] where it would reach into the home column. The width runs from there to
          // the frame's right edge.
          short clippedX = (short)(this.posX - this.frameOffsetX[this.currentFrame]);
          if(this.posX - this.frameOffsetX[this.currentFrame] < this.homeX + this.frameWidths[1]) {
            clippedX = (short)(this.homeX + this.frameWidths[1]);
          }

          this.boxX = clippedX;
          this.boxWidth = (short)(this.posX - this.frameOffsetX[this.currentFrame] + this.frameWidths[this.currentFrame] - clippedX);
          // The reach strip ends at the hitbox's right side.
          if(this.state == 51) {
            this.attackY = this.attackOffsets[this.frameList];
            this.attackX = (short)(this.boxX + this.boxWidth - this.attackY);
          }
          else {
            this.attackX = this.posX;
            this.attackY = 0;
          }
        }

        // Kind 5's box is inset 3 px at the top and bottom.
        this.boxY = (short)(this.posY + 3);
        this.boxHeight = (short)(this.frameHeights[this.currentFrame] - 6);
        return;
      }

      // State 21 plays the hurt frames once. On reaching the last one, image 9, the enemy drops 4
      // px and holds.
      if(this.frameList < this.currentFrames.length - 1) {
        if(this.tick % this.frameDelay == 0 && this.tick != 0) {
          ++this.frameList;
          if(this.frameList == this.currentFrames.length - 1) {
            this.posY = (short)(this.posY + 4);
          }
        }

        if(this.currentFrames != null) {
          this.currentFrame = this.currentFrames[this.frameList];
          return;
        }

        this.currentFrame = 0;
      }

      return;
    }

    if(this.particles != null) {
      for(int i = 0; i < this.particles.length; ++i) {
        this.particles[i].update();
      }
    }

    if(this.kind == 2) {
      if(!this.charging) {
        // A beam starts at posX + 15, posY + 12 when image 3 shows in state 51, which in
        // deathFramesP2 is entry 8 of 10. currentFrame still holds the previous update's value at
        // this point.
        if(this.state == 51 && this.currentFrame == 3) {
          short startX = (short)(this.posX + 15);
          short startY = (short)(this.posY + 12);
          this.chargeTimer = 0;
          this.charging = true;
          this.chargeX = startX;
          this.chargeY = startY;
        }
      }
      else {
        ++this.chargeTimer;
        // Past 60 updates charging is cleared, but this update still moves and tests the beam.
        if(this.chargeTimer > 60) {
          this.charging = false;
        }

        // 1: lined up horizontally, 2: lined up on both axes
        int aligned = 0;
        // The beam moves 2 px per axis per update toward the player. An axis counts as lined up
        // when it needs no move.
        if(this.chargeX + this.chargeW < BattleScene.playerX) {
          this.chargeX = (short)(this.chargeX + 2);
        }
        else if(this.chargeX > BattleScene.targetX + BattleScene.hitRangeX) {
          this.chargeX = (short)(this.chargeX - 2);
        }
        else {
          aligned = 1;
        }

        if(this.chargeY + this.chargeH < BattleScene.playerY) {
          this.chargeY = (short)(this.chargeY + 2);
        }
        else if(this.chargeY > BattleScene.targetY + BattleScene.hitRangeY) {
          this.chargeY = (short)(this.chargeY - 2);
        }
        else if(aligned == 1) {
          aligned = 2;
        }

        if(aligned == 2) {
          this.charging = false;
          if(GameScreen.scene.poisonTimer == 0) {
            int roll = Math.abs(GameScreen.random.nextInt() % 100);
            // Beyond agility/2+5 on a 0-99 roll, the player's attack skill is set going.
            if(roll > GameScreen.scene.agility / 2 + 5) {
              GameScreen.scene.poisonTimer = 1;
              GameScreen.scene.poisonCounter = 0;
            }
          }

          // hitSide is 20 when the beam's centre is left of playerX, and 21 otherwise.
          int hitSide = 21;
          if(this.chargeX + this.chargeW / 2 < BattleScene.playerX) {
            hitSide = 20;
          }

          GameScreen.scene.takeDamage((byte)hitSide, this.attackPower);
        }
      }
    }

    if(this.effect != null) {
      this.effect.update();
    }

    // State 21 freezes movement, frames and decisions for kinds 1, 2 and 4. The frame chosen on
    // the update that entered it stays shown.
    if(this.state != 21) {
      this.prevX = this.posX;
      ++this.tick;
      ++this.attackTimer;
      // Idle: after 15 updates, or 30 for kind 3, updateAI runs every update until it changes the
      // state. Kind 4 decides once attackTimer passes 5, and sinks 10 px a tick to homeY.
      if(this.state == 2) {
        ++this.stateTimer;
        if(this.kind != 4) {
          int idleLimit = 15;
          if(this.kind == 3) {
            idleLimit = 30;
          }

          if(this.stateTimer > idleLimit) {
            this.updateAI();
          }
        }
        else {
          if(this.attackTimer > 5) {
            this.updateAI();
          }

          if(this.posY < this.homeY) {
            this.posY = (short)(this.posY + 10);
            if(this.posY > this.homeY) {
              this.posY = this.homeY;
            }
          }
        }
      }
      else if(this.state != 10 && this.state != 11 && this.state != 20) {
        if(this.kind != 3) {
          if(this.kind != 4) {
            this.updateAI();
          }
        }
        else if(this.state == 51 && this.tick % 3 == 2) {
          this.spawnAttack();
        }
      }

      if(this.state == 3) {
        ++this.moveTimer;
      }
      else if(this.state == 10) {
        // Kinds 1 and 2 are pushed by moveSteps. Kind 1 in state 10 moves 3*3 - 2*2 + 1*2 - 1*2 +
        // 1*2 = 7 px over its five frames.
        if(this.kind < 3) {
          this.posX = (short)(this.posX + this.moveSteps[this.frameList]);
        }
        else if(this.kind == 4 && this.diveStage >= 0) {
          if(this.diveStage < 3) {
            this.posX = (short)(this.posX + Enemy.diveStepX[this.diveStage]);
            this.posY = (short)(this.posY + Enemy.diveStepY[this.diveStage]);
            ++this.diveStage;
          }
          else {
            this.posX = (short)(this.posX + (8 - this.diveStage));
            this.posY = (short)(this.posY + Enemy.diveStepY[3]);
          }

          // Landing: stage 3 snaps to homeY, stage 4 bounces 2 px up, stages 5 and 6 settle, and
          // the next landing ends the dive in state 2, four landing updates in all.
          if(this.posY >= this.homeY) {
            if(this.diveStage == 3) {
              this.posY = this.homeY;
              this.diveStage = 4;
            }
            else if(this.diveStage == 4) {
              this.posY = (short)(this.homeY - 2);
              this.diveStage = 5;
            }
            else if(this.diveStage == 5) {
              this.posY = this.homeY;
              this.diveStage = 6;
            }
            else if(this.diveStage == 6) {
              this.posY = this.homeY;
              this.setState((byte)2);
            }
          }
        }
      }
      else if(this.state == 11) {
        if(this.kind < 3) {
          this.posX = (short)(this.posX - this.moveSteps[this.frameList]);
        }
        else if(this.kind == 4 && this.diveStage >= 0) {
          if(this.diveStage < 3) {
            this.posX = (short)(this.posX - Enemy.diveStepX[this.diveStage]);
            this.posY = (short)(this.posY + Enemy.diveStepY[this.diveStage]);
            ++this.diveStage;
          }
          else {
            this.posX = (short)(this.posX - (8 - this.diveStage));
            this.posY = (short)(this.posY + Enemy.diveStepY[3]);
          }

          if(this.posY >= this.homeY) {
            if(this.diveStage == 3) {
              this.posY = this.homeY;
              this.diveStage = 4;
            }
            else if(this.diveStage == 4) {
              this.posY = (short)(this.homeY - 2);
              this.diveStage = 5;
            }
            else if(this.diveStage == 5) {
              this.posY = this.homeY;
              this.diveStage = 6;
            }
            else if(this.diveStage == 6) {
              this.posY = this.homeY;
              this.setState((byte)2);
            }
          }
        }
      }
      else if(this.state == 20) {
        if(this.kind < 3) {
          this.posY = (short)(this.posY + this.moveSteps[this.frameList]);
        }

        if(this.kind == 2) {
          for(int i = 0; i < GameScreen.world.tiles.length; ++i) {
            // Kind 2 lands only on a platform with hidden 8 or 2 that lies below home, and
            // not on animType 4, 6 or 8. It snaps 23px above the top, 8px forward.
            if((GameScreen.world.tiles[i].kind == 8 || GameScreen.world.tiles[i].kind == 2)
                && GameScreen.world.tiles[i].animType != 4 && GameScreen.world.tiles[i].animType != 6
                && this.posX + 20 <= GameScreen.world.tiles[i].drawX + GameScreen.world.tiles[i].drawW
                && this.posX + this.frameWidths[this.currentFrame] - 10 >= GameScreen.world.tiles[i].drawX
                && this.posY <= GameScreen.world.tiles[i].drawY + GameScreen.world.tiles[i].drawH
                && this.posY + this.frameHeights[this.currentFrame] >= GameScreen.world.tiles[i].drawY
                && GameScreen.world.tiles[i].animType != 8
                && GameScreen.world.tiles[i].drawY > this.homeY) {
              if(this.facing == 1) {
                this.posX = (short)(this.posX + 8);
              }
              else {
                this.posX = (short)(this.posX - 8);
              }

              this.posY = (short)(GameScreen.world.tiles[i].drawY - 23);
              this.setState((byte)21);
            }
          }
        }
        else if(this.diveStage < 0 && this.kind == 4) {
          if(this.posY < this.homeY) {
            this.posY = (short)(this.posY + 10);
          }

          if(this.posY >= this.homeY) {
            this.posY = this.homeY;
            this.setState((byte)21);
          }
        }
      }

      // A walk times out into idle once moveTimer passes 100.
      if(this.moveTimer > 100) {
        this.setState((byte)2);
      }

      // After each advance tick restarts at 0, so every later frame lasts exactly frameDelay
      // updates.
      if(this.tick % this.frameDelay == 0 && this.tick != 0) {
        this.tick = 0;
        ++this.frameList;
        if(this.frameList >= this.currentFrames.length) {
          // End of list. State 51 goes idle, except kind 3, which loops its two frames. State 20
          // sends kinds 1 and 3 to 21, holds kind 4's last frame, and loops kind 2 while it falls.
          // States 10 and 11 let kinds 1 and 3 decide again, send kind 2 idle, and send kind 4
          // idle or hold it while it dives.
          if(this.state == 51) {
            if(this.kind != 3) {
              this.setState((byte)2);
            }
            else {
              this.frameList = 0;
            }
          }
          else if(this.state != 10 && this.state != 11) {
            if(this.state == 20) {
              if(this.kind == 1 || this.kind == 3) {
                this.setState((byte)21);
              }
              else if(this.kind != 2) {
                if(this.kind == 4) {
                  --this.frameList;
                }
              }
              else {
                this.frameList = 0;
              }
            }
            else {
              this.frameList = 0;
            }
          }
          else if(this.kind != 5) {
            this.frameList = 0;
            if(this.kind != 1 && this.kind != 3) {
              if(this.kind == 2) {
                this.setState((byte)2);
              }
              else if(this.kind == 4) {
                if(this.diveStage < 0) {
                  this.setState((byte)2);
                }
                else {
                  this.frameList = (byte)(this.currentFrames.length - 1);
                }
              }
            }
            else {
              this.updateAI();
            }
          }
          else {
            this.frameList = (byte)(this.currentFrames.length - 1);
          }
        }
      }

      // Kinds 1 and 4 move by currentSpeed along their facing, and only walking sets it above 0.
      if(this.kind == 1 || this.kind == 4) {
        if(this.facing == 1) {
          this.posX = (short)(this.posX - this.currentSpeed);
          if(this.state == 51) {
            if(this.kind == 4) {
              // Kind 4 in state 51 hops. Its frames last two updates each, so x moves 2 * (11 + 10
              // + 8 + 5 + 1) = 70 px along the facing, while y follows dyingOffsetY from homeY.
              this.posX = (short)(this.posX + Enemy.dyingOffsetX[this.frameList]);
              this.posY = (short)(this.homeY + Enemy.dyingOffsetY[this.frameList]);
            }
            else if(this.moveSteps != null) {
              this.posX = (short)(this.posX + this.moveSteps[this.frameList]);
            }
          }
          else if(this.state == 2 && this.kind == 4 && this.posY < this.homeY) {
            this.posY = (short)(this.posY + 10);
            if(this.posY > this.homeY) {
              this.posY = this.homeY;
            }
          }
        }
        else {
          this.posX = (short)(this.posX + this.currentSpeed);
          if(this.state == 51) {
            if(this.kind == 4) {
              this.posX = (short)(this.posX - Enemy.dyingOffsetX[this.frameList]);
              this.posY = (short)(this.homeY + Enemy.dyingOffsetY[this.frameList]);
            }
            else if(this.moveSteps != null) {
              this.posX = (short)(this.posX - this.moveSteps[this.frameList]);
            }
          }
        }
      }

      // currentFrame takes the new entry, or keeps its old value when there is no list.
      if(this.currentFrames != null) {
        this.currentFrame = this.currentFrames[this.frameList];
      }

      if(this.state != 20 && this.state != 21) {
        GameScreen.scene.checkEnemyHit(this);
        GameScreen.scene.hitEnemy(this);
      }

      // Bounds apply after all of the tick's motion, including knockback and lunges.
      if(this.posX > this.maxX) {
        if(this.state == 3) {
          this.setState((byte)2);
        }

        this.posX = this.maxX;
      }
      else if(this.posX < this.minX) {
        if(this.state == 3) {
          this.setState((byte)2);
        }

        this.posX = this.minX;
      }

      if(this.kind == 3) {
        this.facing = 1;
      }

      // The hit checks above used the previous tick's hitbox; it is rebuilt here for the next
      // tick.
      this.updateHitbox();
    }
    else if(this.kind == 3) {
      if(this.tick < 20) {
        ++this.tick;
      }

      if(this.tick == 6) {
        for(byte i = 11; i < 19; ++i) {
          this.particles[i].pathType = (byte)(i - 11);
          this.particles[i].reset((byte)2, (byte)2, 2, (short)(this.posX + 20), (short)(this.posY + 60), (short)BattleScene.doubleLightImage.getWidth(), (short)(BattleScene.doubleLightImage.getHeight() / 2), -2, 0, this.attackPower);
        }
      }
      else if(this.tick == 12) {
        for(byte i = 19; i < 27; ++i) {
          this.particles[i].pathType = (byte)(i - 19);
          this.particles[i].reset((byte)2, (byte)2, 2, (short)(this.posX + 30), (short)(this.posY + 50), (short)BattleScene.doubleLightImage.getWidth(), (short)(BattleScene.doubleLightImage.getHeight() / 2), -2, 0, this.attackPower);
        }
      }
    }

    this.hitSpark.update();
  }

  /**
   * Draws cell value % 10 of a strip of equal cells by clipping to one cell at x and shifting the
   * strip left. x must already include the scroll and y must not, since scrollY and offsetY are
   * added here. Levels of 10 or more show only their last digit.
   */
  private static void drawDigit(Graphics g, Image image, int value, int digitWidth, int x, int y) {
    g.setClip(x, y + Stage.scrollY + Stage.offsetY, digitWidth, image.getHeight());
    g.drawImage(image, x - digitWidth * (value % 10), y + Stage.scrollY + Stage.offsetY, 0);
  }

  /**
   * Draws cell 0 of the chosen blood strip, which holds 11 cells, then each digit as cell value +
   * 1, with gaps that grow by a pixel per digit. Damage 57 with 8 px cells: cell 6 at damageX + 9,
   * then cell 8 at damageX + 20.
   */
  private void drawDamage(Graphics g) {
    int gap = 0;
    int digits = GameScreen.digitCount(this.damageShown);
    int digitWidth = Enemy.bloodDigitsNormal.getWidth() / 11;
    int height = Enemy.bloodDigitsNormal.getHeight();
    int remaining = this.damageShown;
    if(this.critical == 1) {
      digitWidth = Enemy.bloodDigitsCritical.getWidth() / 11;
      height = Enemy.bloodDigitsCritical.getHeight();
    }

    g.setClip(this.damageX + Stage.scrollX + Stage.offsetX, this.damageY + Stage.scrollY + Stage.offsetY, digitWidth, height);
    if(this.critical == 0) {
      g.drawImage(Enemy.bloodDigitsNormal, this.damageX + Stage.scrollX + Stage.offsetX, this.damageY + Stage.scrollY + Stage.offsetY, 0);
    }
    else {
      g.drawImage(Enemy.bloodDigitsCritical, this.damageX + Stage.scrollX + Stage.offsetX, this.damageY + Stage.scrollY + Stage.offsetY, 0);
    }

    for(int d = 0; d < digits; ++d) {
      ++gap;
      g.setClip(this.damageX + Stage.scrollX + Stage.offsetX + (d + 1) * (gap + digitWidth), this.damageY + Stage.scrollY + Stage.offsetY, digitWidth, height);
      // The last digit is what remains. Otherwise the leading digit is taken and removed.
      if(d == digits - 1) {
        if(this.critical == 0) {
          g.drawImage(Enemy.bloodDigitsNormal, this.damageX + Stage.scrollX + Stage.offsetX + (d + 1) * (gap + digitWidth) - (remaining + 1) * digitWidth, this.damageY + Stage.scrollY + Stage.offsetY, 0);
        }
        else {
          g.drawImage(Enemy.bloodDigitsCritical, this.damageX + Stage.scrollX + Stage.offsetX + (d + 1) * (gap + digitWidth) - (remaining + 1) * digitWidth, this.damageY + Stage.scrollY + Stage.offsetY, 0);
        }
      }
      else {
        if(this.critical == 0) {
          g.drawImage(Enemy.bloodDigitsNormal, this.damageX + Stage.scrollX + Stage.offsetX + (d + 1) * (gap + digitWidth) - (remaining / GameScreen.power(10, digits - 1 - d) + 1) * digitWidth, this.damageY + Stage.scrollY + Stage.offsetY, 0);
        }
        else {
          g.drawImage(Enemy.bloodDigitsCritical, this.damageX + Stage.scrollX + Stage.offsetX + (d + 1) * (gap + digitWidth) - (remaining / GameScreen.power(10, digits - 1 - d) + 1) * digitWidth, this.damageY + Stage.scrollY + Stage.offsetY, 0);
        }

        remaining %= GameScreen.power(10, digits - 1 - d);
      }
    }
  }

  /**
   * Kind 5 has its own clipped drawing. Other kinds draw the beam, the particles, the culled
   * sprite with its level digit and health bar, and then the damage number, spark and emitter. All
   * positions add the Stage scroll and offset.
   */
  public final void draw(Graphics g, Image[] images) {
    if(this.kind == 5) {
      if(this.state == 2) {
        return;
      }

      if(this.state == 51 || this.state == 10 || this.state == 11 || this.state == 20 || this.state == 21) {
        if(this.facing == 1) {
          // Frames below 6 are clipped to a column that starts at home's edge, left of it for
          // facing 1 and right of it for facing 2, so the enemy shows only inside that strip.
          // Frames 6 and up, used in states 20 and 21, are drawn whole.
          if(this.currentFrame < 6) {
            g.setClip(this.homeX - this.frameWidths[1] + Stage.scrollX + Stage.offsetX, this.posY + Stage.scrollY + Stage.offsetY, this.frameWidths[1], this.frameHeights[this.currentFrame]);
          }
          else {
            g.setClip(this.posX + Stage.scrollX + Stage.offsetX, this.posY + Stage.scrollY + Stage.offsetY, this.frameWidths[this.currentFrame], this.frameHeights[this.currentFrame]);
          }

          g.drawImage(images[this.currentFrame], this.posX + Stage.scrollX + Stage.offsetX, this.posY + Stage.scrollY + Stage.offsetY, 0);
          if(this.health > 0) {
            Enemy.drawDigit(g, Enemy.digitImage, this.level, Enemy.digitImage.getWidth() / 10, this.homeX - this.frameWidths[1] / 2 + Stage.scrollX + Stage.offsetX, this.posY - Enemy.digitImage.getHeight() - 3);
            g.setClip(this.homeX - this.frameWidths[1] / 2 + Stage.scrollX + Stage.offsetX + Enemy.digitImage.getWidth() / 10 + 1, this.posY - Enemy.digitImage.getHeight() - 3 + Stage.scrollY + Stage.offsetY, Enemy.barImage.getWidth(), Enemy.barImage.getHeight());
            g.drawImage(Enemy.barImage, this.homeX - this.frameWidths[1] / 2 + Stage.scrollX + Stage.offsetX + Enemy.digitImage.getWidth() / 10 + 1, this.posY - Enemy.digitImage.getHeight() - 3 + Stage.scrollY + Stage.offsetY, 0);
            g.setColor(0);
            // The black rectangle covers the lost share of the bar's 18 px interior, which starts
            // 2 px into barImage. At 11 of 22 health it starts 11 px in and is 9 px wide.
            g.fillRect(this.homeX - this.frameWidths[1] / 2 + Stage.scrollX + Stage.offsetX + Enemy.digitImage.getWidth() / 10 + 1 + this.health * 18 / this.maxHealth + 2, this.posY - Enemy.digitImage.getHeight() - 3 + Stage.scrollY + Stage.offsetY + 2, 18 - this.health * 18 / this.maxHealth, 3);
          }
        }
        else if(this.currentFrame < 6) {
          g.setClip(this.homeX + this.frameWidths[1] + Stage.scrollX + Stage.offsetX, this.posY + Stage.scrollY + Stage.offsetY, this.frameWidths[this.currentFrame], this.frameHeights[this.currentFrame]);
          g.drawRegion(images[this.currentFrame], 0, 0, this.frameWidths[this.currentFrame], this.frameHeights[this.currentFrame], 2, this.posX - this.frameOffsetX[this.currentFrame] + Stage.scrollX + Stage.offsetX, this.posY + Stage.scrollY + Stage.offsetY, 0);
          if(this.health > 0) {
            Enemy.drawDigit(g, Enemy.digitImage, this.level, Enemy.digitImage.getWidth() / 10, this.homeX + this.frameWidths[1] + Stage.scrollX + Stage.offsetX, this.posY - Enemy.digitImage.getHeight() - 3);
            g.setClip(this.homeX + this.frameWidths[1] + Enemy.digitImage.getWidth() / 10 + 1 + Stage.scrollX + Stage.offsetX, this.posY - Enemy.digitImage.getHeight() - 3 + Stage.scrollY + Stage.offsetY, Enemy.barImage.getWidth(), Enemy.barImage.getHeight());
            g.drawImage(Enemy.barImage, this.homeX + this.frameWidths[1] + Enemy.digitImage.getWidth() / 10 + 1 + Stage.scrollX + Stage.offsetX, this.posY - Enemy.digitImage.getHeight() - 3 + Stage.scrollY + Stage.offsetY, 0);
            g.setColor(0);
            g.fillRect(this.homeX + this.frameWidths[1] + Enemy.digitImage.getWidth() / 10 + 1 + Stage.scrollX + Stage.offsetX + this.health * 18 / this.maxHealth + 2, this.posY - Enemy.digitImage.getHeight() - 3 + Stage.scrollY + Stage.offsetY + 2, 18 - this.health * 18 / this.maxHealth, 3);
          }
        }
        else {
          // Facing 2 with a frame of 6 or more gets no health bar.
          g.setClip(this.posX + Stage.scrollX + Stage.offsetX, this.posY + Stage.scrollY + Stage.offsetY, this.frameWidths[this.currentFrame], this.frameHeights[this.currentFrame]);
          g.drawRegion(images[this.currentFrame], 0, 0, this.frameWidths[this.currentFrame], this.frameHeights[this.currentFrame], 2, this.posX + Stage.scrollX + Stage.offsetX, this.posY + Stage.scrollY + Stage.offsetY, 0);
        }
      }

      if(this.damageFlash > 0) {
        this.drawDamage(g);
      }

      this.hitSpark.draw(g, BattleScene.hitLightImage, false);
      if(this.effect != null) {
        this.effect.render(g);
      }

      return;
    }

    if(this.charging) {
      g.setClip(this.chargeX + Stage.scrollX + Stage.offsetX, this.chargeY + Stage.scrollY + Stage.offsetY, this.chargeW, this.chargeH);
      if(this.kind == 2) {
        // chargeTimer / 2 % 2 picks the half: updates 0 and 1 show the top, 2 and 3 the bottom,
        // and so on.
        g.drawImage(BattleScene.xfAttackImage, this.chargeX + Stage.scrollX + Stage.offsetX, this.chargeY + Stage.scrollY + Stage.offsetY - this.chargeTimer / 2 % 2 * this.chargeH, 0);
      }
    }

    if(this.particles != null) {
      for(int i = 0; i < this.particles.length; ++i) {
        if(this.particles[i].mode == 2) {
          this.particles[i].draw(g, BattleScene.doubleLightImage);
        }
        else {
          this.particles[i].draw(g, BattleScene.mcAttack1Image);
        }
      }
    }

    // barX centres the bar over frame 0 and puts the level digit cell just left of it, with the
    // scroll included.
    int barX = this.posX + (images[0].getWidth() - Enemy.barImage.getWidth()) / 2 - Enemy.digitImage.getWidth() / 10 + Stage.scrollX + Stage.offsetX;
    if(this.facing == 1) {
      // Facing 1 subtracts frameOffsetX to keep the right edge in place as frames change width.
      // Facing 2 is mirrored, so wider frames grow rightward from posX and only xOffsets is
      // subtracted.
      int drawX = this.posX + this.xOffsets[this.currentFrame] - this.frameOffsetX[this.currentFrame] + Stage.scrollX + Stage.offsetX;
      int drawY = this.posY + this.yOffsets[this.currentFrame] + Stage.scrollY + Stage.offsetY;
      // A sprite that is off screen returns here, which also skips its damage number, spark and
      // emitter for this frame.
      if(drawX + this.frameWidths[this.currentFrame] < 0 || drawX > GameScreen.screenWidth || drawY + this.frameHeights[this.currentFrame] < 0 || drawY > GameScreen.screenHeight) {
        return;
      }

      g.setClip(drawX, drawY, this.frameWidths[this.currentFrame], this.frameHeights[this.currentFrame]);
      g.drawImage(images[this.currentFrame], drawX, drawY, 0);
      if(this.health > 0) {
        Enemy.drawDigit(g, Enemy.digitImage, this.level, Enemy.digitImage.getWidth() / 10, barX, this.posY - Enemy.digitImage.getHeight() - 3);
        g.setClip(barX + Enemy.digitImage.getWidth() / 10 + 1, this.posY - Enemy.digitImage.getHeight() - 3 + Stage.scrollY + Stage.offsetY, Enemy.barImage.getWidth(), Enemy.barImage.getHeight());
        g.drawImage(Enemy.barImage, barX + Enemy.digitImage.getWidth() / 10 + 1, this.posY - Enemy.digitImage.getHeight() - 3 + Stage.scrollY + Stage.offsetY, 0);
        g.setColor(0);
        g.fillRect(barX + Enemy.digitImage.getWidth() / 10 + 1 + this.health * 18 / this.maxHealth + 2, this.posY - Enemy.digitImage.getHeight() - 3 + Stage.scrollY + Stage.offsetY + 2, 18 - this.health * 18 / this.maxHealth, 3);
      }
    }
    else {
      int drawX = this.posX - this.xOffsets[this.currentFrame] + Stage.scrollX + Stage.offsetX;
      int drawY = this.posY + this.yOffsets[this.currentFrame] + Stage.scrollY + Stage.offsetY;
      if(drawX + this.frameWidths[this.currentFrame] < 0 || drawX > GameScreen.screenWidth || drawY + this.frameHeights[this.currentFrame] < 0 || drawY > GameScreen.screenHeight) {
        return;
      }

      g.setClip(drawX, drawY, this.frameWidths[this.currentFrame], this.frameHeights[this.currentFrame]);
      g.drawRegion(images[this.currentFrame], 0, 0, this.frameWidths[this.currentFrame], this.frameHeights[this.currentFrame], 2, drawX, drawY, 0);
      if(this.health > 0) {
        Enemy.drawDigit(g, Enemy.digitImage, this.level, Enemy.digitImage.getWidth() / 10, barX, this.posY - Enemy.digitImage.getHeight() - 3);
        g.setClip(barX + Enemy.digitImage.getWidth() / 10 + 1, this.posY - Enemy.digitImage.getHeight() - 3 + Stage.scrollY + Stage.offsetY, Enemy.barImage.getWidth(), Enemy.barImage.getHeight());
        g.drawImage(Enemy.barImage, barX + Enemy.digitImage.getWidth() / 10 + 1, this.posY - Enemy.digitImage.getHeight() - 3 + Stage.scrollY + Stage.offsetY, 0);
        g.setColor(0);
        g.fillRect(barX + Enemy.digitImage.getWidth() / 10 + 1 + this.health * 18 / this.maxHealth + 2, this.posY - Enemy.digitImage.getHeight() - 3 + Stage.scrollY + Stage.offsetY + 2, 18 - this.health * 18 / this.maxHealth, 3);
      }
    }

    if(this.damageFlash > 0) {
      this.drawDamage(g);
    }

    this.hitSpark.draw(g, BattleScene.hitLightImage, false);
    if(this.effect != null) {
      this.effect.render(g);
    }
  }
}
