/*
 * Paints and animates a background for each scene number. Painting clears to black, draws an
 * optional vertical colour gradient from sceneParams, then adds per-scene sprite layers picked by
 * GameLogic.stageIndex and animated by GameClock.ticks. initScene seeds the private random and
 * scatters spark and star positions; updateScene moves them and the Backdrop particles, and
 * paintScene draws from the same arrays. In a bonus stage, once ObjectPool.bossHealth reaches
 * zero, scene 2 switches to Backdrop particle streaks, and updateScene and paintScene test that
 * same condition. The only state kept between calls is the particle positions and the bob offset
 * of scene 3.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Scene {

	/**
	 * Separate from GameCanvas.random, and reseeded from the clock in initScene.
	 */
	private static Random random = new Random();
	
	// Per scene: top colour (r, g, b), bottom colour (r, g, b), gradient height
	private static int[][] sceneParams = {
    	{110, 21, 15, 0, 0, 0, 160},
    	{  0,  0, 0,  0,  0, 0, 320},
    	null,
    	{ 82,158,178,255,255,255,320},
    	{ 45, 64, 7,  0,  0, 0, 320},
    	null,
    	{0, 85, 85, 0, 0, 0, 320}
	};
	
	/**
	 * Number of gradient bands. It is also used as each band's height minus one, so bands are 31
	 * pixels tall and overlap the next.
	 */
	private static int gradientSteps = 30;
	
	/**
	 * Vertical offset of sprite 240 in scene 3; as the bob logic steps, it runs 0, 1, 0, -1, 0, 1.
	 */
	private static int bobOffset = 0;
	
	// 0 = resting, otherwise the step added to bobOffset
	private static int bobDirection = 1;
	/**
	 * Seven spark positions for scene 4, which drift left; the star arrays below hold sixteen
	 * positions that drift up.
	 */
	private static int[] sparkX = new int[7];
	private static int[] sparkY = new int[7];
	private static int[] starX = new int[16];
	private static int[] starY = new int[16];
	
	/**
	 * Must run before scene 4 is painted or updated, otherwise every spark and star starts at the
	 * origin.
	 */
	static void initScene() {
		random.setSeed(System.currentTimeMillis());
		Backdrop.initParticles();
		for (short i = 0; i < 7; i++) {
			sparkX[i] = randomUpTo(0, 240);
			sparkY[i] = randomUpTo(0, 320);
		}
		for (short i = 0; i < 16; i++) {
			starX[i] = randomUpTo(0, 240);
			starY[i] = randomUpTo(0, 320);
		}
	}
	
	/**
	 * Yields 0..max inclusive from the absolute remainder of a random int by max + 1; for example
	 * max 240 gives 0..240.
	 */
	private static int randomUpTo(int min, int max) {
		return Math.abs(random.nextInt() % (max + 1));
	}
	
	/**
	 * level indexes both sceneParams and the switch, so levels without a case, such as 6, still
	 * get their gradient but no sprites.
	 */
	static void paintScene(Graphics g, int level) {
	
		g.setColor(0,0, 0);
        g.fillRect(0, 0, 240, 320);
        if (sceneParams[level] != null) {
        	// Row 0 traced: band i starts at y = 160/30*i = 5*i, so bands start at 0 through 145
        	// and the last reaches 176. Red at i = 15 is 110 + (0-110)*15/30 = 55. The height is
        	// divided before multiplying, using integer division.
        	for (int i = 0; i < gradientSteps; i++) {
        		g.setColor(
        				sceneParams[level][0] + (sceneParams[level][3] - sceneParams[level][0]) * i / gradientSteps, 
        				sceneParams[level][1] + (sceneParams[level][4] - sceneParams[level][1]) * i / gradientSteps, 
        				sceneParams[level][2] + (sceneParams[level][5] - sceneParams[level][2]) * i / gradientSteps
        		);
        		g.fillRect(0, sceneParams[level][6] / gradientSteps * i, 240, gradientSteps + 1);
        	}
        }
		switch(level) {
		case 0:
			// Sprite sets for scenes 0, 1, 3 and 4 follow stageIndex modulo 3.
			if(GameLogic.stageIndex % 3 == 0)
			{
				SpriteRenderer.drawSprite(249, 0, 160, 0, 0);
				SpriteRenderer.drawSprite(250, 0, 160, 0, 0);
			} else if(GameLogic.stageIndex % 3 == 2)
			{
				SpriteRenderer.drawSprite(249, 0, 160, 0, 0);
				SpriteRenderer.drawSprite(250, 0, 160, 0, 0);
				
				SpriteRenderer.drawSprite(252, 0, 40, 0, 0);
				SpriteRenderer.drawSprite(251, 0, 0, 0, 0);
				SpriteRenderer.drawSprite(253, 0, 0, 0, 0);
				SpriteRenderer.drawSprite(255, 75, 40, 0, 0);
			} else
			{
				SpriteRenderer.drawSprite(249, 0, 160, 0, 0);
				SpriteRenderer.drawSprite(250, 0, 160, 0, 0);
				
				SpriteRenderer.drawSprite(253, 0, 0, 0, 0);
				SpriteRenderer.drawSprite(254, 90, 80, 0, 0);
			}
			break;
		case 1:
			if(GameLogic.stageIndex % 3 == 0)
			{
				SpriteRenderer.drawSprite(247, 0, 320, 0, 0);
				SpriteRenderer.drawSprite(248, 240, 0, 0, 0);
				SpriteRenderer.drawSprite(244, 0, 0, 0, 0);
				
				SpriteRenderer.drawSprite(245, -15, 160, 0, 0);
				SpriteRenderer.drawSprite(246, 240, 320, 0, 0);
			} else if(GameLogic.stageIndex % 3 == 2)
			{
				SpriteRenderer.drawSprite(247, 0, 160, 0, Sprite.TRANS_MIRROR_ROT180);
				SpriteRenderer.drawSprite(248, 240, 160, 0, Sprite.TRANS_MIRROR_ROT180);
				
				SpriteRenderer.drawSprite(246, 240, 40, 0, Sprite.TRANS_MIRROR_ROT180);
				SpriteRenderer.drawSprite(245, -15, 160, 0, 0);
								
				SpriteRenderer.drawSprite(245, 255, 280, 0, Sprite.TRANS_MIRROR);
			} else
			{
				SpriteRenderer.drawSprite(247, 0, SpriteRenderer.frames[247][4], 0, Sprite.TRANS_MIRROR_ROT180);
				SpriteRenderer.drawSprite(248, 240, 320 - SpriteRenderer.frames[248][4], 0, Sprite.TRANS_MIRROR_ROT180);
				
				SpriteRenderer.drawSprite(244, 0, 0, 0, 0);
				SpriteRenderer.drawSprite(245, -15, 160, 0, 0);
				SpriteRenderer.drawSprite(246, 240 + (SpriteRenderer.frames[246][3] >> 1), 320 + (SpriteRenderer.frames[246][4] >> 1), 0, 0);
			}
			break;
		case 2:
			// In the bonus stage, the scene switches to particle streaks once the boss has no health left.
			if (GameLogic.isBonusStage()) {
				if (ObjectPool.bossHealth <= 0) {
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					Backdrop.drawParticleStreaks(g);
				} else {
					SpriteRenderer.drawSprite(280 - 1, 0, 0, 0, 0);
				}
				break;
			}
			// Outside the bonus stage, layers 50, 51, 52 and 81 are drawn at the left edge and
			// mirrored at the right edge.
			SpriteRenderer.drawSprite(51, 0, 0, 0, 0);
			SpriteRenderer.drawSprite(51, 240, 0, 0, Sprite.TRANS_MIRROR);
			SpriteRenderer.drawSprite(52, 0, 320, 0, 0);
			SpriteRenderer.drawSprite(52, 240, 320, 0, Sprite.TRANS_MIRROR);
			SpriteRenderer.drawSprite(50, 0, 0, 0, 0);
			SpriteRenderer.drawSprite(50, 240, 0, 0, Sprite.TRANS_MIRROR);
			SpriteRenderer.drawSprite(81, 0, 0, 0, 0);
			SpriteRenderer.drawSprite(81, 240, 0, 0, Sprite.TRANS_MIRROR);
			// The centre piece appears only for stage indices 8, 9 and 10.
			if(GameLogic.stageIndex >= 8 && GameLogic.stageIndex < 11)
			{
				SpriteRenderer.drawSprite(53, 120, 160, 0, 0);
				SpriteRenderer.drawSprite(53, 120, 160, 0, Sprite.TRANS_MIRROR);
			}
			// Each of the four sprite groups shows for 5 ticks of a 20-tick cycle; for example
			// ticks 47 gives phase 7 and the second group.
			int phase = GameClock.ticks % 20;
			if(phase < 5)
			{
				SpriteRenderer.drawSprite(59, 117, 129, 0, 0);
				SpriteRenderer.drawSprite(60, 95, 139, 0, 0);
				SpriteRenderer.drawSprite(61, 88, 156, 0, 0);
				SpriteRenderer.drawSprite(62, 95, 178, 0, 0);
				SpriteRenderer.drawSprite(63, 117, 188, 0, 0);
				SpriteRenderer.drawSprite(60, 139, 139, 0, 0);
				SpriteRenderer.drawSprite(61, 146, 156, 0, 0);
				SpriteRenderer.drawSprite(62, 139, 178, 0, 0);
			} else if(phase < 10)
			{
				SpriteRenderer.drawSprite(64, 117, 116, 0, 0);
				SpriteRenderer.drawSprite(65, 86, 131, 0, 0);
				SpriteRenderer.drawSprite(66, 75, 154, 0, 0);
				SpriteRenderer.drawSprite(67, 85, 187, 0, 0);
				SpriteRenderer.drawSprite(68, 116, 201, 0, 0);
				SpriteRenderer.drawSprite(65, 148, 131, 0, 0);
				SpriteRenderer.drawSprite(66, 159, 154, 0, 0);
				SpriteRenderer.drawSprite(67, 149, 187, 0, 0);
			} else if(phase < 15)
			{
				SpriteRenderer.drawSprite(69, 115, 80, 0, 0);
				SpriteRenderer.drawSprite(70, 58, 105, 0, 0);
				SpriteRenderer.drawSprite(71, 38, 151, 0, 0);
				SpriteRenderer.drawSprite(72, 57, 211, 0, 0);
				SpriteRenderer.drawSprite(73, 114, 234, 0, 0);
				SpriteRenderer.drawSprite(70, 175, 106, 0, 0);
				SpriteRenderer.drawSprite(71, 192, 151, 0, 0);
				SpriteRenderer.drawSprite(72, 176, 210, 0, 0);
			} else if(phase < 20)
			{
				SpriteRenderer.drawSprite(74, 115, 0, 0, 0);
				SpriteRenderer.drawSprite(75, 0, 47, 0, 0);
				SpriteRenderer.drawSprite(76, 0, 262, 0, 0);
				SpriteRenderer.drawSprite(77, 112, 309, 0, 0);
				SpriteRenderer.drawSprite(74, 126, 0, 0, Sprite.TRANS_MIRROR);
				SpriteRenderer.drawSprite(75, 240, 47, 0, Sprite.TRANS_MIRROR);
				SpriteRenderer.drawSprite(76, 240, 262, 0, Sprite.TRANS_MIRROR);
				SpriteRenderer.drawSprite(77, 127, 309, 0, Sprite.TRANS_MIRROR);
			}
			break;
		case 3:
			if(GameLogic.stageIndex % 3 == 0)
			{
				SpriteRenderer.drawSprite(243, 0, 0, 0, 0);
			} else if(GameLogic.stageIndex % 3 == 2)
			{
				SpriteRenderer.drawSprite(243, 0, 0, 0, 0);
				
				SpriteRenderer.drawSprite(239, 0, 320, 0, 0);
				// Frames 235 to 238 cycle, each shown for 8 ticks: ticks 45 gives 45 % 32 = 13 and
				// 13 / 8 = 1, which is frame 236.
				SpriteRenderer.drawSprite(233 + 2 + GameClock.ticks % 32 / 8, 0, 320, 0, 0);
			} else
			{
				// Steps bobOffset once per paint made while ticks is a multiple of 10. A direction
				// of 0 marks a reached limit, and the next step reverses, so the offset runs 0, 1,
				// 0, -1, 0, 1.
				if (GameClock.ticks % 10 == 0) {
					if (bobDirection == 0) {
						if (bobOffset >= 1) {
							bobDirection = -1;
						} else {
							bobDirection = 1;
						}
					}
					bobOffset += bobDirection;
					if (bobOffset >= 1 || bobOffset <= -1) {
						bobDirection = 0;
					}
				}
				
				SpriteRenderer.drawSprite(243, 0, 0, 0, 0);
				SpriteRenderer.drawSprite(241, 0, 0, 0, 0);
				SpriteRenderer.drawSprite(242, 240, 0, 0, 0);
				SpriteRenderer.drawSprite(240, 0, 180 + bobOffset, 0, 0);
				SpriteRenderer.drawSprite(239, 0, 320, 0, 0);
				SpriteRenderer.drawSprite(233 + 2 + GameClock.ticks % 32 / 8, 0, 320, 0, 0);
			}
			break;
		case 4:
				
				// (ticks >> 3) % 2 switches between two adjacent frames every 8 ticks.
				SpriteRenderer.drawSprite(0 + (GameClock.ticks >> 3) % 2, 120, 320, 0, 0);
				SpriteRenderer.drawSprite(8 + (GameClock.ticks >> 3) % 2, 120, 200, 0, 0);
				if (GameLogic.stageIndex % 3 == 0)
				{
					SpriteRenderer.drawSprite(22 + (GameClock.ticks >> 3) % 2, 120, 200, 0, 0);
				} else if (GameLogic.stageIndex % 3 == 2)
				{
					SpriteRenderer.drawSprite(2 + (GameClock.ticks >> 3) % 2, 120, 200, 0, 0);					
				}
				
				SpriteRenderer.drawSprite(6 + (GameClock.ticks >> 3) % 2, 15, 260, 0, 0);
				SpriteRenderer.drawSprite(6 + (GameClock.ticks >> 3) % 2, 180, 300, 0, 0);
				SpriteRenderer.drawSprite(4 + (GameClock.ticks >> 3) % 2, 30, 280, 0, 0);
				// Each spark uses one of three 3-frame sets with base 10 + (i % 3) * 3 and shows
				// one frame per 10 ticks of a 30-tick cycle; spark 4 uses frames 13, 14 and 15.
				int sparkPhase = GameClock.ticks % 30;
				for (short i = 0; i < 7; i++) {
					if (sparkPhase < 10) {
						SpriteRenderer.drawSprite(10 + i % 3 * 3, sparkX[i], sparkY[i], 0, 0);
					} else if (sparkPhase < 20) {
						SpriteRenderer.drawSprite(10 + i % 3 * 3 + 1, sparkX[i], sparkY[i], 0, 0);					
					} else {
						SpriteRenderer.drawSprite(10 + i % 3 * 3 + 2, sparkX[i], sparkY[i], 0, 0);					
					}
				}
												
						
				for (short i = 0; i < 16; i++) {
					// Stars use sprites 19, 20 and 21, chosen by index modulo 3.
					SpriteRenderer.drawSprite(19 + i % 3, starX[i], starY[i], 0, 0);
				}
				break;
		default:
			break;
		}
	}
	
	/**
	 * scene uses the same numbering as paintScene's level; scenes 0 and 3 and unlisted numbers
	 * have nothing to move.
	 */
	static void updateScene(int scene) {
		switch (scene) {
		case 0:
			break;
		case 1:
			Backdrop.moveParticles();
			break;
		case 2:
			if (GameLogic.isBonusStage() && ObjectPool.bossHealth <= 0) {
				Backdrop.scatterParticles();
			}
			break;
		case 3:
			break;
		case 4:
			for (short i = 0; i < 7; i++) {
				// The speed 1 + (i >> 1) gives 1, 1, 2, 2, 3, 3, 4 pixels per update for sparks
				// 0..6. A spark past x -60 returns beyond the right edge at x 300..330 with a new
				// y.
				sparkX[i] -= (1 + (i >> 1));
				if (sparkX[i] < -60) {
					sparkX[i] = 300 + randomUpTo(0, 30);
					sparkY[i] = randomUpTo(0, 320);
				}
			}
			for (short i = 0; i < 16; i++) {
				// Stars rise 1 to 8 pixels per update by the same formula. Once above y -80 they
				// restart below the screen at y 400..430 with a new x.
				starY[i] -= (1 + (i >> 1));
				if (starY[i] < -80) {
					starX[i] = randomUpTo(0, 240);
					starY[i] = 400 + randomUpTo(0, 30);
				}
			}
			break;
		default:
			break;
		}
		
	}
}
