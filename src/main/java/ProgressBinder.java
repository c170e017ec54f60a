public class ProgressBinder extends Controller {

    public ProgressBinder(Entity target) {
        super(target);
    }

    public void tick() {
        // Progress is rebound only while the progress entity's count is positive.
        if (this.target.progress != null && ((Entity) this.target.progress).count > 0) {
            this.target.progress.bind(
                    this.target.mover.values[this.target.index] / this.target.mover.maxValue,
                    false, this.target);
        }
    }

    public void trigger() {
        int value = 0;
        if (this.target instanceof AnimatedUnit) {
            // Integer division: the value is 0 until the mover value reaches maxValue.
            value = this.target.unit.mover.values[this.target.unit.index] / this.target.unit.mover.maxValue;
        } else if (this.target instanceof Creep) {
            value = this.target.mover.value;
        }
        this.target.progress.bind(value, false, this.target);
    }
}
