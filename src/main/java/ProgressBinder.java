public class ProgressBinder extends Controller {

    public ProgressBinder(Entity owner) {
        super(owner);
    }

    public void tick() {
        // One shot of the volley hits only while the target is alive.
        if (this.owner.target != null && this.owner.target.health > 0) {
            this.owner.target.takeDamage(
                    this.owner.stats.powerTable[this.owner.powerLevel] / this.owner.stats.subShootCount,
                    false, this.owner);
        }
    }

    public void trigger() {
        int value = 0;
        if (this.owner instanceof AnimatedUnit) {
            // A minion hits with its carrier's power per shot (integer division).
            value = this.owner.leader.stats.powerTable[this.owner.leader.powerLevel] / this.owner.leader.stats.subShootCount;
        } else if (this.owner instanceof Creep) {
            value = this.owner.stats.hitPower;
        }
        this.owner.target.takeDamage(value, false, this.owner);
    }
}
