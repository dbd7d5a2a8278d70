/*
 * Holds one calendar event read from a calendar server for one or more Endpoints, with the meeting
 * details parsed from it, as a bean that is persisted as an entity and serialized to XML or JSON.
 * The primary key lives in the id field, exposed as instanceId (JSON "id"); the deprecated getId
 * and setId only delegate to those accessors, so both routes read and write the same value. clone
 * copies the endpointIds set so a clone's membership can change without touching the original.
 * equals and hashCode cover all eighteen instance fields, and compare start and end times by
 * instant rather than by time zone.
 */
package vc.bjn.catalyst.data.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

import vc.bjn.catalyst.common.enums.CalendarType;
import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.doc.annotations.DocComment;
import vc.bjn.helios.common.enums.Cluster;
import vc.bjn.helios.common.enums.MeetingType;

/**
 * This class represents a meeting retrieved from a calendar server.
 */
@XmlRootElement
@Entity
@DocComment(value = "Meetings are calendar entries from a specific calendar server room resource, corresponding to an Endpoint.")
public class Meeting implements Identifiable, BelongsToEnterprise, Cloneable, Serializable {
    /**
     * Version number used during object serialization.
     */
    private static final long serialVersionUID = 1L;

    private String id;

    @DocComment(value = "The primary key for this calendar event in the calendar server.")
    private String calendarEventId;

    @DocComment(value = "Which type of calendar server is used for scheduling this Endpoint: ${enumValues('or')}.")
    private CalendarType calendarType;

    @DocComment(value = "The user-facing Blue Jeans meeting ID that was parsed out of a URL in the description/location, or <code>null</code> if either the description/location contained no Blue Jeans meeting URLs or the Endpoint's Meeting Privacy Mode is <code>${T(vc.bjn.catalyst.common.enums.EndpointMeetingPrivacyMode).PRIVATE.name()}</code>. Meeting IDs are five or more digits. NOTE: In the case of WEBEX meeting types, this field also contains the subdomain to connect to. Make sure to adhere to the webex dialstring structure.")
    private String meetingId;

    @DocComment(value = "The user-facing Blue Jeans meeting passcode that was parsed out of a URL in the description/location, or <code>null</code> if the description/location either contained a Blue Jeans meeting URL with no passcode, did not contain any Blue Jeans meeting URLs, or the Endpoint's Meeting Privacy Mode is <code>${T(vc.bjn.catalyst.common.enums.EndpointMeetingPrivacyMode).PRIVATE.name()}</code>. Passcodes are four or more digits. No distinction is made between moderator, participant, and invalid passcodes in this property.")
    private String passcode;

    @DocComment(value = "The event title, subject, or summary from the calendar server. If the Endpoint's Meeting Privacy Mode is <code>${T(vc.bjn.catalyst.common.enums.EndpointMeetingPrivacyMode).REDACTED.name()}</code>, then this is the <code>organizer</code> instead, or if it is <code>${T(vc.bjn.catalyst.common.enums.EndpointMeetingPrivacyMode).PRIVATE.name()}</code>, then this is <code>null</code>.")
    private String title;

    @DocComment(value = "From the event's description or body in the calendar server, used to scan for meeting URLs. May be <code>null</code> if either the event did not contain a description on the calendar server, or the Endpoint's Meeting Privacy Mode is either <code>${T(vc.bjn.catalyst.common.enums.EndpointMeetingPrivacyMode).REDACTED.name()}</code> or <code>${T(vc.bjn.catalyst.common.enums.EndpointMeetingPrivacyMode).PRIVATE.name()}</code>.")
    private String description;

    @DocComment(value = "The name or email address of the person who created the event in the calendar server, or <code>null</code> if either the event doesn't have an organizer or the Endpoint's Meeting Privacy Mode is <code>${T(vc.bjn.catalyst.common.enums.EndpointMeetingPrivacyMode).PRIVATE.name()}</code>.")
    private String organizer;

    /**
     * Joda DateTime carries a time zone as well as an instant; equals and hashCode below look only
     * at the instant, so the same moment in two zones counts as the same start.
     */
    @DocComment(value = "The event start time from the calendar server, in milliseconds since the Unix epoch.")
    private DateTime startTime;

    /**
     * Compared and hashed by instant, like startTime, so a zone change alone never makes two
     * meetings differ.
     */
    @DocComment(value = "The event end time from the calendar server, in milliseconds since the Unix epoch.")
    private DateTime endTime;

    /**
     * Starts as an empty set so callers can add to getEndpointIds() on a new instance without a
     * setter call, as generateDocumentationExample does; setEndpointIds can still replace it with
     * null, which equals and hashCode tolerate but clone does not.
     */
    @DocComment(value = "A list of IDs of Endpoints that had this calendar event in their room resource calendar.")
    private Set<String> endpointIds = new HashSet<String>();

    /**
     * May be null, and null is kept as is here; equals treats null and PROD as different values
     * even though the documented meaning of null is PROD.
     */
    @DocComment(value = "Indicates whether the meeting exists on the Blue Jeans production cluster or some other cluster. If null, defaults to <code>${T(vc.bjn.helios.common.enums.Cluster).PROD.name()}</code>. Possible values are ${enumValues(true)}. Will be <code>null</code> if either the meeting did not contain a BlueJeans meeting URL in the description/location, or the Endpoint's Meeting Privacy Mode is <code>${T(vc.bjn.catalyst.common.enums.EndpointMeetingPrivacyMode).PRIVATE.name()}</code>.")
    private Cluster cluster;

    @DocComment(value = "Indicates what type of meeting this is. Possible values are ${enumValues(true)}. If <code>meetingId</code> is <code>null</code>, this defaults to <code>${T(vc.bjn.helios.common.enums.MeetingType).MEETME.name()}</code>. If an external meeting has this manually set to <code>null</code> or missing, an effort will be made to determine the type based on the <code>meetingId</code>.")
    private MeetingType meetingType;

    @DocComment(value = "Indicates the dialstring to be used to dial into this meeting. This may be null, and will only be available in the meetings list returned for a specific endpoint.")
    private String dialString;
    
    @DocComment(value = "Indicates the visibility of this meeting. Possible values are ${enumValues(true)}. If the Endpoint's Meeting Privacy Mode is <code>${T(vc.bjn.catalyst.common.enums.EndpointMeetingPrivacyMode).PRIVATE.name()}</code>, then all meetings will appear as <code>${T(vc.bjn.catalyst.common.enums.MeetingVisibility).PRIVATE.name()}</code>, not just the ones that were scheduled as private on the calendar server.")
    private MeetingVisibility meetingVisibility;

    /** The enterprise that organizes this Meeting. */
    private String enterpriseId;

    @DocComment(value = "The user-facing Blue Jeans Primetime Event ID.")
    private String primetimeEventId;
    
    @DocComment(value = "A web meeting url for supported meetings.")
    private String webMeetingUrl;

    /**
     * Gets the instanceId, the internal primary key used by Relay to keep track of entity instances.
     *
     * @return the instanceId
     */
    @Id
    @JsonProperty("id")
    @DocComment(value = "The internal primary key used by Relay to keep track of entity instances.")
    public String getInstanceId() {
        // Returns the same field that the deprecated getId returns, so both accessors always
        // agree.
        return id;
    }

    /**
     * Sets the instanceId.
     *
     * @param instanceId
     *            the new instanceId
     */
    public void setInstanceId(final String instanceId) {
        // Writes the only key field; setId routes here as well.
        this.id = instanceId;
    }

    /**
     * Gets the calendarEventId.
     *
     * @return the calendarEventId
     */
    public String getCalendarEventId() {
        return calendarEventId;
    }

    /**
     * Sets the calendarEventId.
     *
     * @param calendarEventId
     *            the new calendarEventId
     */
    public void setCalendarEventId(final String calendarEventId) {
        this.calendarEventId = calendarEventId;
    }

    /**
     * Gets the calendarType.
     *
     * @return the calendarType
     */
    public CalendarType getCalendarType() {
        return calendarType;
    }

    /**
     * Sets the calendarType.
     *
     * @param calendarType
     *            the new calendarType
     */
    public void setCalendarType(final CalendarType calendarType) {
        this.calendarType = calendarType;
    }

    /**
     * Gets the meetingId.
     *
     * @return the meetingId
     */
    public String getMeetingId() {
        return meetingId;
    }

    /**
     * Sets the meetingId.
     *
     * @param meetingId
     *            the new meetingId
     */
    public void setMeetingId(final String meetingId) {
        this.meetingId = meetingId;
    }

    /**
     * Gets the passcode.
     *
     * @return the passcode
     */
    public String getPasscode() {
        return passcode;
    }

    /**
     * Sets the passcode.
     *
     * @param passcode
     *            the new passcode
     */
    public void setPasscode(final String passcode) {
        this.passcode = passcode;
    }

    /**
     * Gets the title.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title.
     *
     * @param title
     *            the new title
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description.
     *
     * @param description
     *            the new description
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Gets the startTime.
     *
     * @return the startTime
     */
    public DateTime getStartTime() {
        return startTime;
    }

    /**
     * Sets the startTime.
     *
     * @param startTime
     *            the new startTime
     */
    public void setStartTime(final DateTime startTime) {
        this.startTime = startTime;
    }

    /**
     * Gets the endTime.
     *
     * @return the endTime
     */
    public DateTime getEndTime() {
        return endTime;
    }

    /**
     * Sets the endTime.
     *
     * @param endTime
     *            the new endTime
     */
    public void setEndTime(final DateTime endTime) {
        this.endTime = endTime;
    }

    /**
     * Gets the organizer.
     *
     * @return the organizer
     */
    public String getOrganizer() {
        return organizer;
    }

    /**
     * Sets the organizer.
     *
     * @param organizer
     *            the new organizer
     */
    public void setOrganizer(final String organizer) {
        this.organizer = organizer;
    }

    /**
     * Gets the endpointIds.
     *
     * @return the endpointIds
     */
    public Set<String> getEndpointIds() {
        // Returns the live set, not a copy, so adding or removing IDs through it changes this
        // meeting's equals and hashCode results; avoid that while the meeting is a key in a
        // hash-based collection.
        return endpointIds;
    }

    /**
     * Sets the endpointIds.
     *
     * @param endpointIds
     *            the new endpointIds
     */
    public void setEndpointIds(final Set<String> endpointIds) {
        // Stores the caller's set by reference, so later changes the caller makes to that set show
        // up in this meeting; passing null makes clone throw.
        this.endpointIds = endpointIds;
    }

    /**
     * Gets the cluster.
     *
     * @return the cluster
     */
    public Cluster getCluster() {
        return cluster;
    }

    /**
     * Sets the cluster.
     *
     * @param cluster
     *            the new cluster
     */
    public void setCluster(final Cluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public String getEnterpriseId() {
        // Part of BelongsToEnterprise; set and read only through these two overrides.
        return enterpriseId;
    }

    @Override
    public void setEnterpriseId(final String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    /**
     * Gets the meetingType.
     *
     * @return the meetingType
     */
    public MeetingType getMeetingType() {
        return meetingType;
    }

    /**
     * Sets the meetingType.
     *
     * @param meetingType
     *            the new meetingType
     */
    public void setMeetingType(final MeetingType meetingType) {
        this.meetingType = meetingType;
    }

    /**
     * Gets the meetingVisibility.
     *
     * @return the meetingVisibility
     */
    public MeetingVisibility getMeetingVisibility() {
        return meetingVisibility;
    }

    /**
     * Sets the meetingVisibility.
     *
     * @param meetingVisibility
     *            the new meetingVisibility
     */
    public void setMeetingVisibility(final MeetingVisibility meetingVisibility) {
        this.meetingVisibility = meetingVisibility;
    }

    /**
     * @return the dialString
     */
    public String getDialString() {
        return dialString;
    }

    /**
     * @param dialString
     *            the dialString to set
     */
    public void setDialString(final String dialString) {
        this.dialString = dialString;
    }

    /**
     * @return the primetimeEventId
     */
    public String getPrimetimeEventId() {
        return primetimeEventId;
    }

    /**
     * @param primetimeEventId
     *            the primetimeEventId to set
     */
    public void setPrimetimeEventId(String primetimeEventId) {
        this.primetimeEventId = primetimeEventId;
    }
    
    /**
     * @return the web meeting url
     */
    public String getWebMeetingUrl() {
        return webMeetingUrl;
    }

    /**
     * @param webMeetingUrl the new web meeting url for a web meeting
     */
    public void setWebMeetingUrl(String webMeetingUrl) {
        this.webMeetingUrl = webMeetingUrl;
    }

    /**
     * Deprecated. Use {@link #getInstanceId()}
     *
     * @return instanceId
     */
    @Deprecated
    @JsonIgnore
    @Transient
    @Override
    public String getId() {
        // @Transient and @JsonIgnore keep this alias from becoming a second persisted or
        // serialized property that would duplicate the "id" written by getInstanceId.
        return getInstanceId();
    }

    /**
     * Deprecated. Use {@link #setInstanceId(String)}
     *
     * @param id
     *            the new id
     */
    @Deprecated
    @JsonIgnore
    @Transient
    @Override
    public void setId(final String id) {
        // Delegates rather than writing id directly, so any later logic added to setInstanceId
        // also applies to this path.
        setInstanceId(id);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow field copy: strings and enums are immutable and Joda
        // DateTime is immutable, so sharing them is harmless, but the endpointIds set would be
        // shared.
        Meeting cloneMeeting = (Meeting) super.clone();
        // Gives the clone its own HashSet with the same IDs, so adding an Endpoint to the clone
        // leaves the original untouched; the HashSet copy constructor throws NullPointerException
        // if endpointIds has been set to null.
        cloneMeeting.setEndpointIds(new HashSet<>(cloneMeeting.getEndpointIds()));
        return cloneMeeting;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier accumulation over every field in the same order; each null
        // contributes 0, so a meeting with every field null hashes to 31 raised to the 18th power,
        // truncated to int.
        final int prime = 31;
        int result = 1;
        // Example of the first steps: with calendarEventId and calendarType both null, result goes
        // 1, then 31*1+0 = 31, then 31*31+0 = 961.
        result = prime * result + ((calendarEventId == null) ? 0 : calendarEventId.hashCode());
        result = prime * result + ((calendarType == null) ? 0 : calendarType.hashCode());
        result = prime * result + ((cluster == null) ? 0 : cluster.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((dialString == null) ? 0 : dialString.hashCode());
        // Hashes the epoch millis rather than the DateTime itself so the hash depends only on the
        // instant, matching the isEqual check in equals; for example 10:00 UTC and 11:00 at UTC+1
        // give the same millis and the same hash.
        result = prime * result + ((endTime == null) ? 0 : Long.hashCode(endTime.getMillis()));
        // Set.hashCode sums its element hashes, so two sets with the same IDs hash alike whatever
        // their iteration order.
        result = prime * result + ((endpointIds == null) ? 0 : endpointIds.hashCode());
        result = prime * result + ((enterpriseId == null) ? 0 : enterpriseId.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((meetingId == null) ? 0 : meetingId.hashCode());
        // Enum hashes are identity-based and stable within one JVM run; equals compares these
        // fields by reference, which matches.
        result = prime * result + ((meetingType == null) ? 0 : meetingType.hashCode());
        result = prime * result + ((meetingVisibility == null) ? 0 : meetingVisibility.hashCode());
        result = prime * result + ((organizer == null) ? 0 : organizer.hashCode());
        result = prime * result + ((passcode == null) ? 0 : passcode.hashCode());
        result = prime * result + ((primetimeEventId == null) ? 0 : primetimeEventId.hashCode());
        // Same instant-only hashing as endTime, for the same reason.
        result = prime * result + ((startTime == null) ? 0 : Long.hashCode(startTime.getMillis()));
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((webMeetingUrl == null) ? 0 : webMeetingUrl.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut; also makes equals reflexive without walking the fields.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so an instance of a subclass is never equal to a
        // plain Meeting, keeping equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        Meeting other = (Meeting) obj;
        // Strings use the null-on-either-side pattern: both null counts as equal, exactly one null
        // counts as different, otherwise String.equals decides.
        if (calendarEventId == null) {
            if (other.calendarEventId != null)
                return false;
        } else if (!calendarEventId.equals(other.calendarEventId))
            return false;
        // Enum constants are singletons, so reference comparison is a full equality test and also
        // handles null on either side.
        if (calendarType != other.calendarType)
            return false;
        if (cluster != other.cluster)
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (dialString == null) {
            if (other.dialString != null)
                return false;
        } else if (!dialString.equals(other.dialString))
            return false;
        // Times are compared with isEqual, which checks only the instant, so meetings whose times
        // differ only in zone are equal, matching the millis-based hash.
        if (endTime == null) {
            if (other.endTime != null)
                return false;
        } else if (other.endTime == null || !endTime.isEqual(other.endTime))
            return false;
        // Set.equals compares membership only, so the same IDs in a different iteration order are
        // equal.
        if (endpointIds == null) {
            if (other.endpointIds != null)
                return false;
        } else if (!endpointIds.equals(other.endpointIds))
            return false;
        if (enterpriseId == null) {
            if (other.enterpriseId != null)
                return false;
        } else if (!enterpriseId.equals(other.enterpriseId))
            return false;
        // The key field is part of equality, so two copies of the same calendar event stored under
        // different instance IDs are not equal.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (meetingId == null) {
            if (other.meetingId != null)
                return false;
        } else if (!meetingId.equals(other.meetingId))
            return false;
        if (meetingType != other.meetingType)
            return false;
        if (meetingVisibility != other.meetingVisibility)
            return false;
        if (organizer == null) {
            if (other.organizer != null)
                return false;
        } else if (!organizer.equals(other.organizer))
            return false;
        if (passcode == null) {
            if (other.passcode != null)
                return false;
        } else if (!passcode.equals(other.passcode))
            return false;
        if (primetimeEventId == null) {
            if (other.primetimeEventId != null)
                return false;
        } else if (!primetimeEventId.equals(other.primetimeEventId))
            return false;
        // Same null guard and instant-only comparison as endTime.
        if (startTime == null) {
            if (other.startTime != null)
                return false;
        } else if (other.startTime == null || !startTime.isEqual(other.startTime))
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        if (webMeetingUrl == null) {
            if (other.webMeetingUrl != null)
                return false;
        } else if (!webMeetingUrl.equals(other.webMeetingUrl))
            return false;
        // Reached only when every field has matched.
        return true;
    }

    @Override
    public String toString() {
        // Prints every instance field, passcode and description included, so any log line built
        // from this string carries them; Joda DateTime values print in ISO-8601 form with their
        // offset.
        return "Meeting [id=" + id + ", calendarEventId=" + calendarEventId + ", calendarType=" + calendarType
                + ", meetingId=" + meetingId + ", passcode=" + passcode + ", title=" + title + ", description="
                + description + ", organizer=" + organizer + ", startTime=" + startTime + ", endTime=" + endTime
                + ", endpointIds=" + endpointIds + ", cluster=" + cluster + ", meetingType=" + meetingType
                + ", dialString=" + dialString + ", meetingVisibility=" + meetingVisibility + ", enterpriseId="
                + enterpriseId + ", primetimeEventId=" + primetimeEventId + ", webMeetingUrl=" + webMeetingUrl + "]";
    }

    // ----------------------- Documentation support

    /**
     * Builds an example of this entity for use in the generated documentation.
     *
     * @return An example meeting.
     */
    public static Meeting generateDocumentationExample() {
        // Builds a fully populated sample whose values agree with each other: meetingId and
        // passcode appear in the description URL and joined in the dial string.
        Meeting meeting = new Meeting();
        meeting.setCalendarEventId("aackik07sucq77q6mqa2up1cso");
        meeting.setCalendarType(CalendarType.GOOGLE);
        meeting.setCluster(Cluster.PROD);
        meeting.setDialString("10990.0000@bjn.vc");
        meeting.setDescription("Join my meeting using https://bluejeans.com/10990/0000");
        // Relies on endpointIds being initialized at construction; there is no setter call before
        // this add.
        meeting.getEndpointIds().add("52594b8a03a06a5062934fa3");
        // The end time is derived from the current clock, so each call yields a one-hour meeting
        // starting when the example is generated; two examples built at different moments are not
        // equal.
        meeting.setEndTime(new DateTime().plusHours(1));
        meeting.setEnterpriseId("5397cda29bab9338fa9a6a3a");
        // This value is returned by both getInstanceId and the deprecated getId.
        meeting.setInstanceId("539837779bab9338fa9a6a3e");
        meeting.setMeetingId("10990");
        meeting.setMeetingType(MeetingType.MEETME);
        meeting.setMeetingVisibility(MeetingVisibility.VISIBLE);
        meeting.setOrganizer("organizer@mail.example");
        meeting.setPasscode("0000");
        // Set to an empty string rather than left null, so these fields are non-null in the
        // sample.
        meeting.setPrimetimeEventId("");
        // Taken from the clock after the end time was built, so the gap can fall a few
        // milliseconds short of exactly one hour.
        meeting.setStartTime(new DateTime());
        meeting.setTitle("My Personal Meeting");
        meeting.setWebMeetingUrl("");
        return meeting;
    }
}
