/*
 * Gives each animation frame a rotation about the vertical axis through a fixed point, using a
 * Camera for the 3D view. Angle and depth are both interpolated linearly from t, and the Camera
 * exists only after initialize, which the framework calls before any frame.
 */
package unnamed;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through (centerX, centerY) from one angle to another,
 * moving it away by depthZ on the way: towards the depth when reverse is set, back from it
 * otherwise.
 */
public class FlipAnimation extends Animation {
	final float fromDegrees, toDegrees, centerX, centerY, depthZ;
	final boolean reverse;
	Camera camera;

	public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// Made here, not in the constructor, so each run starts with a new camera.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float t, Transformation transformation) {
		final Matrix matrix = transformation.getMatrix();
		camera.save();
		// Reverse moves from depth 0 at the start to depthZ at the end; otherwise it starts at
		// depthZ and comes back to 0.
		camera.translate(0.0f, 0.0f, depthZ * (reverse ? t : 1.0f - t));
		// The angle is linear in t: 0 to 90 degrees gives 45 at t 0.5.
		camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * t);
		camera.getMatrix(matrix);
		// Restoring undoes this frame's translate and rotate, so frames never add up.
		camera.restore();
		matrix.preTranslate(-centerX, -centerY);
		// The two translations move (centerX, centerY) to the origin before the rotation and back
		// after it, so the view turns about that point.
		matrix.postTranslate(centerX, centerY);
	}
}
