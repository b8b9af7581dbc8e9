/*
 * Trains a maximum-entropy classifier that predicts a word from the words just before it, then
 * scores it on held-out text. Lines of the training and test files are split on whitespace. The
 * run path (guessAllWords) turns every token position into an instance: the label is the token, or
 * END after the last one, and the input is the previous n tokens. It then checks hashed weight
 * indices against the learned weights, reports base-2 perplexity on the test instances and samples
 * one word per test instance into a generated text.
 */
package hashing;

import fig.basic.LogInfo;
import fig.basic.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.math.Sampling;
import nuts.maxent.FeatureExtractor;
import nuts.maxent.HomogeneousBaseMeasures;
import nuts.maxent.LabeledInstance;
import nuts.maxent.MaxentClassifier;
import nuts.maxent.MaxentClassifierTest;
import nuts.util.Counter;
import nuts.util.MathUtils;

public class DataInput implements Runnable{

	
	@Option(required = true)
	public String trainingFile;

	@Option(required = true)
	public String testFile;

	/**
	 * Width of the context window: prevTokens gives every instance exactly n preceding tokens,
	 * padding with BEG near the start of a line.
	 */
	@Option(required = true)
	public int n;

	public static void main(String[] args) {
		IO.run(args, new DataInput());
	}
	public static final String BEG = "BEG";
	public static final String END = "END";
	
	/**
	 * Predicts only each line's final token from all the tokens before it; run does not call this
	 * method.
	 */
	private void guessLastWord() {
    LogInfo.logs("Begin DataInput");

		// Set of labels
		List<String> labels = new ArrayList<String>();
		// Training
    LogInfo.logs("Generate training data");
    List<LabeledInstance<List<String>, String>> trainingList = new ArrayList<LabeledInstance<List<String>, String>>();
		for (String line : IO.i(trainingFile)) {
			String[] tokens = line.split("\\s+");
			// The last whitespace-separated token is the label, and formInput keeps the rest as
			// input; an empty line yields the label "" with an empty input.
			String label = tokens[tokens.length-1];
			trainingList.add(new LabeledInstance<List<String>, String>(label, formInput(tokens)));
			labels.add(label);
		}

    LogInfo.logs("Update training Counter");
    Counter<LabeledInstance<List<String>, String>> training = new Counter<LabeledInstance<List<String>, String>>();
		for (LabeledInstance<List<String>, String> labeledInstance : trainingList)
		  training.incrementCount(labeledInstance, 1.0);

		// Train
		HomogeneousBaseMeasures<List<String>, String> fbm = new HomogeneousBaseMeasures<List<String>, String>(labels);
    FeatureExtractor<LabeledInstance<List<String>, String>, String> featureExtractor = new MaxentClassifierTest.NGramFE();
		MaxentClassifier<List<String>, String, String> maxent =
		  MaxentClassifier.learnMaxentClassifier(fbm, training, featureExtractor);

		// Test
		LogInfo.logs("Extract test data");
    List<LabeledInstance<List<String>, String>> testList = new ArrayList<LabeledInstance<List<String>, String>>();
		for (String line : IO.i(testFile)) {
			String[] tokens = line.split("\\s+");
			String label = tokens[tokens.length-1];
			testList.add(new LabeledInstance<List<String>, String>(label, formInput(tokens)));
		}

		double sum = 0;
		
		// Perplexity
		for (LabeledInstance<List<String>, String> testInstance : testList) {
			System.out.println(maxent.getLabels(testInstance.getInput()));
			System.out.println(Arrays.toString(MathUtils.exp(maxent.logProb(testInstance.getInput()))));
			
			String trueLabel = testInstance.getLabel();
	    double[] probs = MathUtils.exp(maxent.logProb(testInstance.getInput()));      
			// Each probability is paired with the label at the same index of this array, so the
			// code relies on getLabels and logProb listing labels in the same order.
			String[] orderedLabels = new String[probs.length];
	    maxent.getLabels(testInstance.getInput()).toArray(orderedLabels);
	    
	    double prob = 0;
	    double max = 0;
	    int k = 0;
	    // One pass finds the true label's probability (case-insensitive match) and the index k of
	    // the most probable label; for probs [0.2, 0.7, 0.1] with the true label at 0, prob is 0.2
	    // and k is 1.
	    for(int i=0; i<probs.length; i++) { 
	      if(orderedLabels[i].equalsIgnoreCase(trueLabel)) { 
	        prob = probs[i];  
	      }
	      if(probs[i]>max) { 
	        max = probs[i]; 
	        k = i; 
	      }
	      
	    }
	    // Instances whose true label got zero probability, or was not found, add nothing to the
	    // sum.
	    if(prob!=0) { 
	      sum+=Math.log(prob)/Math.log(2);
	      LogInfo.logs(orderedLabels[k]);
	    }
			
		}
		
		// Perplexity is 2^(-sum/N): two instances each given probability 0.5 make sum -2 and N 2,
		// so the result is 2.
		LogInfo.logs("Perplexity: "+Math.pow(2, (-sum/testList.size()))); 
		
	}
  private void guessAllWords() {
    LogInfo.logs("Begin DataInput");

    // Set of labels
    List<String> labels = new ArrayList<String>();

    // Training
    LogInfo.logs("Parse training data");
    List<LabeledInstance<List<String>, String>> trainingList = new ArrayList<LabeledInstance<List<String>, String>>();
    Counter<LabeledInstance<List<String>, String>> training = new Counter<LabeledInstance<List<String>, String>>();
    for (String line : IO.i(trainingFile)) {
      String[] tokens = line.split("\\s+");
      // The extra iteration adds an END instance per line; for tokens "a b" with n=2 the instances
      // are a|[BEG,BEG], b|[BEG,a], END|[a,b].
      for (int i = 0; i < tokens.length+1; i++) {
        String label = i == tokens.length ? END : tokens[i];

        LabeledInstance<List<String>, String> labeledInstance
            = new LabeledInstance<List<String>, String>(label.trim(), prevTokens(tokens, n, i));

        trainingList.add(labeledInstance);
        // The same label is added once per occurrence, so this list holds duplicates.
        labels.add(label);
        training.incrementCount(labeledInstance, 1.0);
      }
    }
    LogInfo.logs("Number of training data: " + trainingList.size());
    LogInfo.logs("Number of training total counts: " + training.totalCount());

    // Train
    HomogeneousBaseMeasures<List<String>, String> fbm = new HomogeneousBaseMeasures<List<String>, String>(labels);
    FeatureExtractor<LabeledInstance<List<String>, String>, String> featureExtractor = new MaxentClassifierTest.NGramFE();
    MaxentClassifier<List<String>, String, String> maxent =
        MaxentClassifier.learnMaxentClassifier(fbm, training, featureExtractor);

    // Each extracted feature is hashed twice, once with a suffix and once with a prefix, into the
    // weight array modulo its length; the loop counts how often both indices hold equal weights
    // and how many of those weights are zero.
    double[] weights = maxent.rawWeights();
    int sameWeightCounter = 0;
    int sameZeroWeightCounter = 0;
    int m = weights.length;
    for (LabeledInstance<List<String>, String> labeledInstance : trainingList) {
      Counter<String> features = featureExtractor.extractFeatures(labeledInstance);

      for (String feature : features) {
        String feature1 = feature + "_h1";
        String feature2 = "h2_" + feature;
        int key1 = Math.abs(feature1.hashCode()) % m;
        int key2 = Math.abs(feature2.hashCode()) % m;
        if (weights[key1] == weights[key2]) {
          sameWeightCounter++;
          if (weights[key1] == 0.0)
            sameZeroWeightCounter++;
        }
      }
    }
    LogInfo.logs("Same weights: " + sameWeightCounter);
    LogInfo.logs("Same weights that are zero: " + sameZeroWeightCounter);


    // Test
    LogInfo.logs("Extract test data");
    List<LabeledInstance<List<String>, String>> testList = new ArrayList<LabeledInstance<List<String>, String>>();
    Counter<LabeledInstance<List<String>, String>> testing = new Counter<LabeledInstance<List<String>, String>>();
    for (String line : IO.i(testFile)) {
      String[] tokens = line.split("\\s+");
      // Only real token positions are scored on test lines, each with its previous n tokens as
      // context.
      for (int i = 0; i < tokens.length; i++) {
        String label = i == tokens.length ? END : tokens[i].trim();

        LabeledInstance<List<String>, String> labeledInstance
            = new LabeledInstance<List<String>, String>(label, prevTokens(tokens, n, i));

        testList.add(labeledInstance);
        testing.incrementCount(labeledInstance, 1.0);
      }
    }

    double sum = 0;

    Random rand = new Random();
    String sentences = "";
    String word = "";
    // Predict
    for (LabeledInstance<List<String>, String> testInstance : testList) {
      String trueLabel = testInstance.getLabel();
      double[] probs = MathUtils.exp(maxent.logProb(testInstance.getInput()));
      String[] orderedLabels = new String[probs.length];
      maxent.getLabels(testInstance.getInput()).toArray(orderedLabels);

      double prob = 0;
      int k = 0;
      for (int i = 0; i <probs.length; i++) {
        if (orderedLabels[i].equalsIgnoreCase(trueLabel)){
          prob = probs[i];
        }
      }
        // Each test instance adds log base 2 of the probability given to its true label.
        sum += Math.log(prob) / Math.log(2);

        // Sample
        List<Double> probList = new ArrayList<Double>();
        for (int i = 0; i < probs.length; i++) {
          Double db = new Double(probs[i]);
          probList.add(db);
        }
        // Draws a label index from the predicted distribution; the chosen word is appended, and
        // END also starts a new line in the output.
        int sample = Sampling.sample(rand, probList);
        word = orderedLabels[sample];
        sentences += word + " ";
        // Treat END
        if (word.equalsIgnoreCase(END))
          sentences += "\n";

    }

    // Every test instance adds a count of 1, so totalCount equals the number of test instances.
    LogInfo.logs("Perplexity: " + Math.pow(2, (-sum / testing.totalCount())));
    LogInfo.logs("Sentence: ");
    LogInfo.logs(sentences);

  }

	/**
	 * Returns every token except the last, which is the label.
	 */
	private List<String> formInput(String[] tokens) {
		List<String> input = new ArrayList<String>();
		for (int i = 0; i < tokens.length-1; i++)
		  input.add(tokens[i]);

		return input;
	}


  // Note: no n-2, ... expansion
  private List<String> prevTokens(String[] tokens, int n, int i) {
    List<String> prevs = new ArrayList<String>();
    for (int j = 0; j < n - i; j++)
      prevs.add(BEG);
    for (int j = Math.max(0, i - n); j < i; j++)
      prevs.add(tokens[j].trim());

    // The window must hold exactly n entries; a negative n leaves it empty and triggers this
    // exception.
    if (prevs.size() != n)
      throw new RuntimeException();

    return prevs;
  }

	@Override
	public void run() {
	  guessAllWords();

	}

}
