/*
 * Simulates a Raft cluster inside one JVM, giving each peer an unbounded queue that other peers
 * fill directly through a static id-to-peer map. start() adds a receiver thread that drains this
 * queue into processIncomingPDU, and the log is a newest-first linked list capped near
 * HISTORY_SIZE. killFor mimics a partition: while the peer is dead, polled PDUs are dropped and
 * its own sends wait until the resurrect time. main creates and starts the peers, runs one
 * MemoryClient, and partitions random peers over and over. It then checks every peer's log against
 * the leader's up to the lowest commit index and exits with 0 or 1.
 */
package com.miribex.store.raft.protocol;

import com.miribex.store.raft.pdu.MemoryClientResponse;
import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MemoryRaftPeer extends RaftPeer {


    /**
     * Also caps MemoryClient's response history.
     */
    public static final int HISTORY_SIZE = 4096;

    /**
     * Ids come from peerIDcounter, so they run 1, 2, 3 in creation order.
     */
    private static Map<Short,MemoryRaftPeer> peerMap = new ConcurrentHashMap<Short,MemoryRaftPeer>();
    private static AtomicInteger peerIDcounter = new AtomicInteger(0);

    /**
     * The inbox: other peers put into it in sendPDU, and only this peer's receiver thread takes
     * from it.
     */
    private BlockingQueue<NodeProtocolDataUnit> receivedQueue;
    private LinkedList<LogEntry> entryHistory;
    /**
     * createLogEntry increments before use, so the stored value is the last index handed out.
     */
    private AtomicLong indexFactory;
    
    private volatile boolean isAlive;
    /**
     * Wall-clock millisecond after which isAlive() revives the peer; it stays 0 until killFor is
     * called.
     */
    private long resurrectTime;

    
    private MemoryRaftPeer(short id, int heartBeat, int timeout, LogEntry[] existingLog) throws IOException {
        super(id,heartBeat,timeout);
        init(existingLog);
        receivedQueue = new LinkedBlockingQueue<NodeProtocolDataUnit>();
        entryHistory = new LinkedList<LogEntry>();
        isAlive = true;
        // Seeded from the log that init restored; ascendToLeader later resets it.
        indexFactory = new AtomicLong(this.lastAppliedIndex()+1);
    }
    
    protected NodeProtocolDataUnit acquirePDU(long millisToWait) throws IOException {
        NodeProtocolDataUnit npdu = null;
        try {
            // Waits up to timeout() ms, whatever millisToWait holds; yields null on timeout or
            // interrupt.
            npdu = receivedQueue.poll(timeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        // A PDU taken while partitioned is thrown away, which is how a partition loses inbound
        // traffic.
        if (!this.isAlive()) return null;
        return npdu;
    }

    @Override
    protected boolean sendPDU(NodeProtocolDataUnit pdu, short peer) throws IOException {
      // A partitioned sender waits in 10 ms steps until revived, so its outbound messages are
      // delayed, not lost.
      while (!isAlive())
        try {Thread.sleep(10);} catch (Throwable t) {}
      MemoryRaftPeer mrp = peerMap.get(peer);
      Log.log("peer " + this + " sending pdu " + pdu + " to " + peer);
        try {
            // put on an unbounded LinkedBlockingQueue does not wait for space, so every send that
            // gets this far reports true.
            mrp.receivedQueue.put(pdu);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        return true;
    }

    @Override
    public void start() throws IOException {
        super.start();
        // Hands each PDU taken from the queue to the peer until setFinished is called.
        new Thread(() -> {
            while (!isFinished) {
                try {
                    // Null here means a timeout or a dropped PDU while partitioned.
                    NodeProtocolDataUnit pdu = acquirePDU(timeout());
                    if (pdu != null)
                        processIncomingPDU(pdu);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, peerID + " receiver").start();
    }

    @Override
    public short[] findRaftPeers() {
      return MemoryRaftPeer.getRaftPeerIDs();
    }
    
    @Override
    public synchronized boolean appendOrReplaceEntry(LogEntry entry) {
        // An entry with the same index, whatever its term, is replaced by the argument itself, not
        // a copy.
        LogEntry old = getLogEntry(entry.index());
        if (old != null) {
            // indexOf uses LogEntry.equals, which the found entry satisfies by being the same
            // object.
            entryHistory.set(entryHistory.indexOf(old), entry);
            return true;
        }   
        // New entries go on the head, so the list runs newest first; it never holds more than
        // HISTORY_SIZE + 1 entries, and the oldest, at the tail, goes first.
        if (entryHistory.size() > HISTORY_SIZE)
            entryHistory.removeLast();
        // New entries are copied, while replacements above keep the caller's object.
        entryHistory.push(MemoryLogEntry.toMemoryLogEntry(entry));
        return true;
    }
    
    public synchronized boolean isAlive() {
        if (isAlive) return true;
        // Revival is lazy: it happens only when a call here comes after resurrectTime.
        if (System.currentTimeMillis() > this.resurrectTime)
            isAlive = true;
        return isAlive;
    }
    
    public synchronized void killFor(long millis) {
        isAlive = false;
        // Overlapping partitions never shorten each other; dead until t+5000, a killFor(1000) at t
        // still leaves t+5000.
        this.resurrectTime = Math.max(this.resurrectTime, System.currentTimeMillis() + millis);
    }

    @Override
    public void submitClientRequest(ClientRequest request) throws IOException {
        this.handleClientRequest(request);
    }
    
    @Override
    protected void sendClientResponse(ClientResponse response) throws IOException {
        Log.log("client response " + response + " sent from peer " + this.peerID());
        // do nothing with response
    }
    /**
     * Returns every retained entry, newest first; startIndex and endIndex do not narrow it.
     */
    @Override
    protected synchronized LogEntry[] getLogEntries(long startIndex, long endIndex) {
        return entryHistory.toArray(new LogEntry[0]);
    }
    
     // returns log entry with matching index, any term
    protected synchronized LogEntry getLogEntry(long logIndex) {
        return getLogEntry(logIndex, -1L);
    }
   
    // returns log entry with matching index; the term is ignored, as in RaftNodePeer, since
    // RaftPeer passes terms that need not be the entry's
    protected synchronized LogEntry getLogEntry(final long logIndex, long logTerm) {
        // Walks from the tail, oldest first, in time linear in the history size.
        Iterator<LogEntry> iter = entryHistory.descendingIterator();
        while (iter.hasNext()) {
            LogEntry entry = iter.next();
            if (entry.index() == logIndex)
                return entry;
        }
        return null;
    }
    
     // returns entry immediately preceding specified index
    protected synchronized LogEntry getPreviousLogEntry(long index) {
        // The list runs newest first, so the element after the match is the lower index; for
        // [5,4,3], index 4 gives 3, and the oldest or an absent index gives null.
        Iterator<LogEntry> itr = entryHistory.iterator();
        while(itr.hasNext()) {
            LogEntry entry = itr.next();
            if (entry.index() == index)
                return (itr.hasNext()) ? itr.next() : null;
        }
        return null;
    }

    // returns entry immediately following specified index
    protected synchronized LogEntry getNextLogEntry(long index) {
        // Walking from the tail reverses the order; for [5,4,3], index 4 gives 5, and the newest
        // or an absent index gives null.
        Iterator<LogEntry> itr = entryHistory.descendingIterator();
        while(itr.hasNext()) {
            LogEntry entry = itr.next();
            if (entry.index() == index)
                return (itr.hasNext()) ? itr.next() : null;
        }
        return null;
    }

    
    @Override
    protected void ascendToLeader() {
        super.ascendToLeader();
        // The next createLogEntry then yields lastAppliedIndex + 1; e.g. lastAppliedIndex 7 gives
        // entry 8.
        indexFactory.set(lastAppliedIndex());
    } 
    
    protected LogEntry createLogEntry(ClientRequest request) throws IOException {
        // Each call consumes one index from this peer's counter and stamps the entry with the
        // current term.
        return new MemoryLogEntry(indexFactory.incrementAndGet(), currentTerm(), request.data(), request.offset(), request.length(), request.clientID(), request.requestID());
    }
    
    /**
     * Applying an entry only logs it; there is no state machine behind the log.
     */
    protected void processLogEntry(LogEntry entry) throws IOException {
        Log.log("peer " + this + " processed log entry " + entry);
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id: " + this.peerID());
        sb.append(", state:\t" + RaftPeer.State.valueOf(this.getState()));
        sb.append(", leader ID: " + this.leaderID());
        sb.append(", currentTerm: " + this.currentTerm());
        sb.append(", lastIndex: " + this.lastAppliedIndex());
        return sb.toString();
    }
    
    public static MemoryRaftPeer createRaftPeer(int heartBeat, int timeout) {
        // The int counter is narrowed to short for the id.
        short id = (short)peerIDcounter.incrementAndGet();
        LogEntry[] existingLog = null;
        MemoryRaftPeer mrp = null;
        // No prior log is passed in; if construction throws, null is returned and nothing is
        // registered.
        try { mrp = new MemoryRaftPeer(id, heartBeat, timeout, existingLog); } catch (IOException ioe) { ioe.printStackTrace(); return null; }
        peerMap.put(id, mrp);
        return mrp;
    }
    
    public static String globalState() {
        StringBuilder sb = new StringBuilder();
        // Peer descriptions are concatenated with no separator between them.
        for(MemoryRaftPeer mrp : peerMap.values()) {
            sb.append(mrp.toString());
        }
        return sb.toString();
    }
    public static void partitionRaftPeer(short id, long millis) {
      MemoryRaftPeer mrp = peerMap.get(id);
      if (mrp == null)
        throw new IllegalStateException("No such peer " + id);
      Log.log("partitioning peer " + mrp + " for " + millis + "ms.");
      mrp.killFor(millis);
    }

    public static MemoryRaftPeer getLeaderRaftPeer() {
      Object[] arr = null;
      synchronized(peerMap) {
        arr = peerMap.values().toArray();
      }
      for (Object ob : arr) {
        MemoryRaftPeer mrp = (MemoryRaftPeer)ob;
        // A peer counts as leader when its own view names itself; the first such peer found in map
        // order wins, and null means none does.
        if (mrp.leaderID() == mrp.peerID())
          return mrp;
      }
      return null;
    }
    
    public static String usage() {
      StringBuilder sb = new StringBuilder();
      sb.append("*****************************************************************\n*****************************************************************\n");
      sb.append("MemoryRaftPeer.jar -nRaftPeer <number of peers> -heartBeat <ping gap> -timeout <timeout period> -dropRate <dropRate per second> -dropDuration <mean length of drop time> -testDuration <duration of test in seconds>");
      sb.append("\n*****************************************************************\n*****************************************************************");
  
      return sb.toString();
    }
    
    public static void main(String[] args) throws Exception {
      // Everything this simulation reports is logged at INFO, which the default level drops.
      Log.setLevel(Log.Level.INFO);
      // Twelve arguments mean six flag-value pairs; fewer only prints the usage text.
      if (args.length < 12) {
        Log.log(usage());
        return;
      }
      int numPeer = 0;
      float dropRate = 0;
      int avgDropDuration = 0;
      int avgHeartBeat = 0;
      int avgTimeout = 0;
      int duration = 0;
      // Stopping at length - 1 ignores a trailing flag without a value; unknown flags are skipped,
      // and absent ones leave 0.
      for (int i = 0; i < args.length - 1; i++) {
        if (args[i].equals("-nRaftPeer")) 
          numPeer = Integer.parseInt(args[++i]);
        else if (args[i].equals("-dropDuration")) 
          avgDropDuration = Integer.parseInt(args[++i]);
        else if (args[i].equals("-heartBeat"))
          avgHeartBeat = Integer.parseInt(args[++i]);
        else if (args[i].equals("-timeout"))
          avgTimeout = Integer.parseInt(args[++i]);
        else if (args[i].equals("-dropRate"))
          dropRate = Float.parseFloat(args[++i]);
        else if (args[i].equals("-testDuration"))
          duration = Integer.parseInt(args[++i]) * 1000;
      }
      Log.log("Starting peer-group:\n" +
                         "size: " + numPeer + "\n" +
                         "heartBeat: " + avgHeartBeat + "\n" +
                         "timeout: " + avgTimeout + "\n" +
                         "dropRate: " + dropRate + "\n" +
                         "dropDuration: " + avgDropDuration + "\n\n"
                                                                                );
      // The fixed seed repeats the peer timeouts and the partition schedule for the same
      // arguments.
      Random random = new Random(666L);
      for (int i = 0; i < numPeer; i++)
          createRaftPeer(avgHeartBeat, avgHeartBeat + random.nextInt(avgTimeout - avgHeartBeat));
      for (RaftPeer rp : peerMap.values()) {
          Log.log("peer " + rp + " starting with heartBeat, timeout " + rp.heartBeat() + ", " + rp.timeout());
          rp.start();
      }
      Log.log("\n\n\n");
      Log.log("Starting client");
      MemoryClient client = MemoryClient.createClient();
      long startTime = System.currentTimeMillis();
      new Thread(client).start();
      do {
        try {
          // Sleeps 10000 times a Gaussian draw, clamped to 5000 to 10000 ms, so any negative draw
          // gives 5000.
          Thread.sleep((long)Math.min(10000, Math.max(5000, 10000 * random.nextGaussian())));
          // nextInt(size + 1) yields 0 to size and max maps 0 to 1, making peer 1 twice as likely
          // as the others; the length is clamped to 4000 to 10000 ms, e.g. average 6000 with draw
          // 0.5 gives 9000.
          MemoryRaftPeer.partitionRaftPeer((short)Math.max(1, random.nextInt(peerMap.size() + 1)), (long)Math.min(10000, Math.max(4000, random.nextGaussian() * avgDropDuration + avgDropDuration)));
        } catch (Exception e) {
          e.printStackTrace();
        } 
      }
      while (System.currentTimeMillis() - startTime < duration);
      // Gives partitions time to heal and followers time to catch up before logs are compared.
      Thread.sleep(10000);
      System.exit(validateRaftPeers() ? 0 : 1);
    }

    /**
     * Returns whether every peer holds the leader's entries up to the lowest commit index.
     */
    public static boolean validateRaftPeers() {
      Object[] arr = peerMap.values().toArray();
      Log.log("\n\nvalidating logs of " + arr.length + " peers.\n\n");
      // Starting at 1048576 caps the index compared, whatever the commit indexes are.
      long minCommitIndex = 1024 * 1024;
      for (int i = 0; i < arr.length; i++) {
        MemoryRaftPeer mrp = (MemoryRaftPeer)arr[i];
        minCommitIndex = Math.min(mrp.commitIndex(), minCommitIndex);
        Log.log("peer " + mrp + " has commit index " + mrp.commitIndex());
      }
      boolean valid = true;
      MemoryRaftPeer leader = null;
      // Spins without sleeping until some peer claims leadership.
      do {
        leader = getLeaderRaftPeer();
      }
      while (leader == null);
      // Slot 0 stays unused and only indexes 1 to minCommitIndex - 1 are compared; e.g. 5 checks
      // entries 1 to 4.
      LogEntry[] entries = new LogEntry[(int)minCommitIndex];
      Log.log("log entries.");
      for (long i = 1; i < minCommitIndex; i++) {
          // Null when the leader's history no longer holds index i, having dropped its oldest
          // entries past HISTORY_SIZE.
          entries[(int)i] = leader.getLogEntry(i);
          Log.log("entry " + i + ": " + entries[(int)i]);
      }
      Log.log("min commit index of all peers = " + minCommitIndex 
                                                            + ", leader commit index " + leader.commitIndex()
                                                            + ", leader last-applied index " + leader.lastAppliedIndex()
              );
      for (int i = 0; i < arr.length; i++) {
        MemoryRaftPeer mrp = (MemoryRaftPeer)arr[i];
        for (long j = 1; j < minCommitIndex; j++) {
          LogEntry entry = mrp.getLogEntry(j);
          // A mismatch is logged and validation goes on through every peer and index.
          if (entry == null || !entry.equals(entries[(int)j])) {
            Log.log("Error in log replication, peer " + mrp + " differs on entry " + j);
            valid = false;
           }
        }
      }
      Log.log("finished validating log replication.");
      return valid;
    }

    public static MemoryRaftPeer getRaftPeer(short peerID) {
      return peerMap.get(peerID);
    }

    public static short[] getRaftPeerIDs() {
      // Snapshots the keys; the order is the map's iteration order.
      Object[] arr = peerMap.keySet().toArray();
      short[] idArr = new short[arr.length];
      for (int i = 0; i < arr.length; i++)
        idArr[i] = ((Short)arr[i]).shortValue();
      return idArr;
    }
    
    @Override
    public ClientResponse createClientResponse(ClientID cid, int reqid, ClientResponse.Status status, long index) {
        // The response carries this peer's current leaderID(); the index argument does not go into
        // it.
        return new MemoryClientResponse(cid, reqid, status, leaderID());
    }

}
