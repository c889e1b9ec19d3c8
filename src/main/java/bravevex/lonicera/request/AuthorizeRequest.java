/*
 * Adds the user id and the token parameters that every authorized request sends on top of the
 * shared request settings.
 */
package bravevex.lonicera.request;

/**
 * 需要授权的请求
 */
public abstract class AuthorizeRequest<T> extends YouBoheRequest<T> {

    /**
     * 用户ID
     */
    public void setUserId(long userId) {
        addParam("userId", String.valueOf(userId));
    }

    /**
     * 授权令牌
     */
    public void setToken(String token) {
        addParam("token", token);
    }

}
