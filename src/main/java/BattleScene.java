/*
 * Runs the player character of the battle screens. It loads the player's animation frames and
 * effect images, keeps stats, inventory and skill unlocks, turns key events into action codes, and
 * each tick moves, animates, scrolls to and draws the player. The key handlers mostly record
 * direction, press and charge state and call setAction. updateEffects is the per-tick step: it
 * applies gravity and the jump, knockback and death offsets, advances frames through advanceFrame,
 * moves the camera, and regenerates hp, mp and slot mana. The collision methods test the body and
 * sword boxes built by updateBounds against platforms, enemies and bosses, and route damage
 * through calcDamage and takeDamage. Most animation and position state is static and shared, so
 * static helpers such as updateBounds, spawnDust and activateBoss read it directly, and
 * rebuildItemList joins the four item groups into bagItems after each change.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
   /**
    * Screen x the camera keeps the player at while facing left (facing 1), 75 px in from the right
    * edge. On a 240-px wide screen it is 165. It is computed once, when the class loads, from
    * GameScreen.screenWidth.
    */
   private static short leftLimit = (short)(GameScreen.screenWidth - 75);
   /**
    * Upward step per tick of the jump rise (action 6), indexed by frameTick. updateEffects applies
    * entries 0 to 4 and then moves to the apex. A ground jump, whose frameTick starts at -1,
    * climbs 11+11+10+8+5 = 45 px. A mid-air second jump starts frameTick at 0, skips the first
    * entry and climbs 11+10+8+5 = 34 px.
    */
   private static byte[] ascentOffsets = new byte[]{11, 11, 10, 8, 5, 1};
   /**
    * Downward step per tick of the descent (action 8), indexed by frameTick from 0. The first five
    * ticks drop 1+3+6+10+11 = 31 px. After that each tick drops 11 px, the last entry, until a
    * landing changes the action.
    */
   private static byte[] descentOffsets = new byte[]{1, 3, 6, 10, 11, 11};
   /**
    * Horizontal offset from jumpBaseX for each of the four knockback frames (actions 20 and 21).
    * updateEffects sets playerX from it each tick rather than adding to it, so the push peaks at
    * 11 px from where the hit landed.
    */
   private static byte[] spinOffsets = new byte[]{5, 9, 10, 11};
   /**
    * Horizontal throw from jumpBaseX for each of the eleven dying frames (action 30), matching the
    * length of seqDeath. Facing 1 adds it and facing 2 subtracts it, so a player facing left is
    * thrown right, reaching 63 px by the last frame.
    */
   private static byte[] dashOffsets = new byte[]{11, 28, 42, 33, 35, 35, 40, 44, 49, 55, 63};
   /**
    * Height above jumpBaseY for each dying frame. playerY is set from it, not added to, so the
    * body arcs up to 20 px at frames 3 and 4 and ends 2 px above where it started.
    */
   private static byte[] jumpOffsets = new byte[]{11, 16, 19, 20, 20, 15, 14, 13, 11, 8, 2};
   /**
    * Forward nudge during the fourth combo hit (action 53), one value per frame of seqCombo4. It
    * is added every tick its frame shows, on top of any walking step, in the direction of facing.
    */
   private static byte[] slideOffsets = new byte[]{1, 1, 3, 2, 1};
   /**
    * Frame sequences. Each entry is a frame number that indexes frameImages and the per-frame
    * tables; setAction picks one sequence per action and advanceFrame walks it. Standing
    * alternates frames 0 and 1.
    */
   private static byte[] seqStand = new byte[]{0, 1};
   /**
    * Walking. advanceFrame raises a dust puff when frameIndex reaches 2 or 5, which is when frames
    * 4 and 6 come up.
    */
   private static byte[] seqWalk = new byte[]{2, 3, 4, 2, 5, 6};
   /**
    * Single frame of the fast drop (action 3), which falls 15 px per tick until checkSpriteHit
    * lands it.
    */
   private static byte[] seqHurt = new byte[]{10};
   /**
    * Frame of action 4, shown after the fast drop lands. It holds for a five-tick interval and
    * raises dust when it starts.
    */
   private static byte[] seqJump = new byte[]{22};
   /**
    * Action 5, the crouch before a ground jump. After one interval, advanceFrame starts the rise
    * (action 6).
    */
   private static byte[] seqJumpStart = new byte[]{7};
   /**
    * Rise, apex and descent each use one frame. Their motion comes from ascentOffsets and
    * descentOffsets, not from frame changes.
    */
   private static byte[] seqJumpRise = new byte[]{8};
   private static byte[] seqJumpApex = new byte[]{9};
   private static byte[] seqJumpDescent = new byte[]{10};
   /**
    * Action 9, falling after walking off an edge. After one interval it becomes the descent
    * (action 8).
    */
   private static byte[] seqFall = new byte[]{7};
   /**
    * Action 10, the landing pose after a descent. It raises dust and then returns to walking or
    * standing.
    */
   private static byte[] seqLand = new byte[]{7};
   /**
    * Action 11, shown while the down key is held for a pick-up. advanceFrame keeps the last entry
    * until the key is released.
    */
   private static byte[] seqPickup = new byte[]{21, 22};
   private static byte[] seqPickupEnd = new byte[]{21};
   /**
    * Action 15, dropping through a platform after a double tap of down.
    */
   private static byte[] seqDropThrough = new byte[]{7};
   /**
    * Knockback (actions 20 and 21). The last entry is the standing frame 0, shown just before the
    * return to action 1.
    */
   private static byte[] seqKnockback = new byte[]{14, 15, 16, 0};
   /**
    * Dying (action 30) and the end state (action 100) share this sequence. Its eleven entries line
    * up with dashOffsets and jumpOffsets.
    */
   private static byte[] seqDeath = new byte[]{14, 15, 16, 17, 17, 18, 18, 18, 18, 19, 20};
   /**
    * Combo hits 1 to 4 (actions 50 to 53). updateBounds indexes swordOffsetsX and swordSpans by
    * the same frameIndex, so those rows must be at least as long as these sequences.
    */
   private static byte[] seqCombo1 = new byte[]{11, 12, 13};
   private static byte[] seqCombo2 = new byte[]{28, 29, 30};
   private static byte[] seqCombo3 = new byte[]{31, 32, 33};
   private static byte[] seqCombo4 = new byte[]{34, 34, 35, 36, 37};
   /**
    * Bow actions. Action 54 draws once, action 55 loops the charge frames while advanceFrame
    * checks chargeTime after each loop, and action 56 plays the release.
    */
   private static byte[] seqBowDraw = new byte[]{23, 24};
   private static byte[] seqBowCharge = new byte[]{25, 26};
   private static byte[] seqBow = new byte[]{27, 27, 27, 27};
   /**
    * Air attack (action 61). advanceFrame holds the last frame while the player falls 12 px per
    * tick, until a landing turns it into action 62.
    */
   private static byte[] seqAirAttack = new byte[]{34, 39, 40, 41};
   /**
    * Landing after an air attack (action 62). Five entries of one frame at interval 2 keep the
    * player still for about ten ticks while the screen shakes.
    */
   private static byte[] seqAirLand = new byte[]{42, 42, 42, 42, 42};
   /**
    * Skill of slot 1. Action 91 plays these two frames, then action 92 holds frame 38 while the
    * lightning effect runs.
    */
   private static byte[] seqDefend = new byte[]{7, 38};
   private static byte[] seqVictory = new byte[]{38};
   /**
    * Current action code. Codes handled here: 1 stand, 2 walk, 3 fast drop, 4 its landing, 5 jump
    * crouch, 6 rise, 7 apex, 8 descent, 9 walk-off fall, 10 landing, 11 and 12 pick-up hold and
    * release, 15 drop through a platform, 20 and 21 knockback, 30 dying, 50 to 53 combo hits, 54
    * to 56 bow draw, charge and shot, 61 and 62 air attack and its landing, 91 and 92 slot-1
    * skill, 100 end state.
    */
   static byte currentAction;
   /**
    * Sequence of the current action. frameIndex indexes it, and currentFrame holds the frame
    * number it yields.
    */
   private static byte[] currentFrames;
   private static short[] frameAnchorX;
   /**
    * Vertical draw shift per frame, read only by paint. Unlike the other frame tables it belongs
    * to the instance.
    */
   private short[] frameShiftY;
   private static short[] frameOffsetX;
   static short[] frameWidths;
   static short[] frameHeights;
   private static short[][] swordOffsetsX;
   private static short[][] swordSpans;
   private static short[] bodyOffsetsX;
   private static short[] bodyWidths;
   /**
    * World coordinates of the player. Adding Stage.scrollX and scrollY gives screen coordinates,
    * and paint shifts the frame from this point by the per-frame tables.
    */
   static short playerX;
   static short playerY;
   /**
    * playerX at the start of the tick, saved by syncPosition. checkEnemyHit compares it with the
    * current value to tell which way the player moved into an enemy, and to undo half of that
    * move.
    */
   static short prevPlayerX;
   /**
    * Top-left of the body box, set by updateBounds; the box is hitRangeX by hitRangeY. Enemies and
    * platforms test against this box.
    */
   static short targetX;
   static short targetY;
   /**
    * Body box from the start of the tick, saved by syncPosition. checkSpriteHit tells a side
    * contact from a landing by whether the old box already overlapped the sprite vertically.
    */
   private static short prevTargetX;
   private static short prevTargetY;
   static short hitRangeX;
   static short hitRangeY;
   /**
    * Sword box (x, width, y, height), set by updateBounds during combo hits and the air attack.
    * hitEnemy and hitSprite require swordSpan above zero, so frames with a zero or negative span
    * hit neither.
    */
   private static short swordX;
   private static short swordSpan;
   private static short swordY;
   private static short swordHeight;
   private static short prevHitRangeX;
   private static short prevHitRangeY;
   /**
    * Top of the last platform landed on, set by checkSpriteHit.
    */
   static short groundY;
   /**
    * Pixels added to playerX each tick while moveDirection is nonzero: 5 when walking and 4 in the
    * air, negative when facing left. Actions that hold the player still set it to 0, so a held
    * direction then does not move them.
    */
   private static byte moveStep;
   /**
    * 1 faces left and 2 faces right. Left-facing frames draw as stored and right-facing frames are
    * mirrored.
    */
   private static byte facing;
   /**
    * Ticks per frame. setAction never leaves it below 1, because updateEffects takes frameTick
    * modulo it.
    */
   private static byte frameInterval;
   /**
    * Direction key held: 0 none, 1 left, 2 right. It stays set while the key is down, so actions
    * that end can return to walking instead of standing.
    */
   static byte moveDirection;
   /**
    * Set to 1 after down has been held for four ticks, which starts the pick-up (action 11).
    * Releases and other keys reset it to 0, which ends a pick-up through action 12.
    */
   private static byte releaseFlag;
   private static byte hitFlag;
   /**
    * Set by a ground jump and cleared by the mid-air second jump or by landing. A second up press
    * in the air works only while it is set, so each takeoff allows one extra jump.
    */
   private boolean skillPressed;
   /**
    * Down-key tracking: 0 idle, 1 held and counting pressFrames, 2 a short tap waiting up to
    * releaseFrames ticks for a second press, which drops through a platform.
    */
   private byte pressState = 0;
   private short pressFrames;
   private short releaseFrames;
   /**
    * Ticks into the current frame. setAction sets it to -1 and updateEffects increments it before
    * testing, so an action's first frame lasts one tick longer than the others. The rise and
    * descent use it as a plain tick count instead.
    */
   private static short frameTick = 0;
   private static short frameIndex = 0;
   /**
    * Frame number now shown, currentFrames[frameIndex]. paint and spawnDust index the frame tables
    * with it.
    */
   private static short currentFrame = 0;
   /**
    * Weapon mode, toggled by digit 9. Mode 0 uses the melee combo and takes damage from
    * equipment[0]. Mode 1 makes fire start the bow (action 54) and takes damage from equipment[1].
    */
   static byte weaponMode = 0;
   /**
    * Ticks the fire key has been held in bow mode. updateEffects counts it up while it is above 0,
    * and any key release or direction press clears it. advanceFrame reads it after each charge
    * loop.
    */
   private static short chargeTime;
   /**
    * Charge level for the next shot: 0, then 1 after more than 20 ticks, then 2 from 60 ticks.
    * Action 56 passes it to the shot and clears it.
    */
   private static byte chargeState;
   /**
    * Extra fire presses during the combo. Hit 1 continues if it is above 0, hit 2 if above 1, hit
    * 3 if above 2. Standing (action 1) and the end of hit 4 reset it.
    */
   private static byte attackCount;
   /**
    * Position saved when knockback, dying or the end state starts. Those actions place the player
    * relative to it on each tick instead of moving incrementally.
    */
   private static short jumpBaseX;
   private static short jumpBaseY;
   private Image[] frameImages;
   /**
    * When false, dying keeps the player's x and applies only the vertical arc. reset sets it back
    * to true.
    */
   boolean throwSideways;
   /**
    * Screen shake for the air-attack landing. shakeState is 1 while shakeCount counts down from 3,
    * moving Stage.offsetY.
    */
   private byte shakeState;
   private int shakeCount;
   /**
    * 1 while the level-up sparkle runs. sparkleTimer counts its ticks, and it also drives the
    * dying sparkle in action 30.
    */
   private static byte sparkleActive;
   private int sparkleTimer;
   /**
    * Shot object fired by action 56. The hit methods treat a nonzero command as a live shot and
    * test its aux box, and its mode picks the damage rule; paint draws it mirrored when command is
    * 2.
    */
   private static Monster effectLight;
   /**
    * Lightning effect. reset() turns it off through deactivate, action 92 calls its reset, and
    * every hit method passes it the enemy, boss or target being tested.
    */
   private static ElectricityEffect lightning;
   /**
    * Flash shown at the bow when the charge reaches level 1 and again at level 2.
    */
   private Effect chargeFlash;
   /**
    * Shows the skill bar. Digit 0 or digit 7 turns it on; it stays on while any slot is recharging
    * or in use, and clears 30 ticks after every slot is full and idle.
    */
   private boolean inCombat;
   private int combatTimer;
   /**
    * Positions of the press7 and press0 bar images. Digit 7 and digit 0 move them by one pixel
    * while held and back on release, so the button looks pressed.
    */
   private int barX;
   private int barY;
   private Image press0Image;
   private Image press7Image;
   private Image skill1Image;
   private Image skill2Image;
   private Image levelUpImage;
   /**
    * Level-up text. Phase 1 raises four letters, phase 2 holds them for 20 ticks; levelUpY holds
    * each letter's y and levelUpCount how many letters have arrived.
    */
   private byte levelUpPhase;
   private short[] levelUpY;
   private byte levelUpCount;
   private int levelUpTimer;
   /**
    * One-shot flash when knockback or dying starts.
    */
   private static Effect hitFlash;
   /**
    * Ring buffers of effects, each with a next-slot index that wraps. A new effect takes the next
    * slot in turn, so at most 2 dust puffs, 3 stars, 3 bursts and 5 dead effects from these pools
    * show at once.
    */
   private static Effect[] dustPuffs;
   private static byte dustIndex;
   private static Effect[] starEffects;
   private static byte starIndex;
   private Effect[] burstEffects;
   private static byte burstIndex;
   private static Effect[] deadEffects;
   private static byte deadIndex;
   /**
    * Prompt sprite shown over the player by showPopup. While it exists, fire drives the fire zone
    * instead of attacking.
    */
   private Projectile popupSprite;
   private Image hintImage;
   Image popupImage;
   byte pressStep;
   /**
    * When true, paint draws pressNoneImage centred, 20 px above the bottom of the screen.
    */
   boolean pressReady;
   private Image pressNoneImage;
   static Image hitLightImage;
   static Image dustImage;
   static Image dustBigImage;
   private static Image bowLightImage;
   static Image deadLightImage;
   static Image starLightImage;
   private static Image deadCircleImage;
   static Image xfAttackImage;
   static Image mcAttack1Image;
   static Image mcAttack2Image;
   static Image doubleLightImage;
   /**
    * Five equipment slots, each filled with an ItemData by the constructor, so the status checks
    * read every slot's fields directly. Slots 0 and 1 give damage in weaponMode 0 and 1, and slots
    * 3 and 4 count for hasWeapon.
    */
   static ItemData[] equipment;
   /**
    * All held items as one list, rebuilt from the four groups below by rebuildItemList.
    */
   static ItemData[] bagItems;
   /**
    * Held items split by id: weapons below 21, armour 21 to 30, potions 31 to 40, materials 41 and
    * up. Each group is null while it has no entries.
    */
   static ItemData[] weaponItems;
   static ItemData[] armourItems;
   static ItemData[] potionItems;
   static ItemData[] materialItems;
   int[][] skillTable;
   /**
    * Pairs of item id and level from 0 to 99, seeded from GameScreen.sellCanBuy. applyItemBonus
    * raises the level of the matching id, and updateSkillFlags reads the levels to unlock skills.
    */
   int[][] skillLevels;
   /**
    * Health as stored (hp) and as shown (displayHp). After a hit, displayHp stays above hp by the
    * part that can still come back, and updateEffects refills hp toward it.
    */
   int hp;
   int maxHp;
   int displayHp;
   int mp;
   int maxMp;
   int exp;
   int expToNext;
   /**
    * Ticks counted while hp is below displayHp, restarted by any hit or heal. One hp returns every
    * 20 ticks.
    */
   private int hpRecoverTicks;
   int attackPower;
   int defensePower;
   int agility;
   /**
    * critRate is baseAgility * 5, so agility 20 gives 100, a 100-in-1000 chance per roll.
    * critDamage is the starting value of crit hits.
    */
   int critRate;
   int critDamage;
   int baseVitality;
   int baseStrength;
   int baseAgility;
   int baseSpirit;
   /**
    * Cleared by every setCritHit call. critHit records whether the last roll that crit set it to
    * true.
    */
   int comboCount;
   boolean critHit;
   final String[] statNames = new String[]{"决定生命值和防御力", "决定攻击力", "决定抵抗力和暴击率", "决定法力值和暴击力"};
   /**
    * skillPoints rise with levels up to 11. pendingPoints gains 3 per level beyond the first, and
    * while it is above 0 paint shows the blinking points hint.
    */
   byte skillPoints;
   private byte selectedSlot;
   Weapon[] slots;
   int pendingPoints;
   byte level;
   int gold;
   /**
    * False while a level-up or unspent points have not been seen. The next digit-3 press then
    * opens overlay screen 6 and sets it true.
    */
   private boolean helpShown;
   /**
    * Item banner. messageState is 0 hidden, 1 box sliding in, 2 arrow sliding out, 3 holding the
    * text; messageTimer counts the hold.
    */
   private byte messageState;
   private int messageTimer;
   private String message;
   private short messageX;
   private short messageY;
   private short messageTextX;
   private Image messageBox;
   private Image messageArrow;
   byte[] speakerSides;
   /**
    * Status effects. A timer value of 1 means active and counting toward wearing off through its
    * counter; only one of poison, dizziness and curse ticks per update, checked in that order.
    */
   byte poisonTimer;
   int poisonCounter;
   byte dizzyTimer;
   private int dizzyCounter;
   byte curseTimer;
   private int curseCounter;
   private Image stateImage;
   /**
    * 1 doubles every experience gain in addExp.
    */
   int expBoost = 0;

   /**
    * Loads stats and images, then builds the weapon slots, effect pools, skill tables, inventory
    * and per-frame tables. loadStats runs first, and equipment is filled before thingKinds are
    * merged through addItem. GameScreen.playerData, sellCanBuy, weaponKinds, weaponCounts,
    * thingKinds and thingCounts must be set before construction.
    */
   public BattleScene() {
      this.poisonTimer = 0;
      this.dizzyTimer = 0;
      this.curseTimer = 0;
      this.loadStats();
      this.messageState = 0;
      weaponMode = 0;
      this.selectedSlot = 0;
      this.levelUpY = new short[4];
      // Slots are configured with ids 0 and 1. In onKeyPressed, digit 0 with slot 0 starts the bow
      // draw (54) and with slot 1 starts the lightning skill (91).
      this.slots = new Weapon[]{new Weapon(), new Weapon()};
      this.slots[0].configure((byte) 0);
      this.slots[1].configure((byte) 1);
      this.frameImages = new Image[43];
      effectLight = new Monster();
      lightning = new ElectricityEffect();
      this.chargeFlash = new Effect();
      hitFlash = new Effect();
      dustPuffs = new Effect[]{new Effect(), new Effect()};
      starEffects = new Effect[]{new Effect(), new Effect(), new Effect()};
      this.burstEffects = new Effect[]{new Effect(), new Effect(), new Effect()};
      deadEffects = new Effect[]{new Effect(), new Effect(), new Effect(), new Effect(), new Effect()};

      short imageIndex = 0;

      // One try covers every load. An IOException stops at the failing file and leaves it and
      // every later image null, and the constructor still finishes.
      try {
          // Frame n comes from /p(n+1).png, so indexes 0 to 42 are filled from p1 to p43.
          for(; imageIndex < 43; ++imageIndex) {
              this.frameImages[imageIndex] = Image.createImage("/p" + (imageIndex + 1) + ".png");
          }

          hitLightImage = Image.createImage("/hitLight.png");
          dustImage = Image.createImage("/dust.png");
          dustBigImage = Image.createImage("/dust_big.png");
          bowLightImage = Image.createImage("/bowLight.png");
          deadLightImage = Image.createImage("/deadLight.png");
          starLightImage = Image.createImage("/starLight.png");
          deadCircleImage = Image.createImage("/deadCircle.png");
          this.pressNoneImage = Image.createImage("/pressNone.png");
          this.hintImage = Image.createImage("/press_3.png");
          this.popupImage = Image.createImage("/press_5.png");
          this.press0Image = Image.createImage("/press0.png");
          this.press7Image = Image.createImage("/press7.png");
          this.skill1Image = Image.createImage("/skill1.png");
          this.skill2Image = Image.createImage("/skill2.png");
          this.levelUpImage = Image.createImage("/levelUp.png");
          xfAttackImage = Image.createImage("/xf_attack.png");
          mcAttack1Image = Image.createImage("/mc_attack1.png");
          mcAttack2Image = Image.createImage("/mc_attack2.png");
          doubleLightImage = Image.createImage("/doubleLight.png");
          this.messageBox = Image.createImage("/showPick_1.png");
          this.messageArrow = Image.createImage("/showPick_2.png");
          this.stateImage = Image.createImage("/state.png");
      } catch (IOException ex) {
          ex.printStackTrace();
      }

      // skill id, unlocked flag
      this.skillTable = new int[][]{{2, 0}, {3, 0}, {4, 0}, {12, 0}, {13, 0}, {14, 0}, {22, 0}, {23, 0}, {24, 0}, {32, 0}, {33, 0}};
      // Row n holds an item id and the level stored in GameScreen.sellCanBuy[n], in the same
      // order. The ids run 1 to 4, 11 to 14, 21 to 27, 31 to 33 and 41 to 49, and updateSkillFlags
      // relies on these row positions.
      this.skillLevels = new int[][]{{1, GameScreen.sellCanBuy[0]}, {2, GameScreen.sellCanBuy[1]}, {3, GameScreen.sellCanBuy[2]}, {4, GameScreen.sellCanBuy[3]}, {11, GameScreen.sellCanBuy[4]}, {12, GameScreen.sellCanBuy[5]}, {13, GameScreen.sellCanBuy[6]}, {14, GameScreen.sellCanBuy[7]}, {21, GameScreen.sellCanBuy[8]}, {22, GameScreen.sellCanBuy[9]}, {23, GameScreen.sellCanBuy[10]}, {24, GameScreen.sellCanBuy[11]}, {25, GameScreen.sellCanBuy[12]}, {26, GameScreen.sellCanBuy[13]}, {27, GameScreen.sellCanBuy[14]}, {31, GameScreen.sellCanBuy[15]}, {32, GameScreen.sellCanBuy[16]}, {33, GameScreen.sellCanBuy[17]}, {41, GameScreen.sellCanBuy[18]}, {42, GameScreen.sellCanBuy[19]}, {43, GameScreen.sellCanBuy[20]}, {44, GameScreen.sellCanBuy[21]}, {45, GameScreen.sellCanBuy[22]}, {46, GameScreen.sellCanBuy[23]}, {47, GameScreen.sellCanBuy[24]}, {48, GameScreen.sellCanBuy[25]}, {49, GameScreen.sellCanBuy[26]}};
      // Unlock flags are derived from the seeded levels right away, so a loaded game starts with
      // its earned skills.
      this.updateSkillFlags();
      equipment = new ItemData[5];

      for(int slot = 0; slot < equipment.length; ++slot) {
          equipment[slot] = new ItemData();
      }

      // Equipment slot n takes weaponKinds[n] with weaponCounts[n]; a kind of 0 or less leaves the
      // slot empty. weaponKinds must not be longer than the five slots.
      for(int slot = 0; slot < GameScreen.weaponKinds.length; ++slot) {
          if (GameScreen.weaponKinds[slot] > 0) {
              equipment[slot].setItem((byte)GameScreen.weaponKinds[slot], (byte)GameScreen.weaponCounts[slot]);
          }
      }

      // Bag items are merged through addItem with buy false, so duplicates combine under the 99
      // cap and no gold is charged.
      for(int slot = 0; slot < GameScreen.thingKinds.length; ++slot) {
          if (GameScreen.thingKinds[slot] > 0) {
              this.addItem((byte)GameScreen.thingKinds[slot], (byte)GameScreen.thingCounts[slot], false);
          }
      }

      rebuildItemList();
      // Frame tables are 43 long, one entry per frameImages index, and the frame numbers from the
      // sequences index them.
      short[] table = new short[43];
      table[2] = 8;
      table[3] = 8;
      table[4] = 8;
      table[5] = 8;
      table[6] = 8;
      table[7] = 2;
      table[8] = -3;
      table[9] = 2;
      table[10] = 7;
      table[11] = 59;
      table[12] = 47;
      table[13] = 47;
      table[14] = 11;
      table[15] = 11;
      table[16] = 11;
      table[17] = 21;
      table[18] = 28;
      table[19] = 28;
      table[20] = 28;
      table[21] = 3;
      table[22] = 6;
      table[23] = 17;
      table[24] = 41;
      table[25] = 24;
      table[26] = 24;
      table[27] = 18;
      table[28] = 60;
      table[29] = 12;
      table[30] = 12;
      table[31] = 54;
      table[32] = 40;
      table[33] = 30;
      table[34] = 17;
      table[35] = 52;
      table[36] = 39;
      table[37] = 32;
      table[39] = 41;
      table[40] = 28;
      table[41] = 21;
      table[42] = 32;
      // frameOffsetX is the draw shift for mirrored frames. frameAnchorX is the left-facing shift
      // and the dust offset. frameShiftY is the vertical draw shift. Entries not set stay 0.
      frameOffsetX = table;
      table = new short[43];
      table[2] = 8;
      table[3] = 8;
      table[4] = 8;
      table[5] = 8;
      table[6] = 8;
      table[7] = 1;
      table[9] = 1;
      table[10] = 4;
      table[11] = 49;
      table[12] = 46;
      table[13] = 46;
      table[21] = 1;
      table[22] = 4;
      table[23] = 16;
      table[24] = 37;
      table[25] = 17;
      table[26] = 16;
      table[27] = 11;
      table[28] = 49;
      table[29] = 1;
      table[30] = 1;
      table[31] = 50;
      table[32] = 36;
      table[33] = 26;
      table[34] = -2;
      table[35] = 50;
      table[36] = 37;
      table[37] = 30;
      table[39] = 41;
      table[40] = 28;
      table[41] = 21;
      table[42] = 23;
      frameAnchorX = table;
      table = new short[43];
      table[1] = 1;
      table[2] = -3;
      table[3] = -3;
      table[4] = -3;
      table[5] = -3;
      table[6] = -3;
      table[7] = 4;
      table[8] = -5;
      table[9] = -4;
      table[10] = -3;
      table[11] = 2;
      table[12] = 2;
      table[13] = 2;
      table[14] = 4;
      table[15] = 4;
      table[16] = 4;
      table[17] = 3;
      table[18] = 8;
      table[19] = 8;
      table[20] = 8;
      table[21] = 4;
      table[22] = 17;
      table[24] = -7;
      table[25] = -4;
      table[26] = -4;
      table[27] = -7;
      table[28] = -2;
      table[29] = 4;
      table[30] = 4;
      table[31] = -15;
      table[32] = -15;
      table[33] = -15;
      table[34] = -3;
      table[35] = -32;
      table[36] = 11;
      table[37] = 11;
      table[38] = -5;
      table[39] = -45;
      table[40] = -10;
      table[41] = -10;
      table[42] = 11;
      this.frameShiftY = table;
      table = new short[43];
      table[0] = 6;
      table[1] = 6;
      table[2] = 8;
      table[3] = 8;
      table[4] = 8;
      table[5] = 8;
      table[6] = 8;
      table[7] = 6;
      table[8] = 6;
      table[9] = 6;
      table[10] = 6;
      table[11] = 6;
      table[12] = 6;
      table[13] = 6;
      table[14] = 13;
      table[15] = 13;
      table[16] = 13;
      table[17] = 23;
      table[18] = 23;
      table[19] = 23;
      table[20] = 23;
      table[21] = 6;
      table[22] = 7;
      table[23] = 5;
      bodyOffsetsX = table;
      // bodyWidths holds per-frame hitbox widths and bodyOffsetsX holds horizontal offsets.
      // updateBounds only reads entry 0.
      bodyWidths = new short[]{18, 18, 21, 21, 21, 21, 21, 23, 15, 18, 18, 16, 16, 16, 10, 10, 10, 11, 20, 20, 20, 15, 15, 15, 15, 15, 15, 15, 15, 15, 20, 20, 20, 15, 15, 15, 20, 20, 20, 20, 20, 20, 20};
      // swordOffsetsX and swordSpans hold the sword reach per combo stage (rows 0 to 3) and frame,
      // and row 4 is for the air attack. -100 and -1000 move the sword box far away on those
      // frames.
      swordOffsetsX = new short[][]{{25, 25, 25, 0, 0}, {25, 25, 25, 0, 0}, {25, 25, 25, 25, 25}, {-100, -100, -100, 25, 25}, {20}};
      swordSpans = new short[][]{{45, 42, 42, 42, 42}, {50, 50, 0, 0, 0}, {50, 50, 42, 42, 42}, {-1000, -1000, -1000, 52, 52}, {43}};
      // frameWidths and frameHeights are used for clipping and region draws.
      // Entry 0 also bounds the random effect positions.
      frameWidths = new short[]{25, 25, 33, 33, 33, 33, 33, 27, 22, 27, 32, 84, 72, 72, 36, 36, 36, 46, 53, 53, 53, 28, 31, 42, 66, 49, 49, 43, 85, 37, 37, 79, 65, 55, 42, 77, 64, 57, 25, 66, 53, 46, 57};
      frameHeights = new short[]{50, 49, 53, 53, 53, 53, 53, 46, 55, 52, 53, 48, 48, 48, 46, 46, 46, 47, 42, 42, 42, 46, 33, 50, 57, 54, 54, 57, 52, 46, 46, 65, 65, 65, 53, 82, 39, 39, 55, 92, 49, 49, 39};
      // With points already pending, helpShown starts false, so the first digit-3 press opens
      // overlay screen 6 instead of screen 2.
      if (this.pendingPoints > 0) {
          this.helpShown = false;
          return;
      }

      this.helpShown = true;
   }

   /**
    * Starts the item banner with the box just off the left edge at the bottom of the screen, the
    * arrow placed behind the box and the timer cleared. updateEffects animates it and paint draws
    * it.
    */
   private void showMessage(String text) {
      this.messageState = 1;
      this.message = text;
      this.messageTimer = 0;
      this.messageX = (short)(-this.messageBox.getWidth());
      this.messageY = GameScreen.screenHeight;
      // Example: a box 60 wide with an arrow 40 wide gives 60+1-40-15 = 6. paint clips the arrow
      // from 7 px inside the box's right edge, so it starts hidden and appears as it slides right.
      this.messageTextX = (short)(this.messageBox.getWidth() + 1 - this.messageArrow.getWidth() - this.messageBox.getWidth() / 4);
   }

   /**
    * Creates the prompt sprite over the player in screen coordinates and keeps the step in
    * pressStep. Steps 1 and 2 use frame row 4 and other steps row 0.
    */
   public final void showPopup(byte step) {
      this.pressStep = step;
      this.popupSprite = null;
      this.popupSprite = new Projectile();
      int frameRow = 0;
      if (this.pressStep == 1 || this.pressStep == 2) {
         frameRow = 4;
      }

      // The popup is centred over the first standing frame (frameWidths[0] by frameHeights[0]), in
      // screen coordinates. Facing right shifts it 5 px.
      int popupX = playerX + Stage.scrollX + (frameWidths[0] - this.popupImage.getWidth()) / 2 - 2;
      if (facing == 2) {
         popupX += 5;
      }

      // The y is raised by half the height difference. For a 50-px standing frame and a 20-px
      // popup it sits 15 px above playerY on screen; x with a 25-px frame and a 15-px popup lands
      // 3 px right of playerX.
      this.popupSprite.init((byte)frameRow, (byte)0, (byte)2, (short)popupX, (short)(playerY + Stage.scrollY - (frameHeights[0] - this.popupImage.getHeight()) / 2), (short)this.popupImage.getWidth(), (short)this.popupImage.getHeight());
      this.popupSprite.enabled = true;
   }

   /**
    * Dropping the sprite returns the fire key to attacking.
    */
   public final void clearPopup() {
      this.pressStep = 0;
      this.popupSprite = null;
   }

   /**
    * This rebuilds bagItems as one list of the four item groups in order: weaponItems,
    * armourItems, potionItems, materialItems. A null group counts as empty. It must be called after
    * any group changes.
    */
   private static void rebuildItemList() {
      bagItems = null;
      int total = 0;
      if (weaponItems != null) {
         total = 0 + weaponItems.length;
      }

      if (armourItems != null) {
         total += armourItems.length;
      }

      if (potionItems != null) {
         total += potionItems.length;
      }

      if (materialItems != null) {
         total += materialItems.length;
      }

      // Example: 2 weapons, no armour and 3 potions give a total of 5, with the potions at indexes
      // 2 to 4. The entries are the same ItemData objects as in the groups, so changes to them
      // show in bagItems.
      bagItems = new ItemData[total];
      int start = 0;
      if (weaponItems != null) {
         int length = weaponItems.length;

         for(int i = 0; i < length; ++i) {
            bagItems[i] = weaponItems[i];
         }

         start = length;
      }

      if (armourItems != null) {
         int end = start + armourItems.length;

         for(int i = start; i < end; ++i) {
            bagItems[i] = armourItems[i - start];
         }

         start = end;
      }

      if (potionItems != null) {
         int end = start + potionItems.length;

         for(int i = start; i < end; ++i) {
            bagItems[i] = potionItems[i - start];
         }

         start = end;
      }

      if (materialItems != null) {
         int end = start + materialItems.length;

         for(int i = start; i < end; ++i) {
            bagItems[i] = materialItems[i - start];
         }
      }
   }

   /**
    * Removes amount units of the item at index in the group chosen by category (1 weapons, 2
    * armour, 3 potions, 4 materials). When sell is set, it first pays half the unit price per unit
    * and passes the item to applyItemBonus. An entry whose count drops to 0 or below is cut out of
    * its group, which becomes null if it was the only entry, and the method then returns true;
    * otherwise it returns false. index must be valid for a non-null group.
    */
   public final boolean useItem(byte category, byte index, byte amount, boolean sell) {
      boolean removed = false;
      byte removedIndex;
      ItemData[] remaining;
      int i;
      switch(category) {
         case 1:
            if (sell) {
               // Half the price is rounded down before multiplying: price 25 sold 3 at a time pays
               // 12 * 3 = 36 gold.
               this.gold += weaponItems[index].price / 2 * amount;
               this.applyItemBonus(weaponItems[index], amount);
            }

            weaponItems[index].count -= amount;
            if (weaponItems[index].count <= 0) {
               removedIndex = index;
               if (weaponItems != null) {
                  if (weaponItems.length >= 2) {
                     // Every entry except removedIndex is copied in order: removing index 1 from
                     // [a, b, c, d] gives [a, c, d].
                     remaining = new ItemData[weaponItems.length - 1];

                     for(i = 0; i < remaining.length; ++i) {
                        if (i < removedIndex) {
                           remaining[i] = weaponItems[i];
                        } else {
                           remaining[i] = weaponItems[i + 1];
                        }
                     }

                     weaponItems = null;
                     weaponItems = new ItemData[remaining.length];

                     for(i = 0; i < remaining.length; ++i) {
                        weaponItems[i] = remaining[i];
                     }
                  } else {
                     weaponItems = null;
                  }
               }

               removed = true;
            }
            break;
         // Cases 2 to 4 repeat case 1 on armourItems, potionItems and materialItems.
         case 2:
            if (sell) {
               this.gold += armourItems[index].price / 2 * amount;
               this.applyItemBonus(armourItems[index], amount);
            }

            armourItems[index].count -= amount;
            if (armourItems[index].count <= 0) {
               removedIndex = index;
               if (armourItems != null) {
                  if (armourItems.length >= 2) {
                     remaining = new ItemData[armourItems.length - 1];

                     for(i = 0; i < remaining.length; ++i) {
                        if (i < removedIndex) {
                           remaining[i] = armourItems[i];
                        } else {
                           remaining[i] = armourItems[i + 1];
                        }
                     }

                     armourItems = null;
                     armourItems = new ItemData[remaining.length];

                     for(i = 0; i < remaining.length; ++i) {
                        armourItems[i] = remaining[i];
                     }
                  } else {
                     armourItems = null;
                  }
               }

               removed = true;
            }
            break;
         case 3:
            if (sell) {
               this.gold += potionItems[index].price / 2 * amount;
               this.applyItemBonus(potionItems[index], amount);
            }

            potionItems[index].count -= amount;
            if (potionItems[index].count <= 0) {
               removedIndex = index;
               if (potionItems != null) {
                  if (potionItems.length >= 2) {
                     remaining = new ItemData[potionItems.length - 1];

                     for(i = 0; i < remaining.length; ++i) {
                        if (i < removedIndex) {
                           remaining[i] = potionItems[i];
                        } else {
                           remaining[i] = potionItems[i + 1];
                        }
                     }

                     potionItems = null;
                     potionItems = new ItemData[remaining.length];

                     for(i = 0; i < remaining.length; ++i) {
                        potionItems[i] = remaining[i];
                     }
                  } else {
                     potionItems = null;
                  }
               }

               removed = true;
            }
            break;
         case 4:
            if (sell) {
               this.gold += materialItems[index].price / 2 * amount;
               this.applyItemBonus(materialItems[index], amount);
            }

            materialItems[index].count -= amount;
            if (materialItems[index].count <= 0) {
               removedIndex = index;
               if (materialItems != null) {
                  if (materialItems.length >= 2) {
                     remaining = new ItemData[materialItems.length - 1];

                     for(i = 0; i < remaining.length; ++i) {
                        if (i < removedIndex) {
                           remaining[i] = materialItems[i];
                        } else {
                           remaining[i] = materialItems[i + 1];
                        }
                     }

                     materialItems = null;
                     materialItems = new ItemData[remaining.length];

                     for(i = 0; i < remaining.length; ++i) {
                        materialItems[i] = remaining[i];
                     }
                  } else {
                     materialItems = null;
                  }
               }

               removed = true;
            }
            break;
         default:
            break;
      }

      // This runs even when nothing was removed, because counts inside bagItems may have
      // changed.
      rebuildItemList();
      return removed;
   }

   /**
    * Adds amount to the level of every skillLevels row whose id equals the item's itemId, capped
    * at 99: level 97 plus 5 gives 99. Items with no matching row change no level. updateSkillFlags
    * runs afterwards either way.
    */
   private void applyItemBonus(ItemData item, int amount) {
      for(int i = 0; i < this.skillLevels.length; ++i) {
         if (this.skillLevels[i][0] == item.itemId) {
            int value;
            if ((value = this.skillLevels[i][1] + amount) > 99) {
                value = 99;
            }

            this.skillLevels[i][1] = value;
         }
      }

      this.updateSkillFlags();
   }

   /**
    * Sets skillTable unlock flags (column 1) from skillLevels levels (column 1) in a nested chain
    * where each step needs every step before it; flags are only set here, never cleared.
    * skillLevels rows 18 to 26 are ids 41 to 49, rows 0 to 2 are ids 1 to 3, rows 4 to 6 are ids
    * 11 to 13, and rows 8 to 10 are ids 21 to 23.
    */
   private void updateSkillFlags() {
      // Id 41 unlocks skill 32. Then id 42 unlocks skill 2, id 46 unlocks 12 and 22, ids 43 and 47
      // unlock 3, id 44 unlocks 13, and id 45 unlocks 23 and 33.
      if (this.skillLevels[18][1] > 0) {
         this.skillTable[9][1] = 1;
         if (this.skillLevels[19][1] > 0) {
            this.skillTable[0][1] = 1;
            if (this.skillLevels[23][1] > 0) {
               this.skillTable[3][1] = 1;
               this.skillTable[6][1] = 1;
               if (this.skillLevels[20][1] > 0 && this.skillLevels[24][1] > 0) {
                  this.skillTable[1][1] = 1;
                  if (this.skillLevels[21][1] > 0) {
                     this.skillTable[4][1] = 1;
                     if (this.skillLevels[22][1] > 0) {
                        this.skillTable[7][1] = 1;
                        this.skillTable[10][1] = 1;
                        // With ids 48 and 49 as well, skills 4, 14 and 24 each need a full trio of
                        // items: ids 1 to 3, 11 to 13 and 21 to 23.
                        if (this.skillLevels[25][1] > 0 && this.skillLevels[26][1] > 0) {
                           if (this.skillLevels[0][1] > 0 && this.skillLevels[1][1] > 0 && this.skillLevels[2][1] > 0) {
                              this.skillTable[2][1] = 1;
                           }

                           if (this.skillLevels[4][1] > 0 && this.skillLevels[5][1] > 0 && this.skillLevels[6][1] > 0) {
                              this.skillTable[5][1] = 1;
                           }

                           if (this.skillLevels[8][1] > 0 && this.skillLevels[9][1] > 0 && this.skillLevels[10][1] > 0) {
                              this.skillTable[8][1] = 1;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private static ItemData[] sortItems(ItemData[] items) {
      ItemData[] sorted = new ItemData[items.length];

      for(int i = 0; i < sorted.length; ++i) {
         if (items[items.length - 1].itemId < items[i].itemId) {
            new ItemData();
            ItemData swap = items[i];
            sorted[i] = items[items.length - 1];
            items[items.length - 1] = swap;
         } else {
            sorted[i] = items[i];
         }
      }

      return sorted;
   }

   /**
    * Adds amount of itemId to its group. It either merges with an entry of the same id, capping
    * the count at 99, or appends a new entry through appendItem and passes the group to sortItems.
    * When buy is set it charges the unit price times the amount actually added. An amount of 0
    * returns at once; otherwise bagItems is rebuilt at the end.
    */
   public final void addItem(byte itemId, byte amount, boolean buy) {
      if (amount != 0) {
         boolean found = false;
         int group;
         // Group by id: below 21 weapons, 21 to 30 armour, 31 to 40 potions, 41 and up materials.
         // Item 25, for example, goes to armour.
         if (itemId < 21) {
            group = 1;
         } else if (itemId < 31) {
            group = 2;
         } else if (itemId < 41) {
            group = 3;
         } else {
            group = 4;
         }

         switch(group) {
            case 2:
               if (armourItems != null) {
                  for(int i = 0; i < armourItems.length; ++i) {
                     if (armourItems[i].itemId == itemId) {
                        // Cap example: a count of 95 plus 10 becomes 95 plus 4, and only those 4
                        // are charged.
                        if (armourItems[i].count + amount > 99) {
                           amount = (byte)(99 - armourItems[i].count);
                        }

                        if (buy) {
                           this.gold -= armourItems[i].price * amount;
                        }

                        armourItems[i].count += amount;
                        found = true;
                     }
                  }
               }

               if (!found) {
                  armourItems = sortItems(armourItems = this.appendItem(armourItems, itemId, amount, buy));
               }
               break;
            case 3:
               if (potionItems != null) {
                  for(int i = 0; i < potionItems.length; ++i) {
                     if (potionItems[i].itemId == itemId) {
                        if (potionItems[i].count + amount > 99) {
                           amount = (byte)(99 - potionItems[i].count);
                        }

                        if (buy) {
                           this.gold -= potionItems[i].price * amount;
                        }

                        potionItems[i].count += amount;
                        found = true;
                     }
                  }
               }

               if (!found) {
                  potionItems = sortItems(potionItems = this.appendItem(potionItems, itemId, amount, buy));
               }
               break;
            case 4:
               if (materialItems != null) {
                  for(int i = 0; i < materialItems.length; ++i) {
                     if (materialItems[i].itemId == itemId) {
                        if (materialItems[i].count + amount > 99) {
                           amount = (byte)(99 - materialItems[i].count);
                        }

                        if (buy) {
                           this.gold -= materialItems[i].price * amount;
                        }

                        materialItems[i].count += amount;
                        found = true;
                     }
                  }
               }

               if (!found) {
                  materialItems = sortItems(materialItems = this.appendItem(materialItems, itemId, amount, buy));
               }
               break;
            default:
               if (weaponItems != null) {
                  for(int i = 0; i < weaponItems.length; ++i) {
                     if (weaponItems[i].itemId == itemId) {
                        if (weaponItems[i].count + amount > 99) {
                           amount = (byte)(99 - weaponItems[i].count);
                        }

                        if (buy) {
                           this.gold -= weaponItems[i].price * amount;
                        }

                        weaponItems[i].count += amount;
                        found = true;
                     }
                  }
               }

               if (!found) {
                  weaponItems = sortItems(weaponItems = this.appendItem(weaponItems, itemId, amount, buy));
               }
               break;
         }

         rebuildItemList();
      }
   }

   /**
    * Returns a new array one entry longer, holding the old entries and, last, a new ItemData set
    * to itemId and amount; a null group gives a one-entry array. When buy is set it charges the
    * new entry's price times amount.
    */
   private ItemData[] appendItem(ItemData[] items, byte itemId, byte amount, boolean buy) {
      int size = 1;
      if (items != null) {
         size = items.length + 1;
      }

      ItemData[] grown = new ItemData[size];

      for(int i = 0; i < size - 1; ++i) {
         grown[i] = new ItemData();
         if (items[i] != null) {
            grown[i] = items[i];
         }
      }

      grown[size - 1] = new ItemData();
      grown[size - 1].setItem(itemId, amount);
      ItemData[] result = new ItemData[size];

      for(int i = 0; i < size; ++i) {
         result[i] = new ItemData();
         result[i] = grown[i];
      }

      if (buy) {
         this.gold -= result[result.length - 1].price * amount;
      }

      return result;
   }

   /**
    * Copies saved values from GameScreen.playerData slots 4 to 14 into level, base stats, gold,
    * points, hp, mp and exp. recalcStats(true) runs last, so maxHp and maxMp come from the base
    * stats and hp, displayHp and mp end at those maxima.
    */
   public final void loadStats() {
      this.level = (byte)GameScreen.playerData[4];
      this.baseVitality = GameScreen.playerData[5];
      this.baseStrength = GameScreen.playerData[6];
      this.baseAgility = GameScreen.playerData[7];
      this.baseSpirit = GameScreen.playerData[8];
      this.gold = GameScreen.playerData[9];
      this.pendingPoints = GameScreen.playerData[10];
      this.skillPoints = (byte)GameScreen.playerData[11];
      this.hp = GameScreen.playerData[12];
      this.mp = GameScreen.playerData[13];
      this.exp = GameScreen.playerData[14];
      this.displayHp = this.hp;
      this.recalcStats(true);
   }

   /**
    * Prepares the player for a screen being entered. It clears input, status, shake and level-up
    * state, places the bar images, positions the player from the screen id and the level just
    * left, then stands the player and refreshes the boxes and previous positions.
    */
   public final void reset() {
      this.skillPressed = false;
      releaseFlag = 0;
      this.pressState = 0;
      this.pressStep = 0;
      this.shakeState = 0;
      this.shakeCount = 0;
      this.levelUpPhase = 0;

      for(int i = 0; i < this.levelUpY.length; ++i) {
         this.levelUpY[i] = 0;
      }

      this.levelUpCount = 0;
      this.levelUpTimer = 0;
      // barX puts press7Image just left of the centred skill bar with a 2-px gap; barY puts
      // press0Image 20 px up from the bottom, moved down 9 px.
      this.barX = (GameScreen.screenWidth - this.skill2Image.getWidth()) / 2 - this.press7Image.getWidth() - 2;
      this.barY = GameScreen.screenHeight - 20 - this.press0Image.getHeight() + 9;
      this.inCombat = false;
      this.throwSideways = true;
      this.poisonTimer = 0;
      this.dizzyTimer = 0;
      this.curseTimer = 0;
      sparkleActive = 0;
      if (GameScreen.screenId == 7) {
         // Entering screen 7 in the end state (action 100) revives the player at x 230 with hp and
         // mp refilled through addHp and addMp, plus the level-up sparkle.
         if (currentAction != 100) {
            // On screen 7 the player stands at x 50 facing right when coming from level 0, at x
            // 600 facing left from level 1, and otherwise at x 230 facing right. setFacing keeps
            // the old facing if the action is 20 or higher.
            if (GameScreen.previousLevel == 0) {
               playerX = 50;
               setFacing((byte)2);
            } else if (GameScreen.previousLevel == 1) {
               playerX = 600;
               setFacing((byte)1);
            } else {
               playerX = 230;
               setFacing((byte)2);
            }
         } else {
            playerX = 230;
            this.addHp(9999);
            this.addMp(9999);
            this.spawnLevelUpEffects();
            setFacing((byte)2);
         }

         // The y puts the bottom of the standing frame 2 px below y 256.
         playerY = (short)(256 - GameScreen.scene.frameImages[0].getHeight() + 2);
      } else {
         // Spawn point by level and level just left. Where no branch matches, playerX, playerY and
         // facing keep their previous values. facing is assigned directly here, so the action does
         // not matter.
         switch(GameScreen.level) {
         case 1:
            if (GameScreen.previousLevel == 2) {
               playerX = 429;
               playerY = 98;
               facing = 1;
            } else {
               playerX = 50;
               playerY = 369;
               facing = 2;
            }
            break;
         case 2:
            if (GameScreen.previousLevel == 1) {
               playerX = 16;
               playerY = 98;
               facing = 2;
            } else if (GameScreen.previousLevel == 3) {
               playerX = 431;
               playerY = 234;
               facing = 1;
            } else if (GameScreen.previousLevel == 4) {
               playerX = 162;
               playerY = 370;
               facing = 2;
            }
            break;
         case 3:
            if (GameScreen.previousLevel == 5) {
               playerX = 441;
               playerY = 370;
               facing = 1;
            } else {
               playerX = 38;
               playerY = 370;
               facing = 2;
            }
            break;
         case 4:
            playerX = 98;
            playerY = 13;
            facing = 2;
            break;
         case 5:
            if (GameScreen.previousLevel == 3) {
               playerX = 22;
               playerY = 370;
               facing = 2;
            } else if (GameScreen.previousLevel == 6) {
               playerX = 270;
               playerY = 370;
               facing = 1;
            } else if (GameScreen.previousLevel == 7) {
               playerX = 178;
               playerY = 15;
               facing = 1;
            } else {
               playerX = 318;
               playerY = 370;
               facing = 1;
            }
            break;
         case 6:
            playerX = 150;
            playerY = 13;
            facing = 2;
            break;
         case 7:
            if (GameScreen.previousLevel == 5) {
               playerX = 115;
               // These levels set y to a floor value minus the standing frame's height plus 5, so
               // the frame's bottom sits 5 px below that value.
               playerY = (short)(415 - GameScreen.scene.frameImages[0].getHeight() + 5);
               facing = 2;
            } else {
               playerX = 170;
               playerY = (short)(63 - GameScreen.scene.frameImages[0].getHeight() + 5);
               facing = 2;
            }
            break;
         case 8:
            if (GameScreen.previousLevel == 7) {
               playerX = 268;
               playerY = (short)(415 - GameScreen.scene.frameImages[0].getHeight() + 5);
               facing = 1;
            } else if (GameScreen.previousLevel == 9) {
               playerX = 400;
               playerY = (short)(415 - GameScreen.scene.frameImages[0].getHeight() + 5);
               facing = 1;
            } else {
               playerX = 30;
               playerY = 170;
               facing = 2;
            }
            break;
         case 9:
            if (GameScreen.previousLevel == 8) {
               playerX = 50;
               playerY = (short)(415 - GameScreen.scene.frameImages[0].getHeight() + 5);
               facing = 2;
            } else {
               playerX = 415;
               playerY = (short)(103 - GameScreen.scene.frameImages[0].getHeight() + 5);
               facing = 1;
            }
            break;
         case 10:
            if (GameScreen.previousLevel == 9) {
               playerX = 40;
               playerY = (short)(107 - GameScreen.scene.frameImages[0].getHeight() + 5);
               facing = 2;
            } else {
               playerX = 340;
               playerY = 370;
               facing = 1;
            }
            break;
         case 11:
            playerX = 420;
            playerY = 0;
            facing = 1;
            break;
         case 12:
            if (GameScreen.previousLevel == 8) {
               playerX = 420;
               playerY = 170;
               facing = 1;
            } else if (GameScreen.previousLevel == 13) {
               playerX = 28;
               playerY = 265;
               facing = 2;
            } else if (GameScreen.previousLevel == 14) {
               playerX = 358;
               playerY = 15;
               facing = 1;
            }
            break;
         case 13:
            if (GameScreen.previousLevel == 12) {
               playerX = 428;
               playerY = 370;
               facing = 1;
            }
            break;
         case 14:
            if (GameScreen.previousLevel == 12) {
               playerX = 280;
               playerY = 370;
               facing = 1;
            } else if (GameScreen.previousLevel == 15) {
               playerX = 184;
               playerY = 15;
               facing = 1;
            }
            break;
         case 15:
            if (GameScreen.previousLevel == 14) {
               playerX = 320;
               playerY = 370;
               facing = 2;
            } else if (GameScreen.previousLevel == 16) {
               playerX = 428;
               playerY = 265;
               facing = 1;
            } else if (GameScreen.previousLevel == 17) {
               playerX = 22;
               playerY = 370;
               facing = 2;
            } else {
               playerX = 362;
               playerY = 169;
               facing = 1;
            }
            break;
         case 16:
            if (GameScreen.previousLevel == 15) {
               playerX = 34;
               playerY = 265;
               facing = 2;
            }
            break;
         case 17:
            if (GameScreen.previousLevel == 15) {
               playerX = 430;
               playerY = 370;
               facing = 1;
            } else if (GameScreen.previousLevel == 18) {
               playerX = 110;
               playerY = 0;
               facing = 2;
            }
            break;
         case 18:
            if (GameScreen.previousLevel == 17) {
               playerX = 242;
               playerY = 370;
               facing = 2;
            } else if (GameScreen.previousLevel == 19) {
               playerX = 345;
               playerY = 35;
               facing = 1;
            }
            break;
         case 19:
            if (GameScreen.previousLevel == 18) {
               playerX = 290;
               playerY = 370;
               facing = 1;
            } else if (GameScreen.previousLevel == 20) {
               playerX = 430;
               playerY = 82;
               facing = 1;
            }
            break;
         case 20:
            if (GameScreen.previousLevel == 19) {
               playerX = 22;
               playerY = 82;
               facing = 2;
            } else if (GameScreen.previousLevel == 21) {
               playerX = 266;
               playerY = 15;
               facing = 2;
            }
            break;
         case 21:
            if (GameScreen.previousLevel == 20) {
               playerX = 209;
               playerY = 370;
               facing = 2;
            } else if (GameScreen.previousLevel == 22) {
               playerX = 431;
               playerY = 264;
               facing = 1;
            } else if (GameScreen.previousLevel == 23) {
               playerX = 267;
               playerY = 15;
               facing = 2;
            } else {
               playerX = 385;
               playerY = 155;
               facing = 1;
            }
            break;
         case 22:
            if (GameScreen.previousLevel == 21) {
               playerX = 16;
               playerY = 264;
               facing = 2;
            }
            break;
         case 23:
            if (GameScreen.previousLevel == 21) {
               playerX = 230;
               playerY = 370;
               facing = 1;
            }
            break;
         default:
            break;
         }
      }

      // Clears the effect ring indexes, movement, ground flag, combo and charge state, then hides
      // the lightning before standing the player.
      this.pressReady = false;
      starIndex = 0;
      burstIndex = 0;
      dustIndex = 0;
      deadIndex = 0;
      moveDirection = 0;
      hitFlag = 0;
      attackCount = 0;
      chargeTime = 0;
      chargeState = 0;
      this.hpRecoverTicks = 0;
      lightning.deactivate(false);
      this.setAction((byte)1);
      // updateBounds and then syncPosition make the saved boxes equal the new ones, so the first
      // collision test does not see a jump from the old screen's position.
      updateBounds();
      syncPosition();
   }

   /**
    * Saves the body box and playerX as they stand at the start of a tick. updateEffects calls it
    * before any movement; checkSpriteHit compares the old and new boxes, and checkEnemyHit
    * compares prevPlayerX with playerX.
    */
   static void syncPosition() {
      prevPlayerX = playerX;
      prevTargetX = targetX;
      prevTargetY = targetY;
      prevHitRangeX = hitRangeX;
      prevHitRangeY = hitRangeY;
   }

   /**
    * Rebuilds the body and sword boxes from playerX, playerY, facing, the action and frameIndex.
    * Example: playerX 100 in combo hit 1 at frame index 0. Facing right gives targetX 106 and a
    * sword box from 125 to 170; facing left gives targetX 101 and swordX 101 - 45 = 56, so the
    * blade covers 56 to 101. Code that moves the player mid-tick calls it again, as shiftPlayerX
    * and checkSpriteHit do.
    */
   static void updateBounds() {
      hitRangeX = bodyWidths[0];
      if (facing == 1) {
         targetX = (short)(playerX + bodyOffsetsX[0] - 5);
         // Combo actions 50 to 53 use the per-frame reach from swordOffsetsX and swordSpans.
         // Anything at 61 or above uses row 4. Facing left measures the reach back from targetX.
         if (currentAction >= 50 && currentAction <= 53) {
            swordX = (short)(targetX - swordSpans[currentAction - 50][frameIndex]);
         } else if (currentAction >= 61) {
            swordX = (short)(targetX - swordSpans[4][0]);
         }
      } else {
         targetX = (short)(playerX + bodyOffsetsX[0]);
         if (currentAction >= 50 && currentAction <= 53) {
            swordX = (short)(playerX + swordOffsetsX[currentAction - 50][frameIndex]);
         } else if (currentAction >= 61) {
            swordX = (short)(playerX + swordOffsetsX[4][0]);
         }
      }

      // For actions 61 and up, the span is set only while frame 39 shows and keeps its last value
      // on other frames. Actions below 50 and 54 to 60 get a span of 0.
      if (currentAction >= 50 && currentAction <= 53) {
         swordSpan = swordSpans[currentAction - 50][frameIndex];
      } else if (currentAction >= 61) {
         if (currentFrame == 39) {
            swordSpan = swordSpans[4][0];
         }
      } else {
         swordSpan = 0;
      }

      // The air attack's sword box starts 30 px above playerY and is 73 px tall, reaching below
      // the feet. All other actions use the body's 45-px height.
      if (currentAction != 61) {
         targetY = (short)(playerY + 3);
         hitRangeY = 45;
         swordY = targetY;
         swordHeight = hitRangeY;
      } else {
         targetY = (short)(playerY + 3);
         hitRangeY = 45;
         swordY = (short)(playerY - 30);
         swordHeight = 73;
      }
   }

   /**
    * Moves the player left by amount (a negative amount moves right) and refreshes both boxes, so
    * later tests in the same tick see the new position.
    */
   public static void shiftPlayerX(short amount) {
      playerX = (short)(playerX - amount);
      updateBounds();
   }

   /**
    * Attacking wakes the level's enemies and bosses and the stage 15 and 19 tiles of animType 8.
    */
   public static void activateBoss() {
      if (GameScreen.world != null) {
         if (GameScreen.world.enemies != null) {
            for(int i = 0; i < GameScreen.world.enemies.length; ++i) {
               if (GameScreen.world.enemies[i] != null) {
                  GameScreen.world.enemies[i].active = true;
               }
            }
         }

         // Level 3 has a single boss switched on through active; levels 14, 20 and 23 have two
         // bosses switched on through hittable.
         if (GameScreen.level == 3) {
            if (GameScreen.world.boss != null) {
               GameScreen.world.boss.active = true;
            }
         } else if (GameScreen.level == 14 || GameScreen.level == 20 || GameScreen.level == 23) {
            if (GameScreen.world.bossPrimary != null) {
               GameScreen.world.bossPrimary.hittable = true;
            }

            if (GameScreen.world.bossSecondary != null) {
               GameScreen.world.bossSecondary.hittable = true;
            }
         }

         if (GameScreen.world.tiles != null && (GameScreen.level == 15 || GameScreen.level == 19)) {
            for(int i = 0; i < GameScreen.world.tiles.length; ++i) {
               if (GameScreen.world.tiles[i] != null && GameScreen.world.tiles[i].animType == 8) {
                  GameScreen.world.tiles[i].visible = true;
               }
            }
         }
      }
   }

   /**
    * Switches to an action. It resets frameTick to -1 and frameIndex to 0, picks the frame
    * sequence and interval, and applies the action's side effects: dust, flashes, item pick-up,
    * waking enemies, firing the shot or setting the end state. Actions that move set moveStep from
    * facing, and several that stop set it to 0. currentFrame and the boxes are not touched;
    * updateEffects refreshes them on its next pass.
    */
   public final void setAction(byte action) {
      frameTick = -1;
      frameIndex = 0;
      currentAction = action;
      currentFrames = null;
      switch(currentAction) {
         case 1:
            attackCount = 0;
            frameInterval = 3;
            currentFrames = seqStand;
            break;
         case 2:
            // Walking takes facing from the held direction; if none is held it keeps the current
            // one.
            if (moveDirection != 0) {
               facing = moveDirection;
            }

            if (facing == 1) {
                moveStep = -5;
            } else {
                moveStep = 5;
            }

            frameInterval = 2;
            currentFrames = seqWalk;
            break;
         case 3:
            frameInterval = 2;
            currentFrames = seqHurt;
            break;
         case 4:
            moveStep = 0;
            frameInterval = 5;
            currentFrames = seqJump;
            spawnDust();
            break;
         case 5:
            moveStep = 0;
            frameInterval = 2;
            currentFrames = seqJumpStart;
            break;
         case 6:
            if (facing == 1) {
                moveStep = -4;
            } else {
                moveStep = 4;
            }

            // When skillPressed is already false here (a mid-air second jump), frameTick starts at
            // 0 rather than -1, so the rise begins one step later in ascentOffsets.
            if (!this.skillPressed) {
               frameTick = 0;
            }

            frameInterval = 1;
            currentFrames = seqJumpRise;
            break;
         case 7:
            if (facing == 1) {
                moveStep = -4;
            } else {
                moveStep = 4;
            }

            frameInterval = 1;
            currentFrames = seqJumpApex;
            break;
         case 8:
            if (facing == 1) {
                moveStep = -4;
            } else {
                moveStep = 4;
            }

            frameInterval = 5;
            currentFrames = seqJumpDescent;
            break;
         case 9:
            frameInterval = 2;
            currentFrames = seqFall;
            break;
         case 10:
            moveStep = 0;
            this.skillPressed = false;
            frameInterval = 2;
            currentFrames = seqLand;
            spawnDust();
            break;
         case 11:
            // pick up the first collectible the player is touching
            boolean notPicked = true;
            // Sources are tried in order: the stage collectible, enemy drops, the boss drop, then
            // the two bosses' particles. notPicked stops the search after the first match, so one
            // press collects at most one item. Each pick-up adds one unit without charging gold
            // and shows the item's name in the banner.
            if (Stage.collectible != null && Stage.collectible.enabled == 1 && Stage.collectible.collidesWithPlayer()) {
               byte type = Stage.collectible.type;
               Stage.collectible.enabled = 0;
               this.addItem(type, (byte)1, false);
               notPicked = false;
               this.showMessage(ItemData.names[ItemData.toIndex(type)]);
            }

            if (notPicked && GameScreen.world.enemies != null) {
               for(int i = 0; i < GameScreen.world.enemies.length; ++i) {
                  if (notPicked && GameScreen.world.enemies[i].effect != null && GameScreen.world.enemies[i].effect.enabled == 1 && GameScreen.world.enemies[i].effect.collidesWithPlayer()) {
                     byte type = GameScreen.world.enemies[i].effect.type;
                     GameScreen.world.enemies[i].effect.enabled = 0;
                     this.addItem(type, (byte)1, false);
                     notPicked = false;
                     this.showMessage(ItemData.names[ItemData.toIndex(type)]);
                  }
               }
            }

            if (notPicked && GameScreen.world.boss != null && GameScreen.world.boss.effect != null && GameScreen.world.boss.effect.enabled == 1 && GameScreen.world.boss.effect.collidesWithPlayer()) {
               byte type = GameScreen.world.boss.effect.type;
               GameScreen.world.boss.effect.enabled = 0;
               this.addItem(type, (byte)1, false);
               notPicked = false;
               this.showMessage(ItemData.names[ItemData.toIndex(type)]);
            }

            if (notPicked && GameScreen.world.bossPrimary != null && GameScreen.world.bossPrimary.particles != null && GameScreen.world.bossPrimary.particles.enabled == 1 && GameScreen.world.bossPrimary.particles.collidesWithPlayer()) {
               byte type = GameScreen.world.bossPrimary.particles.type;
               GameScreen.world.bossPrimary.particles.enabled = 0;
               this.addItem(type, (byte)1, false);
               // Taking an attachment counts down BossEnemy.knockdowns. When none are left, both
               // bosses switch to state 103.
               if (--BossEnemy.knockdowns <= 0) {
                  GameScreen.world.bossPrimary.setState((byte) 103);
                  if (GameScreen.world.bossSecondary != null) {
                     GameScreen.world.bossSecondary.setState((byte) 103);
                  }
               }

               notPicked = false;
               this.showMessage(ItemData.names[ItemData.toIndex(type)]);
            }

            if (notPicked && GameScreen.world.bossSecondary != null && GameScreen.world.bossSecondary.particles != null && GameScreen.world.bossSecondary.particles.enabled == 1 && GameScreen.world.bossSecondary.particles.collidesWithPlayer()) {
               byte type = GameScreen.world.bossSecondary.particles.type;
               GameScreen.world.bossSecondary.particles.enabled = 0;
               this.addItem(type, (byte)1, false);
               if (--BossEnemy.knockdowns <= 0) {
                  GameScreen.world.bossPrimary.setState((byte) 103);
                  if (GameScreen.world.bossSecondary != null) {
                     GameScreen.world.bossSecondary.setState((byte) 103);
                  }
               }

               this.showMessage(ItemData.names[ItemData.toIndex(type)]);
            }

            moveStep = 0;
            frameInterval = 2;
            currentFrames = seqPickup;
            break;
         case 12:
            moveStep = 0;
            releaseFlag = 0;
            frameInterval = 2;
            currentFrames = seqPickupEnd;
            break;
         case 15:
            moveStep = 0;
            frameInterval = 2;
            currentFrames = seqDropThrough;
            break;
         // Action 20 turns the player left and updateEffects slides them right along spinOffsets;
         // action 21 is the mirror. Both clear movement and the combo and save jumpBaseX for that
         // slide.
         case 20:
            facing = 1;
            hitFlash.start(playerX, (short)(playerY - 10), (byte)4, 3, (short)0, (short)0, (byte)1);
            moveStep = 0;
            moveDirection = 0;
            attackCount = 0;
            jumpBaseX = playerX;
            frameInterval = 3;
            currentFrames = seqKnockback;
            break;
         case 21:
            facing = 2;
            hitFlash.start(playerX, (short)(playerY - 10), (byte)4, 3, (short)0, (short)0, (byte)1);
            moveStep = 0;
            moveDirection = 0;
            attackCount = 0;
            jumpBaseX = playerX;
            frameInterval = 3;
            currentFrames = seqKnockback;
            break;
         // Dying starts the hit flash, one star and one dead effect, freezes movement and saves
         // both bases for the throw arc. updateEffects keeps adding sparkles during the action.
         case 30:
            hitFlash.start(playerX, (short)(playerY - 10), (byte)4, 3, (short)0, (short)0, (byte)1);
            spawnStar();
            spawnDead();
            moveStep = 0;
            moveDirection = 0;
            attackCount = 0;
            jumpBaseX = playerX;
            jumpBaseY = playerY;
            frameInterval = 2;
            currentFrames = seqDeath;
            break;
         // Each combo hit wakes the level's enemies. Only hit 1 zeroes moveStep; hits 2 to 4 keep
         // it, so a held direction still carries the player forward.
         case 50:
            activateBoss();
            moveStep = 0;
            frameInterval = 2;
            currentFrames = seqCombo1;
            break;
         case 51:
            activateBoss();
            frameInterval = 2;
            currentFrames = seqCombo2;
            break;
         case 52:
            activateBoss();
            frameInterval = 2;
            currentFrames = seqCombo3;
            break;
         case 53:
            activateBoss();
            frameInterval = 2;
            currentFrames = seqCombo4;
            break;
         // Drawing the bow stops movement. The charge loop (55) then keeps the step at 0.
         case 54:
            moveStep = 0;
            frameInterval = 2;
            currentFrames = seqBowDraw;
            break;
         case 55:
            frameInterval = 1;
            currentFrames = seqBowCharge;
            break;
         case 56:
            // slots[0].tier 0 is a normal shot that carries chargeState. A nonzero tier, set by
            // the digit-0 skill, fires the shot in its third form and empties the selected slot's
            // tier and mana so it recharges.
            activateBoss();
            if (this.slots[0].tier == 0) {
               // a charged shot homes in on the nearest enemy
               int nearestDistance = 1000;
               int target = -1;
               // Only a level-1 charge homes. It picks the enemy with the smallest |dx| + |dy|
               // below 1000, skipping enemies in states 20 and 21; an enemy 30 px across and 40 px
               // up scores 70. A target of -1 means none was chosen.
               if (chargeState == 1 && GameScreen.world.enemies != null) {
                  for(int i = 0; i < GameScreen.world.enemies.length; ++i) {
                     if (GameScreen.world.enemies[i].state != 21 && GameScreen.world.enemies[i].state != 20) {
                        int distance;
                        if ((distance = Math.abs(GameScreen.world.enemies[i].posX - playerX) + Math.abs(GameScreen.world.enemies[i].posY - playerY)) < nearestDistance) {
                           target = i;
                           nearestDistance = distance;
                        }
                     }
                  }
               }

               effectLight.spawn(playerX, playerY, chargeState, target);
               effectLight.setCommand(facing);
            } else {
               effectLight.spawn(playerX, playerY, (byte)3, -1);
               effectLight.setCommand(facing);
               this.slots[this.selectedSlot].tier = 0;
               this.slots[this.selectedSlot].mana = 0;
            }

            chargeState = 0;
            frameInterval = 2;
            currentFrames = seqBow;
            break;
         case 61:
            activateBoss();
            frameInterval = 1;
            currentFrames = seqAirAttack;
            break;
         case 62:
            moveStep = 0;
            this.shakeState = 1;
            this.shakeCount = 3;
            frameInterval = 2;
            currentFrames = seqAirLand;
            spawnDust();
            break;
         // Slot-1 skill start. takeDamage ignores hits during this action, and the action runs
         // into 92 when its frames end.
         case 91:
            frameInterval = 2;
            currentFrames = seqDefend;
            break;
         // Action 92 wakes enemies and calls reset on the lightning, then holds its frame; it ends
         // only through another setAction.
         case 92:
            activateBoss();
            lightning.reset();
            moveStep = 0;
            frameInterval = 2;
            currentFrames = seqVictory;
            break;
         case 100:
            moveStep = 0;
            moveDirection = 0;
            attackCount = 0;
            jumpBaseX = playerX;
            jumpBaseY = playerY;
            frameInterval = 2;
            currentFrames = seqDeath;
            // Action 100 is the end state. Here messageMode is set, and both paint and
            // updateEffects stop early.
            GameScreen.messageMode = 2;
            break;
         default:
            break;
      }

      // frameInterval is a divisor in updateEffects, so it is kept at 1 or more.
      if (frameInterval < 1) {
         frameInterval = 1;
      }
   }

   /**
    * Moves to the next frame and, when the sequence wraps, decides what follows. Actions 3, 11, 61
    * and 92 hold their last frame. Chains continue from 5 to 6, 9 to 8, 54 to 55, 91 to 92 and 30
    * to 100, and combo hits continue while attackCount is high enough. Actions 15, 20 and 21
    * return to standing; the other one-shot actions return to walking if a direction is held and
    * to standing otherwise. Action 55 stays in its loop and reads chargeTime on each pass.
    */
   private void advanceFrame() {
      frameTick = 0;
      ++frameIndex;
      if (frameIndex >= currentFrames.length) {
         frameIndex = 0;
         if (currentAction == 5) {
            this.setAction((byte)6);
         } else if (currentAction == 9) {
            this.setAction((byte)8);
         } else if (currentAction == 10) {
            if (moveDirection != 0) {
               this.setAction((byte)2);
            } else {
               this.setAction((byte)1);
            }
         } else if (currentAction == 3) {
            // The fast drop keeps its last frame until a landing in checkSpriteHit changes the
            // action.
            frameIndex = (short)(currentFrames.length - 1);
         } else if (currentAction == 4) {
            if (moveDirection != 0) {
               this.setAction((byte)2);
            } else {
               this.setAction((byte)1);
            }
         } else if (currentAction == 11) {
            frameIndex = (short)(currentFrames.length - 1);
         } else if (currentAction == 12) {
            if (moveDirection == 0) {
               this.setAction((byte)1);
            } else {
               this.setAction((byte)2);
            }
         } else if (currentAction == 15) {
            this.setAction((byte)1);
         } else if (currentAction == 20 || currentAction == 21) {
            this.setAction((byte)1);
         } else if (currentAction == 30) {
            frameIndex = 0;
            this.setAction((byte)100);
         } else if (currentAction == 50) {
            if (attackCount > 0) {
               this.setAction((byte)51);
            } else if (moveDirection == 0) {
               this.setAction((byte)1);
            } else {
               this.setAction((byte)2);
            }
         } else if (currentAction == 51) {
            if (attackCount > 1) {
               this.setAction((byte)52);
            } else if (moveDirection == 0) {
               this.setAction((byte)1);
            } else {
               this.setAction((byte)2);
            }
         } else if (currentAction == 52) {
            if (attackCount > 2) {
               this.setAction((byte)53);
            } else if (moveDirection == 0) {
               this.setAction((byte)1);
            } else {
               this.setAction((byte)2);
            }
         } else if (currentAction == 53) {
            attackCount = 0;
            if (moveDirection == 0) {
               this.setAction((byte)1);
            } else {
               this.setAction((byte)2);
            }
         } else if (currentAction == 54) {
            this.setAction((byte)55);
         } else if (currentAction == 55) {
            // On each pass of the charge loop, a skill shot (tier 1) or a released key (chargeTime
            // 0) fires at once. Otherwise the charge level rises: more than 20 ticks gives level 1
            // with a flash, and 60 or more gives level 2 with a second flash.
            frameIndex = 0;
            currentFrame = currentFrames[frameIndex];
            if (this.slots[this.selectedSlot].tier == 1) {
               this.setAction((byte)56);
               return;
            }

            if (chargeTime == 0) {
               this.setAction((byte)56);
               return;
            }

            if (chargeTime > 20 && chargeState == 0) {
               chargeState = 1;
               if (facing == 1) {
                  this.chargeFlash.start((short)(playerX - 23), (short)(playerY - 2), (byte)3, 2, (short)0, (short)0, (byte)1);
               } else {
                  this.chargeFlash.start((short)(playerX + 13), (short)(playerY - 2), (byte)3, 2, (short)0, (short)0, (byte)1);
               }
            }

            if (chargeTime >= 60 && chargeState == 1) {
               if (facing == 1) {
                  this.chargeFlash.start((short)(playerX - 23), (short)(playerY - 2), (byte)3, 2, (short)0, (short)0, (byte)1);
               } else {
                  this.chargeFlash.start((short)(playerX + 13), (short)(playerY - 2), (byte)3, 2, (short)0, (short)0, (byte)1);
               }

               chargeState = 2;
            }
         } else if (currentAction == 56) {
            if (moveDirection == 0) {
               this.setAction((byte)1);
            } else {
               this.setAction((byte)2);
            }
         } else if (currentAction == 61) {
            frameIndex = (short)(currentFrames.length - 1);
         } else if (currentAction == 62) {
            if (moveDirection == 0) {
               this.setAction((byte)1);
            } else {
               this.setAction((byte)2);
            }
         } else if (currentAction == 91) {
            this.setAction((byte)92);
         } else if (currentAction == 92) {
            frameIndex = (short)(currentFrames.length - 1);
         }
      } else if (currentAction == 2 && (frameIndex == 2 || frameIndex == 5)) {
         spawnDust();
      }
   }

   /**
    * Starts the next dust puff at the player's feet (playerY + 37). Facing left it uses
    * frameAnchorX of the current frame, plus 1 outside walking; facing right it uses frameOffsetX.
    * The air-attack landing (62) uses the larger type 7 puff at playerX. currentFrame is refreshed
    * first because setAction calls this before updateEffects has read the new sequence.
    */
   private static void spawnDust() {
      currentFrame = currentFrames[frameIndex];
      if (facing == 1) {
         if (currentAction == 2) {
            dustPuffs[dustIndex].start((short)(playerX + frameAnchorX[currentFrame]), (short)(playerY + 37), (byte)5, 2, (short)0, (short)0, (byte)1);
         } else if (currentAction == 62) {
            dustPuffs[dustIndex].start(playerX, (short)(playerY + 37), (byte)7, 2, (short)0, (short)0, (byte)1);
         } else {
            dustPuffs[dustIndex].start((short)(playerX + frameAnchorX[currentFrame] + 1), (short)(playerY + 37), (byte)5, 2, (short)0, (short)0, (byte)1);
         }
      } else if (currentAction == 62) {
         dustPuffs[dustIndex].start(playerX, (short)(playerY + 37), (byte)7, 2, (short)0, (short)0, (byte)1);
      } else {
         dustPuffs[dustIndex].start((short)(playerX + frameOffsetX[currentFrame]), (short)(playerY + 37), (byte)5, 2, (short)0, (short)0, (byte)1);
      }

      ++dustIndex;
      if (dustIndex >= dustPuffs.length) {
         dustIndex = 0;
      }
   }

   /**
    * Sets the per-tick horizontal step directly; it moves the player only while moveDirection is
    * nonzero.
    */
   public static void setMoveDelta(byte step) {
      moveStep = step;
   }

   /**
    * Turns the player only in actions below 20 (moving, jumping, pick-up) or in the end state.
    * Knockback, dying, attacks and skills keep their facing, so a direction pressed mid-attack
    * changes moveDirection but not the way the hit points.
    */
   private static void setFacing(byte direction) {
      if (currentAction < 20 || currentAction == 100) {
         facing = direction;
      }
   }

   /**
    * Records the held direction and turns if allowed. From standing or walking it (re)starts
    * walking, and during the rise, apex or descent it steers at 4 px per tick. Other actions only
    * note the direction, which takes effect when they end.
    */
   private void moveLeft() {
      moveDirection = 1;
      setFacing((byte)1);
      if (currentAction == 1 || currentAction == 2) {
         this.setAction((byte)2);
      } else if (currentAction >= 6 && currentAction <= 8) {
          moveStep = -4;
      }
   }

   /**
    * Mirror of moveLeft for the right direction.
    */
   private void moveRight() {
      moveDirection = 2;
      setFacing((byte)2);
      if (currentAction == 1 || currentAction == 2) {
         this.setAction((byte)2);
      } else if (currentAction >= 6 && currentAction <= 8) {
          moveStep = 4;
      }
   }

   /**
    * Handles a key press. An open overlay takes every key, and in the end state or while the level
    * intro plays nothing happens. Otherwise menu keys open overlays and the goddess or a boss
    * dialogue may consume the key. After that the movement, jump, down, skill, slot, weapon and
    * fire keys update state.
    */
   public final void onKeyPressed(int key) {
      if (GameScreen.overlay.state != 0) {
         GameScreen.overlay.onKeyPressed(key);
         return;
      }

      if (currentAction != 100 && GameScreen.world.introPlaying != 1) {
         // Digit 1 and the first soft key open overlay screen 0. Digit 3, while GameScreen.state
         // is 0, opens screen 6 once after helpShown was cleared and screen 2 otherwise, then sets
         // state 1. Handling continues afterwards.
         if (key != GameScreen.digitKey1 && key != GameScreen.softKey1) {
            if (key == GameScreen.digitKey3 && GameScreen.state == 0) {
               if (GameScreen.overlay.state == 0) {
                  if (!this.helpShown) {
                     this.helpShown = true;
                     GameScreen.overlay.setScreen((byte)6);
                  } else {
                     GameScreen.overlay.setScreen((byte)2);
                  }
               }

               GameScreen.state = 1;
            }
         } else if (GameScreen.overlay == null || GameScreen.overlay.state == 0) {
            GameScreen.overlay.setScreen((byte)0);
         }

         // A goddess the player has touched gets the key first, and consumes it when handleKey
         // returns true.
         if (GameScreen.world != null && GameScreen.world.goddess != null && GameScreen.world.goddess.touched != 0 && GameScreen.world.goddess.handleKey(key)) {
            return;
         }

         // boss dialogues swallow input
         boolean handled;
         if (GameScreen.level == 3) {
            // During the level-3 boss's dialogue states (101, 102) the player is forced to stand,
            // unless in the air, and fire or digit 5 advances a line. Past the last line, state
            // 101 moves the boss to state 2 and state 102 to state 21.
            if (GameScreen.world.boss != null && (GameScreen.world.boss.state == 101 || GameScreen.world.boss.state == 102)) {
               if (currentAction != 1 && currentAction != 8 && currentAction != 9) {
                  this.setAction((byte)1);
               }

               if (key == GameScreen.fireKey || key == GameScreen.digitKey5) {
                  GameScreen.world.boss.dialogIndex++;
                  GameScreen.world.boss.tick = 0;
                  if (GameScreen.world.boss.dialogIndex > GameScreen.world.boss.dialogLines.length) {
                     if (GameScreen.world.boss.state == 101) {
                        GameScreen.world.boss.setState((byte) 2);
                     } else {
                        GameScreen.world.boss.setState((byte) 21);
                     }
                  }
               }

               handled = true;
            } else {
               handled = false;
            }
         } else if ((GameScreen.level == 14 || GameScreen.level == 20 || GameScreen.level == 23) && GameScreen.world.bossPrimary != null) {
            // The same dialogue handling for the first boss of levels 14, 20 and 23. Ending state
            // 101 gives state 1; ending 102 gives 12 for kind 102 and 13 otherwise. On level 20
            // the second boss's dialogue advances on the same press.
            if (GameScreen.world.bossPrimary.state == 101 || GameScreen.world.bossPrimary.state == 102) {
               if (currentAction != 1 && currentAction != 8 && currentAction != 9) {
                  moveDirection = 0;
                  moveStep = 0;
                  this.setAction((byte)1);
               }

               if (key == GameScreen.fireKey || key == GameScreen.digitKey5) {
                  GameScreen.world.bossPrimary.dialogLine++;
                  GameScreen.world.bossPrimary.stateTicks = 0;
                  if (GameScreen.world.bossPrimary.dialogLine > GameScreen.world.bossPrimary.dialogCount) {
                     if (GameScreen.world.bossPrimary.state == 101) {
                        GameScreen.world.bossPrimary.setState((byte) 1);
                     } else if (GameScreen.world.bossPrimary.kind == 102) {
                        GameScreen.world.bossPrimary.setState((byte) 12);
                     } else {
                        GameScreen.world.bossPrimary.setState((byte) 13);
                     }
                  }
               }

               if (GameScreen.level == 20 && (GameScreen.world.bossSecondary.state == 101 || GameScreen.world.bossSecondary.state == 102)) {
                  if (currentAction != 1) {
                     moveDirection = 0;
                     moveStep = 0;
                     this.setAction((byte)1);
                  }

                  if (key == GameScreen.fireKey || key == GameScreen.digitKey5) {
                     GameScreen.world.bossSecondary.dialogLine++;
                     GameScreen.world.bossSecondary.stateTicks = 0;
                     if (GameScreen.world.bossSecondary.dialogLine > GameScreen.world.bossSecondary.dialogCount) {
                        if (GameScreen.world.bossSecondary.state == 101) {
                           GameScreen.world.bossSecondary.setState((byte) 1);
                        } else {
                           GameScreen.world.bossSecondary.setState((byte) 13);
                        }
                     }
                  }

                  handled = true;
               } else {
                  handled = true;
               }
            } else if (GameScreen.world.bossPrimary.state == 103) {
               // State 103 on the first boss swallows every key.
               handled = true;
            } else {
               handled = false;
            }
         } else {
            handled = false;
         }

         if (handled) {
            return;
         }

         // controls are reversed while the dizzy status is active
         if (key == GameScreen.leftKey || key == GameScreen.digitKey4) {
            // In bow mode a direction press cancels the charge, and it also ends any down-key
            // timing.
            if (weaponMode == 1) {
               chargeTime = 0;
            }

            releaseFlag = 0;
            this.pressState = 0;
            if (this.dizzyTimer != 0) {
               this.moveRight();
            } else {
               this.moveLeft();
            }
         } else if (key == GameScreen.rightKey || key == GameScreen.digitKey6) {
            if (weaponMode == 1) {
               chargeTime = 0;
            }

            releaseFlag = 0;
            this.pressState = 0;
            if (this.dizzyTimer == 0) {
               this.moveRight();
            } else {
               this.moveLeft();
            }
         }

         if (key == GameScreen.upKey || key == GameScreen.digitKey2) {
            if (weaponMode == 1) {
               chargeTime = 0;
            }

            releaseFlag = 0;
            this.pressState = 0;
            // On the ground, up starts a jump through the crouch (5) and allows one air jump. In
            // the air (6 to 8), up spends that allowance and restarts the rise.
            if (currentAction == 1 || currentAction == 2) {
               this.skillPressed = true;
               this.setAction((byte)5);
            } else if ((currentAction == 6 || currentAction == 7 || currentAction == 8) && this.skillPressed) {
               this.skillPressed = false;
               this.setAction((byte)6);
            }
         } else if (key == GameScreen.downKey || key == GameScreen.digitKey8) {
            if (weaponMode == 1) {
               chargeTime = 0;
            }

            // The first down press starts hold timing. A second press during the tap window
            // (pressState 2) drops through the platform while standing or walking, and down during
            // a jump starts the fast drop (3).
            if (this.pressState == 0) {
               this.pressState = 1;
            } else if (this.pressState == 2 && (currentAction == 1 || currentAction == 2)) {
               this.setAction((byte)15);
            }

            if (currentAction >= 5 && currentAction <= 8) {
               this.setAction((byte)3);
            }
         } else if (key == GameScreen.digitKey0) {
            // Digit 0 casts the selected slot's skill from stand or walk, unless cursed. The slot
            // needs level above 0, full mana, and mp of at least power * level. Example: power 5
            // and level 2 cost 10 mp; with 8 mp the subtraction gives -2, is undone, and nothing
            // is cast.
            if (this.curseTimer == 0) {
               this.inCombat = true;
               this.combatTimer = 0;
               ++this.barY;
               if (currentAction == 1 || currentAction == 2) {
                  if (this.slots[this.selectedSlot].level == 0) {
                     return;
                  }

                  if (this.slots[this.selectedSlot].mana < Weapon.manaCosts[this.selectedSlot]) {
                     return;
                  }

                  this.mp -= this.slots[this.selectedSlot].power * this.slots[this.selectedSlot].level;
                  if (this.mp < 0) {
                     this.mp += this.slots[this.selectedSlot].power * this.slots[this.selectedSlot].level;
                     return;
                  }

                  this.slots[this.selectedSlot].tier = 1;
                  if (this.selectedSlot == 0) {
                     this.setAction((byte)54);
                  } else if (this.selectedSlot == 1) {
                     this.setAction((byte)91);
                  }
               }
            }
         } else if (key == GameScreen.digitKey7) {
            // Digit 7 first shows the skill bar. Each further press while the bar shows selects
            // the next slot, wrapping from the last to 0, and both cases clear combatTimer to keep
            // the bar up.
            --this.barX;
            if (!this.inCombat) {
               this.inCombat = true;
               this.combatTimer = 0;
            } else {
               ++this.selectedSlot;
               if (this.selectedSlot >= this.slots.length) {
                   this.selectedSlot = 0;
               }

               this.combatTimer = 0;
            }
         } else if (key == GameScreen.digitKey9) {
            if (weaponMode == 1) {
               chargeTime = 0;
            }

            // Digit 9 toggles between the combo (0) and the bow (1).
            ++weaponMode;
            if (weaponMode > 1) {
                weaponMode = 0;
            }
         }

         if (key == GameScreen.fireKey || key == GameScreen.digitKey5) {
            releaseFlag = 0;
            this.pressState = 0;
            // With a popup showing, fire goes to the fire zone instead of to an attack.
            if (this.popupSprite == null) {
               // In combo mode, fire starts hit 1 from stand or walk, queues the next hit while a
               // combo plays, and starts the air attack during the rise, apex, descent or a
               // walk-off fall. In bow mode it starts drawing from stand or walk, with chargeTime
               // begun at 1 so updateEffects counts the hold.
               if (weaponMode == 0) {
                  if (currentAction == 1 || currentAction == 2) {
                     this.setAction((byte)50);
                     return;
                  }

                  if (currentAction >= 50 && currentAction <= 53) {
                     ++attackCount;
                     return;
                  }

                  if (currentAction >= 6 && currentAction <= 9) {
                     this.setAction((byte)61);
                     return;
                  }
               } else if (weaponMode == 1 && (currentAction == 1 || currentAction == 2)) {
                  if (chargeTime < 60) {
                     ++chargeTime;
                  }

                  this.setAction((byte)54);
                  return;
               }
            } else if (GameScreen.world.fireZone != null && GameScreen.world.fireZone.mode == 0) {
               GameScreen.world.fireZone.setMode((byte)1);
            }
         }
      }
   }

   /**
    * Handles a key release. Any release in bow mode clears chargeTime, which fires the shot at the
    * end of the current charge loop. A direction release stops walking only if it matches the held
    * direction, with left and right swapped while dizzy. Releasing down ends a pick-up and may
    * open the double-tap window.
    */
   public final void onKeyReleased(int key) {
      if (GameScreen.overlay.state != 0) {
         GameScreen.overlay.onKeyReleased(key);
         return;
      }

      if (currentAction != 100 && GameScreen.world.introPlaying != 1) {
         if (weaponMode == 1) {
            chargeTime = 0;
         }

         if (this.dizzyTimer == 0) {
            // Example: while dizzy, pressing left calls moveRight and sets direction 2, so it is
            // releasing left with direction 2 that stops the player.
            if ((key == GameScreen.leftKey || key == GameScreen.digitKey4) && moveDirection == 1 || (key == GameScreen.rightKey || key == GameScreen.digitKey6) && moveDirection == 2) {
               releaseFlag = 0;
               this.pressState = 0;
               moveDirection = 0;
               if (currentAction == 2) {
                  this.setAction((byte)1);
               }
            }
         } else if ((key == GameScreen.rightKey || key == GameScreen.digitKey6) && moveDirection == 1 || (key == GameScreen.leftKey || key == GameScreen.digitKey4) && moveDirection == 2) {
            releaseFlag = 0;
            this.pressState = 0;
            moveDirection = 0;
            if (currentAction == 2) {
               this.setAction((byte)1);
            }
         }

         if (key != GameScreen.downKey && key != GameScreen.digitKey8) {
            if (key == GameScreen.fireKey || key == GameScreen.digitKey5) {
               releaseFlag = 0;
               this.pressState = 0;
               return;
            }

            // Releasing digit 7 or digit 0 moves its bar image back by the pixel added on press.
            if (key == GameScreen.digitKey7) {
               ++this.barX;
            } else if (key == GameScreen.digitKey0 && this.curseTimer == 0) {
               --this.barY;
            }
         } else {
            // Releasing down within three ticks of pressing it counts as a tap and opens the
            // double-tap window. A longer hold resets the timing, and releaseFlag 0 ends a pick-up
            // in progress.
            if (this.pressState == 1 && this.pressFrames < 3) {
               this.pressFrames = 0;
               this.pressState = 2;
            }

            if (this.pressState < 2) {
               this.pressState = 0;
               this.pressFrames = 0;
            }

            releaseFlag = 0;
         }
      }
   }

   /**
    * Starts the walk-off fall (action 9) when no platform reported ground this tick (hitFlag 0).
    * It applies only outside screen 7, and only to standing, walking, action 4, and actions 11 and
    * up other than dying, the end state, knockback, the air attack and its landing.
    */
   public final void checkFalling() {
      if (GameScreen.screenId != 7 && hitFlag == 0 && (currentAction == 1 || currentAction == 2 || currentAction == 4 || currentAction >= 11 && currentAction != 30 && currentAction != 100 && currentAction != 20 && currentAction != 21 && currentAction != 61 && currentAction != 62)) {
         this.setAction((byte)9);
      }
   }

   /**
    * Adds hp capped at maxHp and sets displayHp equal to it, which also ends any slow refill from
    * the last hit. reset passes 9999 for a full heal.
    */
   public final void addHp(int amount) {
      this.hpRecoverTicks = 0;
      this.hp += amount;
      if (this.hp > this.maxHp) {
         this.hp = this.maxHp;
      }

      this.displayHp = this.hp;
   }

   /**
    * Adds mp capped at maxMp.
    */
   public final void addMp(int amount) {
      this.mp += amount;
      if (this.mp > this.maxMp) {
         this.mp = this.maxMp;
      }
   }

   /**
    * Example: exp 35 toward 40, gain 20 makes 55, minus 40 leaves 15 and calls levelUp once; with
    * expBoost 1 the same gain counts as 40. A call raises at most one level, even if the remainder
    * already passes the new threshold.
    */
   public final void addExp(int amount) {
      if (this.expBoost == 1) {
         amount <<= 1;
      }

      this.exp += amount;
      if (this.exp >= this.expToNext) {
         this.exp -= this.expToNext;
         this.levelUp();
      }
   }

   public static boolean hasWeapon(int itemId) {
      // Equipment slots 3 and 4, or any held item in armourItems, count as having the item.
      if (equipment[3] != null && equipment[3].itemId == itemId) {
         return true;
      } else if (equipment[4] != null && equipment[4].itemId == itemId) {
         return true;
      } else if (armourItems == null) {
         return false;
      } else {
         for(int i = 0; i < armourItems.length; ++i) {
            if (armourItems[i].itemId == itemId) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Raises the level by one up to 99, grants points, refills hp and mp through recalcStats(true),
    * and starts the sparkle and the letter animation. The letters start at playerY - 7, -2, +3 and
    * +8 and rise from there. helpShown is cleared so the next digit-3 press shows overlay screen
    * 6.
    */
   public final void levelUp() {
      if (this.level >= 99) {
         return;
      }

      ++this.level;
      // Each level beyond the first gives 3 stat points. skillPoints rise only until level 11.
      if (this.level > 1) {
         if (this.level < 12) {
            ++this.skillPoints;
         }

         this.pendingPoints += 3;
      }

      this.recalcStats(true);
      this.spawnLevelUpEffects();
      this.levelUpPhase = 1;

      for(int i = 0; i < this.levelUpY.length; ++i) {
         this.levelUpY[i] = (short)(playerY - 7 + i * 5);
      }

      this.levelUpCount = 0;
      this.levelUpTimer = 0;
      this.helpShown = false;
   }

   /**
    * Returns an equipment slot's level, or 0 when the slot is null; slot must be 0 to 4.
    */
   public static int equipmentLevel(int slot) {
      return equipment[slot] != null ? equipment[slot].level : 0;
   }

   /**
    * Derives combat stats from the base stats and sets expToNext from the level. Example: vitality
    * 6, strength 10, agility 20, spirit 4 give attack 10, defense 6, critRate 100, maxHp 90 and
    * maxMp 60. With refill, hp, displayHp and mp jump to the new maxima.
    */
   public final void recalcStats(boolean refill) {
      this.attackPower = this.baseStrength;
      this.defensePower = this.baseVitality;
      this.agility = this.baseAgility;
      this.critRate = this.baseAgility * 5;
      // critDamage is the crit base, attackPower scaled by (200 + spirit*15)%. For example, attack
      // 10 and spirit 4 give 10*260/100 = 26.
      this.critDamage = this.attackPower * (200 + this.baseSpirit * 15) / 100;
      this.maxHp = this.baseVitality * 15;
      this.maxMp = this.baseSpirit * 15;
      if (refill) {
         this.hp = this.maxHp;
         this.displayHp = this.hp;
         this.mp = this.maxMp;
      }

      this.expToNext = 10 * GameScreen.power(this.level, 2);
   }

   /**
    * Records whether the last damage roll was a crit, and clears comboCount each time it is
    * called.
    */
   public final void setCritHit(boolean flag) {
      this.comboCount = 0;
      this.critHit = flag;
   }

   /**
    * Rolls a crit against critRate. A crit starts from critDamage and adds the equipped item's
    * level bonus; a normal hit is attackPower plus the item's level. The item is equipment[0] in
    * weaponMode 0 and equipment[1] otherwise. Hits 2, 3 and 4 of the combo and the air attack
    * multiply by 1.25, 1.5, 2 and 1.75. Only the normal branch caps at 999, and setCritHit runs
    * only on a crit.
    */
   public final int calcDamage() {
      int damage;
      // critRate is out of 1000
      if (Math.abs(GameScreen.random.nextInt()) % 1000 < this.critRate) {
         this.setCritHit(true);
         if (weaponMode == 0) {
            if (equipment[0] != null) {
               // Crit damage adds the equipped item's level scaled by (125 + spirit*10)%. For
               // example, critDamage 26, item level 3 and spirit 4 give (2600 + 3*165)/100 = 30.
               damage = (this.critDamage * 100 + equipment[0].level * (125 + this.baseSpirit * 10)) / 100;
            } else {
               damage = this.critDamage;
            }
         } else if (equipment[1] != null) {
            damage = (this.critDamage * 100 + equipment[1].level * (125 + this.baseSpirit * 10)) / 100;
         } else {
            damage = this.critDamage;
         }

         if (currentAction == 51) {
            damage = damage * 125 / 100;
         } else if (currentAction == 52) {
            damage = damage * 150 / 100;
         } else if (currentAction == 53) {
            damage = damage * 200 / 100;
         } else if (currentAction == 61) {
            damage = damage * 175 / 100;
         }

         return damage;
      } else {
         // Example for a normal hit: attack 10 plus item level 3 is 13, and in combo hit 3 (action
         // 52) 13 * 150 / 100 gives 19.
         if (weaponMode == 0) {
            if (equipment[0] != null) {
               damage = 0 + (this.attackPower + equipment[0].level);
            } else {
               damage = this.attackPower;
            }
         } else {
            if (equipment[1] != null) {
               damage = 0 + (this.attackPower + equipment[1].level);
            } else {
               damage = this.attackPower;
            }

            // In bow mode, a shot whose mode is 2 adds half again on normal hits.
            if (effectLight.mode == 2) {
               damage = damage * 150 / 100;
            }
         }

         if (currentAction == 51) {
            damage = damage * 125 / 100;
         } else if (currentAction == 52) {
            damage = damage * 150 / 100;
         } else if (currentAction == 53) {
            damage = damage * 200 / 100;
         } else if (currentAction == 61) {
            damage = damage * 175 / 100;
         }

         if (damage > 999) {
            damage = 999;
         }

         return damage;
      }
   }

   /**
    * Applies incoming damage and starts action, unless hp is already 0 or less or the player is
    * dying, in the end state or casting the slot-1 skill (91). defensePower is a divisor, so it
    * must be above zero. The base part is defensePower / 5, or damage / 5 when damage is below
    * defense, at least 1: defense 20 gives 4 against damage 20 or more, and damage 12 gives 2. The
    * bonus from GameScreen.power on the gap is positive above defense and negative below it, never
    * 0 when the two differ, and the total is at least 1.
    */
   public final void takeDamage(byte action, int damage) {
      if (this.hp > 0 && currentAction != 30 && currentAction != 100 && currentAction != 91) {
         this.hpRecoverTicks = 0;
         this.displayHp = this.hp;
         int base = this.defensePower / 5;
         if (damage < this.defensePower) {
            base = damage / 5;
         }

         if (base < 1) {
            base = 1;
         }

         int bonus;
         if ((bonus = GameScreen.power(damage - this.defensePower, 2) / this.defensePower / 2) == 0) {
            if (damage > this.defensePower) {
               bonus = 1;
            } else if (damage < this.defensePower) {
               bonus = -1;
            }
         } else if (damage < this.defensePower) {
            bonus = -bonus;
         }

         int total;
         if ((total = base + bonus) < 1) {
            total = 1;
         }

         this.hp -= total;
         // displayHp falls by only half the loss. With a total of 9, hp drops 9 but displayHp only
         // 4, so 5 hp can still come back through updateEffects.
         if (total < 2) {
            this.displayHp = this.hp;
         } else {
            this.displayHp -= total / 2;
         }

         if (this.hp > 0) {
            this.setAction(action);
         } else {
            // A fatal hit keeps the knockback's facing before dying, so the death throw goes the
            // same way.
            if (action == 20) {
               facing = 1;
            } else if (action == 21) {
               facing = 2;
            }

            this.setAction((byte)30);
         }
      }
   }

   /**
    * Applies the player's attacks to a BossFight target: the sword during combo hits and the air
    * attack, then a live shot, then the lightning. Two boxes overlap when the difference of their
    * left edges lies strictly between minus the first width and the second width: swordX 125 with
    * span 45 against limitX 150 and hitWidth 20 gives -25, inside (-45, 20). An inactive target
    * takes no sword or shot damage, and a sword hit resets its idleCount.
    */
   public final void hitTarget(BossFight target) {
      if ((currentAction >= 50 && currentAction <= 53 || currentAction == 61) && swordX - target.limitX > -swordSpan && swordX - target.limitX < target.hitWidth && swordY - target.hitY > -swordHeight && swordY - target.hitY < target.hitHeight) {
         if (!target.active) {
            return;
         }

         target.idleCount = 0;
         target.takeDamage((byte)11, this.calcDamage());
      }

      if (target.active && effectLight.command != 0 && effectLight.auxX - target.limitX > -effectLight.auxWidth && effectLight.auxX - target.limitX < target.hitWidth && effectLight.auxY - target.hitY > -effectLight.auxHeight && effectLight.auxY - target.hitY < target.hitHeight) {
         // Shot modes 0 to 2 deal calcDamage and end the shot. Mode 3 deals (slot-0 level * 20 +
         // 150)% of attackPower and stays live: level 2 with attack 10 gives 190 * 10 / 100 = 19.
         if (effectLight.mode != 0 && effectLight.mode != 2) {
            if (effectLight.mode == 1) {
               target.takeDamage((byte)11, GameScreen.scene.calcDamage());
               effectLight.command = 0;
            } else if (effectLight.mode == 3) {
               target.takeDamage((byte)11, (GameScreen.scene.slots[0].level * 20 + 150) * GameScreen.scene.attackPower / 100);
            }
         } else {
            target.takeDamage((byte)11, GameScreen.scene.calcDamage());
            effectLight.command = 0;
         }
      }

      lightning.hitBossFight(target);
   }

   /**
    * The same sword, shot and lightning tests against a BossEnemy body box. The boss takes
    * direction 1 when the player faces right and 2 when facing left, and a shot's command 1 maps
    * to 2 and command 2 to 1. Shot modes below 3 deal calcDamage and end the shot; mode 3 uses the
    * fixed formula and stays live. Unlike hitTarget there is no active check.
    */
   public final void hitBoss(BossEnemy boss) {
      if ((currentAction >= 50 && currentAction <= 53 || currentAction == 61) && swordX - boss.bodyX > -swordSpan && swordX - boss.bodyX < boss.bodyWidth && swordY - boss.bodyY > -swordHeight && swordY - boss.bodyY < boss.bodyHeight) {
         if (facing == 2) {
            boss.takeDamage((byte)1, this.calcDamage());
         } else {
            boss.takeDamage((byte)2, this.calcDamage());
         }
      }

      if (effectLight.command != 0 && effectLight.auxX - boss.bodyX > -effectLight.auxWidth && effectLight.auxX - boss.bodyX < boss.bodyWidth && effectLight.auxY - boss.bodyY > -effectLight.auxHeight && effectLight.auxY - boss.bodyY < boss.bodyHeight) {
         int direction = 0;
         if (effectLight.command == 1) {
            direction = 2;
         } else if (effectLight.command == 2) {
            direction = 1;
         }

         if (effectLight.mode < 3) {
            boss.takeDamage((byte)direction, GameScreen.scene.calcDamage());
            effectLight.command = 0;
         } else if (effectLight.mode == 3) {
            boss.takeDamage((byte)direction, (GameScreen.scene.slots[0].level * 20 + 150) * GameScreen.scene.attackPower / 100);
         }
      }

      lightning.hitBoss(boss);
   }

   /**
    * Sword hit on an Enemy; swordSpan must be positive and the enemy active. Most kinds take code
    * 10 when the player faces right and 11 when facing left. Kind 5 instead takes 10 when it faces
    * 1 itself and 11 otherwise.
    */
   public final void hitEnemy(Enemy enemy) {
      if ((currentAction >= 50 && currentAction <= 53 || currentAction == 61) && swordX - enemy.boxX > -swordSpan && swordX - enemy.boxX < enemy.boxWidth && swordY - enemy.boxY > -swordHeight && swordY - enemy.boxY < enemy.boxHeight && swordSpan > 0) {
         if (!enemy.active) {
            return;
         }

         if (enemy.kind != 5) {
            if (facing == 2) {
               enemy.takeDamage((byte)10, this.calcDamage());
               return;
            }

            enemy.takeDamage((byte)11, this.calcDamage());
            return;
         }

         if (enemy.facing == 1) {
            enemy.takeDamage((byte)10, this.calcDamage());
            return;
         }

         enemy.takeDamage((byte)11, this.calcDamage());
      }
   }

   /**
    * Sword hit on an AnimatedSprite. A hit hides the sprite, takes from its lifeTime and starts
    * its hit effect, larger after a crit. At lifeTime 0 the sprite goes inactive, and on level 15,
    * or on level 19 for a sprite in the lower half of the screen, a flag is set in
    * GameScreen.playerData.
    */
   public final void hitSprite(AnimatedSprite sprite) {
      if ((currentAction >= 50 && currentAction <= 53 || currentAction == 61) && swordX - sprite.drawX > -swordSpan && swordX - sprite.drawX < sprite.drawW && swordY - sprite.drawY > -swordHeight && swordY - sprite.drawY < sprite.drawH && swordSpan > 0) {
         if (!sprite.visible) {
            return;
         }

         // Sprites take a fixed 1 point, or 4 after a crit. The calcDamage call here is made only
         // for its side effect of setting critHit.
         this.calcDamage();
         sprite.visible = false;
         int damage = 1;
         int effectSize = 1;
         if (GameScreen.scene.critHit) {
            damage = 4;
            effectSize = 2;
         }

         sprite.lifeTime -= damage;
         if (sprite.lifeTime < 1) {
            sprite.lifeTime = 0;
            sprite.active = false;
            if (GameScreen.level == 15) {
               GameScreen.playerData[2] = 1;
            } else if (GameScreen.level == 19 && sprite.posY >= GameScreen.screenHeight / 2) {
               GameScreen.playerData[3] = 1;
            }
         }

         sprite.behavior.start((short)(sprite.posX - 15), (short)(sprite.posY + 10), (byte)4, 3, (short)0, (short)0, (byte)effectSize);
      }
   }

   /**
    * Handles contact with an Enemy each tick. When it attacks (state 51), its attack range runs
    * from attackX with width attackY. If that range overlaps the body box outside knockback, dying
    * and the slot-1 cast, the sword is applied first and then contact damage, and the method
    * returns. Otherwise touching its body undoes half of this tick's horizontal move, and a live
    * shot and the lightning are tested against the enemy.
    */
   public final void checkEnemyHit(Enemy enemy) {
      if (enemy.state == 51) {
         if (targetX - enemy.attackX > -hitRangeX && targetX - enemy.attackX < enemy.attackY && targetY - enemy.boxY > -hitRangeY && targetY - enemy.boxY < enemy.boxHeight && (currentAction < 20 || currentAction >= 50) && currentAction != 91) {
            this.hitEnemy(enemy);
            if (enemy.kind != 5) {
               // The knockback direction comes from relative motion. If the gap playerX - posX
               // shrank since the last tick, the player moved left relative to the enemy and
               // action 20 throws them right; otherwise action 21 throws them left. Kind 2 deals
               // no contact damage here, and kind 1 only when frameList is 2 or more.
               if (playerX - enemy.posX < prevPlayerX - enemy.prevX) {
                  if (enemy.kind == 1) {
                     if (enemy.frameList < 2) {
                        return;
                     }
                  } else if (enemy.kind == 2) {
                     return;
                  }

                  this.takeDamage((byte)20, enemy.attackPower);
                  return;
               }

               if (enemy.kind == 1) {
                  if (enemy.frameList < 2) {
                     return;
                  }
               } else if (enemy.kind == 2) {
                  return;
               }

               this.takeDamage((byte)21, enemy.attackPower);
               return;
            }

            // Kind 5 deals contact damage only on its frames 1 and 2. An enemy facing 1 throws the
            // player left (21).
            if (enemy.currentFrame == 1 || enemy.currentFrame == 2) {
               if (enemy.facing == 1) {
                  this.takeDamage((byte)21, enemy.attackPower);
                  return;
               }

               this.takeDamage((byte)20, enemy.attackPower);
            }

            return;
         }
      } else if (targetX - enemy.boxX > -hitRangeX && targetX - enemy.boxX < enemy.boxWidth && targetY - enemy.boxY > -hitRangeY && targetY - enemy.boxY < enemy.boxHeight) {
         // Example: a move of 5 px into the enemy is cut back by 5 / 2 = 2, so the player advances
         // 3 px.
         playerX -= (playerX - prevPlayerX) / 2;
      }

      if (enemy.kind == 5 && targetX - enemy.boxX > -hitRangeX && targetX - enemy.boxX < enemy.boxWidth && targetY - enemy.boxY > -hitRangeY && targetY - enemy.boxY < enemy.boxHeight) {
         playerX -= (playerX - prevPlayerX) / 2;
      }

      // Mode 1 shots pick code 10 while the shot's frame is 3 to 5 and 11 otherwise; the other
      // modes pick by command. Modes 0 to 2 end the shot on a hit, and mode 3 uses the fixed
      // formula and stays live.
      if (effectLight.command != 0 && effectLight.auxX - enemy.boxX > -effectLight.auxWidth && effectLight.auxX - enemy.boxX < enemy.boxWidth && effectLight.auxY - enemy.boxY > -effectLight.auxHeight && effectLight.auxY - enemy.boxY < enemy.boxHeight && enemy.active) {
         if (effectLight.mode == 0) {
            if (effectLight.command == 2) {
               enemy.takeDamage((byte)10, GameScreen.scene.calcDamage());
            } else {
               enemy.takeDamage((byte)11, GameScreen.scene.calcDamage());
            }

            effectLight.command = 0;
         } else if (effectLight.mode == 1) {
            if (effectLight.frame > 2 && effectLight.frame < 6) {
               enemy.takeDamage((byte)10, GameScreen.scene.calcDamage());
            } else {
               enemy.takeDamage((byte)11, GameScreen.scene.calcDamage());
            }

            effectLight.command = 0;
         } else if (effectLight.mode == 2) {
            if (effectLight.command == 2) {
               enemy.takeDamage((byte)10, GameScreen.scene.calcDamage());
            } else {
               enemy.takeDamage((byte)11, GameScreen.scene.calcDamage());
            }

            effectLight.command = 0;
         } else if (effectLight.mode == 3) {
            if (effectLight.command == 2) {
               enemy.takeDamage((byte)10, (GameScreen.scene.slots[0].level * 20 + 150) * GameScreen.scene.attackPower / 100);
            } else {
               enemy.takeDamage((byte)11, (GameScreen.scene.slots[0].level * 20 + 150) * GameScreen.scene.attackPower / 100);
            }
         }
      }

      lightning.hitMonster(enemy);
   }

   /**
    * Resolves the body box against a platform sprite and returns the sprite's kind when the player
    * lands on top, 0 otherwise. While dropping through (15), only animType 1 and 2 hold the
    * player, and a fire zone in mode 2 that collides turns all platforms off. If the boxes already
    * overlapped vertically last tick, the contact is from the side: kinds 8, 5, 3 and 6 stop
    * rightward motion and kinds 8, 5, 4 and 7 stop leftward motion. Otherwise kinds 2, 8, 6 and 7
    * catch a player moving down onto them.
    */
   public final int checkSpriteHit(AnimatedSprite sprite) {
      if (targetX + hitRangeX > sprite.drawX && targetX < sprite.drawX + sprite.drawW && targetY + hitRangeY > sprite.drawY && targetY < sprite.drawY + sprite.drawH) {
         if (currentAction == 15 && sprite.animType != 1 && sprite.animType != 2) {
            return 0;
         }

         if (GameScreen.world.fireZone != null && GameScreen.world.fireZone.mode == 2 && GameScreen.world.fireZone.collides()) {
            return 0;
         }

         if (prevTargetY + prevHitRangeY > sprite.prevDrawY && prevTargetY < sprite.prevDrawY + sprite.drawH) {
            // side collision: push the player back out
            if (prevTargetX + prevHitRangeX <= sprite.prevDrawX || prevTargetX >= sprite.prevDrawX + sprite.drawW) {
               if (prevTargetX - sprite.prevDrawX < targetX - sprite.drawX && (sprite.kind == 8 || sprite.kind == 5 || sprite.kind == 3 || sprite.kind == 6)) {
                  // Example: targetX 100 with width 18 against drawX 110 overlaps by 8, so the
                  // player moves back 8 px to the left. The next branch is the mirror, with a
                  // negative amount.
                  shiftPlayerX((short)(targetX + hitRangeX - sprite.drawX));
               } else if (prevTargetX - sprite.prevDrawX > targetX - sprite.drawX && (sprite.kind == 8 || sprite.kind == 5 || sprite.kind == 4 || sprite.kind == 7)) {
                  shiftPlayerX((short)(targetX - (sprite.drawX + sprite.drawW)));
               }
            }
         } else if ((sprite.kind == 2 || sprite.kind == 8 || sprite.kind == 6 || sprite.kind == 7) && prevTargetY - sprite.prevDrawY < targetY - sprite.drawY) {
            // landed on top
            playerY = (short)(playerY - (targetY + hitRangeY - sprite.drawY));
            updateBounds();
            if (currentAction != 30 && currentAction != 100) {
               if (currentAction == 8) {
                  this.setAction((byte)10);
               } else if (currentAction == 61) {
                  this.setAction((byte)62);
               } else if (currentAction == 3) {
                  this.setAction((byte)4);
               }
            }

            groundY = sprite.drawY;
            // hitFlag marks standing on ground this tick. checkFalling and the knockback drift
            // read it, and updateEffects clears it each tick before movement.
            hitFlag = 1;
            // Platforms of animType 4 and 6 carry the player by the distance they moved this tick.
            if (sprite.animType == 4 || sprite.animType == 6) {
               shiftPlayerX((short)(sprite.prevDrawX - sprite.drawX));
            }

            return sprite.kind;
         }
      }

      // Platforms of animType 6 on their downward side (phase 4) catch a player whose feet are
      // within 10 px above or below their top, widened by their speed, so a fast platform does not
      // pass through the feet. Jumping states 5 to 8 are excluded.
      if (sprite.animType == 6 && sprite.phase == 4 && currentAction != 5 && currentAction != 6 && currentAction != 7 && currentAction != 8 && targetX + hitRangeX > sprite.drawX && targetX < sprite.drawX + sprite.drawW && targetY + hitRangeY > sprite.drawY - sprite.speed - 10 && targetY + hitRangeY < sprite.drawY + 10) {
         // Example band: a top at 200 with speed 4 snaps feet lying between 186 and 210, both
         // excluded, onto the top.
         playerY -= (short)(targetY + hitRangeY - sprite.drawY);
         updateBounds();
         hitFlag = 1;
      }

      return 0;
   }

   /**
    * Starts the next star at a random spot in the standing frame's width and upper half, then
    * advances the ring index. For a 25 by 50 frame the spot is x 0 to 24 and y -5 to 19 from the
    * player.
    */
   private static void spawnStar() {
      int offsetX = Math.abs(GameScreen.random.nextInt()) % frameWidths[0];
      int offsetY = Math.abs(GameScreen.random.nextInt()) % frameHeights[0] / 2;
      starEffects[starIndex].start((short)(playerX + offsetX), (short)(playerY + offsetY - 5), (byte)3, 2, (short)0, (short)-3, (byte)1);
      ++starIndex;
      if (starIndex >= starEffects.length) {
         starIndex = 0;
      }
   }

   /**
    * Same placement as spawnStar, using the burst pool.
    */
   private void spawnBurst() {
      int offsetX = Math.abs(GameScreen.random.nextInt()) % frameWidths[0];
      int offsetY = Math.abs(GameScreen.random.nextInt()) % frameHeights[0] / 2;
      this.burstEffects[burstIndex].start((short)(playerX + offsetX), (short)(playerY + offsetY - 5), (byte)3, 2, (short)0, (short)0, (byte)1);
      ++burstIndex;
      if (burstIndex >= this.burstEffects.length) {
         burstIndex = 0;
      }
   }

   /**
    * Same placement as spawnStar, using the five-slot dead-effect pool.
    */
   private static void spawnDead() {
      int offsetX = Math.abs(GameScreen.random.nextInt()) % frameWidths[0];
      int offsetY = Math.abs(GameScreen.random.nextInt()) % frameHeights[0] / 2;
      deadEffects[deadIndex].start((short)(playerX + offsetX), (short)(playerY + offsetY - 5), (byte)5, 2, (short)0, (short)0, (byte)1);
      ++deadIndex;
      if (deadIndex >= deadEffects.length) {
         deadIndex = 0;
      }
   }

   /**
    * Starts the 40-tick sparkle with one star and one burst at once; updateEffects adds more on
    * later ticks.
    */
   public final void spawnLevelUpEffects() {
      sparkleActive = 1;
      this.sparkleTimer = 0;
      spawnStar();
      this.spawnBurst();
   }

   private void stopSparkle() {
      sparkleActive = 0;
      this.sparkleTimer = 0;
   }

   /**
    * Per-tick step for the player. In order it runs the banner and level-up animations (these also
    * run in the end state), status effects, down-key timing, gravity and the action's own motion
    * with frame advance, knockback, dying and combo slide, shake, charge and sparkle counters,
    * horizontal movement, updateBounds, camera, hp and mp regeneration, effect updates and slot
    * mana. syncPosition first saves the boxes that the collision checks compare against.
    */
   public final void updateEffects() {
      if (this.messageState > 0) {
         if (this.messageState == 1) {
            // Example: a box 60 wide starts at x -60 and needs 13 ticks to reach x 1 (0 after 12
            // ticks, then 5 clamped to 1). y rises 5 px on each of those ticks, ending 65 px above
            // the bottom. The arrow then moves 15 px per tick to the box's right edge less 7, and
            // state 3 holds for 36 ticks.
            if (this.messageX < 1) {
               this.messageX = (short)(this.messageX + 5);
               this.messageY = (short)(this.messageY - 5);
            }

            if (this.messageX >= 1) {
               this.messageX = 1;
               this.messageState = 2;
            }
         } else if (this.messageState == 2) {
            if (this.messageTextX < this.messageX + this.messageBox.getWidth() - 7) {
               this.messageTextX = (short)(this.messageTextX + 15);
            }

            if (this.messageTextX >= this.messageX + this.messageBox.getWidth() - 7) {
               this.messageTextX = (short)(this.messageX + this.messageBox.getWidth() - 7);
               this.messageState = 3;
            }
         } else if (this.messageState == 3) {
            ++this.messageTimer;
            if (this.messageTimer > 35) {
               this.messageTimer = 0;
               this.messageState = 0;
            }
         }
      }

      if (this.levelUpPhase > 0) {
         ++this.levelUpTimer;

         for(int i = 0; i < this.levelUpY.length; ++i) {
            if (this.levelUpPhase == 1) {
               // Letters not yet arrived rise 3 px per tick, and arrived ones rest at playerY -
               // 17. Starting from -7, -2, +3 and +8, they pass playerY - 20 on ticks 5, 7, 8 and
               // 10, and the fourth arrival starts phase 2.
               if (i >= this.levelUpCount) {
                  this.levelUpY[i] = (short)(this.levelUpY[i] - 3);
               } else {
                  this.levelUpY[i] = (short)(playerY - 17);
               }

               if (this.levelUpY[i] < playerY - 20) {
                  ++this.levelUpCount;
                  this.levelUpY[i] = (short)(playerY - 20);
                  if (i == 3) {
                     this.levelUpPhase = 2;
                     this.levelUpTimer = 0;
                     this.levelUpY[i] = (short)(playerY - 17);
                  }
               }
            } else if (this.levelUpPhase == 2) {
               this.levelUpY[i] = (short)(playerY - 17);
               if (this.levelUpTimer > 20) {
                  this.levelUpPhase = 0;
               }
            }
         }
      }

      // In the end state, only the banner and level-up animations advance.
      if (currentAction == 100) {
         return;
      }

      syncPosition();
      // Status effects do not tick while dying.
      if (currentAction != 30) {
         // status effects wear off unless an item (25, 26, 27) protects against them
         if (this.poisonTimer > 0) {
            boolean protectedByItem = false;

            for(int i = 0; i < equipment.length; ++i) {
               if (equipment[i].name != null && equipment[i].itemId == 25) {
                  protectedByItem = true;
               }
            }

            if (!protectedByItem) {
               // Example: agility 20 gives a limit of 100 * (100 - 10) / 100 = 90, so poison with
               // timer 1 wears off on its 91st tick, after 4 or 5 drains of 2 hp.
               if (this.poisonTimer == 1) {
                  ++this.poisonCounter;
                  if (this.poisonCounter > 100 * (100 - this.agility / 2) / 100) {
                     this.poisonCounter = 0;
                     this.poisonTimer = 0;
                  }
               }

               // Poison drains 2 hp once every 20 frames and can kill.
               if (GameScreen.frameCounter % 20 == 19) {
                  this.hp -= 2;
                  this.displayHp -= 2;
                  if (this.hp <= 0) {
                     this.setAction((byte)30);
                  }
               }
            } else {
               this.poisonCounter = 0;
               this.poisonTimer = 0;
            }
         } else if (this.dizzyTimer > 0) {
            boolean protectedByItem = false;

            for(int i = 0; i < equipment.length; ++i) {
               if (equipment[i].name != null && equipment[i].itemId == 26) {
                  protectedByItem = true;
               }
            }

            // Dizziness wearing off, or being cleared by the protecting item, also stops the
            // player: they stand and moveStep becomes 0.
            if (!protectedByItem) {
               if (this.dizzyTimer == 1) {
                  ++this.dizzyCounter;
                  if (this.dizzyCounter > 100 * (100 - this.agility / 2) / 100) {
                     this.dizzyCounter = 0;
                     this.dizzyTimer = 0;
                     this.setAction((byte)1);
                     moveStep = 0;
                  }
               }
            } else {
               this.dizzyCounter = 0;
               this.dizzyTimer = 0;
               this.setAction((byte)1);
               moveStep = 0;
            }
         } else if (this.curseTimer > 0) {
            boolean protectedByItem = false;

            for(int i = 0; i < equipment.length; ++i) {
               if (equipment[i].name != null && equipment[i].itemId == 27) {
                  protectedByItem = true;
               }
            }

            // While the curse lasts, digit 0 casts nothing and its bar image stays put.
            if (!protectedByItem) {
               if (this.curseTimer == 1) {
                  ++this.curseCounter;
                  if (this.curseCounter > 100 * (100 - this.agility / 2) / 100) {
                     this.curseCounter = 0;
                     this.curseTimer = 0;
                     this.curseTimer = 0;
                  }
               }
            } else {
               this.curseCounter = 0;
               this.curseTimer = 0;
               this.curseTimer = 0;
            }
         }
      }

      // While down is held, pressFrames counts to 3 and the next tick sets releaseFlag. After a
      // tap, releaseFrames counts to 3 and then closes the double-tap window.
      if (this.pressState == 1) {
         if (this.pressFrames < 3) {
            ++this.pressFrames;
         } else {
            releaseFlag = 1;
            this.pressState = 0;
            this.pressFrames = 0;
         }
      } else if (this.pressState == 2) {
         if (this.releaseFrames < 3) {
            ++this.releaseFrames;
         } else {
            this.pressState = 0;
            this.releaseFrames = 0;
         }
      }

      // Holding down starts the pick-up only from stand or walk. When releaseFlag drops back to 0,
      // a pick-up in progress turns into its release (12).
      if (releaseFlag == 1 && currentAction != 11) {
         if (currentAction == 1 || currentAction == 2) {
            this.setAction((byte)11);
         }
      } else if (releaseFlag == 0 && currentAction == 11) {
         this.setAction((byte)12);
      }

      ++frameTick;
      // Every action except the rise, apex and descent (6 to 8) sinks 1 px per tick. On solid
      // ground checkSpriteHit lifts it back, and if nothing does, checkFalling starts a fall.
      if (currentAction <= 5 || currentAction > 8) {
         ++playerY;
         ++targetY;
      }

      hitFlag = 0;
      if (currentAction == 6) {
         // The jump rise follows ascentOffsets until its last entry, then switches to the apex (7).
         // The apex lasts one tick and turns into descent (8).
         if (frameTick < ascentOffsets.length - 1 && frameTick >= 0) {
            playerY -= ascentOffsets[frameTick];
         } else {
            this.setAction((byte)7);
         }
      } else if (currentAction == 7) {
         this.setAction((byte)8);
      } else if (currentAction == 8) {
         // Descent speeds up along descentOffsets and then keeps falling at the last entry's speed.
         if (frameTick >= 0) {
            if (frameTick < descentOffsets.length - 1) {
               playerY += descentOffsets[frameTick];
            } else {
               playerY += descentOffsets[descentOffsets.length - 1];
            }
         }
      } else if (currentAction == 3) {
         // The fast drop falls 15 px per tick and does not advance frames.
         playerY += 15;
      } else if (currentAction == 61) {
         // The air attack falls 12 px per tick while its frames still advance.
         playerY += 12;
         if (frameTick % frameInterval == 0 && frameTick != 0) {
            this.advanceFrame();
         }
      } else if (frameTick % frameInterval == 0 && frameTick != 0) {
         this.advanceFrame();
      }

      // Knockback sets x from the saved base and adds a 6-px fall per tick until a platform lifts
      // the player.
      if (currentAction == 20) {
         playerX = (short)(jumpBaseX + spinOffsets[frameIndex]);
         if (hitFlag == 0) {
            playerY += 6;
         }
      } else if (currentAction == 21) {
         playerX = (short)(jumpBaseX - spinOffsets[frameIndex]);
         if (hitFlag == 0) {
            playerY += 6;
         }
      } else if (currentAction == 30) {
         // Dying sparkle: a star when the timer is a multiple of 3, and a dead effect on ticks 2,
         // 7, 17, 22, 32 and 37, until the timer passes 40.
         ++this.sparkleTimer;
         if (this.sparkleTimer % 3 == 0) {
            spawnStar();
         } else if (this.sparkleTimer % 5 == 2) {
            spawnDead();
         }

         if (this.sparkleTimer > 40) {
            this.stopSparkle();
         }

         // Death throws the player along dashOffsets and jumpOffsets from the death position.
         // throwSideways decides whether the horizontal throw happens.
         if (this.throwSideways) {
            if (facing == 1) {
               playerX = (short)(jumpBaseX + dashOffsets[frameIndex]);
            } else if (facing == 2) {
               playerX = (short)(jumpBaseX - dashOffsets[frameIndex]);
            }
         }

         playerY = (short)(jumpBaseY - jumpOffsets[frameIndex]);
      } else if (currentAction == 53) {
         if (facing == 1) {
            playerX = (short)(playerX - slideOffsets[frameIndex]);
         } else {
            playerX = (short)(playerX + slideOffsets[frameIndex]);
         }
      }

      // Example: shakeCount 3 moves Stage.offsetY to +2, then 0, then +2, and when the count
      // reaches 0 it is reset to 0.
      if (this.shakeState == 1) {
         if (this.shakeCount % 2 == 1) {
            Stage.offsetY += 2;
         } else {
            Stage.offsetY -= 2;
         }

         --this.shakeCount;
         if (this.shakeCount <= 0) {
            this.shakeState = 0;
            Stage.offsetY = 0;
         }
      }

      if (this.shakeState == 0) {
         Stage.offsetY = 0;
      }

      // A running charge counts one per tick; it stays at 0 until fire starts it.
      if (chargeTime > 0) {
         ++chargeTime;
      }

      // Level-up sparkle: a star on multiples of 3 and a burst on ticks where the timer mod 3 is
      // 2, for 40 ticks.
      if (sparkleActive == 1) {
         ++this.sparkleTimer;
         if (this.sparkleTimer % 3 == 0) {
            spawnStar();
         } else if (this.sparkleTimer % 3 == 2) {
            this.spawnBurst();
         }

         if (this.sparkleTimer > 40) {
            this.stopSparkle();
         }
      }

      // currentFrame follows any frame or action change made above.
      currentFrame = currentFrames[frameIndex];
      // Horizontal movement applies only while a direction is held. Screen 7 keeps playerX between
      // 0 and stageWidth - 25.
      if (moveDirection != 0) {
         playerX = (short)(playerX + moveStep);
         if (GameScreen.screenId == 7) {
            if (playerX < 0) {
               playerX = 0;
            } else if (playerX > Stage.stageWidth - 25) {
               playerX = (short)(Stage.stageWidth - 25);
            }
         }
      }

      updateBounds();
      // The camera moves at most 10 px per tick, or 1 px in story scene 101 on screen 7.
      int scrollStep = 10;
      if (GameScreen.screenId == 7 && StoryScene.sceneId == 101) {
         scrollStep = 1;
      }

      // Facing right, the camera aims to put the player at screen x 50 without passing the stage's
      // left edge (scrollX 0) or its right edge (scrollX screenWidth - stageWidth). Example:
      // screen x 80 scrolls 10 px per tick and stops exactly at 50.
      if (facing == 2) {
         if (playerX + Stage.scrollX > 50 && Stage.scrollX > GameScreen.screenWidth - Stage.stageWidth) {
            Stage.scrollX = (short)(Stage.scrollX - scrollStep);
            if (Stage.scrollX < GameScreen.screenWidth - Stage.stageWidth) {
               Stage.scrollX = (short)(GameScreen.screenWidth - Stage.stageWidth);
            }

            if (playerX + Stage.scrollX < 50) {
               Stage.scrollX = (short)(50 - playerX);
            }
         } else if (playerX + Stage.scrollX < 50) {
            Stage.scrollX = (short)(Stage.scrollX + scrollStep);
            if (Stage.scrollX > 0) {
               Stage.scrollX = 0;
            }

            if (playerX + Stage.scrollX > 50) {
               Stage.scrollX = (short)(50 - playerX);
            }
         }
      } else if (facing == 1) {
         if (playerX + Stage.scrollX < leftLimit && Stage.scrollX < 0) {
            Stage.scrollX = (short)(Stage.scrollX + scrollStep);
            if (Stage.scrollX > 0) {
               Stage.scrollX = 0;
            }

            if (playerX + Stage.scrollX > leftLimit) {
               Stage.scrollX = (short)(leftLimit - playerX);
            }
         } else if (playerX + Stage.scrollX > leftLimit) {
            Stage.scrollX = (short)(Stage.scrollX - scrollStep);
            if (Stage.scrollX < GameScreen.screenWidth - Stage.stageWidth) {
               Stage.scrollX = (short)(GameScreen.screenWidth - Stage.stageWidth);
            }

            if (playerX + Stage.scrollX < leftLimit) {
               Stage.scrollX = (short)(leftLimit - playerX);
            }
         }
      }

      // Vertically the camera keeps the player's screen y between 50 and 100, never scrolling
      // above the stage top or past its bottom. Example: playerY 300 with scrollY -150 is at 150,
      // so scrollY becomes -200.
      if (playerY + Stage.scrollY < 50) {
         Stage.scrollY = (short)(50 - playerY);
         if (Stage.scrollY > 0) {
            Stage.scrollY = 0;
         }
      } else if (playerY + Stage.scrollY > 100) {
         Stage.scrollY = (short)(100 - playerY);
         if (Stage.scrollY + Stage.stageHeight < GameScreen.screenHeight) {
            Stage.scrollY = (short)(GameScreen.screenHeight - Stage.stageHeight);
         }
      }

      // slowly refill the health lost from the last hit
      if (this.displayHp > this.hp) {
         // Example: a gap of 5 between displayHp and hp comes back 1 hp every 20 ticks, over 100
         // ticks.
         ++this.hpRecoverTicks;
         if (this.hpRecoverTicks % 20 == 0) {
            ++this.hp;
         }
      }

      // mp regains 1 point when GameScreen.frameCounter is a multiple of 20, up to maxMp.
      if (this.mp < this.maxMp && GameScreen.frameCounter % 20 == 0) {
         ++this.mp;
      }

      effectLight.update();
      lightning.update();
      this.chargeFlash.update();
      hitFlash.update();

      for(int i = 0; i < starEffects.length; ++i) {
         starEffects[i].update();
      }

      for(int i = 0; i < deadEffects.length; ++i) {
         deadEffects[i].update();
      }

      for(int i = 0; i < this.burstEffects.length; ++i) {
         this.burstEffects[i].update();
      }

      for(int i = 0; i < dustPuffs.length; ++i) {
         dustPuffs[i].update();
      }

      // Idle slots (tier 0) regain one mana per tick up to their Weapon.manaCosts entry.
      for(int i = 0; i < this.slots.length; ++i) {
         if (this.slots[i].tier == 0 && this.slots[i].mana < Weapon.manaCosts[i]) {
            this.slots[i].mana++;
         }
      }

      // The skill bar hides 30 ticks after every slot is full and idle; any recharge or active
      // slot holds the timer.
      if (this.inCombat) {
         boolean charging = false;

         for(int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i].mana < Weapon.manaCosts[i] || this.slots[i].tier == 1) {
               charging = true;
            }
         }

         if (!charging) {
            ++this.combatTimer;
            if (this.combatTimer > 30) {
               this.inCombat = false;
            }
         }
      }
   }

   /**
    * Draws the player frame, the shot, the lightning and the effect pools, then the screen-space
    * pieces: the press prompt, the popup, the skill bar, level-up letters, the points hint, the
    * item banner and the status icon. Nothing is drawn while an overlay with kind above 0 is open,
    * or in the end state. World positions become screen positions by adding Stage.scrollX and
    * scrollY and the stage offsets.
    */
   public final void paint(Graphics graphics) {
      if (GameScreen.overlay.state != 0 && GameScreen.overlay.kind > 0) {
         return;
      }

      if (currentAction == 100) {
         return;
      }

      // Facing left draws the stored frame at playerX - frameAnchorX. Facing right mirrors it
      // (transform 2 is Sprite.TRANS_MIRROR) at playerX + frameAnchorX - frameOffsetX. For frame
      // 11, the first combo hit and 84 px wide, that is playerX - 49 facing left and playerX - 10
      // facing right, so the blade extends the way the player faces.
      if (facing == 1) {
          graphics.setClip(playerX + Stage.scrollX + Stage.offsetX - frameAnchorX[currentFrame], playerY + Stage.scrollY + Stage.offsetY + this.frameShiftY[currentFrame], frameWidths[currentFrame], frameHeights[currentFrame]);
          graphics.drawImage(this.frameImages[currentFrame], playerX + Stage.scrollX + Stage.offsetX - frameAnchorX[currentFrame], playerY + Stage.scrollY + Stage.offsetY + this.frameShiftY[currentFrame], 0);
      } else if (facing == 2) {
          graphics.setClip(playerX + Stage.scrollX + Stage.offsetX + frameAnchorX[currentFrame] - frameOffsetX[currentFrame], playerY + Stage.scrollY + Stage.offsetY + this.frameShiftY[currentFrame], frameWidths[currentFrame], frameHeights[currentFrame]);
          graphics.drawRegion(this.frameImages[currentFrame], 0, 0, frameWidths[currentFrame], frameHeights[currentFrame], 2, playerX + Stage.scrollX + Stage.offsetX + frameAnchorX[currentFrame] - frameOffsetX[currentFrame], playerY + Stage.scrollY + Stage.offsetY + this.frameShiftY[currentFrame], 0);
      }

      // A live shot in mode 1 draws as stored whichever way it flies. Modes 0, 2 and 3 draw as
      // stored for command 1 and mirrored for command 2. Each draw shows one frame of a vertical
      // strip, offset by frame times height.
      if (effectLight.command != 0) {
          if (effectLight.mode != 0 && effectLight.mode != 2 && effectLight.mode != 3) {
              if (effectLight.mode == 1) {
                  graphics.setClip(effectLight.x + Stage.scrollX + Stage.offsetX, effectLight.y + Stage.scrollY + Stage.offsetY, effectLight.width, effectLight.height);
                  graphics.drawImage(effectLight.images[effectLight.imageIndex], effectLight.x + Stage.scrollX + Stage.offsetX, effectLight.y + Stage.scrollY + Stage.offsetY - effectLight.frame * effectLight.height, 0);
              }
          } else if (effectLight.command == 1) {
              graphics.setClip(effectLight.x + Stage.scrollX + Stage.offsetX, effectLight.y + Stage.scrollY + Stage.offsetY, effectLight.width, effectLight.height);
              graphics.drawImage(effectLight.images[effectLight.imageIndex], effectLight.x + Stage.scrollX + Stage.offsetX, effectLight.y + Stage.scrollY + Stage.offsetY - effectLight.frame * effectLight.height, 0);
          } else if (effectLight.command == 2) {
              graphics.setClip(effectLight.x + Stage.scrollX + Stage.offsetX, effectLight.y + Stage.scrollY + Stage.offsetY, effectLight.width, effectLight.height);
              graphics.drawRegion(effectLight.images[effectLight.imageIndex], 0, effectLight.frame * effectLight.height, effectLight.width, effectLight.height, 2, effectLight.x + Stage.scrollX + Stage.offsetX, effectLight.y + Stage.scrollY + Stage.offsetY, 0);
          }
      }

      lightning.draw(graphics);
      this.chargeFlash.draw(graphics, bowLightImage, false);
      hitFlash.draw(graphics, hitLightImage, false);

      for(int i = 0; i < starEffects.length; ++i) {
          starEffects[i].draw(graphics, deadLightImage, true);
      }

      for(int i = 0; i < deadEffects.length; ++i) {
          deadEffects[i].draw(graphics, deadCircleImage, false);
      }

      for(int i = 0; i < this.burstEffects.length; ++i) {
          this.burstEffects[i].draw(graphics, starLightImage, true);
      }

      // The air-attack landing (62) draws every dust puff with the larger dust image.
      for(int i = 0; i < dustPuffs.length; ++i) {
          if (currentAction != 62) {
              dustPuffs[i].draw(graphics, dustImage, false);
          } else {
              dustPuffs[i].draw(graphics, dustBigImage, false);
          }
      }

      if (this.pressReady) {
          graphics.setClip((GameScreen.screenWidth - this.pressNoneImage.getWidth()) / 2, GameScreen.screenHeight - 20 - this.pressNoneImage.getHeight(), this.pressNoneImage.getWidth(), this.pressNoneImage.getHeight());
          graphics.drawImage(this.pressNoneImage, (GameScreen.screenWidth - this.pressNoneImage.getWidth()) / 2, GameScreen.screenHeight - 20 - this.pressNoneImage.getHeight(), 0);
      }

      // The popup shows one frame of a strip. Unless direction is 1, the image is lifted by step
      // times height, and the clip keeps a single frame visible.
      if (this.popupSprite != null) {
          Projectile popup = this.popupSprite;
          if (popup.enabled) {
              short drawY = popup.posY;
              if (popup.direction != 1) {
                  drawY -= popup.step * popup.height;
              }

              graphics.setClip(popup.posX, popup.posY, popup.width, popup.height);
              graphics.drawImage(this.popupImage, popup.posX, drawY, 0);
          }
      }

      if (this.inCombat) {
          graphics.setClip((GameScreen.screenWidth - this.skill1Image.getWidth()) / 2, GameScreen.screenHeight - 20 + 3 - this.skill1Image.getHeight(), this.skill1Image.getWidth(), this.skill1Image.getHeight());
          graphics.drawImage(this.skill1Image, (GameScreen.screenWidth - this.skill1Image.getWidth()) / 2, GameScreen.screenHeight - 20 + 3 - this.skill1Image.getHeight(), 0);
          // The mana bar's clip width is the selected slot's share of skill2Image: 15 of 30 mana
          // on a 40-px image shows 20 px. Weapon.manaCosts entries must be nonzero, and the filled
          // image draws only when the slot's level is above 0.
          graphics.setClip((GameScreen.screenWidth - this.skill2Image.getWidth()) / 2, GameScreen.screenHeight - 20 - this.skill2Image.getHeight(), this.slots[this.selectedSlot].mana * this.skill2Image.getWidth() / Weapon.manaCosts[this.selectedSlot], this.skill2Image.getHeight());
          if (this.slots[this.selectedSlot].level > 0) {
              graphics.drawImage(this.skill2Image, (GameScreen.screenWidth - this.skill2Image.getWidth()) / 2, GameScreen.screenHeight - 20 - this.skill2Image.getHeight(), 0);
          }

          graphics.setClip(this.barX, GameScreen.screenHeight - 20 - this.press7Image.getHeight() - 3, this.press7Image.getWidth(), this.press7Image.getHeight());
          graphics.drawImage(this.press7Image, this.barX, GameScreen.screenHeight - 20 - this.press7Image.getHeight() - 3, 0);
          graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
          graphics.setColor(16777215);
          // The slot name is centred by taking one wide character's width times the name's length,
          // treating every character as that wide; 16777215 is white.
          graphics.drawString(this.slots[this.selectedSlot].name, (GameScreen.screenWidth - GameMenu.font.charWidth('我') * this.slots[this.selectedSlot].name.length()) / 2, GameScreen.screenHeight - 20 - this.skill2Image.getHeight() + 1, 0);
          graphics.setClip((GameScreen.screenWidth - this.press0Image.getWidth()) / 2, this.barY, this.press0Image.getWidth(), this.press0Image.getHeight());
          graphics.drawImage(this.press0Image, (GameScreen.screenWidth - this.press0Image.getWidth()) / 2, this.barY, 0);
      }

      // levelUpImage is read as a 4 by 2 grid. Letter i is clipped to a cell-wide box 14 px
      // further right per letter, and the image is shifted left by i cells so cell i shows. In
      // phase 2, the letter whose index equals levelUpTimer uses the lower row, a highlight that
      // sweeps across during the first four ticks.
      if (this.levelUpPhase > 0) {
          for(int i = 0; i < this.levelUpY.length; ++i) {
              int rowOffset = 0;
              if (this.levelUpPhase == 2 && this.levelUpTimer == i) {
                  rowOffset = this.levelUpImage.getHeight() / 2;
              }

              graphics.setClip(playerX - 7 + Stage.scrollX + Stage.offsetX + i * 14, this.levelUpY[i] + Stage.scrollY + Stage.offsetY, this.levelUpImage.getWidth() / 4, this.levelUpImage.getHeight() / 2);
              graphics.drawImage(this.levelUpImage, playerX - 7 + Stage.scrollX + Stage.offsetX + i * 14 - i * this.levelUpImage.getWidth() / 4, this.levelUpY[i] + Stage.scrollY + Stage.offsetY - rowOffset, 0);
          }
      }

      // While points are waiting to be spent, outside screen 7, the hint image shows at (3, 52),
      // with the left half of levelUpImage's upper row blinking 5 of every 10 frames.
      if (GameScreen.screenId != 7 && this.pendingPoints > 0) {
          graphics.setClip(3, 52, this.hintImage.getWidth(), this.hintImage.getHeight());
          graphics.drawImage(this.hintImage, 3, 52, 0);
          if (GameScreen.frameCounter % 10 < 5) {
              graphics.setClip(6 + this.hintImage.getWidth(), 51, this.levelUpImage.getWidth() / 2, this.levelUpImage.getHeight() / 2);
              graphics.drawImage(this.levelUpImage, 6 + this.hintImage.getWidth(), 51, 0);
          }
      }

      // The arrow is clipped from 7 px inside the box's right edge to its own right end, so it
      // seems to slide out from behind the box. The text appears only in state 3, clipped to the
      // arrow's size.
      if (this.messageState > 0) {
          if (this.messageState > 1) {
              int arrowLeft = this.messageX + this.messageBox.getWidth() - 7;
              graphics.setClip(arrowLeft, this.messageY + 4, this.messageTextX + this.messageArrow.getWidth() - arrowLeft, this.messageArrow.getHeight());
              graphics.drawImage(this.messageArrow, this.messageTextX, this.messageY + 4, 0);
          }

          graphics.setClip(this.messageX, this.messageY, this.messageBox.getWidth(), this.messageBox.getHeight());
          graphics.drawImage(this.messageBox, this.messageX, this.messageY, 0);
          if (this.messageState == 3) {
              graphics.setColor(7487488);
              graphics.setClip(this.messageX + this.messageBox.getWidth() + 3, this.messageY + 7, this.messageArrow.getWidth(), this.messageArrow.getHeight());
              graphics.drawString(this.message, this.messageX + this.messageBox.getWidth() + 3, this.messageY + 7, 0);
          }
      }

      // Only one status icon shows: poison takes priority over dizziness, and dizziness over the
      // curse.
      if (this.poisonTimer > 0) {
         if (GameScreen.frameCounter % 6 < 3) {
            // The status icon blinks. Each effect uses one third of state.png: the left third for
            // poison, the right third for dizziness, the middle third for the curse.
            graphics.setClip(playerX + 8 + Stage.scrollX, playerY - 13 + Stage.scrollY, this.stateImage.getWidth() / 3, this.stateImage.getHeight());
            graphics.drawImage(this.stateImage, playerX + 8 + Stage.scrollX, playerY - 13 + Stage.scrollY, 0);
         }
      } else if (this.dizzyTimer > 0) {
         if (GameScreen.frameCounter % 6 < 3) {
            graphics.setClip(playerX + 8 + Stage.scrollX, playerY - 13 + Stage.scrollY, this.stateImage.getWidth() / 3, this.stateImage.getHeight());
            graphics.drawImage(this.stateImage, playerX + 8 + Stage.scrollX - (this.stateImage.getWidth() << 1) / 3, playerY - 13 + Stage.scrollY, 0);
         }
      } else if (this.curseTimer > 0 && GameScreen.frameCounter % 6 < 3) {
          graphics.setClip(playerX + 8 + Stage.scrollX, playerY - 13 + Stage.scrollY, this.stateImage.getWidth() / 3, this.stateImage.getHeight());
          graphics.drawImage(this.stateImage, playerX + 8 + Stage.scrollX - this.stateImage.getWidth() / 3, playerY - 13 + Stage.scrollY, 0);
      }
   }
}
