/*
 * Binds a list of Request entities to rows that show a thumbnail, a service icon, the description,
 * the address or distance, counters and a status, and opens RequestViewActivity with the request's
 * token when a row is tapped. The adapter keeps its own copy of the requests, and getCount,
 * getItem and getView all read that copy; refresh replaces the copy and redraws. getView reuses
 * rows through IssuesHolder and loads remote images through the shared ImageLoader. getDistances
 * formats the gap between the user's location and each request.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.StatusNode;
import com.zenvemex.iyc.util.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class RequestAdapter extends ArrayAdapter<Request> implements ListAdapter {
    private static final int mLayoutResourceId = R.layout.row_requests_item;
    private final Context mContext;
    private final DisplayImageOptions mOptionsThumb;
    /**
     * Filled with addAll from the constructor's list, so later changes to the caller's list only
     * show up after refresh is called.
     */
    private List<Request> mRequests;
    private boolean mShowDistance;
    private Location mUserLocation;

    public RequestAdapter(Context context, List<Request> data, boolean showDistance, Location userLocation) {
        super(context, mLayoutResourceId, data);
        mRequests = new ArrayList<>();

        mContext = context;
        mRequests.addAll(data);

        mShowDistance = showDistance;
        mUserLocation = userLocation;

        // Thumbnail options for the request's own image: cached in memory and on disk, started
        // after a 1000 ms delay, showing the placeholder while loading and on failure, decoded as
        // RGB_565 and faded in over 300 ms. The service icon is not loaded with these options.
        mOptionsThumb = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).delayBeforeLoading(1000)
                .showImageOnLoading(R.drawable.no_image_cuad).showImageOnFail(R.drawable.no_image_cuad)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(300)).considerExifParams(true).build();
    }

    @Override
    public int getCount() {
        return (mRequests == null) ? 0 : mRequests.size();
    }

    @Override
    public Request getItem(int position) {
        return mRequests.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        IssuesHolder holder;

        if (row == null) {
            LayoutInflater inflater = null;
            try {
                // An Activity context supplies its own inflater; any other context throws
                // ClassCastException here and falls back to the system inflater service.
                inflater = ((Activity) mContext).getLayoutInflater();
            } catch (ClassCastException ex) {
                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new IssuesHolder();
            holder.background = (RelativeLayout) row.findViewById(R.id.background);
            holder.image_left = (CircledImageView) row.findViewById(R.id.image_left);
            holder.service_image = (ImageView) row.findViewById(R.id.service_image);
            holder.txtTitle = (TextView) row.findViewById(R.id.textView_title);
            holder.txtAddress = (TextView) row.findViewById(R.id.textView_address);
            holder.commentsCount = (Button) row.findViewById(R.id.button_count_comments);
            holder.flagCount = (Button) row.findViewById(R.id.button_count_flag);
            holder.followCount = (Button) row.findViewById(R.id.button_count_follow);
            holder.status = (TextView) row.findViewById(R.id.button_status);
            // The holder is stored as the row's tag so a recycled convertView skips the
            // findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (IssuesHolder) row.getTag();
        }
        final Request request = mRequests.get(position);
        // For a null entry the row is returned without being rebound.
        if (request != null) {

            holder.background.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(
                    mContext.getResources()));
            // A new listener is set on every bind and captures this position's request, so a
            // recycled row opens the request it currently shows.
            holder.background.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, RequestViewActivity.class);
                    i.putExtra("request_token", request.getToken());
                    mContext.startActivity(i);
                }
            });

            ImageLoader imageLoader = ImageLoader.getInstance();

            // Only a non-null URL that URLUtil accepts is loaded; otherwise any pending load for
            // this view is cancelled so it cannot later replace the placeholder.
            if (request.getMedia_url() != null && URLUtil.isValidUrl(request.getMedia_url())) {
                imageLoader.displayImage(request.getMedia_url(), holder.image_left, mOptionsThumb);
            } else {
                imageLoader.cancelDisplayTask(holder.image_left);
                holder.image_left.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_image_cuad));
            }

            final Service service = request.getService();
            // A recycled row may still show, or be loading, another request's service icon.
            imageLoader.cancelDisplayTask(holder.service_image);
            holder.service_image.setImageDrawable(null);
            if (service != null) {

                // An icon is shown for a valid URL, or for a string containing "data:", which is
                // decoded locally instead of fetched; anything else leaves the view empty after
                // the reset above.
                if (service.getService_icon_url() != null
                        && (URLUtil.isValidUrl(service.getService_icon_url()) || service.getService_icon_url().contains("data:"))) {

                    if (service.getService_icon_url().contains("data:")) {
                        // Inline data URI: decode the Base64 payload after the comma
                        byte[] imagen = Base64.decode(
                                service.getService_icon_url().substring(service.getService_icon_url().indexOf(",") + 1), Base64.DEFAULT);
                        Bitmap bitmap = Utils.convertBytesToBitmap(imagen);
                        holder.service_image.setImageBitmap(bitmap);
                    } else {
                        // Loaded with the loader's default options, not mOptionsThumb.
                        imageLoader.displayImage(service.getService_icon_url(), holder.service_image);
                    }
                }

                if (service.isSocial()) {
                    holder.commentsCount.setVisibility(View.VISIBLE);
                    holder.commentsCount.setText(String.valueOf(request.getComments_count()));
                } else {
                    holder.commentsCount.setVisibility(View.GONE);
                }
            }

            holder.txtTitle.setText(request.getRequest_description());
            // @formatter:off
            if (mShowDistance) {
                // The text comes from the request_view_distance string filled with the formatted
                // distance and the address; with no user location, nothing is written to the
                // address view.
                if (mUserLocation != null)  holder.txtAddress.setText(mContext.getString(R.string.request_view_distance,
                                            getDistances(request),request.getAddress_string()));
            } else {
                holder.txtAddress.setText(request.getAddress_string());
            }
            // @formatter:on
            holder.flagCount.setText(String.valueOf(request.getSupporting_count()));
            holder.followCount.setText(String.valueOf(request.getFollowing_count()));
            holder.status.setText(StatusNode.selectStatusNode(request).getVisibleName());
            // The status should be always selected
            holder.status.setSelected(true);
        }
        return row;
    }

    /**
     * Gets the distance in metres from mUserLocation to the request's coordinates and formats it
     * with the default locale. From 1000 m up it shows kilometres with up to two decimals, so 1534
     * m becomes 1.534 and then 1.53Km; 12000 m gives 12, whose two-character text switches to zero
     * decimals, giving 12Km. Below 1000 m it rounds to whole metres, so 850.6 gives 851m.
     * mUserLocation must be non-null.
     */
    private String getDistances(Request request) {
        Location locationB = new Location("Point B");
        locationB.setLatitude(request.getLocation_lat());
        locationB.setLongitude(request.getLocation_lng());
        float distance = mUserLocation.distanceTo(locationB);

        String distanceString;
        NumberFormat nf = NumberFormat.getNumberInstance();
        if (distance >= 1000) {
            distance = (float) (distance / 1000.0);
            nf.setMaximumFractionDigits(2);
            if (nf.format(distance).length() <= 2) {
                nf.setMaximumFractionDigits(0);
            }
            distanceString = nf.format(distance) + "Km";
        } else {
            nf.setMaximumFractionDigits(0);
            distanceString = nf.format(distance) + "m";
        }
        return distanceString;
    }

    /**
     * Replaces the adapter's copy with the given requests and tells the list to rebind; the passed
     * list object itself is not kept.
     */
    public void refresh(List<Request> requests) {
        mRequests.clear();
        mRequests.addAll(requests);
        notifyDataSetChanged();
    }

    /**
     * Cached child views of one row, attached to the row as its tag.
     */
    static class IssuesHolder {
        RelativeLayout background;
        CircledImageView image_left;
        TextView txtTitle;
        TextView txtAddress;
        Button flagCount;
        Button followCount;
        Button commentsCount;
        TextView status;
        ImageView service_image;
    }
}
