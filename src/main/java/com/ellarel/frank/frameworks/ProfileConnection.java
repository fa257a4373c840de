/*
 * A link between two profile nodes (host, memory or compute unit) with optional read and write
 * transfer statistics. The transfers are null until setTransferData assigns them after
 * construction.
 */
package com.ellarel.frank.frameworks;

public class ProfileConnection {
	public static class Node {
		public enum Type { UNKNOWN, HOST, MEMORY, COMPUTE_UNIT};
		
		public final Type m_type;
		public final String m_name;
		public final String m_device;
		public final String m_port;
		public final String m_args;
		
		public Node(Type type, String name, String device, String port, String args)
		{
			m_type = type;
			m_name = name;
			m_device = device;
			m_port = port;
			m_args = args;
		}
	};
	Node m_node1;
	Node m_node2;
	
	ProfileTransfer m_read;
	ProfileTransfer m_write;
	
	ProfileConnection (Node node1, Node node2) 
	{
		m_node1 = node1;
		m_node2 = node2;
	}
	
	public Node getNode1()
	{
		return m_node1;
	}
	
	public Node getNode2()
	{
		return m_node2;
	}
	public ProfileTransfer getReadTransfer()
	{
		return m_read;
	}
	public ProfileTransfer getWriteTransfer() 
	{
		return m_write;
	}
	
	/**
	 * A later call with the same direction replaces the earlier transfer. Any direction other than
	 * READ or WRITE leaves both unchanged.
	 */
	void setTransferData(ProfileData.Direction direction, ProfileTransfer pt) {
		switch(direction) {
		case READ:
			m_read = pt;
			break;
		case WRITE:
			m_write = pt;
			break;
		default:
			break;
		}
	}
}
