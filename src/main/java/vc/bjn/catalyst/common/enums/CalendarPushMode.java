/*
 * Holds the single value ENABLED, which Endpoint keeps in calendarPushMode.
 */
package vc.bjn.catalyst.common.enums;

/**
 * Whether meetings are pushed to an endpoint's calendar.
 */
public enum CalendarPushMode {
    ENABLED
}
