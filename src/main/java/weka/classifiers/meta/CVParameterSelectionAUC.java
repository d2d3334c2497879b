package weka.classifiers.meta;

import java.util.Random;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Instances;
import weka.core.OptionHandler;

/**
 * Weka's CVParameterSelection, choosing the parameter values with the highest
 * cross-validated area under the ROC curve of class value 0 (the positive class) instead
 * of the lowest error rate.
 *
 */
public class CVParameterSelectionAUC extends CVParameterSelection {

	/** for serialization */
	private static final long serialVersionUID = -4437046291347215296L;

	/**
	 * Hands every depth but the last to the superclass; at the last one, cross-validates the
	 * current parameter values and keeps them if their area under the ROC curve is the highest.
	 */
	protected void findParamsByCrossValidation(int depth, Instances trainData, Random random)
			throws Exception {
		if (depth < m_CVParams.size()) {
			super.findParamsByCrossValidation(depth, trainData, random);
			return;
		}
		double area = crossValidate(m_Classifier, createOptions(), trainData, m_NumFolds)
				.areaUnderROC(0);
		if (m_BestPerformance == -99 || area > m_BestPerformance) {
			m_BestPerformance = area;
			m_BestClassifierOptions = createOptions();
		}
	}

	/**
	 * Cross-validates a classifier with the given options on the folds that
	 * CVParameterSelection uses.
	 *
	 * @return the evaluation over all folds
	 */
	static Evaluation crossValidate(Classifier classifier, String[] options, Instances trainData,
			int numFolds) throws Exception {
		Evaluation evaluation = new Evaluation(trainData);
		((OptionHandler) classifier).setOptions(options);
		for (int j = 0; j < numFolds; j++) {
			Instances train = trainData.trainCV(numFolds, j, new Random(1));
			classifier.buildClassifier(train);
			evaluation.setPriors(train);
			evaluation.evaluateModel(classifier, trainData.testCV(numFolds, j));
		}
		return evaluation;
	}

	/**
	 * A concise description of the model.
	 *
	 * @return the selected values and their cross-validated area under the ROC curve
	 */
	public String toSummaryString() {
		return super.toSummaryString() + "Cross-validated area under ROC of class value 0: "
				+ m_BestPerformance + "\n";
	}
}
