/*
 * Breaks text into wrapped lines, groups them into pages with a fixed number of lines, and paints
 * one page at a time with per-line alignment. Both constructors store the layout, build the line
 * array through TextRenderer.wrapText and then call paginate. paginate must run last because it
 * reads lines and visibleLines. handleKey moves pageIndex in response to key events and returns
 * true when the user pushes past the last page.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This class can be used for displaying multi-line, scrollable text messages
 * on the screen.
 */
public class TextBox
{
    String[] lines;
    Font font;
    byte alignment;
    /**
     * textColor defaults to white; outlineColor and waveOffset stay 0 until setStyle is called.
     */
    int textX,textY,boxWidth,lineStep,visibleLines,pageIndex,pageCount,outlineColor,waveOffset,textColor=0xFFFFFF;
    
	int repaintCount;
    
    
    /**
     * Event kinds for handleKey; it also handles kind 2, which has no name here.
     */
    static final byte EVENT_FIRE=0;
    static final byte EVENT_NAVIGATE=1;
    static final byte EVENT_SCROLL=3;


    public TextBox(String text, int _x, int _y, int width, int lineGap, int linesPerPage,Font _font)
    {
        initLayout( _x, _y, width, lineGap, linesPerPage, _font);

        lines=TextRenderer.wrapText(text,width,_font);

        paginate();
    }

    public TextBox(String[] text, int _x, int _y, int width, int lineGap, int linesPerPage,Font _font)
    {
        Vector vector;

        initLayout( _x, _y, width, lineGap, linesPerPage, _font);

            vector = new Vector();

            for (int i = 0; i < text.length; i++)
            {
                // Empty strings are added as they are instead of being wrapped, which keeps blank
                // lines in the output.
                if( text[ i ].length() != 0 )
                {
                    String[] strings=TextRenderer.wrapText(text[i],width,_font);
                    for (int j = 0; j < strings.length; j++)
                    {
                        vector.addElement(strings[j]);
                    }
                }
                else
                {
                    vector.addElement( text[ i ] );
                }
            }

        lines=new String[vector.size()];
        vector.copyInto(lines);

        paginate();
    }
    
    public void paint(Graphics g)
    {
        // Counted even when there are no lines to draw.
        repaintCount++;
        if(lines==null)
        {
            return;
        }
        g.setFont(font);
        for (int i = 0; i < visibleLines; i++)
        {
            int ii = visibleLines*this.pageIndex + i;

            if (ii < lines.length)
            {
                int xx;
                    switch (this.alignment)
                    {
                        case 1: // right-aligned
                            // Line width is measured with TextRenderer.smallFont, not with font,
                            // so alignment matches only when the two fonts agree.
                            xx = this.textX + this.boxWidth - TextRenderer.smallFont.stringWidth(this.lines[ii]);
                            break;

                        case 3: // centred
                            // Centres a line by shifting it half the spare width: a 100-pixel box
                            // and a 60-pixel line start 20 pixels in.
                            xx = this.textX + ( (this.boxWidth - TextRenderer.smallFont.stringWidth(this.lines[ii])) >> 1);
                            break;

                        default:
                            xx = this.textX;
                            break;
                    }
                TextRenderer.drawWavyString (g, lines[ii], xx, textY + lineStep * i, textColor, outlineColor, waveOffset) ;
            }
        }
    }

    private void initLayout(int _x, int _y, int width, int lineGap, int linesPerPage, Font _font)
    {
        this.textX = _x;
        this.textY = _y;

        this.boxWidth = width;
        this.lineStep = lineGap;
        this.visibleLines = linesPerPage;
        this.font = _font;

    }

    private void paginate()
    {
        // Ceiling division: 7 lines at 3 per page give 2 pages, plus 1 for the remainder. A
        // visibleLines of 0 throws ArithmeticException, and an empty line array gives 0 pages.
        this.pageCount = this.lines.length / this.visibleLines + ( ( ( this.lines.length % this.visibleLines ) != 0) ? 1 : 0);
        pageIndex = 0;
    }
    
    public boolean handleKey(int key,int gameKey, byte eventType)
    {
        if(eventType == EVENT_FIRE){
            // Only fire, the left soft key or the extra soft key turns the page; other keys are
            // ignored and report false.
            if (gameKey != Canvas.FIRE && key != GameConstants.KEY_LEFT_SOFT && key != GameConstants.KEY_SOFT_EXTRA)
            {
                return false;
            }
            if(this.pageIndex < this.pageCount - 1)
            {
                this.pageIndex++;
            }
            else
            {
                // On the last page the press signals completion instead of turning the page.
                return true;
            }
        }
        else if(eventType == EVENT_NAVIGATE){
            switch(gameKey)
            {
                case Canvas.UP:
                    if(this.pageIndex > 0)
                    {
                        this.pageIndex--;
                    }
                    break;
                case Canvas.DOWN:
                    if(this.pageIndex < this.pageCount - 1)
                    {
                        this.pageIndex++;
                        break;
                    }
                    // DOWN on the last page returns true, just as fire does.
                    return true;
                default:
                    break;
            }
        }
        else if(eventType == 2 && (gameKey == Canvas.FIRE || key == GameConstants.KEY_LEFT_SOFT
                || key == GameConstants.KEY_RIGHT_SOFT || key == GameConstants.KEY_SOFT_EXTRA)){
            // Event kind 2 also accepts the right soft key, and on the last page it reports
            // completion.
            if(this.pageIndex >= this.pageCount - 1)
            {
                return true;
            }
            this.pageIndex++;
        }
        return false;
    }

    public void setStyle(byte _alignment, int color, int _outlineColor, int _waveOffset)
    {
        this.alignment = _alignment;
        this.textColor = color;
        this.outlineColor = _outlineColor;
        this.waveOffset = _waveOffset;
    }

}
