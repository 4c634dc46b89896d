/*
 * Checks that checkXSS accepts null and a plain id, and rejects any value holding <, >, a double
 * or single quote, or &.
 */
package alrelix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidationUtilTest {

	@Test
	public void checkXSSRejectsScriptCharacters() {
		assertTrue(ValidationUtil.checkXSS(null));
		assertTrue(ValidationUtil.checkXSS("req-2026.12_1"));
		for (String value : new String[] { "<script>", "a>b", "\"x", "'x", "a&b" }) {
			assertFalse(value, ValidationUtil.checkXSS(value));
		}
	}

}
