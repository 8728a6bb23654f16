/*
 * Moves game state changes onto the handler's looper thread. onStateChange wraps the state in a
 * Message tagged MISSION_STATE, and handleMessage unwraps it and passes it to the PlayActivity if
 * it still exists.
 */
package de.ralrelor.rescuepilot;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MissionStateHandler extends Handler implements GameStateListener {
    /**
     * Weak so a queued message does not keep the activity alive; once it is collected, incoming
     * states are dropped.
     */
    private WeakReference<PlayActivity> activityRef;

    public MissionStateHandler(PlayActivity playActivity) {
        activityRef = new WeakReference<PlayActivity>(playActivity);
    }

    @Override
    public void onStateChange(GameState state) {
        Message msg = new Message();
        msg.arg1 = MessageType.MISSION_STATE.ordinal();
        msg.obj = state;
        sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        if (MessageType.MISSION_STATE.ordinal() == msg.arg1) {
            GameState state = (GameState) msg.obj;
            PlayActivity myActivity = activityRef.get();
            if (myActivity!=null) {
                myActivity.onStateChange(state);
            }
        }
    }
}
