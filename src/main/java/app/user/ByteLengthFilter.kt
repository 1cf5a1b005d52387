/*
 * Limits an EditText by weighted length: the first loop measures the current field and the second
 * measures the incoming text. If the field alone is already over maxLength, the filter shows a
 * toast and rejects the input.
 */
package app.user

import android.text.InputFilter
import android.text.Spanned
import common.ui.toast.ToastUtil

class ByteLengthFilter : InputFilter {
    private var maxLength: Int = 0

    constructor(maxLength: Int) {
        this.maxLength = maxLength
    }


    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // ASCII characters count as one byte, all others as two
        var bytes = 0
        var i = 0
        while (bytes <= maxLength && i < dest.length) {
            val ch = dest[i]
            if (ch < '\u0080') {
                bytes++
            } else {
                bytes = bytes + 2
            }
            i++
        }
        if (bytes > maxLength) {
            ToastUtil.showToast("已超过字符限制")
            return ""
        }

        var j = 0
        while (bytes <= maxLength && j < source.length) {
            val ch = source[j]
            if (ch < '\u0080') {
                bytes++
            } else {
                bytes = bytes + 2
            }
            j++
        }

        // With maxLength 10 and an 8-byte field, inserting "中文" reaches 10 bytes and then 12 at j
        // 2. Using j-1 keeps only "中".
        return source.subSequence(0, if (bytes > maxLength) j - 1 else j)

    }
}
