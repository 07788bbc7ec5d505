/*
 * Wraps an input stream with a status code, message and content type that callers can read beside
 * the data; reads and close are passed on to the wrapped stream.
 */
package com.gartetec.tools.tracking;

import java.io.IOException;
import java.io.InputStream;

public class AttachmentInputStream extends InputStream {

	private InputStream internalStream;
	private int statusCode;
	private String message;
	private String contentType;
	
	/**
	 * The wrapped stream may be null; the other values are stored as given.
	 */
	public AttachmentInputStream(InputStream internalStream, int statusCode, String message, String contentType) {
		this.internalStream = internalStream;
		this.statusCode = statusCode;
		this.message = message;
		this.contentType = contentType;
	}
	
	@Override
	public int read() throws IOException {
		// A null wrapped stream turns each read into an IOException, while close then does
		// nothing.
		if(internalStream == null)
			throw new IOException("Unable to read data from server.");
		return internalStream.read();
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if(internalStream == null)
			throw new IOException("Unable to read data from server.");
		return internalStream.read(b, off, len);
	}
	
	@Override
	public void close() throws IOException {
		if(internalStream != null)
			internalStream.close();
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}

	public String getContentType() {
		return contentType;
	}

}
