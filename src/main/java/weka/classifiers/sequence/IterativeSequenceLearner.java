/*
 * Adds abstract hooks to the sequence learner for initialising from data, advancing by a numbered
 * step and reporting full convergence.
 */
package weka.classifiers.sequence;

import weka.core.Instances;

public abstract class IterativeSequenceLearner extends SequenceLearner{

	public abstract void initClassifier(Instances data) throws Exception;
	public abstract void next(int i) throws Exception;
	public abstract boolean fullyConverged();
	
}
