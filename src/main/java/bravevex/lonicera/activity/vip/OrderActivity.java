/*
 * Lets the user pick a VIP package and an Alipay or Weixin payment method, then hands the package
 * to the matching payment manager. loadPackages fetches Product records with LoadTask and sorts
 * them into the packages list, which PackageAdapter renders. The two payment methods form a fixed
 * list built in restoreState and rendered by PaymentMethodAdapter. A row click in either adapter
 * writes an id into selectedSubId or selectedMethodId, and purchase() resolves both ids through
 * findPackage and findPaymentMethod before paying. A success callback from either manager shows
 * PurchaseSuccessDialog.
 */
package bravevex.lonicera.activity.vip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Product;
import bravevex.lonicera.net.vip.LoadTask;
import bravevex.lonicera.pay.AlipayManager;
import bravevex.lonicera.pay.PaymentListener;
import bravevex.lonicera.pay.WeixinManager;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class OrderActivity extends TitleActivity {

    private LinearView packageListView;

    /**
     * Products from the last successful load, sorted by ascending displayLevel; they are replaced
     * in place so PackageAdapter keeps reading the same list.
     */
    List<Product> packages = new ArrayList<>();

    PackageAdapter packageAdapter;

    private LinearView methodListView;

    /**
     * A fixed list built in restoreState: id 1 is Alipay and id 2 is Weixin.
     */
    private List<PaymentMethod> paymentMethods = new ArrayList<>();

    private PaymentMethodAdapter methodAdapter;

    private TextView purchaseView;

    TextView errorView;

    View contentView;

    /**
     * productId of the checked package, or -1 when none is checked.
     */
    long selectedSubId = -1;

    /**
     * id of the checked payment method; restoreState replaces the -1 with a listed id.
     */
    private int selectedMethodId = -1;

    private PurchaseSuccessDialog progressDialog;

    private AlipayManager alipayManager;
    private WeixinManager weixinManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order);

        // Both managers get the same listener, so a success from either path shows the same
        // dialog.
        alipayManager = new AlipayManager(this);
        alipayManager.setPaymentListener(new PaymentListener() {
            @Override
            public void onPaymentSuccess() {
                showProgress();
            }
        });

        weixinManager = new WeixinManager(this);
        weixinManager.setPaymentListener(new PaymentListener() {
            @Override
            public void onPaymentSuccess() {
                showProgress();
            }
        });

        // restoreState must run before initViews, because it fills paymentMethods, and
        // methodAdapter is only refreshed later by row clicks.
        restoreState(savedInstanceState);
        initViews();
        loadPackages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both ids are saved under these keys, and restoreState reads them back with -1 as the
        // fallback.
        outState.putLong("selectedSubId", selectedSubId);
        outState.putInt("selectedMethodId", selectedMethodId);
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.vip_purchase_vip);

        findViewById(R.id.terms_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openVipTerms(OrderActivity.this);
            }
        });

        packageListView = (LinearView) findViewById(R.id.package_lv);
        methodListView = (LinearView) findViewById(R.id.method_lv);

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
                loadPackages();
            }
        });
        contentView = findViewById(R.id.content_ll);

        // The same divider params serve both lists: one pixel high, inset 16dp on the left and
        // 10dp on the right.
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerLp.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        dividerLp.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 10);
        packageListView.setDividerLayoutParams(dividerLp);
        packageListView.setDividerEnabled(true);
        packageListView.setDividerResource(R.color.skin_content_divider);
        methodListView.setDividerLayoutParams(dividerLp);
        methodListView.setDividerEnabled(true);
        methodListView.setDividerResource(R.color.skin_content_divider);

        packageAdapter = new PackageAdapter();
        packageListView.setAdapter(packageAdapter);
        methodAdapter = new PaymentMethodAdapter();
        methodListView.setAdapter(methodAdapter);
    }

    private void purchase() {
        // The package is checked before the method, so the user sees the package hint first when
        // neither is valid.
        Product pack = findPackage(selectedSubId);
        if (pack == null) {
            showToastRes(R.string.vip_select_subscription_hint);
            return;
        }

        PaymentMethod method = findPaymentMethod(selectedMethodId);
        if (method == null) {
            showToastRes(R.string.vip_select_payment_method_hint);
            return;
        }

        // Ids map directly to managers, 1 to Alipay and 2 to Weixin; any other id does nothing.
        if (method.id == 1) {
            alipayManager.pay(pack);
        } else if (method.id == 2) {
            weixinManager.pay(pack);
        }
    }

    private void loadPackages() {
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
            protected void onSuccess(int code, List<Product> packages) {
                // Content is shown only for a 200 code with a non-empty list; anything else shows
                // errorView, and tapping it retries.
                if (code == HttpURLConnection.HTTP_OK && packages != null && !packages.isEmpty()) {
                    contentView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);

                    // The callback parameter shadows the field, so the field is reached through
                    // OrderActivity.this.
                    OrderActivity.this.packages.clear();
                    OrderActivity.this.packages.addAll(packages);
                    // Sorts in ascending displayLevel, so levels 3, 1, 2 become 1, 2, 3.
                    Collections.sort(OrderActivity.this.packages, new Comparator<Product>() {
                        @Override
                        public int compare(Product o1, Product o2) {
                            return Integer.compare(o1.displayLevel, o2.displayLevel);
                        }
                    });

                    // A selection still present after a reload is kept; otherwise the package with
                    // the lowest displayLevel is preselected.
                    if (findPackage(selectedSubId) == null) {
                        selectedSubId = OrderActivity.this.packages.get(0).productId;
                    }
                    packageAdapter.notifyDataSetChanged();
                } else {
                    contentView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Both panels are hidden during the load, and the wait dialog shown here is dismissed in
        // onFinish.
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

        // The dialog is created once and reused for later success callbacks.
        if (progressDialog == null) {
            progressDialog = new PurchaseSuccessDialog(this);
        }
        progressDialog.show();
    }

    private Product findPackage(long id) {
        if (packages == null || packages.isEmpty()) {
            return null;
        }

        // A linear scan by productId; -1 matches only a product whose id is -1.
        for (int i = 0; i < packages.size(); i++) {
            Product sub = packages.get(i);
            if (sub.productId == id) {
                return sub;
            }
        }

        return null;
    }

    private void restoreState(Bundle savedInstanceState) {
        // Both ids are reset first, so a null bundle leaves the defaults in place.
        selectedMethodId = -1;
        selectedSubId = -1;

        paymentMethods.clear();
        paymentMethods.add(new PaymentMethod(1, R.drawable.ic_pay_alipay, R.string.vip_payment_method_alipay));
        paymentMethods.add(new PaymentMethod(2, R.drawable.ic_pay_weixin, R.string.vip_payment_method_weixin));

        if (savedInstanceState != null) {
            selectedSubId = savedInstanceState.getLong("selectedSubId", -1);
            selectedMethodId = savedInstanceState.getInt("selectedMethodId", -1);
        }

        if (findPackage(selectedSubId) == null) {
            selectedSubId = -1;
        }

        // An unknown or missing saved method falls back to the first entry, id 1, so a method is
        // always preselected.
        if (findPaymentMethod(selectedMethodId) == null) {
            selectedMethodId = paymentMethods.get(0).id;
        }
    }

    private PaymentMethod findPaymentMethod(int id) {
        if (paymentMethods == null || paymentMethods.isEmpty()) {
            return null;
        }

        for (int i = 0; i < paymentMethods.size(); i++) {
            PaymentMethod method = paymentMethods.get(i);
            if (method.id == id) {
                return method;
            }
        }

        return null;
    }

    class PackageAdapter extends BaseAdapter {

        /**
         * In a Chinese locale the result is the fraction paid times ten, to one decimal: price 100
         * and discountPrice 80 give 8.0. Otherwise it is the fraction saved, rounded to two places
         * and formatted as a percent with no decimals: the same prices give 0.2, shown as a
         * percent.
         */
        private String calcDiscountText(double price, double discountPrice) {
            if (LocaleUtils2.isChineseLocale(getApplicationContext())) {
                String discount = DecimalUtils.formatNumber(discountPrice * 10 / price, 1);
                return getString(R.string.vip_discount, discount);
            } else {
                double discount = DecimalUtils.roundScale(1 - discountPrice / price, 2);
                return getString(R.string.vip_discount, MoneyFormatter.formatPercent(discount, 0, false));
            }
        }

        @Override
        public int getCount() {
            return packages.size();
        }

        @Override
        public Object getItem(int position) {
            return packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, and the passed convertView is not reused.
            convertView = LayoutInflater.from(OrderActivity.this).inflate(R.layout.order_package_item, null);
            final Product pack = packages.get(position);

            TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);
            TextView discountView = (TextView) convertView.findViewById(R.id.discount_tv);
            TextView priceView = (TextView) convertView.findViewById(R.id.price_tv);
            ImageView checkView = (ImageView) convertView.findViewById(R.id.check_iv);

            checkView.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

            // currencyCode is upper-cased before the lookup, so "cny" and "CNY" resolve to the
            // same currency.
            Currency currency = CurrencyRepository.getByCode(getApplicationContext(), pack.currencyCode.toUpperCase());

            // The name follows the same locale test that calcDiscountText uses.
            nameView.setText(LocaleUtils2.isChineseLocale(getApplicationContext()) ? pack.chineseName : pack.englishName);
            // Discounted packages show discountPrice with a discount label; the others show the
            // full price and hide the label.
            if (!pack.hasDiscount) {
                priceView.setText(MoneyFormatter.format(getApplicationContext(), pack.price, 2, currency.symbol));
                discountView.setVisibility(View.GONE);
            } else {
                priceView.setText(MoneyFormatter.format(getApplicationContext(), pack.discountPrice, 2, currency.symbol));
                discountView.setVisibility(View.VISIBLE);
                discountView.setText(calcDiscountText(pack.price, pack.discountPrice));
            }
            // Only the package whose productId equals selectedSubId gets the _015 drawable.
            checkView.setImageResource(pack.productId == selectedSubId ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedSubId = pack.productId;
                    // The whole list is redrawn so that the previously checked row loses its mark.
                    packageAdapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * id selects the payment manager in purchase(); the two resource ids only drive the row's icon
     * and label.
     */
    private class PaymentMethod {
        public int id;
        public int iconResId;
        public int nameResId;

        PaymentMethod(int id, int iconResId, int nameResId) {
            this.id = id;
            this.iconResId = iconResId;
            this.nameResId = nameResId;
        }
    }

    private class PaymentMethodAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return paymentMethods.size();
        }

        @Override
        public Object getItem(int position) {
            return paymentMethods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = LayoutInflater.from(OrderActivity.this).inflate(R.layout.order_payment_method_item, null);
            final PaymentMethod method = paymentMethods.get(position);

            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon_iv);
            TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);
            ImageView checkView = (ImageView) convertView.findViewById(R.id.check_iv);

            checkView.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

            iconView.setImageResource(method.iconResId);
            nameView.setText(method.nameResId);
            // Only the method whose id equals selectedMethodId gets the _015 drawable; every other
            // row gets _000.
            checkView.setImageResource(selectedMethodId == method.id ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedMethodId = method.id;
                    // Only the method list is redrawn; the package selection is left unchanged.
                    methodAdapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

}
