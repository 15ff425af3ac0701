package io.rong.calllib;

/**
 * Stand-in for the RongCloud CallLib (not served): an incoming call.
 */
public interface IRongReceivedCallListener {
    void onReceivedCall(RongCallSession session);

    void onCheckPermission(RongCallSession session);
}
