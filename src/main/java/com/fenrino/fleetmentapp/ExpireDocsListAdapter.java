/*
 * RecyclerView adapter that shows one row per vehicle map, with its variant name and registration
 * number, and opens VehicleDetails when a row is tapped. The list is held by reference, not
 * copied, so rows follow whatever the caller's list holds. Each holder listens for clicks on its
 * whole row and looks the map up again by adapter position when the click happens.
 */
package com.fenrino.fleetmentapp;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists vehicles from maps with vehicle_id, variant_name and registration_number. A tap opens
 * VehicleDetails for that vehicle.
 */
public class ExpireDocsListAdapter extends RecyclerView.Adapter<ExpireDocsListAdapter.MyViewHolder> {

    private LayoutInflater inflater;
    /**
     * Kept as an Activity because onClick starts VehicleDetails from it.
     */
    private Activity context;
    /**
     * Each map needs vehicle_id, variant_name and registration_number, and vehicle_id must parse
     * as an int.
     */
    ArrayList<HashMap<String, String>> data;

    public ExpireDocsListAdapter(Activity context, ArrayList<HashMap<String, String>> data) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_row_vehicle, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        HashMap<String, String> current = data.get(position);
        // A missing key gives null, which TextView shows as empty text.
        holder.variantName.setText(current.get("variant_name"));
        holder.registrationNumber.setText(current.get("registration_number"));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView variantName, registrationNumber;

        public MyViewHolder(View itemView) {
            super(itemView);
            variantName = (TextView) itemView.findViewById(R.id.variantNameTv);
            registrationNumber = (TextView) itemView.findViewById(R.id.registrationNumberTv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so a row that moved after binding still opens
            // the vehicle now at that position.
            HashMap<String, String> current = data.get(getAdapterPosition());
            Intent intent = new Intent(context, VehicleDetails.class);
            // vehicle_id is stored as text but VehicleDetails receives an int, e.g. "7" becomes 7;
            // a non-numeric id throws NumberFormatException.
            intent.putExtra("vehicleId", Integer.parseInt(current.get("vehicle_id")));
            intent.putExtra("variantName", current.get("variant_name"));
            intent.putExtra("registrationNumber", current.get("registration_number"));
            context.startActivity(intent);
        }
    }
}
