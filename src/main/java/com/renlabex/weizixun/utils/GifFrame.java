/*
 * Holds one frame's bitmap and its delay in milliseconds, and links to the following frame through
 * nextFrame.
 */
package com.renlabex.weizixun.utils;

import android.graphics.Bitmap;

public class GifFrame {
    public Bitmap image; // 当前帧
    public int delay;  // 毫秒延迟
    public GifFrame nextFrame = null;
 
    public GifFrame(Bitmap im, int del) {
        image = im;
        delay = del;
    }
}
