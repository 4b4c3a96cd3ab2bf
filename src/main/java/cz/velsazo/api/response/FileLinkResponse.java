/*
 * Extracts the download link from a server reply: the Response base class calls the parseResponse
 * hook, which reads the "link" tag once, and getLink then hands it out.
 */
package cz.velsazo.api.response;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Response for the download link of a file.
 */
public class FileLinkResponse extends Response{

	/**
	 * Stays null on a KO reply, because parseResponse is then skipped; empty if the tag is absent.
	 */
	private String link;

	public FileLinkResponse(HttpResponse response) throws IOException{
		super(response);
	}

	@Override
	protected void parseResponse(){
		link=getStringByName("link");
	}

	public String getLink() {
		return link;
	}
}
