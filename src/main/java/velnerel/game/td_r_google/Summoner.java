package velnerel.game.td_r_google;

/**
 * Summoner - a walker whose ability spawns a DelayedEffect at its position.
 */
public final class Summoner extends Walker {
	BattleScreen summonerBattle;

	public Summoner(BattleScreen battle) {
		this.summonerBattle = battle;
		this.width = 65;
		this.height = 65;
		this.animSetId = 40;
		this.hasAbility = true;
	}

	/**
	 * Delays the first summon by a full cooldown (±2 s) from spawn rather than allowing it at
	 * once.
	 */
	@Override
	final void loadStats(int statId) {
		super.loadStats(statId);
		this.abilityReadyAt = GameClock.elapsedTime()
				+ (this.abilityCooldown + BaseScene.mainScreen.randomRange(-2, 2)) * 1000;
	}

	/**
	 * When the ability animation finishes, starts a DelayedEffect here
	 * and returns to the state saved before the ability.
	 */
	@Override
	final void onComplete() {
		// Spawns the effect, then goes back to the saved state with its clock running.
		DelayedEffect effect = new DelayedEffect(this.summonerBattle, this);
		effect.place(this.posX, this.posY, 11, 0, 0);
		this.summonerBattle.addEntry(effect);
		this.state = this.savedState;
		resumeTimer();
	}

}
