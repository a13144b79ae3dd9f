package com.daasuu.library;

import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for FPSAnimator's Container (com.daasuu.library, served by no registry): a group of
 * DisplayObjects drawn in the order they were added. Children may be added and removed from any
 * thread, also while a frame is drawn.
 */
public class Container extends DisplayBase {
    private final List<DisplayObject> children = new CopyOnWriteArrayList<DisplayObject>();

    public void addChild(DisplayObject child) {
        children.add(child);
    }

    public void removeChild(DisplayObject child) {
        children.remove(child);
    }

    public void removeAllChildren() {
        children.clear();
    }

    @Override
    void tick(Canvas canvas, int height) {
        for (DisplayObject child : children)
            child.tick(canvas, height);
    }
}
