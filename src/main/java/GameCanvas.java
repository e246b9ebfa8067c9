/*
 * Draws each frame through GameClock, overlays a blinking pause banner while GameClock.pauseFrames
 * is positive, and then blacks out everything outside a 240 by 320 area. Key events are folded
 * into the static bit set keyState, which other code polls through consumeKey. Presses also go to
 * the more-games panel and wake GameClock through notifyInput. Visibility changes pause and resume
 * GameClock, and static helpers supply random numbers and vibration. The constructor publishes
 * instance and reseeds the shared random from the clock.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    /**
     * Holds the most recently constructed canvas.
     */
    public static GameCanvas instance = null;

    /**
     * Cleared by vibrate when the device call throws, so vibration stays off after the first
     * failure.
     */
    static boolean vibrateOn = true;

   static boolean vibrateAvailable = true;

    /**
     * Seeded with 0 here and reseeded from the clock in the constructor, so sequences vary between
     * runs only once a canvas exists.
     */
    public static Random random = new Random(0L);

    /**
     * Returns 0 for a zero maximum instead of dividing by zero. Otherwise the absolute remainder
     * lies in 0..|maximum|-1, so maximum 6 gives 0..5, and so does -6.
     */
    static int randomBelow(int maximum) {
        if (maximum == 0) {
            return 0;
        }
        return Math.abs(random.nextInt() % maximum);
    }

    /**
     * A negative modulo keeps the remainder's sign, giving -(|modulo|-1)..|modulo|-1, so -5 gives
     * -4..4. A positive modulo gives 0..modulo-1, and a zero modulo throws ArithmeticException.
     */
    static int randomInt(int modulo) {
        if (modulo < 0) {
            return random.nextInt() % -modulo;
        } else {
            return Math.abs(random.nextInt()) % modulo;
        }
    }

    public GameCanvas() {
        instance = this;
        random.setSeed(System.currentTimeMillis());
        setFullScreenMode(true);
    }

      /**
       * Exceptions while drawing the frame or the banner are swallowed, so the masking strips
       * below are still painted.
       */
      public final void paint(Graphics g) {
        try {
            SpriteRenderer.setGraphics(g);

            try {

                // While paused a band of height twice lineHeights[1] is drawn centred on row
                // 160, and the counter advances once per paint.
                if (GameClock.pauseFrames > 0) {
                    // On the first pause tick the level is reset and one frame painted before
                    // clearing the screen to black.
                    if (GameClock.pauseFrames == 1) {
                        Level.stopSounds();
                        GameClock.paintFrame(g);

                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                    }
                    g.setColor(0);
                    // With h as lineHeights[1], the black band spans rows 160-h to 160+h, and the
                    // next two calls edge it with 1-pixel lines.
                    g.fillRect(0, 160 - SpriteRenderer.lineHeights[1], 240, (SpriteRenderer.lineHeights[1] << 1));

                    g.setColor(15663104);
                    g.fillRect(0, 160 - SpriteRenderer.lineHeights[1], 240, 1);
                    g.fillRect(0, 160 + SpriteRenderer.lineHeights[1], 240, 1);

                    // The icon shows for 20 paints and then hides for 20. For h = 16 it is a
                    // 16-pixel rounded square at (112,152) holding two 4 by 8 bars at x 115 and x
                    // 122.
                    if (GameClock.pauseFrames % 40 < 20) {
                        g.setColor(0xFFFFFF);
                        g.drawRoundRect(120 - (SpriteRenderer.lineHeights[1] >> 1), 160 - (SpriteRenderer.lineHeights[1] >> 1), SpriteRenderer.lineHeights[1], SpriteRenderer.lineHeights[1], 4, 4);
                        g.fillRect(120 - (SpriteRenderer.lineHeights[1] >> 2) - (SpriteRenderer.lineHeights[1] >> 3) + 1, 160 - (SpriteRenderer.lineHeights[1] >> 2), SpriteRenderer.lineHeights[1] >> 2, SpriteRenderer.lineHeights[1] >> 1);
                        g.fillRect(120 + (SpriteRenderer.lineHeights[1] >> 3), 160 - (SpriteRenderer.lineHeights[1] >> 2), SpriteRenderer.lineHeights[1] >> 2, SpriteRenderer.lineHeights[1] >> 1);
                    }
                    GameClock.setSoftKeys(-1, 206);
                    // Counting on every paint moves the banner past its one-time setup at 1 and
                    // drives the blink.
                    GameClock.pauseFrames++;
                } else {
                    GameClock.paintFrame(g);

                }

            } catch (Exception e) {
                           }
            // The clip is widened past the screen so the strips at x 240 and y 320 cover anything
            // drawn outside the 240 by 320 area.
            g.setClip(0, 0, 260, 340);
            g.setColor(0);
            g.fillRect(0,320,245,20);
            g.fillRect(240,0,20,325);



        } catch (Exception x) {
        }

    }

    // Bit set of currently held keys
    private static int keyState;

    /**
     * Forgets every held key; a key still down sets its bit again only on its next press event.
     */
    static void resetKeys() {
        keyState = 0;
    }

    /**
     * In state 70 every key is ignored, including the notifyInput call. When not paused, raw codes
     * other than -21 and -22 go straight to the panel.
     */
    public final void keyPressed(int keyCode) {

        if (GameClock.currentState == 70) {
            return;
        }
        if (!GameClock.paused && keyCode != -21 && keyCode != -22)
        GameCore.moreGamesPanel.handleKey(keyCode);

        // Stays 0 if getGameAction throws for an unmapped code, so only the raw-code checks can
        // match.
        int action = 0;

        try {
            action = getGameAction(keyCode);
            // soft keys are passed on as -6 / -7
            switch (keyCode) {
                case -22:
                    if (!GameClock.paused) {
                        GameCore.moreGamesPanel.handleKey(-7);
                    }
                    break;
                case -21:
                    if (!GameClock.paused) {
                        GameCore.moreGamesPanel.handleKey(-6);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }


        // The checks run in priority order and set one bit: soft keys, # and * first, then game
        // actions, then number keys. A number key that the device maps to a game action therefore
        // sets the action bit, not its own.
        if (keyCode == 21 || keyCode == -21) {
            keyState |= 0x20;
        } else if (keyCode == 22 || keyCode == -22) {
            keyState |= 0x40;
        } else if (keyCode == KEY_POUND) {
            keyState |= 0x80;
        } else if (keyCode == KEY_STAR) {
            keyState |= 0x100;
        } else if (action == Canvas.UP) {
            keyState |= 0x1;
        } else if (action == Canvas.DOWN) {
            keyState |= 0x2;
        } else if (action == Canvas.LEFT) {
            keyState |= 0x4;

        } else if (action == Canvas.RIGHT) {
            keyState |= 0x8;

        } else if (action == Canvas.FIRE) {
            keyState |= 0x10;

        } else if (keyCode == KEY_NUM1) {
            keyState |= 0x200;
        } else if (keyCode == KEY_NUM2) {
            keyState |= 0x400;
        } else if (keyCode == KEY_NUM3) {
            keyState |= 0x800;
        } else if (keyCode == KEY_NUM4) {
            keyState |= 0x1000;
        } else if (keyCode == KEY_NUM7) {
            keyState |= 0x2000;
        } else if (keyCode == KEY_NUM9) {
            keyState |= 0x4000;
        } else if (keyCode == KEY_NUM0) {
            keyState |= 0x8000;
        }

        GameClock.notifyInput();
    }

    /**
     * Clears the bit that keyPressed set, in the same priority order. It is not blocked in state
     * 70, so releases there still clear bits.
     */
    public final void keyReleased(int keyCode) {

        if (keyCode == 21 || keyCode == -21) {
            keyState &= ~0x20;
        } else if (keyCode == 22 || keyCode == -22) {
            keyState &= ~0x40;
        } else if (keyCode == KEY_POUND) {
            keyState &= ~0x80;
        } else if (keyCode == KEY_STAR) {
            keyState &= ~0x100;
        } else {
            int action = getGameAction(keyCode);
            if (action == Canvas.UP) {
                keyState &= ~0x1;
            } else if (action == Canvas.DOWN) {
                keyState &= ~0x2;
            } else if (action == Canvas.LEFT) {
                keyState &= ~0x4;

            } else if (action == Canvas.RIGHT) {
                keyState &= ~0x8;
            } else if (action == Canvas.FIRE) {
                keyState &= ~0x10;
            } else if (keyCode == KEY_NUM1) {
                keyState &= ~0x200;
            } else if (keyCode == KEY_NUM2) {
                keyState &= ~0x400;
            } else if (keyCode == KEY_NUM3) {
                keyState &= ~0x800;
            } else if (keyCode == KEY_NUM4) {
                keyState &= ~0x1000;
            } else if (keyCode == KEY_NUM7) {
                keyState &= ~0x2000;
            } else if (keyCode == KEY_NUM9) {
                keyState &= ~0x4000;
            } else if (keyCode == KEY_NUM0) {
                keyState &= ~0x8000;
            }
        }
    }

    /**
     * bit is an index into keyState; for example 4 tests mask 0x10, the FIRE bit. With consume
     * true a held key reports true once, then false until pressed again; XOR clears the bit
     * because it is known to be set.
     */
    static boolean consumeKey(byte bit, boolean consume) {

        boolean state = (keyState & (1 << bit )) != 0;

        if (state && consume) {
            keyState ^= 1 << bit ;
        }
        return state;
    }

    protected final void hideNotify() {
        GameClock.pause();
    }

    protected final void showNotify() {
        GameClock.resume();
    }

    /**
     * The first exception from the device call clears vibrateOn, so later calls do nothing.
     */
    static void vibrate(int millis) {
        try {
            if (vibrateAvailable && vibrateOn) {
                GameClock.display.vibrate(millis);
            }
        } catch (Exception e) {
            vibrateOn = false;
        }
    }
}
