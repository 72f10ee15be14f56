/*
 * Wraps the WeChat cloud HTTP API behind methods that each get a cached access token, post JSON
 * and parse the JSON answer into a NutMap. init must run before any call, because it builds the
 * base URL, the environment and the public endpoint URLs that callers pass back in, as
 * jszLotteryJob does with queryUrl. token keeps one access token shared by all callers and renews
 * it shortly before it expires; send holds the common timeout and error wrapping. An upload takes
 * two calls: getUploadFile for the signed target, then uploadFile with that answer.
 */
package io.v.nutz.base.utils;

import cn.hutool.core.io.IORuntimeException;
import cn.hutool.http.HttpException;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.upload.TempFile;

/**
 * Client of the WeChat cloud development HTTP API: database, cloud functions and storage.
 */
@IocBean(create = "init")
public class WxHttpUtil {
    @Inject
    private PropertiesProxy conf;

    /**
     * These URLs are public so callers can pick which database operation getWxResult performs.
     */
    public String queryUrl, insertUrl, updateUrl, deleteUrl, aggregateUrl, countUrl, cloudUrl;
    /**
     * accessToken and expiresAt are only read and written inside the synchronized token().
     */
    private String baseUrl, env, accessToken;
    private long expiresAt;

    public void init() {
        baseUrl = conf.get("wx.baseUrl");
        env = conf.get("wx.env");
        queryUrl = baseUrl + "/tcb/databasequery";
        insertUrl = baseUrl + "/tcb/databaseadd";
        updateUrl = baseUrl + "/tcb/databaseupdate";
        deleteUrl = baseUrl + "/tcb/databasedelete";
        aggregateUrl = baseUrl + "/tcb/databaseaggregate";
        countUrl = baseUrl + "/tcb/databasecount";
        cloudUrl = baseUrl + "/tcb/invokecloudfunction";
    }

    /**
     * A database API call; each item of data arrives as a JSON string and goes back as a map
     */
    public NutMap getWxResult(String url, String query) throws IOException {
        // env and the query text go in the body and the token in the query string; an answer
        // without data, such as an error, is returned as it is.
        NutMap result = post(url + "?access_token=" + token(), Json.toJson(NutMap.NEW().setv("env", env).setv("query", query)));
        // Each element of data is a JSON document held in a string; each is parsed so callers can
        // read fields directly.
        if (result.containsKey("data"))
            result.put("data", result.getList("data", String.class).stream().map(v -> Json.fromJson(NutMap.class, v)).collect(Collectors.toList()));
        return result;
    }

    /**
     * Invokes a cloud function; its resp_data goes back parsed
     */
    public NutMap getCloudResult(String url, String name, Map body) throws IOException {
        // The function name and env travel in the query string; the body is the function's own
        // input.
        NutMap result = post(url + "?access_token=" + token() + "&env=" + env + "&name=" + name, Json.toJson(body));
        // resp_data arrives as JSON text; parsing gives a map, a list or a plain value, depending
        // on what the function returned.
        if (result.get("resp_data") != null)
            result.put("resp_data", Json.fromJson(result.getString("resp_data")));
        return result;
    }

    /**
     * First step of an upload: where and how the file goes
     */
    public NutMap getUploadFile(String path) throws IOException {
        // The answer carries url, authorization, token, cos_file_id and file_id, which uploadFile
        // reads.
        return post(baseUrl + "/tcb/uploadfile?access_token=" + token(), Json.toJson(NutMap.NEW().setv("env", env).setv("path", path)));
    }

    /**
     * Second step of an upload: the file itself; answers its file id
     */
    public String uploadFile(NutMap picmap, TempFile file, String path) throws IOException {
        // The form fields come from the getUploadFile answer; key is the storage path, the same
        // value that was passed there.
        HttpRequest request = HttpRequest.post(picmap.getString("url"))
                .form("key", path)
                .form("Signature", picmap.getString("authorization"))
                .form("x-cos-security-token", picmap.getString("token"))
                .form("x-cos-meta-fileid", picmap.getString("cos_file_id"))
                .form("file", file.getFile(), file.getSubmittedFileName());
        try (HttpResponse response = request.execute()) {
            if (!response.isOk())
                throw new IOException("upload failed: " + response.getStatus());
        } catch (IORuntimeException | HttpException e) {
            throw new IOException(e);
        }
        // The file id comes from the first step's answer, not from this response, whose body is
        // never read.
        return picmap.getString("file_id");
    }

    /**
     * Download URL of a stored file
     */
    public String getWxFileUrl(String fileId) throws IOException {
        // One file per request, with a link lifetime of 7200 seconds; only the first entry of
        // file_list is read.
        NutMap body = NutMap.NEW().setv("env", env).setv("file_list", List.of(NutMap.NEW().setv("fileid", fileId).setv("max_age", 7200)));
        NutMap result = post(baseUrl + "/tcb/batchdownloadfile?access_token=" + token(), Json.toJson(body));
        return result.getList("file_list", NutMap.class).get(0).getString("download_url");
    }

    /**
     * synchronized, so concurrent callers share one renewal instead of each fetching its own
     * token.
     */
    private synchronized String token() throws IOException {
        // Renews when there is no token yet or the stored expiry has passed.
        if (accessToken == null || System.currentTimeMillis() >= expiresAt) {
            NutMap result = send(HttpRequest.get(baseUrl + "/cgi-bin/token?grant_type=client_credential&appid=" + conf.get("wx.appid") + "&secret=" + conf.get("wx.secret")));
            if (result.getString("access_token") == null)
                throw new IOException("access token refused: " + result.getString("errmsg"));
            accessToken = result.getString("access_token");
            // The expiry is set 60 seconds early; for example, expires_in 7200 means the token is
            // reused for 7140 seconds.
            expiresAt = System.currentTimeMillis() + (result.getLong("expires_in") - 60) * 1000;
        }
        return accessToken;
    }

    private NutMap post(String url, String json) throws IOException {
        return send(HttpRequest.post(url).body(json, "application/json"));
    }

    private NutMap send(HttpRequest request) throws IOException {
        try (HttpResponse response = request.timeout(30000).execute()) {
            // The body is parsed as JSON whatever the HTTP status, so API errors come back as maps
            // with their error fields; only transport failures throw.
            return Json.fromJson(NutMap.class, response.body());
        } catch (IORuntimeException | HttpException e) {
            throw new IOException(e);
        }
    }
}
