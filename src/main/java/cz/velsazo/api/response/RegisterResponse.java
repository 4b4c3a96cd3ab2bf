package cz.velsazo.api.response;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Response for registration. A new user is logged in at once, so the reply carries a token like
 * the login reply.
 */
public class RegisterResponse extends Response{

	/**
	 * Stays null on a KO reply, because parseResponse is then skipped; empty if the tag is absent.
	 */
	private String token;

	public RegisterResponse(HttpResponse response) throws IOException{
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
