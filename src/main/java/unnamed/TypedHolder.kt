package unnamed

/**
 * Declares no members; it only combines b20, x10 and a20.
 */
interface TypedHolder<T> : kotlin.reflect.KDeclarationContainer, kotlin.reflect.KAnnotatedElement, kotlin.reflect.KClassifier
