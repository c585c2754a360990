/*
 * Checks that a plain start puts PhonePlayerFragment in the container and gives the action bar the
 * app name "Radio" as its title.
 */
package com.garrorel.pcradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrorel.pcradio.fragments.PhonePlayerFragment;
import com.garrorel.pcradiopd.R;

import org.junit.Test;

public class RadioActivityTest extends AppTestBase {
    @Test
    public void startShowsThePlayerWithTheAppName() {
        start();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof PhonePlayerFragment);
        assertEquals("Radio", activity.getSupportActionBar().getTitle());
    }
}
