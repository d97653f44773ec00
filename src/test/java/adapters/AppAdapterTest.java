package adapters;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calsavex.ads.SdkTestBase;
import com.fenlatec.phonecleaner.R;

import helpers.InfoApp;

import java.util.ArrayList;

import org.junit.Test;

import stubs.AdServerStub;
import testing.Wait;

public class AppAdapterTest extends SdkTestBase {

    /** Shows four app rows with an infeed ad row at position 2; returns that row once laid out. */
    private View adRow() throws Exception {
        ArrayList<InfoApp> apps = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            apps.add(new InfoApp("app" + i, "", "", null));
        }
        AppAdapter adapter = new AppAdapter(activity, apps);
        SparseArray<String> positions = new SparseArray<>();
        positions.put(2, "1005");
        adapter.setPlacementPositions(positions);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        assertTrue(Wait.until(() -> list.findViewHolderForAdapterPosition(2) != null));
        return list.findViewHolderForAdapterPosition(2).itemView;
    }

    @Test
    public void adRowIsFilledFromItsPlacementOrCollapsedOnAFailedFetch() throws Exception {
        ViewGroup container = adRow().findViewById(R.id.ad_item_container);
        assertTrue(Wait.until(() -> container.getChildCount() == 1));
        assertTrue(((ViewGroup) container.getChildAt(0)).getChildAt(0) instanceof ImageView);

        System.setProperty(AdServerStub.SDK_URL_PROPERTY, "http://127.0.0.1:1/srv");
        View row = adRow();
        assertTrue(Wait.until(() -> row.getLayoutParams().height == 0));
    }
}
