package com.zenvemex.iyc.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.adapter.RequestAdapter;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.util.RequestReloadDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * List tab of the request screens: one RequestAdapter row per request; pulling down asks the
 * reload delegate for fresh requests.
 */
public class RequestsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private List<Request> requests = new ArrayList<Request>();
    private boolean near;
    private Location userLocation;
    private RequestReloadDelegate reloadDelegate;

    private RequestAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The list is kept by reference. With near and a known location the rows show the distance to
     * the user.
     */
    public static RequestsListFragment newInstance(List<Request> requests, boolean near, Location userLocation) {
        RequestsListFragment fragment = new RequestsListFragment();
        fragment.requests = requests;
        fragment.near = near;
        fragment.userLocation = userLocation;
        return fragment;
    }

    public void setReloadDelegate(RequestReloadDelegate reloadDelegate) {
        this.reloadDelegate = reloadDelegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requests_list, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.requestsListSwipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        ListView listView = (ListView) view.findViewById(R.id.requestsListView);
        adapter = new RequestAdapter(getActivity(), requests, near && userLocation != null, userLocation);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onRefresh() {
        reloadDelegate.reloadRequests();
    }

    /**
     * Shows the given requests and ends a pull to refresh. Before the view exists the rows are
     * built from the list when it is created.
     */
    public void updateListView(List<Request> requests) {
        this.requests = requests;
        if (adapter != null) {
            adapter.refresh(requests);
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
