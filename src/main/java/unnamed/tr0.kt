/*
 * Makes the exception that MainApplication throws for an application lifecycle listener that it
 * cannot dispatch.
 */
package unnamed

object tr0 {
  @JvmStatic
  fun f(iterator: Iterator<*>): RuntimeException =
    IllegalStateException("Cannot dispatch application lifecycle listener ${iterator.next()}")
}
