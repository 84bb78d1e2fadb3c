/*
 * onCreate pulls vehicleId and the two labels from the Intent, then queries DAL once. It keeps the
 * documentId and expDate it finds in fields that the submit handler reads later. Each DAL use
 * opens the database, makes one call and closes it again. On submit, the photo rows decide the
 * branch. Any row with an empty downloaded_url starts Picasso downloads that save JPEG files and
 * write their paths back through updateDocumentDownloadPath. A set with every path saved opens
 * ViewPhotos instead. The skip button opens PucBookActivity and leaves this screen on the back
 * stack.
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

/**
 * Shows stored details for one vehicle, read through getPucBookDetails, and opens its document
 * photos. Photos without a local copy are downloaded first. With no record it hands over to
 * PucBookActivity.
 */
public class ViewPucBookActivity extends AppCompatActivity {
    TextView vehicleDetails;TextView expiryDateTv;TextView registrationNumberTv;
    Button skipDetails;Button submitDetails;
    /**
     * documentId stays 0 unless the lookup in onCreate finds a record; both click handlers read it
     * later.
     */
    String variantName;String expiryDate;String registrationNumber;int vehicleId=0;int documentId=0;
    String fromActivity;
    // Picasso keeps a Target only weakly, so each download's Target is held here.
    ArrayList<Target> targets = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_puc);

        skipDetails =(Button)findViewById(R.id.skipDetails);
        Intent intent=getIntent();
        if(intent!=null){
            // If the extra is absent, vehicleId defaults to 0 and is still passed to the lookup.
            vehicleId=intent.getIntExtra("vehicleId",0);
            variantName=intent.getStringExtra("variantName");
            registrationNumber=intent.getStringExtra("registrationNumber");
            fromActivity=intent.getStringExtra("fromActivity");
        }

        DAL dal=new DAL(this);
        dal.openDB();
        // Only the presence of the "documentId" key decides which branch runs below; expDate may
        // still be missing from a found record.
        HashMap<String,String> map=dal.getPucBookDetails(vehicleId);
        dal.closeDB();
        Log.e("Map", "In ViewPucBook : " + map);
        if(map.containsKey("documentId")){
            Log.e("In If","In If");
            expiryDate=map.get("expDate");
            // parseInt throws on a value that is not a plain integer, which would stop onCreate at
            // this point.
            documentId=Integer.parseInt(map.get("documentId"));
        }else{
            Intent intent1=new Intent(this,PucBookActivity.class);
            // Calling finish() here does not stop the method; the handover below and the view
            // setup after it still execute.
            finish();
            intent1.putExtra("vehicleId",vehicleId);
            intent1.putExtra("variantName",variantName);
            intent1.putExtra("registrationNumber",registrationNumber);
            // The fromActivity extra is fixed to "VehicleDetails" rather than forwarding the value
            // read from the incoming Intent.
            intent1.putExtra("fromActivity","VehicleDetails");
            startActivity(intent1);
        }

        submitDetails=(Button)findViewById(R.id.submitDetails);
        expiryDateTv =(TextView)findViewById(R.id.expiryDateTv);
        registrationNumberTv=(TextView)findViewById(R.id.registrationNumberTv);
        vehicleDetails=(TextView)findViewById(R.id.vehicleDetails);
        // The expiry text is null when no record was found, since expiryDate is only assigned in
        // the branch above.
        expiryDateTv.setText(expiryDate);
        vehicleDetails.setText(variantName);
        registrationNumberTv.setText(registrationNumber);

        skipDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts PucBookActivity on top of this screen without closing it, so back returns
                // here.
                Intent intent=new Intent(ViewPucBookActivity.this,PucBookActivity.class);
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
                // The rows are fetched on each click, so paths stored by earlier downloads change
                // which branch is taken.
                DAL dal = new DAL(ViewPucBookActivity.this);
                dal.openDB();
                ArrayList<HashMap<String, String>> list = dal.getDocumentPhotos(documentId);
                dal.closeDB();
                Log.e("List", "list: " + list);
                // One row with an empty downloaded_url is enough to take the download branch. For
                // example, with rows whose paths are "" and a saved file, the first is fetched and
                // nothing opens. An empty list leaves isNull false and goes straight to
                // ViewPhotos.
                boolean isNull = false;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).get("downloaded_url").equalsIgnoreCase("")) {
                        isNull = true;
                    }
                }
                if (isNull) {
                    // With no connection, a toast is the only effect and the missing photos remain
                    // pending.
                    if (Config.isConnectingToInternet(ViewPucBookActivity.this)) {
                        final ProgressDialog pd=new ProgressDialog(ViewPucBookActivity.this);
                        pd.setMessage("Downloading Images");
                        pd.setCancelable(false);
                        pd.show();
                        for (int i = 0; i < list.size(); i++) {
                            // finalI freezes the current index for use inside the callback, where
                            // it becomes part of the file name.
                            final int finalI = i;
                            final HashMap<String, String> map = list.get(i);
                            // Rows that already have a path are left alone, so repeated clicks
                            // fetch only the rows still missing.
                            if (map.get("downloaded_url").equalsIgnoreCase("")) {
                                String url = map.get("document_url");
                                Log.e("URL", url + "utl");
                                Target target = new Target() {
                                    // Picasso calls this on the main thread once the bitmap is
                                    // decoded; the disk write and database update happen there.
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                        try {
                                            // For document 7 and row 0, the path is <external
                                            // storage>/FleetmentApp/7-0.jpg. Rows of other
                                            // document types with the same id and position map to
                                            // the same name.
                                            String path = Environment.getExternalStorageDirectory() + "/FleetmentApp/"+documentId+"-"+ finalI +".jpg";
                                            Log.e("Path", path);
                                            File f=new File(Environment.getExternalStorageDirectory()+"/FleetmentApp/");
                                            // mkdir makes only the FleetmentApp folder itself; the
                                            // storage root must already be present for it to
                                            // succeed.
                                            if(!f.exists()){
                                                f.mkdir();
                                            }
                                            File f1 = new File(path);
                                            if (!f1.exists()) {
                                                f1.createNewFile();
                                            }
                                            // Opening the stream truncates any file already at
                                            // this path, so the new image fully replaces it.
                                            FileOutputStream ostream = new FileOutputStream(f1);
                                            // The bitmap is written at JPEG quality 100 and the
                                            // stream is closed before the database is touched.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                                            ostream.close();
                                            Log.e("Update", "update" + map.get("photo_id") + path);
                                            DAL d = new DAL(ViewPucBookActivity.this);
                                            d.openDB();
                                            // Recording the path under photo_id is what moves this
                                            // row out of the download set for future clicks.
                                            d.updateDocumentDownloadPath(Integer.parseInt(map.get("photo_id")), path);
                                            d.closeDB();

                                        } catch (Exception e) {
                                            // On any exception the path is not stored, so the row
                                            // stays pending and the user is asked to retry.
                                            Log.e("Exception", "Exception: " + e.getMessage());
                                            e.printStackTrace();
                                            Toast.makeText(ViewPucBookActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                                        }

                                    }

                                    // Nothing is recorded on failure, so the row's empty
                                    // downloaded_url makes the next click try it again.
                                    @Override
                                    public void onBitmapFailed(Drawable drawable) {

                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable drawable) {

                                    }
                                };
                                // Each downloading click appends one Target per missing photo, and
                                // none are removed.
                                targets.add(target);
                                // The request runs asynchronously; into() returns immediately and
                                // the loop moves on to the next row.
                                Picasso.with(ViewPucBookActivity.this).load(map.get("document_url")).into(target);

                            }
                        }
                        pd.dismiss();
                    } else {
                        Toast.makeText(ViewPucBookActivity.this, "Please Connect to the Internet", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached only when no row lacks a path; ViewPhotos receives the document id
                    // and documentType 1.
                    Intent intent = new Intent(ViewPucBookActivity.this, ViewPhotos.class);
                    intent.putExtra("documentId", documentId);
                    intent.putExtra("documentType", 1);
                    startActivity(intent);
                }

            }
        });
    }

}
