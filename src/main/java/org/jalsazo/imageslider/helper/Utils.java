package org.jalsazo.imageslider.helper;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalsazo.android.Constants;

/**
 * Lists the chat pictures kept in Constants.Imager.
 */
public class Utils {

    private final Context context;

    public Utils(Context context) {
        this.context = context;
    }

    /**
     * Paths (Constants.Imager + file name) of the files in the picture folder, by name; empty
     * when the folder does not exist yet.
     */
    public List<String> getFilePaths() {
        List<String> paths = new ArrayList<String>();
        File[] files = new File(Constants.Imager).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    paths.add(Constants.Imager + file.getName());
                }
            }
        }
        return paths;
    }
}
