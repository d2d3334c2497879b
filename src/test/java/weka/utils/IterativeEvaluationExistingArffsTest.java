/*
 * Runs the evaluators of stored kernel arffs and stored propositionalised arffs through their main
 * methods on small resource sets, and counts text in the captured output. The checks cover merging
 * several directories, letting each directory adjust the file number to its own limit, selecting
 * parameters by ROC area, and stopping with a message when no classifier is given.
 */
package weka.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static weka.utils.TestSupport.count;
import static weka.utils.TestSupport.output;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import weka.core.Utils;
import weka.utils.TestSupport.Run;

public class IterativeEvaluationExistingArffsTest {

	private static final String KERNEL = "-D src/test/resources/kernelArffs/a,src/test/resources/kernelArffs/b -F 2 -U 1";

	private static final String PROP = "-D src/test/resources/propArffs -M 1,2 -F 2 -U 1";

	private static String kernel(final String options) throws Exception {
		return output(new Run() {
			public void run() throws Exception {
				IterativeEvaluationExistingKernelArffs.main(Utils.splitOptions(options));
			}
		});
	}

	private static String prop(final String options) throws Exception {
		return output(new Run() {
			public void run() throws Exception {
				IterativeEvaluationExistingPropArffs.main(Utils.splitOptions(options));
			}
		});
	}

	@Test
	public void evaluatesMergedKernelArffs() throws Exception {
		String printed = kernel(KERNEL + " -W weka.classifiers.functions.SMO");
		assertEquals(1, count(printed, "Iterative Evaluation for Iteration: 1"));
		assertEquals(1, count(printed, "Total Number of Instances               40"));
		// The newline in the pattern means only lines that begin with the score text are counted.
		assertEquals(21, count(printed, "\n>score for positiv instance"));
	}

	@Test
	public void evaluatesMergedPropositionalisationModes() throws Exception {
		String printed = prop(PROP + " -W weka.classifiers.trees.J48");
		assertTrue(printed.contains("Mode: 12"));
		assertEquals(1, count(printed, "Total Number of Instances               40"));
	}

	private static void copy(String resource, File dir, String name) throws Exception {
		File target = new File(dir, name);
		// Parent folders are made first, because Files.copy does not create them.
		target.getParentFile().mkdirs();
		Files.copy(new File("src/test/resources/" + resource).toPath(), target.toPath());
	}

	@Test
	public void eachDirectoryAdjustsTheFileNumberToItsOwnLimit() throws Exception {
		File dirs = Files.createTempDirectory("limits").toFile();
		// file number 11 is past the limit 10 of directory a, which holds number 1;
		// directory b holds number 11 itself
		for (String name : new String[] { "model_prop_1", "test_model_prop_1" }) {
			copy("kernelArffs/a/" + name + ".arff", dirs, "kernel/a/" + name + ".arff");
			// The appended 1 turns the copies for directory b into model_prop_11 and
			// test_model_prop_11.
			copy("kernelArffs/b/" + name + ".arff", dirs, "kernel/b/" + name + "1.arff");
			copy("propArffs/1/" + name + "_1.arff", dirs, "prop/a/1/" + name + "_1.arff");
			// The mode 2 files are stored as mode 1 in directory b, renamed to number 11, so -M 1
			// finds a file in each directory.
			copy("propArffs/2/" + name + "_2.arff", dirs, "prop/b/1/" + name + "1_1.arff");
		}
		String limits = " -L 10,20 -O 10 -F 1 -U 11 -W weka.classifiers.trees.J48";
		String printed = kernel("-D " + dirs + "/kernel/a," + dirs + "/kernel/b" + limits);
		// Both evaluators must report the same total of 20 instances for these limits.
		assertEquals(1, count(printed, "Total Number of Instances               20"));
		printed = prop("-D " + dirs + "/prop/a," + dirs + "/prop/b -M 1" + limits);
		assertEquals(1, count(printed, "Total Number of Instances               20"));
	}

	@Test
	public void parameterSelectionByAreaUnderROCPrintsItsSummary() throws Exception {
		// Options after -- go to the selecting classifier: 4 folds and four values of K from 1 to
		// 7, that is 1, 3, 5, 7.
		String selection = " -- -X 4 -P \"K 1 7 4\" -W weka.classifiers.lazy.IBk";
		String printed = kernel(KERNEL + " -W weka.classifiers.meta.CVParameterSelectionAUC" + selection);
		assertEquals(2, count(printed, "Cross-validated area under ROC of class value 0: "));
		assertEquals(2, count(printed, "Selected values: -K "));
		printed = prop(PROP + " -W weka.classifiers.meta.CVParameterSelectionAUCMulti" + selection);
		assertEquals(2, count(printed, "Cross-validated weighted area under ROC: "));
	}

	@Test
	public void stopWithAMessageWithoutClassifier() throws Exception {
		for (boolean kernel : new boolean[] { true, false }) {
			try {
				if (kernel) {
					kernel(KERNEL);
				} else {
					prop(PROP);
				}
				// AssertionError is an Error, not an Exception, so the catch below does not
				// swallow it and the test fails if the run returned normally.
				throw new AssertionError("no exception");
			} catch (Exception e) {
				assertEquals("no classifier given", e.getMessage());
			}
		}
	}
}
