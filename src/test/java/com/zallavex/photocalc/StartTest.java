/*
 * Boots ActivityAlpha under Robolectric, confirms its main fragment is attached, then enters two
 * values and checks the EV label it shows.
 */
package com.zallavex.photocalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does, at ActivityAlpha, and reads the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnTheMainScreenAndComputesEv() {
        // setupActivity drives the activity through create, start and resume, so its views and
        // fragments exist before any lookup.
        ActivityAlpha activity = Robolectric.setupActivity(ActivityAlpha.class);
        // The "main" tag must match the tag the activity uses when adding its fragment.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("main"));
        ((EditText) activity.findViewById(R.id.main_focalLen_edit)).setText("50");
        ((EditText) activity.findViewById(R.id.main_extenten_edit)).setText("100");
        // The label is read straight after the setText calls, so the test expects it to update
        // synchronously, formatted with two decimals and the unit.
        assertEquals("2.00 EV", ((TextView) activity.findViewById(R.id.main_fstops_label)).getText().toString());
    }
}
