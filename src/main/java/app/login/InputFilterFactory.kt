/*
 * The input filter of the account fields: it drops whitespace.
 */
package app.login

import android.text.InputFilter

object InputFilterFactory {
    fun create(): InputFilter = InputFilter { source, start, end, _, _, _ ->
        val kept = source.subSequence(start, end).filterNot { it.isWhitespace() }
        if (kept.length == end - start) null else kept
    }
}
