/*
 * Singleton that links RongIMClient messaging and RongCallClient audio calls for a shared drawing
 * canvas. initRongCloud registers it for incoming messages and calls, and connect then adds it as
 * the call listener once the client is connected. A caller uses startInteractCall, which packs an
 * encoded IMInteractionCommand into the call extra. On the callee, onReceivedCall decodes that
 * command, stores it with the session and opens the receive page, which calls acceptCall2 or
 * hangUpCall2. During the call, canvas operations go out through sendCanvasOperation and come back
 * through onReceived to the canvas listeners, while call events reach the CallStateListeners.
 */
package com.learn.touch.rongcloud;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.view.SurfaceView;

import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CodecUtils;
import com.learn.touch.R;
import com.learn.touch.app.LTApp;
import com.learn.touch.canvaspanel.model.CanvasOperation;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.login.LoginManager;
import com.learn.touch.mine.UserInfoManager;
import com.learn.touch.topic.Topic;
import com.learn.touch.topicdetail.QuickInteractBean;

import io.rong.calllib.IRongCallListener;
import io.rong.calllib.IRongReceivedCallListener;
import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallSession;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.CommandMessage;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

public class RongCloudManager implements IRongCallListener, IRongReceivedCallListener,
        IRongCallback.ISendMessageCallback, RongIMClient.OnReceiveMessageListener {
    private static RongCloudManager instance;
    /**
     * Guards both listener lists: each add, each remove and each notification loop holds it, so
     * listeners run while the lock is held.
     */
    private final Object lock = new Object();
    private Gson gson;
    /**
     * Interaction data for the current call. It is set by a successful startInteractCall or by
     * onReceivedCall, and cleared by hangUpCall2.
     */
    private IMInteractionCommand pendingCommand = null;
    /**
     * Session of the active call. It is set in onCallOutgoing for the caller and in onReceivedCall
     * for the callee, and it is set to null only in hangUpCall2. sendCanvasOperation, acceptCall2
     * and hangUpCall2 do nothing while it is null.
     */
    private RongCallSession currentSession = null;
    private List<CanvasOperationListener> canvasListeners;
    private List<CallStateListener> callStateListeners;

    public interface CanvasOperationListener {
        void onCanvasOperation(CanvasOperation operation);
    }

    public interface CallStateListener {
        void onCallOutgoing2();

        void onCallConnected2();

        void onRemoteUserJoined2();

        void onCallDisconnected2(RongCallCommon.CallDisconnectedReason disconnectedReason);
    }

    private RongCloudManager() {
        gson = new Gson();
        canvasListeners = new ArrayList<>();
        callStateListeners = new ArrayList<>();
    }

    public static RongCloudManager getInstance() {
        if (instance == null) {
            synchronized (RongCloudManager.class) {
                // The second null check, made inside the class lock, stops a thread that waited on
                // the lock from creating another instance.
                if (instance == null) {
                    instance = new RongCloudManager();
                }
            }
        }
        return instance;
    }

    private String encodeText(String text) {
        // Passes the text's platform-default-charset bytes through CodecUtils.encode and then
        // Base64 with DEFAULT flags. Null or empty text gives null. decodeText must stay its exact
        // reverse, because both ends of a command message and a call extra rely on the pair.
        return TextUtils.isEmpty(text) ? null : Base64.encodeToString(CodecUtils.encode(text.getBytes()), Base64.DEFAULT);
    }

    private String decodeText(String text) {
        return TextUtils.isEmpty(text) ? null : new String(CodecUtils.decode(Base64.decode(text, Base64.DEFAULT)));
    }

    public void sendCanvasOperation(CanvasOperation operation) {
        // Operations are dropped without error until a session exists: for the caller that means
        // after onCallOutgoing.
        if (operation == null || currentSession == null) {
            return;
        }
        // 发送画板操作通知
        CommandMessage command = CommandMessage.obtain(encodeText("IMCanvasOperationCommand"),
                encodeText(gson.toJson(IMCanvasOperationCommand.obtain(operation))));
        Message msg = Message.obtain(currentSession.getTargetId(), Conversation.ConversationType.PRIVATE, command);
        // This manager is the send callback, and its onAttached, onSuccess and onError bodies are
        // empty, so send results go nowhere.
        RongIMClient.getInstance().sendMessage(msg, null, null, this);
    }

    public void addCallStateListener(CallStateListener listener) {
        synchronized (lock) {
            // A listener that is already registered is not added again, so it is notified once per
            // event.
            if (!callStateListeners.contains(listener)) {
                callStateListeners.add(listener);
            }
        }
    }

    public void addCanvasListener(CanvasOperationListener listener) {
        synchronized (lock) {
            if (!canvasListeners.contains(listener)) {
                canvasListeners.add(listener);
            }
        }
    }

    public boolean startInteractCall(QuickInteractBean.QuickInteract interact, Topic[] topics) {
        // Returns false for a null interact, for null or empty topics, and when the call client
        // returns an empty call id.
        if (interact == null || topics == null || topics.length == 0) {
            return false;
        }

        // 主叫方
        IMInteractionCommand interactionCommand = new IMInteractionCommand();
        interactionCommand.id = interact.hashId;
        interactionCommand.historyTopics = topics;
        interactionCommand.senderUsername = UserInfoManager.getInstance().getUserInfo().username;

        // The last topic decides the canvas size: its canvas's final width and height are used
        // when it has a resource canvas.
        Topic topic = interactionCommand.historyTopics[interactionCommand.historyTopics.length - 1];
        if (topic.resource != null && topic.resource.canvas != null) {
            interactionCommand.canvasWidth = topic.resource.canvas.finalWidth;
            interactionCommand.canvasHeight = topic.resource.canvas.finalHeight;
        } else {
            // Fallback uses the screen area between the status bar, top bar and bottom bar,
            // converted to dp. With a 1080x1920 px screen, a 72 px status bar, 144 px bars and
            // density 3, the height is (1920-72-144-144)/3 = 520 and the width is 1080/3 = 360.
            int statusHeight = AndroidUtils.getStatusBarHeight();
            int topBarHeight = AndroidUtils.getDimensionPixelSize2(R.dimen.canvas_top_bar_height);
            int bottomBarHeight = AndroidUtils.getDimensionPixelSize2(R.dimen.canvas_bottom_bar_height);
            interactionCommand.canvasHeight = (int) ((AndroidUtils.getScreenHeight() - statusHeight - topBarHeight - bottomBarHeight)
                    / AndroidUtils.getScreenDensity());
            interactionCommand.canvasWidth = (int) (AndroidUtils.getScreenWidth() / AndroidUtils.getScreenDensity());
        }
        // The callee reverses this with decodeText and Gson in onReceivedCall.
        String commandString = encodeText(gson.toJson(interactionCommand));
        List<String> toList = new ArrayList<>();
        toList.add(interact.questionUserHash);
        // Starts an audio call in which the target id and the only invitee are both the question
        // user.
        String callId = RongCallClient.getInstance().startCall(Conversation.ConversationType.PRIVATE,
                interact.questionUserHash, toList, RongCallCommon.CallMediaType.AUDIO, commandString);
        // The command is kept only when the call started. currentSession is not set here but later
        // in onCallOutgoing.
        if (!TextUtils.isEmpty(callId)) {
            pendingCommand = interactionCommand;
            return true;
        }
        return false;
    }

    /**
     * Must run before connect, because it initialises the client with the app key and registers
     * this manager for incoming messages and incoming calls.
     */
    public void initRongCloud() {
        RongIMClient.init(LTApp.initInstance(), ApiConfig.getInstance().getAppKey());
        RongIMClient.setOnReceiveMessageListener(this);
        RongCallClient.setReceivedCallListener(this);
    }

    public void removeCallStateListener(CallStateListener listener) {
        synchronized (lock) {
            // Removing a listener that was never added does nothing.
            if (callStateListeners.contains(listener)) {
                callStateListeners.remove(listener);
            }
        }
    }

    public void removeCanvasListener(CanvasOperationListener listener) {
        synchronized (lock) {
            if (canvasListeners.contains(listener)) {
                canvasListeners.remove(listener);
            }
        }
    }

    public void connect() {
        // Does nothing when there is no login token. The call listener is attached only after a
        // successful connect, and both failure paths just log.
        if (!TextUtils.isEmpty(LoginManager.getInstance().getToken())) {
            RongIMClient.connect(LoginManager.getInstance().getToken(), new RongIMClient.ConnectCallback() {
                @Override
                public void onSuccess(String s) {
                    AndroidUtils.debugPrint("RongCloudManager connect: onSuccess userid=" + s);
                    // 连接中添加接电话监听
                    RongCallClient.getInstance().setVoIPCallListener(RongCloudManager.this);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    AndroidUtils.debugPrint("RongCloudManager connect: onError " + errorCode);
                }

                @Override
                public void onTokenIncorrect() {
                    AndroidUtils.debugPrint("RongCloudManager connect: onTokenIncorrect");
                }
            });
        }
    }

    public void disconnect2() {
        RongIMClient.getInstance().disconnect();
    }

    public void logout2() {
        RongIMClient.getInstance().logout();
    }

    public boolean hangUpCall2() {
        // Returns true only when a session existed. The session and the pending command are
        // cleared at once, without waiting for onCallDisconnected.
        if (currentSession != null) {
            RongCallClient.getInstance().hangUpCall(currentSession.getCallId());
            currentSession = null;
            pendingCommand = null;
            return true;
        }
        return false;
    }

    public void acceptCall2() {
        // Accepts the stored session's call and leaves currentSession and pendingCommand
        // unchanged.
        if (currentSession != null) {
            RongCallClient.getInstance().acceptCall(currentSession.getCallId());
        }
    }

    public IMInteractionCommand getPendingCommand() {
        return pendingCommand;
    }

    @Override
    public void onAttached(Message message) {

    }

    @Override
    public void onSuccess(Message message) {

    }

    @Override
    public void onError(Message message, RongIMClient.ErrorCode errorCode) {

    }

    /**
     * Empty, so a permission check request from the call client gets no handling here.
     */
    @Override
    public void onCheckPermission(RongCallSession rongCallSession) {

    }

    @Override
    public void onCallOutgoing(RongCallSession rongCallSession, SurfaceView surfaceView) {
        //主动拨打发起,
        AndroidUtils.debugPrint("RongCloudManager onCallOutgoing: " + rongCallSession.getCallId());
        // The caller's session is captured here rather than in startInteractCall. Canvas sending
        // and hang-up work only after this callback.
        currentSession = rongCallSession;
        synchronized (lock) {
            for (CallStateListener listener : callStateListeners) {
                listener.onCallOutgoing2();
            }
        }
    }

    @Override
    public void onCallConnected(RongCallSession rongCallSession, SurfaceView surfaceView) {
        //当前通话接通,
        AndroidUtils.debugPrint("RongCloudManager onCallConnected: " + rongCallSession.getCallId());
        synchronized (lock) {
            for (CallStateListener listener : callStateListeners) {
                listener.onCallConnected2();
            }
        }
    }

    @Override
    public void onCallDisconnected(RongCallSession rongCallSession, RongCallCommon.CallDisconnectedReason callDisconnectedReason) {
        //当前通话挂断,
        AndroidUtils.debugPrint("RongCloudManager onCallDisconnected: " + callDisconnectedReason);
        // Only notifies listeners. currentSession and pendingCommand stay set until hangUpCall2
        // runs.
        synchronized (lock) {
            for (CallStateListener listener : callStateListeners) {
                listener.onCallDisconnected2(callDisconnectedReason);
            }
        }
    }

    @Override
    public void onRemoteUserRinging(String s) {
        //对方正在响铃, userid:被叫方id
        AndroidUtils.debugPrint("RongCloudManager onRemoteUserRinging: " + s);
    }

    @Override
    public void onRemoteUserJoined(String s, RongCallCommon.CallMediaType callMediaType, SurfaceView surfaceView) {
        //与会者加入当前通话, userid:与会者id
        AndroidUtils.debugPrint("RongCloudManager onRemoteUserJoined: " + s);
        synchronized (lock) {
            for (CallStateListener listener : callStateListeners) {
                listener.onRemoteUserJoined2();
            }
        }
    }

    @Override
    public void onRemoteUserInvited(String s, RongCallCommon.CallMediaType callMediaType) {
        //提示邀请与会者, userid：与会者id
        AndroidUtils.debugPrint("RongCloudManager onRemoteUserInvited: " + s);
    }

    @Override
    public void onRemoteUserLeft(String s, RongCallCommon.CallDisconnectedReason callDisconnectedReason) {
        //与会者离开当前通话, userid:与会者id
        AndroidUtils.debugPrint("RongCloudManager onRemoteUserLeft: " + s);
    }

    @Override
    public void onMediaTypeChanged(String s, RongCallCommon.CallMediaType callMediaType, SurfaceView surfaceView) {
        //媒体类型变更, userid：变更者ID， mediaType:变更后的媒体类型
        AndroidUtils.debugPrint("RongCloudManager onMediaTypeChanged: " + s);
    }

    @Override
    public void onError(RongCallCommon.CallErrorCode callErrorCode) {
        //通话出错时, errorCode：返回错误码
        AndroidUtils.debugPrint("RongCloudManager onError: " + callErrorCode);

    }

    @Override
    public void onRemoteCameraDisabled(String s, boolean b) {
        //主叫方、被叫方摄像头出错disabled为true时回调，userid为视频不能用的对象userid
        AndroidUtils.debugPrint("RongCloudManager onRemoteCameraDisabled: " + s);
    }

    @Override
    public boolean onReceived(Message message, int i) {
        // Only a CommandMessage whose decoded name matches is consumed and returns true, even when
        // its data is empty or parses to no operation. Every other message returns false.
        if (message.getContent() != null && message.getContent() instanceof CommandMessage) {
            // 接收到消息
            CommandMessage cmd = ((CommandMessage) message.getContent());
            String cmdName = decodeText(cmd.getName());
            String cmdData = decodeText(cmd.getData());
            if ("IMCanvasOperationCommand".equals(cmdName)) {
                if (!TextUtils.isEmpty(cmdData)) {
                    // The JSON is decoded with the same Gson instance and wrapper type that
                    // sendCanvasOperation used to encode it.
                    IMCanvasOperationCommand op = gson.fromJson(cmdData, IMCanvasOperationCommand.class);
                    if (op != null) {
                        if (op.operation != null) {
                            synchronized (lock) {
                                for (CanvasOperationListener listener : canvasListeners) {
                                    listener.onCanvasOperation(op.operation);
                                }
                            }
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceivedCall(RongCallSession rongCallSession) {
        //收到来电
        AndroidUtils.debugPrint("RongCloudManager onReceivedCall: " + rongCallSession.getTargetId());
        // The call is treated as an interaction only if the decoded extra parses to a command with
        // non-null historyTopics. Otherwise no session or command is stored and no page opens.
        if (rongCallSession.getExtra() != null) {
            String extra = decodeText(rongCallSession.getExtra());
            if (!TextUtils.isEmpty(extra)) {
                IMInteractionCommand interactionCommand = gson.fromJson(extra, IMInteractionCommand.class);
                if (interactionCommand != null && interactionCommand.historyTopics != null) {
                    // 拉起弹框
                    currentSession = rongCallSession;
                    pendingCommand = interactionCommand;
                    Intent intent = new Intent(Intent.ACTION_VIEW, LTApp.initInstance().buildUri("callReceive"));
                    // NEW_TASK is required because the activity is started from the application
                    // context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LTApp.initInstance().startActivity(intent);
                }
            }
        }
    }
}
