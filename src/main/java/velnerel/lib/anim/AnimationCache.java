/*
 * Loads and caches animation sets keyed by an id that indexes animNames. getAnimation searches the
 * cache, and on a miss it parses mmr/<name>.mmr into an AnimSet with one AnimFrames table per
 * group. release and clear free sets through AnimSet.release and drop their entries.
 */
package velnerel.lib.anim;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import velnerel.lib.ResourceReader;

public final class AnimationCache {

	/**
	 * The array index is the id passed to getAnimation, so reordering entries changes which asset
	 * each id loads.
	 */
	public static String animNames[] = {
		"towers",//0
		"archer",//1
		"bomb",//2
		"soldier",//3
		"hero",//4
		"wolf",//5
		"sheep",//6
		"pumpkin",//7
		"bat",//8
		"bat2",//9
		"minimon",//10
		"archermon",//11
		"mBossSummoner",//12
		"summonedmon",//13
		"golem",//14
		"superTower",//15
		"bomb2",//16
		"nuclear",//17
		"freeze",//18
		"cymbals",//19
		"unit_freeze",//20
		"superBarrack",//21
		"superHero_D",//22
		"superHero_H",//23
		"addGold",//24
		"superSoldier_S",//25
		"superSoldier_L",//26
		"gangsi",//27
		"slime",//28
		"goblin",//29
		"ghost",//30
		"skeleton",//31
		"ice_wolf",//32
		"bogle",//33
		"pathogenic",//34
		"mosquito",//35
		"trap",//36
		"baby",//37
		"lastBoss",//38
		"mBossSuccubus",//39
		"mBossBatMaster",//40
		"bat_egg",//41
		"mBossPumpkin",//42
		"mBossDragon",//43
		"superSkill",//44
		"box",//45
		"dropMon1",//46
		"dropMon2",//47
	};

	ResourceReader loader;
	Vector<CacheEntry> cache;

	public AnimationCache() {
		cache = new Vector<>();
	}

	/**
	 * File layout: a group-count byte, then a frame-count byte per group and a part-count byte per
	 * frame. Each part has a 2-byte little-endian id and a 4-byte little-endian offset word.
	 * Counts are read as signed bytes, so values above 127 become negative.
	 */
	private static AnimSet loadAnimSet(String name) throws IOException {
		String prefix = "mmr/" + name;

		AnimSet anim = new AnimSet();
		anim.path = prefix;
		InputStream input =
				ResourceReader.openAsset(prefix + ".mmr");
		int numGroups = (byte) input.read();
		if (numGroups <= 0) {
			new Exception();
		}
		anim.animations = new AnimFrames[numGroups];
		for (int group = 0; group < numGroups; group++) {
			byte numFrames = (byte) input.read();
			anim.animations[group] = new AnimFrames();
			AnimFrames frames =
					anim.animations[group];
			frames.frameCount = numFrames;
			frames.partIds = new short[numFrames][];
			frames.offsetX = new short[numFrames][];
			frames.offsetY = new short[numFrames][];
			for (int frame = 0; frame < numFrames; frame++) {
				int numParts = (byte) input.read();
				frames.partIds[frame] = new short[numParts];
				frames.offsetX[frame] = new short[numParts];
				frames.offsetY[frame] = new short[numParts];
				for (int part = 0; part < numParts; part++) {
					int lsb = input.read();
					int hsb = input.read();
					frames.partIds[frame][part] =
							((short) (lsb | (hsb << 8)));
					lsb = input.read();
					hsb = input.read();
					int msb = input.read();
					int byte_3 = input.read();
					// x offset in the high half, y offset in the low half
					int offsets = lsb | (hsb << 8) | (msb << 16)
								  | (byte_3 << 24);
					// For example, bytes 05 00 F6 FF form 0xFFF60005, giving offsetX -10 and
					// offsetY 5.
					frames.offsetX[frame][part] =
							((short) (offsets >> 16 & 0xFFFF));
					frames.offsetY[frame][part] =
							((short) (offsets & 0xFFFF));
				}
			}
		}
		input.close();

		return anim;
	}

	/**
	 * A linear search by id, where a miss loads and appends. An id outside animNames throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final AnimSet getAnimation(int id) throws IOException {
		AnimSet result = null;
		for (int i = 0; i < cache.size(); i++) {
			final CacheEntry entry = cache.elementAt(i);
			if (entry.id == id) {
				result = entry.anim;
				break;
			}
		}
		if (result == null) {
			CacheEntry entry =
					new CacheEntry(id, loadAnimSet(animNames[id]));
			cache.add(entry);
			result = entry.anim;
		}
		return result;
	}

	/**
	 * Releases each cached set, then empties the list.
	 */
	public final void clear() {
		for (int i = 0; i < cache.size(); i++) {
			final CacheEntry entry = cache.elementAt(i);
			entry.anim.release();
			entry.anim = null;
		}
		cache.removeAllElements();
	}

	public final void setLoader(ResourceReader newLoader) {
		loader = newLoader;
	}

	/**
	 * Releases and removes only the first entry with this id. Unknown ids do nothing.
	 */
	public final void release(int id) {
		for (int i = 0; i < cache.size(); i++) {
			CacheEntry entry =
					cache.elementAt(i);
			if (entry.id == id) {
				entry.anim.release();
				cache.removeElementAt(i);
				return;
			}
		}
	}
}
