/*
 * Reply to a status check, exposing only the base status, version and error fields.
 */
package cz.velsazo.api.response;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class StatusResponse extends Response{

	public StatusResponse(HttpResponse response) throws IOException {
		super(response);
	}

	@Override
	protected void parseResponse() {
		//there are no data
	}
}
