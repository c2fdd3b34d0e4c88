package unnamed

/** An app's launcher activity for one user. */
typealias AppComponent = dralalio.launcher.util.ComponentKey
