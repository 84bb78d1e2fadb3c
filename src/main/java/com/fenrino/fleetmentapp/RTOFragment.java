/*
 * Shows RTO office details picked by state and then city, from JSON cached in shared preferences
 * under "modellist". onCreateView parses the "rto" array into a state list headed by a placeholder
 * and keeps the parsed object in a field. Picking a state fills the city spinner from that state's
 * "v_city" array, and picking a city reveals its address and number. Both listeners search the
 * JSON again by case-insensitive name match instead of by position, and the city views stay hidden
 * until first needed.
 */
package com.fenrino.fleetmentapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTOFragment extends Fragment {

    Spinner stateSpinner,citySpinner;
    TextView cityAddressTV,cityNumberTV;
    boolean isValid=true;
    /**
     * stateList starts with only the placeholder, so the spinner still has one entry when the
     * cache is missing or cannot be parsed.
     */
    String[] stateList={"Select state"},cityList;
    String[] cityRTOAddress,cityRTONumber;
    /**
     * Raw cached JSON; jsonObject keeps its parsed form for both spinner listeners.
     */
    String json="";
    JSONObject jsonObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_rto, container, false);
        stateSpinner=(Spinner)rootView.findViewById(R.id.stateSpinner);
        citySpinner=(Spinner)rootView.findViewById(R.id.citySpinner);
        cityAddressTV=(TextView)rootView.findViewById(R.id.cityAddressTV);
        cityNumberTV=(TextView)rootView.findViewById(R.id.cityNumberTV);

        citySpinner.setVisibility(View.GONE);
        cityAddressTV.setVisibility(View.GONE);
        cityNumberTV.setVisibility(View.GONE);
        try {
            json = Config.getSharedPreferences(getActivity(), "modellist");
            jsonObject = new JSONObject(json);
            if (jsonObject.has("rto")) {
                JSONArray rtoArray = jsonObject.getJSONArray("rto");
                // One extra slot holds the placeholder at index 0, so state i goes to i+1; three
                // states give a four-entry list.
                stateList = new String[rtoArray.length()+1];
                stateList[0]="Select state";
                for (int i = 0; i < rtoArray.length(); i++) {
                    JSONObject rtoObject = (JSONObject) rtoArray.get(i);
                    stateList[i+1]=rtoObject.getString("state_name");
                }
            }
        }catch(Exception ex) {
            Log.e("Exception", "ExceptionIn RTO Fragment Msg: " + ex.getMessage());
        }
        stateSpinner.setAdapter(new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_dropdown_item,android.R.id.text1,stateList));

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the placeholder shows a prompt instead of loading cities.
                if(!stateList[position].equalsIgnoreCase("Select state")) {
                    try {
                        JSONArray rtoArray = jsonObject.getJSONArray("rto");
                        for (int i = 0; i < rtoArray.length(); i++) {
                            JSONObject rtoObject = (JSONObject) rtoArray.get(i);
                            // Matching state found: its cities fill cityList the same way, with
                            // "Select city" at index 0 and city j at j+1.
                            if (rtoObject.getString("state_name").equalsIgnoreCase(stateList[position])) {
                                JSONArray cityArray = rtoObject.getJSONArray("v_city");
                                cityList = new String[cityArray.length()+1];
                                citySpinner.setVisibility(View.VISIBLE);
                                cityList[0]="Select city";
                                for (int j = 0; j < cityArray.length(); j++) {
                                    JSONObject cityObject = (JSONObject) cityArray.get(j);
                                    cityList[j+1]=cityObject.getString("ct_name");
                                }
                            }
                        }
                        // A new adapter is set for each chosen state, so the city list always
                        // matches the current state.
                        citySpinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, cityList));
                    } catch (JSONException je) {
                        Log.e("In State Spinner", "JSON Excp Msg : " + je.getMessage());
                    }
                }
                else{
                    Config.showSnackBar(getActivity(),"Must select state");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the city placeholder only shows a prompt; the address and number views
                // keep what they showed before.
                if(!cityList[position].equalsIgnoreCase("Select city")) {
                    try {
                        JSONArray rtoArray = jsonObject.getJSONArray("rto");
                        for (int i = 0; i < rtoArray.length(); i++) {
                            JSONObject rtoObject = (JSONObject) rtoArray.get(i);
                            // The state is found again by the spinner's current text, since
                            // cityList holds only city names.
                            if (rtoObject.getString("state_name").equalsIgnoreCase(stateSpinner.getSelectedItem().toString())) {
                                JSONArray cityArray = rtoObject.getJSONArray("v_city");
                                for (int j = 0; j < cityArray.length(); j++) {
                                    JSONObject cityObject = (JSONObject) cityArray.get(j);
                                    // On the matching city both views are made visible and filled
                                    // with its address and number.
                                    if (cityObject.getString("ct_name").equalsIgnoreCase(cityList[position])) {
                                        cityAddressTV.setVisibility(View.VISIBLE);
                                        cityAddressTV.setText(cityObject.getString("rto_address"));
                                        cityNumberTV.setVisibility(View.VISIBLE);
                                        cityNumberTV.setText(cityObject.getString("rto_no"));
                                    }
                                }
                            }
                        }
                    } catch (JSONException je) {
                        Log.e("In City Spinner", "JSON Excp Msg : " + je.getMessage());
                    }
                }
                else{
                    Config.showSnackBar(getActivity(),"Must select city");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return rootView;
    }
}
