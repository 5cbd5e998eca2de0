/*
 * Draws one of two small icons on a Canvas. In the first constructor's mode it draws a 140-degree
 * gauge arc: a full track in the stroke colour, then a foreground arc sized by level. In the
 * second constructor's mode it draws a line icon on a 24-unit grid, chosen by ScanModes.iconFor,
 * scaled to the bounds. In that mode level holds the icon id and color holds the pixel size used
 * as the intrinsic size.
 */
package app.scan;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.fendeno.shield.MainActivity;

public final class GaugeIconDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 0 draws a gauge arc, 1 draws a line icon
    public final int mode;
    public final int level; public final int color;

    /**
     * Clamps level to 0..100, so for example 130 draws a full arc and -5 draws an empty one.
     */
    public GaugeIconDrawable(int level,int color) { this.mode=0; this.level=Math.max(0,Math.min(100,level)); this.color=color; paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); }

    public GaugeIconDrawable(MainActivity activity,int icon,int color,int size){
        this.mode=1;
        this.level=icon;
        // The color field is reused here to hold the pixel size that getIntrinsicWidth and
        // getIntrinsicHeight return.
        this.color=ShieldUi.dp(activity,size);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas c) {
        if(mode==1){
            // Drawing is done in 24x24 units: the canvas is moved to the bounds origin and scaled
            // per axis, then restored to the saved count before returning.
            int save=c.save();
            c.translate(getBounds().left,getBounds().top);
            float sc=getBounds().width()/24f; c.scale(sc,getBounds().height()/24f);
            Path p=new Path(); Paint q=paint;
            switch(ScanModes.iconFor(level)){
                case 0: c.drawCircle(10,10,6.5f,q);c.drawLine(15,15,21,21,q);break;
                case 1:for(int y=4;y<=14;y+=10)for(int x=4;x<=14;x+=10)c.drawRoundRect(new RectF(x,y,x+6,y+6),1.4f,1.4f,q);break;
                case 2:p.moveTo(3,8);p.lineTo(12,3);p.lineTo(21,8);p.lineTo(12,13);p.close();c.drawPath(p,q);for(int y=13;y<=18;y+=5){p.reset();p.moveTo(3,y);p.lineTo(12,y+5);p.lineTo(21,y);c.drawPath(p,q);}break;
                case 3:p.moveTo(12,2);p.lineTo(21,6);p.lineTo(20,13);p.quadTo(19,18,12,22);p.quadTo(5,18,4,13);p.lineTo(3,6);p.close();c.drawPath(p,q);break;
                case 4:c.drawArc(new RectF(3,3,21,21),-160,315,false,q);p.moveTo(1,9);p.lineTo(4,13);p.lineTo(7,9);c.drawPath(p,q);c.drawLine(12,6,12,12,q);c.drawLine(12,12,16,15,q);break;
                case 5:c.drawLine(14,3,10,13,q);p.moveTo(6,11);p.lineTo(15,15);p.lineTo(14,22);p.lineTo(2,17);p.close();c.drawPath(p,q);c.drawLine(6,14,4,18,q);c.drawLine(10,16,8,20,q);c.drawCircle(19,17,.5f,q);c.drawCircle(21,21,.5f,q);break;
                case 6:c.drawOval(new RectF(4,3,20,9),q);c.drawLine(4,6,4,18,q);c.drawLine(20,6,20,18,q);c.drawArc(new RectF(4,9,20,15),0,180,false,q);c.drawArc(new RectF(4,15,20,21),0,180,false,q);break;
                case 7:c.drawRoundRect(new RectF(4,10,20,22),2,2,q);c.drawArc(new RectF(7,2,17,14),180,180,false,q);c.drawLine(12,15,12,18,q);break;
                case 8:c.drawCircle(12,12,9,q);p.moveTo(7,12);p.lineTo(10,15);p.lineTo(17,8);c.drawPath(p,q);break;
                case 9:c.drawArc(new RectF(4,4,20,20),-75,250,false,q);p.moveTo(3,9);p.lineTo(4,14);p.lineTo(9,13);c.drawPath(p,q);c.drawLine(12,6,12,15,q);p.reset();p.moveTo(9,12);p.lineTo(12,15);p.lineTo(15,12);c.drawPath(p,q);break;
            }
            c.restoreToCount(save);return;
        }
        // Stroke is one twentieth of the height, e.g. 2px for 40px bounds. The oval is a square of
        // bounds-height width, inset by the stroke from the right edge.
        float stroke = getBounds().height() / 20f;
        RectF oval = new RectF(getBounds().right - stroke - getBounds().height(), getBounds().top + stroke, getBounds().right - stroke, getBounds().bottom - stroke);
        paint.setStrokeWidth(stroke);
        paint.setColor(ShieldUi.colorStroke);
        c.drawArc(oval, -70, 140, false, paint);
        paint.setColor(color);
        // The sweep is proportional to level; level 50 sweeps 70 of the 140 degrees, starting at
        // -70.
        c.drawArc(oval, -70, 140 * level / 100f, false, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth(){return mode==1?color:super.getIntrinsicWidth();}
    @Override public int getIntrinsicHeight(){return mode==1?color:super.getIntrinsicHeight();}
}
