/*
 * One fragment serves two drawer sections: the licenses argument picks the layout, the DAL query,
 * the list widget and the screen the add button opens. Licences go into a ListView through a
 * two-line SimpleAdapter and open ViewLicenseActivity on tap. Vehicles go into a RecyclerView
 * through ExpireDocsListAdapter, whose rows open VehicleDetails. Data is read once, on the calling
 * thread, when the view is created.
 */
package com.fenrino.fleetmentapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the stored vehicles, or the stored licences when the "licenses" argument is true, with a
 * button to add one.
 */
public class VehicleListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No arguments, as from drawer position 1, means vehicles.
        final boolean licenses = getArguments() != null && getArguments().getBoolean("licenses");
        View rootView = inflater.inflate(licenses ? R.layout.fragment_license_list : R.layout.fragment_vehicle_list, container, false);

        // The database is opened and closed around the single query; the returned list is kept
        // after closing.
        DAL dal = new DAL(getActivity());
        dal.openDB();
        // Final so the click listener below can read it.
        final ArrayList<HashMap<String, String>> list = licenses ? dal.getAllLicenses() : dal.getAllVehicles();
        dal.closeDB();

        if (licenses) {
            ListView licenseList = (ListView) rootView.findViewById(R.id.licenseList);
            // SimpleAdapter binds license_owner_name to text1 and license_number to text2 of each
            // two-line row.
            licenseList.setAdapter(new SimpleAdapter(getActivity(), list, android.R.layout.simple_list_item_2,
                    new String[]{"license_owner_name", "license_number"}, new int[]{android.R.id.text1, android.R.id.text2}));
            licenseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The ListView has no header, so the clicked position is the index in list.
                    HashMap<String, String> map = list.get(position);
                    Intent intent = new Intent(getActivity(), ViewLicenseActivity.class);
                    // license_id is passed as documentId and converted to an int, e.g. "12"
                    // becomes 12.
                    intent.putExtra("documentId", Integer.parseInt(map.get("license_id")));
                    intent.putExtra("licenseOwner", map.get("license_owner_name"));
                    intent.putExtra("licenseNumber", map.get("license_number"));
                    intent.putExtra("expiryDate", map.get("license_exp_date"));
                    startActivity(intent);
                }
            });
        } else {
            RecyclerView vehicleList = (RecyclerView) rootView.findViewById(R.id.vehicleList);
            vehicleList.setLayoutManager(new LinearLayoutManager(getActivity()));
            vehicleList.setAdapter(new ExpireDocsListAdapter(getActivity(), list));
        }

        rootView.findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button adds a licence or a vehicle, depending on the flag captured
                // above.
                startActivity(new Intent(getActivity(), licenses ? LicenseActivity.class : AddVehicle.class));
            }
        });
        return rootView;
    }
}
