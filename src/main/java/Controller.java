/**
 * Base for per-entity behaviour; the entity it drives is fixed at construction but the field stays
 * public and reassignable.
 */
public abstract class Controller {

  public Entity target;

  public Controller(Entity entity) {
    this.target = entity;
  }

  public abstract void tick();

  public abstract void trigger();

}
