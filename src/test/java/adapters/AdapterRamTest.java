/*
 * Robolectric tests of AdapterRam.getView, covering behaviour the tests assert. It keeps each
 * item's row view on its InfoAppOnRam and ignores a view handed in once one is kept. It returns
 * null past the end of the list, and it inflates the given layout when neither the item nor the
 * call supplies a view. AdapterRamExcApp is checked for the inflating case too.
 */
package adapters;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import helpers.InfoAppOnRam;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdapterRamTest {

    @Test
    public void eachRowIsTheViewKeptOnItsItemAndNothingPastTheEnd() {
        Context context = RuntimeEnvironment.getApplication();
        AdapterRam adapter = new AdapterRam(context, 0, Arrays.asList(new InfoAppOnRam(), new InfoAppOnRam()));
        View first = new View(context);
        View second = new View(context);

        assertSame(first, adapter.getView(0, first, null));
        // Position 0 already keeps first, so the second view handed in is not taken.
        assertSame(first, adapter.getView(0, second, null));
        assertSame(second, adapter.getView(1, second, null));
        // There are two items, so position 2 is past the end and gives null rather than throwing.
        assertNull(adapter.getView(2, new View(context), null));
    }

    @Test
    public void aFirstLayoutWithNoViewHandedInInflatesTheRow() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        AdapterRam adapter = new AdapterRam(context, android.R.layout.simple_list_item_1, Arrays.asList(new InfoAppOnRam()));
        View row = adapter.getView(0, null, parent);
        assertNotNull(row);
        // The row inflated first is kept, so a later call with no view returns that same row.
        assertSame(row, adapter.getView(0, null, parent));
        AdapterRamExcApp excApp = new AdapterRamExcApp(context, android.R.layout.simple_list_item_1, Arrays.asList(new InfoAppOnRam()));
        assertNotNull(excApp.getView(0, null, parent));
    }
}
