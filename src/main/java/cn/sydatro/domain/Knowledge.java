/*
 * Holds one knowledge point's id, name and question count. The fields have no setters and keep the
 * JSON key spelling, so only reading by field name fills them.
 */
package cn.sydatro.domain;

import java.io.Serializable;

/**
 * A knowledge point, read by Gson from getsonnodelist's "list" entries ({"NodeId", "NodeName",
 * "quecount", ...}).
 */
public class Knowledge implements Serializable {

	private static final long serialVersionUID = 1L;

	private String NodeId;
	private String NodeName;
	private int quecount;

	public String getNodeId() {
		return NodeId;
	}

	public String getNodeName() {
		return NodeName;
	}

	/** The number of questions on the point. */
	public int getQuecount() {
		return quecount;
	}
}
