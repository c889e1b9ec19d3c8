/*
 * Shows a list of in-app products priced by Google Play billing and starts a purchase for the one
 * the user picks. Loading happens in two stages: LoadTask fetches Product records from the server,
 * and their outerId values become sku ids. BillingManager then queries Play for the matching
 * SkuDetails, which fill the shared skuDetails list. SkuAdapter renders that list and writes the
 * user's choice into selectedSku, which purchase() resolves back to SkuDetails through
 * findSkuDetails. A failure in either stage hides the content and shows errorView, and tapping it
 * reruns loadSkus; a successful payment callback opens PurchaseSuccessDialog.
 */
package bravevex.lonicera.activity.vip;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Product;
import bravevex.lonicera.net.vip.LoadTask;
import bravevex.lonicera.pay.BillingManager;
import bravevex.lonicera.pay.PaymentListener;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.LongUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class GoogleOrderActivity extends TitleActivity {

    private LinearView skuListView;

    private TextView purchaseView;

    TextView errorView;

    View contentView;

    SkuAdapter skuAdapter;

    BillingManager billingManager;

    /**
     * SkuDetails from the latest Play query, sorted by numeric sku id in descending order; the
     * adapter, findSkuDetails and purchase() all read this same list.
     */
    List<SkuDetails> skuDetails = new ArrayList<>();

    /**
     * Sku id of the checked row, or null when nothing is chosen; it is saved across recreation
     * under the key "selectedSku".
     */
    String selectedSku = null;

    private PurchaseSuccessDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_google);

        // The payment listener is set before any purchase can be launched, so a successful payment
        // always reaches showProgress.
        billingManager = new BillingManager((LoniceraApplication) getApplication());
        billingManager.setPaymentListener(new PaymentListener() {
            @Override
            public void onPaymentSuccess() {
                showProgress();
            }
        });

        restoreState(savedInstanceState);
        // Views are set up before loadSkus because the load's callbacks write to errorView,
        // contentView and skuAdapter.
        initViews();
        loadSkus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here stops the dialog from outliving the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedSku", selectedSku);
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.vip_purchase_vip);

        findViewById(R.id.terms_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openVipTerms(GoogleOrderActivity.this);
            }
        });

        skuListView = (LinearView) findViewById(R.id.sku_lv);

        purchaseView = (TextView) findViewById(R.id.purchase_tv);
        purchaseView.setBackground(DrawableFactory.createGreenButtonBackground());
        purchaseView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                purchase();
            }
        });

        errorView = (TextView) findViewById(R.id.error_tv);
        errorView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                loadSkus();
            }
        });
        contentView = findViewById(R.id.content_ll);

        // A one-pixel divider spanning the row width, inset 16dp on the left and 10dp on the
        // right.
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerLp.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        dividerLp.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 10);
        skuListView.setDividerLayoutParams(dividerLp);
        skuListView.setDividerEnabled(true);
        skuListView.setDividerResource(R.color.skin_content_divider);

        skuAdapter = new SkuAdapter();
        skuListView.setAdapter(skuAdapter);
    }

    private void purchase() {
        // A null or stale selection makes findSkuDetails return null, so the user gets a hint and
        // no purchase is launched.
        SkuDetails skuDetails = findSkuDetails(selectedSku);
        if (skuDetails == null) {
            showToastRes(R.string.vip_select_subscription_hint);
            return;
        }

        billingManager.launchPurchase(this, skuDetails);
    }

    private void loadSkus() {
        LoadTask task = new LoadTask();
        task.setCallback(task.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                contentView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onSuccess(int code, List<Product> skus) {
                // A non-200 code, a null list and an empty list all count as failure, since there
                // would be no sku ids to query.
                if (code != HttpURLConnection.HTTP_OK || skus == null || skus.isEmpty()) {
                    contentView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }

                List<String> skuIds = new ArrayList<>();
                for (int i = 0; i < skus.size(); i++) {
                    // Each product's outerId becomes a Play sku id; the comparator below relies on
                    // these ids being numeric.
                    skuIds.add(String.valueOf(skus.get(i).outerId));
                }

                // The wait dialog is shown again to cover the Play query; the listener below
                // dismisses it once Play answers.
                showWaitDialog();
                // "inapp" asks Play for one-time products rather than subscriptions.
                billingManager.querySkuDetails("inapp", skuIds, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
                        dismissWaitDialog();
                        // Any nonzero response code is treated as failure.
                        if (result.getResponseCode() != 0) {
                            contentView.setVisibility(View.GONE);
                            errorView.setVisibility(View.VISIBLE);
                            return;
                        }

                        if (details == null || details.isEmpty()) {
                            contentView.setVisibility(View.GONE);
                            errorView.setVisibility(View.VISIBLE);
                            return;
                        }

                        contentView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);

                        // The contents are replaced in place rather than the field reassigned,
                        // because the adapter reads this same list.
                        skuDetails.clear();
                        skuDetails.addAll(details);
                        // Highest numeric sku id first
                        Collections.sort(skuDetails, new Comparator<SkuDetails>() {
                            @Override
                            public int compare(SkuDetails o1, SkuDetails o2) {
                                // Each sku id must parse as a long, or Long.valueOf throws
                                // NumberFormatException. The negation gives descending order, so
                                // "12" sorts before "3", unlike string order.
                                return -LongUtils.compareLongs(Long.valueOf(o1.getSku()), Long.valueOf(o2.getSku()));
                            }
                        });

                        // A selection that still exists after a reload is kept; otherwise the
                        // first sku is picked, which is the highest id, so ids 3 and 12 select 12.
                        if (findSkuDetails(selectedSku) == null) {
                            selectedSku = skuDetails.get(0).getSku();
                        }

                        skuAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        // Both panels are hidden while loading, so a retry starts from a blank screen; the wait
        // dialog is dismissed in onFinish.
        errorView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        showWaitDialog();
        TaskExecutor.execute(task);
    }

    private void showProgress() {
        // A success callback can arrive while the activity is finishing, and the dialog is then
        // not shown.
        if (isFinishing()) {
            return;
        }

        // The dialog is created once and reused, so repeated success callbacks show the same
        // instance.
        if (progressDialog == null) {
            progressDialog = new PurchaseSuccessDialog(this);
        }
        progressDialog.show();
    }

    private void restoreState(Bundle savedInstanceState) {
        selectedSku = null;
        if (savedInstanceState != null) {
            selectedSku = savedInstanceState.getString("selectedSku", null);
        }

        // A saved id is kept only if it matches a loaded sku; findSkuDetails returns null for a
        // null id or an empty list.
        if (findSkuDetails(selectedSku) == null) {
            selectedSku = null;
        }
    }

    // Cuts the text off at the first '(' if one follows the start
    private String stripSkuSuffix(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return sku;
        }

        // For example, "Gold (App)" gives "Gold " with its trailing space kept; "(x)" has pos 0
        // and is returned whole, as is a title with no '('.
        int pos = sku.indexOf('(');
        if (pos <= 0) {
            return sku;
        }

        return sku.substring(0, pos);
    }

    final SkuDetails findSkuDetails(String sku) {
        if (skuDetails == null || skuDetails.isEmpty()) {
            return null;
        }

        // A linear scan by exact sku id; a null sku never matches because equals(null) is false.
        for (int i = 0; i < skuDetails.size(); i++) {
            SkuDetails details = skuDetails.get(i);
            if (details.getSku().equals(sku)) {
                return details;
            }
        }

        return null;
    }

    /**
     * Rows are drawn from skuDetails, and clicks write selectedSku; this is the only place in the
     * class that changes the selection after a load.
     */
    class SkuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return skuDetails.size();
        }

        @Override
        public Object getItem(int position) {
            return skuDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, and the passed convertView is not reused.
            convertView = LayoutInflater.from(GoogleOrderActivity.this).inflate(R.layout.order_google_sku_item, null);
            final SkuDetails sku = skuDetails.get(position);

            TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);
            TextView descView = (TextView) convertView.findViewById(R.id.desc_tv);
            TextView priceView = (TextView) convertView.findViewById(R.id.price_tv);
            ImageView checkView = (ImageView) convertView.findViewById(R.id.check_iv);

            checkView.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
            nameView.setText(stripSkuSuffix(sku.getTitle()));
            descView.setText(sku.getDescription());
            priceView.setText(sku.getPrice());
            // Only the row whose sku equals selectedSku gets the _015 drawable; every other row
            // gets _000.
            checkView.setImageResource(sku.getSku().equals(selectedSku) ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedSku = sku.getSku();
                    // The whole list is redrawn so that the previously checked row loses its mark.
                    skuAdapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

}
