package weka.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weka.core.Instances;
import weka.core.converters.ArffSaver;
import weka.core.converters.ConverterUtils.DataSource;

/**
 * The example data and the output of the programs, for the tests.
 */
public final class TestSupport {

	/** the example data */
	public static final String DATA = "src/test/resources/motif.arff";

	/** the alphabet option that every sequence learner needs */
	public static final String ALPHABET = "-A weka.classifiers.sequence.core.ExtendedProteinAlphabet";

	/** a program run, whose output is read */
	public interface Run {
		void run() throws Exception;
	}

	/**
	 * @return the example data, the class last
	 */
	public static Instances motif() throws Exception {
		Instances data = DataSource.read(DATA);
		data.setClassIndex(data.numAttributes() - 1);
		return data;
	}

	/**
	 * @param prefix the start of the relation name
	 * @return the example data under a new relation name, and so a model directory of its own
	 */
	public static Instances motif(String prefix) throws Exception {
		Instances data = motif();
		// nanoTime gives each call its own relation name, and with it its own model directory.
		data.setRelationName(prefix + System.nanoTime());
		return data;
	}

	/**
	 * @return the model directory of the data
	 */
	public static File modelDir(Instances data) {
		// If hmm.modelDir is unset, the directory is taken relative to the working directory.
		return new File(System.getProperty("hmm.modelDir"), data.relationName());
	}

	/**
	 * @return the path of a temporary ARFF file holding the data
	 */
	public static String write(Instances data) throws Exception {
		File file = File.createTempFile(data.relationName(), ".arff");
		// The file is removed when the JVM exits.
		file.deleteOnExit();
		ArffSaver saver = new ArffSaver();
		saver.setInstances(data);
		saver.setFile(file);
		saver.writeBatch();
		return file.getPath();
	}

	/**
	 * @return what the run printed to System.out
	 */
	public static String output(Run run) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush keeps prints from sitting unflushed in the stream when the bytes are read.
		System.setOut(new PrintStream(bytes, true));
		try {
			run.run();
		} finally {
			// System.out is restored even when the run throws, so later tests print normally.
			System.setOut(out);
		}
		return bytes.toString();
	}

	/**
	 * @return the percentage of correctly classified instances after the heading
	 */
	public static double accuracy(String output, String heading) {
		Matcher matcher = Pattern.compile("Correctly Classified Instances\\s+\\d+\\s+([\\d.]+)")
				.matcher(output.substring(output.indexOf(heading)));
		matcher.find();
		// If no line matches, group() throws instead of returning a value.
		return Double.parseDouble(matcher.group(1));
	}

	/**
	 * @return how often the text occurs in the output
	 */
	public static int count(String output, String text) {
		// The text is quoted so it matches literally. Limit -1 keeps trailing empty pieces, so
		// "abab" split by "ab" gives 3 pieces and a count of 2.
		return output.split(Pattern.quote(text), -1).length - 1;
	}
}
