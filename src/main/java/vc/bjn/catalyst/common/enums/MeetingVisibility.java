/*
 * Holds the single value VISIBLE, the one visibility meetings are compared against.
 */
package vc.bjn.catalyst.common.enums;

/**
 * Whether a meeting's details may be shown on an endpoint.
 */
public enum MeetingVisibility {
    VISIBLE
}
