package unnamed;

/**
 * The player's car. It keeps its own parts (appId, powerLevel, handlingLevel, gripLevel, saved by
 * SaveData) and is driven by the keys the scene hands on through the flag chain: left/4 and
 * right/6 steer, fire/5 brakes, up/2 or 9 fires the nitro. Level moves it from node to node.
 */
public class Car extends Racer
{
  public boolean reversed;
  public byte gear;
  public byte lessonsLeft;
  public int driveOffset;
  public byte stateCode;
  public boolean crashed;
  public boolean pendingReset;
  public int distance;
  private byte steering;
  private int heat;
  private int nitroTime;

  /**
   * The player's own parts are kept, so only the stats are rebuilt from them; lvl only sets the
   * rivals. Also clears what is left over from the last race.
   */
  public void setEngineTier(byte lvl)
  {
    // The stats come first because they are built from the parts. lvl is not read here.
    updateStats();
    progress = 0;
    heat = 0;
    nitroTime = 0;
    stateCode = 0;
    reversed = false;
    pendingReset = false;
    body.setVisible(true);
    return;
  }


  /**
   * Same formulas as setCarType, but with the parts the car has now.
   */
  public final void updateStats()
  {
    short[] car = RaceGame.getInstance().carData[sid];
    short[][] table = RaceGame.getInstance().toolData;
    // Example: car[2] 100 with column 6 of the power and handling rows at 50 and 30 gives (100 + 5
    // + 3) * 0.579 = 62.532.
    maxSpeed = (car[2] + (table[powerLevel][6] * 0.1F) + (table[handlingLevel][6] * 0.1F)) * 0.579F;
    acceleration = (car[3] + table[handlingLevel][7]) * 10F / 48F;
    // Torque is negative whenever the sum and the acceleration are positive. update adds it to the
    // speed, so it slows the car in slides and after the finish. It uses the acceleration set just
    // above, not the one update recomputes each frame.
    torque = ((car[4] + table[gripLevel][6]) * acceleration) / -20F;
    braking = (car[5] + table[powerLevel][7]) / 10F;
    grip = (car[6] + table[gripLevel][7]) / 10F;
    applyAppearance(table[appId][6]);
    return;
  }


  /**
   * i is the frame step in ms. With stateCode 1 (after the finish) the keys are ignored and the
   * car rolls out.
   */
  public void update(int i)
  {
    commit();
    boolean brake = false;
    if (stateCode == 0)
    {
      // steering moves one step a frame towards full lock, -2 left or 2 right, and springs back
      if (isKeyHeld(16400))
      {
        if (steering > -2)
          steering--;
      }
      else if (isKeyHeld(32832))
      {
        if (steering < 2)
          steering++;
      }
      else
        steering = 0;
      brake = isKeyHeld(65568);
      // up/2, or 9 (a touch button of RaceGame.pointerPressed), burns nitro. A burn costs one full
      // bar of heat, unless nitro was bought for this race.
      if (isKeyPressed(4612) && nitroTime <= 0 && (pendingReset || heat >= 100))
      {
        if (!pendingReset)
          heat -= 100;
        // This gives two seconds of boost, counted down in ms below.
        nitroTime = 2000;
        RaceGame.getInstance().effects.setPartVisible((byte)3, -1, true);
      }
    }
    else
      steering = 0;
    // The offset runs 0..4 for steering -2..2. ChallengeScene shows drive frame 346 + driveOffset.
    driveOffset = steering + 2;
    // Nitro lifts the top speed by half for two seconds.
    float top = maxSpeed;
    if (nitroTime > 0)
    {
      top = maxSpeed * 1.5F;
      if ((nitroTime -= i) <= 0)
        RaceGame.getInstance().effects.setPartVisible((byte)3, -1, false);
    }
    // Acceleration falls linearly to zero at the top speed, as for the rivals.
    acceleration = (1F - (speed / top)) * RaceGame.getInstance().carData[sid][3] / 10F;
    if ((steering == 2 || steering == -2) && speed > maxSpeed / 2F)
    {
      // At full lock above half the top speed the car slides: it loses speed by torque, as the
      // rivals do in curves, and the slide charges the heat gauge, 100 a second up to 300.
      setDrift(true);
      speed += (torque * i) / 1000F;
      // This is integer division: a 33 ms frame adds 3, and frames under 10 ms add nothing.
      if ((heat += i / 10) > 300)
        heat = 300;
    }
    else
    {
      setDrift(false);
      // Braking is scaled per 100 ms against per 1000 ms for the rest, so braking 5 takes off 50
      // speed a second.
      if (brake)
        speed -= (braking * i) / 100F;
      else if (stateCode == 0)
        speed += (acceleration * i) / 1000F;
      else
        speed += (torque * i) / 1000F;
    }
    // Speed never drops below 0, so the car has no reverse.
    if (speed < 0F)
      speed = 0F;
    // five gears over the speed range, 0 only while standing
    if ((gear = (byte)(speed <= 0F ? 0 : 1 + (int)(speed * 5F / maxSpeed))) > 5)
      gear = 5;
    if (steering != 0)
      body.turn(steering * grip * i / 20F);
    lateralOffset = steering * grip / 2F;
    updateAnimation();
    // A step from the road onto the verge is refused: the car hits the barrier, loses half its
    // speed and is turned halfway towards the lane point of the node it is driving to.
    Vector3 ahead = body.position.add(body.forward.scale((speed * i) / 1000F));
    // Only a step from road to verge is refused. A car already off the road moves freely, so it
    // can drive back on.
    if (isOnRoad(body.position) && !isOnRoad(ahead))
    {
      speed /= 2F;
      crashed = true;
      // The two flags pick together: exactly one of isRightSide and reversed chooses prev, while
      // both or neither choose next.
      Vector3 back = ((track.isRightSide() != reversed) ? node.prev : node.next).target.subtract(body.position);
      back.normalize();
      Vector3 blended = body.forward.add(back);
      blended.normalize();
      body.forward = blended;
      body.applyRotation();
    }
    else
    {
      body.position = ahead;
      body.applyTranslation();
    }
    // Driving more than a right angle against the track's way counts as reversed.
    Vector3 way = track.isRightSide() ? node.facing.scale(-1F) : node.facing;
    reversed = body.forward.dot(way) < 0F;
    return;
  }


  /**
   * True when the point lies on the road of the current node or of a neighbour; each node only
   * answers for its own cell, since the band of a straight has no ends.
   */
  private boolean isOnRoad(Vector3 point)
  {
    // node, node.next and node.prev must all be set.
    return isOnRoad(node, point) || isOnRoad(node.next, point) || isOnRoad(node.prev, point);
  }


  private boolean isOnRoad(TrackNode cell, Vector3 point)
  {
    return cell.isInRange(point) && cell.isInSector(point);
  }


  /**
   * Sets the current node without moving the car.
   */
  public final void setNode(TrackNode newNode)
  {
    node = newNode;
    return;
  }


  public final void setSteering(byte value)
  {
    steering = value;
    // driveOffset is kept in step with steering, as update does.
    driveOffset = steering + 2;
    return;
  }


  /**
   * On the same scale as getSpeed().
   */
  public final int getMaxSpeed()
  {
    // Example: a maxSpeed of 62.5 gives 108.
    return (int)(maxSpeed * 1.728F);
  }


  /**
   * 0 to 300, one bar per 100.
   */
  public final int getHeat()
  {
    return heat;
  }


  /**
   * The distance the car has raced, kept in the save.
   */
  public final void setDistance(int distance)
  {
    this.distance = distance;
    return;
  }


  public final int getDistance()
  {
    return distance;
  }


  /**
   * Adds the length of a finished race.
   */
  public final void addDistance(int distance)
  {
    this.distance += distance;
    return;
  }
}
