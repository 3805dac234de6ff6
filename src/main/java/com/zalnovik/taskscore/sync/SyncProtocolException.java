/*
 * Checked exception that the sync classes use to report I/O failures, unparseable replies and
 * unexpected status codes, optionally with a message and an underlying cause.
 */
package com.zalnovik.taskscore.sync;

public class SyncProtocolException extends Exception {

	private static final long serialVersionUID = -2006727332720778229L;

	public SyncProtocolException() {
        super();
    }

    public SyncProtocolException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SyncProtocolException(String detailMessage) {
        super(detailMessage);
    }

    public SyncProtocolException(Throwable throwable) {
        super(throwable);
    }
	
}
