/*
 * Stand-in for the maker's config tree API, written from the servlet's calls.
 */
package com.zalnoren.mbs.services.configtree;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public interface ConfigTreeAdmin {
	Status[] importZip(ZipInputStream in, String[] types, String format) throws IOException;

	Status[] exportZip(ZipOutputStream out, String[] types, String format) throws IOException;

	Status importConfig(String type, InputStream in, String format, String[] path);

	Status exportConfig(String type, OutputStream out, String format, String[] path);

	String[] getConfigurableTypes();

	Configurable getConfigurable(String type);
}
