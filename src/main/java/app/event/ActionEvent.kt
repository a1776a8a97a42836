/*
 * Outcome of an action, posted on the event bus to the screens that wait for it.
 */
package app.event

class ActionEvent(val action: String, val success: Boolean, val message: String?)
