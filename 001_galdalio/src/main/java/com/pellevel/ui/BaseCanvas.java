package com.pellevel.ui;

import javax.microedition.lcdui.Canvas;

/**
 * The studio's canvas base: full screen, since the games lay out the whole screen and draw their
 * own soft-key labels.
 */
public abstract class BaseCanvas extends Canvas {
    protected BaseCanvas() {
        setFullScreenMode(true);
    }
}
