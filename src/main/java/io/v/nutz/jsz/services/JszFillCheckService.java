/*
 * Data-access service for Jsz_fillcheck rows; the container builds it with the dao bean and the
 * base class supplies the operations.
 */
package io.v.nutz.jsz.services;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.jsz.models.Jsz_fillcheck;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class JszFillCheckService extends BaseServiceImpl<Jsz_fillcheck> {

    public JszFillCheckService(Dao dao) {
        super(dao);
    }
}
