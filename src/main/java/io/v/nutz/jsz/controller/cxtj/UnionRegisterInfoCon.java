/*
 * Serves the union registration statistics page: JSON endpoints return per-union totals and paged
 * lists of registered or signed-in users, and other endpoints stream Excel workbooks of the same
 * data. Nothing is read from a local table except the union list. Each data handler either calls a
 * named cloud function through wxHttpUtil.getCloudResult or builds a database query script as text
 * and posts it to one of wxHttpUtil's aggregate, count or query URLs. Where a script is built
 * here, a non-blank activity_id becomes a one-element list and otherwise the activity_tag list is
 * used. Export handlers set download headers, map each result row into one of the inner row
 * classes, and let EasyPOI write the workbook straight to the response.
 */
package io.v.nutz.jsz.controller.cxtj;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.WxHttpUtil;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.services.SysUnionService;
import io.v.nutz.util.ViTool;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/jsz/union/registerInfo")
@Ok("json:full")
@IocBean
@RequiresAuthentication
@RequiresPermissions("jsz.union.registerInfo")
public class UnionRegisterInfoCon {

    /**
     * Posts cloud-function calls and query scripts, and supplies the cloudUrl, aggregateUrl,
     * countUrl and queryUrl endpoints used below.
     */
    @Inject
    private WxHttpUtil wxHttpUtil;

    /**
     * Used only by data(), to load the full list of unions sent to the cloud function.
     */
    @Inject
    private SysUnionService sysUnionService;
    @Inject
    private BaseService baseService;

    @At("")
    @Ok("beetl:/platform/jsz/cxtj/unionRegisterInfo.html")
    @RequiresPermissions("jsz.union.registerInfo")
    public void index() {
    }





    /**
     * activity_tag arrives as a repeated form field named activity_tag[]. The result is whatever
     * list the cloud function put under resp_data.
     */
    @At
    @ViReturn
    public Object getData(String activity_id, @Param("activity_tag[]") String activity_tag[]) throws IOException {
        return data(activity_id, activity_tag);
    }

    /**
     * Sends every union record together with the activity filter to the getRegisterInfo cloud
     * function and returns its resp_data list untyped. exportAllUnionData reads unionname, reg_num
     * and sign_num from each element, so callers rely on that shape. Both filter values are
     * forwarded as given, leaving the choice between them to the cloud function.
     */
    private List data(String activity_id, String activity_tag[]) throws IOException {
        List<Sys_union> unions = sysUnionService.query();
        Map<String, Object> reqBody = new HashMap<>();
        reqBody.put("unions", unions);
        reqBody.put("activity_id", activity_id);
        reqBody.put("activity_tag", activity_tag);
        NutMap result = wxHttpUtil.getCloudResult(wxHttpUtil.cloudUrl, "getRegisterInfo", reqBody);
        return result.getAs("resp_data", List.class);
    }

    /**
     * Exports every registration of one union as a sheet. Unlike getData, activity_tag here is
     * JSON array text such as ["a","b"], which is parsed before use.
     */
    @At
    @Ok("void")
    public void regExport(String activity_id, String activity_tag, String unionname, String unionid, HttpServletResponse response) throws IOException {
        response.setContentType("application/octet-stream");
        // The UTF-8 bytes of the file name are re-read as ISO-8859-1, so the Latin-1 header
        // carries the raw UTF-8 bytes of the union name and the Chinese suffix unchanged.
        response.setHeader("Content-Disposition", "attachment;filename=" + new String((unionname + "报名名单" + ".xls").getBytes("utf-8"), "ISO8859-1"));
        Map<String, Object> reqBody = new HashMap<>();
        reqBody.put("activity_id", activity_id);
        reqBody.put("activity_tag", Json.fromJsonAsArray(String.class, activity_tag));
        reqBody.put("unionid", unionid);

        // Pages of 20 are fetched until an empty page comes back. For example, 45 registrations
        // take calls for pages 1, 2 and 3 (20, 20 and 5 rows), then a fourth call returns 0 rows
        // and ends the loop.
        Integer limit = 20;
        Integer page_num = 1;

        List<Map> allRlList = new ArrayList<>();

        List<Map> result = getAllRegister(unionid, activity_id, activity_tag, page_num, limit);
        while (result.size() > 0) {
            allRlList.addAll(result);
            page_num += 1;
            result = getAllRegister(unionid, activity_id, activity_tag, page_num, limit);
        }

        System.out.println(allRlList);
        ArrayList<RegE> list = new ArrayList<>();
        allRlList.forEach(v -> {
            RegE e = new RegE();
            // When the activity has a non-blank tag, the column shows tag-name: tag A and name Run
            // give A-Run. Otherwise it shows just the name.
            e.setActivity_name(StrUtil.isBlank((String) v.get("activity_tag")) ? (String) v.get("activity_name") : v.get("activity_tag") + "-" + v.get("activity_name"));
            e.setLoginname((String) v.get("loginname"));
            e.setUsername((String) v.get("username"));
            e.setSex((String) v.get("sex"));
            e.setMobile((String) v.get("mobile"));
            e.setUnitname((String) v.get("unitname"));

            list.add(e);
        });
        // Column headers and widths come from the @Excel annotations on RegE.
        Workbook workbook = ExcelExportUtil.exportExcel(
                new ExportParams(),
                RegE.class,
                list
        );
        workbook.write(response.getOutputStream());
    }

    /**
     * Exports one row per union with its registration and participation counts, reusing data().
     * Here activity_tag is comma-separated text split on commas, not JSON as in the other exports.
     */
    @At
    @Ok("void")
    public void exportAllUnionData(String activity_id, String activity_name, String activity_tag, HttpServletResponse response) throws IOException {

        try {
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment;filename=" + new String((activity_name + "部门工会报名统计表" + ".xls").getBytes("utf-8"), "ISO8859-1"));
            ArrayList<UnionE> list = new ArrayList<>();
            data(activity_id, activity_tag.split(",")).forEach(val -> {

                // Each element is read as a map. The casts require reg_num and sign_num to be
                // Integer values in the parsed map.
                Map v = (Map) val;
                UnionE e = new UnionE();
                e.setName((String) v.get("unionname"));
                e.setReg_num((Integer) v.get("reg_num"));
                e.setSign_num((Integer) v.get("sign_num"));

                list.add(e);
            });
            Workbook workbook = ExcelExportUtil.exportExcel(
                    new ExportParams(),
                    UnionE.class,
                    list
            );
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            // Any failure, including a cast error in the mapping above, is printed and then
            // rethrown as an unchecked exception by Lang.wrapThrow.
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }

    }

    /**
     * Fetches one page of a union's registrations with an aggregate script. Registrations are
     * joined to their activity, the first activity's name and tag are copied onto each row, and
     * rows are filtered by union and activity id. They are then projected to the export fields and
     * sorted by unit id ascending, then newest registration first, which gives the successive
     * skip/limit pages a fixed order. page is 1-based: page 3 with limit 20 skips 40.
     */
    private List<Map> getAllRegister(String unionid, String activity_id, String activity_tag, Integer page, Integer limit) throws IOException {
        // Values are inserted with Json.toJson, so strings become quoted, escaped script literals.
        // activity_tag is parsed from JSON text and re-serialised, while a non-blank activity_id
        // overrides it as a one-element list.
        final String s = """
                db.collection('register')
                  .aggregate()
                  .lookup({
                    from: 'activity',
                    localField: 'activity_id',
                    foreignField: '_id',
                    as: 'activity'
                  })
                  .addFields({
                    activity_name: $.arrayElemAt(['$activity.name',0]),
                    activity_tag: $.arrayElemAt(['$activity.tag',0])
                  })
                  .match({
                    unionid:%s,
                    'activity._id':_.in(%s)
                  }).project({
                    loginname: true,
                    username: true,
                    unionname: true,
                    unionid: true,
                    unitname: true,
                    unitid: true,
                    sex: true,
                    mobile: true,
                    register_time: true,
                    activity_name: true,
                    activity_tag:true
                  }).sort({ 'unitid': 1, 'register_time': -1 }).skip(%d).limit(%d).end()
                """.formatted(Json.toJson(unionid), StrUtil.isNotBlank(activity_id) ? Json.toJson(Lang.array(activity_id)) : Json.toJson(Json.fromJsonAsArray(String.class, activity_tag)), (page - 1) * limit, limit);
        // The aggregate endpoint returns its rows under data.
        NutMap result = wxHttpUtil.getWxResult(wxHttpUtil.aggregateUrl, s);
        return result.getList("data", Map.class);
    }


    /**
     * Exports a union's sign-in list from the getSignUsers cloud function. Each resp_data row
     * supplies the user fields plus sign_size, which goes into the signnum column.
     */
    @At
    @Ok("void")
    public void signExport(String activity_id, String activity_tag, String unionname, String unionid, HttpServletResponse response) throws IOException {
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment;filename=" + new String((unionname + "参与名单" + ".xls").getBytes("utf-8"), "ISO8859-1"));
        Map<String, Object> reqBody = new HashMap<>();
        reqBody.put("activity_id", activity_id);
        reqBody.put("activity_tag", Json.fromJsonAsArray(String.class, activity_tag));
        reqBody.put("unionid", unionid);
        NutMap result = wxHttpUtil.getCloudResult(wxHttpUtil.cloudUrl, "getSignUsers", reqBody);
        // The loop below takes each element as a NutMap, so the list under resp_data has to hold
        // NutMap instances.
        List<NutMap> data = result.getAs("resp_data", List.class);
        ArrayList<SignE> list = new ArrayList<>();
        for (NutMap val : data) {
            SignE e = new SignE();

            e.setLoginname(val.getString("loginname"));
            e.setUsername(val.getString("username"));
            e.setSex(val.getString("sex"));
            e.setMobile(val.getString("mobile"));
            e.setUnitname(val.getString("unitname"));
            e.setSignnum(val.getInt("sign_size"));
            list.add(e);
        }

        Workbook workbook = ExcelExportUtil.exportExcel(
                new ExportParams(),
                SignE.class,
                list
        );
        workbook.write(response.getOutputStream());
    }


    /**
     * Returns one page of a union's registrations for the table view, with the total taken from a
     * separate count query. For example, pageNumber 3 with pageSize 10 gives skip 20, and page 1
     * gives 0.
     */
    @At
    @ViReturn
    public Object getRegisterUser(String activity_id, @Param("activity_tag[]") String activity_tag[], String unionid, Integer pageNumber, Integer pageSize) throws IOException {
        int skip = (pageNumber == 1 ? 0 : pageNumber - 1) * pageSize;
        // Same pipeline as getAllRegister minus the sex field. Here activity_tag is already an
        // array bound from activity_tag[], so it is serialised directly.
        final String s = """
                db.collection('register')
                  .aggregate()
                  .lookup({
                    from: 'activity',
                    localField: 'activity_id',
                    foreignField: '_id',
                    as: 'activity'
                  })
                  .addFields({
                    activity_name: $.arrayElemAt(['$activity.name',0]),
                    activity_tag: $.arrayElemAt(['$activity.tag',0])
                  })
                  .match({
                    unionid:%s,
                    'activity._id':_.in(%s)
                  }).project({
                    loginname: true,
                    username: true,
                    unionname: true,
                    unionid: true,
                    unitname: true,
                    mobile: true,
                    unitid: true,
                    register_time: true,
                    activity_name: true,
                    activity_tag:true
                  }).sort({ 'unitid': 1, 'register_time': -1 }).skip(%d).limit(%d).end()
                """.formatted(Json.toJson(unionid), StrUtil.isNotBlank(activity_id) ? Json.toJson(Lang.array(activity_id)) : Json.toJson(activity_tag), skip, pageSize);
        NutMap result = wxHttpUtil.getWxResult(wxHttpUtil.aggregateUrl, s);
        // The total counts register documents by their own activity_id field, using the same union
        // and activity list, instead of running the joined pipeline.
        String count_s = """
                   db.collection('register').where(
                   {
                        unionid:%s,
                        activity_id:_.in(%s)
                   }
                   ).count()
                """.formatted(Json.toJson(unionid), StrUtil.isNotBlank(activity_id) ? Json.toJson(Lang.array(activity_id)) : Json.toJson(activity_tag));
        NutMap countResult = wxHttpUtil.getWxResult(wxHttpUtil.countUrl, count_s);


        // Pagination receives the 1-based page number, the page size, the total and this page's
        // rows.
        return new Pagination(pageNumber, pageSize, countResult.getInt("count"), result.getList("data", Map.class));
    }

    public class UnionE implements Serializable {
        @Excel(name = "部门工会", width = 60)
        private String name;
        @Excel(name = "报名人数", width = 20)
        private Integer reg_num;
        @Excel(name = "参加人数", width = 20)
        private Integer sign_num;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getReg_num() {
            return reg_num;
        }

        public void setReg_num(Integer reg_num) {
            this.reg_num = reg_num;
        }

        public Integer getSign_num() {
            return sign_num;
        }

        public void setSign_num(Integer sign_num) {
            this.sign_num = sign_num;
        }
    }

    /**
     * Returns one page of users who signed in, one row per user per activity. Sign documents are
     * grouped by activity_id and loginname: num counts a user's sign-ins for that activity, and
     * data keeps the group's first document for the name fields. pts_size is the length of the
     * joined activity's pts array and is returned beside sign_size.
     */
    @At
    @ViReturn
    public Object getSignUser(String activity_id, @Param("activity_tag[]") String activity_tag[], String unionid, Integer pageNumber, Integer pageSize) throws IOException {


        // Same 1-based skip arithmetic as getRegisterUser: page 2 of size 15 skips 15.
        int skip = (pageNumber == 1 ? 0 : pageNumber - 1) * pageSize;
        String s = """
                db.collection('sign').aggregate().match({
                 activity_id: _.in(%s),
                 unionid:%s}).group({
                  _id: {
                    activity_id: '$activity_id',
                    loginname: '$loginname'
                  },
                  num: $.sum(1),
                  data: $.first('$$ROOT')
                }).lookup({
                  from: 'activity',
                  localField: 'data.activity_id',
                  foreignField: '_id',
                  as: 'activity'
                }).addFields({
                  activity: $.arrayElemAt(['$activity', 0])
                }).project({
                  loginname: '$data.loginname',
                  username: '$data.username',
                  unitname: '$data.unitname',
                  unionname: '$data.unionname',
                  pts_size: $.size('$activity.pts'),
                  sign_size: '$num'
                }).skip(%d).limit(%d)
                  .end()

                """.formatted(StrUtil.isNotBlank(activity_id) ? Json.toJson(Lang.array(activity_id)) : Json.toJson(activity_tag), Json.toJson(unionid), skip, pageSize);

        NutMap result = wxHttpUtil.getWxResult(wxHttpUtil.aggregateUrl, s);
        // The total is the number of groups under the same match and grouping. It therefore counts
        // user-activity pairs, not sign documents: three sign-ins by one user for one activity
        // count once.
        String count_s = """
                db.collection('sign').aggregate().match({
                  activity_id:_.in(%s),
                  unionid:%s
                }).group({
                  _id:{activity_id:'$activity_id', loginname:'$loginname'},
                  count: $.sum(1),
                }).count('count').end()
                """.formatted(StrUtil.isNotBlank(activity_id) ? Json.toJson(Lang.array(activity_id)) : Json.toJson(activity_tag), Json.toJson(unionid));
        NutMap countResult = wxHttpUtil.getWxResult(wxHttpUtil.aggregateUrl, count_s);
        List<NutMap> counted = countResult.getList("data", NutMap.class);
        // With no matching sign documents the count stage yields no row, so the total falls back
        // to 0.
        return new Pagination(pageNumber, pageSize, counted.isEmpty() ? 0 : counted.get(0).getInt("count"), result.getList("data", Map.class));
    }

    /**
     * Exports gift voucher holders: used vouchers when flag is true, unused ones when false. flag
     * sets both the file name and the used filter.
     */
    @At
    @Ok("void")
    public void doGiftExport(String activity_id, String activity_tag, Boolean flag, HttpServletResponse response) throws IOException {
        response.setContentType("application/octet-stream");
        String fileName = flag ? "已领取礼品的用户" : "未领取礼品的用户";
        response.setHeader("Content-Disposition", "attachment;filename=" + new String((fileName + ".xls").getBytes("utf-8"), "ISO8859-1"));
        // %b writes flag into the script as the literal true or false.
        String countQuery = "db.collection('gift_voucher').where({activity_id: _.in(%s),used:%b}).count()\n".formatted(StrUtil.isNotBlank(activity_id) ? Json.toJson(Lang.array(activity_id)) : Json.toJson(Json.fromJsonAsArray(String.class, activity_tag)), flag);
        NutMap wxResultCount = wxHttpUtil.getWxResult(wxHttpUtil.countUrl, countQuery);
        int count = wxResultCount.getInt("count");
        List<Map> rows = new ArrayList<>();

        // count / LIMIT is integer division, so Math.ceil has nothing left to round and the +1
        // covers the remainder. For example, 2500 vouchers give 2 + 1 = 3 pages (skip 0, 1000,
        // 2000), and exactly 2000 also give 3 pages, the last returning no rows.
        int ceil = (int) Math.ceil(count / LIMIT) + 1;
        for (int i = 0; i < ceil; i++) {
            // Sorted by use_time descending, so the first voucher kept for each openid below is
            // the most recently used one.
            String query = """
                    db.collection('gift_voucher')
                      .where({
                        activity_id: _.in(%s),
                        used: %s
                      })
                      .orderBy('use_time', 'desc')
                      .skip(%s)
                      .limit(%s)
                      .get()
                    """.formatted(StrUtil.isNotBlank(activity_id) ? Json.toJson(Lang.array(activity_id)) : Json.toJson(Json.fromJsonAsArray(String.class, activity_tag)), flag, i * LIMIT, LIMIT);
            NutMap wxResult = wxHttpUtil.getWxResult(wxHttpUtil.queryUrl, query);
            rows.addAll(wxResult.getList("data", Map.class));
        }
        // Rows are mapped to giftE before deduplication because the key is _openid, which has no
        // @Excel annotation and so is not written as a column.
        List<giftE> giftEList = rows.stream().map(v -> {
            giftE e = new giftE();
            e.set_openid((String) v.get("_openid"));
            e.setLoginname((String) v.get("loginname"));
            e.setUsername((String) v.get("username"));
            e.setUnitname((String) v.get("unitname"));
            e.setUnionname((String) v.get("unionname"));
            return e;
        }).collect(Collectors.toList());
        // keep one row per openid
        ArrayList<giftE> collect = giftEList.stream()
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.get_openid()))), ArrayList::new
                ));
        // The TreeSet built above orders rows by _openid ascending and drops any later row whose
        // _openid equals one already added. The sheet is therefore in openid order, not use_time
        // order.
        Workbook workbook = ExcelExportUtil.exportExcel(
                new ExportParams(),
                giftE.class,
                collect
        );
        workbook.write(response.getOutputStream());
    }

    /**
     * Page size for the count-then-page exports, used both as the limit and as the skip step.
     */
    final Integer LIMIT = 1000;

    /**
     * Exports every registration for the chosen activities, 1000 at a time, with the same
     * count-based page arithmetic as doGiftExport. Rows reuse giftE, so the sheet has work number,
     * name, unit and union columns, and no deduplication is done here.
     */
    @At
    @Ok("void")
    public void doExportRegsiter(String activity_id, String activity_tag, HttpServletResponse response) throws IOException {
        String countQuery = "db.collection('register').where({activity_id: _.in(%s)}).count()\n".formatted(StrUtil.isNotBlank(activity_id) ? Json.toJson(Lang.array(activity_id)) : Json.toJson(Json.fromJsonAsArray(String.class, activity_tag)));
        NutMap wxResultCount = wxHttpUtil.getWxResult(wxHttpUtil.countUrl, countQuery);
        int count = wxResultCount.getInt("count");
        List<Map> rows = new ArrayList<>();

        int ceil = (int) Math.ceil(count / LIMIT) + 1;
        for (int i = 0; i < ceil; i++) {
            // Ordering by unitid descending gives the pages a fixed order while skip advances.
            String query = """
                    db.collection('register')
                      .where({
                        activity_id: _.in(%s)
                      })
                      .orderBy('unitid', 'desc')
                      .skip(%s)
                      .limit(%s)
                      .get()
                    """.formatted(StrUtil.isNotBlank(activity_id) ? Json.toJson(Lang.array(activity_id)) : Json.toJson(Json.fromJsonAsArray(String.class, activity_tag)), i * LIMIT, LIMIT);
            NutMap wxResult = wxHttpUtil.getWxResult(wxHttpUtil.queryUrl, query);
            rows.addAll(wxResult.getList("data", Map.class));
        }
        List<giftE> giftEList = rows.stream().map(v -> {
            giftE e = new giftE();
            e.set_openid((String) v.get("_openid"));
            e.setLoginname((String) v.get("loginname"));
            e.setUsername((String) v.get("username"));
            e.setUnitname((String) v.get("unitname"));
            e.setUnionname((String) v.get("unionname"));
            return e;
        }).collect(Collectors.toList());
        // Called before any bytes are written to the response output stream.
        ViTool.excelResponse(response, "活动报名人员.xls");
        Workbook workbook = ExcelExportUtil.exportExcel(
                new ExportParams(),
                giftE.class,
                giftEList
        );
        workbook.write(response.getOutputStream());
    }

    /**
     * Exports sign-in counts for all users of the chosen activities through the getSignUserAll
     * cloud function. Each resp_data element is read as a nested data map holding the user fields,
     * with the sign-in count under num.
     */
    @At
    @Ok("void")
    public void doExportSign(String activity_id, String activity_tag, HttpServletResponse response) {
        try {
            Map<String, Object> reqBody = new HashMap<>();
            reqBody.put("activity_id", activity_id);
            reqBody.put("activity_tag", Json.fromJsonAsArray(String.class, activity_tag));
            NutMap result = wxHttpUtil.getCloudResult(wxHttpUtil.cloudUrl, "getSignUserAll", reqBody);
            List<NutMap> data = result.getAs("resp_data", List.class);
            System.err.println(Json.toJson(data));
            ArrayList<SignE> list = new ArrayList<>();
            for (NutMap val : data) {
                NutMap v = val.getAs("data", NutMap.class);
                SignE e = new SignE();

                e.setLoginname((String) v.get("loginname"));
                e.setUsername((String) v.get("username"));
                e.setSex((String) v.get("sex"));
                e.setMobile((String) v.get("mobile"));
                e.setUnitname((String) v.get("unitname"));
                e.setSignnum(val.getInt("num"));
                list.add(e);
            }
            ViTool.excelResponse(response, "活动参与人员.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(
                    new ExportParams(),
                    SignE.class,
                    list
            );
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            // Only IOException is caught; it is printed and rethrown unchecked, while other
            // runtime errors pass through unchanged.
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * One row of the per-union registration export. activity_name holds the combined tag and name
     * built in regExport.
     */
    public class RegE implements Serializable {
        @Excel(name = "活动", width = 40)
        private String activity_name;
        @Excel(name = "工号", width = 20)
        private String loginname;
        @Excel(name = "姓名", width = 20)
        private String username;
        @Excel(name = "性别", width = 20)
        private String sex;
        @Excel(name = "电话", width = 20)
        private String mobile;

        @Excel(name = "单位", width = 60)
        private String unitname;

        public String getActivity_name() {
            return activity_name;
        }

        public void setActivity_name(String activity_name) {
            this.activity_name = activity_name;
        }

        public String getLoginname() {
            return loginname;
        }

        public void setLoginname(String loginname) {
            this.loginname = loginname;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getUnitname() {
            return unitname;
        }

        public void setUnitname(String unitname) {
            this.unitname = unitname;
        }
    }

    /**
     * Column definitions given as header, map key and width, matching keys of the register rows.
     * The list is a static anonymous subclass filled in its instance initializer.
     */
    private final static List<ExcelExportEntity> excelExportEntityList = new ArrayList<ExcelExportEntity>() {
        {
            add(new ExcelExportEntity("姓名", "username", 20));
            add(new ExcelExportEntity("工号", "loginname", 20));
            add(new ExcelExportEntity("单位", "unitname", 20));
            add(new ExcelExportEntity("工会", "unionname", 20));
        }
    };

    /**
     * One row of the sign-in exports. signnum is filled from sign_size in signExport and from num
     * in doExportSign.
     */
    public class SignE implements Serializable {
        @Excel(name = "工号", width = 20)
        private String loginname;
        @Excel(name = "姓名", width = 20)
        private String username;
        @Excel(name = "性别", width = 20)
        private String sex;
        @Excel(name = "电话", width = 20)
        private String mobile;

        @Excel(name = "单位", width = 60)
        private String unitname;
        @Excel(name = "签到点位数", width = 20)

        private Integer signnum;

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getLoginname() {
            return loginname;
        }

        public void setLoginname(String loginname) {
            this.loginname = loginname;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getUnitname() {
            return unitname;
        }

        public void setUnitname(String unitname) {
            this.unitname = unitname;
        }

        public Integer getSignnum() {
            return signnum;
        }

        public void setSignnum(Integer signnum) {
            this.signnum = signnum;
        }
    }

    /**
     * Row type shared by the gift voucher export and the full registration export.
     */
    public class giftE implements Serializable {
        private String _openid;

        @Excel(name = "工号", width = 20)
        private String loginname;
        @Excel(name = "姓名", width = 20)
        private String username;
        @Excel(name = "单位", width = 20)
        private String unitname;
        @Excel(name = "工会", width = 20)
        private String unionname;

        public String getUnitname() {
            return unitname;
        }

        public void setUnitname(String unitname) {
            this.unitname = unitname;
        }

        public String get_openid() {
            return _openid;
        }

        public void set_openid(String _openid) {
            this._openid = _openid;
        }

        public String getLoginname() {
            return loginname;
        }

        public void setLoginname(String loginname) {
            this.loginname = loginname;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getUnionname() {
            return unionname;
        }

        public void setUnionname(String unionname) {
            this.unionname = unionname;
        }
    }
}
