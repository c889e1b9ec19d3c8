/*
 * Shows a form for creating a new account book or editing an existing one, and saves it locally,
 * to the server, or both. The form is built around one AccountBook held in `book`. initBook fills
 * it from saved state, a template, or the user database. Text watchers, dialogs and activity
 * results write changes into it, and onPageRefresh copies it back into the views. The save button
 * picks SaveBookTask, AddOnlineTask or UpdateOnlineTask from the book's id, its online flag,
 * network state and login. A picked picture goes through ImageCropTask, which sets both the cover
 * and the logo before any save copies or uploads them.
 */
package bravevex.lonicera.activity.accountbook;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.android.sdk.http.TaskResult;
import bravevex.android.sdk.imagepicker.ImagePickOptions;
import bravevex.android.sdk.imagepicker.ImagePicker;
import bravevex.android.sdk.imagepicker.ImageResultListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.assets.AccountBookTemplate;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.config.AccountBookType;
import bravevex.lonicera.data.sync.SyncOptions;
import bravevex.lonicera.data.dao.AccountBookInitializer;
import bravevex.lonicera.data.dao.SyncManager;
import bravevex.lonicera.files.ImageFiles;
import bravevex.lonicera.files.TempFileManager;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.net.request.AccountBookRequest;
import bravevex.lonicera.net.accountbook.UpdateTask;
import bravevex.lonicera.net.image.AvatarLoader;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.FileUtils;
import bravevex.lonicera.util.IdGenerator;
import bravevex.lonicera.util.ImageLoader;
import bravevex.lonicera.util.ImageUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.PermissionRequester;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.CircleImageView;
import bravevex.lonicera.widget.ListDialog;

/**
 * 记账本编辑、添加页面
 */
public class AccountBookAddActivity extends TitleActivity {

    /**
     * Requested before the gallery is opened from the cover dialog.
     */
    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Request code that tells the currency chooser's result apart from image picker results in
     * onActivityResult.
     */
    private static final int CURRENCY_FOR_ACCOUNTBOOK = 67;

    /**
     * The one model that all form views write into and all three save tasks read and change. It is
     * serialized in onSaveInstanceState, so unsaved edits and chosen image URIs survive
     * recreation.
     */
    private AccountBook book;
    private ImageView coverView;
    private CircleImageView logoView;
    private EditText nameEdit;
    private TextView typeView;
    private TextView currencyView;
    private EditText descriptionEdit;

    private PermissionRequester permissionHelper;
    private ImagePicker imagePicker;
    private ListDialog pictureDialog;

    /**
     * The picker listener is set before any result can arrive. initBook must run before initViews,
     * because initViews reads book.id to choose the title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new PermissionRequester(this);
        imagePicker = new ImagePicker(this);
        imagePicker.setListener(pickerListener);

        setContentView(R.layout.accountbook_add);
        initBook(savedInstanceState);
        initViews();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // initBook checks this "book" entry first, so a recreated activity keeps the edited copy
        // and does not reload from the template or database.
        outState.putSerializable("book", book);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pictureDialog != null) {
            pictureDialog.dismiss();
        }
        if (typeDialog != null) {
            typeDialog.dismiss();
        }

        // Removes the temporary files that ImageCropTask writes the cropped cover and logo into.
        TempFileManager.clear(getApplicationContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the callbacks given to permissionHelper.request in
        // showCoverOptions run.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result from any request ends here, so it is never passed on to imagePicker.
        if (resultCode == RESULT_CANCELED) {
            showToastRes(R.string.com_cancelled);
            return;
        }

        // The chooser returns a list under "currencies". Only its first element is used; a null or
        // empty list leaves the currency unchanged.
        if (requestCode == CURRENCY_FOR_ACCOUNTBOOK) {
            if (resultCode == RESULT_OK && data != null) {
                @SuppressWarnings("unchecked")
                List<Currency> currencyList = (ArrayList<Currency>) data.getSerializableExtra("currencies");
                if (currencyList != null && !currencyList.isEmpty()) {
                    Currency currency = currencyList.get(0);
                    book.currencyCode = currency.code;
                    onPageRefresh();
                }
            }
            return;
        }

        // Any other request code is treated as the image picker's, which reports through
        // pickerListener.
        if (imagePicker != null) {
            imagePicker.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        ImageLoader.loadImageQuietly(this, book.getCoverPath(this), coverView, null, false);
        ImageLoader.loadImageQuietly(this, book.getLogoPath(this), logoView, null, false);

        ViewUtils.setTextAndSelectEnd(nameEdit, book.name);
        if (book.type != null) {
            typeView.setText(book.type.getLabel(getApplicationContext()));
        }
        // The currency label is looked up by code, and is skipped when no code is set.
        if (!TextUtils.isEmpty(book.currencyCode)) {
            final Currency currency = CurrencyRepository.getByCode(getApplicationContext(), book.currencyCode);
            currencyView.setText(currency.getLocalizedName(getApplicationContext()));
        }
        descriptionEdit.setText(book.description);
    }

    /**
     * Builds fresh picker options for each gallery or camera start. Cropping is on at a 1440:800
     * ratio with 1440x800 output, and compression is off.
     */
    private ImagePickOptions createPickerConfig() {
        final ImagePickOptions config = new ImagePickOptions(getApplicationContext());
        config.cropEnabled = true;
        config.compressEnabled = false;

        ImagePickOptions.CropOptions cropOptions = new ImagePickOptions.CropOptions();
        cropOptions.aspectX = 1440.0f;
        cropOptions.aspectY = 800.0f;
        cropOptions.outputWidth = 1440;
        cropOptions.outputHeight = 800;
        config.cropOptions = cropOptions;

        return config;
    }

    /**
     * Chooses the book in this order: saved state, then the "template" extra, then the "id" extra
     * looked up in the user database, then a blank book. A template wins even when an id is also
     * given. The currency and type defaults are filled in last, so they apply to template and
     * blank books alike, and to a stored book missing either value.
     */
    private void initBook(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.book = (AccountBook) savedInstanceState.getSerializable("book");
        }
        if (this.book != null) {
            return;
        }

        AccountBookTemplate template = (AccountBookTemplate) getIntent().getSerializableExtra("template");
        String accountBookId = getIntent().getStringExtra("id");
        if (template != null) {
            this.book = new AccountBook();
            this.book.name = template.name;
            this.book.description = template.description;
            this.book.type = template.type;
        } else if (!TextUtils.isEmpty(accountBookId)) {
            AccountBook book = AccountBookDao.findById(getUserDatabase(), accountBookId);
            if (book != null) {
                this.book = book;
            }
        }
        if (this.book == null) {
            this.book = new AccountBook();
        }
        if (TextUtils.isEmpty(this.book.currencyCode)) {
            this.book.currencyCode = LocaleUtils2.getDefaultCurrencyCode(getApplicationContext());
        }
        if (this.book.type == null) {
            this.book.type = AccountBookType.STANDARD;
        }
    }

    private void initViews() {
        // The title shows "new" or "edit" depending on whether the book already has an id.
        setMoreEnabled(false);
        setSwipeBackEnabled(false);
        setTitle(TextUtils.isEmpty(book.id) ? R.string.accountbook_new : R.string.accountbook_edit);

        ImageView doneIv = addIconAction(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        doneIv.setPadding(DensityUtils.dpToPx(this, 16.0f), 0, DensityUtils.dpToPx(this, 16.0f), 0);
        doneIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        // Choosing the save path: an existing online book needs network and login and goes to
        // UpdateOnlineTask. An existing offline book goes to SaveBookTask(true). A new book goes
        // to AddOnlineTask when network and login are both available, and otherwise to
        // SaveBookTask(false).
        doneIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(v);

                // Validation runs before any network check, so an empty name is reported even when
                // offline.
                if (!checkInput()) {
                    return;
                }
                //如果有ID，表示当前是编辑状态
                if (!TextUtils.isEmpty(book.id)) {
                    //如果已经和服务器同步过，则更新服务器
                    if (book.online) {
                        if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                            showToastRes(R.string.accountbook_edit_no_network);
                            return;
                        }
                        if (!getPreferenceManager().isLoggedIn()) {
                            showToastRes(R.string.accountbook_edit_no_login);
                            return;
                        }
                        new UpdateOnlineTask().execute();
                        return;
                    }
                    //否则，只更新本地
                    new SaveBookTask(true).execute();
                    return;
                }
                if (KeyboardUtils.isNetworkAvailable(getApplicationContext())
                        && getPreferenceManager().isLoggedIn()) {
                    new AddOnlineTask().execute();
                    return;
                }
                new SaveBookTask(false).execute();
            }
        });

        coverView = findViewById(R.id.cover_iv);
        // Sizes the cover at the crop ratio of 1.8 from the screen width minus 64dp. For example,
        // on a 1080px-wide screen where 64dp is 192px, the height is (1080 - 192) / 1.8 = 493px.
        final int coverHeight = (int) ((getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(getApplicationContext(), 64.0f)) / 1.8f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, coverHeight);
        coverView.setLayoutParams(lp);

        logoView = findViewById(R.id.logo_iv);
        logoView.setBorderWidth(DensityUtils.dpToPx(getApplicationContext(), 4.0f));
        logoView.setBorderColor(Color.WHITE);

        nameEdit = findViewById(R.id.name_et);
        // Names are capped at 32 characters. The watcher stores the trimmed text, so a name of
        // only spaces becomes empty and fails checkInput.
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                book.name = s.toString().trim();
            }
        });

        typeView = findViewById(R.id.type_tv);
        typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypeOptions();
            }
        });

        currencyView = findViewById(R.id.currency_tv);
        currencyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrencyPicker();
            }
        });

        descriptionEdit = findViewById(R.id.description_et);
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Descriptions are stored trimmed and capped at 128 characters by the filter
                // below.
                book.description = s.toString().trim();
            }
        });
        descriptionEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});

        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCoverOptions();
            }
        });

        // Focus changes also open the type and currency pickers, so keyboard navigation reaches
        // them as well as taps do.
        typeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showTypeOptions();
                }
            }
        });

        currencyView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCurrencyPicker();
                }
            }
        });
    }

    /**
     * Opens the currency chooser with a one-element list holding the book's current currency. The
     * choice comes back in onActivityResult under CURRENCY_FOR_ACCOUNTBOOK.
     */
    private void showCurrencyPicker() {
        final Currency currency = CurrencyRepository.getByCode(getApplicationContext(), book.currencyCode);
        ArrayList<Currency> currencyList = new ArrayList<>();
        currencyList.add(currency);
        ActivityNavigator.openCurrencyChooserForResult(AccountBookAddActivity.this, CURRENCY_FOR_ACCOUNTBOOK, false, 1, currencyList);
    }

    /**
     * The dialog is built once and reused on later calls. It lists every AccountBookType in
     * declaration order.
     */
    private void showTypeOptions() {
        if (typeDialog != null) {
            typeDialog.show();
            return;
        }

        typeDialog = new ListDialog(this);
        typeDialog.setTitle(R.string.accountbook_type);
        final AccountBookType[] types = AccountBookType.values();
        for (int i = 0; i < types.length; i++) {
            // Each item captures its own index, so a click sets the matching type and refreshes
            // the page.
            final int position = i;
            typeDialog.add(types[i].getLabel(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    book.type = types[position];
                    onPageRefresh();
                }
            });
        }
        typeDialog.setCancelable(true);
        typeDialog.setCanceledOnTouchOutside(true);
        typeDialog.show();
    }

    /**
     * Created lazily by showTypeOptions and dismissed in onDestroy.
     */
    private ListDialog typeDialog;

    /**
     * 显示记账本封面图片选项
     */
    private void showCoverOptions() {
        if (pictureDialog != null) {
            pictureDialog.show();
            return;
        }
        // Built once and reused. Each option asks for its permissions, and only when they are
        // granted sets new crop options and starts the picker, so a denial leaves the book
        // untouched.
        pictureDialog = new ListDialog(this);
        pictureDialog.setTitle(R.string.com_picture_option);
        pictureDialog.add(getString(R.string.com_gallery), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionHelper.request(storagePermissions, new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        imagePicker.setOptions(createPickerConfig());
                        imagePicker.startGallery(getApplicationContext(), 1);
                    }

                    @Override
                    public void onDenied() {
                        showToastRes(R.string.com_lack_storage_permission);
                    }
                });
            }
        });
        pictureDialog.add(getString(R.string.com_camera), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionHelper.request(cameraPermissions, new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        imagePicker.setOptions(createPickerConfig());
                        imagePicker.startCamera();
                    }

                    @Override
                    public void onDenied() {
                        showToastRes(R.string.com_lack_camera_or_storage_permission);
                    }
                });
            }
        });
        pictureDialog.show();
    }

    /**
     * 检查输入项是否OK
     */
    private boolean checkInput() {
        // The name is checked before the description, so when both are empty only the name hint is
        // shown. Both are required before any save.
        if (TextUtils.isEmpty(book.name)) {
            showToastRes(R.string.accountbook_name_hint);
            return false;
        } else if (TextUtils.isEmpty(book.description)) {
            showToastRes(R.string.accountbook_description_hint);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Receives picker results that onActivityResult forwards. A successful pick starts
     * ImageCropTask, which makes both the cover and the logo from the same image.
     */
    private ImageResultListener pickerListener = new ImageResultListener() {

        @Override
        public void onCancel() {
            showToastRes(R.string.com_cancelled);
        }

        @Override
        public void onSuccess(Uri uri) {
            if (uri == null) {
                return;
            }
            new ImageCropTask(uri).execute();
        }

        @Override
        public void onError(String error) {
            showToast(error);
        }
    };


    /**
     * 删除原有的图片文件
     */
    private void deleteImageFiles(String coverId, String logoId) {
        // Called only by UpdateOnlineTask, after a successful server update with newly chosen
        // images, with the IDs the book had before that update.
        AvatarLoader.deleteImage(getApplicationContext(), coverId);
        AvatarLoader.deleteImage(getApplicationContext(), logoId);
    }

    /**
     * 初始化记账本的数据库并同步
     *
     * @param newBook 新的记账本实例
     */
    private void saveBook(AccountBook newBook) {
        // Runs after the book row has been saved. It fills the book's own database with initial
        // data, then saves its records for sync with INIT priority.
        SQLiteDatabase accountBookDb = getBookDatabase(newBook.id);
        AccountBookInitializer.loadInitData(getApplicationContext(), newBook, accountBookDb);

        //同步到数据
        SyncManager.saveRecordsFromWorkDb((LoniceraApplication) getApplication(), getPreferenceManager().getUserId(), newBook.id, SyncOptions.NotifyPriority.INIT);
    }

    /**
     * 根据封面、logo图片URI获取对应的图片ID
     */
    private void resolveImagePaths() {
        //如果用户没有选择封面图片
        if (TextUtils.isEmpty(book.coverUri)) {
            return;
        }
        //如果用户没有选择logo图片
        if (TextUtils.isEmpty(book.logoUri)) {
            return;
        }
        // Uploads both images and stores the returned IDs. If either URI is empty, nothing is
        // uploaded. Exceptions are not caught here, and callers turn them into an upload error.
        book.coverId = AvatarLoader.uploadImage(getApplicationContext(), Uri.parse(book.coverUri).getPath());
        book.logoId = AvatarLoader.uploadImage(getApplicationContext(), Uri.parse(book.logoUri).getPath());
    }

    /**
     * 如果图片文件不在图片目录，则以文件拷贝的形式，将图片文件放到图片目录
     */
    private void copyImagesToLocal() throws IOException {
        //如果用户没有选择封面图片
        if (TextUtils.isEmpty(book.coverUri)) {
            return;
        }
        //如果用户没有选择logo图片
        if (TextUtils.isEmpty(book.logoUri)) {
            return;
        }
        // Any image outside the image directory is copied there under a new generated name, and
        // its URI is pointed at the copy. The saved book then refers to files in the image
        // directory rather than the cropped temporary files. An image already in the directory
        // keeps its URI.
        String coverPath = Uri.parse(book.coverUri).getPath();
        if (!ImageFiles.isInImageDir(getApplicationContext(), coverPath)) {
            File coverFile = ImageFiles.getImageFile(getApplicationContext(), IdGenerator.nextId() + "" +
                    ImageUtils.getImageExtension(Uri.parse(book.coverUri)));
            FileUtils.copyFile(coverPath, coverFile.getAbsolutePath());
            book.coverUri = Uri.fromFile(coverFile).toString();
        }
        String logoPath = Uri.parse(book.logoUri).getPath();
        if (!ImageFiles.isInImageDir(getApplicationContext(), logoPath)) {
            File logoFile = ImageFiles.getImageFile(getApplicationContext(), IdGenerator.nextId() + "" +
                    ImageUtils.getImageExtension(Uri.parse(book.logoUri)));
            FileUtils.copyFile(logoPath, logoFile.getAbsolutePath());
            book.logoUri = Uri.fromFile(logoFile).toString();
        }
    }

    /**
     * 保存记账本到本地
     */
    private class SaveBookTask extends AsyncTask<Void, Void, Void> {

        /**
         * errorRes is checked before success in onPostExecute, so any error resource skips the
         * finish.
         */
        private int errorRes = 0;
        private boolean success = false;

        private boolean isUpdate = false;

        public SaveBookTask(boolean isUpdate) {
            this.isUpdate = isUpdate;
        }

        @Override
        protected void onPreExecute() {
            showWaitDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // When saving fails, the new book's database is not initialized. An update never
            // initializes it.
            errorRes = 0;
            success = false;

            try {
                saveLocally();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
                errorRes = R.string.accountbook_io_error;
            }


            //如果是添加记录
            if (!isUpdate && success) {
                //初始化新增记账本的数据库
                saveBook(book);
            }

            return null;
        }

        /**
         * Only a book with no id gets a fresh id, user and creation time, and is marked offline.
         * An update keeps these fields and refreshes only updateTime. Images are copied before the
         * row is saved, so the stored URIs point to the copies.
         */
        private void saveLocally() throws IOException {
            //如果没有ID，说明是新增记账本
            if (TextUtils.isEmpty(book.id)) {
                book.id = AccountBookDao.generateId(getUserDatabase());
                book.userId = getPreferenceManager().getUserId();
                book.createTime = System.currentTimeMillis();
                book.online = false;
            }
            book.updateTime = System.currentTimeMillis();
            copyImagesToLocal();
            AccountBookDao.save(getUserDatabase(), book);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissWaitDialog();
            if (errorRes > 0) {
                showToastRes(errorRes);
                return;
            }
            if (success) {
                // Only an update calls refreshAll(true) before finishing. An offline add just
                // shows its toast and closes.
                if (isUpdate) {
                    showToastRes(R.string.accountbook_updated);
                    refreshAll(true);
                } else {
                    showToastRes(R.string.accountbook_offline_added);
                }
                finish();
            }
        }
    }

    /**
     * 添加一条联网的记账本
     */
    private class AddOnlineTask extends AsyncTask<Void, Void, Void> {

        private int errorRes = 0;
        private boolean success = false;

        @Override
        protected void onPreExecute() {
            showWaitDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            errorRes = 0;
            success = false;

            // Images are uploaded before an id is assigned, so an upload failure leaves the book
            // without an id and nothing is written locally.
            try {
                resolveImagePaths();
            } catch (Exception e) {
                e.printStackTrace();
                errorRes = R.string.accountbook_upload_image_error;
                return null;
            }

            book.id = AccountBookDao.generateId(getUserDatabase());
            book.userId = getPreferenceManager().getUserId();
            book.createTime = System.currentTimeMillis();
            book.updateTime = book.createTime;

            AccountBookRequest request = new AccountBookRequest();
            request.setUserId(getPreferenceManager().getUserId());
            request.setToken(getPreferenceManager().getUserToken());

            TaskResult taskResult = null;
            // Retries with a fresh id for as long as the server reports an id conflict. A request
            // error or any other code stops the loop. The book is written to the user database
            // only after the server accepts it, and it is marked online first, so later edits take
            // the UpdateOnlineTask path.
            while (true) {
                request.setAccountBook(book);
                taskResult = TaskExecutor.execute(request);
                errorRes = taskResult.getErrorStringRes();
                if (errorRes > 0) {
                    break;
                }
                //成功
                if (taskResult.code == ResultCode.RC_OK) {
                    book.online = true;

                    try {
                        copyImagesToLocal();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorRes = R.string.accountbook_io_error;
                        return null;
                    }

                    //保存记账本
                    AccountBookDao.save(getUserDatabase(), book);

                    // The book's own database is initialized only once the book row exists
                    // locally.
                    saveBook(book);

                    success = true;
                    break;
                }

                //451：表示记账本ID在远程服务器冲突，本地需要重新生成记账本ID，然后再跟服务器同步
                if (taskResult.code == 451) {
                    //先从本地数据库中删除当前记录
                    AccountBookDao.deleteById(getUserDatabase(), book.id);
                    //生成新的记账本ID
                    book.id = AccountBookDao.generateId(getUserDatabase());
                    continue;
                }
                errorRes = R.string.com_unknown_error;
                break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissWaitDialog();
            if (errorRes > 0) {
                showToastRes(errorRes);
                return;
            }
            if (success) {
                showToastRes(R.string.accountbook_online_added);
                finish();
            }
        }
    }

    /**
     * 联网更新记账本
     */
    private class UpdateOnlineTask extends AsyncTask<Void, Void, Void> {

        private int errorRes = 0;
        private boolean success = false;

        @Override
        protected void onPreExecute() {
            showWaitDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            errorRes = 0;
            success = false;

            // The old image IDs are kept so they can be deleted after a successful update. New
            // uploads happen only when ImageCropTask has set `selected`; otherwise the existing
            // IDs are sent unchanged.
            String oldCoverId = book.coverId;
            String oldLogoId = book.logoId;
            //有新的图片
            if (book.selected) {
                try {
                    resolveImagePaths();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorRes = R.string.accountbook_upload_image_error;
                    return null;
                }
            }

            book.updateTime = System.currentTimeMillis();
            UpdateTask request = new UpdateTask();
            request.setUserId(getPreferenceManager().getUserId());
            request.setToken(getPreferenceManager().getUserToken());
            request.setAccountBook(book);
            TaskResult taskResult = TaskExecutor.execute(request);
            errorRes = taskResult.getErrorStringRes();
            if (errorRes > 0) {
                return null;
            }

            // success is set before the copy. If the copy fails, errorRes still takes priority in
            // onPostExecute, so the activity stays open and shows the I/O error.
            if (taskResult.code == ResultCode.RC_OK) {
                success = true;
                try {
                    copyImagesToLocal();
                } catch (IOException e) {
                    e.printStackTrace();
                    errorRes = R.string.accountbook_io_error;
                    return null;
                }
                AccountBookDao.update(getUserDatabase(), book);
                // Old images are deleted only after the server and local updates both go through.
                if (book.selected) {
                    deleteImageFiles(oldCoverId, oldLogoId);
                }
                return null;
            }
            // Known server refusals get their own messages. Any other code becomes an unknown
            // error.
            if (taskResult.code == ResultCode.RC_NOT_EXISTS) {
                errorRes = R.string.accountbook_not_exists;
                return null;
            }

            if (taskResult.code == ResultCode.RC_NOT_ALLOWED) {
                errorRes = R.string.app_not_allowed;
                return null;
            }

            errorRes = R.string.com_unknown_error;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissWaitDialog();
            if (errorRes > 0) {
                showToastRes(errorRes);
                return;
            }
            if (success) {
                showToastRes(R.string.accountbook_updated);
                refreshAll(true);
                finish();
            }
        }
    }

    private class ImageCropTask extends AsyncTask<Void, Void, Void> {
        /**
         * The extension and compression format come from the picked file's URI, so the cropped
         * images are saved in the same format as the source. quality is passed to each save.
         */
        private String extension;
        private Bitmap.CompressFormat compressFormat;
        private Uri sourceUri;
        private File coverFile;
        private File logoFile;
        private final int quality = 38;

        private Exception exception;

        public ImageCropTask(Uri sourceUri) {
            this.sourceUri = sourceUri;
            extension = ImageUtils.getImageExtension(sourceUri);
            compressFormat = ImageUtils.getCompressFormat(extension);
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialogRes(R.string.accountbook_edit_crop_image);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Both crops come from one decoded bitmap: a 1440x800 cover and a 512x512 logo. Only
            // the two cropped bitmaps are recycled after saving.
            final Bitmap bitmap = BitmapFactory.decodeFile(sourceUri.getPath());
            Bitmap cover = cropBitmap(bitmap, 1440, 800);
            Bitmap logo = cropBitmap(bitmap, 512, 512);

            try {
                coverFile = saveCover(cover);
                logoFile = saveLogo(logo);
            } catch (Exception e) {
                e.printStackTrace();
                this.exception = e;
            }

            if (cover != null) {
                cover.recycle();
            }
            if (logo != null) {
                logo.recycle();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissLoadingDialog();
            // On failure the book keeps its previous images. On success both URIs point to the new
            // temporary files, and `selected` tells UpdateOnlineTask to upload them.
            if (exception != null) {
                showToastRes(R.string.accountbook_edit_crop_image_error);
                return;
            }
            book.coverUri = Uri.fromFile(coverFile).toString();
            book.logoUri = Uri.fromFile(logoFile).toString();
            book.selected = true;

            onPageRefresh();
        }

        /**
         * Takes the largest centered region with the target aspect ratio, capped at the output
         * size. For a 4000x3000 source and 1440x800 target, 1.333 < 1.8, so width = 1440, height =
         * 800, left = 1280 and top = 1100. For a 1000x400 source, 2.5 >= 1.8, so height = 400,
         * width = 720, left = 140 and top = 0. The result is never scaled up.
         */
        private Bitmap cropBitmap(Bitmap bitmap, int outputWidth, int outputHeight) {
            final float targetScale = (float) outputWidth / outputHeight;
            final float sourceScale = (float) bitmap.getWidth() / (float) bitmap.getHeight();

            int width, height;
            if (sourceScale >= targetScale) {
                height = Math.min(outputHeight, bitmap.getHeight());
                width = (int) (height * targetScale);
            } else {
                width = Math.min(outputWidth, bitmap.getWidth());
                height = (int) (width / targetScale);
            }
            int left = (bitmap.getWidth() - width) / 2;
            int top = (bitmap.getHeight() - height) / 2;
            return Bitmap.createBitmap(bitmap, left, top, width, height);
        }

        private File saveCover(Bitmap bitmap) throws IOException {
            // The file lives in the temporary area that onDestroy clears. The millisecond
            // timestamp in the name keeps repeated crops apart.
            File file = TempFileManager.getFile(getApplicationContext(), "cover-" + System.currentTimeMillis() + "." + extension);
            ImageUtils.saveBitmap(bitmap, file, compressFormat, quality);
            return file;
        }

        private File saveLogo(Bitmap bitmap) throws IOException {
            File file = TempFileManager.getFile(getApplicationContext(), "logo-" + System.currentTimeMillis() + "." + extension);
            ImageUtils.saveBitmap(bitmap, file, compressFormat, quality);
            return file;
        }
    }

    /**
     * Requested before the camera is started from the cover dialog.
     */
    private static final String[] cameraPermissions = {"", "", ""};

}
