/*
 * Stand-in for the uni-app x runtime's UTSCallback: the host implements invoke to call the page
 * script's function, and fnJS is where a module keeps its wrapper of it.
 */
package io.dcloud.uts

abstract class UTSCallback {
  var fnJS: Any? = null

  abstract fun invoke(vararg args: Any?)
}
