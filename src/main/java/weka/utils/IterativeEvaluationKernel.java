/*
 * Command-line entry point that passes a new instance and the raw arguments to the inherited
 * evaluate routine, typed for IterativeHMMKernelizer.
 */
package weka.utils;

import weka.classifiers.meta.IterativeHMMKernelizer;

public class IterativeEvaluationKernel extends
		AbstractIterativeEvaluation<IterativeHMMKernelizer> {

	public static void main(String[] args) throws Exception {

		IterativeEvaluationKernel.evaluate(new IterativeEvaluationKernel(),
				args);

	}

}
