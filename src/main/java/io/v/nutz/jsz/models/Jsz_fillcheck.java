/*
 * Row of table jsz_fillcheck with a user's name, login name and a check time kept as text.
 */
package io.v.nutz.jsz.models;

import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

@Table("jsz_fillcheck")
public class Jsz_fillcheck {
    @Id
    private long id;
    private String username;
    private String loginname;
    /**
     * Plain text written through setCheck_time; no format is enforced here.
     */
    private String check_time;

    public String getUsername() {
        return username;
    }

    public String getLoginname() {
        return loginname;
    }

    public void setCheck_time(String check_time) {
        this.check_time = check_time;
    }
}
