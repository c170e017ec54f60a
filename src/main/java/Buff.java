/**
 * Applies a timed effect from a source entity to a target and undoes it when time runs out. The
 * constructor reads the duration, an optional repeat interval and the strength from config. start
 * applies the effect once and starts both clocks. update, called each frame, then repeats the
 * effect on its interval and reverts it once the duration has passed on the battle clock. Type 2
 * only deals damage and saves nothing, so reverting it does nothing.
 */
public class Buff
{
	public int buffType;
	public Entity target;
	public Entity source;
	public int duration;
	public int[] savedValues;
	public int effect;
	public int interval;
	public long startTime;
	public long lastIntervalTime;
	public boolean active;
	public boolean finished;
	public static CachedImage buffIcon;
	public static CachedImage debuffIcon;
	
	public Buff(int type, int effectOverride, Entity src, Entity tgt)
	{
		buffType = type;
		target = tgt;
		source = src;
		// The time entry holds the duration first and may hold a repeat interval second; with a
		// single entry, interval stays 0 and the effect never repeats.
		int[] timeData = Game.getInstance().config.getIntArray("buff" + buffType + ".time");
		duration = timeData[0];
		if (timeData.length > 1)
		{
			interval = timeData[1];
		}
		if (effectOverride == 0)
		{
			effect = Game.getInstance().config.getInt("buff" + buffType + ".eff");
		}
		else
		{
			effect = effectOverride;
		}
		finished = false;
	}
	
	public void start()
	{
		active = true;
		startTime = BattleScreen.getInstance().gameTime;
		apply();
		lastIntervalTime = BattleScreen.getInstance().gameTime;
	}
	
	public void update()
	{
		// Each repeat calls apply again, but the values saved by the first apply are kept, so
		// revert restores the originals.
		if (interval > 0 && BattleScreen.getInstance().gameTime >= lastIntervalTime + interval)
		{
			int[] originals = savedValues;
			apply();
			savedValues = originals;
			lastIntervalTime = BattleScreen.getInstance().gameTime;
		}
		if (BattleScreen.getInstance().gameTime >= startTime + duration)
		{
			revert();
			active = false;
			finished = true;
		}
	}
	
	private void apply()
	{
		switch (buffType)
			{
				case 0: // faster movement and reload
					savedValues = new int[2];
				savedValues[0] = target.fireRate;
				savedValues[1] = target.attackDelay;
				// Example with effect 50: fireRate 10 becomes 15 and attackDelay 30 becomes
				// 30*100/150 = 20; a repeat scales the already changed values again.
				target.fireRate = target.fireRate * (100 + effect) / 100;
				target.attackDelay = target.attackDelay * 100 / (100 + effect);
				break;
				case 1: // scaled movement speed
					savedValues = new int[1];
				savedValues[0] = target.controller.speed;
				// Speed is floored at 1; for example, effect 30 on speed 2 gives 0, which is
				// raised to 1.
				target.controller.speed = target.controller.speed * effect / 100;
				if (target.controller.speed <= 0)
				{
					target.controller.speed = 1;
				}
				break;
				case 2: // damage based on the source's power
					int unitPower = source.stats.powerTable[source.powerLevel] / source.stats.subShootCount;
				target.takeDamage(unitPower * effect / 100, false, source);
				break;
				case 3: // freeze: state 7 skips movement and combat
					savedValues = new int[1];
				savedValues[0] = target.state;
				target.state = 7;
				break;
				default:
					break;
			}
	}
	
	private void revert()
	{
		switch (buffType)
			{
				case 0:
					target.fireRate = savedValues[0];
				target.attackDelay = savedValues[1];
				break;
				case 1:
					target.controller.speed = savedValues[0];
				break;
				case 3:
					target.state = savedValues[0];
				target.controller.resetTimes();
				break;
				default:
					break;
			}
	}
}
