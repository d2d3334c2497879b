/*
 * Exercises the HMM propositionalizer, which turns sequences into features from profile HMMs and
 * passes them to a classifier such as J48. The tests cover cross-validation through main,
 * continuing training by the step size over repeated builds, and storing and re-using models and
 * arffs under the model directory. They also check splitting the arffs by mode with matching test
 * sets, features from a single HMM, and refusing incompatible modes or relation names that leave
 * the model directory.
 */
package weka.classifiers.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static weka.utils.TestSupport.ALPHABET;
import static weka.utils.TestSupport.DATA;
import static weka.utils.TestSupport.accuracy;
import static weka.utils.TestSupport.modelDir;
import static weka.utils.TestSupport.motif;
import static weka.utils.TestSupport.output;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

import weka.core.Instances;
import weka.core.Utils;
import weka.utils.TestSupport.Run;

public class IterativeHMMPropositionalizerTest {

	private static final String HMM = "weka.classifiers.sequence.IterativeProfileHMMClassifier "
			+ ALPHABET;

	private static IterativeHMMPropositionalizer propositionalizer(String options)
			throws Exception {
		IterativeHMMPropositionalizer propositionalizer = new IterativeHMMPropositionalizer();
		propositionalizer.setOptions(Utils.splitOptions(options));
		return propositionalizer;
	}

	private static double crossValidated(final String options) throws Exception {
		// Captures everything main prints and returns the accuracy found after the stratified
		// cross-validation heading.
		return accuracy(output(new Run() {
			public void run() throws Exception {
				IterativeHMMPropositionalizer.main(Utils.splitOptions("-t " + DATA + " " + options
						+ " -W weka.classifiers.trees.J48 -H \"" + HMM + "\""));
			}
		}), "=== Stratified cross-validation ===");
	}

	@Test
	public void crossValidatesJ48OnTheFeaturesOfTheInitialModels() throws Exception {
		assertTrue(crossValidated("-M 1-3") > 80);
	}

	@Test
	public void classifiesWithTheHMMsAlone() throws Exception {
		assertTrue(crossValidated("-M 1-3 -N") > 80);
	}

	@Test
	public void everyBuildGoesOnByTheStepSize() throws Exception {
		// With step size 2 and -F 4 in the HMM options, the first build ends after two Baum-Welch
		// steps and is not yet converged. The second build reaches four steps, where the HMMs
		// report convergence.
		IterativeHMMPropositionalizer propositionalizer = propositionalizer(
				"-M 2 -W weka.classifiers.trees.J48 -H \"" + HMM + " -F 4\"");
		propositionalizer.setIterationStepSize(2);
		propositionalizer.buildClassifier(motif());
		assertFalse(propositionalizer.hmmsConverged());
		propositionalizer.buildClassifier(motif());
		assertEquals(4, propositionalizer.getIterationCount());
		assertTrue(propositionalizer.hmmsConverged());
		assertTrue(propositionalizer.getSequenceLearner().toString().contains("4 Baum-Welch steps"));
	}

	@Test
	public void storesModelsAndReUsesThem() throws Exception {
		final Instances data = motif("prop");
		String options = "-R -M 1-3 -W weka.classifiers.trees.J48 -H \"" + HMM + "\"";
		IterativeHMMPropositionalizer first = propositionalizer(options);
		first.setIterationStepSize(2);
		first.buildClassifier(data);
		// The file of the propositionalised features sits in a folder named after the modes 1 to 3
		// joined, 123.
		File dir = new File(modelDir(data), "bc/lf");
		for (String file : new String[] { "iterativeOpts/model_1.opt", "models.num", "model_1.arff",
				"model_1.obj", "propArffs/123/model_prop_1_123.arff" }) {
			assertTrue(file, new File(dir, file).exists());
		}

		final IterativeHMMPropositionalizer second = propositionalizer(options);
		second.setIterationStepSize(2);
		String printed = output(new Run() {
			public void run() throws Exception {
				second.buildClassifier(data);
			}
		});
		assertTrue(printed.contains("re-use model"));
		// The re-used model resumes at the stored step, so the count equals the step size, 2.
		assertEquals(2, second.getIterationCount());
	}

	@Test
	public void splitsThePropositionalisedArffsByModeAndWritesTheTestSet() throws Exception {
		Instances data = motif("split");
		// -U writes one arff per mode, so modes 2 and 3 each get a folder with a training and a
		// test file; -X 6 in the HMM options moves everything from lf to l6.
		IterativeHMMPropositionalizer propositionalizer = propositionalizer("-R -U -M 2,3 -H \""
				+ HMM + " -X 6\"");
		propositionalizer.buildClassifier(data);
		propositionalizer.getPropositionalTestSet(data);
		File dir = new File(modelDir(data), "bc/l6/propArffs");
		for (String file : new String[] { "2/model_prop_1_2.arff", "3/model_prop_1_3.arff",
				"2/test_model_prop_1_2.arff", "3/test_model_prop_1_3.arff" }) {
			assertTrue(file, new File(dir, file).exists());
		}
	}

	@Test
	public void writesTheSplitTestSetWithoutReUse() throws Exception {
		Instances data = motif("splitOnly");
		IterativeHMMPropositionalizer propositionalizer = propositionalizer("-U -M 2,3 -H \""
				+ HMM + "\"");
		propositionalizer.buildClassifier(data);
		// Without -R, the test set comes back as the same object, yet the split test file for mode
		// 3 is still written, with number 0.
		assertSame(data, propositionalizer.getPropositionalTestSet(data));
		assertTrue(new File(modelDir(data), "bc/lf/propArffs/3/test_model_prop_0_3.arff").exists());
	}

	@Test
	public void propositionalisesWithTheSingleHMM() throws Exception {
		Instances data = motif("single");
		IterativeHMMPropositionalizer propositionalizer = propositionalizer(
				"-R -M 1,3 -W weka.classifiers.trees.J48 -H \"weka.classifiers.sequence."
						+ "IterativeProfileHMMClassifierSingleHMM -K 0 " + ALPHABET + "\"");
		propositionalizer.buildClassifier(data);
		// The single-HMM features take the names of the positive model; the forward probability
		// comes second to last, just before the class.
		Instances features = propositionalizer.m_AlignedInstances;
		assertEquals("pos_M1", features.attribute(0).name());
		assertEquals("pos_forward", features.attribute(features.numAttributes() - 2).name());
		assertTrue(new File(modelDir(data), "oneClass_0/lf/propArffs/13/model_prop_1_13.arff")
				.exists());
	}

	@Test(expected = IllegalArgumentException.class)
	public void modesFourAndFiveAreIncompatible() throws Exception {
		// Modes 4 and 5 cannot be combined, and the build refuses them with an
		// IllegalArgumentException.
		propositionalizer("-M 4,5 -H \"" + HMM + "\"").buildClassifier(motif());
	}

	@Test(expected = IOException.class)
	public void relationNameLeadingOutsideTheModelDirectoryIsRefused() throws Exception {
		Instances data = motif();
		// A relation name with .. would place the stored files outside the model directory, so
		// with -R the build fails with an IOException instead of writing there.
		data.setRelationName("../outside");
		propositionalizer("-R -M 1 -H \"" + HMM + "\"").buildClassifier(data);
	}
}
