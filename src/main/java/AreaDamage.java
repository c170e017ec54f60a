/**
 * Deals area damage centred on the target's position to every creep within the target's explode
 * radius.
 */
public class AreaDamage extends Controller
{
    public AreaDamage(Entity target)
    {
        super(target);
    }

    public void tick()
    {
        // Per-tick damage is the power for the current level split evenly across the sub-shots,
        // using integer division.
        damageNearby(target.stats.powerTable[target.powerLevel] / target.stats.subShootCount);
    }

    public void trigger()
    {
        int power = 0;

        if(target instanceof AnimatedUnit)
        {
            // A spawned unit takes its power from its parent's level and config, not its own.
            power = target.leader.stats.powerTable[target.leader.powerLevel] / target.leader.stats.subShootCount;
        }
        else if(target instanceof Creep)
        {
            power = target.stats.hitPower;
        }

        // Power stays 0 when the target is neither an AnimatedUnit nor a Creep, so nearby creeps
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

            if(Collision.approxDistance(target.controller.offsetX, target.controller.offsetY, e.controller.offsetX, e.controller.offsetY)
               <= target.stats.explodeRadius)
            {
                e.takeDamage(power, false, target);
            }
        }
    }
}
