/*
 * Reads the "salt" tag of the reply into one field in the parseResponse hook and hands it out
 * unchanged through getSalt, with no check of its format.
 */
package cz.velsazo.api.response;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Response for the salt of a user, used to hash the password before login.
 */
public class SaltResponse extends Response{

	/**
	 * Stays null on a KO reply, because parseResponse is then skipped; empty if the tag is absent.
	 */
	private String salt;

	public SaltResponse(HttpResponse response) throws IOException{
		super(response);
	}

	@Override
	protected void parseResponse(){
		salt=getStringByName("salt");
	}

	public String getSalt() {
		return salt;
	}
}
