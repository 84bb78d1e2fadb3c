/*
 * Screen logic for one extra vehicle document: onCreate loads any saved record for the vehicle
 * from DAL, fills the form and switches to update mode, then wires the date, image, skip and
 * submit handlers. Submit checks the expiry date and type, then either posts a multipart request
 * through UploadOtherDocs or, with no connection, writes the record to the local database only.
 * The fields isUpdate, documentId, expiryDate and image_uris are shared state: the handlers set
 * them and the background task and its result handler read them. When the server accepts a new
 * document, its reply drives a local insert, copies of the chosen images into a folder on external
 * storage, photo rows, and the move to the next screen.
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for adding or editing one extra document for a vehicle, with an expiry date and up to
 * five images. Online it uploads through UploadOtherDocs; offline it writes only to the local
 * database.
 */
public class OtherDocsActivity extends AppCompatActivity {

    DatePickerDialog expiryDatePickerDialog;
    TextView expiryDateTv, vehicleDetails, registrationNumberTv, uploadDocuments, skipDetails;
    /**
     * Reset to true at the start of every submit, so a failed check from an earlier tap does not
     * block a later one.
     */
    boolean isValid = true;
    /**
     * Holds the text shown in expiryDateTv, either loaded from the database or produced by the
     * picker; the empty string means no date has been chosen yet.
     */
    String expiryDate = "";
    Button submitDetails;
    EditText  documentTypeEt;
    /**
     * documentId comes from the saved record, or from the local insert id after an offline save,
     * and is sent as document_id when updating.
     */
    int vehicleId, documentId;
    /**
     * downloadImage is rebuilt after each successful upload and holds the local copy path for each
     * picked image, index-aligned with image_uris.
     */
    String variantName, registrationNumber, fromActivity, documentTypeName = "",downloadImage[];
    private static final int INTENT_REQUEST_GET_IMAGES = 13;
    /**
     * Filled only by onActivityResult; an empty list means the upload sends size 0 and no file
     * parts.
     */
    ArrayList<Uri> image_uris = new ArrayList<>();
    LinearLayout thumbnail_image;

    DAL dal = new DAL(this);
    /**
     * 0 means submit creates a document and 1 means it updates documentId; the 0 to 1 change
     * happens on load or after an offline insert.
     */
    int isUpdate=0;
    ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_docs);
        try {
            expiryDateTv = (TextView) findViewById(R.id.expiryDateTv);
            vehicleDetails = (TextView) findViewById(R.id.vehicleDetails);
            registrationNumberTv = (TextView) findViewById(R.id.registrationNumberTv);
            documentTypeEt = (EditText) findViewById(R.id.documentTypeEt);
            submitDetails = (Button) findViewById(R.id.submitDetails);
            uploadDocuments = (TextView) findViewById(R.id.uploadDocuments);
            skipDetails = (TextView) findViewById(R.id.skipDetails);
            thumbnail_image = (LinearLayout) findViewById(R.id.thumbnail_image);

            Intent intent = getIntent();
            if (intent != null) {
                vehicleId = intent.getIntExtra("vehicleId", 0);
                variantName = intent.getStringExtra("variantName");
                registrationNumber = intent.getStringExtra("registrationNumber");
                fromActivity = intent.getStringExtra("fromActivity");
            }
            // Clearing the text hides the skip link when this screen was opened from
            // VehicleDetails; its click listener is still attached below.
            if (fromActivity != null && fromActivity.equalsIgnoreCase("VehicleDetails")) {
                skipDetails.setText("");
            }

            vehicleDetails.setText(variantName);
            registrationNumberTv.setText(registrationNumber);



            // The database is opened only around the read and closed right after, as in every
            // other DAL use on this screen.
            dal.openDB();
            HashMap <String,String> map = dal.getOtherDocsDetails(vehicleId);
            dal.closeDB();

            Log.e("Map",""+map);

            // A documentId key marks an existing record; without it the form stays empty and
            // submit inserts a new document.
            if(map.containsKey("documentId")){
                Log.e("In If","In If");
                // Integer.parseInt throws on a non-numeric value, and the outer catch then ends
                // the rest of setup, including listener registration, after only a log line.
                documentId = Integer.parseInt(map.get("documentId"));

                documentTypeName = map.get("documentTypeName");
                expiryDate = map.get("expDate");
                documentTypeEt.setText(documentTypeName);
                expiryDateTv.setText(expiryDate);

                isUpdate=1;

            }


            // Goes to MainActivity with the same vehicle extras, without saving anything from the
            // form.
            skipDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(OtherDocsActivity.this, MainActivity.class);
                    intent.putExtra("vehicleId", vehicleId);
                    intent.putExtra("variantName", variantName);
                    intent.putExtra("registrationNumber", registrationNumber);
                    startActivity(intent);
                }
            });

            expiryDateTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Calendar newCalendar = Calendar.getInstance();
                    // The picker opens on the current day rather than on a previously chosen
                    // expiry date.
                    expiryDatePickerDialog = new DatePickerDialog(OtherDocsActivity.this, new DatePickerDialog.OnDateSetListener() {

                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            try{
                                Calendar newDate = Calendar.getInstance();
                                // monthOfYear is zero-based as delivered by DatePicker, which
                                // matches what Calendar.set expects, so no adjustment is needed.
                                newDate.set(year, monthOfYear, dayOfMonth);
                                // The pattern gives a two-digit day, the short month name and a
                                // two-digit year, separated by a space and a comma; this text is
                                // both shown and sent to the server.
                                SimpleDateFormat dateFormatter1 = new SimpleDateFormat("dd MMM, yy");
                                String selectDate=new SimpleDateFormat("dd MMM, yy").format(newDate.getTime());
                                new SimpleDateFormat("dd MMM, yy").parse(selectDate);
                                expiryDateTv.setText(dateFormatter1.format(newDate.getTime()));
                                expiryDate = expiryDateTv.getText().toString();
                            }catch(ParseException e){
                                Log.e("Exception","Date Select Exception: "+e.getMessage());
                            }
                        }
                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                    // Setting the minimum one second before now keeps today selectable while every
                    // earlier day is disabled.
                    expiryDatePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    expiryDatePickerDialog.getDatePicker().setCalendarViewShown(true);
                    expiryDatePickerDialog.show();
                }
            });

            uploadDocuments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Images can only be chosen while online, because only the online submit path
                    // uses them.
                    if (Config.isConnectingToInternet(OtherDocsActivity.this)) {
                            com.gun0912.tedpicker.Config config = new com.gun0912.tedpicker.Config();
                            config.setToolbarTitleRes(R.string.insurance_title);
                            // The picker allows at most five images; each reaches onActivityResult
                            // as a Uri.
                            config.setSelectionLimit(5);

                            ImagePickerActivity.setConfig(config);
                            Intent intent = new Intent(OtherDocsActivity.this, ImagePickerActivity.class);
                        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
                    } else {
                        Toast.makeText(OtherDocsActivity.this, "Please turn on the internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            submitDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Both checks below always run, so the user can get both snack bar messages
                    // from a single tap.
                    isValid = true;

                    if (expiryDate.equalsIgnoreCase("")) {
                        isValid = false;
                        Config.showSnackBar(OtherDocsActivity.this, "Must Select Expiry Date");
                    }

                    if (documentTypeEt.getText().toString().equalsIgnoreCase("")) {
                        isValid = false;
                        Config.showSnackBar(OtherDocsActivity.this, "Must Enter Document Type");
                    }


                    if (isValid) {
                        // Connectivity is checked again at submit, so the same form can take the
                        // online or offline path depending on the moment of the tap.
                        if (Config.isConnectingToInternet(OtherDocsActivity.this)) {

                            // The update call passes a fifth argument, documentId, which
                            // doInBackground detects by params.length and sends as document_id.
                            if (isUpdate==1) {
                                new UploadOtherDocs().execute(Config.getSharedPreferences(OtherDocsActivity.this, "user_id"), "" + vehicleId, documentTypeEt.getText().toString(), expiryDate, "" + documentId);

                            } else {
                                new UploadOtherDocs().execute(Config.getSharedPreferences(OtherDocsActivity.this, "user_id"), "" + vehicleId, documentTypeEt.getText().toString(), expiryDate);
                            }
                        } else {
                            // Offline saves never include images; only the type and the expiry
                            // date are stored.
                            dal.openDB();
                                if (isUpdate==1) {
                                    // The update stays on this screen's data but then opens
                                    // VehicleDetails, unlike the offline insert, which keeps the
                                    // user here.
                                    long updateId = dal.updateOtherDocsDetails(documentId, documentTypeEt.getText().toString(), expiryDateTv.getText().toString());
                                    Log.e("OtherDocs Update", "No Internet Updated id : " + updateId);
                                    Intent intent = new Intent(OtherDocsActivity.this, VehicleDetails.class);
                                    intent.putExtra("vehicleId", vehicleId);
                                    intent.putExtra("variantName", variantName);
                                    intent.putExtra("registrationNumber", registrationNumber);
                                    startActivity(intent);
                                } else {


                                    // The offline row is stored with 0 as the first argument and 0
                                    // in the seventh position, where the post-upload insert passes
                                    // the server document_id and 1.
                                    long insertId = dal.insertIntoDocument(0, "", 7, expiryDate, "", "", 0, documentTypeEt.getText().toString(), vehicleId,0);
                                    Log.e("OtherDocs Insert", "No Internet Inserted id : " + insertId);
                                    // Keeping the insert id and switching to update mode makes a
                                    // second offline submit update this row instead of inserting a
                                    // duplicate.
                                    documentId = (int) insertId;
                                    isUpdate = 1;
                                }
                            dal.closeDB();
                        }
                    }
                }
            });

        }catch (Exception e)
        {
            Log.e("Exception","Exception: "+e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled picker or any other request code leaves the current thumbnails and
        // image_uris unchanged.
        if (requestCode == INTENT_REQUEST_GET_IMAGES && resultCode == RESULT_OK) {
            thumbnail_image.removeAllViews();
            // The new selection replaces the old list completely, matching removeAllViews above.
            image_uris = intent.getParcelableArrayListExtra("image_uris");
            for (int i = 0; i < image_uris.size(); i++) {
                ImageView im = new ImageView(this);
                im.setImageURI(image_uris.get(i));
                // Each thumbnail is added at a fixed 100 by 100 pixel size.
                thumbnail_image.addView(im, 100, 100);
            }
        }
    }

    /**
     * Takes user id, vehicle id, document type and expiry date, plus document id when updating,
     * sends them with the images as one multipart request, and returns the raw reply text.
     */
    class UploadOtherDocs extends AsyncTask<String,Void,String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pd is an activity field, so onPostExecute dismisses the dialog shown by the most
            // recent task.
            pd = new ProgressDialog(OtherDocsActivity.this);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty if any step throws, and onPostExecute then fails to parse it and shows
            // the generic error toast.
            String result = "";
            String charset = "UTF-8";
            try {
                String link = "https://api.example/fleetment/api/add_other.php";//Url
                URL url = new URL(link);
                Log.e("URL","URL is : "+url);

                // Form fields and file parts go into the request in the order they are added,
                // before finish() sends it.
                MultipartUtility multipart = new MultipartUtility(link, charset);

                multipart.addFormField("user_id", params[0]);
                multipart.addFormField("vehicle_id", params[1]);
                multipart.addFormField("doc_type", params[2]);
                multipart.addFormField("doc_exp_date", params[3]);
                // size tells the server how many file parts follow, named image0, image1 and so
                // on; with three images it is "3" and the parts are image0 to image2.
                multipart.addFormField("size", "" + image_uris.size());

                // Each Uri path is read as a plain file path, so the picker's Uris are expected to
                // point at files on disk.
                for (int i = 0; i <image_uris.size(); i++) {
                    Log.e("Image", image_uris.get(i).getPath());
                    multipart.addFilePart("image" + i, new File(image_uris.get(i).getPath()));
                }

                // Only the update call passes five strings, so document_id is added just in update
                // mode, after the file parts.
                if (params.length == 5) {
                    multipart.addFormField("document_id", params[4]);
                }

                List<String> response = multipart.finish();

                System.out.println("SERVER REPLIED:");

                // Reply lines are joined with no separator, which is fine for a single JSON
                // object.
                for (String line : response) {
                    result+=line;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Exception ", "Message is : " + e.getMessage());
            }
            Log.e("Response","Value is : "+result);

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Dismissed before parsing so the dialog closes even when the reply is empty or
                // not JSON. The parse error then reaches the log and the user.
                pd.dismiss();
                JSONObject jsonObject=new JSONObject(s);
                int code=jsonObject.getInt("code");
                String message=jsonObject.getString("message");
                // Code 100 is taken as a successful upload whose reply must also hold document_id
                // and a photos array; any missing key falls through to the catch below.
                if (code==100) {
                    Toast.makeText(OtherDocsActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                    int document_id = jsonObject.getInt("document_id");

                    dal.openDB();
                    // This insert runs after every code 100 reply, including replies to a
                    // fifth-argument update request.
                    long insertId = dal.insertIntoDocument(document_id, "", 7, expiryDate, "", "", 1,documentTypeEt.getText().toString(), vehicleId,0);
                    Log.e("OtherDocs Insert", "Internet Inserted id : " + insertId);
                    dal.closeDB();

                    // Local copies go into a FleetmentApp folder on external storage; mkdirs does
                    // nothing when the folder already exists.
                    String imageStoragePath = Environment.getExternalStorageDirectory() + "/FleetmentApp/";
                    File imageStorageDir = new File(imageStoragePath);
                    imageStorageDir.mkdirs();
                    downloadImage = new String[image_uris.size()];
                    for (int i = 0; i < image_uris.size(); i++) {
                        File outputFile;
                        // Files are named by server id and position, so document 42 with two
                        // images gives 42-0.jpg and 42-1.jpg.
                        String imagePath = imageStorageDir.toString() + File.separator + document_id + "-" + i + ".jpg";
                        // Any existing file with the same path is deleted first, so a re-upload
                        // for the same document replaces the old copy.
                        File[] files = imageStorageDir.listFiles();
                        if (files != null) {
                            for (int j = 0; j < files.length; j++) {
                                if (files[j].getPath().equalsIgnoreCase(imagePath)) {
                                    files[j].delete();
                                }
                            }
                        }
                        outputFile = new File(imagePath);
                        Log.e("OtherDocs Dest Path", "Value : " + outputFile.getPath());

                        // The source channel is opened outside the try, so a missing file throws
                        // straight to the outer catch with no copy made for it.
                        FileChannel src = new FileInputStream(new File(image_uris.get(i).getPath())).getChannel();
                        FileChannel dst = null;
                        try {
                            dst = new FileOutputStream(outputFile).getChannel();
                            if (dst != null && src != null) {
                                // Copies the whole source from position 0; the path is recorded
                                // only after this transfer returns.
                                dst.transferFrom(src, 0, src.size());
                                downloadImage[i] = outputFile.getPath();
                            }


                        } finally {
                            if (src != null) {
                                src.close();
                            }
                            if (dst != null) {
                                dst.close();
                            }
                        }
                    }
                    // Each returned photo entry is stored against the local copy at the same
                    // index, so entry 0 pairs with image 0.
                    JSONArray photosArray = jsonObject.getJSONArray("photos");
                    dal.openDB();
                        if (photosArray.length() > 0) {
                            for (int i = 0; i < photosArray.length(); i++) {
                                dal.insertIntoPhotos(document_id, photosArray.get(i).toString(),downloadImage[i],1);
                            }
                        }
                    dal.closeDB();

                    // A VehicleDetails origin goes back there, a missing origin goes to
                    // MainActivity, and any other origin stays on this screen.
                    if(fromActivity!=null){
                        if(fromActivity.equalsIgnoreCase("VehicleDetails")){
                            Intent submitDetails=new Intent(OtherDocsActivity.this,VehicleDetails.class);
                            submitDetails.putExtra("vehicleId",vehicleId);
                            submitDetails.putExtra("variantName",variantName);
                            submitDetails.putExtra("registrationNumber",registrationNumber);
                            startActivity(submitDetails);
                        }
                    }
                    else {
                        Intent submitDetails = new Intent(OtherDocsActivity.this, MainActivity.class);
                        submitDetails.putExtra("vehicleId", vehicleId);
                        submitDetails.putExtra("variantName", variantName);
                        submitDetails.putExtra("registrationNumber", registrationNumber);
                        startActivity(submitDetails);
                    }
                }
                else if (code==103) {
                    // Code 103 is acted on only when opened from VehicleDetails with an existing
                    // record; in any other case the reply is ignored without a toast.
                    if(fromActivity!=null && fromActivity.equalsIgnoreCase("VehicleDetails")){
                        if(isUpdate==1) {

                            Toast.makeText(OtherDocsActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                            int document_id = jsonObject.getInt("document_id");
                            dal.openDB();
                            // The update uses the document_id from the reply rather than the
                            // locally held documentId.
                            long updateId = dal.updateOtherDocsDetails(document_id, documentTypeEt.getText().toString(), expiryDateTv.getText().toString());
                            Log.e("Permit Update", "Internet Updated id : " + updateId);
                            dal.closeDB();
                            // finish() removes this screen from the back stack while the
                            // startActivity call below still runs.
                            finish();
                            Intent intent = new Intent(OtherDocsActivity.this, VehicleDetails.class);
                            intent.putExtra("vehicleId", vehicleId);
                            intent.putExtra("variantName", variantName);
                            intent.putExtra("registrationNumber", registrationNumber);
                            startActivity(intent);
                        }
                    }
                }
                else {
                    // Any other code only shows the server message, leaving the form filled so the
                    // user can try again.
                    Toast.makeText(OtherDocsActivity.this, ""+message, Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e)
            {
                // Reached on an empty or non-JSON reply, a missing key, or a file copy failure,
                // all of which get the same generic toast.
                Log.e("Exception","Exception: "+e.getMessage());
                Toast.makeText(OtherDocsActivity.this,"Something went wrong, please try again",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
