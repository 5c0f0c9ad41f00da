/*
 * Plays frame animations described by an AnimationData stream over a sprite sheet image. A
 * constructor loads the data, attaches the image and precomputes per-animation horizontal bounds.
 * setAnimation then picks an animation and resets the playback cursor. Each call to drawAndAdvance
 * or drawAnimated paints the current frame and advances that cursor by one tick. The fields step,
 * tickCount, currentFrame, loopsLeft and finished make up the cursor and are shared by the drawing
 * methods, so those methods rely on frames having been filled by a constructor.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationPlayer
{
  /**
   * Bits of frames.headerFlags[anim]; each set bit makes applyFlags read one of the four
   * extraValues slots for that animation.
   */
  public static final int FLAG_POS_X = 1;
  public static final int FLAG_POS_Y = 2;
  public static final int FLAG_SIZE = 4;
  public static final int FLAG_ORIGIN = 8;
  
  static final int DEFAULT_FLAGS =  0;
  
  public static final byte EMPTY_FRAME = -1;
  public static final int BUFFER_SIZE = 15;

  public AnimationData frames;
  byte[] buffer = new byte[BUFFER_SIZE];
  byte state, playMode;
  boolean[] flipped = new boolean[4];
  /**
   * loopsLeft starts at -1, and a negative count only moves further from zero when decremented, so
   * it never signals the end of a loop count.
   */
  int speed,scrollX, scrollY, step, loopsLeft = -1, offsetX, offsetY, offsetW, offsetH, originX, originY;
  boolean done;

  int animIndex, previousFrame, currentFrame, phase;
  byte tickCount;
  boolean finished;
  
  /**
   * Three shorts per animation, filled by computeBounds: leftmost edge, total width and half
   * width, found at animIndex*3.
   */
  short[] bounds; 
  
  int startX,startY;

  /**
   * Any failure while loading is caught and printed, which leaves the player partly set up, for
   * example with bounds still null.
   */
  public AnimationPlayer(String anipath, String imgpath)
  {
    try
    {
      frames = new AnimationData();
      DataInputStream in = new DataInputStream(GameCanvas.openResource(getClass(), anipath));
      frames.load(in);
      in.close();
      frames.sheetImage = Image.createImage(imgpath);
      frames.sheetWidth = frames.sheetImage.getWidth();
      frames.sheetHeight = frames.sheetImage.getHeight();
      setSpeed(0);
      computeBounds();
    }
    catch (Exception ex)
    {
     ex.printStackTrace();
    }
  }

  /**
   * Works like the path constructor but uses an image the caller has already loaded; on failure it
   * prints only the animation path.
   */
  public AnimationPlayer(String anipath, Image img)
  {
    try
    {
      frames = new AnimationData();
      DataInputStream in = new DataInputStream(GameCanvas.openResource(getClass(), anipath));
      frames.load(in);
      in.close();
      frames.sheetImage = img;
      frames.sheetWidth = frames.sheetImage.getWidth();
      frames.sheetHeight = frames.sheetImage.getHeight();
      setSpeed(0);
      computeBounds();
    }
    catch (Exception ex)
    {
      System.out.println(anipath);
    }
  }

  public void setAnimation(int val)
  {
    // Asking for the animation already playing does nothing, so it is not restarted; since
    // animIndex starts at 0, setAnimation(0) on a new player also returns here.
    if (val == animIndex)
    {
        return;
    }
    animIndex = val;

    step = 0;
    tickCount = 0;
    // With a count of 1, the first draw at step 0 drops it to 0, and drawAnimated reports that as
    // true on the same call.
    loopsLeft = 1;
    phase = 0;
    finished = false ;
    currentFrame = frames.getIndexValue(animIndex, step);
    // The offsets depend on the new index, so this call must come after animIndex is assigned.
    applyFlags();
  }

  public void onFrameEnd(){}

  public void releaseImage()
  {
    frames.sheetImage = null;
  }  
  

  public boolean drawAndAdvance(Graphics g, int x, int y)
  {
    boolean retval = false;
    // The count drops on every call made while step is 0, not once per pass through the animation.
    if (step == 0 && loopsLeft != 0)
    {
      loopsLeft--;
    }
    frames.paintFrame(g, x, y, flipped[0], false, currentFrame);
    tickCount++;
    // indexTable holds two entries per step, and the odd slot (step*2+1) is that step's duration
    // in ticks: step 2 reads slot 5, and a duration of 3 shows the frame for three calls.
    if (tickCount >= (frames.indexTable[animIndex][(step << 1) + 1] ) )
    {
      step++;
      // Wrapping back to step 0 is the only case that returns true.
      if (step > (frames.indexCounts[animIndex]-1))
      {
        step = 0;
        retval = true;
        finished = true;
      }
      currentFrame = frames.getIndexValue(animIndex, step);
      tickCount = 0;
    }
    return retval;
  }
  
  public void drawFrameAt(Graphics g, int x, int y, int frameNumber)
  {
    // Here frameNumber is a step within the current animation that is mapped to a sheet frame;
    // drawFrame below takes a sheet frame number directly.
    int num = frames.getIndexValue(animIndex, frameNumber);
    frames.paintFrame(g, x, y, flipped[0], false, num);
  }
  
  public void drawFrame(Graphics g, int x, int y, int frameNumber)
  {
    frames.paintFrame(g, x, y, flipped[0], false, frameNumber);
  }

  public boolean drawAnimated(Graphics g, int x, int y)
  {
    boolean retval = false;
    
    if (step == 0 && loopsLeft != 0)
        loopsLeft--;
    
    // Unlike drawAndAdvance, the result reports the loop counter reaching zero, checked before
    // this call's frame is drawn, not the step wrapping around.
    if (loopsLeft==0) retval = true;
    int boundsIndex = animIndex*3;
   
        // Any exception here, such as bounds being null after a failed load, is printed, and the
        // cursor is not advanced.
        try{           
           frames.paintFrameAligned(g, x, y, flipped[0], false, currentFrame,bounds[ boundsIndex],bounds[boundsIndex+1],bounds[boundsIndex+2] );
            tickCount++;
            int frameTicks = frames.indexTable[animIndex][(step << 1) + 1];
            if (tickCount < frameTicks)
            {
              return false;
            }
            step++;
            if (step > (frames.indexCounts[animIndex]-1))
            {
              step = 0;
              finished = true;
            }
            currentFrame = frames.getIndexValue(animIndex, step);
            tickCount = 0;
        }catch(Exception e){e.printStackTrace();}
        
    return retval;
  }
  
  public short getCurrentFrame()
  {
      // Reads from step rather than currentFrame; the two agree after every advance in the drawing
      // methods.
      return (short)frames.getIndexValue(animIndex, step);
  }
  
  /**
   * For each animation, finds the smallest left value (data[0]) and the largest right value
   * (data[1]) over its frames: frames spanning -10..20 and -4..30 give start -10, width 40 and
   * half width 20.
   */
  public void computeBounds(){
      int start=0;
      bounds = new short[frames.indexCounts.length *3];
      int startingPoint=0;
      int endPoint=0;
      for (int anim=0; anim < frames.indexCounts.length;anim++){
        for (int i=0; i < frames.indexCounts[anim] ;i++){
            int frameNumber = frames.getIndexValue(anim, i);
            int[] data = frames.getFrameBounds(frameNumber);
            // The first frame seeds the range; an animation with no frames skips this loop and
            // reuses the previous animation's range.
            if (i==0){
                startingPoint = data[0];
                endPoint = data[1];
            }else{
                if (startingPoint > data[0]){
                    startingPoint = data[0];
                }
                if (endPoint < data[1]){
                    endPoint = data[1];
                }
            }
        }        
        bounds[start] = (short) startingPoint;
        // Values are cast to short, so ranges beyond the short range would wrap.
        bounds[start+1] = (short)(endPoint-startingPoint);
        bounds[start+2] = (short) (bounds[start+1] >> 1);
        start+=3;
        
    }
  }
  

  void applyFlags()
  {
    try
    {
      // extraValues holds four ints per animation, starting at animIndex*4; fields whose flag bit
      // is clear keep their previous values.
      byte flags = frames.headerFlags[animIndex];
      if ( (flags & FLAG_POS_X) != 0)
      {
        offsetX = (frames.extraValues[animIndex << 2]);
        if (flipped[0])
        {
          // The horizontal offset is mirrored when the sprite is flipped.
          offsetX = -offsetX;
        }
      }
      if ( (flags & FLAG_POS_Y) != 0)
      {
        offsetY = (frames.extraValues[(animIndex << 2) + 1]);
      }
      if ( (flags & FLAG_SIZE) != 0)
      {
        offsetW = (frames.extraValues[(animIndex << 2) + 2]);
      }
      if ( (flags & FLAG_ORIGIN) != 0)
      {
        // The fourth slot goes to originY; originX is not set here.
        originY = (frames.extraValues[(animIndex << 2) + 3]);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void setSpeed(int val)
  {
    speed = val;
    scrollX = scrollY = 0;
  }

  void setLoopsLeft(int val)
  {
    loopsLeft = val;
  }


}
