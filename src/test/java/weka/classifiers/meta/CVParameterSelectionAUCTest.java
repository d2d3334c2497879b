/*
 * Checks that the AUC-based parameter selection picks the IBk neighbour count with the largest
 * cross-validated area under the ROC curve of the first class. The test repeats the five-fold
 * evaluation itself for each candidate k to find both the area winner and the error-rate winner,
 * and requires them to differ.
 */
package weka.classifiers.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import weka.classifiers.Evaluation;
import weka.classifiers.lazy.IBk;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;
import weka.core.Utils;

public class CVParameterSelectionAUCTest {

	@Test
	public void selectsTheLargestAreaUnderROCNotTheLowestErrorRate() throws Exception {
		Instances data = noisyData();
		CVParameterSelectionAUC selection = new CVParameterSelectionAUC();
		// "K 1 9 5" asks for five values of K from 1 to 9, that is 1, 3, 5, 7, 9, the same values
		// the loop below tries.
		selection.setOptions(Utils.splitOptions("-X 5 -P \"K 1 9 5\" -W weka.classifiers.lazy.IBk"));
		selection.buildClassifier(data);

		// the same folds as CVParameterSelection
		Instances folds = new Instances(data);
		// If this randomisation or stratification drifts from what the selection does, the
		// recomputed best k may no longer match its choice.
		folds.randomize(new Random(1));
		folds.stratify(5);
		int bestArea = 0, bestError = 0;
		// Arrays are indexed by k itself, so only the odd entries 1 to 9 are used; 0 in bestArea
		// or bestError means no candidate yet.
		double[] area = new double[10], error = new double[10];
		for (int k = 1; k <= 9; k += 2) {
			Evaluation evaluation = new Evaluation(folds);
			for (int j = 0; j < 5; j++) {
				IBk ibk = new IBk(k);
				ibk.buildClassifier(folds.trainCV(5, j, new Random(1)));
				evaluation.evaluateModel(ibk, folds.testCV(5, j));
			}
			area[k] = evaluation.areaUnderROC(0);
			error[k] = evaluation.errorRate();
			// Only a strict improvement replaces the current best, so ties keep the smaller k.
			bestArea = bestArea == 0 || area[k] > area[bestArea] ? k : bestArea;
			bestError = bestError == 0 || error[k] < error[bestError] ? k : bestError;
		}
		// Unless the two winners differ, the test could not tell area-based selection from
		// error-based selection.
		assertNotEquals(bestArea, bestError);
		assertEquals(Arrays.asList("-K", bestArea + ""), Arrays.asList(selection
				.getBestClassifierOptions()).subList(0, 2));
	}

	private static Instances noisyData() {
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute("x"));
		attributes.add(new Attribute("y"));
		attributes.add(new Attribute("class", Arrays.asList("pos", "neg")));
		Instances data = new Instances("noisy", attributes, 0);
		data.setClassIndex(2);
		// A fixed seed keeps the noisy data, and so the winning k, the same on every run.
		Random random = new Random(SEED);
		for (int i = 0; i < 60; i++) {
			int c = i % 2;
			// Classes alternate and differ only by a shift of 0.8 in x, so they overlap heavily
			// and the chosen k matters.
			data.add(new DenseInstance(1, new double[] { random.nextGaussian() + 0.8 * c,
					random.nextGaussian(), c }));
		}
		return data;
	}

	private static final long SEED = 1;
}
