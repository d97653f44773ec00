/*
 * Shows installed apps in a RecyclerView with infeed ad rows mixed in at the adapter positions
 * keyed in mPlacementPositions. getItemViewType picks a row type from those keys,
 * onCreateViewHolder inflates the app or ad layout for it, and onBindViewHolder either fills an
 * app row and ties its checkbox to the InfoApp's selected flag or posts ad work for later. Each ad
 * position requests its ad until one loads; the loaded view is then cached in mAdsMap and reused,
 * and a request or load that fails shrinks the row to zero height. setPlacementPositions swaps the
 * key map without notifying the RecyclerView.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.ads.AdProvider;
import com.calsavex.ads.AdRequest;
import com.calsavex.ads.Controller;
import com.calsavex.ads.InfeedPlacement;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.containers.InfeedAdContainer;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.listeners.AdLoadListener;
import com.calsavex.ads.listeners.AdRequestListener;
import com.fenlatec.phonecleaner.R;

import helpers.InfoApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Ad and data rows share position numbers. getItemCount is the app count plus the ad rows within
 * it, and data rows index appsList by the adapter position less the ad rows before it.
 */
public class AppAdapter extends RecyclerView.Adapter<AppAdapter.BaseHolder> {
    /**
     * Used to build ad views and infeed containers when an ad loads.
     */
    private Context context;
    private List<InfoApp> appsList = null;
    /**
     * Loaded once from assets in the constructor and set on every text field of each bound app
     * row.
     */
    Typeface typeface;
    /**
     * Maps an ad row's adapter position to {ad view, Integer height}. Entries are added only when
     * an ad loads, so a position whose request failed asks again the next time it is bound.
     */
    private HashMap<Integer, Object[]> mAdsMap;
    private static final int TYPE_DATA = 1;
    private static final int TYPE_AD = 0;
    private static final int TYPE_FORM_REGISTER = 2;
    /**
     * Keys are adapter positions of ad rows, counted with ad rows included; values are placement
     * ids handed to Controller.getPlacement. It starts empty, so by default only app rows appear.
     */
    SparseArray<String> mPlacementPositions = new SparseArray<>();


    public AppAdapter(Context context, ArrayList<InfoApp> appsList) {
        this.context = context;
        this.appsList = appsList;
        mAdsMap =  new HashMap<Integer, Object[]>();
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");

    }

    public void setPlacementPositions(SparseArray<String> placementPositions) {
        mPlacementPositions = placementPositions;
    }

    @Override
    public     BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        BaseHolder holder;
        View layout;

        switch (viewType){
            case TYPE_DATA:
                layout = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.item_list_app, parent,false);
                holder = new ViewHolder(layout);
                break;
            case TYPE_FORM_REGISTER:
            case TYPE_AD:
                layout = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.ad_list_item, parent, false);
                holder = new AdHolder(layout);
                break;
            default:
                holder = null;
                layout = null;
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position){

        switch (holder.getItemViewType()){
            case TYPE_DATA:
                // Subtracts the ad rows above this one. With keys 3 and 7, position 8 maps to
                // appsList index 6, position 5 maps to 4, and position 2 stays 2.
                int index = position;
                for (int i = 0; i < mPlacementPositions.size() && mPlacementPositions.keyAt(i) < position; i++) {
                    index--;
                }
                InfoApp data = appsList.get(index);
                ViewHolder viewHolder = (ViewHolder) holder;
                // Rows whose layout has no checkbox are left unbound. The listener is replaced
                // before setChecked so that a recycled holder never writes the new state into the
                // InfoApp it showed before.
                if(viewHolder.check!=null){
                    viewHolder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            data.setSelected(buttonView.isChecked());
                        }
                    });
                    viewHolder.appName.setText(data.getAppname());
                    viewHolder.appName.setTypeface(typeface);
                    viewHolder.fecha.setText(data.getFechaInstalled());
                    viewHolder.fecha.setTypeface(typeface);
                    viewHolder.espacio.setText(data.getEspacioOcupadoCacheCodigo());
                    viewHolder.espacio.setTypeface(typeface);
                    viewHolder.iconview.setImageDrawable(data.getIcon());
                    viewHolder.check.setChecked(data.isSelected());
                }
                break;

            case TYPE_FORM_REGISTER:
            case TYPE_AD:
                // Posting runs the ad work on the UI thread after binding returns, using the
                // position captured at bind time.
                holder.itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            checkAndAttachAdToRow(holder, position);
                        } catch (DioSdkException e) {
                            e.printStackTrace();
                        }
                    }
                });

                break;
        }
    }

    private void hideAdRow(RecyclerView.ViewHolder holder) {
        holder.itemView.getLayoutParams().height = 0;
    }

    /**
     * A cached entry is shown at once; otherwise a request starts, and its callbacks later show or
     * collapse the row.
     */
    private void checkAndAttachAdToRow(BaseHolder holder, int position) throws DioSdkException {
        if (!isViewObtained(position)) {
            try {
                getInFeedAd(holder, position);
            } catch (DioSdkException e) {
                // A synchronous failure to start the request collapses the row.
                setViewHeight(holder, 0);
                e.printStackTrace();
            }
        } else {
            // Slot 0 of an entry holds the view and slot 1 its height.
            displayAd(holder, (View)mAdsMap.get(position)[0], (Integer) mAdsMap.get(position)[1]);
        }
    }

    /**
     * Requests an infeed ad from the placement set for this position. The loaded ad is bound to a
     * new view, which is kept in mAdsMap and shown; no ad collapses the row.
     */
    private void getInFeedAd(final BaseHolder holder, final int position) throws DioSdkException {
        // The placement for this position must be an InfeedPlacement, or the cast throws.
        final InfeedPlacement placement = (InfeedPlacement) Controller.getInstance().getPlacement(mPlacementPositions.get(position));
        final AdRequest adRequest = placement.newAdRequest();
        adRequest.setAdRequestListener(new AdRequestListener() {
            @Override
            public void onAdReceived(AdProvider adProvider) {
                adProvider.setAdLoadListener(new AdLoadListener() {
                    @Override
                    public void onLoaded(Ad ad) {
                        // The container for this request is bound into a fresh view, which is
                        // cached under the position and then shown at wrap-content height.
                        RelativeLayout adView = InfeedAdContainer.getAdView(context);
                        placement.getInfeedContainer(context, adRequest.getId()).bindTo(adView);
                        mAdsMap.put(position, new Object[]{adView, ViewGroup.LayoutParams.WRAP_CONTENT});
                        displayAd(holder, adView, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    @Override
                    public void onFailedToLoad(DIOError error) {
                        setViewHeight(holder, 0);
                    }
                });
                try {
                    // A failure to start loading is only logged, and the row keeps its current
                    // height.
                    adProvider.loadAd();
                } catch (DioSdkException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNoAds(DIOError error) {
                setViewHeight(holder, 0);
            }
        });
        adRequest.requestAd();
    }

    private boolean isViewObtained(int position) {
        return mAdsMap != null && mAdsMap.containsKey(position);
    }

    /**
     * A View may have only one parent, so the ad is detached before being added.
     */
    private void displayAd(BaseHolder holder, View adView, Integer viewHeight) {
        if (adView != null) {
            // Removing all views empties the whole former container, which must be a
            // RelativeLayout. This lets an ad cached for a position move into whichever holder now
            // shows it.
            if (adView.getParent() != null) {
                ((RelativeLayout) adView.getParent()).removeAllViews();
            }
            ((AdHolder)holder).mAdViewContainer.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, viewHeight.intValue());
        } else {
            // A null view collapses the row to zero height.
            setViewHeight(holder, 0);
        }
    }

    private void setViewHeight(RecyclerView.ViewHolder holder, int height) {
        // Valid only for ad rows, since the holder is cast to AdHolder and its params to
        // RecyclerView.LayoutParams. Reassigning the params makes the new height take effect.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) ((AdHolder)holder).itemView.getLayoutParams();
        params.height = height;
        ((AdHolder)holder).itemView.setLayoutParams(params);
    }

    private boolean isAdRendered(int position) {
        return mAdsMap != null && mAdsMap.containsKey(position);
    }

    @Override
    public int getItemViewType(int position) {
        // SparseArray.get returns null for a position with no placement key.
        if (null != mPlacementPositions.get(position)) {
            // A placement at position 0 gives TYPE_FORM_REGISTER, which is made and bound as an
            // ad row.
            return position == 0? TYPE_FORM_REGISTER : TYPE_AD;
        } else {
            return TYPE_DATA;
        }
    }

    @Override
    public int getItemCount() {
        int count = (null != appsList) ? appsList.size() : 0;
        // Placement keys are sorted, so each one within the rows so far adds an ad row.
        for (int i = 0; i < mPlacementPositions.size() && mPlacementPositions.keyAt(i) <= count; i++) {
            count++;
        }
        // With 10 apps and keys 0, 4 and 20, keys 0 and 4 raise count to 11 and then 12, and key
        // 20 is past 12, so 12 rows are returned.
        return count;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they belong to a slot, not to an app or an ad.
        return position;
    }

    /**
     * Common holder type so that one adapter can hold both app rows and ad rows.
     */
    static public class BaseHolder extends RecyclerView.ViewHolder{

        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the app-row views once per inflated layout; check is null when the layout lacks it.
     */
    class ViewHolder extends BaseHolder{
        TextView appName, fecha, espacio;
        ImageView iconview;
        final CheckBox check;
        public ViewHolder(View view){
            super(view);

            appName = (TextView) view.findViewById(R.id.app_name);
            fecha = (TextView) view.findViewById(R.id.fechaInstalled);
            espacio = (TextView) view.findViewById(R.id.espaciOcupado);
            iconview = (ImageView) view.findViewById(R.id.app_icon);
            check = (CheckBox) view.findViewById(R.id.check);

        }
    }

    /**
     * Holds the container that receives ad views in displayAd.
     */
    private static class AdHolder extends BaseHolder  {
        RelativeLayout mAdViewContainer;

        AdHolder(View itemView) {
            super(itemView);
            mAdViewContainer = (RelativeLayout)itemView.findViewById(R.id.ad_item_container);
        }
    }
  /**
   * Holder for an app-style ad row: it makes the row clickable, tints the rating bar's progress
   * drawable yellow and turns off clicks on the call-to-action button itself.
   */
  private static class NativeAdViewHolder extends BaseHolder  {
         public Button ctaButton;
         public TextView appName;
         public ImageView appIcon;
         public RatingBar appRatingBar;

        public NativeAdViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            appIcon = (ImageView) itemView.findViewById(R.id.app_icon);
            appName = (TextView) itemView.findViewById(R.id.app_name);
            appRatingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
            Drawable progressDrawable = appRatingBar.getProgressDrawable();
            DrawableCompat.setTint(progressDrawable, Color.YELLOW);
            ctaButton = (Button) itemView.findViewById(R.id.button_cta);
            ctaButton.setClickable(false);
        }
    }


}
