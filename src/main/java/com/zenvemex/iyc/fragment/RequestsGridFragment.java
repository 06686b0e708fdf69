package com.zenvemex.iyc.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.adapter.RequestAdapter;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.util.RequestReloadDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid tab of the request screens: the requests as RequestAdapter cells, which open the request;
 * pulling down asks the reload delegate for fresh requests.
 */
public class RequestsGridFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private List<Request> requests = new ArrayList<Request>();
    private RequestReloadDelegate reloadDelegate;

    private RequestAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The list is kept by reference.
     */
    public static RequestsGridFragment newInstance(List<Request> requests) {
        RequestsGridFragment fragment = new RequestsGridFragment();
        fragment.requests = requests;
        return fragment;
    }

    public void setReloadDelegate(RequestReloadDelegate reloadDelegate) {
        this.reloadDelegate = reloadDelegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requests_grid, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.requestsGridSwipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        GridView gridView = (GridView) view.findViewById(R.id.requestsGridView);
        adapter = new RequestAdapter(getActivity(), requests, false, null);
        gridView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onRefresh() {
        reloadDelegate.reloadRequests();
    }

    /**
     * Shows the given requests and ends a pull to refresh. Before the view exists the cells are
     * built from the list when it is created.
     */
    public void updateGridView(List<Request> requests) {
        this.requests = requests;
        if (adapter != null) {
            adapter.refresh(requests);
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
