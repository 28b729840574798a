/*
 * Holds arrays for a BattleScreen: three of 32 slots, and three of 100 slots named for spawn
 * times, creep types and creep paths, plus a count and a delay that start at zero.
 */
package velnerel.game.td_r_google;

final class Lookup {
	final BattleScreen owner;
	int nextDelay;
	int[] typeList;
	int count;
	int[] typeCounts;
	int[] pathList;
	int[] spawnTimes;
	int[] creepTypes;
	int[] creepPaths;

	Lookup(BattleScreen owner) {
		this.owner = owner;
		this.nextDelay = 0;
		this.typeList = new int[32];
		this.count = 0;
		this.typeCounts = new int[32];
		this.pathList = new int[32];
		this.spawnTimes = new int[100];
		this.creepTypes = new int[100];
		this.creepPaths = new int[100];
	}
}
