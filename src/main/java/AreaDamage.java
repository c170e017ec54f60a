/**
 * Deals area damage centred on the owner's position to every creep within the owner's explode
 * radius.
 */
public class AreaDamage extends Controller
{
    public AreaDamage(Entity owner)
    {
        super(owner);
    }

    public void tick()
    {
        // Per-tick damage is the power for the current level split evenly across the sub-shots,
        // using integer division.
        damageNearby(owner.stats.powerTable[owner.powerLevel] / owner.stats.subShootCount);
    }

    public void trigger()
    {
        int power = 0;

        if(owner instanceof AnimatedUnit)
        {
            // A spawned unit takes its power from its parent's level and config, not its own.
            power = owner.leader.stats.powerTable[owner.leader.powerLevel] / owner.leader.stats.subShootCount;
        }
        else if(owner instanceof Creep)
        {
            power = owner.stats.hitPower;
        }

        // Power stays 0 when the owner is neither an AnimatedUnit nor a Creep, so nearby creeps
        // are still hit but take no damage.
        damageNearby(power);
    }

    private void damageNearby(int power)
    {
        // The size is re-read on every pass, so creeps removed while damage is applied change the
        // bounds mid-loop.
        for(int i = 0; i < BattleScreen.getInstance().creeps.size(); i++)
        {
            Entity e = (Creep)BattleScreen.getInstance().creeps.elementAt(i);

            if(Collision.approxDistance(owner.controller.offsetX, owner.controller.offsetY, e.controller.offsetX, e.controller.offsetY)
               <= owner.stats.explodeRadius)
            {
                e.takeDamage(power, false, owner);
            }
        }
    }
}
