/*
 * Server-side failure; the message joins the bracketed code and the server message.
 */
package cz.velsazo.exceprions;

public class ServerErrorException extends Exception {

	private static final long serialVersionUID = 5099052502178966845L;

	public ServerErrorException(String message, String code){
		super("["+code+"]"+message);
	}
}
