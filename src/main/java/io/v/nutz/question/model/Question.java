/*
 * Row of table question keyed by the string qid, with a name and an integer flag.
 */
package io.v.nutz.question.model;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("question")
public class Question {
    @Name
    private String qid;
    private String qname;
    private int qflag;
}
