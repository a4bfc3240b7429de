/*
 * Checks CanvasTransformer against a canvas that records its rotate calls and its non-zero
 * translate calls. Each step must be applied at its value for the open fraction, in the order the
 * steps were added, and a chained transform must run after them.
 */
package com.slidingmenu.lib;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class CanvasTransformerTest {

  @Test
  public void stepsApplyInCallOrderWithTheirValues() throws Exception {
    List<String> steps = new ArrayList<String>();
    Canvas canvas = new Canvas() {
      public void rotate(float degrees) {
        steps.add("rotate " + degrees);
      }

      public void translate(float dx, float dy) {
        // Zero moves are left out, so a step that translates by 0, 0 leaves no entry.
        if (dx != 0 || dy != 0) {
          steps.add("translate " + dx + " " + dy);
        }
      }
    };
    CanvasTransformer transformer = new CanvasTransformer();
    transformer.rotate(90, 0, 0, 0);
    transformer.scale(1, 0, 1, 0, 0, 0);
    transformer.translate(0, 100, 0, 0);
    SlidingMenu.CanvasTransform all = transformer.chain((c, percentOpen) -> steps.add("chained " + percentOpen));
    all.transform(canvas, 0.25f);
    // At 0.25, rotate(90, 0, ...) gives 22.5, and translate(0, 100, ...) gives 100 + (0 − 100) ×
    // 0.25 = 75.
    assertEquals(Arrays.asList("rotate 22.5", "translate 75.0 0.0", "chained 0.25"), steps);

    // Robolectric's canvas keeps the scale that the pivoted scale set: 1 to 0 at 0.5 is 0.5.
    new CanvasTransformer().scale(1, 0, 1, 0, 0, 0).transform(canvas, 0.5f);
    Field scaleX = Shadow.extract(canvas).getClass().getDeclaredField("scaleX");
    scaleX.setAccessible(true);
    assertEquals(0.5f, scaleX.getFloat(Shadow.extract(canvas)), 0);
  }
}
