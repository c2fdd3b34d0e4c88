// Stand-in for androidx.textclassifier (only alpha releases existed, none is served here): the
// members the launcher calls, handing on to the platform's android.view.textclassifier (API 28+).
package androidx.textclassifier

import android.content.Context

class TextClassificationManager private constructor(private val platform: android.view.textclassifier.TextClassificationManager) {
    val textClassifier: TextClassifier
        get() = TextClassifier(platform.textClassifier)

    companion object {
        fun of(context: Context): TextClassificationManager =
            TextClassificationManager(context.getSystemService(android.view.textclassifier.TextClassificationManager::class.java))
    }
}
