// Stand-in for androidx.textclassifier.TextClassifier: hands on to the platform's
// android.view.textclassifier.TextClassifier (API 28+).
package androidx.textclassifier

class TextClassifier(private val platform: android.view.textclassifier.TextClassifier) {
    val maxGenerateLinksTextLength: Int
        get() = platform.maxGenerateLinksTextLength

    fun generateLinks(request: TextLinks.Request): TextLinks = TextLinks(platform.generateLinks(request.platform))

    fun classifyText(request: TextClassification.Request): TextClassification =
        TextClassification(platform.classifyText(request.platform))
}
