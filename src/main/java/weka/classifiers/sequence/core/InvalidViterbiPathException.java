package weka.classifiers.sequence.core;

/**
 * Thrown when a Viterbi path is empty or null.
 */
public class InvalidViterbiPathException extends Exception {

	/** for serialization */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public InvalidViterbiPathException(String message) {
		super(message);
	}
}
