/*
 * A shrine tower that summons a single SkillUnit. setup picks the sprite base and an upgrade tier
 * from 0 to 4 using saved status counts. draw then runs a small state machine: state 2 waits for
 * the intro animation, state 5 plays the summon animation and spawns the unit when it ends, and
 * state 6 idles until summonCount is 0 again and tryReady allows another summon.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.anim.AnimationPlayer;

public class HeroStage extends KnightShrine
{
	public HeroStage( final BattleScreen battle )
		{
		super( battle );
		level = 4;
		this.hasUpgrade = 0;
		}

	@Override
	void setup()
		{
		this.loadStats();
		this.spriteBase = 0;

		try
			{
			if ( sprite != null )
				this.sprite = null;

			sprite = new AnimationPlayer();
			sprite.setAnimSet( BaseScene.animationCache.getAnimation( 21 ) );
			sprite.playIfChanged( spriteBase, 100 );
			}
		catch ( final Exception e )
			{
			}

		// Tiers are checked from the highest down, so the first status with a nonzero count
		// decides the tier even when lower ones are also set.
		if ( BaseScene.gameData.getStatus( 5090 ).getCount() > 0 )
			{
			this.hasUpgrade = 4;
			}
		else if ( BaseScene.gameData.getStatus( 5080 ).getCount() > 0 )
			{
			this.hasUpgrade = 3;
			}
		else if ( BaseScene.gameData.getStatus( 5070 ).getCount() > 0 )
			{
			this.hasUpgrade = 2;
			}
		else if ( BaseScene.gameData.getStatus( 5060 ).getCount() > 0
				|| BaseScene.gameData.getStatus( 5061 ).getCount() > 0 )
			{
			this.hasUpgrade = 1;
			}
		else
			{
			this.hasUpgrade = 0;
			}
		}

	@Override
	public final void draw( final GameCanvas gc )
		{
		switch ( this.towerState )
			{
			case 2:
				if ( this.sprite.wrapped )
					{
					// Each tier owns three consecutive animation ids after spriteBase; with base 0
					// and tier 2 the summon animation is 0 + 2 + 6 = 8 and the idle loop (+1) is
					// 7.
					this.sprite.playIfChanged( this.spriteBase + 2 + this.hasUpgrade * 3, 100 );
					this.setState( 5 );
					}
				break;
			case 5:
				if ( this.sprite.wrapped )
					{
					spawnSummon();
					this.setState( 6 );
					BattleScreen.skipFlag = false;
					}
				break;
			case 6:
				this.sprite.playIfChanged( this.spriteBase + 1 + this.hasUpgrade * 3, 10000 );
				break;
			}
		this.drawSelection( gc );
		if ( this.towerState >= 6 && this.summonCount == 0 && tryReady() )
			{
			this.sprite.playIfChanged( this.spriteBase + 2 + this.hasUpgrade * 3, 100 );
			this.setState( 5 );
			}
		else if ( this.towerState == 8 )
			drawRange( gc ); // Tampilkan rangenya
		}

	@Override
	final void nextLevel()
		{
		}

	void spawnSummon()
		{
		if ( summonCount == 0 )
			{
			final SkillUnit summon = new SkillUnit( this, this.battle );
			summon.loadStats( 960 );
			summon.loadAnimation();
			summon.state = 8;
			summon.typeId = 1001;
			this.battle.addUnit( summon ); // Masukin ke screen
			this.summonCount++; // Jadi udah di panggil
			ArcherTower.killCount = 0; 	// reset buat archer
			}
		}
	}
