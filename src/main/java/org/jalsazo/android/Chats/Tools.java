package org.jalsazo.android.Chats;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jalsazo.android.Constants;
import org.jalsazo.android.Pictures;
import org.jalsazo.android.xl.CommonTime;

public class Tools {

    /**
     * Now as "dd/MM/yyyy HH:mm:ss", the stamp format of the msg table (read back by CommonTime.valueOf).
     */
    public static String GetTime() {
        return new CommonTime().toString();
    }

    /**
     * "HH:mm" for a stamp of today, "dd/MM HH:mm" for an older one; an unreadable stamp is returned
     * as it is.
     */
    public static String createTimeString(String date) {
        try {
            Date d = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(date);
            SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
            if (day.format(d).equals(day.format(new Date()))) {
                return new SimpleDateFormat("HH:mm").format(d);
            }
            return new SimpleDateFormat("dd/MM HH:mm").format(d);
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * The file path of a picked file. A content URI without a file path of its own is copied into
     * the cache folder first.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    null, null, null);
            if (cursor != null) {
                String path = null;
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
                if (path != null) {
                    return path;
                }
            }
        } catch (Exception e) {
        }
        try {
            File copy = new File(context.getCacheDir(), "p" + System.currentTimeMillis());
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            return copy.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes a JPEG copy of the picture at most 1024 pixels on its longer side into the image
     * folder and returns its path; the original path when the picture cannot be read.
     */
    public static String compressImage(String path, Context ctx) {
        if (path == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = Pictures.calculateInSampleSize(options, 1024, 1024);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return path;
            }
            new File(Constants.Imager).mkdirs();
            String out = Constants.Imager + "c" + System.currentTimeMillis() + ".jpg";
            FileOutputStream fos = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            return out;
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * A JID as a file name for the upload server: letters, digits, '.', '-' and '_' stay, every
     * other character becomes "u" and its four hex digits ("a@b" gives "au0040b").
     */
    public static String convertUnicode(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-'
                    || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * One grid column per 160dp of screen width, at least two.
     */
    public static int getGridSpanCount(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int columns = (int) (metrics.widthPixels / metrics.density / 160);
        return columns < 2 ? 2 : columns;
    }

    /**
     * From Lollipop on, colours the status bar like the chat toolbar (preference tollb_arcolorqwd).
     */
    public static void systemBarLollipop(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.setStatusBarColor(PreferenceManager.getDefaultSharedPreferences(activity)
                    .getInt("tollb_arcolorqwd", -14541271));
        }
    }
}
