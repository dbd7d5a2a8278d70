/*
 * Declares the operations for a Tandberg endpoint. Builder methods return org.w3c.dom Documents,
 * or lists of them, while reader methods derive a boolean, String or CallState from a
 * TandbergEndpointState. Every method except disconnect and setMicrophoneMuted takes that state,
 * so a caller must already hold it before calling them.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.List;

import org.w3c.dom.Document;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.message.result.CallState;

/**
 * Commands used to control Tandberg endpoints.
 */
public interface TandbergCommands
{

	/**
	 * Returns a list, so one disconnect may yield several documents.
	 */
	public List<Document> disconnect();

	/**
	 * The caller chooses the signaling protocol; the endpoint state is passed in as well.
	 */
	public Document dial(String remoteNumber, SignalingProtocol dialProtocol, TandbergEndpointState endpointState);

	/**
	 * Like disconnect, this returns a list and needs no endpoint state.
	 */
	public List<Document> setMicrophoneMuted(boolean shouldMute);

	/**
	 * Derives a yes/no answer from the state alone, without building any document.
	 */
	public boolean doesEndpointStatusRequireConfiguration(TandbergEndpointState endpointState);

	public boolean isCallActive(TandbergEndpointState endpointState);

	public boolean isMicrophoneMuted(TandbergEndpointState endpointState);

	/**
	 * The only method here that returns a CallState.
	 */
	public CallState getSystemDetails(TandbergEndpointState endpointState);

	public String getBookingId(TandbergEndpointState endpointState);

	public String getCallbackNumber(TandbergEndpointState endpointState);

	public String getRemoteNumber(TandbergEndpointState endpointState);

	public Document listMacros(TandbergEndpointState endpointState);

	public Document getHttpClientAllowedHostnames(TandbergEndpointState endpointState);

	public Document addHttpClientAllowedHostname(String hostname, TandbergEndpointState endpointState);

	/**
	 * Takes the macro's identifier and its full content as strings.
	 */
	public Document createOrUpdateMacroScript(String macroId, String macroContent, TandbergEndpointState endpointState);

	public Document setMacroActive(String macroId, boolean isActive, TandbergEndpointState endpointState);

	public Document setMacroName(String macroId, String macroName, TandbergEndpointState endpointState);

	public Document removeMacro(String macroId, TandbergEndpointState endpointState);

	public Document setHttpClientEnabled(boolean isEnabled, TandbergEndpointState endpointState);

	public Document restartMacroRuntime(TandbergEndpointState endpointState);

	public Document listTrustedRootCertificateAuthorities(TandbergEndpointState endpointState);

	/**
	 * The certificate is passed as a single String named caDer.
	 */
	public Document addTrustedRootCertificateAuthority(String caDer, TandbergEndpointState endpointState);

	/**
	 * Another boolean check derived only from the state.
	 */
	public boolean doesObtpRequireSipRegistration(TandbergEndpointState endpointState);

	public Document setSipUsername(String username, TandbergEndpointState endpointState);

	public Document setSipPassword(String password, TandbergEndpointState endpointState);

	/**
	 * proxyIndex selects which proxy entry receives the address.
	 */
	public Document setSipProxyAddress(int proxyIndex, String proxyAddress, TandbergEndpointState endpointState);

	public Document setSipUri(String sipUri, TandbergEndpointState endpointState);

	/**
	 * The getter returns the text read from the state, and its setter below returns a Document.
	 */
	public String getCustomHomeScreenText(TandbergEndpointState endpointState);

	public Document setCustomHomeScreenText(String message, TandbergEndpointState endpointState);

	public String getCustomScreenSaverText(TandbergEndpointState endpointState);

	public Document setCustomScreenSaverText(String message, TandbergEndpointState endpointState);

}
