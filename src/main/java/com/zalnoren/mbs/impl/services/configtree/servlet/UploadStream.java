/*
 * Wraps an input stream so that a reader can be polled for progress while data is consumed. Both
 * read methods add the bytes they return to a running count and set a finished flag once end of
 * stream comes back. The expected total is fixed at construction, so the getters report bytes read
 * against that total.
 */
package com.zalnoren.mbs.impl.services.configtree.servlet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UploadStream extends BufferedInputStream {

	private final long total;
	/**
	 * Total of the byte counts returned so far. An end-of-stream result of -1 is never added.
	 */
	private long read;

        private boolean finished;

	public UploadStream(InputStream in, long total) {
		super(in);

		this.total = total;

                this.finished = false;
	}

	public int read() throws IOException {
		int rd = super.read();
                if (rd != -1 ) {
                   read++;
                } else {
                   finished = true;
                }

		return rd;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int result = super.read(b, off, len);
                if ( -1 == result ) {
                   finished = true;
                } else {
                   read += result;
                }
		return result;
	}

	public long getUploaded() {
		return read;
	}

	public long getTotal() {
		return total;
	}

        public boolean isFinished() {
            return this.finished;
        }
}
