/*
 * Combines VarargFunction and Function for the same result type R.
 */
package unnamed

interface SuspendableAction<R> : VarargFunction<R>, Function<R>
