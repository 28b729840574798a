package velnerel.game.td_r_google;

/**
 * Fixed capacity: 32 slot entries and 100 node entries. Nothing here grows the arrays.
 */
final class Lookup {
	final BattleScreen owner;
	int size;
	int[] slotKeys;
	int count;
	int[] slotValues;
	int[] slotHashes;
	int[] nodeA;
	int[] nodeB;
	int[] nodeC;

	Lookup(BattleScreen owner) {
		this.owner = owner;
		this.size = 0;
		this.slotKeys = new int[32];
		this.count = 0;
		this.slotValues = new int[32];
		this.slotHashes = new int[32];
		this.nodeA = new int[100];
		this.nodeB = new int[100];
		this.nodeC = new int[100];
	}
}
