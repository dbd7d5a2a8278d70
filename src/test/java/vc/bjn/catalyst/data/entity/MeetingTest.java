package vc.bjn.catalyst.data.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.listenerservice.config.ListenerServiceConfig;

class MeetingTest {

    private final ObjectMapper objectMapper = new ListenerServiceConfig().objectMapper();

    @Test
    void jsonRoundTripKeepsTheMeetingUnderTheIdProperty() throws Exception {
        Meeting meeting = Meeting.generateDocumentationExample();
        String json = objectMapper.writeValueAsString(meeting);

        JsonNode tree = objectMapper.readTree(json);
        assertEquals("539837779bab9338fa9a6a3e", tree.get("id").asText());
        assertFalse(tree.has("instanceId"));
        assertEquals(meeting, objectMapper.readValue(json, Meeting.class));
    }

    @Test
    void timesAreEqualByInstantWhateverTheZone() {
        Meeting meeting = Meeting.generateDocumentationExample();
        Meeting other = Meeting.generateDocumentationExample();
        other.setStartTime(meeting.getStartTime().withZone(DateTimeZone.forOffsetHours(5)));
        other.setEndTime(meeting.getEndTime().withZone(DateTimeZone.forOffsetHours(-3)));

        assertEquals(meeting, other);
        assertEquals(meeting.hashCode(), other.hashCode());
        other.setStartTime(meeting.getStartTime().plusMillis(1));
        assertNotEquals(meeting, other);
    }

    @Test
    void cloneHasItsOwnEndpointIds() throws Exception {
        Meeting meeting = Meeting.generateDocumentationExample();
        Meeting clone = (Meeting) meeting.clone();
        assertEquals(meeting, clone);

        clone.getEndpointIds().add("another");
        assertTrue(clone.getEndpointIds().contains("another"));
        assertFalse(meeting.getEndpointIds().contains("another"));
    }
}
