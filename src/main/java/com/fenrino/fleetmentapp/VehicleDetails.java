/*
 * Shows one vehicle's hub screen. It reads the vehicle id, variant and registration from the
 * launching Intent, asks DAL for per-type document counts, and swaps the icon of each document
 * section that has at least one stored entry. Each of the eight section rows then opens its own
 * view screen and forwards the same id, variant and registration plus a "fromActivity" marker, so
 * the downstream screens depend on these extras being set here. The counts are queried only in
 * onCreate, so the icons reflect the state at creation and are not refreshed when the user comes
 * back to this screen.
 */
package com.fenrino.fleetmentapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class VehicleDetails extends AppCompatActivity {
    TextView vehicleDetails;
    TextView registrationNumberTv;
    Toolbar toolbar;
    /**
     * variantName and registrationNumber come from the launching Intent. They stay null if those
     * extras are absent, and they are forwarded as they are to every section screen.
     */
    String modelName, variantName, registrationNumber;
    LinearLayout insuranceDetails,pucDetails,rcBookDetails,rePassingDetails,permitDetails,loanDetails,otherDetails;
    LinearLayout fitnessDetails;
    ImageView insuranceDetailsIv,pucDetailsIv,rcBookDetailsIv,rePassingDetailsIv,permitDetailsIv,loanDetailsIv,otherDetailsIv;
    ImageView fitnessDetailsIv;

    /**
     * Defaults to 0 when the Intent carries no vehicleId extra. That 0 is then used for the count
     * query and forwarded to every section screen.
     */
    int vehicleId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_details);

        Intent intent = getIntent();
        if(intent!=null){
            vehicleId = intent.getIntExtra("vehicleId",0);
            variantName = intent.getStringExtra("variantName");
            registrationNumber = intent.getStringExtra("registrationNumber");
        }

        Log.e("Vehicle ID in Details",vehicleId+"");

        // openDB must come before the query, and closeDB follows it at once. The returned map is
        // only read after closing, so the counts must already be held in it.
        DAL dal = new DAL(VehicleDetails.this);
        dal.openDB();
        HashMap<String,String> map = dal.getAllCounts(vehicleId);
        dal.closeDB();

        vehicleDetails = (TextView)findViewById(R.id.vehicleDetails);
        registrationNumberTv = (TextView)findViewById(R.id.registrationNumberTv);
        toolbar = (Toolbar)findViewById(R.id.toolbar);

        insuranceDetails = (LinearLayout)findViewById(R.id.insuranceDetails);
        pucDetails = (LinearLayout)findViewById(R.id.pucDetails);
        rcBookDetails = (LinearLayout)findViewById(R.id.rcBookDetails);
        loanDetails = (LinearLayout)findViewById(R.id.loanDetails);
        fitnessDetails = (LinearLayout)findViewById(R.id.fitnessDetails);
        rePassingDetails = (LinearLayout)findViewById(R.id.rePassingDetails);
        permitDetails = (LinearLayout)findViewById(R.id.permitDetails);
        otherDetails = (LinearLayout)findViewById(R.id.otherDetails);

        insuranceDetailsIv = (ImageView)findViewById(R.id.insuranceDetailsIv);
        pucDetailsIv = (ImageView)findViewById(R.id.pucDetailsIv);
        rcBookDetailsIv = (ImageView)findViewById(R.id.rcBookDetailsIv);
        loanDetailsIv = (ImageView)findViewById(R.id.loanDetailsIv);
        fitnessDetailsIv = (ImageView)findViewById(R.id.fitnessDetailsIv);
        rePassingDetailsIv = (ImageView)findViewById(R.id.rePassingDetailsIv);
        permitDetailsIv = (ImageView)findViewById(R.id.permitDetailsIv);
        otherDetailsIv = (ImageView)findViewById(R.id.otherDetailsIv);

        // getAllCounts must supply keys Count1 to Count8 as decimal strings. A missing key yields
        // null, and Integer.parseInt(null) throws NumberFormatException, which ends onCreate. For
        // example, "3" parses to 3 and switches that section's icon.
        int count1 = Integer.parseInt(map.get("Count1"));
        int count2 = Integer.parseInt(map.get("Count2"));
        int count3 = Integer.parseInt(map.get("Count3"));
        int count4 = Integer.parseInt(map.get("Count4"));
        int count5 = Integer.parseInt(map.get("Count5"));
        int count6 = Integer.parseInt(map.get("Count6"));
        int count7 = Integer.parseInt(map.get("Count7"));
        int count8 = Integer.parseInt(map.get("Count8"));

        // Switch each section's icon when documents of that type exist
        if(count1>0){
            // The count keys do not follow the layout order. Count1 drives insurance, Count2 the
            // RC book, Count3 the loan, Count4 fitness, Count5 re-passing, Count6 other, Count7
            // PUC and Count8 permit, so a change in DAL's key order means updating these pairings.
            // A count of 0 keeps the layout's default icon.
            insuranceDetailsIv.setImageDrawable(getResources().getDrawable(R.drawable.ico1));
        }

        if(count2>0){
            rcBookDetailsIv.setImageDrawable(getResources().getDrawable(R.drawable.ico2));
        }

        if(count3>0){
            loanDetailsIv.setImageDrawable(getResources().getDrawable(R.drawable.ico4));
        }

        if(count4>0){
            fitnessDetailsIv.setImageDrawable(getResources().getDrawable(R.drawable.ico5));
        }

        if(count5>0){
            rePassingDetailsIv.setImageDrawable(getResources().getDrawable(R.drawable.ico6));
        }

        if(count6>0){
            otherDetailsIv.setImageDrawable(getResources().getDrawable(R.drawable.ico8));
        }

        if(count7>0){
            pucDetailsIv.setImageDrawable(getResources().getDrawable(R.drawable.ico3));
        }

        if(count8>0){
            permitDetailsIv.setImageDrawable(getResources().getDrawable(R.drawable.ico7));
        }

        // Installing the toolbar first is what makes getSupportActionBar() return it here. The up
        // arrow enabled on it is handled by onOptionsItemSelected.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        vehicleDetails.setText(variantName);
        registrationNumberTv.setText(registrationNumber);

        // Every section listener builds the same four extras, and only the target activity
        // differs. A new section needs the same extras, or its view screen will read vehicleId 0
        // and null names.
        insuranceDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() is not called, so this hub stays on the back stack and back returns
                // here.
                Intent intent = new Intent(VehicleDetails.this,ViewInsuranceActivity.class);
                intent.putExtra("vehicleId",vehicleId);
                intent.putExtra("variantName",variantName);
                intent.putExtra("registrationNumber",registrationNumber);
                // fromActivity tells the target screen which screen launched it.
                // ViewInsuranceActivity and ViewFitnessActivity store it in a field.
                intent.putExtra("fromActivity","VehicleDetails");
                startActivity(intent);
            }
        });

        pucDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VehicleDetails.this, ViewPucBookActivity.class);
                intent.putExtra("vehicleId",vehicleId);
                intent.putExtra("variantName",variantName);
                intent.putExtra("registrationNumber",registrationNumber);
                intent.putExtra("fromActivity","VehicleDetails");
                startActivity(intent);
            }
        });

        rcBookDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VehicleDetails.this, ViewRcBookActivity.class);
                intent.putExtra("vehicleId",vehicleId);
                intent.putExtra("variantName",variantName);
                intent.putExtra("registrationNumber",registrationNumber);
                intent.putExtra("fromActivity","VehicleDetails");
                startActivity(intent);
            }
        });

        loanDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VehicleDetails.this, ViewLoanActivity.class);
                intent.putExtra("vehicleId",vehicleId);
                intent.putExtra("variantName",variantName);
                intent.putExtra("registrationNumber",registrationNumber);
                intent.putExtra("fromActivity","VehicleDetails");
                startActivity(intent);
            }
        });

        fitnessDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VehicleDetails.this, ViewFitnessActivity.class);
                intent.putExtra("vehicleId",vehicleId);
                intent.putExtra("variantName",variantName);
                intent.putExtra("registrationNumber",registrationNumber);
                intent.putExtra("fromActivity","VehicleDetails");
                startActivity(intent);
            }
        });

        rePassingDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VehicleDetails.this, ViewRepassingActivity.class);
                intent.putExtra("vehicleId",vehicleId);
                intent.putExtra("variantName",variantName);
                intent.putExtra("registrationNumber",registrationNumber);
                intent.putExtra("fromActivity","VehicleDetails");
                startActivity(intent);
            }
        });

        permitDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VehicleDetails.this, ViewPermitActivity.class);
                intent.putExtra("vehicleId",vehicleId);
                intent.putExtra("variantName",variantName);
                intent.putExtra("registrationNumber",registrationNumber);
                intent.putExtra("fromActivity","VehicleDetails");
                startActivity(intent);
            }
        });

        otherDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VehicleDetails.this, ViewOtherDocsActivity.class);
                intent.putExtra("vehicleId",vehicleId);
                intent.putExtra("variantName",variantName);
                intent.putExtra("registrationNumber",registrationNumber);
                intent.putExtra("fromActivity","VehicleDetails");
                startActivity(intent);
            }
        });
    }

    /**
     * Every menu item is treated as back, not only the up arrow. onBackPressed closes this screen,
     * and returning true marks the selection as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }
}
