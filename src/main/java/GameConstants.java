/**
 * Holds fixed limits, key codes and screen size as constants, plus screen layout coordinates kept
 * in mutable static fields that a static initializer fills once, when the class is first used.
 */
public class GameConstants
{
    public static final byte  MAX_ITEMS = 81;
    public static final byte  MAX_ENEMIES = 40;

    static final int START_X = 160;
    static final int START_Y = 167;

    static final int BONUS_X = 47;
    static final int BONUS_Y = 105;

    static final int TIMER_X = 209;
    static final int TIMER_Y = 239;
    
    static final int SCORE_X = 282;
    static final int SCORE_Y = 7;

    static final boolean debugFlag=false;

    /**
     * Raw key codes that TextBox.handleKey compares against its key argument, alongside the FIRE
     * game action.
     */
    public static final byte KEY_SOFT_EXTRA = -11;
    public static final byte KEY_RIGHT_SOFT = -6;
    public static final byte KEY_LEFT_SOFT = -7;

    public static final byte  MAX_SPEED  = 42;
    public static final byte  MAX_LIVES  = 35;

    static final int PAD_X = 45;

    static final int MODE_A=2;
    static final int MODE_B=1;
    static final int ROW_COUNT=12;
    static final int COL_COUNT=50;
    static final int MODE_C=3;
   public static final byte  ITEM_SPACING = 20;   
   public static final byte  GAP_Y = 10;   
   public static final byte  ICON_W = 22;
   public static final byte  ICON_H = 19;
   /**
    * These statics are not final, so any code may change them after the static block sets them.
    */
   static int slotWidth;
   static int slotHeight=43;
   static int rowSpacing,baseY,stepX,mode,panelX,panelY,iconSize,stepY,baseX,columnSpacing,labelX,labelY,levelX,levelY,messageX,messageY,arrowY,arrowX,hintX,hintY,barHeight,barWidth,marginX,marginY,livesX,livesY,bonusTextX,bonusTextY;
    static final boolean verboseFlag=false;
    static final boolean traceFlag=false;
    static int messageWidth;
    /**
     * SpriteSheet.drawCell resets the clip to this 240 by 320 rectangle after every draw.
     */
    static final int SCREEN_HEIGHT=320;
    static final int SCREEN_WIDTH=240;
    static int initialLevel;
    static{
    	slotWidth=32;
    	rowSpacing=45;
    	baseY=167;
    	baseX=47;
    	columnSpacing=162;
    	stepX=28;
    	initialLevel=5;
    	mode=3;
    	panelX=150;
    	panelY=182;
    	iconSize=23;
    	marginX=10;
    	marginY=199;
    	barWidth=88;
    	barHeight=16;
    	labelX=95;
    	labelY=13;
    	levelX=108;
    	levelY=19;
    	livesX=23;
    	livesY=185;
    	bonusTextX=84;
    	bonusTextY=131;
    	messageX=150;
    	messageY=102;
    	messageWidth=100;
    	hintX=108;
    	hintY=162;
    	arrowX=24;
    	arrowY=28;
    }
    
}
