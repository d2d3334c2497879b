/*
 * Checks the iterative evaluation program by running its main method with Weka command-line
 * options and reading what it prints to System.out. Each run must print one heading and one
 * 30-instance total per iteration, and stop after the expected count. One test also checks the
 * kernel ARFF files a run stores, reads them with a second program, and checks that a repeat run
 * re-uses the stored models.
 */
package weka.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static weka.utils.TestSupport.ALPHABET;
import static weka.utils.TestSupport.count;
import static weka.utils.TestSupport.modelDir;
import static weka.utils.TestSupport.motif;
import static weka.utils.TestSupport.output;
import static weka.utils.TestSupport.write;

import java.io.File;

import org.junit.Test;

import weka.core.Instances;
import weka.core.Utils;
import weka.utils.TestSupport.Run;

public class IterativeEvaluationKernelTest {

	/**
	 * The option tail shared by the tests: the HMM learner given after -H, and SMO after -W, with
	 * the options after "--" passed to SMO.
	 */
	private static final String OPTIONS = " -H \"weka.classifiers.sequence."
			+ "IterativeProfileHMMClassifierSingleHMM -K 0 " + ALPHABET + " -F 3\""
			+ " -W weka.classifiers.functions.SMO -- -K weka.classifiers.functions.supportVector.FisherKernel";

	/**
	 * Splits the string as a command line and returns everything main printed; any exception from
	 * main reaches the test.
	 */
	private static String evaluate(final String options) throws Exception {
		return output(new Run() {
			public void run() throws Exception {
				IterativeEvaluationKernel.main(Utils.splitOptions(options));
			}
		});
	}

	/** each round evaluates every instance once: as many totals of 30 instances as rounds */
	private static void assertRounds(String printed, int rounds) {
		for (int round = 1; round <= rounds; round++) {
			assertTrue(printed.contains("Iterative Evaluation for Iteration: " + round + "\n"));
		}
		assertFalse(printed.contains("Iterative Evaluation for Iteration: " + (rounds + 1)));
		assertEquals(rounds, count(printed, "Total Number of Instances               30"));
	}

	@Test
	public void evaluatesEachStepUntilEveryFoldHasConverged() throws Exception {
		assertRounds(evaluate("-t " + TestSupport.DATA + " -x 3" + OPTIONS), 3);
	}

	@Test
	public void storesTheFisherScoresOfEveryFoldAndReUsesTheModels() throws Exception {
		// The fresh relation name gives this run its own model directory, so no earlier models can
		// be re-used in the first run.
		Instances data = motif("runner");
		String options = "-t " + write(data) + " -x 10 -R" + OPTIONS;
		assertRounds(evaluate(options), 3);
		final File dir = new File(modelDir(data), "oneClass_0/lf/kernelArffs");
		// Files are expected for every number from 1 to 30, the bound given below as -U 30.
		for (int n = 1; n <= 30; n++) {
			assertTrue(new File(dir, "model_prop_" + n + ".arff").exists());
			assertTrue(new File(dir, "test_model_prop_" + n + ".arff").exists());
		}

		String printed = output(new Run() {
			public void run() throws Exception {
				IterativeEvaluationExistingKernelArffs.main(Utils.splitOptions("-D " + dir
						+ " -F 10 -U 30 -W weka.classifiers.functions.SMO"));
			}
		});
		assertEquals(3, count(printed, "Total Number of Instances               30"));

		// A repeat run on the same data must load all 30 stored models and build no HMM.
		printed = evaluate(options);
		assertRounds(printed, 3);
		assertEquals(30, count(printed, "re-use model"));
		assertFalse(printed.contains("buildHMM"));
	}

	@Test
	public void stopsWithAMessageWithoutTrainingFile() throws Exception {
		try {
			evaluate("-x 3" + OPTIONS);
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("-t"));
			return;
		}
		// Reached only when main returned normally, which fails the test.
		throw new AssertionError("no exception");
	}
}
