/*
 * Tracks a level-like count that never rises above limit, together with a per-step stride, a value
 * and an extra number. While BattleScreen.isSpecialMode is set, getCount and getTotal report 0.
 * Only value, limit, count and extra are saved, in that order; stride is not saved and must be set
 * again after read.
 */
package velnerel.game.td_r_google;

import velnerel.lib.RecordStore;

public final class StatusRecord {
	private int value = 0;
	private int count = 0;
	private int limit = 0;
	private int stride = 0;
	private int extra = 0;

	final int getCount() {
		int countValue = 0;
		if (BattleScreen.isSpecialMode) {
		} else {
			countValue = this.count;
		}
		return countValue;
	}

	final int getTotal() {
		int totalValue;
		if (BattleScreen.isSpecialMode) {
			totalValue = 0;
		} else {
			totalValue = this.stride * this.count;
		}
		return totalValue;
	}

	final int getMaxTotal() {
		// The next count is capped at limit and is not affected by special mode; for example,
		// stride 50 and limit 3 give 150 at count 2, and still 150 at count 3.
		int nextCount = this.count + 1;
		if (this.limit < nextCount) {
			nextCount = this.limit;
		}
		return nextCount * this.stride;
	}

	final int getLimit() {
		return this.limit;
	}

	final int getExtra() {
		return this.extra;
	}

	final void setExtra(int extra) {
		this.extra = extra;
	}

	final int getStride() {
		return this.stride;
	}

	final void setStride(int stride) {
		this.stride = stride;
	}

	final void init(int value, int limit, int stride) {
		this.value = value;
		this.count = 0;
		this.limit = limit;
		this.stride = stride;
	}

	final void advance() {
		this.count += 1;
		// The count stays at limit once it gets there.
		if (this.count > this.limit) {
			this.count = this.limit;
		}
	}

	final void setCountToOne() {
		this.count = 1;
		// With a limit of 0, the count ends at 0 instead of 1.
		if (count < 0) {
			this.count = 0;
		} else {
			if (this.count > this.limit) this.count = this.limit;
		}
	}

	final void setLimit(int limit) {
		// Negative limits become 0; count is not lowered to match.
		this.limit = limit;
		if (this.limit < 0) {
			this.limit = 0;
		}
	}

	final int getValue() {
		return this.value;
	}

	public final boolean write(RecordStore recordStore) {
		recordStore.writeInt(this.value);
		recordStore.writeInt(this.limit);
		recordStore.writeInt(this.count);
		recordStore.writeInt(this.extra);
		// Both write and read return false whatever happens.
		return false;
	}

	public final boolean read(RecordStore recordStore) {
		this.value = recordStore.readInt();
		this.limit = recordStore.readInt();
		this.count = recordStore.readInt();
		this.extra = recordStore.readInt();
		return false;
	}
}
