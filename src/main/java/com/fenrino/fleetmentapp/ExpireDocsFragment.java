/*
 * Lists the documents that DAL.getListOfExpireDocs returns for today's date. The date is formatted
 * as text and passed to that query between openDB and closeDB. A non-empty result is bound to a
 * RecyclerView through ExpireDocsListAdapter. An empty result leaves the list blank and shows a
 * snackbar instead.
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

public class ExpireDocsFragment extends Fragment {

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

        // The context is taken from the parent container, so the fragment needs a non-null parent
        // when it is inflated.
        context = container.getContext();

        dal = new DAL(context);

        expireDocsList = (RecyclerView) rootView.findViewById(R.id.expireDocsList);
        expireDocsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        try {

            Calendar c = Calendar.getInstance();

            // The "dd MMM, yy" pattern uses the default locale's short month names, so the text
            // sent to the query follows the device language.
            String currentDate = new SimpleDateFormat("dd MMM, yy").format(c.getTime());

            expireDate = new SimpleDateFormat("dd MMM, yy").format(c.getTime());

            Log.e("In ExpireDocs", "Current Date in String: " + currentDate);
            Log.e("In ExpireDocs", "Expire Date in String: " + expireDate);

            dal = new DAL(context);
            // The database is opened just before the single query and closed right after it.
            dal.openDB();
            list = dal.getListOfExpireDocs(expireDate);
            dal.closeDB();

            if (!list.isEmpty()) {
                adapter = new ExpireDocsListAdapter(getActivity(), list);
                expireDocsList.setAdapter(adapter);
            } else {
                Config.showSnackBar(getActivity(), "None of the documents are expiring recently...");
            }


        } catch (Exception pe) {
            // Any exception from formatting, the database or the adapter setup is only logged
            // here. The inflated layout is still returned.
            Log.e("In ExpireDocs", "Exception Msg : " + pe.getMessage());
        }

        return rootView;
    }
}
