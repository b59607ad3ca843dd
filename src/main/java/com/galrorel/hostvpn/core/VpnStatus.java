/*
 * Holds the last published connection state and byte counters in static fields and passes updates
 * on to registered listeners. updateStateString records state, message, string resource and level,
 * zeroes the byte baselines when a connection begins, and calls each state listener;
 * updateByteCount turns absolute totals into differences since the previous call. A state listener
 * receives the current state as soon as it registers, so it does not have to wait for the next
 * change.
 */
package com.galrorel.hostvpn.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrorel.hostvpn.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    /**
     * Copy-on-write lists let listeners be added or removed while an update loop is iterating them
     * without a ConcurrentModificationException.
     */
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static String mLastState = "NOPROCESS";
    private static String mLastStateMessage = "";
    private static int mLastStateResId = R.string.state_noprocess;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long mLastIn, mLastOut;

    public static synchronized void addStateListener(StateListener listener) {
        stateListeners.add(listener);
        listener.updateState(mLastState, mLastStateMessage, mLastStateResId, mLastLevel, null);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String message, int resid, ConnectionStatus level) {
        mLastState = state;
        mLastStateMessage = message;
        mLastStateResId = resid;
        mLastLevel = level;
        // Resetting here makes the first count of a new connection report its whole total as the
        // difference, instead of a negative value measured against the previous session.
        if (level == ConnectionStatus.LEVEL_CONNECTING) {
            mLastIn = mLastOut = 0;
        }
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resid, level, null);
        }
    }

    public static synchronized void updateByteCount(long in, long out) {
        // E.g. totals of 1000 and then 1500 bytes in give diffIn 500 on the second call.
        long diffIn = in - mLastIn;
        long diffOut = out - mLastOut;
        mLastIn = in;
        mLastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    public static String getLastCleanLogMessage(Context context) {
        String message = context.getString(mLastStateResId);
        // With a message, the result is the resource text, then ": ", then the message; with an
        // empty message it is the resource text alone.
        return mLastStateMessage.isEmpty() ? message : message + ": " + mLastStateMessage;
    }

    public static boolean isVPNActive() {
        // Every level except not connected and auth failed counts as active, including connecting.
        return mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && mLastLevel != ConnectionStatus.LEVEL_AUTH_FAILED;
    }

    public static void logException(Exception e) {
        Log.e("VpnStatus", "Exception", e);
    }
}
