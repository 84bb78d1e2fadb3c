/*
 * Shows a list of maps as rows labelled by each map's "company_name" and, when a row is tapped,
 * opens AddVehicle with that row's "company_id" and "company_name" placed in the company, model or
 * variant slot chosen by code. The selections and form values passed to the constructor ride along
 * unchanged in the other extras, so each step of choosing company, then model, then variant keeps
 * what was picked before. After starting AddVehicle the hosting activity finishes.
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

public class ModelListAdapter extends RecyclerView.Adapter<ModelListAdapter.MyViewHolder> {

    private LayoutInflater inflater;
    private Activity context;
    /**
     * The caller's own list is kept, not a copy, so delete() removes entries from it as well.
     */
    ArrayList<HashMap<String, String>> data;
    /**
     * Picks which slot a tapped row fills: 100 company, 101 model, 102 variant; with any other
     * value only this code is sent.
     */
    int code;
    /**
     * These earlier selections and form values are only forwarded in the click intent; which ones
     * are used depends on code.
     */
    String modelId = "";
    String modelName = "";
    String companyId = "";
    String companyName = "";
    String variantId = "";
    String variantName = "";
    String registrationNumber = "";
    String purchaseYear = "";
    String otherBrand = "";
    String otherModel = "";
    String otherVariant = "";

    public ModelListAdapter(Activity context, ArrayList<HashMap<String, String>> data, int code,String modelId,String modelName,String companyId, String companyName, String variantId, String variantName, String registrationNumber, String purchaseYear, String otherBrand, String otherModel, String otherVariant) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.data = data;
        this.code = code;
        this.modelId = modelId;
        this.modelName = modelName;
        this.companyId = companyId;
        this.companyName = companyName;
        this.variantId = variantId;
        this.variantName = variantName;
        this.registrationNumber = registrationNumber;
        this.purchaseYear = purchaseYear;
        this.otherBrand = otherBrand;
        this.otherModel = otherModel;
        this.otherVariant = otherVariant;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.model_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        HashMap<String, String> current = data.get(position);
        // Every level shows the same key, since company, model and variant rows all store their id
        // and name under "company_id" and "company_name".
        holder.title.setText(current.get("company_name"));
    }

    /**
     * Removes the entry and notifies only that row so RecyclerView can animate it; the position
     * must be in range or ArrayList.remove throws.
     */
    public void delete(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;

        public MyViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.cityNameTV);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens, so it refers to the row as currently
            // bound.
            int position = getPosition();
            Intent intent = new Intent(context, AddVehicle.class);
            // With CLEAR_TOP, an AddVehicle already in the task is brought back and any activities
            // above it are cleared, rather than stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("code",code);
            // Example: code 101 and a tapped row {company_id "7", company_name "X"} send modelId
            // "7" and modelName "X", keep companyId and companyName from the constructor, and
            // reset the variant to 0 and "".
            if(code == 100) {
                intent.putExtra("companyId", data.get(position).get("company_id"));
                intent.putExtra("companyName", data.get(position).get("company_name"));
                intent.putExtra("modelId", 0);
                intent.putExtra("modelName", "");
                intent.putExtra("variantId", 0);
                intent.putExtra("variantName", "");
                intent.putExtra("registrationNumber", registrationNumber);
                intent.putExtra("purchaseYear", purchaseYear);
                intent.putExtra("otherBrand", otherBrand);
                intent.putExtra("otherModel", otherModel);
                intent.putExtra("otherVariant", otherVariant);
            }else if(code == 101){
                intent.putExtra("companyId", companyId);
                intent.putExtra("companyName", companyName);
                intent.putExtra("modelId", data.get(position).get("company_id"));
                intent.putExtra("modelName", data.get(position).get("company_name"));
                intent.putExtra("variantId", 0);
                intent.putExtra("variantName", "");
                intent.putExtra("registrationNumber", registrationNumber);
                intent.putExtra("purchaseYear", purchaseYear);
                intent.putExtra("otherBrand", otherBrand);
                intent.putExtra("otherModel", otherModel);
                intent.putExtra("otherVariant", otherVariant);
            }else if(code == 102){
                intent.putExtra("companyId", companyId);
                intent.putExtra("companyName", companyName);
                intent.putExtra("modelId", modelId);
                intent.putExtra("modelName", modelName);
                intent.putExtra("variantId", data.get(position).get("company_id"));
                intent.putExtra("variantName", data.get(position).get("company_name"));
                intent.putExtra("registrationNumber", registrationNumber);
                intent.putExtra("purchaseYear", purchaseYear);
                intent.putExtra("otherBrand", otherBrand);
                intent.putExtra("otherModel", otherModel);
                intent.putExtra("otherVariant", otherVariant);
            }
            context.startActivity(intent);
            // Finishing this list screen means Back from AddVehicle does not return to it.
            context.finish();
        }
    }
}
