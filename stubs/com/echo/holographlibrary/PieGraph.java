/*
 * Small working replacement for HoloGraphLibrary's PieGraph (the library is not served here):
 * a View that draws its slices as a ring, the hole's radius being innerCircleRatio / 255 of the
 * outer one, and animates the slices' values to their goal values over the set duration with the
 * set interpolator.
 */
package com.echo.holographlibrary;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

public class PieGraph extends View {
	private final ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int innerCircleRatio;
	private int duration = 300;
	private Interpolator interpolator;
	private ValueAnimator animator;

	public PieGraph(Context context) {
		this(context, null);
	}

	public PieGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public ArrayList<PieSlice> getSlices() {
		return slices;
	}

	public void addSlice(PieSlice slice) {
		slices.add(slice);
		invalidate();
	}

	public void setInnerCircleRatio(int innerCircleRatio) {
		this.innerCircleRatio = innerCircleRatio;
		invalidate();
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void animateToGoalValues() {
		if (animator != null) {
			animator.cancel();
		}
		for (PieSlice s : slices) {
			s.startValue = s.getValue();
		}
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(duration);
		if (interpolator != null) {
			animator.setInterpolator(interpolator);
		}
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				for (PieSlice s : slices) {
					s.setValue(s.startValue + (s.getGoalValue() - s.startValue) * f);
				}
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float total = 0;
		for (PieSlice s : slices) {
			total += s.getValue();
		}
		if (total <= 0) {
			return;
		}
		float outer = Math.min(getWidth(), getHeight()) / 2f;
		float inner = outer * innerCircleRatio / 255f;
		float ring = outer - inner;
		float mid = inner + ring / 2f;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		oval.set(cx - mid, cy - mid, cx + mid, cy + mid);
		paint.setStrokeWidth(ring);
		float start = -90f;
		for (PieSlice s : slices) {
			float sweep = s.getValue() / total * 360f;
			paint.setColor(s.getColor());
			canvas.drawArc(oval, start, sweep, false, paint);
			start += sweep;
		}
	}
}
