/*
 * Adds, removes and previews cron jobs on the injected Quartz scheduler. add builds a job of the
 * named class, with the data text in its data map, and a cron trigger under the same name and
 * group, so the job and its trigger share one key. delete removes a job by that key, and
 * getCronExeTimes lists the coming fire times.
 */
package io.v.nutz.task.services;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Times;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

/**
 * The platform's scheduled tasks, on the Quartz scheduler
 */
@IocBean
public class TaskPlatformService {
    private static final Log log = Logs.get();
    @Inject
    private Scheduler scheduler;

    public void add(String name, String group, String jobClass, String cron, String comment, String data) throws SchedulerException, ClassNotFoundException {
        // Class.forName fails for an unknown class, asSubclass throws for a class that is not a
        // Quartz Job, and scheduleJob fails when the key is already taken.
        scheduler.scheduleJob(JobBuilder.newJob(Class.forName(jobClass).asSubclass(Job.class))
                        .withIdentity(name, group).withDescription(comment).usingJobData("data", data).build(),
                TriggerBuilder.newTrigger().withIdentity(name, group).withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
    }

    public void delete(String name, String group) {
        try {
            // Quartz also removes the job's triggers; a failure is only logged, so callers see no
            // error.
            scheduler.deleteJob(JobKey.jobKey(name, group));
        } catch (SchedulerException e) {
            log.warn("task " + name + " not deleted", e);
        }
    }

    /**
     * The coming fire times of a cron, five at most; empty when none is left
     */
    public List<String> getCronExeTimes(String cron) throws ParseException {
        CronExpression expression = new CronExpression(cron);
        List<String> times = new ArrayList<>();
        Date time = new Date();
        // Each step starts from the last time found; a noon-daily cron gives the next five noons,
        // and a one-shot date already past gives an empty list, which MainLauncher reads as
        // finished.
        while (times.size() < 5 && (time = expression.getNextValidTimeAfter(time)) != null)
            times.add(Times.sDT(time));
        return times;
    }
}
