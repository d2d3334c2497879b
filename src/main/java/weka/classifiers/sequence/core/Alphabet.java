package weka.classifiers.sequence.core;

import java.io.Serializable;

/**
 * The symbols that the residues of a sequence may take, in a fixed order.
 * Case is ignored.
 */
public abstract class Alphabet implements Serializable {

	/** for serialization */
	private static final long serialVersionUID = -2315209425381940622L;

	/** the symbols in order, upper case */
	private final String symbols;

	/**
	 * @param symbols the symbols in order, upper case
	 */
	protected Alphabet(String symbols) {
		this.symbols = symbols;
	}

	/**
	 * returns the symbols of the alphabet in order
	 * @return the symbols of the alphabet in order
	 */
	public String getSymbols() {
		return symbols;
	}

	/**
	 * returns the index of a symbol, ignoring its case
	 * @param symbol the symbol
	 * @return the index of the symbol in the alphabet
	 * @throws IllegalSymbolException if the symbol is not in the alphabet
	 */
	public int indexOf(char symbol) throws IllegalSymbolException {
		int index = symbols.indexOf(Character.toUpperCase(symbol));
		if (index < 0) {
			throw new IllegalSymbolException("'" + symbol + "' is not a symbol of "
					+ getClass().getName());
		}
		return index;
	}
}
