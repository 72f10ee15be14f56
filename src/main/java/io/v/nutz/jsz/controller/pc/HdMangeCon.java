/*
 * Handles admin management of activity records held in a remote document database reached through
 * WxHttpUtil. Each handler builds a database query as a text script, sends it to an insert, query,
 * update or delete endpoint, and reads errcode/errmsg or data from the reply. Create and edit turn
 * the posted JSON into that script, escaping user text with escapeLiteral, and on success call
 * addTask to rebuild the local scheduled lottery tasks. Those tasks are matched to an activity by
 * storing its document id in the task note. The delete handler removes the activity, its register
 * and sign documents, and those tasks.
 */
package io.v.nutz.jsz.controller.pc;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.WxHttpUtil;
import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.sys.services.SysTaskService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.task.services.TaskPlatformService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;
import org.nutz.plugins.wkcache.annotation.CacheDefaults;
import org.nutz.plugins.wkcache.annotation.CacheRemove;
import org.nutz.plugins.wkcache.annotation.CacheRemoveAll;
import org.nutz.trans.Trans;

/**
 * All routes live under /platform/jsz/hdMange, reply as JSON unless overridden, and need an
 * authenticated user; cache annotations on handlers act on the jsz_activity cache.
 */
@At("/platform/jsz/hdMange")
@Ok("json")
@IocBean
@RequiresAuthentication
@CacheDefaults(cacheName = "jsz_activity")
public class HdMangeCon {
    private static final Log log = Logs.get();
    @Inject
    private WxHttpUtil wxHttpUtil;
    /**
     * Job class name written into every Sys_task that addTask creates and handed to the task
     * platform when scheduling.
     */
    private final String JOB_CLASS = "io.v.nutz.task.job.jszLotteryJob";
    @Inject
    private TaskPlatformService taskPlatformService;
    @Inject
    private SysTaskService sysTaskService;
    @Inject
    private SysUserService sysUserService;

    /**
     * Renders the management page, and only for users holding the jsz.hdmange permission.
     */
    @At("")
    @Ok("beetl:/platform/jsz/pc/HdMange.html")
    @RequiresPermissions("jsz.hdmange")
    public void index() {
    }

    /**
     * Creates an activity from the JSON in data plus an optional picture. On a successful insert
     * it schedules lottery tasks, and it returns Result.error on any failure or exception.
     */
    @At
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    public Object doAdd(String data, TempFile file) {
        try {
            String picid = null;
            // The picture is stored under activity/<submitted file name>: an upload descriptor is
            // fetched for that path, then the temp file is uploaded with it, and the returned id
            // becomes the picture reference.
            if (Objects.nonNull(file)) {
                NutMap picmap = wxHttpUtil.getUploadFile("activity/" + file.getSubmittedFileName());
                picid = wxHttpUtil.uploadFile(picmap, file, "activity/" + file.getSubmittedFileName());
            }
            // The JSON must contain a pts array and a linePoints array, or the loops below throw
            // and the handler returns Result.error.
            NutMap map = Json.fromJson(NutMap.class, data);
            StringBuilder ptsBuffer = new StringBuilder("");
            // Each point becomes an object literal with quoted, escaped issue ids, code and name,
            // an integer radius, an interval that defaults to 0, and a Geo point built from lng
            // then lat.
            NutMap[] pts = map.getArray("pts", NutMap.class);
            for (int i = 0; i < pts.length; i++) {
                NutMap pt = pts[i];
                ptsBuffer.append("{")
                        .append("issueIds:")
                        .append(pt.getAsList("issueIds", String.class).stream().map(v -> "'" + escapeLiteral(v) + "'").collect(Collectors.toList()))
                        .append(",")
                        .append("code:'").append(escapeLiteral(pt.getString("code"))).append("',")
                        .append("name:'").append(escapeLiteral(pt.getString("name"))).append("',")
                        .append("radius:").append(pt.getInt("radius")).append(",")
                        .append("interval:").append(pt.getInt("interval", 0)).append(",")
                        .append("location:new db.Geo.Point(").append(pt.getDouble("lng")).append(",").append(pt.getDouble("lat")).append(")")
                        .append("}");
                // Separators go only between entries, so two points give "{...},{...}" with no
                // trailing comma inside the brackets.
                if (i < pts.length - 1) {
                    ptsBuffer.append(",");
                }
            }
            StringBuilder lpBuffer = new StringBuilder("");
            // Each line point is a two-element list read as [lng, lat], and each value is parsed
            // through its string form into a Double. For example, [120.1, "30.2"] becomes new
            // db.Geo.Point(120.1,30.2).
            ArrayList[] linePoints = map.getArray("linePoints", ArrayList.class);
            for (int i = 0; i < linePoints.length; i++) {
                ArrayList linePoint = linePoints[i];
                lpBuffer.append("new db.Geo.Point(" + Double.valueOf(String.valueOf(linePoint.get(0))) + "," + Double.valueOf(String.valueOf(linePoint.get(1))) + ")");
                if (i < linePoints.length - 1) {
                    lpBuffer.append(",");
                }
            }

            // A newly uploaded file id wins, and otherwise the pic value sent in the JSON is kept.
            String pic = Strings.isNotBlank(picid) ? picid : map.getString("pic");
            // dailyLottery, walkingStepCount and leaderboardNum are wrapped in quotes, so they are
            // stored as strings, while the times are bare numbers. Line breaks are stripped from
            // note before escaping, so it stays on one line.
            String query = """
                            db.collection('activity')
                              .add({
                                data:
                                  [{
                                    groupId:%s,
                                    questionId:'%s',
                                    hasAnswer:%b,
                                    tag:'%s',
                                    name:'%s',
                                    activityModel:'%s',
                                    dailyLottery:'%d',
                                    walkingStepCount:'%d',
                                    lotteryChance:%b,
                                    repeatedlyLottery:%b,
                                    leaderboardNum:'%d',
                                    drawTime:%d,
                                    lotteryTime:'%s',
                                    address:'%s',
                                    note:'%s',
                                    apply_start_time:%d,
                                    apply_end_time:%d,
                                    start_time:%d,
                                    end_time:%d,
                                    pts:[%s],
                                    linePoints:[%s],
                                    toast_num:%d,
                                    toast_msg: '%s',
                                    check_all_msg: '%s',
                                    checkControl:%d,
                                    pic:'%s',
                                    showGift:%b,
                                    gift_name:'%s'
                                  }]
                              })
                            """
                    .formatted(map.getAs("groupId", Integer.class), escapeLiteral(map.getString("questionId", "")), map.getBoolean("hasAnswer"), escapeLiteral(map.getString("tag", "")), escapeLiteral(map.getString("name")), escapeLiteral(map.getString("activityModel")), map.getInt("dailyLottery"),
                            map.getInt("walkingStepCount"),
                            map.getBoolean("lotteryChance"), map.getBoolean("repeatedlyLottery"), map.getInt("leaderboardNum"), map.getLong("drawTime"), escapeLiteral(map.getString("lotteryTime")),
                            escapeLiteral(map.getString("address")),
                            escapeLiteral(map.getString("note", "").replaceAll("\r|\n", "")),
                            map.getLong("apply_start_time"), map.getLong("apply_end_time"),
                            map.getLong("start_time"), map.getLong("end_time"), ptsBuffer.toString(), lpBuffer.toString(),
                            map.get("toast_num") == null ? 0 : map.getInt("toast_num"), escapeLiteral(map.getString("toast_msg", "")), escapeLiteral(map.getString("check_all_msg", "")), map.getInt("checkControl"), escapeLiteral(pic),
                            map.getBoolean("showGift"), escapeLiteral(map.getString("gift_name"))
                    );
            // The script goes to the insert endpoint, and the reply carries errcode, errmsg and,
            // on success, id_list.
            NutMap result = wxHttpUtil.getWxResult(wxHttpUtil.insertUrl, query);
            log.debug(query);
            // Success needs both errcode 0 and errmsg "ok"; any other reply skips task creation.
            if (result.getInt("errcode") == 0 && result.getString("errmsg").equals("ok")) {
                // The first new document id is written back into the map as _id, because addTask
                // uses it as the task note and job data.
                map.put("_id", result.getList("id_list", String.class).get(0));
                addTask(map);
                return Result.success();
            }
            return Result.error();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }


    @At
    @ViReturn
    public Object pageData(Integer year, String type, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) throws IOException {
        // Converts the 1-based page into a document offset. For example, page 3 with size 10 gives
        // skip 20, and page 1 gives 0.
        int skip = (pageNumber == 1 ? 0 : pageNumber - 1) * pageSize;
        String query = """
                        db.collection('activity')
                          .where(%s)
                          .skip(%d)
                          .limit(%d)
                          .orderBy('start_time','desc').get()
                        """;

        // search sql
        List<String> con_list = new ArrayList<>();
        String search_sql = "";
        String ts_sql = "";
        StringBuilder s = new StringBuilder();
        // Both the search field and the keyword must be non-blank. The keyword is escaped for
        // quotes, then applied as a case-insensitive regex against name or tag.
        if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword)) {
            search_sql = """
                    _.or([
                          {
                           name:{$regex:'%s',$options: 'i'}
                         },
                          {
                           tag:{$regex:'%s',$options: 'i'}
                         }
                    ])
                    """
                    .formatted(escapeLiteral(searchKeyword), escapeLiteral(searchKeyword));
        }

        // Builds the half-open window from 1 January 00:00 of the year up to 1 January of the next
        // year, using the JVM default time zone because the calendar's zone is never set.
        if (year != null) {
            // 这年的开始时间
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(Calendar.YEAR, year);
            long start_ts = calendar.getTimeInMillis();
            // 结束时间（下一年的开始）
            calendar.clear();
            calendar.set(Calendar.YEAR, year);
            calendar.add(Calendar.YEAR, 1);
            long end_ts = calendar.getTimeInMillis();
            // The filter applies to apply_start_time with gte on the start and lt on the end, so
            // an activity starting exactly at the next year's first millisecond is excluded.
            ts_sql = "{apply_start_time:_.and(_.gte(%d),_.lt(%d))}"
                    .formatted(start_ts, end_ts);
        }

        // With both a keyword and a year, the year filter is chained onto the or-expression with
        // .and(...).
        if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword)) {
            s.append(search_sql);
            if (year != null) {
                s.append(".and(");
                s.append(ts_sql);
                s.append(")");
            }
        }

        // A year alone becomes the whole where argument. With neither filter, s stays empty and
        // where() receives nothing.
        if (year != null && s.length() == 0) {
            s.append(ts_sql);
        }

        // Results are ordered by start_time descending after skip and limit are applied.
        query = query.formatted(s, skip, pageSize);
        NutMap result = wxHttpUtil.getWxResult(wxHttpUtil.queryUrl, query);
        NutMap pager = result.getAs("pager", NutMap.class);
        // The total comes from the reply's pager.Total field, and the rows come from data as plain
        // maps.
        return new Pagination(pageNumber, pageSize, pager.getInt("Total"), result.getList("data", Map.class));
    }

    @At
    @ViReturn
    public Object getData(String id) throws IOException {
        // Fetches one activity by document id, escaped before it goes inside the quotes.
        String query = "db.collection('activity').doc('%s').get()".formatted(escapeLiteral(id));
        NutMap wxResult = wxHttpUtil.getWxResult(wxHttpUtil.queryUrl, query);
        List<Map> data = wxResult.getList("data", Map.class);
        // When no document matches, an empty Object is returned instead of null.
        return data.size() > 0 ? data.get(0) : new Object();
    }

    /**
     * Turns a stored picture id into a download URL. It returns it in the shape the upload widget
     * expects, with name set to the text after the last slash and id and url both set to the full
     * URL.
     */
    @At
    @Ok("json")
    public Object getFile(String pic) {
        try {
            NutMap res = NutMap.NEW();
            String imgurl = wxHttpUtil.getWxFileUrl(pic);
            Map<String, Object> imgmap = new HashMap<>();
            imgmap.put("status", "success");
            imgmap.put("name", imgurl.substring(imgurl.lastIndexOf("/") + 1));
            imgmap.put("id", imgurl);
            imgmap.put("url", imgurl);
            res.setv("img", imgmap);
            return Result.success().addData(res);
        } catch (Exception e) {
            return Result.error();
        }
    }


    /**
     * Updates an existing activity identified by _id in the posted JSON and clears all entries of
     * the jsz_activity cache. Points, line points and other fields are built exactly as in doAdd.
     */
    @At
    @CacheRemoveAll
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    public Object doEdit(String data, TempFile file) {
        try {
            // Starts as empty text, so picSql stays empty when no file is sent.
            String picid = "";
            if (file != null) {
                NutMap picmap = wxHttpUtil.getUploadFile("activity/" + file.getSubmittedFileName());
                picid = wxHttpUtil.uploadFile(picmap, file, "activity/" + file.getSubmittedFileName());
            }
            NutMap map = Json.fromJson(NutMap.class, data);
            StringBuilder ptsBuffer = new StringBuilder("");
            NutMap[] pts = map.getArray("pts", NutMap.class);
            for (int i = 0; i < pts.length; i++) {
                NutMap pt = pts[i];
                ptsBuffer.append("{")
                        .append("issueIds:")
                        .append(pt.getAsList("issueIds", String.class).stream().map(v -> "'" + escapeLiteral(v) + "'").collect(Collectors.toList()))
                        .append(",")
                        .append("code:'").append(escapeLiteral(pt.getString("code"))).append("',")
                        .append("name:'").append(escapeLiteral(pt.getString("name"))).append("',")
                        .append("radius:").append(pt.getInt("radius")).append(",")
                        .append("interval:").append(pt.getInt("interval", 0)).append(",")
                        .append("location:new db.Geo.Point(").append(pt.getDouble("lng")).append(",").append(pt.getDouble("lat")).append(")")
                        .append("}");
                if (i < pts.length - 1) {
                    ptsBuffer.append(",");
                }

            }
            StringBuilder lpBuffer = new StringBuilder("");
            ArrayList[] linePoints = map.getArray("linePoints", ArrayList.class);
            for (int i = 0; i < linePoints.length; i++) {
                ArrayList linePoint = linePoints[i];
                lpBuffer.append("new db.Geo.Point(").append(Double.valueOf(String.valueOf(linePoint.get(0)))).append(",").append(Double.valueOf(String.valueOf(linePoint.get(1)))).append(")");
                if (i < linePoints.length - 1) {
                    lpBuffer.append(",");
                }
            }

            // The pic field is written only when a new file was uploaded, so an edit without a
            // file leaves the stored picture unchanged.
            String picSql = "";
            if (Strings.isNotBlank(picid)) {
                picSql = String.format("pic:'%s'", escapeLiteral(picid));
            }


            // The update replaces the listed fields in the document named by the first format
            // argument. picSql fills the last slot, either pic:'id' or nothing.
            String query = """
                            db.collection('activity').doc('%s')
                              .update({
                                data:
                                  {
                                    groupId:%s,
                                    questionId:'%s',
                                    hasAnswer:%b,
                                    showGift:%b,
                                    gift_name:'%s',
                                    tag:'%s',
                                    name:'%s',
                                    activityModel:'%s',
                                    dailyLottery:'%d',
                                    walkingStepCount:'%d',
                                    lotteryChance:%b,
                                    repeatedlyLottery:%b,
                                    leaderboardNum:'%d',
                                    drawTime:%d,
                                    lotteryTime:'%s',
                                    address:'%s',
                                    note:'%s',
                                    apply_start_time:%d,
                                    apply_end_time:%d,
                                    start_time:%d,
                                    end_time:%d,
                                    pts:[%s],
                                    linePoints:[%s],
                                    toast_num:%d,
                                    toast_msg: '%s',
                                    check_all_msg: '%s',
                                    checkControl:%d,
                                    %s
                                  }
                              })
                            """
                    .formatted(escapeLiteral(map.getString("_id")), map.getAs("groupId", Integer.class), escapeLiteral(map.getString("questionId", "")), map.getBoolean("hasAnswer"),
                            map.getBoolean("showGift"), escapeLiteral(map.getString("gift_name")),
                            escapeLiteral(map.getString("tag", "")), escapeLiteral(map.getString("name")),
                            escapeLiteral(map.getString("activityModel")), map.getInt("dailyLottery"),
                            map.getInt("walkingStepCount"), map.getBoolean("lotteryChance"), map.getBoolean("repeatedlyLottery"), map.getInt("leaderboardNum"),
                            map.getLong("drawTime"), escapeLiteral(map.getString("lotteryTime")),
                            escapeLiteral(map.getString("address")), escapeLiteral(map.getString("note", "").replaceAll("\r|\n", "")), map.getLong("apply_start_time"),
                            map.getLong("apply_end_time"),
                            map.getLong("start_time"), map.getLong("end_time"),
                            ptsBuffer.toString(),
                            lpBuffer.toString(),
                            map.get("toast_num") == null ? 0 : map.getInt("toast_num"),
                            escapeLiteral(map.getString("toast_msg", "")), escapeLiteral(map.getString("check_all_msg", "")), map.getInt("checkControl"),
                            picSql
                    );
            log.debug(query);
            NutMap result = wxHttpUtil.getWxResult(wxHttpUtil.updateUrl, query);
            if (result.getInt("errcode") == 0 && result.getString("errmsg").equals("ok")) {
                // addTask removes the activity's old tasks before creating new ones, so each
                // successful edit reschedules from the edited times.
                addTask(map);
                return Result.success();
            }
            return Result.error();
        } catch (Exception e) {
            return Result.error();
        }
    }

    /**
     * Rebuilds the scheduled lottery tasks for one activity, given its fields and _id. Nothing
     * happens unless activityModel is "stepCount" and dailyLottery is positive.
     */
    public void addTask(NutMap map) {
        // Deleting old tasks and inserting new ones run in one transaction. Any exception is
        // rethrown wrapped, so it reaches doAdd or doEdit, which then return Result.error even
        // though the document was already written.
        Trans.exec(() -> {
            try {
                if (map.getString("activityModel").equals("stepCount") && map.getInt("dailyLottery") > 0) {
                    // Earlier tasks for this activity are found by note equal to _id. Each is
                    // removed from the task platform and then from the task table.
                    List<Sys_task> sys_tasks = sysTaskService.query(Cnd.where("note", "=", map.getString("_id")));
                    if (sys_tasks != null) {
                        sys_tasks.forEach(v -> {
                            taskPlatformService.delete(v.getId(), v.getId());
                            sysTaskService.delete(v.getId());
                        });
                    }
                    // 赛事任务
                    Sys_task sys_task = new Sys_task();
                    sys_task.setName(map.getString("name"));
                    sys_task.setNote(map.getString("_id"));
                    sys_task.setJobClass(JOB_CLASS);
                    // The job receives JSON {"id": <activity id>} as its data, and the note also
                    // holds the id for later lookup.
                    sys_task.setData(Json.toJson(new HashMap<String, Object>() {
                        {
                            put("id", map.getString("_id"));
                        }
                    }));
                    sys_task.setDisabled(false);
                    // 不重复
                    if (!map.getBoolean("repeatedlyLottery")) {
                        // 开奖时间
                        Date drawTime = new Date(map.getLong("drawTime"));
                        // 开奖任务cron
                        String cron = DateUtil.getCron(drawTime);
                        // In the non-repeating case, one cron is made from drawTime by
                        // DateUtil.getCron.
                        sys_task.setCron(cron);
                        List<String> cronExeTimes = taskPlatformService.getCronExeTimes(cron);
                        // When the task platform returns no execution times for the cron, the
                        // method returns without inserting or scheduling anything.
                        if (cronExeTimes.size() == 0) {
                            return;
                        }
                        // The stored task, with its generated id, is what gets registered with the
                        // task platform. That id is passed as both of the first two arguments.
                        sys_task = sysTaskService.insert(sys_task);
                        taskPlatformService.add(sys_task.getId(), sys_task.getId(), sys_task.getJobClass(), sys_task.getCron(), sys_task.getNote(), sys_task.getData());

                        return;
                    } else {
                        // 重复的话，则根据开奖时间创建任务
                        String lotteryTime = map.getString("lotteryTime");

                        // In the repeating case, one task is made for each calendar day from
                        // start_time through end_time, with both ends included.
                        long start_time_long = map.getLong("start_time");
                        long end_time_long = map.getLong("end_time");
                        List<Date> taskDates = new ArrayList<>();
                        // The condition is "before or equal to end", stepping whole days from
                        // start_time. For example, a start at day 1 00:00 and an end at day 3
                        // 00:00 give three dates: days 1, 2 and 3.
                        for (int offsetDay = 0; cn.hutool.core.date.DateUtil.offsetDay(new Date(start_time_long), offsetDay).compareTo(new Date(end_time_long)) < 0 ||
                                cn.hutool.core.date.DateUtil.offsetDay(new Date(start_time_long), offsetDay).compareTo(new Date(end_time_long)) == 0; offsetDay++) {
                            taskDates.add(cn.hutool.core.date.DateUtil.offsetDay(new Date(start_time_long), offsetDay));
                        }
                        // 根据 每天 + lotteryTime 去创建 该赛事的任务
                        for (Date taskDate : taskDates) {
                            // Day, month and year are read in the JVM default time zone, and
                            // Calendar months are 0-based, hence the +1.
                            Calendar instance = Calendar.getInstance();
                            instance.setTime(taskDate);
                            int year = instance.get(Calendar.YEAR);
                            int month = instance.get(Calendar.MONTH) + 1;
                            int day = instance.get(Calendar.DAY_OF_MONTH);
                            // lotteryTime must be "HH:mm:ss"; fewer than three parts throws and
                            // rolls back the whole transaction.
                            String[] time = lotteryTime.split(":");
                            // cron表达式  秒  分  时
                            String cron = time[2] + " " + time[1] + " " + time[0] + " " + day + " " + month + "  ? " + year + " ";
                            // The cron fields run seconds, minutes, hours, day, month, ?, year.
                            // For example, "20:30:00" on day 5 of month 3 gives "00 30 20 5 3  ?
                            // <year> ".
                            sys_task.setCron(cron);
                            List<String> cronExeTimes = taskPlatformService.getCronExeTimes(cron);
                            // Days whose cron yields no execution times are skipped, and the
                            // remaining days are still scheduled.
                            if (cronExeTimes.size() == 0) {
                                continue;
                            }
                            sys_task = sysTaskService.insert(sys_task);
                            taskPlatformService.add(sys_task.getId(), sys_task.getId(), sys_task.getJobClass(), sys_task.getCron(), sys_task.getNote(), sys_task.getData());
                        }

                    }
                }
            } catch (Exception e) {
                // Logged here and then rethrown, so the transaction is rolled back.
                e.printStackTrace();
                throw Lang.wrapThrow(e);
            }
        });
    }

    /**
     * Removes an activity by id and evicts the matching jsz_activity cache entry.
     */
    @At
    @ViReturn
    @CacheRemove
    public Object delete(String id) throws IOException {
        // The escaped id is used in both remote queries and in the local task lookup below.
        id = escapeLiteral(id);
        String query = "db.collection('activity').doc('" + id + "').remove()";
        NutMap wxResult = wxHttpUtil.getWxResult(wxHttpUtil.deleteUrl, query);
        // Child documents and tasks are removed only after the activity removal reports errcode 0
        // and "ok".
        if (wxResult.getInt("errcode") == 0 && wxResult.getString("errmsg").equals("ok")) {
            String registerQuery = """
                    db.collection('register').where({
                      activity_id: '""" + id + """
                    '
                    }).remove()
                    """;
            String signQuery = """
                    db.collection('sign').where({
                      activity_id: '""" + id + """
                    '
                    }).remove()
                    """;
            // Removes register and sign documents whose activity_id matches. Their replies are not
            // checked, so failures there do not change the result.
            wxHttpUtil.getWxResult(wxHttpUtil.deleteUrl, registerQuery);
            wxHttpUtil.getWxResult(wxHttpUtil.deleteUrl, signQuery);

            // Removes both the platform schedule and the stored row for every task whose note is
            // this activity id.
            List<Sys_task> sys_tasks = sysTaskService.query(Cnd.where("note", "=", id));
            if (sys_tasks != null) {
                sys_tasks.forEach(v -> {
                    taskPlatformService.delete(v.getId(), v.getId());
                    sysTaskService.delete(v.getId());
                });
            }

            return Result.success();
        }
        return Result.error();
    }

    /**
     * Returns every activity, newest apply_start_time first, or an empty list when none exist.
     */
    @At
    @ViReturn
    public Object getFitnessData() throws IOException {
        String query = "db.collection('activity').orderBy('apply_start_time', 'desc').get()";
        NutMap result = wxHttpUtil.getWxResult(wxHttpUtil.queryUrl, query);
        List<NutMap> data = result.getList("data", NutMap.class);
        return data.size() > 0 ? data : new ArrayList<>();
    }

    /**
     * Returns activities whose apply_start_time falls in the current year of the GMT+8 zone, with
     * both bounds inclusive.
     */
    @At
    @ViReturn
    public Object getActivityData() throws IOException {
        Long yearStartTime = getYearStartTime();
        Long yearEndTime = getYearEndTime();
        // The bounds come from getYearStartTime and getYearEndTime, which together cover 1 January
        // 00:00:00.000 to 31 December 23:59:59.999.
        String query = "db.collection('activity')\n  .where({\n    apply_start_time: _.and(_.gte(" + yearStartTime
                + "), _.lte(" + yearEndTime + "))\n  }).get()";
        NutMap wxResult = wxHttpUtil.getWxResult(wxHttpUtil.queryUrl, query);
        return wxResult.getList("data", Map.class);
    }


    /**
     * 本年度的开始时间
     */
    public static Long getYearStartTime() { //获取东八区时间
        // Takes the current instant in GMT+8, then moves it to day 1 of that year and zeroes the
        // time fields. The result is epoch milliseconds for midnight of 1 January.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.YEAR, 0);
        calendar.add(Calendar.DATE, 0);
        calendar.add(Calendar.MONTH, 0);
        // Setting DAY_OF_YEAR to 1 moves the date to 1 January while keeping the year taken from
        // the current instant.
        calendar.set(Calendar.DAY_OF_YEAR, 1); //把日期设置为当年第一天
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0); //毫秒清零
        return calendar.getTimeInMillis();
    }

    /**
     * 本年度的结束时间
     */
    public static Long getYearEndTime() { //获取东八区时间
        // The current year is read in GMT+8, and clear() then resets every field to 1 January of
        // that year while keeping that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 今年
        int year = calendar.get(Calendar.YEAR);
        // 新建
        calendar.clear();
        // After this, the calendar sits at 1 January 23:59:59.999 of the current year.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        //向前走一天
        calendar.roll(Calendar.DAY_OF_YEAR, -1);
        // Rolling DAY_OF_YEAR back by one wraps within the same year rather than moving into the
        // previous one. Day 1 becomes the last day, giving 31 December 23:59:59.999 in GMT+8.
        return calendar.getTimeInMillis();
    }

    /**
     * Prepares text for use inside a single-quoted literal in the query scripts, and returns null
     * for null. Inside String.formatted, that null prints as the word null.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added afterwards are not doubled
        // again. For example, it's becomes it\'s, and a line break becomes the two characters \n.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n");
    }
}
