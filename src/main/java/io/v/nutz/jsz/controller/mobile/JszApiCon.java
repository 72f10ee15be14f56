/*
 * Looks up one user by login name, using a named-parameter SQL join across sys_user, sys_unit and
 * sys_union. It returns the user's profile together with the unit and union names.
 */
package io.v.nutz.jsz.controller.mobile;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.sys.services.SysUserService;

import java.util.List;

import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/jsz/api")
@Ok("json:full")
@IocBean
public class JszApiCon {
    @Inject
    private SysUserService sysUserService;

    @At
    @ViReturn
    public Object getUserDataByLoginName(String loginname) {
        // The left joins keep a user who has no unit or union; the unit and union columns then
        // come back null.
        Sql sql = Sqls.create("SELECT u.id userid,u.username,u.loginname,u.sex,u.mobile,u.birthday," +
                "unit.`name` unitname,u.unitid,unit.unionid,un.unionname from " +
                "sys_user u left join sys_unit unit on u.unitid = unit.id left join sys_union un on unit.unionid = un.id " +
                "WHERE u.loginname = @loginname").setParam("loginname",loginname);
        List<org.nutz.dao.entity.Record> list = sysUserService.list(sql);
        // Only the first matching record is returned; with no match the reply is an empty object
        // rather than null.
        return list.size()>0? list.get(0) : new Object();
    }
}
