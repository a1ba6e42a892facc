package com.esri.gw;

import com.esri.gw.cache.MemoryCache;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The gateway's cache manager: clears its memory cache or re-initialises the
 * cached configuration on request.
 */
public interface GWCacheManager {

	/**
	 * Writes its answer to the response rather than returning it.
	 */
	void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest);

	void setCache(MemoryCache cache);
}
