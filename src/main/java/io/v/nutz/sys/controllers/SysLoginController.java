/*
 * Serves the login page, logs in and out through Shiro, and shows the home page only to
 * authenticated users.
 */
package io.v.nutz.sys.controllers;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;

@IocBean
@At("/platform")
public class SysLoginController {

    @At("/login")
    @Ok("beetl:/platform/login.html")
    public void login() {
    }

    @At
    @POST
    @Ok(">>:/platform/home")
    @Fail(">>:/platform/login?error=1")
    public void doLogin(String username, String password) {
        // A failed login throws, which @Fail turns into a redirect back to the form with error=1;
        // success redirects home.
        SecurityUtils.getSubject().login(new UsernamePasswordToken(username, password));
    }

    @At
    @Ok(">>:/platform/login")
    public void logout() {
        // Ends the Shiro session, then redirects to the login page.
        SecurityUtils.getSubject().logout();
    }

    @At
    @Ok("beetl:/platform/home.html")
    @RequiresAuthentication
    public void home() {
    }
}
