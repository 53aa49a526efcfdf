/*
 * Three lifecycle states of the notification service: off, awaiting sensor confirmation, active.
 */
package zalrafen.common.system.context.notifications

enum class ANCState {
    Disabled,
    Enabling,
    Enabled
}
