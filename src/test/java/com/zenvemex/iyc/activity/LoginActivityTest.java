package com.zenvemex.iyc.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import open010.Open010Server;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J10: signing in with Google from LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;
    private Open010Server server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
    }

    /**
     * Opens the screen and lets its automatic connect finish its token fetch (an AsyncTask on the
     * serial executor), as the screen settles before the user taps.
     */
    private LoginActivity openLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        AtomicBoolean settled = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> settled.set(true));
        TestSupport.await(settled::get);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * The button shows the sign-in dialog; its OK reconnects.
     */
    private AlertDialog tapSignInAndOk(LoginActivity activity) {
        activity.findViewById(R.id.login_google_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void signInWithHostAccountPostsLoginAndStoresUser() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane.doe@gmail.com", "com.google"));
        StorageGCM.storeRegistrationId(app, "gcm-registration-1");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        LoginActivity activity = openLogin();

        tapSignInAndOk(activity);
        TestSupport.await(activity::isFinishing);

        Map<String, String> login = server.getLastLogin();
        assertEquals("jane.doe@gmail.com", login.get("username"));
        assertTrue(login.get("google_token").startsWith("google-token-jane.doe@gmail.com"));
        assertEquals("gcm-registration-1", login.get("notification_account_code"));
        assertEquals("android", login.get("device_type"));
        assertEquals("device-1", login.get("device_id"));
        assertTrue(ApplicationUser.isUserLoggedIn());
        assertEquals(server.accessTokenFor(login.get("user_id")), ApplicationUser.getAccessToken());
    }

    @Test
    public void refusedLoginShowsItsMessageAndLeavesTheUserSignedOut() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("blocked.user@gmail.com", "com.google"));
        LoginActivity activity = openLogin();

        tapSignInAndOk(activity);
        TestSupport.await(() -> app.getString(R.string.error_user_invalid_grant).equals(ShadowToast.getTextOfLatestToast()));

        assertNull(server.getLastLogin());
        assertFalse(ApplicationUser.isUserLoggedIn());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutHostAccountNoLoginIsPosted() {
        LoginActivity activity = openLogin();

        AlertDialog dialog = tapSignInAndOk(activity);
        shadowOf(getMainLooper()).idle();

        assertEquals(app.getString(R.string.error_google_auth), shadowOf(dialog).getMessage().toString());
        assertNull(server.getLastLogin());
        assertFalse(ApplicationUser.isUserLoggedIn());
        assertFalse(activity.isFinishing());
    }
}
