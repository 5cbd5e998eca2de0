/*
 * Copies each animated float into the shield drawable's alpha field and invalidates the drawable,
 * so the outline is redrawn at the new strength each frame.
 */
package app.scan;

import android.animation.ValueAnimator;

public final class PulseUpdateListener implements ValueAnimator.AnimatorUpdateListener {
   public final ShieldIconView view;

   public PulseUpdateListener(ShieldIconView view) {
      this.view = view;
   }

   public final void onAnimationUpdate(ValueAnimator animator) {
      ShieldDrawable drawable = this.view.drawable;
      drawable.alpha = ((Float)animator.getAnimatedValue()).floatValue();
      drawable.invalidateSelf();
   }
}
