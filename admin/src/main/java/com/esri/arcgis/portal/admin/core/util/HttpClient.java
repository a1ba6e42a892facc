/*
 * Static helpers that send HTTP GET, URL-encoded POST and multipart POST requests through Apache
 * HttpClient and return a 200 response body as an in-memory stream. Each request builds its own
 * client with createClient, which registers a socket factory over the default SSLContext for the
 * URL's port, then applies any proxy settings from JVM system properties, and shuts the connection
 * manager down in a finally block. Two JSON helpers read server error payloads: getHttpException
 * turns one into an HttpException, and assertResponseSuccess throws. Message fragments and some
 * keys come from a string table built when the class loads.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.commons.web.rest.HttpException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * All members are static, and the only shared state is the string table, which is written once
 * during class initialisation and then only read.
 */
public class HttpClient
{
  /**
   * Used only by postFiles, where it is set as the value of a request parameter.
   */
  public static final int CONNECTION_TIMEOUT = 5000;

  /**
   * Callers look up entries by fixed index, so an entry's position in the source array matters as
   * much as its content.
   */
  private static final String[] strings;

  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      // Each entry goes through decode, so the table has the same length and order as the source
      // array.
      strings[i] = decode(encoded[i]);
    }
  }

  // Reverses the XOR encoding of the string table with a five-value rolling key.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    // The key depends only on the character's position modulo 5, so the five values repeat. For
    // example, position 7 gives 7 % 5 = 2 and is XORed with 25. XOR with the same key sequence
    // undoes itself, and an empty input returns an empty string.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 59;
          break;
        case 1:
          key = 103;
          break;
        case 2:
          key = 25;
          break;
        case 3:
          key = 62;
          break;
        default:
          key = 8;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning makes equal results share one canonical String instance.
    return new String(chars).intern();
  }

  /**
   * Returns null if there is no "error" key, if the code is absent or zero (optInt defaults to 0),
   * or if reading the JSON throws. For example, {"error":{"code":400,"message":"m"}} yields an
   * HttpException with code 400, message "m" and a single detail string.
   */
  public static HttpException getHttpException(JSONObject jsonRespObj)
  {
    try
    {
      if (!jsonRespObj.has("error"))
        return null;
      JSONObject jsonError = jsonRespObj.getJSONObject("error");
      int code = jsonError.optInt("code");
      String message = jsonError.optString("message");
      String detail = jsonError.optString(strings[9]);
      if (message == null) {
        message = strings[6];
      }
      if (code == 0) {
        return null;
      }
      return new HttpException(code, message, null, new String[] { detail });
    } catch (Exception e) {
    }
    return null;
  }

  public static InputStream get(String url, Map<String, String> parameters, Map<String, String> headers)
  {
    DefaultHttpClient httpClient = null;
    try {
      httpClient = createClient(url);
      // The query string is built in keySet order, and each key and value is UTF-8 URL-encoded
      // with a trailing "&". For example, {a: "1 2"} becomes "url?a=1+2&". With null parameters
      // the URL just ends in "?".
      String p = "";

      if (parameters != null) {
        for (String param : parameters.keySet()) {
          p = p + URLEncoder.encode(param, "UTF-8") + "=";
          p = p + URLEncoder.encode(parameters.get(param), "UTF-8") + "&";
        }
      }

      url = url + "?" + p;
      HttpGet httpget = new HttpGet(url);
      if (headers != null) {
        for (String header : headers.keySet()) {
          httpget.setHeader(header, headers.get(header));
        }
      }
      applyProxy(httpClient, httpget);
      HttpResponse httpResp = httpClient.execute(httpget);
      int respCode = httpResp.getStatusLine().getStatusCode();
      if (respCode == 200) {
        // The whole body is copied into a byte array, so the returned stream can still be read
        // after the connection manager is shut down in finally.
        byte[] buf = StreamUtil.readBytesFromStream(httpResp.getEntity().getContent());
        return new ByteArrayInputStream(buf);
      }
      throw new Exception(strings[3] + respCode + strings[0] + url);
    }
    catch (Exception e) {
      // Every failure, including a non-200 status, reaches the caller as an unchecked
      // RuntimeException that wraps the cause.
      throw new RuntimeException(e);
    } finally {
      try {
        if (httpClient != null)
          httpClient.getConnectionManager().shutdown();
      } catch (Exception e) {
        throw e;
      }
    }
  }

  /**
   * Each filesToPost entry maps a part name to a file path and becomes a FileBody part, and each
   * props entry becomes a string part.
   */
  public static InputStream postFiles(String url, Map<String, String> filesToPost, Map<String, String> props, Map<String, String> headers) throws Exception {
    if (props == null) {
      props = new HashMap();
    }
    // If props has no entry under the empty key, one is added from the string table, so the
    // multipart body always carries at least that string part.
    if (!props.containsKey("")) {
      props.put("", strings[33]);
    }

    DefaultHttpClient httpClient = null;
    try {
      httpClient = createClient(url);
      HttpPost httpPost = new HttpPost(url);

      if (headers != null) {
        for (String header : headers.keySet()) {
          httpPost.setHeader(header, headers.get(header));
        }
      }

      applyProxy(httpClient, httpPost);

      httpPost.getParams().setParameter(strings[32], CONNECTION_TIMEOUT);

      MultipartEntity entity = new MultipartEntity();
      if (filesToPost != null) {
        for (String param : filesToPost.keySet()) {
          String path = filesToPost.get(param);
          entity.addPart(param, new FileBody(new File(path)));
        }
      }

      if (props != null) {
        for (String key : props.keySet()) {
          entity.addPart(key, new StringBody(props.get(key)));
        }
      }

      httpPost.setEntity(entity);

      HttpResponse httpResp = httpClient.execute(httpPost);
      int respCode = httpResp.getStatusLine().getStatusCode();
      if (respCode == 200) {
        byte[] buf = StreamUtil.readBytesFromStream(httpResp.getEntity().getContent());
        return new ByteArrayInputStream(buf);
      }

      throw new Exception(strings[31] + respCode + strings[34] + url);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    finally {
      if (httpClient != null) {
        httpClient.getConnectionManager().shutdown();
      }
    }
  }

  /**
   * Sends parameters as a UTF-8 form-encoded body. Non-200 statuses and any other failure surface
   * as a RuntimeException, as in get.
   */
  public static InputStream post(String url, Map<String, String> parameters, Map<String, String> headers) {
    DefaultHttpClient httpClient = null;
    try {
      httpClient = createClient(url);
      HttpPost httpPost = new HttpPost(url);
      if (headers != null) {
        for (String header : headers.keySet()) {
          httpPost.setHeader(header, headers.get(header));
        }
      }

      applyProxy(httpClient, httpPost);

      List postParams = new ArrayList();
      // When parameters is null, no entity is set and the POST is sent without a body.
      if (parameters != null) {
        for (String param : parameters.keySet()) {
          postParams.add(new BasicNameValuePair(param, parameters.get(param)));
        }
        httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
      }

      HttpResponse httpResp = httpClient.execute(httpPost);
      int respCode = httpResp.getStatusLine().getStatusCode();
      if (respCode == 200) {
        byte[] buf = StreamUtil.readBytesFromStream(httpResp.getEntity().getContent());
        return new ByteArrayInputStream(buf);
      }
      throw new Exception(strings[37] + respCode + strings[35] + url);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (httpClient != null)
          httpClient.getConnectionManager().shutdown();
      } catch (Exception e) {
        throw e;
      }
    }
  }

  /**
   * Any completed response counts as alive, whatever its status code, because the status is never
   * checked. Any exception, including a malformed URL, gives false.
   */
  public static boolean isURLAlive(String urlStr)
  {
    if (urlStr == null) return false;
    HttpGet httpget = null;
    DefaultHttpClient httpClient = null;
    try {
      URL u = new URL(urlStr);
      String protocol = u.getProtocol().toLowerCase();
      // URLs whose protocol matches table entry 30 are checked with a plain URLConnection connect
      // instead of HttpClient.
      if (protocol.equals(strings[30])) {
        URLConnection urlConn = u.openConnection();
        urlConn.connect();
        return true;
      }
      httpget = new HttpGet(urlStr);
      httpClient = createClient(urlStr);
      applyProxy(httpClient, httpget);
      HttpResponse resp = httpClient.execute(httpget);
      resp.getEntity();
      return true;
    } catch (Exception e) {
      // The pending request is aborted before returning false, so it does not hold its connection.
      if (httpget != null) httpget.abort();
      return false;
    }
    finally
    {
      if (httpClient != null) httpClient.getConnectionManager().shutdown();
    }
  }

  /**
   * Three checks run in order. First, a "status" value equal to "error" (ignoring case).
   * Otherwise, a false boolean under a table key. Then, always, an "error" object. The method
   * returns normally only if none of them match. For example,
   * {"status":"error","messages":["a","b"]} throws with "ab" in the message.
   */
  public static void assertResponseSuccess(JSONObject jsonRespObj, String url)
    throws Exception
  {
    if (jsonRespObj.has("status"))
    {
      if (jsonRespObj.getString("status").equalsIgnoreCase("error")) {
        StringBuilder sbmsg = new StringBuilder();
        sbmsg.append(strings[16]);
        JSONArray msgs = jsonRespObj.optJSONArray("messages");
        // A messages array replaces the default text with its entries joined without separators.
        if (msgs != null) {
          sbmsg = new StringBuilder();
          for (int i = 0; i < msgs.length(); i++) {
            sbmsg.append(msgs.get(i));
          }
        }
        throw new Exception(strings[21] + url + strings[28] + sbmsg.toString());
      }
    }
    else if ((jsonRespObj.has(strings[25])) && (!jsonRespObj.getBoolean(strings[26])))
    {
      StringBuilder sbmsg = new StringBuilder();
      sbmsg.append(strings[11]);
      JSONArray msgs = jsonRespObj.optJSONArray(strings[22]);
      if (msgs != null) {
        sbmsg = new StringBuilder();
        for (int i = 0; i < msgs.length(); i++) {
          sbmsg.append(msgs.get(i));
        }
      }
      throw new Exception(strings[17] + url + strings[12] + sbmsg.toString());
    }
    if (jsonRespObj.has("error")) {
      JSONObject jsonError = jsonRespObj.getJSONObject("error");
      String message = jsonError.optString("message");
      // The error message and one further error field are joined with a single space.
      message = message + " " + jsonError.optString(strings[18]);
      if (message == null) {
        message = strings[14];
      }
      throw new Exception(strings[15] + url + strings[19] + message);
    }
  }

  /**
   * Reads the JVM proxy properties on every call and acts only when http.proxyHost is set. A
   * missing port becomes -1, and a non-numeric port throws NumberFormatException.
   */
  private static void applyProxy(DefaultHttpClient httpClient, HttpRequest httpRequest) {
    String host = System.getProperty("http.proxyHost");
    String port = System.getProperty("http.proxyPort");
    if (host != null) {
      HttpHost proxy = new HttpHost(host, port == null ? -1 : Integer.parseInt(port));
      httpClient.getParams().setParameter("http.route.default-proxy", proxy);
      String proxyUser = System.getProperty("http.proxyUser");
      String proxyPassword = System.getProperty("http.proxyPassword");
      if (proxyUser != null) {
        // With a proxy user, credentials are registered for any scope and a Basic
        // Proxy-Authorization header carrying base64 of "user:password" is also set on this
        // request.
        httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUser, proxyPassword));

        String creds = proxyUser + ":" + proxyPassword;
        String encoded = new String(Base64.encodeBase64String(creds.getBytes()));
        String authHeader = "Proxy-Authorization";
        String authHeaderValue = "Basic " + encoded;
        httpRequest.setHeader(authHeader, authHeaderValue);
      }
    }
  }

  /**
   * Throws for a malformed URL or when no default SSLContext is available. The protocol matching
   * table entry 46 gets a DefaultHttpClient with the scheme from createHttpsScheme. Any other
   * protocol gets a SystemDefaultHttpClient with a scheme named by entry 47.
   */
  private static DefaultHttpClient createClient(String url)
    throws Exception
  {
    URL u = new URL(url);
    String protocol = u.getProtocol();
    DefaultHttpClient httpClient = null;
    Scheme scheme = null;
    if (protocol.equalsIgnoreCase(strings[46])) {
      httpClient = new DefaultHttpClient();
      scheme = createHttpsScheme(u);
      httpClient.getConnectionManager().getSchemeRegistry()
        .register(scheme);
    } else {
      SSLContext ctx = SSLContext.getDefault();

      DefaultSslSocketFactory sf = new DefaultSslSocketFactory(ctx);

      int port = -1;
      if (u.getPort() != -1) {
        port = u.getPort();
      }
      else {
        port = u.getDefaultPort();
      }
      scheme = new Scheme(strings[47], port, sf);
      httpClient = new SystemDefaultHttpClient();
      httpClient.getConnectionManager().getSchemeRegistry()
        .register(scheme);
    }
    return httpClient;
  }

  /**
   * Uses the same port resolution and default-SSLContext socket factory as createClient's other
   * branch, but names the scheme with table entry 38.
   */
  private static Scheme createHttpsScheme(URL u) throws NoSuchAlgorithmException {
    SSLContext ctx = SSLContext.getDefault();
    DefaultSslSocketFactory sf = new DefaultSslSocketFactory(ctx);

    int port = -1;
    if (u.getPort() != -1) {
      port = u.getPort();
    }
    else {
      port = u.getDefaultPort();
    }
    return new Scheme(strings[38], port, sf);
  }
}
