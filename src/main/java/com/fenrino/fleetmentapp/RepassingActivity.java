/*
 * Records the expiry date and images of a vehicle's repassing document, saving them either by a
 * multipart upload to the server or, when offline, straight to the local database through DAL.
 * onCreate reads the vehicle extras and looks up any stored repassing record; finding one switches
 * the screen into update mode through isUpdate and documentId. onActivityResult puts the picked
 * image URIs in image_uris and shows them as thumbnails. UploadRepassing sends expiryDate, the
 * vehicle and the images in the background, then on the UI thread stores the returned document,
 * copies the images into local storage, records the photo rows and opens the next screen. The
 * click handlers and the task all share expiryDate, isUpdate, documentId and image_uris.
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

public class RepassingActivity extends AppCompatActivity {

    TextView uploadDocuments, expiryDateTv, vehicleDetails, registrationNumberTv, skipDetails;
    Button submitDetails;

    /**
     * vehicleId comes from the launching intent and is 0 when the extra is missing; documentId
     * comes from the stored record or from an offline insert, and is sent as the fourth task
     * parameter when updating.
     */
    int vehicleId, documentId;
    String variantName, registrationNumber, fromActivity;

    /**
     * Reset to true on every submit click, so a failed check does not carry over to the next
     * attempt.
     */
    boolean isValid = true;
    /**
     * An empty string means no date has been chosen yet, and submit refuses to proceed while it
     * stays empty.
     */
    String expiryDate = "";

    ProgressDialog pd;

    LinearLayout thumbnail_image;
    /**
     * Request code that onActivityResult matches to recognise the image picker's reply.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 13;
    /**
     * Replaced as a whole by each picker result; its size drives the "size" form field, the number
     * of file parts and the number of local copies.
     */
    ArrayList<Uri> image_uris = new ArrayList<>();

    DatePickerDialog expiryDatePickerDialog;

    /**
     * Built at field initialisation; every use below wraps its calls between openDB and closeDB.
     */
    DAL dal = new DAL(this);

    /**
     * 0 means a new record will be inserted, 1 means an existing one is updated; it becomes 1 when
     * a stored record has a documentId or after an offline insert.
     */
    int isUpdate = 0;

    /**
     * Local copy paths, indexed the same as image_uris; an entry stays null when its copy is not
     * made.
     */
    String[] downloadImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repassing);

        // All setup runs in one try block, so an exception at any step is only logged and the
        // listeners after that step are never attached.
        try {
            expiryDateTv = (TextView) findViewById(R.id.expiryDateTv);
            vehicleDetails = (TextView) findViewById(R.id.vehicleDetails);
            registrationNumberTv = (TextView) findViewById(R.id.registrationNumberTv);
            submitDetails = (Button) findViewById(R.id.submitDetails);
            skipDetails = (TextView) findViewById(R.id.skipDetails);
            uploadDocuments = (TextView) findViewById(R.id.uploadDocuments);
            thumbnail_image = (LinearLayout) findViewById(R.id.thumbnail_image);

            Intent intent = getIntent();
            // Missing extras leave vehicleId at 0 and the strings null.
            if (intent != null) {
                vehicleId = intent.getIntExtra("vehicleId", 0);
                variantName = intent.getStringExtra("variantName");
                registrationNumber = intent.getStringExtra("registrationNumber");
                fromActivity = intent.getStringExtra("fromActivity");
            }

            // When opened from VehicleDetails the skip label's text is cleared.
            if (fromActivity != null) {
                if (fromActivity.equalsIgnoreCase("VehicleDetails")) {
                    skipDetails.setText("");
                }
            }

            vehicleDetails.setText(variantName);
            registrationNumberTv.setText(registrationNumber);

            dal.openDB();
            // The returned map uses the keys "documentId" and "expDate"; only the presence of
            // "documentId" is checked below.
            HashMap<String, String> map = dal.getRepassingDetails(vehicleId);
            dal.closeDB();

            Log.e("Map", "" + map);

            if (map.containsKey("documentId")) {
                Log.e("In If", "In If");
                // A non-numeric stored id throws NumberFormatException here, which is caught by
                // the outer handler.
                documentId = Integer.parseInt(map.get("documentId"));
                expiryDate = map.get("expDate");
                expiryDateTv.setText(expiryDate);
                skipDetails.setText("");
                isUpdate = 1;
            }

            expiryDateTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar newCalendar = Calendar.getInstance();

                    // The dialog opens on today's date.
                    expiryDatePickerDialog = new DatePickerDialog(RepassingActivity.this, new DatePickerDialog.OnDateSetListener() {

                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            try {
                                Calendar newDate = Calendar.getInstance();
                                newDate.set(year, monthOfYear, dayOfMonth);

                                // The pattern gives a two-digit day, the short month name in the
                                // default locale, a comma and a two-digit year.
                                SimpleDateFormat dateFormatter1 = new SimpleDateFormat("dd MMM, yy");
                                String selectDate = new SimpleDateFormat("dd MMM, yy").format(newDate.getTime());
                                // The parsed value is discarded; a ParseException from this line
                                // is the only way into the catch below.
                                new SimpleDateFormat("dd MMM, yy").parse(selectDate);

                                expiryDateTv.setText(dateFormatter1.format(newDate.getTime()));
                                // Read back from the TextView, so expiryDate holds exactly the
                                // displayed text.
                                expiryDate = expiryDateTv.getText().toString();
                            } catch (ParseException e) {
                                Log.e("Exception", "Date Select Exception: " + e.getMessage());
                            }
                        }

                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

                    // The minimum is set one second before now, so today stays selectable while
                    // earlier days are disabled.
                    expiryDatePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    expiryDatePickerDialog.getDatePicker().setCalendarViewShown(true);
                    expiryDatePickerDialog.show();
                }
            });

            uploadDocuments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image picker is offered only when a connection is present.
                    if (Config.isConnectingToInternet(RepassingActivity.this)) {
                        com.gun0912.tedpicker.Config config = new com.gun0912.tedpicker.Config();
                        config.setToolbarTitleRes(R.string.insurance_title);
                        // Limits a single pick to five images.
                        config.setSelectionLimit(5);
                        ImagePickerActivity.setConfig(config);

                        Intent intent = new Intent(RepassingActivity.this, ImagePickerActivity.class);
                        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
                    } else {
                        Toast.makeText(RepassingActivity.this, "Please turn on the internet connection", Toast.LENGTH_SHORT).show();
                    }

                }
            });


            submitDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isValid = true;
                    if (expiryDate.equalsIgnoreCase("")) {
                        isValid = false;
                        Config.showSnackBar(RepassingActivity.this, "Must Select Expiry Date");
                    }
                    if (isValid) {
                        if (Config.isConnectingToInternet(RepassingActivity.this)) {
                            // Passing four parameters makes doInBackground add the document_id
                            // field, which marks the request as an update.
                            if (isUpdate == 1) {
                                new UploadRepassing().execute(Config.getSharedPreferences(RepassingActivity.this, "user_id"), expiryDate, "" + vehicleId, "" + documentId);
                            } else {
                                new UploadRepassing().execute(Config.getSharedPreferences(RepassingActivity.this, "user_id"), expiryDate, "" + vehicleId);
                            }
                        } else {
                            // Offline path: changes go only to the local database and no images
                            // are sent.
                            dal.openDB();
                            if (isUpdate == 1) {
                                // Uses the TextView text, which equals expiryDate because
                                // onDateSet copies one into the other.
                                long updateId = dal.updateRepassingDetails(documentId, expiryDateTv.getText().toString());
                                Log.e("Repassing Update", "No Internet Updated id : " + updateId);

                                Intent nextIntent = new Intent(RepassingActivity.this, VehicleDetails.class);
                                nextIntent.putExtra("vehicleId", vehicleId);
                                nextIntent.putExtra("variantName", variantName);
                                nextIntent.putExtra("registrationNumber", registrationNumber);
                                startActivity(nextIntent);
                            } else {
                                // Inserts with id 0, type code 6 and 0 as the seventh argument,
                                // where the online insert passes 1; the new row id becomes
                                // documentId and isUpdate turns to 1, so a second submit updates
                                // this row instead of adding another, and the screen stays open.
                                long insertId = dal.insertIntoDocument(0, "", 6, expiryDate, "", "", 0, "", vehicleId, 0);
                                Log.e("Repassing Insert", "No Internet Inserted id : " + insertId);
                                documentId = (int) insertId;
                                isUpdate = 1;
                            }
                            dal.closeDB();
                        }
                    }

                }
            });

            skipDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skipping opens OtherDocsActivity with the same three vehicle extras that are
                    // passed elsewhere.
                    Intent nextIntent = new Intent(RepassingActivity.this, OtherDocsActivity.class);
                    nextIntent.putExtra("vehicleId", vehicleId);
                    nextIntent.putExtra("variantName", variantName);
                    nextIntent.putExtra("registrationNumber", registrationNumber);
                    startActivity(nextIntent);
                }
            });


        } catch (Exception e) {
            Log.e("Exception", "Exception: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the image picker request is handled; other request codes are ignored.
        switch (requestCode) {
            case INTENT_REQUEST_GET_IMAGES:
                if (resultCode == RESULT_OK) {
                    // Old thumbnails are removed first, so a new pick replaces the previous set
                    // rather than adding to it.
                    thumbnail_image.removeAllViews();
                    image_uris = intent.getParcelableArrayListExtra("image_uris");
                    for (int i = 0; i < image_uris.size(); i++) {
                        ImageView im = new ImageView(this);
                        im.setImageURI(image_uris.get(i));
                        // Each thumbnail is laid out at 100 by 100 pixels.
                        thumbnail_image.addView(im, 100, 100);
                    }
                }
                break;
        }
    }

    /**
     * Parameters, in order: user id, expiry date, vehicle id and, only for updates, document id.
     */
    class UploadRepassing extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(RepassingActivity.this);
            pd.setMessage("Loading...");
            // Not cancelable, so the user cannot interact until onPostExecute dismisses the
            // dialog.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // If any step throws, result stays empty; onPostExecute then fails to parse it and
            // shows the generic error toast.
            String result = "";
            String charset = "UTF-8";
            try {
                String link = "https://api.example/fleetment/api/add_repassing.php";
                URL url = new URL(link);
                Log.e("URL", "URL is : " + url);

                MultipartUtility multipart = new MultipartUtility(link, charset);

                multipart.addFormField("user_id", params[0]);
                multipart.addFormField("doc_exp_date", params[1]);
                multipart.addFormField("vehicle_id", params[2]);
                // Tells the server how many file parts follow, named image0 up to image(size-1);
                // with three images these are image0, image1 and image2.
                multipart.addFormField("size", "" + image_uris.size());

                for (int i = 0; i < image_uris.size(); i++) {
                    Log.e("Image", image_uris.get(i).getPath());
                    // The Uri's path is used directly as a filesystem path for the file part.
                    multipart.addFilePart("image" + i, new File(image_uris.get(i).getPath()));
                }

                // Present only when the caller passed four parameters, which happens in update
                // mode.
                if (params.length == 4) {
                    multipart.addFormField("document_id", params[3]);
                }

                List<String> response = multipart.finish();

                System.out.println("SERVER REPLIED:");

                // Lines are joined with no separator, which still leaves a JSON body parseable.
                for (String line : response) {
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
                // Dismissed before parsing, so the dialog closes even when the reply is not valid
                // JSON.
                pd.dismiss();
                JSONObject jsonObject = new JSONObject(s);
                int code = jsonObject.getInt("code");
                String message = jsonObject.getString("message");

                if (code == 100) {
                    Toast.makeText(RepassingActivity.this, "" + message, Toast.LENGTH_SHORT).show();

                    int document_id = jsonObject.getInt("document_id");

                    dal.openDB();
                    // Stores the server's document_id with 1 as the seventh argument; this branch
                    // inserts whether or not the screen was in update mode.
                    long insertId = dal.insertIntoDocument(document_id, "", 6, expiryDate, "", "", 1, "", vehicleId, 0);
                    Log.e("Repassing Insert", "Internet Inserted id : " + insertId);
                    dal.closeDB();

                    // Copies are named by document id and image index under an app folder on
                    // external storage, so document 42's second image becomes "42-1.jpg".
                    String imageStoragePath = Environment.getExternalStorageDirectory() + "/" + "FleetmentApp" + "/";

                    File imageStorageDir = new File(imageStoragePath);

                    // The result of mkdirs is not checked; if the folder already exists this does
                    // nothing.
                    imageStorageDir.mkdirs();

                    downloadImage = new String[image_uris.size()];

                    for (int i = 0; i < image_uris.size(); i++) {
                        String imagePath = imageStorageDir.toString() + File.separator + document_id + "-" + i + ".jpg";

                        // Any existing file whose path matches, compared ignoring case, is deleted
                        // before the new copy is written.
                        File[] files = imageStorageDir.listFiles();

                        if (files != null) {
                            for (int j = 0; j < files.length; j++) {
                                if (files[j].getPath().equalsIgnoreCase(imagePath)) {
                                    files[j].delete();
                                }
                            }
                        }

                        File filePath = new File(imagePath);

                        Log.e("Repassing Dest Path", "Value : " + filePath.getPath());

                        // The source channel is opened outside the inner try, but the finally
                        // block closes both channels once the destination open has been attempted.
                        FileChannel source = new FileInputStream(new File(image_uris.get(i).getPath())).getChannel();
                        FileChannel destination = null;
                        try {
                            destination = new FileOutputStream(filePath).getChannel();
                            if (destination != null && source != null) {
                                // Copies the whole source, from position 0 through its size, into
                                // the destination file.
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

                    // Each server photo entry is paired by index with downloadImage[i], the local
                    // copy path at the same position.
                    JSONArray photosArray = jsonObject.getJSONArray("photos");

                    dal.openDB();

                    if (photosArray.length() > 0) {
                        for (int i = 0; i < photosArray.length(); i++) {
                            dal.insertIntoPhotos(document_id, photosArray.get(i).toString(), downloadImage[i], 1);
                        }
                    }
                    dal.closeDB();

                    // From VehicleDetails the flow returns there; with no origin it moves on to
                    // OtherDocsActivity; any other non-null origin stays on this screen.
                    if (fromActivity != null) {
                        if (fromActivity.equalsIgnoreCase("VehicleDetails")) {
                            Intent nextIntent = new Intent(RepassingActivity.this, VehicleDetails.class);
                            nextIntent.putExtra("vehicleId", vehicleId);
                            nextIntent.putExtra("variantName", variantName);
                            nextIntent.putExtra("registrationNumber", registrationNumber);
                            startActivity(nextIntent);
                        }
                    } else {
                        Intent nextIntent = new Intent(RepassingActivity.this, OtherDocsActivity.class);
                        nextIntent.putExtra("vehicleId", vehicleId);
                        nextIntent.putExtra("variantName", variantName);
                        nextIntent.putExtra("registrationNumber", registrationNumber);
                        startActivity(nextIntent);
                    }
                } else if (code == 103) {

                    if (fromActivity != null) {
                        if (fromActivity.equalsIgnoreCase("VehicleDetails")) {
                            if (isUpdate == 1) {
                                Toast.makeText(RepassingActivity.this, "" + message, Toast.LENGTH_SHORT).show();

                                int document_id = jsonObject.getInt("document_id");

                                dal.openDB();
                                long updateId = dal.updateRepassingDetails(document_id, expiryDateTv.getText().toString());
                                Log.e("Repassing Update", "Internet Updated id : " + updateId);
                                dal.closeDB();

                                Intent nextIntent = new Intent(RepassingActivity.this, VehicleDetails.class);
                                nextIntent.putExtra("vehicleId", vehicleId);
                                nextIntent.putExtra("variantName", variantName);
                                nextIntent.putExtra("registrationNumber", registrationNumber);
                                startActivity(nextIntent);
                            }
                        }
                    }
                } else {
                    // Any other code only shows the server's message and stays on this screen.
                    Toast.makeText(RepassingActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("Exception", "Exception: " + e.getMessage());
                Toast.makeText(RepassingActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
