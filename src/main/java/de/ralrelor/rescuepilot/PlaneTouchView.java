package de.ralrelor.rescuepilot;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.ralrelor.rescuepilot.render.SceneRenderer;

/**
 * An OpenGL view for touch information.
 */
class PlaneTouchView extends GLSurfaceView implements View.OnTouchListener {
    /**
     * The activity is read on every event; its game may be null, which onTouch checks before using
     * it.
     */
    final PlayActivity activity;
    private boolean touchHeld = false;

    public PlaneTouchView(PlayActivity gameActivity, Context context,
            SceneRenderer sceneRenderer) {
        super(context);
        activity = gameActivity;
        setRenderer(sceneRenderer);
        setOnTouchListener(this);
    }

    /**
     * Returns the first pointer index in the requested zone other than excludedPointer, or -1 if
     * there is none. An excludedPointer of -1 excludes nothing, so every pointer counts.
     */
    private int findPointer(MotionEvent event, boolean top, int excludedPointer) {
        for (int i = 0; i < event.getPointerCount(); ++i) {
            if (isPointerInZone(event, i, top) && i!=excludedPointer) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The top zone is the upper 31.25% of the view only while the game has fires. Otherwise
     * its height is 0, so every pointer falls in the bottom zone. Example: height 800, y 249 is
     * top, y 250 is bottom.
     */
    private boolean isPointerInZone(MotionEvent event, int pointerIndex, boolean top) {
        double upperTouchZoneHeight = activity.game.hasFires() ? 0.3125 : 0;
        float y = event.getY(pointerIndex) / getHeight();
        boolean inTopZone = y < upperTouchZoneHeight;
        return (inTopZone && top) || (!inTopZone && !top);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (activity.game!=null && !activity.game.paused) {
            int actionIndex = -1;
            boolean knownAction = true;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_MOVE:
                    break;
                // The pointer being released is excluded, so it no longer counts as touching.
                case MotionEvent.ACTION_UP: // the first pointer is released
                    actionIndex = 0;
                    break;
                case MotionEvent.ACTION_POINTER_UP: // indices attached
                    actionIndex = event.getActionIndex();
                    break;
                default:
                    knownAction = false;
                    break;
            }
            if (knownAction) {
                boolean topTouched = false;
                boolean bottomTouched = false;
                // detect pointer touching upper side
                topTouched = findPointer(event, true, actionIndex)!=-1;
                // detect pointer touching lower side
                int bottomPointer = findPointer(event, false, actionIndex);
                bottomTouched  = bottomPointer!=-1;

                // touchHeld latches until no pointer remains in the top zone, so one continuous
                // top touch requests only one drop.
                if (!topTouched) {
                    touchHeld = false;
                }

                if (topTouched && !touchHeld) {
                    // regard as drop action
                    activity.game.requestDrop();
                    touchHeld = true;
                }

                // This is set from the bottom touch even when the accelerometer is in use.
                activity.thrustHeld = bottomTouched;
                if (!activity.useAccelerometer && activity.thrustHeld) {
                    int w = getWidth();
                    if (w>=0) {
                        // map the horizontal touch position to a rotation in [-pi/2..pi/2]
                        double sign = activity.invertControls?1:-1;
                        // Example with controls not inverted: x = 0 gives pi/2, the centre gives
                        // 0, and x = w gives -pi/2.
                        double rotation = sign * (event.getX(bottomPointer)-w/2.0)*Math.PI/w;
                        activity.game.setControls(rotation, 0.0002);
                    }
                } else if (!activity.useAccelerometer && !bottomTouched) {
                    // Without a bottom pointer, touch steering is cleared by passing NaN with a
                    // zero second argument.
                    activity.game.setControls(Double.NaN, 0.0);
                }
            }
            if (PlayActivity.debugEnabled) {
            }
            // This blocks the calling thread for 20 ms on every event handled during play.
            SystemClock.sleep(20);
        }
        // Every event is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }
}
