/*
 * Stand-in for the maker's config tree API, written from the servlet's calls.
 */
package com.zalnoren.mbs.services.configtree;

import java.util.ArrayList;
import java.util.List;

public class Status {
	private final int code;
	private final String configurableType;
	private final List errors = new ArrayList();

	private Status(int code, String configurableType) {
		this.code = code;
		this.configurableType = configurableType;
	}

	/** code 1 is OK, 0 an error. */
	public static Status createStatus(int code, String configurableType) {
		return new Status(code, configurableType);
	}

	public void addError(CftError error) {
		errors.add(error);
	}

	public boolean isOK() {
		return code == 1;
	}

	public String getConfigurableType() {
		return configurableType;
	}

	public int getStatusCode() {
		return code;
	}

	public CftError[] getErrors() {
		return errors.isEmpty() ? null : (CftError[])errors.toArray(new CftError[errors.size()]);
	}
}
