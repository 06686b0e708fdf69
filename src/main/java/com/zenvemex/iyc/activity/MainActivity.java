/*
 * Launcher screen that chains the jurisdiction's loads through JurisdictionService callbacks:
 * details first, then services, then alert categories and alerts when the jurisdiction has its
 * alerts module on. One LoadingDialog is shown while the chain runs. On any failure it turns into
 * an error dialog, and its retry starts the chain again from the details. The name and news button
 * are drawn from the stored jurisdiction both before the chain and after it ends. onResume shows
 * the login button only while no access token is stored.
 */
package com.zenvemex.iyc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.activity.news.NewsMainActivity;
import com.zenvemex.iyc.activity.request.NewRequestActivity;
import com.zenvemex.iyc.activity.request.UserRequestsListActivity;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.util.LoadingDialog;

/**
 * The launcher: loads the settings' jurisdiction, its services and, with the alerts module on,
 * its alert categories and alerts, then shows the jurisdiction's name and a button per screen.
 */
public class MainActivity extends BaseActionBarActivity {

    private LoadingDialog loadingDialog;
    private TextView jurisdictionNameTextView;
    private Button newsButton;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        jurisdictionNameTextView = (TextView) findViewById(R.id.jurisdictionNameTextView);

        findViewById(R.id.newRequestButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, NewRequestActivity.class));
            }
        });
        findViewById(R.id.myRequestsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UserRequestsListActivity.class));
            }
        });
        newsButton = (Button) findViewById(R.id.newsButton);
        newsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, NewsMainActivity.class));
            }
        });
        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        });

        loadingDialog = new LoadingDialog(this);

        // Drawing before loading shows whatever jurisdiction is already stored, so the screen is
        // filled at once even if the network load then fails.
        showJurisdiction();
        loadJurisdiction();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from LoginActivity reflects a sign-in that has
        // just happened.
        loginButton.setVisibility(ApplicationUser.isUserLoggedIn() ? View.GONE : View.VISIBLE);
    }

    /**
     * Details, then services, then (alerts module on) alert categories and alerts; any failure
     * shows the error with retry, which starts over.
     */
    private void loadJurisdiction() {
        loadingDialog.showWithMessage(getString(R.string.main_loading));

        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        // On first run nothing is stored yet, so a bare Jurisdiction holding only the settings' id
        // is built just to make the details request.
        if (jurisdiction == null) {
            jurisdiction = new Jurisdiction(ApplicationController.getDefaultData().getJurisdiction_id());
        }
        JurisdictionService.loadJurisdictionDetails(jurisdiction, new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                if (!success) {
                    showLoadingError();
                    return;
                }
                // The jurisdiction is read again from storage instead of reusing the local
                // variable, which on first run is only the bare placeholder built above. The
                // alerts module flag below is read the same way.
                JurisdictionService.loadServices(ApplicationController.getCurrentJurisdiction(), new ServiceUtils.CompletionHandlerWithError() {
                    @Override
                    public void call(boolean success, GsonOpen010Error error) {
                        if (!success) {
                            showLoadingError();
                        } else if (ApplicationController.getCurrentJurisdiction().getModule_alerts()) {
                            loadAlerts();
                        } else {
                            onJurisdictionLoaded();
                        }
                    }
                });
            }
        });
    }

    private void loadAlerts() {
        JurisdictionService.loadAlertCategories(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                if (!success) {
                    showLoadingError();
                    return;
                }
                // Alerts are requested only after their categories have loaded, because this call
                // starts inside the categories' success branch.
                JurisdictionService.loadAlerts(new ServiceUtils.CompletionHandlerWithError() {
                    @Override
                    public void call(boolean success, GsonOpen010Error error) {
                        if (success) {
                            onJurisdictionLoaded();
                        } else {
                            showLoadingError();
                        }
                    }
                });
            }
        });
    }

    /**
     * This is the only place the loading dialog is dismissed on success; every failure path goes
     * to showLoadingError instead.
     */
    private void onJurisdictionLoaded() {
        loadingDialog.dismiss();
        showJurisdiction();
    }

    private void showLoadingError() {
        // Reuses the open loading dialog to show the error. Retry runs the whole chain again from
        // the details, not just the step that failed.
        loadingDialog.showErrorWithMessage(getString(R.string.main_loading_error), false, new LoadingDialog.OnActionListener() {
            @Override
            public void onCancel() {
                // Cancelling only closes the dialog and leaves the screen with whatever
                // showJurisdiction drew from storage.
                loadingDialog.dismiss();
            }

            @Override
            public void onRetry() {
                loadJurisdiction();
            }
        });
    }

    /**
     * The stored jurisdiction's name, and the news button only with its news module on.
     */
    private void showJurisdiction() {
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction != null) {
            jurisdictionNameTextView.setText(jurisdiction.getName());
            newsButton.setVisibility(jurisdiction.getModule_news() ? View.VISIBLE : View.GONE);
        } else {
            // With no stored jurisdiction, the name text keeps what the layout gives it, and only
            // the news button is hidden.
            newsButton.setVisibility(View.GONE);
        }
    }
}
