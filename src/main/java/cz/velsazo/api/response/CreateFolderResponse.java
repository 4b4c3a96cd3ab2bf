/*
 * Holds the reply to creating a folder, keeping the ident the server returned for the new folder.
 */
package cz.velsazo.api.response;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class CreateFolderResponse extends Response{
	
	/**
	 * Ident of the created folder
	 */
	private String ident;
	
	public CreateFolderResponse(HttpResponse response) throws IOException{
		super(response);
	}
	
	@Override
	protected void parseResponse(){
		// Stays an empty string when the reply has no ident element.
		ident=getStringByName("ident");
	}

	public String getIdent() {
		return ident;
	}

	public void setIdent(String ident) {
		this.ident = ident;
	}
	
	
}
