/*
 * Records a vehicle's insurance provider and expiry date, with up to five optional document
 * images, and either uploads them to a server or saves them locally. onCreate reads the vehicle
 * id, name and registration from the launching intent. It fills the provider spinner from a cached
 * JSON list placed between a placeholder and "Other", and loads any stored insurance record, which
 * puts the screen into update mode. On submit with a connection, UploadInsurance posts a multipart
 * form in the background; on success it writes the document and photo rows, copies the picked
 * images to external storage and moves to the next screen. Without a connection the record is only
 * inserted into or updated in the local database. The fields isUpdate, documentId, expiryDate,
 * insuranceCompany and image_uris carry state between the listeners and the task.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsuranceActivity extends AppCompatActivity {

    Spinner insuranceProvider;
    TextView expiryDateTv, vehicleDetails, uploadDocuments, registrationNumberTv, skipDetails;
    EditText insuranceProviderEt;
    /**
     * Index 0 always holds the placeholder and the last index always holds "Other"; submit rejects
     * position 0, and a stored provider that is not in the list is mapped to the last index.
     */
    ArrayList<String> insuranceList = new ArrayList<>();
    DatePickerDialog expiryDatePickerDialog;
    /**
     * Reset to true at the start of every submit click, then cleared by any failed check.
     */
    boolean isValid = true;
    /**
     * An empty string means no date has been chosen yet; otherwise it holds a "dd MMM, yy" string
     * written by the picker or loaded from the database.
     */
    String expiryDate = "";
    ProgressDialog pd;
    /**
     * Matched in onActivityResult so that only this image picker's result is handled.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 13;
    /**
     * Replaced by each picker result; UploadInsurance reads it both to build file parts and to
     * copy the images after a successful upload.
     */
    ArrayList<Uri> image_uris = new ArrayList<>();
    DAL dal = new DAL(this);
    Button submitDetails;
    LinearLayout thumbnail_image;
    int vehicleId;
    String variantName, registrationNumber, fromActivity;
    /**
     * isUpdate becomes 1 once a record exists, either loaded from the database or inserted
     * offline, and documentId then holds that record's id.
     */
    int isUpdate = 0, documentId;
    String insuranceCompany;
    /**
     * Local copy paths, index-aligned with image_uris, filled in onPostExecute and paired with the
     * server's photo names.
     */
    String[] downloadImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance);


        // Added before the JSON items so that the placeholder always sits at position 0.
        insuranceList.add("Select Insurance Provider");

        try {
            insuranceProvider = (Spinner) findViewById(R.id.insuranceProvider);
            expiryDateTv = (TextView) findViewById(R.id.expiryDateTv);
            vehicleDetails = (TextView) findViewById(R.id.vehicleDetails);
            uploadDocuments = (TextView) findViewById(R.id.uploadDocuments);
            registrationNumberTv = (TextView) findViewById(R.id.registrationNumberTv);
            insuranceProviderEt = (EditText) findViewById(R.id.insuranceProviderEt);
            submitDetails = (Button) findViewById(R.id.submitDetails);
            skipDetails = (TextView) findViewById(R.id.skipDetails);
            thumbnail_image = (LinearLayout)findViewById(R.id.thumbnail_image);

            Intent intent = getIntent();
            if (intent != null)
            {
                // vehicleId falls back to 0 when the extra is missing.
                vehicleId = intent.getIntExtra("vehicleId", 0);
                variantName = intent.getStringExtra("variantName");
                registrationNumber = intent.getStringExtra("registrationNumber");
                fromActivity = intent.getStringExtra("fromActivity");
            }

            if (fromActivity != null)
            {
                // Coming from VehicleDetails means the record is being edited, so the skip link is
                // hidden by clearing its text.
                if (fromActivity.equalsIgnoreCase("VehicleDetails")) {
                    skipDetails.setText("");
                }
            }

            vehicleDetails.setText(variantName);
            registrationNumberTv.setText(registrationNumber);

            // The cached "modellist" JSON must contain an "insurance" array; if it is missing or
            // malformed, the JSONException jumps to the catch at the end and every listener below
            // is left unset.
            String json = Config.getSharedPreferences(InsuranceActivity.this, "modellist");
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("insurance");

            for (int i = 0; i < jsonArray.length(); i++)
            {
                insuranceList.add(jsonArray.getString(i));
            }

            // Appended last, because the fallback selection below uses size() - 1 to reach
            // "Other".
            insuranceList.add("Other");

            insuranceProvider.setAdapter(new ArrayAdapter(InsuranceActivity.this, android.R.layout.simple_list_item_1, insuranceList));

            dal.openDB();
            // A "documentId" key in the returned map marks an existing insurance record for this
            // vehicle.
            HashMap<String, String> map = dal.getInsuranceDetails(vehicleId);
            dal.closeDB();

            Log.e("Map", ""+ map);

            if (map.containsKey("documentId"))
            {
                Log.e("In If", "In If");
                documentId = Integer.parseInt(map.get("documentId"));
                insuranceCompany = map.get("insuranceProvider");
                expiryDate = map.get("expDate");

                Log.e("Insurance Company", insuranceCompany);

                // Example: a stored provider typed in earlier as a custom name is not in the list,
                // so index is -1, "Other" is selected and the name is shown in the text field; the
                // spinner listener keeps that text because the item is "Other".
                int index = insuranceList.indexOf(insuranceCompany);

                if (index == -1)
                {
                    insuranceProvider.setSelection((insuranceList.size() - 1));
                    insuranceProviderEt.setVisibility(View.VISIBLE);
                    insuranceProviderEt.setText(insuranceCompany);
                }
                else
                {
                    insuranceProvider.setSelection(index);
                }

                Log.e("Index", ""+ index);

                expiryDateTv.setText(expiryDate);
                skipDetails.setText("");

                // Update mode makes submit send documentId as a fifth task parameter, or update
                // the row offline instead of inserting it.
                isUpdate = 1;
            }

            expiryDateTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar newCalendar;
                    int year, month, day;
                    newCalendar = Calendar.getInstance();
                    // The picker opens on the stored date when it parses, and on today otherwise.
                    if (!expiryDate.equalsIgnoreCase("")) {
                        try {
                            // This pattern must match the one used in onDateSet, for example "05
                            // Mar, 25", or parsing fails and the picker falls back to today.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM, yy");
                            Date date = simpleDateFormat.parse(expiryDate);
                            // Open the picker on the stored expiry date
                            Calendar selectedCalendar = Calendar.getInstance();
                            selectedCalendar.setTime(date);
                            year = selectedCalendar.get(Calendar.YEAR);
                            month = selectedCalendar.get(Calendar.MONTH);
                            day = selectedCalendar.get(Calendar.DAY_OF_MONTH);
                        } catch (ParseException ex) {
                            year = newCalendar.get(Calendar.YEAR);
                            month = newCalendar.get(Calendar.MONTH);
                            day = newCalendar.get(Calendar.DAY_OF_MONTH);
                        }
                    } else {
                        year = newCalendar.get(Calendar.YEAR);
                        month = newCalendar.get(Calendar.MONTH);
                        day = newCalendar.get(Calendar.DAY_OF_MONTH);
                    }
                    expiryDatePickerDialog = new DatePickerDialog(InsuranceActivity.this, new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            try {
                                Calendar newDate = Calendar.getInstance();
                                // monthOfYear is zero-based, like Calendar.MONTH, so it is passed
                                // through unchanged.
                                newDate.set(year, monthOfYear, dayOfMonth);
                                SimpleDateFormat dateFormatter1 = new SimpleDateFormat("dd MMM, yy");
                                String selectDate = dateFormatter1.format(newDate.getTime());
                                dateFormatter1 = new SimpleDateFormat("dd MMM, yy");
                                dateFormatter1.parse(selectDate);

                                expiryDateTv.setText(dateFormatter1.format(newDate.getTime()));
                                // Read back from the TextView so that the label and expiryDate
                                // always hold the same string.
                                expiryDate = expiryDateTv.getText().toString();

                            } catch (ParseException e) {
                                Log.e("Exception", "Date Select Exception: " + e.getMessage());
                            }
                        }
                    }, year, month, day);
                    // The minimum date is one second before now, which blocks past days but keeps
                    // today selectable.
                    expiryDatePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    expiryDatePickerDialog.show();
                }
            });

            uploadDocuments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image picker opens only when a connection is available, since the images
                    // are only ever sent with an online upload.
                    if (Config.isConnectingToInternet(InsuranceActivity.this)) {
                        com.gun0912.tedpicker.Config config = new com.gun0912.tedpicker.Config();
                        config.setToolbarTitleRes(R.string.insurance_title);
                        // At most five images can be picked per upload.
                        config.setSelectionLimit(5);
                        ImagePickerActivity.setConfig(config);

                        Intent intent = new Intent(InsuranceActivity.this, ImagePickerActivity.class);
                        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
                    } else {
                        Toast.makeText(InsuranceActivity.this, "Please turn on the internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            insuranceProvider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Positions map directly onto insuranceList because the adapter was built from
                    // that same list.
                    String value = insuranceList.get(position);
                    Toast.makeText(InsuranceActivity.this, "Position: " + position + " : " + value, Toast.LENGTH_SHORT).show();
                    // Any item other than "Other" clears and hides the text field, so stale typed
                    // text cannot be submitted later.
                    if (value.equalsIgnoreCase("Other")) {
                        insuranceProviderEt.setVisibility(View.VISIBLE);
                    } else {
                        insuranceProviderEt.setText("");
                        insuranceProviderEt.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            submitDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    isValid = true;

                    int selectPosition = insuranceProvider.getSelectedItemPosition();

                    // The three checks run independently, so one click can fail several of them.
                    if (expiryDate.equalsIgnoreCase("")) {
                        isValid = false;

                        Config.showSnackBar(InsuranceActivity.this, "Must Select Expiry Date");
                    }

                    String selectedItem = insuranceList.get(selectPosition);

                    // Position 0 is the placeholder, not a real provider.
                    if (selectPosition == 0) {
                        isValid = false;

                        Config.showSnackBar(InsuranceActivity.this, "Must Select Insurance Provider");
                    }

                    // "Other" is valid only when a name has been typed into the text field.
                    if (selectedItem.equalsIgnoreCase("other") && insuranceProviderEt.getText().toString().equalsIgnoreCase("")) {
                        isValid = false;

                        Config.showSnackBar(InsuranceActivity.this, "Must Enter Insurance Provider");
                    }

                    if (isValid) {

                        // For "Other" the typed name replaces the literal "Other" before it is
                        // sent online or stored.
                        if (selectedItem.equalsIgnoreCase("other"))
                        {
                            selectedItem = insuranceProviderEt.getText().toString();
                        }
                        // Kept in a field because onPostExecute and the offline database calls use
                        // the final provider name.
                        insuranceCompany = selectedItem;

                        if (Config.isConnectingToInternet(InsuranceActivity.this))
                        {

                            // In update mode documentId is passed as a fifth parameter, which
                            // doInBackground detects through params.length == 5.
                            if (isUpdate == 1)
                            {
                                new UploadInsurance().execute(
                                        Config.getSharedPreferences(InsuranceActivity.this, "user_id"),
                                        expiryDate, selectedItem, vehicleId + "", documentId + ""
                                );
                            }
                            else{
                                new UploadInsurance().execute(
                                        Config.getSharedPreferences(InsuranceActivity.this, "user_id"),
                                        expiryDate, selectedItem, vehicleId + ""
                                );
                            }

                        }
                        else
                        {
                            // Offline path: nothing is uploaded, and the picked images are neither
                            // sent nor copied.
                            dal.openDB();

                            if (isUpdate == 1)
                            {
                                // An offline update returns to VehicleDetails with the same three
                                // vehicle extras.
                                long id = dal.updateInsuranceDetails(documentId,
                                        insuranceCompany, expiryDateTv.getText().toString()
                                );

                                Log.e("Insurance Update", "No Internet Updated id : " + id);

                                Intent intent = new Intent(InsuranceActivity.this, VehicleDetails.class);
                                intent.putExtra("vehicleId", vehicleId);
                                intent.putExtra("variantName", variantName);
                                intent.putExtra("registrationNumber", registrationNumber);
                                startActivity(intent);
                            }
                            else
                            {
                                // An offline insert passes 0 where the online insert passes the
                                // server's document id, and 0 where it passes 1.
                                long id = dal.insertIntoDocument(0, "", 1,
                                        expiryDate, insuranceCompany, "", 0, "", vehicleId, 0);

                                Log.e("Insurance Insert", "No Internet Inserted id : " + id);
                                // Keeping the new row id and switching to update mode makes a
                                // second submit update this row instead of inserting a duplicate.
                                documentId = (int) id;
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

                    // Skip goes on to RcBookActivity without saving anything.
                    Intent intent = new Intent(InsuranceActivity.this, RcBookActivity.class);
                    intent.putExtra("vehicleId", vehicleId);
                    intent.putExtra("variantName", variantName);
                    intent.putExtra("registrationNumber", registrationNumber);
                    startActivity(intent);
                }
            });
        }
        catch (Exception ex)
        {
            // Any failure during setup is only logged, which can leave the screen partly wired.
            Log.e("Exception","Exception: "+ex.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or foreign results are ignored, so the previous image list and thumbnails stay
        // as they were.
        if (requestCode == INTENT_REQUEST_GET_IMAGES && resultCode == RESULT_OK) {
            image_uris = intent.getParcelableArrayListExtra("image_uris");
            // Old thumbnails are removed so that a new pick replaces them rather than adding to
            // them.
            thumbnail_image.removeAllViews();
            for (int i = 0; i < image_uris.size(); i++) {
                ImageView im = new ImageView(this);
                im.setImageURI(image_uris.get(i));
                // Each thumbnail is added at a fixed 100 by 100 pixels.
                thumbnail_image.addView(im, 100, 100);
            }
            intent.getData();
        }
    }

    /**
     * Parameters in order are user id, expiry date, provider name, vehicle id and an optional
     * document id; the result is the raw server reply, or an empty string on failure.
     */
    class UploadInsurance extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the activity field so that onPostExecute can dismiss it.
            pd = new ProgressDialog(InsuranceActivity.this);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String res = "";
            String charset = "UTF-8";

            try {
                String link = "https://vehicle-service.example/fleetment/api/add_insurance.php";
                URL url = new URL(link);
                Log.e("URL", "URL is : " + url);

                MultipartUtility multipart = new MultipartUtility(link, charset);

                multipart.addFormField("user_id", params[0]);
                multipart.addFormField("doc_exp_date", params[1]);
                multipart.addFormField("insurance_provider", params[2]);
                multipart.addFormField("vehicle_id", params[3]);
                // Tells the server how many file parts follow, named image0 up to image(size-1).
                multipart.addFormField("size", image_uris.size() + "");

                for (int j = 0; j < image_uris.size(); j++) {
                    Log.e("Image", image_uris.get(j).getPath());
                    // Each Uri's path is used directly as a file path on the device.
                    multipart.addFilePart("image" + j, new File(image_uris.get(j).getPath()));
                }

                if (params.length == 5)
                {
                    multipart.addFormField("document_id", params[4]);
                }

                // The reply lines are joined with no separator into a single string.
                List<String> response = multipart.finish();

                System.out.println("SERVER REPLIED:");

                for (String line : response) {
                    res = res + line;
                }

            } catch (Exception e) {
                // On any failure res stays empty, so the JSON parse in onPostExecute throws and
                // the generic error toast is shown.
                e.printStackTrace();
                Log.e("Exception ", "Message is : " + e.getMessage());
            }

            Log.e("Response", "Value is : " + res);

            return res;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Dismissed before parsing, so the dialog closes whatever the reply is.
                pd.dismiss();
                JSONObject jsonObject = new JSONObject(s);
                int responseCode = jsonObject.getInt("code");
                String responseMessage = jsonObject.getString("message");
                // Code 100 means a new document was created, 103 is treated as an update, and any
                // other code only shows the server message.
                if (responseCode == 100)
                {
                    Toast.makeText(InsuranceActivity.this, "" + responseMessage, Toast.LENGTH_SHORT).show();
                    // The server's document id keys the local row and names the copied image
                    // files.
                    int document_id =jsonObject.getInt("document_id");

                    //Storing into the database
                    dal.openDB();
                    long id = dal.insertIntoDocument(document_id, "", 1,
                            expiryDate, insuranceCompany, "", 1, "", vehicleId, 0);

                    Log.e("Insurance Insert", "Internet Inserted id : " + id);
                    dal.closeDB();

                    // mkdirs leaves an existing folder untouched.
                    String imageStoragePath = Environment.getExternalStorageDirectory() + "/FleetmentApp/";
                    File newDirectory = new File(imageStoragePath);
                    newDirectory.mkdirs();
                    //New destination path
                    downloadImage = new String[image_uris.size()];
                    for (int i =0; i<image_uris.size(); i++)
                    {
                        // Example: document 42 with two images gives ".../42-0.jpg" and
                        // ".../42-1.jpg".
                        String imagePath = newDirectory.toString()+ File.separator+document_id+"-"+i+".jpg";
                        // Any file already at the target path is deleted first, so a re-upload for
                        // the same document replaces the old copy.
                        File[] localFiles = newDirectory.listFiles();
                        if (localFiles != null)
                        {
                            for (int k = 0; k < localFiles.length; k++)
                            {
                                if (localFiles[k].getPath().equalsIgnoreCase(imagePath))
                                {
                                    localFiles[k].delete();
                                }
                            }
                        }
                        File newFilePath = new File(imagePath);
                        Log.e("Insurance Dest Path", "Value : "+ newFilePath.getPath());
                        //Copy file to new location
                        //Old source path
                        FileChannel src =  new FileInputStream(new File(image_uris.get(i).getPath())).getChannel();
                        FileChannel dst = null;
                        try
                        {
                            dst = new FileOutputStream(newFilePath).getChannel();
                            if (dst != null && src != null)
                            {
                                dst.transferFrom(src, 0, src.size());
                                // Recorded only after the transfer, so the photos table gets the
                                // path of the copy.
                                downloadImage[i] = newFilePath.getPath();
                            }
                        }
                        finally
                        {
                            if (src != null)
                            {
                                src.close();
                            }
                            if (dst != null)
                            {
                                dst.close();
                            }
                        }
                    }

                    // The server's names for the stored images are paired by index with the local
                    // copy paths.
                    JSONArray photoNameArray = jsonObject.getJSONArray("photos");

                    //Store into photos table;
                    dal.openDB();

                    if (photoNameArray.length() > 0)
                    {
                        for (int i = 0; i<photoNameArray.length(); i++)
                        {
                            dal.insertIntoPhotos(document_id, photoNameArray.get(i).toString(), downloadImage[i], 1);
                        }
                    }

                    dal.closeDB();

                    // After the upload, a caller of VehicleDetails is sent back there, no caller
                    // continues to RcBookActivity, and any other caller stays on this screen.
                    if (fromActivity != null)
                    {
                        if (fromActivity.equalsIgnoreCase("VehicleDetails"))
                        {
                            Intent intent = new Intent(InsuranceActivity.this, VehicleDetails.class);
                            intent.putExtra("vehicleId", vehicleId);
                            intent.putExtra("variantName", variantName);
                            intent.putExtra("registrationNumber", registrationNumber);
                            startActivity(intent);
                        }
                    }
                    else
                    {
                        Intent intent = new Intent(InsuranceActivity.this, RcBookActivity.class);
                        intent.putExtra("vehicleId", vehicleId);
                        intent.putExtra("variantName", variantName);
                        intent.putExtra("registrationNumber", registrationNumber);
                        startActivity(intent);
                    }
                }
                else if (responseCode == 103)
                {
                    // Code 103 is acted on only when editing from VehicleDetails in update mode:
                    // the local row is updated and the user is sent back.
                    if (fromActivity != null)
                    {
                        if (fromActivity.equalsIgnoreCase("VehicleDetails"))
                        {
                            if (isUpdate == 1)
                            {
                                Toast.makeText(InsuranceActivity.this, "" + responseMessage, Toast.LENGTH_SHORT).show();
                                int document_id =jsonObject.getInt("document_id");

                                //Storing into the database
                                dal.openDB();
                                // Uses the document id from the reply rather than the stored
                                // documentId.
                                long id = dal.updateInsuranceDetails(document_id,
                                        insuranceCompany,
                                        expiryDateTv.getText().toString()
                                );

                                Log.e("Insurance Update", "Internet Updated id : " + id);
                                dal.closeDB();

                                Intent intent = new Intent(InsuranceActivity.this, VehicleDetails.class);
                                intent.putExtra("vehicleId", vehicleId);
                                intent.putExtra("variantName", variantName);
                                intent.putExtra("registrationNumber", registrationNumber);
                                startActivity(intent);
                            }
                        }
                    }
                }
                else
                {
                    // The screen stays open so the user can try again.
                    Toast.makeText(InsuranceActivity.this, "" + responseMessage, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ex)
            {
                // Catches JSON errors, including an empty reply, and file errors during the image
                // copy.
                Log.e("Exception","Exception: "+ex.getMessage());
                Toast.makeText(InsuranceActivity.this,"Something went wrong, please try again",Toast.LENGTH_SHORT).show();
            }

        }
    }
}
