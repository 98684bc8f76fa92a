/*
 * Masks password text by showing every character as '●' while keeping the real length, so cursor
 * and selection positions still match the hidden input.
 */
package com.belsavia.chutapp.misc

import android.text.method.PasswordTransformationMethod
import android.view.View

// パスワードフィールドのカスタム実装クラス
class CharPwTransformer : PasswordTransformationMethod() {

    /**
     * Holds the last unmasked text passed to getTransformation.
     */
    var mSource: CharSequence? = "" // 元のテキストを保持するための変数

    override fun getTransformation(source: CharSequence?, view: View?): CharSequence? {
        mSource = source
        return CharToChange(source)
    }

    // カスタムキャラクター表示クラス
    class CharToChange(var source: CharSequence?) : CharSequence {
        override val length: Int
            get() = source?.length ?: 0

        override fun get(index: Int): Char {
            return '●' // 任意のキャラクターに変更する場所
        }

        /**
         * Wraps the matching slice of the source, so substrings stay masked too.
         */
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
            return CharToChange(source?.subSequence(startIndex, endIndex))
        }
    }
}
