/**
 * A Mover whose begin, step and end hooks all do nothing.
 */
public class IdleState extends Mover {

    public IdleState(Entity entity) {
        super(entity);
    }

    public void begin() {
    }

    public void step() {
    }

    public void end() {
    }
}
