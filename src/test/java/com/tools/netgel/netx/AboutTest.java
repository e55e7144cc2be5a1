package com.tools.netgel.netx;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void showsNameAndVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("NetX", ((TextView) activity.findViewById(R.id.textViewAppName)).getText().toString());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
    }
}
