/*
 * Hosts the search screen. The panel built by the no-argument createPresenter handles input and
 * list display and calls back into this page. The SearchModel.SearchTask built by the other
 * createPresenter overloads is reached through getPresenter2 and sends the network requests. A
 * keyword search always restarts at page 1, and a cluster application goes through a confirmation
 * dialog with a loading indicator. Leaving the page reports RESULT_OK to the caller when at least
 * one apply response came back.
 */
package com.learn.touch.search;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseView;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.tools.LoadingHelper;

public class SearchFragment extends SearchContract.SearchView implements DialogInterface.OnCancelListener{

    @Override
    protected BasePresenter<SearchModel> createPresenter(Uri uri) {
        return new SearchModel.SearchTask(uri);
    }

    @Override
    protected BasePresenter<SearchModel> createPresenter(SearchModel model) {
        return new SearchModel.SearchTask(model);
    }

    protected SearchContract.SearchPresenter createSearchPanel() {
        return new SearchPanel(this);
    }

    @Override
    public String getPageName() {
        return "search";
    }

    @Override
    public void searchPage(int page, String keyword) {
        ((SearchModel.SearchTask)getPresenter2()).searchPage(page, keyword);
    }

    @Override
    public void applyCluster(final long groupId, String groupName) {
        // Shows a dialog titled with groupName where the user types a reason; only the positive
        // button sends the request.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view  = LayoutInflater.from(getActivity()).inflate(R.layout.search_cluster_apply_dialog, null);
        ((TextView)view.findViewById(R.id.search_cluster_apply_title))
                .setText(LTApp.initInstance().getString(R.string.search_cluster_apply_title, groupName));

        builder.setView(view);
        final EditText editText = (EditText) view.findViewById(R.id.search_cluster_apply_edit);
        // Opens the keyboard on the reason field 100 ms later, after the dialog has been shown
        // below.
        editText.postDelayed(new Runnable(){
            @Override
            public void run() {
                showSoftKeyboard(editText);
            }
        }, 100);
        builder.setNegativeButton(R.string.search_cluster_apply_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideSoftKeyboard();
            }
        });
        builder.setPositiveButton(R.string.search_cluster_apply_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideSoftKeyboard();
                String reason;
                // A null Editable becomes an empty reason, so the request always carries a reason
                // parameter.
                if(editText.getText() != null){
                    reason = editText.getText().toString().trim();
                }  else {
                    reason = "";
                }
                ((SearchModel.SearchTask)getPresenter2()).applyCluster(groupId, reason);
                // The fragment is the loading indicator's cancel listener, so cancelling the
                // indicator reaches onCancel, which releases the task's requests.
                LoadingHelper.show(getActivity(), SearchFragment.this);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void searchKeyword(String keyword) {
        searchPage(1, keyword);
    }

    @Override
    public boolean onBackPressed2() {
        // Back always goes through finishSearch, so the applied result is reported before closing;
        // returning true marks the event as handled.
        finishSearch();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        getToolbar().setVisibility(View.GONE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // release cancels whichever search or apply request the task still holds.
        getPresenter2().release();
    }

    @Override
    protected SearchContract.SearchPresenter createPresenter() {
        return createSearchPanel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE resizes the window content when the soft keyboard opens, so the search box
        // and list are laid out above it rather than behind it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void finishSearch() {
        // The activity result is only set while the activity is alive; closePage runs either way.
        if(AndroidUtils.isActivityAlive(getActivity())){
            SearchModel model = getModel();
            if(model.appliedCount > 0){
                getActivity().setResult(Activity.RESULT_OK);
            }
        }
        closePage();
    }
}
