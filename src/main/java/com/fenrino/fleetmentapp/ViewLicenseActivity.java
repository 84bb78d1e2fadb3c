/*
 * Displays a driving license's owner, number and expiry date, all taken from the launching Intent,
 * and offers two actions. The skip button reopens LicenseActivity with the same values. The submit
 * button reads the document's photo rows through DAL. If any row has an empty downloaded_url, it
 * fetches those images with Picasso, writes each one as a JPEG under external storage and records
 * the file path back through DAL. Otherwise it opens ViewPhotos for the document. The documentId
 * read in onCreate is shared by both handlers and by every download callback.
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

public class ViewLicenseActivity extends AppCompatActivity {

    TextView expiryDateTv;
    String expiryDate;
    String licenseNumber;
    String licenseOwner;
    TextView licenseNumberTv;
    TextView licenseOwnerTv;
    int vehicleId;
    Button skipDetails,submitDetails;
    /**
     * Stays 0 when the Intent has no documentId extra, and the photo lookup then runs for id 0.
     */
    int documentId = 0;

    // Picasso keeps a Target only weakly, so each download's Target is held here.
    ArrayList<Target> targets = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_license);
        skipDetails = (Button) findViewById(R.id.skipDetails);
        Intent intent = getIntent();


        // Without an Intent the string fields stay null, and setText then leaves the three views
        // blank.
        if (intent != null) {
            documentId = intent.getIntExtra("documentId",0);
            licenseOwner = intent.getStringExtra("licenseOwner");
            licenseNumber = intent.getStringExtra("licenseNumber");
            expiryDate = intent.getStringExtra("expiryDate");
        }

        licenseNumberTv = (TextView)findViewById(R.id.licenseNumberTv);
        licenseOwnerTv = (TextView)findViewById(R.id.licenseOwnerTv);
        expiryDateTv = (TextView)findViewById(R.id.expiryDateTv);
        submitDetails = (Button)findViewById(R.id.submitDetails);

        expiryDateTv.setText(expiryDate);
        licenseNumberTv.setText(licenseNumber);
        licenseOwnerTv.setText(licenseOwner);

        skipDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent(ViewLicenseActivity.this,LicenseActivity.class);
                // LicenseActivity receives the id under the key "licenseId".
                intent2.putExtra("licenseId", documentId);
                intent2.putExtra("licenseOwner", licenseOwner);
                intent2.putExtra("licenseNumber", licenseNumber);
                intent2.putExtra("expiryDate", expiryDate);
                startActivity(intent2);

            }
        });

        submitDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Clicked","clicked: "+documentId);
                DAL dal = new DAL(ViewLicenseActivity.this);
                dal.openDB();
                // Each row is read as a map with photo_id, document_url and downloaded_url
                // entries.
                ArrayList<HashMap<String, String>> list = dal.getDocumentPhotos(documentId);
                dal.closeDB();
                boolean flag = false;
                Log.e("List", "list: " + list);
                // An empty downloaded_url marks a photo with no local copy yet. A single such row
                // is enough to take the download branch instead of opening ViewPhotos.
                for (int i =0;i<list.size();i++){
                    if(list.get(i).get("downloaded_url").equalsIgnoreCase("")){
                        flag = true;
                    }
                }

                if (flag == true){
                    if (Config.isConnectingToInternet(ViewLicenseActivity.this)) {
                        // Not cancelable, so pressing back does not close it while the loads are
                        // being queued.
                        final ProgressDialog pd = new ProgressDialog(ViewLicenseActivity.this);
                        pd.setMessage("Downloading Images");
                        pd.setCancelable(false);
                        pd.show();
                    for (int i =0;i<list.size();i++){
                       final HashMap<String,String> map = list.get(i);
                        // Only rows without a local copy are fetched, so photos that already have
                        // a saved path are not downloaded again.
                        if(map.get("downloaded_url").equalsIgnoreCase("")){
                            // The list position, not photo_id, names the saved file. It is copied
                            // to a final local so the anonymous Target can capture it.
                            final int finalI = i;
                            Log.e("URL", map.get("document_url")+"utl");
                            Target target = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    try{
                                        // Example: documentId 7 and list position 2 give a path
                                        // ending in /FleetmentApp/7-2.jpg, so a later click for
                                        // the same document reuses the same names.
                                        String path = Environment.getExternalStorageDirectory() + "/FleetmentApp/"+ documentId+"-"+ finalI +".jpg";
                                        Log.e("Path", path);
                                        File dir = new File(Environment.getExternalStorageDirectory()+"/FleetmentApp/");
                                        if(!dir.exists())
                                            dir.mkdir();
                                        File f = new File(path);
                                        if(!f.exists())
                                            f.createNewFile();
                                        // FileOutputStream truncates an existing file, so a
                                        // repeated download replaces the old image.
                                        FileOutputStream ostream = new FileOutputStream(f);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                                        ostream.close();
                                        Log.e("Update", "update"+map.get("photo_id")+path);
                                        DAL dal1 = new DAL(ViewLicenseActivity.this);
                                        dal1.openDB();
                                        // Writing the path makes downloaded_url non-empty, so the
                                        // next submit for this document skips this photo. A
                                        // photo_id that is not an integer throws into the catch
                                        // below.
                                        dal1.updateDocumentDownloadPath(Integer.parseInt(map.get("photo_id")), path);
                                        dal1.closeDB();
                                    }catch (Exception e){
                                        Log.e("Exception","Exception: " + e.getMessage());
                                        e.printStackTrace();
                                        Toast.makeText(ViewLicenseActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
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
                            // Picasso loads in the background and calls the Target back on the
                            // main thread, where the file write and DB update then run.
                            Picasso.with(ViewLicenseActivity.this).load(map.get("document_url")).into(target);
                        }
                    }
                            pd.dismiss();
                    }else{
                        Toast.makeText(ViewLicenseActivity.this, "Please Connect to the Internet", Toast.LENGTH_SHORT).show();
                    }

            }else {
                    // ViewPhotos receives the id together with documentType 10, where the loan
                    // screen sends 1.
                    Intent intent1 = new Intent(ViewLicenseActivity.this, ViewPhotos.class);
                    intent1.putExtra("documentId", documentId);
                    intent1.putExtra("documentType", 10);
                    startActivity(intent1);
                }

            }
        });
    }
}
