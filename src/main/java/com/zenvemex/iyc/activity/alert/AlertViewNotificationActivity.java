/*
 * Shows one stored alert, found by the alert code carried in the intent that its notification
 * opened. The notification is cleared first, then the alert is looked up, marked seen and its
 * fields are written into the layout. Empty fields hide their whole section. Each stored link
 * becomes an inflated row that opens its URL in whatever app handles it.
 */
package com.zenvemex.iyc.activity.alert;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertLink;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.util.Utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * One alert, opened from its notification: title, date, description, image, address, more info
 * and links. Opening it marks the alert seen and clears its notification.
 */
public class AlertViewNotificationActivity extends BaseActionBarActivity {

    private static final String EXTRA_ALERT_CODE = "com.zenvemex.iyc.alert_code";
    private static final String EXTRA_ALERT_CODE_SHORT = "alert_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_view);
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_alert));

        // The code may come under the package-qualified extra or the short key. The short key is
        // read only when the long one is missing.
        String alertCode = getIntent().getStringExtra(EXTRA_ALERT_CODE);
        if (alertCode == null) {
            alertCode = getIntent().getStringExtra(EXTRA_ALERT_CODE_SHORT);
        }
        // The notification id used here is the code's hashCode. It is cleared before the lookup,
        // so it goes away even when the alert is no longer stored and the screen finishes at once.
        JurisdictionService.removeCustomNotification(this, alertCode.hashCode());

        // getAlertWithId gives null once the alert is no longer stored.
        Alert alert = Alert.getAlertWithId(alertCode);
        if (alert == null) {
            finish();
            return;
        }
        alert.setSeen(true);

        ((TextView) findViewById(R.id.textViewAlertTitle)).setText(alert.getTitle());
        // The alert's own date is preferred, and the publication date is used when the alert has
        // none. It is formatted with a medium date and a short time in the default locale.
        Date date = alert.getDate() != null ? alert.getDate() : alert.getPublished_at();
        ((TextView) findViewById(R.id.textViewAlertDate)).setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date));
        // For the description, the section and the text view are the same view, so an empty
        // description hides only that text.
        showText(R.id.textViewAlertDescription, R.id.textViewAlertDescription, alert.getAlert_description());
        showText(R.id.layoutAlertAddress, R.id.textViewAlertAddress, alert.getAddress());
        showText(R.id.layoutAlertMoreInfo, R.id.textViewAlertMoreInfo, alert.getMore_info());

        ImageView imageView = (ImageView) findViewById(R.id.imageViewAlert);
        if (alert.getImage() != null && !alert.getImage().isEmpty()) {
            ImageLoader.getInstance().displayImage(alert.getImage(), imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        List<AlertLink> links = alert.getAlertLinkListWithAlertId();
        LinearLayout linksLayout = (LinearLayout) findViewById(R.id.layoutAlertLinks);
        // Only the links heading is hidden; the links layout stays in place and simply gets no
        // rows.
        if (links.isEmpty()) {
            findViewById(R.id.textViewAlertLinksTitle).setVisibility(View.GONE);
        }
        LayoutInflater inflater = getLayoutInflater();
        for (final AlertLink link : links) {
            // Passing false gives the row the parent's layout parameters without attaching it; it
            // is added explicitly at the end of the loop.
            TextView linkView = (TextView) inflater.inflate(R.layout.row_alert_link, linksLayout, false);
            // A link without a description shows its URL as the row text.
            linkView.setText(link.getDescritpion() != null ? link.getDescritpion() : link.getUrl());
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl())));
                }
            });
            linksLayout.addView(linkView);
        }
    }

    /**
     * Sets the text of the text view, or hides its section when there is no text.
     */
    private void showText(int sectionId, int textViewId, String text) {
        // Null and empty text are treated alike. Text made only of spaces is still shown.
        if (text != null && !text.isEmpty()) {
            ((TextView) findViewById(textViewId)).setText(text);
        } else {
            findViewById(sectionId).setVisibility(View.GONE);
        }
    }
}
