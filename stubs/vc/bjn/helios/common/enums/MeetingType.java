// Stand-in for the maker's common enums library, which cannot be had here.
package vc.bjn.helios.common.enums;

/**
 * The kind of a meeting.
 */
public enum MeetingType {
    MEETME
}
