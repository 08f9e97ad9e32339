/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package
 * registry serves: a Canvas that covers the whole screen and hands the soft keys to
 * keyPressed. Here it only turns MIDP 2.0 full-screen mode on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
