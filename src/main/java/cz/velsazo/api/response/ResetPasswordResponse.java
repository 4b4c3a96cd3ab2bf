/*
 * Reply to a password reset, holding no fields of its own beyond the base status and error values.
 */
package cz.velsazo.api.response;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class ResetPasswordResponse extends Response{

	public ResetPasswordResponse(HttpResponse response) throws IOException {
		super(response);
	}

	@Override
	protected void parseResponse() {
		//there is no information 
	}
	
}
