package com.miribex.store.raft;

import com.miribex.client.HashBinAllocator;
import com.miribex.store.raft.util.Log;
import com.miribex.store.raft.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/**
 * Describes which nodes are members of the cluster and how they are allocated to groups.
 *
 */
public final class ClusterConfig {

	private static final int MAGIC_NUMBER = 0x00C00C00;
	private static final short DEFAULT_GROUP_SIZE = 3;
	private static final short DEFAULT_STORAGE_LEVEL = 3;

	public static final short UNDEFINED_ID = -10;

	private final ServerInfo[] infos;
	private final short[][] groupsForNode;
	private final short[][] nodesForGroup;
	private final long startTime;
	private final long endTime;
	private final int groupSize;
	private final int storageReplicas;
	private final String storeURI;

	/**
	 * address, port and ID of a single node.
	 *
	 */
	public static class ServerInfo {
        /**
         * the IP address
         */
        public final String address;
        /**
         * the port to connect on
         */
        public final short port;
        /**
         * the ID of the server
         */
        public final short iD;
		/**
		 * constructor
        * @param address
        * @param port
        * @param iD
		 */
		public ServerInfo(String address, short port, short iD) {
			this.address = address;
			this.port = port;
			this.iD = iD;
		}
		/**
		 * checks whether iD is -10
        * @return true if iD is set to the undefined ID (-10)
		 */
		public boolean isIDundefined() { return iD==UNDEFINED_ID; }
		@Override
		public String toString() {
			return "id, address, port = " + iD + ", " + address + ", " + port;
		}
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof ServerInfo)) return false;
			ServerInfo si = (ServerInfo)o;
			return address.equals(si.address) && port==si.port && iD==si.iD;
		}
		@Override
		public int hashCode() { return address.hashCode() + iD + port*31; }

		/**
		 * writes this ServerInfo to the given stream
		 * @param dout
        * @throws IOException
		 */
		public void serialize(DataOutputStream dout) throws IOException {
			// Field order must match deserialize and the per-node layout written by toByteArray.
			dout.writeUTF(this.address);
			dout.writeShort(this.port);
			dout.writeShort(this.iD);
		}

		/**
		 * reads a ServerInfo from the given stream
		 * @param din
        * @return  a ServerInfo instance parsed from the given DataInputStream
        * @throws IOException
		 */
		public static ServerInfo deserialize(DataInputStream din) throws IOException {
			String suri  = din.readUTF();
			short sport  = din.readShort();
			short siD    = din.readShort();
			return new ServerInfo(suri,sport,siD);
		}
	}

	/**
	 * Construct from the indicated file. The file format should contain a list of servers, one server per line. The format is this:
	 * <pre>
	 * # comment can start with # or //
	 * groupSize = 3
	 * storageReplicas = 2
	 *
	 * # The following describes a list of servers:
	 * # ip address:port
	 * node      = 192.168.1.2:8080
	 * node      = 192.168.1.3:6767
	 * node      = 192.168.1.4:8767
	 * # note that the cluster above has 3 node Raft protocol groups,
	 * # and will replicate the storage for every 2 nodes.
	 * </pre>
     * @param file the file to parse
     * @return the constructed cluster configuration
     * @throws IOException
	 */
	public static ClusterConfig fromFile(File file) throws IOException {
		BufferedReader reader = null;
		if(!file.exists()) {
			throw new IOException("Cannot construct cluster-config: specified file '" + file + "' doesn't exist.");
		}
		reader = new BufferedReader(new FileReader(file));
		String line = null;
		ArrayList<ServerInfo> infos = new ArrayList<ServerInfo>();
		String storeURI = "RealTime";
		Integer groupSize  = null;
		Integer replicas   = null;
		try {
			// IDs follow the order of the node lines, starting at 0. fromByteArray and
			// containsServerID rely on the ID equalling the array index.
			short siD = 0;
			while((line = reader.readLine()) != null) {
				// The whole line is lower-cased, so keys are case-insensitive and addresses are
				// stored in lower case too.
				line = line.trim().toLowerCase();
				if(line.startsWith("#")) continue;
				if(line.startsWith("//")) continue;
				// Keys are matched by prefix, and the value is whatever follows the last '='. For
				// example, "groupSize = 3" gives 3.
				if(line.startsWith("groupsize")) {
					String[] comps = line.split("=");
					if(comps.length > 1) {
						groupSize  = Integer.parseInt(comps[comps.length-1].trim());
						continue;
					}
				}
				if(line.startsWith("storagereplicas")) {
					String[] comps = line.split("=");
					if(comps.length > 1) {
						replicas = Integer.parseInt(comps[comps.length-1].trim());
					}
					continue;
				}
				if(line.startsWith("node")) {
					String[] comps = line.split("=");
					if(comps.length > 1) {
						String uri = comps[comps.length-1].trim(); // IP adress
						comps = uri.split(":");
						String address = comps[0].trim();
						// Parsed as a short, so a port above 32767 throws NumberFormatException. A
						// node line without ":port" fails when comps[1] is read.
						short port  = Short.parseShort(comps[1].trim());
						infos.add(new ServerInfo(address,port,siD++));
					}
				}
			}

			// Both keys are mandatory. Zero node lines is accepted and yields an empty cluster.
			if (groupSize == null || replicas == null)
				throw new IOException("Invalid groupSize " + groupSize +
					", storageReplicas " + replicas);

			ServerInfo[] srvinfs = new ServerInfo[infos.size()];
			infos.toArray(srvinfs);
			// A configuration read from a file runs from time 0 to Long.MAX_VALUE.
			return new ClusterConfig	(	storeURI,
				groupSize,
				replicas,
				0,
				Long.MAX_VALUE,
				srvinfs
			);
		} finally {
			reader.close();
		}
	}

	/**
	 * Constructor.
     * @param storeURI the URI where data is stored
	 * @param groupSize the size of the groups
     * @param replicas the storage replication level
     * @param startTime the start time of this configuration
     * @param endTime the end time of this configuration
     * @param infos the list of ServerInfo configurations
	 */
	public ClusterConfig	(	String storeURI,
							int groupSize,
							int replicas,
							long startTime,
							long endTime,
							ServerInfo[] infos			) {
		// Equal start and end times are allowed.
		if (startTime > endTime)
			throw new IllegalStateException((	"start-time " + startTime +
				" must be smaller than end-time " + endTime
			));
		this.storeURI = storeURI;
		this.groupSize = groupSize;
		this.storageReplicas = replicas;
		this.startTime = startTime;
		this.endTime = endTime;
		this.infos = infos;
		//build the group to nodes mapping
		final HashBinAllocator hba = new HashBinAllocator(
			this.infos.length,
			KeyValuePeer.HASH_BIN_COUNT,
			16
		);

		//build node-groups arrays
		this.groupsForNode = new short[this.infos.length][];
		for (int i = 0; i < this.infos.length; ++i) {
			final int [] groupsForNode;
			groupsForNode = hba.getBinsAllocatedToServer(i, groupSize);
			final short [] groups = new short[groupsForNode.length];
			for (int j = 0; j < groupsForNode.length; ++j)
				groups[j] = (short)groupsForNode[j];
			this.groupsForNode[i] = groups;
		}

		//build group-nodes arrays
		this.nodesForGroup = new short[KeyValuePeer.HASH_BIN_COUNT][];
		for (int i = 0; i < KeyValuePeer.HASH_BIN_COUNT; ++i) {
			final int [] nodesForGroup;
			nodesForGroup = hba.generateServerNodesForBin(i, groupSize);
			final short [] nodes = new short[nodesForGroup.length];
			for (int j = 0; j < nodesForGroup.length; ++j)
				nodes[j] = (short)nodesForGroup[j];
			this.nodesForGroup[i] = nodes;
		}
	}

	/**
	 * returns the number of nodes defined in addresses.
     * @return the number of nodes in this configuration
	 */
	public int getNodeCount() { return infos==null ? 0 : infos.length; }

	/**
	 * returns a <b>copy</b> of <code>this.nodesForGroup[group]</code>
	 */
	public short[] getNodesForGroup(short group) {
		final short[] t = this.nodesForGroup[group];
		final short[] r = new short[t.length];
		System.arraycopy(t, 0, r, 0, r.length);
		return r;
	}

	/**
	 * returns a <b>copy</b> of <code>this.groupsForNode[node]</code>
	 */
	public short[] getGroupsForNode(short node) {
		final short[] t = this.groupsForNode[node];
		final short[] r = new short[t.length];
		System.arraycopy(t, 0, r, 0, r.length);
		return r;
	}

	/**
	 * returns the ServerInfo for the indicated ID
     * @param id the unique node ID
     * @return the node info for the given id
	 */
	public ServerInfo getServerInfo(short id) {
		for(int i=0; i < infos.length; ++i) {
			if(infos[i] != null && infos[i].iD == id) return infos[i];
		}
		return null;
	}

	/**
	 * returns the infos
     * @return a copy of the ServerInfo array for this cluster
	 */
	public ServerInfo[] getServerInfos() { return Arrays.copyOf(infos,infos.length); }

	/**
	 * returns the list of node IDs in this configuration.
     * @return a copy of the node IDs in this configuration
	 */
	public short[] nodeIDs() {
		short[] rval = new short[infos.length];
		int j = 0;
		// Null slots are skipped and the result is trimmed to the IDs found.
		for(int i=0; i < infos.length; ++i) { if(infos[i] != null) rval[j++]= infos[i].iD; }
		if(j < rval.length) {
			short[] narr = new short[j];
			System.arraycopy(rval,0,narr,0,narr.length);
			rval = narr;
		}
		return rval;
	}

    /**
     * checks whether any ServerInfo's in this configuration have the given address
     * @param address the address to check
     * @return true if any ServerInfo's in this configuration have the given address
     */
	public boolean containsNode(String address) {
		// A port of -1 matches any port.
		return containsNode(address,-1);
	}

	/**
     * checks whether any ServerInfo's in this configuration have the given address and port
     * @param address the address to check
     * @param port the port to check
     * @return true if any ServerInfo's in this configuration have the given address
	 */
	public boolean containsNode(String address, int port) {
		for(ServerInfo ni: infos) {
			if(ni!=null && ni.address.equals(address) && (ni.port==port || port==-1)) { return true; }
		}
		return false;
	}

    /**
     * checks whether any ServerInfo's  in this configuration match the given ServerInfo
     * @param si the ServerInfo to check
     * @return true if any ServerInfo's  in this configuration match the given ServerInfo
     */
	public boolean containsNode(ServerInfo si) {
		for(ServerInfo ni: infos) {
			if(ni!=null && ni.equals(si)) {
				return true;
			}
		}
		return false;
	}

    /**
     * checks whether the ID is part of this configuration
     * @param id the server ID to check
     * @return true if the ID is part of this configuration
     */
	public boolean containsServerID(short id) {
		// Valid only while IDs equal array indices, as fromFile and fromByteArray ensure.
		if((id >= 0) && (id < infos.length) && (infos[id] != null)) return true;
		return false;
	}

	/**
	 * count the number of non-null ServerInfos
     * @return the number of non-null ServerInfos in this configuration
	 */
	public int size() { 
		int j= 0;
		for(int i=0; i < infos.length; ++i) {
			if(infos[i] != null) ++j;
		}
		return j;
	}

    /**
     * returns a byte array representation of this configuration
     * @return a byte array representation of this configuration
     * @throws IOException
     */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		// Layout: magic, URI, groupSize, replicas, start, end, count, then address, port and ID
		// for each node. fromByteArray reads the same order.
		dout.writeInt(MAGIC_NUMBER);
		dout.writeUTF(storeURI);
		dout.writeInt(groupSize);
		dout.writeInt(storageReplicas);
		dout.writeLong(startTime);
		dout.writeLong(endTime);
		// The count comes from size(), which matches the number of non-null entries the loop below
		// writes.
		dout.writeInt(size());
		for(ServerInfo ni: infos) {
			if(ni != null) {
				dout.writeUTF(ni.address);
				dout.writeShort(ni.port);
				dout.writeShort(ni.iD);
			}
		}
		dout.close();
		return bout.toByteArray();
	}

	/**
	* returns a JSON representation of this configuration.
     * @return a JSON string describing this configuration
     * @throws IOException
    */
	public String toJSON() throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"groupSize\":" + groupSize + ",");
		sb.append("\"storageReplicas\":" + storageReplicas + ",");
		sb.append("\"startTime\":" + startTime + ",");
		sb.append("\"endTime\":" + endTime + ",");
		sb.append("\"servers\":[");
		for(int i=0; i < infos.length; ++i) {
			ServerInfo ni = infos[i];
			if(ni != null) {
				sb.append("{");
				sb.append("\"address\":\"" + ni.address + "\",");
				sb.append("\"port\":" + ni.port + ",");
				sb.append("\"iD\":" + ni.iD);
				sb.append("}");
				// A comma is written only when the next slot holds an entry.
				if(i+1 < infos.length && infos[i+1] != null) sb.append(",");
			}
		}
		sb.append("]}");
		return sb.toString();
	}

	/**
	 * 
     * @return a text representation of this configuration
	 */
	@Override
	public String toString() {
		StringBuilder list = new StringBuilder();
		list.append("groupSize = " + this.groupSize + "\n" +
					"storageReplicas = " + this.storageReplicas +
					"\nnodes:\n"
		);
		for(ServerInfo serv: getServerInfos()) {
			list.append(serv.toString() + "\n");
		}
		return list.toString();
	}

    /**
     * returns the startTime
     * @return the startTime
     */
	public long startTime() { return startTime; }
    /**
     * returns the endTime
     * @return the endTime
     */
	public long endTime() { return endTime; }
    /**
     * returns the difference between the startTime and endTime
     * @return the difference between the startTime and endTime
     */
	public long leasePeriod() { return endTime-startTime; }
    /**
     * returns the storageURI
     * @return the storageURI
     */
	public String storeURI() { return this.storeURI; }
    /**
     * returns the number of nodes in each hash bin's group
     * @return the groupSize
     */
	public int groupSize() { return groupSize; }
    /**
     * returns the number of storage replicas
     * @return the storageReplicas
     */
	public int storageReplicas() { return storageReplicas; }

	/**
	 * Constructs instance from a byte array previously generated by <code>toByteArray()</code>
	 * @param buffer a byteArray of a {@link ClusterConfig}
     * @throws IOException if we have version or format incompatibilities
	 */
	public static ClusterConfig fromByteArray(byte[] buffer) throws IOException {
		return fromByteArray(buffer,0);
	}

    /**
     * Constructs instance from a byte array previously generated by <code>toByteArray()</code>
     * @param buffer a byteArray of a {@link ClusterConfig}
     * @param startIdx  the offset to start reading the array at
     * @return an instance based on the given byte array
     * @throws IOException if we have version or format incompatibilities
     */
	public static ClusterConfig fromByteArray(byte[] buffer, int startIdx) throws IOException {
		final DataInputStream din = new DataInputStream(new ByteArrayInputStream(buffer));
		int skipCnt = startIdx;
		do {
			// Repeated because skipBytes may skip fewer bytes than requested.
			int t = din.skipBytes(skipCnt);
			skipCnt -= t;
		} while(skipCnt > 0);
		int mgcnum = din.readInt();
		if(mgcnum != MAGIC_NUMBER) {
			throw new IllegalStateException("magic number mis-match.");
		}
		String uri = din.readUTF();
		int groupSize = din.readInt();
		int storageLevel = din.readInt();
		long stime = din.readLong();
		long etime = din.readLong();
		if(stime > etime) {
			throw new IllegalStateException("start-time " + new Date(stime).toString() + " must be before end-time " + new Date(etime).toString());
		}
		final int size = din.readInt();
		final ServerInfo[] infos = new ServerInfo[size];
		final HashSet<String> processes = new HashSet<String>();
		for(int i=0; i < size; ++i) {
			final String address = din.readUTF();
			final short port = din.readShort();
			final short siD = din.readShort();
			// Entries must carry IDs 0 to size-1 in order. This keeps ID equal to index.
			if(siD != i) throw new IllegalStateException("Node ID does not match index (" + siD + " != " + i + ")");
			final String pID = address+":"+port;
			// The duplicate check compares the literal "address:port" text.
			if(processes.contains(pID)) {
				throw new IllegalStateException("Process already defined @ " + address + ":" + port);
			}
			processes.add(pID);
			infos[i] = new ServerInfo(address,port,siD);
		}
		return new ClusterConfig(uri, groupSize, storageLevel, stime, etime, infos);
	}

	/**
	 * Returns the ID of the node configured for this address and port, or -1 if there is none.
     * @param inetAddress the address to check
     * @param port the port to check
     * @return  the ID of the matching node, or -1
	 */
	public short getNodeID(InetAddress inetAddress, int port) {
		// Raw address bytes are compared, so an IPv4 and an IPv6 form of one host never match.
		// Each configured name is resolved on every call.
		final byte[] hisBytes = inetAddress.getAddress();
		for(int i=0; i < infos.length; ++i) {
			final ServerInfo ni = infos[i];
			if(ni == null) continue;
			byte[] myBytes;
			try {
				myBytes = InetAddress.getByName(ni.address).getAddress();
			} catch(UnknownHostException e) {
				// An entry whose name cannot be resolved is skipped rather than failing the
				// lookup.
				continue; // not mine
			}
			if(hisBytes.length != myBytes.length) continue;
			if(port != ni.port) continue;
			boolean match = true;
			for(int j=0; j <hisBytes.length && match ;++j) {
				if(hisBytes[j] != myBytes[j]) match=false;
			}
			if(match) return ni.iD;
		}
		return -1;
	}

    /**
     * Returns all node infos in this configuration whose address resolves to the given address.
     *
     * @param inetAddress our local machine's IP
     * @return The node infos for this machine from the given infos array
     */
    public ServerInfo[] getServerInfosForAddress(InetAddress inetAddress) {
        ArrayList<ServerInfo> matchingInfos = new ArrayList<ServerInfo>();
        // The port is ignored, so several nodes on one machine can all be returned.
        final byte[] hisBytes = inetAddress.getAddress();
        for(int i=0; i < this.infos.length; ++i) {
            final ServerInfo ni = this.infos[i];
            try {
                byte[] myBytes = InetAddress.getByName(ni.address).getAddress();
                if(myBytes==null || hisBytes.length != myBytes.length) continue;
                boolean match = true;
                for(int j=0; j < hisBytes.length && match ;++j) {
                    if(hisBytes[j] != myBytes[j]) match=false;
                }
                if(match) matchingInfos.add(this.infos[i]);
            } catch(Exception e) {
                Log.log(Utils.toString(e), Log.Level.DEBUG);
                continue; // some addresses may not be resolvable
            }
        }
        return matchingInfos.toArray(new ServerInfo[0]);
    }
}
