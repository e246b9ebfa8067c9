/*
 * Runs three menu-style screens: a main menu whose entries sit on a five-slot sliding wheel, an
 * area map of five regions picked with direction keys, and a set chooser (the splash) with a panel
 * that scrolls up and then bobs. Each screen has an enter method that loads sprite groups and
 * starts a sound, an update method that reads keys and moves animation state, and a draw method
 * that paints only from that state. All state is static and shared, so enter must run before its
 * update and draw. The particle array is reseeded by both enterAreaMap and enterSplash and is also
 * used by the scatter and streak effects. The background ring is a separate moving point that
 * respawns after leaving a box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Backdrop {

	/**
	 * Index into menuActionIds, wheelSpriteIds and selectedSpriteIds; updateMainMenu wraps it so
	 * it stays below the length of those arrays (9, or 8 with more games off).
	 */
	private static int selectedIndex;

	/**
	 * Current x of the centre wheel sprite; updateMainMenu springs it toward 120.
	 */
	private static int centerSlotX;

	/**
	 * The prev and next slots rest at 53 and 187, and the far slots at -33 and 273, so the wheel
	 * pitch is 67 near the centre and 86 at the edges.
	 */
	private static int prevSlotX;

	private static int nextSlotX;

	private static int farPrevSlotX;

	private static int farNextSlotX;

	/**
	 * Per-tick x change for each slot; a step of the wheel gives all five a random kick, and the
	 * spring code then pulls each one back to its rest x.
	 */
	private static int centerVelocityX;

	private static int prevVelocityX;

	private static int nextVelocityX;

	private static int farPrevVelocityX;

	private static int farNextVelocityX;

	/**
	 * The arrows spring toward these targets from their start positions, 30 toward 15 and 210
	 * toward 225, so they slide outward when the menu first shows.
	 */
	private static int leftArrowTargetX;

	private static int leftArrowX;

	private static int leftArrowVelocity;

	private static int rightArrowTargetX;

	private static int rightArrowX;

	private static int rightArrowVelocity;

	private static int arrowY;

	private static int scrollTimer;

	/**
	 * Label text ids, always 9 entries; drawMainMenu indexes this with selectedIndex, plus one
	 * when more games is off and the index is 3 or higher.
	 */
	private static final int[] labelTextIds;

	/**
	 * Parallel to selectedSpriteIds and menuActionIds, one entry per menu item; enterMainMenu may
	 * replace all three with 8-entry arrays.
	 */
	private static int[] wheelSpriteIds;

	private static int[] selectedSpriteIds;

	/**
	 * State id passed to GameClock.setState when the item at the same index is confirmed.
	 */
	private static int[] menuActionIds;

	/**
	 * Waypoints (x, y) that cursorPos walks back and forth along, one pixel per axis per update.
	 */
	private static final int[][] cursorPath;

	private static boolean cursorForward;

	/**
	 * Waypoint being approached; it starts at 1 because cursorPos starts next to waypoint 0.
	 */
	private static int cursorPathIndex;

	private static int[] cursorPos;

	/**
	 * Second waypoint track, walked by pointerPos the same way; pointerPos starts on waypoint 0.
	 */
	private static final int[][] pointerPath;

	private static boolean pointerForward;

	private static int pointerPathIndex;

	private static int[] pointerPos;

	/**
	 * Half the height of sprite 828, set by enterSplash; panelY and panelMinY are derived from it.
	 */
	private static int panelHeight;

	private static int panelY;

	/**
	 * Level that scrollY climbs to before it starts to bob within 15 pixels either way.
	 */
	private static int panelMinY;

	private static int scrollY;

	private static int scrollSpeed;

	/**
	 * False while scrollY is still climbing to panelMinY; true once the bobbing starts.
	 */
	private static boolean scrollBouncing;

	/**
	 * 0 to 3, set from frames elapsed since startTick; picks which overlay drawSplash paints.
	 */
	private static int scrollPhase = 0;

	private static int startTick;

	/**
	 * Indexed by GameLogic.currentSet in drawSplash, so the set index must stay below 5 there.
	 */
	private static final int[] stageSpriteIds;

	/**
	 * Each marker offset is a fixed pixel offset plus fields 5 and 6 of the marker sprite's frame;
	 * the static block reads SpriteRenderer.frames, so that table must be filled before this class
	 * is first used.
	 */
	private static int iconOffsetX0;

	private static int iconOffsetY0;

	private static int iconOffsetX1;

	private static int iconOffsetY1;

	private static int iconOffsetX2;

	private static int iconOffsetY2;

	private static int iconOffsetX3;

	private static int iconOffsetY3;

	private static int iconOffsetX4;

	private static int iconOffsetY4;

	/**
	 * Selected area map region, 0 to 4, matched against column 5 of menuItems; enterMainMenu sets
	 * it to -1, which matches no region.
	 */
	public static int menuIndex;

	/**
	 * Rows of {x, y, sprite, y added when drawn, 1 or -1, region id}; drawAreaMap uses columns 0,
	 * 1, 2, 3 and 5.
	 */
	private static final int[][] menuItems;

	/**
	 * Anchor of the selected region, stored during drawAreaMap's loop and read after it to place
	 * the marker icon.
	 */
	private static int itemX;

	private static int itemY;

	/**
	 * 50 rows of {x, y, colour index, speed}; speed is set as randomBelow(6) + 3 and colour index
	 * selects from the two colour arrays.
	 */
	private static int[][] particles;

	private static int[] particleColors;

	/**
	 * Parallel to particleColors: entry k is the shadow drawn under a particle of colour k.
	 */
	private static int[] particleShadowColors;

	/**
	 * Position of the background ring effect; updateBackgroundRing adds bgVelocityX and
	 * bgVelocityY to it each call.
	 */
	private static int bgOffsetX;

	private static int bgOffsetY;

	private static int bgVelocityX;

	private static int bgVelocityY;

	/**
	 * Brick animation counter; drawSplash takes it modulo each brick's frame count.
	 */
	private static int animFrame;

	static {
		selectedIndex = 0;
		centerSlotX = 120;
		prevSlotX = 120;
		nextSlotX = 120;
		farPrevSlotX = 53;
		farNextSlotX = 187;
		centerVelocityX = 0;
		prevVelocityX = 0;
		nextVelocityX = 0;
		farPrevVelocityX = 0;
		farNextVelocityX = 0;
		leftArrowTargetX = 15;
		leftArrowX = 30;
		leftArrowVelocity = 0;
		rightArrowTargetX = 225;
		rightArrowX = 210;
		rightArrowVelocity = 0;
		arrowY = 180;
		scrollTimer = 0;
		labelTextIds = new int[] { 84, 83, 85, 86, 87, 88, 89, 90, 91 };
		wheelSpriteIds = new int[] { 541, 543, 542, 569, 544, 539, 567, 538, 540 };
		selectedSpriteIds = new int[] { 555, 557, 556, 568, 558, 553, 566, 552,
				554 };
		menuActionIds = new int[] { 435, 73, 134, 91, 75, 80, 72, 79, 82 };
		cursorPath = new int[][] { { 123, 85 }, { 123, 107 }, { 64, 107 },
				{ 64, 119 }, { 10, 119 } };
		cursorForward = true;
		cursorPathIndex = 1;
		cursorPos = new int[] { 122, 85 };
		pointerPath = new int[][] { { 114, 118 }, { 74, 118 }, { 74, 127 },
				{ 20, 127 } };
		pointerForward = true;
		pointerPathIndex = 1;
		pointerPos = new int[] { 114, 118 };
		panelHeight = 0;
		panelY = 0;
		panelMinY = 0;
		scrollY = 0;
		scrollSpeed = 0;
		scrollPhase = 0;
		stageSpriteIds = new int[] { 831, 833, 835, 837, 839 };
		// Computed once at class load from the marker sprites' frames; drawAreaMap adds them to
		// the selected region's anchor.
		iconOffsetX0 = 6 + SpriteRenderer.frames[583][5];
		iconOffsetY0 = 11 + SpriteRenderer.frames[583][6];
		iconOffsetX1 = 24 + SpriteRenderer.frames[584][5];
		iconOffsetY1 = 12 + SpriteRenderer.frames[584][6];
		iconOffsetX2 = 39 + SpriteRenderer.frames[585][5];
		iconOffsetY2 = 2 + SpriteRenderer.frames[585][6];
		iconOffsetX3 = 1 + SpriteRenderer.frames[586][5];
		iconOffsetY3 = -2 + SpriteRenderer.frames[586][6];
		iconOffsetX4 = 29 + SpriteRenderer.frames[587][5];
		iconOffsetY4 = 4 + SpriteRenderer.frames[587][6];
		menuIndex = 0;
		menuItems = new int[][] { { 3, 2, 574, 3, 1, 0 },
				{ 240, 0, 575, 0, -1, 1 }, { 42, 135, 576, 2, 1, 2 },
				{ 10, 220, 577, 1, 1, 3 }, { 240, 320, 578, 1, -1, 4 } };
		itemX = 0;
		itemY = 0;
		// All zero until initParticles runs; paintParticles before that would draw every particle
		// at the origin with colour 0.
		particles = new int[50][4];
		particleColors = new int[] { 16777215, 1017373 };
		particleShadowColors = new int[] { 7303023, 610321 };
		bgOffsetX = 0;
		bgOffsetY = 0;
		bgVelocityX = 0;
		bgVelocityY = 0;
		animFrame = 0;
	}

	public static void enterMainMenu() {
		// Clears pending keys so the press that opened this screen is not read as a confirm by
		// updateMainMenu.
		GameCanvas.resetKeys();

		if (!GameCore.isMoreGamesEnabled()) {
			// With more games off, index 3 is dropped from these three arrays, leaving 8 entries.
			// labelTextIds keeps all 9, so drawMainMenu adds one to any selected index of 3 or
			// more. Those paths must stay in step with this removal.
			menuActionIds = new int[] { 435, 73, 134, 75, 80, 72, 79, 82 };
			wheelSpriteIds = new int[] { 541, 543, 542, 544, 539, 567, 538, 540 };
			selectedSpriteIds = new int[] { 555, 557, 556, 558, 553, 566, 552,
					554 };
		}

		// No region matches -1, so the area map must be entered through enterAreaMap, which sets
		// it to 0.
		menuIndex = -1;
		GameLogic.clearCount = 0;

		// Groups are only requested here; loadWantedGroups loads them all at once, and the sprites
		// drawn by drawMainMenu come from them.
		SpriteRenderer.wantGroup(18);
		SpriteRenderer.wantGroup(80);
		SpriteRenderer.wantGroup(81);
		SpriteRenderer.loadWantedGroups();

		// All five slots start at the centre, so the springs in updateMainMenu fan them out to
		// -33, 53, 120, 187 and 273 over the first frames.
		centerSlotX = 120;
		prevSlotX = 120;
		nextSlotX = 120;
		farPrevSlotX = 120;
		farNextSlotX = 120;

		// Other sounds are stopped only when Level.players[0] is null; sound 0 is then played with
		// the flag true.
		if (Level.players[0] == null) {
			Level.stopSounds();
		}

		Level.playSound((byte) 0, true);
	}

	/**
	 * Paints in back-to-front order: black fill, backdrop sprite, title, the two walking dots, the
	 * label with side markers, the blinking arrows, the selected item with four corner pieces,
	 * then the five wheel slots.
	 */
	public static void drawMainMenu(Graphics graphics) {
		int dx;
		int dy;
		int length;
		int sel;

		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		SpriteRenderer.drawSprite(537, 120, 160, 0, 0);

		CharMapper.setFont(GameCore.fonts[1]);

		SpriteRenderer.drawTextAligned(CharMapper.getText(259, null), 30, 30, Graphics.LEFT);

		graphics.setColor(24320);
		// Each walking dot is a 3x3 square in one colour with a 1-pixel centre in another, at the
		// position updateMainMenu moves along the waypoint track.
		graphics.fillRect(cursorPos[0] - 1, cursorPos[1] - 1, 3, 3);
		graphics.setColor(65280);
		graphics.drawLine(cursorPos[0], cursorPos[1], cursorPos[0], cursorPos[1]);

		graphics.setColor(24320);
		graphics.fillRect(pointerPos[0] - 1, pointerPos[1] - 1, 3, 3);
		graphics.setColor(65280);
		graphics.drawLine(pointerPos[0], pointerPos[1], pointerPos[0], pointerPos[1]);

		CharMapper.setFont(GameCore.fonts[1]);

		// without the extra entry the labels after index 3 are shifted by one
		if (!GameCore.isMoreGamesEnabled() && selectedIndex >= 3) {
			TextBuffer label = CharMapper.getText(labelTextIds[selectedIndex + 1], null);
			SpriteRenderer.drawTextAligned(label, 120, 280, Graphics.BASELINE | Graphics.HCENTER);
			// Marker spacing is 17 pixels per character; a 6-character label gives 102, so the
			// markers sit at 120 - 51 and 120 + 51.
			drawArrowAt(label.getLength() * 17);
		} else {
			TextBuffer label = CharMapper.getText(labelTextIds[selectedIndex], null);
			SpriteRenderer.drawTextAligned(label, 120, 280, Graphics.BASELINE | Graphics.HCENTER);
			drawArrowAt(label.getLength() * 17);
		}

		// frameCount % 10 is above 5 for 4 of every 10 frames, so sprite 563 shows for 4 frames
		// and 564 for 6; the right arrow is the mirrored copy.
		if (GameClock.frameCount % 10 > 5) {
			SpriteRenderer.drawSprite(563, leftArrowX, arrowY, 0, 0);
			SpriteRenderer.drawSprite(563, rightArrowX, arrowY, 0, Sprite.TRANS_MIRROR);
		} else {
			SpriteRenderer.drawSprite(564, leftArrowX, arrowY, 0, 0);
			SpriteRenderer.drawSprite(564, rightArrowX, arrowY, 0, Sprite.TRANS_MIRROR);
		}

		sel = selectedIndex;
		length = wheelSpriteIds.length;
		SpriteRenderer.drawSprite(selectedSpriteIds[sel], 120, 200, 0, 0);

		short width = SpriteRenderer.frames[selectedSpriteIds[sel]][3];
		short height = SpriteRenderer.frames[selectedSpriteIds[sel]][4];
		// Corner pieces sit a quarter of the selected sprite's size plus 5 from (120, 120); a
		// width of 40 gives dx = 15, so corners at x 105 and 135.
		dx = (width >> 2) + 5;
		dy = (height >> 2) + 5;

		SpriteRenderer.drawSprite(559, 120 - dx, 120 - dy, 0, 0);
		SpriteRenderer.drawSprite(561, dx + 120, 120 - dy, 0, 0);
		SpriteRenderer.drawSprite(560, 120 - dx, dy + 120, 0, 0);
		SpriteRenderer.drawSprite(562, dx + 120, dy + 120, 0, 0);

		// Adding length before % keeps the index non-negative, since Java's % keeps the sign; with
		// 8 entries and sel 0 the left slots show entries 6 and 7.
		SpriteRenderer.drawSprite(wheelSpriteIds[(sel - 2 + length) % length], farPrevSlotX, 120, 0, 0);
		SpriteRenderer.drawSprite(wheelSpriteIds[(sel - 1 + length) % length], prevSlotX, 120, 0, 0);
		SpriteRenderer.drawSprite(wheelSpriteIds[sel % length], centerSlotX, 120, 0, 0);
		SpriteRenderer.drawSprite(wheelSpriteIds[(sel + 1) % length], nextSlotX, 120, 0, 0);
		SpriteRenderer.drawSprite(wheelSpriteIds[(sel + 2) % length], farNextSlotX, 120, 0, 0);

		// Soft keys are left as they are while the current state is 75.
		if (GameClock.currentState != 75) {
			GameClock.setSoftKeys(205, -1);
		}
	}

	public static void updateMainMenu() {
		// Either key code 5 or 4 confirms; the state set comes from menuActionIds at
		// selectedIndex, which indexes the trimmed 8-entry array when more games is off.
		if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true)) {
			if (GameCore.isMoreGamesEnabled()) {
				// The more games panel is activated before the state change, and only when that
				// feature is on and index 3 is chosen.
				if (selectedIndex == 3) {
					GameCore.moreGamesPanel.activate();
				}

				GameClock.setState(menuActionIds[selectedIndex]);
			} else {
				GameClock.setState(menuActionIds[selectedIndex]);
			}
		}

		if (scrollTimer > 50) {
			scrollTimer -= 6;
		}

		// Key code 2 moves each slot's position one place right so the sprites appear to slide
		// across; the new far-left slot starts off-screen at -60 and springs in to -33.
		if (GameCanvas.consumeKey((byte) 2, true)) {
			farNextSlotX = nextSlotX;
			nextSlotX = centerSlotX;
			centerSlotX = prevSlotX;
			prevSlotX = farPrevSlotX;
			farPrevSlotX = -60;
			// Each slot gets a kick of 7 minus GameCanvas.randomBelow(15), so the wheel wobbles on
			// every step.
			farNextVelocityX = 7 - GameCanvas.randomBelow(15);
			nextVelocityX = 7 - GameCanvas.randomBelow(15);
			centerVelocityX = 7 - GameCanvas.randomBelow(15);
			prevVelocityX = 7 - GameCanvas.randomBelow(15);
			farPrevVelocityX = 7 - GameCanvas.randomBelow(15);

			selectedIndex--;
			// Wrapping from 0 goes to 8, or to 7 with more games off, the last index of the
			// 8-entry arrays.
			if (selectedIndex == -1) {
				selectedIndex = 8;

				if (!GameCore.isMoreGamesEnabled()) {
					selectedIndex--;
				}
			}
		}

		// Mirror of the left step: positions move one place left and the new far-right slot starts
		// at 300, then springs to 273.
		if (GameCanvas.consumeKey((byte) 3, true)) {
			farPrevSlotX = prevSlotX;
			prevSlotX = centerSlotX;
			centerSlotX = nextSlotX;
			nextSlotX = farNextSlotX;
			farNextSlotX = 300;
			farNextVelocityX = 7 - GameCanvas.randomBelow(15);
			nextVelocityX = 7 - GameCanvas.randomBelow(15);
			centerVelocityX = 7 - GameCanvas.randomBelow(15);
			prevVelocityX = 7 - GameCanvas.randomBelow(15);
			farPrevVelocityX = 7 - GameCanvas.randomBelow(15);

			selectedIndex++;
			// Wraps against menuActionIds.length, so it follows the trimmed array length as well.
			if (selectedIndex == menuActionIds.length) {
				selectedIndex = 0;
			}
		}

		// Arrow spring: speed grows by 5 toward the target while under 25 in size, then friction
		// takes 3 off; within 1 pixel of the target there is no push. From 210 toward 225 the
		// first tick gives speed 5 - 3 = 2.
		if (rightArrowX < rightArrowTargetX - 1 && rightArrowVelocity < 25) {
			rightArrowVelocity += 5;
		} else if (rightArrowX > rightArrowTargetX + 1 && rightArrowVelocity > -25) {
			rightArrowVelocity -= 5;
		}

		if (rightArrowVelocity > 3) {
			rightArrowVelocity -= 3;
		} else if (rightArrowVelocity < -3) {
			rightArrowVelocity += 3;
		}

		if (leftArrowX < leftArrowTargetX - 1 && leftArrowVelocity < 25) {
			leftArrowVelocity += 5;
		} else if (leftArrowX > leftArrowTargetX + 1 && leftArrowVelocity > -25) {
			leftArrowVelocity -= 5;
		}

		if (leftArrowVelocity > 3) {
			leftArrowVelocity -= 3;
		} else if (leftArrowVelocity < -3) {
			leftArrowVelocity += 3;
		}

		// Slot spring: like the arrows, but the else branch snaps the slot to its rest x, and it
		// also runs when the speed has reached the 25 cap. From -60 the speed goes 2, 4, 6 and the
		// slot reaches -58, -54, -48.
		if (farPrevSlotX < -34 && farPrevVelocityX < 25) {
			farPrevVelocityX += 5;
		} else if (farPrevSlotX > -32 && farPrevVelocityX > -25) {
			farPrevVelocityX -= 5;
		} else {
			farPrevSlotX = -33;
		}

		// Speeds within 3 of zero are set to zero, so together with the snap a slot comes to a
		// full stop.
		if (farPrevVelocityX > 3) {
			farPrevVelocityX -= 3;
		} else if (farPrevVelocityX < -3) {
			farPrevVelocityX += 3;
		} else {
			farPrevVelocityX = 0;
		}

		if (prevSlotX < 52 && prevVelocityX < 25) {
			prevVelocityX += 5;
		} else if (prevSlotX > 54 && prevVelocityX > -25) {
			prevVelocityX -= 5;
		} else {
			prevSlotX = 53;
		}

		if (prevVelocityX > 3) {
			prevVelocityX -= 3;
		} else if (prevVelocityX < -3) {
			prevVelocityX += 3;
		} else {
			prevVelocityX = 0;
		}

		if (centerSlotX < 119 && centerVelocityX < 25) {
			centerVelocityX += 5;
		} else if (centerSlotX > 121 && centerVelocityX > -25) {
			centerVelocityX -= 5;
		} else {
			centerSlotX = 120;
		}

		if (centerVelocityX > 3) {
			centerVelocityX -= 3;
		} else if (centerVelocityX < -3) {
			centerVelocityX += 3;
		} else {
			centerVelocityX = 0;
		}

		if (nextSlotX < 186 && nextVelocityX < 25) {
			nextVelocityX += 5;
		} else if (nextSlotX > 188 && nextVelocityX > -25) {
			nextVelocityX -= 5;
		} else {
			nextSlotX = 187;
		}

		if (nextVelocityX > 3) {
			nextVelocityX -= 3;
		} else if (nextVelocityX < -3) {
			nextVelocityX += 3;
		} else {
			nextVelocityX = 0;
		}

		if (farNextSlotX < 272 && farNextVelocityX < 25) {
			farNextVelocityX += 5;
		} else if (farNextSlotX > 274 && farNextVelocityX > -25) {
			farNextVelocityX -= 5;
		} else {
			farNextSlotX = 273;
		}

		if (farNextVelocityX > 3) {
			farNextVelocityX -= 3;
		} else if (farNextVelocityX < -3) {
			farNextVelocityX += 3;
		} else {
			farNextVelocityX = 0;
		}

		// Positions move only after every speed is updated, so each spring reads positions from
		// the previous tick.
		farPrevSlotX += farPrevVelocityX;
		prevSlotX += prevVelocityX;
		centerSlotX += centerVelocityX;
		nextSlotX += nextVelocityX;
		farNextSlotX += farNextVelocityX;
		leftArrowX += leftArrowVelocity;
		rightArrowX += rightArrowVelocity;

		// The dot moves one pixel on each axis that differs from the waypoint, so it goes
		// diagonally until one axis matches.
		if (cursorPos[0] < cursorPath[cursorPathIndex][0]) {
			cursorPos[0]++;
		} else if (cursorPos[0] > cursorPath[cursorPathIndex][0]) {
			cursorPos[0]--;
		}

		if (cursorPos[1] < cursorPath[cursorPathIndex][1]) {
			cursorPos[1]++;
		} else if (cursorPos[1] > cursorPath[cursorPathIndex][1]) {
			cursorPos[1]--;
		}

		// On arrival the direction flips at either end of the track, so the dot walks 0 to 4 and
		// back again.
		if (cursorPos[0] == cursorPath[cursorPathIndex][0] && cursorPos[1] == cursorPath[cursorPathIndex][1]) {
			if (cursorPathIndex == cursorPath.length - 1) {
				cursorForward = false;
			}

			if (cursorPathIndex == 0) {
				cursorForward = true;
			}

			if (cursorForward) {
				cursorPathIndex++;
			} else {
				cursorPathIndex--;
			}
		}

		// Same walk as the cursor dot, on the second track with its own index and direction.
		if (pointerPos[0] < pointerPath[pointerPathIndex][0]) {
			pointerPos[0]++;
		} else if (pointerPos[0] > pointerPath[pointerPathIndex][0]) {
			pointerPos[0]--;
		}

		if (pointerPos[1] < pointerPath[pointerPathIndex][1]) {
			pointerPos[1]++;
		} else if (pointerPos[1] > pointerPath[pointerPathIndex][1]) {
			pointerPos[1]--;
		}

		if (pointerPos[0] == pointerPath[pointerPathIndex][0] && pointerPos[1] == pointerPath[pointerPathIndex][1]) {
			if (pointerPathIndex == pointerPath.length - 1) {
				pointerForward = false;
			}

			if (pointerPathIndex == 0) {
				pointerForward = true;
			}

			if (pointerForward) {
				pointerPathIndex++;
			} else {
				pointerPathIndex--;
			}
		}
	}

	/**
	 * Selects region 0, resets GameLogic.stageIndex, reseeds the particles, loads the map's sprite
	 * groups, then plays sound 10, stopping other sounds only when Level.players[10] is null.
	 */
	public static void enterAreaMap() {
		menuIndex = 0;
		GameLogic.stageIndex = 0;
		initParticles();

		SpriteRenderer.wantGroup(18);
		SpriteRenderer.wantGroup(91);
		SpriteRenderer.wantGroup(89);
		SpriteRenderer.wantGroup(90);
		SpriteRenderer.wantGroup(6);
		SpriteRenderer.loadWantedGroups();

		if (Level.players[10] == null) {
			Level.stopSounds();
		}

		Level.playSound((byte) 10, true);
	}

	/**
	 * Draws the map sprite, particles, every region sprite, then a marker icon on the selected
	 * region and its name; in game mode 100 the selected region also gets a completion percentage.
	 */
	public static void drawAreaMap(Graphics graphics) {
		int iconX;
		int iconY;
		int iconSprite;

		SpriteRenderer.drawSprite(573, 0, 0, 0, 0);
		paintParticles(graphics);

		for (int i = 0; i < menuItems.length; i++) {
			// Stores the selected region's anchor so the marker code after the loop can place the
			// icon.
			if (menuItems[i][5] == menuIndex) {
				itemX = menuItems[i][0];
				itemY = menuItems[i][1];

				SpriteRenderer.drawSprite(menuItems[i][2], menuItems[i][0], menuItems[i][1] + menuItems[i][3], 0, 0);

				if (GameLogic.gameMode == 100 && i < 5) {
					int percent;
					if (GameLogic.isLevelDone(i)) {
						percent = 100;
					} else {
						// Integer percentage of 12; a best of 9 gives 900 / 12 = 75, while a
						// finished level always shows 100.
						percent = 100 * GameLogic.stageBests[i] / 12;
					}

					TextBuffer text = new TextBuffer(new StringBuffer().append(percent).append("%").toString());
					CharMapper.setFont(GameCore.fonts[1]);

					int spriteId = menuItems[i][2];
					// Each region places its percentage text from different fields of its own
					// sprite frame, so the text sits beside sprites that face different ways.
					switch (i) {
						case 0:
							SpriteRenderer.drawTextAligned(text, itemX + SpriteRenderer.frames[spriteId][3], itemY + SpriteRenderer.frames[spriteId][4], Graphics.RIGHT);
							break;
						case 1:
							SpriteRenderer.drawTextAligned(text, itemX + (SpriteRenderer.frames[spriteId][2] >> 2), itemY + SpriteRenderer.frames[spriteId][3], Graphics.RIGHT);
							break;
						case 2:
							SpriteRenderer.drawTextAligned(text, itemX + SpriteRenderer.frames[spriteId][3] + 16, itemY + (SpriteRenderer.frames[spriteId][4] - 23), Graphics.RIGHT);
							break;
						case 3:
							SpriteRenderer.drawTextAligned(text, itemX + SpriteRenderer.frames[spriteId][2] / 3, itemY - (SpriteRenderer.frames[spriteId][3] >> 1), Graphics.RIGHT);
							break;
						case 4:
							SpriteRenderer.drawTextAligned(text, itemX - (SpriteRenderer.frames[spriteId][3] >> 1), itemY - (SpriteRenderer.frames[spriteId][4] + 30), Graphics.RIGHT);
							break;
					}
				}
			} else {
				SpriteRenderer.drawSprite(menuItems[i][2], menuItems[i][0], menuItems[i][1] + menuItems[i][3], 0, 0);
			}
		}

		// Marker position is the stored anchor plus the offset set up in the static block; regions
		// 1 and 4 also subtract their region sprite's frame sizes.
		iconX = itemX;
		iconY = itemY;
		iconSprite = 0;

		switch (menuIndex) {
			case 0:
				iconX = iconX + iconOffsetX0;
				iconY = iconY + iconOffsetY0;
				iconSprite = 583;
				break;
			case 1:
				iconX = iconX - SpriteRenderer.frames[575][3] + iconOffsetX1;
				iconY = iconY + iconOffsetY1;
				iconSprite = 584;
				break;
			case 2:
				iconX = iconX + iconOffsetX2;
				iconY = iconY + iconOffsetY2;
				iconSprite = 585;
				break;
			case 3:
				iconX = iconX + iconOffsetX3;
				iconY = iconY + iconOffsetY3;
				iconSprite = 586;
				break;
			case 4:
				iconX = iconX - SpriteRenderer.frames[578][3] + iconOffsetX4;
				iconY = iconY - SpriteRenderer.frames[578][4] + iconOffsetY4;
				iconSprite = 587;
				break;
		}

		SpriteRenderer.drawSprite(iconSprite, iconX, iconY, 0, 0);

		CharMapper.setFont(GameCore.fonts[1]);
		// Region names use consecutive text ids from 138, so region 3 shows text 141.
		SpriteRenderer.drawTextAligned(CharMapper.getText(138 + menuIndex, null), 15, 300, Graphics.BASELINE | Graphics.LEFT);

		// The second soft key is hidden while the state is 37 or 38.
		if (GameClock.currentState != 37 && GameClock.currentState != 38) {
			GameClock.setSoftKeys(205, 206);
		} else {
			GameClock.setSoftKeys(205, -1);
		}
	}

	/**
	 * Navigation table: key 3 goes 0 or 2 to 1, and 3 to 4; key 2 goes 1 to 0, and 2 or 4 to 3;
	 * key 0 goes 2 to 0, and 3 or 4 to 2; key 1 goes 0 or 1 to 2, and 2 to 4. Other regions stay
	 * put.
	 */
	public static void updateAreaMap() {
		moveParticles();

		// The key checks run in order on the same tick, so two keys held together can make two
		// moves at once.
		if (GameCanvas.consumeKey((byte) 3, true)) {
			switch (menuIndex) {
				case 0:
					menuIndex = 1;
					break;
				case 2:
					menuIndex = 1;
					break;
				case 3:
					menuIndex = 4;
					break;
			}
		}

		if (GameCanvas.consumeKey((byte) 2, true)) {
			switch (menuIndex) {
				case 1:
					menuIndex = 0;
					break;
				case 2:
					menuIndex = 3;
					break;
				case 4:
					menuIndex = 3;
					break;
			}
		}

		if (GameCanvas.consumeKey((byte) 0, true)) {
			switch (menuIndex) {
				case 2:
					menuIndex = 0;
					break;
				case 3:
					menuIndex = 2;
					break;
				case 4:
					menuIndex = 2;
					break;
			}
		}

		if (GameCanvas.consumeKey((byte) 1, true)) {
			switch (menuIndex) {
				case 0:
					menuIndex = 2;
					break;
				case 1:
					menuIndex = 2;
					break;
				case 2:
					menuIndex = 4;
					break;
			}
		}

		if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true)) {
			// In game mode 300 confirm always goes to state 33; otherwise region 2 goes to 37
			// while isStage2Unlocked is false, and each other case goes to 38 for a finished level
			// or 87 for an unfinished one.
			if (GameLogic.gameMode == 300) {
				GameClock.setState(33);
			} else if (menuIndex == 2) {
				if (GameLogic.isStage2Unlocked()) {
					if (GameLogic.isLevelDone(menuIndex)) {
						GameClock.setState(38);
					} else {
						GameClock.setState(87);
					}
				} else {
					GameClock.setState(37);
				}
			} else if (GameLogic.isLevelDone(menuIndex)) {
				GameClock.setState(38);
			} else {
				GameClock.setState(87);
			}
		}

		if (GameCanvas.consumeKey((byte) 6, true)) {
			GameClock.setState(307);
		}

		// Any key not read above is dropped, so it can't carry over to the next tick.
		GameCanvas.resetKeys();
	}

	/**
	 * Sets the panel geometry: a frame height of 200 gives panelHeight 100, panelY 220 and
	 * panelMinY 170. scrollY starts at panelY and climbs by 5.
	 */
	public static void enterSplash() {
		scrollBouncing = false;
		startTick = GameClock.frameCount;
		panelHeight = SpriteRenderer.frames[828][4] >> 1;
		panelY = 320 - panelHeight;
		panelMinY = 320 - panelHeight - (panelHeight >> 1);
		scrollY = panelY;
		scrollSpeed = -5;
		scrollPhase = 0;

		SpriteRenderer.wantGroup(18);
		SpriteRenderer.wantGroup(10);
		SpriteRenderer.wantGroup(90);
		SpriteRenderer.wantGroup(97);
		SpriteRenderer.wantGroup(98);
		SpriteRenderer.wantGroup(104);
		SpriteRenderer.wantGroup(99);
		SpriteRenderer.wantGroup(39);
		SpriteRenderer.loadWantedGroups();

		initParticles();

		if (Level.players[10] == null) {
			Level.stopSounds();
		}

		Level.playSound((byte) 10, true);
	}

	/**
	 * Paints black fill, particles, the panel and the overlay for the current phase, the set name,
	 * blinking arrows, and up to three drop slots for the current set.
	 */
	public static void drawSplash(Graphics graphics) {
		int slotX;
		int slotY;

		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		paintParticles(graphics);
		SpriteRenderer.drawSprite(828, 120, panelY, 0, 0);

		if (scrollPhase == 1) {
			SpriteRenderer.drawSprite(830, 120, panelY, 0, 0);
		} else if (scrollPhase == 2) {
			SpriteRenderer.drawSprite(829, 120, panelY, 0, 0);
		} else if (scrollPhase == 3) {
			SpriteRenderer.drawSprite(829, 120, panelY, 0, 0);
			SpriteRenderer.drawSprite(stageSpriteIds[GameLogic.currentSet], 120, scrollY, 0, 0);
		}

		graphics.setColor(16777215);
		CharMapper.setFont(GameCore.fonts[0]);
		SpriteRenderer.drawTextAligned(CharMapper.getText(46 + GameLogic.currentSet, null), 120, 324, Graphics.BASELINE | Graphics.HCENTER);

		if (GameClock.frameCount % 10 < 5) {
			// This local arrowY hides the static field of the same name; the arrows sit twice
			// frame field 3 of sprite 211 above the bottom edge.
			int arrowY = 320 - (SpriteRenderer.frames[211][3] << 1);
			SpriteRenderer.drawSprite(211, 60, arrowY, 0, 0);
			SpriteRenderer.drawSprite(212, 180, arrowY, 0, 0);
		}

		// animFrame advances in paint, not an update, so brick animation speed follows the paint
		// rate. It goes up by one every 6 frames.
		if (GameClock.frameCount % 6 == 0) {
			animFrame++;
		}

		for (int i = 0; i < 3; i++) {
			if (BattleManager.dropTable[GameLogic.currentSet][i] != -1) {
				// Slots zigzag: i = 0 gives (60, 80), i = 1 gives (128, 120), i = 2 gives (184,
				// 80).
				slotX = 80 * i + (i == 0 ? 60 : 0) + (i == 1 ? 48 : 0) + (i == 2 ? 24 : 0);
				slotY = 80 + 40 * (i % 2);

				// An unlocked set shows a cycling bonus sprite, the animated brick and its name; a
				// locked set shows only text 127 in each slot.
				if (GameLogic.isSetUnlocked(GameLogic.currentSet)) {
					SpriteRenderer.drawSprite(GameLogic.bonusTable[(GameClock.renderCount >> 2) % GameLogic.bonusTable.length][0], slotX, slotY, 0, 0);
					SpriteRenderer.drawSprite(GameLogic.brickTable[BattleManager.dropTable[GameLogic.currentSet][i]][0] + animFrame % GameLogic.brickTable[BattleManager.dropTable[GameLogic.currentSet][i]][1], slotX, slotY, 0, 0);
					CharMapper.setFont(GameCore.fonts[0]);
					SpriteRenderer.drawTextAligned(CharMapper.getText(BattleManager.itemTextIds[BattleManager.dropTable[GameLogic.currentSet][i]], null), slotX, slotY - 26, Graphics.HCENTER);
				} else {
					CharMapper.setFont(GameCore.fonts[0]);
					SpriteRenderer.drawTextAligned(CharMapper.getText(127, null), slotX, slotY - 26, Graphics.HCENTER);
				}
			}
		}

		// The first soft key is hidden while the set is locked, in step with the confirm check in
		// updateSplash.
		if (GameLogic.isSetUnlocked(GameLogic.currentSet)) {
			GameClock.setSoftKeys(205, 206);
		} else {
			GameClock.setSoftKeys(-1, 206);
		}
	}

	public static void updateSplash() {
		// Phases are counted from startTick: 0 for frames 0-9, 1 for 10-15, 2 for 16-21, and 3
		// from frame 22 on. drawSplash only draws the stage sprite in phase 3.
		if (GameClock.frameCount - startTick < 10) {
			scrollPhase = 0;
		} else if (GameClock.frameCount - startTick < 16) {
			scrollPhase = 1;
		} else if (GameClock.frameCount - startTick < 22) {
			scrollPhase = 2;
		} else {
			scrollPhase = 3;
		}

		moveParticles();

		// The climb and the bob each move only on frames that are a multiple of 3. With panelMinY
		// 170 the climb goes 220, 215 and so on down to 170; the bob then runs between 154 and 186
		// as the speed flips once past 15 away.
		if (scrollPhase == 3) {
			if (!scrollBouncing && GameClock.frameCount % 3 == 0) {
				if (scrollY > panelMinY) {
					scrollY += scrollSpeed;
				} else {
					scrollBouncing = true;
					scrollSpeed = 1;
				}
			} else if (scrollBouncing && GameClock.frameCount % 3 == 0) {
				scrollY += scrollSpeed;
				if (scrollY > panelMinY + 15 || scrollY < panelMinY - 15) {
					scrollSpeed = -scrollSpeed;
				}
			}
		}

		// Confirm is ignored while the current set is locked, which matches the missing left slot
		// in drawSplash.
		if ((GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true)) && GameLogic.isSetUnlocked(GameLogic.currentSet)) {
			if (GameLogic.gameMode == 200) {
				GameClock.setState(434);
			} else {
				GameClock.setState(20);
			}
		}

		if (GameCanvas.consumeKey((byte) 3, true)) {
			// Sets wrap by GameLogic.paddleSetCount in both directions; the cast to byte is needed
			// because currentSet is stored as a byte.
			GameLogic.currentSet++;
			if (GameLogic.currentSet == GameLogic.paddleSetCount) {
				GameLogic.currentSet = 0;
			}
		}

		if (GameCanvas.consumeKey((byte) 2, true)) {
			GameLogic.currentSet--;
			if (GameLogic.currentSet == -1) {
				GameLogic.currentSet = (byte) (GameLogic.paddleSetCount - 1);
			}
		}

		// Back goes to state 134 in mode 300 and 307 in other modes; in mode 100 it goes to 34
		// unless the state is 87.
		if (GameCanvas.consumeKey((byte) 6, true)) {
			if (GameLogic.gameMode == 300) {
				GameClock.setState(134);
			} else if (GameLogic.gameMode == 100) {
				if (GameClock.currentState != 87) {
					GameClock.setState(34);
				}
			} else {
				GameClock.setState(307);
			}
		}
	}

	/**
	 * Puts each particle at a random spot on the 240x320 screen with a random colour index and a
	 * speed of randomBelow(6) + 3.
	 */
	public static void initParticles() {
		for (int i = 0; i < particles.length; i++) {
			particles[i][0] = GameCanvas.randomBelow(240);
			particles[i][1] = GameCanvas.randomBelow(320);
			particles[i][2] = GameCanvas.randomBelow(particleColors.length);
			particles[i][3] = GameCanvas.randomBelow(6) + 3;
		}
	}

	/**
	 * Clears SpriteRenderer's particles and restarts the ring at the top edge with a random x.
	 * Both axes share one speed of randomBelow(10) + 14, with x negated, so 3 gives a velocity of
	 * (-17, 17), moving down and to the left.
	 */
	public static void resetBackgroundRing() {
		SpriteRenderer.clearParticles();
		bgOffsetX = GameCanvas.randomBelow(480);
		bgOffsetY = 0;
		bgVelocityX = GameCanvas.randomBelow(10) + 14;
		bgVelocityY = bgVelocityX;
		bgVelocityX = -bgVelocityX;
	}

	/**
	 * Particles drift left by their speed; one that passes x 0 comes back at the right edge with a
	 * new y, colour and speed, so the count stays at 50.
	 */
	public static void moveParticles() {
		for (int i = 0; i < particles.length; i++) {
			particles[i][0] -= particles[i][3];

			if (particles[i][0] < 0) {
				particles[i][0] = 240;
				particles[i][1] = GameCanvas.randomBelow(320);
				particles[i][2] = GameCanvas.randomBelow(particleColors.length);
				particles[i][3] = GameCanvas.randomBelow(6) + 3;
			}
		}
	}

	/**
	 * Resets only when the ring is outside the box from (-240, -320) to (480, 640) and frameCount
	 * is a multiple of 210, so it can drift off-screen for up to 209 frames before coming back.
	 */
	public static void updateBackgroundRing() {
		bgOffsetX += bgVelocityX;
		bgOffsetY += bgVelocityY;

		if ((bgOffsetX > -240 && bgOffsetX < 480 && bgOffsetY > -320 && bgOffsetY < 640) || GameClock.frameCount % 210 != 0) {
			return;
		}

		resetBackgroundRing();
	}

	/**
	 * Pushes each particle away from the centre (120, 160) on both axes at five times its speed,
	 * so a speed of 4 moves it 20 pixels per call; one that leaves the screen comes back at a
	 * random spot.
	 */
	public static void scatterParticles() {
		for (int i = 0; i < particles.length; i++) {
			int speed = particles[i][3] * 5;

			if (particles[i][0] < 120) {
				particles[i][0] -= speed;
			} else {
				particles[i][0] += speed;
			}

			if (particles[i][1] < 160) {
				particles[i][1] -= speed;
			} else {
				particles[i][1] += speed;
			}

			if (particles[i][0] < 0 || particles[i][0] > 240 || particles[i][1] < 0 || particles[i][1] > 320) {
				particles[i][0] = GameCanvas.randomBelow(240);
				particles[i][1] = GameCanvas.randomBelow(320);
				particles[i][2] = GameCanvas.randomBelow(particleColors.length);
				particles[i][3] = GameCanvas.randomBelow(6) + 3;
			}
		}
	}

	/**
	 * Each particle is a 3x3 shadow with a trail of speed + 1 pixels to its right, the side it
	 * moves away from, then a 1-pixel core in its colour on top.
	 */
	public static void paintParticles(Graphics graphics) {
		for (int i = 0; i < particles.length; i++) {
			graphics.setColor(particleShadowColors[particles[i][2]]);
			graphics.fillRect(particles[i][0] - 1, particles[i][1] - 1, 3, 3);
			graphics.drawLine(particles[i][0], particles[i][1], particles[i][0] + (particles[i][3] + 1), particles[i][1]);

			graphics.setColor(particleColors[particles[i][2]]);
			graphics.fillRect(particles[i][0], particles[i][1], 1, 1);
		}
	}

	public static void paintBackgroundRing(Graphics graphics) {
		// Sprites 269 and 270 alternate every frame; existing particles are drawn before the 50
		// new ones are added, so new ones first show on the next call.
		SpriteRenderer.drawSprite(GameClock.frameCount % 2 == 0 ? 269 : 270, bgOffsetX, bgOffsetY, 0, 0);
		SpriteRenderer.drawParticles(graphics, true);

		for (int i = 0; i < 50; i++) {
			// Java's % keeps the sign of nextInt, so the two random byte arguments fall between -4
			// and 4.
			SpriteRenderer.addParticle(bgOffsetX, bgOffsetY, (byte) (GameCanvas.random.nextInt() % 5), (byte) (GameCanvas.random.nextInt() % 5), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 16773280, (byte) 3);
		}
	}

	/**
	 * Draws each particle as a line of length (speed + 1) * 10 on both axes, pointing into the
	 * quadrant where the boss lies; a speed of 3 gives a 40-pixel step each way. A particle level
	 * with the boss on either axis falls to the last case.
	 */
	public static void drawParticleStreaks(Graphics graphics) {
		int bossGlobalX = ObjectPool.bossX();
		int bossGlobalY = ObjectPool.bossY();

		for (int i = 0; i < particles.length; i++) {
			graphics.setColor(particleColors[particles[i][2]]);

			if (particles[i][0] < bossGlobalX && particles[i][1] < bossGlobalY) {
				graphics.drawLine(particles[i][0], particles[i][1], particles[i][0] + (particles[i][3] + 1) * 10, particles[i][1] + (particles[i][3] + 1) * 10);
			} else if (particles[i][0] > bossGlobalX && particles[i][1] < bossGlobalY) {
				graphics.drawLine(particles[i][0], particles[i][1], particles[i][0] - (particles[i][3] + 1) * 10, particles[i][1] + (particles[i][3] + 1) * 10);
			} else if (particles[i][0] < bossGlobalX && particles[i][1] > bossGlobalY) {
				graphics.drawLine(particles[i][0], particles[i][1], particles[i][0] + (particles[i][3] + 1) * 10, particles[i][1] - (particles[i][3] + 1) * 10);
			} else {
				graphics.drawLine(particles[i][0], particles[i][1], particles[i][0] - (particles[i][3] + 1) * 10, particles[i][1] - (particles[i][3] + 1) * 10);
			}
		}
	}

	/**
	 * Halves the spacing and draws one marker on each side of x 120, the right one mirrored.
	 */
	private static void drawArrowAt(int offset) {
		SpriteRenderer.drawSprite(565, 120 - (offset >> 1), 280, 0, 0);
		SpriteRenderer.drawSprite(565, 120 + (offset >> 1), 280, 0, Sprite.TRANS_MIRROR);
	}

	public static void enterInfoScreen() {
		GameCore.menuY = 160;
		// Lays out every entry of GameCore.levelMenuItems centred at (120, 160); GameCore.menuY is
		// set to the same y first.
		Menu.layout(GameCore.levelMenuItems, (short) 120, (short) 160, 0, GameCore.levelMenuItems.length, Graphics.TOP | Graphics.HCENTER, 1, 5);
	}

	public static void updateInfoScreen() {
		GameCore.finishScreen();
		Menu.update();

		// The flag is cleared after it is read so one confirm starts only one state change; the
		// chosen item becomes GameLogic.stageIndex.
		if (Menu.confirmed) {
			GameLogic.stageIndex = Menu.activeItem;
			Menu.confirmed = false;
			GameClock.setState(33);
		}
	}

	public static void drawInfoScreen(Graphics graphics) {
		// The menu is painted over the area map, so the map state must be set up before this
		// screen opens.
		drawAreaMap(graphics);
		Menu.paint(graphics);
		GameClock.setSoftKeys(205, -1);
	}
}
