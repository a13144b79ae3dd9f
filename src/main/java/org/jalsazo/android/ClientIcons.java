package org.jalsazo.android;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.jalsazo.R;

/**
 * The client icon of a contact, from the entity-caps node of its client: this app's own node
 * ("http://chatserver.example/caps") shows the app icon; other or unknown clients show none.
 */
public class ClientIcons {

    public static void loadClientIcon(Activity activity, ImageView view, String node) {
        if (node != null && node.toLowerCase().contains("http://chatserver.example/caps")) {
            view.setImageResource(R.mipmap.ic_launcher);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
