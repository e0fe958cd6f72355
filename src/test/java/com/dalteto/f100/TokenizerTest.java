/*
 * Checks where progTextTokenizer places token bounds in editor text, and that terminateToken
 * appends a space.
 */
package com.dalteto.f100;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenizerTest {
	@Test
	public void tokensAreTheWordsBetweenSpacesAndLineStarts() {
		progTextTokenizer tokenizer = new progTextTokenizer();
		String text = "dwell 1\nsweep 100  fu";
		// With two spaces before "fu", the token starts right after the last space.
		assertEquals(text.indexOf("fu"), tokenizer.findTokenStart(text, text.length()));
		// A cursor inside "sweep" finds its start just after the newline.
		assertEquals(text.indexOf("sweep"), tokenizer.findTokenStart(text, text.indexOf("sweep") + 3));
		// The token "sweep" ends at the space before 100.
		assertEquals(text.indexOf(" 100"), tokenizer.findTokenEnd(text, text.indexOf("sweep")));
		assertEquals(text.length(), tokenizer.findTokenEnd(text, text.indexOf("fu")));
		assertEquals("fuzz ", tokenizer.terminateToken("fuzz").toString());
	}
}
