/*
 * Collects a vehicle's brand, model, variant, registration number and purchase year, then
 * registers it with the server or, without a connection, only in the local database through DAL.
 * Brand, model and variant are picked in FragmentModelList, launched with code 100, 101 or 102.
 * Each launch carries every selection and typed value under the same extra keys that onCreate
 * reads, and onCreate rebuilds the form from them. Choosing "Other" at a level swaps the pickers
 * below it for free-text fields. On submit the fields are validated, any "Other" choice is
 * replaced by the typed name with id "-1", and AddVehicleTask posts them. On success, or after the
 * offline insert, InsuranceActivity opens with the vehicle's id and names.
 */
package com.fenrino.fleetmentapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AddVehicle extends AppCompatActivity {

    EditText registrationNumberEt,purchaseYearEt;
    EditText otherBrandEt,otherModelEt,otherVariantEt;
    Button submitDetails;

    /**
     * Picker selections, overwritten in onCreate by getStringExtra, which returns null for a
     * missing extra. For that reason the checks below test for null as well as for empty.
     */
    String modelId="", modelName="" ,companyId="", companyName="", variantId="", variantName="";
    /**
     * Typed values are saved from the EditTexts before each picker launch and put back into them
     * in onCreate, so they survive the round trip.
     */
    String registrationNumber="",purchaseYear="";
    String otherBrand="", otherModel="", otherVariant="";
    Toolbar toolbar;
    TextView brandView, modelView, variantView;
    int code;

    /**
     * Set true at the start of each submit and cleared by any failed check. The upload or the
     * local insert runs only if it stays true.
     */
    boolean isValid;
    /**
     * Kept on the activity because the inner AddVehicleTask shows it in onPreExecute and dismisses
     * it in onPostExecute.
     */
    ProgressDialog pd;
    /**
     * Used by AddVehicleTask.onPostExecute to store the vehicle after a successful upload. The
     * offline path creates its own DAL instead.
     */
    DAL dal = new DAL(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        brandView = (TextView)findViewById(R.id.brandView);
        modelView = (TextView)findViewById(R.id.modelView);
        variantView = (TextView)findViewById(R.id.variantView);

        otherBrandEt = (EditText)findViewById(R.id.otherBrandEt);
        otherModelEt = (EditText)findViewById(R.id.otherModelEt);
        otherVariantEt = (EditText)findViewById(R.id.otherVariantEt);
        registrationNumberEt = (EditText)findViewById(R.id.registrationNumberEt);

        purchaseYearEt = (EditText)findViewById(R.id.purchaseYearEt);

        submitDetails = (Button)findViewById(R.id.submitDetails);

        Intent intent = getIntent();

        if(intent != null)
        {
            modelId = intent.getStringExtra("modelId");
            modelName = intent.getStringExtra("modelName");

            companyId = intent.getStringExtra("companyId");
            companyName = intent.getStringExtra("companyName");

            variantId = intent.getStringExtra("variantId");
            variantName = intent.getStringExtra("variantName");

            registrationNumber = intent.getStringExtra("registrationNumber");
            purchaseYear = intent.getStringExtra("purchaseYear");

            otherBrand = intent.getStringExtra("otherBrand");
            otherModel = intent.getStringExtra("otherModel");
            otherVariant = intent.getStringExtra("otherVariant");
        }

        // The three blocks run in order brand, model, variant, and a later block can undo the
        // visibility an earlier one set. A brand of "Other" hides the model and variant pickers
        // and shows all three text fields, so model and variant must then be typed as well.
        if(companyName != null && !companyName.equalsIgnoreCase(""))
        {
            if(companyName.equalsIgnoreCase("Other"))
            {
                brandView.setText(companyName);
                otherBrandEt.setVisibility(View.VISIBLE);
                modelView.setVisibility(View.GONE);
                otherModelEt.setVisibility(View.VISIBLE);
                variantView.setVisibility(View.GONE);
                otherVariantEt.setVisibility(View.VISIBLE);
            }
            else
            {
                brandView.setText(companyName);
                otherBrandEt.setVisibility(View.GONE);
                modelView.setVisibility(View.VISIBLE);
                otherModelEt.setVisibility(View.GONE);
                variantView.setVisibility(View.VISIBLE);
                otherVariantEt.setVisibility(View.GONE);
            }
        }
        else
            brandView.setText("Select Brand");

        // Example: brand "Acme" with model "Other". The brand block first shows the variant picker
        // and hides otherVariantEt, then this block hides the picker and shows otherVariantEt.
        if(modelName != null && !modelName.equalsIgnoreCase(""))
        {
            if(modelName.equalsIgnoreCase("Other"))
            {
                modelView.setText(modelName);
                otherModelEt.setVisibility(View.VISIBLE);
                variantView.setVisibility(View.GONE);
                otherVariantEt.setVisibility(View.VISIBLE);
            }
            else
            {
                modelView.setText(modelName);
                otherModelEt.setVisibility(View.GONE);
                variantView.setVisibility(View.VISIBLE);
                otherVariantEt.setVisibility(View.GONE);
            }
        }
        else
            modelView.setText("Select Model");

        // A variant of "Other" only shows otherVariantEt. The picker's visibility stays as the
        // earlier blocks left it.
        if(variantName != null && !variantName.equalsIgnoreCase(""))
        {
            if(variantName.equalsIgnoreCase("Other"))
            {
                variantView.setText(variantName);
                otherVariantEt.setVisibility(View.VISIBLE);
            }
            else
            {
                variantView.setText(variantName);
                otherVariantEt.setVisibility(View.GONE);
            }
        }
        else
            variantView.setText("Select Variant");

        // Restores the text saved before a picker launch. On a first open without these extras the
        // values may be null.
        registrationNumberEt.setText(registrationNumber);
        purchaseYearEt.setText(purchaseYear);
        otherBrandEt.setText(otherBrand);
        otherModelEt.setText(otherModel);
        otherVariantEt.setText(otherVariant);

        brandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read the typed number, year and "Other" names before leaving so they are carried
                // in the extras and restored by onCreate.
                registrationNumber = registrationNumberEt.getText().toString();
                purchaseYear = purchaseYearEt.getText().toString();
                otherBrand = otherBrandEt.getText().toString();
                otherModel = otherModelEt.getText().toString();
                otherVariant = otherVariantEt.getText().toString();

                // Code 100 marks a launch from the brand view, and 101 and 102 mark the model and
                // variant views. Every selection and typed value is sent under the keys onCreate
                // reads back.
                Intent intent = new Intent(AddVehicle.this, FragmentModelList.class);
                intent.putExtra("code", 100);
                intent.putExtra("companyId", companyId);
                intent.putExtra("companyName",companyName);
                intent.putExtra("modelId",modelId);
                intent.putExtra("modelName",modelName);
                intent.putExtra("variantId",variantId);
                intent.putExtra("variantName",variantName);
                intent.putExtra("registrationNumber",registrationNumber);
                intent.putExtra("purchaseYear",purchaseYear);

                intent.putExtra("otherBrand",otherBrand);
                intent.putExtra("otherModel",otherModel);
                intent.putExtra("otherVariant", otherVariant);

                startActivity(intent);
            }
        });

        modelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A model can be picked only after a brand. companyId stays null or "" until a
                // brand is chosen.
                if(companyId != null && !companyId.equalsIgnoreCase(""))
                {
                    registrationNumber = registrationNumberEt.getText().toString();
                    purchaseYear = purchaseYearEt.getText().toString();
                    otherBrand = otherBrandEt.getText().toString();
                    otherModel = otherModelEt.getText().toString();
                    otherVariant = otherVariantEt.getText().toString();

                    Intent intent = new Intent(AddVehicle.this, FragmentModelList.class);
                    intent.putExtra("code", 101);
                    intent.putExtra("companyId", companyId);
                    intent.putExtra("companyName",companyName);
                    intent.putExtra("modelId",modelId);
                    intent.putExtra("modelName",modelName);
                    intent.putExtra("variantId",variantId);
                    intent.putExtra("variantName",variantName);
                    intent.putExtra("registrationNumber",registrationNumber);
                    intent.putExtra("purchaseYear",purchaseYear);

                    intent.putExtra("otherBrand",otherBrand);
                    intent.putExtra("otherModel",otherModel);
                    intent.putExtra("otherVariant", otherVariant);

                    startActivity(intent);
                }
                else
                    Toast.makeText(AddVehicle.this,"Please Select Brand", Toast.LENGTH_SHORT).show();

            }
        });

        variantView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Brand is checked before model, so the brand message is shown when neither has
                // been chosen.
                if(companyId != null && !companyId.equalsIgnoreCase(""))
                {
                    if(modelId != null && !modelId.equalsIgnoreCase(""))
                    {
                        registrationNumber = registrationNumberEt.getText().toString();
                        purchaseYear = purchaseYearEt.getText().toString();
                        otherBrand = otherBrandEt.getText().toString();
                        otherModel = otherModelEt.getText().toString();
                        otherVariant = otherVariantEt.getText().toString();

                        Intent intent = new Intent(AddVehicle.this, FragmentModelList.class);
                        intent.putExtra("code", 102);
                        intent.putExtra("companyId", companyId);
                        intent.putExtra("companyName",companyName);
                        intent.putExtra("modelId",modelId);
                        intent.putExtra("modelName",modelName);
                        intent.putExtra("variantId",variantId);
                        intent.putExtra("variantName",variantName);
                        intent.putExtra("registrationNumber",registrationNumber);
                        intent.putExtra("purchaseYear",purchaseYear);

                        intent.putExtra("otherBrand",otherBrand);
                        intent.putExtra("otherModel",otherModel);
                        intent.putExtra("otherVariant", otherVariant);

                        startActivity(intent);
                    }
                    else
                        Toast.makeText(AddVehicle.this,"Please Select Model", Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(AddVehicle.this,"Please Select Brand", Toast.LENGTH_SHORT).show();
            }
        });

        submitDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check below runs even after one fails, so one tap can call showSnackBar
                // several times. isValid only records whether any check failed.
                isValid = true;

                registrationNumber = registrationNumberEt.getText().toString();
                purchaseYear = purchaseYearEt.getText().toString();

                // An id of "0" counts as no selection, the same as null or empty.
                if(companyId != null && !companyId.equalsIgnoreCase("0") && !companyId.equalsIgnoreCase("")){
                    // A brand of "Other" forces model and variant to "-1"/"Other", so the two
                    // checks below take their Other branches and read the typed fields. Example:
                    // typed brand "Acme", model "X" and variant "Y" end with all three ids "-1"
                    // and the names "Acme", "X" and "Y".
                    if(companyName.equalsIgnoreCase("Other")){
                        variantId = "-1";
                        variantName = "Other";
                        modelId = "-1";
                        modelName = "Other";

                        if(otherBrandEt.getText().toString().equalsIgnoreCase("")){
                            isValid = false;
                            Config.showSnackBar(AddVehicle.this,"Must Select Brand");
                        }
                        else{
                            // The typed name replaces "Other" in the fields themselves, so the
                            // upload and the later extras carry it. "-1" is the id sent for a
                            // typed entry.
                            companyId = "-1";
                            companyName = otherBrandEt.getText().toString();
                        }

                    }
                }
                else {
                    isValid = false;
                    Config.showSnackBar(AddVehicle.this,"Must Select Brand");
                }

                if(modelId != null && !modelId.equalsIgnoreCase("0") && !modelId.equalsIgnoreCase("")){
                    // A model of "Other" forces the variant to "Other" too, which matches onCreate
                    // showing only the typed variant field in this case.
                    if(modelName.equalsIgnoreCase("Other")){
                        variantId = "-1";
                        variantName = "Other";

                        if(otherModelEt.getText().toString().equalsIgnoreCase("")){
                            isValid = false;
                            Config.showSnackBar(AddVehicle.this,"Must Select Model");
                        }
                        else{
                            modelId = "-1";
                            modelName = otherModelEt.getText().toString();
                        }
                    }
                }
                else {
                    isValid = false;
                    Config.showSnackBar(AddVehicle.this,"Must Select Model");
                }

                if(variantId != null && !variantId.equalsIgnoreCase("0") && !variantId.equalsIgnoreCase("")){
                    if(variantName.equalsIgnoreCase("Other")){
                        if(otherVariantEt.getText().toString().equalsIgnoreCase("")){
                            isValid = false;
                            Config.showSnackBar(AddVehicle.this,"Must Select Model");
                        }else{
                            variantId = "-1";
                            variantName = otherVariantEt.getText().toString();
                        }

                    }
                }
                else {
                    isValid= false;
                    Config.showSnackBar(AddVehicle.this,"Must Select Varient");
                }

                // Only emptiness is checked; the registration number and the year are sent exactly
                // as typed.
                if(registrationNumber == null || registrationNumber.equalsIgnoreCase("")){
                    isValid = false;
                    Config.showSnackBar(AddVehicle.this,"Must Enter Registration Number");
                }

                if(purchaseYear == null || purchaseYear.equalsIgnoreCase("")){
                    isValid = false;
                    Config.showSnackBar(AddVehicle.this,"Must Enter Purchase Year");
                }


                if(isValid)
                {
                    if(Config.isConnectingToInternet(AddVehicle.this))
                    {
                        // The nine arguments are positional and must stay in the order
                        // doInBackground reads them, params[0] to params[8]. The user id comes
                        // from the shared preferences under "user_id".
                        new AddVehicleTask().execute(companyId,modelId,variantId,registrationNumber, Config.getSharedPreferences(AddVehicle.this,"user_id"),purchaseYear,companyName,modelName,variantName);
                    }
                    else {
                        // No connection: store the vehicle locally only
                        DAL dal = new DAL(AddVehicle.this);
                        dal.openDB();

                        // Inserted with id 0 and a last argument of 0, where the online path
                        // passes the server's vehicle_id and 1.
                        long vid = dal.insertIntoVehicle(0,variantName,registrationNumber,purchaseYear,0);

                        dal.closeDB();

                        Toast.makeText(AddVehicle.this,"Vehicle Added Successfully",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AddVehicle.this, InsuranceActivity.class);
                        // Passes the local row id returned by the insert, cast to int, where the
                        // online path passes the server's vehicle_id.
                        intent.putExtra("vehicleId",(int) vid);
                        intent.putExtra("modelName",modelName);
                        intent.putExtra("variantName", variantName);
                        intent.putExtra("registrationNumber",registrationNumber);
                        startActivity(intent);
                    }
                }

            }
        });
    }

    /**
     * Sends every menu item except those three ids to onBackPressed. It returns true for all
     * items, so no item reaches the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id != R.id.action_search && id != R.id.home && id != R.id.homeAsUp)
        {
            onBackPressed();
        }

        return true;
    }

    /**
     * Posts the vehicle on a background thread, then on success saves it locally and opens
     * InsuranceActivity. It uses the activity's fields directly (pd, dal, the names and the
     * registration data), which the submit handler has already set before execute.
     */
    class AddVehicleTask extends AsyncTask<String,Void,String>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the form stays blocked until onPostExecute dismisses the dialog.
            pd = new ProgressDialog(AddVehicle.this);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try {

                String link ="https://fleet-api.example/fleetment/api/add_vehicle.php";
                URL url = new URL(link);
                Log.e("URL", "URL is : " + url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                // The values go as a form-style body. Uri.Builder percent-encodes each one, and
                // getEncodedQuery joins them as key=value pairs with "&". Example: typed entries
                // start the body as company_id=-1&model_id=-1&varient_id=-1.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("company_id",params[0])
                        .appendQueryParameter("model_id",params[1])
                        .appendQueryParameter("varient_id",params[2])
                        .appendQueryParameter("registration_number",params[3])
                        .appendQueryParameter("user_id",params[4])
                        .appendQueryParameter("purchase_year",params[5])
                        .appendQueryParameter("brandName",params[6])
                        .appendQueryParameter("modelName",params[7])
                        .appendQueryParameter("varientName",params[8]);
                String query = builder.build().getEncodedQuery();
                Log.e("Query", "Value is : " + query);

                OutputStream os = conn.getOutputStream();
                // Written as UTF-8. The writer is flushed and closed before the response code is
                // read, which completes the request body.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // Any other status, or an exception, leaves result as "". Parsing "" in
                // onPostExecute then throws, and the catch there tells the user.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // Lines are joined with no separator between them, which is enough for a
                    // single JSON object.
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                    br.close();
                } else {
                    result = "";

                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Exception ","Message is : "+e.getMessage());
            }
            Log.e("Response", "Value is : " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try{
                // Dismissed first, so the dialog closes even when the parsing below throws.
                pd.dismiss();

                // An empty or non-JSON body throws here and ends in the catch below.
                JSONObject jsonObject = new JSONObject(s);

                int code = jsonObject.getInt("code");
                String message = jsonObject.getString("message");

                // Only code 100 is treated as success. Any other code just shows the server's
                // message.
                if(code == 100)
                {
                    Toast.makeText(AddVehicle.this,""+message,Toast.LENGTH_SHORT).show();

                    int vehicleId = jsonObject.getInt("vehicle_id");

                    dal.openDB();
                    // Saved with the server's vehicle_id and a last argument of 1, where the
                    // offline insert uses 0 and 0. The returned row id is only logged.
                    long vid = dal.insertIntoVehicle(vehicleId,variantName,registrationNumber,purchaseYear,1);
                    dal.closeDB();
                    Log.e("In Add Vehicle","Inserted Vehicle Id : "+vid);

                    Intent i = new Intent(AddVehicle.this, InsuranceActivity.class);
                    // Here InsuranceActivity gets the server's id, not the local row id.
                    i.putExtra("vehicleId",vehicleId);
                    i.putExtra("modelName", modelName);
                    i.putExtra("variantName", variantName);
                    i.putExtra("registrationNumber",registrationNumber);
                    startActivity(i);
                }
                else
                {
                    Toast.makeText(AddVehicle.this,""+message,Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e)
            {
                // Also reached when the code, message or vehicle_id key is missing, not only when
                // the body cannot be parsed.
                Log.e("Exception","Exception: "+e.getMessage());
                Toast.makeText(AddVehicle.this,"Something went wrong, please try again",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
