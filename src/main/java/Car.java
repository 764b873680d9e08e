/**
 * Simulates one car in fixed-point units: the track is queried at progress >> 8, and lateral is
 * the sideways offset. update records the previous position, advances by speed, brakes or
 * accelerates for the curve ahead, steers within bounds, and then drifts with the current curve.
 * collide pushes this car aside and halves one car's speed.
 */
public class Car
{

    Car(int lateral, int progress, int engine)
    {
        this.lateral = lateral;
        this.progress = progress;
        speed = 0;
        this.engine = engine;
        prevProgress = 0;
        prevLateral = 0;
    }

    public void update(Track track)
    {
        prevLateral = lateral;
        prevProgress = progress;
        progress += speed;
        int aheadCurve = track.curve((progress >> 8) + (speed >> 4) - engine * 10);
        // Brakes when the curve ahead exceeds a limit that shrinks with speed. With engine 5 and
        // speed 2048, the limit is 275 - (128 - 40) = 187.
        if((275 - (5 - engine) * 5) - Math.abs(aheadCurve) < (speed >> 4) - engine * 8)
        {
            brake();
            // Braking for a curve never leaves speed below 1024, even when speed was lower before
            // the brake.
            if(speed < 1024)
                speed = 1024;
        } else
        {
            accelerate();
        }
        int currentCurve = track.curve(progress >> 8);
        // Past ±3100 the car is steered back inward before any curve logic runs. On a
        // near-straight it moves toward the side of the coming curve, and inside a curve it steers
        // against the curve.
        if(lateral > 3100)
            steer(STEER_LEFT);
        else
        if(lateral < -3100)
            steer(STEER_RIGHT);
        else
        if(Math.abs(currentCurve) < 10)
        {
            if(aheadCurve > 0 && lateral < 2800)
                steer(STEER_RIGHT);
            else
            if(aheadCurve < 0 && lateral > -2800)
                steer(STEER_LEFT);
        } else
        if(currentCurve > 0 && lateral > -2000)
            steer(STEER_LEFT);
        else
        if(currentCurve < 0 && lateral < 2000)
            steer(STEER_RIGHT);
        // The current curve pushes the car sideways in proportion to speed.
        lateral += currentCurve * (speed >> 2) >> 8;
        // Beyond ±3600 the two brakes together cost 256 speed.
        if(Math.abs(lateral) > 3600)
        {
            brake();
            brake();
        }
    }

    public void collide(Car other)
    {
        if(other == this)
            return;
        if(lateral > other.lateral - 100 && lateral < other.lateral + 100 && progress < other.progress + 2560 && progress > other.progress)
        {
            int offset = lateral - other.lateral;
            lateral += offset * 3;
            // Only when this car leads by less than 1280 is its own speed halved; otherwise the
            // other car is slowed. Example: an offset of 40 moves this car 120 further out.
            if(progress - (other.progress + 1280) < 0)
                speed >>= 1;
            else
                other.speed >>= 1;
        }
    }

    private void steer(int direction)
    {
        if(direction == STEER_LEFT)
            lateral -= 256;
        else
        if(direction == STEER_RIGHT)
            lateral += 256;
    }

    private void accelerate()
    {
        // The gain falls as speed rises: engine 5 at speed 0 gives 56 + 15 - 5 = 66, but at speed
        // 4800 only 10.
        speed += ((150 - (speed >> 5)) * 6 >> 4) + engine * 3 - 5;
    }

    public void brake()
    {
        speed -= 128;
        if(speed < 0)
            speed = 0;
    }

    public int lateral;
    public int progress;
    public int speed;
    public int engine;
    public int prevLateral;
    public int prevProgress;
    private static final int STEER_LEFT = 1;
    private static final int STEER_RIGHT = 2;
}
