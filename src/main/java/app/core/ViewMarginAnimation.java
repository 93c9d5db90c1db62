/*
 * Collapses or expands a view inside a LinearLayout by pairing a vertical scale with a bottom
 * margin that changes by the same share of the view's height.
 */
package app.core;

import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Scales a view vertically while animating its bottom margin, optionally hiding it at the end.
 */
public class ViewMarginAnimation extends ScaleAnimation {

   public int startBottomMargin;
   public int endBottomMargin;
   public View target;
   public boolean hideWhenDone = false;
   public LinearLayout.LayoutParams params;
   
   public ViewMarginAnimation(LinearLayout view, float startScaleY, float endScaleY, long duration, int matchParentHeight, boolean hide) {
      super(1,1,startScaleY,endScaleY);
      setDuration(duration);
      target = view;
      hideWhenDone = hide;
      params = (LinearLayout.LayoutParams)view.getLayoutParams();

      // fall back to the given height when the view has not been laid out yet
      float defaultHeight = target.getHeight();
      if(defaultHeight == 0) {
         defaultHeight = matchParentHeight;
      }

      // With height 200 and startScaleY 0, startLessOne is -200, so the bottom margin pulls the
      // following views up by the height the scaled view no longer shows; a scale of 1 adds
      // nothing.
      int startLessOne = (int)((startScaleY-1)*  defaultHeight);
      int endLessOne = (int)((endScaleY-1)*  defaultHeight);
      startBottomMargin = startLessOne+params.bottomMargin;
      endBottomMargin = endLessOne+params.bottomMargin;
      // Applied at once so the first frame already uses the start margin.
      setInterpolatedMargin(0);
      target.setVisibility(View.VISIBLE);
   }

   public final void setInterpolatedMargin(float progress) {
      // Linear between the two margins: at progress 0.5 between -200 and 0 the margin is -100.
      int margin = startBottomMargin + (int)((endBottomMargin - startBottomMargin) * progress);
      params.setMargins(params.leftMargin,params.topMargin,params.rightMargin,margin);
   }

   @Override
   public void applyTransformation(float interpolatedTime, Transformation t) {
      super.applyTransformation(interpolatedTime,t);
      if(interpolatedTime < 1.0f) {
         setInterpolatedMargin(interpolatedTime);
         target.getParent().requestLayout();
      } else {
         if(hideWhenDone) {
            target.setVisibility(View.GONE);
         }
         // At the end all four margins are set to zero instead of being restored to their earlier
         // values.
         params.setMargins(0,0,0,0);
         target.getParent().requestLayout();
      }
   }
}
