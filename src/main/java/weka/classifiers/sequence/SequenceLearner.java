package weka.classifiers.sequence;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.sequence.core.Alphabet;
import weka.classifiers.sequence.core.ExtendedProteinAlphabet;
import weka.classifiers.sequence.core.IllegalSymbolException;
import weka.classifiers.sequence.core.ImpossibleStateProbabilityException;
import weka.classifiers.sequence.core.InvalidStructureException;
import weka.classifiers.sequence.core.InvalidViterbiPathException;
import weka.core.Capabilities;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.SelectedTag;
import weka.core.Tag;
import weka.core.Utils;

/**
 * Base class of sequence learners working on sequential data.
 *
 */
public abstract class SequenceLearner extends AbstractClassifier implements Serializable {

	/** for serialization */
	private static final long serialVersionUID = 6502780192411755341L;

	/** specify whether sequences will be restricted to a certain length in order to save memory*/
	protected int restrictSequenceLength = -1;

	/** specify whether the number of match states was be fixed, thus save memory as well */
	protected int restrictMatchColumns  = -1;

	/** instance of the used alphabet in order to deal with different sequence types 
	 * e.g. applying the default hmm algorithms for base sequences 
	 * */
	private Alphabet alphabet = new ExtendedProteinAlphabet();

	/** this is the log likelihood threshold needed for baum welch learning */
	protected double logLikelihoodThreshold;

	/** the number of the actual sequence needed for Baum-Welch training to determine the positive or negative class
	 * and therefore also the corresponding hmm*/
	protected int sequenceIndex;

	/** use a null model constructed from the background frequencies instead of base frequencies */
	protected boolean useNullModel;

	/** transition and emission probabilities are not stored in log format, but rather in non-log format*/
	protected boolean transitionsEmissionsNotInLog;

	/** the flag that indicates whether or not emissions in insert states are learnt */
	protected boolean learnInsertEmissions;

	/** log likelihood threshold option during iterative learning */
	private int baumWelchOption;

	/** memory sensitive, but time consuming execution of BaumWelch */
	private boolean memorySensitive;

	/** this flag determines that viterbi decodings are conducted and probabilities are printed*/
	protected boolean viterbiProb;

	/** this flag determines that forward algorithm decodings are conducted and probabilities are printed*/
	protected boolean fwdProb;

	/** this flag determines that all probabilities (backward, forward, viterbi) are determined*/
	protected boolean allProb;

	/** if only all probabilities are interested, we can skip other outputs such as the frequency matrix*/
	protected boolean allProbOnly;

	/** only emits composition and positional features*/
	protected boolean noBasic;

	/** only path features */
	protected boolean noPathLogScores;

	/** stops after the specified number of iterations instead of training to full convergence*/
	private int stopAfterIteration = -1;

	/**  flags of the models that converged during training*/
	protected List<Boolean> converged;

	/**
	 * Default: No Sampling
	 */
	protected int sampleMethod = -1;

	/**
	 * Returns -1 only while neither the setter nor setOptions has run, since both turn -1 into
	 * Integer.MAX_VALUE.
	 */
	public int getStopAfterIteration() {
		return stopAfterIteration;
	}

	/**
	 * sets the number of iteration after which Baum-Welch stops
	 * Please observe that you do not get comparable log likelihoods using different
	 * w.r.t. number of iterations
	 * @param stopAfterIteration number of iteration after which Baum-Welch stops
	 */
	public void setStopAfterIteration(int stopAfterIteration) {
		// -1 is stored as Integer.MAX_VALUE, which an iteration count never reaches. All other
		// values, including 0 and other negatives, are stored unchanged.
		if(stopAfterIteration == -1){
			//assume, we want to use the logLikelihoodThreshold as stopper
			this.stopAfterIteration = Integer.MAX_VALUE;
		} else {
			this.stopAfterIteration = stopAfterIteration;
		}
	}

	/**
	 * @return if only composition and positional features are used
	 */
	public boolean isNoBasic() {
		return noBasic;
	}

	/**
	 * flag for using only composition and positional features
	 * @param noBasic if only composition and positional features are used
	 */
	public void setNoBasic(boolean noBasic) {
		this.noBasic = noBasic;
	}

	/** common constant for defining a uniform background distribution */
	public final static int UniformBackgroundDist = -1;
	/** common constant for defining the background composition just from the positive instances' sequences */
	public final static int Pos4BackgroundDist = 0;
	/** common constant for defining the background composition just from the negative instances' sequences */
	public final static int Neg4BackgroundDist = 1;
	/** common constant for defining the background composition from all instances' sequences */
	public final static int All4BackgroundDist = 2;
	/**
	 * the possible ways of estimating the background distribution used as null model
	 */
	public final static Tag [] TAGS_BackDist = {
		new Tag(UniformBackgroundDist, "UNI", "use uniform distribution as background null distribution"),
		new Tag(Pos4BackgroundDist, "POS", "use distribution of postives inst. as background null distribution"),
		new Tag(Neg4BackgroundDist, "NEG", "use distribution of negatives inst. as background null distribution"),
		new Tag(All4BackgroundDist, "BOTH", "use distribution of all inst. as background null distribution")
	};
	/** flag for specifying the way the background probabilities are estimated */
	protected int backDist = UniformBackgroundDist;

	/**
	 * converts the instance into a number of feature vectors depending on the implemented
	 * propositionalisation scenario
	 *
	 * @param data the instances to transform
	 * @return the transformed instances including the feature vectors resulting from
	 * propositionalisation
	 * @throws IllegalSymbolException if the alphabet does not contain a necessary symbol
	 * @throws InvalidStructureException if the structures of all viterbi paths either of one model do not match
	 * @throws InvalidViterbiPathException  if the viterbi path is empty or null
	 * @throws ImpossibleStateProbabilityException
	 */
	public abstract Instances propositionalise(Instances data) throws IllegalSymbolException, InvalidStructureException, InvalidViterbiPathException, ImpossibleStateProbabilityException;

	/**
	 * converts the test instance into a number of feature vectors depending on the implemented
	 * propositionalisation scenario
	 *
	 * @param data the instance to transform
	 * @return the transformed instance including the feature vectors resulting from
	 * propositionalisation
	 * @throws IllegalSymbolException if the alphabet does not contain a necessary symbol
	 * @throws InvalidStructureException if the structures of all viterbi paths either of one model do not match
	 * @throws InvalidViterbiPathException  if the viterbi path is empty or null
	 * @throws ImpossibleStateProbabilityException
	 */
	public abstract Instance propositionaliseTestInstance(Instance data) throws IllegalSymbolException, InvalidStructureException, InvalidViterbiPathException, ImpossibleStateProbabilityException;

	/**
	 * returns the capabilities of the sequence learnser
	 * 
	 * @see weka.classifiers.AbstractClassifier#getCapabilities()
	 * @return the capabilities of the sequence learner
	 */
	public Capabilities getCapabilities(){
		Capabilities result = super.getCapabilities();
		
		//attributes are of type string (not numeric)
		result.disableAllAttributes();
		result.disableAllAttributeDependencies();
		result.enable(Capabilities.Capability.STRING_ATTRIBUTES);
		
		//class attribute corresponds to a nominal attribute
		result.disableAllClasses();
		result.disableAllClassDependencies();
		result.disable(Capabilities.Capability.MISSING_CLASS_VALUES);
		result.enable(Capabilities.Capability.NOMINAL_CLASS);
        result.enableDependency(Capabilities.Capability.NOMINAL_CLASS);
		
		//only a training instance is needed
		result.setMinimumNumberInstances(1);
		
		return result;
	}

	/**
	 * Returns an enumeration describing the available options.
	 *
	 * Valid options are:<p>
	 *
	 * -L num <br>
	 * Cuts all sequences after specified length.<p>
	 *
	 * @see weka.classifiers.AbstractClassifier#listOptions()
	 * @return an enumeration of all the available options.
	 */

	public Enumeration listOptions(){
		Vector result = new Vector();

		Enumeration enm = super.listOptions();
		while (enm.hasMoreElements()) {
			result.addElement(enm.nextElement());
		}

		result.addElement(new Option("\tCuts all sequences after specified length.",
				"L", 1, "-L "));
		result.addElement(new Option("\tRestricts the number of match states to the specified values.",
				"X", 1, "-X "));
		result.addElement(new Option("\tFull class name of Alphabet to use", "A", 1,
		"-A <Alphabet>"));
		result.addElement(new Option("\tLog likelihood threshold", "C", 1, "-C "));
		result.addElement(new Option("\tLog likelihood option for Baum-Welch: (0) overall loglikelihood, " +
				"(1) average over sequence number, (2) average of all residues in all sequences (default)", "B", 1, "-B "));
		result.addElement(new Option("\tStop after the number of specified iterations instead of training " +
				"to full convergence determined by log likelihood threshold", "F", 1, "-F "));
		result.addElement(new Option("\tUse NullModel", "N", 0, "-N "));
		result.addElement(new Option("\tDon't use logs for emission and transition " +
		"probabilities", "E", 0, "-E "));
		result.addElement(new Option("\tFlag that indicate whether or not emission " +
		"probabilities in insert states are subject to learning", "I", 0, "-I "));
		result.addElement(new Option("\tMore memory sensitive, but more time-consuming " +
				"execution of BaumWelch", "S", 0, "-S "));
		
		
		// Appends the accepted tag names to the -J synopsis.
		result.addElement(new Option(
				"\tThe background dist to use as null model\n"
						+ "\t(default: UNI)",
						"J", 1, "-J "
						+ Tag.toOptionList(TAGS_BackDist)));

		return result.elements();
	}

	/**
	 * Gets the current settings of the classifier.
	 *
	 * @see weka.classifiers.AbstractClassifier#getOptions()
	 * @return an array of strings suitable for passing to setOptions
	 */

	public String[] getOptions() {
		Vector result = new Vector();

		String[] options = super.getOptions();
		for (int i = 0; i < options.length; i++) {
			result.add(options[i]);
		}

		// -1 is the unrestricted default and is left out; setOptions restores it when -L is
		// absent.
		if(this.getRestrictSequenceLength() != -1){
			result.add("-L");
			result.add("" + this.getRestrictSequenceLength());
		}

		if(this.getRestrictMatchColumns() != -1){
			result.add("-X");
			result.add("" + this.getRestrictMatchColumns());
		}

		// Always written, because setOptions rejects options without -A.
		result.add("-A");
		result.add("" + getAlphabetSpec());

		result.add("-C");
		result.add("" + this.getLogLikelihoodThreshold());

		result.add("-B");
		result.add("" + this.getBaumWelchOption());

		// This may be Integer.MAX_VALUE, or -1 before any setter ran; setOptions reads both as no
		// limit.
		result.add("-F");
		result.add("" + this.getStopAfterIteration());

		if(this.useNullModel){
			result.add("-N");
		}
		if(this.transitionsEmissionsNotInLog){
			result.add("-E");
		}
		if(this.learnInsertEmissions){
			result.add("-I");
		}
		if(this.memorySensitive){
			result.add("-S");
		}
		
		result.add("-J");
		result.add("" + this.getBackDist());

		return (String[]) result.toArray(new String[result.size()]);
	}

	/**
	 * used in getOptions() for constructing the alphabet
	 * specification
	 *
	 * @return Alphabet with corresponding alphabet options if existing
	 */
	private String getAlphabetSpec() {

		Alphabet alpha = getAlphabet();
		// Class name and options are joined into one string so that -A carries them as a single
		// value, which setOptions splits again.
		if (alpha instanceof OptionHandler)
			return (alpha.getClass().getName() + " " + Utils.joinOptions(((OptionHandler) alpha)
					.getOptions()));

		return alpha.getClass().getName();
	}

	/**
	 * Parses a given list of options. Valid options are:<p>
	 *
	 * -L num <br>
	 * Cuts all sequences after specified length. <br>
	 * <p>
	 *
	 * @see weka.classifiers.AbstractClassifier#setOptions(java.lang.String[])
	 * @param options the list of options as an array of strings
	 * @throws Exception if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {

		String numberString;

		// getOption and getFlag remove the options they read from the array.
		numberString = Utils.getOption('L', options);
		if (numberString.length() != 0) {
			this.restrictSequenceLength = Integer.parseInt(numberString);
		} else{
			// -1 means sequences are not cut.
			this.restrictSequenceLength = -1;
		}

		numberString = Utils.getOption('X', options);
		if (numberString.length() != 0) {
			this.restrictMatchColumns = Integer.parseInt(numberString);
		} else{
			// -1 means the match columns are not restricted, and getOptions leaves it out.
			this.restrictMatchColumns = -1;
		}

		// load the alphabet to use
		String alphabetString = Utils.getOption('A', options);
		// The -A value holds the alphabet class name followed by its own options, as written by
		// getAlphabetSpec.
		if (alphabetString.length() > 0) {
			String[] alphabetSpec = Utils.splitOptions(alphabetString);

			if (alphabetSpec.length == 0) {
				throw new IllegalArgumentException("Invalid Alphabet specification string");
			}
			String alphabetName = alphabetSpec[0];
			// Blanks the class name so that only the alphabet's own options reach Utils.forName.
			alphabetSpec[0] = "";
			setAlphabet((Alphabet) Utils.forName(Alphabet.class, alphabetName, alphabetSpec));

		} else{
			// -A is mandatory here even though the field has a default alphabet. getOptions always
			// writes it.
			throw new Exception("define alphabet");
		}

		numberString = Utils.getOption('C', options);
		if(numberString.length() != 0){
			this.logLikelihoodThreshold = Double.parseDouble(numberString);
		} else{
			// Without -C the threshold falls back to 0.
			this.logLikelihoodThreshold = 0;
		}

		numberString = Utils.getOption('B', options);
		if(numberString.length() != 0){
			this.baumWelchOption = Integer.parseInt(numberString);
		} else{
			// Without -B the option is 0. Only values outside 0 to 2, such as 5 or -1, are
			// replaced by 2 below.
			this.baumWelchOption = 0;
		}
		//set baumWelchOption to the 2 as default
		if(this.baumWelchOption < 0 || this.baumWelchOption > 2){
			this.baumWelchOption = 2;
		}

		numberString = Utils.getOption('F', options);
		if(numberString.length() != 0){
			this.stopAfterIteration = Integer.parseInt(numberString);
			// A missing -F and -1 both mean no iteration limit.
			if(this.stopAfterIteration == -1){
				this.stopAfterIteration = Integer.MAX_VALUE;
			}
		} else{
			this.stopAfterIteration = Integer.MAX_VALUE;
		}

		this.useNullModel = Utils.getFlag('N', options);
		this.transitionsEmissionsNotInLog = Utils.getFlag('E', options);
		this.learnInsertEmissions = Utils.getFlag('I', options);
		this.memorySensitive = Utils.getFlag('S', options);
		
		
		String tmpStr = Utils.getOption('J', options);
		if (tmpStr.length() != 0) {
			// The value is matched against TAGS_BackDist; without -J the uniform background is
			// used.
			setBackDist(new SelectedTag(tmpStr, TAGS_BackDist));
		} else {
			setBackDist(new SelectedTag(UniformBackgroundDist, TAGS_BackDist));
		}
		
		// Runs last so that the superclass sees only the options not read above.
		super.setOptions(options);
	}


	public SelectedTag getBackDist() {

		return new SelectedTag(backDist, TAGS_BackDist);
	}

	/**
	 * sets the way the null model is constructed
	 * @param newBackDist the new way the null model is constructed
	 */
	public void setBackDist(SelectedTag newBackDist) {

		// The tag array is compared by identity, so a SelectedTag built on any other array is
		// ignored and backDist keeps its value.
		if(newBackDist.getTags()==TAGS_BackDist) {
			this.backDist = newBackDist.getSelectedTag().getID();
		}
	}

	public int getRestrictSequenceLength() {
		return restrictSequenceLength;
	}

	public void setRestrictSequenceLength(int value){
		this.restrictSequenceLength = value;
	}


	/**
	 * returns the currently used alphabet
	 * @return the alphabet used
	 */
	public Alphabet getAlphabet() {
		return alphabet;
	}

	/**
	 * switches the alphabet for the hmmbuilder. Just the hmmbuilder and
	 * not the underlying logic will be changed
	 * @param alphabet the alphabet to use
	 */
	public void setAlphabet(Alphabet alphabet) {
		this.alphabet = alphabet;
	}

	/**
	 * returns a tip text for the property alphabet to be used in the GUI
	 * @return a tip text
	 */
	public String alphabetTipText() {
		return "The alphabet to use.";
	}

	/**
	 * The threshold used to teach Baum Welch. Either overall
	 * because of model length or average per residue or average per
	 * sequence
	 * @return log likelihood threshold
	 */
	public double getLogLikelihoodThreshold() {
		return logLikelihoodThreshold;
	}

	/**
	 * Change the log likelihood threshold needed by the Baum-Welch algorithm
	 * @param logLikelihoodThreshold threshold for log likelihood
	 */
	public void setLogLikelihoodThreshold(double logLikelihoodThreshold) {
		this.logLikelihoodThreshold = logLikelihoodThreshold;
	}

	/**
	 * returns the log likelihood threshold that is needed in the baum welch algorithm
	 *
	 * @return a tip text for the property logLikelihoodThreshold
	 */
	public String logLikelihoodThresholdTipText() {
		return "The threshold for convergence for the log likelihood using the Baum-Welch algorithm.";
	}

	/**
	 * Whether a NullModel is used or not
	 * @return whether a NullModel is used or not
	 */
	public boolean isUseNullModel() {
		return useNullModel;
	}

	/**
	 * Change the flag of using a null model
	 * @param useNullModel flag for using a null model
	 */
	public void setUseNullModel(boolean useNullModel) {
		this.useNullModel = useNullModel;
	}

	/**
	 * returns a tip text for the property useNullModel to be used in the GUI
	 * @return a tip text for the property useNullModel
	 */
	public String useNullModelTipText() {
		return "All scores are log-odds. A NullModel is used";
	}

	/**
	 * Returns whether emission and transition probabilities are NOT stored
	 * in log scale
	 * @return true if emission and transition probabilities are not in log scale
	 */
	public boolean getTransitionsEmissionsNotInLog() {
		return transitionsEmissionsNotInLog;
	}

	/**
	 * Change the to NOT use the log scale for emission and
	 * transition probabilities
	 * @param transitionsEmissionsNotInLog
	 */
	public void setTransitionsEmissionsNotInLog(boolean transitionsEmissionsNotInLog) {
		this.transitionsEmissionsNotInLog = transitionsEmissionsNotInLog;
	}

	/**
	 * Returns whether or not emission probabilities in insert states would be subject to learning
	 * @return flag for learning emission probabilities in insert states
	 */
	public boolean isLearnInsertEmissions() {
		return learnInsertEmissions;
	}

	/**
	 * set the flag for learning emission probabilities in insert states
	 * @param learnInsertEmissions flag for learning emission probabilities in insert states
	 */
	public void setLearnInsertEmissions(boolean learnInsertEmissions) {
		this.learnInsertEmissions = learnInsertEmissions;
	}

	/**
	 * returns a tip text for the property learnInsertEmissions to be used in the GUI
	 * @return a tip text for the property learnInsertEmissions
	 */
	public String learnInsertEmissionsTipText() {
		return "Flag that indicate whether or not emission probabilities in insert states are subject to learning";
	}

	/**
	 * used to transform the annotated consensus sequence into a feature vector
	 * excluding the meta symbols (upper case for match states lower case for insert states
	 * and '-' for deletion)
	 *
	 *
	 * @param allAlignment all symbols of the consensus sequence
	 * @param transformed the dataset the new instance is added to
	 * @param classValue the class value of the new instance
	 * @return an instance whose features indicate structural properties of the model
	 * @throws IllegalSymbolException if the symbol is none of a match state (upper case), an insert state (lower case) or a deletion state
	 * @throws InvalidStructureException
	 * @throws InvalidViterbiPathException
	 */
	protected Instances doPropositionalisation(String[] allAlignment,
			Instances transformed, double classValue) throws IllegalSymbolException, InvalidStructureException, InvalidViterbiPathException {
		Instance newInst = new DenseInstance(transformed.numAttributes());
		// Nominal and string values are looked up through the dataset, so it is assigned before
		// any setValue call with a String.
		newInst.setDataset(transformed);
		newInst.setClassValue(classValue);
		// Features fill the attributes from index 0 in order. The dataset must provide them in
		// this order, and its class attribute must lie past the last one written, or the class
		// value set above is overwritten.
		int attributeCounter = 0;

		// All alignments go into one feature vector; attributeCounter keeps running across them.
		for(int k = 0; k < allAlignment.length; k++){

			String alignment = allAlignment[k];

			for(int i = 0; i < alignment.length(); i++){
				// A deletion takes two attributes, the symbol "-" and an insertion count of 0, the
				// same width as a match column.
				if(alignment.charAt(i) == '-'){ // deletions represent '-'
					newInst.setValue(attributeCounter, "-");
					attributeCounter++;
					newInst.setValue(attributeCounter, 0);
					attributeCounter++;

				} else{
					//handle match characters 
					if(Character.isUpperCase(alignment.charAt(i))){
						newInst.setValue(attributeCounter, alignment.charAt(i)+ "");
						attributeCounter++;
					}
					//handle short insertions
					if(i < alignment.length() - 1 
							&& Character.isLowerCase(alignment.charAt(i+1))){
						// Counts the run of lower case insert symbols that follows. For example,
						// "AbcD" yields the attributes A, 2, D, 0.
						i++;
						int count = 0;
						// Stops at the end of the string or at the first symbol that is not lower
						// case. After the decrement below, the outer loop reads that symbol next.
						while(i < alignment.length() && Character.isLowerCase(alignment.charAt(i))){
							i++;
							count++;
						}
						//to restore the counter from the last incrementation in the loop
						i--;

						newInst.setValue(attributeCounter, count);
						attributeCounter++;
					} else {
						// A match with no following insertions still gets a count attribute, so
						// every match column has the same width.
						newInst.setValue(attributeCounter, 0);
						attributeCounter++;
					}
				}
			}
		}

		// The passed dataset itself is extended and returned.
		transformed.add(newInst);
		newInst = null;
		return transformed;
	}

	/**
	 * return the baumWelchOption
	 * @return the baumWelchOption
	 */
	public int getBaumWelchOption() {
		return baumWelchOption;
	}

	/**
	 * change the baumWelchOption
	 * @param baumWelchOption new baumWelchOption
	 */
	public void setBaumWelchOption(int baumWelchOption) {
		// Unlike setOptions, there is no range check here; values outside 0 to 2 are stored as
		// given.
		this.baumWelchOption = baumWelchOption;
	}

	/**
	 * returns a tip text for the property baumWelchOption to be used in the GUI
	 * @return a tip text for the property baumWelchOption
	 */
	public String baumWelchOptionTipText() {
		return "Log likelihood option for Baum-Welch: (0) overall loglikelihood (default)" +
				", (1) average over sequence number, (2) average of all residues in all sequences";
	}

	/**
	 * Whether a memory sensitive BaumWelch training is used or not
	 * @return whether a memory sensitive BaumWelch training is used or not
	 */
	public boolean isMemorySensitive() {
		return memorySensitive;
	}

	/**
	 * set whether a memory sensitive BaumWelch training should be used
	 * @param memorySensitive whether a memory sensitive BaumWelch training should be used
	 */
	public void setMemorySensitive(boolean memorySensitive) {
		this.memorySensitive = memorySensitive;
	}

	/**
	 * returns a tip text for the property memorySensitive to be used in the GUI
	 * @return a tip text for the property memorySensitive
	 */
	public String memorySensitiveTipText() {
		return "More memory sensitive, but more time-consuming execution of BaumWelch";
	}

	/**
	 * this flag determines if all probabilities should be shown and thus used for learning
	 * or not
	 * @return all probabilities should be shown and thus used for learning
	 */
	public boolean isAllProb() {
		return allProb;
	}

	/**
	 * the flag determines that all probabilities should be shown and thus used for learning
	 * @param allProb all probabilities should be shown and thus used for learning
	 */
	public void setAllProb(boolean allProb) {
		this.allProb = allProb;
	}

	/**
	 * determines whether the forward probabilities should be shown and thus used for learning
	 * @return the forward probabilities should be shown and thus used for learning
	 */
	public boolean isFwdProb() {
		return fwdProb;
	}

	/**
	 * the flag determines that the forward probabilities should be shown and thus used for learning
	 * @param fwdProb the forward probabilities should be shown and thus used for learning
	 */
	public void setFwdProb(boolean fwdProb) {
		this.fwdProb = fwdProb;
	}

	/**
	 * determines whether the viterbi path should be used for attribute construction or not
	 * @return the viterbi path should be used for attribute construction or not
	 */
	public boolean isViterbiProb() {
		return viterbiProb;
	}

	/**
	 * the flag determines that the viterbi path should be used for attribute construction or not
	 * @param viterbiProb the viterbi path should be used for attribute construction or not
	 */
	public void setViterbiProb(boolean viterbiProb) {
		this.viterbiProb = viterbiProb;
	}

	/**
	 * all 4 probabilities (forward, backward, viterbi, real) are calculated and
	 * emitted through ARFF for each position of all input sequences
	 * @return true if flag is on and false if flag is off
	 */
	public boolean isAllProbOnly() {
		return allProbOnly;
	}

	/**
	 * the flag determines that all 4 probabilities (forward, backward, viterbi, real) are
	 * calculated and emitted through ARFF for each position of all input sequences
	 * @param allProbOnly all 4 probabilities (forward, backward,
	 * viterbi, real) are calculated and emitted through ARFF for each
	 * position of all input sequences
	 */
	public void setAllProbOnly(boolean allProbOnly) {
		this.allProbOnly = allProbOnly;
	}

	/**
	 * returns a list identifying models that converged during training
	 * @return a list identifying models that converged during training
	 */
	public List<Boolean> getConverged() {
		// Returns the list itself, not a copy. It is null until assigned, since the field has no
		// initializer.
		return converged;
	}

	/**
	 * Return sum of log probabilities. If log probability of one input parameter is
	 * "Not a Number" (NaN), then it returns "Not a Number"
	 *
	 * @param plog
	 *            log prob p
	 * @param qlog
	 *            log prob q
	 * @return log prob p+q
	 */
	protected static double logplus(double plog, double qlog) {
		double max, diff;

		// A -Infinity side is a zero probability, so the other log is returned unchanged. Two
		// -Infinity inputs return -Infinity.
		if (plog > qlog) {
			if (qlog == Double.NEGATIVE_INFINITY)
				return plog;
			max = plog;
			diff = qlog - plog;
		} else {
			if (plog == Double.NEGATIVE_INFINITY)
				return qlog;
			max = qlog;
			diff = plog - qlog;
		}

		// Computes log(e^p + e^q) as max + log(1 + e^diff) with diff <= 0, so exp never overflows.
		// Below -37, e^diff is too small to change 1 in double precision, so the term is taken as
		// 0. Example: log 0.5 and log 0.25 give -0.693 + log 1.5, which is log 0.75.
		return (max + ((diff < -37.0) ? 0.0 : Math.log(1.0 + Math.exp(diff))));
	}

	/**
	 * Return sum of log probabilities in the way that if log probability of one
	 * input parameter is "Not a Number" (NaN) or -Infinity, then it returns
	 * "Not a Number" (NaN) or -Infinity
	 *
	 * @param alog
	 *            log prob a
	 * @param blog
	 *            log prob b
	 * @return log prob a+b
	 */
	protected static double logsum(double alog, double blog) {
		// Multiplies probabilities in log space. -Infinity is returned explicitly so that
		// -Infinity plus +Infinity yields -Infinity rather than NaN.
		if (!(alog == Double.NEGATIVE_INFINITY || blog == Double.NEGATIVE_INFINITY)) {
			return alog + blog;
		}
		return Double.NEGATIVE_INFINITY;
	}

	/**
	 * only path features are used
	 * @return only path features are used
	 */
	public boolean isNoPathLogScores() {
		return noPathLogScores;
	}

	/**set the fla for using only path features
	 * @param noPathLogScores set the flag true, when only path features should be used
	 */
	public void setNoPathLogScores(boolean noPathLogScores) {
		this.noPathLogScores = noPathLogScores;
	}

	/**
	 * the number of match columns every filter for exact motif positions is allowed to contain
	 * @return the number of match columns every filter for exact motif positions is allowed to contain
	 */
	public int getRestrictMatchColumns() {
		return restrictMatchColumns;
	}

	/**
	 * set the number of match columns every filter for exact motif positions is allowed to contain
	 * @param numberOfMatchColumns the number of match columns every filter for exact motif positions is allowed to contain
	 */
	public void setRestrictMatchColumns(int numberOfMatchColumns) {
		this.restrictMatchColumns = numberOfMatchColumns;
	}

	public int getSampleMethod(){
		return sampleMethod;
	}

	public void setSampleMethod(int sampleMethod){
		this.sampleMethod = sampleMethod;
	}
}
