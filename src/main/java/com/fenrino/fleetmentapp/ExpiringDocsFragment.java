/*
 * Lists the documents that DAL.getListOfExpiringDocs returns for today's date. It reuses the
 * expire-documents layout and ExpireDocsListAdapter. The date text is built when the view is
 * created. The database is opened only around the one query. An empty result leaves the list
 * without an adapter and shows a snackbar.
 */
package com.fenrino.fleetmentapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ExpiringDocsFragment extends Fragment {

    Context context;
    DAL dal;
    ExpireDocsListAdapter adapter;

    private RecyclerView expireDocsList;

    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

    String monthOfYear = "";

    String expireDate = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_expire_documents, container, false);

        // The context comes from the parent container, so this relies on the fragment being
        // inflated into a non-null parent.
        context = container.getContext();

        dal = new DAL(context);

        expireDocsList = (RecyclerView) rootView.findViewById(R.id.expireDocsList);
        expireDocsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        try {

            Calendar c = Calendar.getInstance();

            // The pattern's month names follow the default locale, so the formatted text depends
            // on the device language.
            String currentDate = new SimpleDateFormat("dd MMM, yy").format(c.getTime());

            // Same instant as currentDate, so this is today's date as "dd MMM, yy" text.
            expireDate = new SimpleDateFormat("dd MMM, yy").format(c.getTime());

            Log.e("In ExpireDocs", "Current Date in String: " + currentDate);
            Log.e("In ExpireDocs", "Expire Date in String: " + expireDate);

            dal = new DAL(context);
            // openDB must come before getListOfExpiringDocs, and closeDB follows at once, so the
            // database is open only for this read.
            dal.openDB();
            list = dal.getListOfExpiringDocs(expireDate);
            dal.closeDB();

            // The adapter is created only for a non-empty result. Otherwise the RecyclerView keeps
            // no adapter.
            if (!list.isEmpty()) {
                adapter = new ExpireDocsListAdapter(getActivity(), list);
                expireDocsList.setAdapter(adapter);
            } else {
                Config.showSnackBar(getActivity(), "None of the documents are expiring recently...");
            }


        } catch (Exception pe) {
            // Failures are logged under the same "In ExpireDocs" tag as the other fragment, and
            // the layout is returned either way.
            Log.e("In ExpireDocs", "Exception Msg : " + pe.getMessage());
        }

        return rootView;
    }
}
