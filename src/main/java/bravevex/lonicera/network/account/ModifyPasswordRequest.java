/*
 * Sends the old and the new password as named parameters. It returns no content, so the result
 * code carries the outcome.
 */
package bravevex.lonicera.network.account;

import bravevex.lonicera.net.ApiRequest;

/**
 * Changes the signed-in user's password.
 */
public class ModifyPasswordRequest extends ApiRequest<Void> {

    public void setOldPassword(String oldPassword) {
        addParam("oldPassword", oldPassword);
    }

    public void setNewPassword(String newPassword) {
        addParam("newPassword", newPassword);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        // The reply body is not read.
        return null;
    }

    @Override
    public String getPath() {
        return "/account/updatePassword";
    }
}
