/*
 * Robolectric tests of the screen shown after a request is sent, opened with an id, a description
 * and a public flag as intent extras. The tests read the texts of its views and check the intents
 * its buttons start. Two buttons open share links built from the app's default settings and an
 * encoded share message. The main button leads to sign-in for a guest, or to the user's request
 * list once login data holds an access token.
 */
package com.zenvemex.iyc.activity.request;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.LoginActivity;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen shown once a request was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class NewRequestSentActivityTest {

    /**
     * isPublic goes in as SERVICE_PUBLIC; for a signed-in user, true and false select the public
     * or private info text.
     */
    private static NewRequestSentActivity open(boolean isPublic) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewRequestSentActivity.class)
                .putExtra(NewRequestSentActivity.ID, "1005")
                .putExtra(NewRequestSentActivity.DESCRIPTION, "A deep pothole")
                .putExtra(NewRequestSentActivity.SERVICE_PUBLIC, isPublic);
        return Robolectric.buildActivity(NewRequestSentActivity.class, intent).setup().get();
    }

    private static String text(NewRequestSentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps the button and gives the started activity's class name.
     */
    private static String tap(NewRequestSentActivity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap reads the intent of
        // its own click.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signedOutUserIsAskedToSignInAndCanShare() {
        NewRequestSentActivity activity = open(true);
        GsonApplication settings = ApplicationController.getDefaultData();
        // The expected share text is the share resource formatted with the description; both share
        // links must carry it encoded with Uri.encode.
        String message = activity.getString(R.string.request_sent_share_content, "A deep pothole");

        assertEquals("1005", text(activity, R.id.id_textView));
        assertEquals(activity.getString(R.string.request_sent_info_unregistered), text(activity, R.id.textViewTextRight));
        assertEquals(activity.getString(R.string.request_sent_button_guest), text(activity, R.id.calendarButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayout2).getVisibility());

        activity.findViewById(R.id.imageButton4).performClick();
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        // In the tweet link only the message is encoded; the promo web address goes in as it is.
        assertEquals("https://twitter.com/intent/tweet?url=" + settings.getPromo_web() + "&text=" + Uri.encode(message),
                twitter.getDataString());

        activity.findViewById(R.id.imageButton3).performClick();
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        // For the feed dialog only the start and the end are checked, so the parameters between
        // them are not pinned down.
        assertTrue(facebook.getDataString().startsWith("https://www.facebook.com/dialog/feed?"));
        assertTrue(facebook.getDataString().endsWith("&name=" + Uri.encode(settings.getName())
                + "&description=" + Uri.encode(message)));

        // For a guest the main button starts LoginActivity and also finishes this screen.
        assertEquals(LoginActivity.class.getName(), tap(activity, R.id.calendarButton));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInUserIsSentToMyRequests() {
        GsonAuthenticationObject authentication = new GsonAuthenticationObject();
        authentication.access_token = "token-1";
        // Storing login data with an access token is what makes the next screen treat the user as
        // signed in.
        ApplicationUser.updateLoginData(authentication);

        NewRequestSentActivity activity = open(true);
        assertEquals(activity.getString(R.string.request_sent_info_registered_public), text(activity, R.id.textViewTextRight));
        assertEquals(UserRequestsListActivity.class.getName(), tap(activity, R.id.calendarButton));
        assertTrue(activity.isFinishing());

        // Sharing is forbidden in the default data and the service is private, and with both set
        // the share row is expected to be GONE.
        ApplicationController.getDefaultData().setForbid_share(true);
        activity = open(false);
        assertEquals(activity.getString(R.string.request_sent_info_registered_private), text(activity, R.id.textViewTextRight));
        assertEquals(View.GONE, activity.findViewById(R.id.LinearLayout2).getVisibility());
    }
}
