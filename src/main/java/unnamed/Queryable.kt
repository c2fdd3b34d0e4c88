/*
 * Marker interface with a type parameter Q and no members.
 */
package unnamed

interface Queryable<Q>
