/*
 * Shows and exports the award list of one activity. getSql supplies a template joining
 * jsz_award_list to user, and its $condition placeholder is filled from a Cnd on activityId.
 * prizeDataList returns the rows as JSON, split into yesterday's rows and all rows. exportExcel
 * writes the same rows, optionally only yesterday's, into an xlsx download.
 */
package io.v.nutz.jsz.controller.pc;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.date.DateUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.util.ViTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/jsz/prize")
public class JszPrizeController
{
    @Inject
    private Dao dao;

    @At("")
    @Ok("beetl:/platform/jsz/pc/prize.html")
    @RequiresAuthentication
    public void index()
    {
    }

    /**
     * The %Y-%m-%d pattern reaches the database's date_format as written; the text block is never
     * passed through String.formatted, so the percent signs need no escaping.
     */
    private String getSql()
    {
        return """
                SELECT
                	u.loginname,
                	u.username,
                	u.unionname,
                	u.unitname,
                	al.applyDate,
                	date_format(al.applyDate,'%Y-%m-%d') as prizeData
                FROM
                	`jsz_award_list` al
                	LEFT JOIN `user` u ON u.id = al.userId
                $condition
                """;
    }

    @At("/prizeDataList")
    @Ok("json:full")
    @ViReturn
    public Object prizeDataList(@Param("activityId") String activityId)
    {
        Date toDay = new Date();
        Sql sql = Sqls.create(getSql());
        Cnd cnd = Cnd.NEW();

        cnd.and("activityId", "=", activityId);

        // setCondition renders the Cnd as the WHERE clause in place of $condition.
        sql.setCondition(cnd);
        List<NutMap> list = (List<NutMap>) Daos.query(dao, sql.toString(), Sqls.callback.maps());
        // A row counts as yesterday's when the first ten characters of applyDate equal yesterday
        // as yyyy-MM-dd, measured from when the request started. applyDate must therefore be
        // non-null and at least ten characters long.
        List<NutMap> yesterdayList = list.stream().filter(v -> v.getString("applyDate").substring(0, 10).equals(DateUtil.format(DateUtil.offsetDay(toDay, -1), "yyyy-MM-dd")))
                .collect(Collectors.toList());
        // toDayList is always empty, and Map.of makes the returned map immutable.
        return Map.of("toDayList", Collections.emptyList(), "yesterdayList", yesterdayList, "totalList", list);
    }

    @At("/exportExcel")
    @Ok("void")
    @RequiresAuthentication
    public void exportExcel(@Param("activityId") String activityId, @Param("currentSelectedType") String currentSelectedType,
                            HttpServletResponse response)
    {
        Date toDay = new Date();
        Sql sql = Sqls.create(getSql());
        Cnd cnd = Cnd.NEW();

        cnd.and("activityId", "=", activityId);

        sql.setCondition(cnd);
        List<NutMap> exportList = new ArrayList<>();
        List<NutMap> list = (List<NutMap>) Daos.query(dao, sql.toString(), Sqls.callback.maps());
        // Only the exact value yesterdayList narrows the export; any other value, including null,
        // exports all rows.
        if ("yesterdayList".equals(currentSelectedType)) {
            exportList = list.stream().filter(v -> v.getString("applyDate").substring(0, 10).equals(DateUtil.format(DateUtil.offsetDay(toDay, -1), "yyyy-MM-dd")))
                    .collect(Collectors.toList());
        } else {
            exportList = list;
        }

        // Each column pairs a header with a key of the row maps, using width 20.
        List<ExcelExportEntity> entityList = new ArrayList<>() {
            {
                add(new ExcelExportEntity("姓名", "username", 20));
                add(new ExcelExportEntity("工号", "loginname", 20));
                add(new ExcelExportEntity("单位", "unitname", 20));
                add(new ExcelExportEntity("部门工会", "unionname", 20));
                add(new ExcelExportEntity("日期", "prizeData", 20));
            }
        };
        try {
            // The response is prepared with the download name before the workbook is written. Any
            // failure is printed and rethrown as a runtime exception through Lang.wrapThrow.
            ViTool.excelResponse(response, "导出数据.xlsx");
            ExportParams exportParams = new ExportParams();
            exportParams.setType(ExcelType.XSSF);
            Workbook doc = ExcelExportUtil.exportExcel(exportParams, entityList, exportList);
            doc.write(response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }


}
