/*
 * Serves the leaderboard page and two JSON endpoints backed by the step service. getData picks one
 * ranking by a numeric type: 0 and 1 go to getDataOfLeaderboard, and 2 goes to getDataOfPrize.
 * pageData gathers all three rankings for one activity, filtered by union, unit and a name or
 * keyword search. pageData uses the logged-in user's id.
 */
package io.v.nutz.jsz.controller.cxtj;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.WxHttpUtil;
import io.v.nutz.jsz.services.JszWxStepService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/jsz/leaderboard")
@Ok("json:full")
@IocBean
public class LeaderboardController {
    @Inject
    private JszWxStepService jszWxStepService;
    @Inject
    private WxHttpUtil wxHttpUtil;

    @At("")
    @Ok("re")
    @RequiresPermissions("jsz.cxtj.leaderboard")
    public String index(){
        return "beetl:/platform/jsz/cxtj/leaderboard.html";
    }

    @At
    @ViReturn
    public Object getData(String hdid, Integer type, String userId) {
        if (type == null) {
            return Result.error("参数错误");
        }
        switch (type) {
            // Case 0 has no statements and falls through to case 1, so both call
            // getDataOfLeaderboard with their own type value and empty filter strings.
            case 0:

            case 1:
                return jszWxStepService.getDataOfLeaderboard(hdid, type,userId, "", "", "", "");
            case 2:
                return jszWxStepService.getDataOfPrize(hdid, "", "", "", "");
            default:
        }
        // Any type other than 0, 1 or 2 ends here and yields null.
        return null;
    }

    @At
    @ViReturn
    public Object pageData(String hdid, String searchName, String searchKeyword, String unionId, String unitId) {
        if(StrUtil.isBlank(hdid)){
            return Result.error("参数错误！");
        }
        // The user id comes from the Shiro principal of the current session, not from a request
        // parameter.
        String userId = ShiroUtil.getPrincipalProperty("id").toString();
        Object today = jszWxStepService.getDataOfLeaderboard(hdid, 0, userId, unionId, unitId, searchName, searchKeyword);
        Object summary = jszWxStepService.getDataOfLeaderboard(hdid, 1, userId, unionId, unitId, searchName, searchKeyword);
        Object yesterday = jszWxStepService.getDataOfPrize(hdid, unionId, unitId, searchName, searchKeyword);
        NutMap map = NutMap.NEW();
        // Each result is wrapped as a map with a single list key; Map.of throws on a null value,
        // so each service call must return a non-null object.
        map.put("today",Map.of("list",today));
        map.put("summary",Map.of("list",summary));
        map.put("yesterday",Map.of("list",yesterday));
        return map;
    }

}
