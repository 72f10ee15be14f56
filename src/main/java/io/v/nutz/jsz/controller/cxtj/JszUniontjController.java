/*
 * Serves the union statistics page and two JSON endpoints. One returns every row of the sys_union
 * table with no filter. The other forwards an activity id to the getBmInfo cloud function and
 * passes back part of its reply.
 */
package io.v.nutz.jsz.controller.cxtj;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.base.utils.WxHttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jsz/cxtj/union")
@Ok("json:full")
public class JszUniontjController {
    @Inject
    private WxHttpUtil wxHttpUtil;

    @Inject
    private BaseService baseService;

    @At("")
    @Ok("re")
    public String index() {
        return "beetl:/platform/jsz/cxtj/hdunion.html";
    }

    @At
    public Object getAllUnion() {
        return Result.success().addData(baseService.dao().query("sys_union", Cnd.NEW()));
    }

    @At
    public Object pageData(Integer pageNumber, Integer pageSize, String hdid) {
        Map<String, Object> reqBody = new HashMap<>();
        // The activity id is sent under the key activity_id; a null hdid is stored in the map as a
        // null value.
        reqBody.put("activity_id", hdid);
        try {
            NutMap result = wxHttpUtil.getCloudResult(wxHttpUtil.cloudUrl, "getBmInfo", reqBody);
            // Only the resp_data part of the cloud reply reaches the client; any other keys in the
            // reply are dropped.
            NutMap resp_data = result.getAs("resp_data", NutMap.class);
            return Result.success().addData(resp_data);
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is caught here, so any other exception from the cloud call
            // propagates to the framework.
            return Result.error();
        }
    }
}
