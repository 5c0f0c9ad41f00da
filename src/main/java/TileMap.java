/*
 * Manages a staggered hex map: its tileset, level layout, unit roster, drawing, scrolling and cell
 * queries. The constructor reads the role table. loadTileset must run before loadLevelLayout,
 * because placing objects and deriving the blocked cells use the tileset's step counts, footprint
 * masks and solid flags. loadUnits then needs the per-cell arrays that the layout allocates. All
 * per-cell data lives in flat row-major arrays indexed row * cols + col, and odd rows are drawn
 * half a tile to the right. Each paint call draws terrain, then objects and units, and finally
 * calls update, which either advances a smooth scroll or ticks every unit and resolves path
 * contacts through the static path vectors.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hex map manager.
 * Loads tileset graphics, level layouts and unit data.
 * Handles map rendering, scrolling, terrain queries and unit lifecycle.
 */
public class TileMap {
    // --- Tile/cell state constants ---
    public static final byte EMPTY          = -128;
    public static final byte FLAG_TWO        = 2;

    // --- Hex grid directions ---
    public static final byte DIR_NW          = 0;
    /**
     * Opposite pairs are NW/SE (0/1) and SW/NE (2/3), as oppositeDir maps them. On an even row, NW
     * and SW reach column col - 1; on an odd row, NE and SE reach column col + 1.
     */
    public static final byte DIR_NE          = 3;
    public static final byte DIR_SW          = 2;
    public static final byte DIR_SE          = 1;

    // --- Terrain kind identifiers ---
    public static final byte TERRAIN_ROAD    = 1;
    /**
     * These match the tileKind values that loadTileset decodes from the tile flag bits: 0 when no
     * kind bit is set, otherwise 1 to 4.
     */
    public static final byte TERRAIN_GRASS   = 0;
    public static final byte TERRAIN_WATER   = 2;
    public static final byte TERRAIN_SAND    = 1;
    public static final byte TERRAIN_ROCK    = 3;
    public static final byte TERRAIN_SNOW    = 4;

    // --- Unit facing directions ---
    public static final byte FACING_NONE     = 0;
    public static final byte FACING_LEFT     = 2;
    public static final byte FACING_RIGHT    = 1;
    public static final byte FACING_UP       = 2;
    public static final byte FACING_DOWN     = 3;
    public static final byte FACING_BACK     = 3;

    // --- Unit alignment types ---
    public static final byte UNIT_PLAYER     = 1;
    public static final byte UNIT_NEUTRAL    = 0;
    public static final byte UNIT_ENEMY      = 2;
    public static final byte UNIT_BUILDING   = 4;
    public static final byte UNIT_NONE       = 0;

    /**
     * Per-cell marker flag. paint draws canvas.markerImage over any nonzero cell, and loadUnits
     * zeroes the whole array.
     */
    public byte[] overlay;
    /**
     * Cycles 0, 1, 2, 3 and back to 0, one step per non-scrolling update.
     */
    public static byte animPhase;
    /**
     * Row count of the tileset sheet; together with sheetCols it fixes the size of cellImages and
     * imageCount.
     */
    private byte sheetRows;
    public short[][] tileGrid;
    private SpriteSheet effectSheet;
    private byte sheetCols;
    /**
     * Per-cell static blocking. loadLevelLayout sets it from object footprint masks, from void
     * terrain (-1) and from solid tile types; units are not included.
     */
    public boolean[] blocked;
    /**
     * Per tile type, bit 1 of the tileset flags; isCellOccupied reads it.
     */
    private byte[] occupied;
    /**
     * Per object image, horizontal anchor offset that drawTile subtracts from the cell's x.
     */
    private byte[] offsetX;
    /**
     * Per object image, vertical anchor offset that drawTile subtracts from the cell's y.
     */
    private byte[] offsetY;
    /**
     * Per object image, regionWidth * regionHeight bytes in mask-row order; a value of 1 marks a
     * cell that the object blocks.
     */
    private byte[][] maskData;
    /**
     * Per cell. It holds EMPTY, a nonnegative object image index placed by the layout, or a
     * negative value whose absolute value is a unit uid, as drawTile and drawGrid read it.
     */
    public byte[] objectIds;
    /**
     * Per object image; paint passes it as the draw lift of any unit standing in that object's
     * cell.
     */
    public byte[] imageDelay;
    /**
     * Per object image, the number of SW steps taken after the SE steps to go from the anchor cell
     * to the footprint mask's origin.
     */
    private byte[] moveStepsBack;
    /**
     * Per object image, the number of SE steps taken first from the anchor cell toward the
     * footprint mask's origin.
     */
    private byte[] moveStepsForward;
    private byte[] regionHeight;
    private byte[] regionWidth;
    /**
     * The viewport fields are only written by setViewport, and paint resets them to the full
     * screen at the end of every frame.
     */
    public int viewX;
    public int viewY;
    public int viewHeight;
    public int viewWidth;
    /**
     * Pixel position of the map origin on screen; it is negative when the view has moved right or
     * down into the map.
     */
    public int scrollX;
    public int scrollY;
    /**
     * The three path vectors are cleared at the start of each non-scrolling update and filled
     * while units tick. pathTargets and pathUnits must stay aligned by index, because a match in
     * pathTargets selects the unit at the same index in pathUnits.
     */
    static Vector pathTargets;
    static Vector pathUnits;
    /**
     * Toggles between 0 and 1 on each non-scrolling update.
     */
    public static byte animTick;
    public Vector units;
    /**
     * Per tile type, bit 6 of the tileset flags; loadLevelLayout copies it into blocked for cells
     * not already blocked.
     */
    private boolean[] solidType;
    /**
     * Per tile type, the index in cellImages that drawOverlay draws.
     */
    private byte[] overlayIndex;
    /**
     * sheetCols * sheetRows stored as a byte. It is the upper bound for tile types in terrainKind
     * and for cell indexes in drawOverlay.
     */
    public byte imageCount;
    private byte[] altIndex;
    /**
     * Per tile type, a terrain kind from 0 to 4 decoded from the flag bits; findMove and scanCell
     * use it.
     */
    private byte[] tileKind;
    GameCanvas canvas;
    static Vector pathQueue;
    /**
     * Per tile type, bit 0 of the tileset flags; isCellWalkable and drawGrid read it.
     */
    private byte[] walkable;
    /**
     * Whole-map terrain picture produced by buildMapImage; unloadImages drops it.
     */
    public Image mapImage;
    /**
     * Object images decoded by loadTile, indexed by object id as stored in objectIds.
     */
    public Image[] tileImages;
    /**
     * Tileset sheet cut into tileWidth by tileHeight pieces, indexed row * sheetCols + col.
     */
    private Image[] cellImages;
    /**
     * Per role, the icon loaded from the role image name plus "t.png"; an entry stays null when
     * that file fails to load.
     */
    public Image[] iconImages;
    /**
     * Maps a role image name to its loaded sheet, so units of the same role share one Image.
     */
    public Hashtable imageCache;
    /**
     * Sheet split into an 8 by 4 grid; drawGrid draws its object and unit markers from it.
     */
    public SpriteSheet buildSheet;
    /**
     * Sheet split into a 4 by 2 grid; drawGrid draws its terrain markers from it.
     */
    private SpriteSheet groundSheet;
    public boolean dirty;
    /**
     * Flipped at the end of every drawGrid call, so the player's marker appears on alternate calls
     * only.
     */
    private boolean blinkPhase;
    /**
     * While true, update only moves the scroll toward its target and skips unit ticks and
     * animation counters.
     */
    public boolean scrolling;
    /**
     * When set, paint skips terrain and object images but still draws units and the selected unit.
     */
    public boolean hideTiles;
    /**
     * One-frame flag. While it is set, paint skips terrain on the first two and last two visible
     * rows, then clears the flag.
     */
    public boolean wrapEdges;
    /**
     * Per-cell terrain byte. The low six bits are the tile type, bit 6 hides the tile in paint,
     * and -1 marks a void cell.
     */
    public byte[] terrain;
    public byte rows;
    public byte cols;
    /**
     * Per-update scroll step in pixels; scrollToCell always sets it to +5 or -5.
     */
    private byte scrollStepX;
    private byte scrollStepY;
    /**
     * Scroll position that update moves toward, and snaps to exactly when the next step would
     * reach or pass it.
     */
    private int targetScrollX;
    private int targetScrollY;
    /**
     * Static registry of live units, keyed by the decimal string of each uid. It is shared by
     * every TileMap and is cleared only by resetLevel.
     */
    public static Hashtable unitsById = new Hashtable();
    /**
     * This and the role arrays below are indexed by role id, in the order they appear in role.bin.
     */
    public String[] datFiles;
    public String[] imageNames;
    public byte[] unitIds;
    public byte[] roleHp;
    public byte[] roleSpeed;
    /**
     * Per role, an unsigned byte from role.bin that loadUnits copies into each unit's offsetX.
     */
    public short[] unitFrames;
    /**
     * Unit whose typeId is 6, found by resetLevel before the registry is cleared; it is passed to
     * MapUnit.load for every unit.
     */
    private MapUnit startUnit;
    public static String[] roleNames;
    /**
     * When set, paint draws this unit at the cursor cell, and its offsetX becomes the lift for any
     * unit in that cell.
     */
    public MapUnit selectedUnit;
    public byte cursorCol;
    public byte cursorRow;
    public byte tileHeight;
    public byte tileWidth;

    static {
        pathQueue = new Vector();
        pathTargets = new Vector();
        pathUnits = new Vector();
    }

    /**
     * Reads /res/role.bin: a short role count, then for each role a name, an image name and a data
     * file name as UTF strings, followed by an hp byte, a speed byte and an unsigned frame byte.
     * Any failure is logged and swallowed, leaving the arrays partly filled.
     */
    public TileMap(GameCanvas gameCanvas) throws Exception {
        this.canvas = gameCanvas;
        this.units = new Vector(5);
        try {
            this.imageCache = new Hashtable();
            final DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(this.getClass(),"/res/role.bin"));
            final short roleCount = dataInputStream.readShort();
            this.iconImages = new Image[roleCount];
            TileMap.roleNames = new String[roleCount];
            this.imageNames = new String[roleCount];
            this.datFiles = new String[roleCount];
            this.roleHp = new byte[roleCount];
            this.roleSpeed = new byte[roleCount];
            this.unitFrames = new short[roleCount];
            for (int i = 0; i < roleCount; ++i) {
                TileMap.roleNames[i] = dataInputStream.readUTF();
                // The UTF name must still be read so the stream stays aligned. The stored name is
                // replaced from GameText.characterNames, which therefore needs at least roleCount
                // entries.
                TileMap.roleNames[i] = GameText.characterNames[i];
                this.imageNames[i] = dataInputStream.readUTF();
                this.datFiles[i] = dataInputStream.readUTF();
                this.roleHp[i] = dataInputStream.readByte();
                this.roleSpeed[i] = dataInputStream.readByte();
                this.unitFrames[i] = (short)dataInputStream.readUnsignedByte();
            }
            dataInputStream.close();
            this.groundSheet = new SpriteSheet("/res/sground.png", 4, 2);
            this.buildSheet = new SpriteSheet("/res/sbuild.png", 8, 4);
        }
        catch (Exception ex) {
            Main.logError(ex);
            ex.printStackTrace();
        }
    }

    public static void ignoreError(final Exception ex) {
        ex.toString();
    }

    /**
     * Requires the arrays from loadLevelLayout. It clears unit placement and the registry but
     * keeps the layout's static objects.
     */
    public void resetLevel() {
        for (int i = 0; i < this.unitIds.length; ++i) {
            this.unitIds[i] = EMPTY;
            // Negative entries are unit references and are cleared. EMPTY is itself negative and
            // simply stays EMPTY, and nonnegative object indexes survive.
            if (this.objectIds[i] < 0) {
                this.objectIds[i] = EMPTY;
            }
        }
        this.units.removeAllElements();
        // This lookup runs before unitsById is cleared, so it finds a unit from the previously
        // loaded set, or null on the first load.
        this.startUnit = this.findUnitByType((byte)6);
        TileMap.unitsById.clear();
    }

    /**
     * Drops the level's images and per-cell arrays, and releases the sprite image of every unit
     * still in the registry. loadLevelLayout must run again before any cell query or paint.
     */
    public void unloadImages() {
        this.mapImage = null;
        this.imageCache.clear();
        for (int i = 0; i < this.iconImages.length; ++i) {
            this.iconImages[i] = null;
        }
        this.unitIds = null;
        this.objectIds = null;
        this.blocked = null;
        this.terrain = null;
        this.overlay = null;
        final Enumeration keys = TileMap.unitsById.keys();
        while (keys.hasMoreElements()) {
            final MapUnit mapUnit = (MapUnit)TileMap.unitsById.get(keys.nextElement());
            if (mapUnit.sprite != null) {
                mapUnit.sprite.releaseImage();
            }
        }
    }

    /**
     * Drops the tileset-derived data. loadTileset must run again before loadLevelLayout, which
     * reads the step counts, masks and solid flags.
     */
    public void releaseBuffers() {
        this.solidType = null;
        this.overlayIndex = null;
        this.altIndex = null;
        this.tileImages = null;
        this.moveStepsBack = null;
        this.moveStepsForward = null;
        this.offsetX = null;
        this.offsetY = null;
        this.maskData = null;
        this.regionWidth = null;
        this.regionHeight = null;
        this.imageDelay = null;
        this.cellImages = null;
    }

    /**
     * Object record layout: an int byte count followed by the PNG bytes, then seven single bytes
     * (back steps, forward steps, x offset, y offset, mask width, mask height, lift), then the
     * mask. For example, width 3 and height 2 are followed by 6 mask bytes.
     */
    private void loadTile(final DataInputStream dataInputStream, final int index) throws Exception {
        final byte[] imageBytes = readBytes(dataInputStream, dataInputStream.readInt());
        this.tileImages[index] = Image.createImage(imageBytes, 0, imageBytes.length);
        this.moveStepsBack[index] = dataInputStream.readByte();
        this.moveStepsForward[index] = dataInputStream.readByte();
        this.offsetX[index] = dataInputStream.readByte();
        this.offsetY[index] = dataInputStream.readByte();
        this.regionWidth[index] = dataInputStream.readByte();
        this.regionHeight[index] = dataInputStream.readByte();
        this.imageDelay[index] = dataInputStream.readByte();
        this.maskData[index] = readBytes(dataInputStream, this.regionWidth[index] * this.regionHeight[index]);
    }

    /**
     * readFully blocks until all length bytes have arrived and throws if the stream ends first; a
     * length of 0 yields an empty array.
     */
    public static final byte[] readBytes(final DataInputStream dataInputStream, final int length) throws Exception {
        final byte[] bytes = new byte[length];
        dataInputStream.readFully(bytes, 0, length);
        return bytes;
    }

    /**
     * Layout file format: a byte level count, then for each level a byte cols, a byte rows, cols *
     * rows terrain bytes, an int object count, the object ids, columns and rows as three byte
     * arrays, a short role count and that many role bytes. Levels before the requested one are
     * skipped, and reading stops after it. Errors are printed and swallowed.
     */
    public void loadLevelLayout(final String path, final int level, final boolean unused) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(this.getClass(), path));
            final byte levelCount = dataInputStream.readByte();
            for (int i = 0; i < levelCount; ++i) {
                // cols and rows are overwritten for every level passed, so they hold the requested
                // level's size once the loop breaks.
                this.cols = dataInputStream.readByte();
                this.rows = dataInputStream.readByte();
                if (i == level) {
                    this.unitIds = new byte[this.cols * this.rows];
                    this.overlay = new byte[this.cols * this.rows];
                    this.terrain = readBytes(dataInputStream, this.cols * this.rows);
                    this.objectIds = new byte[this.cols * this.rows];
                    final int objectCount = dataInputStream.readInt();
                    this.blocked = new boolean[this.cols * this.rows];
                    if (objectCount > 0) {
                        final byte[] objects = readBytes(dataInputStream, objectCount);
                        final byte[] objectCols = readBytes(dataInputStream, objectCount);
                        final byte[] objectRows = readBytes(dataInputStream, objectCount);
                        for (int j = 0; j < this.objectIds.length; ++j) {
                            this.objectIds[j] = EMPTY;
                        }
                        for (int k = 0; k < objectCount; ++k) {
                            // The object's image is recorded only at its anchor cell; the loops
                            // below mark its whole footprint in blocked.
                            this.objectIds[objectRows[k] * this.cols + objectCols[k]] = objects[k];
                            byte row = objectRows[k];
                            byte col = objectCols[k];
                            // Walks from the anchor to the mask origin: first moveStepsForward
                            // steps SE, then moveStepsBack steps SW. For example, from (3,4) two
                            // SE steps give (3,5) then (4,6), and one SW step then gives (3,7).
                            for (int l = 0; l < this.moveStepsForward[objects[k]]; ++l) {
                                final byte[] neighborCell = this.neighborCell(col, row, DIR_SE);
                                if (neighborCell != null) {
                                    col = neighborCell[0];
                                    row = neighborCell[1];
                                }
                            }
                            for (int l = 0; l < this.moveStepsBack[objects[k]]; ++l) {
                                final byte[] neighborCell = this.neighborCell(col, row, DIR_SW);
                                col = neighborCell[0];
                                row = neighborCell[1];
                            }
                            final byte maskWidth = this.regionWidth[objects[k]];
                            final byte maskHeight = this.regionHeight[objects[k]];
                            int startCol = col;
                            // Mask columns run NE from each row start, and each new mask row
                            // starts one NW step further on. For example, from origin (3,7) a 2 by
                            // 2 mask covers (3,7) and (4,6), then (3,6) and (3,5). Footprint cells
                            // outside the map are ignored.
                            for (int maskRow = 0; maskRow < maskHeight; ++maskRow) {
                                final int startRow = row - maskRow;
                                int cellRow = startRow;
                                int cellCol = startCol;
                                for (int maskCol = 0; maskCol < maskWidth; ++maskCol) {
                                    if (this.maskData[objects[k]][maskRow * maskWidth + maskCol] == 1 && cellCol >= 0 && cellCol < this.cols && cellRow >= 0 && cellRow < this.rows) {
                                        this.blocked[cellRow * this.cols + cellCol] = true;
                                    }
                                    if (cellRow % 2 != 0) {
                                        ++cellCol;
                                    }
                                    --cellRow;
                                }
                                if (startRow % 2 == 0) {
                                    --startCol;
                                }
                            }
                        }
                    }
                    // Runs after the footprints, so object blocking is never undone. A void cell
                    // without an object becomes blocked, and a raw tile value inside solidType's
                    // range takes that type's solid flag.
                    for (int cell = 0; cell < this.cols * this.rows; ++cell) {
                        final byte tile = this.terrain[cell];
                        if (tile == -1 && !this.blocked[cell] && this.objectIds[cell] == EMPTY) {
                            this.blocked[cell] = true;
                        }
                        else if (tile >= 0 && tile < this.solidType.length && !this.blocked[cell]) {
                            this.blocked[cell] = this.solidType[tile];
                        }
                    }
                    // Each listed role's sheet is loaded only once into imageCache, a failed load
                    // is printed and skipped, and a missing icon is ignored.
                    final short roleCount = dataInputStream.readShort();
                    for (int j = 0; j < roleCount; ++j) {
                        final byte role = dataInputStream.readByte();
                        if (this.imageCache.get(this.imageNames[role]) == null) {
                            try {
                                final Image image = Image.createImage("/res/" + this.imageNames[role] + ".png");
                                this.imageCache.put(this.imageNames[role], image);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        try {
                            this.iconImages[role] = Image.createImage("/res/" + this.imageNames[role] + "t.png");
                        }
                        catch (Exception ex) {}
                    }
                    break;
                }
                // Skips a level that was not requested: its terrain, three bytes per object and
                // its role list, all sized from the counts just read.
                dataInputStream.skip(this.cols * this.rows);
                final int objectCount = dataInputStream.readInt();
                if (objectCount > 0) {
                    dataInputStream.skip(objectCount * 3);
                }
                dataInputStream.skip(dataInputStream.readShort());
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tileset format: an int byte count and the sheet PNG, then tile width, tile height, sheet
     * columns and sheet rows, then a byte tile count and per-type arrays for overlay index,
     * alternate index and flags. A byte object count and that many loadTile records follow, then
     * two trailing bytes. Errors are printed and swallowed.
     */
    public void loadTileset(final GameCanvas canvas, final String path) throws Exception {
        this.canvas = canvas;
        try {
            final DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(this.getClass(), path));
            final byte[] sheetBytes = readBytes(dataInputStream, dataInputStream.readInt());
            final Image image = Image.createImage(sheetBytes, 0, sheetBytes.length);
            this.tileWidth = dataInputStream.readByte();
            this.tileHeight = dataInputStream.readByte();
            this.sheetCols = dataInputStream.readByte();
            this.sheetRows = dataInputStream.readByte();
            this.cellImages = new Image[this.sheetCols * this.sheetRows];
            // The byte cast limits the usable cell count to 127.
            this.imageCount = (byte)(this.sheetCols * this.sheetRows);
            for (int i = 0; i < this.sheetRows; ++i) {
                for (int j = 0; j < this.sheetCols; ++j) {
                    this.cellImages[i * this.sheetCols + j] = Image.createImage(image, j * this.tileWidth, i * this.tileHeight, this.tileWidth, this.tileHeight, 0);
                }
            }
            final byte tileCount = dataInputStream.readByte();
            this.overlayIndex = readBytes(dataInputStream, tileCount);
            this.altIndex = readBytes(dataInputStream, tileCount);
            this.solidType = new boolean[tileCount];
            this.tileKind = new byte[tileCount];
            this.occupied = new byte[tileCount];
            this.walkable = new byte[tileCount];
            final byte[] flags = readBytes(dataInputStream, tileCount);
            for (int k = 0; k < tileCount; ++k) {
                // Bit flags, lowest first: walkable, occupied, four tile-kind bits, solid.
                this.walkable[k] = (byte)(flags[k] & 1);
                flags[k] >>= 1;
                this.occupied[k] = (byte)(flags[k] & 1);
                flags[k] >>= 1;
                final byte kind4 = (byte)(flags[k] & 1);
                flags[k] >>= 1;
                final byte kind3 = (byte)(flags[k] & 1);
                flags[k] >>= 1;
                final byte kind2 = (byte)(flags[k] & 1);
                flags[k] >>= 1;
                final byte kind1 = (byte)(flags[k] & 1);
                flags[k] >>= 1;
                this.solidType[k] = (flags[k] & 1) == 1;
                // The lowest kind bit that is set decides the kind, and the value stays 0 (grass)
                // when none is set. For example, flags 0x4C set bits 2, 3 and 6, which gives kind
                // 4, solid, not walkable and not occupied.
                if (kind4 == 1) {
                    this.tileKind[k] = 4;
                }
                else if (kind3 == 1) {
                    this.tileKind[k] = 3;
                }
                else if (kind2 == 1) {
                    this.tileKind[k] = 2;
                }
                else if (kind1 == 1) {
                    this.tileKind[k] = 1;
                }
            }
            final byte objectCount = dataInputStream.readByte();
            this.tileImages = new Image[objectCount];
            this.moveStepsBack = new byte[objectCount];
            this.moveStepsForward = new byte[objectCount];
            this.offsetX = new byte[objectCount];
            this.offsetY = new byte[objectCount];
            this.maskData = new byte[objectCount][];
            this.regionWidth = new byte[objectCount];
            this.regionHeight = new byte[objectCount];
            this.imageDelay = new byte[objectCount];
            for (int l = 0; l < objectCount; ++l) {
                this.loadTile(dataInputStream, l);
            }
            // The two trailing bytes are consumed without being stored.
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requires loadLevelLayout, since it zeroes overlay and places units on the level's grid. The
     * stream holds a byte unit count, then role, column and row arrays, then for each unit a type
     * byte followed by whatever MapUnit.load reads. Text is passed to MapUnit.load only when
     * withText is set.
     */
    public void loadUnits(final DataInputStream dataInputStream, final boolean restore, final boolean unused, final boolean withText) throws Exception {
        GameText gameText = new GameText(GameCanvas.textData);
        if (!withText) {
            gameText = null;
        }
        this.resetLevel();
        final byte unitCount = dataInputStream.readByte();
        for (int length = this.overlay.length, i = 0; i < length; ++i) {
            this.overlay[i] = 0;
        }
        // Reset before the units load, and used afterward to size MapUnit.cellFree; with no units,
        // cellFree keeps its previous array.
        MapUnit.maxRequired = 0;
        if (unitCount > 0) {
            final byte[] roles = readBytes(dataInputStream, unitCount);
            final byte[] unitCols = readBytes(dataInputStream, unitCount);
            final byte[] unitRows = readBytes(dataInputStream, unitCount);
            for (int j = 0; j < unitCount; ++j) {
                final byte unitType = dataInputStream.readByte();
                final byte role = roles[j];
                final MapUnit mapUnit = new MapUnit(this, (byte)j, role);
                // The sprite shares the role's cached sheet, so it depends on loadLevelLayout
                // having listed this role.
                mapUnit.sprite = new AnimationPlayer("/res/" + this.datFiles[role] + ".dat", (Image)this.imageCache.get(this.imageNames[role]));
                mapUnit.hp = this.roleHp[role];
                mapUnit.speed = this.roleSpeed[role];
                mapUnit.cellXShort = unitCols[j];
                mapUnit.cellYShort = unitRows[j];
                mapUnit.offsetX = this.unitFrames[role];
                mapUnit.setActive(true);
                mapUnit.unitType = unitType;
                // MapUnit.load reads the rest of this unit's record from the same stream, so the
                // units must be read in file order.
                MapUnit.load(mapUnit, dataInputStream, restore, this.startUnit, gameText);
                // If more than one unit has type 0, the last one loaded becomes the player.
                if (mapUnit.unitType == 0) {
                    this.canvas.playerUnit = mapUnit;
                }
                TileMap.unitsById.put("" + mapUnit.uid, mapUnit);
            }
            MapUnit.cellFree = new boolean[MapUnit.maxRequired];
        }
    }

    /**
     * Opens a resource, loads its units with text enabled, then closes the stream.
     */
    public void loadUnitsFrom(final String path, final boolean restore) throws Exception {
        final DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(this.getClass(), path));
        this.loadUnits(dataInputStream, restore, true, true);
        dataInputStream.close();
    }

    /**
     * While scrolling, each axis moves one step toward its target and snaps to it when the next
     * step would reach or pass it. For example, with scrollX 0, target 12 and step 5 the values
     * are 5, 10, then 12. Otherwise every registered unit ticks in Hashtable order, and the first
     * queued path cell is checked against the other units' target cells.
     */
    public void update() {
        if (this.scrolling) {
            boolean doneX = false;
            boolean doneY = false;
            if (this.scrollStepX >= 0) {
                if (this.scrollX + this.scrollStepX >= this.targetScrollX) {
                    doneX = true;
                    this.scrollX = this.targetScrollX;
                }
                else {
                    this.scrollX += this.scrollStepX;
                }
            }
            else if (this.scrollX + this.scrollStepX <= this.targetScrollX) {
                doneX = true;
                this.scrollX = this.targetScrollX;
            }
            else {
                this.scrollX += this.scrollStepX;
            }
            if (this.scrollStepY >= 0) {
                if (this.scrollY + this.scrollStepY >= this.targetScrollY) {
                    doneY = true;
                    this.scrollY = this.targetScrollY;
                }
                else {
                    this.scrollY += this.scrollStepY;
                }
            }
            else if (this.scrollY + this.scrollStepY <= this.targetScrollY) {
                doneY = true;
                this.scrollY = this.targetScrollY;
            }
            else {
                this.scrollY += this.scrollStepY;
            }
            if (doneX && doneY) {
                this.scrolling = false;
            }
            // Scrolling frames return here without ticking units or advancing the animation
            // counters.
            return;
        }
        TileMap.pathQueue.removeAllElements();
        TileMap.pathTargets.removeAllElements();
        TileMap.pathUnits.removeAllElements();
        final Enumeration keys = TileMap.unitsById.keys();
        while (keys.hasMoreElements()) {
            final MapUnit mapUnit = (MapUnit)TileMap.unitsById.get(keys.nextElement());
            if (mapUnit != null) {
                mapUnit.tick();
            }
        }
        byte[] target = null;
        int index = 0;
        if (TileMap.pathQueue.size() != 0) {
            target = (byte[])TileMap.pathQueue.elementAt(0);
        }
        if (target != null) {
            final Enumeration elements = TileMap.pathTargets.elements();
            while (elements.hasMoreElements()) {
                final byte[] cell = (byte[])elements.nextElement();
                // On the first matching cell, the player stops, its step count resets, and the
                // canvas is told which unit it reached, taken from pathUnits at the same index.
                if (cell != null && cell[0] == target[0] && cell[1] == target[1]) {
                    System.out.println("!!!!!!!!!!!!!!!!!");
                    this.canvas.playerUnit.stopMoving();
                    this.canvas.playerUnit.stepCount = 0;
                    this.canvas.onUnitContact(this.canvas.playerUnit, (MapUnit)TileMap.pathUnits.elementAt(index));
                    break;
                }
                // The index also advances past null entries, so it stays aligned with pathUnits.
                ++index;
            }
        }
        if (TileMap.animTick >= 1) {
            TileMap.animTick = 0;
        }
        else {
            ++TileMap.animTick;
        }
        if (TileMap.animPhase >= 3) {
            TileMap.animPhase = 0;
        }
        else {
            ++TileMap.animPhase;
        }
    }

    public void setViewport(final int viewX, final int viewY, final int viewWidth, final int viewHeight) {
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Writes into any array laid out like terrain, at row * cols + col.
     */
    public void writeCell(final byte[] cells, final byte value, final short col, final short row) {
        cells[row * this.cols + col] = value;
    }

    public void clearMasks(byte[][] maskData) {
    }

    /**
     * Returns 0 when the directions are equal, 2 when they are opposite, and 1 otherwise. For
     * example, NW (0) against SE (1) gives 2, because oppositeDir(SE) is NW.
     */
    public static byte relativeDirection(final byte dir, final byte other) {
        byte relation = 0;
        if (dir == other) {
            relation = 0;
        }
        else if (dir == oppositeDir(other)) {
            relation = 2;
        }
        else {
            relation = 1;
        }
        return relation;
    }

    /**
     * Returns grass when the index lies past the end of terrain, or when the raw tile byte is
     * negative or not below imageCount.
     */
    public byte terrainKind(final int col, final int row) {
        if (row * this.cols + col >= this.terrain.length) {
            return TileMap.TERRAIN_GRASS;
        }
        final byte tile = this.terrain[row * this.cols + col];
        if (tile < this.imageCount && tile >= 0) {
            return this.tileKind[tile];
        }
        return TileMap.TERRAIN_GRASS;
    }

    public int cellIndex(final int col, final int row) {
        return row * this.cols + col;
    }

    /**
     * The neighbor depends on row parity because odd rows are offset half a tile right. For
     * example, NW of (2,4) is (1,3), but NW of (2,3) is (2,2). There is no bounds check, and an
     * unknown direction yields {0,0}.
     */
    public byte[] neighborCell(final int col, final int row, final byte dir) {
        final byte[] cell = { 0, 0 };
        final boolean evenRow = row % 2 == 0;
        switch (dir) {
            case DIR_NW: {
                cell[0] = (byte)(evenRow ? (col - 1) : col);
                cell[1] = (byte)(row - 1);
                break;
            }
            case DIR_SE: {
                cell[0] = (byte)(evenRow ? col : (col + 1));
                cell[1] = (byte)(row + 1);
                break;
            }
            case DIR_SW: {
                cell[0] = (byte)(evenRow ? (col - 1) : col);
                cell[1] = (byte)(row + 1);
                break;
            }
            case DIR_NE: {
                cell[0] = (byte)(evenRow ? col : (col + 1));
                cell[1] = (byte)(row - 1);
                break;
            }
        }
        return cell;
    }

    /**
     * Returns {col, row, 0} for a plain step, or the result of scanCell when the target cell's
     * kind forbids entry from this side. NW is stopped by kinds 1 and 4, SE by 1 and 3, SW by 2
     * and 3, and NE by 2 and 4. It returns null while the canvas is locked or when the step leaves
     * the map.
     */
    public byte[] findMove(final int col, final int row, final byte dir, final boolean firstOnly) {
        if (GameCanvas.isLocked()) {
            return null;
        }
        final byte[] move = new byte[3];
        move[2] = 0;
        final byte[] stepCell = this.stepCell(col, row, dir);
        if (stepCell == null) {
            return null;
        }
        move[0] = stepCell[0];
        move[1] = stepCell[1];
        final byte terrainKind = this.terrainKind(move[0], move[1]);
        boolean blocked = false;
        switch (dir) {
            case DIR_NW: {
                if (terrainKind == 1 || terrainKind == 4) {
                    blocked = true;
                    break;
                }
                break;
            }
            case DIR_SE: {
                if (terrainKind == 1 || terrainKind == 3) {
                    blocked = true;
                    break;
                }
                break;
            }
            case DIR_SW: {
                if (terrainKind == 2 || terrainKind == 3) {
                    blocked = true;
                }
                break;
            }
            case DIR_NE: {
                if (terrainKind == 2 || terrainKind == 4) {
                    blocked = true;
                    break;
                }
                break;
            }
        }
        if (blocked) {
            return this.scanCell(move[0], move[1], dir, firstOnly);
        }
        return move;
    }

    /**
     * Same offsets as neighborCell, but returns null when the result would leave the map. For
     * example, NW from column 0 on an even row, or NE from the last column on an odd row, gives
     * null.
     */
    public byte[] stepCell(final int col, final int row, final byte dir) {
        final byte[] cell = { 0, 0 };
        final boolean evenRow = row % 2 == 0;
        switch (dir) {
            case DIR_NW: {
                if (evenRow) {
                    if (col - 1 < 0 || row - 1 < 0) {
                        return null;
                    }
                }
                else if (row - 1 < 0) {
                    return null;
                }
                cell[0] = (byte)(evenRow ? (col - 1) : col);
                cell[1] = (byte)(row - 1);
                break;
            }
            case DIR_SE: {
                if (!evenRow) {
                    if (col + 1 >= this.cols || row + 1 >= this.rows) {
                        return null;
                    }
                }
                else if (row + 1 >= this.rows) {
                    return null;
                }
                cell[0] = (byte)(evenRow ? col : (col + 1));
                cell[1] = (byte)(row + 1);
                break;
            }
            case DIR_SW: {
                if (evenRow) {
                    if (col - 1 < 0 || row + 1 >= this.rows) {
                        return null;
                    }
                }
                else if (row + 1 >= this.rows) {
                    return null;
                }
                cell[0] = (byte)(evenRow ? (col - 1) : col);
                cell[1] = (byte)(row + 1);
                break;
            }
            case DIR_NE: {
                if (!evenRow) {
                    if (col + 1 >= this.cols || row - 1 < 0) {
                        return null;
                    }
                }
                else if (row - 1 < 0) {
                    return null;
                }
                cell[0] = (byte)(evenRow ? col : (col + 1));
                cell[1] = (byte)(row - 1);
                break;
            }
        }
        return cell;
    }

    /**
     * Moves two rows at a time in the same column, which is straight up or down on this grid,
     * counting jumps. It returns {col, row, jumps} for the first unblocked grass cell, ignoring
     * units. For example, NW from (5,8) checks (5,6), (5,4) and (5,2), and stops with null at row
     * 0. Row 0 and the last row are never returned, and with firstOnly only one jump is tried.
     */
    public byte[] scanCell(final int col, int row, final byte dir, final boolean firstOnly) {
        byte jumps = 0;
        switch (dir) {
            case DIR_NW:
            case DIR_NE: {
                do {
                    row -= 2;
                    ++jumps;
                    if (row <= 0) {
                        return null;
                    }
                    if (this.terrainKind(col, row) == TileMap.TERRAIN_GRASS && !this.isBlocked(col, row, false, true)) {
                        return new byte[] { (byte)col, (byte)row, jumps };
                    }
                } while (!firstOnly);
                break;
            }
            case DIR_SE:
            case DIR_SW: {
                do {
                    row += 2;
                    ++jumps;
                    if (row >= this.rows - 1) {
                        return null;
                    }
                    if (this.terrainKind(col, row) == TileMap.TERRAIN_GRASS && !this.isBlocked(col, row, false, true)) {
                        return new byte[] { (byte)col, (byte)row, jumps };
                    }
                } while (!firstOnly);
                break;
            }
        }
        return null;
    }

    /**
     * Registry keys are decimal strings, so the uid is turned into one for the lookup.
     */
    public MapUnit getUnit(final byte uid) {
        return (MapUnit)TileMap.unitsById.get("" + uid);
    }

    /**
     * Returns the first unit with this typeId in Hashtable enumeration order, or null when there
     * is none.
     */
    public MapUnit findUnitByType(final byte typeId) {
        final Enumeration keys = TileMap.unitsById.keys();
        while (keys.hasMoreElements()) {
            final MapUnit mapUnit = (MapUnit)TileMap.unitsById.get(keys.nextElement());
            if (mapUnit.typeId == typeId) {
                return mapUnit;
            }
        }
        return null;
    }

    /**
     * Unknown directions map to 0 (NW).
     */
    public static byte oppositeDir(final byte dir) {
        switch (dir) {
            case DIR_NW: {
                return DIR_SE;
            }
            case DIR_SE: {
                return DIR_NW;
            }
            case DIR_SW: {
                return DIR_NE;
            }
            case DIR_NE: {
                return DIR_SW;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Clockwise the cycle is NW, NE, SE, SW and back to NW; anticlockwise runs the reverse.
     * Unknown directions map to 0.
     */
    public byte turnDirection(final boolean anticlockwise, final byte dir) {
        switch (dir) {
            case DIR_NW:
                return anticlockwise ? DIR_SW : DIR_NE;
            case DIR_SE:
                return anticlockwise ? DIR_NE : DIR_SW;
            case DIR_SW:
                return anticlockwise ? DIR_SE : DIR_NW;
            case DIR_NE:
                return anticlockwise ? DIR_NW : DIR_SE;
            default:
                return 0;
        }
    }

    /**
     * Picks one of the four diagonals. Any target further down gives SE or SW; a target on the
     * same row or above gives NE or NW. The east/west choice depends on the target row's parity.
     * For example, from (3,4) to (3,5) the odd target row with an equal column gives SE, which
     * matches neighborCell.
     */
    public static byte computeFacing(final byte col, final byte row, final byte targetCol, final byte targetRow) {
        if (targetRow > row) {
            if (targetRow - row <= 1) {
                if (targetRow % 2 != 0) {
                    return (targetCol == col) ? DIR_SE : DIR_SW;
                }
                return (targetCol > col) ? DIR_SE : DIR_SW;
            }
            else {
                if (targetRow % 2 != 0) {
                    return (targetCol == col) ? DIR_SE : DIR_SW;
                }
                return (targetCol > col) ? DIR_SE : DIR_SW;
            }
        }
        else {
            if (row - targetRow <= 1) {
                if (targetRow % 2 != 0) {
                    return (targetCol == col) ? DIR_NE : DIR_NW;
                }
                return (targetCol > col) ? DIR_NE : DIR_NW;
            }
            // Only for targets more than one row up on an odd row does an equal column count as
            // NE.
            if (targetRow % 2 != 0) {
                return (targetCol >= col) ? DIR_NE : DIR_NW;
            }
            return (targetCol > col) ? DIR_NE : DIR_NW;
        }
    }

    /**
     * Static blocking always counts; units count only when withUnits is set. There is no bounds
     * check.
     */
    public boolean isBlocked(final int col, final int row, final boolean withUnits, final boolean unused) {
        final int index = row * this.cols + col;
        if (this.blocked[index]) {
            return true;
        }
        if (withUnits && this.unitIds[index] != EMPTY) {
            return true;
        }
        return false;
    }

    /**
     * While the canvas is locked this always returns false. A unit or a nonnegative object
     * occupies the cell, but a unit reference in objectIds does not. Void terrain (-1) counts as
     * occupied. Other tiles use the occupied flag of their low six bits, so 0x45 reads type 5.
     */
    public boolean isCellOccupied(final int col, final int row) {
        if (GameCanvas.isLocked()) {
            return false;
        }
        final int index = row * this.cols + col;
        if (this.unitIds[index] != EMPTY) {
            return true;
        }
        final byte objectId = this.objectIds[index];
        if (objectId != EMPTY && objectId >= 0) {
            return true;
        }
        final byte tile = this.terrain[index];
        final byte tileType = (byte)(tile & 0x3F);
        if (tile == -1 || tileType < 0) {
            return tile < 0;
        }
        return this.occupied[tileType] == 1;
    }

    /**
     * Requires non-void terrain, an objectIds entry of exactly EMPTY (so unit references also
     * fail), and the walkable flag of the low-six-bit type.
     */
    public boolean isCellWalkable(final int col, final int row) {
        final int index = row * this.cols + col;
        final byte tile = this.terrain[index];
        final byte objectId = this.objectIds[index];
        final byte tileType = (byte)(tile & 0x3F);
        return tile != -1 && tileType >= 0 && objectId == EMPTY && this.walkable[tileType] == 1;
    }

    /**
     * Checks only static blocking, so a cell holding a unit still counts as free.
     */
    public boolean isTargetFree(final byte[] cell) {
        if (cell == null) {
            return false;
        }
        final int cellIndex = this.cellIndex(cell[0], cell[1]);
        return cell != null && !this.blocked[cellIndex];
    }

    /**
     * Walks SW up to 10 times, overwriting the caller's array. When it returns true, cell holds
     * the last non-grass cell, whose SW neighbor is grass.
     */
    public boolean scanPath(final byte[] cell, final byte unused) {
        for (int i = 0; i < 10; ++i) {
            final byte[] neighborCell = this.neighborCell(cell[0], cell[1], DIR_SW);
            if (neighborCell == null) {
                break;
            }
            final byte terrainKind = this.terrainKind(neighborCell[0], neighborCell[1]);
            if (terrainKind == TileMap.TERRAIN_GRASS) {
                return true;
            }
            cell[0] = neighborCell[0];
            cell[1] = neighborCell[1];
        }
        return false;
    }

    /**
     * Width adds half a tile for the odd-row shift, and height is (rows + 2) half-tiles because
     * rows overlap by half their height. For example, 10 columns and 12 rows of 32 by 16 tiles
     * give 336 by 112. Only tiles with a nonnegative raw byte are drawn.
     */
    public void buildMapImage() throws Exception {
        this.mapImage = Image.createImage(this.cols * this.tileWidth + this.tileWidth / 2, (this.rows + 2) * (this.tileHeight / 2));
        final Graphics graphics = this.mapImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.mapImage.getWidth(), this.mapImage.getHeight());
        int row = 0;
        int y = 0;
        while (row < this.rows) {
            int x = (row % 2 == 0) ? 0 : (this.tileWidth / 2);
            for (int col = 0; col < this.cols; ++col) {
                final byte tile = this.terrain[row * this.cols + col];
                if (tile >= 0) {
                    this.drawOverlay(graphics, null, x, y, tile);
                }
                x += this.tileWidth;
            }
            y += this.tileHeight / 2;
            ++row;
        }
    }

    /**
     * Draws terrain first, then objects and units row by row from top to bottom, so lower rows
     * draw over upper ones. It then resets the viewport and calls update, so each paint also
     * advances one game step. Drawing errors are printed, and the reset and update still run.
     */
    public void paint(final Graphics graphics, final DirectGraphics directGraphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        try {
            final int visibleCols = this.viewWidth / this.tileWidth + 2;
            int visibleRows = this.viewHeight / (this.tileHeight / 2) + 2;
            // With 32 by 16 tiles and scroll (-70,-20), this gives firstCol 2 and firstRow 2,
            // startX -6 and startY -4. The checks below then move back to firstRow 1 at startY
            // -12, and, because row 2 was even, to firstCol 1 at startX -38 with extraCol set.
            int firstCol = (this.scrollX < 0) ? (Math.abs(this.scrollX) / this.tileWidth) : 0;
            int firstRow = (this.scrollY < 0) ? (Math.abs(this.scrollY) / (this.tileHeight / 2)) : 0;
            // Parity is taken before firstRow is decremented below.
            final boolean evenFirstRow = firstRow % 2 == 0;
            boolean extraCol = false;
            int startX = firstCol * this.tileWidth + this.scrollX;
            int startY = firstRow * (this.tileHeight / 2) + this.scrollY;
            if (startY > -(this.tileHeight / 2)) {
                --firstRow;
                ++visibleRows;
                startY = firstRow * (this.tileHeight / 2) + this.scrollY;
            }
            if (evenFirstRow && startX > -(this.tileWidth / 2)) {
                --firstCol;
                startX = firstCol * this.tileWidth + this.scrollX;
                extraCol = true;
            }
            else if (!evenFirstRow && startX + this.tileWidth / 2 > 0) {
                --firstCol;
                startX = firstCol * this.tileWidth + this.scrollX;
                extraCol = true;
            }
            graphics.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
            int y = startY;
            if (!this.hideTiles) {
                for (int i = firstRow; i < firstRow + visibleRows; ++i) {
                    int x = (i % 2 == 0) ? startX : (startX + this.tileWidth / 2);
                    for (int j = firstCol; j < firstCol + visibleCols; ++j) {
                        final int index = i * this.cols + j;
                        if (i >= 0 && j >= 0 && i < this.rows && j < this.cols && x < GameConstants.SCREEN_WIDTH && x > -this.tileWidth) {
                            // With extraCol set, even rows skip their first column and only
                            // advance x.
                            if (extraCol && i % 2 == 0 && j == firstCol) {
                                x += this.tileWidth;
                            }
                            else if (this.wrapEdges && (i <= firstRow + 1 || i >= firstRow + (visibleRows - 2))) {
                                x += this.tileWidth;
                            }
                            else {
                                final byte tile = this.terrain[index];
                                // Bit 6 hides the terrain image, but the overlay marker is still
                                // drawn.
                                final byte hidden = (byte)(tile >> 6 & 0x1);
                                if (hidden != 1) {
                                    this.drawOverlay(graphics, directGraphics, x, y, (byte)(tile & 0x3F));
                                }
                                if (this.overlay[index] != 0 && !GameCanvas.hideMarkers) {
                                    graphics.drawImage(this.canvas.markerImage, x, y, 0);
                                }
                                x += this.tileWidth;
                            }
                        }
                        else {
                            x += this.tileWidth;
                        }
                    }
                    y += this.tileHeight / 2;
                }
            }
            // The object pass starts two columns earlier, one row earlier, 64 pixels further left
            // and 8 pixels higher than the terrain pass, and covers more rows.
            final int objectFirstCol = firstCol - 2;
            final int objectCols = visibleCols + 2;
            final int objectRows = visibleRows + 4;
            final int objectFirstRow = firstRow - 1;
            final int objectStartX = startX - 64;
            int objectY = startY - 8;
            for (int k = objectFirstRow; k < objectFirstRow + objectRows; ++k) {
                int x = (k % 2 == 0) ? objectStartX : (objectStartX + this.tileWidth / 2);
                for (int l = objectFirstCol; l < objectFirstCol + objectCols; ++l) {
                    if (k >= 0 && l >= 0 && k < this.rows && l < this.cols) {
                        final int index = k * this.cols + l;
                        final byte objectId = this.objectIds[index];
                        if (!this.hideTiles && objectId != EMPTY) {
                            this.drawTile(graphics, directGraphics, x, objectY, objectId);
                        }
                        // A unit's lift comes from the object image in its cell; cells with no
                        // object image or a unit reference use 0.
                        short lift = 0;
                        if (objectId >= 0) {
                            lift = this.imageDelay[objectId];
                        }
                        else {
                            lift = 0;
                        }
                        // Object images are still drawn here, but units are skipped when x is left
                        // of -32.
                        if (x < -32) {
                            x += this.tileWidth;
                        }
                        else {
                            if (this.selectedUnit != null && this.cursorCol == l && this.cursorRow == k) {
                                this.selectedUnit.draw(graphics, 0, 0, (short)0);
                                lift = this.selectedUnit.offsetX;
                            }
                            final byte uid = this.unitIds[index];
                            if (uid != EMPTY) {
                                this.drawUnit(graphics, uid, (byte)l, lift);
                            }
                            x += this.tileWidth;
                        }
                    }
                    else {
                        x += this.tileWidth;
                    }
                }
                objectY += this.tileHeight / 2;
            }
            // wrapEdges lasts for this frame only.
            this.wrapEdges = false;
            graphics.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.setViewport(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        this.update();
    }

    /**
     * A nonnegative id draws the object image at its anchor offset; a negative id draws the unit
     * whose uid is its absolute value.
     */
    private void drawTile(final Graphics graphics, final DirectGraphics directGraphics, final int x, final int y, final int objectId) {
        if (objectId >= 0) {
            graphics.drawImage(this.tileImages[objectId], x - this.offsetX[objectId], y - this.offsetY[objectId], 0);
        }
        else {
            this.drawUnit(graphics, (byte)Math.abs(objectId), TileMap.UNIT_NEUTRAL, (short)0);
        }
    }

    /**
     * Maps the tile type through overlayIndex to a sheet cell; types or cells not below imageCount
     * draw nothing.
     */
    private void drawOverlay(final Graphics graphics, final DirectGraphics directGraphics, final int x, final int y, final int tile) {
        if (tile >= this.imageCount) {
            return;
        }
        final int cellImage = this.overlayIndex[tile];
        try {
            if (cellImage < this.imageCount) {
                graphics.drawImage(this.cellImages[cellImage], x, y, 0);
            }
        }
        catch (Exception ex) {
            System.out.println("aaa=" + cellImage);
            ex.printStackTrace();
        }
    }

    /**
     * Draws the registered unit with this uid at the given lift; a missing uid draws nothing.
     */
    public void drawUnit(final Graphics graphics, final byte uid, final byte unused, final short lift) {
        final MapUnit mapUnit = (MapUnit)TileMap.unitsById.get("" + uid);
        if (mapUnit != null) {
            mapUnit.draw(graphics, 0, 0, lift);
        }
    }

    /**
     * Minimap with cells 4 pixels wide and 1 pixel high, odd rows shifted 2 pixels. The first pass
     * marks walkable, unblocked and blocked non-void terrain, leaving blocked void cells empty.
     * The second pass draws object and unit markers at (-2,-1) from buildSheet, chosen by unit
     * type, kind and action state.
     */
    public void drawGrid(final Graphics graphics, final short left, final short top) {
        short y = top;
        for (int i = 0; i < this.rows; ++i) {
            int x = (i % 2 == 0) ? left : (left + 2);
            for (int j = 0; j < this.cols; ++j) {
                final int index = i * this.cols + j;
                final byte tile = this.terrain[index];
                final byte tileType = (byte)(tile & 0x3F);
                if (tileType >= 0) {
                    if (tile != -1 && tileType >= 0 && this.walkable[tileType] == 1) {
                        this.groundSheet.drawCell(graphics, x, y, 1, 3);
                    }
                    else if (!this.blocked[index]) {
                        this.groundSheet.drawCell(graphics, x, y, 1, 2);
                    }
                    else if (tile != -1) {
                        this.groundSheet.drawCell(graphics, x, y, 1, 3);
                    }
                }
                else {
                    this.groundSheet.drawCell(graphics, x, y, 1, 2);
                }
                x += 4;
            }
            ++y;
        }
        y = top;
        for (int k = 0; k < this.rows; ++k) {
            int x = (k % 2 == 0) ? left : (left + 2);
            for (int l = 0; l < this.cols; ++l) {
                final int index = k * this.cols + l;
                final byte objectId = this.objectIds[index];
                final byte uid = this.unitIds[index];
                if (objectId == 2) {
                    this.groundSheet.drawCell(graphics, x, y, 1, 3);
                }
                else if (objectId != EMPTY && objectId < 0) {
                    // Negative entries other than EMPTY are unit references, drawn by that unit's
                    // type and state.
                    final MapUnit unit = this.getUnit((byte)Math.abs(objectId));
                    if (unit.unitType == 13 && unit.kindId == 4) {
                        this.buildSheet.drawCell(graphics, x - 2, y - 1, 1, 4);
                    }
                    else if (unit.unitType == 3) {
                        this.buildSheet.drawCell(graphics, x - 2, y - 1, 1, 1);
                    }
                    else if (unit.unitType == 7 && unit.actionState == 0) {
                        this.buildSheet.drawCell(graphics, x - 2, y - 1, 1, 1);
                    }
                    else if ((unit.unitType == 9 || unit.unitType == 10) && unit.actionState == 2) {
                        this.buildSheet.drawCell(graphics, x - 2, y - 1, 1, 1);
                    }
                }
                if (uid != EMPTY) {
                    final MapUnit unit = this.getUnit((byte)Math.abs(uid));
                    if (unit.unitType == 0) {
                        // The type-0 unit's marker is drawn only on calls where blinkPhase is
                        // true.
                        if (this.blinkPhase) {
                            this.buildSheet.drawCell(graphics, x - 2, y - 1, 1, 5);
                        }
                    }
                    else if (unit.unitType == 4) {
                        this.buildSheet.drawCell(graphics, x - 2, y - 1, 1, (unit.actionState == 0) ? 2 : 1);
                    }
                    else if (unit.isNpc) {
                        this.buildSheet.drawCell(graphics, x - 2, y - 1, 1, 3);
                    }
                    else if (unit.unitType == 2) {
                        this.buildSheet.drawCell(graphics, x - 2, y - 1, 1, 6);
                    }
                }
                x += 4;
            }
            ++y;
        }
        this.blinkPhase = !this.blinkPhase;
    }

    /**
     * Starts a smooth scroll that centers the cell horizontally and puts it 160 pixels down. For
     * example, cell (4,3) with 32 by 16 tiles and viewWidth 240 has its center at x 160 and y 32,
     * so the target is (-40,128). Each step is fixed at 5 pixels, with the sign taken from the
     * distance divided by 8.
     */
    public void scrollToCell(final short col, final short row) {
        int x = col * this.tileWidth + this.tileWidth / 2;
        if (row % 2 != 0) {
            x += this.tileWidth / 2;
        }
        final int y = row * (this.tileHeight / 2) + this.tileHeight / 2;
        this.targetScrollX = -x + this.viewWidth / 2;
        this.targetScrollY = -y + 160;
        this.scrolling = true;
        this.scrollStepX = (byte)((this.targetScrollX - this.scrollX) / 8);
        this.scrollStepX = (byte)((this.scrollStepX >= 0) ? 5 : -5);
        this.scrollStepY = (byte)((this.targetScrollY - this.scrollY) / 8);
        this.scrollStepY = (byte)((this.scrollStepY >= 0) ? 5 : -5);
    }

    /**
     * Computes the same target as scrollToCell but sets scrollX and scrollY to it at once, because
     * the smooth branch is switched off by a constant.
     */
    public void jumpToCell(final byte col, final byte row, final boolean instant) {
        int x = col * this.tileWidth + this.tileWidth / 2;
        if (row % 2 != 0) {
            x += this.tileWidth / 2;
        }
        if (instant) {
            this.scrollX = -x + this.viewWidth / 2;
        }
        final int y = row * (this.tileHeight / 2) + this.tileHeight / 2;
        if (instant) {
            this.scrollY = -y + 160;
        }
        this.targetScrollX = -x + this.viewWidth / 2;
        this.targetScrollY = -y + 160;
        final boolean smooth = false;
        if (smooth) {
            this.scrolling = true;
            this.scrollStepX = (byte)((this.targetScrollX - this.scrollX) / 4);
            this.scrollStepY = (byte)((this.targetScrollY - this.scrollY) / 4);
        }
        else {
            this.scrollX = this.targetScrollX;
            this.scrollY = this.targetScrollY;
        }
    }
}
