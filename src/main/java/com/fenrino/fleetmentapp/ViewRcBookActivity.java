/*
 * Looks up one vehicle's record through getRcBookDetails, shows its rcBookNumber with the variant
 * and registration labels from the Intent, and opens the photos attached to that record. When no
 * document id is found, it passes the vehicle over to RcBookActivity. The submit button reads the
 * photo rows through DAL. If any row lacks a saved path, it downloads those images with Picasso,
 * writes them as JPEG files under external storage and stores each path; otherwise it opens
 * ViewPhotos. Each DAL use is a separate open, call and close. An options menu is inflated, and
 * its settings item is consumed with no action.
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
import android.view.Menu;
import android.view.MenuItem;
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

public class ViewRcBookActivity extends AppCompatActivity {
    TextView vehicleDetails;TextView rcBookNumberTv;TextView registrationNumberTv;TextView expiryDateTv;
    Button skipDetails;Button submitDetails;
    /**
     * documentId is filled only when a record is found and is shared by the submit handler and the
     * download callbacks.
     */
    String variantName;String rcBookNumber;String registrationNumber;int vehicleId=0;int documentId=0;
    String fromActivity;
    // Picasso keeps a Target only weakly, so each download's Target is held here.
    ArrayList<Target> targets = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_rc_book);

        skipDetails =(Button)findViewById(R.id.skipDetails);
        Intent intent=getIntent();
        if(intent!=null){
            // vehicleId falls back to 0 when the extra is missing, and that value is used for the
            // lookup.
            vehicleId=intent.getIntExtra("vehicleId",0);
            variantName=intent.getStringExtra("variantName");
            registrationNumber=intent.getStringExtra("registrationNumber");
            fromActivity=intent.getStringExtra("fromActivity");
        }
        DAL dal=new DAL(this);
        dal.openDB();
        // The record counts as present only if this map holds a "documentId" key; rcBookNumber is
        // read from the same map.
        HashMap<String,String> map=dal.getRcBookDetails(vehicleId);
        dal.closeDB();
        Log.e("Map", "In ViewRcBook : " + map);
        if(map.containsKey("documentId")){
            Log.e("In If","In If");
            rcBookNumber=map.get("rcBookNumber");
            // A non-numeric stored id makes parseInt throw NumberFormatException here, ending
            // onCreate.
            documentId=Integer.parseInt(map.get("documentId"));
        }else{
            Intent intent1=new Intent(this,RcBookActivity.class);
            // finish() does not return from onCreate: the handover to RcBookActivity below runs,
            // and so does the rest of the setup.
            finish();
            intent1.putExtra("vehicleId",vehicleId);
            intent1.putExtra("variantName",variantName);
            intent1.putExtra("registrationNumber",registrationNumber);
            // "VehicleDetails" is sent as the origin regardless of the fromActivity value read
            // earlier.
            intent1.putExtra("fromActivity","VehicleDetails");
            startActivity(intent1);
        }

        submitDetails=(Button)findViewById(R.id.submitDetails);
        rcBookNumberTv =(TextView)findViewById(R.id.rcBookNumberTv);
        registrationNumberTv=(TextView)findViewById(R.id.registrationNumberTv);
        vehicleDetails=(TextView)findViewById(R.id.vehicleDetails);
        // rcBookNumber is null when no record was found, since it is only assigned in the found
        // branch.
        rcBookNumberTv.setText(rcBookNumber);
        vehicleDetails.setText(variantName);
        registrationNumberTv.setText(registrationNumber);

        skipDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RcBookActivity is started without finishing this screen, so the user can come
                // back with back.
                Intent intent=new Intent(ViewRcBookActivity.this,RcBookActivity.class);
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
                Log.e("Clicked", "clicked: " + documentId);
                // Rows are fetched on each click, so a download that finished since the last click
                // changes the outcome.
                DAL dal = new DAL(ViewRcBookActivity.this);
                dal.openDB();
                ArrayList<HashMap<String, String>> list = dal.getDocumentPhotos(documentId);
                dal.closeDB();
                Log.e("List", "list: " + list);
                // isNull flips as soon as one row has an empty downloaded_url. For example, with
                // three rows where only the second is empty, just that row is downloaded and
                // ViewPhotos waits for a later click. With zero rows, ViewPhotos opens directly.
                boolean isNull = false;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).get("downloaded_url").equalsIgnoreCase("")) {
                        isNull = true;
                    }
                }
                if (isNull) {
                    // Offline, the click shows a toast and leaves every pending row as it was.
                    if (Config.isConnectingToInternet(ViewRcBookActivity.this)) {
                        final ProgressDialog pd=new ProgressDialog(ViewRcBookActivity.this);
                        pd.setMessage("Downloading Images");
                        pd.setCancelable(false);
                        pd.show();
                        for (int i = 0; i < list.size(); i++) {
                            // The index is captured in a final local because the anonymous Target
                            // needs it for the file name.
                            final int finalI = i;
                            final HashMap<String, String> map = list.get(i);
                            // Rows already holding a path are skipped, so only missing photos are
                            // requested.
                            if (map.get("downloaded_url").equalsIgnoreCase("")) {
                                String url = map.get("document_url");
                                Log.e("URL", url + "utl");
                                Target target = new Target() {
                                    // Picasso runs this callback on the main thread, where the
                                    // image is saved and its path stored.
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                        try {
                                            // For document 5 and row 3, the file is <external
                                            // storage>/FleetmentApp/5-3.jpg. The name depends on
                                            // list position, not on photo_id.
                                            String path = Environment.getExternalStorageDirectory() + "/FleetmentApp/"+documentId+"-"+ finalI +".jpg";
                                            Log.e("Path", path);
                                            File f=new File(Environment.getExternalStorageDirectory()+"/FleetmentApp/");
                                            // mkdir creates only the FleetmentApp folder and
                                            // relies on the storage root already existing.
                                            if(!f.exists()){
                                                f.mkdir();
                                            }
                                            File f1 = new File(path);
                                            if (!f1.exists()) {
                                                f1.createNewFile();
                                            }
                                            // Any existing file at the path is truncated, so the
                                            // fresh download overwrites it.
                                            FileOutputStream ostream = new FileOutputStream(f1);
                                            // Compresses at JPEG quality 100; the stream is closed
                                            // before the database update so the stored path refers
                                            // to a finished file.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                                            ostream.close();
                                            Log.e("Update", "update" + map.get("photo_id") + path);
                                            DAL d = new DAL(ViewRcBookActivity.this);
                                            d.openDB();
                                            // Saving the path under photo_id marks the row as
                                            // downloaded, so the next click can reach ViewPhotos.
                                            d.updateDocumentDownloadPath(Integer.parseInt(map.get("photo_id")), path);
                                            d.closeDB();
                                        } catch (Exception e) {
                                            Log.e("Exception", "Exception: " + e.getMessage());
                                            e.printStackTrace();
                                            Toast.makeText(ViewRcBookActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                                        }

                                    }

                                    // A failed load leaves the row untouched, so the next click
                                    // requests it again.
                                    @Override
                                    public void onBitmapFailed(Drawable drawable) {

                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable drawable) {

                                    }
                                };
                                // The targets list grows by one entry per requested photo and is
                                // never cleared.
                                targets.add(target);
                                // into() is asynchronous; the loop queues every missing row before
                                // any callback runs.
                                Picasso.with(ViewRcBookActivity.this).load(map.get("document_url")).into(target);

                            }
                        }
                        pd.dismiss();
                    } else {
                        Toast.makeText(ViewRcBookActivity.this, "Please Connect to the Internet", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // With every row saved, ViewPhotos is opened with the document id and
                    // documentType 1.
                    Intent intent = new Intent(ViewRcBookActivity.this, ViewPhotos.class);
                    intent.putExtra("documentId", documentId);
                    intent.putExtra("documentType", 1);
                    startActivity(intent);
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_rc_book, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true consumes the settings item; no further action is taken for it.
            return true;
        }

        // Any other item falls through to the superclass handling.
        return super.onOptionsItemSelected(item);
    }
}
