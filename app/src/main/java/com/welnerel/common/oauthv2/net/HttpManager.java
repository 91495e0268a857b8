/*
 * Makes one blocking API call with HttpURLConnection, using Apache's entity classes only to build
 * and write a POST body. Parameters become a query for GET, a form body for POST, or a multipart
 * body when a picture path is given. The answer is read whole as UTF-8. Any status other than 200,
 * and any IOException, comes back as WeiboException.
 */
package com.welnerel.common.oauthv2.net;

import com.welnerel.common.oauthv2.dialog.WeiboException;
import com.welnerel.common.oauthv2.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Sends one API request and returns the body of the answer.
 */
public final class HttpManager {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private HttpManager() {
    }

    /**
     * "GET" puts the parameters in the query; "POST" sends them as a form, or as multipart with
     * the file at picPath as "pic" when picPath is not null. A failure or an error status throws
     * WeiboException with its message.
     */
    public static String openUrl(String url, String method, Parameters params, String picPath)
            throws WeiboException {
        try {
            HttpURLConnection connection;
            if ("GET".equals(method)) {
                // The '?' is added even with no parameters, giving a URL that ends in "?".
                connection = (HttpURLConnection) new URL(url + "?" + Utility.encodeUrl(params)).openConnection();
            } else {
                HttpEntity entity;
                if (picPath != null) {
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    ContentType text = ContentType.create("text/plain", UTF_8);
                    for (NameValuePair pair : params) {
                        // The picture goes in as a file part below, so a "pic" text pair holding
                        // its path is skipped; null values are dropped here, while the form branch
                        // sends them empty.
                        if (!pair.getName().equals("pic") && pair.getValue() != null) {
                            builder.addTextBody(pair.getName(), pair.getValue(), text);
                        }
                    }
                    // A file that cannot be read fails when the body is written below, still
                    // inside the try, and so ends as WeiboException.
                    builder.addBinaryBody("pic", new File(picPath));
                    entity = builder.build();
                } else {
                    entity = new StringEntity(Utility.encodeUrl(params),
                            ContentType.APPLICATION_FORM_URLENCODED);
                }
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setDoOutput(true);
                // The multipart content type carries the boundary that this entity generated, so
                // it must come from the same entity that is written.
                connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                OutputStream out = connection.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            int status = connection.getResponseCode();
            // For statuses of 400 and up the body is in getErrorStream, which may be null; the
            // answer is then read as empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                in.close();
            }
            String response = new String(body.toByteArray(), UTF_8);
            // Only 200 counts as success: a 201 or 204 also throws, with its body as the message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new WeiboException(response, status);
            }
            return response;
        } catch (IOException e) {
            throw new WeiboException(e);
        }
    }
}
