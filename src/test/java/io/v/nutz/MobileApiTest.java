/*
 * Covers the endpoints the mini program and mobile pages call: user look-up by login name, step
 * recording and weekly history, personal step rank, the sign-in check form, activity types and the
 * questionnaire, and SMS codes. Class setup clears users whose ids start with m and seeds three
 * users in one unit of one union, mu1 a member with the admin role and mu3 with a different zzzt
 * status. Step and check form tables are emptied once per class, so tests that write them share
 * those tables. The SMS test reads back the messages the Node server recorded.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.v.nutz.base.utils.DateUtil;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

/**
 * Mini program and mobile jobs on the database: user look-ups, steps, the sign-in check form, the questionnaire
 */
public class MobileApiTest extends JszTestBase {

    @BeforeClass
    public static void rows() {
        // jsz_wx_step and jsz_fillcheck are emptied whole, so the counts asserted later see only
        // rows these tests write.
        sql("DELETE FROM sys_user WHERE id LIKE 'm%'", "DELETE FROM jsz_wx_step", "DELETE FROM jsz_fillcheck",
                "REPLACE INTO sys_union (id, unionname, unioncode) VALUES ('mun1', '机关工会', '01')",
                "REPLACE INTO sys_unit (id, name, unionid) VALUES ('mut1', '办公室', 'mun1')",
                "INSERT INTO sys_user (id, loginname, username, sex, mobile, unitid, member, zzzt) VALUES"
                        + " ('mu1', 'M001', '张三', '男', '13800000001', 'mut1', '1', '在职'),"
                        + " ('mu2', 'M002', '李四', '女', '13800000002', 'mut1', '0', '在职'),"
                        + " ('mu3', 'M003', '王五', '男', '13800000003', 'mut1', '0', '离职')",
                "REPLACE INTO sys_user_role (userId, roleId) VALUES ('mu1', 'admin')");
    }

    @Test
    public void userLookUps() throws Exception {
        // Look-up by login name adds the unit and union names; an unknown name answers empty data.
        NutMap user = json("/jsz/api/getUserDataByLoginName?loginname=M002").getAs("data", NutMap.class);
        assertEquals("李四", user.getString("username"));
        assertEquals("办公室", user.getString("unitname"));
        assertEquals("机关工会", user.getString("unionname"));
        assertTrue(json("/jsz/api/getUserDataByLoginName?loginname=NOBODY").getAs("data", NutMap.class).isEmpty());

        // loginName m001 in lower case still finds M001, so the match ignores case; the admin role
        // is expected back as sysadmin.
        NutMap info = json("/platform/jsz/stepCounting/getUserInfo?loginName=m001").getAs("data", NutMap.class);
        assertEquals("mu1", info.getString("userid"));
        assertEquals("sysadmin", info.getString("roles"));
        assertEquals("1", info.getString("member"));
        // An unknown login answers code 1 with a fixed message.
        NutMap unknown = json("/platform/jsz/stepCounting/getUserInfo?loginName=NOBODY");
        assertEquals(1, unknown.getInt("code"));
        assertEquals("系统查询不到您的信息，请与工会管理员联系！", unknown.getString("msg"));
    }

    @Test
    public void stepsOfTheWeekAndToday() throws Exception {
        // Seeds ma1 history for mu1: 4200 two days ago and 3700 seven days ago.
        sql("INSERT INTO jsz_wx_step (userId, activityId, step, applyDate) VALUES ('mu1', 'ma1', 4200, CURDATE() - INTERVAL 2 DAY), ('mu1', 'ma1', 3700, CURDATE() - INTERVAL 7 DAY)");
        json("/platform/jsz/stepCounting/updateStep?activityId=ma1&userId=mu1&step=3000");
        json("/platform/jsz/stepCounting/updateStep?activityId=ma1&userId=mu1&step=5000");
        // Two updates on the same day must leave a single row for today, holding the later value
        // 5000.
        assertEquals(1, dao.count("jsz_wx_step", Cnd.where("userId", "=", "mu1").and("applyDate", "=", DateUtil.getDate())));

        List<NutMap> week = json("/platform/jsz/stepCounting/getWeekStep?activityId=ma1&userId=mu1").getList("data", NutMap.class);
        // Eight entries, oldest first: index 0 is 3700 (7 days ago), index 5 is 4200 (2 days ago),
        // index 6 has no row so 0, index 7 is today with 5000.
        assertEquals(8, week.size());
        assertEquals(DateUtil.getDate(), week.get(7).getString("day"));
        assertEquals(5000, week.get(7).getInt("step"));
        assertEquals(4200, week.get(5).getInt("step"));
        assertEquals(0, week.get(6).getInt("step"));
        assertEquals(3700, week.get(0).getInt("step"));
        // An empty activityId makes the request fail with HTTP 500.
        assertEquals(500, get("/platform/jsz/stepCounting/getWeekStep?activityId=&userId=mu1").statusCode());
    }

    @Test
    public void myStepAndRankOfToday() throws Exception {
        // addStep then editStep leave mu2 at 900000 and mu3 gets 800000, so mu2 ranks 1, mu3 ranks
        // 2 and an unknown user gets 0.
        json("/jsz/my/step/addStep?userId=mu2&step=100");
        json("/jsz/my/step/editStep?userId=mu2&step=900000");
        json("/jsz/my/step/addStep?userId=mu3&step=800000");
        assertEquals(900000, json("/jsz/my/step/getStepByUserId?userId=mu2").getAs("data", NutMap.class).getInt("step"));
        assertEquals(1, json("/jsz/my/step/getStepRankingByUserId?userId=mu2").getInt("data"));
        assertEquals(2, json("/jsz/my/step/getStepRankingByUserId?userId=mu3").getInt("data"));
        assertEquals(0, json("/jsz/my/step/getStepRankingByUserId?userId=NOBODY").getInt("data"));
    }

    @Test
    public void signInCheckForm() throws Exception {
        // The form page must post to doSubmit.
        assertTrue(get("/jsz/fillcheck").body().contains("/jsz/fillcheck/doSubmit"));
        // A matching name and login name submit once; a repeat is refused, and so is the same name
        // with M002, leaving one row.
        assertEquals("提交成功", json("/jsz/fillcheck/doSubmit", Map.of("username", "张三", "loginname", "M001")).getString("msg"));
        assertEquals("存在已提交的签到记录", json("/jsz/fillcheck/doSubmit", Map.of("username", "张三", "loginname", "M001")).getString("msg"));
        assertEquals("姓名或工号错误", json("/jsz/fillcheck/doSubmit", Map.of("username", "张三", "loginname", "M002")).getString("msg"));
        assertEquals(1, dao.count("jsz_fillcheck"));
    }

    @Test
    public void typesAndQuestionnaire() throws Exception {
        // Rows are inserted out of sort order so the reads below prove the sorting: types by
        // location, issues by ipxbh, options by wpxbh; getQuestion is expected to list only mq1,
        // the one with qflag 2.
        sql("DELETE FROM jsz_type", "DELETE FROM question", "DELETE FROM question_issue", "DELETE FROM question_wor", "DELETE FROM question_reply",
                "INSERT INTO jsz_type (name, location) VALUES ('步数', 2), ('定点', 1)",
                "INSERT INTO question (qid, qname, qflag) VALUES ('mq1', '满意度调查', 2), ('mq2', '旧问卷', 1)",
                "INSERT INTO question_issue (iid, iqid, ipxbh, iname) VALUES ('mi2', 'mq1', 2, '第二题'), ('mi1', 'mq1', 1, '第一题')",
                "INSERT INTO question_wor (wid, wiid, wpxbh, wname) VALUES ('mw2', 'mi1', 2, '不满意'), ('mw1', 'mi1', 1, '满意'), ('mw3', 'mi2', 1, '是')");
        login("admin", "admin123");
        // Location 1 sorts before 2, so 定点 comes first.
        assertEquals("定点", json("/jsz/common/getTypes").getList("data", NutMap.class).get(0).getString("name"));
        List<NutMap> questions = json("/jsz/common/getQuestion").getList("data", NutMap.class);
        assertEquals(1, questions.size());
        assertEquals("mq1", questions.get(0).getString("qid"));

        // mi1 (ipxbh 1) comes before mi2 although inserted later, and its options mw1 then mw2
        // follow wpxbh.
        List<NutMap> issues = json("/jsz/common/getIssueById?id=mq1").getList("data", NutMap.class);
        assertEquals("mi1", issues.get(0).getString("iid"));
        List<NutMap> options = issues.get(0).getList("wors", NutMap.class);
        assertEquals("满意", options.get(0).getString("wname"));
        assertEquals(2, options.size());

        // The answers go as a JSON body holding two replies to mq1.
        String replies = "{\"reply\":[{\"rqid\":\"mq1\",\"riid\":\"mi1\",\"rwid\":\"mw1\"},{\"rqid\":\"mq1\",\"riid\":\"mi2\",\"rwid\":\"mw3\"}]}";
        HttpRequest request = HttpRequest.newBuilder(URI.create(APP + "/jsz/common/saveAnswer"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(replies)).build();
        assertEquals(200, http.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        // Read back ordered by riid, mi1 then mi2; each row gets today's rtime, save false and a
        // non-empty ridentity from the program.
        List<Record> saved = dao.query("question_reply", Cnd.orderBy().asc("riid"));
        assertEquals(2, saved.size());
        assertEquals("mw3", saved.get(1).getString("rwid"));
        assertEquals(DateUtil.getDate(), saved.get(0).getString("rtime"));
        assertEquals("false", String.valueOf(saved.get(0).get("save")));
        assertTrue(saved.get(0).getString("ridentity").length() > 0);
    }

    @Test
    public void smsCodes() throws Exception {
        // Each code comes back in data and must be four digits; the Node server records sent texts
        // per login name, and the last one for each must end with that code.
        String first = json("/platform/jsz/stepCounting/sendSmsCode?loginName=M001").getString("data");
        String second = json("/platform/jsz/stepCounting/sendSmsCode?loginName=M002").getString("data");
        assertTrue(first.matches("\\d{4}"));
        for (String[] sent : new String[][]{{"M001", first}, {"M002", second}}) {
            List<NutMap> messages = Json.fromJsonAsList(NutMap.class, http.send(HttpRequest.newBuilder(URI.create(STUB + "/sms/messages?loginName=" + sent[0])).build(),
                    HttpResponse.BodyHandlers.ofString()).body());
            assertEquals("健步走验证码:" + sent[1], messages.get(messages.size() - 1).getString("text"));
        }
        // An unknown login name answers code 1 with a fixed message.
        NutMap unknown = json("/platform/jsz/stepCounting/sendSmsCode?loginName=NOBODY");
        assertEquals(1, unknown.getInt("code"));
        assertEquals("系统中查询不到您的工号！", unknown.getString("msg"));
    }
}
