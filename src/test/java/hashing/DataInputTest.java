package hashing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scratch.MainRunner;

public class DataInputTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String contents) throws IOException {
		File f = tmp.newFile(name);
		IO.writeToDisk(f, contents);
		return f;
	}

	/**
	 * 3 training lines of 6, 6 and 5 words give 17 + 3 END instances; the bigram model reports a
	 * finite test perplexity and samples one word per test position.
	 */
	@Test
	public void reportsCountsPerplexityAndASampledSentence() throws Exception {
		File train = write("train.txt", "the cat sat on the mat\nthe dog sat on the log\na cat and a dog\n");
		File test = write("test.txt", "the cat sat on the log\na dog sat\n");
		String log = MainRunner.out(() -> DataInput.main(new String[] { "-trainingFile", train.getPath(), "-testFile",
				test.getPath(), "-n", "2" }));
		assertTrue(log, log.contains("Number of training data: 20"));
		Matcher m = Pattern.compile("Perplexity: (\\S+)").matcher(log);
		assertTrue(log, m.find());
		double perplexity = Double.parseDouble(m.group(1));
		// Every test word occurs in training, among 11 labels (10 words and END).
		assertTrue(log, perplexity > 1 && perplexity < 11);
		String sentence = log.substring(log.indexOf("Sentence:") + "Sentence:".length()).trim();
		assertTrue(log, sentence.split("\\s+").length == 9);
	}

	/** Each occurrence of a test position counts once: the same text twice keeps its perplexity. */
	@Test
	public void repeatedTestTextKeepsItsPerplexity() throws Exception {
		File train = write("train.txt", "the cat sat on the mat\nthe dog sat on the log\na cat and a dog\n");
		assertEquals(perplexity(train, write("once.txt", "the cat sat\n")),
				perplexity(train, write("twice.txt", "the cat sat\nthe cat sat\n")), 1e-9);
	}

	private double perplexity(File train, File test) throws Exception {
		String log = MainRunner.out(() -> DataInput.main(new String[] { "-trainingFile", train.getPath(), "-testFile",
				test.getPath(), "-n", "2" }));
		Matcher m = Pattern.compile("Perplexity: (\\S+)").matcher(log);
		assertTrue(log, m.find());
		return Double.parseDouble(m.group(1));
	}
}
