/*
 * Queries over step records: a user's record for today, a step leaderboard for an activity, and
 * the previous day's prize list. Both list queries share filter, which appends optional user
 * conditions to the SQL, and maps, which binds every named parameter and runs the statement with
 * rows returned as maps. Dates are compared as yyyy-MM-dd text.
 */
package io.v.nutz.jsz.services;

import cn.hutool.core.date.DateUtil;
import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.jsz.models.JszWxStep;

import java.util.Date;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

@IocBean(args = {"refer:dao"})
public class JszWxStepService extends BaseServiceImpl<JszWxStep> {

    public JszWxStepService(Dao dao) {
        super(dao);
    }

    /**
     * The user's record of today
     */
    public JszWxStep getStepByUserId(String userId) {
        // Matches applyDate against today's yyyy-MM-dd text; answers null when the user has no
        // record for today.
        return fetch(Cnd.where("userId", "=", userId).and("applyDate", "=", io.v.nutz.base.utils.DateUtil.getDate()));
    }

    /**
     * type 0: today's steps in the activity, type 1: the activity's summed steps; highest first
     */
    public List<NutMap> getDataOfLeaderboard(String hdid, Integer type, String userId, String unionId, String unitId, String searchName, String searchKeyword) {
        // type must not be null, since comparing a null Integer with 0 unboxes it and throws; any
        // value other than 0 sums over all days.
        String where = type == 0 ? " AND s.applyDate = @day" : "";
        // Grouped per user, so step is the sum of that user's matched rows; the LEFT JOIN keeps
        // steps whose user row is missing, with null names.
        Sql sql = Sqls.create("SELECT s.userId, u.username, u.loginname, u.unitname, u.unionname, SUM(s.step) step"
                + " FROM jsz_wx_step s LEFT JOIN `user` u ON u.id = s.userId WHERE s.activityId = @hdid" + where
                + filter(unionId, unitId, searchName, searchKeyword)
                + " GROUP BY s.userId, u.username, u.loginname, u.unitname, u.unionname ORDER BY step DESC");
        return maps(sql.setParam("day", io.v.nutz.base.utils.DateUtil.getDate()), hdid, unionId, unitId, searchKeyword);
    }

    /**
     * Yesterday's prize winners of the activity
     */
    public List<NutMap> getDataOfPrize(String hdid, String unionId, String unitId, String searchName, String searchKeyword) {
        Sql sql = Sqls.create("SELECT al.userId, u.username, u.loginname, u.unitname, u.unionname, date_format(al.applyDate,'%Y-%m-%d') applyDate"
                + " FROM jsz_award_list al LEFT JOIN `user` u ON u.id = al.userId WHERE al.activityId = @hdid AND al.applyDate = @day"
                + filter(unionId, unitId, searchName, searchKeyword));
        // Yesterday is hutool's offsetDay of minus one day, formatted as yyyy-MM-dd to match the
        // day text used elsewhere.
        return maps(sql.setParam("day", DateUtil.formatDate(DateUtil.offsetDay(new Date(), -1))), hdid, unionId, unitId, searchKeyword);
    }

    // Each condition is appended only when its value is not blank; any searchName other than
    // loginname searches username, so only those two column names can reach the SQL.
    private String filter(String unionId, String unitId, String searchName, String searchKeyword) {
        return (Strings.isBlank(unionId) ? "" : " AND u.unionid = @unionId")
                + (Strings.isBlank(unitId) ? "" : " AND u.unitId = @unitId")
                + (Strings.isBlank(searchKeyword) ? "" : " AND u." + ("loginname".equals(searchName) ? "loginname" : "username") + " LIKE @keyword");
    }

    private List<NutMap> maps(Sql sql, String hdid, String unionId, String unitId, String searchKeyword) {
        // All four parameters are set every time, even those filter left out; the keyword is
        // wrapped for a contains match, for example ab becomes %ab%.
        sql.params().set("hdid", hdid).set("unionId", unionId).set("unitId", unitId).set("keyword", "%" + searchKeyword + "%");
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }
}
