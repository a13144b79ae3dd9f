/*
 * Minimal activity that only inflates the tests layout on creation.
 */
package org.jalsazo.android.nawrs;

import android.app.Activity;
import android.os.Bundle;

import org.jalsazo.R;

public class Test extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tests);
    }
}
