/*
 * Static helpers for servlet request handling. They look up headers and parameters by name without
 * regard to case, sanitize input against HTML injection, check required fields and build small
 * success or error JSON replies. The lookups share one string table for alternate header names and
 * message fragments.
 */
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.HTMLInputFilter;
import com.esri.commons.web.rest.HttpException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class RequestUtil
{
  public static final String TOMCAT_DEFAULT_ENCODING = "";
  public static HTMLInputFilter inputFilter = new HTMLInputFilter(false);

  /**
   * Indices 7 to 10 supply header alias names, and indices 2 and 3 supply the message fragments
   * for validateRequiredField.
   */
  private static final String[] requestParamStrings = new String[] { "", "", "", "", "", "", "", "", "", "", "" };

  /**
   * Scans headers in enumeration order and returns the first trimmed value that qualifies, or null
   * if none does.
   */
  public static String getHeaderIgnoreCase(String headerName, HttpServletRequest req)
  {
    for (Enumeration hnamesEnum = req.getHeaderNames(); hnamesEnum.hasMoreElements(); ) {
      String hnameTemp = (String)hnamesEnum.nextElement();
      String hvalueTemp = req.getHeader(hnameTemp);
      if ((hnameTemp.equalsIgnoreCase(headerName)) && (!hvalueTemp.equals(""))) {
        return hvalueTemp.trim();
      }
      // When the requested name matches entry 7 or 8, a header named entry 9 or 10 also qualifies.
      // Its value is returned even when empty, and whichever header comes first in the enumeration
      // wins.
      if ((headerName.equalsIgnoreCase(requestParamStrings[8])) || (headerName.equalsIgnoreCase(requestParamStrings[7])))
        if ((hnameTemp.equalsIgnoreCase(requestParamStrings[10])) || (hnameTemp.equalsIgnoreCase(requestParamStrings[9]))) {
          return hvalueTemp.trim();
        }
    }
    return null;
  }

  /**
   * Uses only the first parameter whose name matches. A lone empty value counts as absent.
   */
  public static String[] getParameterValuesIgnoreCase(String paramName, ServletRequest req)
  {
    String[] retVal = null;
    for (Enumeration pNamesEnum = req.getParameterNames(); pNamesEnum.hasMoreElements(); ) {
      String pNameTemp = (String)pNamesEnum.nextElement();

      if (pNameTemp.equalsIgnoreCase(paramName)) {
        retVal = req.getParameterValues(pNameTemp);

        if ((retVal.length == 1) && (retVal[0].equals(""))) {
          retVal = null;
        }
        break;
      }
    }
    if ((retVal == null) || (retVal.length <= 0)) {
      return null;
    }
    // A single comma-containing value is split, and every part is trimmed. For example, "x, y ,z"
    // becomes ["x","y","z"], while "a,,b" keeps an empty middle element.
    if ((retVal.length == 1) && (retVal[0].contains(","))) {
      retVal = retVal[0].split(",");
    }
    for (int i = 0; i < retVal.length; i++) {
      retVal[i] = retVal[i].trim();
    }
    return retVal;
  }

  public static String getParameterIgnoreCase(String paramName, ServletRequest req) {
    try {
      // The encoding must be set before any parameter is read; otherwise the container's default
      // decoding applies. A failure is ignored.
      req.setCharacterEncoding("UTF-8");
    }
    catch (UnsupportedEncodingException ignored)
    {
    }
    for (Enumeration pNamesEnum = req.getParameterNames(); pNamesEnum.hasMoreElements(); ) {
      String pNameTemp = (String)pNamesEnum.nextElement();
      // Empty values are skipped, but a whitespace-only value such as "  " passes this check and
      // is returned trimmed as "".
      if ((pNameTemp.equalsIgnoreCase(paramName)) && (!req.getParameter(pNameTemp).equals("")))
      {
        return req.getParameter(pNameTemp).trim();
      }
    }
    return null;
  }

  /**
   * Unlike getParameterIgnoreCase, the first name match wins even when its value is empty.
   */
  public static String getParameterIgnoreCaseAllowEmptyString(String paramName, ServletRequest req) {
    try {
      req.setCharacterEncoding("UTF-8");
    } catch (UnsupportedEncodingException ignored) {
    }
    for (Enumeration pNamesEnum = req.getParameterNames(); pNamesEnum.hasMoreElements(); ) {
      String pNameTemp = (String)pNamesEnum.nextElement();
      if (pNameTemp.equalsIgnoreCase(paramName)) {
        return req.getParameter(pNameTemp).trim();
      }
    }
    return null;
  }

  /**
   * Null passes through. If the filter throws, the original value is HTML-escaped instead.
   */
  public static String xssSanitize(String value)
  {
    if (value == null) {
      return value;
    }
    String sanitizedValue;
    try {
      sanitizedValue = inputFilter.filter(value);
    }
    catch (Exception e)
    {
      sanitizedValue = escapeHtml(value);
    }
    return sanitizedValue;
  }

  /**
   * Escapes five characters one at a time, so "<b a='1'>" becomes "&lt;b a=&#39;1&#39;&gt;".
   * Because '&' is escaped too, an existing entity doubles: "&lt;" becomes "&amp;lt;".
   */
  private static String escapeHtml(String value)
  {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static void validateRequiredField(String fieldName, String fieldValue, String operationName)
    throws HttpException
  {
    // Only null and "" are rejected, so a whitespace-only value such as " " passes here, unlike
    // isEmpty.
    if ((fieldValue == null) || ((fieldValue != null) && (fieldValue.isEmpty()))) {
      throw new HttpException(fieldName + requestParamStrings[3] + operationName + requestParamStrings[2]);
    }
  }

  /**
   * Builds {"success":false,"error":{"message":"x"}} for isSuccess false and message "x". With a
   * null message, only the success flag is set.
   */
  public static JSONObject successJson(boolean isSuccess, String errorMessage)
  {
    JSONObject obj = new JSONObject();
    obj.put("success", isSuccess);

    if (errorMessage != null) {
      JSONObject messageObj = new JSONObject();
      messageObj.put("message", errorMessage);
      obj.put("error", messageObj);
    }

    return obj;
  }

  public static boolean isEmpty(String str)
  {
    boolean retval = true;

    // Whitespace-only strings count as empty.
    if ((str != null) && (str.trim().length() > 0)) {
      retval = false;
    }

    return retval;
  }

  public static boolean arrayContains(String[] array, String value, boolean ignoreCase)
  {
    boolean retval = false;

    if ((array == null) || (value == null)) {
      return retval;
    }
    // A null entry never matches, because neither equals nor equalsIgnoreCase accepts null.
    for (String entry : array) {
      if ((ignoreCase) && (value.equalsIgnoreCase(entry))) {
        retval = true;
        break;
      }
      if ((!ignoreCase) && (value.equals(entry))) {
        retval = true;
        break;
      }
    }
    return retval;
  }

  public static List<String> fromStringJsonArray(JSONArray array)
  {
    int length;
    if (array == null) {
      // This empty list is immutable, so a caller adding to it gets UnsupportedOperationException,
      // whereas the non-null branch returns a new ArrayList.
      return Collections.emptyList();
    }
    length = array.length();
    List list = new ArrayList();
    for (int i = 0; i < length; i++) {
      list.add(array.getString(i));
    }
    return list;
  }
}
