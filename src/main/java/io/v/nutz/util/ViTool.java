/*
 * Prepares an HTTP response to deliver an Excel attachment whose file name is percent-encoded in
 * UTF-8.
 */
package io.v.nutz.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class ViTool {

    /**
     * Headers of a file download
     */
    public static void excelResponse(HttpServletResponse response, String fileName) {
        response.setContentType("application/vnd.ms-excel");
        response.setCharacterEncoding("UTF-8");
        // URLEncoder turns spaces into +; replacing them with %20 keeps real spaces in the saved
        // file name.
        response.setHeader("Content-Disposition", "attachment;filename*=UTF-8''" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
    }
}
