/*
 * Data-access service for Question_wor rows; the container supplies the dao bean and the base
 * class supplies every operation.
 */
package io.v.nutz.question.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.question.model.Question_wor;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class QuestionWorService extends BaseServiceImpl<Question_wor> {

    public QuestionWorService(Dao dao) {
        super(dao);
    }
}
