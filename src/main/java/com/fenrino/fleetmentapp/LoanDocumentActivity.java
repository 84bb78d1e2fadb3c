/*
 * Collects a vehicle's loan details (provider, amount, expiry date) and optional photos, then
 * posts them to the server or stores them locally when there is no connection. onCreate reads the
 * vehicle from the launching intent, builds the provider list from the cached "modellist" JSON,
 * and prefills the form from the local loan record returned by DAL. Submit validates every field;
 * online it runs UploadLoanDocument, whose onPostExecute saves the record, copies the chosen
 * images to external storage, records photo rows and moves to the next screen. Offline it inserts
 * or updates the local record directly. documentId, isUpdate, expiryDate, loanCompany and
 * image_uris are shared between the listeners and the task.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

public class LoanDocumentActivity extends AppCompatActivity {
    /**
     * vehicleId defaults to 0 when the intent lacks the extra; documentId comes from the stored
     * record or from an offline insert, and is sent as document_id on the update path.
     */
    int vehicleId,documentId;
    Spinner loanProvider;
    TextView vehicleDetails,registrationNumberTv,expiryDateTv,uploadDocuments,skipDetails;
    EditText loanProviderEt,loanAmountEt;
    DatePickerDialog expiryDatePickerDialog;
    /**
     * expiryDate starts empty, and submit refuses an empty value, so it stays invalid until the
     * picker or a stored record fills it.
     */
    String variantName,registrationNumber,fromActivity,expiryDate="";
    /**
     * Index 0 holds a placeholder and the last index holds "Other"; submit rejects position 0, and
     * a stored provider missing from the list selects the last index.
     */
    ArrayList<String> loanProviderList = new ArrayList<>();
    /**
     * Reset to true at the start of every submit, so earlier failures do not carry over.
     */
    boolean isValid = true;
    LinearLayout thumbnail_image;

    /**
     * Request code matched in onActivityResult to recognise the image picker's result.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 13;
    ProgressDialog pd;
    /**
     * Replaced by the picker's result. Its size is sent as the "size" field and sets how many file
     * parts are uploaded and copied; an empty list uploads no images.
     */
    ArrayList<Uri> image_uris = new ArrayList<Uri>();
    Button submitDetails;
    /**
     * Local copy paths, indexed like image_uris, later paired by index with the server's photos
     * array.
     */
    String downloadImage[];
    DAL dal  = new DAL(this);
    /**
     * Set to 1 when a stored loan record was found or saved offline. It switches submit to the
     * update path, which also sends document_id.
     */
    int isUpdate = 0;
    String loanCompany = "";
    String loanAmount = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_document);

        // Added before the server list so real providers start at position 1, which is what the
        // position==0 check in submit relies on.
        loanProviderList.add("Select Loan Provider");

        try {
            loanProvider = (Spinner) findViewById(R.id.loanProvider);
            expiryDateTv = (TextView) findViewById(R.id.expiryDateTv);
            vehicleDetails = (TextView) findViewById(R.id.vehicleDetails);
            registrationNumberTv = (TextView) findViewById(R.id.registrationNumberTv);
            loanProviderEt = (EditText) findViewById(R.id.loanProviderEt);
            loanAmountEt = (EditText) findViewById(R.id.loanAmountEt);
            uploadDocuments = (TextView) findViewById(R.id.uploadDocuments);
            submitDetails = (Button) findViewById(R.id.submitDetails);
            skipDetails = (TextView) findViewById(R.id.skipDetails);
            thumbnail_image = (LinearLayout) findViewById(R.id.thumbnail_image);

            Intent intent = getIntent();
            if (intent != null) {
                vehicleId = intent.getIntExtra("vehicleId", 0);
                variantName = intent.getStringExtra("variantName");
                registrationNumber = intent.getStringExtra("registrationNumber");
                fromActivity = intent.getStringExtra("fromActivity");
            }

            // Hides the skip link when the screen was opened from VehicleDetails.
            if(fromActivity!=null && fromActivity.equalsIgnoreCase("VehicleDetails")){
                skipDetails.setText("");
            }

            vehicleDetails.setText(variantName);
            registrationNumberTv.setText(registrationNumber);

            // If the cached JSON is missing or has no loan_provider array, the exception is caught
            // at the end of onCreate and none of the listeners below are attached.
            String json = Config.getSharedPreferences(this, "modellist");
            JSONObject jsonObj = new JSONObject(json);
            JSONArray jsonArray = jsonObj.getJSONArray("loan_provider");
            for (int i = 0; i < jsonArray.length(); i++) {
                loanProviderList.add(jsonArray.getString(i));
            }
            // Appended last; the prefill below relies on "Other" being at size()-1.
            loanProviderList.add("Other");

            loanProvider.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, loanProviderList));

            dal.openDB();
            // The map carries documentId, loanProvider, loanAmount and expDate; a documentId key
            // means a loan record already exists for this vehicle.
            HashMap<String,String> map = dal.getLoanDocsDetails(vehicleId);
            dal.closeDB();

            Log.e("Map",""+map);

            if(map.containsKey("documentId")){
                Log.e("In If","In If");
                documentId = Integer.parseInt(map.get("documentId"));
                loanCompany = map.get("loanProvider");
                loanAmount = map.get("loanAmount");
                expiryDate = map.get("expDate");

                Log.e("Loan Company",loanCompany);

                // indexOf is an exact, case-sensitive match. A stored name not in the list gives
                // -1, so the spinner shows "Other" and the text field is filled with that name
                // instead.
                int index = loanProviderList.indexOf(loanCompany);

                if(index==-1){
                    loanProvider.setSelection(loanProviderList.size() - 1);
                    loanProviderEt.setVisibility(View.VISIBLE);
                    loanProviderEt.setText(loanCompany);
                }else{
                    loanProvider.setSelection(index);
                }

                Log.e("Index",""+index);

                expiryDateTv.setText(expiryDate);
                loanAmountEt.setText(loanAmount);
                skipDetails.setText("");
                // Routes the next submit to the update path, which sends documentId.
                isUpdate = 1;
            }

            expiryDateTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar newCalendar = Calendar.getInstance();
                    expiryDatePickerDialog = new DatePickerDialog(LoanDocumentActivity.this, new DatePickerDialog.OnDateSetListener() {

                        // monthOfYear arrives 0-based and is passed straight to Calendar.set,
                        // which also counts months from 0.
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            try {
                                Calendar newDate = Calendar.getInstance();
                                newDate.set(year, monthOfYear, dayOfMonth);
                                SimpleDateFormat dateFormatter1 = new SimpleDateFormat("dd MMM, yy");
                                String selectDate = new SimpleDateFormat("dd MMM, yy").format(newDate.getTime());
                                new SimpleDateFormat("dd MMM, yy").parse(selectDate);

                                expiryDateTv.setText(dateFormatter1.format(newDate.getTime()));
                                // Read back from the label so the validated, sent and stored value
                                // is exactly the text shown.
                                expiryDate = expiryDateTv.getText().toString();
                            } catch (ParseException e) {
                                Log.e("Exception", "Date Select Exception: " + e.getMessage());
                            }
                        }

                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                    // One second before now keeps today selectable while blocking every earlier
                    // day.
                    expiryDatePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    expiryDatePickerDialog.getDatePicker().setCalendarViewShown(true);
                    expiryDatePickerDialog.show();
                }
            });

            uploadDocuments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens only with a connection, since the images are used only by
                    // the online upload; at most 5 can be chosen.
                    if (Config.isConnectingToInternet(LoanDocumentActivity.this)) {
                        com.gun0912.tedpicker.Config config = new com.gun0912.tedpicker.Config();
                        config.setToolbarTitleRes(R.string.insurance_title);
                        config.setSelectionLimit(5);
                        ImagePickerActivity.setConfig(config);
                        Intent intent = new Intent(LoanDocumentActivity.this, ImagePickerActivity.class);
                        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
                    } else {
                        Toast.makeText(LoanDocumentActivity.this, "Please turn on the internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            loanProvider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // The adapter was built from loanProviderList, so the spinner position indexes
                    // it directly.
                    String selectedItem = loanProviderList.get(i);

                    Toast.makeText(LoanDocumentActivity.this, "Position: " + i + " : " + selectedItem, Toast.LENGTH_SHORT).show();

                    if (selectedItem.equalsIgnoreCase("Other")) {
                        loanProviderEt.setVisibility(View.VISIBLE);
                    } else {
                        // Clearing the field means a name typed under "Other" is not kept once
                        // another provider is picked.
                        loanProviderEt.setText("");
                        loanProviderEt.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            submitDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isValid=true;
                    // Every check below runs even after one fails, so each missing field shows its
                    // own snackbar.
                    int position = loanProvider.getSelectedItemPosition();

                    if(expiryDate.equalsIgnoreCase("")){
                        isValid = false;
                        Config.showSnackBar(LoanDocumentActivity.this,"Must Select Expiry Date");
                    }

                    String selectedItem = loanProviderList.get(position);

                    if(position==0){
                        isValid = false;
                        Config.showSnackBar(LoanDocumentActivity.this,"Must Select Insurance Provider");
                    }

                    // The name typed under "Other" is required whenever that entry is selected,
                    // matched case-insensitively.
                    if(selectedItem.equalsIgnoreCase("other") && loanProviderEt.getText().toString().equalsIgnoreCase("")){
                        isValid = false;
                        Config.showSnackBar(LoanDocumentActivity.this,"Must Enter Insurance Provider");
                    }

                    if(loanAmountEt.getText().toString().equalsIgnoreCase("")){
                        isValid = false;
                        Config.showSnackBar(LoanDocumentActivity.this,"Must Enter Loan Amount");
                    }

                    if(isValid){

                        // The typed name replaces the literal "Other" before sending or storing.
                        if(selectedItem.equalsIgnoreCase("other")){
                            selectedItem = loanProviderEt.getText().toString();
                        }
                        loanCompany = selectedItem;

                        if (Config.isConnectingToInternet(LoanDocumentActivity.this)) {
                            // The sixth argument (document_id) is only passed on update;
                            // doInBackground adds that form field only when it receives six
                            // params.
                            if(isUpdate==1){
                                new UploadLoanDocument().execute(Config.getSharedPreferences(LoanDocumentActivity.this,"user_id"),""+vehicleId,selectedItem,expiryDate,loanAmountEt.getText().toString(),""+documentId);
                            }else {
                                new UploadLoanDocument().execute(Config.getSharedPreferences(LoanDocumentActivity.this, "user_id"), "" + vehicleId, selectedItem, expiryDate, loanAmountEt.getText().toString());
                            }
                        } else {
                            dal.openDB();

                            if(isUpdate==1){
                                // Offline update writes the edited values into the existing local
                                // row, then goes back to VehicleDetails.
                                long updateId = dal.updateLoanDocsDetails(documentId,loanCompany, Integer.parseInt(loanAmountEt.getText().toString()),expiryDateTv.getText().toString());
                                Log.e("LoanDocs Update","No Internet Updated id : "+updateId);
                                Intent intent = new Intent(LoanDocumentActivity.this,VehicleDetails.class);
                                intent.putExtra("vehicleId",vehicleId);
                                intent.putExtra("variantName",variantName);
                                intent.putExtra("registrationNumber",registrationNumber);
                                startActivity(intent);
                            }else {
                                // Same call shape as the online save in onPostExecute, but with 0
                                // in the first and seventh positions where that one passes the
                                // server document_id and 1.
                                long insertId = dal.insertIntoDocument(0, "", 3, expiryDate, "", loanCompany, 0, "", vehicleId, Integer.parseInt(loanAmountEt.getText().toString()));
                                Log.e("LoanDocs Insert", "No Internet Inserted id : " + insertId);
                                // Keeping the new row id and setting isUpdate makes a later submit
                                // update this row instead of inserting another; the screen stays
                                // open.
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
                public void onClick(View view) {
                    // Moves on to FitnessCertActivity without saving anything.
                    Intent intent = new Intent(LoanDocumentActivity.this,FitnessCertActivity.class);
                    intent.putExtra("vehicleId",vehicleId);
                    intent.putExtra("variantName",variantName);
                    intent.putExtra("registrationNumber",registrationNumber);
                    startActivity(intent);
                }
            });
        }catch (Exception e){
            Log.e("Exception", "Exception: " + e.getMessage());
        }
    }

    /**
     * Only a RESULT_OK from the picker replaces the thumbnails and image_uris; a cancelled pick
     * keeps the previous selection.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == INTENT_REQUEST_GET_IMAGES) {
            if (resultCode == RESULT_OK) {
                thumbnail_image.removeAllViews();
                image_uris = intent.getParcelableArrayListExtra("image_uris");
                for (int i = 0; i < image_uris.size(); i++) {
                    ImageView im = new ImageView(this);
                    im.setImageURI(image_uris.get(i));
                    // Each thumbnail is added at 100 by 100 pixels.
                    thumbnail_image.addView(im, 100, 100);
                }
            }
        }
    }

    /**
     * Takes params in the order user_id, vehicle_id, loan provider, expiry date, loan amount and
     * an optional document_id, and returns the raw server reply.
     */
    class UploadLoanDocument extends AsyncTask<String,Void,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pd is stored in a field so onPostExecute can dismiss it.
            pd = new ProgressDialog(LoanDocumentActivity.this);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty if any step throws. onPostExecute then fails to parse it and tells
            // the user.
            String result = "";
            String charset = "UTF-8";
            try{
                String link="https://api.example/fleetment/api/add_loan.php";
                URL url = new URL(link);

                Log.e("URL","URL is : "+url);

                MultipartUtility multipart = new MultipartUtility(link, charset);

                multipart.addFormField("user_id", params[0]);
                multipart.addFormField("vehicle_id", params[1]);
                multipart.addFormField("loan_provider", params[2]);
                multipart.addFormField("doc_expiry_date", params[3]);
                multipart.addFormField("loan_amount", params[4]);
                // Tells the server how many file parts follow, named image0 up to image(size-1);
                // with two images the parts are image0 and image1.
                multipart.addFormField("size", image_uris.size()+"");

                for(int i=0; i < image_uris.size();i++){
                    Log.e("Image",image_uris.get(i).getPath());
                    // Each image is read from the path of its Uri, so the picker must return
                    // file-path Uris.
                    multipart.addFilePart("image"+i, new File(image_uris.get(i).getPath()));
                }

                if(params.length==6) {
                    multipart.addFormField("document_id", params[5]);
                }

                List<String> response = multipart.finish();

                System.out.println("SERVER REPLIED:");

                // Lines are joined without separators, so the reply must form a single JSON object
                // when concatenated.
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
            try{
                pd.dismiss();
                // An empty or non-JSON reply makes this throw, which the catch at the end turns
                // into the generic error toast.
                JSONObject jsonObject = new JSONObject(s);
                int code = jsonObject.getInt("code");
                String message = jsonObject.getString("message");

                if(code==100){

                    Toast.makeText(LoanDocumentActivity.this,""+message,Toast.LENGTH_SHORT).show();

                    // The server's document_id becomes the local record's id, stored with flag 1
                    // where the offline path stores 0.
                    int document_id = jsonObject.getInt("document_id");

                    dal.openDB();
                    // The amount is parsed again from the field; submit only checked that it was
                    // not empty.
                    long insertId = dal.insertIntoDocument(document_id, "", 3, expiryDate, "", loanCompany, 1, "", vehicleId, Integer.parseInt(loanAmountEt.getText().toString()));
                    Log.e("LoanDocs Insert", "Internet Inserted id : " + insertId);
                    dal.closeDB();
                    String imageStoragePath = Environment.getExternalStorageDirectory() + "/FleetmentApp/";

                    File imageStorageDir = new File(imageStoragePath);

                    imageStorageDir.mkdirs();

                    downloadImage = new String[image_uris.size()];

                    for(int i=0;i<image_uris.size();i++){
                        // Copies are named after the server document and image index, so image 1
                        // of document 42 becomes 42-1.jpg in the FleetmentApp folder.
                        String imagePath = imageStorageDir.toString() + File.separator + document_id + "-" +i+".jpg";

                        // Any existing file with the same path, compared case-insensitively, is
                        // deleted first so the copy starts from an empty file.
                        File[] files = imageStorageDir.listFiles();
                        if(files!=null){
                            for(int j=0;j<files.length;j++){
                                if(files[j].getPath().equalsIgnoreCase(imagePath)){
                                    files[j].delete();
                                }
                            }
                        }

                        File filePath = new File(imagePath);

                        Log.e("Loan Dest Path","Value : "+filePath.getPath());

                        FileChannel source = null;
                        FileChannel destination = null;

                        source = new FileInputStream(new File(image_uris.get(i).getPath())).getChannel();
                        try {
                            destination = new FileOutputStream(filePath).getChannel();
                            if (destination != null && source != null) {
                                // Copies the whole source, and the path is recorded only after the
                                // copy runs.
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

                    // Entry i of photos is paired with downloadImage[i], so photos may have no
                    // more entries than images sent, or the index leaves the array and the catch
                    // shows the error toast.
                    JSONArray photosArray = jsonObject.getJSONArray("photos");

                    dal.openDB();
                    if(photosArray.length()>0){
                        for(int i=0;i<photosArray.length();i++) {
                            dal.insertIntoPhotos(document_id, photosArray.get(i).toString(), downloadImage[i], 1);
                        }
                    }
                    dal.closeDB();

                    // From VehicleDetails it returns there; with no fromActivity it continues to
                    // FitnessCertActivity; any other value stays on this screen.
                    if(fromActivity!=null){
                        if(fromActivity.equalsIgnoreCase("VehicleDetails")){
                            Intent intent = new Intent(LoanDocumentActivity.this,VehicleDetails.class);
                            intent.putExtra("vehicleId",vehicleId);
                            intent.putExtra("variantName",variantName);
                            intent.putExtra("registrationNumber",registrationNumber);
                            startActivity(intent);
                        }
                    }else {
                        Intent intent = new Intent(LoanDocumentActivity.this, FitnessCertActivity.class);
                        intent.putExtra("vehicleId", vehicleId);
                        intent.putExtra("variantName", variantName);
                        intent.putExtra("registrationNumber", registrationNumber);
                        startActivity(intent);
                    }
                }else if(code==103){

                    // Code 103 is acted on only for an update opened from VehicleDetails; in every
                    // other case nothing is shown and the progress dialog is already gone.
                    if(fromActivity!=null && fromActivity.equalsIgnoreCase("VehicleDetails") && isUpdate==1){
                        Toast.makeText(LoanDocumentActivity.this,""+message,Toast.LENGTH_SHORT).show();

                        int document_id = jsonObject.getInt("document_id");

                        dal.openDB();
                        // Refreshes the local record under the server's document_id with the
                        // values just sent.
                        long updateId = dal.updateLoanDocsDetails(document_id,loanCompany, Integer.parseInt(loanAmountEt.getText().toString()),expiryDateTv.getText().toString());
                        Log.e("LoanDocs Update","Internet Updated id : "+updateId);
                        dal.closeDB();

                        Intent intent = new Intent(LoanDocumentActivity.this,VehicleDetails.class);
                        intent.putExtra("vehicleId",vehicleId);
                        intent.putExtra("variantName",variantName);
                        intent.putExtra("registrationNumber",registrationNumber);
                        startActivity(intent);
                    }
                }else{
                    Toast.makeText(LoanDocumentActivity.this,""+message,Toast.LENGTH_SHORT).show();
                }

            }catch (Exception e){
                Log.e("Exception", "Exception: " + e.getMessage());
                Toast.makeText(LoanDocumentActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
