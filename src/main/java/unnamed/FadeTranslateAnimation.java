/*
 * Adds a linear alpha fade to TranslateAnimation. The base class computes the movement, and this
 * subclass then sets the alpha on the same Transformation.
 */
package unnamed;

import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

/**
 * A {@link TranslateAnimation} that also fades the alpha from
 * {@code startAlpha} to {@code endAlpha}.
 */
public class FadeTranslateAnimation extends TranslateAnimation {
	private float fromAlpha;
	private float toAlpha;

	public FadeTranslateAnimation(float startAlpha, float endAlpha, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
		super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		this.fromAlpha = startAlpha;
		this.toAlpha = endAlpha;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		super.applyTransformation(interpolatedTime, transformation);
		// Interpolating from 1 to 0, an interpolatedTime of 0.25 gives 0.75. The time is already
		// eased, because the framework passes the interpolator's output here.
		float alpha = fromAlpha + ((toAlpha - fromAlpha) * interpolatedTime);
		transformation.setAlpha(alpha);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}
}
