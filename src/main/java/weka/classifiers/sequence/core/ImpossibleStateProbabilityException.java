package weka.classifiers.sequence.core;

/**
 * Thrown when a model cannot emit a sequence or a probability lies outside [0,1].
 */
public class ImpossibleStateProbabilityException extends Exception {

	/** for serialization */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public ImpossibleStateProbabilityException(String message) {
		super(message);
	}
}
