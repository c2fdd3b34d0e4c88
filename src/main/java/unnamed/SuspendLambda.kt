package unnamed

abstract class SuspendLambda(override val arity: Int, completion: ContinuationHandle<Any?>?) :
    ContinuationBase(completion), ArityFunction<Any?>, SuspendFunctionMarker {
    override fun toString(): String {
        // A null completion means this object is the lambda itself, not a running continuation.
        return if (completion == null)
            Reflection.renderLambdaToString(this) // this is lambda
        else
            super.toString() // this is continuation
    }
}
