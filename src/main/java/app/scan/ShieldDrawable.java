/*
 * Draws a faceted shield emblem: a gradient-filled shield, nine triangles clipped inside it, four
 * chevron lines, and an outer and a smaller inner outline. The strength of both outlines follows
 * the alpha field. One Paint is reused for every shape, so each step sets the style, width, colour
 * or shader it needs. The canvas state is saved at the start and restored to that count at the
 * end.
 */
package app.scan;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;

public final class ShieldDrawable extends Drawable {
   /**
    * Outline strength from 0 to 1; 0.75 is the resting value, and the pulse animation moves it
    * between 0.45 and 0.95.
    */
   public float alpha;
   public final Paint paint;

   public ShieldDrawable() {
      // Anti-aliasing keeps the thin scaled strokes smooth.
      this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.alpha = 0.75F;
   }

   public void draw(Canvas canvas) {
      int save = canvas.save();
      // Shapes are laid out on a 120 x 160 grid scaled to the bounds.
      canvas.translate((float)this.getBounds().left, (float)this.getBounds().top);
      // Example: 240 x 320 bounds scale both axes by 2.
      canvas.scale((float)this.getBounds().width() / 120.0F, (float)this.getBounds().height() / 160.0F);
      Path shield = new Path();
      shield.moveTo(62.0F, 4.0F);
      shield.lineTo(113.0F, 24.0F);
      shield.lineTo(109.0F, 78.0F);
      shield.quadTo(105.0F, 116.0F, 62.0F, 144.0F);
      shield.quadTo(19.0F, 116.0F, 15.0F, 78.0F);
      shield.lineTo(11.0F, 24.0F);
      shield.close();
      Style style = Style.FILL;
      paint.setStyle(style);
      // Opaque, so the last draw's faint line colour does not fade the gradient.
      paint.setAlpha(255);
      paint.setShader(
         new LinearGradient(
            20.0F,
            10.0F,
            105.0F,
            150.0F,
            new int[]{
               -1726515895, 1427258413, 570892054
            },
            null,
            TileMode.CLAMP
         )
      );
      canvas.drawPath(shield, paint);
      // The shader is cleared so the solid colours set below take effect.
      paint.setShader(null);
      canvas.save();
      // Clipping keeps the triangle fills and seams inside the shield; the save before it lets
      // restore drop the clip before the outlines are drawn.
      canvas.clipPath(shield);
      float[][] triangles = new float[][]{
         {11.0F, 24.0F, 62.0F, 4.0F, 42.0F, 48.0F},
         {62.0F, 4.0F, 113.0F, 24.0F, 79.0F, 50.0F},
         {11.0F, 24.0F, 42.0F, 48.0F, 15.0F, 78.0F},
         {42.0F, 48.0F, 79.0F, 50.0F, 62.0F, 84.0F},
         {113.0F, 24.0F, 109.0F, 78.0F, 79.0F, 50.0F},
         {15.0F, 78.0F, 42.0F, 48.0F, 62.0F, 84.0F},
         {79.0F, 50.0F, 109.0F, 78.0F, 62.0F, 84.0F},
         {15.0F, 78.0F, 62.0F, 84.0F, 62.0F, 144.0F},
         {62.0F, 84.0F, 109.0F, 78.0F, 62.0F, 144.0F}
      };

      for (int index = 0; index < 9; index++) {
         float[] points = triangles[index];
         Path triangle = new Path();
         triangle.moveTo(points[0], points[1]);
         triangle.lineTo(points[2], points[3]);
         triangle.lineTo(points[4], points[5]);
         triangle.close();
         paint.setStyle(Style.FILL);
         int color;
         // Even and odd triangles alternate between two fill colours, and each then gets a thin
         // stroke along its edges.
         if (index % 2 == 0) {
            color = 608361362;
         } else {
            color = 305458858;
         }

         paint.setColor(color);
         canvas.drawPath(triangle, paint);
         paint.setStyle(Style.STROKE);
         paint.setStrokeWidth(0.35F);
         paint.setColor(1144908708);
         canvas.drawPath(triangle, paint);
      }

      canvas.restore();
      paint.setStyle(Style.STROKE);
      paint.setStrokeWidth(1.5F);
      // Example: alpha 0.75 gives an outline alpha of 191, and 0.45 gives 115.
      paint.setColor(Color.argb(Math.round(this.alpha * 255.0F), 47, 246, 173));
      canvas.drawPath(shield, paint);
      canvas.save();
      // The inner outline is drawn at 88 percent size, scaled about (62, 72), with a thinner
      // stroke.
      canvas.scale(0.88F, 0.88F, 62.0F, 72.0F);
      paint.setStrokeWidth(0.75F);
      canvas.drawPath(shield, paint);
      canvas.restore();
      paint.setColor(860412322);
      paint.setStrokeWidth(0.55F);

      for (int row = 0; row < 4; row++) {
         Path line = new Path();
         int offset = row * 22;
         // Row 0 runs (62,10) to (105,35) to (25,50); row 3 runs (62,76) to (90,101) to (37,110).
         line.moveTo(62.0F, (float)(offset + 10));
         line.lineTo((float)(105 - row * 5), (float)(offset + 35));
         line.lineTo((float)(25 + row * 4), (float)(row * 20 + 50));
         canvas.drawPath(line, paint);
      }

      canvas.restoreToCount(save);
   }

   public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
   }

   /**
    * Framework alpha and colour filters are not applied; only the alpha field changes the outline.
    */
   public void setAlpha(int a) {
   }

   public void setColorFilter(ColorFilter cf) {
   }
}
