/*
 * The view field starts null until code assigns a row to it.
 */
package helpers;

import android.view.View;

/**
 * A running app in a RAM list; the adapters keep the item's row view here.
 */
public class InfoAppOnRam {
    public View view;
}
