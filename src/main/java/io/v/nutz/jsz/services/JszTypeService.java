/*
 * Data-access service for Jsz_type rows; the constructor takes the dao bean and the base class
 * supplies the queries.
 */
package io.v.nutz.jsz.services;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.jsz.models.Jsz_type;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class JszTypeService extends BaseServiceImpl<Jsz_type> {

    public JszTypeService(Dao dao) {
        super(dao);
    }
}
