/*
 * Stand-in for the MeChat SDK's MCOnlineConfig: customer chat is a service that can't be had here;
 * this only holds the agent and group the app asks for, readable through the getters.
 */
package com.mechat.mechatlibrary;

public class MCOnlineConfig {
	private String agentId;
	private boolean agentFlag;
	private String groupId;

	public void setSpecifyAgent(String agentId, boolean flag) {
		this.agentId = agentId;
		this.agentFlag = flag;
	}

	public void setSpecifyGroup(String groupId) {
		this.groupId = groupId;
	}

	public String getAgentId() {
		return agentId;
	}

	public String getGroupId() {
		return groupId;
	}

	@Override
	public String toString() {
		return "agent=" + agentId + " (" + agentFlag + ") group=" + groupId;
	}
}
