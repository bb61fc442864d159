// Stand-in for the Nokia UI API's full-screen canvas (com.nokia.mid.ui.FullCanvas), which no
// package registry serves. It is a plain MIDP Canvas that asks for the whole screen; painting and
// key handling are left to the subclass.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added here, unlike Nokia's FullCanvas, whose addCommand throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
