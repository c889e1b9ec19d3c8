/*
 * Resets a password at /user/updatePassword, sending email, new password and verification code as
 * parameters together. No data is parsed from the reply.
 */
package bravevex.lonicera.data.request.user;

import bravevex.lonicera.data.request.YouBoheRequest;

/**
 * 更新为新密码的请求，验证码を利用してパスワードを更新
 */
public class UpdatePasswordRequest extends YouBoheRequest<Void> {

    /**
     * @param email 用户的电子邮件地址
     */
    public void setEmail(String email) {
        addParam("email", email);
    }

    /**
     * @param newPassword 用户新密码
     */
    public void setNewPassword(String newPassword) {
        addParam("newPassword", newPassword);
    }

    /**
     * @param verifyCode 更新用户密码的验证码
     */
    public void setVerifyCode(String verifyCode) {
        addParam("verifyCode", verifyCode);
    }

    @Override
    public Void createFrom(int responseCode, Object data) throws Exception {
        // The response body is ignored, and null is returned for every response code.
        return null;
    }

    @Override
    public String getPath() {
        return "/user/updatePassword";
    }

}
