/*
 * Runs one boss encounter as a state machine that update advances each tick and drawScene renders.
 * The states are: wait until the view scrolls in (1), opening dialog (101), idle (2), a rotation
 * of charge (3), a single homing arrow (51) and minion summon (52), then death (20), closing
 * dialog (102) and the settled wreck (21). The body and a separate head slide along x, and gapX is
 * their resting spacing. State is shared through static fields of GameScreen, BattleScene and
 * Stage: the boss pushes the player and other enemies out of its hit box, spawns minions into
 * GameScreen.world, and records its defeat in playerData[15] so a later construction starts in the
 * beaten layout. Transitions go through setState, which zeroes the shared timers before each
 * state's own setup.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BossFight extends Enemy {
    /**
     * Left x of the body sprite in stage coordinates; the hit box, arrow spawn point and wreck
     * pieces all derive from it.
     */
    private short bodyX;
    private short bodyY;
    private short frameWidth;
    private short frameHeight;
    /**
     * Left x of the head sprite; at rest it trails bodyX by gapX, and charge and summon change
     * that spacing.
     */
    private short headX;
    /**
     * Fixed y for the head and wreck sprites, copied from bodyY in the constructor.
     */
    private short baseY;
    private short headWidth;
    private short headHeight;
    /**
     * Resting spacing from head to body: the head frame width minus 26.
     */
    private short gapX;
    /**
     * marginX and marginY inset the hit box from the body frame's left and top edges.
     */
    private short marginX;
    private short marginY;
    /**
     * Left edge of the hit box; players and enemies whose right side passes it are pushed back.
     */
    short limitX;
    short hitY;
    short hitWidth;
    short hitHeight;
    /**
     * 1-based index of the dialog line on show; setState puts it at 1 on entering 101 or 102, and
     * drawScene reads dialogLines[dialogIndex - 1].
     */
    byte dialogIndex;
    /**
     * Pixels that body and head move left per charge tick: 1 in state 3, 0 in every other state.
     */
    private byte moveStep;
    private byte phase;
    private byte frameIndex;
    /**
     * Counts idle ticks toward the next attack.
     */
    private short stateTimer;
    /**
     * Counts charge ticks; its parity and remainders drive the dust and the shake.
     */
    private short chargeTimer;
    /**
     * Attack entered when idle ends; it rotates 3, 51, 52.
     */
    private byte nextAttack;
    /**
     * Next free arrow slot; with arrays of length one it always wraps back to 0.
     */
    private byte arrowIndex;
    /**
     * Parallel arrays with one slot per arrow: position, age in ticks, and whether it is in
     * flight.
     */
    private short[] arrowX;
    private short[] arrowY;
    private int[] arrowTimers;
    private boolean[] arrowActive;
    /**
     * Ring buffers of three small and three large dust effects, with shotIndexA and shotIndexB as
     * the next slot to reuse.
     */
    private Effect[] shotsA;
    private byte shotIndexA;
    private Effect[] shotsB;
    private byte shotIndexB;
    /**
     * Step of the summon sequence in state 52.
     */
    private byte subPhase;
    /**
     * As drawn below: [0] head sheet, [1] body sheet, [2] head during the arrow attack, [3] and
     * [4] wreck pieces.
     */
    private Image[] sprites;
    private Image arrowImage;
    private Image bloodImage;
    private Image dialogImage;
    /**
     * Lines of the current dialog; the scene's speakerSides holds a matching side, 1 or 2, for
     * each line.
     */
    String[] dialogLines;

    /**
     * Builds the boss from image paths (indexes 0 to 4 are used), then chooses the normal layout
     * or, when playerData[15] is set, the beaten one.
     */
    public BossFight(String[] imageNames, byte initialState, short originX, short originY, short originWidth, short originHeight) {
        this.kind = 100;

        if (GameMenu.textWrapper == null) {
            GameMenu.textWrapper = new TextWrapper();
        }
        
        // Seven opening lines with speakerSides set to the same length and order, both indexed by
        // dialogIndex - 1.
        this.dialogLines = new String[] { "古塔的石门怎么关起来了？", "愚蠢的人啊…", "石门居然说话了!", "快止住你的脚步吧…" , "在我之后是无尽的痛苦和悔恨。","而且声音还很有磁性呢...","（怒）这家伙竟敢如此轻视我！"};
        GameScreen.scene.speakerSides = null;
        GameScreen.scene.speakerSides = new byte[] {1,2,1,2,2,1,2};
        this.arrowIndex = 0;
        this.subPhase = 0;
        // Only one arrow slot, so state 51 fires a single arrow before it returns to idle.
        this.arrowTimers = new int[1];
        this.arrowX = new short[1];
        this.arrowY = new short[1];
        this.arrowActive = new boolean[1];
        this.shotsA = new Effect[] { new Effect(), new Effect(), new Effect() };
        this.shotsB = new Effect[] { new Effect(), new Effect(), new Effect() };
        this.sprites = new Image[imageNames.length];

        // A failed load is only printed and leaves that image null; a missing head or body sheet
        // then throws at getWidth below.
        try {
            this.arrowImage = Image.createImage("/boss1shoot.png");
            this.bloodImage = Image.createImage("/bossBlood.png");
            this.dialogImage = Image.createImage("/dialog.png");
            for (int i = 0; i < imageNames.length; i++) {
                this.sprites[i] = Image.createImage(imageNames[i]);
            }
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }

        this.bodyX = 386;
        this.bodyY = 191;
        this.marginX = 3;
        this.marginY = 0;
        // maxHealth keeps the starting 128 for the health bar ratio.
        this.health = 128;
        this.maxHealth = this.health;
        this.expReward = 120;
        this.attackPower = 25;
        // takeDamage compares incoming power with this; at or above 15 the base damage is 15 / 5 =
        // 3.
        this.hitThreshold = 15;
        // The first attack after idle is a charge.
        this.nextAttack = 3;
        // setState runs before gapX and the frame sizes are set; any headX it computes is
        // overwritten a few lines down.
        setState(initialState);
        // The body and head sheets each hold two frames side by side, so one frame is half the
        // image width. frameIndex chooses the half.
        this.frameWidth = (short) (this.sprites[1].getWidth() / 2);
        this.frameHeight = (short) this.sprites[1].getHeight();
        this.headWidth = (short) (this.sprites[0].getWidth() / 2);
        this.headHeight = (short) this.sprites[0].getHeight();
        // Example: a 100-pixel head frame gives gapX 74, so at rest headX = 386 - 74 = 312.
        this.gapX = (short) (this.headWidth - 26);
        this.headX = (short) (this.bodyX - this.gapX);
        this.baseY = this.bodyY;
        // A nonzero playerData[15] means the boss was already beaten. It reopens at the saved x
        // with the last tile disabled.
        if (GameScreen.playerData[15] != 0) {
            this.bodyX = (short) GameScreen.playerData[15];
            // The beaten layout puts the head 26 pixels further left than at rest, matching what
            // state 21 sets.
            this.headX = (short) (this.bodyX - this.gapX - 26);
            GameScreen.world.tiles[GameScreen.world.tiles.length - 1].active = false;
        }
        this.minX = 0;
        this.maxX = Stage.stageWidth;
        updateHitbox();
    }

    /**
     * Clears frame, tick and every timer before switching, so each state starts counting from
     * zero; the branches then add their own setup.
     */
    public final void setState(byte newState) {
        // Checked before state is replaced, so it runs when leaving the arrow attack and restarts
        // the arrow slots at 0.
        if (this.state == 51) {
            this.arrowIndex = 0;
        }
        this.frameIndex = 0;
        this.tick = 0;
        this.stateTimer = 0;
        this.chargeTimer = 0;
        this.moveStep = 0;
        this.state = newState;
        switch (this.state) {
            case 1:
                return;
            case 2:
                this.frameIndex = 0;
                this.moveStep = 0;
                return;
            case 3:
                this.frameIndex = 0;
                this.moveStep = 1;
                this.phase = 1;
                return;
            case 20:
                // Death grants experience, grounds the arrow, kills each other enemy that is not
                // already dying or dead, zeroes the shake and starts the dust particles and a hit
                // spark at the base.
                GameScreen.scene.addExp(this.expReward);
                for (int j = 0; j < this.arrowX.length; j++) {
                    this.arrowActive[j] = false;
                }
                if (GameScreen.world.enemies != null) {
                    for (int j = 0; j < GameScreen.world.enemies.length; j++) {
                        if (GameScreen.world.enemies[j].state != 20 && GameScreen.world.enemies[j].state != 21) {
                            GameScreen.world.enemies[j].setState((byte) 20);
                        }
                    }
                }
                Stage.offsetX = 0;
                Stage.offsetY = 0;
                this.effect = new ParticleEmitter();
                this.effect.configure((byte) 46, (byte) 1, (short) (this.bodyX - 60), (short) (this.bodyY + 170), (short) 100, (short) 60);
                this.hitSpark.start(this.bodyX, (short) (this.bodyY + 160), (byte) 4, 3, (short) 0, (short) 0, (byte) 2);
                return;
            case 21:
                // Settled wreck: head 26 pixels beyond its rest spacing and last tile switched
                // off; bodyX is saved to playerData[15] only if nothing was saved, so a later
                // constructor restores this layout.
                this.headX = (short) (this.bodyX - this.gapX - 26);
                GameScreen.world.tiles[GameScreen.world.tiles.length - 1].active = false;
                if (GameScreen.playerData[15] == 0) {
                    GameScreen.playerData[15] = this.bodyX;
                    return;
                }
                return;
            case 51:
                this.frameDelay = 3;
                return;
            case 52:
                this.stateTimer = 0;
                this.stateTimer = 0;
                this.chargeTimer = 0;
                this.frameDelay = 3;
                return;
            // Opening dialog. Player movement is halted and dialogIndex is 1-based into
            // dialogLines and speakerSides.
            case 101:
                this.dialogIndex = 1;
                BattleScene.moveDirection = 0;
                BattleScene.setMoveDelta((byte) 0);
                GameScreen.scene.setAction((byte) 1);
                return;
            case 102:
            	// Closing dialog after death: swaps in a two-line exchange with its own speaker
            	// sides and halts the player as state 101 does.
            	this.dialogIndex=1;
            	this.dialogLines = null;
            	this.dialogLines = new String[] { "你一定会后悔的。。。。。。","恩,声音确实很有磁性啊。"};
            	GameScreen.scene.speakerSides = null;
            	GameScreen.scene.speakerSides = new byte[] {2,1};
            	
            	BattleScene.moveDirection = 0;
        		BattleScene.setMoveDelta((byte)0);
        		GameScreen.scene.setAction((byte)1);
        		return;
        	default:
        		return;
        }
    }

    /**
     * Derives the hit box from the body frame inset by the margins; bodyX 386 and marginX 3 give
     * limitX 389 and a box frameWidth - 3 wide. Needs calling after any change to bodyX.
     */
    public final void updateHitbox() {
        this.limitX = (short) (this.bodyX + this.marginX);
        this.hitWidth = (short) (this.frameWidth - this.marginX);
        this.hitY = (short) (this.bodyY + this.marginY);
        this.hitHeight = (short) (this.frameHeight - this.marginY);
    }

    /**
     * Works out damage from how the attack power compares with hitThreshold and applies it, then
     * flashes the hit and clears active, or enters death when health reaches 0 or below.
     */
    public final void takeDamage(byte hitType, int requiredPower) {
        // Base is 15 / 5 = 3 at or above the threshold and power / 5 below it; power 10 gives 2,
        // and power 3 gives 0, which is raised to 1.
        int baseDamage = this.hitThreshold / 5;
        if (requiredPower < this.hitThreshold) {
            baseDamage = requiredPower / 5;
        }
        if (baseDamage < 1)
            baseDamage = 1;
        // The bonus is GameScreen.power of the distance from the threshold and 2, divided by
        // hitThreshold and then 2; it is forced to at least 1 in size whenever power differs, and
        // is negative when power is below.
        int variance = (requiredPower - this.hitThreshold);
        int bonus = GameScreen.power(variance, 2) / this.hitThreshold / 2;
        if (bonus == 0) {
            if (requiredPower > this.hitThreshold)
                bonus = 1;
            else if (requiredPower < this.hitThreshold)
                bonus = -1;
        } else if (requiredPower < this.hitThreshold) {
            bonus = -bonus;
        }

        // Clamped to 1..999, so every hit costs at least 1 health even when a negative bonus
        // outweighs the base.
        int finalDamage = baseDamage + bonus;
        if (finalDamage < 1) {
            finalDamage = 1;
        } else if (finalDamage > 999) {
            finalDamage = 999;
        }
        this.health -= finalDamage;
        if (this.health > 0) {
            int effectType = 1;
            if (GameScreen.scene.critHit) {
                effectType = 2;
            }
            this.hitSpark.start(this.bodyX, (short) (this.bodyY + 160), (byte) 4, 3, (short) 0, (short) 0, (byte) effectType);
            Stage.offsetX = 0;
            Stage.offsetY = 0;
            // A hit during the arrow attack cancels it back to idle; leaving 51 this way also
            // resets the arrow index.
            if (this.state == 51) {
                setState((byte) 2);
                this.active = false;
                return;
            }
            this.active = false;
        } else {
            setState((byte) 20);
        }
    }


    int idleCount = 0;
    /**
     * Advances one tick in this order: effects, enemy pushing, the current state's behaviour, hit
     * box, arrows, then player pushing.
     */
    public final void update() {
        // During the opening dialog only tick counts, which drawScene uses to delay the bubble;
        // everything else stays frozen.
        if (this.state == 101) {
            this.tick++;
            return;
        }

        // Waits until Stage.scrollX is -240 or less, then starts the opening dialog and carries on
        // through the rest of this tick.
        if (this.state == 1) {
            if (Stage.scrollX > -240) return;
            setState((byte) 101);
        }

        // While active is false, frame 1 shows for the first two counted ticks and frame 0 after
        // that.
        if (!this.active){
        	idleCount++;
        	if (idleCount<3) this.frameIndex = 1;
        	else this.frameIndex = 0;
        	
        }
        this.hitSpark.update();
        if (this.effect != null)
            this.effect.update();
        if (GameScreen.world.enemies != null) {
            for (int i = 0; i < GameScreen.world.enemies.length; i++) {
                // An enemy that is moving right and whose box crosses limitX is moved back so its
                // right edge sits on it; boxX 380, width 20 and limitX 389 give posX += 389 - 20 -
                // 380 = -11.
                if ((GameScreen.world.enemies[i].state != 21)
                        && (GameScreen.world.enemies[i].boxX + GameScreen.world.enemies[i].boxWidth > this.limitX)
                        && (GameScreen.world.enemies[i].posX > GameScreen.world.enemies[i].prevX)) {
                    GameScreen.world.enemies[i].posX += (short) (this.limitX - GameScreen.world.enemies[i].boxWidth - GameScreen.world.enemies[i].boxX);
                    GameScreen.world.enemies[i].updateHitbox();
                }
            }
        }
        if (this.shotsA != null) {
            for (int i = 0; i < this.shotsA.length; i++)
                this.shotsA[i].update();
        }
        if (this.shotsB != null) {
            for (int i = 0; i < this.shotsB.length; i++)
                this.shotsB[i].update();
        }
        // The wreck keeps its effects running but no longer moves, fires or pushes.
        if (this.state == 21)
            return;
        this.tick += 1;
        // Idle lasts 16 ticks, until stateTimer passes 15; then the queued attack starts and the
        // queue steps 3 to 51 to 52 and back to 3.
        if (this.state == 2) {
            this.stateTimer += 1;
            if (this.stateTimer > 15) {
                this.setState(this.nextAttack);
                if (this.nextAttack == 3) {
                    this.nextAttack = 51;
                } else if (this.nextAttack == 51) {
                    this.nextAttack = 52;
                } else if (this.nextAttack == 52) {
                    this.nextAttack = 3;
                }
            }
        } else {
            int dx;
            if (this.state == 3) {
                // First closes any spacing left over from a summon by one pixel per side per tick,
                // then slides body and head left together by moveStep.
                if (this.bodyX - this.headX > this.gapX) {
                    this.bodyX -= 1;
                    this.headX += 1;
                } else {
                    this.headX = (short) (this.bodyX - this.gapX);
                }
                this.chargeTimer += 1;
                this.bodyX = (short) (this.bodyX - this.moveStep);
                this.headX = (short) (this.headX - this.moveStep);
                int dy;
                if (this.chargeTimer % 2 == 0) {
                    // The horizontal dust spread is from -5 to 124 past headX. Math.abs keeps
                    // the remainder from going negative, except when nextInt returns
                    // Integer.MIN_VALUE.
                    dx = Math.abs(GameScreen.random.nextInt()) % 130 - 5;
                    // Small dust lands from 15 to 1 pixels above the body's bottom edge; the big
                    // dust below uses 15 to 6.
                    dy = Math.abs(GameScreen.random.nextInt()) % 15 - 15;
                    this.shotsA[this.shotIndexA].start((short) (this.headX + dx), (short) (this.bodyY + this.frameHeight + dy), (byte) 5, 2, (short) 0, (short) 0, (byte) 1);
                    // Ring index: the fourth puff overwrites slot 0.
                    this.shotIndexA = (byte) (this.shotIndexA + 1);
                    if (this.shotIndexA >= this.shotsA.length) {
                        this.shotIndexA = 0;
                    }
                }
                if (this.chargeTimer % 3 == 1) {
                    dx = Math.abs(GameScreen.random.nextInt()) % 130 - 5;
                    dy = Math.abs(GameScreen.random.nextInt()) % 10 - 15;
                    this.shotsB[this.shotIndexB].start((short) (this.headX + dx), (short) (this.bodyY + this.frameHeight + dy), (byte) 7, 2, (short) 0, (short) 0, (byte) 1);
                    this.shotIndexB = (byte) (this.shotIndexB + 1);
                    if (this.shotIndexB >= this.shotsB.length) {
                        this.shotIndexB = 0;
                    }
                }
                // Shakes the view one pixel left and right on alternate ticks.
                if (this.chargeTimer % 2 == 0)
                    Stage.offsetX = -1;
                else {
                    Stage.offsetX = 1;
                }
                // After 51 charge ticks the shake stops and the boss idles, having moved at least
                // 51 pixels left.
                if (this.chargeTimer > 50) {
                    Stage.offsetX = 0;
                    this.setState((byte) 2);
                }
            } else {
                if (this.state == 51) {
                    // tick restarts at 0 on entry and counts up before this test, so the arrow
                    // spawns on the 16th tick, 10 pixels left of the body and 132 below its top.
                    if (this.tick % 40 == 16) {
                        this.arrowX[this.arrowIndex] = (short) (this.bodyX - 10);
                        this.arrowY[this.arrowIndex] = (short) (this.bodyY + 132);
                        this.arrowTimers[this.arrowIndex] = 0;
                        this.arrowActive[this.arrowIndex] = true;
                        this.arrowIndex = (byte) (this.arrowIndex + 1);
                        // With one slot, the first arrow wraps the index and ends the attack; the
                        // arrow keeps flying during idle.
                        if (this.arrowIndex >= this.arrowX.length) {
                            this.arrowIndex = 0;
                            this.setState((byte) 2);
                        }
                    }
                } else if (this.state == 52) {
                    // Summon. Body and head spread apart until they are gapX + 21 apart (0). Three
                    // minions spawn and all live enemies turn to face and advance (1). The boss
                    // waits 30 ticks (2), then closes back to gapX and goes idle (3).
                    if (this.subPhase == 0) {
                        this.bodyX += 1;
                        this.headX -= 1;
                        // Stops once the spacing reaches gapX + 21; an overshoot is trimmed by
                        // moving the head back one pixel.
                        if (this.bodyX - this.headX >= this.gapX + 21) {
                            this.subPhase = 1;
                            if (this.bodyX - this.headX > this.gapX + 21) {
                                this.headX += 1;
                            }
                        }
                    } else if (this.subPhase == 1) {
                        // tick is zeroed here so the wait in subPhase 2 counts from the spawn.
                        this.tick = 0;
                        this.subPhase = 2;
                        GameScreen.world.addEnemy((byte) 1, (byte) 2, this.bodyX, (short) (this.bodyY + 166), (short) 40, (short) 420, false, (byte) 2);
                        GameScreen.world.addEnemy((byte) 1, (byte) 2, (short) (this.bodyX + 20), (short) (this.bodyY + 166), (short) 40, (short) 420, false, (byte) 2);
                        GameScreen.world.addEnemy((byte) 2, (byte) 2, this.bodyX, (short) (this.bodyY + 50), (short) 20, (short) 430, false, (byte) 2);
                        for (int j = 0; j < GameScreen.world.enemies.length; j++)
                            if ((GameScreen.world.enemies[j].state != 21) && (GameScreen.world.enemies[j].state != 20)) {
                                GameScreen.world.enemies[j].facing = 1;
                                GameScreen.world.enemies[j].setState((byte) 3);
                            }
                    } else if (this.subPhase == 2) {
                        // Waits 31 ticks, until tick passes 30.
                        if (this.tick > 30)
                            this.subPhase = 3;
                    } else if (this.subPhase == 3) {
                        if (this.bodyX - this.headX > this.gapX) {
                            this.bodyX -= 1;
                            this.headX += 1;
                        } else {
                            // Resets subPhase for the next summon; the extra head step leaves the
                            // spacing one pixel wider than gapX.
                            this.subPhase = 0;
                            this.headX -= 1;
                            this.setState((byte) 2);
                        }
                    }
                }
                else if (this.state == 20)
                    if (this.tick > 10)
                    	this.setState((byte)102);
            }
        }
        // Recomputed after movement so the player push below and next tick's enemy push use the
        // new position.
        updateHitbox();


        for (int i = 0; i < this.arrowX.length; i++) {
            if (this.arrowActive[i]) {
                this.arrowTimers[i] += 1;
                // Hit test against the player box; the arrow counts as half the image height
                // because its sheet stacks two frames.
                if (((BattleScene.targetX + BattleScene.hitRangeX >= this.arrowX[i]) &&
                        (BattleScene.targetX <= this.arrowX[i] + this.arrowImage.getWidth()) &&
                        (BattleScene.targetY <= this.arrowY[i] + this.arrowImage.getHeight() / 2) &&
                        (BattleScene.targetY + BattleScene.hitRangeY >= this.arrowY[i]))) {
                    // An arrow whose right edge is left of the player's centre hits with type 20,
                    // otherwise 21; either way it is spent.
                    if (this.arrowX[i] + this.arrowImage.getWidth() < BattleScene.targetX + BattleScene.hitRangeX / 2) {
                        this.arrowActive[i] = false;
                        GameScreen.scene.takeDamage((byte) 20, this.attackPower);
                    } else {
                        this.arrowActive[i] = false;
                        GameScreen.scene.takeDamage((byte) 21, this.attackPower);
                    }
                }
                // The arrow holds still for 10 ticks, then homes one pixel per axis per tick and
                // stops on an axis while inside the player's span.
                if (this.arrowTimers[i] > 10) {
                    if (this.arrowX[i] < BattleScene.targetX) {
                        this.arrowX[i] = (short) (this.arrowX[i] + 1);
                    } else if (this.arrowX[i] > BattleScene.targetX + BattleScene.hitRangeX) {
                        this.arrowX[i] = (short) (this.arrowX[i] - 1);
                    }
                    if (this.arrowY[i] < BattleScene.targetY) {
                        this.arrowY[i] = (short) (this.arrowY[i] + 1);
                    } else if (this.arrowY[i] > BattleScene.targetY + BattleScene.hitRangeY) {
                        this.arrowY[i] = (short) (this.arrowY[i] - 1);
                    }
                }
                // Expires after 120 ticks even without a hit.
                if (this.arrowTimers[i] > 120)
                    this.arrowActive[i] = false;
            }
        }
        // While the boss is alive, the player is pushed back out of the hit box. A player pushed
        // behind the last tile unlocks the scene and resets the boss to idle.
        if ((this.state != 20) && this.state != 102 && this.state != 21) {
            if (BattleScene.targetX + BattleScene.hitRangeX > this.limitX) {
                // The overlap of the player's right edge past limitX is handed to shiftPlayerX.
                int moved = BattleScene.targetX + BattleScene.hitRangeX - this.limitX;
                BattleScene.shiftPlayerX((short) moved);
                // If the player's x still ends short of the last tile's right edge, the scene
                // takes damage type 2 with its full maxHp as power, and the boss drops back to
                // idle.
                if (BattleScene.targetX < GameScreen.world.tiles[(GameScreen.world.tiles.length - 1)].drawX + GameScreen.world.tiles[(GameScreen.world.tiles.length - 1)].drawW) {
                    GameScreen.scene.throwSideways = false;
                    GameScreen.scene.takeDamage((byte) 2, GameScreen.scene.maxHp);
                    this.setState((byte) 2);
                }
            }
            // The scene's hitTarget gets the boss on each tick it is alive.
            GameScreen.scene.hitTarget(this);
            return;
        }
    }

    /**
     * Draws the body clipped to one frame, shifting the sheet left by frameIndex * frameWidth to
     * choose the frame. In the death, closing-dialog and wreck states it adds the two wreck pieces
     * 110 pixels down; all positions include scroll and shake.
     */
    public final void drawDamage(Graphics g) {
        g.setClip(this.bodyX + Stage.scrollX + Stage.offsetX, this.bodyY + Stage.scrollY + Stage.offsetY, this.frameWidth, this.frameHeight);
        g.drawImage(this.sprites[1], this.bodyX - this.frameIndex * this.frameWidth + Stage.scrollX + Stage.offsetX, this.bodyY + Stage.scrollY + Stage.offsetY, 0);
        if ((this.state == 20) || this.state == 102 || this.state == 21) {
            g.setClip(this.headX + 25 + Stage.scrollX + Stage.offsetX, this.baseY + Stage.scrollY + Stage.offsetY + 110, this.sprites[3].getWidth(), this.sprites[3].getHeight());
            g.drawImage(this.sprites[3], this.headX + 25 + Stage.scrollX + Stage.offsetX, this.baseY + 110 + Stage.scrollY + Stage.offsetY, 0);
            g.setClip(this.bodyX + 11 + Stage.scrollX + Stage.offsetX, this.bodyY + Stage.scrollY + Stage.offsetY + 110, this.sprites[4].getWidth(), this.sprites[4].getHeight());
            g.drawImage(this.sprites[4], this.bodyX + 11 + Stage.scrollX + Stage.offsetX, this.baseY + 110 + Stage.scrollY + Stage.offsetY, 0);
        }
    }


    /**
     * Draws in layers: health bar, head, then enemies and body in an order that depends on state,
     * then arrow, dust, hit spark, dialog bubble and finally the death particles.
     */
    public final void drawScene(Graphics g) {
        // The bar shows only until the defeat is saved; its fill is 192 * health / maxHealth wide,
        // so 64 of 128 health draws 96 pixels.
        if (GameScreen.playerData[15] == 0) {
            g.setClip(14, 275, 212, 15);
            g.drawImage(this.bloodImage, 14, 275, 0);
            g.setColor(255, 0, 0);
            g.fillRect(24, 281, 192 * this.health / this.maxHealth, 3);
        }
        // During arrows, the attack sprite replaces the head, and enemies draw over it.
        if (this.state == 51) {
            g.setClip(this.headX + Stage.scrollX + Stage.offsetX, this.bodyY + Stage.scrollY + Stage.offsetY, this.sprites[2].getWidth(), this.sprites[2].getHeight());
            g.drawImage(this.sprites[2], this.headX + Stage.scrollX + Stage.offsetX, this.bodyY + Stage.scrollY + Stage.offsetY, 0);
            if (GameScreen.world.enemies != null)
                for (int i = 0; i < GameScreen.world.enemies.length; i++)
                    if (GameScreen.world.enemies[i].kind == 1) {
                        GameScreen.world.enemies[i].draw(g, GameScreen.world.images1);
                    } else if (GameScreen.world.enemies[i].kind == 2)
                        GameScreen.world.enemies[i].draw(g, GameScreen.world.images2);
        } else {
            g.setClip(this.headX + Stage.scrollX + Stage.offsetX, this.baseY + Stage.scrollY + Stage.offsetY, this.headWidth, this.headHeight);
            // frameIndex shifts the head sheet so the clip shows the chosen half.
            g.drawImage(this.sprites[0], this.headX - this.frameIndex * this.headWidth + Stage.scrollX + Stage.offsetX, this.baseY + Stage.scrollY + Stage.offsetY, 0);
            // During a summon, enemies draw behind the body. Otherwise they draw in front of it.
            if ((this.state == 52) && (GameScreen.world.enemies != null))
                for (int i = 0; i < GameScreen.world.enemies.length; i++)
                    if (GameScreen.world.enemies[i].kind == 1) {
                        GameScreen.world.enemies[i].draw(g, GameScreen.world.images1);
                    } else if (GameScreen.world.enemies[i].kind == 2)
                        GameScreen.world.enemies[i].draw(g, GameScreen.world.images2);
            drawDamage(g);
            if ((this.state != 52) && (GameScreen.world.enemies != null))
                for (int i = 0; i < GameScreen.world.enemies.length; i++)
                    if (GameScreen.world.enemies[i].kind == 1) {
                        GameScreen.world.enemies[i].draw(g, GameScreen.world.images1);
                    } else if (GameScreen.world.enemies[i].kind == 2)
                        GameScreen.world.enemies[i].draw(g, GameScreen.world.images2);
        }
        for (int i = 0; i < this.arrowX.length; i++) {
            if (this.arrowActive[i]) {
                int arrowFrame = 0;
                // Arrow frames alternate every two ticks of its age and choose the top or bottom
                // half of the sheet.
                if (this.arrowTimers[i] % 4 >= 2) {
                    arrowFrame = 1;
                }
                g.setClip(this.arrowX[i] + Stage.scrollX + Stage.offsetX, this.arrowY[i] + Stage.scrollY + Stage.offsetY, this.arrowImage.getWidth(), this.arrowImage.getHeight() / 2);
                g.drawImage(this.arrowImage, this.arrowX[i] + Stage.scrollX + Stage.offsetX + Stage.offsetY, this.arrowY[i] + Stage.scrollY + Stage.offsetY - arrowFrame * this.arrowImage.getHeight() / 2, 0);
            }
        }
        if (this.shotsA != null)
            for (int i = 0; i < this.shotsA.length; i++)
                this.shotsA[i].draw(g, BattleScene.dustImage,false);
        if (this.shotsB != null) {
            for (int i = 0; i < this.shotsB.length; i++)
                this.shotsB[i].draw(g, BattleScene.dustBigImage,false);
        }
        this.hitSpark.draw(g, BattleScene.hitLightImage, false);

        // 对话框：根据玩家与 Boss 的相对位置决定是否翻转
        if ((this.state == 101||this.state == 102) && this.tick > 2) {
            // The bubble appears from the third tick of a dialog state; text is wrapped to the
            // bubble width less 20 pixels.
            String[] lines = TextWrapper.wrapText(this.dialogLines[this.dialogIndex - 1], this.dialogImage.getWidth() - 20);
            // Centred horizontally and 50 pixels above the vertical centre.
            int dialogX = (GameScreen.screenWidth - this.dialogImage.getWidth()) / 2;
            int dialogY = (GameScreen.screenHeight - this.dialogImage.getHeight()) / 2 - 50;
            g.setClip(dialogX, dialogY, this.dialogImage.getWidth(), this.dialogImage.getHeight());

            if (BattleScene.playerX < this.bodyX) {
                // 玩家在 Boss 左侧
                if (GameScreen.scene.speakerSides[this.dialogIndex - 1] == 1)
                    g.drawImage(this.dialogImage, dialogX, dialogY, 0);
                else
                    g.drawRegion(this.dialogImage, 0, 0, this.dialogImage.getWidth(), this.dialogImage.getHeight(), Sprite.TRANS_MIRROR, dialogX, dialogY, 0);
            } else {
                // 玩家在 Boss 右侧
                if (GameScreen.scene.speakerSides[this.dialogIndex - 1] == 2)
                    g.drawImage(this.dialogImage, dialogX, dialogY, 0);
                else
                    g.drawRegion(this.dialogImage, 0, 0, this.dialogImage.getWidth(), this.dialogImage.getHeight(), Sprite.TRANS_MIRROR, dialogX, dialogY, 0);
            }

            // 文字绘制
            g.setColor(0,0,0);
            // Lines stack by font height inside an 8-pixel inset.
            for (int i = 0; i < lines.length; i++)
                g.drawString(lines[i], dialogX + 8, dialogY + 8 + i * GameMenu.font.getHeight(), 0);

            // draw next icon
            g.drawImage(GameScreen.scene.popupImage, dialogX + this.dialogImage.getWidth() - 25, dialogY + this.dialogImage.getHeight() - 30, 0);
        }
    	// Death particles render after everything else.
    	if(this.effect!=null)this.effect.render(g);
    }
}
