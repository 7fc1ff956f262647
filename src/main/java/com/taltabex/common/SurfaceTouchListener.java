/*
 * Turns touch events on a surface into packed arrays for native dispatch to the window set by
 * SetNativeRootWindow. Each event is copied into currentEvent. With gesture detection on, the
 * scale and gesture detectors see it first, and their callbacks resend that copy tagged as a
 * double click, a long press, or a pinch begin, update or end, with the pinch focus placed first.
 * Events that no detector consumes go out as raw events. Each pointer becomes one coordinate int
 * and one state int.
 */
package com.taltabex.common;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;

public class SurfaceTouchListener extends GestureDetector.SimpleOnGestureListener implements
		View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
	/**
	 * Per-pointer states, packed into the high 16 bits of each state entry.
	 */
	private static final short NT_POINTER_DOWN = 1;
	private static final short NT_POINTER_MOVE = 3;
	private static final short NT_POINTER_UNCHANGED = 0;
	private static final short NT_POINTER_UP = 2;
	/**
	 * Event kinds passed as the eventType of DispatchMultiTouchEvent.
	 */
	private static final int NT_TOUCH_DOUBLECLICK = 1;
	private static final int NT_TOUCH_LONGPRESS = 5;
	private static final int NT_TOUCH_PINCH_BEGIN = 2;
	private static final int NT_TOUCH_PINCH_END = 4;
	private static final int NT_TOUCH_PINCH_UPDATE = 3;
	private static final int NT_TOUCH_RAW_EVENT = 0;
	private static final String TAG = "Surface onTouch";
	private Context context;
	private MotionEvent currentEvent;
	private int firstPointerId;
	private GestureDetector gestDetector;
	private boolean gestureDetectionEnabled = false;
	private long nativeRootWindow = 0;
	private ScaleGestureDetector scaleDetector;
	private SurfaceView surface;

	public SurfaceTouchListener(Context aContext, SurfaceView aSurface) {
		context = aContext;
		gestDetector = new GestureDetector(context, this);
		scaleDetector = new ScaleGestureDetector(context, this);
		surface = aSurface;
	}

	private native void DispatchMultiTouchEvent(long rootWindow,
			int eventType, int[] coordinates, int[] states,
			long changedIndexPacked);

	private native void DispatchTouchEvent(long rootWindow, int eventType,
			int clickCount, int modifiers);

	private void GetPointersCoordinates(int[] coordinatesX,
			int[] coordinatesY, MotionEvent event) {
		int pointerCount = event.getPointerCount();

		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();

		for (int i = 0; i < pointerCount; ++i) {
			event.getPointerCoords(i, coords);

			coordinatesX[i + 1] = (int) coords.x;
			coordinatesY[i + 1] = (int) coords.y;
		}
	}

	/**
	 * Builds one pair of arrays for the event and dispatches it with the index of the pointer that
	 * changed. Any action other than down, up, move or cancel is logged, and nothing is sent.
	 */
	private void SendMultitouchEvent(MotionEvent event, int touchEventType,
			Point pinchFocus) {
		int pointerCount = event.getPointerCount();
		int eventType = event.getActionMasked();
		int eventIndex = event.getActionIndex();

		int[] coordinates;
		int[] states; // 16 bit: id, 16 bit: state

		int offset = 0;

		if (pinchFocus != null) {
			coordinates = new int[pointerCount + 1];
			states = new int[pointerCount + 1];

			// Focus (300, 500) packs as 300 | 500 << 16 = 32768300, with x in the low half and y
			// in the high half.
			coordinates[0] = (short) pinchFocus.x| (short) pinchFocus.y << 16;

			// The focus slot's state is all bits set instead of an id and state pair.
			states[0] = 0xFFFFFFFF;

			offset = 1;
		} else {
			coordinates = new int[pointerCount];
			states = new int[pointerCount];
		}

		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();

		for (int i = 0; i < pointerCount; ++i) {
			event.getPointerCoords(i, coords);

			if (touchEventType == NT_TOUCH_LONGPRESS) {
				// Long presses take the screen position, less the surface's screen location; a long
				// press has one pointer.
				int[] windowOffset = new int[2];
				surface.getLocationOnScreen(windowOffset);

				coords.x = event.getRawX() - windowOffset[0];
				coords.y = event.getRawY() - windowOffset[1];
			}

			// Coordinates are cast to short, so the packing holds positions only in the short
			// range.
			coordinates[i + offset] = (short) coords.x | (short) coords.y << 16;

			short id = (short) event.getPointerId(i);

			short state;

			switch (eventType) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the pointer at the action index is marked down or up, and the others are
				// reported unchanged; a move marks every pointer, and a cancel lifts every
				// pointer.
				state = i == eventIndex ? NT_POINTER_DOWN : NT_POINTER_UNCHANGED;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				state = i == eventIndex ? NT_POINTER_UP : NT_POINTER_UNCHANGED;
				break;
			case MotionEvent.ACTION_MOVE:
				state = NT_POINTER_MOVE;
				break;
			case MotionEvent.ACTION_CANCEL:
				state = NT_POINTER_UP;
				break;
			default:
				Log.e("Touch",
						"CURSOR - Unhandled touch gesture in SendMultitouchEvent");
				return;
			}

			// Example: pointer id 3 going down packs as 1 << 16 | 3 = 65539.
			states[i + offset] = (state << 16 | id);
		}

		DispatchMultiTouchEvent(nativeRootWindow, touchEventType, coordinates,
				states, eventIndex);
	}

	public void SetGestureDetection(boolean gestureDetectionEnabled) {
		this.gestureDetectionEnabled = gestureDetectionEnabled;
	}

	/**
	 * Until this is set, events dispatch to root handle 0.
	 */
	public void SetNativeRootWindow(long rootWindow) {
		nativeRootWindow = rootWindow;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		SendMultitouchEvent(currentEvent, NT_TOUCH_DOUBLECLICK, null);

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		SendMultitouchEvent(currentEvent, NT_TOUCH_LONGPRESS, null);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		Point p = new Point((int) detector.getFocusX(),
				(int) detector.getFocusY());
		SendMultitouchEvent(currentEvent, NT_TOUCH_PINCH_UPDATE, p);

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		Point p = new Point((int) detector.getFocusX(),
				(int) detector.getFocusY());
		SendMultitouchEvent(currentEvent, NT_TOUCH_PINCH_BEGIN, p);

		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		Point p = new Point((int) detector.getFocusX(),
				(int) detector.getFocusY());
		SendMultitouchEvent(currentEvent, NT_TOUCH_PINCH_END, p);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * A copy of the event is stored first because the detector callbacks ignore their own argument
	 * and forward this raw event, the long press after the framework has recycled it. Consumed
	 * gestures skip the raw dispatch.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Recycling the previous copy before obtaining a new one keeps exactly one copy alive.
		if (currentEvent != null)
			currentEvent.recycle();
		currentEvent = MotionEvent.obtain(event);

		if (gestureDetectionEnabled) {
			scaleDetector.onTouchEvent(event);

			// The scale detector always sees the event first; the gesture detector is not
			// consulted during a pinch, because the check short-circuits.
			if (scaleDetector.isInProgress() || gestDetector.onTouchEvent(event))
				return true;
		}

		SendMultitouchEvent(event, NT_TOUCH_RAW_EVENT, null);

		// Every event is reported as consumed, whether or not gesture detection is on.
		return true;
	}
}
