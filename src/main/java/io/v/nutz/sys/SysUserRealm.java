/*
 * Shiro realm that checks logins against sys_user and loads roles and permissions through SQL.
 * Authentication hands Shiro the stored hash and salt, and the HashedCredentialsMatcher set in the
 * constructor compares them with the hash of the submitted password. Authorization reads the
 * Sys_user principal stored at login and queries its role codes and permission strings.
 */
package io.v.nutz.sys;

import io.v.nutz.sys.models.Sys_user;

import java.util.List;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * Login over sys_user (password: SHA-256 of salt + password), roles from sys_user_role, permissions from sys_role_permission
 */
@IocBean
public class SysUserRealm extends AuthorizingRealm {
    @Inject
    private Dao dao;

    public SysUserRealm() {
        // One SHA-256 iteration with hex-encoded stored credentials by default, so the stored
        // password must be in that form or the comparison fails.
        setCredentialsMatcher(new HashedCredentialsMatcher(Sha256Hash.ALGORITHM_NAME));
    }

    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        // The cast expects a UsernamePasswordToken, which is what SysLoginController submits.
        Sys_user user = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", ((UsernamePasswordToken) token).getUsername()));
        // An unknown login name and a user without a password both fail as an unknown account.
        if (user == null || user.getPassword() == null)
            throw new UnknownAccountException();
        // The whole Sys_user becomes the principal, which doGetAuthorizationInfo casts back to
        // read the id.
        return new SimpleAuthenticationInfo(user, user.getPassword(), ByteSource.Util.bytes(user.getSalt()), getName());
    }

    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        String userId = ((Sys_user) principals.getPrimaryPrincipal()).getId();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        // Both queries go through the user's sys_user_role rows, so a user with no role gets no
        // roles and no permissions.
        info.addRoles(strings("SELECT r.code FROM sys_role r JOIN sys_user_role ur ON ur.roleId = r.id WHERE ur.userId = @userId", userId));
        info.addStringPermissions(strings("SELECT p.permission FROM sys_role_permission p JOIN sys_user_role ur ON ur.roleId = p.roleId WHERE ur.userId = @userId", userId));
        return info;
    }

    private List<String> strings(String query, String userId) {
        // queryString reads the first column of each row as text.
        Sql sql = Sqls.queryString(query).setParam("userId", userId);
        dao.execute(sql);
        return sql.getList(String.class);
    }
}
