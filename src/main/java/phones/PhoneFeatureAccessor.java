/*
 * Declares fields for an IPA feature database, a character-to-character code map, and sets of
 * rhotic and diphthong characters.
 */
package phones;

import goblin.IPADatabase;

import java.util.Map;
import java.util.Set;

public class PhoneFeatureAccessor {

	private IPADatabase utf2features;
	
	private Map<Character,Character> code2utf;
	
	private Set<Character> rhotics;
	
	private Set<Character> diphthongs;

	public PhoneFeatureAccessor(String utf2features, String code2utf) {
		throw new Error(
				"Unresolved compilation problem: \n\tThe import ventris cannot be resolved\n");
	}

}
