/*
 * Asks /user/sendVerifyCode to send a verification code to the given email; the reply carries no
 * payload, so createFrom always returns null.
 */
package bravevex.lonicera.data.request.user;

import bravevex.lonicera.data.request.YouBoheRequest;

/**
 * 发送登录验证码的请求
 */
public class SendVerifyCodeRequest extends YouBoheRequest<Void> {

    public void setEmail(String email) {
        addParam("email", email);
    }

    @Override
    public Void createFrom(int responseCode, Object data) throws Exception {
        return null;
    }

    @Override
    public String getPath() {
        return "/user/sendVerifyCode";
    }

}
