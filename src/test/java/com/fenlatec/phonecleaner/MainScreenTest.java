/*
 * Opens MainActivity against a fresh AdServerStub and checks the main screen's content: a title
 * carrying one TypefaceSpan, a storage line of a fixed shape, two grid tools and a privacy text
 * with one link.
 */
package com.fenlatec.phonecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import helpers.TypefaceSpan;

import stubs.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AdServerStub stub;

    @Before
    public void setUp() throws Exception {
        stub = AdServerStub.start();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void mainScreenShowsTitleStorageToolsAndPrivacyLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        CharSequence title = activity.getSupportActionBar().getTitle();
        assertEquals("Phone Cleaner", title.toString());
        // The title must be a Spanned with exactly one TypefaceSpan; a plain String would fail the
        // cast.
        assertEquals(1, ((Spanned) title).getSpans(0, title.length(), TypefaceSpan.class).length);
        String size = ((TextView) activity.findViewById(R.id.size)).getText().toString();
        // Two leading spaces, then two values around " / ", each starting with a non-space; the
        // exact sizes depend on the host, so only the shape is checked, and the message argument
        // shows the actual text on failure.
        assertTrue(size, size.matches("  \\S.* / \\S.*"));
        assertEquals(2, ((GridView) activity.findViewById(R.id.gridview)).getAdapter().getCount());
        CharSequence privacy = ((TextView) activity.findViewById(R.id.tv_privacy)).getText();
        assertEquals(1, ((Spanned) privacy).getSpans(0, privacy.length(), URLSpan.class).length);
    }
}
