/*
 * Provides static float helpers that add a fixed fraction of an offset, plus a single float value
 * held by each instance.
 */
package app.math;

import core.ContextTask;

public class FloatMath extends ContextTask {

  
  /**
   * 1 - COS_45 is about 0.2929, so offsetIf(10, 20, true) gives about 15.86 and scaleOffsetIf(10,
   * 20, true) gives 15 + 5.86, about 20.86.
   */
  final static double COS_45 = Math.cos(Math.toRadians(45));
  
  public static float offsetIf(float have, float add, boolean should) {
    return should ? (float) (have + (1 - COS_45) * add) : have;
  }

  public static float scaleOffsetIf(float scaleMe, float offset, boolean should) {
    if (should) {
      return (float) (scaleMe * 1.5f + (1 - COS_45) * offset);
    }
    return scaleMe * 1.5f;
  }

  

  
  
  
  private float value;
  
  protected FloatMath() {
    super(null);
  }
  
  
  public final void setValue(float f) 
  {
    this.value = f;
    
  }

  public float getValue() 
  {
    return this.value;
  }


  public void setOffset(float offset) {
    
  }
  
}
