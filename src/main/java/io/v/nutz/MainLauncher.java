/*
 * Starts the application and, once the IoC container builds this bean, prepares the database and
 * puts stored tasks back on the scheduler. init creates the tables of the annotated models, runs
 * each statement of db/init.sql, then asks TaskPlatformService to schedule every task not marked
 * disabled. The bean also supplies the upload adaptor, and its class annotations set the Shiro
 * filter, which sends rejected calls to /platform/login, and the HTTP 500 failure view.
 */
package io.v.nutz;

import io.v.nutz.sys.ShiroAuthFilter;
import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.sys.services.SysTaskService;
import io.v.nutz.task.services.TaskPlatformService;

import org.nutz.boot.NbApp;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Files;
import org.nutz.lang.Strings;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.nutz.mvc.annotation.By;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Filters;
import org.nutz.mvc.upload.UploadAdaptor;
import org.nutz.mvc.upload.UploadingContext;

@IocBean(create = "init")
@Filters(@By(type = ShiroAuthFilter.class, args = ">>:/platform/login"))
@Fail("http:500")
public class MainLauncher {
    private static final Log log = Logs.get();
    @Inject
    private Dao dao;
    @Inject
    private SysTaskService sysTaskService;
    @Inject
    private TaskPlatformService taskPlatformService;

    public void init() {
        // tables from the @Table models, then the plain tables, the user view and the seeded admin
        Daos.createTablesInPackage(dao, "io.v.nutz", false);
        // The split is at a semicolon followed by whitespace that ends in a line break, so a
        // semicolon inside a line stays in its statement; the blank piece after the last statement
        // is skipped below.
        for (String stmt : Files.read("db/init.sql").split(";\\s*\\n")) {
            if (Strings.isNotBlank(stmt))
                dao.execute(Sqls.create(stmt));
        }
        // Quartz keeps its jobs in memory only: put the kept tasks back
        for (Sys_task task : sysTaskService.query(Cnd.where("disabled", "=", false))) {
            try {
                // A cron with no fire time left, such as a one-shot date already past, gives an
                // empty list and the task is left off; a cron that fails to parse throws into the
                // catch.
                if (!taskPlatformService.getCronExeTimes(task.getCron()).isEmpty())
                    taskPlatformService.add(task.getId(), task.getId(), task.getJobClass(), task.getCron(), task.getNote(), task.getData());
            } catch (Exception e) {
                // A bad task is logged and skipped so the other tasks and the startup go on.
                log.warn("task " + task.getId() + " not scheduled", e);
            }
        }
    }

    /**
     * singleton = false gives each injection its own adaptor, all writing into the same temp
     * directory.
     */
    @IocBean(name = "fileUpload", singleton = false)
    public UploadAdaptor fileUpload() {
        return new UploadAdaptor(new UploadingContext(System.getProperty("java.io.tmpdir") + "/jsz-upload"));
    }

    public static void main(String[] args) {
        new NbApp().setArgs(args).run();
    }
}
