/*
 * Drives the platform's web login and access guard over HTTP through the base class helpers. An
 * admin signs in and opens each guarded screen. A wrong password or a missing login is sent back
 * to the login page. A user with no granted permission can reach home but is redirected away from
 * delete and export actions.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class PlatformTest extends JszTestBase {

    @Test
    public void adminLogsInAndOpensGuardedScreens() throws Exception {
        // A successful login answers with a 302 redirect to home rather than rendering it, and the
        // later get calls rely on the session it opened.
        HttpResponse<String> login = login("admin", "admin123");
        assertEquals(302, login.statusCode());
        assertTrue(login.headers().firstValue("Location").orElse("").endsWith("/platform/home"));
        HttpResponse<String> home = get("/platform/home");
        assertEquals(200, home.statusCode());
        assertTrue(home.body().contains("/platform/jsz/hdMange"));
        // Each pair is a screen path and a fragment its rendered body must contain; two of the
        // paths sit outside /platform.
        String[][] screens = {{"/platform/jsz/hdMange", "hdMange/pageData"}, {"/platform/jsz/tkMange", "tkMange/findOne"},
                {"/platform/jsz/login/record", "record/deleteAll"}, {"/platform/jsz/prize", "prize/prizeDataList"},
                {"/platform/jsz/StepCountingRank", "StepCountingRank/pageData"}, {"/platform/jsz/cxtj/union", "union/pageData"},
                {"/platform/jsz/cxtj/phbtj", "phbtj/data"}, {"/jsz/leaderboard", "leaderboard/pageData"},
                {"/platform/jsz/union/registerInfo", "registerInfo/"}, {"/jsz/fillcheck", "fillcheck/doSubmit"}};
        // The screen path doubles as the assertion message, so a failure names the screen.
        for (String[] screen : screens)
            assertTrue(screen[0], get(screen[0]).body().contains(screen[1]));
    }

    @Test
    public void wrongPasswordAndNoLoginAreRefused() throws Exception {
        assertTrue(login("admin", "wrong").headers().firstValue("Location").orElse("").endsWith("/platform/login?error=1"));
        HttpResponse<String> guarded = get("/platform/jsz/hdMange");
        assertEquals(302, guarded.statusCode());
        assertTrue(guarded.headers().firstValue("Location").orElse("").endsWith("/platform/login"));
        // A data endpoint is refused with the same redirect status as a page, not an error code.
        assertEquals(302, get("/jsz/common/getTypes").statusCode());
    }

    @Test
    public void userWithoutThePermissionIsRefused() throws Exception {
        // The stored password is SHA-256 of the salt followed by the plain text, here 's' then
        // 'pw', so logging in with pw matches; REPLACE lets reruns overwrite the row.
        sql("REPLACE INTO sys_user (id, loginname, username, password, salt, zzzt) VALUES ('viewer', 'viewer', '查看', SHA2(CONCAT('s', 'pw'), 256), 's', '在职')");
        login("viewer", "pw");
        assertEquals(200, get("/platform/home").statusCode());
        // Being logged in is enough for home but not for these delete and export actions; each
        // path is also its assertion message.
        for (String path : new String[]{"/platform/jsz/login/record/deleteAll", "/platform/jsz/login/record/delete?ids=x", "/platform/jsz/union/registerInfo/regExport?unionid=x&activity_id=x"})
            assertEquals(path, 302, get(path).statusCode());
    }
}
