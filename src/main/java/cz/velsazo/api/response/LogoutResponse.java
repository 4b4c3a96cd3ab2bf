/*
 * Reply to a logout; nothing beyond the base status, version and error fields is read.
 */
package cz.velsazo.api.response;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class LogoutResponse  extends  Response {
	
	public LogoutResponse(HttpResponse response) throws IOException {
		super(response);
	}
	

	@Override
	protected void  parseResponse(){
		
	}
}
