/*
 * Displays a vehicle's stored fitness certificate and, on request, its photos. onCreate reads the
 * vehicle id and names from the Intent and asks DAL for the certificate. With no record it hands
 * off to FitnessCertActivity and finishes; otherwise it keeps the expiry date and documentId. The
 * submit button checks the document's photo rows. If any row lacks a local path, Picasso downloads
 * write JPEGs to external storage and DAL records each path; only when every row has a path does
 * the button open ViewPhotos. The skip button opens FitnessCertActivity and keeps this screen on
 * the back stack.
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

public class ViewFitnessActivity extends AppCompatActivity {
    String fromActivity;
    TextView expiryDateTv;
    TextView registrationNumberTv;
    TextView vehicleDetails;
    String variantName, registrationNumber, expiryDate;
    Button submitDetails,skipDetails;
    int vehicleId;
    /**
     * Stays 0 when no certificate record exists. The photo query and the saved file names below
     * both use this value.
     */
    int documentId;

    // Picasso keeps a Target only weakly, so each download's Target is held here.
    ArrayList<Target> targets = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_fitness);

        skipDetails = (Button)findViewById(R.id.skipDetails);

        Intent intent = getIntent();
        if(intent!=null){
            vehicleId = intent.getIntExtra("vehicleId",0);
            variantName = intent.getStringExtra("variantName");
            registrationNumber = intent.getStringExtra("registrationNumber");
            fromActivity = intent.getStringExtra("fromActivity");
        }

        DAL dal = new DAL(ViewFitnessActivity.this);
        dal.openDB();
        HashMap<String,String> map = dal.getFitnessCertDetails(vehicleId);
        dal.closeDB();

        Log.e("Map","In ViewFitness : "+map);

        // The record counts as present only when DAL returned a documentId key. A non-numeric
        // documentId makes parseInt throw.
        if(map.containsKey("documentId")){
            Log.e("In If","In If");
            expiryDate = map.get("expDate");
            documentId = Integer.parseInt(map.get("documentId"));
        }else{
            // No certificate stored yet: open the entry screen
            Intent intent2 = new Intent(ViewFitnessActivity.this,FitnessCertActivity.class);
            intent2.putExtra("vehicleId",vehicleId);
            intent2.putExtra("variantName",variantName);
            intent2.putExtra("registrationNumber",registrationNumber);
            intent2.putExtra("fromActivity","VehicleDetails");
            startActivity(intent2);
            // finish() only marks the activity to close. onCreate keeps running below, so the
            // views are still bound while expiryDate is null.
            finish();
        }

        submitDetails = (Button) findViewById(R.id.submitDetails);

        expiryDateTv = (TextView)findViewById(R.id.expiryDateTv);
        registrationNumberTv = (TextView)findViewById(R.id.registrationNumberTv);
        vehicleDetails = (TextView)findViewById(R.id.vehicleDetails);

        expiryDateTv.setText(expiryDate);
        vehicleDetails.setText(variantName);
        registrationNumberTv.setText(registrationNumber);

        skipDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ViewFitnessActivity.this,FitnessCertActivity.class);
                intent.putExtra("vehicleId",vehicleId);
                intent.putExtra("variantName",variantName);
                intent.putExtra("registrationNumber",registrationNumber);
                intent.putExtra("fromActivity","VehicleDetails");
                startActivity(intent);
            }
        });

        submitDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("Clicked","clicked: "+documentId);

                DAL dal = new DAL(ViewFitnessActivity.this);
                dal.openDB();
                ArrayList<HashMap<String, String>> list = dal.getDocumentPhotos(documentId);
                dal.closeDB();

                // isBlank becomes true if any row's downloaded_url is empty, meaning that photo
                // has no local file recorded yet. With an empty list it stays false and ViewPhotos
                // opens directly.
                boolean isBlank = false;
                Log.e("List","list: "+list);
                for(int i=0;i<list.size();i++){
                    HashMap<String,String> map = list.get(i);

                    if(map.get("downloaded_url").equalsIgnoreCase("")){
                        isBlank = true;
                    }
                }

                if(isBlank){
                    if(Config.isConnectingToInternet(ViewFitnessActivity.this)) {
                        ProgressDialog pd = new ProgressDialog(ViewFitnessActivity.this);
                        pd.setMessage("Downloading Images");
                        pd.setCancelable(false);
                        pd.show();

                        // Only rows that still lack a local path are fetched. The index is copied
                        // to finalI because the anonymous Target can capture only effectively
                        // final locals.
                        for(int i=0;i<list.size();i++){
                            final HashMap<String,String> map = list.get(i);
                            final int finalI = i;

                            if(map.get("downloaded_url").equalsIgnoreCase("")){
                                Log.e("URL", map.get("document_url") + "utl");
                                // Saves the downloaded image locally and records its path
                                Target target = new Target() {
                                    @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        try {
                                            // The file name combines documentId with the row's
                                            // position in the list. For example, documentId 42 and
                                            // the third row give FleetmentApp/42-2.jpg, and a
                                            // later download for the same position overwrites that
                                            // file.
                                            String path = Environment.getExternalStorageDirectory() + "/FleetmentApp/" + documentId + "-" + finalI + ".jpg";
                                            Log.e("Path", path);

                                            File dir = new File(Environment.getExternalStorageDirectory() + "/FleetmentApp/");
                                            if (!dir.exists()) {
                                                // mkdir creates only this one directory level. If it
                                                // fails, the FileOutputStream below throws and the
                                                // catch shows the toast.
                                                boolean mkdir = dir.mkdir();
                                            }

                                            File f = new File(path);
                                            if (!f.exists()) {
                                                boolean newFile = f.createNewFile();
                                            }

                                            FileOutputStream ostream = new FileOutputStream(f);
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                                            ostream.close();

                                            Log.e("Update", "update" + map.get("photo_id") + path);
                                            DAL d = new DAL(ViewFitnessActivity.this);
                                            d.openDB();
                                            // Recording the path makes this photo's downloaded_url
                                            // non-empty, so the next submit click no longer counts
                                            // it as blank. Once every row is recorded, a click
                                            // opens ViewPhotos.
                                            d.updateDocumentDownloadPath(Integer.parseInt(map.get("photo_id")), path);
                                            d.closeDB();
                                        } catch (Exception e) {
                                            Log.e("Exception", "Exception: " + e.getMessage());
                                            e.printStackTrace();
                                            Toast.makeText(ViewFitnessActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    // A failed load leaves downloaded_url empty, so the next
                                    // submit click tries this photo again.
                                    @Override public void onBitmapFailed(Drawable errorDrawable) {
                                    }

                                    @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    }
                                };

                                targets.add(target);
                                // Picasso loads asynchronously, so this call returns at once and
                                // onBitmapLoaded runs later on the main thread.
                                Picasso.with(ViewFitnessActivity.this).load(map.get("document_url")).into(target);
                            }
                        }

                        // Runs as soon as every request is queued, not when the callbacks finish.
                        // This click never opens ViewPhotos, so the user clicks again after the
                        // files are written.
                        pd.dismiss();
                    }else{
                        Toast.makeText(ViewFitnessActivity.this, "Please Connect to the Internet", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Intent intent = new Intent(ViewFitnessActivity.this, ViewPhotos.class);
                    intent.putExtra("documentId",documentId);
                    intent.putExtra("documentType",1);
                    startActivity(intent);
                }
            }
        });
    }
}
