import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable{
    private boolean running = false;

    private static String message;

    private static int messageY;


    static Graphics graphics;

    // Frame rate limit used by the main loop; -1 falls back to a fixed 100 ms frame
    static int __TimeDiv = -1;

    private static long lastFrameTime;

    private long loopStartTime;

    static byte[] keyStates;
    static byte[] keyStateB;

    static short[] shortTable;

    static int
            mouseX,
            mouseY,

    eventCount,
            screenState,

    subState,

    topBarHeight,

    bottomBarHeight,

    pressedKeys;

    static boolean stateFlag,

    forceRedraw,

    fullScreenPending,

    soundEnabled,

    initialized,

    needsRefresh;

    static long
            nowMillis,

    frameCount,

    frameDelta,

    clockMillis;

    final void enterState() throws Exception {
        setState(4);
    }

    GameCanvas() {

        running = false;

        // Both arrays hold 15 entries, one for each index mapKey can return.
        keyStates = new byte[15];

        keyStateB = new byte[15];

        setState(0);



        forceRedraw = true;
    }

    public final void hideNotify() {
        eventCount += 8;
        forceRedraw = true;
        // Both key arrays are cleared, so no key stays held across the hide.
        clearKeys();
        try {
            GloftDEHO.onHide(0);
            return;
        } catch(Exception _e) {
            return;
        }
    }

    public final void showNotify() {
        eventCount += 4;
        if ( screenState == 48 && subState != 165)
        {
            needsRefresh = true;
        }

        forceRedraw = true;

        soundEnabled = true;

        try {
            if (screenState != 49) {
                GloftDEHO.onShow(0);
            }
        } catch (Exception e) {
            // Ignore any exceptions that may occur
        }

    }

    final void resetScreen() {
        eventCount += 2;

        if(fullScreenPending) {
            fullScreenPending = false;
            setFullScreenMode(true);
        }
        forceRedraw = true;
        soundEnabled = true;
        clearKeys();

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 116);
        repaint();
    }

    final void stop() {
        screenState = -1;
    }


    public final void run() {
        try {
            GloftDEHO.canvas.setCommandListener(null);
            ((Canvas) GloftDEHO.canvas).setFullScreenMode(true);

            running = true;
            // The loop ends once screenState is negative, for example after stop(), and then the
            // app is destroyed.
            while(screenState >= 0) {

                loopStartTime = System.currentTimeMillis();

                if(!fullScreenPending) {
                    repaint();
                    serviceRepaints();
                }

                long delta;
                if ((delta = System.currentTimeMillis() - loopStartTime) > 0L) {
                    if (__TimeDiv != -1) {
                        // With __TimeDiv at 20, each frame waits at least 1000 / 20 = 50 ms.
                        while (delta < 1000 / __TimeDiv) {
                            Thread.yield();
                            delta = System.currentTimeMillis() - loopStartTime;
                        }
                    } else {
                        while (delta < 100) {
                            Thread.yield();
                            delta = System.currentTimeMillis() - loopStartTime;
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Handle any exceptions that may occur
        }

        GloftDEHO.instance.destroyApp(true);
    }


    public final void paint(Graphics g) {
        try {
            drawFrame(g);
        } catch (Throwable e2) {
            graphics.drawString(e2.toString(), 1, 0, Graphics.TOP | Graphics.LEFT);
        }
    }


    final void drawFrame(Graphics g) {
        if (!running) {
            return;
        }

        if (fullScreenPending) {
            return;
        }

        long currentFrameTime = nowMillis = System.currentTimeMillis();

        frameDelta = currentFrameTime - lastFrameTime;

        // A backwards clock or a gap of 5 s or more counts as one 66 ms step, so clockMillis does
        // not jump.
        if (frameDelta < 0L || frameDelta >= 5000L) {

            frameDelta = 66L;
        }

        lastFrameTime = currentFrameTime;

        clockMillis += frameDelta;

        ++frameCount;

        try {

            graphics = g;

            updateState();



        } catch (Exception e3) {

        }



        if(message != null && message.length() > 0) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            g.fillRect(0, messageY, getWidth(), g.getFont().getHeight());
            g.setColor(255, 255, 255);
            g.drawString(message, 1, messageY, Graphics.TOP | Graphics.LEFT);
        }
        // Key states are copied after updateState, so the next frame's logic sees this frame's
        // input.
        updateKeys();

        soundEnabled = false;
        if(initialized) {
            clearOverlay();
        }
        Log.draw(graphics);
    }

    /**
     * A key already counted as held is ignored, so auto-repeated presses do not restart its count.
     * A release not yet seen by updateKeys is dropped and the key starts again at 1.
     */
    protected final void keyPressed(int k) {
        int key = mapKey(k);

        if (keyStateB[key] > 0) {
            return;
        }
        if (keyStateB[key] < 0) {
            keyStateB[key] = 0;
        }

        if(keyStateB[key] < 126) {
            ++keyStateB[key];
        }
    }

    protected final void keyReleased(int k) {
        int key = mapKey(k);
        // Negating keeps the held count while marking a release; updateKeys shows it for one frame
        // and then clears it.
        if(keyStateB[key] > 0) {
            keyStateB[key] *= -1;
        }
    }


    /**
     * Every result lies in 0..14, matching the 15-slot key arrays; 0 means the code is unmapped.
     */
    final int mapKey(int k) {
        if (k == -21 || k == 21) {
            return 13;
        }

        if (k == -22 || k == 22) {
            return 14;
        }
        // If getGameAction throws, the raw-code table below still maps the key.
        try {
            int gameAction;
            if((gameAction = getGameAction(k)) == 1) {
                return 1;
            }
            if(gameAction == 2) {
                return 3;
            }
            if(gameAction == 5) {
                return 4;
            }
            if(gameAction == 6) {
                return 2;
            }
            if(gameAction == 8) {
                return 5;
            }
        } catch(Exception e4) {
        }
        // Math.abs lets negative codes map the same way as positive ones.
        switch(Math.abs(k)) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 5:
                return 4;
            case 6:
                return 2;
            case 35:
                return 12;
            case 42:
                return 11;
            case 48:
                return 6;
            case 49:
                return 7;
            case 50:
                return 1;
            case 51:
                return 8;
            case 52:
                return 3;
            case 53:
                return 5;
            case 54:
                return 4;
            case 55:
                return 9;
            case 56:
                return 2;
            case 57:
                return 10;
        }
        return 0;
    }

    // Positive key states count the frames a key is held, negative ones mark a release
    final void updateKeys() {
        for(int i = 0; i < 15; ++i) {
            keyStates[i] = keyStateB[i];

            if(keyStateB[i] != 0) {
                if(keyStateB[i] < 0) {
                    keyStateB[i] = 0;
                } else if(keyStateB[i] < 126) {
                    ++keyStateB[i];

                    // Indices 13 and 14 come from codes ±21 and ±22. They turn negative after one
                    // frame, so each press reads as held for one frame and released on the next,
                    // however long the key is held.
                    if (i >= 13) {
                        keyStateB[i] *= -1;
                    }
                }
            }
        }
    }

    static final void clearKeys() {

        for(int i = 0; i < 15; ++i) {
            keyStates[i] = 0;

            keyStateB[i] = 0;
        }
    }
}
