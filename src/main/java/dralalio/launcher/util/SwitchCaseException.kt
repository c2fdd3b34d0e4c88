/*
 * Thrown for an unhandled case value. An Int is converted to text, and null prints as null.
 */
package dralalio.launcher.util

class SwitchCaseException(private val value: String?) : RuntimeException() {
    constructor(value: Int?) : this(value?.toString())

    override val message
        get() = "switch default type error: case $value"
}
