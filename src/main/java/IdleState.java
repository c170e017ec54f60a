/**
 * State that does nothing on enter, update or exit.
 */
public class IdleState extends Mover {

    public IdleState(Entity entity) {
        super(entity);
    }

    public void onEnter() {
    }

    public void onUpdate() {
    }

    public void onExit() {
    }
}
