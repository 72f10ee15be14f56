/*
 * Lists and exports daily step records joined with user data for the step-counting ranking pages.
 * pageData and exportExcel build the same filter over the getSql template. pageData then returns
 * one page through BaseService, while exportExcel writes every matching row to an xlsx download.
 */
package io.v.nutz.jsz.controller.pc;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.page.Pagination;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.util.ViTool;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jsz/StepCountingRank")
public class JszStepCountingRankCon {

    @Inject
    private BaseService baseService;

    @At("")
    @Ok("beetl:/platform/jsz/pc/stepCountingRank.html")
    @RequiresPermissions({"jsz.StepCountingRank"})
    public void index() {

    }

    private String getSql() {
        return """
                SELECT
                	u.loginname,
                	u.username,
                	u.unionname,
                	u.unitname,
                	al.applyDate,
                	al.step,
                	date_format(al.applyDate,'%Y-%m-%d') as prizeData
                FROM
                	`jsz_wx_step` al
                	LEFT JOIN `user` u ON u.id = al.userId
                $condition
                """;

    }

    /**
     * 分页列表信息
     */
    @At
    @Ok("json:full")
    @ViReturn
    public Object pageData(PageForm pageForm, Integer year, String hdid, String[] activityDate, String unionId, String unitId) {
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create(getSql());

        // activityDate is read as a from/to pair of yyyy-MM-dd strings, both inclusive, so a
        // non-empty array must hold at least two elements. Comparing the formatted text works
        // because that format sorts in date order.
        if (Lang.isNotEmpty(activityDate)) {
            cnd.and("date_format(al.applyDate,'%Y-%m-%d')", ">=", activityDate[0]);
            cnd.and("date_format(al.applyDate,'%Y-%m-%d')", "<=", activityDate[1]);
        }
        // andEX adds a condition only when its value is non-empty, so a missing activity, union or
        // unit id widens the search instead of matching nothing.
        cnd.andEX("al.activityId", "=", hdid);
        cnd.andEX("u.unionid", "=", unionId);
        cnd.andEX("u.unitId", "=", unitId);
        // Rows are ranked by step descending, and equal steps fall back to unioncode descending.
        cnd.desc("al.step");
        cnd.desc("u.unioncode");
        sql.setCondition(cnd);
        // BaseService does the paging from the page form's number and size.
        Pagination pagination = baseService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);

        return pagination;
    }


    @At("/exportExcel")
    @Ok("void")
    @RequiresAuthentication
    public void exportExcel(String hdid, String[] activityDate,String unionId, String unitId, HttpServletResponse response) {

        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create(getSql());

        // The filter and order mirror pageData, so the export holds the listed ranking across all
        // pages.
        if (Lang.isNotEmpty(activityDate)) {
            cnd.and("date_format(al.applyDate,'%Y-%m-%d')", ">=", activityDate[0]);
            cnd.and("date_format(al.applyDate,'%Y-%m-%d')", "<=", activityDate[1]);
        }
        cnd.andEX("al.activityId", "=", hdid);
        cnd.andEX("u.unionid", "=", unionId);
        cnd.andEX("u.unitId", "=", unitId);
        cnd.desc("al.step");
        cnd.desc("u.unioncode");
        sql.setCondition(cnd);
        List<NutMap> exportList = baseService.listMap(sql);

        // The columns match the award export plus the current step count.
        List<ExcelExportEntity> entityList = new ArrayList<>() {
            {
                add(new ExcelExportEntity("姓名", "username", 20));
                add(new ExcelExportEntity("工号", "loginname", 20));
                add(new ExcelExportEntity("单位", "unitname", 20));
                add(new ExcelExportEntity("部门工会", "unionname", 20));
                add(new ExcelExportEntity("当前步数", "step", 20));
                add(new ExcelExportEntity("日期", "prizeData", 20));
            }
        };
        try {
            // Failures are printed and rethrown as runtime exceptions through Lang.wrapThrow.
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
