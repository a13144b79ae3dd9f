/*
 * Shows pictures full screen and picks its layout from the intent's "position" extra. If that
 * extra contains "null", it decodes the file named by "image" into one view, and its button copies
 * that file into Constants.AVATER as the "jidrr" extra plus ".png". Otherwise a ViewPager lists
 * Utils.getFilePaths and opens on Constants.Imager plus position.
 */
package org.jalsazo.imageslider;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.jalsazo.R;
import org.jalsazo.android.Constants;
import org.jalsazo.imageslider.adapter.FullScreenImageAdapter;
import org.jalsazo.imageslider.helper.TouchImageView;
import org.jalsazo.imageslider.helper.Utils;

public class FullScreenViewActivity extends Activity {



    /**
     * Set only in the pager branch; it stays null while a single image is shown.
     */
    private Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        // This extra must be present, because contains is called on it directly. Any value holding
        // "null" selects the single-image layout.
        String position = i.getStringExtra("position");
        final String imagePath = i.getStringExtra("image");
        final String jid = i.getStringExtra("jidrr");

        if (position.contains("null"))
        {
            setContentView(R.layout.layout_fullscreen_image);
            TouchImageView imgView = (TouchImageView) findViewById(R.id.imgDisplay);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

            // Setting bitmap to ImageView
            imgView.setImageBitmap(bitmap);

            // Button click saves the image as the contact's avatar
            Button btnClose = (Button) findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {

                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                @Override
                public void onClick(View v) {
                    final File folder = new File(Constants.AVATER);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    try {

                        File target = new File(folder, jid + ".png");
                        // Canonical paths resolve .. segments, so a jid that would put the file
                        // outside the folder is rejected before anything is read or written.
                        if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                            throw new IllegalArgumentException(jid);
                        }

                        FileInputStream fis = new FileInputStream(imagePath);

                    byte[] input;
                    try {
                        // The buffer length comes from available() and is filled by one read. The
                        // finally block closes the input even if reading throws.
                        input = new byte[fis.available()];
                        fis.read(input);
                    } finally {
                        fis.close();
                    }

                        // Opens with truncation, so an existing avatar for the same jid is
                        // replaced.
                        FileOutputStream fos = new FileOutputStream(target);
                        try {
                            fos.write(input);
                        } finally {
                            fos.close();
                        }
                        Toast.makeText(FullScreenViewActivity.this, "تم حفظ الصورة في Dream Chat/Avatars/", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        // Every exception from the block lands here, including a rejected jid, a
                        // missing source file and write errors.
                        Toast.makeText(FullScreenViewActivity.this, "لا يوجد صورة لحفظها!", Toast.LENGTH_LONG).show();

                    }





                }
            });
        }
        else {

            setContentView(R.layout.activity_fullscreen_view);

            viewPager = (ViewPager) findViewById(R.id.pager);

            utils = new Utils(getApplicationContext());

            // getFilePaths is called again below for the start index, so both calls must list the
            // paths in the same order.
            adapter = new FullScreenImageAdapter(FullScreenViewActivity.this,
                    utils.getFilePaths());

            // Position is the picture's file name in Constants.Imager.
            viewPager.setAdapter(adapter);

            // displaying selected image first
            viewPager.setCurrentItem(utils.getFilePaths().indexOf(Constants.Imager + position));
        }



    }



    private FullScreenImageAdapter adapter;
    private ViewPager viewPager;
}
