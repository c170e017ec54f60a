public class ProgressBinder extends Controller {

    public ProgressBinder(Entity target) {
        super(target);
    }

    public void tick() {
        // One shot of the volley hits only while the target is alive.
        if (this.target.target != null && this.target.target.health > 0) {
            this.target.target.takeDamage(
                    this.target.stats.powerTable[this.target.powerLevel] / this.target.stats.subShootCount,
                    false, this.target);
        }
    }

    public void trigger() {
        int value = 0;
        if (this.target instanceof AnimatedUnit) {
            // A minion hits with its carrier's power per shot (integer division).
            value = this.target.leader.stats.powerTable[this.target.leader.powerLevel] / this.target.leader.stats.subShootCount;
        } else if (this.target instanceof Creep) {
            value = this.target.stats.hitPower;
        }
        this.target.target.takeDamage(value, false, this.target);
    }
}
