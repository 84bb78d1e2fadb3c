/*
 * RecyclerView adapter that binds each news map to a row of three text views: title, description
 * and date. Rows have no click handling, and the list is used by reference, so the adapter holds
 * no other state.
 */
package com.fenrino.fleetmentapp;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists news items from maps with news_title, news_description and news_date.
 */
public class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.MyViewHolder> {

    private LayoutInflater inflater;
    ArrayList<HashMap<String, String>> data;

    /**
     * The activity is used only to obtain the inflater; it is not stored.
     */
    public NewsListAdapter(Activity context, ArrayList<HashMap<String, String>> data) {
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_row_news, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Values are shown as stored: the date is not reformatted, and a missing key shows as
        // empty text.
        HashMap<String, String> current = data.get(position);
        holder.title.setText(current.get("news_title"));
        holder.description.setText(current.get("news_description"));
        holder.date.setText(current.get("news_date"));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title, description, date;

        public MyViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder rather than on every bind, because RecyclerView
            // reuses holders across positions.
            title = (TextView) itemView.findViewById(R.id.newsTitleTv);
            description = (TextView) itemView.findViewById(R.id.newsDescriptionTv);
            date = (TextView) itemView.findViewById(R.id.newsDateTv);
        }
    }
}
