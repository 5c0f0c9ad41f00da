/*
 * Draws pieces of one image, either as a uniform grid of cells or as a list of packed rectangles
 * read from a manifest. Two constructors measure a grid from an image path or from image bytes,
 * and the manifest constructor reads both the image bytes and a rectangle table from one stream.
 * The grid methods take 1-based row and column numbers, while drawRegionAt takes an index into the
 * rectangle table. Each method limits drawing through the clip or drawRegion so that only the
 * chosen piece appears.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet{

    public Image image;
    
    public int imageWidth;
    public int imageHeight;
    public byte columns;
    public byte rows;    
    public int cellWidth;
    public int cellHeight;

    public int regionCount;

    private short cellX[];
    private short cellY[];
    private short cellW[];
    private short cellH[];
    
    public SpriteSheet(String imagePath, int cellWidth, int cellHeight){
        try{
            image = Image.createImage(imagePath);
            this.cellWidth = cellWidth;
            this.cellHeight = cellHeight;
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            
            // Columns and rows round up so that a partial cell at the edge counts: a width of 100
            // with 32-pixel cells gives 3 plus 1, so 4 columns; results above 127 wrap in the byte
            // cast.
            columns = (byte)(image.getWidth() / cellWidth);
            if (image.getWidth() % cellWidth != 0)
                columns = (byte)(columns + 1);
            rows = (byte)(image.getHeight() / cellHeight);
            if (image.getHeight() % cellHeight != 0)
                rows = (byte)(rows + 1);
        }catch(Exception e){
            e.printStackTrace();
        }  
    }
    
    /**
     * Stream layout: an int image length, that many image bytes, an int region count, then two
     * ints per region.
     */
    public SpriteSheet(String manifest){
        try{
            DataInputStream dis = new DataInputStream(GameCanvas.openResource(getClass(), manifest));
            int imageSize = dis.readInt();
            byte bytes[] = new byte[imageSize];
            for (int i=0; i < imageSize;i++)
                bytes[i] = dis.readByte();
            
            image = Image.createImage(bytes, 0,imageSize);   
            
            regionCount = dis.readInt(); 
            
            cellX = new short[regionCount];
            cellY = new short[regionCount];
            cellW = new short[regionCount];
            cellH = new short[regionCount];
            
            for (int i=0; i < regionCount;i++){
                short x,y,w,h;
                int xy,wh;
                xy=dis.readInt();
                // Each int packs two shorts, high half first: xy 0x00200010 gives x 32 and y 16; a
                // half of 0x8000 or more becomes negative.
                y = (short)(0xFFFF & xy);
                x = (short)(xy >> 16);
                wh=dis.readInt();
                h = (short)(0xFFFF & wh);
                w =  (short)(wh >> 16);
                System.out.println("x:"+x+" y:"+y+" w:"+w+" h:"+h);
                cellX[i] = x;
                cellY[i] = y;
                cellW[i] = w;
                cellH[i] = h;
            }
            
            dis.close();
            
            
        }catch(Exception e){
            e.printStackTrace();
        }  
    }    

    public SpriteSheet(byte[] imageData, int cellWidth, int cellHeight){
        try{
            image = Image.createImage(imageData, 0,imageData.length);
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            
            
            this.cellWidth = cellWidth;
            this.cellHeight = cellHeight;
            columns = (byte)(image.getWidth() / cellWidth);
            if (image.getWidth() % cellWidth != 0)
                columns = (byte)(columns + 1);
            rows = (byte)(image.getHeight() / cellHeight);
            if (image.getHeight() % cellHeight != 0)
                rows = (byte)(rows + 1);
        }catch(Exception e){
            e.printStackTrace();
        }  
    }
    
    /**
     * The clip exposes one cell, and the whole image is shifted so that this cell lands at (x, y):
     * column 2 with 32-pixel cells draws the image at x-32. Afterwards the clip is set to the full
     * screen rather than restored.
     */
    public void drawCell(Graphics g, int x, int y, int row, int column){
		g.setClip(x,y, cellWidth,cellHeight );
        g.drawImage(image, x -((column-1)*cellWidth) ,y - ((row-1)* cellHeight), 0);
		g.setClip(0,0, GameConstants.SCREEN_WIDTH,GameConstants.SCREEN_HEIGHT );
    }
    
    public void drawCellFlipped(Graphics g, int x, int y, int row, int column,int transform){        
        // Mirrors the column index: with 4 columns, column 1 becomes column 4, so the cell taken
        // is the one at the opposite edge.
        drawRegionTransformed(g, x, y, row, columns-column+1,transform);
    }
    
    public void drawRegionAt(Graphics g, int x, int y, int index){
        // Regions are looked up from the end of the table, so index 0 draws the last region.
        int regionIndex = ((regionCount-1)-index);
        // The caller's clip is saved here and put back after drawing.
        int clipX=g.getClipX();
        int clipY=g.getClipY();
        int clipW=g.getClipWidth();
        int clipH=g.getClipHeight();
        
        g.setClip(x,y, cellW[regionIndex],cellH[regionIndex] );
        g.drawImage(image, x-cellX[regionIndex] ,y - cellY[regionIndex], 0);
        g.setClip(clipX,clipY, clipW,clipH );
    }
    
    public void drawRegionTransformed(Graphics g, int x, int y, int row, int column,int transform){
        int trans=0;
        // convert rotation/flip codes to Sprite transforms
        switch(transform){
            case TextRenderer.ROTATE_180:
                trans=Sprite.TRANS_ROT180;
                break;
            case TextRenderer.FLIP_X_TRANSFORM:
                trans=Sprite.TRANS_MIRROR;
                break;
            case TextRenderer.FLIP_Y_TRANSFORM:
                trans=Sprite.TRANS_MIRROR_ROT180;
                break;
        }
        
        int regionX = (column-1)*cellWidth;
        int regionY = (row-1)*cellHeight;
        // Column or row 0 would give a negative origin, so the origin is clamped to the image
        // edge.
        if (regionX < 0) regionX=0;
        if (regionY < 0) regionY=0;
        int regionWidth = cellWidth;
        int regionHeight = cellHeight;
        // Trims the region to fit the image: a width of 100 with 32-pixel cells at column 4 gives
        // x 96 and width 4.
        if ((regionX+regionWidth) > imageWidth){
            regionWidth = regionWidth - ((regionX+regionWidth)-imageWidth);
        }
        
        if ((regionY+regionHeight) > imageHeight){
            regionHeight = regionHeight - ((regionY+regionHeight)-imageHeight);
        }
        // Exceptions from drawRegion are swallowed, so an invalid region simply draws nothing.
        try{
            g.drawRegion(image, regionX,regionY, regionWidth,regionHeight,trans,x,y,0);
        }catch(Exception ex){
        }

    }
}
