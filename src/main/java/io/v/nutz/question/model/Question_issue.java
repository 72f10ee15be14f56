/*
 * Row of table question_issue keyed by iid. Its wors list is not a column: it holds the
 * Question_wor rows whose wiid equals iid, filled by a link fetch or by setWors.
 */
package io.v.nutz.question.model;

import java.util.List;

import org.nutz.dao.entity.annotation.Many;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("question_issue")
public class Question_issue {
    @Name
    private String iid;
    private String iqid;
    private int ipxbh;
    private String iname;
    @Many(field = "wiid")
    private List<Question_wor> wors;

    public String getIid() {
        return iid;
    }

    public void setWors(List<Question_wor> wors) {
        this.wors = wors;
    }
}
