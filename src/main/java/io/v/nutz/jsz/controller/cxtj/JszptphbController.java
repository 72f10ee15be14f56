/*
 * Serves the ranking page, which requires the jsz.cxtj.phbtj permission. Its data endpoint calls
 * the rankAll cloud function with an empty body and returns the reply unchanged.
 */
package io.v.nutz.jsz.controller.cxtj;

import cn.wizzer.framework.base.Result;

import io.v.nutz.base.utils.WxHttpUtil;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jsz/cxtj/phbtj")
@Ok("json:full")
public class JszptphbController {

    @Inject
    private WxHttpUtil wxHttpUtil;

    @At("")
    @Ok("re")
    @RequiresPermissions("jsz.cxtj.phbtj")
    public String index() {
        return "beetl:/platform/jsz/cxtj/phb.html";
    }

    @At
    public Object data() {
        try {
            NutMap rankAll = wxHttpUtil.getCloudResult(wxHttpUtil.cloudUrl, "rankAll", NutMap.NEW());
            return Result.success().addData(rankAll);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
}
