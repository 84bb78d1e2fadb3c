/*
 * Displays a vehicle's stored insurance provider and expiry date and, on request, the insurance
 * document's photos. onCreate reads the vehicle id and names from the Intent and asks DAL for the
 * insurance record. Without a documentId key it replaces itself with InsuranceActivity; otherwise
 * it keeps the provider, expiry date and documentId. Submit loads the document's photo rows. If
 * any row has no local path, Picasso fetches those images, saves them as JPEGs under external
 * storage and writes each path back through DAL; only a click where every row already has a path
 * opens ViewPhotos. Skip opens InsuranceActivity on top of this screen.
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

public class ViewInsuranceActivity extends AppCompatActivity {
    String fromActivity;
    Button skipDetails;
    TextView insuranceProvider;
    TextView expiryDateTv;
    TextView registrationNumberTv;
    TextView vehicleDetails;
    String variantName, registrationNumber, insuranceCompany, expiryDate;
    Button submitDetails;
    int vehicleId;
    /**
     * Remains 0 when DAL returns no insurance record. It keys both the photo query and the local
     * file names.
     */
    int documentId;
    // Picasso keeps a Target only weakly, so each download's Target is held here.
    ArrayList<Target> targets = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_insurance);


        Intent intent = getIntent();
        skipDetails = (Button)findViewById(R.id.skipDetails);

        if(intent!=null){
            vehicleId = intent.getIntExtra("vehicleId",0);
            variantName = intent.getStringExtra("variantName");
            registrationNumber = intent.getStringExtra("registrationNumber");
            fromActivity = intent.getStringExtra("fromActivity");
        }

        DAL dal = new DAL(ViewInsuranceActivity.this);
        dal.openDB();
        HashMap<String,String> map = dal.getInsuranceDetails(vehicleId);
        dal.closeDB();

        Log.e("Map","In ViewInsurance : "+map);

        // Provider and expiry are read only when a documentId came back. A non-numeric documentId
        // makes parseInt throw.
        if(map.containsKey("documentId")){
            Log.e("In If","In If");
            insuranceCompany = map.get("insuranceProvider");
            expiryDate = map.get("expDate");
            documentId = Integer.parseInt(map.get("documentId"));
        }else{
            // No insurance stored yet: replace this screen with the entry screen
            Intent intent1 = new Intent(ViewInsuranceActivity.this,InsuranceActivity.class);
            // Calling finish() before the extras are added still works, because it only schedules
            // closing. startActivity runs afterwards, and onCreate continues to bind the views
            // while insuranceCompany and expiryDate are still null.
            finish();
            intent1.putExtra("vehicleId",vehicleId);
            intent1.putExtra("variantName",variantName);
            intent1.putExtra("registrationNumber",registrationNumber);
            intent1.putExtra("fromActivity","VehicleDetails");
            startActivity(intent1);
        }

        insuranceProvider = (TextView)findViewById(R.id.insuranceProvider);
        expiryDateTv = (TextView)findViewById(R.id.expiryDateTv);
        registrationNumberTv = (TextView)findViewById(R.id.registrationNumberTv);
        submitDetails = (Button)findViewById(R.id.submitDetails);
        vehicleDetails = (TextView)findViewById(R.id.vehicleDetails);

        insuranceProvider.setText(insuranceCompany);
        expiryDateTv.setText(expiryDate);
        vehicleDetails.setText(variantName);
        registrationNumberTv.setText(registrationNumber);

        skipDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting InsuranceActivity without finish() leaves this screen on the back stack
                // below it.
                Intent intent = new Intent(ViewInsuranceActivity.this,InsuranceActivity.class);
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

                DAL dal = new DAL(ViewInsuranceActivity.this);
                dal.openDB();
                ArrayList<HashMap<String, String>> list = dal.getDocumentPhotos(documentId);
                dal.closeDB();

                // A single row with an empty downloaded_url sets isBlank, so all missing photos
                // are fetched in one pass. An empty list leaves it false and goes straight to
                // ViewPhotos.
                boolean isBlank = false;
                Log.e("List","list: "+list);
                for(int i=0;i<list.size();i++){
                    HashMap<String,String> map = list.get(i);
                    if(map.get("downloaded_url").equalsIgnoreCase("")){
                        isBlank = true;
                    }
                }

                if(isBlank){
                    if(Config.isConnectingToInternet(ViewInsuranceActivity.this)){
                        ProgressDialog pd = new ProgressDialog(ViewInsuranceActivity.this);
                        pd.setMessage("Downloading Images");
                        pd.setCancelable(false);
                        pd.show();

                        // Rows that already have a local path are skipped. finalI copies the index
                        // so the anonymous Target can use it when the bitmap arrives.
                        for(int i=0;i<list.size();i++){
                            final HashMap<String,String> map = list.get(i);
                            final int finalI = i;

                            if(map.get("downloaded_url").equalsIgnoreCase("")){
                                Log.e("URL", map.get("document_url") + "utl");
                                // Saves the downloaded image locally and records its path
                                Target target = new Target() {
                                    @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        try {
                                            // The file name is documentId plus the row's list
                                            // index. For example, documentId 7 and the first row
                                            // give FleetmentApp/7-0.jpg, so downloading the same
                                            // position again overwrites that file.
                                            String path = Environment.getExternalStorageDirectory() + "/FleetmentApp/" + documentId + "-" + finalI + ".jpg";
                                            Log.e("Path", path);

                                            File dir = new File(Environment.getExternalStorageDirectory() + "/FleetmentApp/");
                                            if (!dir.exists()) {
                                                // mkdir makes only the FleetmentApp level. If it
                                                // fails, opening the stream throws and the catch
                                                // block shows the error toast.
                                                boolean mkdir = dir.mkdir();
                                            }

                                            File f = new File(path);
                                            if (!f.exists()) {
                                                boolean newFile = f.createNewFile();
                                            }

                                            FileOutputStream ostream = new FileOutputStream(f);
                                            // The bitmap is written as JPEG at quality 100.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                                            ostream.close();

                                            Log.e("Update", "update" + map.get("photo_id") + path);
                                            DAL d = new DAL(ViewInsuranceActivity.this);
                                            d.openDB();
                                            // Storing the path means this row's downloaded_url is
                                            // no longer empty, so a later submit click skips it.
                                            // When every row has a path, the click opens
                                            // ViewPhotos.
                                            d.updateDocumentDownloadPath(Integer.parseInt(map.get("photo_id")), path);
                                            d.closeDB();
                                        } catch (Exception e) {
                                            Log.e("Exception", "Exception: " + e.getMessage());
                                            e.printStackTrace();
                                            Toast.makeText(ViewInsuranceActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    // A failed load records nothing, so the row stays blank and is
                                    // retried on the next submit click.
                                    @Override public void onBitmapFailed(Drawable errorDrawable) {
                                    }

                                    @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    }
                                };

                                targets.add(target);
                                // Each into() call only queues the request. The bitmap arrives
                                // later in onBitmapLoaded, after this loop and the dismiss below
                                // have run.
                                Picasso.with(ViewInsuranceActivity.this).load(map.get("document_url")).into(target);
                            }
                        }

                        // The dialog closes once the requests are queued, and this click does not
                        // continue to ViewPhotos. Another click after the saves complete is needed
                        // to view the photos.
                        pd.dismiss();
                    }else{
                        Toast.makeText(ViewInsuranceActivity.this, "Please Connect to the Internet", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Intent intent = new Intent(ViewInsuranceActivity.this, ViewPhotos.class);
                    intent.putExtra("documentId",documentId);
                    intent.putExtra("documentType",1);
                    startActivity(intent);
                }
            }
        });
    }
}
