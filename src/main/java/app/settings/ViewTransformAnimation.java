/*
 * Gives a view an alpha, pivot, rotation, scale and translation by attaching an animation that
 * applies them as a matrix on every draw, with at most one cached instance per view. Each geometry
 * setter first records the view's current on-screen bounds, then changes the value, then
 * invalidates the union of the old and new bounds in the parent, so both the area being left and
 * the area being entered are redrawn. applyTransformation builds the matrix from the stored values
 * each time it is called, so the values themselves are the only state kept.
 */
package app.settings;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Animation attached to a view that keeps its alpha, pivot, rotation, scale and translation
 * and applies them as the view's transformation.
 */
public final class ViewTransformAnimation extends Animation {

	/**
	 * Parses the legacy string form of the SDK level; levels below 11 make this true.
	 */
	public static final boolean isPreHoneycomb = Integer.valueOf(Build.VERSION.SDK) < 11;

	/**
	 * Weak keys let a view be collected while its entry is still in the map.
	 */
	private static final WeakHashMap<View, ViewTransformAnimation> animations = new WeakHashMap<View, ViewTransformAnimation>();

	private final WeakReference<View> view;
	private final Camera camera = new Camera();

	private float alpha = 1;
	private float pivotX;
	private float pivotY;
	private float rotationX;
	private float rotationY;
	private float rotationZ;
	private float scaleX = 1;
	private float scaleY = 1;
	private float translationX;
	private float translationY;

	private boolean pivotSet;

	private final RectF boundsCache = new RectF();
	private final RectF tempRect = new RectF();
	private final Matrix matrix = new Matrix();

	/**
	 * A zero duration combined with fill-after keeps the transformation applied from the first
	 * frame onward.
	 */
	private ViewTransformAnimation(View view) {
		setDuration(0);
		setFillAfter(true);
		view.setAnimation(this);
		this.view = new WeakReference<View>(view);
	}

	// Reuses the cached instance only while it is still the view's current animation.
	public static ViewTransformAnimation getOrCreate(View view) {
		// A new instance starts from default values, so transforms stored in a replaced animation
		// are not carried over.
		ViewTransformAnimation animation = animations.get(view);
		if (animation == null || animation != view.getAnimation()) {
			animation = new ViewTransformAnimation(view);
			animations.put(view, animation);
		}
		return animation;
	}

	/**
	 * Builds the transform in this order: rotation about the pivot, then scale about the pivot,
	 * then translation.
	 */
	private void applyMatrix(Matrix matrix, View view) {
		final float w = view.getWidth();
		final float h = view.getHeight();
		// Without an explicit pivot, the view's centre is used.
		final float pivotX = pivotSet ? this.pivotX : w / 2;
		final float pivotY = pivotSet ? this.pivotY : h / 2;
		final float rotationX = this.rotationX;
		final float rotationY = this.rotationY;
		final float rotationZ = this.rotationZ;
		if (rotationX != 0 || rotationY != 0 || rotationZ != 0) {
			final Camera camera = this.camera;
			camera.save();
			camera.rotateX(rotationX);
			camera.rotateY(rotationY);
			camera.rotateZ(-rotationZ);
			camera.getMatrix(matrix);
			camera.restore();
			// Moving the pivot to the origin before the rotation and back after it makes the
			// rotation happen about the pivot.
			matrix.preTranslate(-pivotX, -pivotY);
			matrix.postTranslate(pivotX, pivotY);
		}
		final float scaleX = this.scaleX;
		final float scaleY = this.scaleY;
		if (scaleX != 1 || scaleY != 1) {
			// Scale example: with width 100, pivot 50 and scaleX 2, the correction is
			// -0.5·(200-100) = -50, so point 50 maps to 100-50 = 50 and the pivot stays put.
			final float dpivotX = pivotX / w;
			final float dpivotY = pivotY / h;
			matrix.postScale(scaleX, scaleY);
			matrix.postTranslate(-dpivotX * (scaleX * w - w), -dpivotY * (scaleY * h - h));
		}
		matrix.postTranslate(translationX, translationY);
	}

	/**
	 * Gives the area the transformed view covers, in the parent's coordinates.
	 */
	private void computeBounds(RectF bounds, View view) {
		bounds.set(0, 0, view.getWidth(), view.getHeight());
		final Matrix matrix = this.matrix;
		matrix.reset();
		applyMatrix(matrix, view);
		matrix.mapRect(bounds);
		bounds.offset(view.getLeft(), view.getTop());

		// Ensures left <= right and top <= bottom before the rectangle is used for union and
		// invalidation.
		if (bounds.right < bounds.left) {
			final float f = bounds.right;
			bounds.right = bounds.left;
			bounds.left = f;
		}
		if (bounds.bottom < bounds.top) {
			final float f = bounds.top;
			bounds.top = bounds.bottom;
			bounds.bottom = f;
		}
	}

	/**
	 * Invalidates the union of the new bounds and the bounds saved by updateBounds, rounded
	 * outward to whole pixels so fractional edges are still redrawn.
	 */
	private void invalidateBounds() {
		final View view = this.view.get();
		if (view != null && view.getParent() != null) {
			//set up a rectangle to possibly use to avoid memory allocations
			final RectF r = tempRect;
			computeBounds(r, view);
			r.union(boundsCache);
			((View)view.getParent()).invalidate((int) Math.floor(r.left), (int) Math.floor(r.top), (int) Math.ceil(r.right), (int) Math.ceil(r.bottom));
		}
	}

	/**
	 * Must run before a value changes, so the cached bounds are the old area to clear.
	 */
	private void updateBounds() {
		final View view = this.view.get();
		if (view != null) {
			computeBounds(boundsCache, view);
		}
	}

	/**
	 * Scrolling goes straight to the view and plays no part in the matrix.
	 */
	public void setScrollX(int value) {
		final View view = this.view.get();
		if (view != null) {
			view.scrollTo(value, view.getScrollY());
		}
	}

	public void setScrollY(int value) {
		final View view = this.view.get();
		if (view != null) {
			view.scrollTo(view.getScrollX(), value);
		}
	}

	/**
	 * The value is checked for a change first, so setting the same value again costs no
	 * invalidation.
	 */
	public void setTranslationX(float value) {
		if (translationX != value) {
			updateBounds();
			translationX = value;
			invalidateBounds();
		}
	}

	public void setTranslationY(float value) {
		if (translationY != value) {
			updateBounds();
			translationY = value;
			invalidateBounds();
		}
	}

	/**
	 * Stored as a translation from the layout position: with getLeft 30 and a value of 50,
	 * translationX becomes 20, and getLeft then returns 50.
	 */
	public void setLeft(float value) {
		final View view = this.view.get();
		if (view != null) {
			setTranslationX(value - view.getLeft());
		}
	}

	public void setTop(float value) {
		final View view = this.view.get();
		if (view != null) {
			setTranslationY(value - view.getTop());
		}
	}

	/**
	 * interpolatedTime is ignored, since the stored values, not the animation's progress, decide
	 * the transform.
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		final View view = this.view.get();
		if (view != null) {
			transformation.setAlpha(alpha);
			applyMatrix(transformation.getMatrix(), view);
		}
	}

	public float getAlpha() {
		return alpha;
	}

	public float getPivotX() {
		return pivotX;
	}

	public float getPivotY() {
		return pivotY;
	}

	public float getRotationZ() {
		return rotationZ;
	}

	public float getRotationX() {
		return rotationX;
	}

	public float getRotationY() {
		return rotationY;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public int getScrollX() {
		final View view = this.view.get();
		return view == null ? 0 : view.getScrollX();
	}

	public int getScrollY() {
		final View view = this.view.get();
		return view == null ? 0 : view.getScrollY();
	}

	public float getTranslationX() {
		return translationX;
	}

	public float getTranslationY() {
		return translationY;
	}

	public float getLeft() {
		final View view = this.view.get();
		return view == null ? 0 : view.getLeft() + translationX;
	}

	public float getTop() {
		final View view = this.view.get();
		return view == null ? 0 : view.getTop() + translationY;
	}

	/**
	 * Alpha changes no geometry, so redrawing the view alone is enough.
	 */
	public void setAlpha(float value) {
		if (this.alpha != value) {
			this.alpha = value;
			final View view = this.view.get();
			if (view != null) {
				view.invalidate();
			}
		}
	}

	/**
	 * pivotSet is shared by both axes, so after setting only the X pivot, the Y pivot becomes the
	 * stored pivotY (0 unless it was set) rather than half the height.
	 */
	public void setPivotX(float value) {
		if (!pivotSet || pivotX != value) {
			updateBounds();
			pivotSet = true;
			pivotX = value;
			invalidateBounds();
		}
	}

	public void setPivotY(float value) {
		if (!pivotSet || pivotY != value) {
			updateBounds();
			pivotSet = true;
			pivotY = value;
			invalidateBounds();
		}
	}

	public void setRotationZ(float value) {
		if (rotationZ != value) {
			updateBounds();
			rotationZ = value;
			invalidateBounds();
		}
	}

	public void setRotationX(float value) {
		if (rotationX != value) {
			updateBounds();
			rotationX = value;
			invalidateBounds();
		}
	}

	public void setRotationY(float value) {
		if (rotationY != value) {
			updateBounds();
			rotationY = value;
			invalidateBounds();
		}
	}

	public void setScaleX(float value) {
		if (scaleX != value) {
			updateBounds();
			scaleX = value;
			invalidateBounds();
		}
	}

	public void setScaleY(float value) {
		if (scaleY != value) {
			updateBounds();
			scaleY = value;
			invalidateBounds();
		}
	}
}
