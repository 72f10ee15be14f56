/*
 * Checks lottery task scheduling and the draw, the prize lists and their Excel export, the step
 * ranking with paging and filters, and the leaderboard. Class setup clears earlier rows and seeds
 * four users in two unions and units, plus step and award rows under the fixed activity id L0,
 * which every test but the draw reads. The draw test creates its own activity and adds step rows
 * under the generated id, so it does not disturb the L0 counts. Each test signs in as admin
 * because each test instance starts with an empty cookie jar.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.v.nutz.base.utils.DateUtil;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;

/**
 * Lottery tasks and the draw, prizes, step ranking and leaderboard
 */
public class LotteryRankingTest extends JszTestBase {
    private static final long DAY = 86400000L;
    /**
     * Activity id used by the seeded step and award rows.
     */
    private static final String RANK = "L0";

    @BeforeClass
    public static void rows() {
        // Seeds under L0: today lu2 9000, lu1 6000, lu3 5000; yesterday lu1 7000; three days ago
        // lu2 100; lu4 has no steps. Awards: lu1 yesterday, lu3 four days ago.
        sql("DELETE FROM sys_user WHERE id LIKE 'l%'", "DELETE FROM jsz_award_list", "DELETE FROM sys_task WHERE name = '抽奖测试'", "DELETE FROM jsz_wx_step WHERE activityId LIKE 'L%'",
                "REPLACE INTO sys_union (id, unionname, unioncode) VALUES ('lun1', '抽奖甲工会', '21'), ('lun2', '抽奖乙工会', '22')",
                "REPLACE INTO sys_unit (id, name, unionid) VALUES ('lut1', '甲科', 'lun1'), ('lut2', '乙科', 'lun2')",
                "INSERT INTO sys_user (id, loginname, username, unitid, zzzt) VALUES ('lu1', 'L001', '周一', 'lut1', '在职'),"
                        + " ('lu2', 'L002', '周二', 'lut2', '在职'), ('lu3', 'L003', '周三', 'lut2', '在职'), ('lu4', 'L004', '周四', 'lut1', '在职')",
                "INSERT INTO jsz_wx_step (userId, activityId, step, applyDate) VALUES ('lu1', 'L0', 6000, CURDATE()), ('lu2', 'L0', 9000, CURDATE()),"
                        + " ('lu3', 'L0', 5000, CURDATE()), ('lu1', 'L0', 7000, CURDATE() - INTERVAL 1 DAY), ('lu2', 'L0', 100, CURDATE() - INTERVAL 3 DAY)",
                "INSERT INTO jsz_award_list (userId, activityId, applyDate) VALUES ('lu1', 'L0', CURDATE() - INTERVAL 1 DAY), ('lu3', 'L0', CURDATE() - INTERVAL 4 DAY)");
    }

    @Before
    public void signIn() throws Exception {
        login("admin", "admin123");
    }

    @Test
    public void dailyDrawsAreScheduledAndDrawOnlyQualifiedUsers() throws Exception {
        long now = System.currentTimeMillis();
        // A step-count activity running from 2 days ago to 2 days ahead, with dailyLottery 2, a
        // 5000-step threshold and lottery time 23:59:59, so today falls inside it.
        NutMap activity = NutMap.NEW().setv("groupId", 1).setv("hasAnswer", false).setv("name", "抽奖测试").setv("activityModel", "stepCount")
                .setv("dailyLottery", 2).setv("walkingStepCount", 5000).setv("lotteryChance", true).setv("repeatedlyLottery", true).setv("leaderboardNum", 10)
                .setv("drawTime", now).setv("lotteryTime", "23:59:59").setv("address", "").setv("note", "").setv("apply_start_time", now).setv("apply_end_time", now)
                .setv("start_time", now - 2 * DAY).setv("end_time", now + 2 * DAY).setv("checkControl", 0).setv("showGift", false).setv("gift_name", "")
                .setv("pts", List.of()).setv("linePoints", List.of());
        assertEquals(0, upload("/platform/jsz/hdMange/doAdd", Map.of("data", Json.toJson(activity)), null, null).getInt("code"));
        // The add is expected to create three sys_task rows, each holding the activity id in note.
        List<Record> tasks = dao.query("sys_task", Cnd.where("name", "=", "抽奖测试"));
        assertEquals(3, tasks.size());
        String id = tasks.get(0).getString("note");
        Scheduler scheduler = ioc.get(Scheduler.class);
        // Each task must be registered as a Quartz job whose name and group are both the task id.
        for (Record task : tasks)
            assertTrue(scheduler.checkExists(JobKey.jobKey(task.getString("id"), task.getString("id"))));

        // Today's steps under the new id: lu1 6000, lu2 9000 and lu3 5000 reach 5000, while lu4 at
        // 4999 misses it by one.
        sql("INSERT INTO jsz_wx_step (userId, activityId, step, applyDate) VALUES ('lu1', '" + id + "', 6000, CURDATE()), ('lu2', '" + id + "', 9000, CURDATE()),"
                + " ('lu3', '" + id + "', 5000, CURDATE()), ('lu4', '" + id + "', 4999, CURDATE())");
        // Fires the first task's job now instead of waiting for its trigger.
        scheduler.triggerJob(JobKey.jobKey(tasks.get(0).getString("id"), tasks.get(0).getString("id")));
        // The job runs on a scheduler thread, so this polls up to 50 × 100 ms (5 s) until two
        // award rows appear.
        for (int i = 0; i < 50 && dao.count("jsz_award_list", Cnd.where("activityId", "=", id)) < 2; i++)
            Thread.sleep(100);
        List<Record> winners = dao.query("jsz_award_list", Cnd.where("activityId", "=", id));
        // dailyLottery 2 gives two winners, each among the three users who reached 5000 steps.
        assertEquals(2, winners.size());
        winners.forEach(w -> assertTrue(Set.of("lu1", "lu2", "lu3").contains(w.getString("userId"))));
        // The first winner's applyDate must begin with today's date as DateUtil formats it.
        assertTrue(winners.get(0).getString("applyDate").startsWith(DateUtil.getDate()));
    }

    @Test
    public void prizeLists() throws Exception {
        // From the seeds, yesterday's list holds only lu1 (L001) and the total list both award
        // rows.
        NutMap lists = json("/platform/jsz/prize/prizeDataList?activityId=" + RANK).getAs("data", NutMap.class);
        assertEquals(List.of("L001"), lists.getList("yesterdayList", NutMap.class).stream().map(p -> p.getString("loginname")).toList());
        assertEquals(2, lists.getList("totalList", NutMap.class).size());
        // Header row then one row per winner, cells joined by |; the date cell is yesterday in ISO
        // form.
        assertEquals(List.of("姓名|工号|单位|部门工会|日期|", "周一|L001|甲科|抽奖甲工会|" + LocalDate.now().minusDays(1) + "|"),
                rows("/platform/jsz/prize/exportExcel?currentSelectedType=yesterdayList&activityId=" + RANK));
        // Header plus the two total rows gives 3.
        assertEquals(3, rows("/platform/jsz/prize/exportExcel?currentSelectedType=totalList&activityId=" + RANK).size());
    }

    @Test
    public void stepRankingPagesAndFilters() throws Exception {
        // All five L0 step rows count separately; ordered by step descending, page 1 of size 2
        // holds 9000 and 7000.
        NutMap page = json("/platform/jsz/StepCountingRank/pageData?pageNumber=1&pageSize=2&hdid=" + RANK).getAs("data", NutMap.class);
        assertEquals(5, page.getInt("totalCount"));
        assertEquals(List.of(9000, 7000), page.getList("list", NutMap.class).stream().map(r -> r.getInt("step")).toList());
        String today = DateUtil.getDate();
        // activityDate is given twice, both today; union lun2 covers the units of lu2 and lu3, so
        // only their today rows remain, L002 (9000) before L003 (5000).
        List<NutMap> filtered = json("/platform/jsz/StepCountingRank/pageData?pageNumber=1&pageSize=10&unionId=lun2&activityDate=" + today + "&activityDate=" + today
                + "&hdid=" + RANK).getAs("data", NutMap.class).getList("list", NutMap.class);
        assertEquals(List.of("L002", "L003"), filtered.stream().map(r -> r.getString("loginname")).toList());
        // Unit lut1 holds lu1 and lu4; lu4 has no L0 steps, so the export is a header plus lu1's
        // two rows, 7000 first.
        List<String> rows = rows("/platform/jsz/StepCountingRank/exportExcel?unitId=lut1&hdid=" + RANK);
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).startsWith("周一|L001|甲科|抽奖甲工会|7000|"));
    }

    @Test
    public void leaderboard() throws Exception {
        // type 0 ranks today's steps: lu2 9000, lu1 6000, lu3 5000.
        List<NutMap> today = json("/jsz/leaderboard/getData?type=0&hdid=" + RANK).getList("data", NutMap.class);
        assertEquals(List.of("lu2", "lu1", "lu3"), today.stream().map(r -> r.getString("userId")).toList());
        // type 1 sums every day: lu1 6000 + 7000 = 13000 beats lu2 9000 + 100 = 9100.
        List<NutMap> total = json("/jsz/leaderboard/getData?type=1&hdid=" + RANK).getList("data", NutMap.class);
        assertEquals("lu1", total.get(0).getString("userId"));
        assertEquals(13000, total.get(0).getInt("step"));
        assertEquals("周一", json("/jsz/leaderboard/getData?type=2&hdid=" + RANK).getList("data", NutMap.class).get(0).getString("username"));
        // Without type the endpoint answers a message instead of data.
        assertEquals("参数错误", json("/jsz/leaderboard/getData?hdid=" + RANK).getString("msg"));

        // Union lun2 plus the username search leave lu2 alone: one row today and a summary of 9000
        // + 100 = 9100.
        NutMap mine = json("/jsz/leaderboard/pageData?unionId=lun2&searchName=username&searchKeyword=周二&hdid=" + RANK).getAs("data", NutMap.class);
        assertEquals(1, mine.getAs("today", NutMap.class).getList("list", NutMap.class).size());
        assertEquals(9100, mine.getAs("summary", NutMap.class).getList("list", NutMap.class).get(0).getInt("step"));
        // An empty hdid is rejected with code 1 and a non-empty message.
        assertFalse(json("/jsz/leaderboard/pageData?hdid=").getString("msg").isEmpty());
        assertEquals(1, json("/jsz/leaderboard/pageData?hdid=").getInt("code"));
    }
}
