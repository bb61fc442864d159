/*
 * Builds one stage of the game and then drives and draws it frame by frame. loadLevel reads
 * GameScreen.level, GameScreen.previousLevel and GameScreen.screenId, where screenId 7 selects the
 * hall layout. It picks the entry scroll, loads the background, then fills the scenery items, tile
 * images and tiles, enemy sprite sets and enemies, bosses, exit boxes, fire zone, goddess and
 * collectible. The image arrays must be loaded before the helpers that read sizes from them.
 * update then moves items and tiles, runs actors once any intro has finished, and loads the next
 * level when the player box touches an exit. render draws the same state in layers through the
 * shared scrollX, scrollY, offsetX and offsetY, which are added to every stage coordinate.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {
	/**
	 * Gate for render: it stays 0 until the first loadLevel sets it to 1, so nothing is drawn
	 * before a stage exists.
	 */
	private byte active;
/**
 * Camera offset added to every stage x coordinate when drawing, so a value of -240 shows stage x
 * 240 at the left edge of the screen. loadLevel sets it from the level the player came from.
 */
static short scrollX;
/**
 * Vertical counterpart of scrollX; a tile at stage y 415 is drawn at y 225 when this is -190.
 */
static short scrollY;
/**
 * Stage size in stage pixels: 480 by 480 for normal levels and 630 by 320 for the hall. Exit boxes
 * use it as a full width or height, and render compares tile positions with the width to decide
 * mirroring.
 */
static short stageWidth;
static short stageHeight;
/**
 * Previous horizontal scroll. update moves type 1 items by a third of the difference between it
 * and scrollX; this class only reads it.
 */
static short lastScrollX;
/**
 * Extra screen offset added after the scroll, for example for shaking. It is cleared on every
 * loadLevel, and in update and render whenever GameScreen.settings[3] is 1.
 */
static byte offsetX, offsetY;
/**
 * Full-screen image drawn first in render, at the offset but without scroll. It is replaced on
 * each loadLevel and left null if loading fails.
 */
private Image background;
/**
 * Enemies of the current stage. addEnemy grows the array by one entry per call, and it is null on
 * levels that place none.
 */
Enemy[] enemies;
/**
 * Sprite set for enemy type 1; images2 to images5 serve types 2 to 5. loadSprites fills each set
 * once and keeps it across later levels.
 */
Image[] images1;
Image[] images2;
Image[] images3;
Image[] images4;
Image[] images5;
/**
 * Boss of level 3, created by spawnBoss and drawn through drawScene.
 */
BossFight boss;
/**
 * Boss enemies of levels 14, 20 and 23. Only level 20 also fills bossSecondary; each is created
 * only while its player flag is 0.
 */
BossEnemy bossPrimary, bossSecondary;
/**
 * Scenery entries. Their image index is kept in the level field and their horizontal speed in
 * state.
 */
private Slot[] items;
private Image[] itemImages;
AnimatedSprite[] tiles;
/**
 * Images that tiles draw from. A tile's mode field is the index into this array.
 */
Image[] tileImages;
HudPanel hud;
/**
 * Shared world map. updateWorldMap creates it once and marks the current level's unit in it.
 */
static MonsterGroup worldMap;
/**
 * Pickup shown on levels 1 and 4; it is static and is reset to null on every loadLevel.
 */
static ParticleEmitter collectible;
/**
 * Fire area on levels 2 and 10. Its mode decides in render whether anything is drawn.
 */
FireZone fireZone;
GoddessSprite goddess;
/**
 * Exit boxes. When the player box overlaps one, its kind is taken as the next level number.
 */
Hitbox[] traps;
/**
 * While 1, update moves items and tiles but skips every actor. Only spawnBoss sets it, on level 3,
 * and only update's level 3 branch clears it.
 */
byte introPlaying;
/**
 * Frame counter for the level 3 shot burst. It runs from 0 to 50 and is reset when the intro slide
 * ends.
 */
private int spawnTimer;
/**
 * Two-slot ring buffers of shot effects. They are allocated only by loadLevel for level 3, and
 * leftIndex and rightIndex wrap back to 0 after the last slot.
 */
private Effect[] leftShots;
private byte leftIndex;
private Effect[] rightShots;
private byte rightIndex;
		
	/**
	 * Rebuilds every part of the stage for GameScreen.level. Set GameScreen.level and
	 * GameScreen.previousLevel first, because the entry scroll and several spawns read them. The
	 * steps run in a fixed order: scroll, background, item images, items, tiles, enemies, bosses,
	 * exits and extras, then a warm-up pass over the tiles, the equipment check and music.
	 */
	public final void loadLevel() {
		offsetX = offsetY = 0;
		spawnTimer = 0;
		
		String backName = null;
	
		// Cleared before spawnBoss so that only level 3 can turn the intro back on.
		introPlaying = 0;
		background = null;
		if(GameScreen.scene!=null)
			GameScreen.scene.reset();
		// Picks the entry scroll from the level the player came from, so the view opens at the
		// matching edge. For example, level 1 entered from level 2 gets scrollX -240 and scrollY
		// 0, the far right of the 480-wide stage. When no branch matches, scrollX and scrollY keep
		// their values from the previous stage.
		switch(GameScreen.level) {
			case 1:
			if(GameScreen.previousLevel==0) {
				scrollX = 0;
				scrollY = -160;
			} else if(GameScreen.previousLevel==2) {
				scrollX = -240;
				scrollY = 0;
			}
			
			backName = "/back1.png";				
			break;
			
			case 2:
			if(GameScreen.previousLevel==1) {
				scrollX = 0;
				scrollY = 0;
			} else if(GameScreen.previousLevel==3) {
				scrollX = -240;
				scrollY = -144;				
			} else if(GameScreen.previousLevel==4) {
				scrollX = -112;
				scrollY = -190;								
			}
			
			backName = "/back1.png";				
			break;
			
			case 3:
			// Level 3 is the only level that creates the shot buffers. They are not reset to null
			// on other levels, so after a visit to level 3 update and render keep processing them.
			leftShots = new Effect[2];
			leftShots[0] = new Effect();
			leftShots[1] = new Effect();
			
			rightShots = new Effect[2];
			rightShots[0] = new Effect();
			rightShots[1] = new Effect();
			
			if(GameScreen.previousLevel==2) {
				scrollX = 0;
				scrollY = -190;			
			} else if(GameScreen.previousLevel==5) {
				scrollX = -240;
				scrollY = -190;
			}
			
			backName = "/back1.png";				
			break;
			
			// Levels 4 and 6 use one fixed entry position, whatever the previous level.
			case 4:
			scrollX = -48;
			scrollY = 0;
			backName = "/back2.png";				
			break;
			
			case 5:
			if(GameScreen.previousLevel==3) {
				scrollX = 0;
				scrollY = -190;
			} else if(GameScreen.previousLevel==6) {
				scrollX = -105;
				scrollY = -190;				
			} else if(GameScreen.previousLevel==7) {
				scrollX = -13;
				scrollY = 0;				
			} else {
				scrollX = -153;
				scrollY = -190;				
			}
			
			backName = "/back1.png";				
			break;
			
			case 6:
			scrollX = -48;
			scrollY = 0;
			backName = "/back2.png";				
			break;
			
			case 7:
			if(GameScreen.previousLevel==5) {
				scrollX = -65;
				scrollY = -190;	
			} else {
				scrollX = -120;
				scrollY = 0;
			}
			backName = "/back1.png";				
			break;
			
			case 8:
			if(GameScreen.previousLevel==7) {
				scrollX = -100;
				scrollY = -190;					
			} else if(GameScreen.previousLevel==9) {
				scrollX = -240;
				scrollY = 0;							
			} else if(GameScreen.previousLevel==12) {
				scrollX = 0;
				scrollY = 0;						
			}
			backName = "/back1.png";				
			break;
			
			case 9:
			if(GameScreen.previousLevel==8) {
				scrollX = 0;
				scrollY = -160;					
			} else {
				scrollX = -240;
				scrollY = 0;						
			}			
			backName = "/back1.png";				
			break;
			
			case 10:
			if(GameScreen.previousLevel==9) {
				scrollX = 0;
				scrollY = 0;						
			} else {
				scrollX = -175;
				scrollY = -190;						
			}
			
			backName = "/back1.png";				
			break;
			
			case 11:
			if(GameScreen.previousLevel==10) {
				scrollX = -160;
				scrollY = 0;
			}
			
			backName = "/back1.png";				
			break;
			
			case 12:			
			if(GameScreen.previousLevel==8) {
				scrollX = -240;
				scrollY = -71;						
			} else if(GameScreen.previousLevel==13) {
				scrollX = 0;
				scrollY = -160;						
			} else if(GameScreen.previousLevel==14) {
				scrollX = -193;
				scrollY = 0;						
			}			
			backName = "/back1.png";				
			break;
			
			case 13:			
			if(GameScreen.previousLevel==12) {
				scrollX = -240;
				scrollY = -190;						
			}
			
			backName = "/back1.png";				
			break;
			
			case 14:			
			if(GameScreen.previousLevel==12) {
				scrollX = -115;
				scrollY = -190;
			} else if(GameScreen.previousLevel==15) {
				scrollX = -19;
				scrollY = 0;						
			}			
			
			backName = "/back1.png";				
			break;			
			
			case 15:			
			if(GameScreen.previousLevel==14) {
				scrollX = -240;
				scrollY = -190;						
			} else if(GameScreen.previousLevel==16) {
				scrollX = -250;
				scrollY = -166;					
			} else if(GameScreen.previousLevel==17) {
				scrollX = 0;
				scrollY = -190;
			} else {
				scrollX = -197;
				scrollY = -74;					
			}			
			
			backName = "/back1.png";				
			break;	
			
			case 16:			
			if(GameScreen.previousLevel==15) {
				scrollX = 0;
				scrollY = -160;
			} 			
			
			backName = "/back1.png";				
			break;
			
			case 17:			
			if(GameScreen.previousLevel==15) {
				scrollX = -240;
				scrollY = -190;						
			} 			
			
			backName = "/back1.png";				
			break;
			
			case 18:			
			if(GameScreen.previousLevel==17) {
				scrollX = -192;
				scrollY = -190;						
			} else if(GameScreen.previousLevel==19) {
				scrollX = -180;
				scrollY = 0;						
			}			
			
			backName = "/back1.png";				
			break;						
			
			case 19:			
			if(GameScreen.previousLevel==18) {
				scrollX = -125;
				scrollY = -190;						
			} else if(GameScreen.previousLevel==20) {
				scrollX = -240;
				scrollY = 0;						
			}			
			
			backName = "/back1.png";				
			break;		
			
			case 20:			
			if(GameScreen.previousLevel==19) {
				scrollX = 0;
				scrollY = 0;						
			} else if(GameScreen.previousLevel==21) {
				scrollX = -216;
				scrollY = 0;						
			}			
			
			backName = "/back1.png";				
			break;					
			
			case 21:			
			if(GameScreen.previousLevel==20) {
				scrollX = -159;
				scrollY = -190;						
			} else if(GameScreen.previousLevel==22) {
				scrollX = -240;
				scrollY = -160;						
			}	else {			
				scrollX = -220;
				scrollY = -68;						
			}
			
			backName = "/back4.png";				
			break;	
			
			case 22:			
			if(GameScreen.previousLevel==21) {
				scrollX = 0;
				scrollY = -160;						
			} 			
			
			backName = "/back4.png";				
			break;	
			
			case 23:			
			if(GameScreen.previousLevel==21) {
				scrollX = -65;
				scrollY = -160;						
			} 			
			
			backName = "/back4.png";				
			break;
		}
	
		// Default stage size, set after the switch. The hall branch below overrides it.
		stageWidth = 480;
		stageHeight = 480;
		active = 1;
		
		// In the hall (screenId 7) the scroll follows the player's x instead of the previous
		// level. For example, playerX 120 gives scrollX 0, playerX 300 gives -180 and playerX 420
		// gives -390. The stage becomes 630 by 320 and the hall background replaces the level
		// background.
		if(GameScreen.screenId == 7) {			
			if(BattleScene.playerX<150)
				scrollX = 0;
			else if(BattleScene.playerX<400)
				scrollX = -180;
			else
				scrollX = -390;
			
			scrollY = -30;
			stageWidth = 630;
			stageHeight = 320;
			updateWorldMap((short)10,(short)10);
			backName = "/gameHall_back.png";
			initHud();
		} else if(GameScreen.screenId == 8) {
			initHud();
			updateWorldMap((short)10,(short)10);
		}
		
		// A failed load is only printed, which leaves background null for this stage.
		try {
			background = Image.createImage(backName);
		} catch(IOException e) {
			e.printStackTrace();
		}
		
		// Item images must be loaded before spawnItems, because addItem reads widths and heights
		// from them. Levels with no matching case keep the previous itemImages.
		if(GameScreen.screenId == 7) {
			loadItemImages(new String[]{"/garnishry_1.png", "/garnishry_2.png", "/garnishry_3.png", "/tower.png", "/tree.png"});
		} else {
			String[] ids;
			switch(GameScreen.level)
			{			
				case 1:			
				case 2:			
				case 3:
				// Builds "/garnishry_1.png" through "/garnishry_7.png"; n starts at 0, so the file
				// number is n+1.
				ids = new String[7];			
				for(int n=0; n<ids.length; n++)
				{
					ids[n] = "/garnishry_"+(n+1)+".png";
				}
				loadItemImages(ids);
				break;
				
				case 7:	
				case 5:
				case 8:	
				case 9:
				case 10:	
				case 11:
				case 12:	
				case 13:
				case 14:		
				case 15:	
				ids = new String[3];			
				for(int n=0; n<ids.length; n++)
				{
					ids[n] = "/garnishry_"+(n+1)+".png";
				}
				loadItemImages(ids);
				break;
				
				case 21:			
				case 22:			
				case 23:
				ids = new String[7];			
				for(int n=0; n<ids.length; n++)
				{
					ids[n] = "/b"+(n+1)+".png";
				}
				loadItemImages(ids);
				break;						
			}
		}
		
		// Order matters: items need itemImages from above; loadTileImages loads images and then
		// spawns tiles; spawnEnemies loads sprite sets before adding enemies; spawnBoss runs last
		// and may switch the intro on.
		spawnItems();
		loadTileImages();
		spawnEnemies();
		spawnBoss();
		
		// fireZone, traps, goddess and collectible are reset to null first, so that nothing from
		// the previous level is left over.
		fireZone = null;
		if(GameScreen.screenId!=7) {
			switch(GameScreen.level)
			{
				case 2:
					fireZone = new FireZone();				
					// The fire zone's start state comes from a saved player flag, playerData[0]
					// here and playerData[1] on level 10.
					fireZone.init("/hide.png", (byte)1, (byte)GameScreen.playerData[0], (short)80, (short)415);
				break;
				
				case 10:
					fireZone = new FireZone();	
					fireZone.init("/balk_2_7.png", (byte)1, (byte)GameScreen.playerData[1], (short)376, (short)415);
				break;						
			}		
		}				
		
		// Each box is configured as kind, x, y, width and height, and most lie just outside the
		// 480 by 480 stage: x 489 or -30 for the sides, y -70 for the top, y 450 or lower for the
		// bottom. On level 2, for example, the left box leads to level 1, the right box to 3 and
		// the bottom strip to 4.
		traps = null;
		if(GameScreen.screenId!=7) {	
			switch(GameScreen.level)
			{
				case 1:				
					traps = new Hitbox[1];
					traps[0] = new Hitbox();
					traps[0].configure((byte)2, (short)489, (short)0, (short)30, stageHeight);	
				break;		
				
				case 2:				
					traps = new Hitbox[3];
					traps[0] = new Hitbox();
					traps[0].configure((byte)1, (short)(-30), (short)0, (short)20, stageHeight);			
					traps[1] = new Hitbox();
					traps[1].configure((byte)3, (short)489, (short)0, (short)20, stageHeight);
					traps[2] = new Hitbox();
					traps[2].configure((byte)4, (short)0, (short)450, stageWidth, (short)100);					
				break;			
				
				case 3:
					traps = new Hitbox[2];
					traps[0] = new Hitbox();
					traps[0].configure((byte)2, (short)(-30), (short)0, (short)20, stageHeight);			
					traps[1] = new Hitbox();
					traps[1].configure((byte)5, (short)489, (short)0, (short)20, stageHeight);
				break;			
				
				case 4:
					traps = new Hitbox[1];
					traps[0] = new Hitbox();
					traps[0].configure((byte)2, (short)96, (short)-70, (short)80, (short)30);	
				break;
				
				case 5:				
					traps = new Hitbox[3];
					traps[0] = new Hitbox();
					traps[0].configure((byte)3, (short)(-30), (short)0, (short)20, stageHeight);			
					traps[1] = new Hitbox();
					traps[1].configure((byte)7, (short)10, (short)-70, stageWidth, (short)30);
					traps[2] = new Hitbox();
					traps[2].configure((byte)6, (short)10, (short)450, stageWidth, (short)30);					
				break;
				
				case 6:
					traps = new Hitbox[1];
					traps[0] = new Hitbox();
					traps[0].configure((byte)5, (short)160, (short)-70, (short)80, (short)30);	
				break;
				
				case 7:
					traps = new Hitbox[2];
					traps[0] = new Hitbox();
					traps[0].configure((byte)5, (short)0, (short)450, stageWidth, (short)63);
					traps[1] = new Hitbox();
					// The top box on level 7 sits 30 pixels plus the height of BattleScene frame 0
					// above the stage.
					traps[1].configure((byte)8, (short)160, (short)(-30-BattleScene.frameHeights[0]), (short)80, (short)30);					
				break;
				
				case 8:				
					traps = new Hitbox[3];
					traps[0] = new Hitbox();
					traps[0].configure((byte)7, (short)0, (short)450, stageWidth, (short)120);			
					traps[1] = new Hitbox();
					traps[1].configure((byte)9, (short)489, (short)340, (short)80, (short)120);
					traps[2] = new Hitbox();
					traps[2].configure((byte)12, (short)(-30), (short)140, (short)20, (short)80);					
				break;	
				
				case 9:				
					traps = new Hitbox[2];
					traps[0] = new Hitbox();
					traps[0].configure((byte)8, (short)(-30), (short)300, (short)20, (short)120);			
					traps[1] = new Hitbox();
					traps[1].configure((byte)10, (short)489, (short)30, (short)30, (short)100);					
				break;	
				
				case 10:				
					traps = new Hitbox[2];
					traps[0] = new Hitbox();
					traps[0].configure((byte)9, (short)(-30), (short)30, (short)20, (short)100);			
					traps[1] = new Hitbox();
					traps[1].configure((byte)11, (short)0, (short)450, stageWidth, (short)60);					
				break;	
				
				case 11:
					traps = new Hitbox[1];
					traps[0] = new Hitbox();
					traps[0].configure((byte)10, (short)400, (short)-70, (short)80, (short)30);	
				break;
				
				case 12:				
					traps = new Hitbox[3];
					traps[0] = new Hitbox();
					traps[0].configure((byte)8, (short)489, (short)110, (short)80, (short)105);			
					traps[1] = new Hitbox();
					traps[1].configure((byte)14, (short)320, (short)-70, (short)80, (short)30);
					traps[2] = new Hitbox();
					traps[2].configure((byte)13, (short)(-30), (short)190, (short)20, (short)80);					
				break;	
				
				case 13:
					traps = new Hitbox[1];
					traps[0] = new Hitbox();
					traps[0].configure((byte)12, (short)489, (short)250, (short)130, (short)150);						
				break;	
				
				case 14:				
					traps = new Hitbox[2];
					traps[0] = new Hitbox();
					traps[0].configure((byte)12, (short)0, (short)450, stageWidth, (short)30);			
					traps[1] = new Hitbox();
					traps[1].configure((byte)15, (short)160, (short)-70, (short)80, (short)30);					
				break;		
				
				case 15:				
					traps = new Hitbox[3];
					traps[0] = new Hitbox();
					traps[0].configure((byte)17, (short)(-30), (short)230, (short)20, (short)150);		
					traps[1] = new Hitbox();
					traps[1].configure((byte)16, (short)489, (short)200, (short)30, (short)150);
					traps[2] = new Hitbox();
					traps[2].configure((byte)14, (short)0, (short)450, stageWidth, (short)100);						
				break;	
				
				case 16:
					traps = new Hitbox[1];
					traps[0] = new Hitbox();
					traps[0].configure((byte)15, (short)(-30), (short)220, (short)20, (short)150);	
				break;
				
				case 17:				
					traps = new Hitbox[2];
					traps[0] = new Hitbox();
					traps[0].configure((byte)15, (short)489, (short)320, (short)20, (short)150);
					traps[1] = new Hitbox();
					traps[1].configure((byte)18, (short)160, (short)-70, (short)80, (short)30);						
				break;	
				
				case 18:				
					traps = new Hitbox[2];
					traps[0] = new Hitbox();
					traps[0].configure((byte)19, (short)320, (short)-70, (short)80, (short)30);	
					traps[1] = new Hitbox();
					traps[1].configure((byte)17, (short)0, (short)450, stageWidth, (short)100);	
				break;	
				
				case 19:				
					traps = new Hitbox[2];
					traps[0] = new Hitbox();
					traps[0].configure((byte)20, (short)489, (short)30, (short)30, (short)120);	
					traps[1] = new Hitbox();
					traps[1].configure((byte)18, (short)0, (short)450, stageWidth, (short)100);	
				break;	
				
				case 20:				
					traps = new Hitbox[2];
					traps[0] = new Hitbox();
					traps[0].configure((byte)19, (short)(-30), (short)30, (short)20, (short)150);	
					traps[1] = new Hitbox();
					traps[1].configure((byte)21, (short)0, (short)-70, stageWidth, (short)30);
				break;	
				
				case 21:	
					traps = new Hitbox[3];
					traps[0] = new Hitbox();
					traps[0].configure((byte)22, (short)489, (short)0, (short)20, stageHeight);	
					traps[1] = new Hitbox();
					traps[1].configure((byte)23, (short)0, (short)-70, stageWidth, (short)30);
					traps[2] = new Hitbox();
					// stageHeight-10 puts this bottom strip at y 470.
					traps[2].configure((byte)20, (short)0, (short)(stageHeight-10), stageWidth, (short)30);
				break;	
				
				case 22:
					traps = new Hitbox[1];
					traps[0] = new Hitbox();
					traps[0].configure((byte)21, (short)(-30), (short)0, (short)20, stageHeight);
				break;	
				
				case 23:
					traps = new Hitbox[1];
					traps[0] = new Hitbox();
					traps[0].configure((byte)21, (short)0, (short)450, stageWidth, (short)30);
				break;	
			}
		}
		
		goddess = null;
		if(GameScreen.screenId!=7) {
			// A shared vertical shift for every goddess position, so level 15's goddess sits at y
			// 98+30 = 128.
			short offY = 30;
			switch(GameScreen.level)
			{			
				case 15:
					goddess = new GoddessSprite();			
					goddess.init((byte)GameScreen.playerData[20], (short)400, (short)(98+offY));	
					break;
					
				case 5:
					goddess = new GoddessSprite();			
					goddess.init((byte)GameScreen.playerData[19], (short)350, (short)(298+offY));
					break;
					
				case 21:
					goddess = new GoddessSprite();			
					goddess.init((byte)GameScreen.playerData[21], (short)410, (short)(83+offY));
					break;								
			}	
		}
		
		collectible = null;
		if(GameScreen.screenId!=7) {
			switch(GameScreen.level)
			{			
				case 1:
				collectible = new ParticleEmitter();
				collectible.load("/collect1.png", (byte)43, (byte)1, (short)350, (short)119);	
				break;				
				
				case 4:
				collectible = new ParticleEmitter();
				collectible.load("/collect2.png", (byte)46, (byte)1, (short)343, (short)265);	
				break;
			}
		}
		
		// Runs one update over the new tiles, after the scene's effects, so the tiles start from
		// updated positions before the first frame is drawn.
		if(tiles!=null) {
			if(GameScreen.scene!=null)
				GameScreen.scene.updateEffects();					
			
			for(int i=0; i<tiles.length; i++) {
				tiles[i].update();
			}		
		}			
		
		// without the matching weapon equipped, the skill timer is forced
		boolean exist;
		// Each group of levels needs a weapon of a certain kind: 25, 26 or 27. If no equipped
		// weapon with a name has that kind, the matching skill timer is set to 2.
		if(GameScreen.level==6 || GameScreen.level==8 || GameScreen.level==18 || GameScreen.level==19) {
			exist = false;
			// Only slots with a non-null name count, so an empty slot that still holds itemId 25
			// does not satisfy the check.
			for(int i=0; i<BattleScene.equipment.length; i++)
				if(BattleScene.equipment[i].name!=null && BattleScene.equipment[i].itemId==25)
					exist = true;
			if(!exist)
				GameScreen.scene.poisonTimer = 2;
		} else if(GameScreen.level==13 || GameScreen.level==17 || GameScreen.level==23) {
			exist = false;
			for(int i=0; i<BattleScene.equipment.length; i++)
				if(BattleScene.equipment[i].name!=null && BattleScene.equipment[i].itemId==26)
					exist = true;
			if(!exist)
				GameScreen.scene.dizzyTimer = 2;
		} else if(GameScreen.level==11 || GameScreen.level==22) {
			exist = false;
			for(int i=0; i<BattleScene.equipment.length; i++)
				if(BattleScene.equipment[i].name!=null && BattleScene.equipment[i].itemId==27)
					exist = true;
			if(!exist)
				GameScreen.scene.curseTimer = 2;				
		}
		
		// Music restarts at the end of every level load, after the stage is complete.
		MainMIDlet.canvas.startMusic(true);
	}
	
	/**
	 * Creates the HUD on first use and reuses it on later loads.
	 */
	private void initHud()
	{
		if(hud==null)
			hud = new HudPanel();
	}
	
	/**
	 * Creates the world map on its first call. On later calls it rebuilds the units only when
	 * GameScreen.reloadPending is set. It then retires the previously current unit and marks the
	 * unit at GameScreen.level with state 12.
	 */
	public static void updateWorldMap(short direction, short rotate)
	{
		if(worldMap==null)
			worldMap = new MonsterGroup();
		else if(GameScreen.reloadPending)
			MonsterGroup.initUnits();
		Cell.setCellSize((short)10,(short)10);
		worldMap.active = true;
		
		// the previously current area gets its finished state
		for(int x=0; x<MonsterGroup.units.length; x++)
		{
			if(MonsterGroup.units[x].state==12)
			{
				// The finished state depends on the unit index: unit 0 becomes 1, units 5, 15 and
				// 21 become 13, and every other unit becomes 11. For example, leaving level 5
				// turns unit 5 from 12 into 13.
				if(x==0)
					MonsterGroup.units[x].state = 1;
				else if(x!=5 && x!=15 && x!=21)
					MonsterGroup.units[x].state = 11;
				else
					MonsterGroup.units[x].state = 13;
			}
		}
		// Needs units to hold more than GameScreen.level entries. After the loop, only this unit
		// can be in state 12.
		MonsterGroup.units[GameScreen.level].state = 12;
	}
	
	/**
	 * Clears all three boss references, then creates the boss for boss levels outside the hall.
	 * Levels 14, 20 and 23 skip creation once their flag in playerData (16, 17 or 18) is nonzero.
	 */
	private void spawnBoss() {
		boss = null;
		bossPrimary = null;
		bossSecondary = null;
				
		String[] ids;
		byte boxId = 1;
		if(GameScreen.screenId!=7) {
			switch(GameScreen.level) {
				case 3:
					introPlaying = 1;
					
					ids = new String[5];			
					for(int n=0; n<ids.length; n++)
						ids[n] = "/boss_1_"+(n+1)+".png";
					
					// With playerData[15] set, level 3 skips the intro slide and builds the boss
					// with box id 21 instead of 1.
					if(GameScreen.playerData[15]!=0) {
						introPlaying = 0;
						boxId = 21;
					}						

					boss = new BossFight(ids, boxId, (short)386, (short)191, (short)3, (short)0);
				break;											
				
				case 14:
					if(GameScreen.playerData[16]==0) {
						introPlaying = 0;
						ids = new String[16];			
						for(int n=0; n<ids.length; n++)
							ids[n] = "/boss_2_"+(n+1)+".png";
						
						bossPrimary = new BossEnemy(ids, (byte)102, (byte)47, (short)40, (short)312);
						// The body box is inset from frame 0: 3 pixels in from the left and top, 6
						// narrower and 13 shorter than the image.
						bossPrimary.setBody((short)3, (short)3, (short)(bossPrimary.images[0].getWidth()-6), (short)(bossPrimary.images[0].getHeight()-13));	
					}
					break;					
				
				case 20:
					if(GameScreen.playerData[17]==0) {
						introPlaying = 0;
						ids = new String[13];			
						// Each level 20 half gets 13 frames. This one uses files 1 to 9 plus 19,
						// 20, 22 and 23; the second half uses 10 to 18 (n+10) plus 19, 21, 24 and
						// 25. Frame 19 is shared by both.
						for(int n=0; n<9; n++)
							ids[n] = "/boss_3_"+(n+1)+".png";
						ids[9] = "/boss_3_"+(19)+".png";
						ids[10] = "/boss_3_"+(20)+".png";
						ids[11] = "/boss_3_"+(22)+".png";
						ids[12] = "/boss_3_"+(23)+".png";
						
						bossPrimary = new BossEnemy(ids, (byte)103, (byte)48, (short)40, (short)335);
						bossPrimary.setBody((short)20, (short)5, (short)(bossPrimary.images[0].getWidth()-50), (short)(bossPrimary.images[0].getHeight()-15));
						
						ids = new String[13];			
						for(int n=0; n<9; n++)
							ids[n] = "/boss_3_"+(n+10)+".png";
						ids[9] = "/boss_3_"+(19)+".png";
						ids[10] = "/boss_3_"+(21)+".png";
						ids[11] = "/boss_3_"+(24)+".png";
						ids[12] = "/boss_3_"+(25)+".png";
						
						bossSecondary = new BossEnemy(ids, (byte)103, (byte)49, (short)180, (short)335);
						bossSecondary.setBody((short)20, (short)5, (short)(bossSecondary.images[0].getWidth()-50), (short)(bossSecondary.images[0].getHeight()-15));
						// The second half faces the other way from the first.
						bossSecondary.facing=1;
					}
				break;	
				
				case 23:
					if(GameScreen.playerData[18]==0) {
						introPlaying = 0;
						ids = new String[16];			
						for(int n=0; n<ids.length; n++)
							ids[n] = "/boss_4_"+(n+1)+".png";
							
						bossPrimary = new BossEnemy(ids, (byte)106, (byte)1, (short)40, (short)368);
						bossPrimary.setBody((short)3, (short)3, (short)(bossPrimary.images[0].getWidth()-6), (short)(bossPrimary.images[0].getHeight()-13));
					}
				break;	
			}
		}
		
	}
	
	/**
	 * Loads the enemy bar images once, loads the sprite sets each level needs, then rebuilds the
	 * enemy list. Each level that places enemies appears in the load switches for every type it
	 * uses. Because loadSprites skips a set that is already loaded, a set stays in memory after
	 * its level.
	 */
	private void spawnEnemies() {
		if(Enemy.barImage==null)
			Enemy.loadImages();
		
		String[] ids;		
		if(GameScreen.screenId!=7) {
			switch(GameScreen.level)
			{			
				case 1:			
				case 2:
				case 3:	
				case 4:
				case 7:
				case 8:
				case 10:
				case 12:
				case 13:
				case 16:
				case 18:
				case 19:
				case 22:
					ids = new String[10];
					for(int n=0; n<ids.length; n++)
					ids[n] = "/enemy"+n+".png";
				
					loadSprites(ids, (byte)1);	
					break;
			}				
			
			switch(GameScreen.level)
			{			
				case 2:
				case 3:
				case 4:	
				case 6:
				case 7:	
				case 11:
				case 12:
				case 18:
				case 19:
				case 22:
					ids = new String[8];
					for(int n=0; n<ids.length; n++)
					ids[n] = "/xf"+n+".png";
				
					loadSprites(ids, (byte)2);	
					break;
			}				

			switch(GameScreen.level)
			{								
				case 6:		
				case 7:	
				case 8:
				case 10:
				case 18:	
					ids = new String[5];
					for(int n=0; n<ids.length; n++)
					ids[n] = "/mc"+n+".png";	

					loadSprites(ids, (byte)3);			
				break;					
			}				

			switch(GameScreen.level)
			{			
				case 9:
				case 11:
				case 12:
				case 16:
				case 18:
				case 19:
				case 22:
					ids = new String[7];
					for(int n=0; n<ids.length; n++)
					ids[n] = "/wolf"+n+".png";

					loadSprites(ids, (byte)4);
					break;
			}				

			switch(GameScreen.level)
			{			
				case 9:
				case 12:
				case 17:
				case 22:
					ids = new String[10];
					for(int n=0; n<ids.length; n++)
					ids[n] = "/eWall"+n+".png";

					loadSprites(ids, (byte)5);
				break;						
			}
		}
		
		// Reset before adding, so addEnemy starts a new array of size 1 on the first call.
		enemies = null;		
		if(GameScreen.screenId!=7) {
			switch(GameScreen.level)
			{			
				case 1:
				addEnemy((byte)1, (byte)2, (short)300, (short)222, (short)218, (short)450, true, (byte)1);	
				break;
				
				case 2:
				addEnemy((byte)1, (byte)2, (short)195, (short)222, (short)175, (short)450, true, (byte)1);
				addEnemy((byte)1, (byte)2, (short)300, (short)222, (short)175, (short)450, true, (byte)1);			
				addEnemy((byte)2, (byte)2, (short)150, (short)90, (short)20, (short)440, true, (byte)1);	
				break;

				case 4:
				addEnemy((byte)1, (byte)2, (short)106, (short)358, (short)105, (short)370, true, (byte)2);	
				addEnemy((byte)1, (byte)2, (short)220, (short)358, (short)105, (short)370, true, (byte)2);									
				addEnemy((byte)1, (byte)2, (short)325, (short)358, (short)105, (short)370, true, (byte)2);					
				addEnemy((byte)2, (byte)2, (short)180, (short)90, (short)20, (short)430, true, (byte)2);
				addEnemy((byte)2, (byte)2, (short)180, (short)230, (short)20, (short)430, true, (byte)2);
				break;										

				case 6:
				addEnemy((byte)2, (byte)2, (short)50, (short)120, (short)20, (short)430, true, (byte)4);
				addEnemy((byte)2, (byte)2, (short)400, (short)120, (short)20, (short)430, true, (byte)4);
				addEnemy((byte)3, (byte)2, (short)70, (short)336, (short)0, (short)500, true, (byte)1);
				addEnemy((byte)3, (byte)2, (short)380, (short)336, (short)0, (short)500, true, (byte)1);
				break;											

				case 7:			
				addEnemy((byte)1, (byte)2, (short)230, (short)46, (short)210, (short)455, true, (byte)3);
				addEnemy((byte)1, (byte)2, (short)400, (short)46, (short)210, (short)455, true, (byte)3);
				addEnemy((byte)2, (byte)2, (short)295, (short)232, (short)20, (short)455, true, (byte)4);
				addEnemy((byte)3, (byte)2, (short)310, (short)336, (short)0, (short)500, true, (byte)2);
				break;										

				case 8:			
				addEnemy((byte)1, (byte)2, (short)100, (short)158, (short)10, (short)180, true, (byte)4);
				addEnemy((byte)1, (byte)2, (short)180, (short)253, (short)160, (short)390, true, (byte)4);
				break;										

				case 9:			
				addEnemy((byte)4, (byte)2, (short)195, (short)367, (short)0, (short)360, true, (byte)1);
				addEnemy((byte)5, (byte)2, (short)237, (short)35, (short)380, (short)0, true, (byte)1);
				break;
				
				case 10:			
				addEnemy((byte)1, (byte)2, (short)175, (short)50, (short)20, (short)380, true, (byte)5);
				addEnemy((byte)1, (byte)2, (short)320, (short)50, (short)20, (short)380, true, (byte)5);
				addEnemy((byte)3, (byte)2, (short)130, (short)336, (short)0, (short)500, true, (byte)4);
				break;

				case 11:			
				addEnemy((byte)2, (byte)2, (short)160, (short)100, (short)20, (short)455, true, (byte)5);
				addEnemy((byte)2, (byte)2, (short)320, (short)100, (short)20, (short)455, true, (byte)5);
				addEnemy((byte)2, (byte)2, (short)160, (short)260, (short)20, (short)455, true, (byte)5);
				addEnemy((byte)2, (byte)2, (short)320, (short)260, (short)20, (short)455, true, (byte)5);
				addEnemy((byte)2, (byte)2, (short)240, (short)160, (short)20, (short)455, true, (byte)5);
				addEnemy((byte)2, (byte)2, (short)240, (short)320, (short)20, (short)455, true, (byte)5);
				addEnemy((byte)4, (byte)2, (short)80, (short)367, (short)63, (short)456, true, (byte)2);
				addEnemy((byte)4, (byte)2, (short)200, (short)367, (short)63, (short)456, true, (byte)2);
				break;		

				case 12:			
				addEnemy((byte)1, (byte)2, (short)175, (short)255, (short)10, (short)240, true, (byte)6);
				addEnemy((byte)1, (byte)2, (short)320, (short)358, (short)24, (short)417, true, (byte)6);
				addEnemy((byte)2, (byte)2, (short)80, (short)70, (short)20, (short)455, true, (byte)6);
				addEnemy((byte)2, (byte)2, (short)280, (short)70, (short)20, (short)455, true, (byte)6);
				addEnemy((byte)2, (byte)2, (short)180, (short)150, (short)20, (short)455, true, (byte)6);
				addEnemy((byte)5, (byte)2, (short)-50, (short)340, (short)100, (short)0, true, (byte)2);
				break;		

				case 13:			
				addEnemy((byte)1, (byte)2, (short)50, (short)155, (short)24, (short)380, true, (byte)7);
				addEnemy((byte)1, (byte)2, (short)130, (short)155, (short)24, (short)380, true, (byte)7);
				addEnemy((byte)1, (byte)2, (short)230, (short)155, (short)24, (short)380, true, (byte)7);	
				addEnemy((byte)1, (byte)2, (short)320, (short)155, (short)24, (short)380, true, (byte)7);
				break;					

				case 16:
				addEnemy((byte)1, (byte)2, (short)80, (short)253, (short)0, (short)370, true, (byte)7);
				addEnemy((byte)1, (byte)2, (short)130, (short)253, (short)0, (short)370, true, (byte)7);
				addEnemy((byte)4, (byte)2, (short)150, (short)260, (short)0, (short)390, true, (byte)4);
				addEnemy((byte)4, (byte)2, (short)250, (short)260, (short)0, (short)390, true, (byte)4);
				break;		

				case 17:
				addEnemy((byte)5, (byte)2, (short)-50, (short)30, (short)100, (short)0, true, (byte)3);
				addEnemy((byte)5, (byte)2, (short)-50, (short)130, (short)100, (short)0, true, (byte)3);
				addEnemy((byte)5, (byte)2, (short)-50, (short)230, (short)100, (short)0, true, (byte)3);
				addEnemy((byte)5, (byte)2, (short)456, (short)30, (short)330, (short)0, true, (byte)3);
				addEnemy((byte)5, (byte)2, (short)456, (short)130, (short)330, (short)0, true, (byte)3);
				addEnemy((byte)5, (byte)2, (short)456, (short)230, (short)330, (short)0, true, (byte)3);
				break;		

				case 18:
				addEnemy((byte)1, (byte)2, (short)130, (short)63, (short)24, (short)240, true, (byte)8);
				addEnemy((byte)1, (byte)2, (short)230, (short)63, (short)24, (short)240, true, (byte)8);
				addEnemy((byte)1, (byte)2, (short)350, (short)158, (short)63, (short)456, true, (byte)8);
				addEnemy((byte)1, (byte)2, (short)100, (short)158, (short)63, (short)456, true, (byte)8);				
				addEnemy((byte)1, (byte)2, (short)120, (short)253, (short)24, (short)416, true, (byte)8);
				addEnemy((byte)1, (byte)2, (short)320, (short)253, (short)24, (short)416, true, (byte)8);
				addEnemy((byte)2, (byte)2, (short)80, (short)30, (short)20, (short)455, true, (byte)7);
				addEnemy((byte)2, (byte)2, (short)350, (short)150, (short)20, (short)455, true, (byte)7);
				addEnemy((byte)2, (byte)2, (short)70, (short)260, (short)20, (short)455, true, (byte)7);
				addEnemy((byte)3, (byte)2, (short)200, (short)230, (short)0, (short)500, true, (byte)6);
				addEnemy((byte)4, (byte)2, (short)200, (short)165, (short)64, (short)456, true, (byte)5);				
				break;		
				
				case 19:
				addEnemy((byte)1, (byte)2, (short)130, (short)68, (short)24, (short)456, true, (byte)8);
				addEnemy((byte)1, (byte)2, (short)250, (short)68, (short)24, (short)456, true, (byte)8);
				addEnemy((byte)1, (byte)2, (short)370, (short)68, (short)24, (short)456, true, (byte)8);
				addEnemy((byte)2, (byte)2, (short)350, (short)150, (short)20, (short)455, true, (byte)8);
				addEnemy((byte)2, (byte)2, (short)200, (short)250, (short)20, (short)455, true, (byte)8);
				addEnemy((byte)4, (byte)2, (short)250, (short)78, (short)24, (short)456, true, (byte)6);					
				break;		
				
				case 22:
				addEnemy((byte)1, (byte)2, (short)200, (short)358, (short)168, (short)416, true, (byte)9);						
				addEnemy((byte)2, (byte)2, (short)160, (short)200, (short)20, (short)455, true, (byte)9);
				addEnemy((byte)2, (byte)2, (short)400, (short)60, (short)20, (short)455, true, (byte)9);						
				addEnemy((byte)2, (byte)2, (short)350, (short)300, (short)20, (short)455, true, (byte)9);
				addEnemy((byte)4, (byte)2, (short)160, (short)52, (short)24, (short)228, true, (byte)9);
				addEnemy((byte)4, (byte)2, (short)300, (short)365, (short)168, (short)425, true, (byte)9);						
				addEnemy((byte)5, (byte)2, (short)456, (short)30, (short)370, (short)0, true, (byte)9);

				break;								
			}
		}
	}
	
	/**
	 * Loads the tile image set for the level, then spawns the tiles. spawnTiles reads sizes from
	 * tileImages, so it must run after the images are set.
	 */
	private void loadTileImages() {
		if(GameScreen.screenId==7)
			setTileImages(new String[]{"/guidepost.png", "/storage.png", "/goddess.png", "/shop.png", "/tile_Floor.png"});
		else {			
			switch(GameScreen.level)
			{				
				case 1:	
				case 2:		
					String[] ids = new String[6];
					for(int n=0; n<ids.length; n++)
						ids[n] = "/balk"+n+".png";
				
					setTileImages(ids);					
				break;							
				
				case 3:	
				case 4:					
				case 5:
					ids = new String[9];
					// The last slot is filled separately: balk0 to balk7 fill indexes 0 to 7 and
					// "/hide.png" goes to index 8, so tiles with id 8 draw it.
					for(int n=0; n<ids.length-1; n++)
						ids[n] = "/balk"+n+".png";
					ids[ids.length-1] = "/hide.png";					
					
					setTileImages(ids);			
				break;
					
				case 6:	
					ids = new String[9];
					for(int n=0; n<ids.length-1; n++)
						ids[n] = "/balk"+n+".png";
					// Level 6 reuses balk0 to balk7 but puts a level-4 style image at index 8.
					ids[ids.length-1] = "/balk_4_4.png";	
					
					setTileImages(ids);			
				break;					
				
				case 7:
				case 8:
				case 9:
				case 10:		
				case 11:			
				case 12:
				case 13:				
				case 14:								
					ids = new String[10];
					for(int n=0; n<ids.length; n++)
					ids[n] = "/balk_2_"+(n+1)+".png";
				
					setTileImages(ids);				
				break;									
				
				case 15:			
				case 16:
				case 17:	
				case 18:			
				case 19:
				case 20:					
					ids = new String[11];
					for(int n=0; n<ids.length; n++)
					ids[n] = "/balk_3_"+(n+1)+".png";
				
					setTileImages(ids);		
				break;						
				
				case 21:			
				case 22:			
				case 23:					
					ids = new String[9];
					for(int n=0; n<ids.length; n++)
					ids[n] = "/balk_4_"+(n+1)+".png";
				
					setTileImages(ids);	
				break;						
			}	
		}
		spawnTiles();
	}
	
	/**
	 * Rebuilds the scenery list. Every addItem call reads an image size, so itemImages must
	 * already hold each index used here. Levels without a case get no items.
	 */
	private void spawnItems() {
		items = null;	
		
		if(GameScreen.screenId==7) {
			int rand;
			
			for(int i=0; i<9; i++) {
				// nextInt can be negative, so rand%10 lies between -9 and 9 and jitters each item
				// both ways. For example, i=2 with rand%10 = -4 gives x 138 and y 146.
				rand = GameScreen.random.nextInt();
				addItem((short)(i*71+(rand%10)), (short)(150+(i%2*25)+((rand)%10)), (byte)11, (byte)1, (byte)0);			
			}
			
			for(int i=0; i<7; i++) {
				rand = GameScreen.random.nextInt();
				addItem((short)(i*91+(rand%15)), (short)(90+(i%2*20)+(rand%10)), (byte)12, (byte)1, (byte)1);			
			}
			
			for(int i=0; i<5; i++) {
				rand = GameScreen.random.nextInt();
				addItem((short)(i*128+(rand%15)), (short)(10+(i%2*30)+(rand%10)), (byte)13, (byte)1, (byte)2);			
			}
			
			// Type 4 is drawn in screen coordinates, unaffected by scrolling.
			addItem((short)(152), (short)(80), (byte)4, (byte)0, (byte)3);					

			for(int i=0; i<10; i++)
				addItem((short)(i*64), (short)(256-itemImages[4].getHeight()), (byte)2, (byte)0, (byte)4);												
		} else {			
			switch(GameScreen.level)
			{
				case 1:
				case 2:
					addItem((short)80, (short)160, (byte)11, (byte)1, (byte)0);
					addItem((short)60, (short)130, (byte)12, (byte)1, (byte)1);
					addItem((short)60, (short)80, (byte)13, (byte)1, (byte)1);								
					
					// Type 1 items move against the scroll at a third of its speed, as update
					// shows.
					addItem((short)44, (short)347, (byte)1, (byte)0, (byte)3);	
					
					addItem((short)280, (short)360, (byte)1, (byte)0, (byte)3);	
					
					addItem((short)-46, (short)47, (byte)2, (byte)0, (byte)4);
					addItem((short)200, (short)47, (byte)2, (byte)0, (byte)4);		
					
					// Type 3 uses image 5, placed at the stage origin.
					addItem((short)0, (short)0, (byte)3, (byte)0, (byte)5);		
					
				break;
				
				case 3: {
					int rand;
					for(int i=0; i<9; i++) {
						rand = GameScreen.random.nextInt();
						addItem((short)(i*55+(rand%10)), (short)(30+(i%2*25)+((rand)%10)), (byte)11, (byte)1, (byte)0);			
					}
					
					for(int i=0; i<7; i++) {
						rand = GameScreen.random.nextInt();
						addItem((short)(i*71+(rand%15)), (short)(150+(i%2*20)+(rand%10)), (byte)12, (byte)1, (byte)1);			
					}
					
					for(int i=0; i<5; i++) {
						rand = GameScreen.random.nextInt();
						addItem((short)(i*100+(rand%15)), (short)(100+(i%2*30)+(rand%10)), (byte)13, (byte)1, (byte)2);	
					}					
					
					addItem((short)44, (short)347, (byte)1, (byte)0, (byte)3);	
					
					addItem((short)280, (short)360, (byte)1, (byte)0, (byte)3);	
					
					addItem((short)-46, (short)47, (byte)2, (byte)0, (byte)4);
					addItem((short)193, (short)47, (byte)2, (byte)0, (byte)4);		
					addItem((short)433, (short)47, (byte)2, (byte)0, (byte)4);		
				break;	
				}
				
				case 7:			
				case 8:		
				case 9:		
				case 10:
				case 11:	
				case 12:
				case 13:		
				case 14:
				case 15:				
					addItem((short)80, (short)130, (byte)11, (byte)1, (byte)0);
					addItem((short)30, (short)100, (byte)12, (byte)1, (byte)1);
					addItem((short)60, (short)30, (byte)13, (byte)1, (byte)2);					

					addItem((short)260, (short)120, (byte)11, (byte)1, (byte)0);
					addItem((short)200, (short)90, (byte)12, (byte)1, (byte)1);
					addItem((short)320, (short)50, (byte)13, (byte)1, (byte)2);								
				break;	
				
				case 21:			
				case 22:
				case 23:		
					// Types 21 to 24 start at x 0 and again at the screen's right edge. update
					// moves them left, and render wraps them around once they leave the left side.
					addItem((short)0, (short)194, (byte)21, (byte)1, (byte)0);	
					addItem((short)0, (short)205, (byte)22, (byte)1, (byte)1);	
					addItem((short)0, (short)229, (byte)23, (byte)1, (byte)2);	
					addItem((short)0, (short)258, (byte)24, (byte)1, (byte)3);									
					
					addItem(GameScreen.screenWidth, (short)194, (byte)21, (byte)1, (byte)0);	
					addItem(GameScreen.screenWidth, (short)205, (byte)22, (byte)1, (byte)1);	
					addItem(GameScreen.screenWidth, (short)229, (byte)23, (byte)1, (byte)2);	
					addItem(GameScreen.screenWidth, (short)258, (byte)24, (byte)1, (byte)3);
					
					// Twelve type 2 items, 40 apart, along y 380.
					for(int i=0; i<12; i++) 								
						addItem((short)(40*i), (short)380, (byte)2, (byte)1, (byte)4);
					
					for(int i=0; i<3; i++) 								
						addItem((short)(i*160+44), (short)15, (byte)2, (byte)1, (byte)5);									
					
					addItem((short)-55, (short)15, (byte)2, (byte)0, (byte)6);									
					addItem((short)103, (short)15, (byte)2, (byte)0, (byte)6);									
					addItem((short)262, (short)15, (byte)2, (byte)0, (byte)6);									
					addItem((short)422, (short)15, (byte)2, (byte)0, (byte)6);			
				break;	
			}
		}
	}
	
	/**
	 * Rebuilds the tile list. Tiles are added as animType, kind, image id, x, y and two
	 * velocities. Some levels then tune the newest tile through tiles[tiles.length-1], so those
	 * calls must stay directly after their addTile.
	 */
	private void spawnTiles() {
		tiles = null;
		
		if(GameScreen.screenId==7) {
			for(int i=0; i<10; i++) {
				// The hall floor is a row of ten image-4 tiles at y 256, each placed one image
				// width after the last.
				addTile((byte)1, (byte)2, (byte)4, (short)(i*tileImages[4].getWidth()), (short)(256), (byte)3, (byte)3);			
			}						
			
			// Hall buildings sit on the floor line: y is 256 minus their own image height.
			addTile((byte)5, (byte)1, (byte)1, (short)(84), (short)(256-tileImages[1].getHeight()), (byte)15, (byte)15);			
			addTile((byte)6, (byte)1, (byte)2, (short)(235), (short)(256-tileImages[2].getHeight()), (byte)3, (byte)3);		
			addTile((byte)8, (byte)1, (byte)3, (short)(427), (short)(256-tileImages[3].getHeight()), (byte)18, (byte)18);																	
			addTile((byte)9, (byte)1, (byte)0, (short)(590), (short)(256-tileImages[0].getHeight()), (byte)3, (byte)3);
		} else {										
			switch(GameScreen.level)
			{
				case 1:
					for(int i=0; i<6; i++) {
						// The floor row at y 415 is six tiles wide, each one image width apart.
						addTile((byte)1, (byte)2, (byte)4, (short)(0+i*tileImages[4].getWidth()), (short)(415), (byte)3, (byte)3);			
					}
					
					for(int i=0; i<4; i++) {
						// Ledges are laid leftward from x 456, one image width at a time. With a
						// 72-wide image, for example, x runs 384, 312, 240, 168.
						addTile((byte)3, (byte)2, (byte)3, (short)(456-(i+1)*tileImages[3].getWidth()), (short)(279), (byte)3, (byte)3);			
						if(i<2)
							addTile((byte)3, (byte)2, (byte)3, (short)(456-(i+1)*tileImages[3].getWidth()), (short)(143), (byte)3, (byte)3);													
					}
					
					addTile((byte)4, (byte)2, (byte)3, (short)(136), (short)(184), (byte)3, (byte)3);			
					// Gives the tile just added a horizontal range from 200 to 250.
					tiles[tiles.length-1].setRangeX((byte)2, (short)(200), (short)(250));	
					
					// Tiles at x 456 are drawn mirrored when their width makes x equal
					// stageWidth-width, for example a 24-wide image on the 480-wide stage.
					addTile((byte)2, (byte)8, (byte)5, (short)(456), (short)(143), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)0, (short)(170), (short)(238), (byte)3, (byte)3);										
					addTile((byte)2, (byte)8, (byte)0, (short)(280), (short)(375), (byte)3, (byte)3);										
					addTile((byte)2, (byte)8, (byte)0, (short)(320), (short)(375), (byte)3, (byte)3);										
					addTile((byte)2, (byte)8, (byte)0, (short)(360), (short)(375), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(336), (short)(335), (byte)3, (byte)3);															
				break;							
				
				case 2:
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)2, (byte)4, (short)(0+i*tileImages[4].getWidth()), (short)(415), (byte)3, (byte)3);			
					}
					
					for(int i=0; i<6; i++) {
						addTile((byte)3, (byte)2, (byte)3, (short)(24+i*tileImages[3].getWidth()), (short)(279), (byte)3, (byte)3);																				
					}
					addTile((byte)3, (byte)2, (byte)3, (short)(24), (short)(143), (byte)3, (byte)3);
					
					addTile((byte)2, (byte)8, (byte)5, (short)(0), (short)(143), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)5, (short)(456), (short)(279), (byte)3, (byte)3);		
					
					addTile((byte)2, (byte)8, (byte)0, (short)(288), (short)(375), (byte)3, (byte)3);										
					addTile((byte)2, (byte)8, (byte)0, (short)(328), (short)(375), (byte)3, (byte)3);										
					addTile((byte)2, (byte)8, (byte)0, (short)(318), (short)(335), (byte)3, (byte)3);	
					
					addTile((byte)2, (byte)8, (byte)0, (short)(96), (short)(238), (byte)3, (byte)3);										
					addTile((byte)2, (byte)8, (byte)0, (short)(135), (short)(238), (byte)3, (byte)3);															
					addTile((byte)2, (byte)8, (byte)0, (short)(119), (short)(198), (byte)3, (byte)3);																
				break;							
				
				case 3:			
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)2, (byte)4, (short)(i*tileImages[4].getWidth()), (short)(415), (byte)3, (byte)3);			
					}
					
					// The level 3 intro tile starts above the stage at y -90 and is added last,
					// because update slides tiles[tiles.length-1] down to y 9. That takes 50
					// frames at 2 pixels per frame.
					addTile((byte)3, (byte)8, (byte)5, (short)(0), (short)(-90), (byte)0, (byte)3);															
				break;

				case 4:
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)2, (byte)4, (short)(0+i*tileImages[4].getWidth()), (short)(415), (byte)3, (byte)3);			
					}
					
					addTile((byte)2, (byte)8, (byte)5, (short)(0), (short)(9), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)5, (short)(456), (short)(160), (byte)3, (byte)3);	
					
					// Column 1 of the top row uses image 7 instead of image 6.
					for(int i=0; i<6; i++)
						if(i!=1)
							addTile((byte)1, (byte)1, (byte)6, (short)(i*tileImages[6].getWidth()), (short)(0), (byte)3, (byte)3);	
						else
							addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);	
								
					for(int i=0; i<2; i++) {
						addTile((byte)3, (byte)2, (byte)3, (short)(24+i*tileImages[3].getWidth()), (short)(279), (byte)3, (byte)3);																				
					}	
					for(int i=0; i<2; i++) {
						addTile((byte)3, (byte)2, (byte)3, (short)(320+i*tileImages[3].getWidth()), (short)(279), (byte)3, (byte)3);																																		
					}	
					
					for(int i=0; i<2; i++) {
						addTile((byte)3, (byte)2, (byte)3, (short)(24+i*tileImages[3].getWidth()), (short)(143), (byte)3, (byte)3);																																		
					}	
					addTile((byte)3, (byte)2, (byte)3, (short)(384), (short)(160), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)3, (short)(88), (short)(58), (byte)3, (byte)3);
					
					addTile((byte)2, (byte)8, (byte)0, (short)(24), (short)(375), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(64), (short)(375), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(376), (short)(375), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(416), (short)(375), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(24), (short)(335), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(416), (short)(335), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(80), (short)(238), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(120), (short)(238), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(105), (short)(198), (byte)3, (byte)3);
												
					addTile((byte)2, (byte)8, (byte)0, (short)(24), (short)(102), (byte)3, (byte)3);
				break;								
				
				case 5:
					for(int i=0; i<6; i++) {
						if(i!=2)
							addTile((byte)1, (byte)2, (byte)4, (short)(0+i*tileImages[4].getWidth()), (short)(415), (byte)3, (byte)3);			
						else
							addTile((byte)1, (byte)1, (byte)8, (short)(0+i*tileImages[8].getWidth()), (short)(415), (byte)3, (byte)3);
					}
					
					addTile((byte)2, (byte)8, (byte)5, (short)(0), (short)(-100), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)5, (short)(456), (short)(9), (byte)3, (byte)3);
					
					for(int i=0; i<6; i++)
						if(i!=2)
							addTile((byte)1, (byte)2, (byte)6, (short)(i*tileImages[6].getWidth()), (short)(0), (byte)3, (byte)3);	
						else
							addTile((byte)1, (byte)2, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);	
								
					for(int i=0; i<3; i++) {
						addTile((byte)3, (byte)2, (byte)3, (short)(144), (short)(i*120+60), (byte)3, (byte)3);	
					}																		
					addTile((byte)4, (byte)2, (byte)3, (short)(60), (short)(120), (byte)3, (byte)3);	
					// Each of the three moving platforms shares the same horizontal range, from 60
					// to 240.
					tiles[tiles.length-1].setRangeX((byte)2, (short)(60), (short)(60+180));		
					addTile((byte)4, (byte)2, (byte)3, (short)(240), (short)(240), (byte)3, (byte)3);
					tiles[tiles.length-1].setRangeX((byte)2, (short)(60), (short)(60+180));	
					addTile((byte)4, (byte)2, (byte)3, (short)(120), (short)(360), (byte)3, (byte)3);	
					tiles[tiles.length-1].setRangeX((byte)2, (short)(60), (short)(60+180));		
				break;
				
				case 6:				
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)2, (byte)4, (short)(0+i*tileImages[4].getWidth()), (short)(415), (byte)3, (byte)3);			
					}
					
					addTile((byte)2, (byte)8, (byte)5, (short)(0), (short)(9), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)5, (short)(456), (short)(9), (byte)3, (byte)3);		
					
					for(int i=0; i<6; i++)
						if(i!=2)
							addTile((byte)1, (byte)1, (byte)6, (short)(i*tileImages[6].getWidth()), (short)(0), (byte)3, (byte)3);	
						else
							addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);	
								
					addTile((byte)3, (byte)2, (byte)3, (short)(158), (short)(207), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)3, (short)(158), (short)(280), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)3, (short)(158), (short)(345), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)3, (short)(302), (short)(207), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)3, (short)(302), (short)(280), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)3, (short)(302), (short)(345), (byte)3, (byte)3);
					addTile((byte)3, (byte)5, (byte)8, (short)(230), (short)(311), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)8, (short)(230), (short)(207), (byte)3, (byte)3);

					addTile((byte)6, (byte)2, (byte)3, (short)(150), (short)(60), (byte)3, (byte)3);																				
					// Sets a two-axis range: x from 130 to 310 and y from 60 to 150.
					tiles[tiles.length-1].setRange((byte)2, (short)(130), (short)(130+180), (short)(60), (short)(60+90));
				break;
					
				case 7:										
					for(int i=0; i<1; i++) {
						addTile((byte)3, (byte)1, (byte)6, (short)(2*tileImages[6].getWidth()), (short)(415), (byte)3, (byte)3);					
					}

					for(int i=0; i<5; i++) {
						int column;
						// Columns 0, 1, 3, 4 and 5 are used, leaving column 2 to the single
						// image-6 tile placed just above.
						if(i<2)
							column=i;
						else
							column=i+1;
						addTile((byte)1, (byte)2, (byte)5, (short)(column*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);					
					}
																																		
					for(int i=0; i<5; i++) {
						addTile((byte)3, (byte)1, (byte)9, (short)(i*tileImages[9].getWidth()), (short)(16), (byte)3, (byte)3);					
					}
					
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(9), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(9), (byte)3, (byte)3);			
					
					for(int i=0; i<5; i++) {
						int column;
						if(i<2)
							column=i;
						else
							column=i+1;
						addTile((byte)1, (byte)1, (byte)7, (short)(column*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);					
					}
					
					for(int i=0; i<1; i++) {
						addTile((byte)3, (byte)1, (byte)8, (short)(2*tileImages[8].getWidth()), (short)(0), (byte)3, (byte)3);					
					}
					
					addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(310), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(100), (short)(265), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(170), (short)(205), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(245), (short)(160), (byte)3, (byte)3);
					
					for(int i=0; i<5; i++) {
						addTile((byte)3, (byte)2, (byte)1, (short)(96+i*72), (short)(103), (byte)3, (byte)3);																				
					}	
					
					addTile((byte)2, (byte)8, (byte)0, (short)(170), (short)(63), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(67), (short)(375), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)3, (short)(384), (short)(311), (byte)3, (byte)3);
				break;			
				
				case 8:						
					for(int i=0; i<1; i++) {
						addTile((byte)3, (byte)1, (byte)6, (short)(2*tileImages[6].getWidth()), (short)(415), (byte)3, (byte)3);					
					}

					for(int i=0; i<5; i++) {
						int column;
						if(i<2)
							column=i;
						else
							column=i+1;
						addTile((byte)1, (byte)2, (byte)5, (short)(column*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);					
					}
																																		
					for(int i=0; i<5; i++) {
						addTile((byte)3, (byte)1, (byte)9, (short)(i*tileImages[9].getWidth()), (short)(16), (byte)3, (byte)3);					
					}
					
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(-261), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(215), (byte)3, (byte)3);
					
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(-71), (byte)3, (byte)3);				
					
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);					
					}
					
					addTile((byte)3, (byte)1, (byte)2, (short)(48), (short)(332), (byte)3, (byte)3);
					
					addTile((byte)3, (byte)2, (byte)1, (short)(23), (short)(310), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(168), (short)(310), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(240), (short)(310), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(312), (short)(310), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(384), (short)(310), (byte)3, (byte)3);
					
					for(int i=0; i<6; i++) {
						addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(215), (byte)3, (byte)3);						
					}					

					addTile((byte)2, (byte)8, (byte)0, (short)(195), (short)(175), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(390), (short)(270), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(300), (short)(375), (byte)3, (byte)3);
				break;						
				
				case 9:			
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
					}
					
					for(int i=0; i<5; i++) {
						addTile((byte)3, (byte)1, (byte)9, (short)(i*tileImages[9].getWidth()), (short)(16), (byte)3, (byte)3);					
					}					
					
					addTile((byte)3, (byte)2, (byte)1, (short)(312), (short)(307), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(312), (short)(242), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(312), (short)(177), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(312), (short)(103), (byte)3, (byte)3);

					addTile((byte)2, (byte)8, (byte)0, (short)(344), (short)(375), (byte)3, (byte)3);

					// Builds three rows bottom-up (i = 2, 1, 0), stacked by the image height minus
					// 5, so neighbouring rows overlap by 5 pixels. The fourth tile of each row
					// uses kind 4, and the tile at x 384 uses kind 8 only on the top row.
					for(int i=2; i>=0; i--) {
						int tileKind = 1;
						for(int j=0; j<4; j++) {
							if(j==3)
								tileKind=4;
							addTile((byte)2, (byte)tileKind, (byte)3, (short)(24+j*tileImages[3].getWidth()), (short)(12+i*(tileImages[3].getHeight()-5)), (byte)3, (byte)3);					
						}
						if(i==0)
							addTile((byte)2, (byte)8, (byte)3, (short)(384), (short)(103+i*(tileImages[3].getHeight()-5)), (byte)3, (byte)3);						
						else
							addTile((byte)2, (byte)3, (byte)3, (short)(384), (short)(103+i*(tileImages[3].getHeight()-5)), (byte)3, (byte)3);
					}											
					
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);				
					}		
					
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(-76), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(103), (byte)3, (byte)3);							
				break;					

				case 10:
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
					}
					
					for(int i=0; i<5; i++) {
						addTile((byte)3, (byte)1, (byte)9, (short)(i*tileImages[9].getWidth()), (short)(16), (byte)3, (byte)3);					
					}					
					
					addTile((byte)3, (byte)2, (byte)1, (short)(96), (short)(307), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(312), (short)(307), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(384), (short)(307), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(312), (short)(215), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(384), (short)(215), (byte)3, (byte)3);
					
					addTile((byte)3, (byte)2, (byte)1, (short)(96), (short)(107), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(168), (short)(107), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(240), (short)(107), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(312), (short)(107), (byte)3, (byte)3);
				
					addTile((byte)2, (byte)8, (byte)0, (short)(312), (short)(175), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(411), (short)(267), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(280), (short)(375), (byte)3, (byte)3);
					
					for(int i=2; i>=0; i--) {
						addTile((byte)2, (byte)8, (byte)3, (short)(24), (short)(107+i*(tileImages[3].getHeight()-5)), (byte)3, (byte)3);					
					}							
					
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(107), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(9), (byte)3, (byte)3);		
	
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);				
					}
				break;						
			
				case 11:
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
					}
					
					for(int i=0; i<5; i++) {
						addTile((byte)3, (byte)1, (byte)9, (short)(i*tileImages[9].getWidth()), (short)(16), (byte)3, (byte)3);					
					}																				
					
					addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(307), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(215), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(107), (byte)3, (byte)3);

					addTile((byte)2, (byte)8, (byte)0, (short)(24), (short)(175), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(57), (short)(267), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(24), (short)(375), (byte)3, (byte)3);
					
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(9), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(9), (byte)3, (byte)3);

					for(int i=0; i<5; i++) {
						// This top row is shifted 24 pixels left. Column 5 is filled by the kind 3
						// tile with image 8 below, and column 6 by the single tile that follows.
						addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()-24), (short)(0), (byte)3, (byte)3);				
					}																					
					addTile((byte)1, (byte)1, (byte)7, (short)(6*tileImages[7].getWidth()-24), (short)(0), (byte)3, (byte)3);					
					
					addTile((byte)3, (byte)1, (byte)8, (short)(5*tileImages[7].getWidth()-24), (short)(0), (byte)3, (byte)3);					
					
					addTile((byte)4, (byte)2, (byte)1, (short)(210), (short)(75), (byte)3, (byte)3);																				
					tiles[tiles.length-1].setRangeX((byte)2, (short)(96), (short)(96+288));	
				break;					
				
				case 12:
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
					}					

					for(int i=0; i<6; i++) {
						if(i!=4)
							addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);
						else
							addTile((byte)1, (byte)1, (byte)8, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);
					}

					for(int i=0; i<5; i++) {
						addTile((byte)3, (byte)1, (byte)9, (short)(i*tileImages[9].getWidth()), (short)(16), (byte)3, (byte)3);					
					}					
				
					for(int i=0; i<6; i++) {
						if(i!=3)
						addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(310), (byte)3, (byte)3);																					
						if(i>3)
						addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(215), (byte)3, (byte)3);																					
					}																											
					
					addTile((byte)3, (byte)2, (byte)1, (short)(190), (short)(180), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(260), (short)(120), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(320), (short)(60), (byte)3, (byte)3);
					
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(-166), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(310), (byte)3, (byte)3);	
					
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(-280), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(215), (byte)3, (byte)3);
																				
					addTile((byte)2, (byte)8, (byte)0, (short)(310), (short)(270), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(417), (short)(375), (byte)3, (byte)3);
				break;	
			
				case 13:
					for(int i=0; i<5; i++) {
						addTile((byte)3, (byte)1, (byte)9, (short)(i*tileImages[9].getWidth()), (short)(16), (byte)3, (byte)3);					
					}
					for(int i=0; i<7; i++) {
						addTile((byte)2, (byte)1, (byte)3, (short)(0+i*tileImages[3].getWidth()), (short)(474), (byte)3, (byte)3);
					}					

					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
					}					
					
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(9), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(-74), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(415), (byte)3, (byte)3);	
					
					for(int i=0; i<6; i++) {
							addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);				
					}
					
					for(int i=0; i<4; i++) {
						int tileKind=2;
						if(i==0)
							tileKind=6;
						else if(i==4-1)
							tileKind=7;
						addTile((byte)2, (byte)tileKind, (byte)3, (short)(96+i*tileImages[3].getWidth()), (short)(212), (byte)3, (byte)3);																				
					}				
					
					addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(307), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(212), (byte)3, (byte)3);
					
					addTile((byte)2, (byte)8, (byte)0, (short)(57), (short)(267), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(24), (short)(375), (byte)3, (byte)3);
				break;	
			
				case 14:
					for(int i=0; i<6; i++) {
						// Once playerData[16] is nonzero, column 4 of the floor uses image 6 with
						// kind 1. A vertical platform ranging from y 60 to 360 is also added
						// further down.
						if(i!=4 || GameScreen.playerData[16]==0)
							addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
						else
							addTile((byte)1, (byte)1, (byte)6, (short)(i*tileImages[6].getWidth()), (short)(415), (byte)3, (byte)3);			
					}
					
					for(int i=0; i<6; i++) {
						if(i!=2)
							addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);
						else
							addTile((byte)1, (byte)1, (byte)8, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);
					}

					for(int i=0; i<5; i++) {
						addTile((byte)3, (byte)1, (byte)9, (short)(i*tileImages[9].getWidth()), (short)(16), (byte)3, (byte)3);					
					}					
							
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(9), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(9), (byte)3, (byte)3);		

					if(GameScreen.playerData[16]!=0) {
						addTile((byte)6, (byte)2, (byte)1, (short)(160), (short)(120), (byte)3, (byte)3);																				
						tiles[tiles.length-1].setRange((byte)2, (short)(160), (short)(160), (short)(60), (short)(360));
					}
				break;						
				
				case 15:				
					for(int i=0; i<1; i++) {
						addTile((byte)3, (byte)1, (byte)6, (short)(3*tileImages[6].getWidth()), (short)(415), (byte)3, (byte)3);
					}										
					
					for(int i=0; i<5; i++) {
						int column;
						if(i<3)
							column=i;
						else
							column=i+1;
						addTile((byte)1, (byte)2, (byte)5, (short)(column*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);					
					}
																																		
					for(int i=0; i<3; i++) {
						if(i<2)
							addTile((byte)3, (byte)1, (byte)9, (short)(i*200+80), (short)(16), (byte)3, (byte)3);
						addTile((byte)3, (byte)1, (byte)2, (short)(i*200), (short)(16), (byte)3, (byte)3);
					}
					
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(-86), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(-171), (byte)3, (byte)3);																								
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(310), (byte)3, (byte)3);																							
					
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);				
					}									
					
					for(int i=0; i<6; i++) {					
						addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(310), (byte)3, (byte)3);																				
						addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(215), (byte)3, (byte)3);																
					}										
				
					addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(120), (byte)3, (byte)3);
					
					addTile((byte)2, (byte)8, (byte)0, (short)(24), (short)(270), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(417), (short)(375), (byte)3, (byte)3);
					
					// This animType 8 tile is placed only while playerData[2] is 0.
					if(GameScreen.playerData[2]==0) {
						addTile((byte)8, (byte)8, (byte)10, (short)(456), (short)(235), (byte)3, (byte)3);																
					}					
				break;	
			
				case 16:				
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
					}
					
					for(int i=0; i<3; i++) {
						if(i<2)
							addTile((byte)3, (byte)1, (byte)9, (short)(i*200+80), (short)(16), (byte)3, (byte)3);
						addTile((byte)3, (byte)1, (byte)2, (short)(i*200), (short)(16), (byte)3, (byte)3);
					}
				
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(-176), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(310), (byte)3, (byte)3);								
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(9), (byte)3, (byte)3);								
					
					for(int i=0; i<6; i++) {
						addTile((byte)2, (byte)1, (byte)3, (short)(24+i*tileImages[3].getWidth()), (short)(118), (byte)3, (byte)3);	
						
						if(i<5)
							addTile((byte)2, (byte)8, (byte)3, (short)(24+i*tileImages[3].getWidth()), (short)(310), (byte)3, (byte)3);						
					}							
					
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);				
					}									
					
					addTile((byte)3, (byte)2, (byte)1, (short)(384), (short)(340), (byte)3, (byte)3);
				break;					
				
				case 17:				
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
					}
					
					for(int i=0; i<3; i++) {
						if(i<2)
							addTile((byte)3, (byte)1, (byte)9, (short)(i*200+80), (short)(16), (byte)3, (byte)3);
						addTile((byte)3, (byte)1, (byte)2, (short)(i*200), (short)(16), (byte)3, (byte)3);
					}
				
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(9), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(-80), (byte)3, (byte)3);								
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(415), (byte)3, (byte)3);								
					
					for(int i=0; i<6; i++) {
						if(i!=2)
							addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);
						else
							addTile((byte)1, (byte)1, (byte)8, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);
					}									
					
					addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(310), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(384), (short)(310), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(215), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(384), (short)(215), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(120), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(384), (short)(120), (byte)3, (byte)3);
					
					addTile((byte)4, (byte)2, (byte)1, (short)(170), (short)(55), (byte)3, (byte)3);																
					tiles[tiles.length-1].setRangeX((byte)2, (short)(100), (short)(300));	
					
					addTile((byte)4, (byte)2, (byte)1, (short)(200), (short)(150), (byte)3, (byte)3);																
					tiles[tiles.length-1].setRangeX((byte)2, (short)(100), (short)(300));	
					
					addTile((byte)4, (byte)2, (byte)1, (short)(120), (short)(250), (byte)3, (byte)3);																
					tiles[tiles.length-1].setRangeX((byte)2, (short)(100), (short)(300));	
					
					addTile((byte)4, (byte)2, (byte)1, (short)(200), (short)(350), (byte)3, (byte)3);																
					tiles[tiles.length-1].setRangeX((byte)2, (short)(100), (short)(300));	
				break;		
			
				case 18:								
					for(int i=0; i<1; i++) {
						addTile((byte)3, (byte)1, (byte)6, (short)(2*tileImages[6].getWidth()), (short)(415), (byte)3, (byte)3);
					}										
					
					for(int i=0; i<5; i++) {
						int column;
						if(i<2)
							column=i;
						else
							column=i+1;
						addTile((byte)1, (byte)2, (byte)5, (short)(column*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);					
					}
																																		
					for(int i=0; i<3; i++) {
						if(i<2)
							addTile((byte)3, (byte)1, (byte)9, (short)(i*200+80), (short)(16), (byte)3, (byte)3);
						addTile((byte)3, (byte)1, (byte)2, (short)(i*200), (short)(16), (byte)3, (byte)3);
					}
					
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(9), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(9), (byte)3, (byte)3);	

					for(int i=0; i<1; i++) {
						addTile((byte)3, (byte)2, (byte)1, (short)(160), (short)(375), (byte)3, (byte)3);																					
					}										
					
					for(int i=0; i<6; i++) {
						if(i!=4)
							addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);
						else
							addTile((byte)1, (byte)1, (byte)8, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);						
					}					
					
					for(int i=0; i<1; i++) {
						addTile((byte)3, (byte)2, (byte)1, (short)(24+2*tileImages[1].getWidth()), (short)(375), (byte)3, (byte)3);																				
					}															
					
					for(int i=0; i<6; i++) {
						addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(310), (byte)3, (byte)3);																					
						addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(215), (byte)3, (byte)3);			
						if(i<5)
						addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(120), (byte)3, (byte)3);												
					}		

					addTile((byte)2, (byte)8, (byte)0, (short)(340), (short)(80), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(24), (short)(175), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(416), (short)(270), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)0, (short)(24), (short)(375), (byte)3, (byte)3);
				break;					
				
				case 19:			
					for(int i=0; i<6; i++) {
						if(i!=4)
							addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
						else
							addTile((byte)1, (byte)1, (byte)6, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
					}
					
					for(int i=0; i<3; i++) {
						if(i<2)
							addTile((byte)3, (byte)1, (byte)9, (short)(i*200+80), (short)(16), (byte)3, (byte)3);
						addTile((byte)3, (byte)1, (byte)2, (short)(i*200), (short)(16), (byte)3, (byte)3);
					}																		
					
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(9), (byte)3, (byte)3);	
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(127), (byte)3, (byte)3);			
					
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);				
					}														
					
					for(int i=0; i<6; i++) {
						addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(127), (byte)3, (byte)3);																				
					}																						
					
					addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(177), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(242), (byte)3, (byte)3);
					addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(310), (byte)3, (byte)3);

					addTile((byte)2, (byte)8, (byte)0, (short)(24), (short)(375), (byte)3, (byte)3);
					
					for(int i=1; i>=0; i--) {
						int tileKind=5;
						if(i==0)
							tileKind=8;
						addTile((byte)2, (byte)tileKind, (byte)3, (short)(96), (short)(127+i*(tileImages[3].getHeight()-5)), (byte)3, (byte)3);						
					}					

					addTile((byte)8, (byte)8, (byte)10, (short)(142), (short)(340), (byte)3, (byte)3);								
				break;		
			
				case 20:						
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
					}
					
					for(int i=0; i<3; i++) {
						if(i<2)
							addTile((byte)3, (byte)1, (byte)9, (short)(i*200+80), (short)(16), (byte)3, (byte)3);
						addTile((byte)3, (byte)1, (byte)2, (short)(i*200), (short)(16), (byte)3, (byte)3);
					}																								
					
					// The left wall tile, the top row's column 3 and an extra ledge at y 60 all
					// depend on playerData[17].
					if(GameScreen.playerData[17]!=0)					
						addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(127), (byte)3, (byte)3);														
					else
						addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(9), (byte)3, (byte)3);																			
					
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(9), (byte)3, (byte)3);								
					
					for(int i=0; i<6; i++) {
						if(i!=3 || GameScreen.playerData[17]==0)
							addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);		
						else
							addTile((byte)1, (byte)1, (byte)8, (short)(i*tileImages[8].getWidth()), (short)(0), (byte)3, (byte)3);		
					}					
					
					for(int i=0; i<6; i++) {
						if(i!=1 && i!=4) {
							addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(127), (byte)3, (byte)3);																									
							addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(127+115), (byte)3, (byte)3);																									
							addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(127+115+108), (byte)3, (byte)3);																									
						} else {
							addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(127+53), (byte)3, (byte)3);																									
							addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(127+163), (byte)3, (byte)3);																												
						}
						if(i==3 && GameScreen.playerData[17]!=0)					
							addTile((byte)3, (byte)2, (byte)1, (short)(24+i*tileImages[1].getWidth()), (short)(127-67), (byte)3, (byte)3);											
					}															
				break;					
		
				case 21:
					for(int i=0; i<6; i++) {
						if(i!=3)
							addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
						else
							addTile((byte)1, (byte)1, (byte)6, (short)(i*tileImages[6].getWidth()), (short)(415), (byte)3, (byte)3);			
					}																								
					
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(9), (byte)3, (byte)3);																			
					
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(-187), (byte)3, (byte)3);								
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(309), (byte)3, (byte)3);								
					
					for(int i=0; i<6; i++) {
						if(i!=3)
							addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);
						else
							addTile((byte)1, (byte)1, (byte)8, (short)(i*tileImages[8].getWidth()), (short)(0), (byte)3, (byte)3);
					}															
					
					for(int i=0; i<1; i++) {
						addTile((byte)3, (byte)2, (byte)1, (short)(240), (short)(375), (byte)3, (byte)3);																				
						addTile((byte)3, (byte)2, (byte)1, (short)(384), (short)(200), (byte)3, (byte)3);																				
					}								
					
					addTile((byte)2, (byte)8, (byte)0, (short)(344), (short)(373), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)3, (short)(384), (short)(309), (byte)3, (byte)3);
					
					// descending row of moving platforms
					for(int i=0; i<4; i++) { 
						// For i = 0 to 3 the start y is 250, 200, 150, 100. Each platform moves
						// only vertically, between 60*(4-i) and 350-60*i: for example 240 to 350
						// for i=0 and 60 to 170 for i=3.
						addTile((byte)6, (byte)2, (byte)1, (short)(24+i*72), (short)(50*(4-i+1)), (byte)3, (byte)3);																				
						tiles[tiles.length-1].setRange((byte)2, (short)(24+i*72), (short)(24+i*72), (short)(60*(4-i)), (short)(350-i*60));
					}
					
				break;	
			
				case 22:						
					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
					}																													
					
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(9), (byte)3, (byte)3);								
					
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(-187), (byte)3, (byte)3);								
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(309), (byte)3, (byte)3);								

					for(int i=0; i<6; i++) {
						addTile((byte)1, (byte)1, (byte)7, (short)(i*tileImages[7].getWidth()), (short)(0), (byte)3, (byte)3);
					}															
					
					for(int i=0; i<1; i++) {					
						addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(200), (byte)3, (byte)3);																				
					}						
					
					for(int i=0; i<1; i++) {					
						// Level 22's left column steps up in 50-pixel gaps (200, 150, 100), while
						// the right column steps down from 100 in 65-pixel gaps to 165, 230 and
						// 295.
						addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(200-50), (byte)3, (byte)3);																				
					}						
					
					for(int i=0; i<1; i++) {					
						addTile((byte)3, (byte)2, (byte)1, (short)(24), (short)(200-50-50), (byte)3, (byte)3);																				
					}																	
					
					for(int i=0; i<1; i++) {					
						addTile((byte)3, (byte)2, (byte)1, (short)(384), (short)(200-50-50), (byte)3, (byte)3);																				
					}			
					
					for(int i=0; i<1; i++) {					
						addTile((byte)3, (byte)2, (byte)1, (short)(384), (short)(200-50-50+65), (byte)3, (byte)3);																				
					}			
					
					for(int i=0; i<1; i++) {					
						addTile((byte)3, (byte)2, (byte)1, (short)(384), (short)(200-50-50+65+65), (byte)3, (byte)3);																				
					}							
					
					for(int i=0; i<1; i++) {					
						addTile((byte)3, (byte)2, (byte)1, (short)(384), (short)(200-50-50+65+65+65), (byte)3, (byte)3);																				
					}																													
					
					for(int i=0; i<1; i++) {
						addTile((byte)2, (byte)8, (byte)3, (short)(24), (short)(200+109), (byte)3, (byte)3);																				
					}
					
					for(int i=0; i<1; i++) {
						addTile((byte)2, (byte)8, (byte)3, (short)(24+72), (short)(200+109), (byte)3, (byte)3);																				
					}							
					
					for(int i=0; i<1; i++) {
						addTile((byte)2, (byte)5, (byte)3, (short)(24+72), (short)(200+5), (byte)3, (byte)3);																				
					}						
					
					for(int i=0; i<1; i++) {
						addTile((byte)2, (byte)5, (byte)3, (short)(24+72+72), (short)(200+5), (byte)3, (byte)3);																				
					}						
					
					for(int i=0; i<1; i++) {
						addTile((byte)2, (byte)8, (byte)3, (short)(24+72), (short)(100+0), (byte)3, (byte)3);																				
					}							
					
					for(int i=0; i<1; i++) {
						addTile((byte)2, (byte)8, (byte)3, (short)(24+72+72), (short)(100+0), (byte)3, (byte)3);																				
					}		

					for(int i=0; i<1; i++) {
						addTile((byte)2, (byte)5, (byte)3, (short)(24+72+72+72+72), (short)(0+200+5), (byte)3, (byte)3);																				
					}	
					
					for(int i=0; i<1; i++) {
						addTile((byte)2, (byte)8, (byte)3, (short)(24+72+72+72+72), (short)(0+100), (byte)3, (byte)3);																				
					}	
					
					for(int i=0; i<1; i++) {
						addTile((byte)2, (byte)8, (byte)0, (short)(56), (short)(269), (byte)3, (byte)3);																				
					}									
					
					for(int i=0; i<1; i++) {
						addTile((byte)2, (byte)8, (byte)0, (short)(416), (short)(373), (byte)3, (byte)3);																				
					}									
					
				break;						
				
				case 23:					
					for(int i=0; i<6; i++) {
						if(i==4) {
							// After playerData[18] is set, column 4 of the floor switches to image
							// 6 with kind 1.
							if(GameScreen.playerData[18]!=0)
								addTile((byte)1, (byte)1, (byte)6, (short)(i*tileImages[6].getWidth()), (short)(415), (byte)3, (byte)3);			
							else
								addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
						}
						else
							addTile((byte)1, (byte)2, (byte)5, (short)(i*tileImages[5].getWidth()), (short)(415), (byte)3, (byte)3);			
					}																																																										
					
					addTile((byte)2, (byte)8, (byte)4, (short)(0), (short)(9), (byte)3, (byte)3);
					addTile((byte)2, (byte)8, (byte)4, (short)(456), (short)(9), (byte)3, (byte)3);
					
					break;						
			}
		}
		
	}
	
	/**
	 * Loads one sprite set into the array chosen by kind 1 to 5. If that array is already set, the
	 * call returns at once and the given names are ignored. An IOException stops the rest of that
	 * set, leaving later entries null while the array stays assigned, so it is not retried.
	 */
	private void loadSprites(String[] fileNames, byte kind)
	{
		try {
			switch(kind)
			{
				case 1:
					if(images1!=null)
						return;
					images1 = new Image[fileNames.length];
					for(int i=0; i<fileNames.length; i++)
						images1[i] = Image.createImage(fileNames[i]);
					break;
					
				case 2:
					if(images2!=null)
						return;
					images2 = new Image[fileNames.length];
					for(int i=0; i<fileNames.length; i++)
						images2[i] = Image.createImage(fileNames[i]);
					break;
					
				case 3:
					if(images3!=null)
						return;
					images3 = new Image[fileNames.length];
					for(int i=0; i<fileNames.length; i++)
						images3[i] = Image.createImage(fileNames[i]);
					break;
					
				case 4:
					if(images4!=null)
						return;
					images4 = new Image[fileNames.length];
					for(int i=0; i<fileNames.length; i++)
						images4[i] = Image.createImage(fileNames[i]);
					break;
					
				case 5:
					if(images5!=null)
						return;
					images5 = new Image[fileNames.length];
					for(int i=0; i<fileNames.length; i++)
						images5[i] = Image.createImage(fileNames[i]);
					break;
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}				
	
	/**
	 * Appends one enemy, copying the existing entries into a new array one longer, so each call
	 * costs time in proportion to the current count. The sprite set is picked by type; a type
	 * outside 1 to 5 leaves the new entry created but not initialised.
	 */
	public final void addEnemy(byte type, byte kind, short x, short y, short xScroll, short yScroll, boolean vertical, byte behavior)
	{		
		// grow the array by one entry
		int size = 1;
		if(enemies!=null)
			size = enemies.length+1;
		Enemy[] newEnemies = new Enemy[size];
		for(int i=0; i<size-1; i++)
		{
			newEnemies[i] = new Enemy();
			if(enemies[i]!=null)
				newEnemies[i] = enemies[i];
		}
		
		newEnemies[size-1] = new Enemy();
		if(type==1)
			newEnemies[size-1].init(images1, type, (byte)2, x, y, xScroll, yScroll, vertical, behavior);
		else if(type==2)
			newEnemies[size-1].init(images2, type, (byte)2, x, y, xScroll, yScroll, vertical, behavior);
		else if(type==3)
			newEnemies[size-1].init(images3, type, (byte)2, x, y, xScroll, yScroll, vertical, behavior);
		else if(type==4)
			newEnemies[size-1].init(images4, type, (byte)2, x, y, xScroll, yScroll, vertical, behavior);
		else if(type==5)
			newEnemies[size-1].init(images5, type, (byte)2, x, y, xScroll, yScroll, vertical, behavior);
							
		enemies = null;
		enemies = new Enemy[size];
		for(int i=0; i<size; i++)
		{
			enemies[i] = new Enemy();
			enemies[i] = newEnemies[i];
		}
	}
	
	/**
	 * Replaces itemImages with a new array sized to the given names. A file that fails to load
	 * leaves its slot null.
	 */
	private void loadItemImages(String[] fileNames)
	{
		itemImages = null;
		itemImages = new Image[fileNames.length];
		for(int i=0; i<fileNames.length; i++)
		{
			try {
				itemImages[i] = Image.createImage(fileNames[i]);
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appends one scenery item, growing the array by one. itemImages must already hold an image at
	 * index imageIndex, because width and height are read from it; call this only after
	 * loadItemImages.
	 */
	private void addItem(short x, short y, byte type, byte categorization, byte imageIndex)
	{
		// grow the array by one entry
		int size = 1;
		if(items!=null)
			size = items.length+1;
		Slot[] newItems = new Slot[size];
		for(int i=0; i<size-1; i++)
		{
			newItems[i] = new Slot();
			if(items[i]!=null)
				newItems[i] = items[i];
		}
		
		newItems[size-1] = new Slot();
		Slot item = newItems[size-1];
		item.x = x;
		item.y = y;
		// The slot takes its size from its image, so render's visibility checks and clipping match
		// what is drawn.
		item.width = (short)itemImages[imageIndex].getWidth();
		item.height = (short)itemImages[imageIndex].getHeight();
		item.type = type;
		// state holds the categorization value, which update subtracts from x as the speed of
		// types 11 to 23. With state 1, a type 13 item moves 1 pixel left per frame and a type 11
		// item moves 1 pixel every third frame.
		item.state = categorization;
		// level stores the image index; render draws itemImages[item.level].
		item.level = imageIndex;
							
		items = null;
		items = new Slot[size];
		for(int i=0; i<size; i++)
		{
			items[i] = new Slot();
			items[i] = newItems[i];
		}
	}
	
	/**
	 * Replaces tileImages with a new array sized to the given names. A failed file leaves its slot
	 * null.
	 */
	private void setTileImages(String[] fileNames)
	{
		tileImages = null;
		tileImages = new Image[fileNames.length];
		for(int i=0; i<fileNames.length; i++)
		{
			try {
				tileImages[i] = Image.createImage(fileNames[i]);
			} catch(IOException e) {
				e.printStackTrace();
			}						
		}
	}
	
	/**
	 * Appends one stage tile, growing the array by one. tileImages must already hold an image at
	 * index id, because its width and height become the tile's size. Callers that need to tune the
	 * new tile do so through tiles[tiles.length-1] right after this call.
	 */
	public final void addTile(byte animType, byte kind, byte id, short x, short y, byte vX, byte vY)
	{		
		// grow the array by one entry
		int size = 1;
		if(tiles!=null)
			size = tiles.length+1;
		AnimatedSprite[] newTiles = new AnimatedSprite[size];
		for(int i=0; i<size-1; i++)
		{
			newTiles[i] = new AnimatedSprite();
			if(tiles[i]!=null)
				newTiles[i] = tiles[i];
		}
		
		newTiles[size-1] = new AnimatedSprite();
		AnimatedSprite tile = newTiles[size-1];
		tile.active = true;
		tile.tickCount = 0;
		tile.posX = x;
		tile.posY = y;
		tile.animType = animType;
		tile.kind = kind;
		tile.mode = id;
		// The tile's size comes from tileImages[id]. render uses it for culling and clipping and
		// to detect tiles on the right edge.
		tile.width = (short)tileImages[tile.mode].getWidth();
		tile.height = (short)tileImages[tile.mode].getHeight();
		tile.velX = vX;
		tile.velY = vY;
		// breakable blocks carry a hit effect
		if(tile.animType==8) {
			tile.lifeTime = 4;
			tile.visible = true;
			tile.behavior = new Effect();
		}
		// computePosition and then savePosition run only after every field above is set.
		tile.computePosition();
		tile.savePosition();
							
		tiles = null;
		tiles = new AnimatedSprite[size];
		for(int i=0; i<size; i++)
		{
			tiles[i] = new AnimatedSprite();
			tiles[i] = newTiles[i];
		}
	}
	
	/**
	 * Advances one frame. The order matters: items first, then tiles, and only after the intro
	 * ends do enemies, bosses, shots and exits run. A null entry in items or tiles ends the whole
	 * frame early.
	 */
	public final void update() {
		int i;
		
		if(GameScreen.settings[3]==1) {
			offsetX = offsetY = 0;
		}

		if(items!=null) {
			Slot item;
			for(i=0; i<items.length; i++) {
				// A null entry ends the whole frame here, not just the item loop.
				if(items[i]==null)
					return;
				item = items[i];				
				item.count++;								
				if(item.type==1) {
					// Moves against the scroll by a third of its change, truncated toward zero.
					// For example, if scrollX went from -100 to -106, the difference is -6, so x
					// grows by 2; a change of -5 gives 1.
					item.x-=(scrollX-lastScrollX)/3;
				} else if(item.type==11 || item.type==21) {
					if(item.count%3==0)
					item.x-=item.state;
				} else if(item.type==12 || item.type==22) {
					if(item.count%2==0)
					item.x-=item.state;
				} else if(item.type==13 || item.type==23) {
					item.x-=item.state;
				} else if(item.type==24) {
					if(item.count%2==0)
					item.x-=3;
				}
			}
		}
		
		// With no tiles the frame stops here, so a stage without tiles never updates enemies or
		// checks exits.
		if(tiles!=null) {		
			for(i=0; i<tiles.length; i++) {
				if(tiles[i]==null)							
					return;							
				tiles[i].update();
			}		
		} else
			return;		
		
		// During the intro only items and tiles move. On level 3 the last tile, the one spawnTiles
		// adds at y -90, slides down 2 pixels per frame. When it reaches 9 it is clamped there,
		// the intro ends and spawnTimer restarts for the shot burst.
		if(introPlaying==1) {					
			if(GameScreen.level==3) {
				if(tiles[tiles.length-1].posY<9)
					tiles[tiles.length-1].posY+=2;					
				
				if(tiles[tiles.length-1].posY>=9) {
					introPlaying = 0;
					spawnTimer = 0;
					tiles[tiles.length-1].posY=9;					
				}
			}
			return;
		}				
		
		if(enemies!=null) {	
			for(i=0; i<enemies.length; i++) {
				enemies[i].update();			
			}
		}
		
		if(boss!=null)
			boss.update();
		if(bossPrimary!=null)
			bossPrimary.update();
		if(bossSecondary!=null)
			bossSecondary.update();
		
		if(goddess!=null)
			goddess.update();
		
		if(collectible!=null)
			collectible.update();
		
		if(fireZone!=null)
			fireZone.update();
		
		// Runs only on level 3 while playerData[15] is 0, for the first 50 frames after the intro.
		// A left shot starts whenever spawnTimer%3 is 2 (17 times, at 2, 5 … 50) and a right shot
		// whenever spawnTimer%7 is 6 (7 times, at 6, 13 … 48).
		if(GameScreen.level==3 && GameScreen.playerData[15]==0)
		if(spawnTimer<50) {
			spawnTimer++;
			
			if(spawnTimer%3==3-1) {
				// Math.abs then %15 gives 0 to 14, so left shots start at x -5 to 9 and y 400 to
				// 414. Right shots use %10 on y and start at y 405 to 414.
				leftShots[leftIndex].start((short)(0+(Math.abs(GameScreen.random.nextInt())%15)-5), (short)(410+(Math.abs(GameScreen.random.nextInt())%15)-10), (byte)5, 2, (short)0, (short)0, (byte)1);
				leftIndex++;
				if(leftIndex>=leftShots.length)
					leftIndex=0;
			}
			
			if(spawnTimer%7==7-1) {
				rightShots[rightIndex].start((short)(0+(Math.abs(GameScreen.random.nextInt())%15)-5), (short)(410+(Math.abs(GameScreen.random.nextInt())%10)-5), (byte)7, 2, (short)0, (short)0, (byte)1);
				rightIndex++;
				if(rightIndex>=rightShots.length)
					rightIndex=0;
			}
		}
		
		if(leftShots!=null)
			for(i=0; i<leftShots.length; i++)
				leftShots[i].update();
		if(rightShots!=null)
			for(i=0; i<rightShots.length; i++)
				rightShots[i].update();
		
		// Falling is checked after all movement, so it sees this frame's positions before exits
		// are tested.
		GameScreen.scene.checkFalling();
		
		// A trap becomes ready 0 once the target box overlaps it, unless currentAction is 100 or
		// 30. Its kind is the level to load next.
		if(traps!=null) {
			for(i=0; i<traps.length; i++) {				
				Hitbox trap;					
				trap = traps[i];					
				
				if(trap.ready!=0)							
				if(BattleScene.currentAction!=100 && BattleScene.currentAction!=30)
				if(BattleScene.targetX<=trap.x+trap.width && BattleScene.targetX+BattleScene.hitRangeX>=trap.x  
				&& BattleScene.targetY<=trap.y+trap.height && BattleScene.targetY+BattleScene.hitRangeY>=trap.y)							
					trap.ready=0;
				
				if(traps[i].ready==0) {
					// On level 14 entered from level 12 while playerData[23] is 0, and likewise on
					// level 20 entered from 19 while playerData[24] is 0, an exit only sets a
					// message mode and returns. The box stays at ready 0, so the same branch runs
					// again on later frames.
					if(GameScreen.previousLevel==12 && GameScreen.level==14 && GameScreen.playerData[23]==0) {
						GameScreen.messageMode = 21;
						return;
					} else if(GameScreen.previousLevel==19 && GameScreen.level==20 && GameScreen.playerData[24]==0) {
						GameScreen.messageMode = 22;
						return;
					} else {						
						// previousLevel must be set before loadLevel, which uses it to choose the
						// entry scroll. For example, taking level 2's right box (kind 3) loads
						// level 3 with scrollX 0 and scrollY -190.
						GameScreen.previousLevel = GameScreen.level;					
						GameScreen.level = traps[i].kind;				
						loadLevel();
					}
					// loadLevel has replaced traps, so the loop stops here instead of reading the
					// new array with the old index.
					break;
				}
			}
		}
		
		return;
	}

	/**
	 * Draws in a fixed back-to-front order: background, items, tiles, the level 1 and 2 top band,
	 * goddess, enemies, bosses, collectible, fire zone, then shots. Anything drawn later covers
	 * what was drawn before.
	 */
	public final void render(Graphics g) {
		int i;
		int x, y;
		
		if(active==0)
			return;
		
		if(GameScreen.settings[3]==1) {
			offsetX = offsetY = 0;
		}
		
		// The base clip is the screen shifted by the offset. Each item and tile then sets its own
		// clip before drawing.
		g.setClip(offsetX, offsetY, GameScreen.screenWidth, GameScreen.screenHeight);	
			
		g.drawImage(background, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);	

		if(items!=null) {
			Slot item;
			for(i=0; i<items.length; i++) {			
				item = items[i];
				// Stage position turned into a screen position: stage coordinate plus scroll plus
				// offset.
				x = item.x+scrollX+offsetX;
				y = item.y+scrollY+offsetY;
				if(item.type==4) {
					x = item.x+offsetX;
					y = item.y+offsetY;
				} else if(item.type==2)
					x = item.x+(scrollX+offsetX)/2+offsetX;
				
				// screen-space items wrap around horizontally
				if(item.x<-item.width && item.type>=11)
					item.x = (short)(GameScreen.screenWidth-(-item.width-item.x));
				
				// Types below 11 are drawn at scrolled positions; types 11 and up are drawn at
				// their raw x and y as screen coordinates. Both are skipped when fully outside the
				// screen.
				if(item.type<11) {
					if(x+item.width>0 && x<=GameScreen.screenWidth)
					if(y+item.height>0 && y<=GameScreen.screenHeight) {					
						g.setClip(x, y, item.width, item.height);
						g.drawImage(itemImages[item.level], x, y, 0);
					}
				} else {
					if(item.x+item.width>0 && item.x<=GameScreen.screenWidth)
					if(item.y+item.height>0 && item.y<=GameScreen.screenHeight) {					
						g.setClip(item.x, item.y, item.width, item.height);
						g.drawImage(itemImages[item.level], item.x, item.y, 0);
					}
				}
			}
		}
		
		if(tiles!=null) {					
			for(i=0; i<tiles.length; i++) {
				if(!tiles[i].active) {
					// An inactive tile is not drawn, but its effect still is, so a broken tile's
					// hit effect keeps playing.
					if(tiles[i].behavior!=null)
					tiles[i].behavior.draw(g, BattleScene.hitLightImage, false);					
					continue;
				}				
				
				x = tiles[i].posX+scrollX+offsetX;
				y = tiles[i].posY+scrollY+offsetY;
				
				// Tiles that lie fully off screen are skipped, using width and height as their
				// size.
				if(x+tiles[i].width<=0 || x>GameScreen.screenWidth)
					continue;
				if(y+tiles[i].height<=0 || y>GameScreen.screenHeight)
					continue;
				
				g.setClip(x, y, tiles[i].width, tiles[i].height);
				// tiles on the right stage edge are drawn mirrored
				if(tiles[i].posX==stageWidth-tiles[i].width) {
					// Transform 2 is the MIDP mirror transform, which flips the image
					// horizontally. A tile 24 wide at posX 456 meets this test on the 480-wide
					// stage.
					g.drawRegion(tileImages[tiles[i].mode], 0, 0, tiles[i].width, tiles[i].height, 2, tiles[i].posX+scrollX+offsetX, tiles[i].posY+scrollY+offsetY, 0);						
				} else {
					g.drawImage(tileImages[tiles[i].mode], tiles[i].posX+scrollX+offsetX, tiles[i].posY+scrollY+offsetY, 0);
				}
				
				if(tiles[i].behavior!=null)
				tiles[i].behavior.draw(g, BattleScene.hitLightImage, false);					
			}		
		}
		
		// Levels 1 and 2 get a band at the top of the stage that moves with scrollY: 45 rows of
		// one colour, then 2, 1 and 1 rows of three others (screen rows 0 to 48 when scrollY is
		// 0). The clip is reset to the whole screen first, without the offset.
		if(GameScreen.level==1 || GameScreen.level==2) {
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.setColor(133, 98, 142);
			g.fillRect(0, 0+scrollY+offsetY, GameScreen.screenWidth, 45);
			g.setColor(0xA37C8F);
			g.fillRect(0, 45+scrollY+offsetY, GameScreen.screenWidth, 2);
			g.setColor(0xDCB194);
			g.fillRect(0, 47+scrollY+offsetY, GameScreen.screenWidth, 1);
			g.setColor(0x8A6567);
			g.fillRect(0, 48+scrollY+offsetY, GameScreen.screenWidth, 1);
		}
		
		if(goddess!=null)
			goddess.render(g);
		
		if(enemies!=null && GameScreen.level!=3) {			
			for(i=0; i<enemies.length; i++) {
				// The image set follows the enemy's kind. An enemy whose kind is not 1 to 5 is not
				// drawn.
				switch(enemies[i].kind)
				{
					case 1:
					enemies[i].draw(g, images1);
					break;							
					
					case 2:
					enemies[i].draw(g, images2);
					break;						
					
					case 3:
					enemies[i].draw(g, images3);
					break;						
					
					case 4:
					enemies[i].draw(g, images4);
					break;		
					
					case 5:
					enemies[i].draw(g, images5);
					break;					
				}				
			}		
		}
		
		if(boss!=null)
			boss.drawScene(g);
		if(bossPrimary!=null)
			bossPrimary.render(g, 480-205);
		if(bossSecondary!=null)
			bossSecondary.render(g, 480-215);
		
		if(collectible!=null)
			collectible.render(g);
		
		if(fireZone!=null) {
			// Mode 0 draws nothing. Mode 2 draws the image clipped to the zone and then the
			// particles, and any other nonzero mode draws only the particles.
			if(fireZone.mode!=0) {
				if(fireZone.mode==2) {
					g.setClip(fireZone.x+scrollX+offsetX, fireZone.y+scrollY+offsetY, fireZone.width, fireZone.height);
					g.drawImage(fireZone.image, fireZone.x+scrollX+offsetX, fireZone.y+scrollY+offsetY, 0);
				}
				for(i=0; i<fireZone.sparks.length; i++)
					fireZone.sparks[i].draw(g, BattleScene.dustImage, false);
				for(i=0; i<fireZone.embers.length; i++)
					fireZone.embers[i].draw(g, BattleScene.dustBigImage, false);
			}
		}
		
		// Left and right shots use the small and large dust images, matching the effect kinds
		// started in update.
		if(leftShots!=null)
		for(i=0; i<leftShots.length; i++)
			leftShots[i].draw(g, BattleScene.dustImage, false);
		if(rightShots!=null)
		for(i=0; i<rightShots.length; i++)
			rightShots[i].draw(g, BattleScene.dustBigImage, false);							
	}
}
