/*
 * Shows the incoming-call prompt for an interactive canvas call. When the view is built it takes
 * the pending command that RongCloudManager stored on receiving the call and shows the sender's
 * name. Reject hangs the call up and closes the page. Accept answers the call and opens the call
 * canvas in landscape or portrait from the command's canvas size. The back key also hangs up.
 */
package com.learn.touch.rongcloud;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class CallReceiveFragment extends BaseFragment {
    /**
     * Snapshot of the manager's pending command, taken in createContentView and read later by the
     * accept branch to pick the canvas orientation.
     */
    private IMInteractionCommand interactionCommand;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.call_reject) {
                // 拒绝、关闭
                RongCloudManager.getInstance().hangUpCall2();
                closePage();
            } else if (v.getId() == R.id.call_accept) {
                // 接受、打开画板
                RongCloudManager.getInstance().acceptCall2();
                // 打开画板
                Map<String, Object> args = new HashMap<>();
                args.put("type", 1);
                // The type=1 entry becomes a parameter of the callCanvas page URI built by
                // buildUriWithParams.
                Intent intent = new Intent(Intent.ACTION_VIEW, buildUriWithParams("callCanvas", args));
                // True only when a command exists and its canvas is strictly wider than tall:
                // 800x600 gives true, 600x600 gives false, and a null command gives false.
                intent.putExtra("horizontal", interactionCommand != null
                        && interactionCommand.canvasWidth > interactionCommand.canvasHeight);
                startActivity(intent);
                closePage();
            }
        }
    };

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rong_call_receive_fragment, parent, false);

        view.findViewById(R.id.call_reject).setOnClickListener(clickListener);
        view.findViewById(R.id.call_accept).setOnClickListener(clickListener);
        TextView name = view.findViewById(R.id.call_user_info);
        // If the call was already hung up, hangUpCall2 has cleared this to null, and the name
        // label keeps its layout text.
        interactionCommand = RongCloudManager.getInstance().getPendingCommand();
        if (interactionCommand != null && !TextUtils.isEmpty(interactionCommand.senderUsername)) {
            name.setText(getString(R.string.call_user_info, interactionCommand.senderUsername));
        }
        return view;
    }

    @Override
    public String getPageName() {
        return "call_receive";
    }

    /**
     * hangUpCall2 does nothing when no call session is current, so pressing back with no active
     * call has no effect on the call client.
     */
    @Override
    public boolean onBackPressed2() {
        // 优雅处理按back键时挂断的情况
        RongCloudManager.getInstance().hangUpCall2();
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The incoming-call page shows neither the base fragment's cover image nor a title.
        getCoverImage().setVisibility(View.GONE);
        getTitleView().setText("");
    }
}
