// Stand-in for the Sesame bridge SDK's search types (ninja.sesame.lib.bridge.v1): SearchResults
// and its callbacks, as well as the integration and init callbacks of the outside Sesame app.
package ninja.sesame.lib.bridge.v1

class SearchResults(
    val iter: Int,
    val queryTerm: String,
    val shortcutResults: List<SesameShortcut>?,
    val suggestions: List<SesameShortcut>
)

interface SuggestOnComplete {
    fun onComplete(results: SearchResults)
}

interface IntegrationOnComplete {
    fun onComplete(success: Boolean)
}

interface SesameInitOnComplete {
    fun onConnect()
    fun onDisconnect()
}
