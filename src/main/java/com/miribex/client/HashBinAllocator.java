package com.miribex.client;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Each hash bin gets its own fixed ordering of all node numbers. The nodes holding a bin at
 * redundancy N are the first N entries of that bin's ordering, so raising the level only adds
 * nodes and never moves a bin off the nodes it already had.
 */
public class HashBinAllocator {

    private final static long SEED = -4990328143088106411L;

    private final int[][] permutations;
    private final int nodeCount;
    private final int hashBinCount;
    private final int redundancyLevel;

    /**
     * Creates a new allocator that generates permutations of the given numbers
     * of nodes and hash bins.  A fixed seed is used for the shuffle so the
     * allocations are the same for every instance.
     *
     * @param nodeCount
     * @param hashBinCount
     * @param redundancyLevel
     */
    public HashBinAllocator(int nodeCount, int hashBinCount, int redundancyLevel) {
        this.nodeCount = nodeCount;
        this.hashBinCount = hashBinCount;
        this.redundancyLevel = redundancyLevel;

        // The fixed seed makes every instance with the same nodeCount and hashBinCount produce the
        // same permutations, so separate processes agree on placement without exchanging the
        // table. Changing the seed, or the number or order of nextInt calls, moves every bin.
        Random random = new Random(SEED);

        // Initialise default mapping of hash bins to nodes
        permutations = new int[hashBinCount][];
        for (int i = 0; i < hashBinCount; i++) {
            int[] nodes = new int[nodeCount];
            for (int n = 0; n < nodeCount; n++) {
                nodes[n] = n;
            }

            for (int n = 0; n < nodeCount; n++) {
                // This is a Fisher-Yates shuffle: position n swaps with a random position from n
                // to nodeCount-1. With 8 nodes, n=0 draws from 0..7 and n=7 draws nextInt(1),
                // which is always 0. The bound stays at least 1, so nextInt never sees zero.
                int swopPos = n + random.nextInt(nodeCount - n);
                int temp = nodes[swopPos];
                nodes[swopPos] = nodes[n];
                nodes[n] = temp;
            }

            permutations[i] = nodes;
        }
    }

    /**
     * Returns the number of nodes the hash table was created for.
     *
     * @return
     */
    public int getNodeCount() {

        return nodeCount;
    }

    /**
     * Returns the number of bins the hash table was created for.
     *
     * @return
     */
    public int getBinCount() {

        return hashBinCount;
    }

    /**
     * Returns the redundancy level that was original configured for the hash
     * table.
     *
     * @return
     */
    public int getRedundancyLevel() {

        return this.redundancyLevel;
    }

    /**
     * Returns an array of node numbers where the bin data should be stored.
     * The data will be stored on the number of nodes given by the redundancy
     * level.
     * 
     * @param binNumber
     * @return
     */
    public int[] generateServerNodesForBin(int binNumber) {

        return generateServerNodesForBin(binNumber, redundancyLevel);
    }

    /**
     * Returns an array of node numbers where the bin data should be stored.
     * The data will be replicated on the minimum of the redundancy level and
     * the number of nodes.
     *
     * @param binNumber The number of the bin to generate node numbers for.
     * @param redundancyLevel The redundancy level for the required nodes.
     * @return
     */
    public int[] generateServerNodesForBin(int binNumber, int redundancyLevel) {

        // Capping the length at nodeCount means a level above the node count returns every node
        // once instead of failing the length check below. A negative level makes the array
        // allocation throw.
        return generateServerNodesForBin(binNumber, new int[Math.min(redundancyLevel, nodeCount)]);
    }

    /**
     * Populates the nodes array with node numbers of nodes where the bin data
     * should be stored.
     *
     * @param binNumber The number of the bin to generate node numbers for.
     * @param nodes The array of nodes to populate.  Must be of size less than
     * or equal to the number of nodes of the hash table.
     * @return The array.
     */
    public int[] generateServerNodesForBin(int binNumber, int[] nodes) {

        // Each permutation holds exactly nodeCount entries, so a longer array could not be filled.
        if (nodes.length > this.nodeCount) {

            throw new IllegalArgumentException("Results array longer than the node count "
                    + nodes.length + " > " + this.nodeCount);
        }

        // binNumber must be in 0..hashBinCount-1, otherwise the array access throws.
        System.arraycopy(permutations[binNumber], 0, nodes, 0, nodes.length);

        return nodes;
    }

    /**
     * Populates the dataStores array with data stores from the given dataStores
     * array for the bin.  This method is most typically used by clients accessing
     * the data.
     *
     * @param binNumber
     * @param dataStores
     * @param hashBinDatastores
     */
    public void generateServerNodesForBin(int binNumber, Object[] dataStores, Object[] hashBinDatastores) {

        // Without this return, an empty output array would throw on the first store assignment,
        // because the index == length test is only reached after a write.
        if (dataStores.length == 0) {

            return;
        }

        int index = 0;
        for (int i = 0; i < nodeCount; i++) {

            int node = permutations[binNumber][i];

            // Node numbers past the end of the store array are treated the same as removed stores.
            // The next node in the bin's permutation takes their place. If too few stores remain,
            // the trailing output slots keep their earlier contents.
            if (node >= hashBinDatastores.length) {

                // Store removed so skip
            } else {

                Object dataStore = hashBinDatastores[node];

                if (dataStore == null) {

                    // Data store removed, will try next
                } else {

                    dataStores[index++] = dataStore;

                    if (index == dataStores.length) {

                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns an array of hash bin indexes where data for the given node would
     * be stored.  The configured redundancy level is used with this method.
     *
     * @param nodeNumber
     * @return
     */
    public int[] getBinsAllocatedToServer(int nodeNumber) {

        return getBinsAllocatedToServer(nodeNumber, redundancyLevel);
    }

    /**
     * Returns an array of hash bin indexes where data for the given node would
     * be stored.
     *
     * @param nodeNumber
     * @param redundancyLevel
     * @return
     */
    public int[] getBinsAllocatedToServer(int nodeNumber, int redundancyLevel) {

        ArrayList<Integer> list = new ArrayList<Integer>();

        for (int binNumber = 0; binNumber < this.hashBinCount; binNumber++) {

            // Only the first redundancyLevel positions of each permutation count. redundancyLevel
            // must not exceed nodeCount or the index runs out of range. A node appears once per
            // permutation, so break just ends the scan early.
            for (int replicationLevel = 0; replicationLevel < redundancyLevel; replicationLevel++) {

                if (permutations[binNumber][replicationLevel] == nodeNumber) {
                    list.add(binNumber);
                    break;
                }
            }
        }

        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Returns an array of hash bin indexes where the given node is part of the
     * replication for the given replicationLevel.  So for example the node is
     * the first replication node for the hash bins in the array returned.  A
     * replication level of zero means the first replication.
     *
     * @param nodeNumber
     * @param replicationLevel
     * @return
     */
    public int[] getBinsAllocatedToServerAtReplicationPosition(int nodeNumber, int replicationLevel) {

        // The first pass counts matches so the result can be sized exactly. Bins come out in
        // ascending order.
        int count = 0;
        for (int binNumber = 0; binNumber < this.hashBinCount; binNumber++) {
            if (permutations[binNumber][replicationLevel] == nodeNumber) {
                count++;
            }
        }

        int index = 0;
        int[] result = new int[count];
        for (int binNumber = 0; binNumber < this.hashBinCount; binNumber++) {
            if (permutations[binNumber][replicationLevel] == nodeNumber) {
                result[index++] = binNumber;
            }
        }

        return result;
    }

    public void printAllocations() {

        printAllocations(this.redundancyLevel);
    }

    public void printAllocations(int redundancyLevel) {

        printAllocations(System.out, redundancyLevel);
    }

    public void printAllocations(PrintStream out, int redundancyLevel) {

        out.println("Bin allocations");
        for (int binNumber = 0; binNumber < this.hashBinCount; binNumber++) {
            // This goes through the capped overload, so a level above the node count prints every
            // node.
            int[] nodes = generateServerNodesForBin(binNumber, redundancyLevel);
            out.print("BIN " + binNumber + " : ");
            for (int i = 0; i < nodes.length; i++) {
                out.print(nodes[i] + " ");
            }
            out.println();
        }
    }

    public static void main(String[] args) {

        // Create an allocator for 8 nodes and 8 num bins with a replication level of 2
        HashBinAllocator allocator = new HashBinAllocator(8, 8, 2);

        // Print the allocation matrix for the given replication level
        allocator.printAllocations();

        // Try and load up data store numbers with each node using it's node number as the name
        Integer[] nodes = new Integer[8];
        for (int n = 0; n < nodes.length; n++) {
            nodes[n] = new Integer(n);
        }



        // Now go through each bin and list node descriptions in order specified by permutation for the bin
        Object[] binNodes = new Object[nodes.length];
        System.out.println("****************************");
        for (int b = 0; b < 8; b++) {

            // The output array is as long as the store array, so each line lists all 8 stores in
            // that bin's permutation order.
            allocator.generateServerNodesForBin(b, binNodes, nodes);

            System.out.print("Hash Bin " + b + "   ");
            for (int n = 0; n < binNodes.length; n++) {
                System.out.print(binNodes[n] + " ");
            }

            System.out.println();
        }
    }
}
