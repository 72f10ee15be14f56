/*
 * Serves the HTTP endpoints of a step-walking activity. They check a login name and text a
 * four-digit code, load a user's profile with unit, union and role codes, report eight days of
 * step counts, and record today's count. Step counts live in JszWxStep rows, matched by user,
 * activity and apply date. updateStep writes these rows and getWeekStep reads them back, both
 * through the shared injected Dao.
 */
package io.v.nutz.jsz.controller.pc;

import cn.hutool.captcha.generator.RandomGenerator;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.SendMsg;
import io.v.nutz.jsz.models.JszWxStep;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/jsz/stepCounting")
public class stepCountingController {

    @Inject
    private SendMsg sendMsg;

    @Inject
    private Dao dao;

    @Inject
    private SysUserService sysUserService;


    /**
     * 发送短信来验证用户
     * */
    @At("/sendSmsCode")
    @Ok("json:full")
    public Object sendSmsCode(@Param("loginName") String loginName) {
        // 先查询该工号是否在系统中
        int count = dao.count(Sys_user.class, Cnd.where("loginName", "=", loginName));
        // A zero count means no user has this login name, so no message is sent.
        if (count == 0) {
            return Result.error("系统中查询不到您的工号！");
        }

        // Draws four characters from the ten digits, so a code such as "0427" keeps its leading
        // zero because it stays a string.
        RandomGenerator randomGenerator = new RandomGenerator("0123456789", 4);
        String code = randomGenerator.generate();
        try {
            // The login name is passed as the recipient. On success the same code is returned in
            // the result data, and an IOException yields a plain error result.
            sendMsg.sendTextMesg(loginName, "健步走验证码:" + code);
            return Result.success().addData(code);
        } catch (IOException e) {
            e.printStackTrace();
            return Result.error();
        }
    }


    /**
     * 验证用户名是否再系统中存在，不存在 兼容返回error
     * */
    @At("/getUserInfo")
    @Ok("json:full")
    public Object getUserInfo(@Param("loginName") String loginName) {

        // The $condition placeholder receives the Cnd set below. Because group_concat is used
        // without GROUP BY, MySQL returns one row even when nothing matches, with userid empty, so
        // the result is checked by userid rather than by row count.
        String s = """
                SELECT
                	u.id userid,
                	u.username,
                	u.loginname,
                	u.sex,
                	u.mobile,
                	u.birthday,
                	unit.`name` unitname,
                	u.unitid,
                	u.member,
                	unit.unionid,
                	un.unionname,
                	group_concat(sr.`code`) roles
                FROM
                	sys_user u
                	LEFT JOIN sys_unit unit ON u.unitid = unit.id
                	LEFT JOIN sys_union un ON unit.unionid = un.id
                	LEFT JOIN sys_user_role sur ON sur.userId = u.id
                	LEFT JOIN sys_role sr ON sr.id = sur.roleId
                $condition
                """;

        Sql sql = Sqls.create(s);

        Cnd cnd = Cnd.NEW();
        // Both sides are lowercased, so "AB01" matches a stored "ab01".
        cnd.and("LOWER(u.loginname)", "=", loginName.toLowerCase());
        sql.setCondition(cnd);

        NutMap userMap = (NutMap) Daos.query(dao, sql.toString(), Sqls.callback.map());
        if (StrUtil.isBlank(userMap.getString("userid"))) {
            return Result.error().addMsg("系统查询不到您的信息，请与工会管理员联系！");
        }

        return Result.success().addData(userMap);
    }


    /**
     * 查询该用户最近一周每天的步数
     * */
    @At("/getWeekStep")
    @Ok("json:full")
    @ViReturn
    public Object getWeekStep(@Param("userId") String userId, @Param("activityId") String activityId) {
        Assert.notBlank(activityId);
        Assert.notBlank(userId);
        Cnd cnd = Cnd.where("userId", "=", userId);
        cnd.and("activityId", "=", activityId);
        // The window starts at midnight seven days back, the oldest day the loop below reports.
        cnd.and("applyDate", ">=", DateUtil.beginOfDay(DateUtil.offsetDay(new Date(), -7)));
        cnd.asc("applyDate");

        List<JszWxStep> wxSteps = dao.query(JszWxStep.class, cnd);

        List<HashMap> results = new ArrayList();

        // i runs from 7 down to 0, giving eight entries ordered oldest first and ending with
        // today.
        for (int i = 7; i >= 0; i--) {
            DateTime offsetDay = DateUtil.offsetDay(new Date(), -i);
            String dateStr = offsetDay.toString("yyyy-MM-dd");
            // Records are matched by their yyyy-MM-dd day. If one day has several rows, the first
            // in ascending date order wins.
            Optional<JszWxStep> jszWxStepOptional = wxSteps.stream().filter(v -> DateUtil.format(v.getApplyDate(), "yyyy-MM-dd").equals(dateStr)).findFirst();
            results.add(new HashMap() {{
                put("day", dateStr);
                // Days with no record report a step count of 0.
                put("step", jszWxStepOptional.isPresent() ? jszWxStepOptional.get().getStep().intValue() : 0);
            }});
        }

        return results;
    }


    /**
     * 更新该用户最新的步数
     * */
    @At
    @Ok("json:full")
    @ViReturn
    public Object updateStep(String activityId, String userId, Integer step) {
        Assert.notBlank(activityId);
        Assert.notBlank(userId);

        Cnd cnd = Cnd.NEW();
        cnd.and("userId", "=", userId);
        cnd.and("applyDate", "=", io.v.nutz.base.utils.DateUtil.getDate());
        cnd.and("activityId", "=", activityId);

        JszWxStep wxStep = dao.fetch(JszWxStep.class, cnd);

        // When no row exists for today, a new one is built for this user and activity.
        if (Lang.isEmpty(wxStep)) {
            wxStep = new JszWxStep();
            wxStep.setActivityId(activityId);
            wxStep.setUserId(userId);
            wxStep.setApplyDate(new Date());
        }

        // The incoming value replaces the stored count rather than adding to it.
        wxStep.setStep(step);

        // The same call persists both newly built and fetched rows.
        dao.insertOrUpdate(wxStep);
        return null;
    }
}
