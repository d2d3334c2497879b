package weka.classifiers.meta;

import weka.classifiers.Classifier;
import weka.classifiers.sequence.IterativeSequenceLearner;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Randomizable;

/**
 * Interface for a classifier using on an iterative sequence learner such as Baum Welch training for an HMM.
 *
 */
public interface IterativeHMMClassifier<T extends IterativeSequenceLearner> extends Classifier, OptionHandler, Randomizable {

	/** returns the current actual number of folds */
	public int getActualFold();

	/**
	 * sets the current actual number of folds
	 * 
	 * @param actualFold the current actual fold number
	 */
	public void setActualFold(int actualFold);

	/**
	 * returns the number of folds for cross validation
	 * 
	 * @return the number of folds for cross validation
	 */
	public int getNumberOfFolds();

	/**
	 * sets the number of folds for cross validation
	 * 
	 * @param numberOfFolds number of folds for cross validation
	 */
	public void setNumberOfFolds(int numberOfFolds);

	/**
	 * set the type of sequence learner this iterative hmm classifier should use.
	 *
	 * @param sequenceLearner the type of sequence learner this iterative hmm classifier should use
	 */
	public void setSequenceLearner(T sequenceLearner);

	/**
	 * get the type of sequence learner this iterative hmm classifier should use. 
	 * 
	 * @return the type of sequence learner to use
	 */
	public T getSequenceLearner();

	/**
	 * returns a tip text for the property sequenceLearner to be used in the GUI
	 * @return a tip text for the property sequenceLearner
	 */
	public String sequenceLearnerTipText();

	/**
	 * if this is true, the old hmm will be used, if a performance threshold (like f-measure, etc.) is not passed
	 * 
	 * @return if the old hmm will be used (true), if a performance threshold (like f-measure, etc.) is not passed.
	 */
	public boolean getReUse();

	/**
	 * if true, the old hmm will be used, if a performance threshold (like f-measure, etc.) is not passed
	 * 
	 * @param reUse whether the old hmm will be used, if a performance threshold (like f-measure, etc.) is not passed
	 */
	public void setReUse(boolean reUse);

	/**
	 * returns a tip text for the property reUse to be used in the GUI
	 * @return a tip text for the property reUse
	 */
	public String reUseTipText();

	/**
	 * return the stepsize of iterations after which the performance measure is calculated in the train iteration function
	 * 
	 * @return the stepsize of iterations
	 */
	public int getIterationStepSize();

	/**
	 * set the stepsize of iterations after which the performance measure is calculated in the train iteration function
	 * @param stepsize the stepsize of iterations
	 */
	public void setIterationStepSize(int stepsize);

	/**
	 * check if the hmms converged 
	 * 
	 * @return if the hmms converged or not
	 */
	public boolean hmmsConverged();

	/**
	 * returns the number of iterations performed
	 * 
	 * @return the number of iterations
	 */
	public int getIterationCount();

	/**
	 * propositionalises the given test set with the current models, or re-uses the stored one
	 * 
	 * @param testData the test set
	 * @return the propositionalised test set
	 * @throws Exception if the test set cannot be propositionalised
	 */
	public Instances getPropositionalTestSet(Instances testData) throws Exception;

}
