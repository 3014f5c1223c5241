/*
 * Prefixes a patch path with the war path, with no normalising: "/srv/war" and "html/a.jsp" give
 * "/srv/war/html/a.jsp".
 */
package com.liferay.tools.patching.product;

/**
 * Turns a path of a patch, such as "html/a.jsp", into the path of the file on the server.
 */
public class PathTranslator {

	public PathTranslator(String warPath) {
		_warPath = warPath;
	}

	public String patcherToPortal(String path) {
		return _warPath + "/" + path;
	}

	private String _warPath;

}
