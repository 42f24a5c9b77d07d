/*
 * Stand-in for the device vendor's full-screen canvas, which no package registry serves: a plain
 * MIDP Canvas switched to full-screen mode, so the game draws on the whole display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
