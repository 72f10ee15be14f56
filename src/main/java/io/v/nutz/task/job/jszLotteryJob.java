/*
 * Quartz job that draws an activity's winners for the day. It reads the activity id from the JSON
 * in the job's data entry, loads that activity from the cloud database for its step threshold and
 * winner count, shuffles today's qualifying step rows and inserts the first ones into
 * jsz_award_list.
 */
package io.v.nutz.task.job;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.WxHttpUtil;
import io.v.nutz.jsz.models.JszWxStep;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The daily draw of an activity: up to dailyLottery winners among the users whose steps of the day reached walkingStepCount
 */
@IocBean
public class jszLotteryJob implements Job {
    @Inject
    private Dao dao;
    @Inject
    private WxHttpUtil wxHttpUtil;

    public void execute(JobExecutionContext context) throws JobExecutionException {
        // data is the Sys_task payload that TaskPlatformService.add puts in the job data; it must
        // be JSON carrying an id.
        String id = Json.fromJson(NutMap.class, context.getMergedJobDataMap().getString("data")).getString("id");
        try {
            List<NutMap> activities = wxHttpUtil.getWxResult(wxHttpUtil.queryUrl, "db.collection('activity').doc('%s').get()".formatted(id)).getList("data", NutMap.class);
            // An unknown id gives an empty data list, and the run ends without a draw.
            if (activities.isEmpty())
                return;
            String day = DateUtil.getDate();
            List<JszWxStep> steps = dao.query(JszWxStep.class, Cnd.where("activityId", "=", id).and("applyDate", "=", day)
                    .and("step", ">=", activities.get(0).getInt("walkingStepCount")));
            // A random order and then a prefix: for example, 10 qualifying rows with dailyLottery
            // 3 give 3 random winners, while 2 rows give 2.
            Collections.shuffle(steps);
            for (JszWxStep step : steps.subList(0, Math.min(activities.get(0).getInt("dailyLottery"), steps.size())))
                dao.insert("jsz_award_list", Chain.make("userId", step.getUserId()).add("activityId", id).add("applyDate", day));
        } catch (IOException e) {
            // The IOException is rethrown as a JobExecutionException so Quartz records the failed
            // run.
            throw new JobExecutionException(e);
        }
    }
}
