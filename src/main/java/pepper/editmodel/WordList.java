/*
 * Keeps one slot per word position and splits the known (non-null) input words into a held-out set
 * and an observed set. Unknown and held-out positions start with a null word that setWord may
 * fill, while observed words cannot be changed. Each position may also receive one initialization
 * string.
 */
package pepper.editmodel;

import java.util.List;

class WordList {

	private String[] words;

	private boolean[] isObserved;

	private String[] heldOut;

	private String[] initialization;

	private int heldOutSize;

	private int numberOfWordsKnown;

	// Note: It is a 'soft' copy; Strings get passed by reference.
	public WordList(WordList model) {
		this.words = model.words.clone();
		this.isObserved = model.isObserved.clone();
		this.heldOut = model.heldOut.clone();
		this.initialization = model.initialization.clone();
		this.heldOutSize = model.heldOutSize;
		this.numberOfWordsKnown = model.numberOfWordsKnown;
	}

	public int size() {
		return words.length;
	}

	public String getWord(int i) {
		return words[i];
	}

	public void setWord(int i, String word) {
		if (isObserved[i]) {
			throw new RuntimeException("Illegal attempt to set observed word.");
		}
		words[i] = word;
	}

	public boolean isObserved(int i) {
		return isObserved[i];
	}

	public boolean isHeldOut(int i) {
		if (heldOut[i] != null) {
			return true;
		} else {
			return false;
		}
	}

	public String getHeldOut(int i) {
		return heldOut[i];
	}

	public String getInitialization(int i) {
		return initialization[i];
	}

	public void setInitialization(int i, String init) {
		// A slot accepts a value only while it is null, so once a non-null initialization is
		// stored it is final.
		if (initialization[i] != null) {
			throw new RuntimeException("Illegal op.");
		}
		initialization[i] = init;
	}

	public int getHeldOutSize() {
		return heldOutSize;
	}

	public int getNumberOfWordsKnown() {
		return numberOfWordsKnown;
	}

	/**
	 * @param inWords
	 * @param heldoutprop
	 *            the proportion of known words to be held out
	 */
	public WordList(List<String> inWords, double heldoutprop) {
		this.words = new String[inWords.size()];
		this.initialization = new String[inWords.size()];
		this.isObserved = new boolean[inWords.size()];
		this.heldOut = new String[inWords.size()];

		for (String word : inWords) {
			if (word != null)
				numberOfWordsKnown++;
		}

		// The cast truncates toward zero: 8 known words with proportion 0.25 give 2, and with 0.3
		// they also give 2.
		this.heldOutSize = (int) (heldoutprop * numberOfWordsKnown);

		int heldOutSoFar = 0;
		for (int i = 0; i < inWords.size(); i++) {
			String word = inWords.get(i);
			if (word == null) {
				words[i] = null;
				isObserved[i] = false;
				heldOut[i] = null;
			} else if (heldOutSoFar < heldOutSize) {
				words[i] = null;
				isObserved[i] = false;
				heldOut[i] = word;
				heldOutSoFar++;
			} else {
				words[i] = word;
				isObserved[i] = true;
				heldOut[i] = null;
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("# Word \t isObserved? \t initialization \t heldOut\n");
		for (int i = 0; i < words.length; i++) {
			builder.append(words[i] + "\t" + isObserved[i] + "\t"
					+ initialization[i] + "\t" + heldOut[i] + "\t" + "\n");
		}
		return builder.toString();
	}

}
