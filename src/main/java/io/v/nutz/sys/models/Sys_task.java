/*
 * Row of table sys_task describing one scheduled job: the Job class name, its Quartz cron, a note,
 * a text data payload and a disabled flag. MainLauncher schedules every row that is not disabled
 * at startup, using the id as both job name and group and handing data to the job as its data
 * entry.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_task")
public class Sys_task {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String name;
    private String jobClass;
    private String cron;
    private String note;
    @ColDefine(type = ColType.TEXT)
    private String data;
    private boolean disabled;

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJobClass() {
        return jobClass;
    }

    public void setJobClass(String jobClass) {
        this.jobClass = jobClass;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
