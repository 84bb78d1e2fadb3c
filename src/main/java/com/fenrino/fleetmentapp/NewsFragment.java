/*
 * Builds the news list from the JSON saved under "modellist", the key the push service writes.
 * Each object in its "news" array becomes a map of title, description and date, shown in a
 * vertical RecyclerView through NewsListAdapter. Any failure, such as no stored value, bad JSON or
 * a missing key, is logged, and the view is returned without an adapter, so the list shows
 * nothing.
 */
package com.fenrino.fleetmentapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    private RecyclerView newsList;
    NewsListAdapter adapter;

    /**
     * The list is a field that outlives a single view creation; it is cleared before refilling so
     * a recreated view does not repeat items.
     */
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

    public NewsFragment() {

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news, container, false);
        try {
            newsList = (RecyclerView) rootView.findViewById(R.id.newsList);
            String jsonGetModel = Config.getSharedPreferences(getActivity(), "modellist");

            JSONObject json = new JSONObject(jsonGetModel);
            JSONArray newsArray = json.getJSONArray("news");
            list.clear();
            for (int i=0; i<newsArray.length(); i++){
                JSONObject newsObject = newsArray.getJSONObject(i);
                HashMap<String,String> newsItem = new HashMap<String, String>();
                // A missing key throws and skips the adapter setup, so one incomplete item leaves
                // the whole list unshown.
                newsItem.put("news_title",newsObject.getString("news_title"));
                newsItem.put("news_description",newsObject.getString("news_description"));
                newsItem.put("news_date",newsObject.getString("news_date"));
                list.add(newsItem);
            }
            Log.e("Size","Size: "+list.size());
            adapter = new NewsListAdapter(getActivity(), list);
            newsList.setAdapter(adapter);
            newsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        } catch (Exception e) {
            Log.e("Exception","" + e.getMessage());
        }
        return rootView;
    }
}
