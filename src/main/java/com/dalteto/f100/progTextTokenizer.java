/*
 * Splits an autocomplete field's text into space-separated words so a suggestion replaces only the
 * word at the cursor, and appends a space after a chosen suggestion.
 */
package com.dalteto.f100;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.MultiAutoCompleteTextView;

public class progTextTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    /*
     * Tokens are separated by spaces (and line breaks at the start)
     */
 
	@Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        Log.i("F100","fs:"+text.toString());
        // Walks left to a space or line break, then skips leading spaces; for "set  ab" with the
        // cursor at 7 it returns 5.
        while (i > 0 && text.charAt(i - 1) != ' ' && text.charAt(i-1)!='\n') {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }
 
        return i;
    }
 
    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();
        Log.i("F100","fe:"+text.toString());
        // Only a space ends the token here, not a line break, so the end can run into the next
        // line.
        while (i < len) {
            if (text.charAt(i) == ' ') {
                return i;
            } else {
                i++;
            }
        }
 
        return len;
    }
 
    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();
        Log.i("F100","tt:"+text.toString());
        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }
 
        // Text already ending in a space is returned unchanged; otherwise one space is appended
        // and spans are copied so styling is kept.
        if (i < text.length()) {
            return text;
        } else {
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            } else {
                return text + " ";
            }
        }
    }

}
