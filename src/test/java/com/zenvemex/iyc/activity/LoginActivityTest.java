/*
 * Each test starts a fresh Open010Server through TestSupport, adds Google accounts to the shadow
 * AccountManager as needed and drives LoginActivity by hand. signInThroughChooser replays the
 * round trip to the account chooser: tap, stop the sign-in screen, pick an account or back out in
 * the chooser, then restart, deliver the result and resume. The assertions check the server's last
 * recorded login, the stored access token and whether the screen finished. The four cases cover
 * backing out then choosing, a tap before the automatic connect reports, a refused account, and a
 * device with no account.
 */
package com.zenvemex.iyc.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import com.google.android.gms.common.api.AccountChooserActivity;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.service.notification.StorageGCM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import open010.Open010Server;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in with Google from LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;
    private Open010Server server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server for each test, so no login from an earlier test is recorded.
        server = TestSupport.startServer();
    }

    /**
     * Opens the screen and lets its automatic connect report, as the screen settles before the
     * user taps.
     */
    private ActivityController<LoginActivity> openLogin() {
        // setup() brings the screen to resumed, and the idle lets the connect result be handled
        // before any tap.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /**
     * Taps the sign-in button and answers the account chooser it opens: the given account, or back
     * for null. The sign-in screen stops while the chooser is in front and gets its result as the
     * platform delivers it, on its way back to the front.
     */
    private void signInThroughChooser(ActivityController<LoginActivity> controller, String accountName) {
        controller.get().findViewById(R.id.login_google_button).performClick();
        ShadowActivity shadowLogin = shadowOf(controller.get());
        // The chooser intent is taken from the shadow's queue of started activities, because
        // Robolectric does not launch it.
        Intent chooserIntent = shadowLogin.getNextStartedActivity();
        // Pausing and stopping the sign-in screen mirrors the chooser covering it.
        controller.pause().stop();
        AccountChooserActivity chooser = Robolectric.buildActivity(AccountChooserActivity.class, chooserIntent).setup().get();
        ListView accounts = chooser.getListView();
        // Back ends the chooser without a choice. The loop below then clicks nothing, because no
        // item equals null.
        if (accountName == null) {
            chooser.onBackPressed();
        }
        for (int i = 0; i < accounts.getCount(); i++) {
            // Items are compared to the account name with equals, and the match is clicked with
            // its position as the id.
            if (accounts.getItemAtPosition(i).equals(accountName)) {
                accounts.performItemClick(accounts.getChildAt(i), i, i);
            }
        }
        controller.restart();
        // The request code comes from the last intent-sender request the sign-in screen made; the
        // chooser's result code is delivered with no data intent.
        shadowLogin.callOnActivityResult(shadowLogin.getLastIntentSenderRequest().requestCode,
                shadowOf(chooser).getResultCode(), null);
        // Resuming and then idling lets the screen act on the result and on any network answer.
        controller.resume();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Back in the chooser posts nothing; the account chosen next is the one signed in.
     */
    @Test
    public void signInWithChosenAccountPostsLoginAndStoresUser() {
        // Two accounts give the chooser a real choice.
        shadowOf(AccountManager.get(app)).addAccount(new Account("john.roe@gmail.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane.doe@gmail.com", "com.google"));
        // The login is expected to carry these two values as notification_account_code and
        // device_id.
        StorageGCM.storeRegistrationId(app, "gcm-registration-1");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ActivityController<LoginActivity> controller = openLogin();
        LoginActivity activity = controller.get();

        signInThroughChooser(controller, null);
        // Backing out posts no login, keeps the screen open and leaves the latest dialog hidden.
        assertNull(server.getLastLogin());
        assertFalse(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        signInThroughChooser(controller, "jane.doe@gmail.com");
        // Finishing marks a successful login, and no alert dialog may have appeared.
        TestSupport.await(activity::isFinishing);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Map<String, String> login = server.getLastLogin();
        assertEquals("jane.doe@gmail.com", login.get("username"));
        // Only the prefix is checked, and it is fixed by the chosen account name.
        assertTrue(login.get("google_token").startsWith("google-token-jane.doe@gmail.com"));
        assertEquals("gcm-registration-1", login.get("notification_account_code"));
        assertEquals("android", login.get("device_type"));
        assertEquals("device-1", login.get("device_id"));
        assertTrue(ApplicationUser.isUserLoggedIn());
        // The stored token must be the one the server issues for the user_id it received.
        assertEquals(server.accessTokenFor(login.get("user_id")), ApplicationUser.getAccessToken());
    }

    /**
     * A tap before the automatic connect has reported waits for it; the failure it reports then
     * opens the account chooser.
     */
    @Test
    public void tapWhileConnectingOpensTheAccountChooser() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane.doe@gmail.com", "com.google"));
        // Built without setup() or an idle, so the automatic connect has not yet reported when the
        // button is tapped.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().start().resume().get();

        activity.findViewById(R.id.login_google_button).performClick();
        shadowOf(getMainLooper()).idle();

        Intent chooserIntent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooserIntent);
        // The started activity is identified by its component class name.
        assertEquals(AccountChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());
    }

    @Test
    public void refusedLoginShowsItsMessageAndLeavesTheUserSignedOut() {
        // This account's sign-in is expected to end in the invalid-grant toast rather than in a
        // login.
        shadowOf(AccountManager.get(app)).addAccount(new Account("blocked.user@gmail.com", "com.google"));
        ActivityController<LoginActivity> controller = openLogin();
        LoginActivity activity = controller.get();

        signInThroughChooser(controller, "blocked.user@gmail.com");
        // Waits until the latest toast shows the invalid-grant message.
        TestSupport.await(() -> app.getString(R.string.error_user_invalid_grant).equals(ShadowToast.getTextOfLatestToast()));

        // No login is recorded, the user stays signed out and the screen stays open.
        assertNull(server.getLastLogin());
        assertFalse(ApplicationUser.isUserLoggedIn());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutHostAccountNoLoginIsPosted() {
        // No account is added, so the shadow AccountManager has none.
        LoginActivity activity = openLogin().get();

        // The tap shows an alert; its positive button is pressed and the looper idled before the
        // checks.
        activity.findViewById(R.id.login_google_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // The alert's message must be the Google authentication error text.
        assertEquals(app.getString(R.string.error_google_auth), shadowOf(dialog).getMessage().toString());
        assertNull(server.getLastLogin());
        assertFalse(ApplicationUser.isUserLoggedIn());
        assertFalse(activity.isFinishing());
    }
}
