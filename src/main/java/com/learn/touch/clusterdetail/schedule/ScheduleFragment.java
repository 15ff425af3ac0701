/*
 * Runs a group's schedule list screen. On activity creation it hides the toolbar and calls the
 * loader's load, which fetches the group settings before the first page; a ScheduleListView host
 * shows the rows. Tapping a schedule opens a dialog whose buttons toggle its status or delete it.
 * A loading indicator is shown until a StatusResult or DeleteResult comes back. The fragment is
 * that indicator's cancel listener, and cancelling it releases the loader. The create action opens
 * another route and flags the list to reload on return.
 */
package com.learn.touch.clusterdetail.schedule;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.app.LTApp;
import com.learn.touch.tools.LoadingHelper;

import java.util.HashMap;
import java.util.Map;

public class ScheduleFragment extends ScheduleContract.ScheduleListPresenter implements DialogInterface.OnCancelListener {
    /**
     * Set by onCreateClick and cleared by onResume after page 1 is reloaded.
     */
    private boolean refreshOnResume = false;

    @Override
    protected BasePresenter<ScheduleModel> createPresenter(Uri uri) {
        return new ScheduleModel.ScheduleLoader(uri);
    }

    @Override
    protected BasePresenter<ScheduleModel> createPresenter(ScheduleModel model) {
        return new ScheduleModel.ScheduleLoader(model);
    }

    @Override
    public String getPageName() {
        return "schedule_list";
    }

    /**
     * Status and delete results close the loading indicator first. Every event, including those,
     * is then passed to super.
     */
    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof ScheduleModel.StatusResult) {
            LoadingHelper.dismiss();
            super.dispatchEvent(event);
        } else if (event instanceof ScheduleModel.DeleteResult) {
            LoadingHelper.dismiss();
            super.dispatchEvent(event);
        } else {
            super.dispatchEvent(event);
        }
    }

    @Override
    public void onScheduleClick(final ScheduleListBean.Schedule schedule) {
        if (schedule != null) {
            // A positive status gives the button the not-finished label, and zero or below gives
            // it the finished label. This matches toggleStatus, which sends 0 for a positive
            // status and 1 otherwise.
            String flagFinish = schedule.status > 0 ? LTApp.initInstance().getString(R.string.schedule_flag_not_finish) :
                    LTApp.initInstance().getString(R.string.schedule_flag_finished);

            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setMessage(schedule.taskContent + "\n\n" + schedule.descript);

            // Only managers and the schedule's own creator may delete it
            if (((ScheduleModel) getModel()).settings.manager <= 0 && schedule.isSelf <= 0) {
                // With neither right, close is the only extra button and sits in the negative
                // slot. Otherwise close moves to neutral so that delete can take the negative
                // slot.
                b.setNegativeButton(R.string.schedule_dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else {
                b.setNeutralButton(R.string.schedule_dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                b.setNegativeButton(R.string.schedule_dialog_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A positive type asks for confirmation first. Any other type is deleted
                        // at once.
                        if (schedule.type > 0) {
                            confirmDelete(schedule);
                        } else {
                            LoadingHelper.show(getActivity(), ScheduleFragment.this);
                            ((ScheduleModel.ScheduleLoader) getPresenter2()).deleteSchedule(schedule);
                        }
                    }
                });
            }

            // Whatever the delete rights, the status toggle is always offered as the positive
            // button.
            b.setPositiveButton(flagFinish, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoadingHelper.show(getActivity(), ScheduleFragment.this);
                    ((ScheduleModel.ScheduleLoader) getPresenter2()).toggleStatus(schedule);
                }
            });

            AlertDialog dialog = b.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * A second dialog for deletion. Only its confirm button calls deleteSchedule, and it shows the
     * same loading indicator as the direct path.
     */
    private void confirmDelete(final ScheduleListBean.Schedule schedule) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(R.string.schedule_delete_confirm_msg);
        b.setNegativeButton(R.string.schedule_delete_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        b.setPositiveButton(R.string.schedule_delete_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoadingHelper.show(getActivity(), ScheduleFragment.this);
                ((ScheduleModel.ScheduleLoader) getPresenter2()).deleteSchedule(schedule);
            }
        });

        AlertDialog dialog = b.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Forwards paging from the view to the loader. Like the other casts here, it relies on
     * createPresenter having built a ScheduleLoader.
     */
    @Override
    public void loadPage(int page) {
        ((ScheduleModel.ScheduleLoader) getPresenter2()).loadPage(page);
    }

    protected ScheduleContract.ScheduleHost newHost() {
        return new ScheduleListView(this);
    }

    @Override
    protected ScheduleContract.ScheduleHost createPresenter() {
        return newHost();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setVisibility(View.GONE);
        getPresenter2().load();
    }

    /**
     * Releases the loader, which cancels every request it still tracks, including any pending
     * toggle or delete.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        getPresenter2().release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only page 1. The group settings from the first load are kept.
        if (refreshOnResume) {
            ((ScheduleModel.ScheduleLoader) getPresenter2()).loadPage(1);
            refreshOnResume = false;
        }
    }

    @Override
    public void onCreateClick() {
        Map<String,Object> params = new HashMap<String, Object>();
        params.put("groupId", ((ScheduleModel) getModel()).groupId);
        // The manager flag comes from settings, so this needs the group detail load to have
        // succeeded.
        params.put("manager", ((ScheduleModel) getModel()).settings.manager);
        startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("schedulecreate", params)));
        // Reload the list when coming back from the create page
        refreshOnResume = true;
    }
}
