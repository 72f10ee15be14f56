/*
 * Row of table question_reply with a numeric id, the ids rqid, riid and rwid, the content,
 * identity, time text and a save flag; only identity, time and save have setters.
 */
package io.v.nutz.question.model;

import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

@Table("question_reply")
public class Question_reply {
    @Id
    private long rid;
    private String rqid;
    private String riid;
    private String rwid;
    private String rcontent;
    private String ridentity;
    private String rtime;
    private boolean save;

    public void setRidentity(String ridentity) {
        this.ridentity = ridentity;
    }

    public void setRtime(String rtime) {
        this.rtime = rtime;
    }

    public void setSave(boolean save) {
        this.save = save;
    }
}
