// Stand-in for the maker's web commons library: the object a REST resource answers with.
package com.esri.commons.web.rest;

import java.util.LinkedHashMap;

/** What a resource answers with: the object (or error) to render and the page's breadcrumbs (link to label). */
public class JspObject {

    private Object object;
    private final LinkedHashMap<String, Object> breadcrumbs = new LinkedHashMap<String, Object>();

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public LinkedHashMap<String, Object> getBreadcrumbs() {
        return breadcrumbs;
    }
}
