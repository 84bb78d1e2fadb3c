/*
 * Collects an RC book number and up to five picked images for one vehicle, then either posts them
 * to the server as a multipart form or, with no connection, writes only the number to the local
 * database. onCreate reads the vehicle from the Intent extras and preloads any stored record,
 * which sets isUpdate and documentId. Those two fields decide whether the upload carries a
 * document_id and whether an offline save updates or inserts. Picked image URIs arrive in
 * image_uris through onActivityResult; the background task reads them for the upload, and its
 * result handler reads them again to copy the files locally and pair them with the server's photo
 * list. After a handled reply the screen moves to VehicleDetails or PucBookActivity, depending on
 * the fromActivity extra.
 */
package com.fenrino.fleetmentapp;

import android.app.Activity;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RcBookActivity extends AppCompatActivity {
    TextView vehicleDetails, registrationNumberTv;
    EditText rcBookNumberEt;
    TextView uploadDocuments;
    Button submitDetails;
    TextView skipDetails;
    LinearLayout thumbnail_image;
    /**
     * Defaults to 0 when the extra is absent; it keys the local lookup, every upload and every
     * database write on this screen.
     */
    int vehicleId;
    boolean isValid = true;
    String variantName, registrationNumber;
    /**
     * Request code passed to the image picker and matched in onActivityResult to recognise its
     * result.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 13;
    /**
     * fromActivity stays null unless the extra is given, and null selects the forward flow to
     * PucBookActivity after a successful upload.
     */
    String rcBookNumber = "", fromActivity;
    /**
     * Starts empty, so submitting without picking sends size 0 and no file parts; each picker
     * result replaces the whole list.
     */
    ArrayList<Uri> image_uris = new ArrayList<Uri>();
    /**
     * Every use below is bracketed by openDB and closeDB.
     */
    DAL dal = new DAL(this);
    /**
     * Created in onPreExecute and dismissed at the start of onPostExecute.
     */
    ProgressDialog pd;
    /**
     * isUpdate is 1 only when a local RC book record was found for this vehicle, or saved offline
     * on this screen; documentId then holds that record's id.
     */
    int isUpdate = 0, documentId;
    /**
     * One slot per picked image holding the path of its local copy; a slot stays null when its
     * copy is skipped.
     */
    String[] downloadImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rc_book);

        // Any exception during setup is only logged, leaving the screen with whatever views and
        // listeners were set before the failure.
        try {
            vehicleDetails = (TextView) findViewById(R.id.vehicleDetails);
            registrationNumberTv = (TextView) findViewById(R.id.registrationNumberTv);
            rcBookNumberEt = (EditText) findViewById(R.id.rcBookNumberEt);
            uploadDocuments = (TextView) findViewById(R.id.uploadDocuments);
            submitDetails = (Button) findViewById(R.id.submitDetails);
            skipDetails = (TextView) findViewById(R.id.skipDetails);
            thumbnail_image = (LinearLayout) findViewById(R.id.thumbnail_image);

            Intent intent = getIntent();
            if (intent != null) {
                // getIntExtra falls back to 0, while the string extras may be null.
                vehicleId = intent.getIntExtra("vehicleId", 0);
                variantName = intent.getStringExtra("variantName");
                registrationNumber = intent.getStringExtra("registrationNumber");
                fromActivity = intent.getStringExtra("fromActivity");
            }

            if (fromActivity != null) {
                if (fromActivity.equalsIgnoreCase("VehicleDetails")) {
                    // An empty text leaves nothing visible to tap, though the click listener below
                    // is still attached.
                    skipDetails.setText("");
                }
            }
            vehicleDetails.setText(variantName);
            registrationNumberTv.setText(registrationNumber);

            // checking if RC book details are already stored for this vehicle
            dal.openDB();
            HashMap<String, String> map = dal.getRcBookDetails(vehicleId);
            dal.closeDB();
            Log.e("Map", "" + map);
            if (map.containsKey("documentId")) {
                Log.e("In If", "In If");
                // Integer.parseInt throws on a non-numeric id, which the outer catch only logs, so
                // later setup is skipped.
                documentId = Integer.parseInt(map.get("documentId"));
                rcBookNumber = map.get("rcBookNumber");
                rcBookNumberEt.setText(rcBookNumber);
                skipDetails.setText("");
                isUpdate = 1;
            }

            // The picker only opens while online; it is limited to five images and reuses the
            // insurance_title string as its toolbar title.
            uploadDocuments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Config.isConnectingToInternet(RcBookActivity.this)) {
                        com.gun0912.tedpicker.Config config = new com.gun0912.tedpicker.Config();
                        config.setToolbarTitleRes(R.string.insurance_title);
                        config.setSelectionLimit(5);
                        ImagePickerActivity.setConfig(config);
                        Intent intent = new Intent(RcBookActivity.this, ImagePickerActivity.class);
                        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
                    } else {
                        Toast.makeText(RcBookActivity.this, "Please turn on the internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            submitDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reset on each click so an earlier failed check does not block this one.
                    isValid = true;
                    // Only an exactly empty field is rejected; spaces pass because the text is not
                    // trimmed.
                    if (rcBookNumberEt.getText().toString().equalsIgnoreCase("")) {
                        isValid = false;
                        Config.showSnackBar(RcBookActivity.this, "Must Enter RC Book Number");
                    }

                    if (isValid) {
                        if (Config.isConnectingToInternet(RcBookActivity.this)) {
                            // Passing the fourth argument is what makes doInBackground add the
                            // document_id field (params.length 4 instead of 3).
                            if (isUpdate == 1) {
                                new RcBookActivity.UploadRcBook().execute(Config.getSharedPreferences(RcBookActivity.this, "user_id"), rcBookNumberEt.getText().toString(), "" + vehicleId, "" + documentId);
                            } else {
                                new RcBookActivity.UploadRcBook().execute(Config.getSharedPreferences(RcBookActivity.this, "user_id"), rcBookNumberEt.getText().toString(), "" + vehicleId);
                            }
                        } else {
                            // Offline, only the number is saved; picked images are neither
                            // uploaded nor copied.
                            dal.openDB();
                            if(isUpdate == 1){
                                // After the update the screen always goes to VehicleDetails,
                                // whatever fromActivity holds.
                                long updateId = dal.updateRcBookDetails(documentId, rcBookNumberEt.getText().toString());
                                Log.e("RcBook Update", "No Internet Updated id : " + updateId);

                                Intent intent = new Intent(RcBookActivity.this, VehicleDetails.class);
                                intent.putExtra("vehicleId", vehicleId);
                                intent.putExtra("variantName", variantName);
                                intent.putExtra("registrationNumber", registrationNumber);
                                startActivity(intent);
                            } else {
                                // Inserts with 0 in the slots where the online success path passes
                                // the server id and 1; the screen stays open afterwards.
                                long insertId = dal.insertIntoDocument(0, rcBookNumberEt.getText().toString(), 2, "", "", "", 0, "", vehicleId, 0);
                                Log.e("RcBook Insert", "No Internet Inserted id : " + insertId);
                                // Keeping the new row id and setting isUpdate means a second
                                // offline submit updates this row instead of inserting again, and
                                // an online submit sends it as document_id.
                                documentId = (int) insertId;
                                isUpdate = 1;
                            }
                            dal.closeDB();
                        }
                    }
                }
            });
            // Moves on to PucBookActivity without saving anything.
            skipDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(RcBookActivity.this, PucBookActivity.class);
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
        // A cancelled pick leaves the previous list and thumbnails unchanged.
        if (requestCode == INTENT_REQUEST_GET_IMAGES && resultCode == Activity.RESULT_OK) {
            // Thumbnails are rebuilt from scratch at 100 by 100 pixels each, so they always match
            // the latest selection.
            thumbnail_image.removeAllViews();
            image_uris = intent.getParcelableArrayListExtra("image_uris");
            for (int i = 0; i < image_uris.size(); i++) {
                ImageView im = new ImageView(this);
                im.setImageURI(image_uris.get(i));
                thumbnail_image.addView(im, 100, 100);
            }

        }
    }

    /**
     * Params are user id, RC book number, vehicle id and an optional document id; the result is
     * the joined server reply, or an empty string when the request fails.
     */
    class UploadRcBook extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(RcBookActivity.this);
            pd.setMessage("Loading...");
            // Non-cancelable, so the user cannot submit again while the request runs.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String charset = "UTF-8";
            String requestURL = "https://api.example/fleetment/api/add_rcbook.php";
            String result = "";

            try {
                // url1 is only used for logging; MultipartUtility receives the URL string itself.
                URL url1 = new URL(requestURL);
                Log.e("URL", "URL is : " + url1);

                MultipartUtility multipart = new MultipartUtility(requestURL, charset);

                multipart.addFormField("user_id", params[0]);
                multipart.addFormField("rcbook_number", params[1]);
                multipart.addFormField("vehicle_id", params[2]);
                // size announces how many file parts follow, named by index: three picks send size
                // "3" with image0, image1 and image2.
                multipart.addFormField("size", "" + image_uris.size());

                for (int i = 0; i < image_uris.size(); i++) {
                    Log.e("Image", image_uris.get(i).getPath());
                    // Uses the URI's path directly as a file path, so the file part reads from
                    // that path on disk.
                    multipart.addFilePart("image" + i, new File(image_uris.get(i).getPath()));
                }

                // document_id is only present for updates, and it is appended after the file
                // parts.
                if (params.length == 4) {
                    multipart.addFormField("document_id", params[3]);
                }

                List<String> response = multipart.finish();
                System.out.println("SERVER REPLIED:");

                // Lines are joined without separators, which still leaves valid JSON for a
                // one-object reply.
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

                // Dismissed before parsing, so the dialog also closes when the reply is empty or
                // not JSON; that case throws, is logged and shown below, and the screen stays open.
                pd.dismiss();
                JSONObject jsonObject = new JSONObject(s);
                int code = jsonObject.getInt("code");
                String message = jsonObject.getString("message");
                // Success path: store the document locally, copy the images, record the photos,
                // then navigate.
                if (code == 100) {
                    Toast.makeText(RcBookActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                    int document_id = jsonObject.getInt("document_id");

                    dal.openDB();
                    // Inserts a local row keyed by the server's document_id, passing 1 where the
                    // offline insert passes 0.
                    long insertId = dal.insertIntoDocument(document_id, rcBookNumberEt.getText().toString(), 2, "", "", "", 1, "", vehicleId, 0);
                    Log.e("RcBook Insert", "Internet Inserted id : " + insertId);
                    dal.closeDB();

                    String imageStoragePath = Environment.getExternalStorageDirectory() + "/FleetmentApp/";
                    File imageStorageDir = new File(imageStoragePath);
                    // mkdirs simply returns false when the directory already exists, so repeat
                    // uploads proceed.
                    imageStorageDir.mkdirs();

                    downloadImage = new String[image_uris.size()];

                    // copy the picked images into local storage, replacing older copies for this document
                    for (int i = 0; i < image_uris.size(); i++) {
                        // For example, document 42 and the second picked image give
                        // FleetmentApp/42-1.jpg under external storage.
                        String imagePath = imageStorageDir.toString() + File.separator + document_id + "-" + i + ".jpg";
                        File dest = null;
                        // Any existing file whose path matches ignoring case is deleted before the
                        // copy writes a new one.
                        File files[] = imageStorageDir.listFiles();
                        if (files != null) {
                            for (int j = 0; j < files.length; j++) {
                                if (files[j].getPath().equalsIgnoreCase(imagePath)) {
                                    files[j].delete();
                                }
                            }
                        }
                        dest = new File(imagePath);
                        Log.e("RcBook Dest Path", "Value : " + dest.getPath());

                        FileChannel source = new FileInputStream(new File(image_uris.get(i).getPath())).getChannel();
                        FileChannel destination = null;
                        try {
                            destination = new FileOutputStream(dest).getChannel();
                            if (destination != null && source != null) {
                                // Copies the whole source from position 0, and the path is
                                // recorded only when both channels were opened.
                                destination.transferFrom(source, 0, source.size());
                                downloadImage[i] = dest.getPath();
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

                    // getJSONArray throws if photos is missing, which lands in the catch after the
                    // document row and the file copies are already made.
                    JSONArray photosArray = jsonObject.getJSONArray("photos");

                    dal.openDB();
                    if (photosArray.length() > 0) {
                        for (int i = 0; i < photosArray.length(); i++) {
                            // Pairs the i-th server photo with the i-th local copy by position, so
                            // both lists are taken in the same order.
                            dal.insertIntoPhotos(document_id, photosArray.get(i).toString(), downloadImage[i], 1);
                        }
                    }
                    dal.closeDB();

                    // A non-null fromActivity other than VehicleDetails leads to no navigation at
                    // all.
                    if (fromActivity != null) {
                        if (fromActivity.equalsIgnoreCase("VehicleDetails")) {
                            Intent intent = new Intent(RcBookActivity.this, VehicleDetails.class);
                            intent.putExtra("vehicleId", vehicleId);
                            intent.putExtra("variantName", variantName);
                            intent.putExtra("registrationNumber", registrationNumber);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(RcBookActivity.this, PucBookActivity.class);
                        intent.putExtra("vehicleId", vehicleId);
                        intent.putExtra("variantName", variantName);
                        intent.putExtra("registrationNumber", registrationNumber);
                        startActivity(intent);
                    }
                } else if (code == 103) {
                    if (fromActivity != null) {
                        if (fromActivity.equalsIgnoreCase("VehicleDetails")) {
                            if(isUpdate == 1) {
                                Toast.makeText(RcBookActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                                int document_id = jsonObject.getInt("document_id");

                                dal.openDB();
                                // Updates the row named by the reply's document_id, not by the
                                // documentId field.
                                long updateId = dal.updateRcBookDetails(document_id, rcBookNumberEt.getText().toString());
                                Log.e("RcBook Update", "Internet Updated id : " + updateId);
                                dal.closeDB();

                                Intent intent = new Intent(RcBookActivity.this, VehicleDetails.class);
                                intent.putExtra("vehicleId", vehicleId);
                                intent.putExtra("variantName", variantName);
                                intent.putExtra("registrationNumber", registrationNumber);
                                startActivity(intent);
                            }
                        }
                    }
                } else {
                    // Any other code shows the server's message and keeps the screen open for
                    // another try.
                    Toast.makeText(RcBookActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("Exception", "Exception: " + e.getMessage());
                Toast.makeText(RcBookActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
