/*
 * Shows an image over a ShieldDrawable background and pulses the drawable's outline.
 * updateAnimation starts one repeating animator when the view is attached, its window is visible
 * and animations are enabled. Otherwise it cancels the animator and resets the outline to 0.75.
 * Attaching and window-visibility changes call it, and detaching always cancels.
 */
package app.scan;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fendeno.shield.MainActivity;
import com.fendeno.shield.direct.R;

public final class ShieldIconView extends FrameLayout {
   public final boolean animate;
   public final ShieldDrawable drawable = new ShieldDrawable();
   public ValueAnimator pulseAnimator;

   public ShieldIconView(MainActivity activity, boolean animate) {
      super(activity);
      this.animate = animate;
      // Accessibility services skip both this view and its image.
      this.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      this.setBackground(this.drawable);
      ImageView image = new ImageView(activity);
      image.setImageResource(R.drawable.guardian_crow);
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // Fills the frame and is centred; the top and right margins shift the image down and to the
      // left.
      LayoutParams params = new FrameLayout.LayoutParams(-1, -1, 17);
      params.setMargins(0, ShieldUi.dp(activity, 14.0F), ShieldUi.dp(activity, 5.0F), 0);
      this.addView(image, params);
   }

   // Pulses the outline only while visible and animations are enabled.
   public final void updateAnimation() {
      // drawable is null only if this runs from the superclass constructor, before the field
      // initialisers.
      if (this.drawable != null) {
         if (this.animate
            && this.isAttachedToWindow()
            && this.getWindowVisibility() == VISIBLE
            && ValueAnimator.areAnimatorsEnabled()) {
            // An animator that already exists is kept, so repeated calls do not restart the pulse.
            if (this.pulseAnimator == null) {
               this.pulseAnimator = ValueAnimator.ofFloat(new float[]{0.45F, 0.95F});
               this.pulseAnimator.setDuration(2600L);
               this.pulseAnimator.setRepeatCount(-1);
               // Mode 2 reverses each cycle, so alpha goes from 0.45 to 0.95 and back, 2600 ms
               // each way, without end.
               this.pulseAnimator.setRepeatMode(2);
               this.pulseAnimator.addUpdateListener(new PulseUpdateListener(this));
               this.pulseAnimator.start();
            }
         } else {
            ValueAnimator animator = this.pulseAnimator;
            if (animator != null) {
               animator.cancel();
               // Removing the listeners drops the animator's reference to this view.
               this.pulseAnimator.removeAllUpdateListeners();
               this.pulseAnimator = null;
            }

            drawable.alpha = 0.75F;
            drawable.invalidateSelf();
         }
      }
   }

   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      this.updateAnimation();
   }

   public final void onDetachedFromWindow() {
      // Stopped before super so no frame updates a detached view.
      ValueAnimator animator = this.pulseAnimator;
      if (animator != null) {
         animator.cancel();
         this.pulseAnimator.removeAllUpdateListeners();
         this.pulseAnimator = null;
      }

      drawable.alpha = 0.75F;
      drawable.invalidateSelf();
      super.onDetachedFromWindow();
   }

   public final void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      this.updateAnimation();
   }
}
