package com.daasuu.library;

import android.graphics.Canvas;

import com.daasuu.library.callback.AnimCallBack;
import com.daasuu.library.drawer.Drawer;

/**
 * Stand-in for FPSAnimator's DisplayObject (com.daasuu.library, served by no registry): one
 * drawer (text, bitmap or sprite sheet) at a position, either standing still (tween) or thrown
 * on a parabola under gravity (parabolic). Built with with(drawer).tween()/.parabolic() ... end().
 */
public class DisplayObject extends DisplayBase {
    /** Pixels per frame added to the vertical speed of a parabolic motion. */
    private static final float GRAVITY = 2f;
    /** Part of the speed kept when a parabolic motion rebounds from the bottom. */
    private static final float REBOUND = 0.7f;

    private Drawer drawer;
    private float x;
    private float y;
    private boolean moving;
    private float velocityX;
    private float velocityY;
    private boolean reboundBottom;
    private AnimCallBack bottomHitCallback;
    private boolean atBottom;

    public Composer with(Drawer drawer) {
        this.drawer = drawer;
        return new Composer();
    }

    @Override
    void tick(Canvas canvas, int height) {
        if (drawer == null)
            return;
        if (moving && !atBottom) {
            float bottomBefore = y + drawer.getHeight();
            x += velocityX;
            velocityY += GRAVITY;
            y += velocityY;
            // the frame on which it comes down through the bottom edge
            if (velocityY > 0 && bottomBefore < height && y + drawer.getHeight() >= height) {
                if (reboundBottom) {
                    y = height - drawer.getHeight();
                    velocityY = -velocityY * REBOUND;
                    if (-velocityY < GRAVITY)
                        atBottom = true;
                }
                if (bottomHitCallback != null)
                    bottomHitCallback.call();
            }
        }
        drawer.tick();
        if (canvas != null)
            drawer.draw(canvas, x, y);
    }

    public class Composer {

        public Tween tween() {
            moving = false;
            return new Tween();
        }

        public Parabolic parabolic() {
            moving = false;
            return new Parabolic();
        }
    }

    /** A drawer standing at one place. */
    public class Tween {

        public Tween transform(float x, float y) {
            DisplayObject.this.x = x;
            DisplayObject.this.y = y;
            return this;
        }

        public DisplayObject end() {
            return DisplayObject.this;
        }
    }

    /** A drawer thrown from its start: constant horizontal speed, vertical speed under gravity. */
    public class Parabolic {

        public Parabolic transform(float x, float y) {
            DisplayObject.this.x = x;
            DisplayObject.this.y = y;
            return this;
        }

        public Parabolic initialVelocityY(float velocity) {
            velocityY = velocity;
            return this;
        }

        public Parabolic accelerationX(float speed) {
            velocityX = speed;
            return this;
        }

        public Parabolic reboundBottom(boolean rebound) {
            reboundBottom = rebound;
            return this;
        }

        public Parabolic bottomHitCallback(AnimCallBack callback) {
            bottomHitCallback = callback;
            return this;
        }

        public DisplayObject end() {
            moving = true;
            return DisplayObject.this;
        }
    }
}
