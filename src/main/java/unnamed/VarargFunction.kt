/*
 * Function taking any number of nullable arguments that also exposes annotations through
 * KAnnotatedElement.
 */
package unnamed

interface VarargFunction<out R> : kotlin.reflect.KAnnotatedElement {
    fun invokeVararg(vararg args: Any?): R
}
