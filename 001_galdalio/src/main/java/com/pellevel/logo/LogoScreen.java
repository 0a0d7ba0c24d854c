/*
 * Plays a splash of up to four frames, /l/0.png to /l/3.png, each held about 0.9 seconds. run
 * blocks its caller: it loads a frame, paints it at once and then waits. paint draws only while
 * splashImage is set. The key, pointer and hideNotify handlers cut the wait short through
 * skipTimer.
 */
package com.pellevel.logo;

import com.pellevel.ui.BaseCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen extends BaseCanvas implements Runnable {
    public Image splashImage;
    public int frameIndex;
    public int skipTimer;

    public LogoScreen() {
        frameIndex = 0;
        skipTimer = 0;
    }

    public final void run() {
        do {
            try {
                splashImage = Image.createImage(new StringBuffer().append("/l/").append(frameIndex++).append(".png").toString());
            } catch (Exception e) {
                // ignore
            }
            if (splashImage != null) {
                repaint();
                serviceRepaints();
                skipTimer = 0;
            }

            // From 0 this loop sleeps nine times, about 900 ms. After a skip sets 100, it ends
            // after the current sleep. A frame that fails to load leaves skipTimer above 8, so
            // that frame costs one 100 ms sleep.
            do {
                sleepQuietly(100);
                skipTimer++;
            } while (skipTimer <= 8);

            splashImage = null;
        } while (frameIndex < 4);
    }

    private static void sleepQuietly(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            // ignore
        }
    }

    protected final void paint(Graphics graphics) {
        if (splashImage != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 1000, 1000);
            // The frame is centred on both axes.
            graphics.drawImage(splashImage, getWidth() / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    protected final void keyPressed(int keyCode) {
        hideNotify();
    }

    protected final void pointerPressed(int x, int y) {
        hideNotify();
    }

    // Any key, touch or loss of focus skips the current splash frame
    protected final void hideNotify() {
        skipTimer = 100;
    }
}
