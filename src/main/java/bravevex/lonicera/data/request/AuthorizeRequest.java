/*
 * Lets requests carry the user's id and token as request parameters.
 */
package bravevex.lonicera.data.request;

public abstract class AuthorizeRequest<T> extends YouBoheRequest<T> {

    public void setUserId(long userId) {
        addParam("userId", String.valueOf(userId));
    }

    public void setToken(String token) {
        addParam("token", token);
    }

}
