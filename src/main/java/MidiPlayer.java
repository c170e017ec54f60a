/*
 * Plays one bundled audio resource through a Mobile Media API Player, optionally looping it. load
 * creates the player and registers this object as its listener. play, stop and close do nothing
 * until a load has succeeded, and errors are only printed.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MidiPlayer implements PlayerListener {

   private Player player;
   private String resourcePath;
   private String mimeType;
   private boolean loop;
   public boolean playing;

   public MidiPlayer(String resourcePath, String mimeType, boolean autoLoad, boolean loop) {
      this.mimeType = mimeType;
      this.resourcePath = resourcePath;
      this.loop = loop;
      if (autoLoad) {
         load();
      }
   }

   public void load() {
      try {
         // If creation fails, player stays as it was, null on the first load, so later play and
         // stop calls are skipped.
         player = Manager.createPlayer(this.getClass().getResourceAsStream(this.resourcePath), this.mimeType);
         player.addPlayerListener(this);
      } catch (IOException e) {
         System.out.println(this.resourcePath + " load error");
      } catch (MediaException e) {
         System.out.println("can't create Audio");
      }
   }

   public void playerUpdate(Player player, String status, Object status2) {
      if (loop && status == "endOfMedia") {
         try {
            player.stop();
            player.start();
         } catch (Exception e) {
            System.out.println("Music Update error");
         }
      }
   }

   public void stop() {
      if (player != null) {
         try {
            player.stop();
            playing = false;
         } catch (MediaException e) {
            System.out.println("can't stop Audio");
         }
      }
   }

   public void play() {
      if (player != null) {
         try {
            // realize and prefetch prepare the player before it starts; playing is set only if
            // every step succeeds.
            player.realize();
            player.prefetch();
            player.stop();
            player.start();
            playing = true;
         } catch (MediaException e) {
            System.out.println("Can't play Audio");
         }
      }
   }

   public void close() {
      if (player != null) {
         // Stops first so playing is cleared, then nulls the player so it must be loaded again.
         stop();
         player.close();
         player = null;
         playing = false;
      }
   }
}
