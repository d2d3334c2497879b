package weka.classifiers.meta;

import java.util.Random;

import weka.core.Instances;

/**
 * Weka's CVParameterSelection, choosing the parameter values with the highest
 * cross-validated class-weighted area under the ROC curve over all class values instead of
 * the lowest error rate.
 *
 */
public class CVParameterSelectionAUCMulti extends CVParameterSelection {

	/** for serialization */
	private static final long serialVersionUID = 2976604370958123377L;

	/**
	 * Hands every depth but the last to the superclass; at the last one, cross-validates the
	 * current parameter values and keeps them if their weighted area under the ROC curve is
	 * the highest.
	 */
	protected void findParamsByCrossValidation(int depth, Instances trainData, Random random)
			throws Exception {
		if (depth < m_CVParams.size()) {
			super.findParamsByCrossValidation(depth, trainData, random);
			return;
		}
		double area = CVParameterSelectionAUC.crossValidate(m_Classifier, createOptions(),
				trainData, m_NumFolds).weightedAreaUnderROC();
		if (m_BestPerformance == -99 || area > m_BestPerformance) {
			m_BestPerformance = area;
			m_BestClassifierOptions = createOptions();
		}
	}

	/**
	 * A concise description of the model.
	 *
	 * @return the selected values and their cross-validated weighted area under the ROC curve
	 */
	public String toSummaryString() {
		return super.toSummaryString() + "Cross-validated weighted area under ROC: "
				+ m_BestPerformance + "\n";
	}
}
