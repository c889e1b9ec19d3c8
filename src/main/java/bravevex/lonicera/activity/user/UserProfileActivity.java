/*
 * Shows and edits the signed-in user's profile as a list of six tappable rows under an avatar
 * header, all read from the cached profile returned by getProfileCache(). onPageRefresh fetches
 * the profile from the server only when the cache is empty, the network is up and the user is
 * logged in; otherwise it rebuilds the rows from the cache. Tapping a row opens an editor or
 * picker, which sends one update request; on success, that single field is written into the cached
 * profile and the page is refreshed. The avatar goes through the image picker with a square crop,
 * then AvatarUploadTask crops, compresses, uploads and registers it in the background before
 * updating the cache.
 */
package bravevex.lonicera.activity.user;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.android.sdk.imagepicker.ImagePickOptions;
import bravevex.android.sdk.imagepicker.ImagePicker;
import bravevex.android.sdk.imagepicker.ImageResultListener;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Task;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.android.sdk.http.TaskResult;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.net.image.AvatarLoader;
import bravevex.lonicera.net.image.ImageStore;
import bravevex.lonicera.n.userprofile.GetUserProfileRequest;
import bravevex.lonicera.n.userprofile.UpdateAvatarIdRequest;
import bravevex.lonicera.n.userprofile.UpdateBirthdayRequest;
import bravevex.lonicera.n.userprofile.UpdateCityRequest;
import bravevex.lonicera.n.userprofile.UpdateInawordRequest;
import bravevex.lonicera.n.userprofile.UpdateJobRequest;
import bravevex.lonicera.n.userprofile.UpdateNicknameRequest;
import bravevex.lonicera.n.userprofile.UpdateSexRequest;
import bravevex.lonicera.model.Gender;
import bravevex.lonicera.model.UserProfile;
import bravevex.lonicera.files.ImageFileManager;
import bravevex.lonicera.files.TempFileManager;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.FileUtils;
import bravevex.lonicera.util.ImageUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.PermissionRequester;
import bravevex.lonicera.widget.CircleImageView;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.ListDialog;

/**
 * 用户信息页面
 */
public class UserProfileActivity extends TitleActivity {
    /**
     * The camera flow also asks for storage access, because the picker and the upload task both
     * read and write image files.
     */
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The gallery flow needs only storage access.
     */
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ListView listView;
    private ProfileAdapter adapter;
    /**
     * Rows shared by populateItems, which rebuilds the list, and ProfileAdapter, which reads it;
     * the list is only changed on the UI thread, followed by notifyDataSetChanged.
     */
    private List<ProfileItem> items = new ArrayList<>();
    private EditDialog nicknameDialog;//昵称对话框
    private EditDialog inawordDialog;//一句话对话框
    private EditDialog cityDialog;//城市对话框
    private EditDialog jobDialog;//工作对话框
    /**
     * Unlike the four text editors, which are rebuilt each time they open, this dialog and
     * pictureOptionDialog are built once and then re-shown.
     */
    private ListDialog sexDialog;//性别对话框
    private SingleDateDialog birthdayDialog;//生日对话框
    private CircleImageView avatarView;
    /**
     * Wired to pickerCallback in onCreate; it is given fresh crop options just before every
     * gallery or camera launch.
     */
    private ImagePicker photoPicker;
    private ListDialog pictureOptionDialog;
    private PermissionRequester permissionHelper;
    /**
     * Receives the picker's final result after the crop step.
     */
    private ImageResultListener pickerCallback = new ImageResultListener() {

        @Override
        public void onCancel() {
            showToastRes(R.string.com_cancelled);
        }

        @Override
        public void onSuccess(Uri uri) {
            // With no image there is nothing to upload, so the page stays as it is.
            if (uri == null) {
                return;
            }
            // A new task is needed for each pick, because an AsyncTask instance can be executed
            // only once.
            new AvatarUploadTask(uri).execute();
        }

        @Override
        public void onError(String message) {
            showToast(message);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission helper and picker are built before the views, so both exist before any
        // click or activity result can reach them.
        permissionHelper = new PermissionRequester(this);
        photoPicker = new ImagePicker(this);
        photoPicker.setListener(pickerCallback);
        setContentView(R.layout.user_profile);
        // initViews creates avatarView and the adapter, which populateItems dereferences, so it
        // must run before any page refresh.
        initViews();
    }


    @Override
    protected void onDestroy() {
        // Dismisses every dialog that may still be showing, so no dialog window outlives the
        // activity.
        super.onDestroy();
        if (nicknameDialog != null) {
            nicknameDialog.dismiss();
        }
        if (inawordDialog != null) {
            inawordDialog.dismiss();
        }
        if (cityDialog != null) {
            cityDialog.dismiss();
        }
        if (jobDialog != null) {
            jobDialog.dismiss();
        }
        if (sexDialog != null) {
            sexDialog.dismiss();
        }
        if (birthdayDialog != null) {
            birthdayDialog.dismiss();
        }
        if (pictureOptionDialog != null) {
            pictureOptionDialog.dismiss();
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // The server is asked only when there is no cached profile and a fetch could succeed; in
        // every other case, including offline or logged out with an empty cache, the rows are
        // built from whatever the cache holds.
        if (getProfileCache().loadUserProfile() == null && KeyboardUtils.isNetworkAvailable(getApplicationContext()) && getPreferenceManager().isLoggedIn()) {
            fetchProfile();
        } else {
            // A null cached profile here still yields six rows, each showing its hint.
            populateItems();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentFromCapture) {
        // A cancelled result never reaches the picker, so the picker's own listener is not invoked
        // for it.
        if (resultCode == RESULT_CANCELED) {
            showToastRes(R.string.com_cancelled);
            return;
        }
        // Forwards every other result so the picker can continue from capture to crop and finally
        // call pickerCallback.
        if (photoPicker != null) {
            photoPicker.handleActivityResult(requestCode, resultCode, intentFromCapture);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper matches the request code to the PermissionCallback it registered and calls
        // onGranted or onDenied.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 装载用户信息项
     */
    final void populateItems() {
        // Clears the list first so that repeated refreshes do not stack duplicate rows.
        items.clear();

        // The same profile snapshot feeds the avatar, every row value and the birthday listener's
        // default date.
        UserProfile profile = getProfileCache().loadUserProfile();
        // A cached avatarUri points at the local file that AvatarUploadTask wrote; without one,
        // the default header image is shown.
        if (profile != null && !TextUtils.isEmpty(profile.avatarUri)) {
            avatarView.setImageURI(Uri.parse(profile.avatarUri));
        } else {
            avatarView.setImageResource(R.drawable.header_default);
        }

        // Text editors receive the row's current value so they can prefill it; null means the
        // editor opens empty.
        ItemClickListener nicknameListener = new ItemClickListener() {
            @Override
            public void onItemClick(ProfileItem item) {
                showNicknameEditor(item.value);
            }
        };

        ItemClickListener inawordListener = new ItemClickListener() {
            @Override
            public void onItemClick(ProfileItem item) {
                showInawordEditor(item.value);
            }
        };

        ItemClickListener cityListener = new ItemClickListener() {
            @Override
            public void onItemClick(ProfileItem item) {
                showCityEditor(item.value);
            }
        };

        ItemClickListener jobListener = new ItemClickListener() {
            @Override
            public void onItemClick(ProfileItem item) {
                showJobEditor(item.value);
            }
        };

        ItemClickListener sexListener = new ItemClickListener() {
            @Override
            public void onItemClick(ProfileItem item) {
                showSexPicker();
            }
        };
        ItemClickListener birthdayListener = new ItemClickListener() {
            @Override
            public void onItemClick(ProfileItem item) {
                // Opens the picker on the stored birthday or, when none is set (zero or less), on
                // today's date.
                long time = profile != null && profile.birthday > 0 ? profile.birthday : System.currentTimeMillis();
                showBirthdayPicker(time);
            }
        };
        // Rows are added in a fixed order: nickname, sex, birthday, inaword, city, job. A missing
        // or empty field gets a null value, so the adapter shows the hint instead.
        if (profile != null && !TextUtils.isEmpty(profile.nickname)) {
            items.add(new ProfileItem(getString(R.string.user_profile_nickname), profile.nickname, getString(R.string.user_profile_nickname_hint), nicknameListener));
        } else {
            items.add(new ProfileItem(getString(R.string.user_profile_nickname), null, getString(R.string.user_profile_nickname_hint), nicknameListener));
        }
        if (profile != null && profile.sex != null) {
            items.add(new ProfileItem(getString(R.string.user_profile_sex), profile.sex.getLabel(getApplicationContext()), getString(R.string.user_profile_sex_hint), sexListener));
        } else {
            items.add(new ProfileItem(getString(R.string.user_profile_sex), null, getString(R.string.user_profile_sex_hint), sexListener));
        }
        if (profile != null && profile.birthday > 0) {
            // The birthday is shown only when it is a positive epoch-millisecond value.
            items.add(new ProfileItem(getString(R.string.user_profile_birthday), MoneyFormatter.formatDate(getApplicationContext(), profile.birthday), getString(R.string.user_profile_birthday_hint), birthdayListener));
        } else {
            items.add(new ProfileItem(getString(R.string.user_profile_birthday), null, getString(R.string.user_profile_birthday_hint), birthdayListener));
        }
        if (profile != null && !TextUtils.isEmpty(profile.signature)) {
            items.add(new ProfileItem(getString(R.string.user_profile_inaword), profile.signature, getString(R.string.user_profile_inaword_hint), inawordListener));
        } else {
            items.add(new ProfileItem(getString(R.string.user_profile_inaword), null, getString(R.string.user_profile_inaword_hint), inawordListener));
        }
        if (profile != null && !TextUtils.isEmpty(profile.city)) {
            items.add(new ProfileItem(getString(R.string.user_profile_city), profile.city, getString(R.string.user_profile_city_hint), cityListener));
        } else {
            items.add(new ProfileItem(getString(R.string.user_profile_city), null, getString(R.string.user_profile_city_hint), cityListener));
        }
        if (profile != null && !TextUtils.isEmpty(profile.job)) {
            items.add(new ProfileItem(getString(R.string.user_profile_job), profile.job, getString(R.string.user_profile_job_hint), jobListener));
        } else {
            items.add(new ProfileItem(getString(R.string.user_profile_job), null, getString(R.string.user_profile_job_hint), jobListener));
        }

        // Without this call, the ListView keeps showing the previous rows even though the list has
        // changed.
        adapter.notifyDataSetChanged();
    }


    /**
     * 显示生日选择器
     */
    private void showBirthdayPicker(long birthday) {
        // Any previous dialog is dismissed and a new one is built, so the picker always starts on
        // the date passed in.
        if (birthdayDialog != null) {
            birthdayDialog.dismiss();
        }
        birthdayDialog = new SingleDateDialog(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(birthday);
        // Calendar.MONTH is zero-based, as the dialog's listener also reports it, so the value
        // passes through unchanged.
        birthdayDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        birthdayDialog.setOnDateSetListener(new SingleDateDialog.OnDateSetListener() {
            @Override
            public void onDateSet(SingleDateDialog dialog, int year, int month, int day) {
                birthdayDialog.dismiss();
                // Calendar.getInstance() keeps the current time of day, so the saved millis are
                // the chosen date at the moment of selection, not at midnight.
                Calendar c = Calendar.getInstance();
                c.set(year, month, day);
                long birthday = c.getTimeInMillis();
                updateBirthday(birthday);
            }
        });
        birthdayDialog.show();
    }

    /**
     * 显示性别选择器
     */
    private void showSexPicker() {
        // The dialog already holds one click listener per Gender value, so it is simply shown
        // again.
        if (sexDialog != null) {
            sexDialog.show();
            return;
        }
        sexDialog = new ListDialog(this);
        sexDialog.setTitle(R.string.user_profile_sex);

        // One list entry is added per enum value, in declaration order, labelled with its
        // localised text.
        Gender[] sexTypes = Gender.values();
        for (int i = 0; i < sexTypes.length; i++) {
            final int index = i;
            sexDialog.add(sexTypes[i].getLabel(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The code sent is the item's position in Gender.values() plus one, so the first
                    // value maps to code 1. Reordering the enum changes which code each label
                    // sends.
                    Gender sexType = Gender.fromCode(index + 1);
                    updateSex(sexType);
                }
            });
        }
        // The dialog can be closed without choosing anything, which sends no request.
        sexDialog.setCancelable(true);
        sexDialog.setCanceledOnTouchOutside(true);
        sexDialog.show();
    }


    private void showAvatarOptions() {
        // Built once; later avatar taps re-show the same two options.
        if (pictureOptionDialog != null) {
            pictureOptionDialog.show();
            return;
        }

        pictureOptionDialog = new ListDialog(this);
        pictureOptionDialog.setTitle(R.string.com_picture_option);

        pictureOptionDialog.add(getString(R.string.com_gallery), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery is opened only after storage permission is granted; a denial shows a
                // toast and nothing else happens.
                permissionHelper.request(STORAGE_PERMISSIONS, new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // Options are set right before launch so every pick uses the same square
                        // crop settings.
                        photoPicker.setOptions(buildPickerConfig());
                        photoPicker.startGallery(getApplicationContext(), 1);
                    }

                    @Override
                    public void onDenied() {
                        showToastRes(R.string.com_lack_storage_permission);
                    }
                });
            }
        });
        pictureOptionDialog.add(getString(R.string.com_camera), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera path asks for camera and storage access together and launches only if
                // all of them are granted.
                permissionHelper.request(CAMERA_PERMISSIONS, new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        photoPicker.setOptions(buildPickerConfig());
                        photoPicker.startCamera();
                    }

                    @Override
                    public void onDenied() {
                        showToastRes(R.string.com_lack_camera_or_storage_permission);
                    }
                });
            }
        });
        pictureOptionDialog.show();
    }

    /**
     * 生成图片选择器配置
     */
    private ImagePickOptions buildPickerConfig() {
        // Asks the picker for a square crop of 512 by 512 pixels and turns off its compression,
        // since AvatarUploadTask compresses the image itself.
        ImagePickOptions options = new ImagePickOptions(getApplicationContext());
        options.cropEnabled = true;
        options.compressEnabled = false;

        ImagePickOptions.CropOptions cropOptions = new ImagePickOptions.CropOptions();
        // Equal X and Y aspects give a 1:1 crop frame; the values matter only as a ratio.
        cropOptions.aspectX = 512.0F;
        cropOptions.aspectY = 512.0F;
        cropOptions.outputWidth = 512;
        cropOptions.outputHeight = 512;

        options.cropOptions = cropOptions;
        return options;
    }


    /**
     * 更新性别
     */
    private void updateSex(final Gender sexType) {
        // Each update method follows the same path: show a wait dialog, send token, user id and
        // one field, then, on RC_OK, write that field into the cached profile and refresh.
        showWaitDialog();
        UpdateSexRequest request = new UpdateSexRequest();
        request.setToken(getPreferenceManager().getUserToken());
        request.setUserId(getPreferenceManager().getUserId());
        request.updateSex(sexType);
        // The callback is bound to this activity; onFinish hides the wait dialog whether the
        // request succeeds or not.
        request.setCallback(request.new ActivityCallback(this) {

            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void response) {
                if (code == ResultCode.RC_OK) {
                    // When no profile is cached, an empty one is created to hold this field, so
                    // the next onPageRefresh reads the cache and does not fetch from the server.
                    UserProfile profile = getProfileCache().loadUserProfile();
                    if (profile == null) {
                        profile = new UserProfile();
                    }
                    profile.sex = sexType;
                    getProfileCache().saveUserProfile(profile);
                    // Goes through onPageRefresh instead of populateItems; since the cache is now
                    // non-null, this rebuilds the rows from it.
                    onPageRefresh();
                } else {
                    showToastRes(R.string.app_unknown_error);
                }
            }

        });
        TaskExecutor.execute((Task) request);
    }

    /**
     * 更新生日
     */
    private void updateBirthday(final long birthday) {
        // Sends the epoch-millisecond value that the date dialog produced and caches the same
        // value on success.
        showWaitDialog();
        UpdateBirthdayRequest request = new UpdateBirthdayRequest();
        request.setToken(getPreferenceManager().getUserToken());
        request.setUserId(getPreferenceManager().getUserId());
        request.updateBirthday(birthday);
        request.setCallback(request.new ActivityCallback(this) {

            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void response) {
                if (code == ResultCode.RC_OK) {
                    UserProfile profile = getProfileCache().loadUserProfile();
                    if (profile == null) {
                        profile = new UserProfile();
                    }
                    profile.birthday = birthday;
                    getProfileCache().saveUserProfile(profile);
                    onPageRefresh();
                } else {
                    showToastRes(R.string.app_unknown_error);
                }
            }

        });
        TaskExecutor.execute((Task) request);
    }


    /**
     * 更新昵称
     */
    private void updateNickname(final String nickname) {
        // Unlike the other updates, this one has a distinct result for a nickname that is already
        // taken.
        showWaitDialog();
        UpdateNicknameRequest request = new UpdateNicknameRequest();
        request.setToken(getPreferenceManager().getUserToken());
        request.setUserId(getPreferenceManager().getUserId());
        request.updateNickname(nickname);
        request.setCallback(request.new ActivityCallback(this) {

            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void response) {
                if (code == ResultCode.RC_OK) {
                    UserProfile profile = getProfileCache().loadUserProfile();
                    if (profile == null) {
                        profile = new UserProfile();
                    }
                    profile.nickname = nickname;
                    getProfileCache().saveUserProfile(profile);
                    onPageRefresh();
                } else if (code == ResultCode.RC_DUPLICATE) {
                    showToastRes(R.string.user_profile_nickname_duplicate);
                } else {
                    showToastRes(R.string.app_unknown_error);
                }
            }

        });
        TaskExecutor.execute((Task) request);
    }

    /**
     * 更新一句话
     */
    private void updateInaword(final String inaword) {
        // The text is stored in the profile's signature field, which the inaword row displays.
        showWaitDialog();
        UpdateInawordRequest request = new UpdateInawordRequest();
        request.setToken(getPreferenceManager().getUserToken());
        request.setUserId(getPreferenceManager().getUserId());
        request.updateInaword(inaword);
        request.setCallback(request.new ActivityCallback(this) {

            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void response) {
                if (code == ResultCode.RC_OK) {
                    UserProfile profile = getProfileCache().loadUserProfile();
                    if (profile == null) {
                        profile = new UserProfile();
                    }
                    profile.signature = inaword;
                    getProfileCache().saveUserProfile(profile);
                    onPageRefresh();
                } else {
                    showToastRes(R.string.app_unknown_error);
                }
            }

        });
        TaskExecutor.execute((Task) request);
    }

    /**
     * 更新城市
     */
    private void updateCity(final String city) {
        // Same flow as the other text updates, writing profile.city on success.
        showWaitDialog();
        UpdateCityRequest request = new UpdateCityRequest();
        request.setToken(getPreferenceManager().getUserToken());
        request.setUserId(getPreferenceManager().getUserId());
        request.updateCity(city);
        request.setCallback(request.new ActivityCallback(this) {

            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void response) {
                if (code == ResultCode.RC_OK) {
                    UserProfile profile = getProfileCache().loadUserProfile();
                    if (profile == null) {
                        profile = new UserProfile();
                    }
                    profile.city = city;
                    getProfileCache().saveUserProfile(profile);
                    onPageRefresh();
                } else {
                    showToastRes(R.string.app_unknown_error);
                }
            }

        });
        TaskExecutor.execute((Task) request);
    }

    /**
     * 更新工作信息
     */
    private void updateJob(final String job) {
        // Same flow as the other text updates, writing profile.job on success.
        showWaitDialog();
        UpdateJobRequest request = new UpdateJobRequest();
        request.setToken(getPreferenceManager().getUserToken());
        request.setUserId(getPreferenceManager().getUserId());
        request.updateJob(job);
        request.setCallback(request.new ActivityCallback(this) {

            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void response) {
                if (code == ResultCode.RC_OK) {
                    UserProfile profile = getProfileCache().loadUserProfile();
                    if (profile == null) {
                        profile = new UserProfile();
                    }
                    profile.job = job;
                    getProfileCache().saveUserProfile(profile);
                    onPageRefresh();
                } else {
                    showToastRes(R.string.app_unknown_error);
                }
            }

        });
        TaskExecutor.execute((Task) request);
    }


    /**
     * 显示编辑昵称的对话框
     */
    private void showNicknameEditor(String value) {
        // The editor is rebuilt on every open so that its prefilled text matches the value passed
        // from the row, not text left over from a previous edit.
        if (nicknameDialog != null) {
            nicknameDialog.dismiss();
        }
        nicknameDialog = new EditDialog(this);
        nicknameDialog.setTitle(R.string.user_profile_nickname);
        // Input is capped at 64 characters as it is typed.
        nicknameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        // Prefills the current value and puts the cursor at its end; an empty value leaves the
        // field blank.
        if (!TextUtils.isEmpty(value)) {
            nicknameDialog.setText(value);
            nicknameDialog.setSelection(value.length());
        }
        nicknameDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = nicknameDialog.getInputText();
                // Empty input keeps the dialog open and shows a toast, so no request is sent.
                if (TextUtils.isEmpty(text)) {
                    showToastRes(R.string.user_profile_nickname_null);
                    return;
                }

                // The dialog closes as soon as the request is sent; the row changes only after the
                // server returns RC_OK.
                updateNickname(text);
                nicknameDialog.dismiss();
            }
        });
        nicknameDialog.show();
    }


    /**
     * 显示编辑一句话介绍的对话框
     */
    private void showInawordEditor(String value) {
        if (inawordDialog != null) {
            inawordDialog.dismiss();
        }
        inawordDialog = new EditDialog(this);
        inawordDialog.setTitle(R.string.user_profile_inaword);
        // The inaword text allows 128 characters, twice the limit of the other text fields.
        inawordDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        if (!TextUtils.isEmpty(value)) {
            inawordDialog.setText(value);
            inawordDialog.setSelection(value.length());
        }
        inawordDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inawordDialog.getInputText();
                if (TextUtils.isEmpty(text)) {
                    showToastRes(R.string.user_profile_inaword_null);
                    return;
                }
                updateInaword(text);
                inawordDialog.dismiss();
            }
        });

        inawordDialog.show();
    }

    /**
     * 显示编辑城市的对话框
     */
    private void showCityEditor(String value) {
        // Same editor pattern as the nickname: rebuilt on open, 64-character limit, empty input
        // rejected.
        if (cityDialog != null) {
            cityDialog.dismiss();
        }
        cityDialog = new EditDialog(this);
        cityDialog.setTitle(R.string.user_profile_city);
        cityDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        if (!TextUtils.isEmpty(value)) {
            cityDialog.setText(value);
            cityDialog.setSelection(value.length());
        }
        cityDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = cityDialog.getInputText();
                if (TextUtils.isEmpty(text)) {
                    showToastRes(R.string.user_profile_city_null);
                    return;
                }
                updateCity(text);
                cityDialog.dismiss();
            }
        });
        cityDialog.show();
    }

    /**
     * 显示编辑职业的对话框
     */
    private void showJobEditor(String value) {
        // Same editor pattern as the city, sending its text through updateJob.
        if (jobDialog != null) {
            jobDialog.dismiss();
        }
        jobDialog = new EditDialog(this);
        jobDialog.setTitle(R.string.user_profile_job);
        jobDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        if (!TextUtils.isEmpty(value)) {
            jobDialog.setText(value);
            jobDialog.setSelection(value.length());
        }
        jobDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = jobDialog.getInputText();
                if (TextUtils.isEmpty(text)) {
                    showToastRes(R.string.user_profile_job_null);
                    return;
                }

                updateJob(text);
                jobDialog.dismiss();
            }
        });

        jobDialog.show();
    }


    /**
     * Sets up the title bar, then the list with the avatar header, a bottom spacer and the
     * adapter.
     */
    private void initViews() {
        setTitle(R.string.user_profile);
        setSwipeBackEnabled(true);
        setMoreEnabled(false);

        listView = (ListView) findViewById(R.id.profile_lv);
        // The avatar lives in a list header, so it scrolls with the rows and is not one of the
        // adapter's items.
        View headerView = LayoutInflater.from(this).inflate(R.layout.user_profile_list_header, null);
        avatarView = (CircleImageView) headerView.findViewById(R.id.avatar_iv);
        // Tapping the avatar opens the gallery or camera choice.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarOptions();
            }
        });
        listView.addHeaderView(headerView);
        // An empty 32dp footer adds space below the last row.
        View footerView = new View(getApplicationContext());
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getApplicationContext(), 32.0F)));
        listView.addFooterView(footerView);
        // The adapter is set after the header and footer are added, the order ListView expects for
        // header and footer views.
        adapter = new ProfileAdapter();
        listView.setAdapter(adapter);

    }


    /**
     * 获取用户信息
     */
    private void fetchProfile() {
        // Fetches the whole profile and replaces the cache with it; the wait dialog covers the
        // request.
        showWaitDialog();
        GetUserProfileRequest request = new GetUserProfileRequest(this);
        request.setToken(getPreferenceManager().getUserToken());
        request.setUserId(getPreferenceManager().getUserId());
        request.setCallback(request.new ActivityCallback(this) {

            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, UserProfile response) {
                // A successful code with a null body is treated as an error, so the cache is never
                // overwritten with null.
                if (code == ResultCode.RC_OK && response != null) {
                    getProfileCache().saveUserProfile(response);
                    // Calls populateItems directly because the cache has just been filled.
                    populateItems();
                } else {
                    showToastRes(R.string.app_unknown_error);
                }
            }

        });
        TaskExecutor.execute((Task) request);
    }


    /**
     * 头像上传的后台任务
     */
    private class AvatarUploadTask extends AsyncTask<Void, Void, Void> {
        /**
         * File URI of the image the picker returned after its crop step; its path is decoded in
         * the background.
         */
        private Uri sourceUri;//源头像图片的路径
        /**
         * Value returned by AvatarLoader.uploadImage; it is stored as avatarId and also used as
         * the base name of the local avatar file.
         */
        private String avatarUrl;//上传后得到的头像id
        /**
         * Temporary compressed file; it is always deleted in onPostExecute once it has been copied
         * or has failed.
         */
        private File croppedFile;//裁剪后的文件
        /**
         * Stays null on success; any upload, save or update failure sets it, which decides the
         * outcome in onPostExecute.
         */
        private Exception uploadError;//上传过程中是否有错误
        /**
         * Quality value passed to ImageUtils.saveBitmap for the temporary file.
         */
        private final int jpegQuality = 38;//图片压缩质量
        private String fileExtension;
        private Bitmap.CompressFormat compressFormat;

        /**
         * Derives the extension and matching compress format from the source URI, so the temporary
         * and final files share one type.
         */
        public AvatarUploadTask(Uri sourceUri) {
            this.sourceUri = sourceUri;
            this.fileExtension = ImageUtils.getImageExtension(sourceUri);
            this.compressFormat = ImageUtils.getCompressFormat(fileExtension);
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog stays up for the whole background run and is closed first thing
            // in onPostExecute.
            showLoadingDialogRes(R.string.user_profile_edit_crop_image);
        }

        /**
         * 裁剪出图片中心位置的图片
         *
         * @param srcBitmap 原始图片
         * @param width     需要获取总宽
         * @param height    需要获取的总高
         */
        private Bitmap cropCenter(Bitmap srcBitmap, int width, int height) {
            // Worked example with a 1024x768 source and a 512x512 target: aspectRatio is 1.0 and
            // srcAspectRatio about 1.33, so the first branch gives height min(512, 768) = 512 and
            // width 512. Offsets are (1024-512)/2 = 256 and (768-512)/2 = 128. No scaling happens;
            // a centred region is cut out.
            float aspectRatio = width / (float) height;

            float srcAspectRatio = srcBitmap.getWidth() / (float) srcBitmap.getHeight();

            int actualWidth;
            int actualHeight;

            // A source wider than the target ratio fixes the height and derives the width; a
            // narrower one fixes the width instead. For a 300x400 source this gives 300x300 at
            // offset (0, 50).
            if (srcAspectRatio >= aspectRatio) {
                //图片的宽高比更大，需要计算图片的实际宽高，宽需要根据必定比例进行裁剪
                actualHeight = Math.min(height, srcBitmap.getHeight());
                actualWidth = (int) (aspectRatio * actualHeight);
            } else {
                //图片的高宽比更大，需要计算图片的实际宽高，同样，高需要根据必定比例进行裁剪
                actualWidth = Math.min(width, srcBitmap.getWidth());
                // Neither side can exceed the source, because min() caps the fixed side before the
                // ratio is applied.
                actualHeight = (int) (actualWidth / aspectRatio);
            }
            // Integer halving centres the cut; for an odd leftover, the extra pixel goes to the
            // right or bottom edge.
            int xOffset = (srcBitmap.getWidth() - actualWidth) / 2;
            int yOffset = (srcBitmap.getHeight() - actualHeight) / 2;
            return Bitmap.createBitmap(srcBitmap, xOffset, yOffset, actualWidth, actualHeight);
        }


        /**
         * 将图片保存到本地
         */
        private File saveBitmapToFile(Bitmap bitmap) throws IOException {
            // The timestamp in the name keeps successive uploads from overwriting each other's
            // temporary file.
            File file = TempFileManager.getFile(getApplicationContext(), "logo-" + System.currentTimeMillis() + "." + fileExtension);
            ImageUtils.saveBitmap(bitmap, file, compressFormat, jpegQuality);
            return file;
        }

        /**
         * 删除旧头像文件
         */
        private void deleteOldAvatar(UserProfile profile) {
            // Removes both copies of the previous avatar: the store entry keyed by its id, and the
            // local file behind its file URI.
            if (!TextUtils.isEmpty(profile.avatarId)) {
                ImageStore.remove(getApplicationContext(), profile.avatarId);
            }
            if (!TextUtils.isEmpty(profile.avatarUri)) {
                // avatarUri is a file: URI, so its path gives the local file to delete.
                File file = new File(Uri.parse(profile.avatarUri).getPath());
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            //取得裁剪后的头像
            Bitmap cropBitmap = cropCenter(BitmapFactory.decodeFile(sourceUri.getPath()), 512, 512);
            // The source is decoded, then cropped to 512x512 before this block runs. The steps
            // inside run in order: save the temporary file, upload it, then register the returned
            // id with the server, so a failure stops the later steps.
            try {
                croppedFile = saveBitmapToFile(cropBitmap);
                avatarUrl = AvatarLoader.uploadImage(getApplicationContext(), croppedFile.getAbsolutePath());

                //更新头像
                UpdateAvatarIdRequest updateRequest = new UpdateAvatarIdRequest();
                updateRequest.setToken(getPreferenceManager().getUserToken());
                updateRequest.setUserId(getPreferenceManager().getUserId());
                updateRequest.updateAvatarId(avatarUrl);
                // Runs the request synchronously on this background thread and returns its result,
                // instead of using a callback.
                TaskResult result = TaskExecutor.execute(updateRequest);
                // An error string resource or any code other than RC_OK counts as failure, even
                // though nothing was thrown.
                if (result.getErrorStringRes() > 0 || result.code != ResultCode.RC_OK) {
                    uploadError = new Exception();
                }

            } catch (Exception e) {
                e.printStackTrace();
                uploadError = e;
            } finally {
                // The cropped bitmap is freed whether or not the upload worked, since only the
                // saved file is used afterwards.
                if (cropBitmap != null) {
                    cropBitmap.recycle();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            //更新头像后，删除本地保存的头像图片
            dismissLoadingDialog();

            // Runs on the UI thread, so the cache and the rows can be updated directly.
            UserProfile profile = getProfileCache().loadUserProfile();
            if (uploadError != null) {
                uploadError.printStackTrace();
                showToastRes(R.string.user_profile_avatar_upload_image_error);
            } else {
                if (profile == null) {
                    profile = new UserProfile();
                }
                // The final avatar file is named after the uploaded id, for example "<id>.jpg" if
                // the source extension was jpg.
                File localAvatarFile = ImageFileManager.get(getApplicationContext(), avatarUrl + "." + fileExtension);
                try {
                    // Copies before deleting the old avatar, so a failed copy leaves the previous
                    // avatar and cache untouched.
                    FileUtils.copyFile(croppedFile, localAvatarFile);
                    deleteOldAvatar(profile);

                    // The cache is updated only after the copy succeeds, so avatarUri always
                    // points at a file that was written.
                    profile.avatarId = avatarUrl;
                    profile.avatarUri = localAvatarFile.toURI().toString();
                    getProfileCache().saveUserProfile(profile);
                    onPageRefresh();
                } catch (IOException e) {
                    e.printStackTrace();
                    showToastRes(R.string.user_profile_avatar_upload_image_error);
                }

            }

            // The temporary file is removed on every path, including failure; the copy in the
            // image folder is the one that stays.
            if (croppedFile != null) {
                croppedFile.delete();
            }

        }
    }

    /**
     * Callback each row carries so the adapter can route a tap to the editor for that field.
     */
    public interface ItemClickListener {
        void onItemClick(ProfileItem item);
    }

    /**
     * Display model for one row: the title, the current value (null when unset), the hint shown in
     * its place, and the tap handler.
     */
    private class ProfileItem {
        public String title;
        public String value;
        public String hint;
        public ItemClickListener listener;

        public ProfileItem(String title, String value, String hint, ItemClickListener listener) {
            this.title = title;
            this.value = value;
            this.hint = hint;
            this.listener = listener;
        }
    }

    /**
     * Serves the rows in items; positions are adapter positions, not counting the avatar header.
     */
    private final class ProfileAdapter extends BaseAdapter {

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
            // Row ids are just positions, since the list is rebuilt in full on every refresh.
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled row views are reused; a new one is inflated only when the ListView has none
            // to offer.
            if (view == null) {
                view = LayoutInflater.from(UserProfileActivity.this).inflate(R.layout.user_profile_list_item, null);
            }

            final ProfileItem item = items.get(i);
            TextView titleTv = (TextView) view.findViewById(R.id.name_tv);
            TextView valueTv = (TextView) view.findViewById(R.id.value_tv);

            titleTv.setText(item.title);
            // A set value is drawn in the content colour; otherwise the hint is drawn in the hint
            // colour, which tells the two apart at a glance.
            if (!TextUtils.isEmpty(item.value)) {
                valueTv.setText(item.value);
                valueTv.setTextColor(getResources().getColor(R.color.skin_content_foreground));
            } else if (!TextUtils.isEmpty(item.hint)) {
                valueTv.setText(item.hint);
                valueTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            }
            // Taps are handled per row view, not through ListView's item click, and the listener
            // is reset on each bind so a recycled view calls the right row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.listener != null) {
                        item.listener.onItemClick(item);
                    }
                }
            });
            return view;
        }
    }
}
