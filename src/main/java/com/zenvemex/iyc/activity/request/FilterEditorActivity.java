/*
 * Lets the user tick request statuses and services to filter by, and writes each tick straight
 * into the static filter shared through RequestAbstractListActivity. onCreate builds fullFilter
 * from that filter's my-requests flag, and fullFilter supplies the statuses and services on offer.
 * onPostCreate then attaches the inner FilterAdapter, which lays them out as a status title, the
 * statuses, a service title and the services. Check boxes are read from the shared filter when
 * rows are drawn and flipped by the click listener, so the selection and the screen stay in step
 * without a reload.
 */
package com.zenvemex.iyc.activity.request;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.TypologyNode;
import com.zenvemex.iyc.util.FilterStatusAndServices;
import com.zenvemex.iyc.util.Utils;

public class FilterEditorActivity extends BaseActionBarActivity {

    /**
     * Holds the candidate statuses and services shown as rows; the user's picks live in the shared
     * static filter instead.
     */
    private FilterStatusAndServices fullFilter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_editor);

        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_request_filter_editor));

        // Reading the static filter here needs a RequestAbstractListActivity to have run
        // initFilter earlier, or the field is still null.
        fullFilter = new FilterStatusAndServices(RequestAbstractListActivity.filter.isFilteringMyRequests());

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ListView filterListView = (ListView) findViewById(R.id.filterListView);
        // Attached in onPostCreate, after onCreate has built fullFilter, which getCount,
        // getItemViewType and getItem read on every call.
        filterListView.setAdapter(new FilterAdapter());

        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Title rows are disabled through isEnabled, so only status and service rows reach
                // this switch.
                FilterAdapter adapter = (FilterAdapter) parent.getAdapter();
                int viewType = adapter.getItemViewType(position);
                switch (viewType){
                    case FilterAdapter.TYPE_STATUS:
                        TypologyNode status = (TypologyNode) adapter.getItem(position);
                        // The shared filter is toggled first, then the visible check box is
                        // flipped by hand instead of redrawing the list; the two agree because
                        // getView sets the box from hasStatus.
                        RequestAbstractListActivity.filter.toggleStatus(status);
                        StatusHolder holder = (StatusHolder) view.getTag();
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                        break;

                    case FilterAdapter.TYPE_SERVICE:
                        Service service = (Service) adapter.getItem(position);
                        // Same toggle-then-flip order as for statuses, backed by hasService when
                        // the row is drawn again.
                        RequestAbstractListActivity.filter.toggleService(service);
                        ServiceHolder serviceHolder = (ServiceHolder) view.getTag();
                        serviceHolder.checkBox.setChecked(!serviceHolder.checkBox.isChecked());
                        break;
                }

            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.title:
                onBackPressed();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Flattens two sections into one list: position 0 is the status title, 1..S are statuses (S
     * being the visible status count), S+1 is the service title and the rest are services. With 3
     * statuses and 4 services, getCount gives 3 + 2 + 4 = 9, and position 4 is the service title.
     */
    private class FilterAdapter extends BaseAdapter {

        public static final int TYPE_TITLE = 0;
        public static final int TYPE_STATUS = 1;
        public static final int TYPE_SERVICE = 2;

        /**
         * One title row per section, added to the two data counts.
         */
        private static final int SECTIONS = 2;

        private static final int titleLayoutResourceId = R.layout.row_filter_title_item;
        private static final int statusLayoutResourceId = R.layout.row_filter_by_status_item;
        private static final int serviceLayoutResourceId = R.layout.row_filter_by_service_item;

        private LayoutInflater mInflater;
        private DisplayImageOptions mOptionsThumb;

        public FilterAdapter() {
            super();

            // getLayoutInflater is tried first; if it throws ClassCastException, the inflater is
            // fetched as a system service instead.
            try {
                mInflater = getLayoutInflater();
            }catch (ClassCastException e){
                mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            }

            // Options for remote service icons: the row is cleared before loading, results are
            // cached in memory and on disk and decoded with power-of-two subsampling to RGB_565,
            // and the generic image shows while loading or on failure.
            mOptionsThumb = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .showImageOnLoading(R.drawable.no_image_cuad)
                    .showImageOnFail(R.drawable.no_image_cuad)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .build();
        }

        @Override
        public int getCount() {
            int statusSection = fullFilter.getVisibleStatus().size();
            int servicesSection =  fullFilter.getServices().size();
            return statusSection + SECTIONS + servicesSection;
        }

        @Override
        public int getItemViewType(int position) {
            // Titles are tested first; with S = 3, positions 0 and 4 are titles, 1 to 3 are
            // statuses and every position from 5 up is a service.
            if(position == 0 || position == fullFilter.getVisibleStatus().size() + 1){
                return TYPE_TITLE;
            }
            else if(position > 0 && position <= fullFilter.getVisibleStatus().size()){
                return TYPE_STATUS;
            }
            else {
                return TYPE_SERVICE;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            int viewType = getItemViewType(position);
            // Returning false for titles keeps the ListView from sending their clicks to the item
            // listener.
            return (viewType != TYPE_TITLE);
        }

        @Override
        public Object getItem(int position) {
            Object item = null;

            // Titles come back as localized strings, statuses as TypologyNode and services as
            // Service; callers cast the result by the same view type.
            int viewType = getItemViewType(position);
            switch (viewType) {
                case TYPE_TITLE:
                    if(position == 0){
                        item = getString(R.string.requests_status_filter_title);
                    }
                    else{
                        item = getString(R.string.requests_service_filter_title);
                    }
                    break;
                case TYPE_STATUS:
                    // Position 0 is the title, so status index is position - 1: position 1 gives
                    // status 0.
                    item = fullFilter.getVisibleStatus().get(position - 1);
                    break;
                case TYPE_SERVICE:
                    int statusSection = fullFilter.getVisibleStatus().size();

                    // Subtracting S + SECTIONS skips the status rows and both titles; with S = 3,
                    // position 5 gives service 0 and position 8 gives service 3.
                    item = fullFilter.getServices().get(position - (statusSection + SECTIONS));
                    break;
            }
            return item;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click listener works from the position and the item
            // instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int viewType = getItemViewType(position);
            Object holder;

            if(convertView==null){
                convertView = getViewWithType(viewType, parent);
                holder = convertView.getTag();

            }
            else{
                // getViewTypeCount is left at the BaseAdapter default of one, so the ListView may
                // hand back a row inflated for a different type; the tag's holder class shows
                // which layout it really is.
                holder = convertView.getTag();
                // Se vuelve a crear la fila si la vista reciclada tiene otro tipo de holder
                switch (viewType) {
                    case TYPE_TITLE:
                        if(!(holder instanceof TitleHolder)){
                            convertView = getViewWithType(viewType, parent);
                            holder = convertView.getTag();
                        }
                    break;
                    case TYPE_STATUS:
                        if(!(holder instanceof StatusHolder)){
                            convertView = getViewWithType(viewType, parent);
                            holder = convertView.getTag();
                        }
                        break;
                    case TYPE_SERVICE:
                        if(!(holder instanceof ServiceHolder)){
                            convertView = getViewWithType(viewType, parent);
                            holder = convertView.getTag();
                        }
                        break;
                }
            }


            // Check states are read from the shared filter on each bind, so rows scrolled back
            // into view show the latest toggles.
            switch (viewType) {
                case TYPE_TITLE:
                    String title = (String) getItem(position);
                    ((TitleHolder)holder).textView.setText(title);
                    break;
                case TYPE_STATUS:
                    TypologyNode status = (TypologyNode) getItem(position);
                    ((StatusHolder)holder).textView.setText(status.getVisibleName());

                    boolean checked = RequestAbstractListActivity.filter.hasStatus(status);
                    ((StatusHolder)holder).checkBox.setChecked(checked);
                    break;
                case TYPE_SERVICE:
                    Service service = (Service) getItem(position);
                    ((ServiceHolder)holder).nameTextView.setText(service.getService_name());
                    ((ServiceHolder)holder).descriptionTextView.setText(service.getService_description());

                    //Cargamos la imagen del Servicio
                    // A recycled row may still be loading another service's icon, which would land
                    // here later.
                    ImageLoader.getInstance().cancelDisplayTask(((ServiceHolder)holder).imageView);
                    // Icons come from one of three sources: a string containing "data:" is decoded
                    // inline, a valid URL is loaded asynchronously, and anything else, including
                    // null, gets the generic image.
                    if(service.getService_icon_url() != null && (URLUtil.isValidUrl(service.getService_icon_url()) || service.getService_icon_url().contains("data:"))) {
                        if(service.getService_icon_url().contains("data:")) {
                            // Only the text after the first comma is decoded; if there is no
                            // comma, indexOf gives -1 and the whole string is decoded.
                            byte[] imageBytes = Base64.decode(service.getService_icon_url().substring(service.getService_icon_url().indexOf(",") + 1), Base64.DEFAULT);
                            Bitmap iconBitmap = Utils.convertBytesToBitmap(imageBytes);
                            ((ServiceHolder)holder).imageView.setImageBitmap(iconBitmap);
                        }
                        else {
                            // Loads through the shared ImageLoader with mOptionsThumb, which shows
                            // the placeholder until the bitmap arrives.
                            ImageLoader.getInstance().displayImage(service.getService_icon_url(), ((ServiceHolder)holder).imageView, mOptionsThumb);
                        }
                    }
                    else { // Si el servicio no tiene imagen valida ponemos la imagen generica
                        ((ServiceHolder)holder).imageView.setImageResource(R.drawable.no_image_cuad);
                    }

                    boolean serviceChecked = RequestAbstractListActivity.filter.hasService(service);
                    ((ServiceHolder)holder).checkBox.setChecked(serviceChecked);
                    break;
            }

            return convertView;
        }

        /**
         * Inflates the layout for the given type without attaching it to parent, looks up its
         * child views once into a new holder and stores that holder as the row's tag, which
         * getView and the click listener later cast back by type. An unknown type returns null and
         * tags nothing.
         */
        private View getViewWithType(int viewType, ViewGroup parent){
            Object holder = null;
            View rowView = null;
            switch (viewType) {
                case TYPE_TITLE:
                    rowView = mInflater.inflate(titleLayoutResourceId, parent, false);
                    holder = new TitleHolder();
                    ((TitleHolder)holder).textView = (TextView) rowView.findViewById(R.id.titleTextView);
                    break;

                case TYPE_STATUS:
                    rowView = mInflater.inflate(statusLayoutResourceId, parent, false);
                    holder = new StatusHolder();
                    ((StatusHolder)holder).textView = (TextView) rowView.findViewById(R.id.statusDescriptionTextView);
                    ((StatusHolder)holder).checkBox = (CheckBox) rowView.findViewById(R.id.statusCheckBox);
                    break;

                case TYPE_SERVICE:
                    rowView = mInflater.inflate(serviceLayoutResourceId, parent, false);
                    holder = new ServiceHolder();
                    ((ServiceHolder)holder).imageView = (CircledImageView) rowView.findViewById(R.id.serviceImageView);
                    ((ServiceHolder)holder).nameTextView = (TextView) rowView.findViewById(R.id.serviceNameTextView);
                    ((ServiceHolder)holder).descriptionTextView = (TextView) rowView.findViewById(R.id.serviceDescriptionNameTextView);
                    ((ServiceHolder)holder).checkBox = (CheckBox) rowView.findViewById(R.id.serviceCheckBox);
                    break;
            }
            if(rowView != null){
                rowView.setTag(holder);
            }
            return rowView;
        }
    }

    /**
     * Holders cache a row's child views so that binding skips repeated findViewById lookups; each
     * one is kept as its row's tag.
     */
    static class TitleHolder {
        TextView textView;
    }

    static class StatusHolder {
        ImageView imageView;
        TextView textView;
        CheckBox checkBox;
    }

    static class ServiceHolder {
        CircledImageView imageView;
        TextView nameTextView;
        TextView descriptionTextView;
        CheckBox checkBox;
    }

}
