/*
 * Reads, from DAL, the photo rows of the document named by the documentId extra. It adds one
 * full-width ImageView per row, decoded from that row's downloaded_url file path. Each image keeps
 * its index, so a tap opens FullScreenViewActivity with the same document id and that index as the
 * starting position.
 */
package com.fenrino.fleetmentapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the local copies of one document's photos. A tap opens that photo in FullScreenViewActivity.
 */
public class ViewPhotos extends Activity {

    int documentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_photos);

        // 0 when the extra is missing; DAL is then queried with 0.
        documentId = getIntent().getIntExtra("documentId", 0);

        DAL dal = new DAL(this);
        dal.openDB();
        ArrayList<HashMap<String, String>> list = dal.getDocumentPhotos(documentId);
        dal.closeDB();

        LinearLayout photosLayout = (LinearLayout) findViewById(R.id.photosLayout);
        for (int i = 0; i < list.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            // downloaded_url is used as a local file path here; decodeFile returns null when the
            // file cannot be read, leaving the image blank.
            imageView.setImageBitmap(BitmapFactory.decodeFile(list.get(i).get("downloaded_url")));
            // Copied into a final local because the anonymous listener cannot capture the changing
            // loop variable i.
            final int position = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ViewPhotos.this, FullScreenViewActivity.class);
                    intent.putExtra("documentId", documentId);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            });
            // WRAP_CONTENT height together with adjustViewBounds keeps each photo's aspect ratio
            // across the full width.
            photosLayout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
