/*
 * Drives the admin screens for activities, the question bank and login records end to end over
 * HTTP, checking results both in the program's JSON answers and directly in the cloud database and
 * the local sys_task table. Activities are built by activity(), posted as the multipart field
 * data, and found again by keyword through activities(); the lifecycle test relies on that order
 * to learn the generated _id before editing and deleting. Each test signs in first because every
 * test instance brings its own empty cookie jar.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

/**
 * Activities, question bank and login records, kept in the WeChat cloud (its stand-in)
 */
public class CloudAdminTest extends JszTestBase {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); every time field of an activity is epoch
     * milliseconds offset by multiples of it.
     */
    private static final long DAY = 86400000L;

    /**
     * Runs before every test because JUnit makes a new instance, and with it a new HttpClient and
     * cookie jar, for each test method.
     */
    @Before
    public void signIn() throws Exception {
        login("admin", "admin123");
    }

    /**
     * Builds a complete activity as JSON: registration opens a day before now and closes a day
     * after, the activity runs from start to start + 2 days, and the draw is 3 days from now. With
     * start = now + DAY it spans days 1 to 3 from now.
     */
    private String activity(String name, long start, boolean repeatedly) {
        long now = System.currentTimeMillis();
        return Json.toJson(NutMap.NEW().setv("groupId", 1).setv("questionId", "").setv("hasAnswer", false).setv("tag", "云测试").setv("name", name)
                .setv("activityModel", "stepCount").setv("dailyLottery", 2).setv("walkingStepCount", 5000).setv("lotteryChance", true)
                .setv("repeatedlyLottery", repeatedly).setv("leaderboardNum", 50).setv("drawTime", now + 3 * DAY).setv("lotteryTime", "20:00:00")
                .setv("address", "体育场").setv("note", "说明").setv("apply_start_time", now - DAY).setv("apply_end_time", now + DAY)
                .setv("start_time", start).setv("end_time", start + 2 * DAY).setv("toast_num", 1).setv("toast_msg", "加油").setv("check_all_msg", "完成")
                .setv("checkControl", 1).setv("pic", "").setv("showGift", true).setv("gift_name", "水杯")
                .setv("pts", List.of(NutMap.NEW().setv("issueIds", List.of("t1")).setv("code", "P1").setv("name", "起点").setv("radius", 100).setv("lng", 116.3).setv("lat", 39.9)))
                .setv("linePoints", List.of(List.of(116.3, 39.9), List.of(116.4, 39.95))));
    }

    /**
     * Returns the first page, up to 10, of this year's activities found by keyword in the name
     * field.
     */
    private List<NutMap> activities(String keyword) throws Exception {
        return json("/platform/jsz/hdMange/pageData?pageNumber=1&pageSize=10&searchName=name&searchKeyword=" + keyword + "&year=" + java.time.Year.now())
                .getAs("data", NutMap.class).getList("list", NutMap.class);
    }

    @Test
    public void activityGoesInChangesAndGoesAway() throws Exception {
        long now = System.currentTimeMillis();
        // The first activity carries a picture part; the second has none and starts 5 days out,
        // beyond the upper bound of the start-time query below.
        assertEquals(0, upload("/platform/jsz/hdMange/doAdd", Map.of("data", activity("云活动甲", now + DAY, false)), "a.png", "PNG-A".getBytes()).getInt("code"));
        assertEquals(0, upload("/platform/jsz/hdMange/doAdd", Map.of("data", activity("云活动乙", now + 5 * DAY, true)), null, null).getInt("code"));
        NutMap added = activities("云活动甲").get(0);
        String id = added.getString("_id");
        // Adding is expected to create exactly one sys_task row whose note holds the new activity
        // id, which the delete must later remove.
        assertEquals(1, dao.count("sys_task", Cnd.where("note", "=", id)));

        // The stored pic reference resolves through getFile to a URL, and fetching that URL must
        // return the uploaded bytes.
        String url = json("/platform/jsz/hdMange/getFile?pic=" + added.getString("pic")).getAs("data", NutMap.class).getAs("img", NutMap.class).getString("url");
        assertEquals("PNG-A", http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body());

        // The edit reposts the whole activity with the same _id and no file part, so the check
        // after the fetch proves the earlier pic is kept.
        NutMap edited = Json.fromJson(NutMap.class, activity("云活动甲（改）", now + DAY, false)).setv("_id", id);
        assertEquals(0, upload("/platform/jsz/hdMange/doEdit", Map.of("data", Json.toJson(edited)), null, null).getInt("code"));
        NutMap fetched = json("/platform/jsz/hdMange/getData?id=" + id).getAs("data", NutMap.class);
        assertEquals("云活动甲（改）", fetched.getString("name"));
        assertEquals(added.getString("pic"), fetched.getString("pic"));
        // The edited activity must appear in both the fitness list and the activity list.
        assertTrue(json("/platform/jsz/hdMange/getFitnessData").getList("data", NutMap.class).stream().anyMatch(a -> id.equals(a.getString("_id"))));
        assertTrue(json("/platform/jsz/hdMange/getActivityData").getList("data", NutMap.class).stream().anyMatch(a -> id.equals(a.getString("_id"))));

        // activities by start time, between two bounds
        List<NutMap> started = json("/jsz/common/getAllHd?beforeTime=" + now + "&endTime=" + (now + 3 * DAY)).getList("data", NutMap.class);
        assertTrue(started.stream().anyMatch(a -> id.equals(a.getString("_id"))));
        // The second activity starts at now + 5 days, past the bound now + 3 days, so it must be
        // absent.
        assertTrue(started.stream().noneMatch(a -> a.getString("name").equals("云活动乙")));
        assertTrue(json("/jsz/common/getAllHd?year=" + java.time.Year.now()).getList("data", NutMap.class).size() >= 2);
        // registration opening on the year's last day, after midnight, is of that year
        long lastDay = java.time.LocalDate.now().withDayOfYear(java.time.Year.now().length()).atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Only registration start is moved to that noon while the activity itself starts now; the
        // year listing must still include it.
        upload("/platform/jsz/hdMange/doAdd", Map.of("data", Json.toJson(Json.fromJson(NutMap.class, activity("云活动丙", now, false)).setv("apply_start_time", lastDay))), null, null);
        assertTrue(json("/jsz/common/getAllHd?year=" + java.time.Year.now()).getList("data", NutMap.class).stream().anyMatch(a -> a.getString("name").equals("云活动丙")));

        // One register record for this activity and one for another id, so the delete can be shown
        // to remove only matching records.
        cloud("databaseadd", "db.collection('register').add({data:[{activity_id:'" + id + "'},{activity_id:'other'}]})");
        cloud("databaseadd", "db.collection('sign').add({data:[{activity_id:'" + id + "'}]})");
        // Deleting must remove the activity, its register and sign records and its sys_task row,
        // while the unrelated register record stays.
        assertEquals(0, json("/platform/jsz/hdMange/delete?id=" + id).getInt("code"));
        assertTrue(activities("云活动甲").isEmpty());
        assertEquals(0, cloud("databasecount", "db.collection('register').where({activity_id:'" + id + "'}).count()").getInt("count"));
        assertEquals(1, cloud("databasecount", "db.collection('register').where({activity_id:'other'}).count()").getInt("count"));
        assertEquals(0, cloud("databasecount", "db.collection('sign').where({activity_id:'" + id + "'}).count()").getInt("count"));
        assertEquals(0, dao.count("sys_task", Cnd.where("note", "=", id)));
    }

    @Test
    public void activityErrors() throws Exception {
        // A body missing the required fields answers code 1.
        assertEquals(1, upload("/platform/jsz/hdMange/doAdd", Map.of("data", "{\"name\":\"缺字段\"}"), null, null).getInt("code"));
        // An unknown id answers an empty data object rather than an error code.
        assertTrue(json("/platform/jsz/hdMange/getData?id=nothing").getAs("data", NutMap.class).isEmpty());
    }

    @Test
    public void questionBank() throws Exception {
        // Template with two slots: the question name, then extra JSON members placed after
        // options, which the edit fills with the _id.
        String question = "{\"issue_name\":\"%s\",\"issue_multiple\":false,\"options\":[{\"option_name\":\"对\",\"option_iswor\":true},"
                + "{\"option_name\":\"错\",\"option_iswor\":false}]%s}";
        assertEquals(0, json("/platform/jsz/tkMange/doAdd", Map.of("issue", question.formatted("云题甲", ""))).getInt("code"));
        assertEquals(0, json("/platform/jsz/tkMange/doAdd", Map.of("issue", question.formatted("云题乙", ""))).getInt("code"));
        // The keyword matches only the first question, so exactly one hit is expected.
        List<NutMap> found = json("/platform/jsz/tkMange/pageData?pageNumber=1&pageSize=10&searchName=issue_name&searchKeyword=云题甲").getAs("data", NutMap.class).getList("list", NutMap.class);
        assertEquals(1, found.size());
        String id = found.get(0).getString("_id");
        assertEquals("云题甲", json("/platform/jsz/tkMange/findOne?id=" + id).getAs("data", NutMap.class).getString("issue_name"));

        assertEquals(0, json("/platform/jsz/tkMange/doEdit", Map.of("issue", question.formatted("云题丙", ",\"_id\":\"" + id + "\""))).getInt("code"));
        assertEquals("云题丙", json("/platform/jsz/tkMange/findOne?id=" + id).getAs("data", NutMap.class).getString("issue_name"));
        assertEquals(0, json("/platform/jsz/tkMange/delete?id=" + id).getInt("code"));
        // After delete, findOne answers an empty data object.
        assertTrue(json("/platform/jsz/tkMange/findOne?id=" + id).getAs("data", NutMap.class).isEmpty());
    }

    @Test
    public void loginRecords() throws Exception {
        // Three records, two with login names starting C00; the keyword c00 is lower-case, so the
        // search must ignore case to count 2.
        cloud("databaseadd", "db.collection('login_record').add({data:[{openid:'oABCDEFGH1',loginname:'C001',username:'赵一'},"
                + "{openid:'oABCDEFGH2',loginname:'C002',username:'赵二'},{openid:'oABCDEFGH3',loginname:'D003',username:'钱三'}]})");
        NutMap page = json("/platform/jsz/login/record/pageData?pageNumber=1&pageSize=10&keyWord=c00").getAs("data", NutMap.class);
        assertEquals(2, page.getInt("totalCount"));
        NutMap record = page.getList("list", NutMap.class).get(0);
        // The openid is masked: first three and last three characters kept with six asterisks
        // between, although only four characters are hidden here.
        assertEquals("oAB******GH1", record.getString("openid"));
        // Deleting that one record by id leaves a count of 1 for the same search.
        assertEquals(0, json("/platform/jsz/login/record/delete?ids=" + record.getString("_id")).getInt("code"));
        assertEquals(1, json("/platform/jsz/login/record/pageData?pageNumber=1&pageSize=10&keyWord=c00").getAs("data", NutMap.class).getInt("totalCount"));
        // deleteAll empties the collection, so an unfiltered page counts 0.
        assertEquals(0, json("/platform/jsz/login/record/deleteAll").getInt("code"));
        assertEquals(0, json("/platform/jsz/login/record/pageData?pageNumber=1&pageSize=10").getAs("data", NutMap.class).getInt("totalCount"));
    }
}
