/*
 * Trains a classifier in two stages: an iterative profile-HMM sequence learner first turns
 * sequences into attribute vectors, then a base classifier (M5P by default) is trained on those
 * vectors. buildClassifier either runs a further block of learner iterations or restores a stored
 * learner from a model directory tree. That tree is keyed by relation name, model length, sample
 * method and kept class index, and holds the learner and its propositionalised ARFF files. The
 * selected modes in modeRange decide which probability features the learner emits, and modeString
 * names the folders and files. State is kept across calls in iterationCount, modelNumber,
 * modeString and m_AlignedInstances. setOptions needs -M, and the iteration step size must be set
 * before building.
 */
package weka.classifiers.meta;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import weka.classifiers.RandomizableSingleClassifierEnhancer;
import weka.classifiers.sequence.IterativeProfileHMMClassifier;
import weka.classifiers.sequence.IterativeProfileHMMClassifierSingleHMM;
import weka.classifiers.sequence.IterativeSequenceLearner;
import weka.classifiers.sequence.SequenceLearner;
import weka.classifiers.sequence.core.IllegalSymbolException;
import weka.classifiers.sequence.core.ImpossibleStateProbabilityException;
import weka.classifiers.sequence.core.InvalidStructureException;
import weka.classifiers.sequence.core.InvalidViterbiPathException;
import weka.classifiers.trees.M5P;
import weka.core.Capabilities;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Range;
import weka.core.Utils;
import weka.core.converters.ArffLoader;
import weka.filters.Filter;
import weka.filters.unsupervised.instance.RemoveWithValues;
import weka.utils.OptFileFilter;

public class IterativeHMMPropositionalizer extends RandomizableSingleClassifierEnhancer implements
		IterativeHMMClassifier<IterativeSequenceLearner> {

	private static final long serialVersionUID = -5885510190037928451L;
	/**
	 * Root of every model and ARFF path below, read from the system property hmm.modelDir with a
	 * fixed default; relation names are appended directly to it.
	 */
	private static final String Model_DIR = System.getProperty("hmm.modelDir", "/research/repository/mlgroup/modeluser/HMMProps_models/newModels/");

	/**
	 * Replaced by setOptions, by setSequenceLearner and by deserialisation in reUseModels, so its
	 * flags must be set again after each swap.
	 */
	private IterativeSequenceLearner m_sequenceLearner = new IterativeProfileHMMClassifier();
	/**
	 * Propositionalised data from the latest propositionalise call or ARFF load; the base
	 * classifier trains on it, and toString uses null to mean no propositionalisation took place.
	 */
	protected Instances m_AlignedInstances;
	/**
	 * Selected propositionalisation modes as a one-based range list such as "1,3";
	 * applyPropSettings bounds it at index 6.
	 */
	protected Range modeRange;
	protected int[] selectedMode;
	protected boolean m_reUseModels = false;
	/**
	 * Number of learner iterations run per build; defaults to 0, in which case doIterations calls
	 * next no times.
	 */
	protected int iterationStepSize;
	/**
	 * Total learner iterations so far; it persists across builds, and 0 means the learner has not
	 * been initialised yet.
	 */
	protected int iterationCount;
	protected boolean noPropositionalisation;

	/**
	 * Fold and fold count are written to each .opt file and must match exactly before a stored
	 * model is reused.
	 */
	private int actualFold;
	private int numberOfFolds;

	/**
	 * Concatenated one-based mode digits, e.g. selection {0,2} gives "13"; it names the propArffs
	 * subfolder and file suffix.
	 */
	private String modeString;
	private String modeStringCopy;

	private boolean saveAsXML;

	/**
	 * Number of the stored model in use, set by reUseModels and embedded in the propositionalised
	 * ARFF file names.
	 */
	private int modelNumber;

	/**
	 * Set by getPropositionalTestSet, so distributionForInstance passes instances straight to the
	 * base classifier instead of propositionalising each one.
	 */
	protected boolean testSetAlreadyPropositionalised;
	protected boolean splitUpPropArffs;
	private boolean firstTime;

	public int getActualFold() {

		return actualFold;
	}

	public int getNumberOfFolds() {

		return numberOfFolds;
	}

	public void setActualFold(int actualFold) {

		this.actualFold = actualFold;
	}

	public void setNumberOfFolds(int numberOfFolds) {

		this.numberOfFolds = numberOfFolds;
	}

	public String globalInfo() {
		return "";
	}

	protected String defaultClassifierString() {
		return "weka.classifiers.trees.M5P";
	}

	protected String defaultSequenceLearnerString() {
		return "weka.classifiers.sequence.ProfileHMMClassifierNumbers";
	}

	/**
	 * Default constructor.
	 */
	public IterativeHMMPropositionalizer() {
		// Same defaults as the fields; modeRange starts empty, so -M or setAttributeIndices must
		// supply modes before building.
		m_Classifier = new M5P();
		m_sequenceLearner = new IterativeProfileHMMClassifier();
		m_reUseModels = false;
		modeRange = new Range();
		iterationCount = 0;
		noPropositionalisation = false;
		saveAsXML = false;
		testSetAlreadyPropositionalised = false;
		splitUpPropArffs = false;
		firstTime = false;

	}

	/**
	 * Returns an enumeration describing the available options.
	 * 
	 * @return Enumeration of the available options.
	 */
	public Enumeration listOptions() {
		// Lists options H, U, R, M and N first, followed by every option of the superclass.
		Vector newVector = new Vector(7);

		newVector
				.addElement(new Option("\tFull class name of HMM classification algorithm to use, followed\n"
						+ "\tby HMM options.\n"
						+ "\teg: \"weka.classifiers.sequence.ProfileHMMClassifier\"", "H", 1,
						"-H <HMM specification>"));

		newVector
				.addElement(new Option(
						"\tSplits up propositionalised arff files when saving. One arff file for each mode.\n",
						"U", 0, "-U "));

		newVector.addElement(new Option("\tre-use already built HMM-models\n", "R", 0, "-R "));

		newVector.addElement(new Option("\tmodeOfProp\n", "M", 1, "-M "));
		newVector.addElement(new Option("\tno Propositionalisation, just baseline HMM Classification\n",
				"N", 0, "-N "));

		Enumeration enu = super.listOptions();
		while (enu.hasMoreElements()) {
			newVector.addElement(enu.nextElement());
		}
		return newVector.elements();
	}

	/**
	 * Parses a given list of options.
	 * 
	 * @param options
	 *            the list of options as an array of strings
	 * @exception Exception
	 *                if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {

		// Use -H option for full class name of HMM followed by options of the
		// HMM
		String hmmString = Utils.getOption('H', options);
		// The -H value is a class name followed by its options; blanking the name leaves only the
		// options for Utils.forName.
		if (hmmString.length() > 0) {
			String[] hmmSpec = Utils.splitOptions(hmmString);
			if (hmmSpec.length == 0) {
				throw new IllegalArgumentException("Invalid HMM specification string");
			}
			String hmmName = hmmSpec[0];
			hmmSpec[0] = "";
			setSequenceLearner((IterativeSequenceLearner) Utils.forName(SequenceLearner.class, hmmName,
					hmmSpec));
		} else {
			setSequenceLearner(new IterativeProfileHMMClassifier());
		}

		// Flags are read before super.setOptions so that they are removed from the array before
		// the superclass parses what is left.
		m_reUseModels = Utils.getFlag('R', options);

		splitUpPropArffs = Utils.getFlag('U', options);

		noPropositionalisation = Utils.getFlag('N', options);

		String modeList = Utils.getOption('M', options);
		// A missing or empty -M is rejected, because every build path relies on at least one
		// selected mode.
		if (modeList.length() != 0) {
			setAttributeIndices(modeList);
		} else {
			throw new IllegalArgumentException("No propositionalisation mode provided");
		}
		super.setOptions(options);

	}

	/**
	 * Gets the current settings of the classifier.
	 * 
	 * @return an array of strings suitable for passing to setOptions
	 */
	public String[] getOptions() {

		String[] superOptions = super.getOptions();
		// Seventeen spare slots cover the options below, and each unused slot is filled with an
		// empty string.
		String[] options = new String[superOptions.length + 17];

		int current = 0;

		options[current++] = "-H";
		options[current++] = "" + getSequenceLearnerSpec();

		if (m_reUseModels) {
			options[current++] = "-R";
		}

		if (splitUpPropArffs) {
			options[current++] = "-U";
		}
		if (noPropositionalisation) {
			options[current++] = "-N";
		}
		// Omitted when the range is empty; setOptions would then reject the result because -M is
		// required.
		if (!getAttributeIndices().equals("")) {
			options[current++] = "-M";
			options[current++] = getAttributeIndices();
		}

		System.arraycopy(superOptions, 0, options, current, superOptions.length);
		current += superOptions.length;
		while (current < options.length) {
			options[current++] = "";
		}
		return options;
	}

	/**
	 * Set the sequence learner to use.
	 * 
	 * @param hmm
	 *            the sequence learner to use
	 */
	public void setSequenceLearner(IterativeSequenceLearner hmm) {
		this.m_sequenceLearner = hmm;
	}

	/**
	 * Get the sequence learner used as the sequence learner.
	 * 
	 * @return the sequence learner used as the sequence learner
	 */
	public IterativeSequenceLearner getSequenceLearner() {
		return m_sequenceLearner;
	}

	protected String getSequenceLearnerSpec() {

		SequenceLearner c = getSequenceLearner();
		// Yields the class name plus joined options, the same form that -H parses back.
		if (c instanceof OptionHandler)
			return c.getClass().getName() + " "
					+ Utils.joinOptions(((OptionHandler) c).getOptions());

		return c.getClass().getName();
	}

	/**
	 * Returns the capabilities of the sequence learner (or the superclass
	 * capabilities if none is set), with all dependencies enabled.
	 * 
	 * @return the capabilities of this object
	 */
	@Override
	public Capabilities getCapabilities() {
		Capabilities result;

		if (getSequenceLearner() == null)
			result = super.getCapabilities();
		else
			result = getSequenceLearner().getCapabilities();

		// Every capability dependency is enabled on top of the sequence learner's capabilities
		// before testWithFail runs on the training data.
		for (Capabilities.Capability cap : Capabilities.Capability.values())
			result.enableDependency(cap);

		return result;
	}

	/**
	 * Builds the propositionalizer to the training data.
	 * 
	 * @param data
	 *            the instances to work on
	 * @exception Exception
	 *                if building fails
	 */
	public void buildClassifier(Instances data) throws Exception {

		if (m_Classifier == null) {
			throw new Exception("No base classifiers have been set!");
		}
		// Clearing these makes each build start fresh, so a test set propositionalised earlier is
		// not reused against a new model.
		m_AlignedInstances = null;
		testSetAlreadyPropositionalised = false;
		// Works on a copy so that deleting instances with a missing class leaves the caller's data
		// untouched.
		data = new Instances(data);
		data.deleteWithMissingClass();

		// testCapabilities
		getSequenceLearner().getCapabilities().testWithFail(data);

		if (!m_reUseModels) { // check if re-using models or not
			System.out.println("buildHMM");
			doIterations(data);

		} else {

			// Returns the number of the stored or newly written model, which then selects the
			// propositionalised ARFF file names.
			modelNumber = reUseModels(data);

			System.out.println("arff and object saved");

			if (!noPropositionalisation) {
				// Split mode handles each selected mode digit on its own, so every single mode
				// gets its own ARFF folder and file.
				if (!splitUpPropArffs) {
					reUsePropArffs(data, true);

				} else {
					// With modeString "134", the loop runs modes "1", "3" and "4" in turn;
					// modeString is then restored, while modeRange keeps the last single mode.
					modeStringCopy = modeString;
					for (int i = 0; i < modeStringCopy.length(); i++) {
						modeString = "" + modeStringCopy.charAt(i);
						resetPropSettings();
						this.setAttributeIndices(modeString);

						reUsePropArffs(data, true);

					}
					modeString = modeStringCopy;
				}

				System.out.println("prop arff saved");
			}
		}
		// propositionalization
		if (!noPropositionalisation && !splitUpPropArffs) {

			// build new classifier
			System.out.println("use second classifier");
			// testCapabilities

			getClassifier().getCapabilities().testWithFail(m_AlignedInstances);

			m_Classifier.buildClassifier(m_AlignedInstances);
		}
	}

	/**
	 * Brings the learner forward by iterationStepSize steps. For example, count 0 and step 5
	 * initialise the learner, call next(1) to next(5) and leave the count at 5.
	 */
	private void doIterations(Instances data) throws Exception, IllegalSymbolException,
			InvalidStructureException, InvalidViterbiPathException,
			ImpossibleStateProbabilityException {
		// build HMM Classifier
		if (!noPropositionalisation) {

			// Initialisation and flag setup happen only on the first call; later calls continue
			// training the same learner.
			if (iterationCount == 0) {
				// init HMM classifier
				m_sequenceLearner.initClassifier(data);
				applyPropSettings();
			}
			for (int i = 0; i < iterationStepSize; i++) {
				iterationCount++;
				m_sequenceLearner.next(iterationCount);
			}

			// propositionalization
			System.out.println("do prop");
			// Propositionalises with the learner's current flags, as set by applyPropSettings.
			m_AlignedInstances = m_sequenceLearner.propositionalise(data);
		} else {
			// Runs the same iterations without propositionalising, since -N classifies with the
			// HMMs alone.
			if (iterationCount == 0) {
				// init HMM classifier
				m_sequenceLearner.initClassifier(data);
				applyPropSettings();
			}
			for (int i = 0; i < iterationStepSize; i++) {
				iterationCount++;
				m_sequenceLearner.next(iterationCount);
			}

		}
	}

	/**
	 * Propositionalizes the given test set using the current HMM settings, or
	 * re-uses stored propositionalized test data if available.
	 * 
	 * @return the propositionalized Instances, or the given test data if no
	 *         single propositionalized set is kept
	 */
	public Instances getPropositionalTestSet(Instances testData) throws IllegalSymbolException,
			InvalidStructureException, InvalidViterbiPathException,
			ImpossibleStateProbabilityException, IOException {
		// Each single mode is propositionalised or loaded from its own folder as test data, and
		// the flags are reset after each one.
		if (splitUpPropArffs) {

			modeStringCopy = modeString;
			for (int i = 0; i < modeStringCopy.length(); i++) {
				modeString = "" + modeStringCopy.charAt(i);
				resetPropSettings();
				this.setAttributeIndices(modeString);
				reUsePropArffs(testData, false);
				resetPropSettings();
			}
			modeString = modeStringCopy;

		} else if (!noPropositionalisation) {
			reUsePropArffs(testData, false);
		}

		// Set on every path; distributionForInstance only reads it when neither split mode nor -N
		// is active.
		testSetAlreadyPropositionalised = true;
		if (splitUpPropArffs || noPropositionalisation)
			return testData;

		return m_AlignedInstances;
	}

	/**
	 * Loads the propositionalised ARFF for the current modeString and modelNumber if one exists,
	 * otherwise propositionalises the data and writes it; train chooses between plain and "test_"
	 * file names.
	 */
	private void reUsePropArffs(Instances data, boolean train) throws IllegalSymbolException,
			InvalidStructureException, InvalidViterbiPathException,
			ImpossibleStateProbabilityException, IOException {

		// Throws IOException if the relation name resolves outside Model_DIR, before any directory
		// is built from it.
		checkRelationName(data.relationName());
		String dirName = "";
		int modelLength = m_sequenceLearner.getRestrictMatchColumns();
		int sampleMethod = m_sequenceLearner.getSampleMethod();
		String length = "", sample = "";
		// A model length of -1 becomes "f" in the path; a sample method of 1 becomes "sampleUNI",
		// any other value k becomes "samplek", and -1 drops that path part.
		if (modelLength == -1) {
			length = "f";
		} else {
			length = modelLength + "";
		}
		if (sampleMethod == -1) {
			sample = null;
		} else {
			if (sampleMethod == 1) {
				sample = "sampleUNI";
			} else {
				sample = "sample" + sampleMethod;
			}
		}
		File dir;
		if (!(m_sequenceLearner instanceof IterativeProfileHMMClassifierSingleHMM)) {
			if (sampleMethod == -1) {
				// For example, relation abc, length 50, sample method 2 and modes "23" give
				// Model_DIR/abc/bc/l50/sample2/propArffs/23/.
				dir = new File(Model_DIR + data.relationName() + "/bc" + "/l" + length + "/"
						+ "propArffs/" + modeString + "/");
				dirName = Model_DIR + data.relationName() + "/bc" + "/l" + length + "/"
						+ "propArffs/" + modeString + "/";

			} else {
				dir = new File(Model_DIR + data.relationName() + "/bc" + "/l" + length + "/" + sample
						+ "/propArffs/" + modeString + "/");
				dirName = Model_DIR + data.relationName() + "/bc" + "/l" + length + "/" + sample
						+ "/propArffs/" + modeString + "/";

			}
		} else {
			// A learner that keeps one class stores its data under oneClass_<index>, or
			// oneClass_all when the index is -1, and the sample method plays no part.
			int classIndex = ((IterativeProfileHMMClassifierSingleHMM) m_sequenceLearner)
					.getClassIndexToKeep();

			String classNumber;
			if (classIndex == -1) {
				classNumber = "all";
			} else {
				classNumber = classIndex + "";
			}
			dir = new File(Model_DIR + data.relationName() + "/oneClass_" + classNumber + "/l"
					+ length + "/" + "propArffs/" + modeString + "/");
			dirName = Model_DIR + data.relationName() + "/oneClass_" + classNumber + "/l" + length
					+ "/propArffs/" + modeString + "/";
		}
		// A new folder cannot hold stored data yet, so the data is propositionalised and written
		// at once.
		if (!dir.exists()) {

			dir.mkdirs();
			if (train) {
				writePropInstances(modeString, data, dirName);
			} else {
				writePropInstances(modeString, data, dirName + "test_");
			}
		} else {
			// Test files share the folder and differ only by the "test_" prefix, which is added
			// here before both the lookup and the write.
			if (!train)
				dirName = dirName + "test_";
			File arff = new File(dirName + "model_prop_" + modelNumber + "_" + modeString + ".arff");

			// The plain .arff is tried first and the .arff.gz second.
			if (!arff.exists()) {
				arff = new File(dirName + "model_prop_" + modelNumber + "_" + modeString + ".arff.gz");
			}

			if (arff.exists()) {

				// re-use propositionalized instances

				System.out.println("re-use prop");
				ArffLoader loader = new ArffLoader();
				loader.setFile(arff);
				m_AlignedInstances = loader.getDataSet();
				// The class is taken to be the last attribute of the stored propositionalised
				// data.
				m_AlignedInstances.setClassIndex(m_AlignedInstances.numAttributes() - 1);

				// Loading skips propositionalise, so the learner's mode flags are set here to
				// match the loaded data.
				applyPropSettings();

			} else {
				writePropInstances(modeString, data, dirName);
			}
		}

	}

	private void writePropInstances(String modeString, Instances data, String dirName)
			throws IllegalSymbolException, InvalidStructureException, InvalidViterbiPathException,
			ImpossibleStateProbabilityException, IOException {
		// propositionalization
		System.out.println("do prop");
		// The flags are rebuilt from modeRange, which also resets modeString; in split mode it
		// already holds the single mode.
		applyPropSettings();
		m_AlignedInstances = m_sequenceLearner.propositionalise(data);

		// write propositionalized data to dir

		m_AlignedInstances.setRelationName(m_AlignedInstances.relationName() + "-" + modeString);

		// Any gzipped copy is deleted so that a later lookup, which tries the plain file first,
		// does not fall back on the stale .gz version.
		File arff = new File(dirName + "model_prop_" + modelNumber + "_" + modeString + ".arff.gz");
		if (arff.exists()) {
			arff.delete();
		}

		arff = new File(dirName + "model_prop_" + modelNumber + "_" + modeString + ".arff");

		if (!arff.exists())
			arff.createNewFile();
		// FileWriter truncates the file, so a previous ARFF with the same model number and mode is
		// overwritten.
		BufferedWriter outSpec = new BufferedWriter(new FileWriter(dirName + "model_prop_"
				+ modelNumber + "_" + modeString + ".arff"));
		outSpec.write(m_AlignedInstances.toString());
		outSpec.flush();
		outSpec.close();
	}

	/**
	 * Maps each selected mode index to learner flags. Index 0 turns basic features on, 1 Viterbi
	 * probabilities, 2 forward probabilities, 3 all-probabilities alongside the others and 4
	 * all-probabilities only. Index 5 and 6 only add their digit to modeString.
	 */
	private void applyPropSettings() {
		// set propOptions
		modeString = "";
		// Clearing all flags first means only the current selection decides the learner's output;
		// noBasic is then set to true unless mode index 0 is chosen.
		resetPropSettings();
		modeRange.setUpper(6);
		selectedMode = modeRange.getSelection();
		m_sequenceLearner.setNoBasic(true);
		for (int i = 0; i < selectedMode.length; i++) {
			int currentMode = selectedMode[i];
			// Compound assignment adds the int first, so index 2 appends "3".
			modeString += currentMode + 1;
			if (currentMode == 0) {
				m_sequenceLearner.setNoBasic(false);
			}

			if (currentMode == 1) {
				m_sequenceLearner.setViterbiProb(true);
			}
			if (currentMode == 2) {

				m_sequenceLearner.setFwdProb(true);
			}
			// Modes 3 and 4 exclude each other: whichever comes second sees all-probabilities
			// already set and throws.
			if (currentMode == 3) {
				// check for compatibility
				if (m_sequenceLearner.isAllProb() || m_sequenceLearner.isAllProbOnly()) {
					throw new IllegalArgumentException("Incompatible modes");
				}
				m_sequenceLearner.setAllProb(true);
				m_sequenceLearner.setAllProbOnly(false);
			}
			if (currentMode == 4) {

				if (m_sequenceLearner.isAllProb()) {
					throw new IllegalArgumentException("Incompatible modes");
				}
				m_sequenceLearner.setAllProb(true);
				m_sequenceLearner.setAllProbOnly(true);

			}
		}
	}

	/**
	 * Both paths are made canonical so that ".." parts and links are resolved before the prefix
	 * comparison; a name such as "../x" fails the check.
	 */
	private static void checkRelationName(String relationName) throws IOException {
		File base = new File(Model_DIR).getCanonicalFile();
		File target = new File(base, relationName).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Relation name leads outside the model directory: "
					+ relationName);
		}
	}

	/**
	 * Turns off every feature flag, including path log scores, which no mode sets again.
	 */
	private void resetPropSettings() {
		m_sequenceLearner.setAllProb(false);
		m_sequenceLearner.setAllProbOnly(false);
		m_sequenceLearner.setFwdProb(false);
		m_sequenceLearner.setNoBasic(false);
		m_sequenceLearner.setViterbiProb(false);
		m_sequenceLearner.setNoPathLogScores(false);
	}

	public double[] distributionForInstance(Instance instance) throws Exception {

		if (!noPropositionalisation) {
			if (!splitUpPropArffs) {
				// If the test set has not been propositionalised in bulk, each instance is
				// converted through the learner before it reaches the base classifier.
				if (!testSetAlreadyPropositionalised) {
					// propositionalize
					return m_Classifier.distributionForInstance(m_sequenceLearner
							.propositionaliseTestInstance(instance));
				} else {
					return m_Classifier.distributionForInstance(instance);
				}
			} else {
				// Split mode trains no base classifier, so the sequence learner classifies
				// directly, as with -N.
				return m_sequenceLearner.distributionForInstance(instance);
			}

		}
		return m_sequenceLearner.distributionForInstance(instance);
	}

	/**
	 * Finds a stored learner whose options, iteration count, fold, fold count, seed and training
	 * data all match, deserialises it and returns its number. Otherwise it trains and saves a new
	 * model and returns the next number from models.num.
	 */
	private int reUseModels(Instances actualInstances) throws Exception {

		String relationName = actualInstances.relationName();
		checkRelationName(relationName);

		String dirName;

		int modelLength = m_sequenceLearner.getRestrictMatchColumns();
		int sampleMethod = m_sequenceLearner.getSampleMethod();
		String length = "", sample = "";
		if (modelLength == -1) {
			length = "f";
		} else {
			length = modelLength + "";
		}
		if (sampleMethod == -1) {
			sample = null;
		} else {
			if (sampleMethod == 1) {
				sample = "sampleUNI";
			} else {
				sample = "sample" + sampleMethod;
			}
		}

		if (!(m_sequenceLearner instanceof IterativeProfileHMMClassifierSingleHMM)) {
			if (sampleMethod == -1) {
				dirName = Model_DIR + relationName + "/bc" + "/l" + length + "/";
			} else {
				dirName = Model_DIR + relationName + "/bc" + "/l" + length + "/" + sample + "/";
			}

		} else {
			int classIndex = ((IterativeProfileHMMClassifierSingleHMM) m_sequenceLearner)
					.getClassIndexToKeep();
			if (modelLength == -1) {
				length = "f";
			} else {
				length = modelLength + "";
			}
			String classNumber;
			if (classIndex == -1) {
				classNumber = "all";
			} else {
				classNumber = classIndex + "";
			}
			dirName = Model_DIR + relationName + "/oneClass_" + classNumber + "/l" + length + "/";

			// adjust data if en-bloc test and test one single class
			int index = ((IterativeProfileHMMClassifierSingleHMM) m_sequenceLearner)
					.getClassIndexToKeep();
			// For a kept class index of 2, the RemoveWithValues options become "-L 3 -C <class>+1
			// -V", and the inverted match keeps only instances of that class value.
			if (index >= 0) {

				RemoveWithValues filter = new RemoveWithValues();
				String[] options = new String[5];
				options[0] = "-L";
				options[1] = (index + 1) + "";
				options[2] = "-C";
				options[3] = (actualInstances.classIndex() + 1) + "";
				options[4] = "-V";
				filter.setInputFormat(actualInstances);
				filter.setOptions(options);
				actualInstances = Filter.useFilter(actualInstances, filter);
				// The filtered result is copied and renamed back to the original relation, because
				// the stored-data comparison and the directory paths use this name.
				actualInstances = new Instances(actualInstances);
				actualInstances.setRelationName(relationName);
			}
		}

		File searchPath = new File(dirName);
		// With no folder for this configuration, this is the first model and it is saved as number
		// 1.
		if (!searchPath.exists()) {
			System.out.println("buildHMM");
			doIterations(actualInstances);
			writeModels(actualInstances, 1);
			System.out.println("model written");
			return 1;
		}

		String hmmOptions = "";
		// Takes the value that follows -H in getOptions, i.e. the learner's class name and
		// options.
		for (int i = 0; i < this.getOptions().length; i++) {

			if (getOptions()[i] != null && getOptions()[i].equals("-H")) {
				hmmOptions = getOptions()[++i];
				break;
			}
		}
		// strip the -Y option, as writeModels does
		hmmOptions = hmmOptions.replaceAll("-Y -?\\d", "");

		// test if models already exist
		File dir;
		if (!(m_sequenceLearner instanceof IterativeProfileHMMClassifierSingleHMM)) {

			if (sampleMethod == -1) {
				dir = new File(Model_DIR + relationName + "/bc" + "/l" + length + "/"
						+ "iterativeOpts/");
			} else {
				dir = new File(Model_DIR + relationName + "/bc" + "/l" + length + "/" + sample + "/"
						+ "iterativeOpts/");
			}
		} else {

			modelLength = m_sequenceLearner.getRestrictMatchColumns();
			int classIndex = ((IterativeProfileHMMClassifierSingleHMM) m_sequenceLearner)
					.getClassIndexToKeep();
			if (modelLength == -1) {
				length = "f";
			} else {
				length = modelLength + "";
			}
			String classNumber;
			if (classIndex == -1) {
				classNumber = "all";
			} else {
				classNumber = classIndex + "";
			}

			dir = new File(Model_DIR + relationName + "/oneClass_" + classNumber + "/l" + length
					+ "/" + "iterativeOpts/");
		}
		// get opt files
		OptFileFilter filter = new OptFileFilter();
		// A null listing means the folder is missing or unreadable, and the code falls through to
		// training a new model.
		File[] files = dir.listFiles(filter);
		if (files != null) {

			for (int i = 0; i < files.length; i++) {
				// read file -> hmmOpt, iteration, actualFold, numberOfFold,
				// seed
				BufferedReader inNum = new BufferedReader(new FileReader(files[i]));
				String spec;
				int iterationNumberFile, actualFoldFile, numberOfFoldsFile, seedFile;
				try {
					spec = inNum.readLine();
					String iterationSpec = inNum.readLine();
					// The five lines are read in the order writeModels writes them; a line that is
					// not a number throws NumberFormatException.
					iterationNumberFile = Integer.parseInt(iterationSpec);
					String actualFoldSpec = inNum.readLine();
					actualFoldFile = Integer.parseInt(actualFoldSpec);
					String numberOfFoldsSpec = inNum.readLine();
					numberOfFoldsFile = Integer.parseInt(numberOfFoldsSpec);
					String seedSpec = inNum.readLine();
					seedFile = Integer.parseInt(seedSpec);
				} finally {
					inNum.close();
				}

				// The stored iteration count must equal the count this build would reach: stored
				// 10 matches a current count of 5 with step 5.
				if (spec.equals(hmmOptions)
						&& iterationNumberFile == getIterationCount() + getIterationStepSize()
						&& actualFoldFile == getActualFold()
						&& numberOfFoldsFile == getNumberOfFolds() && seedFile == getSeed()) {
					String determineNumber = files[i].getName();
					// The number lies between the last underscore and the last dot, so
					// "model_7.opt" gives "7".
					determineNumber = determineNumber.substring(
							determineNumber.lastIndexOf("_") + 1, determineNumber.lastIndexOf("."));
					File arff = new File(dirName + "model_" + determineNumber + ".arff.gz");
					if (!arff.exists()) {
						arff = new File(dirName + "model_" + determineNumber + ".arff");
					}
					ArffLoader loader = new ArffLoader();
					loader.setFile(arff);
					Instances loadedInstances = loader.getDataSet();
					loadedInstances.setClassIndex(actualInstances.classIndex());

					// Value-by-value comparison: numeric attributes are compared as doubles, all
					// others by their string value, and the first difference rejects this
					// candidate.
					if (loadedInstances.equalHeaders(actualInstances)
							&& loadedInstances.numInstances() == actualInstances.numInstances()) {
						Instance actual, loaded;

						// test data
						boolean equals = true;
						int j = 0, k = 0;
						for (j = 0; j < loadedInstances.numInstances(); j++) {
							loaded = loadedInstances.instance(j);
							actual = actualInstances.instance(j);

							for (k = 0; k < loaded.numAttributes(); k++) {
								if (loaded.attribute(k).isNumeric()) {
									if (loaded.value(k) != actual.value(k)) {
										equals = false;
										break;
									}
								} else {
									if (!loaded.stringValue(k).equals(actual.stringValue(k))) {
										equals = false;
										break;
									}
								}

							}
							if (!equals) {
								break;
							}
						}

						if (equals) {
							System.out.println("re-use model");
							// so SequenceLearner may be reuse
							try (FileInputStream fis = new FileInputStream(dirName + "model_"
									+ determineNumber + ".obj");
									ObjectInputStream ois = new ObjectInputStream(fis)) {
								// The whole learner is replaced, so its flags come from the stored
								// object rather than from setOptions.
								m_sequenceLearner = (IterativeProfileHMMClassifier) ois.readObject();
							}
							System.gc();

							// A fresh propositionalizer has no modeString yet, so it is rebuilt
							// from modeRange without touching the loaded learner's flags.
							if (iterationCount == 0) {
								getPropSettings();
							}

							// Jumps the count to the stored value, which puts the next build's
							// search one step block further on.
							iterationCount = iterationNumberFile;

							return Integer.parseInt(determineNumber);
						}
					}
				}
			}
		}

		System.out.println("buildHMM");
		// no model/arff found
		// build HMM Classifier
		doIterations(actualInstances);

		// write models to dir;
		// find out models.num
		BufferedReader inNum = new BufferedReader(new FileReader(dirName + "models" + ".num"));
		int modelNumber;
		try {
			// The last number used is read from models.num and incremented to get the new model's
			// number.
			modelNumber = Integer.parseInt(inNum.readLine());
			modelNumber++;
		} finally {
			inNum.close();
		}

		writeModels(actualInstances, modelNumber);

		return modelNumber;
	}

	/**
	 * Computes modeString from modeRange just as applyPropSettings does, but leaves the learner's
	 * flags alone.
	 */
	private void getPropSettings() {
		// set propOptions
		modeString = "";
		modeRange.setUpper(6);
		selectedMode = modeRange.getSelection();
		for (int i = 0; i < selectedMode.length; i++) {
			int currentMode = selectedMode[i];
			modeString += currentMode + 1;

		}

	}

	/**
	 * Saves a model under its number: an .opt file with five lines (HMM spec, iteration count,
	 * fold, fold count, seed), models.num, the training ARFF and the serialised learner.
	 */
	private void writeModels(Instances actualInstances, int modelNumber) throws Exception {

		String relationName = actualInstances.relationName();
		checkRelationName(relationName);

		String hmmOptions = "";

		int modelLength = m_sequenceLearner.getRestrictMatchColumns();
		int sampleMethod = m_sequenceLearner.getSampleMethod();
		String length = "", sample = "";
		if (modelLength == -1) {
			length = "f";
		} else {
			length = modelLength + "";
		}
		if (sampleMethod == -1) {
			sample = null;
		} else {
			if (sampleMethod == 1) {
				sample = "sampleUNI";
			} else {
				sample = "sample" + sampleMethod;
			}
		}

		// save dir;
		File dir;

		if (!(m_sequenceLearner instanceof IterativeProfileHMMClassifierSingleHMM)) {

			if (sampleMethod == -1) {
				dir = new File(Model_DIR + relationName + "/bc" + "/l" + length + "/"
						+ "iterativeOpts/");
			} else {
				dir = new File(Model_DIR + relationName + "/bc" + "/l" + length + "/" + sample + "/"
						+ "iterativeOpts/");
			}
		} else {

			modelLength = m_sequenceLearner.getRestrictMatchColumns();
			int classIndex = ((IterativeProfileHMMClassifierSingleHMM) m_sequenceLearner)
					.getClassIndexToKeep();
			if (modelLength == -1) {
				length = "f";
			} else {
				length = modelLength + "";
			}
			String classNumber;
			if (classIndex == -1) {
				classNumber = "all";
			} else {
				classNumber = classIndex + "";
			}

			dir = new File(Model_DIR + relationName + "/oneClass_" + classNumber + "/l" + length
					+ "/" + "iterativeOpts/");
		}
		// Creating iterativeOpts also creates every parent folder that the ARFF and .obj files
		// need.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// extract the HMM options
		for (int i = 0; i < getOptions().length; i++) {

			if (getOptions()[i] != null && getOptions()[i].equals("-H")) {
				hmmOptions = getOptions()[++i];
				break;
			}
		}

		// strip the -Y option
		hmmOptions = hmmOptions.replaceAll("-Y -?\\d", "");
		String dirName;
		if (!(m_sequenceLearner instanceof IterativeProfileHMMClassifierSingleHMM)) {
			if (sampleMethod == -1) {
				dirName = Model_DIR + relationName + "/bc" + "/l" + length + "/";
			} else {
				dirName = Model_DIR + relationName + "/bc" + "/l" + length + "/" + sample + "/";
			}

		} else {
			modelLength = m_sequenceLearner.getRestrictMatchColumns();
			int classIndex = ((IterativeProfileHMMClassifierSingleHMM) m_sequenceLearner)
					.getClassIndexToKeep();
			if (modelLength == -1) {
				length = "f";
			} else {
				length = modelLength + "";
			}
			String classNumber;
			if (classIndex == -1) {
				classNumber = "all";
			} else {
				classNumber = classIndex + "";
			}
			dirName = Model_DIR + relationName + "/oneClass_" + classNumber + "/l" + length + "/";
		}
		// save options in file
		File opt = new File(dirName + "iterativeOpts/" + "model_" + modelNumber + ".opt");
		if (!opt.exists()) {
			opt.createNewFile();
		}

		BufferedWriter outSpec = new BufferedWriter(new FileWriter(dirName + "iterativeOpts/"
				+ "model_" + modelNumber + ".opt"));
		// The iteration count written is the one after doIterations, which is the value
		// reUseModels compares against count plus step.
		outSpec.write(hmmOptions + "\n");
		outSpec.write(getIterationCount() + "\n");
		outSpec.write(getActualFold() + "\n");
		outSpec.write(getNumberOfFolds() + "\n");
		outSpec.write(getSeed() + "");

		outSpec.flush();
		outSpec.close();

		// update models.num
		File num = new File(dirName + "models" + ".num");
		if (!num.exists()) {
			num.createNewFile();
		}
		// FileWriter truncates models.num, so it always holds only the latest model number.
		outSpec = new BufferedWriter(new FileWriter(dirName + "models" + ".num"));
		outSpec.write(modelNumber + "");
		outSpec.flush();
		outSpec.close();

		// save arff
		File arff = new File(dirName + "model_" + modelNumber + ".arff.gz");
		if (arff.exists()) {
			arff.delete();
		}

		arff = new File(dirName + "model_" + modelNumber + ".arff");

		if (!arff.exists())
			arff.createNewFile();
		outSpec = new BufferedWriter(new FileWriter(dirName + "model_" + modelNumber + ".arff"));
		// A one-class learner stores its own one-class ARFF, and reUseModels later compares that
		// stored data with the filtered training data.
		if (!(m_sequenceLearner instanceof IterativeProfileHMMClassifierSingleHMM)) {
			outSpec.write(actualInstances.toString());
		} else {
			outSpec.write(((IterativeProfileHMMClassifierSingleHMM) m_sequenceLearner)
					.getOneClassClassificationArff().toString());
		}
		outSpec.flush();
		outSpec.close();
		// The learner is serialised last; reUseModels reads it back and casts it to
		// IterativeProfileHMMClassifier.
		try (FileOutputStream fos = new FileOutputStream(dirName + "model_" + modelNumber + ".obj");
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(m_sequenceLearner);// write object

			oos.flush();
		}
	}

	public boolean getReUse() {
		return m_reUseModels;
	}

	public void setReUse(boolean flag) {
		this.m_reUseModels = flag;
	}

	/**
	 * Returns the tip text for this property
	 * 
	 * @return tip text for this property suitable for displaying in the
	 *         explorer/experimenter gui
	 */
	public String reUseTipText() {
		return "Re-uses already built HMM models";
	}

	/**
	 * Returns a description of the classifier.
	 * 
	 * @return a description of the classifier as a string.
	 */

	@Override
	public String toString() {
		// Null aligned data means only the HMMs are used, so just the learner's description is
		// returned.
		if (m_AlignedInstances == null) {
			return "No Propositionalisation\n" + "Classification using the PHMM(s):\n"
					+ m_sequenceLearner.toString();
		} else {
			String result = "HMMPropositionalizer using " + getClassifierSpec()
					+ " on data propositionalized through " + getSequenceLearnerSpec() + "\n\n"
					+ "Propositionalized Instances Summary:\n"
					+ m_AlignedInstances.toSummaryString() + "\n\n" + "Classifier Model\n"
					+ m_Classifier.toString();

			// Debug output gives the full summary; otherwise only attribute and instance counts,
			// the learner and any parameter-selection summary are shown.
			if (getDebug()) {
				return result;
			} else {

				String addInfo = "";
				if (m_Classifier instanceof CVParameterSelectionAUC) {
					addInfo = ((CVParameterSelectionAUC) m_Classifier).toSummaryString();
				}
				if (m_Classifier instanceof CVParameterSelectionAUCMulti) {
					addInfo = ((CVParameterSelectionAUCMulti) m_Classifier).toSummaryString();
				}

				return "Propositionalized Instances Short Summary:\n" + "number of attributes:\t"
						+ m_AlignedInstances.numAttributes() + "\n" + "number of instances:\t"
						+ m_AlignedInstances.numInstances() + "\n" + m_sequenceLearner.toString()
						+ "\n" + addInfo;
			}
		}

	}

	/**
	 * Returns the tip text for this property
	 * 
	 * @return tip text for this property suitable for displaying in the
	 *         explorer/experimenter gui
	 */
	public String sequenceLearnerTipText() {
		return "The HMM model";
	}

	/**
	 * Get the index used as the attribute index.
	 * 
	 * @return the index used as the attribute index
	 */
	public String getAttributeIndices() {

		return modeRange.getRanges();
	}

	/**
	 * Set the attribute index to use for propositionalization
	 * 
	 * @param rangeList
	 *            the range of indices to use.
	 */
	public void setAttributeIndices(String rangeList) {
		modeRange.setRanges(rangeList);
	}

	/**
	 * Set the indices.
	 * 
	 * @param fa
	 *            an array of indices
	 */
	public void setAttributeIndicesArray(int[] fa) {
		// Turns zero-based indices into a range list, e.g. {0,2} becomes "1,3".
		setAttributeIndices(Range.indicesToRangeList(fa));
	}

	/**
	 * Main method for testing this class.
	 */
	public static void main(String[] argv) {
		runClassifier(new IterativeHMMPropositionalizer(), argv);
	}

	public String getRevision() {
		return "1.0";
	}

	public int getIterationStepSize() {
		return iterationStepSize;
	}

	public void setIterationStepSize(int iterationStepSize) {
		this.iterationStepSize = iterationStepSize;
	}

	/**
	 * Delegates to the learner; callers can use it to decide whether to run another step block.
	 */
	public boolean hmmsConverged() {
		return m_sequenceLearner.fullyConverged();
	}

	public int getIterationCount() {
		return iterationCount;
	}

	public boolean isNoPropositionalisation() {
		return noPropositionalisation;
	}

	public void setNoPropositionalisation(boolean noPropositionalisation) {
		this.noPropositionalisation = noPropositionalisation;
	}

	public boolean isSaveAsXML() {
		return saveAsXML;
	}

	public void setSaveAsXML(boolean saveAsXML) {
		this.saveAsXML = saveAsXML;
	}

	public boolean isSplitUpPropArffs() {
		return splitUpPropArffs;
	}

	public void setSplitUpPropArffs(boolean splitUpPropArffs) {
		this.splitUpPropArffs = splitUpPropArffs;
	}

	public boolean isFirstTime() {
		return firstTime;
	}

	public void setFirstTime(boolean firstTime) {
		this.firstTime = firstTime;
	}

}
