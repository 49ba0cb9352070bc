/*
 * xUtils table holding the account returned by the account server. Serializable, so it can be
 * passed in an Intent or a Bundle.
 */
package com.zalderix.multylamp.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * The logged-in account as the account server describes it. Group id 0 is a main account; a
 * sub-account holds the permission keys it was granted.
 */
@Table(name = "User")
public class User implements Serializable {
    /**
     * The server's account id, stored as given, not generated, because autoGen is false.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private long id;

    @Column(name = "name")
    private String name;

    @Column(name = "email")
    private String email;

    @Column(name = "token")
    private String token;

    /**
     * The main account id that this account belongs to.
     */
    @Column(name = "mainAccountId")
    private long mainAccountId;

    /**
     * 0 marks a main account; any other value is a sub-account whose rights come from permissions.
     */
    @Column(name = "user_group_id")
    private long user_group_id;

    /**
     * The permission keys granted to a sub-account, kept as one string.
     */
    @Column(name = "permissions")
    private String permissions;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public long getMainAccountId() {
        return mainAccountId;
    }

    public long getUser_group_id() {
        return user_group_id;
    }

    public String getPermissions() {
        return permissions;
    }
}
