package com.fenrino.fleetmentapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpicker.ImagePickerActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class LicenseActivity extends AppCompatActivity {

    private static final int INTENT_REQUEST_GET_IMAGES = 13;
    Button submitDetails, skipDetails;
    ProgressDialog pd;
    TextView expiryDateTv, vehicleDetails, registrationNumberTv, uploadDocuments;
    EditText licenseOwnerEt, licenseNumberEt;
    DatePickerDialog expiryDatePickerDialog;
    int vehicleId, licenseId;
    boolean isValid = true;
    String variantName, registrationNumber, expiryDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        try {
            expiryDateTv = (TextView) findViewById(R.id.expiryDateTv);
            vehicleDetails = (TextView) findViewById(R.id.vehicleDetails);
            registrationNumberTv = (TextView) findViewById(R.id.registrationNumberTv);
            licenseOwnerEt = (EditText) findViewById(R.id.licenseOwnerEt);
            licenseNumberEt = (EditText) findViewById(R.id.licenseNumberEt);
            submitDetails = (Button) findViewById(R.id.submitDetails);
            uploadDocuments = (TextView) findViewById(R.id.uploadDocuments);
            skipDetails = (Button) findViewById(R.id.skipDetails);

            Intent intent = getIntent();
            if (intent != null) {
                vehicleId = intent.getIntExtra("vehicleId", 0);
                variantName = intent.getStringExtra("variantName");
                registrationNumber = intent.getStringExtra("registrationNumber");
                licenseId = intent.getIntExtra("licenseId", 0);
                licenseOwnerEt.setText(intent.getStringExtra("licenseOwner"));
                licenseNumberEt.setText(intent.getStringExtra("licenseNumber"));
                if (intent.hasExtra("expiryDate")) {
                    expiryDate = intent.getStringExtra("expiryDate");
                    expiryDateTv.setText(expiryDate);
                }
            }

            vehicleDetails.setText(variantName);
            registrationNumberTv.setText(registrationNumber);

            expiryDateTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Calendar newCalendar = Calendar.getInstance();
                    expiryDatePickerDialog = new DatePickerDialog(LicenseActivity.this, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            try {
                                Calendar newDate = Calendar.getInstance();
                                newDate.set(year, monthOfYear, dayOfMonth);
                                SimpleDateFormat dateFormatter1 = new SimpleDateFormat(
                                        "dd MMM, yy");
                                SimpleDateFormat dateFormatter = new SimpleDateFormat(
                                        "dd MMM, yy");
                                String selectDate = dateFormatter.format(newDate.getTime());
                                dateFormatter.parse(selectDate);

                                expiryDateTv.setText(dateFormatter1.format(newDate.getTime()));

                                expiryDate = expiryDateTv.getText().toString();

                            } catch (ParseException e) {
                                Log.e("Exception", "Date Select Exception: " + e.getMessage());
                            }
                        }

                    }, newCalendar.get(Calendar.YEAR),
                            newCalendar.get(Calendar.MONTH),
                            newCalendar.get(Calendar.DAY_OF_MONTH));

                    expiryDatePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    expiryDatePickerDialog.getDatePicker().setCalendarViewShown(true);

                    expiryDatePickerDialog.show();

                }
            });


            // image picker dialog
            uploadDocuments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    com.gun0912.tedpicker.Config config = new com.gun0912.tedpicker.Config();
                    config.setToolbarTitleRes(R.string.insurance_title);
                    config.setSelectionLimit(5);
                    ImagePickerActivity.setConfig(config);
                    Intent intent = new Intent(LicenseActivity.this, ImagePickerActivity.class);
                    startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
                }
            });


            // submit data to server
            submitDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    isValid = true;

                    if (licenseOwnerEt.getText().toString().equalsIgnoreCase("")) {
                        isValid = false;
                        Config.showSnackBar(LicenseActivity.this, "Must Enter License Owner Name");
                    }
                    if (licenseNumberEt.getText().toString().equalsIgnoreCase("")) {
                        isValid = false;
                        Config.showSnackBar(LicenseActivity.this, "Must Enter License Number");
                    }

                    if (isValid) {
                        if (Config.isConnectingToInternet(LicenseActivity.this)) {
                            new UploadInsurance().execute(Config.getSharedPreferences(LicenseActivity.this, "user_id"),
                                    licenseOwnerEt.getText().toString(),
                                    licenseNumberEt.getText().toString(),
                                    expiryDate);
                        } else {
                            Config.showAlertForInternet(LicenseActivity.this);
                        }

                    }
                }
            });

            skipDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LicenseActivity.this, RepassingActivity.class);
                    intent.putExtra("vehicleId", vehicleId);
                    intent.putExtra("variantName", variantName);
                    intent.putExtra("registrationNumber", registrationNumber);
                    startActivity(intent);
                }
            });

        } catch (Exception e) {
            Log.e("Exception", "Exception: " + e.getMessage());
        }
    }


    class UploadInsurance extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(LicenseActivity.this);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try {

                String link = "http://api.example/fleetment/api/add_license.php";
                URL url = new URL(link);
                Log.e("URL", "URL is : " + url);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.connect();
                //Create data to send
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("user_id", params[0])
                        .appendQueryParameter("license_owner_name", params[1])
                        .appendQueryParameter("license_no", params[2])
                        .appendQueryParameter("license_exp_date", params[3]);
                String query = builder.build().getEncodedQuery();

                //Open connection for sending data
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                } else {
                    result = "";
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Exception ", "Message is : " + e.getMessage());
            }

            Log.e("Response", "Value is : " + result);

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                pd.dismiss();

                JSONObject jsonObject = new JSONObject(s);

                int code = jsonObject.getInt("code");
                String message = jsonObject.getString("message");

                if (code == 100) {
                    Toast.makeText(LicenseActivity.this, "" + message, Toast.LENGTH_SHORT).show();

                    int document_id = jsonObject.getInt("document_id");
                    DAL dal = new DAL(LicenseActivity.this);
                    dal.openDB();
                    if (licenseId != 0) {
                        dal.updateDocument(licenseId, licenseNumberEt.getText().toString(), 10, expiryDate, licenseOwnerEt.getText().toString(), "", 1, "", vehicleId, 0);
                    } else {
                        dal.insertIntoDocument(document_id, licenseNumberEt.getText().toString(), 10, expiryDate, licenseOwnerEt.getText().toString(), "", 1, "", vehicleId, 0);
                    }
                    dal.closeDB();
                    Intent intent = new Intent(LicenseActivity.this, RepassingActivity.class);
                    intent.putExtra("vehicleId", vehicleId);
                    intent.putExtra("variantName", variantName);
                    intent.putExtra("registrationNumber", registrationNumber);
                    startActivity(intent);
                } else {
                    Toast.makeText(LicenseActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Log.e("Exception", "Exception: " + e.getMessage());
            }

        }
    }


}
