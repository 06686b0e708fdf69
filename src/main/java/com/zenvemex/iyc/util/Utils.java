/*
 * The helpers keep no state of their own. The two colour helpers read the current jurisdiction
 * from ApplicationController and fall back when the jurisdiction or its colour is missing.
 * renderRequest loads remote images through the shared ImageLoader singleton, and decodes data-URI
 * service icons itself through convertBytesToBitmap. Color.parseColor throws
 * IllegalArgumentException on an unparsable colour string, so a malformed jurisdiction colour
 * reaches the caller as an exception.
 */
package com.zenvemex.iyc.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.StatusNode;

import java.util.Date;
import java.util.List;

/**
 * Static helpers shared by the screens: permissions, toasts, the request card, images and the
 * action bar.
 */
public class Utils {

    /**
     * One request code is used for every permission request made here, so the activity's
     * onRequestPermissionsResult sees 1 for each of them.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * True when either location permission (coarse or fine) has been granted.
     */
    public static boolean isLocationPermissionEnabled(Context context) {
        // Either grant is enough: fine is checked first, and coarse only when fine is not granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user for the given permissions.
     */
    public static void showPermissionDialog(Activity activity, List<String> permissions) {
        // The list is copied into an array of its exact size; the answer comes back to the
        // activity's onRequestPermissionsResult with PERMISSIONS_REQUEST_CODE.
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), PERMISSIONS_REQUEST_CODE);
    }

    /**
     * A short toast, not shown yet: the caller calls show().
     */
    public static Toast toast(Context context, String text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Fills the request card the way RequestAdapter fills a row_requests_item row and shows it; a
     * null request hides the card. A tap on the card opens the request.
     */
    public static void renderRequest(final Request request, RelativeLayout background, final Activity activity, CircledImageView image_left,
                                     DisplayImageOptions optionsThumb, ImageView service_image, TextView txtTitle, TextView txtAddress,
                                     Button commentsCount, Button flagCount, Button followCount, TextView status) {
        // Returns before any listener or view is touched, so the card's old contents remain but
        // stay invisible.
        if (request == null) {
            background.setVisibility(View.GONE);
            return;
        }

        // setOnClickListener replaces any earlier listener, so a reused card opens the request it
        // last rendered.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, RequestViewActivity.class);
                // RequestViewActivity receives only the token, under "request_token".
                i.putExtra("request_token", request.getToken());
                activity.startActivity(i);
            }
        });

        ImageLoader imageLoader = ImageLoader.getInstance();

        // When the URL is missing or invalid, any pending load into the view is cancelled first,
        // so a late image for an earlier request cannot overwrite the placeholder.
        if (request.getMedia_url() != null && URLUtil.isValidUrl(request.getMedia_url())) {
            imageLoader.displayImage(request.getMedia_url(), image_left, optionsThumb);
        } else {
            imageLoader.cancelDisplayTask(image_left);
            image_left.setImageResource(R.drawable.no_image_cuad);
        }

        Service service = request.getService();
        if (service != null) {
            // An icon is either an ordinary URL, loaded by the image loader, or a string
            // containing "data:", decoded inline. Anything else leaves the view's current icon in
            // place.
            if (service.getService_icon_url() != null
                    && (URLUtil.isValidUrl(service.getService_icon_url()) || service.getService_icon_url().contains("data:"))) {
                if (service.getService_icon_url().contains("data:")) {
                    // Only the text after the first comma is Base64-decoded:
                    // "data:image/png;base64,AAAA" decodes just "AAAA". Without a comma, indexOf
                    // gives -1, so the substring starts at 0 and the whole string is decoded.
                    byte[] decoded = Base64.decode(
                            service.getService_icon_url().substring(service.getService_icon_url().indexOf(",") + 1), Base64.DEFAULT);
                    // Bytes that are not an image give a null bitmap, which clears the view.
                    service_image.setImageBitmap(convertBytesToBitmap(decoded));
                } else {
                    imageLoader.displayImage(service.getService_icon_url(), service_image);
                }
            }

            // Only social services show a comment count. With a null service the button keeps
            // whatever visibility it had before.
            if (service.isSocial()) {
                commentsCount.setVisibility(View.VISIBLE);
                commentsCount.setText(String.valueOf(request.getComments_count()));
            } else {
                commentsCount.setVisibility(View.GONE);
            }
        }

        txtTitle.setText(request.getRequest_description());
        txtAddress.setText(request.getAddress_string());
        flagCount.setText(String.valueOf(request.getSupporting_count()));
        followCount.setText(String.valueOf(request.getFollowing_count()));
        // setSelected(true) is what lets a TextView set to marquee ellipsizing start scrolling.
        status.setText(StatusNode.selectStatusNode(request).getVisibleName());
        status.setSelected(true);

        // Made visible only after everything is filled, which undoes an earlier GONE from a null
        // request.
        background.setVisibility(View.VISIBLE);
    }

    /**
     * Decodes image bytes (e.g. the Base64-decoded payload of a data URI); null if they are no
     * image.
     */
    public static Bitmap convertBytesToBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Sets the action bar title, in the current jurisdiction's colour when there is one, with the
     * up button that the screens handle as android.R.id.home.
     */
    public static void setToolbarTitleAndFontColor(AppCompatActivity activity, String title) {
        // Requires an activity with a support action bar; getSupportActionBar returns null
        // otherwise and setTitle would then throw.
        ActionBar actionBar = activity.getSupportActionBar();
        SpannableString text = new SpannableString(title);
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction != null && jurisdiction.getColor_button() != null) {
            // The span covers the whole title, from 0 to its length, and the colour string is
            // parsed with Color.parseColor.
            text.setSpan(new ForegroundColorSpan(Color.parseColor(jurisdiction.getColor_button())), 0, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        actionBar.setTitle(text);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Tints the item's icon with the current jurisdiction's colour, white without one.
     */
    public static void colorFilter(MenuItem item, Context context) {
        // White is the default; it is replaced only when the current jurisdiction has a colour.
        int color = ContextCompat.getColor(context, R.color.white);
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction != null && jurisdiction.getColor_button() != null) {
            color = Color.parseColor(jurisdiction.getColor_button());
        }
        // The item must have an icon. mutate() gives the icon its own drawable state, so the tint
        // does not spread to other users of the same drawable resource. SRC_IN keeps the icon's
        // shape and replaces its colour.
        item.getIcon().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static int fromDpToPx(Context context, int dp) {
        // Scales by the screen density and rounds to the nearest pixel: 10 dp at density 1.5 gives
        // 15 px, and 3 dp gives 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the entry's image (its URL, or nothing when it has none) through the image loader,
     * fading it in when asked.
     */
    public static void showImageFromRss(Context context, NewsEntry entry, ImageView imageView, float density, boolean fadeIn,
                                        Object unused1, Object unused2, Object unused3) {
        // Images are cached in memory and on disk and downsampled by an integer factor. RGB_565
        // uses half the memory of ARGB_8888 by dropping alpha. EXIF orientation is honoured.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true);
        if (fadeIn) {
            // The fade-in lasts 300 ms.
            builder.displayer(new FadeInBitmapDisplayer(300));
        }
        ImageLoader.getInstance().displayImage(entry.getImage(), imageView, builder.build());
    }

    /**
     * Whole minutes from the date until now.
     */
    public static long minutesSinceDate(Date date) {
        // Integer division truncates toward zero: 119 s ago gives 1. A date 30 s ahead gives 0,
        // and one 90 s ahead gives -1.
        return (System.currentTimeMillis() - date.getTime()) / 60000;
    }
}
