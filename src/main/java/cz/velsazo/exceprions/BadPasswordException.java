/*
 * Password rejection; the message is the code in brackets, then the text.
 */
package cz.velsazo.exceprions;

public class BadPasswordException extends Exception{

	
	private static final long serialVersionUID = -6327687907353898130L;

	public BadPasswordException(String message,String code){
		super("["+code+"]"+message);
	}
}
