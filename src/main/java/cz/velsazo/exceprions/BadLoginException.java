/*
 * Login failure; the message reads as [code] followed by the server's message.
 */
package cz.velsazo.exceprions;

public class BadLoginException extends Exception{
	
	private static final long serialVersionUID = -2642006691020753087L;

	public BadLoginException(String message,String code){
		super("["+code+"]"+message);
	}
	
	
}
