package com.zenvemex.iyc.activity.request;

import android.os.Bundle;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.Utils;

/**
 * The signed-in user's own requests in the list, map and grid tabs, narrowed by the shared filter.
 */
public class UserRequestsListActivity extends RequestAbstractListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_user_requests));

        initView();
        showStoredRequests();
        reloadRequests();
    }

    /**
     * Back from the filter screen a changed filter applies at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (filter.didChange()) {
            showStoredRequests();
        }
    }

    /**
     * The stored list is shown again whatever the answer, which also ends a pull to refresh; an
     * error object is reported first.
     */
    @Override
    public void reloadRequests() {
        JurisdictionService.loadMyRequests(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                if (error != null) {
                    if (error.code >= 501) {
                        ServicesErrorHandler.globalErrorHandler(error, UserRequestsListActivity.this);
                    }
                }
                showStoredRequests();
            }
        });
    }

    /**
     * Refills the list shared with the tabs in place, so they keep the same reference.
     */
    private void showStoredRequests() {
        requests.clear();
        requests.addAll(Request.getMyRequests(filter.getPredicate()));
        updateData();
    }
}
