package weka.classifiers.sequence.core;

/**
 * Thrown when a residue is not a symbol of the alphabet.
 */
public class IllegalSymbolException extends Exception {

	/** for serialization */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public IllegalSymbolException(String message) {
		super(message);
	}
}
