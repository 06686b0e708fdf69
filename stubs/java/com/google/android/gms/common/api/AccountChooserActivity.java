package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' account chooser (not the real Play services): lists the host's
 * AccountManager accounts of type "com.google". Choosing one keeps it as the app's account and
 * returns RESULT_OK; back returns RESULT_CANCELED and keeps nothing. A GoogleApiClient whose
 * connection needs an account hands out a PendingIntent to it.
 */
public class AccountChooserActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<String>();
        for (Account account : AccountManager.get(this).getAccountsByType(GoogleApiClient.ACCOUNT_TYPE)) {
            names.add(account.name);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        GoogleApiClient.setDefaultAccount(this, (String) listView.getItemAtPosition(position));
        setResult(RESULT_OK);
        finish();
    }
}
