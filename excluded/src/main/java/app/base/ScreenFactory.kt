/*
 * Subclasses a_2 and overrides b to return a new va.a_2 instance.
 */
package app.base

import ma.a_2
import ua.c_2

open class ScreenFactory : a_2() {
    override fun b(): c_2 = va.a_2()
}
