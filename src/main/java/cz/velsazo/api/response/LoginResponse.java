/*
 * Pulls the session token out of a login reply: parseResponse reads the "token" tag into the
 * field, and RegisterResponse reuses the same parsing by inheriting it.
 */
package cz.velsazo.api.response;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Response for login, carries the session token ("wst") of the user.
 */
public class LoginResponse extends Response{

	/**
	 * Stays null on a KO reply, because parseResponse is then skipped; empty if the tag is absent.
	 */
	private String token;

	public LoginResponse(HttpResponse response) throws IOException{
		super(response);
	}

	@Override
	protected void parseResponse(){
		token=getStringByName("token");
	}

	public String getToken() {
		return token;
	}
}
