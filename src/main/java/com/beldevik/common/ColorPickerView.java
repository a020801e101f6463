/*
 * Draws a stroked ring whose sweep gradient runs red, yellow, green, cyan, blue and magenta at
 * 60-degree steps, the same spacing as HSV hue, so the colour under the finger equals the colour
 * reported. Every touch event, from down through move to up, recomputes the colour and the marker
 * and calls the listener, which learns from first and last where the gesture starts and ends.
 */
package com.beldevik.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.beldevik.hl6626_RGB_ISSC.Public;

/**
 * A hue ring: touching it picks the fully saturated colour at the touch's angle around the
 * centre and moves the marker there. Angle 0 (right of the centre) is red; the hue grows
 * clockwise on screen.
 */
public class ColorPickerView extends View {
	public final int STROCK_WIDTH = 30;

	public interface OnColorChangedListener {
		void colorChanged(int color, boolean first, boolean last);
	}

	private OnColorChangedListener listener;
	private boolean draw_enable = true;
	private MyPoint marker;
	private final Paint ring_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint marker_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ring_paint.setStyle(Paint.Style.STROKE);
		ring_paint.setStrokeWidth(STROCK_WIDTH);
		marker_paint.setStyle(Paint.Style.STROKE);
		marker_paint.setStrokeWidth(4);
		marker_paint.setColor(Color.WHITE);
	}

	public void SetListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void set_draw_enable(boolean enable) {
		draw_enable = enable;
		invalidate();
	}

	public MyPoint get_center() {
		MyPoint p = new MyPoint();
		p.x = getWidth() / 2.0;
		p.y = getHeight() / 2.0;
		return p;
	}

	public int get_R() {
		// Ring radius: for a 300 by 200 view it is 200 / 2 - 30 = 70, so the 30-pixel stroke
		// covers radii 55 to 85.
		return Math.min(getWidth(), getHeight()) / 2 - STROCK_WIDTH;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		MyPoint c = get_center();
		if (draw_enable) {
			int[] hues = new int[] { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED };
			ring_paint.setShader(new SweepGradient((float) c.x, (float) c.y, hues, null));
		} else {
			// Disabled, the ring is plain gray and the marker is hidden; touches are still
			// handled.
			ring_paint.setShader(null);
			ring_paint.setColor(Color.GRAY);
		}
		canvas.drawCircle((float) c.x, (float) c.y, get_R(), ring_paint);
		if (draw_enable && marker != null)
			canvas.drawCircle((float) marker.x, (float) marker.y, STROCK_WIDTH / 2, marker_paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		MyPoint c = get_center();
		// Screen y grows downward, so a touch straight below the centre gives +90 degrees.
		float angle = (float) Math.toDegrees(Math.atan2(event.getY() - c.y, event.getX() - c.x));
		// atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps this to 0 to
		// 360, so a touch straight above the centre, at -90, becomes hue 270.
		int color = Color.HSVToColor(new float[] { (angle + 360) % 360, 1, 1 });
		marker = Public.GetPT(c.x, c.y, event.getX(), event.getY(), get_R());
		invalidate();
		if (listener != null)
			listener.colorChanged(color, action == MotionEvent.ACTION_DOWN, action == MotionEvent.ACTION_UP);
		// Returning true keeps the gesture's move and up events coming to this view.
		return true;
	}
}
