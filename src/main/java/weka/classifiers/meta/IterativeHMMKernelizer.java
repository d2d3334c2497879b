/*
 * Trains a profile-HMM sequence learner in steps and, unless propositionalisation is switched off,
 * turns each sequence into a fixed-length vector of the learner's sufficient statistics, on which
 * a second Weka classifier (SMO by default) is built. Every buildClassifier call advances the HMM
 * by iterationStepSize training iterations and keeps iterationCount across calls, so repeated
 * builds continue from the learner's current state. With re-use on, models are cached in a
 * directory built from the relation name, the class kept and the model length. An .opt file
 * records options, iteration count, fold, fold count and seed, models.num holds the last model
 * number, and model_N.arff and model_N.obj hold the data and the serialized learner. Predictions
 * either propositionalise each instance on the fly or, after getPropositionalTestSet, take already
 * propositionalised instances directly.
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
import weka.classifiers.functions.SMO;
import weka.classifiers.sequence.IterativeProfileHMMClassifierSingleHMM;
import weka.classifiers.sequence.SequenceLearner;
import weka.classifiers.sequence.core.IllegalSymbolException;
import weka.classifiers.sequence.core.ImpossibleStateProbabilityException;
import weka.classifiers.sequence.core.InvalidStructureException;
import weka.classifiers.sequence.core.InvalidViterbiPathException;
import weka.classifiers.sequence.core.NumericStabilityException;
import weka.core.Capabilities;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.core.converters.ArffLoader;
import weka.filters.Filter;
import weka.filters.unsupervised.instance.RemoveWithValues;
import weka.utils.OptFileFilter;

public class IterativeHMMKernelizer extends RandomizableSingleClassifierEnhancer implements
		IterativeHMMClassifier<IterativeProfileHMMClassifierSingleHMM> {
	/**
	 * Root of the model cache, read from the hmm.modelDir system property. It is joined to the
	 * relation name with no separator added, so the value must end with one for the cache
	 * directories to lie inside it.
	 */
	private final static String Model_DIR = System.getProperty("hmm.modelDir", "/set/appropriate/path");
	/** for serialization */
	private static final long serialVersionUID = -5885510190237928451L;

	/** sequence learner model */
	private IterativeProfileHMMClassifierSingleHMM m_sequenceLearner = new IterativeProfileHMMClassifierSingleHMM();

	/** Saves the propositionalised instances. */
	protected Instances m_AlignedInstances;

	/** re-use already built models */
	protected boolean m_reUseModels = false;

	/** set through hand to control the iterative HMM Classification */
	protected int iterationStepSize;

	/** set automatically */
	protected int iterationCount;

	/** no propositionalisation is used */
	protected boolean noKernelClassification;

	
	/**
	 * Fold index and fold count supplied by the caller; both are written into each .opt file and
	 * both must match before a cached model is re-used.
	 */
	private int actualFold;
	private int numberOfFolds;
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

	/**
	 * Returns a string describing this classifier.
	 * 
	 * @return a description of the classifier suitable for displaying in the
	 *         explorer/experimenter gui
	 */
	public String globalInfo() {
		return "";
	}

	/**
	 * String describing default classifier.
	 * 
	 * @return the default classifier classname
	 */
	protected String defaultClassifierString() {

		return "weka.classifiers.functions.SMO";
	}

	/**
	 * String describing default sequence learner.
	 * 
	 * @return the default sequence learner classname
	 */
	protected String defaultSequenceLearnerString() {

		return "weka.classifiers.sequence.ProfileHMMClassifierNumbers";
	}

	/**
	 * Default constructor specifying SMO and IterativeProfileHMMClassifierSingleHMM
	 * as the classifier and model
	 */
	public IterativeHMMKernelizer() {

		// An iterationCount of 0 makes the next doIterations call initialise the learner on the
		// data before training it.
		m_Classifier = new SMO();
		m_sequenceLearner = new IterativeProfileHMMClassifierSingleHMM();
		m_reUseModels = false;
		iterationCount = 0;
		noKernelClassification = false;
		testSetAlreadyPropositionalised = false;
		firstTime = false;
	}

	/**
	 * Returns an enumeration describing the available options.
	 * 
	 * @return an enumeration of all the available options.
	 */
	public Enumeration listOptions() {

		// The capacity is only an initial size; the -H, -R and -N entries come first, followed by
		// every superclass option.
		Vector newVector = new Vector(7);

		newVector
				.addElement(new Option(
						"\tFull class name of HMM classification algorithm to use, followed\n"
								+ "\tby HMM options.\n"
								+ "\teg: \"weka.classifiers.sequence.ProfileHMMClassifier\"",
						"H", 1, "-H <HMM specification>"));

		newVector
				.addElement(new Option("\tre-use already built HMM-models\n", "R",
						0, "-R "));

		newVector
				.addElement(new Option(
						"\tno Propositionalisation, just baseline HMM Classification\n",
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
	 * @param options the list of options as an array of strings
	 * @exception Exception if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {

		// The -H value holds a class name followed by that learner's own options. For example,
		// "weka.classifiers.sequence.IterativeProfileHMMClassifierSingleHMM -Y 3" splits into the
		// name and the tokens "-Y" and "3".
		String hmmString = Utils.getOption('H', options);
		if (hmmString.length() > 0) {
			String[] hmmSpec = Utils.splitOptions(hmmString);
			if (hmmSpec.length == 0) {
				throw new IllegalArgumentException(
						"Invalid HMM specification string");
			}
			String hmmName = hmmSpec[0];
			// The name slot is blanked so that only the learner's options reach the new instance.
			hmmSpec[0] = "";
			// Utils.forName rejects a class that is not assignable to
			// IterativeProfileHMMClassifierSingleHMM, so -H can only name that class or a subclass
			// of it.
			setSequenceLearner((IterativeProfileHMMClassifierSingleHMM) Utils
					.forName(IterativeProfileHMMClassifierSingleHMM.class,
							hmmName, hmmSpec));
		} else {
			// Without -H, any learner set earlier is replaced by a default one.
			setSequenceLearner(new IterativeProfileHMMClassifierSingleHMM());
		}

		// getFlag removes -R and -N from the array, so the superclass parser never sees them; each
		// defaults to false when absent.
		m_reUseModels = Utils.getFlag('R', options);
		noKernelClassification = Utils.getFlag('N', options);
		super.setOptions(options);
	}

	/**
	 * Gets the current settings of the HMMClassifier object.
	 * 
	 * @return an array of strings suitable for passing to setOptions
	 */
	public String[] getOptions() {
		String[] superOptions = super.getOptions();
		// Leaves 17 slots beyond the superclass options. The -H pair and the optional -R and -N
		// use at most four of them, and every slot left over is filled with an empty string.
		String[] options = new String[superOptions.length + 17];

		int current = 0;

		options[current++] = "-H";
		// The class name and its joined options go into one element. reUseModels and writeModels
		// read this back as the element that follows "-H".
		options[current++] = "" + getSequenceLearnerSpec();

		if (m_reUseModels) {
			options[current++] = "-R";
		}
		if (noKernelClassification) {
			options[current++] = "-N";
		}

		System.arraycopy(superOptions, 0, options, current, superOptions.length);

		current += superOptions.length;
		while (current < options.length) {
			options[current++] = "";
		}
		return options;
	}

	/**
	 * Set the sequencelearner used in the classification.
	 * 
	 * @param hmm the ProfileHMMModel
	 */
	public void setSequenceLearner(IterativeProfileHMMClassifierSingleHMM hmm) {

		m_sequenceLearner = hmm;
	}

	/**
	 * Gets the sequencelearner model used.
	 * 
	 * @return the sequencelearner to use
	 */
	public IterativeProfileHMMClassifierSingleHMM getSequenceLearner() {

		return m_sequenceLearner;
	}

	/**
	 * Gets the sequencelearner specification string, which contains the class
	 * name of the sequencelearner algorithm and any options to the learner.
	 * 
	 * @return the sequencelearner string.
	 */
	protected String getSequenceLearnerSpec() {

		// A learner that takes no options is described by its class name alone.
		SequenceLearner c = getSequenceLearner();
		if (c instanceof OptionHandler) {
			return c.getClass().getName() + " "
					+ Utils.joinOptions(((OptionHandler) c).getOptions());
		}
		return c.getClass().getName();
	}

	/**
	 * Returns default capabilities of the classifier.
	 * 
	 * @return the capabilities of this classifier
	 */
	public Capabilities getCapabilities() {
		Capabilities result;

		// Capabilities come from the sequence learner, which is what sees the raw data. The base
		// classifier is checked separately in buildClassifier against the propositionalised set.
		if (getSequenceLearner() == null) {
			result = super.getCapabilities();
		} else {
			result = getSequenceLearner().getCapabilities();
		}

		// enable all capabilities as dependencies
		for (Capabilities.Capability cap : Capabilities.Capability.values())
			result.enableDependency(cap);

		return result;
	}

	/**
	 * Gets the caps from the sequence learner and sets those for it's own data
	 * structure. builds the classifier
	 */
	public void buildClassifier(Instances data) throws Exception {

		if (m_Classifier == null) {
			throw new Exception("No base classifiers have been set!");
		}
		// Cleared so that a build with propositionalisation off leaves it null, which toString
		// reports as the baseline HMM classification.
		m_AlignedInstances = null;

		// Reset so that predictions after a new build propositionalise each instance themselves,
		// until getPropositionalTestSet is called again.
		testSetAlreadyPropositionalised = false;

		// Works on a copy, so deleting instances with a missing class leaves the caller's set
		// unchanged.
		data = new Instances(data);

		// Delete instances with missing class
		data.deleteWithMissingClass();

		// can classifier handle data?
		getSequenceLearner().getCapabilities().testWithFail(data);

		// building the new model the first time or reuse an already existing
		if (!m_reUseModels) {
			System.out.println("buildHMM");
			// Advances the HMM by iterationStepSize iterations and, unless propositionalisation is
			// off, fills m_AlignedInstances from the full data.
			doIterations(data); // sets m_AlignedInstances
		} else {
			// modelNumber chooses the model_prop file that reUseKernelArffs then reads or writes,
			// so this call must come first.
			modelNumber = reUseModels(data); // sets the learner object and
			// iterationCount
			System.out.println("arff and object saved");
			// With propositionalisation off, nothing beyond the cached HMM is needed.
			if (!noKernelClassification) {
				reUseKernelArffs(data, true); // sets m_AlignedInstances
				System.out.println("prop arff saved");
			}
		}

		// With propositionalisation off, the base classifier is never built, and
		// distributionForInstance asks the learner directly.
		if (!noKernelClassification) {
			System.out.println("use second classifier");
			getClassifier().getCapabilities().testWithFail(m_AlignedInstances);
			// actually build the classifier
			m_Classifier.buildClassifier(m_AlignedInstances);
		}

	}

	/**
	 * Both branches run the same training loop; only the first then extracts statistics.
	 * initClassifier runs only while iterationCount is 0, so later calls keep training the same
	 * learner. The running count is passed to next: with a step size of 5, the first build calls
	 * next(1) to next(5) and the second calls next(6) to next(10). A step size of 0 trains
	 * nothing.
	 */
	private void doIterations(Instances data) throws Exception,
			IllegalSymbolException, InvalidStructureException,
			InvalidViterbiPathException, ImpossibleStateProbabilityException {
		if (!noKernelClassification) {
			if(iterationCount == 0)
				m_sequenceLearner.initClassifier(data);
			for (int i = 0; i < iterationStepSize; i++) {
				iterationCount++;
				m_sequenceLearner.next(iterationCount);
			}
			System.out.println("do prop");
			m_AlignedInstances = m_sequenceLearner
					.extractSufficientStatistics(data);
		} else { // no propositionalisation
			if(iterationCount == 0)
				m_sequenceLearner.initClassifier(data);
			for (int i = 0; i < iterationStepSize; i++) {
				iterationCount++;
				m_sequenceLearner.next(iterationCount);
			}
		}
	}

	/**
	 * Once true, distributionForInstance passes instances straight to the base classifier without
	 * propositionalising them.
	 */
	protected boolean testSetAlreadyPropositionalised;

	/**
	 * When propositionalising, loads or computes the test set's statistics into
	 * m_AlignedInstances, replacing the training set held there, and returns them. Otherwise it
	 * returns the raw test data. Either way it sets the flag, so instances classified afterwards
	 * must come from the returned set.
	 */
	public Instances getPropositionalTestSet(Instances testData)
			throws IllegalSymbolException, InvalidStructureException,
			InvalidViterbiPathException, ImpossibleStateProbabilityException,
			IOException, NumericStabilityException {
		if(!noKernelClassification)
			reUseKernelArffs(testData, false);
		testSetAlreadyPropositionalised = true;
		if (noKernelClassification) { // iterative HMM Classification
			return testData;
		}
		return m_AlignedInstances;
	}

	/**
	 * Looks for a cached propositionalised ARFF named model_prop_<modelNumber>.arff, or .arff.gz,
	 * with a test_ prefix for test data. For example, relation prot, class index 2, length -1 and
	 * model 4 give prot/oneClass_2/lf/kernelArffs/test_model_prop_4.arff under the root. A file
	 * that is found is loaded; otherwise the statistics are computed and written there.
	 */
	private void reUseKernelArffs(Instances data, boolean train)
			throws IllegalSymbolException, InvalidStructureException,
			InvalidViterbiPathException, ImpossibleStateProbabilityException,
			IOException, NumericStabilityException {
		String dirName = "";
		int modelLength = m_sequenceLearner.getRestrictMatchColumns();
		int sampleMethod = m_sequenceLearner.getSampleMethod();
		String length;
		// A value of -1 is encoded as "f" and any other value as its decimal, so 50 gives the
		// directory l50.
		if (modelLength == -1)
			length = "f";
		else
			length = modelLength + "";

		String sample;
		// A value of -1 leaves sample null and drops the sample directory; 1 gives sampleUNI, and
		// for example 3 gives sample3.
		if (sampleMethod == -1)
			sample = null;
		else if (sampleMethod == 1)
			sample = "sampleUNI";
		else
			sample = "sample" + sampleMethod;
		// test existence of directory
		File dir;
		if (!(m_sequenceLearner instanceof IterativeProfileHMMClassifierSingleHMM)) {
			if (sampleMethod == -1) {
				dir = new File(Model_DIR + data.relationName() + "/bc" + "/l"
						+ length + "/kernelArffs/");
				dirName = Model_DIR + data.relationName() + "/bc" + "/l"
						+ length + "/kernelArffs/";
			} else {
				dir = new File(Model_DIR + data.relationName() + "/bc" + "/l"
						+ length + "/" + sample + "/kernelArffs/");
				dirName = Model_DIR + data.relationName() + "/bc" + "/l"
						+ length + "/" + sample + "/kernelArffs/";
			}

		} else { // IterativeProfileHMMClassifierSingleHMM
			// A class index of -1 gives oneClass_all; otherwise the index is used, e.g.
			// oneClass_2.
			int classIndex = m_sequenceLearner.getClassIndexToKeep();
			String classNumber;
			if (classIndex == -1)
				classNumber = "all";
			else
				classNumber = classIndex + "";

			dir = new File(Model_DIR + data.relationName() + "/oneClass_"
					+ classNumber + "/l" + length+"/kernelArffs/");
			dirName = Model_DIR + data.relationName() + "/oneClass_"
					+ classNumber + "/l" + length+"/kernelArffs/";
		}
		// A directory created just now cannot hold a cache, so the statistics are computed and
		// written at once.
		if (!dir.exists()) {
			dir.mkdirs();
			// write arff file with propositionalised data
			if (train) {
				writePropInstances(data, dirName);
			} else {
				// The prefix becomes part of the file name, not a directory.
				writePropInstances(data, dirName + "test_");
			}
		} else {
			if (!train) {
				dirName = dirName + "test_";
			}
			// The plain .arff is preferred, and the .gz file is only the fallback.
			File arff = new File(dirName + "model_prop_" + modelNumber
					+ ".arff");
			if (!arff.exists()) {
				arff = new File(dirName + "model_prop_" + modelNumber
						+ ".arff.gz");
			}

			if (arff.exists()) {
				System.out.println("re-use prop");
				ArffLoader loader = new ArffLoader();
				loader.setFile(arff);
				m_AlignedInstances = loader.getDataSet();
				// The class is taken to be the last attribute of the stored set.
				m_AlignedInstances
						.setClassIndex(m_AlignedInstances.numAttributes() - 1);
			} else {
				writePropInstances(data, dirName);
			}
		}
	}

	/**
	 * Recomputes the statistics from data and stores them uncompressed. Any .arff.gz for the same
	 * number is deleted first, so only the copy written here remains for that number.
	 */
	private void writePropInstances(Instances data, String dirName)
			throws IllegalSymbolException, InvalidStructureException,
			InvalidViterbiPathException, ImpossibleStateProbabilityException,
			IOException, NumericStabilityException {
		System.out.println("do prop");
		m_AlignedInstances = m_sequenceLearner
				.extractSufficientStatistics(data);
		File arff = new File(dirName + "model_prop_" + modelNumber
				+ ".arff.gz");
		if (arff.exists()) {
			arff.delete();
		}
		arff = new File(dirName + "model_prop_" + modelNumber + ".arff");
		if (!arff.exists()) {
			arff.createNewFile();
		}
		// FileWriter truncates any earlier content of the file.
		BufferedWriter outSpec = new BufferedWriter(
				new FileWriter(dirName + "model_prop_" + modelNumber
						+ ".arff"));
		outSpec.write(m_AlignedInstances.toString());
		outSpec.flush();
		outSpec.close();
	}

	/**
	 * Calls the classifier with the underlying propositonalized data structure.
	 * Returns the class distribution for the given instance.
	 * 
	 * @param instance the <code>Instance</code> object for which an array if
	 *            class probabilities should be computed
	 * @return an array of class probabilities
	 * @throws Exception if an error occurred during the prediction
	 */
	public double[] distributionForInstance(Instance instance) throws Exception {
		// There are three paths. A raw instance is propositionalised alone by the learner and then
		// classified. An instance from the set returned by getPropositionalTestSet goes straight
		// to the base classifier. With propositionalisation off, the learner classifies the raw
		// sequence itself.
		if(!noKernelClassification){
			if(!testSetAlreadyPropositionalised)
				return m_Classifier.distributionForInstance(this
						.m_sequenceLearner
						.extractSufficientStatisticsTestInstance(instance));
			else
				return m_Classifier.distributionForInstance(instance);
		} else { // second step is just the sequence learner
			return m_sequenceLearner.distributionForInstance(instance);
		}
	}

	/**
	 * Number of the cached model chosen or written by reUseModels; it also names the model_prop
	 * files in reUseKernelArffs.
	 */
	private int modelNumber;
	private boolean firstTime;

	/**
	 * Returns the number of the cached model behind this build, whether it was re-used or newly
	 * trained and written. For a learner that keeps one class, the data is first reduced to that
	 * class, and only then compared with cached data or written.
	 */
	private int reUseModels(Instances actualInstances) throws Exception {
		String relationName = actualInstances.relationName();
		int modelLength = m_sequenceLearner.getRestrictMatchColumns();
		int sampleMethod = m_sequenceLearner.getSampleMethod();
		String length;
		if (modelLength == -1)
			length = "f";
		else
			length = modelLength + "";

		String sample;
		if (sampleMethod == -1)
			sample = null;
		else if (sampleMethod == 1)
			sample = "sampleUNI";
		else
			sample = "sample" + sampleMethod;

		// test existence of directory
		String dirName;
		if (!(m_sequenceLearner instanceof IterativeProfileHMMClassifierSingleHMM)) {
			if (sampleMethod == -1)
				dirName = Model_DIR + relationName + "/bc" + "/l" + length
						+ "/";
			else
				dirName = Model_DIR + relationName + "/bc" + "/l" + length
						+ "/" + sample + "/";
		} else {
			int classIndex = m_sequenceLearner.getClassIndexToKeep();
			if (modelLength == -1)
				length = "f";
			else
				length = modelLength + "";
			String classNumber;
			if (classIndex == -1)
				classNumber = "all";
			else
				classNumber = classIndex + "";

			dirName = Model_DIR + relationName + "/oneClass_"
					+ classNumber + "/l" + length + "/";
			int index = m_sequenceLearner.getClassIndexToKeep();
			if (index >= 0) {
				// RemoveWithValues takes 1-based indices, and -V keeps the matching instances
				// instead of removing them. Keeping class value 0 with the class at attribute 4
				// gives "-L 1 -C 5 -V", which keeps only instances of the first class value.
				RemoveWithValues filter = new RemoveWithValues();
				String[] options = new String[5];
				options[0] = "-L";
				options[1] = index + 1 + "";
				options[2] = "-C";
				options[3] = actualInstances.classIndex() + 1 + "";
				options[4] = "-V";
				filter.setInputFormat(actualInstances);
				filter.setOptions(options);
				actualInstances = new Instances(Filter.useFilter(
						actualInstances, filter));
				// The filter's output carries a relation name extended with the filter's settings,
				// so the original name is restored for naming the cached files.
				actualInstances.setRelationName(relationName);
			}
		}

		// No cache directory exists yet, so the model is trained here and saved as model 1.
		File searchPath = new File(dirName);
		if (!searchPath.exists()) {
			System.out.println("buildHMM");
			doIterations(actualInstances);
			writeModels(actualInstances, 1);
			System.out.println("model written");
			return 1;
		} else {
			/** get the specified options */
			String hmmOptions = "";

			// Reads the -H value from this object's current options.
			for (int i = 0; i < getOptions().length; i++) {
				if (getOptions()[i] != null && getOptions()[i].equals("-H")) {
					hmmOptions = getOptions()[i + 1];
					break;
				}
			}

			/** eliminate iteration depended stuff */
			hmmOptions = hmmOptions.replaceAll("-Y -?\\d", "");

			/** get all possible iteration files */
			File dir;
			if (!(m_sequenceLearner instanceof IterativeProfileHMMClassifierSingleHMM)) {
				if (sampleMethod == -1)
					dir = new File(Model_DIR + relationName + "/bc"
							+ "/l" + length + "/iterativeOpts/");
				else
					dir = new File(Model_DIR + relationName + "/bc"
							+ "/l" + length + "/" + sample
							+ "/iterativeOpts/");
			} else {
				modelLength = m_sequenceLearner
						.getRestrictMatchColumns();
				int classIndex = m_sequenceLearner.getClassIndexToKeep();
				if (modelLength == -1)
					length = "f";
				else
					length = modelLength + "";
				String classNumber;
				if (classIndex == -1)
					classNumber = "all";
				else
					classNumber = classIndex + "";

				dir = new File(Model_DIR + relationName + "/oneClass_"
						+ classNumber + "/l" + length + "/iterativeOpts/");
			}

			OptFileFilter filter = new OptFileFilter();
			// listFiles returns null when the directory is missing; the search is then skipped and
			// a new model is trained.
			File[] files = dir.listFiles(filter);

			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					BufferedReader inNum = new BufferedReader(new FileReader(
							files[i]));
					String spec;
					int iterationNumberFile, actualFoldFile, numberOfFoldsFile, seedFile;
					try {
						// Reads the five lines in the order writeModels writes them: options,
						// iteration count, fold, fold count and seed. A missing or non-numeric
						// number line makes parseInt throw NumberFormatException, which ends the
						// build.
						spec = inNum.readLine();
						String iterationSpec = inNum.readLine();
						iterationNumberFile = Integer
								.parseInt(iterationSpec);
						// the iteration number tells which model iteration was
						// done in a specific step
						String actualFoldSpec = inNum.readLine();
						actualFoldFile = Integer.parseInt(actualFoldSpec);
						String numberOfFoldsSpec = inNum.readLine();
						numberOfFoldsFile = Integer.parseInt(numberOfFoldsSpec);
						String seedSpec = inNum.readLine();
						seedFile = Integer.parseInt(seedSpec);
					} finally {
						inNum.close();
					}

					// The stored count must equal the count this build would reach. With
					// iterationCount 10 and step size 5, only a file recording 15 matches, and
					// loading it replaces running those iterations.
					if (spec.equals(hmmOptions)
							&& iterationNumberFile == getIterationCount()
									+ getIterationStepSize()
							&& actualFoldFile == getActualFold()
							&& numberOfFoldsFile == getNumberOfFolds()
							&& seedFile == getSeed()) {

						// Takes the text between the last underscore and the last dot, so
						// "model_7.opt" gives "7".
						String determineNumber = files[i].getName();
						determineNumber = determineNumber.substring(
								determineNumber.lastIndexOf("_") + 1,
								determineNumber.lastIndexOf("."));
						File arff = new File(dirName + "model_"
								+ determineNumber + ".arff.gz");
						if (!arff.exists()) {
							arff = new File(dirName + "model_"
									+ determineNumber + ".arff");
						}
						ArffLoader loader = new ArffLoader();
						loader.setFile(arff);
						Instances loadedInstances = loader.getDataSet();
						loadedInstances.setClassIndex(actualInstances
								.classIndex());
						/** the instances are equal, re-use model */
						if (loadedInstances.equalHeaders(actualInstances)
								&& loadedInstances.numInstances() == actualInstances
										.numInstances()) {

							// Values are compared exactly, numeric ones with != and all others by
							// their string form. The first mismatch ends both loops and rules out
							// this file.
							int j = 0;
							int k = 0;
							boolean equals = true;

							for (j = 0; j < loadedInstances.numInstances(); j++) {
								Instance loaded = loadedInstances
										.instance(j);
								Instance actual = actualInstances
										.instance(j);

								for (k = 0; k < loaded.numAttributes(); k++) {
									if (loaded.attribute(k).isNumeric()) {
										if (loaded.value(k) != actual
												.value(k)) {
											equals = false;
											break;
										}
									} else {
										if (!loaded.stringValue(k).equals(
												actual.stringValue(k))) {
											equals = false;
											break;
										}
									}

								}
								if (!equals)
									break;
							}

							/** correct model found, just re-use model */
							if (equals) {
								System.out.println("re-use model");
								/** load HMM object */
								try (FileInputStream fis = new FileInputStream(
										dirName + "model_" + determineNumber
												+ ".obj");
										ObjectInputStream ois = new ObjectInputStream(
												fis)) {
									// Loading the serialized learner replaces the current one,
									// together with its trained state.
									m_sequenceLearner = (IterativeProfileHMMClassifierSingleHMM) ois
											.readObject();
								}

								System.gc();
								/** set the iteration count to the correct value */
								iterationCount = iterationNumberFile;

								return Integer.parseInt(determineNumber);
							}
						}
					}
				}
			}
			// No file matched, so the model is trained here and stored under the number after the
			// one in models.num, e.g. 7 gives 8. If models.num is missing, the FileReader
			// constructor throws FileNotFoundException.
			System.out.println("buildHMM");
			doIterations(actualInstances);
			/** just write the last model, no other one was found before */
			BufferedReader inNum = new BufferedReader(new FileReader(dirName
					+ "models" + ".num"));
			int modelNumber;
			try {
				modelNumber = Integer.parseInt(inNum.readLine());
				modelNumber++;
			} finally {
				inNum.close();
			}
			writeModels(actualInstances, modelNumber);
			return modelNumber;
		}
	}

	/**
	 * Writes model_<n>.opt with five lines and overwrites models.num with n. It replaces any
	 * model_<n>.arff.gz with a plain model_<n>.arff and serializes the learner to model_<n>.obj,
	 * all in the directory reUseModels searches. For a single-HMM learner, the ARFF holds
	 * getOneClassClassificationArff() rather than actualInstances, and reUseModels later compares
	 * it with the class-filtered data.
	 */
	private void writeModels(Instances actualInstances, int modelNumber)
			throws Exception {
		String relationName = actualInstances.relationName();
		String hmmOptions = "";
		int modelLength = m_sequenceLearner.getRestrictMatchColumns();
		int sampleMethod = m_sequenceLearner.getSampleMethod();
		String length;
		if (modelLength == -1)
			length = "f";
		else
			length = modelLength + "";

		String sample;
		if (sampleMethod == -1)
			sample = null;
		else if (sampleMethod == 1)
			sample = "sampleUNI";
		else
			sample = "sample" + sampleMethod;

		// test existence of directory
		File dir;
		if (!(m_sequenceLearner instanceof IterativeProfileHMMClassifierSingleHMM)) {
			if (sampleMethod == -1)
				dir = new File(Model_DIR + relationName + "/bc" + "/l"
						+ length + "/iterativeOpts/");
			else
				dir = new File(Model_DIR + relationName + "/bc" + "/l"
						+ length + "/" + sample + "/iterativeOpts/");
		} else {
			modelLength = m_sequenceLearner.getRestrictMatchColumns();
			int classIndex = m_sequenceLearner.getClassIndexToKeep();
			if (modelLength == -1)
				length = "f";
			else
				length = modelLength + "";

			String classNumber;
			if (classIndex == -1)
				classNumber = "all";
			else
				classNumber = classIndex + "";

			dir = new File(Model_DIR + relationName + "/oneClass_"
					+ classNumber + "/l" + length + "/iterativeOpts/");
		}

		if (!dir.exists()) {
			// mkdirs also creates the model directory itself, since iterativeOpts lies inside it.
			dir.mkdirs();
		}

		/** get the specified options */
		for (int i = 0; i < getOptions().length; i++) {
			if (getOptions()[i] != null && getOptions()[i].equals("-H")) {
				hmmOptions = getOptions()[i + 1];
				break;
			}
		}
		/** eliminate iteration depended stuff */
		hmmOptions = hmmOptions.replaceAll("-Y -?\\d", "");
		String dirName;
		if (!(m_sequenceLearner instanceof IterativeProfileHMMClassifierSingleHMM)) {
			if (sampleMethod == -1)
				dirName = Model_DIR + relationName + "/bc" + "/l"
						+ length + "/";
			else
				dirName = Model_DIR + relationName + "/bc" + "/l"
						+ length + "/" + sample + "/";
		} else {
			modelLength = m_sequenceLearner.getRestrictMatchColumns();
			int classIndex = m_sequenceLearner.getClassIndexToKeep();
			if (modelLength == -1)
				length = "f";
			else
				length = modelLength + "";
			String classNumber;
			if (classIndex == -1)
				classNumber = "all";
			else
				classNumber = classIndex + "";

			dirName = Model_DIR + relationName + "/oneClass_"
					+ classNumber + "/l" + length + "/";
		}
		File opt = new File(dirName + "iterativeOpts/model_" + modelNumber
				+ ".opt");
		if (!opt.exists()) {
			opt.createNewFile();
		}
		BufferedWriter outSpec = new BufferedWriter(new FileWriter(dirName
				+ "iterativeOpts/model_" + modelNumber + ".opt"));
		// The iteration count written is the one reached after doIterations, which is what a later
		// reUseModels search expects to match.
		outSpec.write(hmmOptions + "\n");
		// write iterationNumber as well
		outSpec.write(this.getIterationCount() + "\n");
		/** write the current actual fold to it */
		outSpec.write(this.getActualFold() + "\n");
		/** write the number of folds as well */
		outSpec.write(getNumberOfFolds() + "\n");
		/** write the seed too */
		outSpec.write(getSeed() + "");
		outSpec.flush();
		outSpec.close();
		File num = new File(dirName + "models" + ".num");
		if (!num.exists()) {
			num.createNewFile();
		}
		outSpec = new BufferedWriter(new FileWriter(dirName + "models"
				+ ".num"));
		// models.num keeps only the latest number, which the next unmatched build increments.
		outSpec.write(modelNumber + "");
		outSpec.flush();
		outSpec.close();
		File arff = new File(dirName + "model_" + modelNumber + ".arff.gz");
		if (arff.exists()) {
			arff.delete();
		}
		arff = new File(dirName + "model_" + modelNumber + ".arff");
		if (!arff.exists()) {
			arff.createNewFile();
		}

		outSpec = new BufferedWriter(new FileWriter(dirName + "model_"
				+ modelNumber + ".arff"));
		if (!(m_sequenceLearner instanceof IterativeProfileHMMClassifierSingleHMM))
			outSpec.write(actualInstances.toString());
		else
			outSpec.write(m_sequenceLearner.getOneClassClassificationArff()
					.toString());
		outSpec.flush();
		outSpec.close();

		try (FileOutputStream fos = new FileOutputStream(dirName + "model_"
				+ modelNumber + ".obj");
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(m_sequenceLearner);
			oos.flush();
		}
	}

	/**
	 * @return re-Use models set.
	 */
	public boolean getReUse() {

		return m_reUseModels;
	}

	/**
	 * Set re-use models.
	 * 
	 * @param flag is the flag determining if models should be re-used or not.
	 */
	public void setReUse(boolean flag) {

		m_reUseModels = flag;
	}

	/**
	 * Returns the tip text for this property.
	 * 
	 * @return tip text for this property
	 */
	public String reUseTipText() {

		return "Re-uses already built HMM models";
	}

	/**
	 * Returns description of the pl classifier.
	 * 
	 * @return description of the pl classifier as a string
	 */
	public String toString() {

		// m_AlignedInstances is null when no propositionalised set was produced, as after a build
		// with propositionalisation off.
		if (m_AlignedInstances == null) {
			return "No Propositionalisation\n"
					+ "Classification using the PHMM(s):\n"
					+ m_sequenceLearner.toString();
		} else {
			String result = "HMMPropositionalizer using " + getClassifierSpec()
					+ " on data propositionalized through "
					+ getSequenceLearnerSpec()
					+ "\n\nPropositionalized Instances Summary:\n"
					+ m_AlignedInstances.toSummaryString()
					+ "\n\nClassifier Model\n" + m_Classifier.toString();
			// In debug mode the full report with the base classifier's model is returned;
			// otherwise a short summary follows.
			if (getDebug()) {
				return result;
			}
			String addInfo = "";
			// A parameter-selection wrapper adds its own summary; if the classifier matches both
			// types, the second one wins.
			if (m_Classifier instanceof CVParameterSelectionAUC) {
				addInfo = ((CVParameterSelectionAUC) m_Classifier)
						.toSummaryString();
			}
			if (m_Classifier instanceof CVParameterSelectionAUCMulti) {
				addInfo = ((CVParameterSelectionAUCMulti) m_Classifier)
						.toSummaryString();
			}
			return "Propositionalized Instances Short Summary:\n"
					+ "number of attributes:\t"
					+ m_AlignedInstances.numAttributes()
					+ "\nnumber of instances:\t"
					+ m_AlignedInstances.numInstances()
					+ "\n"
					+ m_sequenceLearner.toString()
					+ "\n"
					+ addInfo;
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
	 * Main method for running this classifier from commandline.
	 * 
	 * @param argv options from commandline
	 */
	public static void main(String[] argv) {
		runClassifier(new IterativeHMMKernelizer(), argv);
	}

	public String getRevision() {

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getIterationStepSize() {

		return iterationStepSize;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIterationStepSize(int iterationStepSize) {

		this.iterationStepSize = iterationStepSize;
	}

	public boolean hmmsConverged() {

		// Reports the learner's own convergence state; no training is done here.
		return m_sequenceLearner.fullyConverged();
	}

	public int getIterationCount() {

		return this.iterationCount;
	}

	public boolean isNoPropositionalisation() {

		return noKernelClassification;
	}

	public void setNoPropositionalisation(boolean noPropositionalisation) {

		this.noKernelClassification = noPropositionalisation;
	}

	/**
	 * @return the firstTime
	 */
	public boolean isFirstTime() {
		return firstTime;
	}

	/**
	 * @param firstTime the firstTime to set
	 */
	public void setFirstTime(boolean firstTime) {
		this.firstTime = firstTime;
	}
}
