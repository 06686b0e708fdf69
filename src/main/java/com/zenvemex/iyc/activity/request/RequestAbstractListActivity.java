/*
 * Base for screens that show requests in three swiping tabs (list, map and grid), all fed from the
 * same requests list. onCreate resets the static filter shared with the filter screens and sets
 * the layout. Subclasses then call initView to attach IssuesAdapter to the pager and tabs, and
 * they call updateData to push the current requests into each tab fragment. The search item opens
 * FilterActivity, while title and home set RESULT_OK before going back.
 */
package com.zenvemex.iyc.activity.request;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.custom.SlidingTabLayout;
import com.zenvemex.iyc.fragment.RequestsGridFragment;
import com.zenvemex.iyc.fragment.RequestsListFragment;
import com.zenvemex.iyc.fragment.RequestsMapFragment;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.util.FilterStatusAndServices;
import com.zenvemex.iyc.util.RequestReloadDelegate;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public abstract class RequestAbstractListActivity extends BaseActionBarActivity implements RequestReloadDelegate {

    /**
     * Static so that FilterEditorActivity can read and toggle it directly; each time a subclass is
     * created, initFilter replaces it with a new one, dropping earlier selections unless a
     * subclass overrides initFilter.
     */
    public static FilterStatusAndServices filter;

    public IssuesAdapter issuesAdapter;
    public ViewPager pager;

    /**
     * The same list object is handed to IssuesAdapter, which passes it on when it creates each tab
     * fragment.
     */
    public List<Request> requests = new ArrayList<Request>();

    /**
     * Passed to the map fragment when it is created; subclasses can override it to return false.
     */
    public boolean showPerimeter(){
        return true;
    }

    /**
     * The tab fragments are not restored after a recreation: the pager would show those, while
     * IssuesAdapter's getters create and update new ones, so the tabs are built anew.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        initFilter();
        setContentView(R.layout.activity_requests_list);
        Utils.setToolbarTitleAndFontColor(this, "");

    }

    /**
     * Public and called from onCreate, so a subclass can override it to start from a different
     * filter.
     */
    public void initFilter() {
        filter = new FilterStatusAndServices(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_find, menu);
        MenuItem item = menu.findItem(R.id.search);
        Utils.colorFilter(item,this);
        return super.onCreateOptionsMenu(menu);
    }
    // recogemos los menus
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.title:
                setResult(RESULT_OK);
               onBackPressed();
                break;
            case android.R.id.home:
                setResult(RESULT_OK);
                onBackPressed();
                break;
            case R.id.search:
                Intent intent = new Intent(this, FilterActivity.class);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public IssuesAdapter getIssuesAdapter() {
        if (issuesAdapter == null) {
            issuesAdapter = new IssuesAdapter(getSupportFragmentManager(), requests);
        }
        return issuesAdapter;
    }

    /**
     * Must run before anything else calls getIssuesAdapter, because the pager and tabs are wired
     * only while issuesAdapter is still null.
     */
    public void initView() {
        if (issuesAdapter == null) {
            pager = (ViewPager) findViewById(R.id.content_pager_issues);

            issuesAdapter = getIssuesAdapter();

            pager.setAdapter(issuesAdapter);
            pager.setAlwaysDrawnWithCacheEnabled(false);
            pager.setWillNotCacheDrawing(true);
            // A limit of 3 with three tabs keeps every tab fragment attached while swiping, so
            // none is torn down and rebuilt.
            pager.setOffscreenPageLimit(3);

            SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            slidingTabLayout.setViewPager(pager);
        }
    }

    public void updateData(){
        // Each getter creates its fragment on first call, so this also builds any tab not yet
        // shown; all three receive the same requests list.
        getIssuesAdapter().getListFragment().updateListView(requests);
        getIssuesAdapter().getGridFragment().updateGridView(requests);
        getIssuesAdapter().getMapFragment().updateMapView(requests);
    }

    @Override
    public void reloadRequests() {

    }

    /**
     * Creates each tab fragment once through its getter and caches it, so getItem and updateData
     * share one instance per tab. The two-argument constructor fixes near to false and leaves
     * userLocation null.
     */
    public class IssuesAdapter extends FragmentPagerAdapter {

        public final List<Request> requests_in;

        private RequestsListFragment listFragment;
        private RequestsGridFragment gridFragment;
        private RequestsMapFragment mapFragment;

        Location userLocation;
        final boolean near;

        IssuesAdapter(FragmentManager fm, List<Request> requests) {
            super(fm);
            this.requests_in = requests;
            this.near = false;
        }

        IssuesAdapter(FragmentManager fm, List<Request> requests, boolean near, Location userLocation) {
            super(fm);
            this.requests_in = requests;
            this.near = near;
            this.userLocation = userLocation;
        }

        public RequestsListFragment getListFragment(){
            if(listFragment == null){
                // Only the list fragment receives userLocation; the list and grid register this
                // activity as their reload delegate, and the map does not.
                listFragment = RequestsListFragment.newInstance(requests_in,near,userLocation);
                listFragment.setReloadDelegate(RequestAbstractListActivity.this);
            }
            return listFragment;
        }
        public RequestsMapFragment getMapFragment(){
            if(mapFragment == null){
                mapFragment = RequestsMapFragment.newInstance(requests_in,near,showPerimeter());

            }
            return mapFragment;
        }
        public RequestsGridFragment getGridFragment(){
            if(gridFragment == null){
                gridFragment = RequestsGridFragment.newInstance(requests_in);
                gridFragment.setReloadDelegate(RequestAbstractListActivity.this);
            }
            return gridFragment;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle, which return null for any other
            // position.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            switch (position) {
                case 0:
                    f = getListFragment();
                    break;
                case 1:
                    f = getMapFragment();
                    break;
                case 2:
                    f = getGridFragment();
                    break;
                default:
                    break;

            }

            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title=null;
            switch (position) {
                case 0:
                    title = getString(R.string.requests_tab_1);
                    break;
                case 1:
                    title = getString(R.string.requests_tab2);
                    break;
                case 2:
                    title = getString(R.string.requests_tab_3);
                    break;
            }
            return title;
        }
    }

}
