package weka.utils;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Evaluation;
import weka.classifiers.meta.IterativeHMMClassifier;
import weka.core.Instances;
import weka.core.Utils;
import weka.core.converters.ConverterUtils.DataSource;

/**
 * Iterative cross-validation of an iterative HMM classifier: each round goes on training
 * every fold's classifier by its iteration step size, evaluates all folds in one evaluation
 * and prints it, until the HMMs of every fold have converged.
 *
 * Options: -t training file (required, the class is the last attribute), -x number of
 * folds (default 10), -i iteration step size (default 1); all others go to the classifier,
 * which is the type argument of the subclass.
 *
 * @param <T> the type of the evaluated classifier
 */
public abstract class AbstractIterativeEvaluation<T extends IterativeHMMClassifier<?>> {

	/**
	 * Runs the iterative cross-validation.
	 *
	 * @param evaluation the subclass instance, whose type argument is the classifier to evaluate
	 * @param args the options
	 * @throws Exception if no training file is given or the evaluation fails
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IterativeHMMClassifier<?>> void evaluate(
			AbstractIterativeEvaluation<T> evaluation, String[] args) throws Exception {
		String trainFile = Utils.getOption('t', args);
		if (trainFile.length() == 0) {
			throw new Exception("No training file given: -t <arff>");
		}
		String option = Utils.getOption('x', args);
		int folds = option.length() != 0 ? Integer.parseInt(option) : 10;
		option = Utils.getOption('i', args);
		int stepSize = option.length() != 0 ? Integer.parseInt(option) : 1;

		Class<T> type = (Class<T>) ((ParameterizedType) evaluation.getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0];
		T template = type.newInstance();
		template.setOptions(args);

		Instances data = DataSource.read(trainFile);
		data.setClassIndex(data.numAttributes() - 1);
		data.randomize(new Random(template.getSeed()));
		data.stratify(folds);

		List<T> classifiers = new ArrayList<T>();
		for (int n = 0; n < folds; n++) {
			T classifier = (T) AbstractClassifier.makeCopy(template);
			classifier.setNumberOfFolds(folds);
			classifier.setActualFold(n);
			classifier.setIterationStepSize(stepSize);
			classifiers.add(classifier);
		}

		boolean converged = false;
		while (!converged) {
			Evaluation eval = new Evaluation(data);
			converged = true;
			for (int n = 0; n < folds; n++) {
				T classifier = classifiers.get(n);
				classifier.buildClassifier(data.trainCV(folds, n));
				Instances test = data.testCV(folds, n);
				if (classifier.getReUse()) {
					test = classifier.getPropositionalTestSet(test);
				}
				eval.evaluateModel(classifier, test);
				converged &= classifier.hmmsConverged();
			}
			System.out.println("Iterative Evaluation for Iteration: "
					+ classifiers.get(0).getIterationCount());
			System.out.println(eval.toSummaryString());
			System.out.println(eval.toClassDetailsString() + "\n\n");
		}
	}
}
