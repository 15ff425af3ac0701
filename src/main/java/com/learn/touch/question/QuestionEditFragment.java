/*
 * Drives a question compose screen made of a text box with a live character count, nine picture
 * slots in three rows, a canvas create/review/delete area and a target label. Most input callbacks
 * (text change, media add or remove, canvas set or delete, target set) update one of the has*
 * flags or canvasCreated and then call updateSubmitEnabled, which sends a single enabled or
 * disabled decision to the presenter. Picture slots map to the medias list by position: slot i
 * shows medias[i], and each slot's tag holds that index. createView must run before any other
 * method, since it assigns every view field.
 */
package com.learn.touch.question;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.tools.ClusterHistory;
import com.learn.touch.topic.TopicMedia;

import java.util.ArrayList;
import java.util.List;

public class QuestionEditFragment extends QuestionContract.QuestionPresenter
        implements TextWatcher, View.OnClickListener, SelectPictureView.SelectPictureListener {
    private EditText contentEdit;

    /**
     * Row containers and the nine slot views, filled in createView in on-screen order so list
     * index equals slot position.
     */
    private List<LinearLayout> picRows = new ArrayList<>();
    private List<SelectPictureView> picViews = new ArrayList<>();
    /**
     * Ordered media list; entry i is drawn in slot i, and getMediaList hands out this same list,
     * so callers see later edits.
     */
    private List<TopicMedia> medias = new ArrayList<>();

    private LinearLayout canvasCreateLayout;
    private LinearLayout canvasDeleteLayout;
    private TextView editNumText, clusterToText;

    /**
     * Inputs to updateSubmitEnabled; each is recomputed by the callback that changes its source.
     */
    private boolean canvasCreated = false;
    private boolean hasText = false;
    private boolean hasCluster = false;
    private boolean hasMedia = false;

    public QuestionEditFragment(QuestionContract.QuestionView view) {
        super(view);
    }

    // Three pictures per row; the slot right after the last media acts as the add button.
    private void refreshPictures() {
        // With 4 media, rows 0 and 1 are visible (4 / 3 = 1), slots 0 to 3 show pictures, slot 4
        // is reset as the add slot and slots 5 to 8 are hidden; with 3 media, row 1 is shown only
        // for the add slot at index 3.
        int picCount = medias.size();
        for (int i = 0; i < picRows.size(); i++) {
            if (i <= picCount / 3) {
                picRows.get(i).setVisibility(View.VISIBLE);
            } else {
                picRows.get(i).setVisibility(View.GONE);
            }
        }
        for (int i = 0; i < picViews.size(); i++) {
            if (i < picCount) {
                picViews.get(i).setVisibility(View.VISIBLE);
                // Type 1 shows the media url and type 2 its thumb; any other type leaves whatever
                // the slot showed before.
                if (medias.get(i).type == 1) {
                    picViews.get(i).setPicture(medias.get(i).url);
                } else if (medias.get(i).type == 2) {
                    picViews.get(i).setPicture(medias.get(i).thumb);
                }
            } else if (i == picCount) {
                picViews.get(i).setVisibility(View.VISIBLE);
                picViews.get(i).reset();
            } else {
                // INVISIBLE rather than GONE keeps the slot's space, so the visible slots in a
                // partly filled row keep their width and position.
                picViews.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateSubmitEnabled() {
        // True only with a target set and at least one of canvas, text or media: typed text with
        // no target gives false, while a target plus one picture gives true.
        if ((!canvasCreated && !hasText && !hasMedia) || !hasCluster) {
            getPresenter().setCanvasEditable(false);
        } else {
            getPresenter().setCanvasEditable(true);
        }
    }

    /**
     * The confirm dialog ignores taps outside it, so only its two buttons close it, and only the
     * positive one resets the canvas state.
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getPresenter().getActivity());
        builder.setMessage(R.string.question_new_canvas_del_msg);
        builder.setNegativeButton(R.string.question_new_canvas_del_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.question_new_canvas_del_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getPresenter().showSubmitting();

                for (int i = 0; i < picViews.size(); i++) {
                    picViews.get(i).refreshDeleteButton();
                }
                // Switches back to the create layout and clears canvasCreated, undoing what
                // setMedias did; the medias list itself is left unchanged.
                canvasCreateLayout.setVisibility(View.VISIBLE);
                canvasDeleteLayout.setVisibility(View.GONE);
                canvasCreated = false;

                updateSubmitEnabled();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Bottom-anchored chooser with five options; each option acts on the presenter and then
     * dismisses, while cancel or an outside tap only dismisses.
     */
    private void showPhotoDialog() {
        final Dialog dialog = new Dialog(getPresenter().getActivity(), R.style.CustomPhotoDialog);
        LayoutInflater inflater = getPresenter().getActivity().getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.question_select_photo_dialog, null);
        // A minimum width wider than any screen makes the content stretch across the dialog
        // window's full width.
        layout.setMinimumWidth(10000);
        layout.findViewById(R.id.select_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().showSubmitSuccess();
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.select_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().showSubmitFailure();
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.select_canvas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().showCanvas();
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.select_docs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().hideCanvas();
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.select_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The dialog is configured and shown only when it has a window; without one, nothing
        // appears.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.x = 0;
            lp.y = -1000;
            lp.gravity = Gravity.BOTTOM;
            dialog.onWindowAttributesChanged(lp);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(layout);

            dialog.show();
        }
    }

    /**
     * Same bottom-anchored dialog style as showPhotoDialog, with an extra continue option that is
     * offered only while the presenter reports the canvas as visible.
     */
    private void showCanvasDialog() {
        final Dialog dialog = new Dialog(getPresenter().getActivity(), R.style.CustomPhotoDialog);
        LayoutInflater inflater = getPresenter().getActivity().getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.question_canvas_create_dialog, null);
        layout.setMinimumWidth(10000);
        final TextView continueButton = (TextView) layout.findViewById(R.id.select_canvas_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().showEmptyState();
                dialog.dismiss();
            }
        });
        View continueLine = layout.findViewById(R.id.select_canvas_continue_line);
        if (getPresenter().isCanvasVisible()) {
            continueButton.setVisibility(View.VISIBLE);
            continueLine.setVisibility(View.VISIBLE);
        } else {
            continueButton.setVisibility(View.GONE);
            continueLine.setVisibility(View.GONE);
        }
        layout.findViewById(R.id.select_canvas_vertical).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().setSubmitting(false);
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.select_canvas_horizontal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().setSubmitting(true);
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.select_canvas_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.x = 0;
            lp.y = -1000;
            lp.gravity = Gravity.BOTTOM;
            dialog.onWindowAttributesChanged(lp);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(layout);

            dialog.show();
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.question_new_fragment, null);
        contentEdit = (EditText) view.findViewById(R.id.question_edit);
        // The watcher is attached before editNumText is assigned below, which is why
        // afterTextChanged checks editNumText for null.
        contentEdit.addTextChangedListener(this);

        picRows.add((LinearLayout) view.findViewById(R.id.question_pic_row_0));
        picRows.add((LinearLayout) view.findViewById(R.id.question_pic_row_1));
        picRows.add((LinearLayout) view.findViewById(R.id.question_pic_row_2));

        picViews.add((SelectPictureView) view.findViewById(R.id.question_pic_0));
        picViews.add((SelectPictureView) view.findViewById(R.id.question_pic_1));
        picViews.add((SelectPictureView) view.findViewById(R.id.question_pic_2));
        picViews.add((SelectPictureView) view.findViewById(R.id.question_pic_3));
        picViews.add((SelectPictureView) view.findViewById(R.id.question_pic_4));
        picViews.add((SelectPictureView) view.findViewById(R.id.question_pic_5));
        picViews.add((SelectPictureView) view.findViewById(R.id.question_pic_6));
        picViews.add((SelectPictureView) view.findViewById(R.id.question_pic_7));
        picViews.add((SelectPictureView) view.findViewById(R.id.question_pic_8));
        // Three equal square slots across the screen minus 60 dp of margins; if getScreenWidth
        // gives 1080 and dipToPx(60) gives 180, each slot is (1080 - 180) / 3 = 300 px square.
        int size = (AndroidUtils.getScreenWidth() - AndroidUtils.dipToPx(60.0F)) / 3;
        for (int i = 0; i < picViews.size(); i++) {
            SelectPictureView picView = picViews.get(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) picView.getLayoutParams();
            params.width = size;
            params.height = size;
            picView.setLayoutParams(params);
            picView.setSelectPictureListener(this);
            // The slot index stored here is what onPictureClicked and onPictureRemoved read back
            // as a position in medias.
            picView.setTag(R.id.view_tag, i);
        }

        canvasCreateLayout = (LinearLayout) view.findViewById(R.id.question_canvas_create_layout);
        canvasDeleteLayout = (LinearLayout) view.findViewById(R.id.question_canvas_delete_layout);
        view.findViewById(R.id.question_new_canvas_create).setOnClickListener(this);
        view.findViewById(R.id.question_new_canvas_review).setOnClickListener(this);
        view.findViewById(R.id.question_new_canvas_delete).setOnClickListener(this);
        editNumText = (TextView) view.findViewById(R.id.question_edit_num);
        editNumText.setText(getString2(R.string.question_new_edit_num, 0));

        clusterToText = (TextView) view.findViewById(R.id.question_cluster_to);
        clusterToText.setOnClickListener(this);

        // With no media yet, this shows row 0 with slot 0 as the add slot and hides every other
        // slot.
        refreshPictures();
        return view;
    }

    @Override
    public void addMedia(TopicMedia media) {
        // Appending always leaves at least one media, so hasMedia becomes true here.
        medias.add(media);
        refreshPictures();
        hasMedia = medias.size() > 0;
        updateSubmitEnabled();
    }

    @Override
    public void setMedias(TopicMedia[] selectedMedias) {
        // Locks each slot whose media id matches any selected id; a null or empty array locks
        // nothing, but the canvas is still marked created below.
        if (selectedMedias != null && selectedMedias.length > 0) {
            for (int i = 0; i < medias.size(); i++) {
                for (TopicMedia selectedMedia : selectedMedias) {
                    // The call is made on the selected media's id, so each selected id must be
                    // non-null.
                    if (selectedMedia.id.equals(medias.get(i).id)) {
                        picViews.get(i).showLock();
                    }
                }
            }
        }
        canvasCreateLayout.setVisibility(View.GONE);
        canvasDeleteLayout.setVisibility(View.VISIBLE);
        canvasCreated = true;
        updateSubmitEnabled();
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {

    }

    @Override
    public void showClusterTarget(int type, long id) {
        // Types 2 to 5 hide the label and count as a target on their own; for other types only a
        // nonzero id sets the label from ClusterHistory, and an id of 0 leaves hasCluster as it
        // was. updateSubmitEnabled is not called here, so the enabled state is recomputed at the
        // next input change.
        if (type == 2 || type == 3 || type == 4 || type == 5) {
            clusterToText.setVisibility(View.GONE);
            hasCluster = true;
        } else {
            if (id != 0) {
                String clusterName = ClusterHistory.getName(id);
                clusterToText.setText(getString2(R.string.question_cluster_to_name, clusterName));
                hasCluster = true;
            }
        }
    }

    @Override
    public void setClusterTarget(long id) {
        // The name is looked up before the id check; a zero id or an empty name leaves both the
        // label and hasCluster unchanged.
        String clusterName = ClusterHistory.getName(id);
        if (id != 0 && !TextUtils.isEmpty(clusterName)) {
            clusterToText.setText(getString2(R.string.question_cluster_to_name, clusterName));
            hasCluster = true;
            updateSubmitEnabled();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s != null && editNumText != null) {
            // Counts UTF-16 characters of the current text, so typing "abc" shows 3 and clearing
            // the box sets hasText back to false.
            int length = s.toString().length();
            editNumText.setText(getString2(R.string.question_new_edit_num, length));
            hasText = length > 0;
            updateSubmitEnabled();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void hideSoftKeyboard() {

    }

    @Override
    public void onPictureClicked(SelectPictureView view) {
        // Passes the whole list plus the tapped slot's index, for example 2 for the third picture.
        getPresenter().setMediaListAt(medias, (Integer) view.getTag(R.id.view_tag));
    }

    @Override
    public void onAddPictureClicked(SelectPictureView view) {
        showPhotoDialog();
    }

    @Override
    public void onPictureRemoved(SelectPictureView view) {
        // intValue() selects List.remove(int); passing the Integer would call remove(Object) and
        // remove nothing. Later media shift down one index, and refreshPictures rebinds the slots
        // to match.
        medias.remove(((Integer) view.getTag(R.id.view_tag)).intValue());
        refreshPictures();
        hasMedia = medias.size() > 0;
        updateSubmitEnabled();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public String getComment() {
        return contentEdit.getText().toString();
    }

    @Override
    public List<TopicMedia> getMediaList() {
        // Returns the live list, not a copy.
        return medias;
    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the target label and the three canvas buttons registered in
        // createView; any other view is ignored.
        if (v.getId() == R.id.question_cluster_to) {
            getPresenter().hideSubmitting();
        } else if (v.getId() == R.id.question_new_canvas_create) {
            showCanvasDialog();
        } else if (v.getId() == R.id.question_new_canvas_review) {
            getPresenter().setMediaList(medias);
        } else if (v.getId() == R.id.question_new_canvas_delete) {
            showDeleteConfirm();
        }
    }

}
