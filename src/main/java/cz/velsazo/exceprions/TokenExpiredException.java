/*
 * Checked exception with only the implicit default constructor, and no message.
 */
package cz.velsazo.exceprions;

public class TokenExpiredException extends Exception{

	private static final long serialVersionUID = -932784577641157348L;
	
}
