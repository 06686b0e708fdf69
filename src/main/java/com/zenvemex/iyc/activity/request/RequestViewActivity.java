/*
 * Shows one locally stored request and keeps it in step with the server. onCreate looks the
 * request up by the token extra, binds the views and draws what is stored, then asks the service
 * to load details and comments. Each action button and both loads answer through an AnswerHandler
 * whose onAnswer redraws from the same Request object, so showRequest and showComments are the
 * only code that fills the widgets. Buttons are disabled while their call is pending; follow and
 * comment re-enable themselves, while support and complain are set by showRequest from the
 * request's flags.
 */
package com.zenvemex.iyc.activity.request;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.RequestComment;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.StatusNode;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.util.Utils;

import java.text.DateFormat;

/**
 * One stored request (extra request_token): its details, counts, photo and comments, refreshed from
 * the server, with follow, support, complain and comment actions. Extra show_comment focuses the
 * comment box.
 */
public class RequestViewActivity extends BaseActionBarActivity {

    /**
     * Intent extra keys; onCreate reads the token and passes its hash code as the notification id.
     */
    public static final String REQUEST_TOKEN = "request_token";
    public static final String SHOW_COMMENT = "show_comment";

    /**
     * Never reassigned after onCreate; every redraw reads it again rather than caching its values.
     */
    private Request request;

    private ImageView imageView;
    private TextView descriptionTextView;
    private TextView serviceTextView;
    private TextView addressTextView;
    private TextView statusTextView;
    private TextView supportingTextView;
    private TextView followingTextView;
    private TextView commentsCountTextView;
    private Button followButton;
    private Button supportButton;
    private Button complainButton;
    private LinearLayout commentsLayout;
    private EditText commentEditText;
    private Button sendCommentButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String token = getIntent().getStringExtra(REQUEST_TOKEN);
        // The update notification for this request is cleared first, even when the request turns
        // out not to be stored.
        JurisdictionService.removeUpdateRequestNotification(this, token.hashCode());

        request = Request.getRequestWithToken(token);
        // With no stored request the activity finishes before setContentView, so no view field is
        // assigned and no listener or load is started.
        if (request == null) {
            Utils.toast(this, getString(R.string.request_view_not_found)).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_request_view);
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_request_view));

        imageView = (ImageView) findViewById(R.id.requestViewImageView);
        descriptionTextView = (TextView) findViewById(R.id.requestViewDescriptionTextView);
        serviceTextView = (TextView) findViewById(R.id.requestViewServiceTextView);
        addressTextView = (TextView) findViewById(R.id.requestViewAddressTextView);
        statusTextView = (TextView) findViewById(R.id.requestViewStatusTextView);
        supportingTextView = (TextView) findViewById(R.id.requestViewSupportingTextView);
        followingTextView = (TextView) findViewById(R.id.requestViewFollowingTextView);
        commentsCountTextView = (TextView) findViewById(R.id.requestViewCommentsCountTextView);
        followButton = (Button) findViewById(R.id.requestViewFollowButton);
        supportButton = (Button) findViewById(R.id.requestViewSupportButton);
        complainButton = (Button) findViewById(R.id.requestViewComplainButton);
        commentsLayout = (LinearLayout) findViewById(R.id.requestViewCommentsLayout);
        commentEditText = (EditText) findViewById(R.id.requestViewCommentEditText);
        sendCommentButton = (Button) findViewById(R.id.requestViewSendCommentButton);

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the answer so a second tap can't send a second follow; re-enabled
                // whether the call succeeded or not.
                followButton.setEnabled(false);
                JurisdictionService.sendRequestFollow(request, new AnswerHandler(true) {
                    @Override
                    void onAnswer(boolean success) {
                        followButton.setEnabled(true);
                        showRequest();
                    }
                });
            }
        });

        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not re-enabled in its handler: showRequest enables it only while isSupporting is
                // false, so it stays off once that flag is set.
                supportButton.setEnabled(false);
                JurisdictionService.sendRequestReiteration(request, new AnswerHandler(true) {
                    @Override
                    void onAnswer(boolean success) {
                        showRequest();
                    }
                });
            }
        });

        complainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                complainButton.setEnabled(false);
                JurisdictionService.sendRequestComplaint(request, new AnswerHandler(true) {
                    @Override
                    void onAnswer(boolean success) {
                        showRequest();
                    }
                });
            }
        });

        sendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or whitespace-only comment is rejected with a toast and nothing is
                // sent.
                String comment = commentEditText.getText().toString().trim();
                if (comment.isEmpty()) {
                    Utils.toast(RequestViewActivity.this, getString(R.string.request_view_comment_empty)).show();
                    return;
                }
                sendCommentButton.setEnabled(false);
                JurisdictionService.sendRequestComment(request, comment, new AnswerHandler(true) {
                    @Override
                    void onAnswer(boolean success) {
                        sendCommentButton.setEnabled(true);
                        // The draft is cleared only on success, so a failed send keeps the text
                        // for another try.
                        if (success) {
                            commentEditText.setText("");
                        }
                        // Both redraws are needed: the comment count lives in showRequest's views,
                        // the comment rows in showComments.
                        showRequest();
                        showComments();
                    }
                });
            }
        });

        // Only moves focus to the box; no keyboard is shown here.
        if (getIntent().getBooleanExtra(SHOW_COMMENT, false)) {
            commentEditText.requestFocus();
        }

        // The stored data is drawn at once, before either server load answers.
        showRequest();
        showComments();

        // Background loads pass reportFailure false, so a failure without an error object stays
        // silent. The two loads run side by side and each redraws on its own answer.
        JurisdictionService.loadRequestDetails(request, new AnswerHandler(false) {
            @Override
            void onAnswer(boolean success) {
                showRequest();
            }
        });
        JurisdictionService.loadRequestComments(request, new AnswerHandler(false) {
            @Override
            void onAnswer(boolean success) {
                showRequest();
                showComments();
            }
        });
    }

    /**
     * Fills the details, counts and action buttons from the request object, which the service
     * calls update in place.
     */
    private void showRequest() {
        // The photo shows only for a non-null URL that URLUtil accepts; otherwise the view is GONE
        // so it takes no space.
        if (request.getMedia_url() != null && URLUtil.isValidUrl(request.getMedia_url())) {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(request.getMedia_url(), imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        descriptionTextView.setText(request.getRequest_description());
        addressTextView.setText(request.getAddress_string());

        Service service = request.getService();
        if (service != null) {
            serviceTextView.setText(service.getService_name());
            serviceTextView.setVisibility(View.VISIBLE);
        } else {
            serviceTextView.setVisibility(View.GONE);
        }

        // A null status node hides the status line instead of leaving stale text.
        StatusNode statusNode = StatusNode.selectStatusNode(request);
        if (statusNode != null) {
            statusTextView.setText(statusNode.getVisibleName());
            statusTextView.setVisibility(View.VISIBLE);
        } else {
            statusTextView.setVisibility(View.GONE);
        }

        // Each count is formatted into its string resource as the single argument.
        supportingTextView.setText(getString(R.string.request_view_supporting_count, request.getSupporting_count()));
        followingTextView.setText(getString(R.string.request_view_following_count, request.getFollowing_count()));
        commentsCountTextView.setText(getString(R.string.request_view_comments_count, request.getComments_count()));

        // Follow toggles and stays enabled, only its label follows isFollowing; support and
        // complain below are disabled once their flag is set.
        followButton.setText(request.isFollowing() ? R.string.request_view_unfollow : R.string.request_view_follow);
        supportButton.setText(request.isSupporting() ? R.string.request_view_supported : R.string.request_view_support);
        supportButton.setEnabled(!request.isSupporting());
        complainButton.setText(request.isComplaining() ? R.string.request_view_complained : R.string.request_view_complain);
        complainButton.setEnabled(!request.isComplaining());
    }

    /**
     * One row per stored comment, oldest first.
     */
    private void showComments() {
        // Rows are rebuilt from scratch on each call, so repeated redraws don't duplicate
        // comments.
        commentsLayout.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        // One formatter per redraw, in the device locale: medium date, short time.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        for (RequestComment comment : request.getRequestComments()) {
            // attachToRoot false gives the row the parent's layout params without adding it; it is
            // added explicitly below.
            View row = inflater.inflate(R.layout.row_request_comment_item, commentsLayout, false);
            ((TextView) row.findViewById(R.id.commentAuthorTextView)).setText(comment.getUser_nickname());
            ((TextView) row.findViewById(R.id.commentDateTextView)).setText(dateFormat.format(comment.getCreated_datetime()));
            ((TextView) row.findViewById(R.id.commentTextView)).setText(comment.getComment());
            commentsLayout.addView(row);
        }
    }

    /**
     * An error's description is shown, then onAnswer runs. With reportFailure a failure without
     * any error object is reported too.
     */
    private abstract class AnswerHandler implements ServiceUtils.CompletionHandlerWithError {

        private final boolean reportFailure;
        /**
         * Set once an error's description has been toasted, so the generic failure toast isn't
         * added on top.
         */
        private boolean errorShown;

        AnswerHandler(boolean reportFailure) {
            this.reportFailure = reportFailure;
        }

        @Override
        public void call(boolean success, GsonOpen010Error error) {
            if (error != null) {
                String description = error.getDescription(getResources());
                // Falls back to the generic error text when the error yields no description.
                if (description == null) {
                    description = getString(R.string.request_view_error);
                }
                Utils.toast(RequestViewActivity.this, description).show();
                errorShown = true;
            }
            // With success false, reportFailure true and no error object, the generic toast shows;
            // with an error object only its description shows.
            if (!success && reportFailure && !errorShown) {
                Utils.toast(RequestViewActivity.this, getString(R.string.request_view_error)).show();
            }
            // onAnswer runs in every case, success or not, so each caller always gets to redraw
            // and re-enable its button.
            onAnswer(success);
        }

        abstract void onAnswer(boolean success);
    }
}
