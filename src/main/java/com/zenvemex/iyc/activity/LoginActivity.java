/*
 * Sign-in screen that drives GoogleLoginService through the activity lifecycle. The service is
 * connected in onStart and disconnected in onStop, so it is only active while the screen is
 * visible. Its sign-in progress is saved in onSaveInstanceState and handed back after recreation,
 * and the sign-in and authorization results are passed back to it. The service reports through
 * ConnectionDelegate: it asks for the wait dialog to be shown or hidden, and it reports success,
 * which closes the screen.
 */
package com.zenvemex.iyc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.service.GoogleLoginService;
import com.zenvemex.iyc.util.LoadingDialog;
import com.zenvemex.iyc.util.Utils;

/**
 * Sign-in screen: signs the user in with Google through GoogleLoginService and finishes once the
 * login succeeded.
 */
public class LoginActivity extends BaseActionBarActivity implements GoogleLoginService.ConnectionDelegate {

    private GoogleLoginService googleLoginService;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_login));

        googleLoginService = new GoogleLoginService(this);
        // A recreated screen, for example after rotation, resumes the sign-in at the step it had
        // reached; a fresh screen leaves the service at its own starting state.
        if (savedInstanceState != null) {
            googleLoginService.setSignInProgress(savedInstanceState.getInt(GoogleLoginService.SAVED_PROGRESS,
                    GoogleLoginService.STATE_DEFAULT));
        }
        loadingDialog = new LoadingDialog(this);

        Button loginButton = (Button) findViewById(R.id.login_google_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleLoginService.loginWithGoogle();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        googleLoginService.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        googleLoginService.disconnect();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(GoogleLoginService.SAVED_PROGRESS, googleLoginService.getSignInProgress());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two request codes the service starts are forwarded to it; any other result goes
        // only to the superclass.
        if (requestCode == GoogleLoginService.RC_SIGN_IN
                || requestCode == GoogleLoginService.REQUEST_AUTHORIZATION) {
            googleLoginService.processActivityResult(resultCode);
        }
    }

    @Override
    public void onLoginSuccessful() {
        // Finishing returns to the screen that opened this one. MainActivity checks the login
        // state again in its onResume, so its login button updates.
        finish();
    }

    @Override
    public void showWaitDialog() {
        loadingDialog.showWithMessage(getString(R.string.login_wait));
    }

    @Override
    public void dismissDialog() {
        loadingDialog.dismiss();
    }
}
