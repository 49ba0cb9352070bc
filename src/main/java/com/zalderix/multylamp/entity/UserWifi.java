/*
 * xUtils table of remembered wifi networks, with the name and password as the user typed them, so
 * they can be filled in again.
 */
package com.zalderix.multylamp.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A wifi network whose password the user has entered before.
 */
@Table(name = "UserWifi")
public class UserWifi {
    /**
     * autoGen is not set to false, so the database assigns this id.
     */
    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "name")
    private String name;

    @Column(name = "password")
    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
