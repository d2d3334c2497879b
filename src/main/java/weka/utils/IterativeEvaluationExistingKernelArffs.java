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
* IterativeEvaluation
* 
* Synopsis
*  01 Command line:
*   java weka.utils.IterativeEvaluationExistingKernelArffs 
*   -F INT -O INT -U INT -D STRING -W ClassifierName -- (Classifier options) 
* 
*	Description
*   Trains a given classifier on the respective training file of each fold 
*   and tests it on the respective accompanying test file.
*   The files of several directories are merged attribute-wise, the class
*   attribute of the first directory is appended as the last attribute.
*
*   The files are named model_prop_[number].arff and test_model_prop_[number].arff
*
* <br><br>
* Parameters:<br>
* 
* -F number of folds
*		Default: 10
*  
* -O offset of the file numbers 
* 		that is initial steps have been loaded previously!
* 		Default 0
*
* -U number of the largest file
* 		Default 0
* 
* -Z Use GZipped Files (.arff.gz)
* 
* -M use the files in the subdirectory "dirichlet" of each directory
* 
* -D comma separated names of the directories containing the files
* 
* -L comma separated limits of the file numbers, one for each directory
* 
* -S steps of files
* 		Default 1
* 
* -W Specify the full class name of the classifier 
* 
* -- precede a nested option (here for the classifier)   
*/
public class IterativeEvaluationExistingKernelArffs {

	private String fileExtension;

	/** The classifier.*/
	private Classifier m_classifier;

	/** The number of folds.*/
	private int m_folds = 10;
	
	/** The directory containing the used files.*/
	private String dirName;
	// Holds the names of the directories given with -D.
	private String[] dirNames;
	
	private static final String DIRICHLET_STRING = "dirichlet";

	private static  String TRAINING_FILE_START = "model_prop_";
	private static String TEST_FILE_START = "test_model_prop_";

	/** The offset of the file numbers
	 *  that is initial steps have been loaded previously!*/
	private int fileNumberOffset = 0;
	
	/** Number of the largest file */
	private int maxOffset = 0;
	
	/** Steps of files (option -S).*/
	private int m_iterationSteps = 1;
	
	/** The Range which describes the (nominal) mode.*/
	private Range modeRange;
	
	/** Cut the class variable*/
	private Remove cutClass;
	
	    
    /** Signs if the files are zipped:
     * if not set .arff is taken as suffix */
    private boolean useGZipFile;
    
    /** Signs if the file numbers are adjusted to the
     * individual limits of the directories (option -L) */
    private boolean adjustIterationNumbers;
    
    /** Individual limits of the different
     *  Dirichlet-mixture models.*/
    private int[] limits;

    /**
	 * If the files in the Dirichlet-mixture subdirectories are used
	 */
    private boolean dirichletOn;
    
	public String classifierName;
	
	public IterativeEvaluationExistingKernelArffs() {
		
		modeRange = new Range();
		
		cutClass = new Remove();
		// "last" removes the final attribute, which in every input file is the class.
		cutClass.setAttributeIndices("last");
		
		useGZipFile = false;
		
		fileExtension = ".arff";
		
		adjustIterationNumbers = false;
		
		dirichletOn = false;

	}

	/** 
	 * Produces the option list of the overall classifier including the
	 * subclassifier para, means it is the whole chain... 
	 */
	public String[] getOptions() throws Exception {

		Vector result;
		String[] classifierOptions;
		int i;
		
		result = new Vector();

		result.add("-F");
		result.add("" + getFolds());

		result.add("-O");
		result.add("" + getFileNumberOffset());

		result.add("-U");
		result.add("" + getMaxOffset());
		
		if (isUseGZipFile())
			result.add("-Z");
		
		if (isDirichletOn())
			result.add("-M");
		
		result.add("-D");
		// Utils.arrayToString is used to write the directory names, which setOptions splits on
		// commas; directory names holding commas would be split apart.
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

		// The cast requires the classifier to implement OptionHandler, as does the same cast in
		// main.
		classifierOptions = ((OptionHandler) getClassifier()).getOptions();

		for (i = 0; i < classifierOptions.length; i++)
			result.add(classifierOptions[i]);

		return (String[]) result.toArray(new String[result.size()]);
	}

	/**
	 * @param options
	 * @throws Exception
	 *             if no classifier is given
	 */
	public void setOptions(String[] options) throws Exception {
		String minNumString, offsetString;

		// Defaults:
		minNumString = Utils.getOption('F', options);
		if (minNumString.length() != 0)
			m_folds = Integer.parseInt(minNumString);
		else
			m_folds = 10;
		
		offsetString = Utils.getOption('O', options);
		if (offsetString.length() != 0)
			fileNumberOffset = Integer.parseInt(offsetString);
		else
			fileNumberOffset = 0;

		offsetString = Utils.getOption('U', options);
		if (offsetString.length() != 0)
			maxOffset = Integer.parseInt(offsetString);
		else
			maxOffset = 0;

		dirichletOn = Utils.getFlag('M', options);
		useGZipFile = Utils.getFlag('Z', options);
		
		// The extension is chosen here, so file names must match what is on disk, .arff or
		// .arff.gz.
		if (useGZipFile)
			fileExtension = ".arff.gz";
		else
			fileExtension = ".arff";
		
		String nameOfDirs = Utils.getOption('D', options);

        // An empty -D yields one empty name. Its lastIndexOf and length-1 are both -1, so no slash
        // is added, and file names resolve against the working directory.
        dirNames = nameOfDirs.split(",");
        for (int i = 0; i < dirNames.length; i++)
        	if (dirNames[i].lastIndexOf("/") != dirNames[i].length()-1)
        		// Ensure a trailing slash
        		dirNames[i] += "/";
                
        String limitString = Utils.getOption('L', options);
		// -L switches on per-directory number folding. Without it every directory reads the same
		// file number.
		if (limitString.length() != 0) {
			adjustIterationNumbers = true;
			String[] individualLimits = limitString.split(",");
			limits = new int[individualLimits.length];
			for (int i = 0; i < individualLimits.length; i++)
				limits[i] = Integer.parseInt(individualLimits[i]);
		}
        
		// Skip parameter
        String iterationStepsString = Utils.getOption('S', options);
        if (iterationStepsString.length() != 0)
        	m_iterationSteps = Integer.parseInt(iterationStepsString);
        else
        	m_iterationSteps = 1;

		classifierName = Utils.getOption('W', options);
		if (classifierName.length() > 0) {
			// Utils.partitionOptions passes the options after "--" to the classifier.
			setClassifier(AbstractClassifier
					.forName(classifierName, Utils.partitionOptions(options)));
		} else
			throw new Exception("no classifier given");

	}

	// Sets the classifier
	public void setClassifier(Classifier newClassifier) {
		m_classifier = newClassifier;
	}

	/**
	 * Gets the classifier specified as the Clasifier to be used in the
	 * overall process
	 */
	public Classifier getClassifier() {
		return m_classifier;
	}

	/**
	 * Gets the Instances (training and test files) based on the directories and the multiple files
	 * 
	 * @param fileNumber
	 * @throws Exception
	 */
	private Instances getFullSet(int fileNumber) throws Exception {

		Instances fullSet = null;
		Instances tempFullSet;
		Instances testSet;
		String fileName;
		Instances rememberClass = null;

		for (int j = 0; j < dirNames.length; j++) {

			int dirFileNumber = fileNumber;
			if (adjustIterationNumbers)
				dirFileNumber = adjustFileNumber(j, fileNumber);

			// The dirName field is overwritten per directory, so getDirName returns the directory
			// read last.
			dirName = dirNames[j];

			// With -M the files are read from the "dirichlet" subdirectory of each directory.
			if (!dirichletOn)
				fileName = dirName+ TRAINING_FILE_START + dirFileNumber
				+ fileExtension;
			else 
				fileName = dirName+ DIRICHLET_STRING +  "/"+ TRAINING_FILE_START + dirFileNumber
				+ fileExtension;

			ArffLoader loader = new ArffLoader();
			loader.setFile(new File(fileName));
			tempFullSet = loader.getDataSet();


			if (!dirichletOn)
				fileName = dirName+ TEST_FILE_START + dirFileNumber
				+ fileExtension;
			else 
				fileName = dirName+ DIRICHLET_STRING +  "/"+ TEST_FILE_START + dirFileNumber
					+ fileExtension;
			loader = new ArffLoader();
			loader.setFile(new File(fileName));
			testSet = loader.getDataSet();

			// The test rows are appended to the training rows. The combined set only feeds the
			// Evaluation constructor below, so its class priors reflect training and test data
			// together.
			for (int k = 0; k < testSet.numInstances(); k++) {
				tempFullSet.add(testSet.instance(k));
			}

			// Only the first directory supplies the class; the class columns of the others are
			// discarded by the filter below.
			if (j == 0) {
				rememberClass = new Instances(tempFullSet);
				// Deleting attribute 0 numAttributes-1 times leaves exactly the last attribute.
				// For 5 attributes, 4 deletions keep the former index 4.
				for (int k = 0; k < tempFullSet.numAttributes() - 1; k++) {
					rememberClass.deleteAttributeAt(0); // keep only the last attribute, it contains the true class label
				}
			}


			// The filter is shared across directories and calls, so its input format must be reset
			// for every file before use.
			cutClass.setInputFormat(tempFullSet);
			tempFullSet = Filter.useFilter(tempFullSet, cutClass);
			// The suffix _j keeps attribute names distinct once the columns of several directories
			// are merged side by side.
			for (int k = 0; k < tempFullSet.numAttributes(); k++) {
				tempFullSet.renameAttribute(k, tempFullSet.attribute(k).name()
						+ "_" + j);
			}


			testSet = null;
			if (j == 0) {
				fullSet = tempFullSet;
			}
			else {
				fullSet = Instances.mergeInstances(fullSet, tempFullSet);
			}
			tempFullSet = null;
		}

		// The first directory's class column is appended last, which is why callers set the class
		// index to numAttributes()-1. mergeInstances pairs rows by position, so every directory's
		// file must have the same number of rows in the same order.
		fullSet = Instances.mergeInstances(fullSet, rememberClass);

		return fullSet;
	}

	/**
	 * Gets the training Instances based on the directory and the multiple files
	 * 
	 * @param fileNumber
	 * @throws Exception
	 */
	private Instances getTrainingSet(int fileNumber) throws Exception {

		Instances fullSet = null;
		Instances tempFullSet;
		String fileName;
		Instances rememberClass = null;

		for (int j = 0; j < dirNames.length; j++) {

			int dirFileNumber = fileNumber;
			if (adjustIterationNumbers)
				dirFileNumber = adjustFileNumber(j, fileNumber);

			dirName = dirNames[j];

			if (!dirichletOn)
				fileName = dirName+ TRAINING_FILE_START + dirFileNumber
				+ fileExtension;
			else 
				fileName = dirName+ DIRICHLET_STRING +  "/"+ TRAINING_FILE_START + dirFileNumber
				+ fileExtension;

			ArffLoader loader = new ArffLoader();
			loader.setFile(new File(fileName));
			tempFullSet = loader.getDataSet();

			if (j == 0) {
				rememberClass = new Instances(tempFullSet);
				for (int k = 0; k < tempFullSet.numAttributes() - 1; k++) {
					rememberClass.deleteAttributeAt(0);
				}
			}


			cutClass.setInputFormat(tempFullSet);
			tempFullSet = Filter.useFilter(tempFullSet, cutClass);
			for (int k = 0; k < tempFullSet.numAttributes(); k++) {
				tempFullSet.renameAttribute(k, tempFullSet.attribute(k).name()
						+ "_" + j);
			}

			if (j == 0) {
				fullSet = tempFullSet;
			}
			else {
				fullSet = Instances.mergeInstances(fullSet, tempFullSet);
			}
			tempFullSet = null;
		}

		fullSet = Instances.mergeInstances(fullSet, rememberClass);

		return fullSet;
	}
	
	/**
	 * Derives from the absolute number of files (but excluding initial offsets)
	 * the respective number in a particular directory (Dirichlet mixture model),
	 * limited by the individual limit of that directory.
	 * 
	 * @param j
	 * @param fileNumber
	 */
	private int adjustFileNumber(final int j, final int fileNumber) {
		int remainder;	
		
		if (fileNumber <= limits[j])
			return fileNumber;
		
		else {
			// Above the directory's limit the number is folded into that limit's last block of ten
			// with the same last digit. With limit 50, 63 becomes 43 and 70 becomes 50. limits is
			// indexed by directory, so -L needs at least one entry per -D directory.
			remainder = fileNumber%10;
			if (remainder == 0)
				return limits[j];  
			else
				return limits[j]-10+remainder;
		}
	}

	/**
	 * Gets the test Instances based on the directory and the multiple files
	 */
	private Instances getTestSet(int fileNumber) throws Exception {

		Instances fullSet = null;
		Instances tempFullSet;
		String fileName;
		Instances rememberClass = null;

		for (int j = 0; j < dirNames.length; j++) {

			int dirFileNumber = fileNumber;
			if (adjustIterationNumbers)
				dirFileNumber = adjustFileNumber(j, fileNumber);
			
			dirName = dirNames[j];

			if (!dirichletOn)
				fileName = dirName+ TEST_FILE_START + dirFileNumber
				+ fileExtension;
			else 
				fileName = dirName+ DIRICHLET_STRING +  "/"+ TEST_FILE_START + dirFileNumber
					+ fileExtension;
			
			ArffLoader loader = new ArffLoader();
			loader.setFile(new File(fileName));
			tempFullSet = loader.getDataSet();

			if (j == 0) {
				rememberClass = new Instances(tempFullSet);
				for (int k = 0; k < tempFullSet.numAttributes() - 1; k++) {
					rememberClass.deleteAttributeAt(0);
				}
			}

			cutClass.setInputFormat(tempFullSet);
			tempFullSet = Filter.useFilter(tempFullSet, cutClass);
			for (int k = 0; k < tempFullSet.numAttributes(); k++) {
				tempFullSet.renameAttribute(k, tempFullSet.attribute(k).name()
						+ "_" + j);
			}

			if (j == 0) {
				fullSet = tempFullSet;
			}
			else {
				fullSet = Instances.mergeInstances(fullSet, tempFullSet);
			}
			tempFullSet = null;
		}

		fullSet = Instances.mergeInstances(fullSet, rememberClass);

		return fullSet;
	}

	
	
	/**
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		// Evaluation Statistics
		Instances fullSet;
		int i;
		int iteration;

		IterativeEvaluationExistingKernelArffs itEval = new IterativeEvaluationExistingKernelArffs();
		// Read here how many folds and iterations are used

		itEval.setOptions(args);

		Classifier actualClassifier = itEval.getClassifier();

		System.out.println("Classifier: " + actualClassifier.toString());

		// Get options to define the classifier!
		String[] options2Classifier = ((OptionHandler) actualClassifier)
				.getOptions();

		String options = "";
		for (i = 0; i < options2Classifier.length; i++)
			options += (options2Classifier[i] + " ");

		// And here it is learned and evaluated
		final int iterationSteps = itEval.getIterationSteps();
		final int folds = itEval.getFolds();
		final int fileNumberOffset = itEval.getFileNumberOffset();
		final int maxOffset = itEval.getMaxOffset();

		// -------------------------
		List<Classifier> classifiersForAllFolds = new Vector<Classifier>();

		// One classifier for each fold
		for (i = 0; i < folds; i++)
			classifiersForAllFolds.add(i, AbstractClassifier
					.makeCopy(actualClassifier));

		Evaluation eval;
		FastVector pred;
		NominalPrediction pred4Instance;
		Vector<Object> pos = null;
		Vector<Object> neg = null;		

		double prob;

		long timeStart = System.currentTimeMillis();
		
		// Each iteration covers a block of ten file numbers starting at iteration*10+1+offset.
		// With -O 0 -U 100 -S 1 the blocks start at 1, 11, …, 91; with -S 2 they start at 1, 21,
		// 41, 61, 81. The loop stops once a block's first number exceeds -U.
		for (iteration = 0; iteration*10+1+fileNumberOffset <= maxOffset; iteration += iterationSteps) {
				
			// Loading step
			int fileNumber;

			fileNumber = iteration*10 + 1 + fileNumberOffset;
		
			fullSet = itEval.getFullSet(fileNumber);
			
			// Assuming the last attribute is the class attribute
			fullSet.setClassIndex(fullSet.numAttributes() - 1);
		
			// Create and evaluate a Classifier X-times based on the
			// preselected files.
			// Each of the files its test file is one instance out of this
			// evaluator and
			// based on the training files a respective evaluation is made.


			eval = new Evaluation(fullSet);

			if (iteration == 0) {
				System.out.println("Dataset: " + fullSet.relationName());
				String mode;
				if (itEval.isDirichletOn())
					mode = " for a 9 compound dirichlet mixture";
				else
					mode = " on individual residues' probabilities";
				System.out.println("Sufficient Statistics of the emmissions of a PHMM" + mode);
			}

			// Without cross-validation!

			// Each Fold trains on one train-File and is tested with the respective test-file
			// but the training of the classifiers is sequential in this
			// loop
			for (int n = 0; n < folds; n++) {
				
				// Folds read consecutive file numbers from the block start. With fileNumber 11 and
				// 10 folds, files 11 to 20 are read, so each directory must hold all of them.
				int fileFoldNumber = fileNumber+n;
				
				Instances train = itEval.getTrainingSet(fileFoldNumber);
				
				// Assuming that the class attribute is the last one
				train.setClassIndex(train.numAttributes() - 1);
				
				Instances test = itEval.getTestSet(fileFoldNumber);
				test.setClassIndex(test.numAttributes() - 1);
				
				// My Classifiers Set
				Classifier trainNow = classifiersForAllFolds.get(n);
				
				trainNow.buildClassifier(train);
				
				eval.evaluateModel(trainNow, test);
				
				// The list already holds this same object, so this set leaves the list unchanged.
				classifiersForAllFolds.set(n, trainNow);
				
				// Put the classifier out
				if (trainNow instanceof CVParameterSelectionAUC)
					System.out.println(((CVParameterSelectionAUC) trainNow)
							.toSummaryString());
				if (trainNow instanceof CVParameterSelectionAUCMulti)
					System.out.println(((CVParameterSelectionAUCMulti) trainNow)
							.toSummaryString());
				
			}

			// Predictions of all folds of this block, in evaluation order.
			pred = eval.predictions();

			pos = new Vector<Object>();
			neg = new Vector<Object>();

			// First element a string about the classifier and its parameter
			// Merge string parts (used for evaluation on format)
			String classifierInfo = itEval.classifierName + " " + options;
			// Runs of spaces become a single underscore so the description forms one token, e.g.
			// "a  -C 1 " becomes "a_-C_1_".
			classifierInfo = classifierInfo.replaceAll(" +", "_");
					
			// Index 0 of both lists holds the classifier description, so the printed score with
			// index 0 is that text and real scores start at index 1.
			pos.add(classifierInfo);
			neg.add(classifierInfo);

			for (int k = 0; k < pred.size(); k++) {

				pred4Instance = (NominalPrediction) pred.elementAt(k);
				// Probability of class 0, which is treated as the positive class
				prob = pred4Instance.distribution()[0];

				if (pred4Instance.actual() == 0.0)
					pos.add(prob);
				else
					neg.add(prob);
			}

			// Print the scores only for the first iteration
			if (iteration == 0) {
				for (int k = 0; k < pos.size(); k++)
					System.out.println(">score for positiv instance " + k
							+ "\t" + pos.elementAt(k));
				System.out.println("\n\n");
				for (int k = 0; k < neg.size(); k++)
					System.out.println(">score for negative instance " + k
							+ "\t" + neg.elementAt(k));

			}

			System.out.println("Iterative Evaluation for Iteration: "
					+ ((iteration) + fileNumberOffset/10 + 1));
			System.out.println(eval.toSummaryString());
			System.out.println(eval.toClassDetailsString() + "\n\n");

			
		} // <<-- Here the loop over all files is ended

			// Print the scores of the last iteration
			if (iteration != 0) {
				for (int k = 0; k < pos.size(); k++)
					System.out.println(">>score for positiv instance " + k + "\t"
							+ pos.elementAt(k));
				System.out.println("\n\n");
				for (int k = 0; k < neg.size(); k++)
					System.out.println(">>score for negative instance " + k + "\t"
							+ neg.elementAt(k));
			}		

		long timeEnd = System.currentTimeMillis();

		
		System.out.println("Time elapsed in milliseconds: "
				+ (timeEnd - timeStart));

	}
	
	
	public int getFolds() {
		return m_folds;
	}
	
	public void setFolds(int folds) {
		this.m_folds = folds;
	}
	
	/**
	 * Returns the directory most recently set or read while loading, not the -D list.
	 */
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
		this.m_iterationSteps = steps;
	}

	/**
	 * Returns the file number offset
	 */
	public int getFileNumberOffset() {
		return fileNumberOffset;
	}
	
	/**
	 * Sets the file offset...
	 * 
	 * @param fileNumberOffset
	 */
	public void setFileNumberOffset(int fileNumberOffset) {
		this.fileNumberOffset = fileNumberOffset;
	}
	
	/**
	 * Returns the number of the largest file
	 */
	public int getMaxOffset() {
		return maxOffset;
	}
	
	/**
	 * Sets the number of the largest file
	 * 
	 * @param maxOffset
	 */
	public void setMaxOffset(int maxOffset) {
		this.maxOffset = maxOffset;
	}
	
	/**
	 * Sets modeRange; no code in this class reads it back.
	 */
	public void setAttributeIndices(String rangeList) {
		modeRange.setRanges(rangeList);
	}

	public boolean isUseGZipFile() {
		return useGZipFile;
	}

	public void setUseGZipFile(boolean useGZipFile) {
		this.useGZipFile = useGZipFile;
	}

	public boolean isDirichletOn() {
		return dirichletOn;
	}

	public void setDirichletOn(boolean dirichletOn) {
		this.dirichletOn = dirichletOn;
	}
	
}
