/*
 * Checked exception that main throws when it gets the wrong number of command-line arguments.
 */
package exceptions;

@SuppressWarnings("serial")
public class InvalidCommandLineCountException extends Exception {

	public InvalidCommandLineCountException(){
		super();
	}
	
	public InvalidCommandLineCountException(String message){
		super(message);
	}
}
