/*
 * A scroll view reports its scroll offsets and layout bounds here, so a linked view can copy them.
 */
package com.renvorio.doforms.android.listeners;

/**
 * Lets linked scroll views follow each other's scrolling and layout.
 */
public interface ScrollViewListener
{
	void onScrollChanged(int x,int y,int oldx,int oldy);
	void onLayout(boolean changed,int l,int t,int r,int b);
}
