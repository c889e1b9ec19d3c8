/*
 * Runs the profile screen against a local server that Online starts before each test and stops
 * after it. A new user signs up and logs in, opens the profile from the Me page, changes the
 * nickname, then changes the avatar through the gallery-and-crop result flow. The test then
 * fetches the profile from the server and compares it with the cache. Each step waits on the
 * profile cache, which changes only once the background work is done, so rows are tapped only
 * after the matching wait. Native graphics mode lets the picked bitmap be compressed into a real
 * PNG file.
 */
package bravevex.lonicera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.model.UserProfile;
import bravevex.lonicera.n.userprofile.GetUserProfileRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserProfileTest {
    private final LoniceraApplication app = LoniceraApplication.getInstance();

    @Before
    public void setUp() throws Exception {
        Online.startServer();
    }

    @After
    public void tearDown() {
        Online.stopServer();
    }

    @Test
    public void nameAndAvatarReachTheServerAndMe() throws Exception {
        Online.signUp("eve@mail.example", "pw1234");
        UserAccount eve = Online.logIn("eve@mail.example", "pw1234");
        // Consent is set before Main is built, as Screens.main does in the transaction tests.
        app.getPreferences().setPrivateUserAgreed(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Online.me(main).findViewById(R.id.header_ll).performClick();
        UserProfileActivity profile = Online.next(main, UserProfileActivity.class);
        ListView list = profile.findViewById(R.id.profile_lv);
        // Rows are tapped only after the first profile is cached.
        Online.waitUntil(() -> app.getProfileCache().loadUserProfile() != null);

        // Row 1 is tapped and Online.enter supplies "Eve"; the wait ends once the cached nickname
        // reads Eve.
        list.getAdapter().getView(1, null, list).performClick();
        Online.enter("Eve");
        Online.waitUntil(() -> "Eve".equals(app.getProfileCache().loadUserProfile().nickname));

        // Both storage permissions are granted before the avatar is tapped, so the flow is not
        // held by a permission request.
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.getAdapter().getView(0, null, list).findViewById(R.id.avatar_iv).performClick();
        // The first option of the choice dialog starts an activity for result, and that intent is
        // taken here as the gallery request.
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv);
        options.getAdapter().getView(0, null, options).performClick();
        Intent gallery = Shadows.shadowOf(profile).getNextStartedActivityForResult().intent;
        // A 600x400 PNG in the cache directory is returned first as the gallery pick and then as
        // the crop result under "resultUri".
        File picture = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Shadows.shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = Shadows.shadowOf(profile).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("resultUri", Uri.fromFile(picture)));
        // The cached avatar URI turns non-empty once the new avatar has been handled.
        Online.waitUntil(() -> !android.text.TextUtils.isEmpty(app.getProfileCache().loadUserProfile().avatarUri));

        // A direct request with the logged-in user's id and token checks that the change reached
        // the server, not just the cache.
        GetUserProfileRequest request = new GetUserProfileRequest(app);
        request.setUserId(eve.id);
        request.setToken(eve.token);
        UserProfile onServer = Online.send(request).content;
        assertEquals("Eve", onServer.nickname);
        assertEquals(app.getProfileCache().loadUserProfile().avatarId, onServer.avatarId);
        // The cached avatar URI must point at a non-empty local file.
        assertTrue(new File(Uri.parse(app.getProfileCache().loadUserProfile().avatarUri).getPath()).length() > 0);

        profile.finish();
        // A fresh Main, built after the profile closes, must show the new name in the Me header.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Eve", ((TextView) Online.me(main).findViewById(R.id.name_tv)).getText().toString());
    }
}
