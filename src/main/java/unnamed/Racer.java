/*
 * Drives a computer-controlled car along a chain of TrackNode segments and moves its body model.
 * setCarType or setVehicle loads the body and stats from carData and toolData rows, and
 * setEngineTier rerolls parts and scales top speed by tier. body must be set by setCarType or
 * setVehicle before any other method runs. Each update steps to the next node when it comes in
 * range, adjusts speed and drift for the segment ahead, moves along targetDir and turns the
 * heading towards it. When track.isRightSide() is true, the chain is walked through prev instead
 * of next.
 */
package unnamed;

public class Racer extends FlagChain
{
  public byte sid;
  public Level track;
  public TrackNode node;
  public float maxSpeed;
  public float speed;
  public float acceleration;
  public float torque;
  public float braking;
  public float grip;
  public float lateralOffset; 
  public Model3D body;
  public short driftMesh;
  public short steerMesh;
  public short appId;
  public short powerLevel;
  public short handlingLevel;
  public short gripLevel;
  public int price;
  public byte bodySlot;
  public short progress;  
  public Vector3 targetDir; 
  public Vector3 nextPos; 
  private float steerLimit; 
  private float gripLimit; 
  public int finishTime; 
  private boolean nitroActive; 
  private byte level; 
  public boolean drifting; 
  /**
   * Both tables are indexed by sid, so sid must be below 7.
   */
  private static final byte[] driftMeshes = {3, 1, 5, 4,
                                           5, 0, 5};
  private static final byte[] steerMeshes = {5, 3, 0, 1,
                                           0, 4, 0};

  public final void releaseBody()
  {
    // After this, every method that touches body fails until setCarType or setVehicle assigns it
    // again.
    body = null;
    return;
  }


  public boolean setCarType(int i)
  {
    sid = (byte)i;
    maxSpeed = RaceGame.getInstance().carData[sid][2];
    acceleration = RaceGame.getInstance().carData[sid][3];
    torque = RaceGame.getInstance().carData[sid][4];
    braking = RaceGame.getInstance().carData[sid][5];
    grip = RaceGame.getInstance().carData[sid][6];
    appId = RaceGame.getInstance().carData[sid][7];
    powerLevel = RaceGame.getInstance().carData[sid][8];
    handlingLevel = RaceGame.getInstance().carData[sid][9];
    gripLevel = RaceGame.getInstance().carData[sid][10];
    bodySlot = (byte)RaceGame.getInstance().carData[sid][11];
    // Column 12 holds the price in thousands, so a stored 25 becomes 25000.
    price = RaceGame.getInstance().carData[sid][12] * 1000;
    short[][] table = RaceGame.getInstance().toolData;
    // The part bonuses are tenths. For example, base 200 with part values 50 and 30 gives (200 + 5
    // + 3) * 0.579 = 120.432.
    maxSpeed = (maxSpeed + (table[powerLevel][6] * 0.1F) + (table[handlingLevel][6] * 0.1F)) * 0.579F;
    acceleration = (acceleration + table[handlingLevel][7]) * 10F / 48F;
    // Torque comes out negative for positive inputs, so adding it in update slows the car while it
    // drifts through a curve.
    torque = ((torque + table[gripLevel][6]) * acceleration) / -20F;
    braking = (braking + table[powerLevel][7]) / 10F;
    grip = (grip + table[gripLevel][7]) / 10F;
    // Column 11 is the index of the loaded body slot.
    short slot = RaceGame.getInstance().carData[sid][11];
    body = RaceGame.getInstance().loadedSlots[slot];
    driftMesh = driftMeshes[sid];
    steerMesh = steerMeshes[sid];
    finishTime = -1;
    applyAppearance(RaceGame.getInstance().toolData[appId][6]);
    return true;
  }


  /**
   * lvl must be 0 to 2, because pickPart reads bounds[lvl + 1] from a four-entry array.
   */
  public void setEngineTier(byte lvl)
  {
    level = lvl;
    maxSpeed = RaceGame.getInstance().carData[sid][2];
    acceleration = RaceGame.getInstance().carData[sid][3];
    torque = RaceGame.getInstance().carData[sid][4];
    braking = RaceGame.getInstance().carData[sid][5];
    grip = RaceGame.getInstance().carData[sid][6];
    short newAppId = RaceGame.getInstance().carData[sid][7];
    newAppId = pickAppearance(newAppId, sid);
    powerLevel = RaceGame.getInstance().carData[sid][8];
    // Each part is rerolled from the toolData rows of this car and part kind (1, 2 or 3) that fall
    // within the tier.
    powerLevel = pickPart(powerLevel, sid, (byte)1, level);
    handlingLevel = RaceGame.getInstance().carData[sid][9];
    handlingLevel = pickPart(handlingLevel, sid, (byte)2, level);
    gripLevel = RaceGame.getInstance().carData[sid][10];
    gripLevel = pickPart(gripLevel, sid, (byte)3, level);
    short[][] table = RaceGame.getInstance().toolData;
    // The tier factor is 0.7, 0.8 or 0.9 for lvl 0 to 2, so 120.432 at lvl 1 becomes about 96.3.
    maxSpeed = (maxSpeed + (table[powerLevel][6] * 0.1F) + (table[handlingLevel][6] * 0.1F)) * 0.579F * (70 + (level * 10)) / 100F;
    acceleration = (acceleration + table[handlingLevel][7]) * 10F / 48F;
    torque = ((torque + table[gripLevel][6]) * acceleration) / -20F;
    braking = (braking + table[powerLevel][7]) / 10F;
    grip = (grip + table[gripLevel][7]) / 10F;
    // These thresholds are fractions of maxSpeed. For example, braking 2 gives 0.6, so curve types
    // 7 to 12 and 19 to 24 slow and drift the car only above 60% of top speed.
    steerLimit = (braking + 1F) / 5F;
    gripLimit = grip / 25F;
    progress = 0;
    // A restart must not keep the last race's speed or finish time.
    speed = 0F;
    finishTime = -1;
    if (newAppId != appId)
    {
      applyAppearance(RaceGame.getInstance().toolData[newAppId][6]);
      appId = newAppId;
    }
    body.setVisible(true);
    return;
  }


  public void update(int i)
  {
    byte curve;
    TrackNode ahead;
    if (track.isRightSide())
    {
      // progress rises by at most one per call, even if the car passed several nodes in one step.
      if (node.prev.isInRange(body.position))
      {
        node = node.prev;
        progress++;
      }
    }
    else if (node.next.isInRange(body.position))
    {
      node = node.next;
      progress++;
    }
    // Acceleration shrinks to zero at maxSpeed and turns negative above it. With speed 60,
    // maxSpeed 120 and base 48, it is 0.5 * 48 / 10 = 2.4. Nitro halves the divisor, which doubles
    // this.
    acceleration = (1F - (speed / maxSpeed)) * RaceGame.getInstance().carData[sid][3] / (nitroActive ? 5F : 10F);
    ahead = track.isRightSide() ? node.prev : node.next;
    // the curve type of the segment ahead decides how the car steers
    if ((curve = ahead.type) <= 6)
    {
      if (speed < maxSpeed)
        speed += (acceleration * i) / 1000F;
      setDrift(false);
      // lateralOffset is reset only on straights, so the steering angle keeps growing through a
      // run of curve segments.
      lateralOffset = 0F;
    }
    else if (curve <= 12)
    {
      if (speed > (maxSpeed * steerLimit))
      {
        float delta = track.isRightSide() ? -braking * i / 100F : braking * i / 100F;
        lateralOffset += delta;
        body.turn(lateralOffset);
        speed += (torque * i) / 1000F;
        setDrift(true);
      }
      else
      {
        speed += (acceleration * i) / 1000F;
        setDrift(false);
      }
    }
    else if (curve <= 18)
    {
      if (speed > (maxSpeed * gripLimit))
      {
        float delta = track.isRightSide() ? -grip * i / 100F : grip * i / 100F;
        body.turn(delta);
        setDrift(true);
        speed += (torque * i) / 1000F;
      }
      else
        setDrift(false);
    }
    else if (curve <= 24)
    {
      if (speed > (maxSpeed * steerLimit))
      {
        float delta = track.isRightSide() ? braking * i / 100F : -braking * i / 100F;
        lateralOffset += delta;
        body.turn(lateralOffset);
        setDrift(true);
        speed += (torque * i) / 1000F;
      }
      else
      {
        speed += (acceleration * i) / 1000F;
        setDrift(false);
      }
    }
    else if (curve <= 30)
    {
      if (speed > (maxSpeed * gripLimit))
      {
        float delta = track.isRightSide() ? grip * i / 100F : -grip * i / 100F;
        body.turn(delta);
        setDrift(true);
        speed += (torque * i) / 1000F;
      }
      else
        setDrift(false);
    }
    updateAnimation();
    float step = (speed * i) / 1000F;
    // If the move would bring the car within 3 units of the player, canAdvance blocks it and evens
    // out the two speeds instead.
    if (canAdvance(step))
      advance(step);
    // The car retargets once it is within one step of nextPos, so it never needs to land exactly
    // on the point.
    if (body.distanceTo(nextPos) < step)
      updateTarget();
    if (!body.forward.equalTo(targetDir))
    {
      // turn the heading halfway towards the target direction
      Vector3 blended = body.forward.add(targetDir);
      blended.normalize();
      body.forward = blended;
      body.applyRotation();
    }
    return;
  }


  public final void start()
  {
    GameScene.addNode(body);
    return;
  }


  public final void stop()
  {
    GameScene.removeNode(body);
    return;
  }


  public final void setCatchUp(boolean active)
  {
    // A repeated call with the same value returns early, so acceleration is never doubled or
    // halved twice.
    if (nitroActive == active)
      return;
    nitroActive = active;
    if (nitroActive)
    {
      acceleration *= 2F;
      // A limit of 1 means curves slow and drift the car only once it exceeds maxSpeed.
      steerLimit = 1F;
      gripLimit = 1F;
    }
    else
    {
      acceleration /= 2F;
      steerLimit = (braking + 1F) / 5F;
      gripLimit = grip / 25F;
    }
    return;
  }


  public final void applyAppearance(int i)
  {
    // Entry 0 of the appData row is skipped and every later entry is a texture id. A row of length
    // 1 yields no textures, and an empty row throws NegativeArraySizeException.
    String[][] strs = new String[RaceGame.getInstance().appData[i].length - 1][];
    for (int index = 0; index < RaceGame.getInstance().appData[i].length - 1; index++)
    {
      strs[index] = new String[1];
      short textId = RaceGame.getInstance().appData[i][index + 1];
      strs[index][0] = RaceGame.getInstance().getTextureName(textId);
    }
    body.applyTextureSet(strs, 64);
    body.setMeshEnabled(driftMesh, false);
    return;
  }


  public final int getSpeed()
  {
    int i;
    // Negative speed is shown as 0. Speed 100 gives 172.
    if ((i = (int)(speed * 1.728F)) < 0)
      i = 0;
    return i;
  }


  public final void setStart(float x, float z)
  {
    body.position.set(x, 0F, z);
    body.applyTranslation();
    return;
  }


  public final Vector3 getForward()
  {
    return body.forward;
  }


  public final Vector3 getPosition()
  {
    return body.position;
  }


  public final String getName()
  {
    return getString(RaceGame.getInstance().carData[sid][1]);
  }


  public final void placeOn(TrackNode newSegment)
  {
    node = newSegment;
    // On the right side, progress counts down from nodeIndex, so both directions measure the nodes
    // already passed.
    progress = track.isRightSide() ? (short)(track.nodeIndex - node.rank) : node.rank;
    body.forward = track.isRightSide() ? node.facing.scale(-1F) : node.facing;
    body.applyRotation();
    setStart(node.getTargetX(), node.getTargetZ());
    // Must come after setStart, since the target direction is measured from the new position.
    updateTarget();
    return;
  }


  public final void advance(float distance)
  {
    // targetDir is normalized, so distance is in world units.
    body.position = body.position.add(targetDir.scale(distance));
    body.applyTranslation();
    return;
  }


  public final void updateTarget()
  {
    // aim at a slightly randomised point of the next segment
    if (track.isRightSide())
      nextPos = node.prev.target.add(new Vector3(randomInt(5) - 2, 0F, randomInt(5) - 2));
    else
      nextPos = node.next.target.add(new Vector3(randomInt(5) - 2, 0F, randomInt(5) - 2));
    // targetDir is measured from the current body position, so it must be recomputed after any
    // teleport.
    targetDir = nextPos.subtract(body.position);
    targetDir.normalize();
    return;
  }


  private boolean canAdvance(float distance)
  {
    Vector3 ahead = body.position.add(targetDir.scale(distance));
    RaceScene raceScene;
    if ((raceScene = (RaceScene)RaceGame.getInstance().scene).playerCar.body.distanceTo(ahead) < 3F)
    {
      // Both cars take the mean speed, so 100 and 60 each become 80.
      speed = (speed + raceScene.playerCar.speed) / 2F;
      raceScene.playerCar.speed = speed;
      setDrift(true);
      return false;
    }
    return true;
  }


  public final void setDrift(boolean drift)
  {
    if (body.shown)
    {
      // The flag is read back from the mesh first, so the mesh is toggled only on a real change.
      // While the body is hidden, drifting keeps its old value.
      drifting = body.isMeshEnabled(driftMesh);
      if (drifting != drift)
      {
        drifting = drift;
        body.setMeshEnabled(driftMesh, drifting);
      }
    }
    return;
  }


  public final void updateAnimation()
  {
    int i = 0;
    // Left steering maps to frames 0 to 599 and right steering to 600 to 1099. With grip 5, an
    // offset of -0.5 gives frame 50 and +0.5 gives frame 650.
    if (lateralOffset < 0F)
      i = Math.min((int)((-lateralOffset * 500F) / grip), 599);
    else if (lateralOffset > 0F)
    {
      if ((i = (int)((lateralOffset * 500F) / grip) + 600) > 1099)
        i = 1099;
    }
    body.getMesh(steerMesh).animate(i);
    return;
  }


  private short pickAppearance(short i, byte car)
  {
    short[][] s = RaceGame.getInstance().toolData;
    short count = 0;
    // Counting stops at the first row of another car or with column 3 nonzero. If the row at i
    // does not match, count is 0.
    for (int index = i; index < s.length && s[index][2] == car && s[index][3] == 0; index++)
      count++;
    // pick one of the matching entries at random
    short offset = (short)randomInt(count);
    return (short)(i + offset);
  }


  /**
   * Uses the first row of this car and kind whose column 4 is in the tier's range, then adds a
   * random offset within the count. Tiers: lvl 0 means 1, lvl 1 means 2, lvl 2 means 3-4.
   */
  private short pickPart(short i, byte car, byte kind, byte lvl)
  {
    short[][] s = RaceGame.getInstance().toolData;
    short count = 0;
    short[] bounds = {1, 2, 3, 5};
    boolean bool = true;
    // Rows of this car and kind that fall outside the tier are skipped, and the scan ends at the
    // first row of another car or kind. With no match, i is returned unchanged.
    for (short index = i; index < s.length; index++)
      if (s[index][2] == car && s[index][3] == kind && s[index][4] >= bounds[lvl] && s[index][4] < bounds[lvl + 1])
      {
        count++;
        if (bool)
        {
          i = index;
          bool = false;
        }
      }
      else if (s[index][2] != car || s[index][3] != kind)
        break;
    short offset = (short)randomInt(count);
    return (short)(i + offset);
  }


  public final int getPower()
  {
    // The display stats repeat the unscaled sums from setCarType, before the 0.579 and tier
    // factors.
    return (int)(RaceGame.getInstance().carData[sid][2] + (RaceGame.getInstance().toolData[powerLevel][6] * 0.1F) + (RaceGame.getInstance().toolData[handlingLevel][6] * 0.1F));
  }


  public final int getHandling()
  {
    return RaceGame.getInstance().carData[sid][3] + RaceGame.getInstance().toolData[handlingLevel][7];
  }


  public final int getBraking()
  {
    return RaceGame.getInstance().carData[sid][5] + RaceGame.getInstance().toolData[powerLevel][7];
  }


  public final int getGrip()
  {
    return RaceGame.getInstance().carData[sid][6] + RaceGame.getInstance().toolData[gripLevel][7];
  }


  /**
   * Only sid, body and the meshes change here. The physics values and appId stay from the previous
   * setup.
   */
  public final void setVehicle(int id)
  {
    sid = (byte)id;
    short slot = RaceGame.getInstance().carData[sid][11];
    body = RaceGame.getInstance().loadedSlots[slot];
    driftMesh = driftMeshes[sid];
    steerMesh = steerMeshes[sid];
    finishTime = -1;
    System.out.println(new StringBuffer().append(" sid = ").append(sid).append(" appId = ").append(appId).toString());
    applyAppearance(RaceGame.getInstance().toolData[appId][6]);
    return;
  }
}
