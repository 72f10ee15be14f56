/*
 * Answers authenticated JSON requests for the jsz pages. Types, questions, issues and replies go
 * through the injected Nutz services. The activity list is instead built as a query string and
 * sent to the cloud database through WxHttpUtil. No state is kept between calls.
 */
package io.v.nutz.jsz.controller.pc;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.WxHttpUtil;
import io.v.nutz.jsz.services.JszTypeService;
import io.v.nutz.question.model.Question_issue;
import io.v.nutz.question.model.Question_reply;
import io.v.nutz.question.service.QuestionIssueService;
import io.v.nutz.question.service.QuestionReplyService;
import io.v.nutz.question.service.QuestionService;
import io.v.nutz.question.service.QuestionWorService;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.adaptor.JsonAdaptor;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/jsz/common")
@Ok("json")
@IocBean
@RequiresAuthentication
public class JszCommonCon
{
    @Inject
    private JszTypeService jszTypeService;
    @Inject
    private WxHttpUtil wxHttpUtil;
    @Inject
    private QuestionService questionService;
    @Inject
    private QuestionIssueService questionIssueService;
    @Inject
    private QuestionWorService questionWorService;
    @Inject
    private QuestionReplyService questionReplyService;

    @At
    @ViReturn
    public Object getTypes()
    {
        return jszTypeService.query(Cnd.NEW().asc("location"));
    }

    @At
    public Object getAllHd(Integer year, String beforeTime, String endTime)
    {
        try
        {
            String condition = "";
            // Both bounds must be non-blank. They are parsed as longs and compared exclusively. A
            // non-numeric bound throws NumberFormatException, which the catch below turns into
            // Result.error.
            if (Strings.isNotBlank(beforeTime) && Strings.isNotBlank(endTime))
                condition = "start_time:_.and(_.gt(%d),_.lt(%d))".formatted(Long.parseLong(beforeTime.trim()), Long.parseLong(endTime.trim()));
            // A given year replaces the start_time range and filters apply_start_time instead.
            // Because clear() zeroes the time of day, the range runs from the first instant of
            // year Y, inclusive, to the first instant of Y+1, exclusive, in the default time zone.
            if (year != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(Calendar.YEAR, year);
                // 获取某年第一天日期
                long start_ts = calendar.getTimeInMillis();

                calendar.clear();
                // 获取下一年第一天日期
                calendar.set(Calendar.YEAR, year);
                calendar.add(Calendar.YEAR, 1);
                long end_ts = calendar.getTimeInMillis();
                condition = "apply_start_time:_.and(_.gte(%d),_.lt(%d))".formatted(start_ts, end_ts);
            }
            // An empty condition leaves the where object empty, so every activity matches; results
            // come newest start_time first.
            String query = """
                    db.collection('activity').where({
                    %s}).field({
                    tag: true,
                    name: true,
                    start_time: true,
                    end_time: true,
                    activityModel: true
                    }).orderBy('start_time', 'desc').get()""".formatted(condition);
            NutMap wxResult = wxHttpUtil.getWxResult(wxHttpUtil.queryUrl, query);
            List<Map> data = wxResult.getList("data", Map.class);
            return Result.success().addData(data);
        } catch (IOException | NumberFormatException e)
        {
            e.printStackTrace();
        }
        return Result.error();
    }

    @At
    @ViReturn
    public Object getQuestion()
    {
        // Only questions whose qflag equals 2 are returned.
        return questionService.query(Cnd.where("qflag", "=", 2));
    }

    @At
    @ViReturn
    public Object getIssueById(String id)
    {
        // Each issue triggers one more query to attach its wors ordered by wpxbh; an unknown id
        // gives an empty list.
        List<Question_issue> questionIssues = questionIssueService.query(Cnd.where("iqid", "=", id).asc("ipxbh"));
        questionIssues.forEach(issue -> {
            issue.setWors(questionWorService.query(Cnd.where("wiid", "=", issue.getIid()).asc("wpxbh")));
        });
        return questionIssues;
    }

    @At
    @ViReturn
    @AdaptBy(type = JsonAdaptor.class)
    public Object saveAnswer(@Param("reply") Question_reply[] replys)
    {
        // Every reply is marked unsaved, given a random identity and the current time, then
        // inserted on its own. A failure partway leaves the earlier replies stored, and an empty
        // array inserts nothing.
        for (Question_reply reply : replys) {
            reply.setSave(false);
            reply.setRidentity(R.UU32());
            reply.setRtime(DateUtil.getDate());
            questionReplyService.insert(reply);
        }
        return null;
    }
}
