/*
 * Database row for one user's step count in one activity on one day, in table jsz_wx_step.
 * JszWxStepService and jszLotteryJob match applyDate, a DATE column, against yyyy-MM-dd text for
 * the day. activityId has a setter but no getter, and queries filter on it by column.
 */
package io.v.nutz.jsz.models;

import java.util.Date;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

@Table("jsz_wx_step")
public class JszWxStep {
    /**
     * Numeric id assigned on insert.
     */
    @Id
    private long id;
    private String userId;
    private String activityId;
    /**
     * Integer, so it can be null; the leaderboard sums it per user.
     */
    private Integer step;
    @ColDefine(type = ColType.DATE)
    private Date applyDate;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }
}
