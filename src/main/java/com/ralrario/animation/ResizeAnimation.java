/*
 * Animates a view's layout width, height or both by rewriting its LayoutParams on each frame. The
 * factories choose which sizes change, the constructor captures the start sizes, and
 * applyTransformation interpolates toward the targets and requests a layout.
 */
package com.ralrario.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {

  /**
   * Sentinel meaning "keep this dimension": Float.MIN_VALUE is the smallest positive float, so a
   * real target of 0 is not mistaken for it.
   */
  private static float IGNORE_ANIMATION = Float.MIN_VALUE;

  private float mFromHeight;
  private float mToHeight;

  private float mFromWidth;
  private float mToWidth;

  private View mView;

  /**
   * Start sizes are read here rather than when the animation starts, so layout changes made in
   * between are ignored; a null duration throws when unboxed.
   */
  private ResizeAnimation(View v, float toWidth, float toHeight, Integer duration) {
    mToHeight = toHeight;
    mToWidth = toWidth;

    ViewGroup.LayoutParams params = v.getLayoutParams();
    this.mFromHeight = params.height;
    this.mFromWidth = params.width;

    if(toHeight == IGNORE_ANIMATION) {
      this.mToHeight = this.mFromHeight;
    }
    if(toWidth == IGNORE_ANIMATION) {
      this.mToWidth = this.mFromWidth;
    }

    mView = v;
    setDuration(duration);
  }

  public static ResizeAnimation widthOnly(View v, float toWidth, Integer duration) {
    return new ResizeAnimation(v, toWidth, IGNORE_ANIMATION, duration);
  }

  public static ResizeAnimation heightOnly(View v, float toHeight, Integer duration) {
    return new ResizeAnimation(v, IGNORE_ANIMATION, toHeight, duration);
  }

  public static ResizeAnimation both(View v, float toWidth, float toHeight, Integer duration) {
    return new ResizeAnimation(v, toWidth, toHeight, duration);
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // Linear blend from start to target: going from 100 to 300 at interpolatedTime 0.25 gives 150,
    // and the int cast below truncates fractions.
    float height = (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
    float width = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;

    ViewGroup.LayoutParams p = mView.getLayoutParams();

    p.height = (int) height;
    p.width = (int) width;

    mView.requestLayout();
  }

  @Override
  public void initialize(int width, int height, int parentWidth, int parentHeight) {
    super.initialize(width, height, parentWidth, parentHeight);
  }

  @Override
  public boolean willChangeBounds() {
    // Tells the framework that this animation changes the view's bounds.
    return true;
  }


}
