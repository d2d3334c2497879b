/*
 * Checks how the Fisher kernel sets its width. By default, sigma becomes the median of each
 * instance's smallest distance to an instance of another class, and kernel values follow e^-(d^2 /
 * (2 sigma^2)). With -G, the preset sigma of 7 is kept instead.
 */
package weka.classifiers.functions.supportVector;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;
import weka.core.Utils;

public class FisherKernelTest {

	/** x values of the instances of class a; class b lies at 0 and 10 */
	private static final double[] CLASS_A = { 1, 3, 4, 9, 12 };

	private static Instances data() {
		// Class a instances are added first, so indices 0 to 4 are class a and indices 5 and 6 are
		// the class b points at 0 and 10.
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute("x"));
		attributes.add(new Attribute("class", Arrays.asList("a", "b")));
		Instances data = new Instances("line", attributes, 0);
		data.setClassIndex(1);
		for (double x : CLASS_A) {
			data.add(new DenseInstance(1, new double[] { x, 0 }));
		}
		data.add(new DenseInstance(1, new double[] { 0, 1 }));
		data.add(new DenseInstance(1, new double[] { 10, 1 }));
		return data;
	}

	@Test
	public void sigmaIsTheMedianOfTheSmallestDistancesToTheOtherClasses() throws Exception {
		Instances data = data();
		FisherKernel kernel = new FisherKernel();
		// Sorted, those distances are 1, 1, 2, 3, 4, so the median is 2; instance 5 is the class b
		// point at 0, one unit from instance 0.
		kernel.buildKernel(data);
		// smallest distances of 1, 3, 4, 9, 12 to {0, 10}: 1, 3, 4, 1, 2
		assertEquals(2, kernel.sigma, 1e-12);
		// K(1, 0) = e^-(1 / (2 * 2^2))
		assertEquals(Math.exp(-1 / 8.0), kernel.eval(0, 5, data.instance(0)), 1e-12);
	}

	@Test
	public void presetSigmaIsKeptWithG() throws Exception {
		FisherKernel kernel = new FisherKernel();
		kernel.setOptions(Utils.splitOptions("-G"));
		kernel.buildKernel(data());
		assertEquals(7, kernel.sigma, 0);
	}
}
