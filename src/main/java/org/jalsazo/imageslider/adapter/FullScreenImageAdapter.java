/*
 * Pages through image files in a ViewPager. Each page inflates layout_fullscreen_image, decodes
 * its file into a TouchImageView and is added to the container, and destroyItem removes it again.
 * The inflated page itself is the key object, which isViewFromObject matches by identity.
 */
package org.jalsazo.imageslider.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.jalsazo.R;
import org.jalsazo.imageslider.helper.TouchImageView;

/**
 * One zoomable page per picture file.
 */
public class FullScreenImageAdapter extends PagerAdapter {

    private final Activity activity;
    private final List<String> imagePaths;

    public FullScreenImageAdapter(Activity activity, List<String> imagePaths) {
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
        // attachToRoot is false because the page is added to the container explicitly below.
        View page = LayoutInflater.from(activity).inflate(R.layout.layout_fullscreen_image, container, false);
        TouchImageView imgDisplay = (TouchImageView) page.findViewById(R.id.imgDisplay);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // A file that cannot be decoded gives a null bitmap, so the page stays empty and
        // TouchImageView's fit step returns early.
        imgDisplay.setImageBitmap(BitmapFactory.decodeFile(imagePaths.get(position), options));
        // The button saves a picture as a contact's avatar, which needs the contact that only
        // the single-picture view is given.
        page.findViewById(R.id.btnClose).setVisibility(View.GONE);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
