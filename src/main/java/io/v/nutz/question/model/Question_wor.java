/*
 * Row of table question_wor keyed by wid; wiid holds the iid of its Question_issue, which links
 * the two.
 */
package io.v.nutz.question.model;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("question_wor")
public class Question_wor {
    @Name
    private String wid;
    private String wiid;
    private int wpxbh;
    private String wname;
}
