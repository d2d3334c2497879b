package weka.classifiers.sequence.core;

/**
 * The 20 amino acids followed by the extended IUPAC letters B, X, Z, J, U and O.
 */
public class ExtendedProteinAlphabet extends Alphabet {

	/** for serialization */
	private static final long serialVersionUID = 4427711385071385209L;

	/**
	 * creates the extended protein alphabet
	 */
	public ExtendedProteinAlphabet() {
		super("ACDEFGHIKLMNPQRSTVWYBXZJUO");
	}
}
