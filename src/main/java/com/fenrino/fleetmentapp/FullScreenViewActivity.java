/*
 * Shows a document's photos in a swipeable pager, starting on the photo the caller picked. It
 * reads the document id from the launching intent and loads that document's photo rows from the
 * database. It collects each row's downloaded_url into imagePaths in row order and hands the list
 * to FullScreenImageAdapter.
 */
package com.fenrino.fleetmentapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

public class FullScreenViewActivity extends Activity{

	private FullScreenImageAdapter adapter;
	private ViewPager viewPager;
    int position, documentId;
    ArrayList<String> imagePaths= new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_view);
        Intent intent = getIntent();
        if (intent != null) {

            documentId = intent.getIntExtra("documentId", 0);
        }
        DAL dal=new DAL(this);
        dal.openDB();
        ArrayList<HashMap<String,String>> list= dal.getDocumentPhotos(documentId);
        dal.closeDB();

        for(int i=0;i<list.size();i++){
            HashMap<String, String> hashMap=list.get(i);
            imagePaths.add(hashMap.get("downloaded_url"));
            // The starting page is read only inside the loop, so when the document has no photos,
            // position stays 0.
            position = intent.getIntExtra("position",0);
        }

		viewPager = (ViewPager) findViewById(R.id.pager);

		adapter = new FullScreenImageAdapter(FullScreenViewActivity.this,
                imagePaths);

		viewPager.setAdapter(adapter);



		// displaying selected image first
		viewPager.setCurrentItem(position);
	}

}
