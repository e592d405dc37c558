/*
 * Callback interface that reports a parse status and a frame index.
 */
package com.renlabex.weizixun.utils;

public interface GifAction{
	
	public void parseOk(boolean parseStatus,int frameIndex);
}
