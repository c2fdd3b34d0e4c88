package unnamed

/**
 * Declares no members; it only combines KDeclarationContainer, KAnnotatedElement and KClassifier.
 */
interface TypedHolder<T> : kotlin.reflect.KDeclarationContainer, kotlin.reflect.KAnnotatedElement, kotlin.reflect.KClassifier
