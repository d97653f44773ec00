/*
 * Feeds a grid with two fixed tools, each cell an icon over a label. ICONS and LABELS are parallel
 * arrays indexed by position, and getCount takes its size from ICONS. getView fills a recycled or
 * newly inflated cell for that position, using the typeface loaded once in the constructor.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatec.phonecleaner.R;

/**
 * The main screen's tools: History at position 0 and Battery at position 1, each an icon over a
 * label in Roboto-Light.
 */
public class AdapterGridview extends BaseAdapter {
    /**
     * Must stay the same length and order as LABELS, because getCount reads this array and getView
     * indexes both with the same position.
     */
    private static final int[] ICONS = {R.drawable.ic_history, R.drawable.ic_battery};
    private static final int[] LABELS = {R.string.history, R.string.battery};
    private Context context;
    private Typeface typeface;

    public AdapterGridview(Context context) {
        this.context = context;
        // Loaded once here so that every cell reuses it instead of reading the asset for each row.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
    }

    @Override
    public int getCount() {
        return ICONS.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the label's string resource id boxed as an Integer, not the label text.
        return LABELS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the grid offers no view to recycle. A recycled cell has its icon,
        // text and typeface all reset below, so it never keeps the content of an earlier position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.grid_icon)).setImageResource(ICONS[position]);
        TextView label = (TextView) convertView.findViewById(R.id.grid_label);
        label.setText(LABELS[position]);
        label.setTypeface(typeface);
        return convertView;
    }
}
