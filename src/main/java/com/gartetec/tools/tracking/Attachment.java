package com.gartetec.tools.tracking;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Attachment {

	private String url;
	private String name;
	// Set by Client.parseAttachments, so that the download goes with the same login.
	String authToken;
	String sessionId;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Downloads the attachment.
	 * 
	 * @return the response body with its status code, message and content type; its stream is
	 *         null unless the status is 200, so that reads throw IOException
	 * @throws IOException
	 *             if the server cannot be reached
	 */
	public AttachmentInputStream getInputStream() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if ((authToken != null) && (sessionId != null)) {
			connection.setRequestProperty("Cookie", "$Version=0; " + sessionId + "; " + authToken);
		}
		int statusCode = connection.getResponseCode();
		InputStream is = null;
		if (statusCode == 200)
			is = connection.getInputStream();
		return new AttachmentInputStream(is, statusCode, connection.getResponseMessage(), connection.getContentType());
	}

}
