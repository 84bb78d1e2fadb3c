/*
 * Shows a vehicle's repassing record (expiry date, variant and registration) from the local
 * database, and offers either a move on to RepassingActivity or a view of the document's photos.
 * onCreate looks up the record by the vehicle id from the intent. With no documentId it finishes
 * and opens RepassingActivity instead. The submit button checks each photo row for an empty
 * downloaded_url. If any is empty and a connection exists, Picasso fetches those photos, each
 * bitmap is saved as a JPEG under FleetmentApp on external storage, and its path is stored back
 * through DAL. When every photo has a path, ViewPhotos opens.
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

public class ViewRepassingActivity extends AppCompatActivity{
TextView vehicleDetails;
Button skipDetails;
Button submitDetails;
TextView expiryDateTv;
TextView registrationNumberTv;
String variantName,registrationNumber;
String expiryDate;
String fromActivity;
/**
 * Defaults to 0 when the intent lacks the extra, and that 0 is still passed to
 * getRepassingDetails.
 */
int vehicleId;
/**
 * Set only when the repassing record has a documentId; otherwise it stays 0.
 */
int documentId;
// Picasso keeps a Target only weakly, so each download's Target is held here.
ArrayList<Target> targets = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_repassing);
        skipDetails= (Button) findViewById(R.id.skipDetails);

        Intent intent=getIntent();
        if(intent!=null){
            vehicleId=intent.getIntExtra("vehicleId",0);
            variantName=intent.getStringExtra("variantName");
            registrationNumber=intent.getStringExtra("registrationNumber");
            fromActivity= intent.getStringExtra("fromActivity");

        }
        DAL dal=new DAL(ViewRepassingActivity.this);
        dal.openDB();
        // Only the documentId and expDate keys are read; the presence of documentId decides which
        // branch runs.
        HashMap<String,String> map=dal.getRepassingDetails(vehicleId);
        dal.closeDB();
        Log.e("Map","In View Repassing : "+map);
        if(map.containsKey("documentId")){
            Log.e("In If","In If");
            expiryDate=map.get("expDate");
            // parseInt throws NumberFormatException if the stored value is not a decimal integer.
            documentId=Integer.parseInt(map.get("documentId"));
        }else{
            Intent intent1=new Intent(ViewRepassingActivity.this,RepassingActivity.class);
            // finish() only marks the activity to close, so the rest of onCreate still runs and
            // binds the views.
            finish();
            intent1.putExtra("vehicleId",vehicleId);
            intent1.putExtra("variantName",variantName);
            intent1.putExtra("registrationNumber",registrationNumber);
            // The value passed on is always "VehicleDetails", whatever fromActivity was received.
            intent1.putExtra("fromActivity","VehicleDetails");
            startActivity(intent1);
        }



        submitDetails= (Button) findViewById(R.id.submitDetails);
        expiryDateTv= (TextView) findViewById(R.id.expiryDateTv);
        registrationNumberTv= (TextView) findViewById(R.id.registrationNumberTv);
        vehicleDetails= (TextView) findViewById(R.id.vehicleDetails);

        expiryDateTv.setText(expiryDate);
        vehicleDetails.setText(variantName);
        registrationNumberTv.setText(registrationNumber);

        skipDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the no-record path, this leaves the current activity on the back stack.
                Intent intent=new Intent(ViewRepassingActivity.this,RepassingActivity.class);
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
                DAL dal=new DAL(ViewRepassingActivity.this) ;
                dal.openDB();
                final ArrayList<HashMap<String,String>> list=dal.getDocumentPhotos(documentId);
                dal.closeDB();
                // Becomes true if at least one photo row has an empty downloaded_url, because
                // equalsIgnoreCase("") matches only the empty string.
                boolean download=false;
                Log.e("List","list: "+list);
                for(int i=0;i<list.size();i++){
                    if(list.get(i).get("downloaded_url").equalsIgnoreCase("")){
                        download=true;
                    }
                }
                if(download){
                    // Offline, the only effect is a toast; nothing is downloaded and ViewPhotos is
                    // not opened.
                    if(Config.isConnectingToInternet(ViewRepassingActivity.this)){
                        final ProgressDialog pd=new ProgressDialog(ViewRepassingActivity.this);
                        pd.setMessage("Downloading Images");
                        pd.setCancelable(false);
                        pd.show();
                        // Each row is checked again, so only photos without a saved path are
                        // fetched. For example, with three rows where only the second is empty,
                        // one Target is created and it writes documentId-1.jpg.
                        for(int i=0;i<list.size();i++){
                            // The list position becomes part of the file name, so names follow the
                            // order returned by getDocumentPhotos.
                            final  int finalI = i;
                            final HashMap<String,String> map=list.get(i);
                            if(map.get("downloaded_url").equalsIgnoreCase("")){
                                Log.e("URL",map.get("document_url")+"utl");
                                Target target=new Target(){

                                    @Override
                                    public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom from) {
                                        try {
                                            // For documentId 12 and position 2, this gives
                                            // FleetmentApp/12-2.jpg under the external storage
                                            // root.
                                            String filename= Environment.getExternalStorageDirectory()+"/FleetmentApp/"+documentId+"-"+ finalI +".jpg";
                                            Log.e("Path",filename);
                                            File directory=new File(Environment.getExternalStorageDirectory()+"/FleetmentApp/");
                                            if(!directory.exists()){
                                                // mkdir creates only this last directory level, so
                                                // the storage root must already exist.
                                                directory.mkdir();
                                            }

                                            File fPictureFile=new File(filename);
                                            if(fPictureFile.exists()){}else{
                                                fPictureFile.createNewFile();
                                            }
                                            // FileOutputStream truncates an existing file, so a
                                            // repeated download overwrites the earlier image.
                                            FileOutputStream out = new FileOutputStream(fPictureFile);
                                            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                            out.close();
                                            Log.e("Update","update"+map.get("photo_id")+filename);
                                            DAL dal=new DAL(ViewRepassingActivity.this) ;
                                            dal.openDB();
                                            // Storing the path makes the row non-empty, so later
                                            // submit taps skip it. Once every row has a path, the
                                            // tap opens ViewPhotos.
                                            dal.updateDocumentDownloadPath(Integer.parseInt(map.get("photo_id")),filename);
                                            dal.closeDB();
                                        } catch (Exception e) {
                                            Log.e("Exception","Exception: "+e.getMessage());
                                            e.printStackTrace();
                                            // A failure in the write or the update only logs and
                                            // shows a toast. The row keeps its empty path and is
                                            // fetched again on the next tap.
                                            Toast.makeText(ViewRepassingActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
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
                                // Picasso loads asynchronously, so onBitmapLoaded runs later on
                                // the main thread, after this loop has ended.
                                Picasso.with(ViewRepassingActivity.this).load(map.get("document_url")).into(target);

                            }
                        }
                        // The loads are still pending at this point, and this branch never opens
                        // ViewPhotos; that happens on a later tap once all paths are stored.
                        pd.dismiss();
                    }else{
                        Toast.makeText(ViewRepassingActivity.this, "Please Connect to the Internet", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Intent intent1=new Intent(ViewRepassingActivity.this,ViewPhotos.class);
                    intent1.putExtra("documentId",documentId);
                    // documentId and the constant documentType 1 are the only extras ViewPhotos
                    // receives from this screen.
                    intent1.putExtra("documentType",1);
                    startActivity(intent1);
                }
            }
        });

    }
}
