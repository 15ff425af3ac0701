/*
 * Freehand drawing surface with two-finger panning and bar-driven zoom, which can save what it
 * shows as a JPEG. A one-finger gesture builds a stroke: startStroke opens a Path and a text path
 * string, continueStroke extends both, and endStroke either stores the stroke as a DrawLine or, in
 * erase mode, removes every stored stroke whose bounds touch it. A second finger switches the
 * gesture to panning, clamped by the zoom level. paths and paints are parallel lists drawn pair by
 * pair in onDraw, so every add or remove must change both at the same index.
 */
package com.learn.touch.canvassimple;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.R;
import com.learn.touch.canvaspanel.model.DrawLine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleCanvasView extends View {

    public enum CanvasMode {
        TOUCH_VIEW, ERASE_VIEW
    }

    /**
     * Text form of the stroke in progress: M x,y followed by L x,y for each point, in dp units,
     * reset at each stroke start.
     */
    private StringBuilder pathBuilder;

    private List<Paint> paints;
    private List<Path> paths;

    /**
     * Stroke in progress. In erase mode it is never added to paths and serves only as the eraser's
     * shape.
     */
    private Path currentPath;

    /**
     * Drawing scale, always set to 1 plus zoomLevel by setZoom.
     */
    private float scale;

    /**
     * Fingers counted in the current gesture: 1 draws and 2 pans, while 0 after a two-finger lift
     * marks the gesture as finished.
     */
    private int touchCount;
    private int canvasWidth;
    private int canvasHeight;
    private PointF lastMidPoint;
    /**
     * Pan offset in screen pixels, kept between minus the view size times zoomLevel and 0.
     */
    private float offsetX;
    private float offsetY;
    private float zoomLevel;

    private int penColor;
    private float penSize;

    private String savePath;

    private CanvasMode mode;

    /**
     * DrawLine records of finished strokes, cleared along with paths and pruned along with them
     * when erasing.
     */
    private List<DrawLine> lines;

    public SimpleCanvasView(Context context) {
        super(context);
        lines = new ArrayList<>();
        paints = new ArrayList<>();
        paths = new ArrayList<>();
        scale = 1.0f;
        touchCount = 0;
        zoomLevel = 0;
        penColor = getResources().getColor(R.color.colorPrimary);
        penSize = AndroidUtils.dipToPx(3f);
        initView();
    }

    public SimpleCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lines = new ArrayList<>();
        paints = new ArrayList<>();
        paths = new ArrayList<>();
        scale = 1.0f;
        touchCount = 0;
        zoomLevel = 0;
        penColor = getResources().getColor(R.color.colorPrimary);
        penSize = AndroidUtils.dipToPx(3f);
        initView();
    }

    public SimpleCanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lines = new ArrayList<>();
        paints = new ArrayList<>();
        paths = new ArrayList<>();
        scale = 1.0f;
        touchCount = 0;
        zoomLevel = 0;
        penColor = getResources().getColor(R.color.colorPrimary);
        penSize = AndroidUtils.dipToPx(3f);
        initView();
    }

    private Paint createPaint(float strokeWidth, int strokeColor) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        return paint;
    }

    private void initView() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        pathBuilder = new StringBuilder();
        mode = CanvasMode.TOUCH_VIEW;
    }

    /**
     * Averages the first two pointers; callers use it only while touchCount is 2.
     */
    private PointF midPoint(MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        return new PointF(x, y);
    }

    /**
     * Builds a new Paint for each stroke, so later color or size changes leave finished strokes
     * unchanged.
     */
    private Paint getPaint() {
        return createPaint(penSize, penColor);
    }

    private void recordPinchCenter(MotionEvent event) {
        lastMidPoint = midPoint(event);
    }
    /**
     * Removes currentPath and its paint at the matching index. In erase mode currentPath was never
     * added, so nothing is removed.
     */
    private void removeCurrentPath() {
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i) == currentPath) {
                paints.remove(i);
                paths.remove(i);
                break;
            }
        }
    }

    /**
     * Adds the midpoint's movement since the last call to the offsets, then clamps them. With a
     * width of 1000 and zoomLevel 0.5, offsetX stays within -500 to 0, so panning reveals the
     * extra width of the 1.5x content but never goes past its edges.
     */
    private void panCanvas(MotionEvent event) {
        PointF curPoint = midPoint(event);
        offsetX += curPoint.x - lastMidPoint.x;
        if (offsetX < -canvasWidth * zoomLevel) {
            offsetX = -canvasWidth * zoomLevel;
        } else if (offsetX > 0) {
            offsetX = 0;
        }
        offsetY += curPoint.y - lastMidPoint.y;
        if (offsetY < -canvasHeight * zoomLevel) {
            offsetY = -canvasHeight * zoomLevel;
        } else if (offsetY > 0) {
            offsetY = 0;
        }
        lastMidPoint = curPoint;
    }

    private void startStroke(MotionEvent event) {
        // Converts screen to canvas coordinates by undoing pan, then scale: x 300 with offsetX
        // -100 and scale 2 gives 200.
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;
        pathBuilder.delete(0, pathBuilder.length());
        pathBuilder.append("M");
        // The stored text divides by screen density, so at density 2 that point is written as 100.
        pathBuilder.append(x / AndroidUtils.getScreenDensity());
        pathBuilder.append(",");
        pathBuilder.append(y / AndroidUtils.getScreenDensity());
        currentPath = new Path();
        currentPath.moveTo(x, y);

        // Only drawing mode keeps the stroke visible, and paints and paths grow together.
        if (mode == CanvasMode.TOUCH_VIEW) {
            paints.add(getPaint());
            paths.add(currentPath);
        }
    }

    /**
     * This compares bounds only, so it can report an intersection where only the bounding boxes
     * overlap.
     */
    private boolean pathsIntersect(Path path1, Path path2) {
        RectF r1 = new RectF();
        path1.computeBounds(r1, true);

        RectF r2 = new RectF();
        path2.computeBounds(r2, true);
        return r1.left <= r2.right && r2.left <= r1.right && r1.top <= r2.bottom && r2.top <= r1.bottom;
    }

    /**
     * Requires startStroke to have created currentPath. Each move adds one straight segment to
     * both the Path and the text.
     */
    private void continueStroke(MotionEvent event) {
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;
        currentPath.lineTo(x, y);
        pathBuilder.append("L");
        pathBuilder.append(x / AndroidUtils.getScreenDensity());
        pathBuilder.append(",");
        pathBuilder.append(y / AndroidUtils.getScreenDensity());
    }

    private void endStroke(MotionEvent event) {
        continueStroke(event);

        // The paint that startStroke added last is the one paired with this stroke.
        if (mode == CanvasMode.TOUCH_VIEW) {
            Paint paint = paints.get(paints.size() - 1);
            DrawLine line = new DrawLine();
            line.id = CommonUtils.randomUuid();
            line.path = pathBuilder.toString();
            // Width is stored in dp, and color as the uppercase hex of the ARGB int, so 0xFFFF0000
            // becomes FFFF0000.
            line.width = paint.getStrokeWidth() / AndroidUtils.getScreenDensity();
            line.color = Integer.toHexString(paint.getColor()).toUpperCase();
            lines.add(line);
        } else if (mode == CanvasMode.ERASE_VIEW) {
            // The copies keep the original indices while the loop removes from the live lists by
            // object, so index i in a copy names the i-th stroke from before the erase.
            List<DrawLine> lineCopy = new ArrayList<>(lines);
            List<Paint> paintCopy = new ArrayList<>(paints);
            List<Path> pathCopy = new ArrayList<>(paths);
            for (int i = 0; i < pathCopy.size(); i++) {
                if (pathsIntersect(pathCopy.get(i), currentPath)) {
                    lines.remove(lineCopy.get(i));
                    paints.remove(paintCopy.get(i));
                    paths.remove(pathCopy.get(i));
                }
            }
        }
    }

    /**
     * Takes the bar's fraction, progress over 100. It shows the scale in a toast, sets scale to 1
     * plus that fraction and multiplies the pan offsets by it, so zooming back to 0 resets the pan
     * to the origin.
     */
    public void setZoom(float progress) {
        AndroidUtils.showToast(getContext().getString(R.string.canvas_scale_tips, 1 + progress));
        scale = (1 + progress) / 1f;
        offsetX *= progress;
        offsetY *= progress;
        zoomLevel = progress;
        invalidate();
    }

    /**
     * Color and size take effect from the next stroke, because paints are built in startStroke.
     */
    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    public void setPenSize(float penSize) {
        this.penSize = penSize;
    }

    public void setSavePath(String path) {
        savePath = path;
    }

    public void setViewType(CanvasMode mode) {
        this.mode = mode;
    }

    /**
     * True when any stroke is stored, which the panel uses to decide whether clearing needs a
     * dialog.
     */
    public boolean hasPaths() {
        return paths.size() > 0;
    }

    /**
     * On an empty board this returns early and skips the redraw.
     */
    public void clearAll() {
        if (paths.size() == 0) {
            return;
        }
        lines.clear();
        paints.clear();
        paths.clear();
        invalidate();
    }

    /**
     * Returns false without touching any file when there are no strokes.
     */
    public boolean saveToFile() {
        if (paths.size() == 0) {
            return false;
        }
        File file = new File(savePath);
        // Any older file at savePath is deleted before writing.
        if (file.exists()) {
            file.delete();
        }
        // Destroying the cache before reading it forces getDrawingCache to render the current
        // strokes, at the current pan and zoom.
        setDrawingCacheEnabled(true);
        destroyDrawingCache();
        Bitmap bitmap = getDrawingCache();
        boolean drawState = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // JPEG at quality 80. drawState becomes true only when opening, compressing and
            // flushing all complete without throwing.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            drawState = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return drawState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Pan is applied before scale, so the offsets are in screen pixels while the paths hold
        // unscaled coordinates.
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }

    /**
     * The stored size is the base for the pan limits in panCanvas.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        canvasWidth = w;
        canvasHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking the action lets pointer-down and pointer-up events for any finger index match
        // their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: // 1st finger
                touchCount = 1;
                startStroke(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchCount == 1) {
                    continueStroke(event);
                } else if (touchCount == 2) {
                    panCanvas(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // 2nd finger
                // A third finger makes touchCount 3, so moves then neither draw nor pan.
                touchCount++;
                if (touchCount == 2) {
                    recordPinchCenter(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers applies the last pan step and sets touchCount to 0.
                // The final ACTION_UP then takes the else branch below and drops the first
                // finger's stroke.
                if (touchCount == 2) {
                    panCanvas(event);
                    touchCount = 0;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On a single-finger lift, the final point is added and the stroke is either kept
                // or used as an eraser.
                if (touchCount == 1) {
                    endStroke(event);
                    touchCount = 0;
                } else {
                    // a multi-finger gesture ended or was cancelled: drop the stroke begun by the first finger
                    removeCurrentPath();
                }
                break;
        }
        // Redraws after every event, and returning true keeps the view receiving the rest of the
        // gesture.
        invalidate();
        return true;
    }
}
