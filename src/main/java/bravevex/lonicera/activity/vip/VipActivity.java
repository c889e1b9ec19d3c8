/*
 * Shows the VIP purchase screen: a grid of member benefits, a swipeable pager of products to buy,
 * and a redeem-code entry. onCreate builds the views, sets up the status bar, creates the payers
 * for the active channel and then loads products. AppConfig.channel picks one of two paths. On the
 * China path, server products are sorted by sortOrder and paid through a WeChat or Alipay chooser
 * dialog. On the Google path, server products are kept in inAppProducts, their IDs are queried
 * through googlePayer, and each page takes its text from the matching server product. pageItems
 * and currentIndex are the shared state that the pager, the empty state and the pay button all
 * read.
 */
package bravevex.lonicera.activity.vip;


import bravevex.lonicera.R;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.appactivity.RedeemResult;
import bravevex.lonicera.widget.CircleIndicator;
import bravevex.lonicera.widget.MonoLinearView;
import bravevex.lonicera.widget.RoundedImageView;
import bravevex.lonicera.widget.UserAgreementView;

import unnamed.ActionCallback;
import bravevex.lonicera.ActivityNavigator;
import unnamed.AlipayPayer;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.widget.CardPageTransformer;
import bravevex.lonicera.widget.ThrottledClickListener;
import unnamed.DataManager;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import unnamed.GooglePayer;
import bravevex.lonicera.util.LocaleUtils2;
import unnamed.LoadTask;
import bravevex.lonicera.widget.WaitDialog;
import bravevex.lonicera.util.LongUtils;
import bravevex.lonicera.AppConfig;
import bravevex.lonicera.widget.OptionDialog;
import unnamed.PriceInfo;
import unnamed.ProductInfo;
import unnamed.ProductsQueryCallback;
import unnamed.RedeemRequest;
import bravevex.lonicera.util.KeyboardUtils;
import unnamed.TaskBase;
import bravevex.lonicera.widget.EditDialog;
import unnamed.TypeRegistry;
import unnamed.ChinaProduct;
import unnamed.WechatPayer;

/**
 * VIP开通界面
 *
 */
public class VipActivity extends BaseActivity {
	/**
	 * Built once when the class loads and shared by every instance; an entry's position in this
	 * list is the index the feature grid passes to openVipRight.
	 */
	public static final List<ProductItem> products = buildProducts();

	public CircleIndicator circleIndicator;
	public ViewPager viewPager;
	/**
	 * Holds ChinaProduct objects on the China channel or ProductInfo objects otherwise, never a
	 * mix from one load; a successful load replaces the whole list.
	 */
	public final List pageItems = new ArrayList();
	/**
	 * Written only by onPageSelected, so it names the page the user last settled on;
	 * purchaseSelected uses it as the index into pageItems.
	 */
	public int currentIndex = 0;
	/**
	 * initPayers creates only the payers for the active channel, so the other channel's payers
	 * stay null for the activity's lifetime.
	 */
	public WechatPayer wechatPayer = null;
	public AlipayPayer alipayPayer = null;
	public GooglePayer googlePayer = null;
	/**
	 * The payment-method chooser; showPurchaseDialog dismisses and replaces it on each call, so at
	 * most one is open.
	 */
	public OptionDialog dialog;
	public UserAgreementView agreementView;
	/**
	 * Server product list kept on the Google path so findProduct can swap Play titles for server
	 * names by matching IDs.
	 */
	public final List<ChinaProduct> inAppProducts = new ArrayList<ChinaProduct>();
	public View emptyView;
	public TextView emptyText;
	/**
	 * Created lazily by showLoadingDialog and shared by all payers.
	 */
	public WaitDialog loadingDialog;

	/**
	 * Returns 23 entries in display order. Some icons repeat: entry 13 reuses feature_06, entries
	 * 15 and 16 reuse feature_04, and entry 17 reuses feature_03. Reordering entries changes which
	 * detail page a tap opens, because the grid passes list positions.
	 */
	public static List<ProductItem> buildProducts() {
		final List<ProductItem> items = new ArrayList<ProductItem>();
		items.add(new ProductItem(R.drawable.ic_vip_feature_01,
				R.string.vip_feature_01_title,
				R.string.vip_feature_01_desc,
				R.string.vip_feature_01_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_02,
				R.string.vip_feature_02_title,
				R.string.vip_feature_02_desc,
				R.string.vip_feature_02_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_03,
				R.string.vip_feature_03_title,
				R.string.vip_feature_03_desc,
				R.string.vip_feature_03_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_04,
				R.string.vip_feature_04_title,
				R.string.vip_feature_04_desc,
				R.string.vip_feature_04_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_05,
				R.string.vip_feature_05_title,
				R.string.vip_feature_05_desc,
				R.string.vip_feature_05_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_06,
				R.string.vip_feature_06_title,
				R.string.vip_feature_06_desc,
				R.string.vip_feature_06_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_07,
				R.string.vip_feature_07_title,
				R.string.vip_feature_07_desc,
				R.string.vip_feature_07_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_08,
				R.string.vip_feature_08_title,
				R.string.vip_feature_08_desc,
				R.string.vip_feature_08_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_09,
				R.string.vip_feature_09_title,
				R.string.vip_feature_09_desc,
				R.string.vip_feature_09_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_10,
				R.string.vip_feature_10_title,
				R.string.vip_feature_10_desc,
				R.string.vip_feature_10_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_11,
				R.string.vip_feature_11_title,
				R.string.vip_feature_11_desc,
				R.string.vip_feature_11_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_12,
				R.string.vip_feature_12_title,
				R.string.vip_feature_12_desc,
				R.string.vip_feature_12_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_06,
				R.string.vip_feature_13_title,
				R.string.vip_feature_13_desc,
				R.string.vip_feature_13_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_13,
				R.string.vip_feature_14_title,
				R.string.vip_feature_14_desc,
				R.string.vip_feature_14_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_04,
				R.string.vip_feature_15_title,
				R.string.vip_feature_15_desc,
				R.string.vip_feature_15_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_04,
				R.string.vip_feature_16_title,
				R.string.vip_feature_16_desc,
				R.string.vip_feature_16_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_03,
				R.string.vip_feature_17_title,
				R.string.vip_feature_17_desc,
				R.string.vip_feature_17_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_14,
				R.string.vip_feature_18_title,
				R.string.vip_feature_18_desc,
				R.string.vip_feature_18_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_15,
				R.string.vip_feature_19_title,
				R.string.vip_feature_19_desc,
				R.string.vip_feature_19_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_16,
				R.string.vip_feature_20_title,
				R.string.vip_feature_20_desc,
				R.string.vip_feature_20_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_17,
				R.string.vip_feature_21_title,
				R.string.vip_feature_21_desc,
				R.string.vip_feature_21_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_18,
				R.string.vip_feature_22_title,
				R.string.vip_feature_22_desc,
				R.string.vip_feature_22_detail
		));
		items.add(new ProductItem(R.drawable.ic_vip_feature_19,
				R.string.vip_feature_23_title,
				R.string.vip_feature_23_desc,
				R.string.vip_feature_23_detail
		));
		return items;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);

		// Views must exist before loadProducts, because its callbacks touch viewPager,
		// circleIndicator and emptyView. Payers must exist too, because the Google path calls
		// googlePayer.queryProducts.
		initViews();

		setupStatusBar();

		initPayers();

		loadProducts();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning from the payment screen ends the wait for that payment.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing and clearing both dialogs here keeps no dialog window tied to the destroyed
		// activity.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void applyTopMargin() {
		// The new params hold only the status bar height as a top margin, which pushes the title
		// below the transparent status bar that setupStatusBar lets content draw under. They are
		// LinearLayout params, so title_layout is expected to sit in a LinearLayout, and any
		// margins set in the layout file are replaced.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = KeyboardUtils.getStatusBarHeight(this);
		View contentLayout = findViewById(R.id.title_layout);
		contentLayout.setLayoutParams(params);
	}

	private void initViews() {
		findViewById(R.id.back_iv).setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				finish();
			}
		});

		findViewById(R.id.redeem_tv).setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				showInputDialog(R.string.redeem_code,
						formatString(R.string.please_input, R.string.redeem_code_name),
						1024,
						null,
						R.string.ok,
						new EditDialog.TextInputListener() {
					@Override
					public void onInput(String text) {
						// Null or empty input is ignored. Whitespace-only input passes this check,
						// and after trim it is submitted as an empty code.
						if (TextUtils.isEmpty(text)) {
							return;
						}
						submitRedeemCode(text.trim());
					}
				});
			}
		});

		agreementView = (UserAgreementView) findViewById(R.id.agreement_view);
		agreementView.setVIP(true);
		agreementView.setActivity(this);

		Button payButton = (Button) findViewById(R.id.pay_btn);
		payButton.setBackground(DrawableFactory.createGreenButtonBackground());
		payButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// Purchase runs only through runIfAgreed, so nothing is bought unless the
				// agreement view allows it.
				agreementView.runIfAgreed(new Runnable() {
					@Override
					public void run() {
						purchaseSelected();
					}
				});
			}
		});

		MonoLinearView list = (MonoLinearView) findViewById(R.id.feature_view);
		list.setColumnCount(3);
		list.setAdapter(new ProductListAdapter(products));
		list.setDividerVertical(DensityUtils.dpToPx(this, 24.0f));

		RoundedImageView giftImageView = (RoundedImageView) findViewById(R.id.empty_iv);
		giftImageView.setRadius(DensityUtils.dpToPx(this, 16.0f));
		giftImageView.setImageResource(R.drawable.vip_card);

		emptyView = findViewById(R.id.empty_layout);
		emptyText = (TextView) findViewById(R.id.empty_tv);
		// Tapping the empty placeholder retries the load for the current channel.
		emptyView.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				loadProducts();
			}
		});

		// These run last in initViews, after the grid, the empty view and the other views have
		// been set up.
		applyTopMargin();
		initViewPager();
		initIndicator();
	}

	private void setupStatusBar() {
		Window window = getWindow();
		// Clearing the translucent flag, drawing content fullscreen under a transparent status bar
		// and enabling bar backgrounds lets the screen show through the bar. applyTopMargin then
		// offsets the title by the same height.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setStatusBarColor(Color.TRANSPARENT);
	}

	public final void loadProducts() {
		// Besides onCreate, this is called from the empty view and from purchaseSelected when no
		// products are loaded.
		if (AppConfig.channel == AppConfig.Channel.CHINA) {
			loadChinaProducts();
		} else {
			loadGoogleProducts();
		}
	}

	public final void loadGoogleProducts() {
		// The same LoadTask type serves both channels; the callback decides how the result is
		// read. showLoading here is paired with hideLoading in the callback's onFinish.
		LoadTask loadTask = new LoadTask();
		loadTask.setCallback(new GoogleProductsCallback(this, loadTask, this));
		showLoading();
		TaskExecutor.execute(loadTask);
	}

	public final void loadChinaProducts() {
		LoadTask loadTask = new LoadTask();
		loadTask.setCallback(new ChinaProductsCallback(this, loadTask, this));
		showLoading();
		TaskExecutor.execute(loadTask);
	}

	public final void initIndicator() {
		circleIndicator = (CircleIndicator) findViewById(R.id.indicator);
		// The preview height is 45% of the screen minus the navigation bar. For example, 2400 px
		// tall with a 120 px navigation bar gives 2280 * 0.45 = 1026. The dot size is capped at 12
		// dp or a tenth of that height, whichever is smaller. At density 3 that is min(36, 102.6)
		// = 36, so the vertical padding becomes 72.
		float previewHeight = (getResources().getDisplayMetrics().heightPixels - KeyboardUtils.getNavigationBarHeight(this)) * 0.45f;
		float dotSize = Math.min(DensityUtils.dpToPx(this, 12.0f), previewHeight * 0.1f);
		// The left padding is 20% of the screen width minus half the indicator's preferred width.
		// With a 1080 px width and a preferred width of 60, that is 216 - 30 = 186.
		int space = (int) (getResources().getDisplayMetrics().widthPixels * 0.2f - circleIndicator.getPreferredWidth() / 2);
		int margin = (int) (dotSize * 2);
		circleIndicator.setPadding(space, margin, 0, margin);
	}

	public final void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		// Passing false keeps ViewPager's normal child drawing order while CardPageTransformer
		// styles each page.
		viewPager.setPageTransformer(false, new CardPageTransformer());
		viewPager.setPageMargin(DensityUtils.dpToPx(this, 16.0f));
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the purchase index and the indicator dot in step with the visible page.
				currentIndex = position;
				circleIndicator.setCurrentIndex(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	public final void initPayers() {
		// Each payer's start listener opens the shared loading dialog, and onResume dismisses it
		// when the user returns from the payment screen.
		if (AppConfig.channel == AppConfig.Channel.CHINA) {
			wechatPayer = new WechatPayer(this);
			wechatPayer.setOnStartListener(new ActionCallback() {
				@Override
				public void onStart() {
					showLoadingDialog();
				}
			});
			alipayPayer = new AlipayPayer(this);
			alipayPayer.setOnStartListener(new ActionCallback() {
				@Override
				public void onStart() {
					showLoadingDialog();
				}
			});
		} else {
			googlePayer = new GooglePayer((LoniceraApplication) getApplication());
			googlePayer.setOnStartListener(new ActionCallback() {
				@Override
				public void onStart() {
					showLoadingDialog();
				}
			});
		}
	}

	public final void purchaseSelected() {
		// A logged-out user gets a toast and the login screen, prefilled with the last account,
		// and no purchase starts.
		if (!getUserInfo().isLoggedIn()) {
			showToast(R.string.login_first);
			ActivityNavigator.openLogin(this, getUserInfo().getLastAccount());
			return;
		}

		// With no products loaded, tapping pay reloads them instead of buying.
		if (pageItems.isEmpty()) {
			loadProducts();
			return;
		}

		Object product = pageItems.get(currentIndex);
		// The item type follows the channel: ChinaProduct opens the WeChat/Alipay chooser, and a
		// ProductInfo goes straight to Google billing.
		if (product instanceof ChinaProduct) {
			showPurchaseDialog((ChinaProduct) product);
		} else {
			googlePayer.purchase(this, (ProductInfo) product);
		}
	}

	public final void updateEmptyState() {
		// Called after every load outcome. The indicator is made INVISIBLE rather than GONE, so it
		// keeps its layout space while the pager and placeholder swap.
		if (pageItems.isEmpty()) {
			viewPager.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			circleIndicator.setVisibility(View.INVISIBLE);
			// Restricted devices on the Google channel get their own empty message; every other
			// case uses the generic one.
			if (KeyboardUtils.isRestrictedDevice(this)
					&& AppConfig.channel == AppConfig.Channel.GOOGLE) {
				emptyText.setText(R.string.vip_empty_google);
			} else {
				emptyText.setText(R.string.vip_empty);
			}
		} else {
			viewPager.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			circleIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 去掉第一个左括号及其后的内容，括号在开头或不存在时原样返回
	 */
	public final String trimAfterBracket(String value) {
		// Examples: "Gold (App)" becomes "Gold " with its trailing space kept, "(App)" has its
		// bracket at index 0 and is returned as is, and text with no bracket hits indexOf's -1 and
		// is unchanged.
		if (TextUtils.isEmpty(value)) {
			return value;
		}

		int index = value.indexOf('(');
		if (index <= 0) {
			return value;
		}
		return value.substring(0, index);
	}

	public final void showPurchaseDialog(final ChinaProduct product) {
		// Any open chooser is dismissed first. Each option's listener captures the product the
		// chooser was opened for, even if the page changes afterwards.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new OptionDialog(this);
		dialog.setShowCloseButton(false);
		dialog.setTitle(R.string.select_pay_method);
		dialog.addOption(getString(R.string.pay_wechat),
				getDrawable(R.drawable.ic_pay_wechat),
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wechatPayer.pay(product);
			}
		});
		dialog.addOption(getString(R.string.pay_alipay),
				getDrawable(R.drawable.ic_pay_alipay),
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alipayPayer.pay(product);
			}
		});
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	public final void showLoadingDialog() {
		// No dialog is shown once the activity is finishing, so none is attached to a window that
		// is going away.
		if (isFinishing()) {
			return;
		}
		// One loading dialog is shared by all payers and reused, and onResume and onDestroy dismiss it.
		if (loadingDialog == null) {
			loadingDialog = new WaitDialog(this);
		}
		loadingDialog.show();
	}

	public final void submitRedeemCode(String redeemCode) {
		// Unlike purchaseSelected, a logged-out user is sent to login without a prefilled account
		// and gets no toast.
		if (!getUserInfo().isLoggedIn()) {
			ActivityNavigator.openLogin(this, null);
			return;
		}

		// The request carries the user's ID and token, a fixed app name and the trimmed code.
		// showLoading is paired with hideLoading in RedeemCodeCallback.onFinish.
		RedeemRequest task = new RedeemRequest();
		task.setUserId(getUserInfo().getUserId());
		task.setToken(getUserInfo().getToken());
		task.setAppName("\u8584\u8377\u8bb0\u8d26");
		task.setCode(redeemCode);
		task.setCallback(new RedeemCodeCallback(this, task, this));
		showLoading();
		TaskExecutor.execute(task);
	}

	/**
	 * Holds only resource IDs. The grid reads the icon, title and description.
	 */
	public static final class ProductItem {
		public int iconRes;
		public int titleRes;
		public int descRes;
		public int detailRes;

		public ProductItem(int iconRes, int titleRes, int descRes, int detailRes) {
			this.iconRes = iconRes;
			this.titleRes = titleRes;
			this.descRes = descRes;
			this.detailRes = detailRes;
		}
	}

	public class ProductListAdapter extends BaseAdapter {
		/**
		 * The adapter keeps its own copy, so later changes to the passed list don't reach the
		 * grid; null or empty input gives a count of zero.
		 */
		public final List<ProductItem> items = new ArrayList<ProductItem>();

		public ProductListAdapter(List<ProductItem> data) {
			if (data != null && !data.isEmpty()) {
				items.addAll(data);
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on each call and convertView is not used.
			View itemView = LayoutInflater.from(VipActivity.this).
					inflate(R.layout.item_vip_feature, null);
			ImageView iconImageView = (ImageView) itemView.findViewById(R.id.icon_iv);
			TextView titleTextView = (TextView) itemView.findViewById(R.id.title_tv);
			TextView descTextView = (TextView) itemView.findViewById(R.id.desc_tv);

			ProductItem item = items.get(position);
			iconImageView.setImageResource(item.iconRes);
			titleTextView.setText(item.titleRes);
			descTextView.setText(item.descRes);
			itemView.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					// The captured position is the entry's index in the products list, which is
					// what openVipRight receives.
					ActivityNavigator.openVipRight(VipActivity.this, position);
				}
			});
			return itemView;
		}
	}

	/**
	 * Reads pageItems directly rather than holding a copy; a new adapter is set after each
	 * successful load.
	 */
	public class ProductPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pageItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(VipActivity.this).inflate(R.layout.item_vip_product, null);
			RoundedImageView imageView = (RoundedImageView) view.findViewById(R.id.card_iv);
			TextView titleTextView = (TextView) view.findViewById(R.id.title_tv);
			TextView descTextView = (TextView) view.findViewById(R.id.content_tv);
			TextView countryTextView = (TextView) view.findViewById(R.id.symbol_tv);
			TextView priceTextView = (TextView) view.findViewById(R.id.price_tv);
			imageView.setRadius(DensityUtils.dpToPx(VipActivity.this, 16.0f));
			imageView.setImageResource(R.drawable.vip_card);

			Object product = pageItems.get(position);
			// China items show the currency symbol looked up by the upper-cased currency code,
			// plus the name and HTML description that match the locale.
			if (product instanceof ChinaProduct) {
				countryTextView.setVisibility(View.VISIBLE);
				ChinaProduct chinaProduct = (ChinaProduct) product;
				PriceInfo priceInfo = DataManager.getInstance().findPriceInfo(getApplicationContext(),
						chinaProduct.currency.toUpperCase());
				if (LocaleUtils2.isChineseLocale(getApplicationContext())) {
					titleTextView.setText(chinaProduct.chineseName);
					descTextView.setText(Html.fromHtml(chinaProduct.chineseDescription));
				} else {
					titleTextView.setText(chinaProduct.englishName);
					descTextView.setText(Html.fromHtml(chinaProduct.englishDescription));
				}
				countryTextView.setText(priceInfo.symbol);
				// salePrice is shown when onSale is true, otherwise the regular price, both
				// formatted with two decimals.
				if (!chinaProduct.onSale) {
					priceTextView.setText(MoneyFormatter.formatNumber(chinaProduct.price, 2));
				} else {
					priceTextView.setText(MoneyFormatter.formatNumber(chinaProduct.salePrice, 2));
				}
			} else {
				countryTextView.setVisibility(View.GONE);
				ProductInfo googleProduct = (ProductInfo) product;
				// Google items hide the symbol view and use Play's formatted one-time price, which
				// already includes currency.
				ChinaProduct originProduct = findProduct(googleProduct);
				priceTextView.setText(((ProductInfo.OneTimeOffer) TypeRegistry.requireNonNull(googleProduct.getOneTimeOffer())).getFormattedPrice());
				// Without a matching server product, Play's title is cut at its first '(' and
				// Play's own description is used; otherwise the server's text for the current
				// locale is used.
				if (originProduct == null) {
					titleTextView.setText(trimAfterBracket(googleProduct.getTitle()));
					descTextView.setText(Html.fromHtml(googleProduct.getDescription()));
				} else {
					if (LocaleUtils2.isChineseLocale(getApplicationContext())) {
						titleTextView.setText(originProduct.chineseName);
						descTextView.setText(Html.fromHtml(originProduct.chineseDescription));
					} else {
						titleTextView.setText(originProduct.englishName);
						descTextView.setText(Html.fromHtml(originProduct.englishDescription));
					}
				}
			}

			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes ViewPager treat every page as changed, so pages are
			// rebuilt rather than reused when the data changes.
			return POSITION_NONE;
		}

		/**
		 * 按商品ID查找与Google商品对应的服务器商品
		 */
		public final ChinaProduct findProduct(ProductInfo googleProduct) {
			// Compares each server ID, as a decimal string, with Play's product ID and returns the
			// first match. An empty list or no match gives null, which makes the page fall back to
			// Play's text.
			if (inAppProducts.isEmpty()) {
				return null;
			}

			for (ChinaProduct chinaProduct : inAppProducts) {
				if (String.valueOf(chinaProduct.id).equals(googleProduct.getProductId())) {
					return chinaProduct;
				}
			}
			return null;
		}
	}

	/**
	 * 请求海外VIP商品的异步任务回调处理
	 */
	private class GoogleProductsCallback extends TaskBase.Callback {
		/**
		 * The callers pass the outer activity, so this refers to the same instance that owns the
		 * views.
		 */
		private final VipActivity activity;

		GoogleProductsCallback(VipActivity activity, LoadTask task, BaseActivity baseActivity) {
			// TaskBase.Callback is an inner class of TaskBase, so the qualified super call makes
			// the given task its enclosing instance.
			task.super(baseActivity);
			this.activity = activity;
		}

		@Override
		public void onFinish() {
			// Ends the loading state started by loadGoogleProducts.
			hideLoading();
		}

		@Override
		public void onResult(int code, Object data) {
			onGoogleProductsLoaded(code, (List) data);
		}

		@Override
		public void onError(int ex) {
			super.onError(ex);
			updateEmptyState();
		}

		private void onGoogleProductsLoaded(int code, List data) {
			// A non-200 code, or null or empty data, leaves pageItems untouched. A failed reload
			// after a success keeps the old pages showing.
			if (code != 200 || data == null || data.isEmpty()) {
				updateEmptyState();
				return;
			}

			// Stored before the Play query, so findProduct can match IDs when the pages are built.
			activity.inAppProducts.clear();
			activity.inAppProducts.addAll(data);

			List<String> inAppProductIds = new ArrayList<String>();
			for (int index = 0; index < data.size(); index++) {
				// Server IDs become the Play product IDs queried, as decimal strings.
				inAppProductIds.add(String.valueOf(((ChinaProduct) data.get(index)).id));
			}

			// This second loading state ends in onProductsQueried.
			activity.showLoading();
			activity.googlePayer.queryProducts("inapp",
					inAppProductIds, new GoogleProductsQueryListener(this));
		}

		private class GoogleProductsQueryListener implements ProductsQueryCallback {
			private final GoogleProductsCallback callback;

			public GoogleProductsQueryListener(GoogleProductsCallback callback) {
				this.callback = callback;
			}

			@Override
			public void onProductsQueried(BillingResult billingResult, List<ProductInfo> products) {
				// Loading is hidden first, so a failed billing response or an empty product list
				// still clears it before the empty state is shown.
				callback.activity.hideLoading();
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					updateEmptyState();
					return;
				}

				if (products.isEmpty()) {
					updateEmptyState();
					return;
				}

				// Play product IDs must parse as longs for this sort. For example, IDs 101, 205
				// and 150 come out as 205, 150, 101.
				Collections.sort(products, new GoogleProductComparator());
				callback.activity.pageItems.clear();
				callback.activity.pageItems.addAll(products);
				// The dot count is set before the new adapter is attached, so the indicator
				// matches the new list.
				callback.activity.circleIndicator.setCount(callback.activity.pageItems.size());
				callback.activity.viewPager.setAdapter(callback.activity.new ProductPagerAdapter());
				updateEmptyState();
			}

			/**
			 * 按商品ID从大到小排序
			 */
			private class GoogleProductComparator implements Comparator<ProductInfo> {
				@Override
				public int compare(ProductInfo first, ProductInfo second) {
					// Negating the ascending comparison gives descending order.
					return -LongUtils.compareLongs(Long.parseLong(first.getProductId()), Long.parseLong(second.getProductId()));
				}
			}
		}
	}

	/**
	 * 请求国内VIP商品的异步任务回调处理
	 */
	private class ChinaProductsCallback extends TaskBase.Callback {
		private final VipActivity activity;

		ChinaProductsCallback(VipActivity activity, LoadTask task, BaseActivity baseActivity) {
			task.super(baseActivity);
			this.activity = activity;
		}

		@Override
		public void onFinish() {
			hideLoading();
		}

		@Override
		public void onResult(int code, Object data) {
			onChinaProductsLoaded(code, (List) data);
		}

		@Override
		public void onError(int ex) {
			super.onError(ex);
			updateEmptyState();
		}

		/**
		 * Same failure rule as the Google path: earlier pages stay in place, and only the
		 * visibility is refreshed.
		 */
		private void onChinaProductsLoaded(int code, List data) {
			if (code != 200 || data == null || data.isEmpty()) {
				updateEmptyState();
				return;
			}

			// Sorts the task's list in place. For example, sortOrder 3, 1, 2 becomes 1, 2, 3.
			// Collections.sort is stable, so equal sortOrder values keep the server's order.
			Collections.sort(data, new ChinaProductComparator());
			activity.pageItems.clear();
			activity.pageItems.addAll(data);
			activity.circleIndicator.setCount(activity.pageItems.size());
			activity.viewPager.setAdapter(activity.new ProductPagerAdapter());
			updateEmptyState();
		}

		private class ChinaProductComparator implements Comparator<ChinaProduct> {
			@Override
			public int compare(ChinaProduct first, ChinaProduct second) {
				// Integer.compare returns the sign without the overflow risk of subtracting the
				// two values.
				return Integer.compare(first.sortOrder, second.sortOrder);
			}
		}
	}

	/**
	 * 使用兑换码升级VIP的异步任务回调处理
	 */
	private class RedeemCodeCallback extends TaskBase.Callback {
		private final VipActivity activity;

		public RedeemCodeCallback(VipActivity activity, RedeemRequest task, BaseActivity baseActivity) {
			// Same qualified super call as the product callbacks, with the redeem request as the
			// enclosing TaskBase.
			task.super(baseActivity);
			this.activity = activity;
		}

		@Override
		public void onFinish() {
			hideLoading();
		}

		@Override
		public void onResult(int code, Object data) {
			onRedeemResult(code, (RedeemResult) data);
		}

		private void onRedeemResult(int code, RedeemResult res) {
			// Only 200 with a non-null result shows the success dialog with the redeemed amount.
			// Codes 471 and 470 each have their own toast, and anything else, including 200 with a
			// null result, shows the generic failure toast.
			if (code == 200 && res != null) {
				showMessageDialog(activity.getString(R.string.redeem_success),
						activity.getString(R.string.redeem_success_message, res.amount));
			} else if (code == 471) {
				activity.showToast(R.string.redeem_error_471);
			} else if (code == 470) {
				activity.showToast(R.string.redeem_error_470);
			} else {
				activity.showToast(R.string.redeem_failed);
			}
		}
	}
}
