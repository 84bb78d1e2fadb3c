/*
 * Shows the record that getPermitDetails returns for one vehicle, with its expiry date, variant
 * name and registration number, and opens the photos attached to that record. onCreate reads the
 * vehicle id and labels from the launching Intent and asks DAL for the record. When the record has
 * no document id, it hands over to PermitActivity. The submit button lists the document's photos
 * through DAL. If any photo has no saved path, it fetches the missing ones with Picasso, writes
 * each as a JPEG under external storage and records the path; otherwise it opens ViewPhotos. DAL
 * is opened and closed around each single call rather than held open.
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

public class ViewPermitActivity extends AppCompatActivity {
    TextView vehicleDetails;TextView expiryDateTv;TextView registrationNumberTv;
    Button skipDetails;Button submitDetails;
    /**
     * documentId is set from the record found in onCreate and stays 0 when none exists; the submit
     * handler and every download file name use it.
     */
    String variantName;String expiryDate;String registrationNumber;int vehicleId=0;int documentId=0;
    String fromActivity;
    // Picasso keeps a Target only weakly, so each download's Target is held here.
    ArrayList<Target> targets = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_permit);

        skipDetails =(Button)findViewById(R.id.skipDetails);
        Intent intent=getIntent();
        if(intent!=null){
            // A missing extra gives vehicleId 0, which is then used as the lookup key unchanged.
            vehicleId=intent.getIntExtra("vehicleId",0);
            variantName=intent.getStringExtra("variantName");
            registrationNumber=intent.getStringExtra("registrationNumber");
            fromActivity=intent.getStringExtra("fromActivity");
        }

        DAL dal=new DAL(this);
        dal.openDB();
        // Whether a record exists is judged only by the "documentId" key in this map; expDate is
        // read from the same map.
        HashMap<String,String> map=dal.getPermitDetails(vehicleId);
        dal.closeDB();
        Log.e("Map", "In ViewPermit : " + map);
        if(map.containsKey("documentId")){
            Log.e("In If","In If");
            expiryDate=map.get("expDate");
            // Integer.parseInt throws NumberFormatException if the stored id is not a plain
            // integer, which would end onCreate here.
            documentId=Integer.parseInt(map.get("documentId"));
        }else{
            Intent intent1=new Intent(this,PermitActivity.class);
            // finish() only marks this screen to close, so the extras and startActivity below
            // still run, and so does the rest of onCreate.
            finish();
            intent1.putExtra("vehicleId",vehicleId);
            intent1.putExtra("variantName",variantName);
            intent1.putExtra("registrationNumber",registrationNumber);
            // The next screen is always told it came from "VehicleDetails", whatever fromActivity
            // value was received above.
            intent1.putExtra("fromActivity","VehicleDetails");
            startActivity(intent1);
        }

        submitDetails=(Button)findViewById(R.id.submitDetails);
        expiryDateTv =(TextView)findViewById(R.id.expiryDateTv);
        registrationNumberTv=(TextView)findViewById(R.id.registrationNumberTv);
        vehicleDetails=(TextView)findViewById(R.id.vehicleDetails);
        // The expiry date comes from the stored record; the other two labels come straight from
        // the Intent extras.
        expiryDateTv.setText(expiryDate);
        vehicleDetails.setText(variantName);
        registrationNumberTv.setText(registrationNumber);

        skipDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens PermitActivity without finishing, so pressing back returns to this screen.
                Intent intent=new Intent(ViewPermitActivity.this,PermitActivity.class);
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
                // Photo rows are read again on every click, so paths saved by an earlier download
                // are seen here.
                DAL dal = new DAL(ViewPermitActivity.this);
                dal.openDB();
                ArrayList<HashMap<String, String>> list = dal.getDocumentPhotos(documentId);
                dal.closeDB();
                Log.e("List", "list: " + list);
                // isNull becomes true when at least one row has an empty downloaded_url. For
                // example, with two rows of which one is empty, only that one is fetched below and
                // ViewPhotos is not opened on this click. With no rows at all, isNull stays false
                // and ViewPhotos opens.
                boolean isNull = false;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).get("downloaded_url").equalsIgnoreCase("")) {
                        isNull = true;
                    }
                }
                if (isNull) {
                    // Without a connection nothing is downloaded and only a toast is shown; the
                    // rows stay pending for the next click.
                    if (Config.isConnectingToInternet(ViewPermitActivity.this)) {
                        final ProgressDialog pd=new ProgressDialog(ViewPermitActivity.this);
                        pd.setMessage("Downloading Images");
                        pd.setCancelable(false);
                        pd.show();
                        for (int i = 0; i < list.size(); i++) {
                            // The loop index is copied to a final local so the anonymous Target
                            // can build its file name from it.
                            final int finalI = i;
                            final HashMap<String, String> map = list.get(i);
                            // Rows that already have a saved path are skipped, so a click fetches
                            // only the missing ones.
                            if (map.get("downloaded_url").equalsIgnoreCase("")) {
                                String url = map.get("document_url");
                                Log.e("URL", url + "utl");
                                Target target = new Target() {
                                    // Picasso delivers Target callbacks on the main thread, so the
                                    // file write and the database update below run there.
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                        try {
                                            // The name joins the document id and the row's
                                            // position in the list. For example, document 12 and
                                            // row 2 give <external storage>/FleetmentApp/12-2.jpg,
                                            // and a later download for the same slot reuses that
                                            // file.
                                            String path = Environment.getExternalStorageDirectory() + "/FleetmentApp/"+documentId+"-"+ finalI +".jpg";
                                            Log.e("Path", path);
                                            File f=new File(Environment.getExternalStorageDirectory()+"/FleetmentApp/");
                                            // mkdir creates only the last directory level, so the
                                            // external storage root above it must already exist.
                                            if(!f.exists()){
                                                f.mkdir();
                                            }
                                            File f1 = new File(path);
                                            if (!f1.exists()) {
                                                f1.createNewFile();
                                            }
                                            // FileOutputStream truncates an existing file, so the
                                            // new JPEG replaces any older content at this path.
                                            FileOutputStream ostream = new FileOutputStream(f1);
                                            // Quality 100 is the highest JPEG setting. The stream
                                            // is closed before the path is stored, so the recorded
                                            // file is fully written.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                                            ostream.close();
                                            Log.e("Update", "update" + map.get("photo_id") + path);
                                            DAL d = new DAL(ViewPermitActivity.this);
                                            d.openDB();
                                            // Stores the saved path against the row's photo_id, so
                                            // this photo counts as downloaded on the next click.
                                            d.updateDocumentDownloadPath(Integer.parseInt(map.get("photo_id")), path);
                                            d.closeDB();

                                        } catch (Exception e) {
                                            // Any I/O or parse error ends up here. The path is not
                                            // recorded, so the photo stays pending and a toast
                                            // asks the user to try again.
                                            Log.e("Exception", "Exception: " + e.getMessage());
                                            e.printStackTrace();
                                            Toast.makeText(ViewPermitActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                                        }

                                    }

                                    // A failed load changes nothing, so the row keeps its empty
                                    // downloaded_url and is tried again on the next click.
                                    @Override
                                    public void onBitmapFailed(Drawable drawable) {

                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable drawable) {

                                    }
                                };
                                // The list only grows: every click that downloads adds one Target
                                // per missing photo.
                                targets.add(target);
                                // into() starts the load and returns at once; the result comes
                                // back later through onBitmapLoaded or onBitmapFailed.
                                Picasso.with(ViewPermitActivity.this).load(map.get("document_url")).into(target);

                            }
                        }
                        pd.dismiss();
                    } else {
                        Toast.makeText(ViewPermitActivity.this, "Please Connect to the Internet", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // When every row has a saved path, ViewPhotos gets the document id and a
                    // documentType of 1.
                    Intent intent = new Intent(ViewPermitActivity.this, ViewPhotos.class);
                    intent.putExtra("documentId", documentId);
                    intent.putExtra("documentType", 1);
                    startActivity(intent);
                }

            }
        });
    }

}
