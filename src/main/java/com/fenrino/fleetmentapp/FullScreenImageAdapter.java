/*
 * PagerAdapter that gives a ViewPager one full-screen ImageView per file path. It decodes the file
 * when its page is created and removes the view when the pager drops the page. The ImageView
 * itself serves as the page key, which is why isViewFromObject compares by identity.
 */
package com.fenrino.fleetmentapp;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * One pager page per image file path.
 */
public class FullScreenImageAdapter extends PagerAdapter {

    private Activity activity;
    private ArrayList<String> imagePaths;

    public FullScreenImageAdapter(Activity activity, ArrayList<String> imagePaths) {
        this.activity = activity;
        this.imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imgDisplay = (ImageView) LayoutInflater.from(activity).inflate(R.layout.layout_fullscreen_image, container, false);
        // decodeFile returns null for a missing or undecodable file, leaving the page blank rather
        // than failing.
        imgDisplay.setImageBitmap(BitmapFactory.decodeFile(imagePaths.get(position)));
        // instantiateItem must add the view to the container itself; the pager only keeps the
        // returned key.
        container.addView(imgDisplay);
        return imgDisplay;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
