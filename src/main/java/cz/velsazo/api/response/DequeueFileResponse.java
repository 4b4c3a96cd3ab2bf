/*
 * Reply to a dequeue request, carrying only the status and error fields the base class reads.
 */
package cz.velsazo.api.response;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class DequeueFileResponse extends Response{

	public DequeueFileResponse(HttpResponse response) throws IOException {
		super(response);
	}

	@Override
	protected void parseResponse() {
		//THERE is no data
	}

}
