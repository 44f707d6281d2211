/*
 * Places a chase camera relative to a Racer each frame, using one of four view modes. setMode sets
 * two per-mode values: lapOffset, the distance along the reversed car heading, and gap, the
 * height. It also shows or hides the player body and toggles two cached images. update then
 * rebuilds forward and position from the car and applies them. Modes 0 and 3 smooth turns by
 * averaging the old and new backward directions, while modes 1 and 2 follow the car heading
 * rigidly.
 */
package unnamed;

public final class DriverCamera extends SceneCamera
{
  private Racer car;
  private float lapOffset; 
  private float gap; 
  private Vector3 previousPos; 

  public DriverCamera(Racer racer)
  {
    car = racer;
    // setMode must run first, because it sets the lapOffset and gap used to place the camera
    // below.
    setMode((byte)0);
    forward = car.getForward().scale(-1F);
    position = car.getPosition().add(forward.setLength(lapOffset));
    position.y += gap;
    update();
    return;
  }


  /**
   * i is not read, so the result depends only on mode and the car's state.
   */
  public final void update(int i)
  {
    float distance;
    switch (mode)
    {
    case 0:
      previousPos = forward;
      // The distance grows with speed but is capped by lapOffset. Speed 20 gives 12, while speed
      // 60 gives 14, which is capped to 13 at the default offset.
      if ((distance = 11F + 0.05F * (car.getSpeed())) > lapOffset)
        distance = lapOffset;
      forward = car.getForward().scale(-1F);
      // After a heading change, the normalized sum of the old and new directions turns the camera
      // halfway per frame, so it lags behind sharp turns.
      if (previousPos.equalTo(forward))
        position = car.getPosition().add(forward.setLength(distance));
      else
      {
        Vector3 blended = previousPos.add(forward);
        blended.normalize();
        position = car.getPosition().add(blended.setLength(distance));
        forward = blended;
      }
      // shake the camera while the effect is on
      if (RaceGame.getInstance().effects.isPartVisible((byte)3))
      {
        // While part 3 is visible, the offset creeps out by 0.2 per frame to about 16. Otherwise
        // it falls back by 0.1 per frame to about 13.
        if (lapOffset < 16F)
          lapOffset += 0.2F;
        position.x += (randomInt(7) - 3) / 10F;
        position.y += (randomInt(5) - 2) / 10F;
      }
      else if (lapOffset > 13F)
        lapOffset -= 0.1F;
      position.y += gap;
      applyRotation();
      applyTranslation();
      break;
    case 3:
      previousPos = forward;
      forward = car.getForward().scale(-1F);
      if (previousPos.equalTo(forward))
        position = car.getPosition().add(forward.setLength(lapOffset));
      else
      {
        Vector3 blended = previousPos.add(forward);
        blended.normalize();
        position = car.getPosition().add(blended.setLength(lapOffset));
        forward = blended;
      }
      // There is no cap here, so the camera keeps pulling away for as long as this mode lasts.
      lapOffset++;
      position.y += gap;
      applyRotation();
      applyTranslation();
      break;
    case 1:
    case 2:
      forward = car.getForward().scale(-1F);
      position = car.getPosition().add(forward.setLength(lapOffset));
      if (RaceGame.getInstance().effects.isPartVisible((byte)3))
      {
        position.x += (randomInt(9) - 4) / 10F;
        position.y += (randomInt(7) - 3) / 10F;
      }
      position.y += gap;
      applyRotation();
      applyTranslation();
      break;
    }
    return;
  }


  public final void setMode(byte newMode)
  {
    // Any value other than 0 to 3 changes only mode and leaves the offsets and visibility as they
    // were.
    if ((newMode == 0) || (newMode == 3))
    {
      lapOffset = 13F;
      gap = 5F;
      ((RaceScene) RaceGame.getInstance().scene).playerCar.body.setVisible(true);
      ImageCache.getInstance().setActive("match", true);
      ImageCache.getInstance().setActive("drive", false);
    }
    else if (newMode == 1)
    {
      lapOffset = -5F;
      gap = 3F;
      forward = car.getForward().scale(-1F);
      position = car.getPosition().add(forward.setLength(lapOffset));
      position.y += gap;
      applyRotation();
      applyTranslation();
      ((RaceScene) RaceGame.getInstance().scene).playerCar.body.setVisible(true);
      ImageCache.getInstance().setActive("match", true);
      ImageCache.getInstance().setActive("drive", false);
    }
    else if (newMode == 2)
    {
      lapOffset = -3F;
      gap = 2F;
      forward = car.getForward().scale(-1F);
      position = car.getPosition().add(forward.setLength(lapOffset));
      position.y += gap;
      applyRotation();
      applyTranslation();
      ((RaceScene) RaceGame.getInstance().scene).playerCar.body.setVisible(false);
      ImageCache.getInstance().setActive("match", false);
      ImageCache.getInstance().setActive("drive", true);
    }
    mode = newMode;
    return;
  }
}
