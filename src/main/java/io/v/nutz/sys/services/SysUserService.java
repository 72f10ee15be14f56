/*
 * Data-access service for Sys_user rows, built with the shared dao bean; the base class supplies
 * every operation.
 */
package io.v.nutz.sys.services;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.sys.models.Sys_user;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysUserService extends BaseServiceImpl<Sys_user> {

    public SysUserService(Dao dao) {
        super(dao);
    }
}
