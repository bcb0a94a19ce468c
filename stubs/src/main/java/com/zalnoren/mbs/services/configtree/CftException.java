/*
 * Stand-in for the maker's config tree API, written from the servlet's calls.
 */
package com.zalnoren.mbs.services.configtree;

public class CftException extends Exception {
	public CftException(String message) {
		super(message);
	}
}
