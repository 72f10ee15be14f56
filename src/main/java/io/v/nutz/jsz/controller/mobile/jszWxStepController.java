/*
 * Mobile endpoints for daily step counts keyed by user id. They read steps through the service,
 * compute a rank among records dated DateUtil.getDate(), insert a new record dated now, and update
 * the record for that date. editStep matches only rows with that applyDate, so it changes nothing
 * unless such a row already exists.
 */
package io.v.nutz.jsz.controller.mobile;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.jsz.models.JszWxStep;
import io.v.nutz.jsz.services.JszWxStepService;

import java.util.Date;
import java.util.List;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/jsz/my/step")
@Ok("json:full")
@IocBean
public class jszWxStepController {
    @Inject
    private JszWxStepService jszWxStepService;

    @At
    @ViReturn
    public Object getStepByUserId(String userId) {
        return jszWxStepService.getStepByUserId(userId);
    }

    @At
    @ViReturn
    public Object getStepRankingByUserId(String userId) {
        // Rows are sorted by step in descending order, so position i+1 is the rank; for example,
        // the third-highest step count gives rank 3.
        List<JszWxStep> steps = jszWxStepService.query(Cnd.where("applyDate", "=",DateUtil.getDate()).desc("step"));
        int rank = 0;
        // The loop does not stop at a match, so if a user has several rows for the date the last
        // one's position wins; 0 means the user has no row.
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).getUserId().equals(userId))
                rank = i + 1;
        }
        return rank;
    }

    @At
    @ViReturn
    public Object addStep(String userId, Integer step) {
        JszWxStep jszWxStep = new JszWxStep();
        jszWxStep.setUserId(userId);
        jszWxStep.setStep(step);
        jszWxStep.setApplyDate(new Date());
        jszWxStepService.insert(jszWxStep);
        // Both write endpoints return null rather than a status or the stored record.
        return null;
    }

    @At
    @ViReturn
    public Object editStep(String userId, Integer step) {
        Cnd cnd = Cnd.NEW();
        cnd.and("userId", "=", userId).and("applyDate", "=",DateUtil.getDate());
        jszWxStepService.update(Chain.make("step", step), cnd);
        return null;
    }
}
