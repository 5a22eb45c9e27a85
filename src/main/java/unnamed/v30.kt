/*
 * Appends items to a list, as MainApplication does with each package's lifecycle listeners.
 */
package unnamed

object v30 {
  @JvmStatic
  fun G(list: MutableCollection<Any?>, items: Iterable<*>) {
    list.addAll(items)
  }
}
