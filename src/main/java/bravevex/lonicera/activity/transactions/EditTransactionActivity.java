/*
 * Shows one stored expense, income or transfer record and lets each field be edited in place,
 * writing each change straight to the backup database. The record id comes from saved state or the
 * launching intent. onPageRefresh reloads the record, its linked handling-charge record and its
 * image paths, and updateViews then fills the rows, shows or hides them by record type and
 * preferences, and tidies the dividers. Each row opens its own dialog; on a confirmed change the
 * handler mutates the shared transaction field, persists it through TransactionDao, usually
 * records the change through ChangeRecorder, and calls refreshAll(true). Deleting removes the
 * record and its charge in one database transaction and closes the screen.
 */
package bravevex.lonicera.activity.transactions;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.android.sdk.cache.OnPermissionCallback;
import bravevex.android.sdk.imagepicker.ImageSourceDialog;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.activity.account.AccountSelectDialog;
import bravevex.lonicera.activity.repayment.CategorySelectDialog;
import bravevex.lonicera.activity.tag.TagSelectDialog;
import bravevex.lonicera.activity.transactions.add.ImageAttrView;
import bravevex.lonicera.data.dao.AttachmentDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.dao.TransactionLinkDao;
import bravevex.lonicera.files.AttachDirs;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.EntityKind;
import bravevex.lonicera.model.HandlingChargeType;
import bravevex.lonicera.model.Merchant;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.UriUtils;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.AutoLinefeedLayout;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.EditRateDialog;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.TimePickerDialog;

import net.simonvt.timepicker.TimePicker;

/**
 * 编辑收支记录
 */
public class EditTransactionActivity extends TitleActivity {
    /**
     * Parent of the field rows. updateDividers walks its direct children in order, so divider
     * views have to sit as siblings between the rows they separate for that pass to work.
     */
    private LinearLayout contentLayout;
    /**
     * Handling-charge row, made visible only for a transfer with a linked charge record; its click
     * handler reads transaction.linkedTransaction without a null check and relies on that
     * visibility rule.
     */
    private LinearLayout chargeLayout;

    /**
     * id为-1表示未设置
     */
    private long transactionId;
    /**
     * Record currently shown, replaced by each onPageRefresh. It stays null until a load succeeds
     * and becomes null when the id is not found, which is why nearly every handler starts with a
     * null check. Handlers change it in place and then write the whole object back.
     */
    private Transaction transaction;

    /**
     * Dialogs live in fields so that a new click can dismiss the previous instance before building
     * another, and so onDestroy can dismiss any that are still showing.
     */
    private AccountSelectDialog accountDialog;

    private CategoryPickerDialog categoryPickerDialog;
    private SingleDateDialog dateDialog;
    private TimePickerDialog timeDialog;
    private ConfirmDialog2 deleteDialog;
    private AmountDialog amountDialog;
    private EditRateDialog editRateDialog;

    /**
     * Dividers between rows. The visibility that updateViews and the type-specific methods give
     * them is only a first pass; updateDividers overrides it afterwards from the final set of
     * visible rows.
     */
    private View projectDivider;
    private View merchantDivider;
    private View tagDivider;
    private View chargeDivider;
    private View baseRateDivider;

    private LinearLayout baseRateLayout;
    private LinearLayout dateLayout;
    private LinearLayout accountLayout;
    private LinearLayout outAccountLayout;
    private LinearLayout inAccountLayout;
    private LinearLayout timeLayout;
    private LinearLayout notesLayout;
    private LinearLayout tagsLayout;
    private LinearLayout categoryLayout;
    private LinearLayout merchantLayout;
    private LinearLayout projectLayout;
    /**
     * The outer row appears only for expenses; the inner content view is the clickable part, and
     * it flips transaction.checked.
     */
    private LinearLayout notBudgetContentLayout;
    private LinearLayout notBudgetLayout;
    /**
     * The outer row follows the display-recorded preference; the inner content view flips
     * transaction.included.
     */
    private LinearLayout recordedLayout;
    private LinearLayout recordedContentLayout;
    /**
     * Blender and repayment rows are read-only here: clicking them only shows a not-editable
     * toast.
     */
    private LinearLayout blenderLayout;
    private LinearLayout accountRateLayout;
    private LinearLayout outRateLayout;
    private LinearLayout inRateLayout;
    private LinearLayout repaymentLayout;

    private TextView dateText;
    private TextView timeText;
    private TextView accountText;
    private TextView outAccountText;
    private TextView inAccountText;
    private TextView chargeText;
    private TextView baseRateText;
    private TextView accountRateText;
    private TextView outRateText;
    private TextView inRateText;
    private TextView notesText;
    private TextView tagsText;
    private TextView categoryText;
    private TextView merchantText;
    private TextView projectText;
    private TextView blenderNameText;
    private TextView blenderValueText;
    private TextView repaymentValueText;

    private View accountDivider;
    private View outAccountDivider;
    private View inAccountDivider;
    private View timeDivider;
    private View accountRateDivider;
    private View outRateDivider;
    private View inRateDivider;
    private View blenderDivider;
    private View repaymentDivider;

    private ImageView notBudgetIcon;
    private ImageView recordedIcon;

    /**
     * Wrapping container with one inflated chip per tag; tagsText is the placeholder shown in its
     * place when the record has no tags.
     */
    private AutoLinefeedLayout tagsLine;

    private ProjectSelectDialog projectDialog;
    private SingleDateDialog singleDateDialog;

    /**
     * Shows the signed amount and the image thumbnails. Clicking the value opens the calculator;
     * clicking an empty slot or an image opens the picker or the preview.
     */
    private ImageAttrView amountView;
    private ImageSourceDialog imageSourceDialog;
    /**
     * Created once by registerImageDeleteListener and unregistered in onDestroy; the non-null
     * check in the register method prevents a second registration.
     */
    private EventListener imageDeleteListener;

    /**
     * Repayment-date row for borrowing and lending records. The date lives in transaction.debtId
     * as epoch milliseconds, unlike datePosted, which is stored in seconds.
     */
    private LinearLayout repaymentDateLayout;
    private TextView repaymentDateText;
    private View repaymentDateDivider;
    protected CategorySelectDialog repaymentCategoryDialog;

    /**
     * Listens on the same event key that is handed to the image preview, so deleting an image
     * there removes the matching attachment row here and then refreshes the screen.
     */
    private void registerImageDeleteListener() {
        if (imageDeleteListener != null) {
            return;
        }

        imageDeleteListener = new EventListener() {
            @Override
            public void onEvent(Event e) {
                // The path comes from the event payload. An empty path, no loaded record, or a
                // record with no images ends the handler without touching the database.
                String imagePath = (String) e.get("path");
                if (TextUtils.isEmpty(imagePath)) {
                    return;
                }

                if (transaction == null) {
                    return;
                }

                if (transaction.imagePaths == null || transaction.imagePaths.isEmpty()) {
                    return;
                }

                // The attachment is matched by the record id as text, the transaction entity kind,
                // the image attachment kind and the path. The change is then recorded as an update
                // so the ledger is flagged for sync.
                AttachmentDao.deleteAttachment(getBackupDatabase(), String.valueOf(transaction.id), EntityKind.Entity.TRANSACTION, EntityKind.Attachment.IMAGE, imagePath);
                showToastRes(R.string.trans_updated);
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction);
                refreshAll(true);
            }
        };

        EventBus.getInstance().register("transaction.edit.image.delete", imageDeleteListener);
    }

    /**
     * imageDeleteListener is left set afterwards, so a later registerImageDeleteListener call on
     * the same instance would not register again.
     */
    private void unregisterImageDeleteListener() {
        if (imageDeleteListener != null) {
            EventBus.getInstance().unregister("transaction.edit.image.delete", imageDeleteListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setImageCache((OnPermissionCallback) null);

        setContentView(R.layout.transaction_edit);

        // Registered before any view exists; the listener checks for a loaded record itself, so an
        // early event is harmless.
        registerImageDeleteListener();

        // The id has to be known before the first refresh loads the record. Views are wired next,
        // but their handlers read transaction only when clicked.
        loadTransactionId(savedInstanceState);

        initViews();

        // Built after initViews: the empty-slot handler wired there reaches imageSourceDialog only
        // on click, and onActivityResult and onRequestPermissionsResult forward to it later.
        imageSourceDialog = new ImageSourceDialog(this);
        imageSourceDialog.setOutputDir(AttachDirs.getAttachDir(this));
        // Picked images become attachments of the current record, passed as a list of URI strings.
        // A null or empty selection, or no loaded record, changes nothing.
        imageSourceDialog.setCallback(new ImageSourceDialog.ImagesCallback() {
            @Override
            public void onImagesSelected(ArrayList<Uri> imageUris) {
                if (transaction == null) {
                    return;
                }

                if (imageUris == null || imageUris.isEmpty()) {
                    return;
                }

                AttachmentDao.addAttachments((LoniceraApplication) getApplication(), getBackupDatabase(), transaction.id, UriUtils.uriListToStrings(imageUris));

                showToastRes(R.string.trans_updated);
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction);
                refreshAll(true);
            }
        });
    }

    /**
     * Saved state wins over the intent, so a recreated activity keeps showing the same record. A
     * missing intent extra yields -1, which onPageRefresh treats as a record that does not exist.
     */
    private void loadTransactionId(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            transactionId = savedInstanceState.getLong("id");
        } else {
            Intent intent = getIntent();
            transactionId = intent.getLongExtra("id", -1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same key that loadTransactionId reads back, so the same record is
        // restored after recreation.
        outState.putLong("id", transactionId);
    }

    /**
     * Dismisses every tracked dialog that may still be attached to this window before the activity
     * goes away, then removes the event-bus listener so a later image-delete event cannot reach
     * this finished screen.
     */
    @Override
    protected void onDestroy() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }

        if (tagSelectDialog != null) {
            tagSelectDialog.dismiss();
        }

        if (notesDialog != null) {
            notesDialog.dismiss();
        }

        if (categoryPickerDialog != null) {
            categoryPickerDialog.dismiss();
        }

        if (merchantPickerDialog != null) {
            merchantPickerDialog.dismiss();
        }

        if (dateDialog != null) {
            dateDialog.dismiss();
        }

        if (timeDialog != null) {
            timeDialog.dismiss();
        }

        if (editRateDialog != null) {
            editRateDialog.dismiss();
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        if (singleDateDialog != null) {
            singleDateDialog.dismiss();
        }

        if (repaymentCategoryDialog != null) {
            repaymentCategoryDialog.dismiss();
        }

        if (amountDialog != null) {
            amountDialog.dismiss();
        }

        if (projectDialog != null) {
            projectDialog.dismiss();
        }

        unregisterImageDeleteListener();

        super.onDestroy();
    }

    /**
     * Rebuilds the shown record from the database on each refresh. For id -1, or for an id with no
     * stored record, it shows a toast and returns without calling updateViews, so the rows keep
     * whatever they showed before.
     */
    @Override
    public void onPageRefresh() {
        if (transactionId == -1) {
            showToastRes(R.string.trans_not_exists);
            return;
        }

        // The previous object is replaced, so any handler must write its edits with TransactionDao
        // before a refresh or they would be lost.
        transaction = TransactionDao.getById(getBackupDatabase(), transactionId);
        if (transaction == null) {
            showToastRes(R.string.trans_not_exists);
            return;
        }

        // Only transfers carry a handling-charge record. It is found through the link table and
        // attached so updateViews can show the charge row and showChargeDialog can edit it.
        if (transaction.type == TransactionType.TRANSFER) {
            Transaction chargeTransaction = TransactionLinkDao.findLinkedTransaction(getBackupDatabase(), transaction.id, HandlingChargeType.HANDING_CHARGE);
            if (chargeTransaction != null) {
                transaction.linkedTransaction = chargeTransaction;
            }
        }

        // Image paths come from the attachment table, not from the record row, and are reloaded on
        // each refresh so added or deleted images show up.
        transaction.imagePaths = AttachmentDao.listPaths(getBackupDatabase(), String.valueOf(transaction.id), EntityKind.Entity.TRANSACTION, EntityKind.Attachment.IMAGE);
        updateViews();
    }

    /**
     * Looks up every row once and wires its click handler. No record data is read here; the record
     * arrives later through onPageRefresh.
     */
    private void initViews() {
        setMoreEnabled(false);

        // The delete icon is a title action with 16dp horizontal padding, tinted with the title
        // foreground color.
        ImageView deleteIV = addIconAction(R.drawable.ic_delete_black_24dp, 0, null, getString(R.string.app_delete_transaction));
        deleteIV.setPadding(DensityUtils.dpToPx(this, 16.0f), 0, DensityUtils.dpToPx(this, 16.0f), 0);
        deleteIV.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        deleteIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        setShareEnabled(true);

        contentLayout = (LinearLayout) findViewById(R.id.content_ll);
        projectDivider = findViewById(R.id.project_divider);
        merchantDivider = findViewById(R.id.merchant_divider);
        tagDivider = findViewById(R.id.tag_divider);
        chargeDivider = findViewById(R.id.charge_divider);
        chargeLayout = (LinearLayout) findViewById(R.id.charge_ll);
        chargeText = (TextView) findViewById(R.id.charge_tv);
        // The throttled listener keeps quick repeated taps from opening the amount dialog more
        // than once.
        chargeLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showChargeDialog();
            }
        });
        baseRateDivider = findViewById(R.id.base_rate_divider);
        baseRateLayout = (LinearLayout) findViewById(R.id.base_rate_ll);
        baseRateText = (TextView) findViewById(R.id.base_rate_tv);

        blenderLayout = (LinearLayout) findViewById(R.id.blender_ll);
        blenderNameText = (TextView) findViewById(R.id.blender_name_tv);
        blenderValueText = (TextView) findViewById(R.id.blender_value_tv);
        blenderDivider = findViewById(R.id.blender_divider);
        blenderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToastRes(R.string.com_not_editable);
            }
        });

        repaymentLayout = (LinearLayout) findViewById(R.id.repayment_ll);
        repaymentValueText = (TextView) findViewById(R.id.repayment_value_tv);
        repaymentDivider = findViewById(R.id.repayment_divider);
        repaymentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToastRes(R.string.com_not_editable);
            }
        });

        repaymentDateLayout = (LinearLayout) findViewById(R.id.repayment_date_ll);
        repaymentDateText = (TextView) findViewById(R.id.repayment_date_value_tv);
        repaymentDateDivider = findViewById(R.id.repayment_date_divider);
        // Reachable only on borrowing and lending records, the only ones for which updateViews
        // shows this row.
        repaymentDateLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showSingleDateDialog();
            }
        });

        accountRateLayout = (LinearLayout) findViewById(R.id.account_rate_ll);
        accountRateText = (TextView) findViewById(R.id.account_rate_tv);
        accountRateDivider = findViewById(R.id.account_rate_divider);
        outRateLayout = (LinearLayout) findViewById(R.id.out_rate_ll);
        outRateText = (TextView) findViewById(R.id.out_rate_tv);
        outRateDivider = findViewById(R.id.out_rate_divider);
        inRateLayout = (LinearLayout) findViewById(R.id.in_rate_ll);
        inRateText = (TextView) findViewById(R.id.in_rate_tv);
        inRateDivider = findViewById(R.id.in_rate_divider);
        notesLayout = (LinearLayout) findViewById(R.id.notes_ll);
        notesText = (TextView) findViewById(R.id.notes_tv);
        tagsLine = (AutoLinefeedLayout) findViewById(R.id.tags_line);
        tagsLayout = (LinearLayout) findViewById(R.id.tags_ll);
        tagsText = (TextView) findViewById(R.id.tags_tv);
        categoryLayout = (LinearLayout) findViewById(R.id.category_ll);
        categoryText = (TextView) findViewById(R.id.category_tv);
        merchantLayout = (LinearLayout) findViewById(R.id.merchant_ll);
        merchantText = (TextView) findViewById(R.id.merchant_tv);

        amountView = (ImageAttrView) findViewById(R.id.amount_view);
        // No content padding, a layout that fits the image count, an 8dp gap between images and no
        // divider of its own.
        amountView.setContentPadding(0, 0, 0, 0);
        amountView.setLayoutFitImageCount(true);
        amountView.setImageGapWidth(DensityUtils.dpToPx(this, 8.0f));
        amountView.setDivider(false);

        accountLayout = (LinearLayout) findViewById(R.id.account_ll);
        accountText = (TextView) findViewById(R.id.account_tv);
        accountDivider = findViewById(R.id.account_divider);
        outAccountLayout = (LinearLayout) findViewById(R.id.out_account_ll);
        outAccountText = (TextView) findViewById(R.id.out_account_tv);
        outAccountDivider = findViewById(R.id.out_account_divider);
        inAccountLayout = (LinearLayout) findViewById(R.id.in_account_ll);
        inAccountText = (TextView) findViewById(R.id.in_account_tv);
        inAccountDivider = findViewById(R.id.in_account_divider);
        projectLayout = (LinearLayout) findViewById(R.id.project_ll);
        projectText = (TextView) findViewById(R.id.project_tv);
        dateText = (TextView) findViewById(R.id.date_tv);
        timeText = (TextView) findViewById(R.id.time_tv);
        dateLayout = (LinearLayout) findViewById(R.id.date_ll);
        timeLayout = (LinearLayout) findViewById(R.id.time_ll);
        timeDivider = findViewById(R.id.time_divider);
        notBudgetLayout = (LinearLayout) findViewById(R.id.not_included_in_budget_ll);
        notBudgetContentLayout = (LinearLayout) findViewById(R.id.not_included_in_budget_content_ll);
        notBudgetIcon = (ImageView) findViewById(R.id.not_included_in_budget_iv);
        notBudgetIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        // Toggles the not-in-budget flag kept in transaction.checked and writes the whole record;
        // the icon switches between the checked and unchecked drawables on the following refresh.
        notBudgetContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                transaction.checked = !transaction.checked;
                TransactionDao.update(getBackupDatabase(), transaction);
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction);
                refreshAll(true);
            }
        });

        recordedLayout = (LinearLayout) findViewById(R.id.recorded_ll);
        recordedContentLayout = (LinearLayout) findViewById(R.id.recorded_content_ll);
        recordedIcon = (ImageView) findViewById(R.id.recorded_iv);
        recordedIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        // Toggles transaction.included, the flag behind the recorded checkbox, and writes the
        // whole record back.
        recordedContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                transaction.included = !transaction.included;
                TransactionDao.update(getBackupDatabase(), transaction);
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction);
                refreshAll(true);
            }
        });

        // All four rate rows open the same rate dialog with a different target currency and
        // current rate. A result is saved only when it is positive and differs from the current
        // value; zero or a negative rate shows an error toast, and an unchanged rate is ignored
        // without a message.
        baseRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                showRateDialog(getResources().getString(R.string.trans_rate_to_base), transaction.amount, transaction.baseRate, transaction.currencyCode, transaction.baseCurrencyCode, new EditRateDialog.OnResultListener() {
                    @Override
                    public void onResult(double newRate) {
                        if (newRate > 0 && newRate != transaction.baseRate) {
                            // updateRate sets every rate slot whose currency matches the base
                            // currency, so if the account currency has the same code its rate
                            // changes as well.
                            updateRate(transaction.baseCurrencyCode, newRate);
                            getChangeRecorder().setAction("update");
                            getChangeRecorder().record(transaction);
                            refreshAll(true);
                            showToastRes(R.string.trans_updated);
                        } else if (newRate <= 0) {
                            showToastRes(R.string.trans_rate_must_more_zero);
                        }
                    }
                });
            }
        });

        // Rate from the record currency to the single account's currency, used by expense and
        // income records.
        accountRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                showRateDialog(getResources().getString(R.string.trans_rate_to_account), transaction.amount, transaction.accountRate, transaction.currencyCode, transaction.accountCurrencyCode, new EditRateDialog.OnResultListener() {
                    @Override
                    public void onResult(double newRate) {
                        if (newRate > 0 && newRate != transaction.accountRate) {
                            updateRate(transaction.accountCurrencyCode, newRate);
                            getChangeRecorder().setAction("update");
                            getChangeRecorder().record(transaction);
                            refreshAll(true);
                            showToastRes(R.string.trans_updated);
                        } else if (newRate <= 0) {
                            showToastRes(R.string.trans_rate_must_more_zero);
                        }
                    }
                });
            }
        });

        // Rate to the transfer's out-account currency; here the toast comes before recording,
        // which does not change what is saved.
        outRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                showRateDialog(getResources().getString(R.string.trans_rate_to_out), transaction.amount, transaction.outRate, transaction.currencyCode, transaction.outCurrencyCode, new EditRateDialog.OnResultListener() {
                    @Override
                    public void onResult(double newRate) {
                        if (newRate > 0 && newRate != transaction.outRate) {
                            updateRate(transaction.outCurrencyCode, newRate);
                            showToastRes(R.string.trans_updated);
                            getChangeRecorder().setAction("update");
                            getChangeRecorder().record(transaction);
                            refreshAll(true);
                        } else if (newRate <= 0) {
                            showToastRes(R.string.trans_rate_must_more_zero);
                        }
                    }
                });
            }
        });

        // Rate to the transfer's in-account currency.
        inRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                showRateDialog(getResources().getString(R.string.trans_rate_to_in), transaction.amount, transaction.inRate, transaction.currencyCode, transaction.inCurrencyCode, new EditRateDialog.OnResultListener() {
                    @Override
                    public void onResult(double newRate) {
                        if (newRate > 0 && newRate != transaction.inRate) {
                            updateRate(transaction.inCurrencyCode, newRate);
                            showToastRes(R.string.trans_updated);
                            getChangeRecorder().setAction("update");
                            getChangeRecorder().record(transaction);
                            refreshAll(true);
                        } else if (newRate <= 0) {
                            showToastRes(R.string.trans_rate_must_more_zero);
                        }
                    }
                });
            }
        });

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });
        amountView.setOnAttrClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (transaction == null) {
                    return;
                }
                // Opens the multi-currency calculator with the unsigned amount under request code
                // 101; onActivityResult restores the sign from the record type.
                ActivityNavigator.openCalculatorMultiCurrencyForResult(
                        EditTransactionActivity.this,
                        101,
                        Math.abs(transaction.amount),
                        CurrencyRepository.getByCode(getApplicationContext(), transaction.currencyCode), true);
            }
        });
        amountView.setImageTouchHelper(new ImageAttrView.TouchHelper() {
            @Override
            public void onEmptyClick() {
                // Adding images requires VIP. Others are sent to the membership page. For VIP
                // users the picker's output directory is switched to the sync image directory
                // and the picker opens.
                if (!getPreferenceManager().isPremium()) {
                    ActivityNavigator.openVipMember(EditTransactionActivity.this);
                    return;
                }
                imageSourceDialog.setOutputDir(AttachDirs.getAttachDir(EditTransactionActivity.this));
                // The picker is capped at the maximum image count taken from the sync settings.
                imageSourceDialog.showOptions(getSyncSettings().getMaxImageCount());
            }

            @Override
            public void onImageClick(View v, List<String> paths, int index, String path) {
                // Passes a copy of the path list together with the event key that
                // registerImageDeleteListener listens on, so deletions made in the preview come
                // back here.
                ActivityNavigator.openImagePreview(EditTransactionActivity.this, new ArrayList<>(paths), index, "transaction.edit.image.delete", v);
            }
        });
        // Account targets: 1 is the single account of an expense or income, 2 the transfer's out
        // account, 3 its in account.
        outAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                showAccountSelectDialog(2);
            }
        });
        inAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                showAccountSelectDialog(3);
            }
        });
        projectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                // The field is passed in and the dialog listeners use that parameter, which refers
                // to the same object.
                showProjectDialog(transaction);
            }
        });
        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                showAccountSelectDialog(1);
            }
        });
        notesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotesDialog();
            }
        });
        tagsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTagDialog();
            }
        });
        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                // Reimbursement-lending transfers pick from the repayment category dialog with the
                // subtype's default category preselected; every other record uses the normal
                // category picker.
                if (transaction.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
                    showRepaymentCategoryDialog();
                } else {
                    showCategoryDialog();
                }
            }
        });
        merchantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMerchantDialog();
            }
        });
    }


    /**
     * Pushes the loaded record into every row. Order matters: rows first get their visibility from
     * the record and the preferences, updateForType then shows or hides the account and rate rows
     * for the type, and updateDividers runs last because it recalculates divider visibility from
     * what ended up visible. Does nothing while no record is loaded.
     */
    private void updateViews() {
        if (transaction == null) {
            return;
        }

        if (transaction.type == TransactionType.TRANSFER && transaction.linkedTransaction != null) {
            //显示
            chargeDivider.setVisibility(View.VISIBLE);
            chargeLayout.setVisibility(View.VISIBLE);
            Transaction chargeTransaction = transaction.linkedTransaction;
            // The charge is shown as a plain amount when it has no base currency, is already in
            // the base currency, or has a negative base rate (the unknown marker). Otherwise the
            // converted base amount follows in parentheses.
            if (TextUtils.isEmpty(chargeTransaction.baseCurrencyCode)
                    || chargeTransaction.currencyCode.equalsIgnoreCase(chargeTransaction.baseCurrencyCode)
                    || chargeTransaction.baseRate < 0) {
                String amountStr = MoneyFormatter.format(getApplicationContext(), chargeTransaction.amount, 2, CurrencyRepository.getByCode(getApplicationContext(), chargeTransaction.currencyCode).symbol);
                chargeText.setText(amountStr);
            } else {
                chargeText.setText(formatConvertedAmount(chargeTransaction.currencyCode, chargeTransaction.amount, chargeTransaction.baseCurrencyCode, chargeTransaction.baseRate));
            }
        } else {
            //隐藏
            chargeDivider.setVisibility(View.GONE);
            chargeLayout.setVisibility(View.GONE);
        }

        // Only expenses can be excluded from the budget, so the row is hidden for every other
        // type.
        if (transaction.type != TransactionType.EXPENSE) {
            notBudgetLayout.setVisibility(View.GONE);
        } else {
            notBudgetLayout.setVisibility(View.VISIBLE);
            if (transaction.checked) {
                notBudgetIcon.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
            } else {
                notBudgetIcon.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
            }
        }

        // The recorded row follows a preference, but its icon is set either way so it is already
        // correct when the row is shown.
        if (getPreferenceManager().isDisplayRecorded()) {
            recordedLayout.setVisibility(View.VISIBLE);
        } else {
            recordedLayout.setVisibility(View.GONE);
        }

        if (transaction.included) {
            recordedIcon.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
        } else {
            recordedIcon.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
        }

        if (TextUtils.isEmpty(transaction.blenderName)) {
            blenderLayout.setVisibility(View.GONE);
            blenderDivider.setVisibility(View.GONE);
        } else {
            blenderLayout.setVisibility(View.VISIBLE);
            blenderDivider.setVisibility(View.VISIBLE);
            blenderValueText.setText(transaction.blenderName);
            // The label depends on the subtype: lender for borrowing, borrower for lending, payee
            // for repayment, payer for receipt, and a generic label for any other subtype.
            if (transaction.subtype == TransactionSubtype.TRANSFER_BORROWING) {
                blenderNameText.setText(R.string.app_lender);
            } else if (transaction.subtype == TransactionSubtype.TRANSFER_LENDING) {
                blenderNameText.setText(R.string.app_borrower);
            } else if (transaction.subtype == TransactionSubtype.TRANSFER_REPAYMENT) {
                blenderNameText.setText(R.string.app_payee);
            } else if (transaction.subtype == TransactionSubtype.TRANSFER_RECEIPT) {
                blenderNameText.setText(R.string.app_payer);
            } else {
                blenderNameText.setText(R.string.app_blender);
            }
        }

        // Shown only when there is a repayment name and the subtype is reimbursement-related; if
        // either condition is missing, the row is hidden.
        if (TextUtils.isEmpty(transaction.repaymentName) || !transaction.subtype.isReimbursementRelated()) {
            repaymentLayout.setVisibility(View.GONE);
            repaymentDivider.setVisibility(View.GONE);
        } else {
            repaymentLayout.setVisibility(View.VISIBLE);
            repaymentDivider.setVisibility(View.VISIBLE);
            repaymentValueText.setText(transaction.repaymentName);
        }

        if (transaction.subtype == TransactionSubtype.TRANSFER_BORROWING
                || transaction.subtype == TransactionSubtype.TRANSFER_LENDING) {
            repaymentDateLayout.setVisibility(View.VISIBLE);
            repaymentDateDivider.setVisibility(View.VISIBLE);
            // debtId holds the repayment date in milliseconds; zero or less means none is set, and
            // a placeholder text is shown instead.
            if (transaction.debtId > 0) {
                repaymentDateText.setText(MoneyFormatter.formatDate(getApplicationContext(), transaction.debtId));
            } else {
                repaymentDateText.setText(R.string.repayment_no_repayment_date);
            }
        } else {
            repaymentDateLayout.setVisibility(View.GONE);
            repaymentDateDivider.setVisibility(View.GONE);
        }

        // The amount keeps its sign and is formatted with 2 decimals and the record currency's
        // symbol; the text color comes from the record type.
        amountView.setValue(MoneyFormatter.format(this, transaction.amount, 2, CurrencyRepository.getByCode(this, transaction.currencyCode).symbol));
        amountView.setValueColor(transaction.getTypeColor(this));

        amountView.setImages(this, transaction.imagePaths);

        // Title by type: expense, income, transfer, otherwise a generic edit title.
        setTitle(transaction.type == TransactionType.EXPENSE ? R.string.app_expense : transaction.type == TransactionType.INCOME ? R.string.app_income : transaction.type == TransactionType.TRANSFER ? R.string.app_transfer : R.string.trans_edit_transaction);
        // With the balance preference on, each account name is followed by a formatted amount in
        // parentheses; an empty name shows the no-account text.
        boolean showAmount = getPreferenceManager().isDisplayAccountBalance();
        if (!TextUtils.isEmpty(transaction.summary)) {
            accountText.setText(showAmount ? (transaction.summary + " (" + formatMoney(transaction.outAmountBase, transaction.accountCurrencyCode) + ")") : transaction.summary);
        } else {
            accountText.setText(R.string.trans_no_accounts);
        }

        if (!TextUtils.isEmpty(transaction.outAccountName)) {
            outAccountText.setText(showAmount ? (transaction.outAccountName + " (" + formatMoney(transaction.inAmountBase, transaction.outCurrencyCode) + ")") : transaction.outAccountName);
        } else {
            outAccountText.setText(R.string.trans_no_accounts);
        }

        if (!TextUtils.isEmpty(transaction.inAccountName)) {
            inAccountText.setText(showAmount ? (transaction.inAccountName + " (" + formatMoney(transaction.baseAmount, transaction.inCurrencyCode) + ")") : transaction.inAccountName);
        } else {
            inAccountText.setText(R.string.trans_no_accounts);
        }

        // Project and merchant rows follow their display preferences; an empty name clears the
        // text instead of leaving the previous record's value.
        if (getPreferenceManager().isDisplayProject()) {
            projectLayout.setVisibility(View.VISIBLE);
            projectDivider.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(transaction.projectName)) {
                projectText.setText(transaction.projectName);
            } else {
                projectText.setText(null);
            }
        } else {
            projectLayout.setVisibility(View.GONE);
            projectDivider.setVisibility(View.GONE);
        }

        // The category name is resolved by the record itself from its category id.
        String categoryName = transaction.getCategoryName(getApplicationContext());
        categoryText.setText(categoryName);


        // datePosted is in seconds, so it is widened to long before multiplying by 1000; an int
        // product would overflow for present-day timestamps.
        dateText.setText(MoneyFormatter.formatDate(getApplicationContext(), transaction.datePosted * 1000L));
        if (getPreferenceManager().isDisplayTransactionTime()) {
            timeLayout.setVisibility(View.VISIBLE);
            timeDivider.setVisibility(View.VISIBLE);
            timeText.setText(MoneyFormatter.formatTime(transaction.datePosted * 1000L));
        } else {
            timeLayout.setVisibility(View.GONE);
            timeDivider.setVisibility(View.GONE);
        }

        if (getPreferenceManager().isDisplayMerchant()) {
            merchantLayout.setVisibility(View.VISIBLE);
            merchantDivider.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(transaction.merchantName)) {
                merchantText.setText(transaction.merchantName);
            } else {
                merchantText.setText(null);
            }
        } else {
            merchantLayout.setVisibility(View.GONE);
            merchantDivider.setVisibility(View.GONE);
        }

        // An empty note is shown as no text.
        notesText.setText(TextUtils.isEmpty(transaction.note) ? null : transaction.note);

        // The base-rate row appears only when a base currency exists and differs from the record
        // currency, ignoring case. A negative rate is the unknown marker and shows the failure
        // text.
        if (TextUtils.isEmpty(transaction.baseCurrencyCode) || transaction.currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode)) {
            baseRateLayout.setVisibility(View.GONE);
            baseRateDivider.setVisibility(View.GONE);
        } else {
            baseRateLayout.setVisibility(View.VISIBLE);
            baseRateDivider.setVisibility(View.VISIBLE);
            if (transaction.baseRate >= 0) {
                baseRateText.setText(formatRate(transaction.baseCurrencyCode, transaction.baseRate));
            } else {
                baseRateText.setText(R.string.trans_get_rate_failed);
            }
        }

        // Rate texts are filled whenever the target currency is known, but whether these rows are
        // visible is decided later by updateForType.
        if (!TextUtils.isEmpty(transaction.accountCurrencyCode)) {
            if (transaction.accountRate >= 0) {
                accountRateText.setText(formatRate(transaction.accountCurrencyCode, transaction.accountRate));
            } else {
                accountRateText.setText(R.string.trans_get_rate_failed);
            }
        }

        if (!TextUtils.isEmpty(transaction.outCurrencyCode)) {
            if (transaction.outRate >= 0) {
                outRateText.setText(formatRate(transaction.outCurrencyCode, transaction.outRate));
            } else {
                outRateText.setText(R.string.trans_get_rate_failed);
            }
        }

        if (!TextUtils.isEmpty(transaction.inCurrencyCode)) {
            if (transaction.inRate >= 0) {
                inRateText.setText(formatRate(transaction.inCurrencyCode, transaction.inRate));
            } else {
                inRateText.setText(R.string.trans_get_rate_failed);
            }
        }

        // Tag chips are rebuilt only when the tag row is shown.
        if (getPreferenceManager().isDisplayTag()) {
            tagsLayout.setVisibility(View.VISIBLE);
            tagDivider.setVisibility(View.VISIBLE);
            updateTagViews();
        } else {
            tagsLayout.setVisibility(View.GONE);
            tagDivider.setVisibility(View.GONE);
        }

        // Shows and hides the account and rate rows for the type, after the rows above have been
        // set.
        updateForType(transaction.type);

        updateDividers();
    }

    /**
     * Walks the rows of contentLayout in order and keeps a divider only when a visible non-divider
     * row has appeared since the last kept divider; any other divider, and one at index 0, is
     * hidden. Views whose resource name ends in divider count as dividers. Example: visible
     * account row, account divider, hidden out-account row, out divider, visible project row,
     * project divider: the account divider stays, the out divider is hidden, and the project
     * divider stays. lastDivider holds that last visible non-divider row.
     */
    private void updateDividers() {
        /*
         去掉重复的、不必要的分割线
         */
        View lastDivider = null;
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View child = contentLayout.getChildAt(i);
            // With images present, the amount view is not counted as content, so a divider
            // directly after it is hidden.
            if (child == amountView && transaction != null && !(transaction.imagePaths == null || transaction.imagePaths.isEmpty())) {
                lastDivider = null;
                continue;
            }

            boolean divider = false;
            // getResourceEntryName throws Resources.NotFoundException for a view without a
            // resource id; such a view is skipped when not visible and otherwise treated as a
            // content row.
            try {
                String name = getResources().getResourceEntryName(child.getId());
                if (!TextUtils.isEmpty(name) && name.endsWith("divider")) {
                    divider = true;
                }
            } catch (Resources.NotFoundException ex) {
                if (child.getVisibility() != View.VISIBLE) {
                    continue;
                }
            }

            // Keeping a divider consumes the pending content row, so two dividers in a row cannot
            // both show.
            if (divider) {
                if (i == 0 || lastDivider == null) {
                    child.setVisibility(View.GONE);
                } else {
                    child.setVisibility(View.VISIBLE);
                    lastDivider = null;
                }
            } else {
                if (child.getVisibility() == View.VISIBLE) {
                    lastDivider = child;
                }
            }
        }
    }

    /**
     * Clears and re-inflates one chip per tag on each call, so repeated refreshes do not pile up
     * chips; a null or empty tag list shows the placeholder text instead.
     */
    private void updateTagViews() {
        if (transaction == null) {
            return;
        }

        if (transaction.tags == null || transaction.tags.isEmpty()) {
            tagsText.setVisibility(View.VISIBLE);
            tagsLine.setVisibility(View.GONE);
        } else {
            tagsText.setVisibility(View.GONE);
            tagsLine.setVisibility(View.VISIBLE);
            tagsLine.removeAllViews();
            for (int i = 0; i < transaction.tags.size(); i++) {
                View tagItemLayout = LayoutInflater.from(this).inflate(R.layout.transaction_tag_item, null);
                TextView tagText = (TextView) tagItemLayout.findViewById(R.id.tag_tv);
                tagText.setText(transaction.tags.get(i).name);
                tagsLine.addView(tagItemLayout);
            }
        }
    }

    /**
     * PUBLIC and any unknown type throw, so updateViews cannot finish for such a record.
     */
    private void updateForType(TransactionType type) {
        switch (type) {
            case PUBLIC: {
                throw new UnsupportedOperationException("public type is deprecated.");
            }
            case TRANSFER: {
                showTransferViews();
                break;
            }
            case EXPENSE: {
                showExpenseViews();
                break;
            }
            case INCOME: {
                showIncomeViews();
                break;
            }
            default: {
                throw new IllegalStateException("unknown type:" + type);
            }
        }
    }

    /**
     * Transfers use the out- and in-account rows and their rate rows. Each rate row is hidden
     * again when its currency is missing or equals the record currency; for example, a CNY
     * transfer into a CNY account shows no in-rate row.
     */
    private void showTransferViews() {
        accountLayout.setVisibility(View.GONE);
        accountDivider.setVisibility(View.GONE);
        outAccountLayout.setVisibility(View.VISIBLE);
        outAccountDivider.setVisibility(View.VISIBLE);
        inAccountLayout.setVisibility(View.VISIBLE);
        inAccountDivider.setVisibility(View.VISIBLE);

        accountRateLayout.setVisibility(View.GONE);
        accountRateDivider.setVisibility(View.GONE);
        outRateLayout.setVisibility(View.VISIBLE);
        outRateDivider.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(transaction.outCurrencyCode) || transaction.currencyCode.equalsIgnoreCase(transaction.outCurrencyCode)) {
            outRateLayout.setVisibility(View.GONE);
            outRateDivider.setVisibility(View.GONE);
        }
        inRateLayout.setVisibility(View.VISIBLE);
        inRateDivider.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(transaction.inCurrencyCode) || transaction.currencyCode.equalsIgnoreCase(transaction.inCurrencyCode)) {
            inRateLayout.setVisibility(View.GONE);
            inRateDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Expenses show the single account row. Its rate row stays only when the account currency is
     * set and differs from the record currency; the transfer rate rows are hidden.
     */
    private void showExpenseViews() {
        accountLayout.setVisibility(View.VISIBLE);
        accountDivider.setVisibility(View.VISIBLE);
        outAccountLayout.setVisibility(View.GONE);
        outAccountDivider.setVisibility(View.GONE);
        inAccountLayout.setVisibility(View.GONE);
        inAccountDivider.setVisibility(View.GONE);

        accountRateLayout.setVisibility(View.VISIBLE);
        accountRateDivider.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(transaction.accountCurrencyCode) || transaction.currencyCode.equalsIgnoreCase(transaction.accountCurrencyCode)) {
            accountRateLayout.setVisibility(View.GONE);
            accountRateDivider.setVisibility(View.GONE);
        }

        outRateLayout.setVisibility(View.GONE);
        outRateDivider.setVisibility(View.GONE);
        inRateLayout.setVisibility(View.GONE);
        inRateDivider.setVisibility(View.GONE);
    }

    /**
     * Same row layout as for expenses.
     */
    private void showIncomeViews() {
        accountLayout.setVisibility(View.VISIBLE);
        accountDivider.setVisibility(View.VISIBLE);
        outAccountLayout.setVisibility(View.GONE);
        outAccountDivider.setVisibility(View.GONE);
        inAccountLayout.setVisibility(View.GONE);
        inAccountDivider.setVisibility(View.GONE);

        accountRateLayout.setVisibility(View.VISIBLE);
        accountRateDivider.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(transaction.accountCurrencyCode) || transaction.currencyCode.equalsIgnoreCase(transaction.accountCurrencyCode)) {
            accountRateLayout.setVisibility(View.GONE);
            accountRateDivider.setVisibility(View.GONE);
        }

        outRateLayout.setVisibility(View.GONE);
        outRateDivider.setVisibility(View.GONE);
        inRateLayout.setVisibility(View.GONE);
        inRateDivider.setVisibility(View.GONE);
    }

    /**
     * Needs a loaded record; only the project id is stored, then the whole record is written.
     */
    private void setProject(Project project) {
        transaction.projectId = project.projectId;
        TransactionDao.update(getBackupDatabase(), transaction);
    }

    /**
     * The dialog is built once and reused. On confirm, the deletion runs before recording, which
     * still has the in-memory record to pass; reload and finish then leave the screen.
     */
    private void showDeleteDialog() {
        if (transaction == null) {
            showToastRes(R.string.trans_not_exists);
            return;
        }

        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog2(this);
            deleteDialog.setMessage(R.string.trans_delete_alert);
            deleteDialog.setConfirm(R.string.app_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                    deleteTransactionAndCharge();
                    getChangeRecorder().setAction("delete");
                    getChangeRecorder().record(transaction);
                    reload();
                    finish();
                    showToastRes(R.string.trans_deleted);
                }
            });
        }
        deleteDialog.show();
    }

    /**
     * The charge is looked up before the database transaction begins. The record, its charge and
     * the link rows are then deleted together; endTransaction in finally rolls back unless
     * setTransactionSuccessful was reached, so a failure leaves everything in place. Link rows are
     * deleted only when a charge was found.
     */
    private void deleteTransactionAndCharge() {
        SQLiteDatabase db = getBackupDatabase();

        Transaction chargeTransaction = TransactionLinkDao.findLinkedTransaction(getBackupDatabase(), transactionId, HandlingChargeType.HANDING_CHARGE);
        db.beginTransaction();
        try {
            TransactionDao.deleteById(db, transactionId);
            if (chargeTransaction != null) {
                TransactionDao.deleteById(db, chargeTransaction.id);
                TransactionLinkDao.deleteByTransactionId(db, transactionId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the rate with 4 decimal digits followed by the record amount converted at that rate
     * in the target currency with 2 decimals. For example, amount 10 at rate 7.2 shows the rate
     * and, in parentheses, 72 with the target currency's symbol.
     */
    protected String formatRate(String currencyCode, double rate) {
        return DecimalUtils.formatNumber(rate, 4) + " (" + getResources().getString(R.string.trans_amount_to, MoneyFormatter.format(this, DecimalUtils.multiply(transaction.amount, rate), 2, CurrencyRepository.getByCode(this, currencyCode).symbol)) + ")";
    }

    /**
     * Formats the source amount in its own currency, then in parentheses the product of amount and
     * rate in the target currency; a charge of -3 at rate 0.5 shows -3 and the converted -1.5.
     */
    protected String formatConvertedAmount(String originCurrencyCode, double fromAmount, String toCurrencyCode, double rate) {
        return MoneyFormatter.format(this, fromAmount, 2, CurrencyRepository.getByCode(this, originCurrencyCode).symbol) + " (" + getResources().getString(R.string.trans_amount_to, MoneyFormatter.format(this, DecimalUtils.multiply(fromAmount, rate), 2, CurrencyRepository.getByCode(this, toCurrencyCode).symbol)) + ")";
    }

    /**
     * Results are ignored entirely while no record is loaded, including those meant for the
     * account and image dialogs. Both of those dialogs are offered every result before the
     * calculator code 101 is checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (transaction == null) {
            return;
        }

        if (accountDialog != null) {
            accountDialog.handleActivityResult(requestCode, resultCode, data);
        }

        if (imageSourceDialog != null) {
            imageSourceDialog.handleActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            if (data != null) {
                double value = data.getDoubleExtra("value", 0);
                String currencyCode = data.getStringExtra(("currencyCode"));
                // The calculator returns a value whose sign is reset by type: expenses are
                // negative except refunds, income is positive except refunds, and transfers are
                // positive. For example, 12.5 becomes -12.5 for a normal expense and stays 12.5
                // for an expense refund.
                if (transaction.type == TransactionType.EXPENSE) {
                    if (transaction.subtype == TransactionSubtype.EXPENSE_REFUND) {
                        value = Math.abs(value);
                    } else {
                        value = -Math.abs(value);
                    }
                } else if (transaction.type == TransactionType.INCOME) {
                    if (transaction.subtype == TransactionSubtype.INCOME_REFUND) {
                        value = -Math.abs(value);
                    } else {
                        value = Math.abs(value);
                    }
                } else if (transaction.type == TransactionType.TRANSFER) {
                    value = Math.abs(value);
                }

                // Writes only when the amount or the currency actually changed; currency codes are
                // compared without case.
                if (transaction.amount != value || !transaction.currencyCode.equalsIgnoreCase(currencyCode)) {
                    updateCurrency(currencyCode, value);
                    getChangeRecorder().setAction("update");
                    getChangeRecorder().record(transaction);
                    refreshAll(true);
                    showToastRes(R.string.trans_updated);
                }
            }
        }
    }

    /**
     * A currency change sets all four rates to -1, the marker that updateViews shows as a failed
     * rate, because the old rates were relative to the previous currency.
     */
    private void updateCurrency(String newCurrencyCode, double value) {
        transaction.amount = value;
        if (!newCurrencyCode.equalsIgnoreCase(transaction.currencyCode)) {
            transaction.currencyCode = newCurrencyCode;
            transaction.baseRate = -1;
            transaction.accountRate = -1;
            transaction.outRate = -1;
            transaction.inRate = -1;
        }
        TransactionDao.update(getBackupDatabase(), transaction);
    }

    /**
     * A null account clears the link by storing -1; the out- and in-account setters below follow
     * the same rule.
     */
    private void setAccount(Account account) {
        if (account == null) {
            transaction.accountId = -1;
        } else {
            transaction.accountId = account.id;
        }
        TransactionDao.update(getBackupDatabase(), transaction);
    }

    private void setOutAccount(Account account) {
        if (account == null) {
            transaction.outAccountId = -1;
        } else {
            transaction.outAccountId = account.id;
        }
        TransactionDao.update(getBackupDatabase(), transaction);
    }

    private void setInAccount(Account account) {
        if (account == null) {
            transaction.inAccountId = -1;
        } else {
            transaction.inAccountId = account.id;
        }
        TransactionDao.update(getBackupDatabase(), transaction);
    }

    /**
     * Applies the rate to each slot whose currency code matches, ignoring case, so one edit can
     * change several rates at once. A null currency field does not match, because equalsIgnoreCase
     * returns false for null.
     */
    private void updateRate(String currencyCode, double newRate) {
        if (currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode)) {
            transaction.baseRate = newRate;
        }
        if (currencyCode.equalsIgnoreCase(transaction.accountCurrencyCode)) {
            transaction.accountRate = newRate;
        }
        if (currencyCode.equalsIgnoreCase(transaction.outCurrencyCode)) {
            transaction.outRate = newRate;
        }
        if (currencyCode.equalsIgnoreCase(transaction.inCurrencyCode)) {
            transaction.inRate = newRate;
        }
        TransactionDao.update(getBackupDatabase(), transaction);
    }

    /**
     * Takes epoch seconds as an int, the unit datePosted is stored in.
     */
    private void setDatePosted(int datePosted) {
        transaction.datePosted = datePosted;
        TransactionDao.update(getBackupDatabase(), transaction);
    }

    /**
     * Takes epoch milliseconds, the unit updateViews and showSingleDateDialog expect in debtId.
     */
    private void setRepaymentDate(long repaymentDate) {
        transaction.debtId = repaymentDate;
        TransactionDao.update(getBackupDatabase(), transaction);
    }

    private void setNotes(String notes) {
        transaction.note = notes;
        TransactionDao.update(getBackupDatabase(), transaction);
    }

    private EditDialog notesDialog;

    /**
     * A fresh dialog each time, prefilled from the shown notes text and limited to 256 characters.
     * The cursor goes to the end when there is non-blank text, and the selection call is guarded
     * against exceptions.
     */
    private void showNotesDialog() {
        if (transaction == null) {
            return;
        }

        if (notesDialog != null) {
            notesDialog.dismiss();
        }
        notesDialog = new EditDialog(this);
        notesDialog.setTitle(R.string.app_notes);
        notesDialog.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(256)
        });
        notesDialog.setText(notesText.getText());
        notesDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesDialog.dismiss();
                setNotes(notesDialog.getInputText());
                showToastRes(R.string.trans_updated);
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction);
                refreshAll(true);
            }
        });
        if (!TextUtils.isEmpty(notesText.getText().toString().trim())) {
            try {
                notesDialog.setSelection(notesText.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notesDialog.show();
    }

    /**
     * A null selection means clearing the account, and it is skipped when that side is already
     * unset (id 0 or less). A transfer cannot use one account on both sides: choosing the current
     * in account as the out account shows a toast and saves nothing. Picking the account that is
     * already set returns early, so only real changes are recorded and refreshed.
     */
    private void showAccountSelectDialog(final int target) {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new AccountSelectDialog(this, getBackupDatabase());
        accountDialog.setOnAccountSelectListener(new AccountSelectDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account account) {
                if (account == null) {
                    if (target == 1) {
                        if (transaction.accountId <= 0) {
                            return;
                        }
                        setAccount(null);
                    } else if (target == 2) {
                        if (transaction.outAccountId <= 0) {
                            return;
                        }
                        setOutAccount(null);
                    } else if (target == 3) {
                        if (transaction.inAccountId <= 0) {
                            return;
                        }
                        setInAccount(null);
                    } else {
                        return;
                    }
                } else {
                    if (target == 1) {
                        if (transaction.accountId == account.id) {
                            return;
                        }
                        setAccount(account);
                    } else if (target == 2) {
                        if (account.id == transaction.inAccountId) {
                            showToastRes(R.string.trans_transfer_can_not_same_account);
                            return;
                        }
                        if (transaction.outAccountId == account.id) {
                            return;
                        }
                        setOutAccount(account);
                    } else if (target == 3) {
                        if (account.id == transaction.outAccountId) {
                            showToastRes(R.string.trans_transfer_can_not_same_account);
                            return;
                        }
                        if (transaction.inAccountId == account.id) {
                            return;
                        }
                        setInAccount(account);
                    } else {
                        return;
                    }
                }

                // Reached only after one of the three setters has run.
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction);
                refreshAll(true);
                showToastRes(R.string.trans_updated);
            }
        });
        accountDialog.show();
    }


    /**
     * Calendar months are 0-based and are passed to the dialog that way. The picked date is set on
     * a calendar built from the old timestamp, so hour and minute are kept: 14:30 on the 3rd moved
     * to the 10th stays 14:30.
     */
    private void showDateDialog() {
        if (transaction == null) {
            return;
        }

        if (dateDialog != null) {
            dateDialog.dismiss();
        }
        dateDialog = new SingleDateDialog(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(transaction.datePosted * 1000L);
        dateDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.setOnDateSetListener(new SingleDateDialog.OnDateSetListener() {
            @Override
            public void onDateSet(SingleDateDialog dialog, int year, int month, int day) {
                dateDialog.dismiss();
                Calendar calendarInner = Calendar.getInstance();
                calendarInner.setTimeInMillis(transaction.datePosted * 1000L);
                calendarInner.set(year, month, day);
                // Converts milliseconds back to seconds and narrows to int for datePosted.
                setDatePosted((int) (calendarInner.getTimeInMillis() / 1000));
                showToastRes(R.string.trans_updated);
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction);
                refreshAll(true);
            }
        });
        dateDialog.show();
    }

    /**
     * Edits the repayment date in debtId and defaults the picker to today when none is set; the
     * yesterday shortcut is hidden.
     */
    private void showSingleDateDialog() {
        if (transaction == null) {
            return;
        }

        if (singleDateDialog != null) {
            singleDateDialog.dismiss();
        }
        singleDateDialog = new SingleDateDialog(this);
        singleDateDialog.hideYesterdayAction();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(transaction.debtId > 0 ? transaction.debtId : System.currentTimeMillis());
        singleDateDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        singleDateDialog.setOnDateSetListener(new SingleDateDialog.OnDateSetListener() {
            @Override
            public void onDateSet(SingleDateDialog dialog, int year, int month, int day) {
                singleDateDialog.dismiss();
                Calendar myCalendar = Calendar.getInstance();
                myCalendar.set(year, month, day);
                // Cut to the start of the day so the stored value marks a day rather than a
                // moment.
                DateUtils.setToStartOfDay(myCalendar);
                setRepaymentDate(myCalendar.getTimeInMillis());
                showToastRes(R.string.trans_updated);
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction);
                refreshAll(true);
            }
        });
        singleDateDialog.show();
    }

    /**
     * Starts at the record's hour and minute in 24-hour mode. Only hour and minute are replaced,
     * so the date and the seconds stay as they were.
     */
    private void showTimeDialog() {
        if (transaction == null) {
            return;
        }

        if (timeDialog != null) {
            timeDialog.dismiss();
        }
        timeDialog = new TimePickerDialog(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(transaction.datePosted * 1000L);
        timeDialog.initTime(true, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        timeDialog.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                timeDialog.dismiss();
                Calendar calendarInner = Calendar.getInstance();
                calendarInner.setTimeInMillis(transaction.datePosted * 1000L);
                calendarInner.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendarInner.set(Calendar.MINUTE, minute);
                long time = calendarInner.getTimeInMillis();
                setDatePosted((int) (time / 1000));
                showToastRes(R.string.trans_updated);
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction);
                refreshAll(true);
            }
        });
        timeDialog.show();
    }

    /**
     * Unlike the other dialogs, this one is created once and reused; its done handler saves the
     * selection through TransactionDao.saveTags.
     */
    private void showTagDialog() {
        if (transaction == null) {
            return;
        }

        if (tagSelectDialog == null) {
            tagSelectDialog = new TagSelectDialog(this, getBackupDatabase());
            tagSelectDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tagSelectDialog.dismiss();
                    ArrayList<Category2> selectedTags = tagSelectDialog.getSelectedTags();
                    saveTags(selectedTags);
                    showToastRes(R.string.trans_updated);
                    getChangeRecorder().setAction("update");
                    getChangeRecorder().record(transaction);
                    refreshAll(true);
                }
            });
        }
        // Preselects the record's current tags when it has any.
        if (transaction.tags != null && !transaction.tags.isEmpty()) {
            tagSelectDialog.setSelectedTags(transaction.tags);
        }
        tagSelectDialog.show();
    }

    private void saveTags(List<Category2> selectedTags) {
        TransactionDao.saveTags(getBackupDatabase(), transaction.id, selectedTags);
    }

    private TagSelectDialog tagSelectDialog;

    /**
     * The choices depend on the record type and on the preference that allows parent categories to
     * be selected.
     */
    private void showCategoryDialog() {
        if (transaction == null) {
            return;
        }

        if (categoryPickerDialog != null) {
            categoryPickerDialog.dismiss();
        }
        categoryPickerDialog = new CategoryPickerDialog(this, getBackupDatabase(), transaction.type, getPreferenceManager().isParentCategorySelection());
        categoryPickerDialog.setOnCategorySelectedListener(new CategoryPickerDialog.CategorySelectListener() {
            @Override
            public void onCategorySelected(Category category) {
                setCategory(category);
                showToastRes(R.string.trans_updated);
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction);
                refreshAll(true);
            }
        });
        categoryPickerDialog.show();
    }

    private void showRepaymentCategoryDialog() {
        if (repaymentCategoryDialog != null) {
            repaymentCategoryDialog.dismiss();
        }

        // The subtype's default category supplies the id that is preselected in the dialog.
        Category clickedCategory = transaction.subtype.getDefaultCategory(getApplicationContext(), getBackupDatabase());
        assert clickedCategory != null;

        repaymentCategoryDialog = new CategorySelectDialog(this, getBackupDatabase(), transaction.type, clickedCategory.id);
        repaymentCategoryDialog.setListener(new CategorySelectDialog.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(Category category) {
                setCategory(category);
                showToastRes(R.string.trans_updated);
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction);
                refreshAll(true);
            }
        });
        repaymentCategoryDialog.show();
    }

    /**
     * Only the category id is stored before the whole record is written.
     */
    private void setCategory(Category category) {
        transaction.categoryId = category.id;
        TransactionDao.update(getBackupDatabase(), transaction);
    }

    private MerchantPickerDialog merchantPickerDialog;

    private void showMerchantDialog() {
        if (transaction == null) {
            return;
        }

        if (merchantPickerDialog != null) {
            merchantPickerDialog.dismiss();
        }
        merchantPickerDialog = new MerchantPickerDialog(this, getBackupDatabase());
        merchantPickerDialog.setOnMerchantSelectedListener(new MerchantPickerDialog.MerchantSelectListener() {
            @Override
            public void onMerchantSelected(Merchant merchant) {
                setMerchant(merchant);
                showToastRes(R.string.trans_updated);
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction);
                refreshAll(true);
            }
        });
        // The merchant id is kept in transaction.groupId, so that value preselects the current
        // merchant.
        merchantPickerDialog.selectMerchant(transaction.groupId);
        merchantPickerDialog.show();
    }

    private void setMerchant(Merchant merchant) {
        transaction.groupId = merchant.merchantId;
        TransactionDao.update(getBackupDatabase(), transaction);
    }

    /**
     * Selecting or creating a project stores its id and ignores a null project; a rename only
     * refreshes, since the record holds just the project id.
     */
    private void showProjectDialog(final Transaction transaction) {
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        projectDialog = new ProjectSelectDialog(this, getBackupDatabase());
        projectDialog.setListener(new ProjectSelectDialog.ProjectListener() {
            @Override
            public void onProjectCreated(Project project) {
                if (project == null) {
                    return;
                }
                setProject(project);
                showToastRes(R.string.trans_updated);
                refreshAll(true);
            }

            @Override
            public void onProjectSelected(Project project) {
                if (project == null) {
                    return;
                }
                setProject(project);
                showToastRes(R.string.trans_updated);
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction);
                refreshAll(true);
            }

            @Override
            public void onProjectRenamed(Project project) {
                refreshAll(true);
            }
        });
        projectDialog.selectProject(transaction.projectId);
        projectDialog.show();
    }

    /**
     * Edits the amount of the linked charge record. The dialog is prefilled with the absolute
     * amount rounded to 6 places when it is nonzero; otherwise it starts empty with the hint
     * message.
     */
    private void showChargeDialog() {
        if (amountDialog != null) {
            amountDialog.dismiss();
        }
        amountDialog = new AmountDialog(this);
        amountDialog.setTitle(R.string.app_handling_charge);
        amountDialog.setEmptyMessage(R.string.trans_charge_input_null_hint);
        if (transaction.linkedTransaction.amount != 0) {
            amountDialog.setAmount(DecimalUtils.roundToPrecision(Math.abs(transaction.linkedTransaction.amount), 6));
        }
        amountDialog.setListener(new AmountDialog.AmountListener() {
            @Override
            public void onAmount(double amount) {
                // The charge is stored as negative whatever sign was entered, so 2.5 becomes -2.5;
                // the recorded change is the charge record, not the transfer.
                transaction.linkedTransaction.amount = -Math.abs(amount);
                TransactionDao.update(getBackupDatabase(), transaction.linkedTransaction);
                getChangeRecorder().setAction("update");
                getChangeRecorder().record(transaction.linkedTransaction);
                refreshAll(true);
                showToastRes(R.string.trans_updated);
            }
        });
        amountDialog.show();
    }

    /**
     * Each call replaces the previous dialog. Its preview amount is the absolute product of amount
     * and rate; for example, -20 at 7.1 gives 142.
     */
    private void showRateDialog(String title, double amount, double rate, String fromCurrency, String toCurrency, EditRateDialog.OnResultListener listener) {
        if (editRateDialog != null) {
            editRateDialog.dismiss();
        }

        editRateDialog = new EditRateDialog(this, amount, fromCurrency, toCurrency);
        editRateDialog.setTitle(title);
        editRateDialog.setAmount(DecimalUtils.multiplyAbs(amount, rate));
        editRateDialog.setRate(rate);
        editRateDialog.setOnResultListener(listener);
        editRateDialog.show();
    }

    /**
     * Forwards permission results to the image picker, which onCreate creates before any request
     * can be made from this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        imageSourceDialog.handlePermissionResult(requestCode, permissions, grantResults);
    }

    private ChangeRecorder changeRecorder;

    /**
     * Creates one recorder per activity on first use. Its action persists between calls, so each
     * caller sets it immediately before record.
     */
    private ChangeRecorder getChangeRecorder() {
        if (changeRecorder == null) {
            changeRecorder = new ChangeRecorder();
        }
        return changeRecorder;
    }

    /**
     * 记录对流水的修改：标记账本待同步，并按动作上报事件（如event_update_transaction）
     */
    private class ChangeRecorder {
        /**
         * Last action set; record does nothing while it is null.
         */
        private String action;

        void setAction(String action) {
            this.action = action;
        }

        /**
         * Looks at the record only for the null check. It flags the ledger for sync and logs an
         * event named from the action; for example, delete gives event_delete_transaction.
         */
        void record(Transaction changed) {
            if (changed == null || action == null) {
                return;
            }
            getSyncSettings().setNeedSync(true);
            Analytics.logEvent(getApplicationContext(), "event_" + action + "_transaction");
        }
    }
}
