/*
 * A one-shot effect on a creep that plays animation 0 and then animation 1. When the second one
 * finishes, it spawns a kind 97 creep on the target's path and then stops drawing.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.anim.AnimationPlayer;

public final class DelayedEffect extends TimedSprite
{
	BattleScreen owner;
	Creep target;

	double traveled;

	public DelayedEffect( final BattleScreen owner, final Creep target )
		{
		this.owner = owner;
		this.target = target;
		// The creep's travelled distance is captured at creation and passed on as the follow-up
		// creep's baseTraveled.
		this.traveled = target.traveled;
		state = 0;

		try
			{
			if ( image != null )
				image = null;

			image = new AnimationPlayer();
			image.setAnimSet( BaseScene.animationCache.getAnimation( 41 ) );
			image.playIfChanged( 0, 80 );
			}
		catch ( Exception e )
			{

			}
		}

	@Override
	final void draw( GameCanvas t )
		{
		// State 2 is terminal: nothing is drawn and case 1 is never reached again, so the creep is
		// spawned only once.
		if ( this.state != 2 )
			this.image.draw( t, this.x, this.y );
		switch ( this.state )
			{
			case 0:
				if ( this.image.wrapped )
					{
					this.image.playIfChanged( 1, 80 );

					this.state = 1;
					}
				break;

			case 1:
				if ( this.image.wrapped )
					{
					// spawn the follow-up effect on the target
					this.owner.spawnCreep( 97, this.target.pathIndex, this.target, true ).baseTraveled = this.traveled;
					this.state = 2;
					}
				break;

			default:
				break;
			}
		}
	}
