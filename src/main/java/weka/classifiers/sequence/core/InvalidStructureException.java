package weka.classifiers.sequence.core;

/**
 * Thrown when the columns of an alignment do not match its model.
 */
public class InvalidStructureException extends Exception {

	/** for serialization */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public InvalidStructureException(String message) {
		super(message);
	}
}
