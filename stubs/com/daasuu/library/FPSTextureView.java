package com.daasuu.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for FPSAnimator's FPSTextureView (com.daasuu.library, served by no registry): a
 * transparent TextureView that, once tickStart() is called, moves and draws its children 30 times
 * a second on a timer thread until it leaves the window. Children may be added and removed from
 * any thread.
 */
public class FPSTextureView extends TextureView {
    private static final int FPS = 30;

    private final List<DisplayBase> children = new CopyOnWriteArrayList<DisplayBase>();
    private Timer ticker;

    public FPSTextureView(Context context) {
        this(context, null);
    }

    public FPSTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FPSTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOpaque(false);
    }

    public FPSTextureView addChild(DisplayBase child) {
        children.add(child);
        return this;
    }

    public void removeChild(DisplayBase child) {
        children.remove(child);
    }

    public void removeAllChildren() {
        children.clear();
    }

    public synchronized void tickStart() {
        if (ticker != null)
            return;
        ticker = new Timer("FPSTextureView", true);
        ticker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                frame();
            }
        }, 0, 1000 / FPS);
    }

    private void frame() {
        Canvas canvas = isAvailable() ? lockCanvas() : null;
        if (canvas != null)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (DisplayBase child : children)
            child.tick(canvas, getHeight());
        if (canvas != null)
            unlockCanvasAndPost(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (this) {
            if (ticker != null) {
                ticker.cancel();
                ticker = null;
            }
        }
        super.onDetachedFromWindow();
    }
}
