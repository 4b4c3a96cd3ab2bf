/*
 * Reply to queuing a file; the server sends no payload, so only the base status and error fields
 * apply.
 */
package cz.velsazo.api.response;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class QueueFileResponse extends Response{

	public QueueFileResponse(HttpResponse response) throws IOException{
		super(response);
	}
	
	@Override
	protected void parseResponse(){
		//THERE is no response data
	}
}
