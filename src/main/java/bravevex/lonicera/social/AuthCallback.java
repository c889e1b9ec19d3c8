package bravevex.lonicera.social;

/**
 * Receives a social account's authorization. A helper made for signing in calls onAuth; one made
 * for binding the account to the signed-in user calls onAuthorized.
 */
public abstract class AuthCallback {

    public void onAuth(String openId, String accessToken, String secret) {
    }

    public void onAuthorized(String accessToken, String openId, String refreshToken) {
    }
}
