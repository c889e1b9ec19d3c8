/*
 * Requests a user profile and turns the reply into a UserProfile. The "userProfile" field of the
 * JSON reply is read as text and parsed again. When the result has an avatar id, its URI is
 * resolved through AvatarLoader, using the Context given at construction.
 */
package bravevex.lonicera.n.userprofile;

import android.content.Context;
import android.text.TextUtils;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.model.UserProfile;
import bravevex.lonicera.net.ApiRequest;
import bravevex.lonicera.net.image.AvatarLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserProfileRequest extends ApiRequest<UserProfile> {
    /**
     * Used only during parsing, to resolve the avatar URI and to reach AppSettings.
     */
    private Context context;

    public GetUserProfileRequest(Context context) {
        this.context = context;
    }

    @Override
    public Object parseResponse(int resultCode, Object value) throws JSONException {
        return parseUserProfile(resultCode, value);
    }

    public UserProfile parseUserProfile(int resultCode, Object value) throws JSONException {
        // A non-200 result code, or a body that is not a JSON object, gives null instead of an
        // exception.
        if (resultCode == ResultCode.RC_OK &&
                value != null && value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (!object.has("userProfile")) {
                return null;
            }
            // getString also turns a nested object into its text, so the field works whether it
            // holds a string-encoded object or a nested object.
            String userProfileStr = object.getString("userProfile");
            UserProfile userProfile = new UserProfile(new JSONObject(userProfileStr));
            if (!TextUtils.isEmpty(userProfile.avatarId)) {
                // A failure to resolve the avatar is only logged, and the profile is still
                // returned with avatarUri left unchanged.
                try {
                    userProfile.avatarUri = AvatarLoader.loadAvatarUri(context, userProfile.avatarId, AppSettings.getInstance(context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return userProfile;
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/userprofile/getUserProfile";
    }


}
