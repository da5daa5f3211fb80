/*
 * Turns raw MotionEvents into four listener callbacks: onDown at the first touch, onDrag with the
 * movement since the previous event, onUp only when the finger lifts within 2 px of where it went
 * down, and onScale with the pinch factor. newInstance always returns a FroyoDetector, which hands
 * each event first to a ScaleGestureDetector and then to EclairDetector's pointer tracking, and
 * suppresses drags while a pinch is in progress. EclairDetector follows one active pointer id, and
 * when that finger lifts it moves tracking to another finger.
 */
package com.dalnelio.irpilot;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Template method pattern for detecting drag, tap and scale gestures.
 */
public abstract class VersionedGestureDetector {

    private static final String TAG = "VersionedGestureDetector";
    /**
     * Assigned by newInstance right after construction; every callback goes through it.
     */
    OnGestureListener mListener;

    /**
     * Listener which must be implemented which is used by VersionedGestureDetector to fire events
     */
    public static interface OnGestureListener {

        public void onDrag(float dx, float dy);
        public void onScale(float scaleFactor);
        public void onDown(float dx, float dy);
        public void onUp(float dx, float dy);
    }

    /**
     * Creates a new instance of the {@code VersionedGestureDetector}.
     * 
     * @return A concrete implementation of the {@code VersionedGestureDetector}
     */
    public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener) {
        // The concrete class is always FroyoDetector.
        VersionedGestureDetector detector = new FroyoDetector(context);

        Log.d(TAG, "Created new " + detector.getClass());

        detector.mListener = listener;
        return detector;
    }

    public abstract boolean onTouchEvent(MotionEvent ev);

    /**
     * Detector which handles multi-touch input for dragging.
     */
    private static class EclairDetector extends VersionedGestureDetector {

        /**
         * Last position of the active pointer, the baseline for the next drag delta.
         */
        float mLastTouchX;
        float mLastTouchY;
        /**
         * Position at ACTION_DOWN, compared on ACTION_UP to decide whether the touch was a tap.
         */
        float mLastDownTouchX;
        float mLastDownTouchY;
        float mLastUpTouchX;
        float mLastUpTouchY;
        private static final int INVALID_POINTER_ID = -1;
        private int mActivePointerId = INVALID_POINTER_ID;
        /**
         * Recomputed from the pointer id on every event, because a pointer's index can change
         * between events.
         */
        private int mActivePointerIndex = 0;

        /**
         * Hook that FroyoDetector overrides to block drags during a pinch.
         */
        boolean shouldDrag() {
            return true;
        }


        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            final int action = ev.getAction();
            // Masking strips the pointer-index bits so that multi-finger down and up events match
            // these cases.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    mActivePointerId = ev.getPointerId(0);
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = (ev.getAction() &
                    MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mActivePointerId = ev.getPointerId(newPointerIndex);
                        mLastTouchX = ev.getX(newPointerIndex);
                        mLastTouchY = ev.getY(newPointerIndex);
                        mLastUpTouchX = mLastTouchX;
                        mLastUpTouchY = mLastTouchY;
                    }
                    break;
                }
            }   
            mActivePointerIndex = ev.findPointerIndex(mActivePointerId);
            // Unlike the first switch, this one compares the raw action, so only single-finger
            // down and up and plain moves reach these cases.
            switch(ev.getAction()) {
                case (MotionEvent.ACTION_DOWN): {
                    mLastTouchX = ev.getX(mActivePointerIndex);
                    mLastTouchY = ev.getY(mActivePointerIndex);
                    mLastDownTouchX = mLastTouchX;
                    mLastDownTouchY = mLastTouchY;
                    mListener.onDown(mLastTouchX, mLastTouchY);
                } break;
                case MotionEvent.ACTION_UP: {
                    mLastTouchX = ev.getX(mActivePointerIndex);
                    mLastTouchY = ev.getY(mActivePointerIndex);
                    mLastUpTouchX = mLastTouchX;
                    mLastUpTouchY = mLastTouchY;
                    // The cast truncates, so a 1.9 px movement counts as 1 and still passes the
                    // tap test, while 2.0 px fails it.
                    int x_diff = (int) Math.abs(mLastTouchX - mLastDownTouchX);
                    int y_diff = (int) Math.abs(mLastTouchY - mLastDownTouchY);
                    // report a tap only if the finger barely moved
                    if(x_diff<2 && y_diff<2)
                    {
                    	mListener.onUp(mLastTouchX, mLastTouchY);
                    }
                } break;
                case MotionEvent.ACTION_MOVE: {
                    final float x = ev.getX(mActivePointerIndex);
                    final float y = ev.getY(mActivePointerIndex);
                    if (shouldDrag()) {
                        // mLastTouch is updated even when the drag is suppressed, so the first
                        // drag after a pinch starts without a jump.
                        mListener.onDrag(x - mLastTouchX, y - mLastTouchY);
                    }
                    mLastTouchX = x;
                    mLastTouchY = y;
                    break;
                }
            }   
            return true;
        }   

    }

    /**
     * Adds tracking of scaling events with a {@link ScaleGestureDetector}.
     */
    private static class FroyoDetector extends EclairDetector {

        private ScaleGestureDetector mDetector;
        public FroyoDetector(Context context) {
            // Its ScaleListener forwards each scale step to the same mListener.
            mDetector = new ScaleGestureDetector(context, new ScaleListener());
        }

        @Override
        boolean shouldDrag() {
            return !mDetector.isInProgress();
        }

        private class ScaleListener
        extends ScaleGestureDetector.SimpleOnScaleGestureListener {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is the finger span relative to the previous scale event, not to the
                // start of the pinch.
                mListener.onScale(detector.getScaleFactor());
                return true;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev ) {
            // The scale detector sees each event first, so isInProgress is current by the time
            // shouldDrag checks it during the same event.
            mDetector.onTouchEvent(ev);
            return super.onTouchEvent(ev);
        }

    }

}
