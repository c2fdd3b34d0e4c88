/*
 * Wraps an ICU Transliterator behind a single transliterate call, built either directly or through
 * reflection depending on FeatureFlags.icuDirect. create returns null instead of throwing when the
 * ID is rejected or the class or its methods can't be reached.
 */
package unnamed

import android.icu.text.Transliterator
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.logError
import java.lang.reflect.Method

interface TextTransliterator {
    fun transliterate(text: String): String?

    companion object {

        // Any Throwable from either path is logged and turned into a null result.
        fun create(ID: String): TextTransliterator? = try {
            if (FeatureFlags.icuDirect) {
                IcuTransliterator(Transliterator.getInstance(ID))
            } else {
                // Reach the ICU transliterator through reflection
                val transliteratorClass = Class.forName("android.icu.text.Transliterator")

                val getInstance = transliteratorClass.getMethod("getInstance", String::class.java)
                val transliterate = transliteratorClass.getMethod("transliterate", String::class.java)

                if (getInstance != null && transliterate != null) {
                    // getInstance is static, so it is invoked with a null receiver.
                    getInstance.invoke(null, ID)?.let { ReflectiveTransliterator(it, transliterate) }
                } else null
            }
        } catch (e: Throwable) {
            logError(e)
            null
        }

        private class ReflectiveTransliterator(private val internalTransliterator: Any,
                                               private val transliterateMethod: Method): TextTransliterator {

            /**
             * A failure in any single call is logged and yields null, so callers must handle null.
             */
            override fun transliterate(text: String): String? = try {
                transliterateMethod.invoke(internalTransliterator, text) as String?
            } catch (e: Throwable) {
                logError(e)
                null
            }
        }

        private class IcuTransliterator(private val internalTransliterator: Transliterator): TextTransliterator {

            /**
             * Unlike the reflective path, exceptions raised here reach the caller.
             */
            override fun transliterate(text: String): String? = internalTransliterator.transliterate(text)
        }
    }
}
