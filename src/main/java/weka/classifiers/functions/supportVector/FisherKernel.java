package weka.classifiers.functions.supportVector;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import weka.core.Capabilities;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.RevisionUtils;
import weka.core.Utils;
import weka.filters.Filter;
import weka.filters.unsupervised.instance.RemoveWithValues;

/**
 * <p>
 * Computes the Fisher kernel for two instances
 * </p>
 * 
 * <p>
 * K(x, y) = e^-((1/(2*sigma^2)) * <x-y, x-y>^2)
 * </p>
 * 
 * */
public class FisherKernel extends CachedKernel {

	/** for serialization */
	static final long serialVersionUID = 5247117544316387852L;

	/** the precalculated dotproducts of <inst1,inst1> */
	protected double[] m_kernelPrecalc;

	/** the kernel parameter */
	protected double sigma = 7;
	
	/** flag for keeping the preset sigma instead of estimating it from the data */
	protected boolean useStandardSigma = false;
	
	/**
	 * Guards the one-time sigma estimation in buildKernel.
	 */
	private boolean first = true;

	/**
	 * Creates a new <code>FisherKernel</code> instance.
	 */
	public FisherKernel() {
		
	}

	/**
	 * Creates a new <code>FisherKernel</code> instance.
	 * 
	 * @param data
	 *            the training dataset used.
	 * @param cacheSize
	 *            the size of the cache (a prime number)
	 * @exception Exception
	 *                if something goes wrong
	 */
	public FisherKernel(Instances data, int cacheSize) throws Exception {

		// The cache size is set first because buildKernel initializes the cache.
		setCacheSize(cacheSize);
		buildKernel(data);
	}

	/**
	 *  estimates sigma as the median of the minimal distances between the instances
	 *  of the first class value and the instances of the remaining class values;
	 *  keeps the preset sigma when either side has no instances
	 */
	private void calculateSigma() throws Exception{
		
		Instances preFiltered = new Instances(m_data);
		RemoveWithValues filter = new RemoveWithValues();
		
		String[] options = new String[5];
		options[0] = "-L";
		options[1] = "1";
		options[2] = "-C";
		// RemoveWithValues takes 1-based attribute and value indices, hence the +1. -V inverts the
		// match, so only instances of the first class value remain.
		options[3] = preFiltered.classIndex() + 1 + "";
		options[4] = "-V";
		
		filter.setInputFormat(preFiltered);
		filter.setOptions(options);
		
		Instances filtered = Filter.useFilter(preFiltered, filter);
		
		Instances class1 = new Instances(filtered);
		
		class1.setRelationName(preFiltered.relationName() + "_class1");
	
		filter = new RemoveWithValues();
		options = new String[4];
		options[0] = "-L";
		options[1] = "1";
		options[2] = "-C";
		options[3] = preFiltered.classIndex() + 1 + "";
	
		filter.setInputFormat(preFiltered);
		filter.setOptions(options);
		
		// Without -V the instances of the first class value are removed, which leaves all other
		// class values.
		filtered = Filter.useFilter(preFiltered, filter);
		
		Instances class2 = new Instances(filtered);
		
	
		class2.setRelationName(preFiltered.relationName() + "_class2");
		
		// With only one side populated there is no pair to measure, so the preset sigma stays.
		if (class1.numInstances() == 0 || class2.numInstances() == 0) {
			return;
		}

		double[] saveMinDist = new double[class1.numInstances()];
		for(int i = 0; i < class1.numInstances(); i++){
			
			double[] findMinDist = new double[class2.numInstances()];
			
			Instance inst1 = class1.instance(i);
			
			for(int j = 0; j < class2.numInstances(); j++){
				
				Instance inst2 = class2.instance(j);
						
				// Euclidean distance expanded as sqrt(<a,a> + <b,b> - 2<a,b>).
				findMinDist[j] = Math.sqrt(-2*dotProd(inst1,inst2) + dotProd(inst1,inst1) + dotProd(inst2,inst2));
				
			}
			saveMinDist[i] = findMinDist[Utils.minIndex(findMinDist)];
		}
		
		Arrays.sort(saveMinDist);
		
		// Median of the per-instance minimum distances: {1,2,3} gives 2, {1,2,3,4} gives 2.5.
		if(saveMinDist.length%2 == 1){
			// odd number of elements
			sigma =  saveMinDist[saveMinDist.length/2];
		} else {
			// even number of elements
			sigma = 0.5*(saveMinDist[saveMinDist.length/2] + saveMinDist[(saveMinDist.length/2) - 1]);
		}
		
		System.out.println("sigma: " + sigma);
	}
	
	/**
	 * Returns a string describing this kernel
	 * 
	 * @return a description of the kernel suitable for displaying in the
	 *         explorer/experimenter gui
	 */
	public String globalInfo() {
		return "The Fisher kernel. K(x, y) = e^-((1/(2*sigma^2)) * <x-y, x-y>^2)";
	}

	/**
	 * Returns an enumeration describing the available options.
	 * 
	 * @return an enumeration of all the available options.
	 */
	public Enumeration listOptions() {

		Vector result = new Vector();
		Enumeration en = super.listOptions();
		while (en.hasMoreElements())
			result.addElement(en.nextElement());

		result.addElement(new Option(
				"\tKeeps the preset sigma instead of estimating it from the data.", "G", 0, "-G"));

		return result.elements();
	}

	/**
	 * Parses a given list of options. Valid options are:
	 * <p>
	 * 
	 * -G <br>
	 * Keeps the preset sigma instead of estimating it from the data.
	 * <p>
	 * 
	 * @param options
	 *            the list of options as an array of strings
	 * @exception Exception
	 *                if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {

		// Utils.getFlag removes -G from the array, so the superclass parses only its own options.
		useStandardSigma = Utils.getFlag('G', options);

		super.setOptions(options);
	}

	/**
	 * Gets the current settings of the kernel.
	 * 
	 * @return an array of strings suitable for passing to setOptions
	 */
	public String[] getOptions() {
		Vector result = new Vector();

		String[] options = super.getOptions();
		for (int i = 0; i < options.length; i++)
			result.add(options[i]);

		if (useStandardSigma) {
			result.add("-G");
		}

		return (String[]) result.toArray(new String[result.size()]);
	}

	/**
	 * Evaluates the Fisher kernel for two instances
	 * 
	 * @param id1
	 *            the index of instance 1
	 * @param id2
	 *            the index of instance 2
	 * @param inst1
	 *            the instance protoype
	 * @return the result of the evaluation as a double
	 * @exception Exception
	 *                if something goes wrong
	 */
	protected double evaluate(int id1, int id2, Instance inst1) throws Exception {

		// The same index means x equals y, so the distance is zero and exp(0) is 1; this skips the
		// dot products.
		if (id1 == id2)
			return 1.0;

		double precalc1;
		// Index -1 marks an instance outside the training data, whose self dot product is not
		// precalculated.
		if (id1 == -1) {
			precalc1 = dotProd(inst1, inst1);
		} else {
			precalc1 = m_kernelPrecalc[id1];
		}

		Instance inst2 = m_data.instance(id2);

		double calc1 = 2.0 * dotProd(inst1, inst2);

		// Adds 2<x,y> - <x,x> - <y,y>, which is minus the squared distance, so the result is
		// exp(-|x-y|^2 / (2*sigma^2)). For example, sigma 7 and a squared distance of 98 give
		// exp(-1), about 0.37.
		double result = Math.exp((1.0 / (2.0 * sigma * sigma))
				* (calc1 - precalc1 - m_kernelPrecalc[id2]));

		return result;
	}

	/**
	 * initializes the kernel variables
	 */
	protected void initVars(Instances data) {
		super.initVars(data);

		m_kernelPrecalc = new double[data.numInstances()];
	}

	/**
	 * Returns the Capabilities of this kernel.
	 * 
	 * @return the capabilities of this object
	 * @see Capabilities
	 */
	public Capabilities getCapabilities() {
		Capabilities result = super.getCapabilities();

		// attributes
		result.enable(Capabilities.Capability.NUMERIC_ATTRIBUTES);

		// class
		result.enableAllClasses();
		result.enable(Capabilities.Capability.MISSING_CLASS_VALUES);

		return result;
	}

	/**
	 * Builds the kernel with the given data. Initializes the kernel cache.
	 * 
	 * @param data
	 *            the data to base the kernel on
	 * @exception Exception
	 *                if something goes wrong
	 */
	public void buildKernel(Instances data) throws Exception {

		// can kernel handle the data?
		if (!getChecksTurnedOff())
			getCapabilities().testWithFail(data);

		// initialize variables
		initVars(data);

		// Sigma is estimated only on the first build of this object. Later builds keep it, and
		// changing useStandardSigma after that has no effect.
		if(first){
			if(!useStandardSigma){
				// Runs after initVars because it reads m_data.
				calculateSigma();
			}
			first = false;
		}
				
		// Must be filled before evaluate runs, because evaluate reads both instances' entries from
		// this array.
		for (int i = 0; i < data.numInstances(); i++) {
			m_kernelPrecalc[i] = dotProd(data.instance(i), data.instance(i));
		}
	}

	/**
	 * returns a string representation for the Kernel
	 * 
	 * @return a string representaiton of the kernel
	 */
	public String toString() {
		return "Fisher kernel: K(x,y) = e^-((1/(2*sigma*sigma)) * <x-y,x-y>^2) ";
	}

	/**
	 * Returns the revision string.
	 * 
	 * @return the revision
	 */
	public String getRevision() {
		return RevisionUtils.extract("$Revision: 6 $");
	}
	
	/**
	 * returns whether a standard sigma should be used
	 * @return whether a standard sigma should be used or not
	 */
	public boolean isUseStandardSigma() {
		return useStandardSigma;
	}

	/**
	 * sets whether the preset sigma is kept instead of being estimated from the data
	 * 
	 * @param useStandardSigma whether a standard sigma should be used or not
	 */
	public void setUseStandardSigma(boolean useStandardSigma) {
		this.useStandardSigma = useStandardSigma;
	}
}
