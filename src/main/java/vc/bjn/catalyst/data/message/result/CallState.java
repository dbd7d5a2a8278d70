/*
 * A plain holder for one endpoint state report. A dispatcher's getCallState fills it, and the
 * state command prints it as JSON. Jackson names the keys after the getters: callActive,
 * callActiveInfo, microphoneMuted and so on.
 */
package vc.bjn.catalyst.data.message.result;

/**
 * What an endpoint reports: its call, its microphone and its system.
 */
public class CallState {

    /**
     * Starts as false, as microphoneMuted does, so a report left unfilled reads as idle and
     * unmuted.
     */
    private boolean callActive;
    private String callActiveInfo;
    private boolean microphoneMuted;
    private String systemModelName;
    /**
     * The version and release date stay as the endpoint's text; nothing here parses them.
     */
    private String softwareVersion;
    private String softwareReleaseDate;

    public boolean isCallActive() {
        return callActive;
    }

    public void setCallActive(final boolean callActive) {
        this.callActive = callActive;
    }

    public String getCallActiveInfo() {
        return callActiveInfo;
    }

    public void setCallActiveInfo(final String callActiveInfo) {
        this.callActiveInfo = callActiveInfo;
    }

    public boolean isMicrophoneMuted() {
        return microphoneMuted;
    }

    public void setMicrophoneMuted(final boolean microphoneMuted) {
        this.microphoneMuted = microphoneMuted;
    }

    public String getSystemModelName() {
        return systemModelName;
    }

    public void setSystemModelName(final String systemModelName) {
        this.systemModelName = systemModelName;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(final String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getSoftwareReleaseDate() {
        return softwareReleaseDate;
    }

    public void setSoftwareReleaseDate(final String softwareReleaseDate) {
        this.softwareReleaseDate = softwareReleaseDate;
    }
}
