/*
 * A tower with four stages that aims by sector and fires a different projectile at each stage.
 * fire starts an attack: it locks the tower, predicts the target's position and turns it into a
 * slot index; stage 0 launches at once, while stages 1 to 3 set phase to 1. draw then advances
 * phase each frame, launches the projectile on a set animation frame, and clears locked and phase
 * when the animation wraps.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

public final class TowerPlacer extends Tower
{
	/**
	 * Sector of the last aim: 0 to 11 for stages 0 and 1, and 0 to 7 for stage 2. It selects both
	 * the shoot animation (spriteBase + 2 + slotIndex) and the x,y pair in muzzleOffsets, whose
	 * rows hold 12, 12 and 8 pairs.
	 */
	int slotIndex;

	/** Lookup table with per-stage positional offsets for projectile origin */
	int[ /* stage_id */][] muzzleOffsets =
		{
		{ 0, -75, 10, -68, 18, -58, 25, -50, 26, -43, 18, -30, -3, -24, -25, -30, -33, -42, -32, -55, -26, -63, -15, -70 },
		{ 0, -85, 20, -80, 30, -73, 33, -60, 33, -41, 15, -36, 0, -35, -18, -50, -28, -45, -20, -55, -22, -72, -12, -68 },
		{ 0, -88, 22, -76, 25, -52, 22, -40, 0, -30, -20, -36, -30, -53, -25, -75 } };

	/** Progress of the current attack animation; 0 when no attack is running */
	int phase = 0;

	public TowerPlacer( final BattleScreen battle )
		{
		super( battle );
		level = 4;
		range = 150;
		towerState = 2;
		}

	@Override
	final void setup()
		{
		this.loadStats();

		// Stage picks the first animation id in set 15 and whether air targets are allowed; a
		// stage outside 0 to 3 leaves both unchanged.
		switch ( this.stage )
			{
			case 0:
				this.spriteBase = 0;
				this.targetsAir = true;
				break;

			case 1:
				this.spriteBase = 14;
				this.targetsAir = true;
				break;

			case 2:
				this.spriteBase = 28;
				this.targetsAir = false;
				break;

			case 3:
				this.spriteBase = 39;
				this.targetsAir = false;
				break;
			}

		try
			{
			if ( sprite != null )
				this.sprite = null;

			sprite = new AnimationPlayer();
			sprite.setAnimSet( BaseScene.animationCache.getAnimation( 15 ) );
			sprite.playIfChanged( spriteBase, 100 );
			}
		catch ( final Exception e )
			{
			return;
			}
		}

	@Override
	public final void draw( final GameCanvas gc )
		{
		super.draw( gc );

		switch ( this.towerState )
			{
			case 2:
				if ( sprite.wrapped )
					{
					sprite.playIfChanged( spriteBase + 1, 10000 );
					setState( 6 );
					}
				break;

			case 6:
			case 7:
				switch ( this.stage )
					{
					case 0:
						// Stage 0 fires inside fire, so here it only returns to the idle loop and
						// unlocks once a shoot animation (any id above the idle one) has finished.
						if ( sprite.animId > spriteBase + 1 && sprite.wrapped )
							{
							sprite.playIfChanged( spriteBase + 1, 10000 );
							this.locked = false;
							}
						break;

					case 1:
						// The arrow leaves on frame 1 of the looping shoot animation; turning
						// looping off lets the animation wrap once more so that phase 2 can end
						// the attack.
						if ( phase == 1 && sprite.frameIndex == 1 )
							{
							this.currentTarget.resetClock();
							int missileX = pivotX + muzzleOffsets[ stage ][ slotIndex * 2 ];
							int missileY = pivotY + 30 + muzzleOffsets[ stage ][ slotIndex * 2 + 1 ];
							final MissileSprite arrow = new MissileSprite( battle, missileX, missileY, this.currentTarget,
									slotIndex );
							arrow.enter( this, MainScreen.randomRange( power, speed ) );
							arrow.pierce = this.rollHit();
							arrow.z = 6;
							arrow.y = 10000;
							// Only a projectile that enter left in state 1 is added to the battle.
							if ( arrow.state == 1 )
								this.battle.addEntry( arrow );
							this.phase = 2;
							// stop repeating the shoot animation
							this.sprite.looping = false;
							}
						if ( phase == 2 && sprite.wrapped )
							{
							this.locked = false;
							phase = 0;
							}
						break;
					case 2:
						if ( phase == 1 && this.sprite.frameIndex == 2 )
							{
							this.currentTarget.resetClock();
							int missileX = pivotX + muzzleOffsets[ stage ][ slotIndex * 2 ];
							int missileY = pivotY + 30 + muzzleOffsets[ stage ][ slotIndex * 2 + 1 ];
							final ArcSprite missile = new ArcSprite( battle, missileX, missileY, this.currentTarget );
							missile.enter( this, MainScreen.randomRange( power, speed ) );
							missile.pierce = this.rollHit();
							missile.z = 6;
							missile.y = 10000;
							this.battle.addEntry( missile );
							this.phase = 2;
							}
						if ( phase == 2 && this.sprite.wrapped )
							{
							sprite.playIfChanged( spriteBase + ( slotIndex % 2 == 0 ? 10 : 1 ), 1000 );
							this.locked = false;
							// reset phase
							this.phase = 0;
							}
						break;
					case 3:

						// Stage 3 uses three phases: 1 waits for the wind-up to finish and starts
						// a looping shoot animation, 2 drops the bomb on frame 2, and 3 waits for
						// the wrap and returns to idle.
						if ( this.phase == 1 && this.sprite.wrapped )
							{
							// play stationary shoot animation
							sprite.playIfChanged( spriteBase + 3, 100 );
							// set to repeat
							sprite.looping = true;
							// update phase
							phase = 2;
							}
						else if ( this.phase == 2 && this.sprite.frameIndex == 2 )
							{
							this.currentTarget.resetClock();
							int missileX = pivotX;
							// The bomb starts 80 above the launch height of the other stages and
							// has no per-slot offset.
							int missileY = pivotY + 30 - 80;
							final BombSprite missile = new BombSprite( battle, missileX, missileY, this.currentTarget );
							missile.enter( this, MainScreen.randomRange( power, speed ) );
							missile.pierce = this.rollHit();
							missile.z = 6;
							missile.y = 10000;
							this.battle.addEntry( missile );
							this.phase = 3;
							}
						else if ( this.phase == 3 && this.sprite.wrapped )
							{
							sprite.playIfChanged( spriteBase + 1, 10000 );
							// unlock this structure
							this.locked = false;
							// reset phase
							this.phase = 0;
							}
						break;
					}
				break;
			}

		drawSelection( gc );
		if ( this.towerState >= 6 )
			update();
		}

	/** Starts an attack on the current target; the aiming slot is chosen from
	 * the target's predicted position. */
	@Override
	final void fire()
		{
		// soft lock this building
		this.locked = true;
		// target location at specified time
		int targetVec[] = new int[ 2 ];
		switch ( this.stage )
			{
			case 0:
			case 1:
				// predict where the target will be
				this.currentTarget.getPointAt( 150, targetVec );
				// aim at the middle of the target's height
				this.slotIndex = (int)Geometry.angleBetween( pivotX, pivotY - 20, targetVec[ 0 ], targetVec[ 1 ]
						- this.currentTarget.height / 2 );
				// offset by half a sector so each slot is centred on its direction
				this.slotIndex += 15;
				// The angle is treated as degrees from 0 to 359. For example, 350 + 15 = 365 wraps
				// to slot 0, and 44 + 15 = 59 gives 59 / 30 = slot 1, so each of the 12 slots
				// spans 30 degrees centred on a multiple of 30.
				if ( this.slotIndex >= 360 )
					this.slotIndex = 0;
				if ( this.slotIndex != 0 )
					this.slotIndex /= 30;

				if ( this.stage == 0 )
					{
					sprite.playIfChanged( spriteBase + 2 + slotIndex, 70 );
					// set to no repeat in order to disable repeated shoot action
					sprite.looping = false;
					int missileX = pivotX + muzzleOffsets[ stage ][ slotIndex * 2 ];
					int missileY = pivotY + 30 + muzzleOffsets[ stage ][ slotIndex * 2 + 1 ];
					final MissileEffect arrow = new MissileEffect( battle, missileX, missileY, this.currentTarget );
					arrow.enter( this, MainScreen.randomRange( power, speed ) );
					arrow.pierce = this.rollHit();
					arrow.z = 6;
					arrow.y = 10000;
					if ( arrow.state == 1 )
						this.battle.addEntry( arrow );
					}
				else
					{
					sprite.start( spriteBase + 2 + slotIndex, 70 );
					// set repeat
					sprite.looping = true;
					this.phase = 1;
					}
				break;

			case 2:
				// predict where the target will be
				this.currentTarget.getPointAt( 200, targetVec );
				this.slotIndex = (int)Geometry.angleBetween( pivotX - 2, pivotY - 25, targetVec[ 0 ], targetVec[ 1 ]
						- this.currentTarget.height / 2 );
				// offset
				this.slotIndex += 22;
				// Same scheme with 8 slots of 45 degrees: 337 + 22 = 359 gives 359 / 45 = 7, while
				// 338 + 22 = 360 wraps to 0.
				if ( this.slotIndex >= 360 )
					slotIndex = 0;
				if ( this.slotIndex != 0 )
					this.slotIndex /= 45;
				sprite.playIfChanged( spriteBase + 2 + slotIndex, 100 );
				this.phase = 1;
				break;

			case 3:
				// A stage 3 call while an attack is already running (phase not 0) does nothing.
				if ( this.phase == 0 )
					{
					sprite.playIfChanged( spriteBase + 2, 100 );
					sprite.looping = false;
					this.phase = 1;
					}
				break;
			}
		}
	}
