/**
 * Base for per-entity behaviour; the entity it drives, its owner, is fixed at construction but the
 * field stays public and reassignable.
 */
public abstract class Controller {

  public Entity owner;

  public Controller(Entity entity) {
    this.owner = entity;
  }

  public abstract void tick();

  public abstract void trigger();

}
