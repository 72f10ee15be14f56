/*
 * Seeds one activity with two point codes, three registrations across two unions, three sign
 * records and two vouchers, then checks the admin statistics endpoints and exports against counts
 * derived from that data. Seeding runs once for the class while login runs before every test, so
 * all tests read the same fixture. perUnionCountsAndLists adds extra sign rows under separate
 * unions and activities to test multi-activity filtering and paging.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.lang.util.NutMap;

/**
 * Registration and sign-in statistics over the cloud stand-in's register, sign and gift_voucher records, and their workbooks
 */
public class StatisticsTest extends JszTestBase {
    /**
     * Shared prefix for the per-union registration and sign endpoints and their exports.
     */
    private static final String REGISTER_INFO = "/platform/jsz/union/registerInfo/";
    /**
     * Id returned when records adds the activity; tests use it to scope queries to the seeded
     * data.
     */
    private static String activity;

    @BeforeClass
    public static void records() throws Exception {
        sql("REPLACE INTO sys_union (id, unionname, unioncode) VALUES ('sun1', '统计甲工会', '11'), ('sun2', '统计乙工会', '12')");
        // The add call returns new ids under id_list; the activity defines two point codes, P1 and
        // P2, which later appear as pts_size 2.
        activity = cloud("databaseadd", "db.collection('activity').add({data:{name:'统计活动',tag:'统计',pts:[{code:'P1'},{code:'P2'}]}})").getList("id_list", String.class).get(0);
        // Every seeded register, sign and voucher record starts with this activity id.
        String a = "activity_id:'" + activity + "',";
        String u1 = a + "loginname:'S001',username:'孙一',sex:'男',mobile:'139001',unitid:'su1',unitname:'一科',unionid:'sun1',unionname:'统计甲工会'";
        String u2 = a + "loginname:'S002',username:'孙二',sex:'女',mobile:'139002',unitid:'su2',unitname:'二科',unionid:'sun2',unionname:'统计乙工会'";
        String u3 = a + "loginname:'S003',username:'孙三',sex:'男',mobile:'139003',unitid:'su2',unitname:'二科',unionid:'sun2',unionname:'统计乙工会'";
        // register_time 1 to 3 gives S003 the latest registration, which the later listings expect
        // first.
        cloud("databaseadd", "db.collection('register').add({data:[{" + u1 + ",register_time:1},{" + u2 + ",register_time:2},{" + u3 + ",register_time:3}]})");
        // S001 signs both points, S002 signs one and S003 none, so sun1 has one signer with two
        // signs and sun2 one signer.
        cloud("databaseadd", "db.collection('sign').add({data:[{" + u1 + ",code:'P1'},{" + u1 + ",code:'P2'},{" + u2 + ",code:'P1'}]})");
        // S001's voucher is used and S002's is not, which the gift export later splits by its
        // flag.
        cloud("databaseadd", "db.collection('gift_voucher').add({data:[{" + u1 + ",_openid:'so1',used:true},{" + u2 + ",_openid:'so2',used:false}]})");
    }

    @Before
    public void signIn() throws Exception {
        login("admin", "admin123");
    }

    @Test
    public void registrationsByUnionAndRanking() throws Exception {
        assertTrue(get("/platform/jsz/cxtj/union/getAllUnion").body().contains("统计甲工会"));
        NutMap byUnion = json("/platform/jsz/cxtj/union/pageData?pageNumber=1&pageSize=10&hdid=" + activity).getAs("data", NutMap.class);
        // One registration was seeded in sun1 and two in sun2, so the list must be led by sun2
        // with 2.
        assertEquals(3, byUnion.getInt("total"));
        assertEquals("sun2", byUnion.getList("list", NutMap.class).get(0).getString("unionid"));
        assertEquals(2, byUnion.getList("list", NutMap.class).get(0).getInt("num"));

        // The ranking sits under data.resp_data.list; S001 with two signs must come before S002
        // with one.
        List<NutMap> rank = json("/platform/jsz/cxtj/phbtj/data").getAs("data", NutMap.class).getAs("resp_data", NutMap.class).getList("list", NutMap.class);
        List<String> names = rank.stream().map(r -> r.getString("loginname")).toList();
        assertTrue(names.indexOf("S001") < names.indexOf("S002"));
    }

    @Test
    public void perUnionCountsAndLists() throws Exception {
        List<NutMap> unions = json("/platform/jsz/union/registerInfo/getData?activity_id=" + activity).getList("data", NutMap.class);
        NutMap second = unions.stream().filter(u -> "sun2".equals(u.getString("unionid"))).findFirst().get();
        // sun2 has S002 and S003 registered but only S002 signed, giving 2 and 1.
        assertEquals(2, second.getInt("reg_num"));
        assertEquals(1, second.getInt("sign_num"));

        // pageSize=1 returns a single row while totalCount still reports both sun2 registrations;
        // that row is S003, the latest register_time.
        NutMap registered = json("/platform/jsz/union/registerInfo/getRegisterUser?unionid=sun2&pageNumber=1&pageSize=1&activity_id=" + activity).getAs("data", NutMap.class);
        assertEquals(2, registered.getInt("totalCount"));
        assertEquals("S003", registered.getList("list", NutMap.class).get(0).getString("loginname"));
        NutMap signed = json("/platform/jsz/union/registerInfo/getSignUser?unionid=sun1&pageNumber=1&pageSize=10&activity_id=" + activity).getAs("data", NutMap.class);
        assertEquals(1, signed.getInt("totalCount"));
        // sign_size counts S001's two signs and pts_size the two points the activity defines.
        assertEquals(2, signed.getList("list", NutMap.class).get(0).getInt("sign_size"));
        assertEquals(2, signed.getList("list", NutMap.class).get(0).getInt("pts_size"));
        // Two more activities share a tag so the sign listing can be queried by several activity
        // ids at once.
        List<String> tagged = cloud("databaseadd", "db.collection('activity').add({data:[{name:'甲',tag:'分页'},{name:'乙',tag:'分页'}]})").getList("id_list", String.class);
        String s1 = "{unionid:'sun3',loginname:'S005',activity_id:'%s'},{unionid:'sun3',loginname:'S005',activity_id:'%s'},{unionid:'sun3',loginname:'S006',activity_id:'%s'}";
        cloud("databaseadd", "db.collection('sign').add({data:[" + s1.formatted(tagged.get(0), tagged.get(1), tagged.get(0)) + "]})");
        // activity_tag%5B%5D is the URL-encoded activity_tag[] key, repeated once per id.
        NutMap byTag = json(REGISTER_INFO + "getSignUser?unionid=sun3&pageNumber=1&pageSize=2&activity_tag%5B%5D=" + tagged.get(0) + "&activity_tag%5B%5D=" + tagged.get(1)).getAs("data", NutMap.class);
        // S005 signed under both ids and S006 under one; 3 matches one row per login and activity,
        // and with pageSize 2 that makes 2 pages.
        assertEquals(3, byTag.getInt("totalCount"));
        assertEquals(2, byTag.getInt("totalPage"));
        // Twenty-one signers in one union span three pages of 10, so totalCount has to cover rows
        // past the first page.
        String many = IntStream.range(0, 21).mapToObj(i -> "{unionid:'sun4',loginname:'M" + i + "',activity_id:'a21'}").collect(Collectors.joining(","));
        cloud("databaseadd", "db.collection('sign').add({data:[" + many + "]})");
        assertEquals(21, json(REGISTER_INFO + "getSignUser?unionid=sun4&pageNumber=1&pageSize=10&activity_id=a21").getAs("data", NutMap.class).getInt("totalCount"));
    }

    @Test
    public void workbooks() throws Exception {
        // Query tail selecting the seeded activity with an empty activity_tag array, %5B%5D being
        // [].
        String one = "activity_id=" + activity + "&activity_tag=%5B%5D";
        // Rows come back as cells each followed by |, with row 0 the header; sun2's first data row
        // is S003, prefixed with the activity's tag and name joined by a hyphen.
        assertEquals("统计-统计活动|S003|孙三|男|139003|二科|", rows(REGISTER_INFO + "regExport?unionname=x&unionid=sun2&" + one).get(1));
        assertTrue(rows(REGISTER_INFO + "exportAllUnionData?activity_name=x&activity_id=" + activity + "&activity_tag=").contains("统计乙工会|2|1|"));
        assertTrue(rows(REGISTER_INFO + "signExport?unionname=x&unionid=sun1&" + one).contains("S001|孙一|男|139001|一科|2|"));
        // flag=true lists the used voucher (S001) and flag=false the unused one (S002).
        assertEquals(List.of("工号|姓名|单位|工会|", "S001|孙一|一科|统计甲工会|"), rows(REGISTER_INFO + "doGiftExport?flag=true&" + one));
        assertEquals(List.of("工号|姓名|单位|工会|", "S002|孙二|二科|统计乙工会|"), rows(REGISTER_INFO + "doGiftExport?flag=false&" + one));
        // Header plus the three seeded registrations.
        assertEquals(4, rows(REGISTER_INFO + "doExportRegsiter?" + one).size());
        // This export gets only a JSON array of activity ids; header plus S001 and S002 makes 3
        // rows, since S003 never signed.
        List<String> signs = rows(REGISTER_INFO + "doExportSign?activity_tag=" + java.net.URLEncoder.encode("[\"" + activity + "\"]", "UTF-8"));
        assertTrue(signs.contains("S002|孙二|女|139002|二科|1|"));
        assertEquals(3, signs.size());
    }
}
