/**
 * Holds one unit type's settings, read in the constructor from a ResourceTable under the given key
 * prefix. Many pixel values (half-size, speed, radii, explosion radius, life bounds, ammo offsets)
 * are stored at half their configured value. Ranges and lists shared by all types live in static
 * fields and are read only by the first instance that finds them unset. Life, price and update
 * time are derived from base values and the player's skills and can be recomputed; sprites and
 * images load on first request and can be released.
 */
public class UnitConfig
{
	public static int powerMin;
	public static int powerMax;
	public static int shootSpeedMin;
	public static int shootSpeedMax;
	public static int radiusRangeMin;
	public static int radiusRangeMax;
	public String key;
	public int level;
	public String displayName;
	public int halfWidth;
	public int halfHeight;
	public String imagePath;
	public String maskPath;
	public String shadowPath;
	public String shadowMaskPath;
	public int openLevel;
	public int speed;
	public int hitPower;
	public int finalPrice;
	public int basePrice;
	public int recycleValue;
	public int[] pricePowerTable;
	public int[] priceShootSpeedTable;
	public int[] priceRadiusTable;
	private Animation sprite;
	private Animation shadowSprite;
	public int shadowWidth;
	public int shadowHeight;
	public int life;
	public int baseLife;
	public int lifeMin;
	public int lifeMax;
	public int[] powerTable;
	public int[] radiusMinTable;
	public int[] radiusMaxTable;
	public int explodeCount;
	public boolean hasShoot;
	public int[] shootData;
	public int subShootCount;
	public int subShootSpeed;
	public boolean hasAmmo;
	public String ammoName;
	public boolean ammoFlag1;
	public boolean ammoFlag2;
	public boolean ammoFlag3;
	public int ammoLimit;
	public int[][][] ammoPositions;
	private CachedImage nameImage;
	private CachedImage icon;
	public int unitMove;
	public int unitDamage;
	public int explodeRadius;
	public int dirSum;
	public int specialIndex;
	public static String[] specialNames = null;
	public static int lifeByLevel = 0;
	public int finalUpdateTime;
	public int defaultUpdateTime;
	
	public UnitConfig(String key, int level, ResourceTable config)
	{
		this.key = key;
		this.level = level;
		if (specialNames == null)
		{
			specialNames = config.getStringArray("attackers.special");
		}
		String special = config.getString(key + ".special");
		// specialIndex is the 1-based position of this unit's special name in the shared list, or
		// 0 when it has none or no match; for example, a match at index 1 gives 2.
		for (int i = 0; i < specialNames.length; i++)
		{
			if (special != null && special.equals(specialNames[i]))
			{
				specialIndex = i + 1;
				break;
			}
		}
		if (powerMax == 0)
		{
			int[] value = config.getIntArray("powerRange");
			powerMin = value[0];
			powerMax = value[1];
			value = config.getIntArray("shootSpeedRange");
			shootSpeedMin = value[0];
			shootSpeedMax = value[1];
			value = config.getIntArray("radiusRange");
			radiusRangeMin = value[0];
			radiusRangeMax = value[1];
		}
		displayName = config.getString(key + ".name");
		String[] file = config.getStringArray(key + ".file");
		imagePath = "/" + file[0];
		maskPath = "/" + file[1];
		int[] v = config.getIntArray(key + ".life");
		baseLife = v[0];
		// Needs baseLife set first; for example, baseLife 200 with a skill-3 effect of 25 gives
		// life 250.
		computeLife();
		lifeMin = v[1];
		lifeMax = v[2];
		lifeMin = lifeMin / 2;
		lifeMax = lifeMax / 2;
		if (lifeByLevel == 0)
		{
			lifeByLevel = config.getInt("attacker.lifeByLevel");
		}
		if (defaultUpdateTime == 0)
		{
			defaultUpdateTime = config.getInt("defenders.updateTime");
		}
		computeUpdateTime();
		int[] size = config.getIntArray(this.key + ".size");
		// A width of -1 selects the default 32 by 32 size, already halved to 16.
		if (size[0] == -1)
		{
			halfWidth = 16;
			halfHeight = 16;
		}
		else
		{
			this.halfWidth = size[0];
			this.halfHeight = size[1];
			this.halfWidth = this.halfWidth / 2;
			this.halfHeight = this.halfHeight / 2;
		}
		String[] shadow = config.getStringArray(key + ".shadow");
		shadowPath = "/" + shadow[0];
		shadowMaskPath = "/" + shadow[1];
		// The shadow entry holds two image paths, then width and height as text; parseInt throws
		// NumberFormatException if these are not whole numbers.
		shadowWidth = Integer.parseInt(shadow[2]);
		shadowHeight = Integer.parseInt(shadow[3]);
		openLevel = config.getInt(key + ".open");
		basePrice = config.getInt(key + ".price");
		computePrice();
		pricePowerTable = config.getIntArray(key + ".pricePower");
		priceShootSpeedTable = config.getIntArray(key + ".priceShootSpeed");
		priceRadiusTable = config.getIntArray(key + ".priceRadius");
		speed = config.getInt(this.key + ".speed");
		speed = speed / 2;
		hitPower = config.getInt(this.key + ".hitPower");
		unitMove = config.getInt(this.key + ".unitMove");
		unitDamage = config.getInt(this.key + ".unitDamage");
		recycleValue = config.getInt(key + ".recycle");
		if (unitDamage == -1)
		{
			unitDamage = 0;
		}
		powerTable = config.getIntArray(key + ".power");
		radiusMinTable = config.getIntArray(key + ".radiusMin");
		radiusMaxTable = config.getIntArray(key + ".radiusMax");
		for (int i = 0; i < radiusMinTable.length; i++)
		{
			radiusMinTable[i] = radiusMinTable[i] / 2;
		}
		for (int i = 0; i < radiusMaxTable.length; i++)
		{
			radiusMaxTable[i] = radiusMaxTable[i] / 2;
		}
		shootData = config.getIntArray(key + ".shoot");
		// A first shoot value of -1 marks a unit that does not shoot.
		if (shootData[0] == -1)
		{
			hasShoot = false;
		}
		else
		{
			hasShoot = true;
		}
		explodeCount = config.getInt(key + ".explode");
		if (explodeCount < 1)
		{
			explodeCount = 1;
		}
		explodeRadius = config.getInt(key + ".explodeRadius");
		explodeRadius = explodeRadius / 2;
		int[] subShoot = config.getIntArray(key + ".subShoot");
		// Without a shot, subShootCount stays 0, so any ammo position table below gets no rows.
		if (hasShoot)
		{
			subShootCount = subShoot[0];
			subShootSpeed = subShoot[1];
		}
		dirSum = config.getInt(key + ".dirSum");
		if (key.startsWith("ammo"))
		{
			int v2 = config.getInt(key + ".dirSumR2");
			if (v2 != -1)
			{
				dirSum = v2;
			}
		}
		else
		{
			int v2 = config.getInt(this.key + ".dirSumR2");
			if (v2 != -1)
			{
				dirSum = v2;
			}
		}
		// dirSum falls back to 8 when both it and the dirSumR2 override are -1.
		if (dirSum == -1)
		{
			dirSum = 8;
		}
		String[] ammo = config.getStringArray(this.key + ".ammo");
		// The ammo entry counts as present when it has more than one string: name, two flags,
		// limit and a third flag sit at indices 0 to 4, so it needs five entries.
		if (ammo.length > 1)
		{
			hasAmmo = true;
			ammoName = ammo[0];
			if (ammo[1].equals("true"))
			{
				ammoFlag1 = true;
			}
			else
			{
				ammoFlag1 = false;
			}
			if (ammo[2].equals("true"))
			{
				ammoFlag2 = true;
			}
			else
			{
				ammoFlag2 = false;
			}
			if (ammo[4].equals("true"))
			{
				ammoFlag3 = true;
				ammoFlag3 = false;
			}
			else
			{
				ammoFlag3 = false;
			}
			ammoLimit = Integer.parseInt(ammo[3]);
			// Indexed by sub-shot, direction and x/y, with one ammoPos<i> entry per sub-shot.
			ammoPositions = new int[subShootCount] [8] [2];
			for (int i = 0; i < ammoPositions.length; i++)
			{
				int[] position = config.getIntArray(key + ".ammoPos" + i);
				ammoPositions[i] [0] [0] = position[0];
				ammoPositions[i] [0] [1] = position[1];
				ammoPositions[i] [0] [0] = ammoPositions[i] [0] [0] / 2;
				ammoPositions[i] [0] [1] = ammoPositions[i] [0] [1] / 2;
				// With 4 directions, each offset is the previous one rotated 90 degrees, leaving
				// slots 4 to 7 at zero. Otherwise the first two come from config and each later
				// slot rotates the one two before it, so slots 2, 4 and 6 follow from slot 0, and
				// 3, 5 and 7 from slot 1.
				if (dirSum == 4)
				{
					for (int j = 1; j < 4; j++)
					{
						int[] pos = Collision.rotate(ammoPositions[i] [j - 1] [0], ammoPositions[i] [j - 1] [1], 90);
						ammoPositions[i] [j] [0] = pos[0];
						ammoPositions[i] [j] [1] = pos[1];
					}
				}
				else
				{
					ammoPositions[i] [1] [0] = position[2];
					ammoPositions[i] [1] [1] = position[3];
					ammoPositions[i] [1] [0] = ammoPositions[i] [1] [0] / 2;
					ammoPositions[i] [1] [1] = ammoPositions[i] [1] [1] / 2;
					for (int j = 2; j < 8; j++)
					{
						int[] pos = Collision.rotate(ammoPositions[i] [j - 2] [0], ammoPositions[i] [j - 2] [1], 90);
						ammoPositions[i] [j] [0] = pos[0];
						ammoPositions[i] [j] [1] = pos[1];
					}
				}
			}
		}
		else
		{
			hasAmmo = false;
		}
	}
	
	public void computeUpdateTime()
	{
		// Skills come in groups of three per level: level 0 uses skill 6 for price and 7 for
		// update time, and level 1 uses 9 and 10. Only defenders with that skill learned are
		// affected; for example, 1000 less 20 percent gives 800.
		if (key.startsWith("defender") && Game.getInstance().skills[7 + level * 3].level > 0)
		{
			finalUpdateTime = defaultUpdateTime * (100 - Game.getInstance().skills[7 + level * 3].eff0Value) / 100;
		}
		else
		{
			finalUpdateTime = defaultUpdateTime;
		}
	}
	
	public void computeLife()
	{
		// Defenders always take the skill-3 life bonus, remnants only once that skill has a level,
		// and other types keep baseLife.
		if (key.startsWith("defender") || (key.startsWith("remnant") && Game.getInstance().skills[3].level > 0))
		{
			life = baseLife * (100 + Game.getInstance().skills[3].eff0Value) / 100;
		}
		else
		{
			life = baseLife;
		}
	}
	
	public void computePrice()
	{
		if (key.startsWith("defender") && Game.getInstance().skills[6 + level * 3].level > 0)
		{
			// For example, basePrice 300 with an effect of 10 gives 270.
			finalPrice = basePrice * (100 - Game.getInstance().skills[6 + level * 3].eff0Value) / 100;
		}
		else
		{
			finalPrice = basePrice;
		}
	}
	
	public Animation getSprite()
	{
		// Loaded on first call; releaseSprites nulls it, so the next call loads it again.
		if (sprite == null)
		{
			sprite = new Animation(imagePath, maskPath, false);
		}
		return sprite;
	}
	
	public void releaseSprites()
	{
		if (sprite != null)
		{
			sprite.release();
			sprite = null;
		}
		if (shadowSprite != null)
		{
			shadowSprite.release();
			shadowSprite = null;
		}
	}
	
	public CachedImage getNameImage()
	{
		if (nameImage == null)
		{
			nameImage = CachedImage.load(key + "Name.png", false);
		}
		return nameImage;
	}
	
	public void reloadIcon()
	{
		if (icon != null)
		{
			icon = CachedImage.unload(icon);
		}
	}
	
	public Animation getShadowSprite()
	{
		boolean hasShadow = true;
		// Defender, attacker and ammo keys have no shadow and get null; other types load the
		// shadow on first call.
		if (key.startsWith("defender"))
		{
			hasShadow = false;
		}
		if (key.startsWith("attacker"))
		{
			hasShadow = false;
		}
		if (key.startsWith("ammo"))
		{
			hasShadow = false;
		}
		if (hasShadow)
		{
			if (shadowSprite == null)
			{
				shadowSprite = new Animation(shadowPath, shadowMaskPath, false);
			}
			return shadowSprite;
		}
		else
		{
			return null;
		}
	}
}
