/*
 * Lists and removes login records held in the cloud database, behind the jsz.login.record
 * permission. Each endpoint builds a query string, sends it with WxHttpUtil to the query or delete
 * URL, and reads back the JSON result. pageData also masks the openid of every returned record.
 */
package io.v.nutz.jsz.controller.pc;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.WxHttpUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/jsz/login/record")
@Ok("json")
@IocBean
@RequiresAuthentication
@RequiresPermissions("jsz.login.record")
public class JszLoginRecordCon
{
    @Inject
    private WxHttpUtil wxHttpUtil;

    @At("")
    @Ok("beetl:/platform/jsz/pc/LoginRecord.html")
    @RequiresPermissions("jsz.login.record")
    public void index()
    {
    }

    // Escapes a value placed inside a single-quoted string of a cloud database query
    private static String quote(String value)
    {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; e.g. it's becomes it\'s and a\b becomes a\\b. Null passes through
        // unchanged.
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @At
    @ViReturn
    public Object pageData(String keyWord, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) throws IOException
    {
        String cnd = "";
        if (Strings.isNotBlank(keyWord)) {
            // The keyword is matched case-insensitively as a regular expression against either
            // loginname or username; a blank keyword leaves the where object as {}.
            cnd = """
                     _.or([{
                        loginname: db.RegExp({
                          regexp: '%s',
                          options: 'i',
                        })},{
                        username: db.RegExp({
                          regexp: '%s',
                          options: 'i',
                        })
                      }])""".formatted(quote(keyWord), quote(keyWord));

        }
        // Pages start at 1: page 3 with size 10 skips 20 records, and page 1 skips none.
        int skip = (pageNumber == 1 ? 0 : pageNumber - 1) * pageSize;

        String query = """
                db.collection('login_record').where(%s).field({ data: false }).skip(%s).limit(%s).get()""".formatted(Strings.isBlank(cnd) ? "{}" : cnd, skip, pageSize);
        NutMap result = wxHttpUtil.getWxResult(wxHttpUtil.queryUrl, query);
        NutMap pager = result.getAs("pager", NutMap.class);
        List<Map> list = result.getList("data", Map.class);

        // Only the first and last three characters of openid are kept, e.g. abcdefgh becomes
        // abc******fgh, so each record needs an openid of at least three characters.
        list.forEach(v -> {
            String openid = (String) v.get("openid");
            v.put("openid", openid.substring(0, 3) + "******" + openid.substring(openid.length() - 3));
        });
        return new Pagination(pageNumber, pageSize, pager.getInt("Total"), list);
    }

    @At
    public Object delete(String[] ids) throws IOException
    {
        try {
            // The ids are written as a JSON array inside _.in, so all matching records go in one
            // remove call.
            String query = """
                    db.collection('login_record').where({_id:_.in(%s)}).remove()
                    """.formatted(Json.toJson(ids));

            NutMap wxResult = wxHttpUtil.getWxResult(wxHttpUtil.deleteUrl, query);
            // Success requires both errcode 0 and errmsg ok; any other reply, or any exception,
            // gives Result.error.
            if (wxResult.getInt("errcode") == 0 && wxResult.getString("errmsg").equals("ok"))
                return Result.success();
        } catch (Exception e) {
            return Result.error();
        }
        return Result.error();
    }

    @At
    public Object deleteAll() throws IOException
    {
        try {
            // The condition _id not equal to '0' matches every stored record.
            String query = """
                    db.collection('login_record').where({_id: _.neq('0')}).remove()
                    """;
            NutMap wxResult = wxHttpUtil.getWxResult(wxHttpUtil.deleteUrl, query);
            if (wxResult.getInt("errcode") == 0 && wxResult.getString("errmsg").equals("ok"))
                return Result.success();
        } catch (Exception e) {
            return Result.error();
        }
        return Result.error();
    }
}
