/*
 * Checks Encodings for the toy, context-free toy and protein setups. It covers boundary and
 * unknown characters, eq class descriptions that parse back to their index, and Edit text round
 * trips. It also checks that two separately deserialized copies are equal.
 */
package pepper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class EncodingsTest {

	/**
	 * EditParam text files are read with Edit.parseEdit, which needs eq class descriptions to read
	 * back and -1 for unknown chars.
	 */
	@Test
	public void editsReadBackAndUnknownCharsAreRejected() {
		// Each encoding must print its boundary phone as '#', give -1 for a character it does not
		// know, and rebuild every eq class from its own description.
		for (Encodings enc : new Encodings[] {Encodings.toyEncodings(), Encodings.toyCtxFreeEncodings(2),
				Encodings.proteinEncodings(true)}) {
			assertEquals('#', enc.phoneId2Char(enc.getBoundaryPhoneId()));
			assertEquals(-1, enc.char2PhoneId('?'));
			for (int c = 0; c < enc.getNumberOfEqClasses(); c++)
				assertEquals(c, enc.getEqClassIndex(new PhonemeEqClass(enc.getEqClassDescription(c))));
		}
		Encodings toy = Encodings.toyEncodings();
		// Every edit the toy encodings allow must print to text that parseEdit turns back into an
		// equal edit.
		for (Edit edit : Edit.allEdits(toy))
			assertEquals(edit, Edit.parseEdit(toy, edit.toString()));
		try {
			// z is not a toy character, so parsing must throw, with a message made of the fixed
			// prefix and the input.
			Edit.parseEdit(Encodings.toyEncodings(), "a -> z / C _ V");
			throw new AssertionError("unknown char parsed");
		} catch (RuntimeException expected) {
			assertEquals("Parsing error: a -> z / C _ V", expected.getMessage());
		}
	}

	@Test
	public void separatelyDeserializedEncodingsAreEqual() throws Exception {
		// Each copy goes through its own serialize and deserialize, so the two objects are
		// distinct but must be equal and share a hash code.
		Encodings first = copy(Encodings.proteinEncodings(false)), second = copy(Encodings.proteinEncodings(false));
		assertNotSame(first, second);
		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());
	}

	/**
	 * Serializes into memory and reads back a new object; the stream is closed first so all its
	 * bytes are written before they are taken.
	 */
	private static Encodings copy(Encodings enc) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(enc);
		out.close();
		return (Encodings) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}
}
