/*
 * Reads a named property, by reflection through Nutz Mirror, from the principal of the current
 * Shiro subject.
 */
package io.v.nutz.web.commons.utils;

import org.apache.shiro.SecurityUtils;
import org.nutz.lang.Mirror;

public class ShiroUtil {

    /**
     * A property of the logged-in user
     */
    public static Object getPrincipalProperty(String property) {
        Object principal = SecurityUtils.getSubject().getPrincipal();
        return Mirror.me(principal).getValue(principal, property);
    }
}
