package weka.classifiers.sequence.core;

/**
 * Thrown when a log-likelihood is NaN or -Infinity where statistics need it.
 */
public class NumericStabilityException extends Exception {

	/** for serialization */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public NumericStabilityException(String message) {
		super(message);
	}
}
