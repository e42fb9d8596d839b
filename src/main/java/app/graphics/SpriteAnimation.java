/*
 * Plays one sequence of a SpriteFont sheet, advancing a frame counter on each draw call that asks
 * for it and rendering into SudokuCanvas.screenGraphics. Callers pick a sequence with setSequence,
 * which restarts from frame 0 only when the sequence changes.
 */
package app.graphics;

final class SpriteAnimation
{
    SpriteFont sheet;
    int originX;
    int originY;
    int frameHeight;
    int currentSequence;
    int frameIndex;
    int frameTimer;
    int timerStep;
    int scale;
    boolean finished = false;
    boolean looping  = false;

    static int lastDelay;

    SpriteAnimation(SpriteFont sheet)
    {
        this.sheet = sheet;
        timerStep  = 1;
        scale      = 1;
    }

    final void setOrigin(int x, int y)
    {
        originX = x;
        originY = y;
    }

    final void setSequence(int seq)
    {
        if (seq != currentSequence)
        {
            frameTimer = 0;
            frameIndex = 0;
            finished   = false;
        }
        currentSequence = seq;
    }

    private void advanceFrame()
    {
        try
        {
            // Each sequence frame record is 5 bytes, byte 1 its delay; a zero delay holds the
            // frame. With delay 3 and timerStep 1, the frame advances every third call, and
            // passing the last frame wraps to 0 and sets finished.
            lastDelay = sheet.sequenceFrames[(sheet.sequenceIndex[currentSequence] + frameIndex) * 5 + 1];
            if (lastDelay == 0)
                return;
            if ((frameTimer += timerStep) < lastDelay)
                return;
            frameTimer = 0;
            if (++frameIndex < sheet.sequenceData[currentSequence])
                return;
            frameIndex = 0;
            finished = true;
        }
        catch (Exception ex)
        {
        }
    }

    final void draw(int x, int y, int flags, boolean animate)
    {
        if (animate)  advanceFrame();
          if (!looping && finished)   return;
          sheet.drawSequenceFrame(SudokuCanvas.screenGraphics,
                           currentSequence, frameIndex,
                            scale * originX - x,
                            originY + frameHeight - y);
        
    }

}
