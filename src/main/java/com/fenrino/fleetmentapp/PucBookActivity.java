/*
 * Collects an expiry date and up to five picked images for one vehicle's PUC document, then saves
 * them either to the server or, when offline, only to the local database through DAL. onCreate
 * reads the vehicle from the launching Intent, loads any stored record to choose between insert
 * and update mode (isUpdate, documentId), and wires the date picker, image picker, submit and skip
 * controls. Picked image URIs land in image_uris through onActivityResult and are read later by
 * UploadPucBook, both for the multipart upload and for copying into local storage. After a
 * successful reply the task records the document and photos in DAL and opens the next screen.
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

public class PucBookActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to recognise
     * the image picker's result.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 13;
    TextView vehicleDetails,registrationNumberTv,skipDetails,uploadDocuments;
    TextView expiryDateTv;
    DatePickerDialog expiryDatePickerDialog;
    Button submitDetails;
    String registrationNumber,variantName,fromActivity;
    /**
     * Reset to true at the start of each submit, so a failed check on an earlier tap does not
     * block later ones.
     */
    boolean isValid=true;
    int vehicleId;
    /**
     * Empty means no date chosen, and submit refuses to proceed while it is empty; it is filled
     * from the stored record or from the picker.
     */
    String expiryDate="";
    LinearLayout thumbnail_image;
    /**
     * Starts empty, so submitting without picking sends size 0 and no file parts; each picker
     * result replaces the whole list.
     */
    ArrayList<Uri> image_uris=new ArrayList<>();
    DAL dal;
    /**
     * isUpdate is 1 once a record for this vehicle exists locally, and documentId then holds its
     * id; submit then sends document_id or updates the row instead of inserting.
     */
    int isUpdate=0,documentId;
    ProgressDialog pd;
    /**
     * Local copy paths, index-aligned with image_uris, later paired with the server's photo
     * entries.
     */
    String[] downloadImage;

    public PucBookActivity(){
        // One DAL per activity; every use below brackets its calls with openDB and closeDB.
        dal=new DAL(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puc_book);
        try {
            expiryDateTv=(TextView)findViewById(R.id.expiryDateTv);
            vehicleDetails = (TextView) findViewById(R.id.vehicleDetails);
            registrationNumberTv = (TextView) findViewById(R.id.registrationNumberTv);
            submitDetails=(Button)findViewById(R.id.submitDetails);
            skipDetails=(TextView)findViewById(R.id.skipDetails);
            uploadDocuments=(TextView)findViewById(R.id.uploadDocuments);
            thumbnail_image=(LinearLayout)findViewById(R.id.thumbnail_image);
            final Intent intent=getIntent();
            if(intent!=null){
                vehicleId=intent.getIntExtra("vehicleId",0);
                variantName=intent.getStringExtra("variantName");
                registrationNumber=intent.getStringExtra("registrationNumber");
                fromActivity=intent.getStringExtra("fromActivity");
            }
            // When launched from VehicleDetails the skip link's text is cleared.
            if(fromActivity!=null){
                if(fromActivity.equalsIgnoreCase("VehicleDetails")){
                    skipDetails.setText("");
                }
            }
            vehicleDetails.setText(variantName);
            registrationNumberTv.setText(registrationNumber);
            dal.openDB();
            // An existing record is recognised by the map holding a documentId key; otherwise the
            // screen stays in insert mode.
            HashMap<String,String> map=dal.getPucBookDetails(vehicleId);
            dal.closeDB();
            Log.e("Map",""+map);
            if(map.containsKey("documentId")) {
                Log.e("In If","In If");
                // Switches to update mode: the stored date is prefilled, the skip text is cleared
                // and isUpdate is set.
                documentId=Integer.parseInt(map.get("documentId"));
                expiryDate=map.get("expDate");
                expiryDateTv.setText(expiryDate);
                skipDetails.setText("");
                isUpdate=1;
            }
            expiryDateTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar newCalendar = Calendar.getInstance();
                    expiryDatePickerDialog = new DatePickerDialog(PucBookActivity.this, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            try {
                                Calendar newDate = Calendar.getInstance();
                                // DatePicker's monthOfYear is zero-based like Calendar's month
                                // field, so it is passed through unchanged.
                                newDate.set(year, monthOfYear, dayOfMonth);
                                // Pattern gives a two-digit day, the short month name, a comma and
                                // a two-digit year; this same string is shown, kept in expiryDate,
                                // and sent to the server and DAL.
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM, yy");
                                String selectDate=new SimpleDateFormat("dd MMM, yy").format(newDate.getTime());
                                new SimpleDateFormat("dd MMM, yy").parse(selectDate);
                                expiryDateTv.setText(dateFormatter.format(newDate.getTime()));
                                expiryDate=expiryDateTv.getText().toString();
                            } catch (ParseException e) {
                                Log.e("Exception","Date Select Exception: "+e.getMessage());
                            }
                        }
                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                    // Days before today cannot be chosen, so an expiry date is never in the past.
                    expiryDatePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    expiryDatePickerDialog.getDatePicker().setCalendarViewShown(true);
                    expiryDatePickerDialog.show();
                }
            });
            uploadDocuments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker is only offered online, because picked images are used only by
                    // the online upload path.
                    if(Config.isConnectingToInternet(PucBookActivity.this)) {
                        com.gun0912.tedpicker.Config config=new com.gun0912.tedpicker.Config();
                        config.setToolbarTitleRes(R.string.insurance_title);
                        // Caps the selection at five images.
                        config.setSelectionLimit(5);
                        ImagePickerActivity.setConfig(config);
                        Intent intent=new Intent(PucBookActivity.this,ImagePickerActivity.class);
                        startActivityForResult(intent,INTENT_REQUEST_GET_IMAGES);
                    }
                    else{
                        Toast.makeText(PucBookActivity.this,"Please turn on the internet connection",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            submitDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isValid=true;
                    if(expiryDate.equalsIgnoreCase("")){
                        isValid=false;
                        Config.showSnackBar(PucBookActivity.this,"Must Select Expiry Date");
                    }
                    if(isValid){
                        if(Config.isConnectingToInternet(PucBookActivity.this)) {
                            // Update mode sends a fourth parameter, which doInBackground turns
                            // into a document_id field; otherwise three parameters create a new
                            // document.
                            if(isUpdate==1) {
                                new UploadPucBook().execute(Config.getSharedPreferences(PucBookActivity.this, "user_id"), expiryDate, ""+vehicleId, ""+documentId);
                            }
                            else{
                                new UploadPucBook().execute(Config.getSharedPreferences(PucBookActivity.this, "user_id"), expiryDate, ""+vehicleId);
                            }
                        }
                        else{
                            // Offline, only the date is saved locally; picked images are neither
                            // uploaded nor copied.
                            dal.openDB();

                            if(isUpdate==1){
                                long updateId=dal.updatePucBookDetails(documentId,expiryDateTv.getText().toString());
                                Log.e("PucBook Update","No Internet Updated id : "+updateId);
                                final Intent intent = new Intent(PucBookActivity.this, VehicleDetails.class);
                                intent.putExtra("vehicleId", vehicleId);
                                intent.putExtra("variantName", variantName);
                                intent.putExtra("registrationNumber", registrationNumber);
                                startActivity(intent);
                            }
                            else {
                                // Document id 0 is used because no server id exists yet, and 0
                                // goes where the online path passes 1. The new row id becomes
                                // documentId and isUpdate is set, so a later submit, online or
                                // offline, updates this row instead of inserting another.
                                long insertId = dal.insertIntoDocument(0, "", 8, expiryDate, "", "", 0, "", vehicleId, 0);
                                Log.e("PucBook Insert", "No Internet Inserted id : " + insertId);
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
                    // Skip always leads to LoanDocumentActivity with the same three vehicle extras
                    // this screen received.
                    Intent intent=new Intent(PucBookActivity.this,LoanDocumentActivity.class);
                    intent.putExtra("vehicleId",vehicleId);
                    intent.putExtra("variantName",variantName);
                    intent.putExtra("registrationNumber",registrationNumber);
                    startActivity(intent);
                }
            });
        }catch(Exception e){
            Log.e("Exception","Exception: "+e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker is ignored, so the previous selection and thumbnails stay.
        if (requestCode == INTENT_REQUEST_GET_IMAGES && resultCode == RESULT_OK) {
            // Old thumbnails are removed first so a new pick replaces rather than appends.
            thumbnail_image.removeAllViews();
            image_uris = data.getParcelableArrayListExtra("image_uris");
            for (int i = 0; i < image_uris.size(); i++) {
                ImageView im = new ImageView(this);
                im.setImageURI(image_uris.get(i));
                // Each image is added as a 100 by 100 pixel thumbnail.
                thumbnail_image.addView(im, 100, 100);
            }
        }
    }

    /**
     * onPreExecute shows a blocking dialog on the UI thread, doInBackground sends the multipart
     * request off the UI thread and returns the reply text, and onPostExecute parses that reply as
     * JSON and updates DAL and local files.
     */
    class UploadPucBook extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot act during the upload; onPostExecute dismisses
            // it.
            pd=new ProgressDialog(PucBookActivity.this);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty if the request fails, which makes the JSON parse in onPostExecute throw
            // and show the generic error toast.
            String result="";
            // params: user id, expiry date, vehicle id and optionally the document id
            String charset = "UTF-8";
            try {
                String link="https://api.example/fleetment/api/add_puc.php";
                URL url = new URL(link);
                Log.e("URL", "URL is : " + url);
                MultipartUtility multipart = new MultipartUtility(link, charset);
                multipart.addFormField("user_id", params[0]);
                multipart.addFormField("doc_exp_date",params[1]);
                multipart.addFormField("vehicle_id",params[2]);
                // size tells the server how many file parts follow, named image0 up to
                // image(size-1).
                multipart.addFormField("size",""+image_uris.size());
                for(int i=0;i<image_uris.size();i++){
                    Log.e("Image",image_uris.get(i).getPath());
                    // Each URI's path is opened as a local file for the part body.
                    multipart.addFilePart("image"+i, new File(image_uris.get(i).getPath()));
                }
                if(params.length==4) {
                    multipart.addFormField("document_id", params[3]);
                }
                // finish sends the request and returns the reply lines, which are joined without
                // separators.
                List<String> response = multipart.finish();
                System.out.println("SERVER REPLIED:");
                for (String line : response) {
                    result+=line;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Exception ","Message is : "+e.getMessage());

            }
            Log.e("Response","Value is : "+result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // The dialog is dismissed before parsing, so it closes even when the reply is
                // empty or not JSON and the catch below tells the user.
                pd.dismiss();
                JSONObject jsonObject = new JSONObject(s);
                int code = jsonObject.getInt("code");
                String message = jsonObject.getString("message");
                // Code 100 carries the server's document_id, which is stored locally with 1 in the
                // slot where the offline insert passes 0.
                if (code == 100) {
                    Toast.makeText(PucBookActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                    int document_id = jsonObject.getInt("document_id");

                    dal.openDB();
                    long insertId = dal.insertIntoDocument(document_id, "", 8, expiryDate, "", "", 1, "", vehicleId,0);
                    Log.e("PucBook Insert", "Internet Inserted id : " + insertId);
                    dal.closeDB();
                    // Copy the picked images into local storage

                    String imageStoragePath=Environment.getExternalStorageDirectory()+"/FleetmentApp/";
                    final File imageStorageDir = new File(imageStoragePath);
                    // Create the storage directory if it does not exist
                    imageStorageDir.mkdirs();
                    downloadImage = new String[image_uris.size()];
                    for(int i=0;i<image_uris.size();i++) {
                        // File name is the document id, a dash and the image index; for
                        // document_id 42 the second image becomes 42-1.jpg in the FleetmentApp
                        // folder.
                        String imagePath=imageStorageDir.toString() + File.separator + document_id + "-"+i+".jpg";
                        // Any existing file with the same path is removed before the copy.
                        final File[] files = imageStorageDir.listFiles();
                        if (files != null) {
                            for (int j=0; j < files.length; j++) {
                                if(files[j].getPath().equalsIgnoreCase(imagePath))
                                    files[j].delete();
                            }
                        }
                        File filePath= new File(imagePath);
                        Log.e("PucBook Dest Path","Value : "+filePath.getPath());
                        FileChannel source = null;
                        FileChannel destination = null;
                        source = new FileInputStream(new File(image_uris.get(i).getPath())).getChannel();
                        try {
                            destination = new FileOutputStream(filePath).getChannel();
                            if (destination != null && source != null) {
                                // Copies the whole source file; the local path is recorded only
                                // when both channels opened.
                                destination.transferFrom(source, 0, source.size());
                                downloadImage[i] = filePath.getPath();
                            }
                        } finally {
                            if (source != null)
                                source.close();
                            if (destination != null)
                                destination.close();
                        }
                    }

                    // Each server photo entry is stored with the local copy at the same index.
                    final JSONArray photosArray = jsonObject.getJSONArray("photos");
                    dal.openDB();
                    if (photosArray.length() > 0) {
                        for (int i = 0; i < photosArray.length(); i++) {
                            dal.insertIntoPhotos(document_id, photosArray.get(i).toString(),downloadImage[i],1);
                        }
                    }
                    dal.closeDB();
                    // From VehicleDetails the user returns there; with no fromActivity the flow
                    // continues to LoanDocumentActivity; any other value stays on this screen.
                    if(fromActivity!=null) {
                        if (fromActivity.equalsIgnoreCase("VehicleDetails")) {
                            final Intent intent = new Intent(PucBookActivity.this, VehicleDetails.class);
                            intent.putExtra("vehicleId", vehicleId);
                            intent.putExtra("variantName", variantName);
                            intent.putExtra("registrationNumber", registrationNumber);
                            startActivity(intent);
                        }
                    }
                    else{
                        final Intent intent = new Intent(PucBookActivity.this, LoanDocumentActivity.class);
                        intent.putExtra("vehicleId", vehicleId);
                        intent.putExtra("variantName", variantName);
                        intent.putExtra("registrationNumber", registrationNumber);
                        startActivity(intent);
                    }
                }
                else if(code==103){
                    if(fromActivity!=null && fromActivity.equalsIgnoreCase("VehicleDetails") && isUpdate==1) {
                        Toast.makeText(PucBookActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                        int document_id = jsonObject.getInt("document_id");
                        dal.openDB();
                        long updateId=dal.updatePucBookDetails(document_id,expiryDateTv.getText().toString());
                        Log.e("PucBook Update","Internet Updated id : "+updateId);
                        dal.closeDB();
                        final Intent intent = new Intent(PucBookActivity.this, VehicleDetails.class);
                        intent.putExtra("vehicleId", vehicleId);
                        intent.putExtra("variantName", variantName);
                        intent.putExtra("registrationNumber", registrationNumber);
                        startActivity(intent);
                    }
                }
                else{
                    // Any other code shows the server's message and leaves the user here to retry.
                    Toast.makeText(PucBookActivity.this,""+message,Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception e){
                // Catches an empty or non-JSON reply, missing keys and file copy errors alike.
                Log.e("Exception","Exception: "+e.getMessage());
                Toast.makeText(PucBookActivity.this,"Something went wrong, please try again",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
