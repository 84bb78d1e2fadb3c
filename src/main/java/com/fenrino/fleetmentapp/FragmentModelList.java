/*
 * Shows a pick list for one level of a vehicle hierarchy, built from JSON cached in shared
 * preferences under "modellist". The code extra picks the level: 100 lists every company, 101 the
 * models of companyId, and 102 the variants of modelId inside companyId. Rows at every level use
 * the company_id and company_name keys, and an Other row with id -1 is added last. The list, code
 * and every received extra are handed to ModelListAdapter.
 */
package com.fenrino.fleetmentapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentModelList extends AppCompatActivity {
    ArrayList<HashMap<String,String>>list=new ArrayList<>();
    private Toolbar mToolbar;
    private RecyclerView recyclerView;
    /**
     * Defaults are empty strings, but any extra missing from the intent overwrites its field with
     * null.
     */
    int code;String modelId="",modelName="",companyId="",companyName="",variantId="",variantName="",registrationNumber="",purchaseYear="",otherBrand="",otherModel="",otherVariant="";
    ModelListAdapter adapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_modellist);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(getIntent()!=null){
            // Without a code extra the screen falls back to the company level.
            code=getIntent().getIntExtra("code",100);
            modelId=getIntent().getStringExtra("modelId");
            modelName= getIntent().getStringExtra("modelName");
            companyId= getIntent().getStringExtra("companyId");
            companyName= getIntent().getStringExtra("companyName");
            variantId= getIntent().getStringExtra("variantId");
            variantName= getIntent().getStringExtra("variantName");
            registrationNumber= getIntent().getStringExtra("registrationNumber");
            purchaseYear= getIntent().getStringExtra("purchaseYear");
            otherBrand= getIntent().getStringExtra("otherBrand");
            otherModel= getIntent().getStringExtra("otherModel");
            otherVariant= getIntent().getStringExtra("otherVariant");
        }
        String modelJson=Config.getSharedPreferences(FragmentModelList.this,"modellist");
        Log.e("cityArray","Value : "+modelJson);
        try {
            JSONObject modelJsonObj=new JSONObject(modelJson);
            JSONArray companies=modelJsonObj.getJSONArray("v_company");
            for (int i=0;i<companies.length();i++){
                JSONObject company=(JSONObject)companies.get(i);
                // The three checks are independent and only the one matching code adds rows; ids
                // are compared ignoring case. For example, code 101 with companyId "7" lists every
                // model of company 7.
                if (code==100) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("company_id",company.getString("company_id"));
                    map.put("company_name",company.getString("company_name"));
                    list.add(map);
                }
                    if (code==101&&company.getString("company_id").equalsIgnoreCase(companyId)) {
                        JSONArray models=company.getJSONArray("v_model");
                        for(int j=0;j<models.length();j++){
                            JSONObject model=(JSONObject)models.get(j);
                            HashMap<String, String> map = new HashMap<>();
                            // Models and variants reuse the company_id and company_name keys, so
                            // the adapter reads every level the same way.
                            map.put("company_id",model.getString("model_id"));
                            map.put("company_name",model.getString("model_name"));
                            list.add(map);
                        }
                    }
                         if(code==102&&company.getString("company_id").equalsIgnoreCase(companyId)){
                             JSONArray models=company.getJSONArray("v_model");
                             for (int j=0;j<models.length();j++){
                                 JSONObject model=(JSONObject)models.get(j);
                                 Log.e("modelIDs",modelId+" : "+model.getString("model_id"));
                                 if(model.getString("model_id").equalsIgnoreCase(modelId)){
                                     JSONArray variants=model.getJSONArray("v_varient");
                                     for(int k=0;k<variants.length();k++){
                                         JSONObject variant=(JSONObject)variants.get(k);
                                         HashMap<String, String> map = new HashMap<>();
                                         map.put("company_id",variant.getString("varient_id"));
                                         map.put("company_name",variant.getString("varient_name"));
                                         list.add(map);
                                     }
                                 }
                             }
                         }
        }
            // The Other row is added after the loop even when nothing matched, so an empty level
            // still offers it. A JSONException skips it and keeps the rows added up to that point.
            HashMap<String, String> map = new HashMap<>();
            map.put("company_id","-1");
            map.put("company_name","Other");
            list.add(map);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        recyclerView=(RecyclerView)findViewById(R.id.cityList);
        adapter=new ModelListAdapter(FragmentModelList.this,list,code,modelId,modelName,companyId,companyName,variantId,variantName,registrationNumber,purchaseYear,otherBrand,otherModel,otherVariant);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(FragmentModelList.this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true, so the event is always consumed. Search and the two home ids
        // do nothing more, while the three named items and any other id go back.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            return true;
        } else if (id == R.id.home || id == R.id.homeAsUp) {

        } else if (id == R.id.registration_date) {
            onBackPressed();
        } else if (id == R.id.popular_model) {
            onBackPressed();
        } else if (id == R.id.date_added) {
            onBackPressed();
        } else {
            onBackPressed();
        }

        return true;
    }
}
