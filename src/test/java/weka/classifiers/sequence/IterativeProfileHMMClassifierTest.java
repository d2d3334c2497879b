/*
 * Tests the two-model profile HMM classifier on the motif data. Illegal residues must fail the
 * build, and training with -C 0.001 must converge and cross-validate above 80 percent. The tests
 * also require the Baum-Welch criterion not to fall between steps under several option sets, and
 * three probability options to give the same first-class probability. Restricting the match
 * columns must fix the number of basic attributes, and test instances must share the header of the
 * propositionalised data.
 */
package weka.classifiers.sequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static weka.utils.TestSupport.ALPHABET;
import static weka.utils.TestSupport.motif;

import java.util.Random;

import org.junit.Test;

import weka.classifiers.Evaluation;
import weka.classifiers.sequence.core.IllegalSymbolException;
import weka.core.Instances;
import weka.core.Utils;

public class IterativeProfileHMMClassifierTest {

	private static IterativeProfileHMMClassifier learner(String options) throws Exception {
		IterativeProfileHMMClassifier learner = new IterativeProfileHMMClassifier();
		learner.setOptions(Utils.splitOptions(options + " " + ALPHABET));
		return learner;
	}

	@Test(expected = IllegalSymbolException.class)
	public void aDigitInASequenceIsAnIllegalSymbol() throws Exception {
		Instances data = motif();
		// addStringValue returns the index of the new string, which setValue stores; the digit is
		// not in the alphabet, so the build has to throw.
		data.instance(3).setValue(0, data.attribute(0).addStringValue("ACD7EF"));
		learner("").buildClassifier(data);
	}

	@Test
	public void trainsToConvergenceAndClassifiesOnItsOwn() throws Exception {
		Instances data = motif();
		IterativeProfileHMMClassifier learner = learner("-C 0.001");
		learner.buildClassifier(data);
		assertTrue(learner.fullyConverged());
		assertTrue(learner.toString().contains("converged: true"));

		Evaluation evaluation = new Evaluation(data);
		evaluation.crossValidateModel(learner("-C 0.001"), data, 3, new Random(1));
		assertTrue(evaluation.pctCorrect() > 80);
	}

	@Test
	public void baumWelchCriterionNeverDecreases() throws Exception {
		// Each option set gets a fresh learner, trained ten steps by hand after initClassifier.
		for (String options : new String[] { "-B 0", "-B 2 -I -S -J BOTH", "-B 1 -E -J NEG" }) {
			IterativeProfileHMMClassifier learner = learner(options);
			learner.initClassifier(motif());
			for (int i = 1; i <= 10; i++) {
				double[] before = { learner.m_models[0].criterion, learner.m_models[1].criterion };
				learner.next(i);
				// Comparison starts at step 2; the criterion read before step 1 is never checked.
				for (int k = 0; k < 2 && i > 1; k++) {
					assertTrue(options + " step " + i, learner.m_models[k].criterion >= before[k]);
				}
			}
		}
	}

	@Test
	public void memorySensitiveAndPlainProbabilitiesGiveTheSameModel() throws Exception {
		Instances data = motif();
		double[][] likelihoods = new double[3][];
		String[] options = { "-F 4", "-F 4 -S", "-F 4 -E" };
		for (int o = 0; o < options.length; o++) {
			IterativeProfileHMMClassifier learner = learner(options[o]);
			learner.buildClassifier(data);
			likelihoods[o] = learner.distributionForInstance(data.instance(1));
		}
		for (int o = 1; o < options.length; o++) {
			// Only the probability of the first class is compared, to within 1e-9.
			assertEquals(likelihoods[0][0], likelihoods[o][0], 1e-9);
		}
	}

	@Test
	public void restrictedMatchColumnsFixTheBasicAttributes() throws Exception {
		IterativeProfileHMMClassifier learner = learner("-X 5");
		learner.initClassifier(motif());
		Instances propositionalised = learner.propositionalise(motif());
		// two models, a match and an insert attribute a column, the class
		assertEquals(2 * 5 * 2 + 1, propositionalised.numAttributes());
		// With each column's match attribute before its insert attribute, the first model's M5
		// falls at 2 * 4 = 8.
		assertEquals("pos_M5", propositionalised.attribute(8).name());
	}

	@Test
	public void testInstanceHasTheHeaderOfThePropositionalisedData() throws Exception {
		Instances data = motif();
		IterativeProfileHMMClassifier learner = learner("-N");
		learner.initClassifier(data);
		learner.next(1);
		// Turning on the Viterbi, forward and all probabilities adds attributes, which the test
		// instance below must share.
		learner.setViterbiProb(true);
		learner.setFwdProb(true);
		learner.setAllProb(true);
		Instances propositionalised = learner.propositionalise(data);
		assertEquals(null, propositionalised.equalHeadersMsg(learner.propositionaliseTestInstance(
				data.instance(4)).dataset()));
		assertEquals(data.numInstances(), propositionalised.numInstances());
	}
}
