/*
 * Data-access service for Sys_task rows; MainLauncher queries it at startup for the enabled tasks.
 */
package io.v.nutz.sys.services;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.sys.models.Sys_task;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysTaskService extends BaseServiceImpl<Sys_task> {

    public SysTaskService(Dao dao) {
        super(dao);
    }
}
