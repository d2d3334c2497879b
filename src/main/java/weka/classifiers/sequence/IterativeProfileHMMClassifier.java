package weka.classifiers.sequence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import weka.classifiers.sequence.core.IllegalSymbolException;
import weka.classifiers.sequence.core.ImpossibleStateProbabilityException;
import weka.classifiers.sequence.core.InvalidStructureException;
import weka.classifiers.sequence.core.InvalidViterbiPathException;
import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Profile HMMs, one a class value, trained step by step with Baum-Welch. They classify
 * sequences on their own or propositionalise them into features for a second classifier.
 *
 */
public class IterativeProfileHMMClassifier extends IterativeSequenceLearner {

	/** for serialization */
	private static final long serialVersionUID = -3012586263913522451L;

	/** state type of a match state */
	protected static final int MATCH = 0;
	/** state type of an insert state */
	protected static final int INSERT = 1;
	/** state type of a delete state */
	protected static final int DELETE = 2;

	/** initial transition counts from match, insert and delete states: with the pseudocount of one, they favour match to match */
	private static final double[][] INITIAL_TRANSITION_COUNTS = { { 17, 0, 0 }, { 5, 3, 0 },
			{ 5, 0, 3 } };

	/** the names of the four probabilities emitted for each position in all probabilities mode */
	private static final String[] POSITION_PROBABILITIES = { "fwd", "bwd", "vit", "real" };

	/** the models, null for a model without training sequences */
	protected ProfileHMM[] m_models;

	/** the background (null model) distribution over the alphabet */
	protected double[] m_background;

	/** the relation name of the training data, the name of the data that the models make */
	protected String m_relationName;

	/** the length of the longest training sequence */
	protected int m_maxLength;


	/**
	 * Trains the models until every one has converged.
	 *
	 * @param data the training sequences
	 * @throws Exception if the models cannot be trained
	 */
	public void buildClassifier(Instances data) throws Exception {
		getCapabilities().testWithFail(data);
		data = new Instances(data);
		data.deleteWithMissingClass();
		initClassifier(data);
		for (int i = 1; !fullyConverged(); i++) {
			next(i);
		}
	}

	/**
	 * Sets up the background distribution and the initial models, without any training step.
	 *
	 * @param data the training sequences
	 * @throws Exception if a sequence holds an illegal symbol
	 */
	public void initClassifier(Instances data) throws Exception {
		m_relationName = data.relationName();
		m_background = new double[getAlphabet().getSymbols().length()];
		Arrays.fill(m_background, 1);
		String[] names = modelNames(data);
		ArrayList<ArrayList<int[]>> sequences = new ArrayList<ArrayList<int[]>>();
		for (int k = 0; k < names.length; k++) {
			sequences.add(new ArrayList<int[]>());
		}
		m_maxLength = 0;
		for (int i = 0; i < data.numInstances(); i++) {
			Instance instance = data.instance(i);
			int[] x = encode(instance);
			m_maxLength = Math.max(m_maxLength, x.length);
			boolean positive = instance.classValue() == 0;
			if (backDist == All4BackgroundDist || (backDist == Pos4BackgroundDist && positive)
					|| (backDist == Neg4BackgroundDist && !positive)) {
				for (int t = 0; t < x.length; t++) {
					m_background[x[t]]++;
				}
			}
			if (modelIndex(instance) >= 0) {
				sequences.get(modelIndex(instance)).add(x);
			}
		}
		normalise(m_background);

		m_models = new ProfileHMM[names.length];
		converged = new ArrayList<Boolean>();
		for (int k = 0; k < names.length; k++) {
			int[][] x = sequences.get(k).toArray(new int[0][]);
			if (x.length > 0) {
				int length = restrictMatchColumns;
				if (length == -1) {
					double residues = 0;
					for (int n = 0; n < x.length; n++) {
						residues += x[n].length;
					}
					length = Math.max(1, (int) Math.round(residues / x.length));
				}
				m_models[k] = new ProfileHMM(names[k], x, length, m_background,
						transitionsEmissionsNotInLog);
			}
			converged.add(m_models[k] == null);
		}
	}

	/**
	 * the names of the models, which prefix their attributes
	 *
	 * @param data the training data
	 * @return one name a model: the class values
	 */
	protected String[] modelNames(Instances data) {
		String[] names = new String[data.numClasses()];
		for (int c = 0; c < names.length; c++) {
			names[c] = data.classAttribute().value(c);
		}
		return names;
	}

	/**
	 * the model a training instance belongs to
	 *
	 * @param instance the training instance
	 * @return the index of its model, or -1 if it trains none
	 */
	protected int modelIndex(Instance instance) {
		return (int) instance.classValue();
	}

	/**
	 * One Baum-Welch step for each model that has not converged yet.
	 *
	 * @param i the number of this step
	 * @throws Exception if a model cannot emit one of its training sequences
	 */
	public void next(int i) throws Exception {
		for (int k = 0; k < m_models.length; k++) {
			ProfileHMM model = m_models[k];
			if (model == null || converged.get(k)) {
				continue;
			}
			double previous = model.criterion;
			model.criterion = model.baumWelch(getBaumWelchOption(), isMemorySensitive(),
					learnInsertEmissions);
			model.steps++;
			converged.set(k, Math.abs(model.criterion - previous) <= logLikelihoodThreshold
					|| (getStopAfterIteration() != -1 && i >= getStopAfterIteration()));
		}
	}

	/**
	 * @return true if every model has converged
	 */
	public boolean fullyConverged() {
		return converged != null && !converged.contains(false);
	}

	/**
	 * P(class | x) proportional to the class's training frequency times P(x | its model).
	 *
	 * @param instance the sequence to classify
	 * @return the class distribution
	 * @throws Exception if the sequence holds an illegal symbol
	 */
	public double[] distributionForInstance(Instance instance) throws Exception {
		int[] x = encode(instance);
		double[] dist = new double[instance.numClasses()];
		double max = Double.NEGATIVE_INFINITY;
		for (int k = 0; k < dist.length; k++) {
			dist[k] = m_models[k] == null ? Double.NEGATIVE_INFINITY : Math
					.log(m_models[k].sequences.length) + m_models[k].logLikelihood(x);
			max = Math.max(max, dist[k]);
		}
		for (int k = 0; k < dist.length; k++) {
			dist[k] = Math.exp(dist[k] - max);
		}
		normalise(dist);
		return dist;
	}

	/**
	 * {@inheritDoc}
	 */
	public Instances propositionalise(Instances data) throws IllegalSymbolException,
			InvalidStructureException, InvalidViterbiPathException,
			ImpossibleStateProbabilityException {
		Instances result = propositionalHeader(data.classAttribute());
		for (int i = 0; i < data.numInstances(); i++) {
			addPropositionalInstance(data.instance(i), result);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public Instance propositionaliseTestInstance(Instance data) throws IllegalSymbolException,
			InvalidStructureException, InvalidViterbiPathException,
			ImpossibleStateProbabilityException {
		Instances result = propositionalHeader(data.classAttribute());
		addPropositionalInstance(data, result);
		return result.instance(0);
	}

	/**
	 * The header of the propositionalised data, fixed by the models, the longest training
	 * sequence and the propositionalisation flags.
	 *
	 * @param classAttribute the class attribute of the input
	 * @return the empty header
	 */
	protected Instances propositionalHeader(Attribute classAttribute) {
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		ArrayList<String> symbols = new ArrayList<String>();
		for (char symbol : getAlphabet().getSymbols().toCharArray()) {
			symbols.add(symbol + "");
		}
		symbols.add("-");
		boolean scores = !isAllProbOnly() && !isNoPathLogScores();
		for (ProfileHMM model : models()) {
			for (int j = 1; j <= model.length && !isAllProbOnly() && !isNoBasic(); j++) {
				attributes.add(new Attribute(model.name + "_M" + j, symbols));
				attributes.add(new Attribute(model.name + "_I" + j));
			}
		}
		for (ProfileHMM model : models()) {
			if (scores && isViterbiProb()) {
				attributes.add(new Attribute(model.name + "_viterbi"));
			}
		}
		for (ProfileHMM model : models()) {
			if (scores && isFwdProb()) {
				attributes.add(new Attribute(model.name + "_forward"));
			}
		}
		for (ProfileHMM model : models()) {
			for (int t = 1; t <= m_maxLength && isAllProb(); t++) {
				for (String probability : POSITION_PROBABILITIES) {
					attributes.add(new Attribute(model.name + "_" + t + "_" + probability));
				}
			}
		}
		return header(attributes, classAttribute);
	}

	/**
	 * An empty data set under the name of the training data.
	 *
	 * @param attributes the attributes
	 * @param classAttribute the class attribute of the input, whose copy goes last
	 * @return the empty data set, the class last
	 */
	protected Instances header(ArrayList<Attribute> attributes, Attribute classAttribute) {
		attributes.add((Attribute) classAttribute.copy());
		Instances header = new Instances(m_relationName, attributes, 0);
		header.setClassIndex(header.numAttributes() - 1);
		return header;
	}

	/**
	 * Propositionalises one instance and adds it to the given data.
	 */
	private void addPropositionalInstance(Instance instance, Instances result)
			throws IllegalSymbolException, InvalidStructureException,
			InvalidViterbiPathException, ImpossibleStateProbabilityException {
		int[] x = encode(instance);
		ArrayList<ProfileHMM> models = models();
		boolean basic = !isAllProbOnly() && !isNoBasic();
		String[] alignments = new String[basic ? models.size() : 0];
		double[][][][] viterbi = new double[models.size()][][][];
		double[][][][] forward = new double[models.size()][][][];
		int[][][] paths = new int[models.size()][][];
		for (int k = 0; k < models.size(); k++) {
			ProfileHMM model = models.get(k);
			viterbi[k] = model.forward(x, true);
			paths[k] = model.viterbiPath(viterbi[k], x.length);
			forward[k] = isFwdProb() || isAllProb() ? model.forward(x, false) : null;
			if (basic) {
				alignments[k] = model.alignment(paths[k], x, getAlphabet().getSymbols());
			}
		}
		doPropositionalisation(alignments, result, instance.classValue());
		Instance propositionalised = result.lastInstance();
		int index = 0;
		for (int k = 0; k < alignments.length; k++) {
			index += 2 * models.get(k).length;
		}
		double nullScore = useNullModel ? nullScore(x) : 0;
		boolean scores = !isAllProbOnly() && !isNoPathLogScores();
		for (int k = 0; k < models.size() && scores && isViterbiProb(); k++) {
			propositionalised.setValue(index++, models.get(k).end(viterbi[k], x.length, true)
					- nullScore);
		}
		for (int k = 0; k < models.size() && scores && isFwdProb(); k++) {
			propositionalised.setValue(index++, models.get(k).end(forward[k], x.length, false)
					- nullScore);
		}
		for (int k = 0; k < models.size() && isAllProb(); k++) {
			ProfileHMM model = models.get(k);
			double[][][] backward = model.backward(x);
			int t = 0;
			for (int[] state : paths[k]) {
				int s = state[0], j = state[1];
				if (s == DELETE || t >= m_maxLength) {
					continue;
				}
				t++;
				double emission = s == MATCH ? model.logMatch(j, x[t - 1]) : model
						.logInsert(j, x[t - 1]);
				double[] values = { forward[k][s][j][t], backward[s][j][t], viterbi[k][s][j][t],
						emission };
				for (int v = 0; v < values.length; v++) {
					propositionalised.setValue(index + 4 * (t - 1) + v, values[v]);
				}
			}
			index += 4 * m_maxLength;
		}
	}

	/**
	 * @return the models that have training sequences
	 */
	protected ArrayList<ProfileHMM> models() {
		ArrayList<ProfileHMM> models = new ArrayList<ProfileHMM>();
		for (ProfileHMM model : m_models) {
			if (model != null) {
				models.add(model);
			}
		}
		return models;
	}

	/**
	 * Turns the sequence of an instance into symbol indices, cut after the restricted length.
	 *
	 * @param instance the instance; its sequence is the first attribute that is not the class
	 * @return the indices of its residues in the alphabet
	 * @throws IllegalSymbolException if a residue is not in the alphabet
	 */
	protected int[] encode(Instance instance) throws IllegalSymbolException {
		String sequence = instance.stringValue(instance.classIndex() == 0 ? 1 : 0);
		if (restrictSequenceLength != -1 && sequence.length() > restrictSequenceLength) {
			sequence = sequence.substring(0, restrictSequenceLength);
		}
		int[] x = new int[sequence.length()];
		for (int t = 0; t < x.length; t++) {
			x[t] = getAlphabet().indexOf(sequence.charAt(t));
		}
		return x;
	}

	/**
	 * @param x a sequence
	 * @return its log probability under the null model
	 */
	protected double nullScore(int[] x) {
		double score = 0;
		for (int t = 0; t < x.length; t++) {
			score += Math.log(m_background[x[t]]);
		}
		return score;
	}

	/**
	 * scales the values to sum up to 1
	 */
	private static void normalise(double[] values) {
		double sum = ProfileHMM.sum(values);
		for (int i = 0; i < values.length; i++) {
			values[i] /= sum;
		}
	}

	/**
	 * Returns a description of the models.
	 *
	 * @return per model its class, columns, steps, converged flag and last criterion value
	 */
	public String toString() {
		if (m_models == null) {
			return getClass().getSimpleName() + ": no model built yet.";
		}
		StringBuffer text = new StringBuffer(getClass().getSimpleName() + "\n");
		for (int k = 0; k < m_models.length; k++) {
			ProfileHMM model = m_models[k];
			if (model != null) {
				text.append("model " + model.name + ": " + model.length + " match columns, "
						+ model.steps + " Baum-Welch steps, converged: " + converged.get(k)
						+ ", criterion: " + model.criterion + "\n");
			}
		}
		return text.toString();
	}



	/**
	 * A profile HMM: begin, match, insert and delete states for each column, end. Its
	 * dynamic programming runs in natural-log space; its parameters are kept as logs, or as
	 * plain probabilities if so chosen.
	 */
	protected static class ProfileHMM implements Serializable {

		/** for serialization */
		private static final long serialVersionUID = 6240913561818035275L;

		/** the name that prefixes the model's attributes */
		protected final String name;

		/** the training sequences */
		protected final int[][] sequences;

		/** the number of match columns */
		protected final int length;

		/** the background distribution, the pseudocounts of the emissions */
		private final double[] background;

		/** whether the parameters are plain probabilities instead of logs */
		private final boolean notInLog;

		/** transitions [column][from type][to type]; column 0 is the begin state, "to match" after the last column the end state */
		private final double[][][] transitions;

		/** match emissions [column][symbol] */
		private final double[][] matchEmissions;

		/** insert emissions [column][symbol] */
		private final double[][] insertEmissions;

		/** the Baum-Welch steps done */
		protected int steps;

		/** the criterion value of the last step */
		protected double criterion = Double.NaN;

		/**
		 * Creates the initial model: match emissions from the residues that fall into each
		 * column when the sequences are stretched over the columns, plus background
		 * pseudocounts; insert emissions from the background; fixed transitions.
		 */
		protected ProfileHMM(String name, int[][] sequences, int length, double[] background,
				boolean notInLog) {
			this.name = name;
			this.sequences = sequences;
			this.length = length;
			this.notInLog = notInLog;
			this.background = background;
			transitions = new double[length + 1][3][3];
			matchEmissions = new double[length + 1][background.length];
			insertEmissions = new double[length + 1][background.length];
			double[][][] t = new double[length + 1][3][3];
			double[][] m = new double[length + 1][background.length];
			double[][] i = new double[length + 1][background.length];
			for (int[] x : sequences) {
				for (int p = 0; p < x.length; p++) {
					m[1 + p * length / x.length][x[p]]++;
				}
			}
			for (int j = 0; j <= length; j++) {
				t[j] = INITIAL_TRANSITION_COUNTS;
			}
			update(t, m, i, true);
		}

		/**
		 * Re-estimates the parameters from expected counts plus pseudocounts: one for each
		 * transition, the background distribution for the emissions of a column.
		 */
		private void update(double[][][] t, double[][] m, double[][] i, boolean insert) {
			for (int j = 0; j <= length; j++) {
				for (int s = MATCH; s <= DELETE; s++) {
					double sum = 0;
					for (int to = MATCH; to <= DELETE; to++) {
						sum += allowed(j, s, to) ? t[j][s][to] + 1 : 0;
					}
					for (int to = MATCH; to <= DELETE; to++) {
						transitions[j][s][to] = store(allowed(j, s, to) ? (t[j][s][to] + 1) / sum : 0);
					}
				}
				double matches = sum(m[j]) + 1, inserts = sum(i[j]) + 1;
				for (int a = 0; j > 0 && a < background.length; a++) {
					matchEmissions[j][a] = store((m[j][a] + background[a]) / matches);
					if (insert) {
						insertEmissions[j][a] = store((i[j][a] + background[a]) / inserts);
					}
				}
			}
		}

		/** whether the transition from a state of type s at column j to type "to" exists */
		private boolean allowed(int j, int s, int to) {
			if (j == 0) {
				return s == MATCH && to != INSERT;
			}
			return !(s == INSERT && to == DELETE) && !(s == DELETE && to == INSERT)
					&& !(j == length && to == DELETE);
		}

		private static double sum(double[] values) {
			double sum = 0;
			for (double value : values) {
				sum += value;
			}
			return sum;
		}

		private double store(double p) {
			return notInLog ? p : Math.log(p);
		}

		private double log(double value) {
			return notInLog ? Math.log(value) : value;
		}

		/** log transition probability from type s at column j to type "to" */
		protected double logTransition(int j, int s, int to) {
			return log(transitions[j][s][to]);
		}

		/** log emission probability of symbol a in match state j */
		protected double logMatch(int j, int a) {
			return log(matchEmissions[j][a]);
		}

		/** log emission probability of symbol a in insert state j */
		protected double logInsert(int j, int a) {
			return log(insertEmissions[j][a]);
		}

		/**
		 * The forward (or Viterbi) matrices [type][column][position] in log space.
		 *
		 * @param x the sequence
		 * @param viterbi maximum instead of sum over the predecessors
		 * @return the matrices
		 */
		protected double[][][] forward(int[] x, boolean viterbi) {
			double[][][] f = matrices(x.length);
			f[MATCH][0][0] = 0;
			for (int j = 1; j <= length; j++) {
				for (int t = 0; t <= x.length; t++) {
					if (t > 0) {
						f[MATCH][j][t] = logsum(into(f, j - 1, t - 1, MATCH, viterbi),
								logMatch(j, x[t - 1]));
						f[INSERT][j][t] = logsum(into(f, j, t - 1, INSERT, viterbi),
								logInsert(j, x[t - 1]));
					}
					f[DELETE][j][t] = into(f, j - 1, t, DELETE, viterbi);
				}
			}
			return f;
		}

		/**
		 * The log probability of the states of column j at position t together with their
		 * transitions into type "to": summed up, or the largest for Viterbi.
		 */
		private double into(double[][][] f, int j, int t, int to, boolean viterbi) {
			if (viterbi) {
				int s = best(f, j, t, to);
				return logsum(f[s][j][t], logTransition(j, s, to));
			}
			double result = Double.NEGATIVE_INFINITY;
			for (int s = MATCH; s <= DELETE; s++) {
				result = logplus(result, logsum(f[s][j][t], logTransition(j, s, to)));
			}
			return result;
		}

		/** the type of the most probable predecessor among the states of column j at position t */
		private int best(double[][][] v, int j, int t, int to) {
			int best = MATCH;
			for (int s = INSERT; s <= DELETE; s++) {
				if (logsum(v[s][j][t], logTransition(j, s, to)) > logsum(v[best][j][t],
						logTransition(j, best, to))) {
					best = s;
				}
			}
			return best;
		}

		/**
		 * @param f the forward or Viterbi matrices of a sequence
		 * @param n the length of the sequence
		 * @param viterbi whether f are the Viterbi matrices
		 * @return the log probability of the sequence, or of its Viterbi path
		 */
		protected double end(double[][][] f, int n, boolean viterbi) {
			return into(f, length, n, MATCH, viterbi);
		}

		/**
		 * @param x a sequence
		 * @return log P(x | model) by the forward algorithm
		 */
		protected double logLikelihood(int[] x) {
			return end(forward(x, false), x.length, false);
		}

		/**
		 * The backward matrices [type][column][position] in log space: the log probability of
		 * the rest of the sequence after a state at a position.
		 *
		 * @param x the sequence
		 * @return the matrices
		 */
		protected double[][][] backward(int[] x) {
			double[][][] b = matrices(x.length);
			for (int j = length; j >= 0; j--) {
				for (int t = x.length; t >= 0; t--) {
					for (int s = MATCH; s <= (j == 0 ? MATCH : DELETE); s++) {
						for (int to = MATCH; to <= DELETE; to++) {
							b[s][j][t] = logplus(b[s][j][t], logsum(logTransition(j, s, to),
									rest(x, b, j, t, to)));
						}
					}
				}
			}
			return b;
		}

		/**
		 * The log probability of going on from column j at position t into a state of type
		 * "to", its emission and the rest of the sequence.
		 */
		private double rest(int[] x, double[][][] b, int j, int t, int to) {
			boolean more = t < x.length;
			if (to == MATCH && j < length) {
				return more ? logMatch(j + 1, x[t]) + b[MATCH][j + 1][t + 1]
						: Double.NEGATIVE_INFINITY;
			}
			if (to == MATCH) {
				return more ? Double.NEGATIVE_INFINITY : 0;
			}
			if (to == INSERT) {
				return more && j > 0 ? logInsert(j, x[t]) + b[INSERT][j][t + 1]
						: Double.NEGATIVE_INFINITY;
			}
			return j < length ? b[DELETE][j + 1][t] : Double.NEGATIVE_INFINITY;
		}

		private double[][][] matrices(int n) {
			double[][][] matrices = new double[3][length + 1][n + 1];
			for (double[][] type : matrices) {
				for (double[] column : type) {
					Arrays.fill(column, Double.NEGATIVE_INFINITY);
				}
			}
			return matrices;
		}

		/**
		 * Adds the expected transition and emission counts of one sequence.
		 *
		 * @return log P(x | model)
		 * @throws ImpossibleStateProbabilityException if the model cannot emit the sequence
		 */
		protected double count(int[] x, double[][][] f, double[][][] b, double[][][] t,
				double[][] m, double[][] i) throws ImpossibleStateProbabilityException {
			double logP = b[MATCH][0][0];
			if (Double.isNaN(logP) || logP == Double.NEGATIVE_INFINITY) {
				throw new ImpossibleStateProbabilityException("model " + name
						+ " cannot emit a sequence of length " + x.length);
			}
			for (int j = 0; j <= length; j++) {
				for (int p = 0; p <= x.length; p++) {
					for (int s = MATCH; s <= DELETE; s++) {
						if (f[s][j][p] == Double.NEGATIVE_INFINITY) {
							continue;
						}
						if (s != DELETE && p > 0) {
							(s == MATCH ? m : i)[j][x[p - 1]] += Math.exp(f[s][j][p] + b[s][j][p]
									- logP);
						}
						for (int to = MATCH; to <= DELETE; to++) {
							t[j][s][to] += Math.exp(f[s][j][p] + logTransition(j, s, to)
									+ rest(x, b, j, p, to) - logP);
						}
					}
				}
			}
			return logP;
		}

		/**
		 * One Baum-Welch step over the training sequences.
		 *
		 * @param option the criterion: 0 total log-likelihood, 1 its mean per sequence, 2 its mean per residue
		 * @param memorySensitive one sequence's matrices at a time
		 * @param learnInserts whether insert emissions are re-estimated
		 * @return the criterion of the model before this step
		 */
		protected double baumWelch(int option, boolean memorySensitive, boolean learnInserts)
				throws ImpossibleStateProbabilityException {
			int symbols = matchEmissions[0].length;
			double[][][] t = new double[length + 1][3][3];
			double[][] m = new double[length + 1][symbols];
			double[][] i = new double[length + 1][symbols];
			double logLikelihood = 0;
			int residues = 0;
			double[][][][] f = new double[sequences.length][][][];
			double[][][][] b = new double[sequences.length][][][];
			for (int n = 0; n < sequences.length && !memorySensitive; n++) {
				f[n] = forward(sequences[n], false);
				b[n] = backward(sequences[n]);
			}
			for (int n = 0; n < sequences.length; n++) {
				int[] x = sequences[n];
				residues += x.length;
				logLikelihood += memorySensitive ? count(x, forward(x, false), backward(x), t, m, i)
						: count(x, f[n], b[n], t, m, i);
			}
			update(t, m, i, learnInserts);
			return option == 0 ? logLikelihood : logLikelihood
					/ (option == 1 ? sequences.length : Math.max(1, residues));
		}

		/**
		 * Traces the Viterbi path back.
		 *
		 * @param v the Viterbi matrices of a sequence
		 * @param n the length of the sequence
		 * @return the states of the path in order as {type, column}
		 * @throws InvalidViterbiPathException if the path is empty
		 */
		protected int[][] viterbiPath(double[][][] v, int n) throws InvalidViterbiPathException {
			ArrayList<int[]> path = new ArrayList<int[]>();
			int s = best(v, length, n, MATCH), j = length, t = n;
			while (j > 0) {
				path.add(0, new int[] { s, j });
				int to = s;
				if (s != INSERT) {
					j--;
				}
				if (s != DELETE) {
					t--;
				}
				s = best(v, j, t, to);
			}
			if (path.isEmpty()) {
				throw new InvalidViterbiPathException("empty Viterbi path in model " + name);
			}
			return path.toArray(new int[0][]);
		}

		/**
		 * The alignment string of a path: for each column the residue in upper case if the
		 * path visits its match state, or '-' for its delete state, followed by the residues
		 * of its insert state in lower case.
		 *
		 * @throws InvalidStructureException if the columns do not match the model
		 */
		protected String alignment(int[][] path, int[] x, String symbols)
				throws InvalidStructureException {
			StringBuffer alignment = new StringBuffer();
			int t = 0, columns = 0;
			for (int[] state : path) {
				if (state[0] == DELETE) {
					alignment.append('-');
				} else {
					char residue = symbols.charAt(x[t++]);
					alignment.append(state[0] == MATCH ? residue : Character.toLowerCase(residue));
				}
				columns += state[0] == INSERT ? 0 : 1;
			}
			if (columns != length) {
				throw new InvalidStructureException("alignment " + alignment + " has " + columns
						+ " columns, model " + name + " " + length);
			}
			return alignment.toString();
		}
	}
}
