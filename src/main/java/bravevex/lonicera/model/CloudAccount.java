/*
 * Serializable holder for a cloud user's id, email address and session token.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

/**
 * 云端账户
 */
public class CloudAccount implements Serializable {

    public long userId;
    public String email;
    public String token;

}
