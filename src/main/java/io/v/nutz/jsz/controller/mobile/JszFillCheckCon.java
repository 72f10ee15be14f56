/*
 * Handles mobile check-in backfill with a page view and a POST endpoint. The POST checks the
 * submitted username and loginname against active users before storing one record per person,
 * stamped with the server's time.
 */
package io.v.nutz.jsz.controller.mobile;

import cn.wizzer.framework.base.Result;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.jsz.models.Jsz_fillcheck;
import io.v.nutz.jsz.services.JszFillCheckService;
import io.v.nutz.sys.services.SysUserService;

import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;

@At("/jsz/fillcheck")
@Ok("json:full")
@IocBean
public class JszFillCheckCon {
    @Inject
    private JszFillCheckService jszFillCheckService;
    @Inject
    private SysUserService sysUserService;

    @At("")
    @Ok("beetl:/platform/jsz/mobile/FillCheck.html")
    public void index(){

    }

    @At
    @POST
    public Object doSubmit(Jsz_fillcheck fillcheck) {
        try {
            // The pair must match a user whose zzzt is 在职; otherwise the name or number error is
            // returned.
            if (sysUserService.count(Cnd.where("username", "=", fillcheck.getUsername())
                    .and("loginname", "=", fillcheck.getLoginname())
                    .and("zzzt", "=", "在职")) == 0) {
                return Result.error("姓名或工号错误");
            }
            // A given username and loginname pair may submit only once, whatever the date of the
            // earlier record.
            if (jszFillCheckService.count(Cnd.where("username", "=", fillcheck.getUsername())
                    .and("loginname", "=", fillcheck.getLoginname())) > 0) {
                return Result.error("存在已提交的签到记录");
            }
            // The check time is set on the server and overwrites any value sent by the client.
            fillcheck.setCheck_time(DateUtil.getDateTime());
            jszFillCheckService.insert(fillcheck);
            return Result.success("提交成功");
        } catch (Exception e) {
            return Result.error("系统错误");
        }
    }
}
