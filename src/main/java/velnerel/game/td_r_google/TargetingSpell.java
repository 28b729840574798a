/*
 * A placed trap spell. It plays an opening animation (state 10), then waits (state 0) until a
 * creep enters its ellipse, damages that one creep once, and plays the hit animation (state 1). It
 * then moves to state 2, which has no case and so is neither drawn nor updated.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

public final class TargetingSpell extends TimedSprite
{

	BattleScreen owner;
	int damage;

	public TargetingSpell( final BattleScreen owner )
		{
		this.owner = owner;
		state = 10;
		// Damage is fixed at creation from the two status totals; later changes to those statuses
		// do not affect a spell already placed.
		this.damage = BaseScene.gameData.getStatus( 12 ).getTotal()
				+ BaseScene.gameData.getStatus( 22 ).getTotal();

		try
			{
			if ( image != null )
				image = null;

			image = new AnimationPlayer();
			image.setAnimSet( BaseScene.animationCache.getAnimation( 36 ) );
			image.playIfChanged( 0, 80 );
			}
		catch ( Exception e )
			{

			}

		}

	@Override
	final void draw( GameCanvas t )
		{
		switch ( this.state )
			{
			case 0:// menunggu creep di dalam area spell
				image.draw( t, this.x, this.y );

				for ( int i = 0; i < this.owner.actors.size(); i++ )
					{
					final TimedSprite actor = (TimedSprite)this.owner.actors.get( i );

					if ( actor.z != 3 ) // Skip semua yang bukan creep
						continue;

					final Creep creep = (Creep)actor;
					if ( Geometry.isInsideEllipse( this.x, this.y - 2, 30, 20, creep.posX, creep.posY )
							&& creep.kind < 200 && creep.state <= 4 )
						{// creep inside the spell area
						this.state = 1;
						this.image.playIfChanged( 2, 80 );
						creep.takeDamage( 0, this.damage, false );
						// Only the first qualifying creep in actors order is hit; breaking here
						// keeps one spell from damaging several creeps in the same frame.
						break;
						}
					}
				break;

			case 1:// Afterspell
				image.draw( t, this.x, this.y );
				if ( image.wrapped )
					{

					this.state = 2;

					}
				break;

			case 10:// Buka spellnya
				image.draw( t, this.x, this.y );
				if ( image.wrapped )
					{
					this.image.playIfChanged( 1, 80 );

					this.state = 0;
					}
				break;
			}
		}

	}
