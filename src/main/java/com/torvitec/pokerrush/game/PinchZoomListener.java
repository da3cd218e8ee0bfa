/*
 * Turns a view's raw touch events into clicks, double clicks, drags and pinch-zoom steps, and
 * passes them to an OnGesturesListener. onTouch keeps the state of one gesture in fields: the down
 * point, the last drag point, the pinch span and two mode flags. ACTION_DOWN sets these fields and
 * later events of the same gesture read them. A second finger cancels any drag and turns the rest
 * of the gesture into a zoom. A drag starts only once the finger leaves the touch slop. On release
 * a drag ends with its velocity, and a gesture that was neither a drag nor a zoom reports a click.
 * Each ACTION_DOWN obtains a VelocityTracker, and ACTION_UP or ACTION_CANCEL recycles it.
 */
package com.torvitec.pokerrush.game;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the touches a view is given into gestures, in view coordinates (y grows downward).
 */
public class PinchZoomListener implements View.OnTouchListener {

	/**
	 * All callbacks get view coordinates, with y growing downward.
	 */
	public interface OnGesturesListener {
		public void onClick(float x, float y);

		public void onDoubleClick(float x, float y);

		/** Where the drag began. */
		public void onDragStarted(float x, float y);

		/** The displacement since the previous move. */
		public void onDragMoved(float dx, float dy);

		/**
		 * Sent instead of onDragStopped when a second finger lands or the gesture is cancelled
		 * mid-drag.
		 */
		public void onDragCancelled();

		/**
		 * Velocities are in pixels per second, because the tracker is computed with a unit of 1000
		 * ms.
		 */
		public void onDragStopped(float x, float y, float xVelocity, float yVelocity);

		/**
		 * The point given is the midpoint of the first two pointers.
		 */
		public void onZoomIn(float x, float y);

		public void onZoomOut(float x, float y);
	}

	/** How much two fingers must spread or close to count as one zoom step. */
	private static final float ZOOM_STEP = 1.25f;

	private OnGesturesListener listener;
	private final int touchSlop;
	private final int doubleTapTimeout;
	private VelocityTracker velocityTracker;
	/**
	 * span is the finger distance at the last zoom step, not the current distance, so each step is
	 * measured from where the previous one fired.
	 */
	private float downX, downY, lastX, lastY, span;
	private boolean dragging, zooming;
	/**
	 * -1 means there is no earlier click waiting to be paired into a double click.
	 */
	private long lastClickTime = -1;

	public PinchZoomListener(Context context) {
		// The distance in pixels a finger must move from the down point before the gesture counts
		// as a drag.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
	}

	public void setListener(OnGesturesListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touches to the view's own handling.
		if (listener == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			zooming = false;
			// ACTION_MOVE and ACTION_UP use the tracker without a null check, so they need an
			// earlier ACTION_DOWN in the same gesture.
			velocityTracker = VelocityTracker.obtain();
			velocityTracker.addMovement(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (dragging) {
				dragging = false;
				listener.onDragCancelled();
			}
			// Once this is set, the gesture stays a zoom until the next ACTION_DOWN, even after
			// the second finger lifts, so it yields no drag or click.
			zooming = true;
			span = getSpan(event);
			break;
		case MotionEvent.ACTION_MOVE:
			velocityTracker.addMovement(event);
			if (zooming) {
				if (event.getPointerCount() > 1) {
					float newSpan = getSpan(event);
					float focusX = (event.getX(0) + event.getX(1)) / 2;
					float focusY = (event.getY(0) + event.getY(1)) / 2;
					// With a span of 200 px, zoom in fires only above 250 px and zoom out only
					// below 160 px. The span then resets to the new distance, so a steady pinch
					// gives one step for each 25 percent change.
					if (newSpan > span * ZOOM_STEP) {
						span = newSpan;
						listener.onZoomIn(focusX, focusY);
					} else if (newSpan < span / ZOOM_STEP) {
						span = newSpan;
						listener.onZoomOut(focusX, focusY);
					}
				}
				// Zoom mode skips the drag handling entirely.
				break;
			}
			// The distance is measured from the down point, so slow movement adds up until it
			// passes the slop.
			if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
				dragging = true;
				listener.onDragStarted(downX, downY);
			}
			if (dragging) {
				// The first delta still counts from the down point, because lastX and lastY have
				// not moved yet, so the distance covered inside the slop is not lost.
				listener.onDragMoved(x - lastX, y - lastY);
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			velocityTracker.addMovement(event);
			// A drag that ends reports no click.
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000);
				listener.onDragStopped(x, y, velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
			} else if (!zooming) {
				// Every tap is a click; one that follows another quickly is a double click too.
				listener.onClick(x, y);
				// Both times are up-event times. A third quick tap starts a new pair, because a
				// double click resets lastClickTime to -1.
				if (lastClickTime >= 0 && event.getEventTime() - lastClickTime <= doubleTapTimeout) {
					listener.onDoubleClick(x, y);
					lastClickTime = -1;
				} else {
					lastClickTime = event.getEventTime();
				}
			}
			// From here until the next ACTION_DOWN the tracker is null.
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				listener.onDragCancelled();
			}
			// Unlike ACTION_UP, a cancel checks for null, so a cancel with no live tracker does
			// nothing here.
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		default:
			break;
		}
		// Every event is consumed while a listener is set, so the view keeps getting the rest of
		// the gesture.
		return true;
	}

	/**
	 * Called only while at least two pointers are down, at ACTION_POINTER_DOWN or on a move with
	 * more than one pointer.
	 */
	private static float getSpan(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
