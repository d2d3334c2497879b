package weka.utils;

import java.io.File;
import java.util.List;
import java.util.Vector;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.evaluation.NominalPrediction;
import weka.classifiers.meta.CVParameterSelectionAUC;
import weka.classifiers.meta.CVParameterSelectionAUCMulti;
import weka.core.FastVector;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Range;
import weka.core.Utils;
import weka.core.converters.ArffLoader;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.Remove;

/**
 * Evaluates a classifier on ARFF files that already exist, numbered in blocks of ten. Files from
 * several directories and modes are joined column-wise into one data set per file number.
 */
public class IterativeEvaluationExistingPropArffs {

	private String fileExtension;
	/** The classifier used for evaluation */
	private Classifier m_classifier;

	/** The number of folds */
	private int m_folds;

	/**
	 * the base directory containing the different propositionalisation files.
	 */
	private String dirName;
	/**
	 * Each entry ends with "/" after setOptions, because paths are built by plain string
	 * concatenation.
	 */
	private String[] dirNames;

	/** the mode for selecting the necessary propositionalisation */
	private String modeString;

	private static String TRAINING_FILE_START = "model_prop_";
	private static String TEST_FILE_START = "test_model_prop_";
	/** the number to add to the number of files */
	private int fileNumberOffset;
	/** the maximum file number that should be used in this evaluation */
	private int maxOffset;
	/** steps for iterations, one file at a time should be one */
	private int m_iterationSteps = 1;

	/**
	 * Selected modes; getPropSettings turns them into modeString, one digit per mode, e.g. "-M
	 * 1,3" gives "13".
	 */
	private Range modeRange;

	/**
	 * Removes the last attribute, which is assumed to be the class, before sets are joined.
	 */
	private Remove cutClass;

	private boolean useGZipFile;

	private boolean adjustIterationNumbers;

	/**
	 * Per-directory highest file number, indexed like dirNames; it must have at least as many
	 * entries as there are directories once -L is given.
	 */
	private int[] limits;

	public String classifierName;

	/**
	 * Constructor
	 */
	public IterativeEvaluationExistingPropArffs() {

		m_folds = 10;
		fileNumberOffset = 0;
		maxOffset = 0;
		modeRange = new Range();
		cutClass = new Remove();
		cutClass.setAttributeIndices("last");

		useGZipFile = false;
		fileExtension = ".arff";

		adjustIterationNumbers = false;
	}

	/**
	 * Returns the current settings as an array of options.
	 * 
	 * Following options are returned: -F Number of folds -O How many files
	 * should be skipped -U up to which offset in the filenames should be
	 * evaluated -Z gzipped files -M Mode string -D Names of the directories -L
	 * limits of the file numbers -S iteration steps -W Classifier name
	 * followed by -- and the options of the classifier.
	 * 
	 * @return the current options as an array of strings.
	 */
	public String[] getOptions() throws Exception {
		Vector<String> result = new Vector<String>();

		result.add("-F");
		result.add("" + getFolds());

		result.add("-O");
		result.add("" + getFileNumberOffset());

		result.add("-U");
		result.add("" + getMaxOffset());

		if (isUseGZipFile()) {
			result.add("-Z");
		}

		result.add("-M");
		result.add(modeRange.getRanges());

		result.add("-D");
		result.add(Utils.arrayToString(dirNames));

		if (adjustIterationNumbers) {
			result.add("-L");
			result.add(Utils.arrayToString(limits));
		}

		result.add("-S");
		result.add("" + getIterationSteps());

		result.add("-W");
		result.add("" + getClassifier().getClass().getName());
		result.add("--");

		String[] classifierOptions = ((OptionHandler) getClassifier())
				.getOptions();
		for (int i = 0; i < classifierOptions.length; i++) {
			result.add(classifierOptions[i]);
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Parses a given list of options.
	 * 
	 * Valid options are: -D Name of directory for different
	 * propositionalisations. -F Number of folds -O How many files should be
	 * skipped -U up to which offset in the filenames should be evaluated
	 * -M Mode string -W Classifier name Options after -W are passed as options
	 * to the classifier, therefore need at least one.
	 * 
	 * @param options
	 *            the list of options as an array of strings
	 * @exception Exception
	 *                if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {

		// Utils.getOption removes each option it reads from the array, so by the time -W is read
		// only the classifier options after "--" remain.
		String minNumString = Utils.getOption('F', options);
		if (minNumString.length() != 0) {
			m_folds = Integer.parseInt(minNumString);
		} else {
			m_folds = 10;
		}

		String offsetString = Utils.getOption('O', options);
		if (offsetString.length() != 0) {
			fileNumberOffset = Integer.parseInt(offsetString);
		} else {
			fileNumberOffset = 0;
		}

		offsetString = Utils.getOption('U', options);
		if (offsetString.length() != 0) {
			maxOffset = Integer.parseInt(offsetString);
		} else {
			maxOffset = 0;
		}

		useGZipFile = Utils.getFlag('Z', options);
		if (useGZipFile) {
			fileExtension = ".arff.gz";
		} else {
			fileExtension = ".arff";
		}

		// -M is required, and getPropSettings must run after the range is set so that modeString
		// exists before any file is loaded.
		String modeList = Utils.getOption('M', options);
		if (modeList.length() != 0) {
			setAttributeIndices(modeList);
			getPropSettings();
		} else {
			throw new IllegalArgumentException(
					"No propositionalisation mode provided");
		}

		final String nameOfDirs = Utils.getOption('D', options);
		dirNames = nameOfDirs.split(",");
		for (int i = 0; i < dirNames.length; i++) {
			if (dirNames[i].lastIndexOf("/") != dirNames[i].length() - 1) {
				dirNames[i] = dirNames[i] + "/";
			}
		}

		// Once -L has been seen, adjustIterationNumbers stays true; a later call without -L does
		// not reset it.
		final String limitString = Utils.getOption('L', options);
		if (limitString.length() != 0) {
			adjustIterationNumbers = true;
			String[] individualLimits = limitString.split(",");
			limits = new int[individualLimits.length];
			for (int i = 0; i < individualLimits.length; i++) {
				limits[i] = Integer.parseInt(individualLimits[i]);
			}
		}

		final String iterationStepsString = Utils.getOption('S', options);
		if (iterationStepsString.length() != 0) {
			m_iterationSteps = Integer.parseInt(iterationStepsString);
		} else {
			m_iterationSteps = 1;
		}

		classifierName = Utils.getOption('W', options);
		if (classifierName.length() > 0) {
			setClassifier(AbstractClassifier.forName(classifierName,
					Utils.partitionOptions(options)));
		} else {
			throw new Exception("no classifier given");
		}

	}

	public void setClassifier(Classifier newClassifier) {
		m_classifier = newClassifier;
	}

	/**
	 * Get the classifier used for evaluation
	 * 
	 * @return the classifier
	 */
	public Classifier getClassifier() {
		return m_classifier;
	}

	/**
	 * Builds training rows followed by test rows for one file number. Columns are each directory's
	 * non-class attributes, every mode of the first directory before the next directory, with the
	 * class appended last. Every joined file must hold the same number of rows in the same order,
	 * since mergeInstances pairs rows by position.
	 */
	private Instances getFullSet(int fileNumber) throws Exception {
		Instances fullSet = null;
		Instances rememberClass = null;
		Instances tempFullSet;
		Instances testSet;
		Instances secondfullSet;
		for (int j = 0; j < dirNames.length; j++) {
			int dirFileNumber = fileNumber;
			if (adjustIterationNumbers) {
				dirFileNumber = adjustFileNumber(j, fileNumber);

			}
			// Overwrites the dirName field as a side effect, so getDirName reports the directory
			// used last.
			dirName = dirNames[j];

			final String modeStringCopy = modeString;
			// modeString is narrowed to one mode while files are loaded. It must be restored
			// before the next directory, which copies it again.
			modeString = modeStringCopy.charAt(0) + "";

			String fileName = dirName + modeString + "/" + TRAINING_FILE_START
					+ dirFileNumber + "_" + modeString + fileExtension;
			ArffLoader loader = new ArffLoader();
			loader.setFile(new File(fileName));
			tempFullSet = loader.getDataSet();

			fileName = dirName + modeString + "/" + TEST_FILE_START
					+ dirFileNumber + "_" + modeString + fileExtension;
			loader = new ArffLoader();
			loader.setFile(new File(fileName));
			testSet = loader.getDataSet();

			// merge test and training sets
			for (int k = 0; k < testSet.numInstances(); k++) {
				tempFullSet.add(testSet.instance(k));
			}

			// the class attribute is removed from each set before merging

			if (j == 0) {
				// AND WE HAVE TO REMEMBER THE CLASS VECTOR
				rememberClass = new Instances(tempFullSet);

				// Deleting attribute 0 numAttributes-1 times leaves only the last column, the
				// class. It is taken from the first directory only.
				for (int k = 0; k < tempFullSet.numAttributes() - 1; k++) {
					rememberClass.deleteAttributeAt(0);
				}
			}
			// setInputFormat must be called for each new header before useFilter.
			cutClass.setInputFormat(tempFullSet);
			tempFullSet = Filter.useFilter(tempFullSet, cutClass);

			// rename the attributes according to directory

			for (int k = 0; k < tempFullSet.numAttributes(); k++) {
				// The "_j" suffix keeps names apart between directories. Modes within one
				// directory share the same suffix.
				tempFullSet.renameAttribute(k, tempFullSet.attribute(k).name()
						+ "_" + j);
			}

			// test vs. training sets for each mode
			testSet = null;
			for (int i = 1; i < modeStringCopy.length(); i++) {
				modeString = modeStringCopy.charAt(i) + "";

				fileName = dirName + modeString + "/" + TRAINING_FILE_START
						+ dirFileNumber + "_" + modeString + fileExtension;
				loader = new ArffLoader();
				loader.setFile(new File(fileName));
				secondfullSet = loader.getDataSet();

				fileName = dirName + modeString + "/" + TEST_FILE_START
						+ dirFileNumber + "_" + modeString + fileExtension;

				loader = new ArffLoader();
				loader.setFile(new File(fileName));
				testSet = loader.getDataSet();
				cutClass.setInputFormat(secondfullSet);
				secondfullSet = Filter.useFilter(secondfullSet, cutClass);

				cutClass.setInputFormat(testSet);
				testSet = Filter.useFilter(testSet, cutClass);

				// merge test and training sets
				for (int k = 0; k < testSet.numInstances(); k++) {
					secondfullSet.add(testSet.instance(k));

				}
				// rename the attributes according to directory

				for (int k = 0; k < secondfullSet.numAttributes(); k++) {
					secondfullSet.renameAttribute(k, secondfullSet.attribute(k)
							.name()
							+ "_" + j);
				}
				testSet = null;

				tempFullSet = Instances
						.mergeInstances(tempFullSet, secondfullSet);
			}
			// Restores the full mode list for the next directory and for the caller.
			modeString = modeStringCopy;
			if (j == 0) {
				fullSet = tempFullSet;
			} else {

				fullSet = Instances.mergeInstances(fullSet, tempFullSet);
			}

			tempFullSet = null;

		}

		// The class column goes last; callers set the class index to numAttributes-1.
		fullSet = Instances.mergeInstances(fullSet, rememberClass);
		// now we have to set class again !!
		return fullSet;
	}

	/**
	 * Same layout as getFullSet but reads only training files, so its header matches test sets and
	 * the Evaluation header.
	 */
	private Instances getTrainingSet(int fileNumber) throws Exception {
		Instances fullSet = null;
		Instances rememberClass = null;
		Instances tempFullSet;

		Instances secondfullSet;
		for (int j = 0; j < dirNames.length; j++) {
			int dirFileNumber = fileNumber;
			if (adjustIterationNumbers) {
				dirFileNumber = adjustFileNumber(j, fileNumber);

			}
			dirName = dirNames[j];

			final String modeStringCopy = modeString;
			modeString = modeStringCopy.charAt(0) + "";

			String fileName = dirName + modeString + "/" + TRAINING_FILE_START
					+ dirFileNumber + "_" + modeString + fileExtension;
			ArffLoader loader = new ArffLoader();
			loader.setFile(new File(fileName));
			tempFullSet = loader.getDataSet();

			// the class attribute is removed from each set before merging

			if (j == 0) {
				// AND WE HAVE TO REMEMBER THE CLASS VECTOR
				rememberClass = new Instances(tempFullSet);

				for (int k = 0; k < tempFullSet.numAttributes() - 1; k++) {
					rememberClass.deleteAttributeAt(0);
				}
			}

			cutClass.setInputFormat(tempFullSet);
			tempFullSet = Filter.useFilter(tempFullSet, cutClass);

			// rename the attributes according to directory

			for (int k = 0; k < tempFullSet.numAttributes(); k++) {
				tempFullSet.renameAttribute(k, tempFullSet.attribute(k).name()
						+ "_" + j);
			}

			// for each further mode
			for (int i = 1; i < modeStringCopy.length(); i++) {
				modeString = modeStringCopy.charAt(i) + "";

				fileName = dirName + modeString + "/" + TRAINING_FILE_START
						+ dirFileNumber + "_" + modeString + fileExtension;
				loader = new ArffLoader();
				loader.setFile(new File(fileName));
				secondfullSet = loader.getDataSet();

				cutClass.setInputFormat(secondfullSet);
				secondfullSet = Filter.useFilter(secondfullSet, cutClass);

				// rename the attributes according to directory
				for (int k = 0; k < secondfullSet.numAttributes(); k++) {
					secondfullSet.renameAttribute(k, secondfullSet.attribute(k)
							.name()
							+ "_" + j);
				}

				tempFullSet = Instances
						.mergeInstances(tempFullSet, secondfullSet);

			}
			modeString = modeStringCopy;
			if (j == 0) {
				fullSet = tempFullSet;
			} else {

				fullSet = Instances.mergeInstances(fullSet, tempFullSet);
			}

			tempFullSet = null;

		}

		fullSet = Instances.mergeInstances(fullSet, rememberClass);
		// now we have to set class again !!
		return fullSet;
	}

	/**
	 * Maps a file number beyond this directory's limit into its last block of ten while keeping
	 * the position in the block. With limits[j]=30: 41 gives 21, 45 gives 25, 50 gives 30, and 25
	 * stays 25.
	 */
	private int adjustFileNumber(int j, int fileNumber) {
		if (fileNumber <= limits[j]) {
			return fileNumber;
		} else {
			// we have to adjust
			int remainder = fileNumber % 10;
			if (remainder == 0) {
				return limits[j];
			} else {
				return limits[j] - 10 + remainder;
			}

		}

	}

	/**
	 * Same layout as getTrainingSet but reads only test files.
	 */
	private Instances getTestSet(int fileNumber) throws Exception {
		Instances fullSet = null;
		Instances rememberClass = null;
		Instances tempFullSet;
		Instances secondfullSet;
		for (int j = 0; j < dirNames.length; j++) {
			int dirFileNumber = fileNumber;
			if (adjustIterationNumbers) {
				dirFileNumber = adjustFileNumber(j, fileNumber);

			}
			dirName = dirNames[j];

			final String modeStringCopy = modeString;
			modeString = modeStringCopy.charAt(0) + "";

			String fileName = dirName + modeString + "/" + TEST_FILE_START
					+ dirFileNumber + "_" + modeString + fileExtension;
			ArffLoader loader = new ArffLoader();
			loader.setFile(new File(fileName));
			tempFullSet = loader.getDataSet();

			// the class attribute is removed from each set before merging

			if (j == 0) {
				// AND WE HAVE TO REMEMBER THE CLASS VECTOR
				rememberClass = new Instances(tempFullSet);

				for (int k = 0; k < tempFullSet.numAttributes() - 1; k++) {
					rememberClass.deleteAttributeAt(0);
				}
			}

			cutClass.setInputFormat(tempFullSet);
			tempFullSet = Filter.useFilter(tempFullSet, cutClass);

			// rename the attributes according to directory

			for (int k = 0; k < tempFullSet.numAttributes(); k++) {
				tempFullSet.renameAttribute(k, tempFullSet.attribute(k).name()
						+ "_" + j);
			}

			// for each further mode
			for (int i = 1; i < modeStringCopy.length(); i++) {
				modeString = modeStringCopy.charAt(i) + "";

				fileName = dirName + modeString + "/" + TEST_FILE_START
						+ dirFileNumber + "_" + modeString + fileExtension;
				loader = new ArffLoader();
				loader.setFile(new File(fileName));
				secondfullSet = loader.getDataSet();

				cutClass.setInputFormat(secondfullSet);
				secondfullSet = Filter.useFilter(secondfullSet, cutClass);

				// rename the attributes according to directory
				for (int k = 0; k < secondfullSet.numAttributes(); k++) {
					secondfullSet.renameAttribute(k, secondfullSet.attribute(k)
							.name()
							+ "_" + j);
				}

				tempFullSet = Instances
						.mergeInstances(tempFullSet, secondfullSet);

			}
			modeString = modeStringCopy;
			if (j == 0) {
				fullSet = tempFullSet;
			} else {

				fullSet = Instances.mergeInstances(fullSet, tempFullSet);
			}

			tempFullSet = null;

		}

		fullSet = Instances.mergeInstances(fullSet, rememberClass);
		// now we have to set class again !!
		return fullSet;
	}

	public static void main(String[] args) throws Exception {
		IterativeEvaluationExistingPropArffs itEval = new IterativeEvaluationExistingPropArffs();

		itEval.setOptions(args);

		Classifier actualClassifier = itEval.getClassifier();

		System.out.println("Classifier: " + actualClassifier.toString());
		String[] classifierOptions = ((OptionHandler) actualClassifier)
				.getOptions();
		String options = "";
		for (int i = 0; i < classifierOptions.length; i++) {
			options += classifierOptions[i] + " ";
		}
		int iteration;
		int iterationSteps;

		iterationSteps = itEval.getIterationSteps();
		final int folds = itEval.getFolds();
		final int fileNumberOffset = itEval.getFileNumberOffset();
		final int maxOffset = itEval.getMaxOffset();

		// Each fold gets its own copy. buildClassifier retrains it from scratch in every
		// iteration.
		List<Classifier> classifiersForAllFolds = new Vector<Classifier>();
		for (int i = 0; i < folds; i++) {
			classifiersForAllFolds.add(i, AbstractClassifier
					.makeCopy(actualClassifier));
		}

		long timeStart = System.currentTimeMillis();
		iteration = 0;
		Vector<Object> pos = null;
		Vector<Object> neg = null;

		// An iteration covers the block starting at iteration*10+1+offset. With offset 0 that is
		// files 1..10, then 11..20. The loop stops once the block's first file exceeds maxOffset;
		// with steps greater than 1 whole blocks are skipped.
		while ((iteration * 10 + 1 + fileNumberOffset) <= maxOffset) {

			int fileNumber = (iteration * 10 + 1 + fileNumberOffset);

			final Instances fullSet = itEval.getFullSet(fileNumber);

			fullSet.setClassIndex(fullSet.numAttributes() - 1);
			// The Evaluation takes its header from the full set, so every fold's test set must
			// share that attribute layout.
			Evaluation eval = new Evaluation(fullSet);

			if (iteration == 0) {
				System.out.println("Dataset: " + fullSet.relationName());
				System.out.println("Mode: " + itEval.modeString);
			}

			for (int n = 0; n < folds; n++) {
				// Fold n reads file fileNumber+n, so with more than ten folds a fold reads files
				// of the next block.
				int fileFoldNumber = fileNumber + n;
				final Instances train = itEval.getTrainingSet(fileFoldNumber);
				train.setClassIndex(train.numAttributes() - 1);

				final Instances test = itEval.getTestSet(fileFoldNumber);
				test.setClassIndex(test.numAttributes() - 1);

				final Classifier trainNow = classifiersForAllFolds.get(n);
				trainNow.buildClassifier(train);

				eval.evaluateModel(trainNow, test);

				classifiersForAllFolds.set(n, trainNow);

				if (trainNow instanceof CVParameterSelectionAUC) {

					System.out
							.println(((CVParameterSelectionAUC) trainNow)
									.toSummaryString());
				}

				if (trainNow instanceof CVParameterSelectionAUCMulti) {

					System.out
							.println(((CVParameterSelectionAUCMulti) trainNow)
									.toSummaryString());
				}

			}
			FastVector pred = eval.predictions();
			pos = new Vector<Object>();
			neg = new Vector<Object>();
			String classifierInfo = itEval.classifierName + " " + options
					+ " " + itEval.modeString;
			// The label stays one token because runs of spaces become "_". It is the first element
			// of both score lists.
			classifierInfo = classifierInfo.replaceAll(" +", "_");
			pos.add(classifierInfo);
			neg.add(classifierInfo);
			for (int i = 0; i < pred.size(); i++) {
				NominalPrediction pred4Instance = (NominalPrediction) pred
						.elementAt(i);
				// Only the probability of class index 0 is recorded. Rows whose actual class is
				// index 0 count as positive; every other class value counts as negative.
				double prob = pred4Instance.distribution()[0];
				if (pred4Instance.actual() == 0.0)
					pos.add(prob);
				else
					neg.add(prob);
			}
			// Scores are printed in full only for the first iteration; the last iteration's scores
			// are printed after the loop.
			if (iteration == 0) {
				for (int i = 0; i < pos.size(); i++) {
					System.out.println(">score for positiv instance " + i
							+ "\t" + pos.elementAt(i));
				}
				System.out.println("\n\n");
				for (int i = 0; i < neg.size(); i++) {
					System.out.println(">score for negative instance " + i
							+ "\t" + neg.elementAt(i));
				}
			}

			System.out.println("Iterative Evaluation for Iteration: "
					+ (iteration + (fileNumberOffset / 10) + 1));
			System.out.println(eval.toSummaryString());
			System.out.println(eval.toClassDetailsString() + "\n\n");

			iteration += iterationSteps;
		}

		// pos and neg stay null when the loop never ran, which is the case when iteration is still
		// 0.
		if (iteration != 0) {
			for (int i = 0; i < pos.size(); i++) {
				System.out.println(">>score for positiv instance " + i + "\t"
						+ pos.elementAt(i));
			}
			System.out.println("\n\n");
			for (int i = 0; i < neg.size(); i++) {
				System.out.println(">>score for negative instance " + i + "\t"
						+ neg.elementAt(i));
			}
		}
		long timeEnd = System.currentTimeMillis();
		System.out.println("Time elapsed in milliseconds: "
				+ (timeEnd - timeStart));

	}

	public int getFolds() {
		return m_folds;
	}

	public void setFolds(int folds) {
		m_folds = folds;
	}

	public String getDirName() {
		return dirName;
	}

	public void setDirName(String dirName) {
		this.dirName = dirName;
	}

	public int getIterationSteps() {
		return m_iterationSteps;
	}

	public void setIterationSteps(int steps) {
		m_iterationSteps = steps;
	}

	public int getFileNumberOffset() {
		return fileNumberOffset;
	}

	public void setFileNumberOffset(int fileNumberOffset) {
		this.fileNumberOffset = fileNumberOffset;
	}

	public int getMaxOffset() {
		return maxOffset;
	}

	public void setMaxOffset(int maxOffset) {
		this.maxOffset = maxOffset;
	}

	public void setAttributeIndices(String rangeList) {
		modeRange.setRanges(rangeList);
	}

	private void getPropSettings() {
		modeString = "";
		// Caps the range so that only mode indices 0..6 can be selected. Each index is written
		// plus one as a single digit.
		modeRange.setUpper(6);
		int[] selectedMode = modeRange.getSelection();
		for (int i = 0; i < selectedMode.length; i++) {
			final int currentMode = selectedMode[i];
			modeString += (currentMode + 1);
		}
	}

	public boolean isUseGZipFile() {
		return useGZipFile;
	}

	public void setUseGZipFile(boolean useGZipFile) {
		this.useGZipFile = useGZipFile;
	}

}
