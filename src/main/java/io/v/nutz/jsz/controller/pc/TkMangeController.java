/*
 * Manages the topic collection of the cloud database: paged search, add, read, edit and delete of
 * questions with their options. Each endpoint builds a query string with user values passed
 * through quote, sends it with WxHttpUtil to the matching URL and checks errcode and errmsg.
 * findOne results are cached in jsz_topic. doEdit and delete empty that whole cache, so later
 * reads fetch fresh data.
 */
package io.v.nutz.jsz.controller.pc;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.WxHttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.plugins.wkcache.annotation.CacheDefaults;
import org.nutz.plugins.wkcache.annotation.CacheRemoveAll;
import org.nutz.plugins.wkcache.annotation.CacheResult;

@At("/platform/jsz/tkMange")
@Ok("json")
@IocBean
@RequiresAuthentication
@CacheDefaults(cacheName = "jsz_topic")
public class TkMangeController
{
    @Inject
    private WxHttpUtil wxHttpUtil;

    @At("")
    @Ok("beetl:/platform/jsz/pc/TkMange.html")
    @RequiresPermissions("jsz.tkmange")
    public void index()
    {
    }

    // Escapes a value placed inside a single-quoted string of a cloud database query
    private static String quote(String value)
    {
        // Backslashes are escaped before quotes so the escape added for a quote is not doubled;
        // e.g. it's becomes it\'s. A null value passes through unchanged.
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @At
    @ViReturn
    public Object pageData(String searchName, String searchKeyword, int pageNumber, int pageSize)
    {
        try {
            List and = new ArrayList<String>();
            // searchName is used as the field name and searchKeyword as a case-insensitive regex
            // on that field. For example, issue_name and run give
            // 'issue_name':{$regex:'run',$options: 'i'}. Unless both are given, the where object
            // is empty and all topics match.
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword))
                and.add("'" + quote(searchName) + "':{$regex:'" + quote(searchKeyword) + "',$options: 'i'}");
            // Page 1 skips nothing, and page 3 of size 10 skips 20 topics.
            int skip = pageNumber == 1 ? 0 : ((pageNumber - 1) * pageSize);

            String query = """
                    db.collection('topic')
                      .where({%s})
                      .skip(%s)
                      .limit(%s)
                      .get()""".formatted(StringUtils.join(and, ","), skip, pageSize);
            NutMap result = wxHttpUtil.getWxResult(wxHttpUtil.queryUrl, query);

            NutMap pager = result.getAs("pager", NutMap.class);
            return new Pagination(pageNumber, pageSize, pager.getInt("Total"), result.getList("data", Map.class));
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    public Object doAdd(String issue)
    {
        try {
            NutMap map = Json.fromJson(NutMap.class, issue);
            StringBuffer optionsBuffer = new StringBuffer("");
            NutMap[] options = map.getArray("options", NutMap.class);
            // Options are rendered as object literals joined by commas, with no comma after the
            // last. Two options give
            // {option_name:'a',option_iswor:true},{option_name:'b',option_iswor:false}.
            for (int i = 0; i < options.length; i++) {
                NutMap op = options[i];
                optionsBuffer.append("{option_name:'" + quote(op.getString("option_name")) + "',option_iswor:" + op.getBoolean("option_iswor") + "}");
                if (i < options.length - 1) optionsBuffer.append(",");
            }

            // issue_multiple is written unquoted as a boolean literal, while issue_name is quoted
            // and escaped.
            String query = """
                    db.collection('topic')
                      .add({
                        data: [
                          {
                            issue_multiple: %s,
                            issue_name: '%s',
                            options: [%s]
                          }
                        ]
                      })""".formatted(map.getBoolean("issue_multiple"), quote(map.getString("issue_name")), optionsBuffer.toString());
            NutMap result = wxHttpUtil.getWxResult(wxHttpUtil.insertUrl, query);
            // Only errcode 0 with errmsg ok counts as success; exceptions also yield Result.error.
            if (result.getInt("errcode") == 0 && result.getString("errmsg").equals("ok"))
                return Result.success();
            return Result.error();
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @ViReturn
    @CacheResult
    public Object findOne(String id) throws IOException
    {
        String query = """
                db.collection('topic').doc('%s').get()""".formatted(quote(id));
        NutMap wxResult = wxHttpUtil.getWxResult(wxHttpUtil.queryUrl, query);
        List<Map> data = wxResult.getList("data", Map.class);
        // The document is looked up by id, and an empty map is returned when none comes back.
        return data.size() > 0 ? data.get(0) : new NutMap();
    }

    /**
     * Editing empties the whole jsz_topic cache rather than only the entry for the edited id.
     */
    @At
    @CacheRemoveAll
    public Object doEdit(String issue)
    {
        try {
            NutMap map = Json.fromJson(NutMap.class, issue);
            StringBuffer optionsBuffer = new StringBuffer("");
            NutMap[] options = map.getArray("options", NutMap.class);
            for (int i = 0; i < options.length; i++) {
                NutMap op = options[i];
                optionsBuffer.append("{option_name:'" + quote(op.getString("option_name")) + "',option_iswor:" + op.getBoolean("option_iswor") + "}");
                if (i < options.length - 1) optionsBuffer.append(",");
            }
            // The _id from the submitted JSON selects the document whose name, multiple flag and
            // options are replaced.
            String query = """
                    db.collection('topic').doc('%s')
                      .update({
                        data: {
                            issue_multiple: %s,
                            issue_name: '%s',
                            options: [%s]
                          }
                      })""".formatted(quote(map.getString("_id")), map.getBoolean("issue_multiple"), quote(map.getString("issue_name")), optionsBuffer.toString());

            NutMap result = wxHttpUtil.getWxResult(wxHttpUtil.updateUrl, query);
            if (result.getInt("errcode") == 0 && result.getString("errmsg").equals("ok"))
                return Result.success();
            return Result.error();
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @ViReturn
    @CacheRemoveAll
    public Object delete(String id) throws IOException
    {
        // Unlike doEdit, network errors from the remove call propagate as IOException instead of
        // becoming Result.error.
        String query = """
                db.collection('topic').doc('%s').remove()""".formatted(quote(id));
        NutMap wxResult = wxHttpUtil.getWxResult(wxHttpUtil.deleteUrl, query);
        if (wxResult.getInt("errcode") == 0 && wxResult.getString("errmsg").equals("ok"))
            return Result.success();
        return Result.error();
    }
}
