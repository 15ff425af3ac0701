// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.calllib;

import android.view.SurfaceView;

/**
 * Stand-in for the RongCloud CallLib (not served): the current call's events.
 */
public interface IRongCallListener {
    void onCallOutgoing(RongCallSession session, SurfaceView localVideo);

    void onCallConnected(RongCallSession session, SurfaceView localVideo);

    void onCallDisconnected(RongCallSession session, RongCallCommon.CallDisconnectedReason reason);

    void onRemoteUserRinging(String userId);

    void onRemoteUserJoined(String userId, RongCallCommon.CallMediaType mediaType, SurfaceView remoteVideo);

    void onRemoteUserInvited(String userId, RongCallCommon.CallMediaType mediaType);

    void onRemoteUserLeft(String userId, RongCallCommon.CallDisconnectedReason reason);

    void onMediaTypeChanged(String userId, RongCallCommon.CallMediaType mediaType, SurfaceView video);

    void onError(RongCallCommon.CallErrorCode errorCode);

    void onRemoteCameraDisabled(String userId, boolean disabled);
}
