/*
 * Binds a scene to an action id; fire passes the id to the owner's setLayer and does nothing when
 * there is no owner.
 */
package velnerel.game.td_r_google;

public final class ClickAction {
    BaseScene owner;
    public int actionId;
    
    public ClickAction(BaseScene owner, int actionId) {
        this.owner = owner;
        this.actionId = actionId;
    }
    
    public final void fire() {
        if (this.owner != null) {
            this.owner.setLayer(this.actionId);
        }
    }
}
