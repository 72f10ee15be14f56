/*
 * Generic service over the injected Dao that adds two SQL helpers: paging that answers this
 * package's Pagination, and a plain list of row maps.
 */
package io.v.nutz.base.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.base.page.Pagination;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

/**
 * The service the controllers inject as baseService, under both this type and cn.wizzer's BaseService.
 */
@IocBean(name = "baseService", args = {"refer:dao"})
public class BaseService extends BaseServiceImpl {

    public BaseService(Dao dao) {
        super(dao);
    }

    @Override
    public Pagination listPageMap(Integer pageNumber, int pageSize, Sql sql) {
        // The framework builds the page; its values are then copied into the local subclass to fit
        // the narrowed return type.
        cn.wizzer.framework.page.Pagination page = super.listPageMap(pageNumber, pageSize, sql);
        return new Pagination(page.getPageNo(), page.getPageSize(), page.getTotalCount(), page.getList());
    }

    public List<NutMap> listMap(Sql sql) {
        // The maps callback collects each row as a map keyed by column name, which getList then
        // reads back.
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }
}
