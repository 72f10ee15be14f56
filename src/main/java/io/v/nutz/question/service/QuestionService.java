/*
 * Data-access service for Question rows, built with the shared dao bean; the base class supplies
 * the queries and updates.
 */
package io.v.nutz.question.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.question.model.Question;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class QuestionService extends BaseServiceImpl<Question> {

    public QuestionService(Dao dao) {
        super(dao);
    }
}
