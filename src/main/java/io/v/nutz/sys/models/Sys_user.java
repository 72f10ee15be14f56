/*
 * Row of table sys_user with login and personal details, including the hashed password and salt
 * that SysUserRealm checks. It implements Serializable, and SysUserRealm keeps the whole object as
 * the Shiro principal.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_user")
public class Sys_user implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    private String id;
    private String loginname;
    private String username;
    private String password;
    private String salt;
    private String sex;
    private String mobile;
    private String birthday;
    private String unitid;
    private String member;
    private String zzzt;

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public String getSalt() {
        return salt;
    }
}
