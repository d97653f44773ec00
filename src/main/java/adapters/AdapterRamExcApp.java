/*
 * Caches views on the items just as AdapterRam does, over an InfoAppOnRam list, but inflates with
 * the Context kept at construction. Count and lookup read the list directly, and a null list
 * counts as empty.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import helpers.InfoAppOnRam;

import java.util.List;

public class AdapterRamExcApp extends ArrayAdapter<InfoAppOnRam> {
    private Context context;
    private List<InfoAppOnRam> appsList = null;
    private int textViewResourceId;


    public AdapterRamExcApp(Context context, int textViewResourceId,
                            List<InfoAppOnRam> appsList) {
        super(context, textViewResourceId, appsList);
        // Kept for LayoutInflater in getView rather than being read back from the ArrayAdapter.
        this.context = context;
        this.appsList = appsList;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public int getCount() {
        return ((null != appsList) ? appsList.size() : 0);
    }

    @Override
    public InfoAppOnRam getItem(int position) {
        return ((null != appsList) ? appsList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so when the list changes it follows the row, not the
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // position must lie within appsList; there is no range check before get.
        InfoAppOnRam app = appsList.get(position);

        // The first view handed in for an item, or one inflated when none is, is kept and reused
        // for it afterwards
        if (app != null && app.view == null) {
            app.view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(textViewResourceId, parent, false);
        }

        return app.view;
    }


}
