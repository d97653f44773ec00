package adapters;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;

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
        assertSame(first, adapter.getView(0, second, null));
        assertSame(second, adapter.getView(1, second, null));
        assertNull(adapter.getView(2, new View(context), null));
    }
}
