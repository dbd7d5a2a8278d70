/*
 * Holds the single value GOOGLE, the only calendar server kind listed.
 */
package vc.bjn.catalyst.common.enums;

/**
 * The kinds of calendar server a meeting can come from.
 */
public enum CalendarType {
    GOOGLE
}
