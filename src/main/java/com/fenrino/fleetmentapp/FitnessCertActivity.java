/*
 * Lets the user record a vehicle's fitness certificate: an expiry date and up to five photos.
 * onCreate reads the vehicle from the launching intent and asks the local database for an existing
 * record. If one is found, its document id and date are loaded and isUpdate is set, so later saves
 * update instead of insert. On submit with a connection, UploadFitnessCert posts everything as a
 * multipart form; onPostExecute then stores the server's reply, copies the picked photos to
 * external storage and may move on to another screen. Without a connection the record is written
 * only to the local database.
 */
package com.fenrino.fleetmentapp;

import android.app.Activity;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FitnessCertActivity extends AppCompatActivity {
    Button submitDetails;
    TextView vehicleDetails,registrationNumberTv,uploadDocuments,skipDetails,expiryDateTv;
    int vehicleId,documentId;
    LinearLayout thumbnail_image;
    ProgressDialog pd;
    /**
     * expiryDate starts empty and is filled from the stored record or the date picker; submit
     * refuses an empty value. downloadImage holds, per picked image, the path of the local copy
     * written after a successful upload.
     */
    String variantName, registrationNumber,expiryDate="",fromActivity,downloadImage[];
    private static final int INTENT_REQUEST_GET_IMAGES = 13;
    /**
     * URIs returned by the image picker. The upload sends every entry and the local copies are
     * made from each entry's file path, so it must hold the latest selection.
     */
    ArrayList<Uri> image_uris = new ArrayList<>();
    DAL dal = new DAL(this);
    /**
     * Set to 1 once a fitness record for this vehicle exists locally, either loaded in onCreate or
     * inserted by an offline submit; it makes submit send the document id and update instead of
     * insert.
     */
    int isUpdate=0;
    DatePickerDialog expiryDatePickerDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitness_cert);
        try {
            expiryDateTv=(TextView)findViewById(R.id.expiryDateTv);
            vehicleDetails = (TextView) findViewById(R.id.vehicleDetails);
            registrationNumberTv = (TextView) findViewById(R.id.registrationNumberTv);
            submitDetails = (Button) findViewById(R.id.submitDetails);
            uploadDocuments=(TextView)findViewById(R.id.uploadDocuments);
            skipDetails=(TextView)findViewById(R.id.skipDetails);
            thumbnail_image = (LinearLayout) findViewById(R.id.thumbnail_image);

            // vehicleId defaults to 0 when the extra is absent, while missing string extras stay
            // null; fromActivity later decides where a successful upload navigates.
            Intent intent = getIntent();
            if (intent != null) {
                vehicleId = intent.getIntExtra("vehicleId", 0);
                variantName = intent.getStringExtra("variantName");
                registrationNumber = intent.getStringExtra("registrationNumber");
                fromActivity=intent.getStringExtra("fromActivity");
            }
            // When coming from the vehicle details screen the skip label is blanked; that flow
            // returns to VehicleDetails rather than moving on to PermitActivity.
            if (fromActivity!=null){
                if (fromActivity.equalsIgnoreCase("VehicleDetails"))
                    skipDetails.setText("");
            }
            vehicleDetails.setText(variantName);
            registrationNumberTv.setText(registrationNumber);

            // The database is opened only around each DAL call and closed right after, the same
            // pattern used at every database access in this class.
            dal.openDB();
            HashMap<String,String>map=dal.getFitnessCertDetails(vehicleId);
            dal.closeDB();
            Log.e("Map",""+map);
            // A documentId key means a record already exists: its date is shown, skip is blanked
            // and isUpdate switches submit to the update path.
            if(map.containsKey("documentId")){
                Log.e("In If","In If");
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
                    // monthOfYear from the picker is zero-based, as Calendar.set expects, so no
                    // adjustment is made. The text view and expiryDate end up holding the same
                    // formatted string.
                    expiryDatePickerDialog = new DatePickerDialog(FitnessCertActivity.this, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            try{
                                Calendar newDate = Calendar.getInstance();
                                newDate.set(year, monthOfYear, dayOfMonth);
                                SimpleDateFormat dateFormatter1 = new SimpleDateFormat("dd MMM, yy");
                                expiryDateTv.setText(dateFormatter1.format(newDate.getTime()));
                                expiryDate = expiryDateTv.getText().toString();
                            // In the update case the string is parsed back with the same pattern
                            // only for logging; Date.getMonth is zero-based, hence the +1, and
                            // getYear counts years since 1900.
                            if(isUpdate==1){
                                SimpleDateFormat parseDate = new SimpleDateFormat("dd MMM, yy");
                                Date date= parseDate.parse(expiryDate);
                                Log.e("Fitness Update", "Selected date : " + date.getDate() + "-" + (date.getMonth() + 1) + "-" + date.getYear());
                            }}
                            catch (ParseException e){
                                Log.e("Exception","Date Select Exception: "+e.getMessage());
                            }
                        }

                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                    // The minimum is one second before now, so today stays selectable while past
                    // dates are blocked.
                    expiryDatePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis()-1000);
                    expiryDatePickerDialog.show();
                }
            });

            uploadDocuments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking needs a connection because the photos are only sent by the online
                    // upload. The picker is limited to five images and its result returns through
                    // onActivityResult under INTENT_REQUEST_GET_IMAGES.
                    if (Config.isConnectingToInternet(FitnessCertActivity.this)) {
                        com.gun0912.tedpicker.Config config = new com.gun0912.tedpicker.Config();
                        config.setToolbarTitleRes(R.string.insurance_title);
                        config.setSelectionLimit(5);
                        ImagePickerActivity.setConfig(config);
                        Intent intent = new Intent(FitnessCertActivity.this, ImagePickerActivity.class);
                        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
                    } else {
                        Toast.makeText(FitnessCertActivity.this, "Please turn on the internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            submitDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isValid is reset on each click, so an earlier failed check does not block a
                    // later attempt.
                    isValid=true;
                    if(expiryDate.equalsIgnoreCase("")){
                        isValid=false;
                        Config.showSnackBar(FitnessCertActivity.this,"Must Select Expiry Date");
                    }
                    if(isValid){
                        if (Config.isConnectingToInternet(FitnessCertActivity.this)) {
                            // The fourth argument, the local document id, is what makes
                            // doInBackground add the document_id field, so only updates send it.
                            if(isUpdate==1){
                                new UploadFitnessCert().execute(Config.getSharedPreferences(FitnessCertActivity.this, "user_id"), "" + vehicleId, expiryDate,""+documentId);
                            }
                            else {
                            new UploadFitnessCert().execute(Config.getSharedPreferences(FitnessCertActivity.this, "user_id"), "" + vehicleId, expiryDate);}
                        }
                        else {
                            // Offline path: an existing record gets its date updated and the user
                            // is sent back to VehicleDetails. A new record is inserted with id 0
                            // and 0 in the seventh argument, and the screen stays open.
                            dal.openDB();
                            if(isUpdate==1){
                                long updateId=dal.updateFitnessCertDetails(documentId,expiryDateTv.getText().toString());
                                Log.e("FitnessCert Update","No Internet Updated id : "+updateId);
                                Intent intent=new Intent(FitnessCertActivity.this,VehicleDetails.class);
                                intent.putExtra("vehicleId",vehicleId);
                                intent.putExtra("variantName",variantName);
                                intent.putExtra("registrationNumber",registrationNumber);
                                startActivity(intent);
                            }
                            else {
                                long insertId=dal.insertIntoDocument(0,"",4,expiryDate,"","",0,"",vehicleId,0);
                                Log.e("FitnessCert Insert","No Internet Inserted id : "+insertId);
                                // Keeping the new row id and setting isUpdate means a second
                                // offline submit updates this row instead of inserting another.
                                documentId=(int)insertId;
                                isUpdate=1;
                            }
                            dal.closeDB();
                        }
                    }
                }
            });
            // Skipping moves to the permit step without saving anything.
            skipDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(FitnessCertActivity.this,PermitActivity.class);
                    intent.putExtra("vehicleId",vehicleId);
                    intent.putExtra("variantName",variantName);
                    intent.putExtra("registrationNumber",registrationNumber);
                    startActivity(intent);

                }
            });
        }
        catch (Exception e){
            Log.e("Exception","Exception: "+e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker leaves the previous selection and thumbnails untouched.
        if (requestCode == INTENT_REQUEST_GET_IMAGES && resultCode == Activity.RESULT_OK) {

            // Old thumbnails are cleared because image_uris is replaced, not appended to. Each new
            // thumbnail is added at 100 by 100 pixels.
            thumbnail_image.removeAllViews();
            image_uris = intent.getParcelableArrayListExtra("image_uris");
            for(int i=0;i<image_uris.size();i++){
                ImageView im=new ImageView(this);
                im.setImageURI(image_uris.get(i));
                thumbnail_image.addView(im,100,100);
            }
        }
    }
    /**
     * Runs the upload off the main thread. onPreExecute shows a non-cancellable progress dialog,
     * which onPostExecute dismisses before parsing the reply.
     */
    class UploadFitnessCert extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(FitnessCertActivity.this);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // result stays "" on any network or file error. onPostExecute then fails to parse it,
            // and its catch tells the user.
            String result = "", charset = "UTF-8";
            try {
                String link = "https://backend.example/fleetment/api/add_fitness.php";
                URL url = new URL(link);
                Log.e("URL", "URL is : " + url);

                // Fields are params[0] as user id, params[1] as vehicle id, params[2] as expiry
                // date, then size with the image count. With three picked images the request
                // carries size "3" and file parts image0, image1 and image2.
                MultipartUtility multipart = new MultipartUtility(link, charset);
                multipart.addFormField("user_id", params[0]);
                multipart.addFormField("vehicle_id", params[1]);
                multipart.addFormField("doc_exp_date", params[2]);
                multipart.addFormField("size", "" + image_uris.size());

                for (int i = 0; i < image_uris.size(); i++) {
                    Log.e("Image", image_uris.get(i).getPath());
                    multipart.addFilePart("image" + i, new File(image_uris.get(i).getPath()));
                }
                if(params.length==4){
                multipart.addFormField("document_id",params[3]);}
                // finish returns the reply line by line; the lines are joined without separators
                // into the one string that onPostExecute parses as JSON.
                List<String> response = multipart.finish();

                System.out.println("SERVER REPLIED:");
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
                pd.dismiss();
                JSONObject jsonObject = new JSONObject(s);
                int code = jsonObject.getInt("code");
                String message = jsonObject.getString("message");

                // Code 100 means the server saved the certificate. The local row is inserted with
                // the server's document_id and 1 in the seventh argument, where the offline insert
                // passes 0 for both.
                if (code == 100) {
                    Toast.makeText(FitnessCertActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                    int document_id = jsonObject.getInt("document_id");

                    dal.openDB();
                    long insertId=dal.insertIntoDocument(document_id,"",4,expiryDate,"","",1,"",vehicleId,0);
                    Log.e("FitnessCert Insert","Internet Inserted id : "+insertId);
                    dal.closeDB();

                    // Each picked image is copied into the FleetmentApp folder on external storage
                    // as document id, dash, index, .jpg. Document 42 with two images yields
                    // 42-0.jpg and 42-1.jpg, and any existing file with the same path is deleted
                    // first.
                    String imageStoragePath=Environment.getExternalStorageDirectory()+"/FleetmentApp/";
                    File imageStorageDir = new File(imageStoragePath);
                    imageStorageDir.mkdirs();
                    downloadImage=new String[image_uris.size()];
                    for (int i=0;i<image_uris.size();i++) {
                        String imagePath = imageStorageDir.toString() + File.separator + document_id + "-" + i + ".jpg";
                        File[] files = imageStorageDir.listFiles();
                        if (files != null) {
                            for (int j = 0; j < files.length; j++) {
                                if(files[j].getPath().equalsIgnoreCase(imagePath))
                                    files[j].delete();
                            }
                        }
                        File filePath = new File(imagePath);
                        Log.e("Fitness Dest Path", "Value : " + filePath.getPath());
                        // The source channel is opened before the try, so the finally block also
                        // closes it if opening the destination fails. downloadImage[i] is set only
                        // when the transfer ran.
                        FileChannel source = new FileInputStream(new File(image_uris.get(i).getPath())).getChannel();
                        FileChannel destination = null;
                        try {
                            destination = new FileOutputStream(filePath).getChannel();
                            if (destination != null && source != null) {
                                destination.transferFrom(source, 0, source.size());
                                downloadImage[i]=filePath.getPath();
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
                    // Each photo entry from the server is stored with the local copy at the same
                    // index, so the pairing depends on the photos array following upload order.
                    JSONArray photosArray=jsonObject.getJSONArray("photos");
                    dal.openDB();
                    if(photosArray.length()>0){
                        for(int i=0;i<photosArray.length();i++){
                            dal.insertIntoPhotos(document_id,photosArray.get(i).toString(),downloadImage[i],1);
                        }
                    }
                    dal.closeDB();
                    // After success, a caller of VehicleDetails returns there and a missing
                    // fromActivity continues to PermitActivity. Any other value stays on this
                    // screen.
                    if(fromActivity!=null){
                        if (fromActivity.equalsIgnoreCase("VehicleDetails")){
                            Intent intent=new Intent(FitnessCertActivity.this,VehicleDetails.class);
                            intent.putExtra("vehicleId",vehicleId);
                            intent.putExtra("variantName",variantName);
                            intent.putExtra("registrationNumber",registrationNumber);
                            startActivity(intent);
                        }
                    }
                    else {
                    Intent intent = new Intent(FitnessCertActivity.this, PermitActivity.class);
                    intent.putExtra("vehicleId", vehicleId);
                    intent.putExtra("variantName", variantName);
                    intent.putExtra("registrationNumber", registrationNumber);
                    startActivity(intent);
                    }
                } else if (code == 103) {
                    if (fromActivity!=null&&fromActivity.equalsIgnoreCase("VehicleDetails")&&isUpdate==1) {
                        Toast.makeText(FitnessCertActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                        int document_id = jsonObject.getInt("document_id");
                        dal.openDB();
                        long updateId = dal.updateFitnessCertDetails(document_id,expiryDateTv.getText().toString());
                        Log.e("FitnessCert Update", "Internet Updated id : " + updateId);
                        dal.closeDB();
                        Intent intent = new Intent(FitnessCertActivity.this, VehicleDetails.class);
                        intent.putExtra("vehicleId", vehicleId);
                        intent.putExtra("variantName", variantName);
                        intent.putExtra("registrationNumber", registrationNumber);
                        startActivity(intent);
                    }
                }
                else
                    Toast.makeText(FitnessCertActivity.this, ""+message, Toast.LENGTH_SHORT).show();
            }
            catch (Exception e){
                // Also reached on a missing JSON key or a failed file copy, so this generic
                // message covers both server and local errors.
                Log.e("Exception", "Exception: " + e.getMessage());
                Toast.makeText(FitnessCertActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Declared here but set by the submit listener before each check.
     */
    boolean isValid=true;
}
