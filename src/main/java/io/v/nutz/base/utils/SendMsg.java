/*
 * Posts a JSON body with the login name and the text to the URL set as sms.url, and treats any
 * status other than success as a failure.
 */
package io.v.nutz.base.utils;

import cn.hutool.core.io.IORuntimeException;
import cn.hutool.http.HttpException;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import java.io.IOException;

import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

/**
 * Sends a text message to an employee through the SMS gateway.
 */
@IocBean
public class SendMsg {
    @Inject
    private PropertiesProxy conf;

    public void sendTextMesg(String loginName, String text) throws IOException {
        String body = Json.toJson(NutMap.NEW().setv("loginName", loginName).setv("text", text));
        // Thirty-second timeout; try-with-resources closes the response.
        try (HttpResponse response = HttpRequest.post(conf.get("sms.url")).body(body, "application/json").timeout(30000).execute()) {
            // isOk means a 2xx status; any other status becomes an IOException carrying the code.
            if (!response.isOk())
                throw new IOException("SMS gateway answered " + response.getStatus());
        } catch (IORuntimeException | HttpException e) {
            // Hutool's unchecked transport errors are rewrapped so callers handle a single checked
            // IOException.
            throw new IOException(e);
        }
    }
}
