/*
 * Runs a timed lightning strike for the second weapon slot. reset arms it for 20 ticks per slot
 * level. update steps a five-stage frame cycle and moves the strike to a random spot after each
 * cycle. The hit methods read the currentX and hitWidth that update last set, so update should run
 * before them each tick. While inactive, update instead refills that slot's mana.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ElectricityEffect {
	private int duration = 0;
	private short baseX;
	private short currentX;
	private short hitWidth;
	private short[] offsets;
	private short[] frameWidths;
	private int elapsed;
	private int frameCounter;
	private byte stage;
	private boolean active;
	private byte[] frameSequence;
	private Image[] images;

	public ElectricityEffect() {
		// Entries 3 and 4 stay 0 and act as blank steps, because draw skips any stage above 2 and
		// only 0 to 2 select an image.
		frameSequence = new byte[5];
		frameSequence[1] = 1;
		frameSequence[2] = 2;
		active = false;
		try {
			images = new Image[] { Image.createImage("/electricity1.png"), Image.createImage("/electricity2.png"),
					Image.createImage("/electricity3.png") };
		} catch (IOException e) {
			e.printStackTrace();
		}
		// offsets and frameWidths are indexed by image number: frame n's strip starts offsets[n]
		// pixels from baseX and is frameWidths[n] pixels wide.
		offsets = new short[3];
		offsets[1] = -25;
		offsets[2] = -14;
		frameWidths = new short[3];
		frameWidths[0] = 22;
		frameWidths[1] = 64;
		frameWidths[2] = 36;
		
	}

	public final void reset() {
		elapsed = 0;
		frameCounter = 0;
		stage = 0;
		baseX = BattleScene.playerX;
		if (GameScreen.scene.slots[1].level >= 1) {
			// The duration is checked before elapsed is incremented, so level 2 gives 40 and the
			// strike ends on the update that finds elapsed at 41.
			duration = 20 * GameScreen.scene.slots[1].level;
			active = true;
		} else {
			active = false;
		}
	}
	public final void deactivate(boolean flag) {
		GameScreen.scene.slots[1].tier = 0;
		active = false;
	}
	public final void update() {
		if (!active) {
			// Mana rises by one per inactive update and stops at the slot's cost in
			// Weapon.manaCosts.
			if (GameScreen.scene.slots[1].mana < Weapon.manaCosts[1])
				GameScreen.scene.slots[1].mana++;
			return;
		}
		if (elapsed > duration) {
			if (BattleScene.moveDirection == 0) {
				GameScreen.scene.slots[1].mana = 0;
				deactivate(false);
				GameScreen.scene.setAction((byte) 1);
			} else {
				GameScreen.scene.slots[1].mana = 0;
				deactivate(false);
				GameScreen.scene.setAction((byte) 2);
			}
		}
		// Stages 3 and 4 map to frame 0, so hit tests still use offset 0 and width 22 while
		// nothing is drawn.
		currentX = (short) (baseX + offsets[frameSequence[stage]]);
		hitWidth = frameWidths[frameSequence[stage]];

		elapsed++;
		frameCounter++;
		// Any int modulo 1 is 0, so stage advances on every update and a full cycle takes five
		// updates.
		if (frameCounter % 1 == 0) {
			stage++;
			if (stage > frameSequence.length - 1) {
				BattleScene.activateBoss();
				// The screen x is 40 plus a random value below screenWidth minus the third image's
				// width minus 40. Subtracting scrollX stores it in stage coordinates. For example,
				// a 240-wide screen and a 36-wide image give a screen x from 40 to 203.
				baseX = (short) (Math.abs(GameScreen.random.nextInt() % (GameScreen.screenWidth - images[2].getWidth() - 40)) + 40 - Stage.scrollX);
				stage = 0;
			}
		}
	}

	public final void hitBossFight(BossFight targetEnemy) {
		if (!active)
			return;
		if (!targetEnemy.active)
			return;
		// True when the strike span [currentX, currentX+hitWidth) overlaps the target's span.
		// Damage is 8 per slot level.
		if (currentX - targetEnemy.limitX > -hitWidth && currentX - targetEnemy.limitX < targetEnemy.hitWidth) {
			targetEnemy.takeDamage((byte) 11, 8 * GameScreen.scene.slots[1].level);
		}
	}
	public final void hitBoss(BossEnemy boss) {
		if (!active)
			return;
		if (currentX - boss.bodyX > -hitWidth && currentX - boss.bodyX < boss.bodyWidth) {
			boss.takeDamage((byte) 11, 8 * GameScreen.scene.slots[1].level);
		}
	}

	public final void hitMonster(Enemy monster) {
		if (!active)
			return;
		if (currentX - monster.boxX > -hitWidth && currentX - monster.boxX < monster.boxWidth) {
			if (!monster.active)
				return;
			// Facing 2 gets damage kind 10 instead of 11.
			if (monster.facing == 2) {
				monster.takeDamage((byte) 10, 8 * GameScreen.scene.slots[1].level);
			} else
				monster.takeDamage((byte) 11, 8 * GameScreen.scene.slots[1].level);
		}
	}

	public final void draw(Graphics g) {
		if (!active)
			return;
		if (stage > 2)
			return;

		// The clip limits drawing to the current frame's strip; adding scrollX and offsetX turns
		// the stage position back into a screen position.
		g.setClip(baseX + offsets[frameSequence[stage]] + Stage.scrollX + Stage.offsetX, 0, frameWidths[frameSequence[stage]], GameScreen.screenHeight);
		g.drawImage(images[frameSequence[stage]], baseX + offsets[frameSequence[stage]] + Stage.scrollX + Stage.offsetX, 0, 0);
	}
}
