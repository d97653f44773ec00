/*
 * Tests how AppAdapter mixes infeed ad rows into the app list, with the SDK initialized by
 * SdkTestBase. adRow builds four app rows, marks the given positions with placement 1005, shows
 * the list in the test activity, and waits until the first ad row is laid out. The tests check
 * that an ad row gets an ad view, that a failed fetch shrinks the row to zero height, and that ad
 * rows add to the item count without hiding any app.
 */
package adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.ads.SdkTestBase;
import com.fenlatec.phonecleaner.R;

import helpers.InfoApp;

import java.util.ArrayList;

import org.junit.Test;

import stubs.AdServerStub;
import testing.Wait;

public class AppAdapterTest extends SdkTestBase {

    /** Shows four app rows with infeed ad rows at the given positions; returns the row at the first. */
    private View adRow(int... adPositions) throws Exception {
        ArrayList<InfoApp> apps = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            apps.add(new InfoApp("app" + i, "", "", null));
        }
        AppAdapter adapter = new AppAdapter(activity, apps);
        SparseArray<String> positions = new SparseArray<>();
        for (int position : adPositions) {
            // Every ad row uses placement 1005, which ControllerTest shows the SDK treats as an
            // InfeedPlacement.
            positions.put(position, "1005");
        }
        adapter.setPlacementPositions(positions);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        assertTrue(Wait.until(() -> list.findViewHolderForAdapterPosition(adPositions[0]) != null));
        return list.findViewHolderForAdapterPosition(adPositions[0]).itemView;
    }

    @Test
    public void adRowIsFilledFromItsPlacementOrCollapsedOnAFailedFetch() throws Exception {
        ViewGroup container = adRow(2).findViewById(R.id.ad_item_container);
        assertTrue(Wait.until(() -> container.getChildCount() == 1));
        // The row's container holds one child, which itself wraps an ImageView.
        assertTrue(((ViewGroup) container.getChildAt(0)).getChildAt(0) instanceof ImageView);

        // From here on, the SDK's address is one the tests expect a call to fail on, so the second
        // row's fetch fails.
        System.setProperty(AdServerStub.SDK_URL_PROPERTY, "http://127.0.0.1:1/srv");
        View row = adRow(2);
        assertTrue(Wait.until(() -> row.getLayoutParams().height == 0));
    }

    @Test
    public void adRowsAtTheTopAndBetweenAppsLeaveEveryAppShown() throws Exception {
        RecyclerView list = (RecyclerView) adRow(0, 2).getParent();
        // Four apps plus ad rows at 0 and 2 make six items. Counting through, app0 is at 1, app1
        // at 3, app2 at 4 and app3 at 5.
        assertEquals(6, list.getAdapter().getItemCount());
        assertNotNull(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ad_item_container));
        assertEquals("app1", ((TextView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.app_name)).getText());
        assertEquals("app3", ((TextView) list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.app_name)).getText());
    }
}
