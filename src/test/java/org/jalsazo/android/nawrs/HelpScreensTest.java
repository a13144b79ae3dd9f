/*
 * Checks two static screens: the Test activity must show the tests layout as its only content
 * view, and HelpMy must show its texts, open its link in a view intent and finish on the home
 * button.
 */
package org.jalsazo.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import org.jalsazo.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    @Test
    public void testScreenShowsItsLayout() {
        org.jalsazo.android.nawrs.Test screen = Robolectric.setupActivity(org.jalsazo.android.nawrs.Test.class);
        android.view.ViewGroup content = (android.view.ViewGroup) screen.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        // Compares the class of the shown child with the root class of a fresh inflation of
        // R.layout.tests.
        assertEquals(android.view.LayoutInflater.from(screen).inflate(R.layout.tests, null).getClass(),
                content.getChildAt(0).getClass());
    }

    @Test
    public void helpShowsTextsOpensLinkAndCloses() {
        ActivityController<HelpMy> controller = Robolectric.buildActivity(HelpMy.class).setup();
        HelpMy help = controller.get();
        assertTrue(((TextView) help.findViewById(R.id.melody1)).getText().toString().contains("غرف دردشة"));
        TextView link = (TextView) help.findViewById(R.id.mail);
        assertEquals("https://chat.example/", link.getText().toString());

        link.performClick();
        // Clicking the link must start an ACTION_VIEW for the same address.
        Intent viewed = Shadows.shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        assertEquals("https://chat.example/", viewed.getDataString());

        // A RoboMenuItem with android.R.id.home acts as the action bar's up button.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(help.onOptionsItemSelected(up));
        assertTrue(help.isFinishing());
    }
}
