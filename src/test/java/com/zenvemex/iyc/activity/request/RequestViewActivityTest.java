/*
 * Robolectric tests of the screen for one request, which is opened with its token as an intent
 * extra against a test server started in setUp. setUp also loads the jurisdiction, signs a user
 * in, stores the requests and raises a notification for the first token. Each action button is
 * clicked, and the test waits through TestSupport.await for the button or count text to change,
 * then reads the server's own counts. The second test puts the server out of service and expects
 * each failed action to show one toast and leave the button text and the shown count as they were.
 */
package com.zenvemex.iyc.activity.request;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.Open010Service;
import com.zenvemex.iyc.service.ServiceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import open010.Open010Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One request (seed tkn-1001: a photo, two comments, three supports, one follower) with its
 * comment, follow, support and complain actions against the server, and the refresh of a stored
 * request.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestViewActivityTest {

    /**
     * The counts checked in the first test step up from this seed's values: comments 2 to 3,
     * followers 1 to 2 and supports 3 to 4.
     */
    private static final String TOKEN = "tkn-1001";

    private Open010Server server;
    /**
     * Set by open; comments() and text() read views from whichever activity was opened last.
     */
    private RequestViewActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.loadJurisdiction();
        TestSupport.signIn("jane");
        // The requests must be stored before a screen opens, and the test requires this load to
        // report success.
        assertTrue(TestSupport.call(handler -> JurisdictionService.loadRequests(null, 0, 0, 0, handler)));

        Bundle push = new Bundle();
        push.putString("id", TOKEN);
        // The push bundle carries only the request token under "id". Exactly one notification must
        // exist so the first test can check that opening the request removes it.
        JurisdictionService.createRequestNotification(ApplicationController.getApplication(), push);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    private void open(String token) {
        activity = Robolectric.buildActivity(RequestViewActivity.class,
                new Intent().putExtra(RequestViewActivity.REQUEST_TOKEN, token)).setup().get();
    }

    @Test
    public void showsTheRequestAndCommentsFollowsSupportsAndComplains() {
        open(TOKEN);
        // Two comments in the layout show that the request's details have arrived; by then this
        // token's notification must be gone.
        TestSupport.await(() -> comments().getChildCount() == 2);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        assertEquals("Deep pothole in the right lane", text(R.id.requestViewDescriptionTextView));
        assertEquals("Pothole", text(R.id.requestViewServiceTextView));
        assertEquals("In progress", text(R.id.requestViewStatusTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.requestViewImageView).getVisibility());
        assertEquals("Still there this morning.",
                ((TextView) comments().getChildAt(0).findViewById(R.id.commentTextView)).getText().toString());

        EditText comment = activity.findViewById(R.id.requestViewCommentEditText);
        // A comment of only spaces is refused with a toast. The server ends with three comments
        // after the real one, so the blank comment was never sent.
        comment.setText("   ");
        activity.findViewById(R.id.requestViewSendCommentButton).performClick();
        assertEquals("Write a comment before sending it", ShadowToast.getTextOfLatestToast());
        comment.setText("Now it is bigger");
        activity.findViewById(R.id.requestViewSendCommentButton).performClick();
        TestSupport.await(() -> comments().getChildCount() == 3);
        assertEquals(3, server.getComments(TOKEN).size());
        assertEquals("Now it is bigger", server.getComments(TOKEN).get(2).get("description").getAsString());
        // After a successful send, the field is emptied and the count text matches the server's
        // three comments.
        assertEquals("", comment.getText().toString());
        assertEquals("Comments: 3", text(R.id.requestViewCommentsCountTextView));

        activity.findViewById(R.id.requestViewFollowButton).performClick();
        TestSupport.await(() -> text(R.id.requestViewFollowButton).equals("Unfollow"));
        assertEquals("Followers: 2", text(R.id.requestViewFollowingTextView));

        Button support = activity.findViewById(R.id.requestViewSupportButton);
        support.performClick();
        // After support, the button reads Supported and stays disabled; complain below behaves the
        // same way.
        TestSupport.await(() -> text(R.id.requestViewSupportButton).equals("Supported"));
        assertEquals("Supports: 4", text(R.id.requestViewSupportingTextView));
        assertFalse(support.isEnabled());

        Button complain = activity.findViewById(R.id.requestViewComplainButton);
        complain.performClick();
        TestSupport.await(() -> text(R.id.requestViewComplainButton).equals("Complained"));
        assertFalse(complain.isEnabled());
        // Reading the server's record shows each action reached the server and did not just change
        // the screen.
        assertEquals(1, server.getRequest(TOKEN).get("complaining_count").getAsInt());
        assertEquals(2, server.getRequest(TOKEN).get("following_count").getAsInt());
        assertEquals(4, server.getRequest(TOKEN).get("supporting_count").getAsInt());
    }

    /**
     * Seed tkn-1002 has no photo; a resident not signed in supports it after the app stored it.
     */
    @Test
    public void aRequestWithoutPhotoShowsTheServersCountsAndAServerErrorIsToldOnce() {
        AtomicBoolean supported = new AtomicBoolean();
        // An anonymous POST to the reiteration URL of tkn-1002 before the screen opens. The
        // callback sets the flag whether or not the call failed, and the screen must then show the
        // server's count of 1.
        ServiceUtils.performConnection(Open010Service.getReiterationUrl("tkn-1002"), null, "POST",
                (data, connection, ex) -> supported.set(true));
        TestSupport.await(supported::get);
        open("tkn-1002");
        ThreadPoolExecutor calls = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait also needs AsyncTask's pool to be idle with an empty queue, so all of the
        // screen's calls are done before toasts are counted.
        TestSupport.await(() -> text(R.id.requestViewSupportingTextView).equals("Supports: 1")
                && calls.getActiveCount() == 0 && calls.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.requestViewImageView).getVisibility());

        // From here every server call fails. The follow failure shows the server's out-of-service
        // text and the support failure a general retry text, one toast each.
        server.setOutOfService(true);
        Button follow = activity.findViewById(R.id.requestViewFollowButton);
        follow.performClick();
        // The button being enabled again marks the failed call as finished.
        TestSupport.await(follow::isEnabled);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("The server is out of service", ShadowToast.getTextOfLatestToast());
        assertEquals("Follow", follow.getText().toString());

        Button support = activity.findViewById(R.id.requestViewSupportButton);
        support.performClick();
        TestSupport.await(support::isEnabled);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("That did not work. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals("Supports: 1", text(R.id.requestViewSupportingTextView));
    }

    /**
     * The system notification manager, whose shadow lists the posted notifications.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) ApplicationController.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private LinearLayout comments() {
        return activity.findViewById(R.id.requestViewCommentsLayout);
    }

    /**
     * Text of a TextView on the activity opened last.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
