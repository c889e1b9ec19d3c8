/*
 * Adds, edits or deletes one bill reminder. onCreate runs loadBill before initViews: loadBill
 * reads the "id" extra and, if that bill exists, copies its name, amount, start time and frequency
 * into fields; otherwise it sets defaults and leaves billId at -1. initViews fills the form from
 * those fields and adds a delete action only for an existing bill. validateInput copies the form
 * back into billName and billAmount, which saveNewBill and updateBill then write before refreshing
 * and finishing. The frequency and delete dialogs are built once and reused, and every dialog is
 * dismissed in onDestroy.
 */
package bravevex.lonicera.activity.billreminder;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.db.BillDao;
import bravevex.lonicera.data.bean.Bill;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.TextInputFilter;

/**
 * 账单添加、编辑页面
 *
 */
public class BrEditActivity extends TitleActivity {
    /**
     * -1 means a new bill; initViews treats only values above zero as an existing bill.
     */
    long billId;
    private String billName;
    private double billAmount;
    /**
     * Held in milliseconds here, while stored bills keep seconds.
     */
    long startTime;
    /**
     * One-based position in br_repeat_frequencys, since initViews reads element frequencyIndex -
     * 1; the default 3 selects the third entry.
     */
    int frequencyIndex;

    private EditText nameEdit;
    EditText amountEdit;
    TextView frequencyView;
    TextView dateView;
    ConfirmDialog deleteDialog;
    SingleDateDialog datePickerDialog;
    private ListDialog frequencyDialog;

    private void loadBill() {
        billId = getIntent().getLongExtra("id", -1);
        if (billId < 0) {
            // New bill defaults: the third frequency and the current device time as the start.
            frequencyIndex = 3;

            startTime = System.currentTimeMillis();
            return;
        }
        Bill bill = BillDao.find(getBackupDatabase(), billId);
        if (bill == null) {
            // An id with no matching bill falls back to add mode with the same defaults.
            billId = -1;
            frequencyIndex = 3;
            startTime = System.currentTimeMillis();
            return;
        }
        billName = bill.name;
        billAmount = bill.amount;
        //账单中的时间以秒为单位
        startTime = bill.startTime * 1000L;
        frequencyIndex = bill.repeatType;
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        getTitleView().setBackEnabled(false);
        if (billId > 0) {
            setTitle(R.string.app_edit_reminder);
        } else {
            setTitle(R.string.app_add_bill_reminder);
        }

        if (billId > 0) {
            ImageView deleteIv = addIconAction(R.drawable.ic_delete_black_24dp, 0, null, getString(R.string.br_delete_bill));
            deleteIv.setPadding(DensityUtils.dpToPx(this, 12.0F), 0, DensityUtils.dpToPx(this, 12.0F), 0);
            deleteIv.setColorFilter(getResources().getColor(R.color.white));
            deleteIv.setOnClickListener(new DeleteBillClickListener(this));
        }

        ImageView saveIv = addIconAction(R.drawable.ic_done_white_24dp, 0,
                null, getString(R.string.com_save));
        saveIv.setPadding(DensityUtils.dpToPx(this, 16.0F), 0,
                DensityUtils.dpToPx(this, 16.0F), 0);
        saveIv.setOnClickListener(new SaveBillClickListener(this));

        nameEdit = (EditText) findViewById(R.id.bill_name_et);
        // Input passes TextInputFilter and is then capped at 32 characters.
        nameEdit.setFilters(new InputFilter[]{new TextInputFilter(), new InputFilter.LengthFilter(32)});
        frequencyView = (TextView) findViewById(R.id.frequency_tv);
        dateView = (TextView) findViewById(R.id.date_tv);
        amountEdit = (EditText) findViewById(R.id.bill_amount_et);

        frequencyView.setOnClickListener(new FrequencyClickListener(this));
        frequencyView.setOnFocusChangeListener(new FrequencyFocusListener(this));
        dateView.setOnClickListener(new DateClickListener(this));
        dateView.setOnFocusChangeListener(new DateFocusListener(this));
        amountEdit.setOnEditorActionListener(new AmountEditorActionListener(this));

        nameEdit.setText(billName);
        if (billId > 0) {
            // The amount is prefilled only when editing, so a new bill starts with an empty field;
            // an amount of 12.5 shows as "12.5".
            amountEdit.setText(String.valueOf(billAmount));
        }

        // For example, frequencyIndex 3 shows the array element at index 2.
        frequencyView.setText(getResources().getStringArray(R.array.br_repeat_frequencys)[frequencyIndex - 1]);
        dateView.setText(getString(R.string.br_startingon, MoneyFormatter.formatDate(this, startTime)));


    }

    /**
     * 显示频率选择对话框
     */
    final void showFrequencyDialog() {
        // Items and their listeners are added only on first use; listeners get the zero-based
        // position i, while frequencyIndex is one-based.
        if (frequencyDialog == null) {
            frequencyDialog = new ListDialog(this);
            frequencyDialog.setTitle(R.string.br_select_frequency);
            String[] strings = this.getResources().getStringArray(R.array.br_repeat_frequencys);
            for (int i = 0; i < strings.length; i++) {
                frequencyDialog.add(strings[i], new FrequencySelectListener(this, i, strings));
            }
            frequencyDialog.setCancelable(true);
            frequencyDialog.setCanceledOnTouchOutside(true);
            frequencyDialog.show();
        } else {
            frequencyDialog.show();
        }
    }

    /**
     * 验证用户输入数据的合法性
     *
     * @return true：用户输入合法；false：用户输入非法；
     */
    final boolean validateInput() {
        // The trimmed name is stored in the field even if the amount check fails afterwards.
        billName = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(billName)) {
            showToastRes(R.string.br_bill_name_hint);
            nameEdit.requestFocus();
            return false;
        }

        String amountString = amountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(amountString)) {
            showToastRes(R.string.br_bill_amount_hint);
            amountEdit.requestFocus();
            return false;
        }

        // A leading currency symbol is removed and then the commas, so "$1,234.50" becomes
        // "1,234.50" and then "1234.50" before parsing.
        String currencySymbol = getCurrentCurrencySymbol();
        if (amountString.startsWith(currencySymbol)) {
            amountString = amountString.substring(currencySymbol.length());
        }

        //消除千位分隔符的状态下再解析数值
        amountString = amountString.replaceAll("\\,", "");
        try {
            // true is returned only after billAmount is set; on a parse failure the field keeps
            // its previous value.
            billAmount = Double.valueOf(amountString);
            return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            showToastRes(R.string.br_bill_amount_hint);
            amountEdit.requestFocus();
            return false;
        }
    }

    /**
     * 保存新账单
     */
    final void saveNewBill() {
        // The start time is divided back to seconds, truncating milliseconds, and the frequency is
        // narrowed to a byte; the new id comes from BillDao.nextId.
        Bill bill = new Bill(BillDao.nextId(getBackupDatabase()), billName, billAmount, (int) (startTime / 1000L), (byte) frequencyIndex);
        BillDao.add(getBackupDatabase(), bill);
        refreshAll(true);
        finish();
    }

    /**
     * 更新原有的账单
     */
    final void updateBill() {
        // Same conversion as saveNewBill, but it keeps the loaded billId so the existing row is
        // replaced.
        Bill bill = new Bill(billId, billName, billAmount, (int) (startTime / 1000L), (byte) frequencyIndex);
        BillDao.update(getBackupDatabase(), bill);
        refreshAll(true);
        finish();
    }

    /**
     * 显示日期选择器
     */
    final void showDatePicker() {
        // Unlike the other dialogs, the date picker is rebuilt each time so that it opens on the
        // current startTime; any earlier one is dismissed first.
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
        }
        datePickerDialog = new SingleDateDialog(this);
        Calendar datePickerCal = Calendar.getInstance();
        datePickerCal.setTimeInMillis(startTime);
        // Calendar.MONTH is zero-based and is passed unchanged.
        datePickerDialog.setDate(datePickerCal.get(Calendar.YEAR), datePickerCal.get(Calendar.MONTH), datePickerCal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setOnDateSetListener(new DateSetListener(this));
        datePickerDialog.show();
    }

    final void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog(this);
            deleteDialog.setMessage(getString(R.string.br_delete_hint));
            deleteDialog.setCancelButton(getString(R.string.app_cancel));
            deleteDialog.setDoneButton(getString(R.string.app_delete), new DeleteConfirmListener(this));

        }
        deleteDialog.show();
    }

    /**
     * The parameter shadows the billId field.
     */
    void deleteBill(long billId) {
        BillDao.delete(getBackupDatabase(), billId);
        refreshAll(true);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.br_edit);

        loadBill();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the activity is destroyed, so none keeps a window that
        // outlives it.
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        if (frequencyDialog != null) {
            frequencyDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume, so each visible span of the page is tracked.
        StatManager.onPageEnd(this, getString(R.string.stat_bill_edit));
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_bill_edit));
    }


}
