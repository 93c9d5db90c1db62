/*
 * Swaps the screen content held in the activity's ViewFlipper. showContent inflates a layout,
 * gives its AdLayout group to the AdManager, then either replaces the flipper's children at once
 * or animates the new view in or the old one out. The transitioning flag is shared between
 * showContent and the animation listeners. It blocks overlapping calls and is cleared when the
 * instant replace finishes or when an animated switch removes the old child. Callers get false
 * while a switch is still running.
 */
package app.core;

import logging.AppLog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.melmerel.othello.AdManager;
import com.melmerel.othello.MainActivity;
import com.melmerel.othello.R;

public class ContentSwitcher {

    public MainActivity activity;

    public boolean transitioning;

    public ContentSwitcher(MainActivity activity) {
        this.activity = activity;
    }

    // showAnim: 0 = replace without animation, 1 = slide in from the left, 2 = slide out to the right
    public boolean showContent(int resource, int showAnim, boolean showAd) {
        // Returns false without touching the views while an earlier animated switch is unfinished.
        if (transitioning) {
            return false;
        }
        this.transitioning = true;
        AppLog.log("showing content with showAnim=" + showAnim + " adVisible=" + showAd);
        AdManager adManager = this.activity.getAdManager();
        // reset runs before attachLayout and setVisible, so the ad layout bound here comes from
        // the view about to appear.
        adManager.reset();
        final ViewFlipper flipper = (ViewFlipper) this.activity.findViewById(R.id.viewFlipper);
        LayoutInflater layoutInflater = this.activity.getLayoutInflater();
        // Inflated without a parent, so the view is not attached until a branch below adds it to
        // the flipper.
        View viewToLoad = layoutInflater.inflate(resource, null, false);
        // findViewById returns null when the layout has no AdLayout view, and attachLayout then
        // receives null.
        ViewGroup adsLayout = (ViewGroup) viewToLoad.findViewById(R.id.AdLayout);
        adManager.attachLayout(adsLayout);
        adManager.setVisible(showAd);
        // Mode 0 clears the flipper and adds the new view synchronously, so the flag is cleared
        // right away.
        if (showAnim == 0) {
            flipper.removeAllViews();
            flipper.addView(viewToLoad);
            this.transitioning = false;
        } else if (showAnim == 1) {
            // Mode 1 appends the new view after the current one and moves forward to it. The old
            // view, still at index 0, stays under a no-op out animation while the new one slides
            // in.
            flipper.addView(viewToLoad);
            flipper.setOutAnimation(this.activity, R.anim.no_op);
            flipper.setInAnimation(this.activity, R.anim.slide_in_left);
            // The listener goes on the in animation in both modes, so its end marks the whole
            // switch complete.
            flipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Cleanup is posted to the flipper's message queue, so the child removal runs
                    // after this callback returns.
                    flipper.post(() -> finishTransition(flipper));
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                // Clears both animations so later changes to the flipper do not animate, then
                // drops the old view at index 0.
                public final void finishTransition(ViewFlipper flipper) {
                    AppLog.log("Animation complete - remove item 0");
                    flipper.setOutAnimation(null);
                    flipper.setInAnimation(null);
                    flipper.removeViewAt(0);
                    transitioning = false;
                }

            });
            flipper.showNext();
        } else if (showAnim == 2) {
            // Mode 2 inserts the new view at index 0, in front of the current one, and steps back
            // to it while the old view slides out to the right.
            flipper.addView(viewToLoad,0);
            flipper.setOutAnimation(this.activity, R.anim.slide_out_right);
            flipper.setInAnimation(this.activity, R.anim.no_op);
            flipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    flipper.post(() -> finishTransition(flipper));
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                public final void finishTransition(ViewFlipper flipper) {
                    AppLog.log("Animation complete - remove item 1");
                    flipper.setOutAnimation(null);
                    flipper.setInAnimation(null);
                    // The insert at index 0 pushed the old view to index 1, so that index is
                    // removed.
                    flipper.removeViewAt(1);
                    transitioning = false;
                }

            });
            flipper.showPrevious();
        }
        return true;
    }
}
