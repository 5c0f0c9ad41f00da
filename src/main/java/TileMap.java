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
    public static final byte DIR_NE          = 3;
    public static final byte DIR_SW          = 2;
    public static final byte DIR_SE          = 1;

    // --- Terrain kind identifiers ---
    public static final byte TERRAIN_ROAD    = 1;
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

    public byte[] overlay;
    public static byte animPhase;
    private byte sheetRows;
    public short[][] tileGrid;
    private SpriteSheet effectSheet;
    private byte sheetCols;
    public boolean[] blocked;
    private byte[] occupied;
    private byte[] offsetX;
    private byte[] offsetY;
    private byte[][] maskData;
    public byte[] objectIds;
    public byte[] imageDelay;
    private byte[] moveStepsBack;
    private byte[] moveStepsForward;
    private byte[] regionHeight;
    private byte[] regionWidth;
    public int viewX;
    public int viewY;
    public int viewHeight;
    public int viewWidth;
    public int scrollX;
    public int scrollY;
    static Vector pathTargets;
    static Vector pathUnits;
    public static byte animTick;
    public Vector units;
    private boolean[] solidType;
    private byte[] overlayIndex;
    public byte imageCount;
    private byte[] altIndex;
    private byte[] tileKind;
    GameCanvas canvas;
    static Vector pathQueue;
    private byte[] walkable;
    public Image mapImage;
    public Image[] tileImages;
    private Image[] cellImages;
    public Image[] iconImages;
    public Hashtable imageCache;
    public SpriteSheet buildSheet;
    private SpriteSheet groundSheet;
    public boolean dirty;
    private boolean blinkPhase;
    public boolean scrolling;
    public boolean hideTiles;
    public boolean wrapEdges;
    public byte[] terrain;
    public byte rows;
    public byte cols;
    private byte scrollStepX;
    private byte scrollStepY;
    private int targetScrollX;
    private int targetScrollY;
    public static Hashtable unitsById = new Hashtable();
    public String[] datFiles;
    public String[] imageNames;
    public byte[] unitIds;
    public byte[] roleHp;
    public byte[] roleSpeed;
    public short[] unitFrames;
    private MapUnit startUnit;
    public static String[] roleNames;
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

    public TileMap(GameCanvas gameCanvas) throws Exception {
        this.canvas = gameCanvas;
        this.units = new Vector(5);
        try {
            this.imageCache = new Hashtable();
            final DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(this.getClass(),"/res/role.bin"));
            final short short1 = dataInputStream.readShort();
            this.iconImages = new Image[short1];
            TileMap.roleNames = new String[short1];
            this.imageNames = new String[short1];
            this.datFiles = new String[short1];
            this.roleHp = new byte[short1];
            this.roleSpeed = new byte[short1];
            this.unitFrames = new short[short1];
            for (int i = 0; i < short1; ++i) {
                TileMap.roleNames[i] = dataInputStream.readUTF();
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
        catch (Exception ex2) {
            Main.logError(ex2);
            ex2.printStackTrace();
        }
    }

    public static void ignoreError(final Exception ex) {
        ex.toString();
    }

    public void resetLevel() {
        for (int i = 0; i < this.unitIds.length; ++i) {
            this.unitIds[i] = -128;
            if (this.objectIds[i] < 0) {
                this.objectIds[i] = -128;
            }
        }
        this.units.removeAllElements();
        this.startUnit = this.findUnitByType((byte)6);
        TileMap.unitsById.clear();
    }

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

    private void loadTile(final DataInputStream dataInputStream, final int n) throws Exception {
        final byte[] readBytes = readBytes(dataInputStream, new byte[dataInputStream.readInt()].length);
        this.tileImages[n] = Image.createImage(readBytes, 0, readBytes.length);
        this.moveStepsBack[n] = dataInputStream.readByte();
        this.moveStepsForward[n] = dataInputStream.readByte();
        this.offsetX[n] = dataInputStream.readByte();
        this.offsetY[n] = dataInputStream.readByte();
        this.regionWidth[n] = dataInputStream.readByte();
        this.regionHeight[n] = dataInputStream.readByte();
        this.imageDelay[n] = dataInputStream.readByte();
        this.maskData[n] = new byte[this.regionWidth[n] * this.regionHeight[n]];
        this.maskData[n] = readBytes(dataInputStream, this.maskData[n].length);
    }

    public static final byte[] readBytes(final DataInputStream dataInputStream, final int n) throws Exception {
        final byte[] array = new byte[n];
        dataInputStream.readFully(array, 0, n);
        return array;
    }

    public void loadLevelLayout(final String s, final int n, final boolean b) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(this.getClass(), s));
            final byte byte1 = dataInputStream.readByte();
            for (int i = 0; i < byte1; ++i) {
                this.cols = dataInputStream.readByte();
                this.rows = dataInputStream.readByte();
                if (i == n) {
                    this.unitIds = new byte[this.cols * this.rows];
                    this.overlay = new byte[this.cols * this.rows];
                    this.terrain = new byte[this.cols * this.rows];
                    this.terrain = readBytes(dataInputStream, this.terrain.length);
                    this.objectIds = new byte[this.cols * this.rows];
                    final int int1 = dataInputStream.readInt();
                    this.blocked = new boolean[this.cols * this.rows];
                    if (int1 > 0) {
                        final byte[] array = new byte[int1];
                        final byte[] array2 = new byte[int1];
                        final byte[] array3 = new byte[int1];
                        final byte[] bytes = readBytes(dataInputStream, array.length);
                        final byte[] bytes2 = readBytes(dataInputStream, array2.length);
                        final byte[] bytes3 = readBytes(dataInputStream, array3.length);
                        for (int j = 0; j < this.objectIds.length; ++j) {
                            this.objectIds[j] = -128;
                        }
                        for (int k = 0; k < int1; ++k) {
                            this.objectIds[bytes3[k] * this.cols + bytes2[k]] = bytes[k];
                            byte b2 = bytes3[k];
                            byte b3 = bytes2[k];
                            for (int l = 0; l < this.moveStepsForward[bytes[k]]; ++l) {
                                final byte[] neighborCell = this.neighborCell(b3, b2, DIR_SE);
                                if (neighborCell != null) {
                                    b3 = neighborCell[0];
                                    b2 = neighborCell[1];
                                }
                            }
                            for (int n3 = 0; n3 < this.moveStepsBack[bytes[k]]; ++n3) {
                                final byte[] neighborCell2 = this.neighborCell(b3, b2, DIR_SW);
                                b3 = neighborCell2[0];
                                b2 = neighborCell2[1];
                            }
                            final byte b4 = this.regionWidth[bytes[k]];
                            final byte b5 = this.regionHeight[bytes[k]];
                            int n4 = b3;
                            for (int n5 = 0; n5 < b5; ++n5) {
                                final int n6 = b2 - n5;
                                int n7 = n6;
                                int n8 = n4;
                                for (int n9 = 0; n9 < b4; ++n9) {
                                    if (this.maskData[bytes[k]][n5 * b4 + n9] == 1 && n8 >= 0 && n8 < this.cols && n7 >= 0 && n7 < this.rows) {
                                        this.blocked[n7 * this.cols + n8] = true;
                                    }
                                    if (n7 % 2 != 0) {
                                        ++n8;
                                    }
                                    --n7;
                                }
                                if (n6 % 2 == 0) {
                                    --n4;
                                }
                            }
                        }
                    }
                    for (int n10 = 0; n10 < this.cols * this.rows; ++n10) {
                        final byte b6 = this.terrain[n10];
                        if (b6 == -1 && !this.blocked[n10] && this.objectIds[n10] == -128) {
                            this.blocked[n10] = true;
                        }
                        else if (b6 >= 0 && b6 < this.solidType.length && !this.blocked[n10]) {
                            this.blocked[n10] = this.solidType[b6];
                        }
                    }
                    final short short1 = dataInputStream.readShort();
                    for (int n11 = 0; n11 < short1; ++n11) {
                        final byte byte2 = dataInputStream.readByte();
                        if (this.imageCache.get(this.imageNames[byte2]) == null) {
                            try {
                                final Image image = Image.createImage("/res/" + this.imageNames[byte2] + ".png");
                                this.imageCache.put(this.imageNames[byte2], image);
                            }
                            catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                        if (this.iconImages[byte2] == null) {
                        }
                        try {
                            this.iconImages[byte2] = Image.createImage("/res/" + this.imageNames[byte2] + "t.png");
                        }
                        catch (Exception ex3) {}
                    }
                    break;
                }
                dataInputStream.skip(this.cols * this.rows);
                final int int2 = dataInputStream.readInt();
                if (int2 > 0) {
                    dataInputStream.skip(int2 * 3);
                }
                dataInputStream.skip(dataInputStream.readShort());
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadTileset(final GameCanvas canvas, final String s) throws Exception {
        this.canvas = canvas;
        try {
            final DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(this.getClass(), s));
            final byte[] bytes = new byte[dataInputStream.readInt()];
            final byte[] bytes2 = readBytes(dataInputStream, bytes.length);
            final Image image = Image.createImage(bytes2, 0, bytes2.length);
            this.tileWidth = dataInputStream.readByte();
            this.tileHeight = dataInputStream.readByte();
            this.sheetCols = dataInputStream.readByte();
            this.sheetRows = dataInputStream.readByte();
            this.cellImages = new Image[this.sheetCols * this.sheetRows];
            this.imageCount = (byte)(this.sheetCols * this.sheetRows);
            for (int i = 0; i < this.sheetRows; ++i) {
                for (int j = 0; j < this.sheetCols; ++j) {
                    this.cellImages[i * this.sheetCols + j] = Image.createImage(image, j * this.tileWidth, i * this.tileHeight, this.tileWidth, this.tileHeight, 0);
                }
            }
            final byte byte1 = dataInputStream.readByte();
            this.overlayIndex = readBytes(dataInputStream, byte1);
            this.altIndex = readBytes(dataInputStream, byte1);
            this.solidType = new boolean[byte1];
            this.tileKind = new byte[byte1];
            this.occupied = new byte[byte1];
            this.walkable = new byte[byte1];
            final byte[] bytes3 = readBytes(dataInputStream, this.walkable.length);
            for (int k = 0; k < byte1; ++k) {
                // Bit flags, lowest first: walkable, occupied, four tile-kind bits, solid.
                this.walkable[k] = (byte)(bytes3[k] & 1);
                bytes3[k] >>= 1;
                this.occupied[k] = (byte)(bytes3[k] & 1);
                bytes3[k] >>= 1;
                final byte b = (byte)(bytes3[k] & 1);
                bytes3[k] >>= 1;
                final byte b2 = (byte)(bytes3[k] & 1);
                bytes3[k] >>= 1;
                final byte b3 = (byte)(bytes3[k] & 1);
                bytes3[k] >>= 1;
                final byte b4 = (byte)(bytes3[k] & 1);
                bytes3[k] >>= 1;
                this.solidType[k] = (bytes3[k] & 1) == 1;
                if (b == 1) {
                    this.tileKind[k] = 4;
                }
                else if (b2 == 1) {
                    this.tileKind[k] = 3;
                }
                else if (b3 == 1) {
                    this.tileKind[k] = 2;
                }
                else if (b4 == 1) {
                    this.tileKind[k] = 1;
                }
            }
            final byte byte2 = dataInputStream.readByte();
            this.tileImages = new Image[byte2];
            this.moveStepsBack = new byte[byte2];
            this.moveStepsForward = new byte[byte2];
            this.offsetX = new byte[byte2];
            this.offsetY = new byte[byte2];
            this.maskData = new byte[byte2][];
            this.regionWidth = new byte[byte2];
            this.regionHeight = new byte[byte2];
            this.imageDelay = new byte[byte2];
            for (int l = 0; l < byte2; ++l) {
                this.loadTile(dataInputStream, l);
            }
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadUnits(final DataInputStream dataInputStream, final boolean b, final boolean b2, final boolean b3) throws Exception {
        GameText gameText = new GameText(GameCanvas.textData);
        if (!b3) {
            gameText = null;
        }
        this.resetLevel();
        final byte byte1 = dataInputStream.readByte();
        for (int length = this.overlay.length, i = 0; i < length; ++i) {
            this.overlay[i] = 0;
        }
        MapUnit.maxRequired = 0;
        if (byte1 > 0) {
            final byte[] array = new byte[byte1];
            final byte[] array2 = new byte[byte1];
            final byte[] array3 = new byte[byte1];
            final byte[] bytes = readBytes(dataInputStream, array.length);
            final byte[] bytes2 = readBytes(dataInputStream, array2.length);
            final byte[] bytes3 = readBytes(dataInputStream, array3.length);
            for (int j = 0; j < byte1; ++j) {
                final byte byte2 = dataInputStream.readByte();
                final byte b4 = bytes[j];
                final String string = "/res/" + this.datFiles[bytes[j]] + ".dat";
                final MapUnit mapUnit = new MapUnit(this, (byte)j, b4);
                mapUnit.sprite = new AnimationPlayer(string, (Image)this.imageCache.get(this.imageNames[b4]));
                mapUnit.hp = this.roleHp[b4];
                mapUnit.speed = this.roleSpeed[b4];
                mapUnit.cellXShort = (short)bytes2[j];
                mapUnit.cellYShort = (short)bytes3[j];
                mapUnit.offsetX = this.unitFrames[b4];
                mapUnit.setActive(true);
                mapUnit.unitType = byte2;
                MapUnit.load(mapUnit, dataInputStream, b, this.startUnit, gameText);
                if (mapUnit.unitType == 0) {
                    this.canvas.playerUnit = mapUnit;
                }
                TileMap.unitsById.put("" + mapUnit.uid, mapUnit);
            }
            MapUnit.cellFree = null;
            MapUnit.cellFree = new boolean[MapUnit.maxRequired];
        }
    }

    public void loadUnitsFrom(final String s, final boolean b) throws Exception {
        final DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(this.getClass(), s));
        this.loadUnits(dataInputStream, b, true, true);
        dataInputStream.close();
    }

    public void update() {
        if (this.scrolling) {
            boolean b = false;
            boolean b2 = false;
            if (this.scrollStepX >= 0) {
                if (this.scrollX + this.scrollStepX >= this.targetScrollX) {
                    b = true;
                    this.scrollX = this.targetScrollX;
                }
                else {
                    this.scrollX += this.scrollStepX;
                }
            }
            else if (this.scrollX + this.scrollStepX <= this.targetScrollX) {
                b = true;
                this.scrollX = this.targetScrollX;
            }
            else {
                this.scrollX += this.scrollStepX;
            }
            if (this.scrollStepY >= 0) {
                if (this.scrollY + this.scrollStepY >= this.targetScrollY) {
                    b2 = true;
                    this.scrollY = this.targetScrollY;
                }
                else {
                    this.scrollY += this.scrollStepY;
                }
            }
            else if (this.scrollY + this.scrollStepY <= this.targetScrollY) {
                b2 = true;
                this.scrollY = this.targetScrollY;
            }
            else {
                this.scrollY += this.scrollStepY;
            }
            if (b && b2) {
                this.scrolling = false;
            }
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
        byte[] array = null;
        int n = 0;
        if (TileMap.pathQueue.size() != 0) {
            array = (byte[])TileMap.pathQueue.elementAt(0);
        }
        if (array != null) {
            final Enumeration elements = TileMap.pathTargets.elements();
            while (elements.hasMoreElements()) {
                final byte[] array2 = (byte[])elements.nextElement();
                if (array2 != null && array2[0] == array[0] && array2[1] == array[1]) {
                    System.out.println("!!!!!!!!!!!!!!!!!");
                    this.canvas.playerUnit.stopMoving();
                    this.canvas.playerUnit.stepCount = 0;
                    this.canvas.onUnitContact(this.canvas.playerUnit, (MapUnit)TileMap.pathUnits.elementAt(n));
                    break;
                }
                ++n;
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

    public void writeCell(final byte[] array, final byte b, final short n, final short n2) {
        array[n2 * this.cols + n] = b;
    }

    public void clearMasks(byte[][] maskData) {
    }

    public static byte relativeDirection(final byte b, final byte b2) {
        byte b3 = 0;
        if (b == b2) {
            b3 = 0;
        }
        else if (b == oppositeDir(b2)) {
            b3 = 2;
        }
        else {
            b3 = 1;
        }
        return b3;
    }

    public byte terrainKind(final int n, final int n2) {
        if (n2 * this.cols + n >= this.terrain.length) {
            return TileMap.TERRAIN_GRASS;
        }
        final byte b = this.terrain[n2 * this.cols + n];
        if (b < this.imageCount && b >= 0) {
            return this.tileKind[b];
        }
        return TileMap.TERRAIN_GRASS;
    }

    public int cellIndex(final int n, final int n2) {
        return n2 * this.cols + n;
    }

    public byte[] neighborCell(final int n, final int n2, final byte b) {
        final byte[] array = { 0, 0 };
        final boolean b2 = n2 % 2 == 0;
        switch (b) {
            case DIR_NW: {
                array[0] = (byte)(b2 ? (n - 1) : n);
                array[1] = (byte)(n2 - 1);
                break;
            }
            case DIR_SE: {
                array[0] = (byte)(b2 ? n : (n + 1));
                array[1] = (byte)(n2 + 1);
                break;
            }
            case DIR_SW: {
                array[0] = (byte)(b2 ? (n - 1) : n);
                array[1] = (byte)(n2 + 1);
                break;
            }
            case DIR_NE: {
                array[0] = (byte)(b2 ? n : (n + 1));
                array[1] = (byte)(n2 - 1);
                break;
            }
        }
        return array;
    }

    public byte[] findMove(final int n, final int n2, final byte b, final boolean b2) {
        if (GameCanvas.isLocked()) {
            return null;
        }
        final byte[] array2 = new byte[3];
        array2[2] = 0;
        final byte[] stepCell = this.stepCell(n, n2, b);
        if (stepCell == null) {
            return null;
        }
        array2[0] = stepCell[0];
        array2[1] = stepCell[1];
        final byte terrainKind = this.terrainKind(array2[0], array2[1]);
        boolean blocked = false;
        switch (b) {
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
            return this.scanCell(array2[0], array2[1], b, b2);
        }
        return array2;
    }

    public byte[] stepCell(final int n, final int n2, final byte b) {
        final byte[] array = { 0, 0 };
        final boolean b2 = n2 % 2 == 0;
        switch (b) {
            case DIR_NW: {
                if (b2) {
                    if (n - 1 < 0 || n2 - 1 < 0) {
                        return null;
                    }
                }
                else if (n2 - 1 < 0) {
                    return null;
                }
                array[0] = (byte)(b2 ? (n - 1) : n);
                array[1] = (byte)(n2 - 1);
                break;
            }
            case DIR_SE: {
                if (!b2) {
                    if (n + 1 >= this.cols || n2 + 1 >= this.rows) {
                        return null;
                    }
                }
                else if (n2 + 1 >= this.rows) {
                    return null;
                }
                array[0] = (byte)(b2 ? n : (n + 1));
                array[1] = (byte)(n2 + 1);
                break;
            }
            case DIR_SW: {
                if (b2) {
                    if (n - 1 < 0 || n2 + 1 >= this.rows) {
                        return null;
                    }
                }
                else if (n2 + 1 >= this.rows) {
                    return null;
                }
                array[0] = (byte)(b2 ? (n - 1) : n);
                array[1] = (byte)(n2 + 1);
                break;
            }
            case DIR_NE: {
                if (!b2) {
                    if (n + 1 >= this.cols || n2 - 1 < 0) {
                        return null;
                    }
                }
                else if (n2 - 1 < 0) {
                    return null;
                }
                array[0] = (byte)(b2 ? n : (n + 1));
                array[1] = (byte)(n2 - 1);
                break;
            }
        }
        return array;
    }

    public byte[] scanCell(final int n, int n2, final byte b, final boolean b2) {
        byte b3 = 0;
        switch (b) {
            case DIR_NW:
            case DIR_NE: {
                do {
                    n2 -= 2;
                    ++b3;
                    if (n2 <= 0) {
                        return null;
                    }
                    if (this.terrainKind(n, n2) == 0 && !this.isBlocked(n, n2, false, true)) {
                        return new byte[] { (byte)n, (byte)n2, b3 };
                    }
                } while (!b2);
                break;
            }
            case DIR_SE:
            case DIR_SW: {
                do {
                    n2 += 2;
                    ++b3;
                    if (n2 >= this.rows - 1) {
                        return null;
                    }
                    if (this.terrainKind(n, n2) == 0 && !this.isBlocked(n, n2, false, true)) {
                        return new byte[] { (byte)n, (byte)n2, b3 };
                    }
                } while (!b2);
                break;
            }
        }
        return null;
    }

    public MapUnit getUnit(final byte b) {
        return (MapUnit)TileMap.unitsById.get("" + b);
    }

    public MapUnit findUnitByType(final byte b) {
        final Enumeration keys = TileMap.unitsById.keys();
        while (keys.hasMoreElements()) {
            final MapUnit mapUnit = (MapUnit)TileMap.unitsById.get(keys.nextElement());
            if (mapUnit.typeId == b) {
                return mapUnit;
            }
        }
        return null;
    }

    public static byte oppositeDir(final byte b) {
        switch (b) {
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

    public byte turnDirection(final boolean b, final byte b2) {
        switch (b2) {
            case DIR_NW:
                return b ? DIR_SW : DIR_NE;
            case DIR_SE:
                return b ? DIR_NE : DIR_SW;
            case DIR_SW:
                return b ? DIR_SE : DIR_NW;
            case DIR_NE:
                return b ? DIR_NW : DIR_SE;
            default:
                return 0;
        }
    }

    public static byte computeFacing(final byte b, final byte b2, final byte b3, final byte b4) {
        if (b4 > b2) {
            if (b4 - b2 <= 1) {
                if (b4 % 2 != 0) {
                    return (b3 == b) ? DIR_SE : DIR_SW;
                }
                return (b3 > b) ? DIR_SE : DIR_SW;
            }
            else {
                if (b4 % 2 != 0) {
                    return (b3 == b) ? DIR_SE : DIR_SW;
                }
                return (b3 > b) ? DIR_SE : DIR_SW;
            }
        }
        else {
            if (b2 - b4 <= 1) {
                if (b4 % 2 != 0) {
                    return (b3 == b) ? DIR_NE : DIR_NW;
                }
                return (b3 > b) ? DIR_NE : DIR_NW;
            }
            if (b4 % 2 != 0) {
                return (b3 >= b) ? DIR_NE : DIR_NW;
            }
            return (b3 > b) ? DIR_NE : DIR_NW;
        }
    }

    public boolean isBlocked(final int n, final int n2, final boolean b, final boolean b2) {
        final int n3 = n2 * this.cols + n;
        if (this.blocked[n3]) {
            return true;
        }
        if (b && this.unitIds[n3] != EMPTY) {
            return true;
        }
        return false;
    }

    public boolean isCellOccupied(final int n, final int n2) {
        if (GameCanvas.isLocked()) {
            return false;
        }
        final int n3 = n2 * this.cols + n;
        if (this.unitIds[n3] != EMPTY) {
            return true;
        }
        final byte b = this.objectIds[n3];
        if (b != EMPTY && b >= 0) {
            return true;
        }
        final byte b2 = this.terrain[n3];
        final byte b3 = (byte)(b2 & 0x3F);
        if (b2 == -1 || b3 < 0) {
            return b2 < 0;
        }
        return this.occupied[b3] == 1;
    }

    public boolean isCellWalkable(final int n, final int n2) {
        final int n3 = n2 * this.cols + n;
        final byte b = this.terrain[n3];
        final byte b2 = this.objectIds[n3];
        final byte b3 = (byte)(b & 0x3F);
        return b != -1 && b3 >= 0 && b2 == EMPTY && this.walkable[b3] == 1;
    }

    public boolean isTargetFree(final byte[] array) {
        if (array == null) {
            return false;
        }
        final int cellIndex = this.cellIndex(array[0], array[1]);
        return array != null && !this.blocked[cellIndex];
    }

    public boolean scanPath(final byte[] array, final byte b) {
        final byte[] array2 = array;
        for (int i = 0; i < 10; ++i) {
            final byte[] neighborCell = this.neighborCell(array2[0], array2[1], DIR_SW);
            if (neighborCell == null) {
                break;
            }
            final byte terrainKind = this.terrainKind(neighborCell[0], neighborCell[1]);
            if (terrainKind == TileMap.TERRAIN_GRASS) {
                return true;
            }
            array2[0] = neighborCell[0];
            array2[1] = neighborCell[1];
        }
        return false;
    }

    public void buildMapImage() throws Exception {
        this.mapImage = Image.createImage(this.cols * this.tileWidth + this.tileWidth / 2, (this.rows + 2) * (this.tileHeight / 2));
        final Graphics graphics = this.mapImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.mapImage.getWidth(), this.mapImage.getHeight());
        int i = 0;
        int n2 = 0;
        while (i < this.rows) {
            int n3 = (i % 2 == 0) ? 0 : (this.tileWidth / 2);
            for (int j = 0; j < this.cols; ++j) {
                final int n4 = i * this.cols + j;
                final byte b = this.terrain[n4];
                if (b >= 0) {
                    this.drawOverlay(graphics, null, n3, n2, b);
                }
                n3 += this.tileWidth;
            }
            n2 += this.tileHeight / 2;
            ++i;
        }
    }

    public void paint(final Graphics graphics, final DirectGraphics directGraphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        try {
            final int n = this.viewWidth / this.tileWidth + 2;
            int n2 = this.viewHeight / (this.tileHeight / 2) + 2;
            int n3 = (this.scrollX < 0) ? (Math.abs(this.scrollX) / this.tileWidth) : 0;
            int n4 = (this.scrollY < 0) ? (Math.abs(this.scrollY) / (this.tileHeight / 2)) : 0;
            final boolean b = n4 % 2 == 0;
            boolean b2 = false;
            int n5 = n3 * this.tileWidth + this.scrollX;
            int n6 = n4 * (this.tileHeight / 2) + this.scrollY;
            if (n6 > -(this.tileHeight / 2)) {
                --n4;
                ++n2;
                n6 = n4 * (this.tileHeight / 2) + this.scrollY;
            }
            if (b && n5 > -(this.tileWidth / 2)) {
                --n3;
                n5 = n3 * this.tileWidth + this.scrollX;
                b2 = true;
            }
            else if (!b && n5 + this.tileWidth / 2 > 0) {
                --n3;
                n5 = n3 * this.tileWidth + this.scrollX;
                b2 = true;
            }
            int n7 = n6;
            graphics.setClip(0, 0, 240, 320);
            int n8 = n7;
            if (!this.hideTiles) {
                for (int i = n4; i < n4 + n2; ++i) {
                    int n9 = (i % 2 == 0) ? n5 : (n5 + this.tileWidth / 2);
                    for (int j = n3; j < n3 + n; ++j) {
                        final int n10 = i * this.cols + j;
                        if (i >= 0 && j >= 0 && i < this.rows && j < this.cols && n9 < 240 && n9 > -this.tileWidth) {
                            if (b2 && i % 2 == 0 && j == n3) {
                                n9 += this.tileWidth;
                            }
                            else if (this.wrapEdges && (i <= n4 + 1 || i >= n4 + (n2 - 2))) {
                                n9 += this.tileWidth;
                            }
                            else {
                                final byte b3 = this.terrain[n10];
                                final byte b4 = (byte)(b3 >> 6 & 0x1);
                                if (b4 != 1) {
                                    this.drawOverlay(graphics, directGraphics, n9, n8, (byte)(b3 & 0x3F));
                                }
                                if (this.overlay[n10] != TileMap.TERRAIN_GRASS && !GameCanvas.hideMarkers) {
                                    graphics.drawImage(this.canvas.markerImage, n9, n8, 0);
                                }
                                n9 += this.tileWidth;
                            }
                        }
                        else {
                            n9 += this.tileWidth;
                        }
                    }
                    n8 += this.tileHeight / 2;
                }
            }
            final int n11 = n3 - 2;
            final int n12 = n + 2;
            final int n13 = n2 + 4;
            final int n14 = n4 - 1;
            final int n15 = n5 - 64;
            final int n16 = n7 - 8;
            int n17 = n16;
            for (int k = n14; k < n14 + n13; ++k) {
                int n19 = (k % 2 == 0) ? n15 : (n15 + this.tileWidth / 2);
                for (int l = n11; l < n11 + n12; ++l) {
                    if (k >= 0 && l >= 0 && k < this.rows && l < this.cols) {
                        final int n20 = k * this.cols + l;
                        final byte b6 = this.objectIds[n20];
                        if (!this.hideTiles && b6 != EMPTY) {
                            if (b6 < 0) {
                                this.drawTile(graphics, directGraphics, n19, n17, b6);
                            }
                            else {
                                if (l < n11 + 2 && this.regionWidth[b6] <= 1 && this.regionHeight[b6] > 1) {
                                    // Condition has no effect.
                                }
                                this.drawTile(graphics, directGraphics, n19, n17, b6);
                            }
                        }
                        short imageDelay = 0;
                        if (b6 >= 0) {
                            imageDelay = (short)this.imageDelay[b6];
                        }
                        else {
                            imageDelay = 0;
                        }
                        if (n19 < -32) {
                            n19 += this.tileWidth;
                        }
                        else {
                            if (this.selectedUnit != null && this.cursorCol == l && this.cursorRow == k) {
                                this.selectedUnit.draw(graphics, 0, 0, (short)0);
                                imageDelay = this.selectedUnit.offsetX;
                            }
                            final byte b7 = this.unitIds[n20];
                            if (b7 != EMPTY) {
                                this.drawUnit(graphics, b7, (byte)l, imageDelay);
                            }
                            n19 += this.tileWidth;
                        }
                    }
                    else {
                        n19 += this.tileWidth;
                    }
                }
                n17 += this.tileHeight / 2;
            }
            this.wrapEdges = false;
            graphics.setClip(0, 0, 240, 320);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.setViewport(0, 0, 240, 320);
        this.update();
    }

    private void drawTile(final Graphics graphics, final DirectGraphics directGraphics, final int n, final int n2, final int n3) {
        if (n3 >= 0) {
            graphics.drawImage(this.tileImages[n3], n - this.offsetX[n3], n2 - this.offsetY[n3], 0);
        }
        else {
            this.drawUnit(graphics, (byte)Math.abs(n3), TileMap.UNIT_NEUTRAL, (short)0);
        }
    }

    private void drawOverlay(final Graphics graphics, final DirectGraphics directGraphics, final int n, final int n2, final int n3) {
        if (n3 >= this.imageCount) {
            return;
        }
        final int n4 = this.overlayIndex[n3];
        try {
            if (n4 < this.imageCount) {
                graphics.drawImage(this.cellImages[n4], n, n2, 0);
            }
        }
        catch (Exception ex) {
            System.out.println("aaa=" + n4);
            ex.printStackTrace();
        }
    }

    public void drawUnit(final Graphics graphics, final byte b, final byte b2, final short n) {
        final MapUnit mapUnit = (MapUnit)TileMap.unitsById.get("" + b);
        if (mapUnit != null) {
            mapUnit.draw(graphics, 0, 0, n);
        }
    }

    public void drawGrid(final Graphics graphics, final short n, final short n2) {
        short n5 = n2;
        for (int i = 0; i < this.rows; ++i) {
            int n6 = (i % 2 == 0) ? n : (n + 2);
            for (int j = 0; j < this.cols; ++j) {
                final int n7 = i * this.cols + j;
                final byte b = this.terrain[n7];
                final byte b2 = (byte)(b & 0x3F);
                if (b2 >= 0) {
                    if (b != -1 && b2 >= 0 && this.walkable[b2] == 1) {
                        this.groundSheet.drawCell(graphics, n6, n5, 1, 3);
                    }
                    else if (!this.blocked[n7]) {
                        this.groundSheet.drawCell(graphics, n6, n5, 1, 2);
                    }
                    else if (b != -1) {
                        this.groundSheet.drawCell(graphics, n6, n5, 1, 3);
                    }
                }
                else {
                    this.groundSheet.drawCell(graphics, n6, n5, 1, 2);
                }
                n6 += 4;
            }
            ++n5;
        }
        short n9 = n2;
        for (int k = 0; k < this.rows; ++k) {
            int n10 = (k % 2 == 0) ? n : (n + 2);
            for (int l = 0; l < this.cols; ++l) {
                final int n11 = k * this.cols + l;
                final byte b3 = this.objectIds[n11];
                final byte b4 = this.unitIds[n11];
                if (b3 == 2) {
                    this.groundSheet.drawCell(graphics, n10, n9, 1, 3);
                }
                else if (b3 != -128 && b3 < 0) {
                    final MapUnit unit = this.getUnit((byte)Math.abs(b3));
                    if (unit.unitType == 13 && unit.kindId == 4) {
                        this.buildSheet.drawCell(graphics, n10 - 2, n9 - 1, 1, 4);
                    }
                    else if (unit.unitType == 3) {
                        this.buildSheet.drawCell(graphics, n10 - 2, n9 - 1, 1, 1);
                    }
                    else if (unit.unitType == 7 && unit.actionState == 0) {
                        this.buildSheet.drawCell(graphics, n10 - 2, n9 - 1, 1, 1);
                    }
                    else if ((unit.unitType == 9 || unit.unitType == 10) && unit.actionState == 2) {
                        this.buildSheet.drawCell(graphics, n10 - 2, n9 - 1, 1, 1);
                    }
                }
                if (b4 != -128) {
                    final MapUnit unit2 = this.getUnit((byte)Math.abs(b4));
                    if (unit2.unitType == 0) {
                        if (this.blinkPhase) {
                            this.buildSheet.drawCell(graphics, n10 - 2, n9 - 1, 1, 5);
                        }
                    }
                    else if (unit2.unitType == 4) {
                        this.buildSheet.drawCell(graphics, n10 - 2, n9 - 1, 1, (unit2.actionState == 0) ? 2 : 1);
                    }
                    else if (unit2.isNpc) {
                        this.buildSheet.drawCell(graphics, n10 - 2, n9 - 1, 1, 3);
                    }
                    else if (unit2.unitType == 2) {
                        this.buildSheet.drawCell(graphics, n10 - 2, n9 - 1, 1, 6);
                    }
                }
                n10 += 4;
            }
            ++n9;
        }
        this.blinkPhase = !this.blinkPhase;
    }

    public void scrollToCell(final short n, final short n2) {
        int i = n * this.tileWidth + this.tileWidth / 2;
        if (n2 % 2 != 0) {
            i += this.tileWidth / 2;
        }
        final int n3 = n2 * (this.tileHeight / 2) + this.tileHeight / 2;
        this.targetScrollX = -i + this.viewWidth / 2;
        this.targetScrollY = -n3 + 160;
        this.scrolling = true;
        this.scrollStepX = (byte)((this.targetScrollX - this.scrollX) / 8);
        this.scrollStepX = (byte)((this.scrollStepX >= 0) ? 5 : -5);
        this.scrollStepY = (byte)((this.targetScrollY - this.scrollY) / 8);
        this.scrollStepY = (byte)((this.scrollStepY >= 0) ? 5 : -5);
    }

    public void jumpToCell(final byte b, final byte b2, final boolean b3) {
        int scrollX = b * this.tileWidth + this.tileWidth / 2;
        if (b2 % 2 != 0) {
            scrollX += this.tileWidth / 2;
        }
        if (b3) {
            this.scrollX = -scrollX + this.viewWidth / 2;
        }
        final int n = b2 * (this.tileHeight / 2) + this.tileHeight / 2;
        if (b3) {
            this.scrollY = -n + 160;
        }
        this.targetScrollX = -scrollX + this.viewWidth / 2;
        this.targetScrollY = -n + 160;
        final boolean b4 = false;
        if (b4) {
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
