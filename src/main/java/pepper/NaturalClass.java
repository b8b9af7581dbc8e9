/*
 * Holds a name and its own copy of the given characters, in their order, so later changes to the
 * passed list do not reach it; toString gives only the name.
 */
package pepper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named set of characters, e.g. the consonants "C".
 */
public class NaturalClass {

	private final String name;
	private final List<Character> elements;

	public NaturalClass(String name, List<Character> elements) {
		this.name = name;
		this.elements = new ArrayList<Character>(elements);
	}

	public Collection<Character> getElements() {
		return elements;
	}

	@Override
	public String toString() {
		return name;
	}
}
