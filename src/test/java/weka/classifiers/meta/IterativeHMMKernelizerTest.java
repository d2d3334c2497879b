/*
 * Runs the HMM kernelizer on the shared motif data, both through main and as an object. The runs
 * feed Fisher scores of a single profile HMM into SMO with the Fisher kernel, classify with the
 * HMM alone, and store models on disk so that a second build at the same step re-uses them.
 * Printed output is captured and searched for accuracy and re-use messages.
 */
package weka.classifiers.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static weka.utils.TestSupport.ALPHABET;
import static weka.utils.TestSupport.DATA;
import static weka.utils.TestSupport.accuracy;
import static weka.utils.TestSupport.modelDir;
import static weka.utils.TestSupport.motif;
import static weka.utils.TestSupport.output;

import java.io.File;

import org.junit.Test;

import weka.core.Instances;
import weka.core.Utils;
import weka.utils.TestSupport.Run;

public class IterativeHMMKernelizerTest {

	private static final String HMM = "weka.classifiers.sequence.IterativeProfileHMMClassifierSingleHMM -K 0 "
			+ ALPHABET;

	private static String run(final String options) throws Exception {
		return output(new Run() {
			public void run() throws Exception {
				// The training file is put first, so every call cross-validates the same shared
				// data set.
				IterativeHMMKernelizer.main(Utils.splitOptions("-t " + DATA + " " + options));
			}
		});
	}

	@Test
	public void fisherScoresGoIntoSMOWithTheFisherKernel() throws Exception {
		String printed = run("-H \"" + HMM + "\" -W weka.classifiers.functions.SMO -- -K "
				+ "weka.classifiers.functions.supportVector.FisherKernel");
		// The printed model includes the kernel's sigma, which shows the Fisher kernel was in use.
		assertTrue(printed.contains("sigma: "));
		assertTrue(accuracy(printed, "=== Stratified cross-validation ===") > 70);
	}

	@Test
	public void classifiesWithTheSingleHMMAlone() throws Exception {
		String printed = run("-N -H \"" + HMM + " -J BOTH\"");
		assertTrue(accuracy(printed, "=== Stratified cross-validation ===") > 80);
	}

	@Test
	public void storesModelsAndReUsesThemAtTheSameStep() throws Exception {
		final Instances data = motif("kernel");
		IterativeHMMKernelizer first = new IterativeHMMKernelizer();
		first.setOptions(Utils.splitOptions("-R -H \"" + HMM + "\""));
		first.setIterationStepSize(1);
		first.buildClassifier(data);
		// Stored files lie under the model directory of the data, in the subfolder that the
		// single-HMM learner with these settings uses.
		File dir = new File(modelDir(data), "oneClass_0/lf");
		for (String file : new String[] { "iterativeOpts/model_1.opt", "models.num", "model_1.arff",
				"model_1.obj", "kernelArffs/model_prop_1.arff" }) {
			assertTrue(file, new File(dir, file).exists());
		}

		final IterativeHMMKernelizer second = new IterativeHMMKernelizer();
		// Copying the first learner's options carries -R over, so the second build looks for the
		// stored files.
		second.setOptions(first.getOptions());
		second.setIterationStepSize(1);
		String printed = output(new Run() {
			public void run() throws Exception {
				second.buildClassifier(data);
			}
		});
		assertTrue(printed.contains("re-use model"));
		assertTrue(printed.contains("re-use prop"));
		// Re-using the stored model of step 1 still leaves the iteration count at one.
		assertEquals(1, second.getIterationCount());
	}
}
