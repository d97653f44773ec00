/*
 * Supplies an ArrayAdapter over a list of InfoAppOnRam items, counting and fetching straight from
 * the list it was given and giving each item a single view stored in the item's own view field.
 * Once an item has a view, getView returns that same object and ignores any convertView it is
 * handed.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import helpers.InfoAppOnRam;

import java.util.List;

public class AdapterRam extends ArrayAdapter<InfoAppOnRam> {
    private List<InfoAppOnRam> appsList = null;
    private int textViewResourceId;


    public AdapterRam(Context context, int textViewResourceId,
                      List<InfoAppOnRam> appsList) {
        super(context, textViewResourceId, appsList);
        this.appsList = appsList;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, and getItem then yields null.
        return ((null != appsList) ? appsList.size() : 0);
    }

    @Override
    public InfoAppOnRam getItem(int position) {
        return ((null != appsList) ? appsList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InfoAppOnRam app = null;

        // A position at or past the list end leaves app null, so getView returns null instead of
        // the list throwing.
        if (appsList.size() > position)
            app = appsList.get(position);

        if (null != app) {
            // The first view handed in for an item, or one inflated when none is, is kept and
            // reused for it afterwards
            if (app.view == null) {
                app.view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(textViewResourceId, parent, false);
            }
        }

        return app == null ? null : app.view;

    }
}
