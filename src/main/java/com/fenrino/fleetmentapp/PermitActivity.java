package com.fenrino.fleetmentapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpicker.ImagePickerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermitActivity extends AppCompatActivity {

    // Declaring the Different Variables to be used in this Activity
    String registrationNumber, variantName, expiryDate = "", fromActivity;
    boolean isValid = true;
    TextView registrationNumberTv, vehicleDetails, uploadDocuments, skipDetails;
    DatePickerDialog expiryDatePickerDialog;
    TextView expiryDateTv;
    Button submitDetails;
    private static final int INTENT_REQUEST_GET_IMAGES = 13;
    LinearLayout thumbnail_image;
    ArrayList<Uri> image_uris = new ArrayList<Uri>();
    DAL dal = new DAL(this);
    int vehicleId, documentId, isUpdate = 0;
    ProgressDialog pd;
    String[] downloadImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permit);
        try {
            // Finding the Views form their Respective Ids
            expiryDateTv = (TextView) findViewById(R.id.expiryDateTv);
            vehicleDetails = (TextView) findViewById(R.id.vehicleDetails);
            registrationNumberTv = (TextView) findViewById(R.id.registrationNumberTv);
            submitDetails = (Button) findViewById(R.id.submitDetails);
            skipDetails = (TextView) findViewById(R.id.skipDetails);
            uploadDocuments = (TextView) findViewById(R.id.uploadDocuments);
            thumbnail_image = (LinearLayout) findViewById(R.id.thumbnail_image);

            Intent intent = getIntent();
            if (intent != null) {
                vehicleId = intent.getIntExtra("vehicleId", 0);
                variantName = intent.getStringExtra("variantName");
                registrationNumber = intent.getStringExtra("registrationNumber");
                fromActivity = intent.getStringExtra("fromActivity");

            }
            if (fromActivity != null) {
                // When opened from VehicleDetails the skip option is hidden
                if (fromActivity.equalsIgnoreCase("VehicleDetails")) {
                    skipDetails.setText("");
                }
            }
            vehicleDetails.setText(variantName);
            registrationNumberTv.setText(registrationNumber);


            dal.openDB();
            HashMap<String, String> map = dal.getPermitDetails(vehicleId);
            dal.closeDB();
            Log.e("Map", "" + map);
            // Check if the details are already entered for this specific vehicle if already entered then update the text views and hide the skip button
            if (map.containsKey("documentId")) {
                Log.e("In If", "In If");
                documentId = Integer.parseInt(map.get("documentId"));
                expiryDate = map.get("expDate");
                expiryDateTv.setText(expiryDate);
                skipDetails.setText("");
                isUpdate = 1;
            }

            // setting onclick listener on expiryDateTv to allow the user to select expiry date
            expiryDateTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selecting Expiry Date of Permit
                    Calendar newCalendar = Calendar.getInstance();
                    expiryDatePickerDialog = new DatePickerDialog(PermitActivity.this, new DatePickerDialog.OnDateSetListener() {
                        // Initiating new DatePickerDialog which will ideally set the date in the respective TextView.
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            try {
                                Calendar newDate = Calendar.getInstance();
                                newDate.set(year, monthOfYear, dayOfMonth);
                                SimpleDateFormat dateFormatter1 = new SimpleDateFormat("dd MMM, yy");
                                String selectedDate = new SimpleDateFormat("dd MMM, yy").format(newDate.getTime());
                                new SimpleDateFormat("dd MMM, yy").parse(selectedDate);  // to check that selected date must be of new date format
                                expiryDateTv.setText(dateFormatter1.format(newDate.getTime()));
                                expiryDate = expiryDateTv.getText().toString();
                            } catch (ParseException e) {
                                // If Selected Date is not of correct Format then the error is logged
                                Log.e("Exception", "Date Select Exception: " + e.getMessage());
                            }
                        }
                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                    // Only allow dates from today onward
                    expiryDatePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    // Set the select date to be shown in calender view too
                    expiryDatePickerDialog.getDatePicker().setCalendarViewShown(true);
                    expiryDatePickerDialog.show();
                }
            });

            // Setting OnClickListener on TextView upload documents to allow user to upload documents
            uploadDocuments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Config.isConnectingToInternet(PermitActivity.this)) {
                        // Starting Intent to Navigate to ImagePickerActivity
                        com.gun0912.tedpicker.Config config = new com.gun0912.tedpicker.Config();
                        config.setToolbarTitleRes(R.string.insurance_title);
                        config.setSelectionLimit(5);
                        ImagePickerActivity.setConfig(config);
                        Intent intent = new Intent(PermitActivity.this, ImagePickerActivity.class);
                        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
                    } else {
                        // As this Particular Functionality need Internet Connection thus if there is no internet connection alert is shown
                        Toast.makeText(PermitActivity.this, "Please turn on the internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Setting onClickListener on Submit Details
            submitDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isValid = true;
                    if (expiryDate.equalsIgnoreCase("")) {
                        isValid = false;
                        // If Expiry Date of Permit not entered the user is alerted
                        Config.showSnackBar(PermitActivity.this, "Must Select Expiry Date");
                    }
                    if (isValid) {
                        if (Config.isConnectingToInternet(PermitActivity.this)) {
                            // If all the details are entered correctly and device is connected to internet then server call is completed to enter details in online database.
                            if (isUpdate == 1) {
                                // Check if the details are already entered for this specific vehicle if already entered then the api call is done to update details.
                                new UploadPermit().execute(Config.getSharedPreferences(PermitActivity.this,
                                        "user_id"), expiryDate, "" + vehicleId, "" + documentId);
                            } else {
                                new UploadPermit().execute(Config.getSharedPreferences(PermitActivity.this,
                                        "user_id"), expiryDate, "" + vehicleId);
                            }
                        } else {
                            // If the device is not connected to internet then details are entered in the local database
                            dal.openDB();
                            if (isUpdate == 1) {
                                // Details already exist for this vehicle, so they are updated in the local database.
                                long updateId = dal.updatePermitDetails(documentId, expiryDateTv.getText().toString());
                                Log.e("Permit Update", "No Internet Updated id : " + updateId);
                                // Navigating the user to Vehicle details Module to complete the process
                                Intent intent = new Intent(PermitActivity.this, VehicleDetails.class);
                                intent.putExtra("vehicleId", vehicleId);
                                intent.putExtra("variantName", variantName);
                                intent.putExtra("registrationNumber", registrationNumber);
                                startActivity(intent);
                            } else {
                                // If the details not entered then new entry is added in the local database.
                                long insertId = dal.insertIntoDocument(0, "", 9, expiryDate, "", "", 0, "", vehicleId, 0);
                                Log.e("Permit Insert", "No Internet Inserted id : " + insertId);
                                documentId = (int) insertId;
                                isUpdate = 1;
                            }
                            dal.closeDB();
                        }
                    }
                }
            });

            // Adding onClickListener on skip details
            skipDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Intent to navigate to Repassing Activity
                    Intent intent = new Intent(PermitActivity.this, RepassingActivity.class);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == INTENT_REQUEST_GET_IMAGES && resultCode == RESULT_OK) {
            thumbnail_image.removeAllViews();
            image_uris = intent.getParcelableArrayListExtra("image_uris");
            for (int i = 0; i < image_uris.size(); i++) {
                ImageView im = new ImageView(this);
                im.setImageURI(image_uris.get(i));
                thumbnail_image.addView(im, 100, 100);
            }
        }
    }

    // Asynctask class to run in background for api call
    class UploadPermit extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(PermitActivity.this);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try {
                String link = "https://api.example/fleetment/api/add_permit.php";
                URL url = new URL(link);
                Log.e("URL", "URL is : " + url);
                MultipartUtility multipart = new MultipartUtility(link, "UTF-8");

                multipart.addFormField("user_id", params[0]);
                multipart.addFormField("doc_exp_date", params[1]);
                multipart.addFormField("vehicle_id", params[2]);
                multipart.addFormField("size", "" + image_uris.size());
                for (int i = 0; i < image_uris.size(); i++) {
                    Log.e("Image", image_uris.get(i).getPath());
                    multipart.addFilePart("image" + i, new File(image_uris.get(i).getPath()));
                }
                if (params.length == 4) {
                    multipart.addFormField("document_id", params[3]);
                }
                List<String> response = multipart.finish();
                System.out.println("SERVER REPLIED:");
                for (String line : response) {
                    result = result + line;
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
                // Closing the progress dialog box from the screen
                pd.dismiss();
                // Creating a new JSONOBject with the result data
                JSONObject jsonObject = new JSONObject(s);
                // Getting the code and message from the result JSONobject using the respective Key
                int code = jsonObject.getInt("code");
                String message = jsonObject.getString("message");
                if (code == 100) {
                    Toast.makeText(PermitActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                    int document_id = jsonObject.getInt("document_id");
                    dal.openDB();
                    long insertId = dal.insertIntoDocument(document_id, "", 9, expiryDate, "", "", 1, "", vehicleId, 0);
                    Log.e("Permit Insert", "Internet Inserted id : " + insertId);
                    dal.closeDB();
                    String imageStoragePath = Environment.getExternalStorageDirectory() + "/FleetmentApp/";
                    File imageStorageDir = new File(imageStoragePath);
                    imageStorageDir.mkdirs();
                    downloadImage = new String[image_uris.size()];
                    for (int i = 0; i < image_uris.size(); i++) {
                        String imagePath = imageStorageDir.toString() + File.separator + document_id + "-" + i + ".jpg";
                        File[] files = imageStorageDir.listFiles();
                        if (files != null) {
                            for (int j = 0; j < files.length; j++) {
                                if (files[j].getPath().equalsIgnoreCase(imagePath)) {
                                    files[j].delete();
                                }
                            }
                        }
                        File filePath = new File(imagePath);
                        Log.e("Permit Dest Path", "Value : " + filePath.getPath());
                        FileChannel source = new FileInputStream(new File(image_uris.get(i).getPath())).getChannel();
                        FileChannel destination = null;
                        try {
                            destination = new FileOutputStream(filePath).getChannel();
                            if (destination != null && source != null) {
                                destination.transferFrom(source, 0, source.size());
                                downloadImage[i] = filePath.getPath();
                            }
                        } finally {
                            if (source != null) {
                                source.close();
                            }
                            if (destination != null) {
                                destination.close();
                            }
                        }
                    }
                    JSONArray photosArray = jsonObject.getJSONArray("photos");
                    dal.openDB();
                    if (photosArray.length() > 0) {
                        for (int i = 0; i < photosArray.length(); i++) {
                            dal.insertIntoPhotos(document_id, photosArray.get(i).toString(), downloadImage[i], 1);
                        }
                    }
                    dal.closeDB();
                    if (fromActivity != null) {
                        if (fromActivity.equalsIgnoreCase("VehicleDetails")) {
                            Intent intent = new Intent(PermitActivity.this, VehicleDetails.class);
                            intent.putExtra("vehicleId", vehicleId);
                            intent.putExtra("variantName", variantName);
                            intent.putExtra("registrationNumber", registrationNumber);
                            startActivity(intent);
                        }
                    } else {
                        // Navigating the user to next page
                        Intent intent = new Intent(PermitActivity.this, RepassingActivity.class);
                        intent.putExtra("vehicleId", vehicleId);
                        intent.putExtra("variantName", variantName);
                        intent.putExtra("registrationNumber", registrationNumber);
                        startActivity(intent);
                    }
                } else if (code == 103) {
                    if (fromActivity != null && fromActivity.equalsIgnoreCase("VehicleDetails")) {
                        if (isUpdate == 1) {
                            Toast.makeText(PermitActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                            int document_id = jsonObject.getInt("document_id");
                            dal.openDB();
                            long updateId = dal.updatePermitDetails(document_id, expiryDateTv.getText().toString());
                            Log.e("Permit Update", "Internet Updated id : " + updateId);
                            dal.closeDB();
                            // Navigating the user to Vehicle details Module to complete the process
                            Intent intent = new Intent(PermitActivity.this, VehicleDetails.class);
                            intent.putExtra("vehicleId", vehicleId);
                            intent.putExtra("variantName", variantName);
                            intent.putExtra("registrationNumber", registrationNumber);
                            startActivity(intent);
                        }
                    }

                } else {
                    // If the Code is not Success then the server message is shown to the user
                    Toast.makeText(PermitActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Exceptions are logged so that onPostExecute does not crash
                Log.e("Exception", "Exception: " + e.getMessage());
                Toast.makeText(PermitActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
