/*
 * Adds nothing to LoginResponse, so a registration reply is parsed and read through getToken
 * exactly like a login reply.
 */
package cz.velsazo.api.response;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Response for registration. A new user is logged in at once, so the reply carries a token like
 * the login reply.
 */
public class RegisterResponse extends LoginResponse{

	public RegisterResponse(HttpResponse response) throws IOException{
		super(response);
	}
}
