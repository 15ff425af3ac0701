/*
 * Shows the upload address carried by a successful address event and forwards taps on the complete
 * button to the host's submitUpload; other events are ignored.
 */
package com.learn.touch.question.docsupload;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;

public class DocsUploadPage extends DocsUploadContract.DocsUploadPageBase implements View.OnClickListener {

    private TextView addressText;

    public DocsUploadPage(DocsUploadContract.DocsUploadFragmentBase view) {
        super(view);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.docs_upload_fragment, null);
        addressText = (TextView) view.findViewById(R.id.upload_address);
        view.findViewById(R.id.upload_complete).setOnClickListener(this);
        return view;
    }

    @Override
    public void hideSoftKeyboard() {

    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // A failed address request delivers an event without data.
        if (event instanceof DocsUploadState.UploadAddrEvent
                && ((DocsUploadState.UploadAddrEvent) event).addrData != null) {
            // The text comes from the event itself rather than from the model's addrData.
            addressText.setText(((DocsUploadState.UploadAddrEvent) event).addrData.uploadurl);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.upload_complete) {
            // Hands the tap to the host screen, which runs the completion request.
            getPresenter().submitUpload();
        }
    }

}
