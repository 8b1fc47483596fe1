/*
 * Builds a SpannableStringBuilder through chained add calls, each of which appends text and
 * applies any given spans only to that appended range.
 */
package core

import android.text.Spannable
import android.text.SpannableStringBuilder

class CombineSpan : SpannableStringBuilder() {

    fun add(text: CharSequence): CombineSpan {
        super.append(text)
        return this
    }

    fun add(text: CharSequence, span: Any): CombineSpan {
        super.append(text)
        // The range is taken after the append, so with length 5 adding "abc" spans 5 to 8, and
        // EXCLUSIVE_EXCLUSIVE keeps later appends out of the span.
        setSpan(span, length - text.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun add(text: CharSequence, spanList: List<Any>): CombineSpan {
        super.append(text)
        val spanStart = length - text.length
        val spanEnd = length
        spanList.forEach {
            setSpan(it, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return this
    }
}
