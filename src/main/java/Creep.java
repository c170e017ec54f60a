/*
 * A creep enemy built from unit stats. It picks a target on update and plays an intro animation in
 * state 0, then switches to state 1, where lateUpdate keeps its body animation on the sequence
 * that matches the current frame value. Health grows with level once, at construction, after the
 * first target and animation pass. paint draws through the battle screen's camera offsets.
 */
import javax.microedition.lcdui.Graphics;

public class Creep extends Entity {

   public int typeId;
   public int level;

   public Creep(int typeId, int id, UnitConfig stats, int level, int startOffsetX, int startOffsetY) {
      super(id, startOffsetX, startOffsetY, startOffsetX, startOffsetY, stats);
      this.typeId = typeId;
      this.level = level;
      controller.speed = stats.speed;
      // Mode 1 Animation, so the body sprite is built from the stats sprite on first use.
      mainAnim = new Animation(stats.getSprite().getResource(), false);
      // Runs before scaleHealth, so a target is chosen and the animation positioned before health is
      // scaled.
      update();
      lateUpdate();
      scaleHealth();
      // The creep starts in the intro state that tick watches.
      state = 0;
      if (overlay != null) {
         overlay.setFlag(true);
      }
   }

   private void scaleHealth() {
      // Integer math multiplies before dividing. For example, health 100, lifeByLevel 10 and level
      // 3 gives 100 + 10*3*100/100 = 130.
      health += UnitConfig.lifeByLevel * this.level * this.health / 100;
   }

   public void paint(Graphics g) {
      // States 4 and 5 skip the body, but parts still draw whenever the creep is on screen.
      if (state != 4 && state != 5) {
         mainAnim
            .draw(
               g,
               BattleScreen.getInstance().offsetX + controller.offsetX - BattleScreen.getInstance().map.cameraX,
               BattleScreen.getInstance().offsetY + controller.offsetY - BattleScreen.getInstance().map.cameraY
            );
      }

      if (isOnScreen()) {
         drawParts(g);
      }
   }

   @Override
   public void tick() {
      super.tick();
      mainAnim.tick();
      // Leaves the intro state once a living creep's animation reaches its last frame.
      if (health > 0 && state == 0 && mainAnim.getFrame() >= mainAnim.getLength() - 1) {
         state = 1;
      }
   }

   @Override
   public void update() {
      boolean needTarget = false;
      if (target == null) {
         needTarget = true;
      } else if (target.health <= 0) {
         // When the target has died and the controller is a Walker, its timing is reset before a
         // new target is picked.
         if (controller instanceof Walker) {
            controller.resetTimes();
         }

         needTarget = true;
      }

      if (needTarget) {
         // Difficulties 0 and 1 always go for the base, and 2 may go for a turret. Any other value
         // leaves the target as it was.
         switch (BattleScreen.getInstance().difficulty) {
            case 0:
            case 1:
               target = BattleScreen.getInstance().base;
               break;
            case 2:
               boolean noTarget = true;
               int distToBase = Collision.approxDistance(
                  controller.offsetX, controller.offsetY, BattleScreen.getInstance().base.controller.offsetX, BattleScreen.getInstance().base.controller.offsetY
               );
               Entity candidate = null;

               // Keeps the last turret in list order that is alive and nearer than the base, so
               // list order decides among several qualifying turrets.
               for (int i = 0; i < BattleScreen.getInstance().turrets.size(); i++) {
                  Entity turret = (Entity)BattleScreen.getInstance().turrets.elementAt(i);
                  int distToTurret = Collision.approxDistance(controller.offsetX, controller.offsetY, turret.controller.offsetX, turret.controller.offsetY);
                  if (turret.health > 0 && distToTurret < distToBase) {
                     candidate = turret;
                     noTarget = false;
                  }
               }

               if (noTarget) {
                  target = BattleScreen.getInstance().base;
               } else {
                  target = candidate;
               }
               break;
         }
      }
   }

   @Override
   public void lateUpdate() {
      if (state == 1) {
         int fireFrameOffset = 0;
         // Maps 4, 8, 12 and 16 to one more than each; any other dirSum leaves 0.
         switch (stats.dirSum) {
            case 4:
               fireFrameOffset = 5;
               break;
            case 8:
               fireFrameOffset = 9;
               break;
            case 12:
               fireFrameOffset = 13;
               break;
            case 16:
               fireFrameOffset = 17;
         }

         // On this sequence it waits for the current run to end before restarting. Otherwise it
         // jumps at once.
         if (mainAnim.getSequence() == fireFrameOffset + frame) {
            // For dirSum 8 and frame 2, sequence 11 runs to its last frame and then the body jumps
            // to sequence 3.
            if (mainAnim.getFrame() >= mainAnim.getLength() - 1) {
               mainAnim.seekTo(1 + frame);
               if (overlay != null) {
                  overlay.seekTo(frame);
               }
            }
         } else {
            mainAnim.seekTo(1 + frame);
            if (overlay != null) {
               overlay.seekTo(frame);
            }
         }
      }
   }
}
