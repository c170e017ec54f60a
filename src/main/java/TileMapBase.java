/*
 * Loads a layered tile map from resource files and draws it, either layer by layer or through an
 * off-screen camera buffer that scrolls one tile at a time. All positions use 16-pixel tiles.
 * loadMap reads the tile info file into Tile objects, then one grid of tile indexes per layer, and
 * has tiles with a part set build their parts. setCamera fixes the view and, with buffering on,
 * fills a buffer one tile larger than the view on every side. drawScrolled treats that buffer as a
 * ring: when spx or spy reach a full tile, scrollBuffer moves the wrap origin and redraws only the
 * exposed row or column, and the buffer is copied to the screen in up to four clipped pieces.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Base class for all tile-based maps.
*/
public abstract class TileMapBase
{
	public int layerCount;	/** Number of levels for the map */
	
	public CachedImage tileSheet;
	
	public int mapTileWidth;
	public int mapTileHeight;
	public int mapPixelWidth;
	public int mapPixelHeight;
	/**
	 * Tile indexes per layer, as [layer][row][column]; each value indexes tiles.
	 */
	public short[][][] mapLayers; 
	public int viewWidth, viewHeight;	/** The size of the viewing area of the map */

	/**
	 * Map pixel position of the top-left of the view, set by setCamera.
	 */
	public int cameraX, cameraY;
	
	public TileCacheEntry[] tileCache;	/** Tile Cache */
	
	public String mapPath;
	public String mapName;
	/**
	 * One Tile per tile info entry, indexed by the values in mapLayers.
	 */
	public Tile[] tiles;
	
	////-----------------------------Camera Buffer----------------------------------
	private int stepSize;
	/**
	 * Reset by clear; initCameraBuffer computes its start position in locals of the same names
	 * instead.
	 */
	private int sbx, sby;
	public boolean loaded;
	public boolean useBuffer;
	/**
	 * Ring buffer of the map around the view; scrollX and scrollY mark where its logical top-left
	 * sits, so scrolling moves that origin instead of copying pixels.
	 */
	public Image cameraBuffer;
	public Graphics bufferGraphics;
	/**
	 * View size plus a one-tile margin on each side, e.g. a 176-pixel view gives 208.
	 */
	public int bufferWidth, bufferHeight;
	/**
	 * Camera offset within the current tile, 0 to 15 after initCameraBuffer; drawScrolled scrolls
	 * the buffer once either reaches 16 or -16.
	 */
	public int spx, spy;
	/**
	 * Kept between 0 and the buffer size minus 16 in 16-pixel steps; scrollBuffer wraps them.
	 */
	public int scrollX, scrollY;
	//----------------------------------------------------------------------------
	public static final int[] flipTable = new int[2];
	static {
		flipTable[0] = 0;
		flipTable[1] = 1;
	}

	/**
	* Creates a new TileMap from the given map layer files, tile info file and tileset.
	* @param mapFileNames names of the map layer files
	* @param tileInfoFileName name of the tile info file
	* @param tileSheetPath name of the tileset
	*/
	public TileMapBase(String[] mapFileNames, String tileInfoFileName, String tileSheetPath, int bufferStep, boolean useBuffer) {
		loadMap(mapFileNames, tileInfoFileName, tileSheetPath, bufferStep, useBuffer);
	}

	public void loadMap(String[] mapFileName, String tileInfoFileName, String tileSheetName, int bufferStep, boolean useBuffer) {
		this.useBuffer = useBuffer;
		stepSize = bufferStep;
		// The tile sheet must be loaded before initTiles, since each Tile is built with it.
		tileSheet = CachedImage.load(tileSheetName, true);
		mapPath = tileInfoFileName;
		// mapName drops the first 5 characters (4 without a leading slash) and the last 4, e.g.
		// "/abc/town.bin" gives "town".
		if (mapPath.startsWith("/"))
			mapName = mapPath.substring(5, mapPath.length()-4);
		else
			mapName = mapPath.substring(4, mapPath.length()-4);

		initTiles(tileInfoFileName);

		// One layer per file name; an empty array gives no layers.
		layerCount = mapFileName.length;
		mapLayers = new short[layerCount][][];
		for (int i = 0; i < layerCount; i++) {
			// Each readMapFile call overwrites mapTileWidth and mapTileHeight, so the loops below
			// use the size of the last layer read and all layers are expected to match.
			mapLayers[i] = readMapFile("/" + mapFileName[i]);
			System.out.println("inited map: mapFileName[i]");
		}

		// The 1024-entry cache is allocated once and kept when a map is loaded again.
		if (tileCache == null) {
			tileCache = new TileCacheEntry[1024];
		}
		for (int lay = 0; lay < layerCount; ++lay) {
			for (int y1 = 0; y1 < mapTileHeight; ++y1) {
				for (int x1 = 0; x1 < mapTileWidth; ++x1) {
					// createParts runs for every cell whose tile has a non-zero part set id, so a
					// tile used in several cells is asked several times.
					if ((tiles[tileAt(lay, x1, y1)].getPartSetId() != 0)) {
						tiles[tileAt(lay, x1, y1)].createParts();
					}
				}
			}
		}
	}

	/**
	* Sets the camera on the Map
	* @param x int The new x position in pixels
	* @param y int The new y position in pixels
	* @param w int new Width in pixels
	* @param h int new Height in pixels
	*/
	public void setCamera(int x, int y, int w, int h) {
		cameraX = x; cameraY = y;
		// Rounds down to whole tiles, e.g. w = 180 gives 176.
		viewWidth = w / 16 * 16;
		viewHeight = h / 16 * 16;
		System.out.println("initCamera0:"+cameraX+","+cameraY);
		if (useBuffer) {
			initCameraBuffer();
		}
	}

	/**
	 * Initialize Camera Buffer with corresponding Map region
	 */
	private void initCameraBuffer() {
		// setCamera has already rounded the view to whole tiles, so these remainders are zero on
		// that path and the buffer gets one spare tile on each side; a view that is not
		// tile-aligned would get two.
		int rx = viewWidth % 16;
		int ry = viewHeight % 16;
		if (rx == 0) {
			bufferWidth = (viewWidth / 16 + 2) * 16;
		} else {
			bufferWidth = (viewWidth / 16 + 4) * 16;
		}
		if (ry == 0) {
			bufferHeight = (viewHeight / 16 + 2) * 16;
		} else {
			bufferHeight = (viewHeight / 16 + 4) * 16;
		}
		cameraBuffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = cameraBuffer.getGraphics();
		// Cleared to black first; cells outside the map are never drawn by drawLayer, so they stay
		// black.
		bufferGraphics.setColor(0);
		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
		scrollX = 0; scrollY = 0;
		// Offset of the camera within its tile, e.g. cameraX = 40 gives spx = 8.
		spx = cameraX - cameraX / 16 * 16;
		spy = cameraY - cameraY / 16 * 16;
		// Map position held at buffer pixel 0: the camera's tile minus the margin, e.g. cameraX =
		// 40 with a 16-pixel margin gives 16.
		int sbx = cameraX / 16 * 16 - (bufferWidth - viewWidth) / 2;
		sbx = sbx / 16 * 16;
		int sby = cameraY / 16 * 16 - (bufferHeight - viewHeight) / 2;
		sby = sby / 16 * 16;

		System.out.println("initCamera:"+cameraX+","+cameraY);
		System.out.println("initBuffer:"+sbx+","+sby+","+bufferWidth+","+bufferHeight);

		for (int lay = 0; lay < layerCount; ++lay) {
			// Fills the whole buffer from sbx, sby with scroll origin 0, so buffer pixel (0,0)
			// holds that map point.
			drawLayer(bufferGraphics, lay, sbx, sby, bufferWidth, bufferHeight, 0, 0);
		}
	}

	/**
	 * Initilises the tiles of this map
	 * @param path tile info Path
	 */
	private void initTiles(String path) {
		short[][] tileInfos = readTileInfo(path);
		tiles = new Tile[tileInfos.length];
		for (short i = 0; i < tileInfos.length; ++i) {
			// Each Tile gets its index and entries 0 to 3 and 11 of its 12-short record.
			tiles[i] = new Tile(this, tileSheet, i, tileInfos[i][0], tileInfos[i][1], tileInfos[i][2], tileInfos[i][3], tileInfos[i][11]);
		}
	}

	/**
	 * clear this map
	 */
	public void clear() {
		sbx = 0; sby = 0;
		loaded = false;
		// Unloads every cached tile image and empties the slots but keeps the array; mapLayers and
		// the buffer are dropped, so loadMap and setCamera must run again before drawing.
		if (tileCache != null) {
			for (int i = 0; i < tileCache.length; ++i) {
				if (tileCache[i] != null && tileCache[i].image != null) {
					tileCache[i].image = CachedImage.unload(tileCache[i].image);
				}
				if (tileCache[i] != null) {
					tileCache[i] = null;
				}
			}
		}
		mapLayers = null;
		cameraBuffer = null;
		System.out.println("Map cleared");
	}

	/**
	 * TileInfoFile:
	 *         size (int),
	 *         then size entries of 12 shorts each.
	 */
	private short[][] readTileInfo(String path) {
		short[][] tileInfos = null;
		// Prefixes "/" here, whereas readMapFile expects the caller to have added it.
		InputStream is = this.getClass().getResourceAsStream("/"+path);
		System.out.println("loading Tile : /"+path);
		DataInputStream dis = new DataInputStream(is);
		// Returns null if the count can't be read and a partly filled array if the stream ends
		// early; the exception is only printed.
		try {
			int size = dis.readInt();
			tileInfos = new short[size][12];
			for(int i=0; i<size; i++) {
				for(int j=0; j<12; j++) {
					tileInfos[i][j] = dis.readShort();
				}
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("tileInfo load error...");
			e.printStackTrace();
		}
		return tileInfos;
	}

	/**
	 * MapFile:
	 *         byte mapTileHeight,
	 *         byte mapTileWidth,
	 *         then mapTileHeight rows of mapTileWidth shorts.
	 */
	private short[][] readMapFile(String path) {
		short[][] mapArray = null;
		InputStream is = this.getClass().getResourceAsStream(path);
		DataInputStream dis = new DataInputStream(is);
		try {
			// Sizes are signed bytes, so a layer holds at most 127 tiles per side; the byte loop
			// counters below rely on that too.
			this.mapTileHeight = dis.readByte();
			this.mapTileWidth = dis.readByte();
			this.mapPixelHeight = this.mapTileHeight * 16;
			this.mapPixelWidth = this.mapTileWidth * 16;
			System.out.println("Init Map Data:mapTileWidth="+this.mapTileWidth+",mapPixelWidth="+this.mapPixelWidth);
			System.out.println("Init Map Data:mapTileHeight="+this.mapTileHeight+",mapPixelHeight="+this.mapPixelHeight);
			// Rows first, so mapArray[y][x] matches tileAt.
			mapArray = new short[mapTileHeight][mapTileWidth];
			for(byte y=0; y<mapTileHeight; y++) {
				for(byte x=0; x<mapTileWidth; x++) {
					mapArray[y][x] = dis.readShort();
				}
			}
			dis.close();
		} catch(Exception e) {
			System.out.println("mapArray load error: "+path);
			e.printStackTrace();
		}
		return mapArray;
	}


	/**
	* Returns the value of the tileIndex at a given map cell position.
	* @param layer int The map-level to query (zero-based).
	* @param x int The column in cells
	* @param y int The row in cells
	* @return The value stored at the given map cell.
	*/
	public int tileAt(int layer, int x, int y) {
		// Throws ArrayIndexOutOfBoundsException for cells outside the map; drawLayer clamps its
		// range first.
		return mapLayers[layer][y][x];
	}

	/**
	* Draws a single map cell; implemented by subclasses.
	*
	* @param x int The column in cells
	* @param y int The row in cells
	*/
	public abstract boolean drawCell(Graphics g, int cellIndex, int x, int y, int xPos, int yPos, int xPosUpLeft, int yPosUpLeft, boolean flipH, boolean flipV);

	/**
	* Draws one layer of this map
	* @param g Graphics Draw context
	*/
	public void drawLayer(Graphics g, int lay, int scx, int scy, int vw, int vh, int xPosUpLeft, int yPosUpLeft) {
		// Calculate exact positions:
		int posx = (scx) / 16;
		int posy = (scy) / 16;
		// End column and row are exclusive: scx = 16 with vw = 208 covers columns 1 to 13.
		int wtiles = (scx + vw) / 16;
		int htiles = (scy + vh) / 16;

		// Clamped to the map, so parts of the area beyond the map are skipped and left as they
		// were.
		if (posx < 0) posx = 0;
		if (posy < 0) posy = 0;
		if (wtiles > mapTileWidth) wtiles = mapTileWidth;
		if (htiles > mapTileHeight) htiles = mapTileHeight;

		for (int y1 = posy; y1 < htiles; ++y1) {
			for (int x1 = posx; x1 < wtiles; ++x1) {
				// Destination pixel is map position minus the area origin plus where the area
				// starts on g, e.g. x1 = 1, scx = 16, xPosUpLeft = 0 gives dx = 0.
				int dx = x1 * 16 - scx + xPosUpLeft;
				int dy = y1 * 16 - scy + yPosUpLeft;
				if ((tiles[tileAt(lay, x1, y1)].getPartSetId() != 0)) {
					tiles[tileAt(lay, x1, y1)].draw(g, x1, y1, dx, dy, xPosUpLeft, yPosUpLeft, vw, vh);
				} else { 
					// Cells with part set id 0 are painted black only on layer 0, so upper layers
					// let the lower ones show through.
					if (lay == 0) {
						g.setClip(xPosUpLeft, yPosUpLeft, vw, vh);
						g.setColor(0);
						g.fillRect(dx, dy, 16, 16);
					}
				}
			}
		}
	}


	public void drawScrolled(Graphics g, int x, int y) {
		int heading = 0;
		// Vertical wrap runs before horizontal; each axis scrolls at most one tile per call, and
		// the offset is reset to 0 rather than reduced by 16, e.g. spy = 18 becomes 0.
		if (spy >= 16) {
			heading = 2;
			spy = 0;
		} else if (spy <= -16){
			heading = 1;
			spy = 0;
		}
		if (heading != 0) {
			scrollBuffer((byte)heading);
		}

		heading = 0;
		if (spx >= 16) {
			heading = 4;
			spx = 0;
		} else if (spx <= -16){
			heading = 3;
			spx = 0;
		}
		
		if (heading != 0) {
			scrollBuffer((byte)heading);
		}
		// Screen position of the buffer's logical top-left: the view origin minus the margin and
		// the sub-tile offset.
		int px1=x - (bufferWidth - viewWidth) / 2 - spx, 
			py1=y - (bufferHeight - viewHeight) / 2 - spy;
		// # 0
		int windx = x, windy = y, windw = (bufferWidth - scrollX) - (bufferWidth - viewWidth) / 2 - spx, windh = bufferHeight - scrollY - (bufferHeight - viewHeight) / 2 - spy;
		// Piece 0 shows the buffer from the scroll origin to its right and bottom edges, clipped
		// to the view; with bufferWidth 208, viewWidth 176, scrollX 32, spx 4 and x 0 it is 156
		// wide and piece 1 fills the other 20.
		if (windx < x) windx = x;
		if (windy < y) windy = y;
		if (windw > viewWidth) windw = viewWidth;
		if (windh > viewHeight) windh = viewHeight;
		g.setClip(windx, windy, windw, windh);
		// Both branches draw the whole buffer unchanged; drawRegion with transform 0 is used when
		// CachedImage.flipImages is set.
		if (CachedImage.flipImages) {
			g.drawRegion(cameraBuffer, 0, 0, cameraBuffer.getWidth(), cameraBuffer.getHeight(), 0,
				px1 - scrollX, 
				py1 - scrollY, 0);
		} else {
			g.drawImage(cameraBuffer, 
				px1 - scrollX, 
				py1 - scrollY, 0);
		}


		// # 1
		windx = x + (bufferWidth - scrollX) - (bufferWidth - viewWidth) / 2 - spx; 
		// Piece 1 shows buffer columns 0 to scrollX, placed right of piece 0 at px1 + bufferWidth
		// - scrollX.
		windy = y;
		windw = scrollX - (bufferWidth - viewWidth) / 2 + spx; 
		windh = bufferHeight - scrollY - (bufferHeight - viewHeight) / 2 - spy;
		if (windx < x) windx = x;
		if (windy < y) windy = y;
		if (windw > viewWidth) windw = viewWidth;
		if (windh > viewHeight) windh = viewHeight;
		g.setClip(windx, windy, windw, windh);
		if (CachedImage.flipImages) {
			g.drawRegion(cameraBuffer, 0, 0, cameraBuffer.getWidth(), cameraBuffer.getHeight(), 0,
				px1 + (bufferWidth - scrollX), 
				py1 - scrollY, 0);
		} else {
			g.drawImage(cameraBuffer, 
				px1 + (bufferWidth - scrollX), 
				py1 - scrollY, 0);
		}
		
		// # 2
		windx = x; 
		// Piece 2 is the rows wrapped below piece 0, over the same columns.
		windy = y + (bufferHeight - scrollY) - (bufferHeight - viewHeight) / 2 - spy;
		windw = bufferWidth - scrollX - (bufferWidth - viewWidth) / 2 - spx;
		windh = scrollY - (bufferHeight - viewHeight) / 2 + spy;
		if (windx < x) windx = x;
		if (windy < y) windy = y;
		if (windw > viewWidth) windw = viewWidth;
		if (windh > viewHeight) windh = viewHeight;
		g.setClip(windx, windy, windw, windh);

		if (CachedImage.flipImages) {
		g.drawRegion(cameraBuffer, 0, 0, cameraBuffer.getWidth(), cameraBuffer.getHeight(), 0,
			px1 - scrollX, 
			py1 + (bufferHeight - scrollY), 0);
		} else {
		g.drawImage(cameraBuffer, 
			px1 - scrollX, 
			py1 + (bufferHeight - scrollY), 0);
		}
		// # 3
		windx = x + (bufferWidth - scrollX) - (bufferWidth - viewWidth) / 2 - spx; 
		// Piece 3 is the corner wrapped on both axes.
		windy = y + (bufferHeight - scrollY) - (bufferHeight - viewHeight) / 2 - spy;
		windw = scrollX - (bufferWidth - viewWidth) / 2 + spx; 
		windh = scrollY - (bufferHeight - viewHeight) / 2 + spy;
		if (windx < x) windx = x;
		if (windy < y) windy = y;
		if (windw > viewWidth) windw = viewWidth;
		if (windh > viewHeight) windh = viewHeight;
		g.setClip(windx, windy, windw, windh);
		if (CachedImage.flipImages) {
		g.drawRegion(cameraBuffer, 0, 0, cameraBuffer.getWidth(), cameraBuffer.getHeight(), 0,
			px1 + (bufferWidth - scrollX), 
			py1 + (bufferHeight - scrollY), 0);
		} else {
		g.drawImage(cameraBuffer, 
			px1 + (bufferWidth - scrollX), 
			py1 + (bufferHeight - scrollY), 0);
		}
	}

	/**
	 * Moves the ring origin one tile and redraws the row or column that now holds new map data: 1
	 * is up, 2 down, 3 left, and any other value right.
	 */
	void scrollBuffer(byte direction) {
		int py1, px2, bx, by, bsy, bsx;
		int px1, py2, psx1, psx2, psy1, psy2;
		// force scroll the buffer and redraw the exposed row or column.
		if (direction == 1) {
			scrollY -= 16;
			if (scrollY < 0) { 
			   scrollY = bufferHeight - 16;
			}
			// For rows, bx and by are the map x at buffer column 0 and at column scrollX, and px2,
			// px1 the row's map y; the row is split at scrollX into widths scrollX and bufferWidth
			// - scrollX.
			bx = (cameraX - spx - (bufferWidth - viewWidth) / 2 + (bufferWidth - scrollX)) / 16 * 16;
			by = (cameraX - spx - (bufferWidth - viewWidth) / 2) / 16 * 16;
			// The top buffer row: the camera's tile minus the margin.
			px2 = ((cameraY / 16 * 16 + 16) - (bufferHeight - viewHeight) / 2 - 16)/ 16 * 16;
			px1 = ((cameraY / 16 * 16 + 16) - (bufferHeight - viewHeight) / 2 - 16 )/ 16 * 16;
			bsy = scrollX;
			bsx = bufferWidth - scrollX;
			psy1 = 16;
			psy2 = 16;
			psx2 = 0;
			psx1 = scrollX; 
			py2 = scrollY;
			py1 = scrollY;
		} else if (direction == 2) {
			bx = (cameraX - spx - (bufferWidth - viewWidth) / 2 + (bufferWidth - scrollX)) / 16 * 16;
			by = (cameraX - spx - (bufferWidth - viewWidth) / 2) / 16 * 16;
			// The bottom buffer row: the camera's tile plus the view height minus one tile plus
			// the margin.
			px2 = (cameraY / 16 * 16 + viewHeight - 16 + (bufferHeight - viewHeight) / 2) / 16 * 16;
			px1 = (cameraY / 16 * 16 + viewHeight - 16 + (bufferHeight - viewHeight) / 2) / 16 * 16;
			bsy = scrollX;
			bsx = bufferWidth - scrollX;
			psy1 = 16;
			psy2 = 16;
			psx2 = 0;
			psx1 = scrollX;
			py2 = scrollY;
			py1 = scrollY;
			scrollY += 16;
			if (scrollY >= bufferHeight) {
				scrollY = 0;
			}
		} else if (direction == 3) {
			scrollX -= 16;
			if (scrollX < 0) {
				scrollX = bufferWidth - 16;
			}
			// For columns the roles swap: one map x, with px2 and px1 the map y at buffer row 0
			// and at row scrollY, split into heights scrollY and bufferHeight - scrollY.
			bx = (cameraX / 16 * 16 + 16 - (bufferWidth - viewWidth) / 2 - 16) / 16 * 16; 
			by = bx;
			px2 = (cameraY - spy - (bufferHeight - viewHeight) / 2 + (bufferHeight - scrollY) ) / 16 * 16; 
			px1 = (cameraY - spy - (bufferHeight - viewHeight) / 2) / 16 * 16;
			bsy = 16;
			bsx = 16;
			psy1 = scrollY;
			psy2 = bufferHeight - scrollY;
			psx2 = scrollX;
			psx1 = scrollX;
			py2 = 0;
			py1 = scrollY;
		} else {
			bx = (cameraX +viewWidth - 16+ (bufferWidth - viewWidth) / 2) / 16 * 16;
			by = bx;
			px2 = (cameraY - spy - (bufferHeight - viewHeight) / 2 + (bufferHeight - scrollY) ) / 16 * 16; 
			px1 = (cameraY - spy - (bufferHeight - viewHeight) / 2) / 16 * 16;
			bsy = 16;
			bsx = 16;
			psy1 = scrollY;
			psy2 = bufferHeight - scrollY;
			psx2 = scrollX;
			psx1 = scrollX;
			py2 = 0;
			py1 = scrollY;


			scrollX += 16;
			if (scrollX >= bufferWidth) {
				scrollX = 0;
			}
		}
		// Two strips per layer, one on each side of the wrap seam; a strip of width or height 0,
		// as when scrollX is 0, draws no cells.
		for (int lay = 0; lay < layerCount; ++lay) {
			drawLayer(bufferGraphics, lay, bx, px2, bsy, psy1, psx2, py2);
			drawLayer(bufferGraphics, lay, by, px1, bsx, psy2, psx1, py1);
		}
	}

	/**
	 * Empty here; a subclass can override it.
	 */
	public void update()
	{
	}
}
