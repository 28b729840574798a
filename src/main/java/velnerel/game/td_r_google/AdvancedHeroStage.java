/*
 * A HeroStage variant that uses a later block of animation ids and its own status checks to choose
 * the upgrade tier. It summons an AdvancedSkillUnit loaded with stats 970 instead of the base
 * SkillUnit. The state machine inherited in HeroStage.draw decides when the animation ids set here
 * and spawnSummon are used.
 */
package velnerel.game.td_r_google;

import velnerel.lib.anim.AnimationPlayer;

public final class AdvancedHeroStage extends HeroStage
{
	public AdvancedHeroStage( final BattleScreen battle )
		{
		super( battle );
		this.hasUpgrade = 0;
		}

	@Override
	final void setup()
		{
		this.loadStats();
		// Base 15 shifts every id that HeroStage.draw computes; with hasUpgrade 4 the idle loop is
		// 15 + 1 + 12 = 28.
		this.spriteBase = 15;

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
		// Upgrade check
		if ( BaseScene.gameData.getStatus( 5091 ).getCount() > 0 )
			{
			this.hasUpgrade = 4;
			}
		else if ( BaseScene.gameData.getStatus( 5081 ).getCount() > 0 )
			{
			this.hasUpgrade = 3;
			}
		else if ( BaseScene.gameData.getStatus( 5071 ).getCount() > 0 )
			{
			this.hasUpgrade = 2;
			}
		else if ( BaseScene.gameData.getStatus( 5062 ).getCount() > 0
				|| BaseScene.gameData.getStatus( 5063 ).getCount() > 0 )
			{
			this.hasUpgrade = 1;
			}
		else
			{
			this.hasUpgrade = 0;
			}
		}

	@Override
	final void spawnSummon()
		{
		if ( summonCount == 0 )
			{
			final AdvancedSkillUnit summon = new AdvancedSkillUnit( this, this.battle );
			summon.loadStats( 970 );
			summon.loadAnimation();
			summon.state = 8;
			summon.typeId = 1002;
			this.battle.addUnit( summon );
			this.summonCount++;
			ArcherTower.killCount = 0; 	// reset buat archer
			}
		}
	}
