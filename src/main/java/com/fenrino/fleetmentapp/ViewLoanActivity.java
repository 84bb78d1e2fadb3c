/*
 * Shows the loan document stored for a vehicle: provider, amount, expiry date, variant name and
 * registration number. The document is looked up through DAL by the vehicleId from the launching
 * Intent. When no loan document is stored, the screen finishes and opens LoanDocumentActivity so
 * one can be entered, and the skip button opens that same entry screen. The submit button loads
 * the document's photo rows. Any row with an empty downloaded_url is fetched with Picasso, saved
 * as a JPEG under external storage, and its path is written back through DAL. When no photo is
 * missing, ViewPhotos opens instead.
 */
package com.fenrino.fleetmentapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewLoanActivity extends AppCompatActivity {

    String loanCompany;
    String loanAmount;
    String expiryDate;
    String registrationNumber;
    int vehicleId;
    TextView loanProvider;
    TextView expiryDateTv;
    TextView loanAmountTv;
    TextView registrationNumberTv;
    TextView vehicleDetails;
    String fromActivity;
    String variantName;
    Button skipDetails,submitDetails;
    /**
     * Stays 0 unless a stored loan document supplies its id in onCreate.
     */
    int documentId = 0;


    // Picasso keeps a Target only weakly, so each download's Target is held here.
    ArrayList<Target> targets = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_loan);
        skipDetails = (Button) findViewById(R.id.skipDetails);


        Intent intent = getIntent();

        if (intent != null) {
            // A missing vehicleId extra leaves 0, and that 0 is then used for the loan lookup.
            vehicleId = intent.getIntExtra("vehicleId",0);
            variantName = intent.getStringExtra("variantName");
            registrationNumber = intent.getStringExtra("registrationNumber");
            fromActivity = intent.getStringExtra("fromActivity");
        }
        DAL dal = new DAL(ViewLoanActivity.this);
        dal.openDB();
        // The result counts as a stored loan document only when it contains documentId. Its other
        // keys are read only in that case.
        HashMap<String,String> map = dal.getLoanDocsDetails(vehicleId);
        dal.closeDB();
        Log.e("Map","In ViewLoan : "+map);
        if(map.containsKey("documentId")){
            Log.e("In If","In If");
            loanCompany = map.get("loanProvider");
            loanAmount = map.get("loanAmount");
            expiryDate = map.get("expDate");
            // The stored documentId must be a numeric string, or parseInt throws here.
            documentId = Integer.parseInt(map.get("documentId"));
        }else {
            // With no loan document, the vehicle data is handed to LoanDocumentActivity, with
            // VehicleDetails given as the source screen.
            Intent intent1 = new Intent(ViewLoanActivity.this,LoanDocumentActivity.class);
            // finish only schedules the close. The rest of onCreate still runs with the loan
            // fields null, and the startActivity below still takes effect.
            finish();

            intent1.putExtra("vehicleId", vehicleId);
            intent1.putExtra("variantName", variantName);
            intent1.putExtra("registrationNumber", registrationNumber);
            intent1.putExtra("fromActivity", "VehicleDetails");
            startActivity( intent1);
        }

        submitDetails = (Button)findViewById(R.id.submitDetails);

        loanProvider = (TextView)findViewById(R.id.loanProvider);
        loanAmountTv = (TextView)findViewById(R.id.loanAmountTv);
        expiryDateTv = (TextView)findViewById(R.id.expiryDateTv);
        registrationNumberTv = (TextView)findViewById(R.id.registrationNumberTv);
        vehicleDetails = (TextView)findViewById(R.id.vehicleDetails);

        loanProvider.setText(loanCompany);
        loanAmountTv.setText(loanAmount);
        expiryDateTv.setText(expiryDate);
        // The vehicle line shows the variant name from the Intent, not a value from the loan map.
        vehicleDetails.setText(variantName);
        registrationNumberTv.setText(registrationNumber);

        skipDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Opens the entry screen with the same extras as the no-document branch, leaving
                // this screen on the back stack.
                Intent intent2 = new Intent(ViewLoanActivity.this,LoanDocumentActivity.class);
                intent2.putExtra("vehicleId", vehicleId);
                intent2.putExtra("variantName", variantName);
                intent2.putExtra("registrationNumber", registrationNumber);
                intent2.putExtra("fromActivity", "VehicleDetails");
                startActivity( intent2 );


            }
        });

        submitDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Clicked","clicked: " + documentId);
                DAL dal = new DAL(ViewLoanActivity.this);
                dal.openDB();
                // Photo rows for the loan document. Each map is read for photo_id, document_url
                // and downloaded_url.
                ArrayList<HashMap<String, String>> list = dal.getDocumentPhotos(documentId);
                dal.closeDB();
                boolean flag = false;
                Log.e("List", "list: " + list);
                // One row with an empty downloaded_url is enough to start downloading instead of
                // opening ViewPhotos.
                for (int i =0;i<list.size();i++){
                    if(list.get(i).get("downloaded_url").equalsIgnoreCase("")){
                        flag = true;
                    }
                }

                if (flag == true){
                    if (Config.isConnectingToInternet(ViewLoanActivity.this)) {
                        final ProgressDialog pd = new ProgressDialog(ViewLoanActivity.this);
                        pd.setMessage("Downloading Images");
                        pd.setCancelable(false);
                        pd.show();
                        // Each row lacking a local copy gets its own Target and Picasso request.
                        // Rows that already have a saved path are skipped.
                        for (int i =0;i<list.size();i++){
                            final HashMap<String,String> map = list.get(i);
                            if(map.get("downloaded_url").equalsIgnoreCase("")){
                                // Copies the list position into a final local for the callback.
                                // The position, not photo_id, forms the file name.
                                final int finalI = i;
                                Log.e("URL", map.get("document_url")+"utl");
                                Target target = new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        try{
                                            // Example: documentId 12 and position 0 give a path
                                            // ending in /FleetmentApp/12-0.jpg. Downloading again
                                            // overwrites that file, since FileOutputStream
                                            // truncates it.
                                            String path = Environment.getExternalStorageDirectory() + "/FleetmentApp/"+ documentId+"-"+ finalI +".jpg";
                                            Log.e("Path", path);
                                            File dir = new File(Environment.getExternalStorageDirectory()+"/FleetmentApp/");
                                            // mkdir creates only this one directory level under
                                            // the storage root.
                                            if(!dir.exists())
                                                dir.mkdir();
                                            File f = new File(path);
                                            if(!f.exists())
                                                f.createNewFile();
                                            FileOutputStream ostream = new FileOutputStream(f);
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                                            ostream.close();
                                            Log.e("Update", "update"+map.get("photo_id")+path);
                                            DAL dal1 = new DAL(ViewLoanActivity.this);
                                            dal1.openDB();
                                            // Recording the path makes downloaded_url non-empty,
                                            // so this photo is skipped on later clicks. A
                                            // non-integer photo_id throws into the catch below.
                                            dal1.updateDocumentDownloadPath(Integer.parseInt(map.get("photo_id")), path);
                                            dal1.closeDB();
                                        }catch (Exception e){
                                            Log.e("Exception","Exception: " + e.getMessage());
                                            e.printStackTrace();
                                            Toast.makeText(ViewLoanActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {

                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                    }
                                };
                                targets.add(target);
                                // Picasso fetches in the background and calls onBitmapLoaded on
                                // the main thread once the image arrives.
                                Picasso.with(ViewLoanActivity.this).load(map.get("document_url")).into(target);
                            }
                        }
                        pd.dismiss();

                    }else{
                        Toast.makeText(ViewLoanActivity.this, "Please Connect to the Internet", Toast.LENGTH_SHORT).show();
                    }

                }else{
                    Intent intent1 = new Intent(ViewLoanActivity.this, ViewPhotos.class);
                    intent1.putExtra("documentId", documentId);
                    // ViewPhotos gets the document id together with documentType 1.
                    intent1.putExtra("documentType", 1);
                    startActivity(intent1);
                }

            }
        });


    }
}
