/*
 * Trains a single profile HMM for one class of the motif data for two steps and checks what it
 * produces. It checks the Fisher-score features: one attribute per match column and symbol plus
 * the class, whose scores for each column cancel out when weighted by that column's emission
 * probabilities. It also checks that training and test statistics share one header, and that the
 * one-class data set holds just the class 1 instances in their original order.
 */
package weka.classifiers.sequence;

import static org.junit.Assert.assertEquals;
import static weka.utils.TestSupport.ALPHABET;
import static weka.utils.TestSupport.motif;

import org.junit.Test;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

public class IterativeProfileHMMClassifierSingleHMMTest {

	private static IterativeProfileHMMClassifierSingleHMM trained(Instances data) throws Exception {
		IterativeProfileHMMClassifierSingleHMM learner = new IterativeProfileHMMClassifierSingleHMM();
		// -K 1 selects class value 1, which the kept-instance test below relies on.
		learner.setOptions(Utils.splitOptions("-K 1 " + ALPHABET));
		// initClassifier must run before next, and the steps are taken in order, 1 then 2.
		learner.initClassifier(data);
		learner.next(1);
		learner.next(2);
		return learner;
	}

	@Test
	public void fisherScoresWeightedByTheEmissionsOfAColumnSumToZero() throws Exception {
		Instances data = motif();
		IterativeProfileHMMClassifierSingleHMM learner = trained(data);
		Instances scores = learner.extractSufficientStatistics(data);
		IterativeProfileHMMClassifier.ProfileHMM model = learner.m_models[0];
		int symbols = learner.getAlphabet().getSymbols().length();
		// For example, 5 match columns and 20 symbols would give 5 * 20 + 1 = 101 attributes.
		assertEquals(model.length * symbols + 1, scores.numAttributes());
		for (int i = 0; i < scores.numInstances(); i++) {
			for (int j = 1; j <= model.length; j++) {
				double sum = 0;
				for (int a = 0; a < symbols; a++) {
					// logMatch holds log probabilities, so exp turns them back. Attribute (j - 1)
					// * symbols + a holds the score of symbol a in column j; with 20 symbols,
					// column 2 and symbol 0 give attribute 20.
					sum += Math.exp(model.logMatch(j, a)) * scores.instance(i).value((j - 1) * symbols + a);
				}
				assertEquals(0, sum, 1e-9);
			}
		}
	}

	@Test
	public void keepsExactlyTheInstancesOfTheChosenClass() throws Exception {
		Instances data = motif();
		Instances kept = trained(data).getOneClassClassificationArff();
		// equalHeadersMsg returns null when the two headers match.
		assertEquals(null, kept.equalHeadersMsg(data));
		int k = 0;
		for (int i = 0; i < data.numInstances(); i++) {
			if (data.instance(i).classValue() == 1) {
				assertEquals(data.instance(i).toString(), kept.instance(k++).toString());
			}
		}
		assertEquals(k, kept.numInstances());
	}

	@Test
	public void trainingAndTestStatisticsShareOneHeader() throws Exception {
		Instances data = motif();
		IterativeProfileHMMClassifierSingleHMM learner = trained(data);
		Instance test = learner.extractSufficientStatisticsTestInstance(data.instance(0));
		assertEquals(null, learner.extractSufficientStatistics(data).equalHeadersMsg(test.dataset()));
		assertEquals(data.instance(0).classValue(), test.classValue(), 0);
	}
}
