/*
 * Immutable holder for one view animation: the target view, a technique from the imported
 * animations library, two int timing values and an optional listener. Fields are set only by the
 * constructors, and the getters return them as stored.
 */
package jwtc.android.chess.view_helper;

import android.animation.Animator;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;

public class YoyoAnimationInfo {
    private int wait;
    private int delay;
    private View view;
    private Techniques tech;
    private Animator.AnimatorListener callBack;

    /**
     * This form leaves the listener null.
     */
    public YoyoAnimationInfo(int _wait, int _delay, View _view, Techniques _tech) {
        this.wait = _wait;
        this.delay = _delay;
        this.view = _view;
        this.tech = _tech;
        this.callBack = null;
    }

    public YoyoAnimationInfo(int _wait, int _delay, View _view, Techniques _tech, Animator.AnimatorListener _callBack) {
        this.wait = _wait;
        this.delay = _delay;
        this.view = _view;
        this.tech = _tech;
        this.callBack = _callBack;
    }

    public int getWait() {
        return wait;
    }

    public int getDelay() {
        return delay;
    }

    public View getView() {
        return view;
    }

    public Techniques getTech() {
        return tech;
    }

    public Animator.AnimatorListener getCallBack() {
        return callBack;
    }
}
