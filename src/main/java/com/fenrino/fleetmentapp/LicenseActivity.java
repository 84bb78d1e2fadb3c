/*
 * Collects a vehicle's licence details (owner name, number and expiry date) and up to five picked
 * images, then posts them as a multipart form. On a success code, it writes the record to the
 * local database, copies each image to external storage and opens RepassingActivity. onCreate
 * fills the form from the launching intent, so the same screen handles a new licence (licenseId 0)
 * and an edit. The picker result replaces image_uris. The background upload and the post-execute
 * copy loop both read that list by index, so the server's photos array is matched to local images
 * by position. Skipping opens the next screen without sending anything.
 */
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
import android.widget.EditText;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseActivity extends AppCompatActivity {

    /**
     * Request code that ties onActivityResult back to the image picker launch; results with any
     * other code are ignored.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 13;
    Button submitDetails, skipDetails;
    ProgressDialog pd;
    TextView expiryDateTv, vehicleDetails, registrationNumberTv, uploadDocuments;
    EditText licenseOwnerEt, licenseNumberEt;
    LinearLayout thumbnail_image;
    /**
     * Replaced as a whole by the picker result; it starts empty, so a submit without picking sends
     * size 0 and no file parts.
     */
    ArrayList<Uri> image_uris = new ArrayList<Uri>();
    DatePickerDialog expiryDatePickerDialog;
    /**
     * Both default to 0 when the intent lacks the extra; a licenseId of 0 is what marks a new
     * licence rather than an edit in the upload and the database write.
     */
    int vehicleId, licenseId;
    /**
     * Reset at the start of every submit click, so an earlier failed check does not block a later
     * valid attempt.
     */
    boolean isValid = true;
    /**
     * expiryDate starts empty, so a licence submitted without a picked date sends an empty
     * license_exp_date field.
     */
    String variantName, registrationNumber, expiryDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        // Any exception while wiring the views is only logged, which can leave the screen partly
        // set up instead of closing it.
        try {
            expiryDateTv = (TextView) findViewById(R.id.expiryDateTv);
            vehicleDetails = (TextView) findViewById(R.id.vehicleDetails);
            registrationNumberTv = (TextView) findViewById(R.id.registrationNumberTv);
            licenseOwnerEt = (EditText) findViewById(R.id.licenseOwnerEt);
            licenseNumberEt = (EditText) findViewById(R.id.licenseNumberEt);
            submitDetails = (Button) findViewById(R.id.submitDetails);
            uploadDocuments = (TextView) findViewById(R.id.uploadDocuments);
            skipDetails = (Button) findViewById(R.id.skipDetails);
            thumbnail_image = (LinearLayout) findViewById(R.id.thumbnail_image);

            Intent intent = getIntent();
            if (intent != null) {
                vehicleId = intent.getIntExtra("vehicleId", 0);
                variantName = intent.getStringExtra("variantName");
                registrationNumber = intent.getStringExtra("registrationNumber");
                licenseId = intent.getIntExtra("licenseId", 0);
                licenseOwnerEt.setText(intent.getStringExtra("licenseOwner"));
                licenseNumberEt.setText(intent.getStringExtra("licenseNumber"));
                // The empty default is overwritten only when the extra exists, so a new licence
                // keeps "" until a date is picked.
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
                    // The dialog opens on today's date; monthOfYear from the picker is zero-based,
                    // the same as Calendar.set expects.
                    expiryDatePickerDialog = new DatePickerDialog(LicenseActivity.this, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            try {
                                Calendar newDate = Calendar.getInstance();
                                newDate.set(year, monthOfYear, dayOfMonth);
                                SimpleDateFormat dateFormatter1 = new SimpleDateFormat(
                                        "dd MMM, yy");
                                SimpleDateFormat dateFormatter = new SimpleDateFormat(
                                        "dd MMM, yy");
                                // The pattern gives a two-digit day, the short month name, a comma
                                // and a two-digit year; the parse call that follows is why
                                // ParseException must be caught here.
                                String selectDate = dateFormatter.format(newDate.getTime());
                                dateFormatter.parse(selectDate);

                                expiryDateTv.setText(dateFormatter1.format(newDate.getTime()));

                                // Read back from the view, so expiryDate holds exactly the text
                                // shown, and that text is what gets sent and stored.
                                expiryDate = expiryDateTv.getText().toString();

                            } catch (ParseException e) {
                                Log.e("Exception", "Date Select Exception: " + e.getMessage());
                            }
                        }

                    }, newCalendar.get(Calendar.YEAR),
                            newCalendar.get(Calendar.MONTH),
                            newCalendar.get(Calendar.DAY_OF_MONTH));

                    // The minimum is one second before now, so today stays selectable while
                    // earlier days are blocked.
                    expiryDatePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    expiryDatePickerDialog.getDatePicker().setCalendarViewShown(true);

                    expiryDatePickerDialog.show();

                }
            });


            // image picker dialog
            uploadDocuments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The picker is configured statically on ImagePickerActivity before launch: at
                    // most five images, with the toolbar title taken from the insurance string
                    // resource.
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

                    // Both checks run even when the first fails, so each empty field shows its own
                    // snackbar; comparing with "" only catches empty text, so whitespace-only
                    // input passes.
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
                            // The arguments are positional (user id from shared preferences,
                            // owner, number, expiry date), and doInBackground reads them as
                            // params[0] to params[3] in this order.
                            new UploadLicense().execute(Config.getSharedPreferences(LicenseActivity.this, "user_id"),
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
                    // Passes the same three extras as the successful submit path, but saves no
                    // licence data.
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


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker leaves the earlier selection and its thumbnails unchanged.
        if (requestCode == INTENT_REQUEST_GET_IMAGES && resultCode == RESULT_OK) {
            image_uris = intent.getParcelableArrayListExtra("image_uris");
            // Old thumbnails are cleared before new 100 by 100 ones are added, so picking again
            // replaces the row instead of appending to it.
            thumbnail_image.removeAllViews();
            for (int i = 0; i < image_uris.size(); i++) {
                ImageView im = new ImageView(this);
                im.setImageURI(image_uris.get(i));
                thumbnail_image.addView(im, 100, 100);
            }
        }
    }

    /**
     * Runs the upload off the UI thread; pd is created and shown in onPreExecute and dismissed in
     * onPostExecute, which keeps the screen blocked while the request runs.
     */
    class UploadLicense extends AsyncTask<String, Void, String> {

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
            // If anything in the request throws, the exception is only logged and whatever result
            // holds is returned; an empty string then fails JSON parsing in onPostExecute and
            // produces the generic error toast.
            String result = "";
            try {

                String link = "https://api.example/fleetment/api/add_license.php";
                URL url = new URL(link);
                Log.e("URL", "URL is : " + url);

                MultipartUtility multipart = new MultipartUtility(link, "UTF-8");
                multipart.addFormField("user_id", params[0]);
                multipart.addFormField("license_owner_name", params[1]);
                multipart.addFormField("license_no", params[2]);
                multipart.addFormField("license_exp_date", params[3]);
                // size carries the image count, followed by one file part per URI named image0,
                // image1 and so on, each read from the URI's path.
                multipart.addFormField("size", "" + image_uris.size());
                for (int i = 0; i < image_uris.size(); i++) {
                    multipart.addFilePart("image" + i, new File(image_uris.get(i).getPath()));
                }
                // An edit sends the licence's id, so that the server updates it in place.
                if (licenseId != 0) {
                    multipart.addFormField("document_id", "" + licenseId);
                }

                // finish yields the response lines, which are joined without separators into one
                // string for JSON parsing.
                for (String line : multipart.finish()) {
                    result += line;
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
                // Dismissed first, so the dialog closes even when parsing below fails.
                pd.dismiss();

                JSONObject jsonObject = new JSONObject(s);

                int code = jsonObject.getInt("code");
                String message = jsonObject.getString("message");

                // 100 for a new licence, 103 for an edit
                if (code == 100 || code == 103) {
                    Toast.makeText(LicenseActivity.this, "" + message, Toast.LENGTH_SHORT).show();

                    // The server's document_id keys the new document row, the photo rows and the
                    // file names; on an edit the update is keyed by licenseId instead.
                    int document_id = jsonObject.getInt("document_id");
                    DAL dal = new DAL(LicenseActivity.this);
                    dal.openDB();
                    if (licenseId != 0) {
                        dal.updateDocument(licenseId, licenseNumberEt.getText().toString(), 10, expiryDate, licenseOwnerEt.getText().toString(), "", 1, "", vehicleId, 0);
                    } else {
                        dal.insertIntoDocument(document_id, licenseNumberEt.getText().toString(), 10, expiryDate, licenseOwnerEt.getText().toString(), "", 1, "", vehicleId, 0);
                    }
                    // copy the picked images into local storage and keep one photo row per image
                    String imageStoragePath = Environment.getExternalStorageDirectory() + "/FleetmentApp/";
                    new File(imageStoragePath).mkdirs();
                    JSONArray photosArray = jsonObject.getJSONArray("photos");
                    for (int i = 0; i < image_uris.size(); i++) {
                        // Each copy is named document id, dash, index; for example, document 42's
                        // second image becomes 42-1.jpg in the FleetmentApp folder.
                        File dest = new File(imageStoragePath + document_id + "-" + i + ".jpg");
                        try (FileChannel source = new FileInputStream(new File(image_uris.get(i).getPath())).getChannel();
                             FileChannel destination = new FileOutputStream(dest).getChannel()) {
                            destination.transferFrom(source, 0, source.size());
                        }
                        // The i-th entry of the server's photos array is paired with the i-th
                        // local image; if the array is shorter, get throws and control lands in
                        // the catch below.
                        dal.insertIntoPhotos(document_id, photosArray.get(i).toString(), dest.getPath(), 1);
                    }
                    dal.closeDB();
                    Intent intent = new Intent(LicenseActivity.this, RepassingActivity.class);
                    intent.putExtra("vehicleId", vehicleId);
                    intent.putExtra("variantName", variantName);
                    intent.putExtra("registrationNumber", registrationNumber);
                    startActivity(intent);
                } else {
                    // Any other code shows the server's message and stays on this screen, so the
                    // user can submit again.
                    Toast.makeText(LicenseActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Log.e("Exception", "Exception: " + e.getMessage());
                Toast.makeText(LicenseActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
            }

        }
    }


}
