package com.daasuu.library.callback;

/**
 * Stand-in for FPSAnimator's AnimCallBack (com.daasuu.library.callback, served by no registry):
 * called when a motion reaches its event (a parabolic motion hitting the bottom).
 */
public interface AnimCallBack {
    void call();
}
