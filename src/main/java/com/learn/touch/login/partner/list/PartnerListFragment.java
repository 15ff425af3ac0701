/*
 * Screen listing partner companies. It starts loading the first page once the activity exists,
 * lets the list view request further pages, and opens the auth screen for a tapped partner. When
 * the auth screen answers RESULT_OK, this screen passes RESULT_OK to its own caller and finishes.
 */
package com.learn.touch.login.partner.list;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BasePresenter;

import java.util.HashMap;
import java.util.Map;

public class PartnerListFragment extends PartnerListContract.PartnerListView {

    private static final int REQUEST_PARTNER_AUTH = 8231;

    @Override
    protected BasePresenter<PartnerListParams> createPresenter(Uri uri) {
        return new PartnerListParams.PartnerListController(uri);
    }

    @Override
    protected BasePresenter<PartnerListParams> createPresenter(PartnerListParams model) {
        return new PartnerListParams.PartnerListController(model);
    }

    @Override
    protected PartnerListContract.PartnerListPresenter createPresenter() {
        return createPartnerListPresenter();
    }

    @Override
    public String getPageName() {
        return "login_partner_list";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTitleView().setText(R.string.login2_menu_cooperator);
        getPresenter2().load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The auth screen returns RESULT_OK only after its own password step succeeded, so the
        // success propagates back through each screen in turn.
        if (requestCode == REQUEST_PARTNER_AUTH && resultCode == Activity.RESULT_OK && AndroidUtils.isActivityAlive(getActivity())) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void selectPartner(LoginPartnerListBean.LoginPartner partner) {
        // A null partner, or one with type 0, opens nothing.
        if (partner == null || partner.type == 0) {
            return;
        }
        // These four values become URI query parameters, which PartnerAuthParams reads back under
        // the same names.
        Map<String, Object> params = new HashMap<>();
        params.put("hashId", partner.hashId);
        params.put("name", partner.name);
        params.put("hint", partner.hint);
        params.put("emailSuffix", partner.emailSuffix);
        Intent intent = new Intent(Intent.ACTION_VIEW, buildUriWithParams("loginPartnerAuth", params));
        startActivityForResult(intent, REQUEST_PARTNER_AUTH);
    }

    @Override
    public void loadPage(int page) {
        ((PartnerListParams.PartnerListController) getPresenter2()).requestPage(page);
    }

    protected PartnerListContract.PartnerListPresenter createPartnerListPresenter() {
        return new PartnerListPresenterImpl(this);
    }
}
