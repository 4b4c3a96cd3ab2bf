/*
 * Checked exception carrying no message or cause, just its type.
 */
package cz.velsazo.exceprions;

public class NoNetworkErrorException extends Exception{
	
	private static final long serialVersionUID = -2642006691020753087L;

	public NoNetworkErrorException(){
		
	}
	
}
