package weka.classifiers.sequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import weka.classifiers.sequence.core.IllegalSymbolException;
import weka.classifiers.sequence.core.ImpossibleStateProbabilityException;
import weka.classifiers.sequence.core.NumericStabilityException;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Utils;

/**
 * One profile HMM, trained on the sequences of one class value (or of all), for one-class
 * classification and for the Fisher scores of its match emissions.
 *
 */
public class IterativeProfileHMMClassifierSingleHMM extends IterativeProfileHMMClassifier {

	/** for serialization */
	private static final long serialVersionUID = 2815030853962283637L;

	/** the class value whose instances the model is trained on (0-based), -1 for all */
	protected int classIndexToKeep = -1;

	/** the instances the model is trained on */
	protected Instances m_oneClass;


	/**
	 * Returns an enumeration describing the available options.
	 *
	 * @return an enumeration of all the available options.
	 */
	public Enumeration listOptions() {
		Vector result = new Vector();

		Enumeration enm = super.listOptions();
		while (enm.hasMoreElements()) {
			result.addElement(enm.nextElement());
		}

		result.addElement(new Option("\tThe class value whose instances are kept, 0-based\n"
				+ "\t(default: -1, all)", "K", 1, "-K <index>"));

		return result.elements();
	}

	/**
	 * Parses a given list of options: -K index, and those of the superclass.
	 *
	 * @param options the list of options as an array of strings
	 * @throws Exception if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {
		String index = Utils.getOption('K', options);
		if (index.length() != 0) {
			classIndexToKeep = Integer.parseInt(index);
		} else {
			classIndexToKeep = -1;
		}
		super.setOptions(options);
	}

	/**
	 * Gets the current settings of the classifier.
	 *
	 * @return an array of strings suitable for passing to setOptions
	 */
	public String[] getOptions() {
		Vector<String> result = new Vector<String>(Arrays.asList(super.getOptions()));
		result.add("-K");
		result.add("" + classIndexToKeep);
		return result.toArray(new String[result.size()]);
	}

	/**
	 * @return the class value whose instances are kept (0-based), -1 for all
	 */
	public int getClassIndexToKeep() {
		return classIndexToKeep;
	}

	/**
	 * Keeps the instances of the chosen class value and builds the initial model on them.
	 *
	 * @param data the training sequences
	 * @throws Exception if a sequence holds an illegal symbol
	 */
	public void initClassifier(Instances data) throws Exception {
		super.initClassifier(data);
		m_oneClass = new Instances(data);
		for (int i = m_oneClass.numInstances() - 1; i >= 0; i--) {
			if (modelIndex(m_oneClass.instance(i)) < 0) {
				m_oneClass.delete(i);
			}
		}
	}

	/**
	 * @return the training instances of the kept class value, with the input's header and order
	 */
	public Instances getOneClassClassificationArff() {
		return m_oneClass;
	}

	/**
	 * {@inheritDoc}
	 */
	protected String[] modelNames(Instances data) {
		return new String[] { classIndexToKeep == -1 ? "all" : data.classAttribute().value(
				classIndexToKeep) };
	}

	/**
	 * {@inheritDoc}
	 */
	protected int modelIndex(Instance instance) {
		return classIndexToKeep == -1 || instance.classValue() == classIndexToKeep ? 0 : -1;
	}

	/**
	 * One-class classification: the kept class (class value 0 if all are kept) gets
	 * 1 / (1 + e^-s) with s the log-odds score against the null model, the other classes share
	 * the rest.
	 *
	 * @param instance the sequence to classify
	 * @return the class distribution
	 * @throws Exception if the sequence holds an illegal symbol
	 */
	public double[] distributionForInstance(Instance instance) throws Exception {
		int[] x = encode(instance);
		double p = 1 / (1 + Math.exp(nullScore(x) - m_models[0].logLikelihood(x)));
		double[] dist = new double[instance.numClasses()];
		for (int c = 0; c < dist.length; c++) {
			dist[c] = c == Math.max(classIndexToKeep, 0) ? p : (1 - p) / (dist.length - 1);
		}
		return dist;
	}

	/**
	 * The Fisher scores of the match emissions for each sequence.
	 *
	 * @param data the sequences
	 * @return one instance a sequence: attributes M[column]_[symbol], the class last
	 * @throws NumericStabilityException if the log-likelihood of a sequence is NaN or -Infinity
	 */
	public Instances extractSufficientStatistics(Instances data) throws IllegalSymbolException,
			ImpossibleStateProbabilityException, NumericStabilityException {
		Instances result = statisticsHeader(data.classAttribute());
		for (int i = 0; i < data.numInstances(); i++) {
			addStatistics(data.instance(i), result);
		}
		return result;
	}

	/**
	 * The Fisher scores of the match emissions for a test sequence, with the header of
	 * extractSufficientStatistics.
	 *
	 * @param instance the sequence
	 * @return its scores
	 * @throws NumericStabilityException if the log-likelihood of the sequence is NaN or -Infinity
	 */
	public Instance extractSufficientStatisticsTestInstance(Instance instance)
			throws IllegalSymbolException, ImpossibleStateProbabilityException,
			NumericStabilityException {
		Instances result = statisticsHeader(instance.classAttribute());
		addStatistics(instance, result);
		return result.instance(0);
	}

	private Instances statisticsHeader(Attribute classAttribute) {
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		String symbols = getAlphabet().getSymbols();
		for (int j = 1; j <= m_models[0].length; j++) {
			for (int a = 0; a < symbols.length(); a++) {
				attributes.add(new Attribute("M" + j + "_" + symbols.charAt(a)));
			}
		}
		return header(attributes, classAttribute);
	}

	/**
	 * Adds the scores n_j(a) / e_j(a) - n_j of a sequence, where n_j(a) is the expected number
	 * of times match state j emits a and n_j their sum.
	 */
	private void addStatistics(Instance instance, Instances result)
			throws IllegalSymbolException, ImpossibleStateProbabilityException,
			NumericStabilityException {
		ProfileHMM model = m_models[0];
		int symbols = getAlphabet().getSymbols().length();
		int[] x = encode(instance);
		double[][][] f = model.forward(x, false);
		double logP = model.end(f, x.length, false);
		if (Double.isNaN(logP) || logP == Double.NEGATIVE_INFINITY) {
			throw new NumericStabilityException("log-likelihood " + logP + " of a sequence of length "
					+ x.length);
		}
		double[][] m = new double[model.length + 1][symbols];
		model.count(x, f, model.backward(x), new double[model.length + 1][3][3], m,
				new double[model.length + 1][symbols]);
		double[] values = new double[result.numAttributes()];
		for (int j = 1; j <= model.length; j++) {
			double expected = 0;
			for (int a = 0; a < symbols; a++) {
				expected += m[j][a];
			}
			for (int a = 0; a < symbols; a++) {
				values[(j - 1) * symbols + a] = m[j][a] / Math.exp(model.logMatch(j, a)) - expected;
			}
		}
		values[values.length - 1] = instance.classValue();
		result.add(new DenseInstance(1, values));
	}
}
