// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.calllib;

/**
 * Stand-in for the RongCloud CallLib (not served): an incoming call.
 */
public interface IRongReceivedCallListener {
    void onReceivedCall(RongCallSession session);

    void onCheckPermission(RongCallSession session);
}
