/*
 * Confirmation screen shown after a request is sent: it displays the request id from the intent,
 * explains next steps depending on login state and the public flag, and offers sharing. The share
 * buttons are wired only when both the description extra and the default data's promo_web are
 * present. The whole share row is hidden when the default data forbids sharing. Back, home and
 * title all finish this activity, and the main button opens login or the user's request list,
 * finishing this screen either way.
 */
package com.zenvemex.iyc.activity.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.widget.FacebookDialog;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.LoginActivity;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.zenvemex.iyc.model.gson.GsonRequest;
import com.zenvemex.iyc.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NewRequestSentActivity extends BaseActionBarActivity {

    /**
     * Intent extra keys read in onCreate; a missing public flag counts as true.
     */
    public static final String ID = "service_request_id";
    public static final String DESCRIPTION = "description";
    public static final String SERVICE_PUBLIC = "public";

    GsonRequest request;

    /**
     * Replaces the inherited back handling with a plain finish.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu is enabled but has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.title:
            case android.R.id.home:
                finish();
                result =true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
            }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_send);
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_request_send));

        final String service_request_id = getIntent().getStringExtra(ID);
        final String request_description = getIntent().getStringExtra(DESCRIPTION);
        final boolean service_public = getIntent().getBooleanExtra(SERVICE_PUBLIC, true);

        TextView id = (TextView) findViewById(R.id.id_textView);
        TextView textView = (TextView) findViewById(R.id.textViewTextRight);
        Button button = (Button) findViewById(R.id.calendarButton);

        ImageButton share_fb = (ImageButton) findViewById(R.id.imageButton3);
        ImageButton share_tw = (ImageButton) findViewById(R.id.imageButton4);
        final String promo_web = ApplicationController.getDefaultData().getPromo_web();
        // Without both values the share buttons get no click listener and do nothing when tapped.
        if(request_description != null && promo_web != null){
            final String shareMessage = getString(R.string.request_sent_share_content, request_description);

            share_fb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                           try {
                                // Tries the SDK share dialog first, linking to the store page for
                                // this app's package; any exception it throws falls through to the
                                // web feed dialog.
                                FacebookDialog.ShareDialogBuilder shareDialogBuilder = new FacebookDialog.ShareDialogBuilder(NewRequestSentActivity.this);

                                shareDialogBuilder.setLink("https://play.google.com/store/apps/details?id=" + getPackageName());
                                shareDialogBuilder.setName(ApplicationController.getDefaultData().getName());
                                shareDialogBuilder.setDescription(shareMessage);

                                shareDialogBuilder.build().present();
                            } catch (Exception e) {
                                // The fallback builds the feed dialog URL by hand, URL-encoding
                                // the landing page for both link and redirect_uri and Uri-encoding
                                // the name and message; if the charset were rejected, the URL
                                // would open with only the parameters appended so far.
                                String url = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&";

                                GsonApplication defaultData = ApplicationController.getDefaultData();

                                try {
                                    url += "link=" + URLEncoder.encode(defaultData.getLanding_page(), "utf-8") + "&";
                                    url += "redirect_uri="+ URLEncoder.encode(defaultData.getLanding_page(), "utf-8") + "&";
                                    url += "name=" + Uri.encode(defaultData.getName()) + "&";
                                    url += "description="+ Uri.encode(shareMessage);
                                } catch (UnsupportedEncodingException e1) {
                                    e1.printStackTrace();
                                }

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivityForResult(intent,1905);
                            }
                }
            });

            share_tw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The message is Uri-encoded so spaces and ampersands stay inside the text
                    // parameter, while promo_web is appended as it stands.
                    intent.setData(Uri.parse("https://twitter.com/intent/tweet?url="+ promo_web + "&text=" + Uri.encode(shareMessage)));

                    startActivityForResult(intent,1905);
                }
            });
        }

        id.setText(service_request_id);

        // Guests are asked to register and sent to LoginActivity; logged-in users get a text
        // chosen by the public flag and go to UserRequestsListActivity.
        if (!ApplicationUser.isUserLoggedIn()) {
            textView.setText(R.string.request_sent_info_unregistered);
            button.setText(R.string.request_sent_button_guest);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NewRequestSentActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

        } else {
            if(service_public)
                textView.setText(R.string.request_sent_info_registered_public);
            else
                textView.setText(R.string.request_sent_info_registered_private);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NewRequestSentActivity.this, UserRequestsListActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
        //Ocultamos las opciones de compartir si el customer asi lo a deseado.
        if(ApplicationController.getDefaultData().isForbid_share()){
            // Visibility is set in both branches, so the layout's own default never decides it.
            findViewById(R.id.LinearLayout2).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.LinearLayout2).setVisibility(View.VISIBLE);
        }
    }

}
