/*
 * Holds one command sent for a client: the command text, client IP, name, client id and an
 * attribute map, all set once by the constructor. Equality and hash code use all five fields, so
 * two commands with the same values match in sets and as map keys.
 */
package com.lanteza.wms.plugin.loadbalancer.model;

import java.util.Map;
import java.util.Objects;

public class ClientCommand {
	private final String command;
	private final String clientIp;
	private final String name;
	private final String clientId;
	/**
	 * The map is stored and returned as the same reference, so changes made to it later also
	 * change equals and hashCode results.
	 */
	private final Map<String, String> attributes;

	public ClientCommand(String command, String clientIp, String name, String clientId, Map<String, String> attributes) {
		this.command = command;
		this.clientIp = clientIp;
		this.name = name;
		this.clientId = clientId;
		this.attributes = attributes;
	}

	public String getCommand() {
		return command;
	}

	public String getClientIp() {
		return clientIp;
	}

	public String getName() {
		return name;
	}

	public String getClientId() {
		return clientId;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ClientCommand clientCommand = (ClientCommand) o;
		// Objects.equals counts two null fields as equal, so commands with missing values still
		// compare without error.
		return Objects.equals(command, clientCommand.command) &&
				Objects.equals(clientIp, clientCommand.clientIp) &&
				Objects.equals(name, clientCommand.name) &&
				Objects.equals(clientId, clientCommand.clientId) &&
				Objects.equals(attributes, clientCommand.attributes);
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null fields, which keeps it in step with equals.
		return Objects.hash(command, clientIp, name, clientId, attributes);
	}

	@Override
	public String toString() {
		return "ClientCommand{" +
				"command='" + command + '\'' +
				", clientIp='" + clientIp + '\'' +
				", name='" + name + '\'' +
				", clientId='" + clientId + '\'' +
				", attributes=" + attributes +
				'}';
	}
}
