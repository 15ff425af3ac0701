/*
 * Runs a shared drawing surface for a live call. Finger strokes become Paths on screen and are
 * also encoded as "M x,y L x,y" strings, wrapped as CanvasOperation JSON and sent through
 * RongCloudManager. Lines, erasures, media changes and canvas resizes from other participants
 * arrive through the public add and apply methods. loadCanvas must run first: it reads a saved
 * canvas file or builds a new one, and replays the recorded operations into baseLines and
 * baseMedias. onSizeChanged then matches the view's aspect ratio and posts restoreCanvas, which
 * turns that state into a bitmap, paints and paths for onDraw.
 */
package com.learn.touch.rongcloud.callcanvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CodecUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.lib.util.FileUtils;
import com.learn.lib.util.GzipUtils;
import com.learn.touch.R;
import com.learn.touch.canvaspanel.CanvasPanelListener;
import com.learn.touch.canvaspanel.ScaleMapper;
import com.learn.touch.canvaspanel.model.CanvasOperation;
import com.learn.touch.canvaspanel.model.DrawCanvas;
import com.learn.touch.canvaspanel.model.DrawLine;
import com.learn.touch.canvaspanel.model.DrawMedia;
import com.learn.touch.canvaspanel.model.EraseLine;
import com.learn.touch.canvaspanel.model.MediaOperation;
import com.learn.touch.canvaspanel.model.SetCanvas;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.rongcloud.IMInteractionCommand;
import com.learn.touch.rongcloud.RongCloudManager;
import com.learn.touch.topic.TopicMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

public class LiveCanvasView extends View {

    /**
     * Receives document open, hide and page calls plus offset and container-size updates. Every
     * call is null-checked, so the view still draws and sends operations without a listener.
     */
    private CanvasPanelListener canvasListener;

    /**
     * Line models for strokes on screen. endStroke, the erase code and onDraw pair entries of
     * drawnLines, paints and paths by position.
     */
    private List<DrawLine> drawnLines = new ArrayList<>();
    private List<Paint> paints = new ArrayList<>();
    private List<Path> paths = new ArrayList<>();

    /**
     * The single media image on screen; replaceBitmap recycles the previous one. bitmapX and
     * bitmapY are its top-left corner before onDraw applies the offset and viewScale.
     */
    private Bitmap cachedBitmap;
    private int bitmapX;
    private int bitmapY;

    /**
     * Text form of the stroke in progress. Each coordinate is divided by pathScale. With pathScale
     * 2, a touch at 300,100 with no pan or zoom starts as "M150.0,50.0".
     */
    private StringBuilder pathBuilder;
    private Path currentPath;
    /**
     * The operation being filled for sending. startStroke sets its start time and endStroke
     * completes it; the media and enlarge methods replace it with their own.
     */
    private CanvasOperation pendingOperation;

    /**
     * Created by loadCanvas. enlarge, applySetCanvas, restoreCanvas and endStroke (through
     * baseLines) dereference this state, so they depend on loadCanvas having run.
     */
    private DrawCanvas drawCanvas;
    /**
     * Canvas state rebuilt from the file's pre-recording lists plus its replayed operations.
     * endStroke and the eraser keep baseLines in step with local strokes.
     */
    private List<DrawLine> baseLines;
    private List<DrawMedia> baseMedias;

    /**
     * Set only in onSizeChanged; a width of 0 marks the first sizing.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Ratio of the current canvas width to its initial width. viewScale is its inverse, multiplied
     * by (1 + zoom) after setZoom. For example, final 1200 over initial 800 gives 1.5 and a
     * viewScale of about 0.667.
     */
    private float canvasScale = 1;
    private float viewScale = 1;
    /**
     * Pan translation in screen pixels, applied before scaling in onDraw. panCanvas keeps it
     * between minus the view size times zoomLevel and 0.
     */
    private float offsetX;
    private float offsetY;

    /**
     * In TOUCH_VIEW a stroke is drawn and sent as a line. In ERASE_VIEW the stroke only selects
     * lines to delete and is never stored.
     */
    private ViewType viewType;
    // 0: idle, 1: drawing, 2: two-finger panning
    private int touchMode = 0;
    /**
     * Extra zoom set by setZoom. It also bounds how far panCanvas may move, so at 0 the canvas
     * cannot pan.
     */
    private float zoomLevel = 0;
    private PointF lastMidpoint;

    private Gson jsonConverter = new Gson();
    /**
     * Pen settings are read when a stroke starts, so setPenColor and setPenSize affect only later
     * strokes.
     */
    private int penColor = getResources().getColor(R.color.colorPrimary);
    private float penSize = AndroidUtils.dipToPx(3);

    /**
     * Built in restoreCanvas to map saved path strings from initial canvas size to view size.
     * addLine needs it.
     */
    private ScaleMapper scaleMapper;
    /**
     * Starts as the screen density. onSizeChanged replaces it with viewWidth / initialWidth once
     * the view and canvas aspect ratios match.
     */
    private float pathScale = AndroidUtils.getScreenDensity();
    /**
     * viewWidth / initialWidth, set in restoreCanvas. It multiplies incoming line widths and media
     * positions and sizes, and stays 0 until restoreCanvas runs.
     */
    private float playScale;

    /**
     * Used with a media id to find locally stored media files in applyMedia.
     */
    private String canvasId;

    /**
     * Every constructor ends in init, so each inflation path gets the software layer and the
     * TOUCH_VIEW default.
     */
    public LiveCanvasView(Context context) {
        super(context);
        init();
    }

    public LiveCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveCanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public enum ViewType {
        TOUCH_VIEW,
        ERASE_VIEW,
    }

    private void init() {
        // Renders this view into a software layer instead of a hardware-accelerated one.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        pathBuilder = new StringBuilder();
        viewType = ViewType.TOUCH_VIEW;

    }

    /**
     * Hides any open document first, because a document and an image are not shown together.
     * Callers compare the returned bitmap with their decoded source: when createScaledBitmap
     * produced a separate object, they recycle the source.
     */
    private Bitmap replaceBitmap(Bitmap bitmap) {
    	if(canvasListener != null) {
    		canvasListener.hideDocs();
    	}
        // release old bitmap
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        cachedBitmap = bitmap;
        return cachedBitmap;
    }

    /**
     * Frees the image without invalidating or sending an operation, unlike clearMedia; onDraw
     * skips recycled or null bitmaps.
     */
    public void releaseBitmap() {
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    /**
     * Builds a new Paint for each stroke, so later pen changes do not recolor earlier strokes.
     */
    private Paint getPaint() {
       return createPaint(penSize, penColor);
    }

    private Paint createPaint(float strokeWidth, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        return paint;
    }

    /**
     * zoom is the extra factor above 1, and the toast shows 1 + zoom. With canvasScale 1.5 and
     * zoom 0.5, viewScale becomes 1.0. The offsets are multiplied by zoom, so zoom 0 snaps the pan
     * back to 0,0.
     */
    public void setZoom(float zoom) {
        AndroidUtils.showToast(getContext().getString(R.string.canvas_scale_tips, (1 + zoom)));
        viewScale = (1 + zoom) / canvasScale;
        offsetX = offsetX * zoom;
        offsetY = offsetY * zoom;
        zoomLevel = zoom;
        invalidate();
    }

    /**
     * Removes the in-progress path and its paint, matched by identity. drawnLines is untouched
     * because the stroke was never committed. In erase mode the path was never added, so nothing
     * is removed.
     */
    private void discardStroke() {
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i) == currentPath) {
                paints.remove(i);
                paths.remove(i);
                break;
            }
        }
    }

    private void startPinch(MotionEvent event) {
        lastMidpoint = midpoint(event);
    }

    /**
     * Maps the touch into canvas coordinates by undoing onDraw's translate, then its scale. With
     * offsetX -100 and viewScale 2, a touch at x 300 becomes 200. Only TOUCH_VIEW adds the path
     * and paint, so an eraser stroke stays invisible.
     */
    private void startStroke(MotionEvent event) {
        float x = (event.getX() - offsetX) / viewScale;
        float y = (event.getY() - offsetY) / viewScale;
        pathBuilder.delete(0, pathBuilder.length());
        pathBuilder.append("M");
        pathBuilder.append(x / pathScale);
        pathBuilder.append(",");
        pathBuilder.append(y / pathScale);
        currentPath = new Path();
        currentPath.moveTo(x, y);
        pendingOperation = new CanvasOperation();
        pendingOperation.startTime = now();
        if (viewType == ViewType.TOUCH_VIEW) {
            paints.add(getPaint());
            paths.add(currentPath);
        }
    }

    /**
     * Depends on startStroke having created currentPath; onTouchEvent calls it only in drawing
     * mode.
     */
    private void extendStroke(MotionEvent event) {
        float x = (event.getX() - offsetX) / viewScale;
        float y = (event.getY() - offsetY) / viewScale;
        currentPath.lineTo(x, y);
        pathBuilder.append("L");
        pathBuilder.append(x / pathScale);
        pathBuilder.append(",");
        pathBuilder.append(y / pathScale);
    }

    private void endStroke(MotionEvent event) {
        // Adds the lifting finger's position as the last point before the stroke is committed.
        extendStroke(event);
        if (viewType == ViewType.TOUCH_VIEW) {
            // drawnLines gets the new line at the same index as its path and paint, keeping the
            // three lists paired.
            int index = paths.indexOf(currentPath);
            Paint paint = paints.get(index);
            DrawLine line = new DrawLine();
            line.id = CommonUtils.randomUuid();
            line.path = pathBuilder.toString();
            // Width and color are stored in canvas units and as uppercase ARGB hex. Opaque red
            // (-65536) becomes "FFFF0000", which parseColor turns back into the same int.
            line.width = paint.getStrokeWidth() / pathScale;
            line.color = Integer.toHexString(paint.getColor()).toUpperCase();
            drawnLines.add(index, line);
            baseLines.add(line);
            pendingOperation.endTime = now();
            pendingOperation.content = jsonConverter.toJson(line);
            // Type 1 carries a DrawLine, matching what loadCanvas replays as a drawn line.
            pendingOperation.type = 1;
            RongCloudManager.getInstance().sendCanvasOperation(pendingOperation);
        } else if (viewType == ViewType.ERASE_VIEW) {
            // Snapshots keep index i tied to the original order while entries are removed from the
            // live lists by object.
            List<DrawLine> lineCopies = new ArrayList<>();
            lineCopies.addAll(drawnLines);
            List<Paint> paintCopies = new ArrayList<>();
            paintCopies.addAll(paints);
            List<Path> pathCopies = new ArrayList<>();
            pathCopies.addAll(paths);
            List<String> intersectIds = new ArrayList<>();
            for (int i = 0; i < pathCopies.size(); i++) {
                if (intersects(pathCopies.get(i), currentPath)) {
                    intersectIds.add(lineCopies.get(i).id);
                    baseLines.remove(lineCopies.get(i));
                    drawnLines.remove(lineCopies.get(i));
                    paints.remove(paintCopies.get(i));
                    paths.remove(pathCopies.get(i));
                }
            }
            // Sent as type 2 even when no line was hit, in which case the id array is empty.
            EraseLine line = new EraseLine();
            line.ids = intersectIds.toArray(new String[intersectIds.size()]);
            pendingOperation.content = jsonConverter.toJson(line);
            pendingOperation.endTime = now();
            pendingOperation.type = 2;
            RongCloudManager.getInstance().sendCanvasOperation(pendingOperation);
        }
    }

    /**
     * Moves the pan by the change in the two-finger midpoint, then clamps it. With viewWidth 1000
     * and zoomLevel 0.5, offsetX stays within -500..0. The listener is told, so the container can
     * follow the pan.
     */
    private void panCanvas(MotionEvent event) {
        PointF midpoint = midpoint(event);
        float newX = offsetX + midpoint.x - lastMidpoint.x;
        if (newX < -viewWidth * zoomLevel) {
            newX = -viewWidth * zoomLevel;
        } else if (newX > 0) {
            newX = 0;
        }
        offsetX = newX;
        float newY = offsetY + midpoint.y - lastMidpoint.y;
        if (newY < -viewHeight * zoomLevel) {
            newY = -viewHeight * zoomLevel;
        } else if (newY > 0) {
            newY = 0;
        }
        offsetY = newY;
    	if(canvasListener != null) {
    		canvasListener.updateContainerOffset(offsetX, offsetY);
    	}
        lastMidpoint = midpoint;
    }

    /**
     * Reads pointers 0 and 1, so the event needs at least two pointers. It is called only in
     * two-finger mode.
     */
    private PointF midpoint(MotionEvent event) {
        return new PointF((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private boolean intersects(Path path1, Path path2) {
        RectF bounds1 = new RectF();
        path1.computeBounds(bounds1, true);
        RectF bounds2 = new RectF();
        path2.computeBounds(bounds2, true);
        // Only the bounds are compared, so two lines whose boxes overlap count as a hit even if the
        // strokes never cross. A straight stroke's box has no width or height and still hits.
        return bounds1.left <= bounds2.right && bounds2.left <= bounds1.right
                && bounds1.top <= bounds2.bottom && bounds2.top <= bounds1.bottom;
    }

    /**
     * Replays recorded operations in order, so a later erase can remove a line added earlier.
     * Types 1, 2 and 4 are handled; other operation types leave baseLines and baseMedias
     * unchanged.
     */
    public void loadCanvas(String canvasId, IMInteractionCommand requestCommand) {
        this.canvasId = canvasId;
        drawCanvas = loadDrawCanvas(ConfigManager.getInstance().getCanvasCvsPath(canvasId));
        if (drawCanvas == null) {
            drawCanvas = new DrawCanvas();
            // A new canvas takes both its initial and final size from the request, so canvasScale
            // starts at 1.
            drawCanvas.version = "2018001";
            drawCanvas.initialWidth = requestCommand.canvasWidth;
            drawCanvas.initialHeight = requestCommand.canvasHeight;
            drawCanvas.finalWidth = requestCommand.canvasWidth;
            drawCanvas.finalHeight = requestCommand.canvasHeight;
            baseLines = new ArrayList<>();
            baseMedias = new ArrayList<>();
        } else {
            baseLines = new ArrayList<>();
            if (drawCanvas.linesBeforeRecord != null) {
                baseLines.addAll(Arrays.asList(drawCanvas.linesBeforeRecord));
            }
            baseMedias = new ArrayList<>();
            if (drawCanvas.mediasBeforeRecord != null) {
                baseMedias.addAll(Arrays.asList(drawCanvas.mediasBeforeRecord));
            }
            if (drawCanvas.recordedOperations != null && drawCanvas.recordedOperations.length > 0) {
                for (CanvasOperation operation : drawCanvas.recordedOperations) {
                    if (operation.type == 1 && operation.content != null) {
                        DrawLine line = CommonUtils.fromJson(operation.content, DrawLine.class);
                        if (line != null) {
                            baseLines.add(line);
                        }
                    } else if (operation.type == 2 && operation.content != null) {
                        EraseLine line = CommonUtils.fromJson(operation.content, EraseLine.class);
                        if (line != null && line.isAll == 1) {
                            baseLines.clear();
                        } else if (line != null && line.ids != null && line.ids.length > 0) {
                            // Ids are checked against a snapshot, so removing from baseLines does
                            // not shift the positions being scanned. Ids with no matching line are
                            // ignored.
                            List<DrawLine> lineCopies = new ArrayList<>();
                            lineCopies.addAll(baseLines);
                            for (int i = 0; i < line.ids.length; i++) {
                                for (int j = 0; j < lineCopies.size(); j++) {
                                    if (lineCopies.get(j).id.equals(line.ids[i])) {
                                        baseLines.remove(lineCopies.get(j));
                                    }
                                }
                            }
                        }
                    } else if (operation.type == 4 && operation.content != null) {
                        MediaOperation mediaOperation = CommonUtils.fromJson(operation.content, MediaOperation.class);
                        // Media type 3 clears all media, type 4 replaces all media with a single
                        // item, and type 5 updates the item with the same id.
                        if (mediaOperation != null && mediaOperation.type == 3) {
                            baseMedias.clear();
                        } else if (mediaOperation != null && mediaOperation.type == 4 && mediaOperation.media != null) {
                            baseMedias.clear();
                            baseMedias.add(mediaOperation.media);
                        } else if (mediaOperation != null && mediaOperation.type == 5 && mediaOperation.media != null) {
                            // Only the first media with a matching id is updated, and only its
                            // page, size, position and URL change.
                            for (int i = 0; i < baseMedias.size(); i++) {
                                if (baseMedias.get(i).id.equals(mediaOperation.media.id)) {
                                    baseMedias.get(i).currentPage = mediaOperation.media.currentPage;
                                    baseMedias.get(i).width = mediaOperation.media.width;
                                    baseMedias.get(i).height = mediaOperation.media.height;
                                    baseMedias.get(i).positionX = mediaOperation.media.positionX;
                                    baseMedias.get(i).positionY = mediaOperation.media.positionY;
                                    baseMedias.get(i).URL = mediaOperation.media.URL;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // When initialWidth is 0, the default scale of 1 is kept instead of dividing by zero.
        // Initial 800 and final 1200 give canvasScale 1.5.
        if (drawCanvas.initialWidth != 0) {
            canvasScale = 1f * drawCanvas.finalWidth / drawCanvas.initialWidth;
            viewScale = 1 / canvasScale;
        }
        // A canvas downloaded after the first layout is fitted to the view now.
        if (getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
    }

    /**
     * The file bytes are decoded with CodecUtils, gunzipped and parsed as JSON. A missing file, a
     * file under 5 bytes or any failure returns null, which loadCanvas treats as a new canvas.
     */
    private DrawCanvas loadDrawCanvas(String cvsPath) {
        File cvsFile = new File(cvsPath);
        DrawCanvas drawCanvas = null;
        if (cvsFile.exists() && cvsFile.length() >= 5) {
            try {
                drawCanvas = jsonConverter.fromJson(GzipUtils.gunzip(CodecUtils.decode(FileUtils.readFile(cvsFile))), DrawCanvas.class);
            } catch (Exception ignore) {
            }
        }
        return drawCanvas;
    }

    /**
     * Counts every path on screen, including a stroke still in progress and lines received from
     * others.
     */
    public boolean hasStrokes() {
        return paths.size() > 0;
    }

    /**
     * With nothing on screen it returns without sending. Otherwise it broadcasts an isAll erase
     * with an empty id array, then clears the local lists.
     */
    public void clearCanvas() {
        if (paths.size() == 0) {
            return;
        }
        CanvasOperation operation = new CanvasOperation();
        EraseLine line = new EraseLine();
        line.ids = new String[0];
        line.isAll = 1;
        operation.content = jsonConverter.toJson(line);
        operation.startTime = now();
        operation.endTime = now();
        operation.type = 2;
        RongCloudManager.getInstance().sendCanvasOperation(operation);
        drawnLines.clear();
        paints.clear();
        paths.clear();
        invalidate();
    }

    /**
     * Sends media type 3 inside a type 4 operation, the same form applyMediaOperation handles on
     * the receiving side. It is sent whether or not an image was shown.
     */
    public void clearMedia() {
    	if(canvasListener != null) {
    		canvasListener.hideDocs();
    	}
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        MediaOperation operation = new MediaOperation();
        operation.type = 3;
        pendingOperation = new CanvasOperation();
        pendingOperation.type = 4;
        pendingOperation.startTime = now();
        pendingOperation.endTime = now();
        pendingOperation.content = jsonConverter.toJson(operation);
        RongCloudManager.getInstance().sendCanvasOperation(pendingOperation);
        invalidate();
    }

    public boolean hasBitmap() {
        return cachedBitmap != null && !cachedBitmap.isRecycled();
    }

    /**
     * Appends a received line at the end of all three lists, keeping them paired. The width is
     * scaled by playScale and the path by scaleMapper, both set in restoreCanvas.
     */
    public void addLine(DrawLine line) {
        paints.add(createPaint(line.width * playScale, parseColor(line.color)));
        paths.add(scaleMapper.parsePath(line.path));
        drawnLines.add(line);
        invalidate();
    }

    /**
     * Applies a received erase to the on-screen lists, mirroring the replay in loadCanvas. When
     * isAll is not 1, ids must be non-null.
     */
    public void applyErase(EraseLine line) {
        if (line.isAll == 1) {
            paints.clear();
            paths.clear();
            drawnLines.clear();
        } else {
            List<DrawLine> lineCopies = new ArrayList<>();
            lineCopies.addAll(drawnLines);
            List<Paint> paintCopies = new ArrayList<>();
            paintCopies.addAll(paints);
            List<Path> pathCopies = new ArrayList<>();
            pathCopies.addAll(paths);
            for (int i = 0; i < line.ids.length; i++) {
                for (int j = 0; j < lineCopies.size(); j++) {
                    if (lineCopies.get(j).id.equals(line.ids[i])) {
                        drawnLines.remove(lineCopies.get(j));
                        paints.remove(paintCopies.get(j));
                        paths.remove(pathCopies.get(j));
                    }
                }
            }
        }
        invalidate();
    }

    /**
     * For images under types 4 and 5, URL is decoded as a local file path, and position and size
     * are scaled by playScale. With playScale 1.5 and positionX 100, bitmapX is 150. For
     * documents, type 4 opens the document at a page and type 5 only moves the page.
     */
    public void applyMediaOperation(MediaOperation operation) {
        if (operation.type == 3) {
        	if(canvasListener != null) {
        		canvasListener.hideDocs();
        	}
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
                cachedBitmap = null;
                invalidate();
            }
        } else if (operation.type == 4 && operation.media != null) {
        	if(operation.media.type == 1) {
	            Bitmap bitmap = BitmapFactory.decodeFile(operation.media.URL);
	            if (bitmap != null) {
	                int offsetX = (int) (operation.media.positionX * playScale);
	                int offsetY = (int) (operation.media.positionY * playScale);
	                this.bitmapX = offsetX;
	                this.bitmapY = offsetY;
	                if (replaceBitmap(Bitmap.createScaledBitmap(bitmap, (int) (operation.media.width * playScale),
	                        (int) (operation.media.height * playScale), false)) != bitmap) {
	                    bitmap.recycle();
	                }
	            }
        	} else if(operation.media.type == 2) {
        		openDocumentMedia(operation.media.id, operation.media.currentPage);
        	}
        } else if (operation.type == 5 && operation.media != null) {
        	if(operation.media.type == 1) {
		        Bitmap bitmap = BitmapFactory.decodeFile(operation.media.URL);
		        if (bitmap != null) {
		            int offsetX = (int) (operation.media.positionX * playScale);
		            int offsetY = (int) (operation.media.positionY * playScale);
		            this.bitmapX = offsetX;
		            this.bitmapY = offsetY;
		            if (replaceBitmap(Bitmap.createScaledBitmap(bitmap, (int) (operation.media.width * playScale),
		                    (int) (operation.media.height * playScale), false)) != bitmap) {
		                bitmap.recycle();
		            }
		        }
        	} else if(operation.media.type == 2) {
        		if(canvasListener != null) {
        			canvasListener.updateDocsPosition(operation.media.currentPage);
        		}
        	}
        }
    }

    /**
     * Type 1 sets the scale from the new width. A width of 1200 on an 800 initial canvas gives
     * canvasScale 1.5, and the zoom and pan are reset to match.
     */
    public void applySetCanvas(SetCanvas setCanvas) {
        if (setCanvas.type == 1) {
            canvasScale = 1f * setCanvas.width / drawCanvas.initialWidth;
            viewScale = 1 / canvasScale;
            zoomLevel = 0;
            offsetX = 0;
            offsetY = 0;
            invalidate();
        } else if (setCanvas.type == 2) {
        	// resizing is not handled
        }
    }

    /**
     * Fits the image inside the view, keeping its aspect ratio, and centers it on the axis with
     * spare room. A 400x300 image in a 1000x600 view becomes 800x600 at bitmapX 100. Position and
     * size are then divided by pathScale and sent as media type 4.
     */
    public void setTopicMedia(TopicMedia media) {
        if (media != null) {
        	if(media.type == 1 && !TextUtils.isEmpty(media.url) && new File(media.url).exists()) {
	            Bitmap bitmap = BitmapFactory.decodeFile(media.url);
	            if (bitmap != null) {
	                int width;
	                int height;
	                if (1f * bitmap.getWidth() / bitmap.getHeight() < 1f * viewWidth / viewHeight) {
	                    width = viewHeight * bitmap.getWidth() / bitmap.getHeight();
	                    height = viewHeight;
	                    bitmapX = (viewWidth - width) / 2;
	                    bitmapY = 0;
	                } else {
	                    width = viewWidth;
	                    height = viewWidth * bitmap.getHeight() / bitmap.getWidth();
	                    bitmapX = 0;
	                    bitmapY = (viewHeight - height) / 2;
	                }
	                if (replaceBitmap(Bitmap.createScaledBitmap(bitmap,
	                        width, height, false)) != bitmap) {
	                    bitmap.recycle();
	                }
	                DrawMedia drawMedia = new DrawMedia();
	                drawMedia.id = media.id;
	                drawMedia.URL = media.URL;
	                drawMedia.positionX = (int) (bitmapX / pathScale);
	                drawMedia.positionY = (int) (bitmapY / pathScale);
	                drawMedia.width = (int) (width / pathScale);
	                drawMedia.height = (int) (height / pathScale);
	                drawMedia.type = 1;
	                MediaOperation operation = new MediaOperation();
	                operation.type = 4;
	                operation.media = drawMedia;
	                pendingOperation = new CanvasOperation();
	                pendingOperation.type = 4;
	                pendingOperation.startTime = now();
	                pendingOperation.endTime = now();
	                pendingOperation.content = jsonConverter.toJson(operation);
	                RongCloudManager.getInstance().sendCanvasOperation(pendingOperation);
	                invalidate();
	            }
        	} else if(media.type == 2 && !TextUtils.isEmpty(media.id)) {
        		// A document opens locally at page 0 and is announced with page 0, without a size
        		// or position.
        		openDocumentMedia(media.id, 0);
	
                DrawMedia drawMedia = new DrawMedia();
                drawMedia.id = media.id;
                drawMedia.URL = media.URL;
                drawMedia.currentPage = 0;
                drawMedia.type = 2;
                MediaOperation operation = new MediaOperation();
                operation.type = 4;
                operation.media = drawMedia;
                pendingOperation = new CanvasOperation();
                pendingOperation.type = 4;
                pendingOperation.startTime = now();
                pendingOperation.endTime = now();
                pendingOperation.content = jsonConverter.toJson(operation);
                RongCloudManager.getInstance().sendCanvasOperation(pendingOperation);
                invalidate();    
        	}
        }
    }

    /**
     * Moves the local document to the page first, then sends a type 5 media update that carries
     * only the id, page and media type.
     */
    public void sendPageChange(String id, int page) {
    	if(canvasListener != null) {
    		canvasListener.updateDocsPosition(page);
    	}
        DrawMedia drawMedia = new DrawMedia();
        drawMedia.id = id;
        drawMedia.currentPage = page;
        drawMedia.type = 2;
        MediaOperation operation = new MediaOperation();
        operation.type = 5;
        operation.media = drawMedia;
        pendingOperation = new CanvasOperation();
        pendingOperation.type = 4;
        pendingOperation.startTime = now();
        pendingOperation.endTime = now();
        pendingOperation.content = jsonConverter.toJson(operation);
        RongCloudManager.getInstance().sendCanvasOperation(pendingOperation);
        invalidate();
    }

    /**
     * Grows the canvas by 1.5 while both sides stay at most 1500. Otherwise it grows until one
     * side reaches 1500. For an 800x600 canvas: 1200x900 first, then 1500x1125 with factor
     * min(1.25, 1.667), then failure. Each success resets the zoom and pan and sends a type 3
     * SetCanvas.
     */
    public boolean enlarge() {
        int currentWidth = (int) (canvasScale * drawCanvas.initialWidth);
        int currentHeight = (int) (canvasScale * drawCanvas.initialHeight);
        int scaleWidth = (int) (currentWidth * 1.5f);
        int scaleHeight = (int) (currentHeight * 1.5f);
        if (scaleWidth <= 1500 && scaleHeight <= 1500) {
            canvasScale *= 1.5f;
            viewScale = 1 / canvasScale;
            zoomLevel = 0;
            offsetX = 0;
            offsetY = 0;
            invalidate();
            pendingOperation = new CanvasOperation();
            pendingOperation.startTime = now();
            pendingOperation.type = 3;
            SetCanvas setCanvas = new SetCanvas();
            setCanvas.type = 1;
            setCanvas.width = scaleWidth;
            setCanvas.height = scaleHeight;
            pendingOperation.endTime = now();
            pendingOperation.content = jsonConverter.toJson(setCanvas);
            RongCloudManager.getInstance().sendCanvasOperation(pendingOperation);
            return true;
        } else if (currentWidth < 1500 && currentHeight < 1500) {
            float scaleTimes1 = 1500f / currentWidth;
            float scaleTimes2 = 1500f / currentHeight;
            canvasScale *= scaleTimes1 < scaleTimes2 ? scaleTimes1 : scaleTimes2;
            viewScale = 1 / canvasScale;
            zoomLevel = 0;
            offsetX = 0;
            offsetY = 0;
            invalidate();
            pendingOperation = new CanvasOperation();
            pendingOperation.startTime = now();
            pendingOperation.type = 3;
            SetCanvas setCanvas = new SetCanvas();
            setCanvas.type = 1;
            setCanvas.width = (int) (canvasScale * drawCanvas.initialWidth);
            setCanvas.height = (int) (canvasScale * drawCanvas.initialHeight);
            pendingOperation.endTime = now();
            pendingOperation.content = jsonConverter.toJson(setCanvas);
            RongCloudManager.getInstance().sendCanvasOperation(pendingOperation);
            return true;
        } else {
            AndroidUtils.showToastById(R.string.canvas_enlarge_fail);
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Translate comes before scale, so the offsets are in screen pixels and the bitmap and
        // path coordinates are in unscaled view units.
        canvas.translate(offsetX, offsetY);
        canvas.scale(viewScale, viewScale);
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            canvas.drawBitmap(cachedBitmap, bitmapX, bitmapY, null);
        }
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }

    /**
     * Parsing as long accepts eight hex digits above the int range. "FFFF0000" becomes 4294901760
     * and casts to -65536. Invalid or null text falls back to the primary color.
     */
    private int parseColor(String color) {
        int parsedColor;
        try {
            parsedColor = (int) Long.parseLong(color, 16);
        } catch (Exception e) {
            parsedColor = getResources().getColor(R.color.colorPrimary);
        }
        return parsedColor;
    }

    private void restoreCanvas() {
        // With viewWidth 1200 and initialWidth 800, playScale is 1.5. Media are applied in order,
        // and replaceBitmap keeps only one, so the last image in the list is the one shown.
        playScale = 1f * viewWidth / drawCanvas.initialWidth;
        AndroidUtils.debugPrint("continueTouchCanvas: playScaleTimes=" + playScale);
        if (baseMedias != null && baseMedias.size() > 0) {
            for (DrawMedia media : baseMedias) {
                applyMedia(media);
            }
        }
        scaleMapper = new ScaleMapper.Builder().setSrcWidth(drawCanvas.initialWidth)
                .setSrcHeight(drawCanvas.initialHeight).setDstWidth(viewWidth)
                .setDstHeight(viewHeight).build();
        // Each restored line is appended with its paint and path, so the three lists stay paired.
        if (baseLines != null && baseLines.size() > 0) {
            for (DrawLine line : baseLines) {
                paints.add(createPaint(line.width * playScale, parseColor(line.color)));
                paths.add(scaleMapper.parsePath(line.path));
                drawnLines.add(line);
            }
        }
        invalidate();
    }

    /**
     * Images are read from the canvas's local media folder by id, not from the URL field.
     */
    private void applyMedia(DrawMedia media) {
    	if(media.type == 1) {
	        Bitmap bitmap = BitmapFactory.decodeFile(ConfigManager.getInstance().getCanvasMediaPath(canvasId, media.id));
	        if (bitmap != null) {
	            int offsetX = (int) (media.positionX * playScale);
	            int offsetY = (int) (media.positionY * playScale);
	            this.bitmapX = offsetX;
	            this.bitmapY = offsetY;
	            if (replaceBitmap(Bitmap.createScaledBitmap(bitmap, (int) (media.width * playScale),
	                    (int) (media.height * playScale), false)) != bitmap) {
	                bitmap.recycle();
	            }
	        }
    	} else if(media.type == 2){
    		openDocumentMedia(media.id, media.currentPage);
    	}
    }

	/**
	 * Recycles the image without calling hideDocs, because the document takes the image's place.
	 */
	private void openDocumentMedia(final String id, final int page) {
		if(canvasListener != null) {
			canvasListener.openDocument(id, page);
		}
		if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sized before loadCanvas (a canvas still downloading): loadCanvas calls this again.
        if (drawCanvas == null) {
            return;
        }
        // Only the first sizing reshapes the layout. If the view's aspect ratio differs from the
        // canvas's by at least 0.01, the view is resized to match. E.g. an 800x600 canvas in a
        // 1200x800 view becomes 1066x800.
        if (viewWidth == 0 && h > 0 && drawCanvas.finalHeight > 0) {
            float canvasAspectRatio = 1f * drawCanvas.finalWidth / drawCanvas.finalHeight;
            float viewAspectRatio = 1f * w / h;
            if (canvasAspectRatio > viewAspectRatio && canvasAspectRatio - viewAspectRatio >= 0.01f) {
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                layoutParams.width = w;
                layoutParams.height = w * drawCanvas.finalHeight / drawCanvas.finalWidth;
                post(new Runnable() {
                    @Override
                    public void run() {
                        setLayoutParams(layoutParams);
                    }
                });
            } else if (canvasAspectRatio < viewAspectRatio && viewAspectRatio - canvasAspectRatio >= 0.01f) {
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                layoutParams.width = h * drawCanvas.finalWidth / drawCanvas.finalHeight;
                layoutParams.height = h;
                post(new Runnable() {
                    @Override
                    public void run() {
                        setLayoutParams(layoutParams);
                    }
                });
            }
        }
        // When the ratios differ, the first pass only requests a new layout, and the restore waits
        // for the next size change. An 800x600 canvas at 1066x800 differs by under 0.01 and
        // restores with pathScale 1.3325. A finalHeight of 0 gives a saved ratio of 0, which never
        // matches.
        viewWidth = w;
        viewHeight = h;
        float saveAspectRatio = drawCanvas.finalHeight > 0 ? 1f * drawCanvas.finalWidth / drawCanvas.finalHeight : 0;
        float currentAspectRatio = 1f * viewWidth / viewHeight;
        if (Math.abs(saveAspectRatio - currentAspectRatio) < 0.01f) {
            pathScale = 1f * viewWidth / drawCanvas.initialWidth;
            // Posted, so the container resize and the rebuild of bitmaps and paths run after the
            // current layout pass.
            post(new Runnable() {
                @Override
                public void run() {
                	if(canvasListener != null) {
                		canvasListener.resizeContainer(viewWidth, viewHeight);
                	}
                    restoreCanvas();
                }
            });

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Modes: 0 idle, 1 drawing, 2 two-finger pan. A touch-down starts a stroke immediately,
        // even if it turns into a pan.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 1;
                startStroke(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Ending a pan sets mode 0, so later moves are ignored and the final up discards
                // the stroke begun at the touch-down.
                if (touchMode == 2) {
                    panCanvas(event);
                    touchMode = 0;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode++;
                // A third finger pushes the mode past 2. From then on, moves are ignored until the
                // next down, and the final up drops the stroke.
                if (touchMode == 2) {
                    startPinch(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    extendStroke(event);
                } else if (touchMode == 2) {
                    panCanvas(event);
                }
                break;
            // Cancel is handled like up, so a cancelled single-finger stroke is still committed
            // and sent.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (touchMode == 1) {
                    endStroke(event);
                    touchMode = 0;
                } else {
                    discardStroke();
                }
                break;
        }
        // Returning true keeps every event of the gesture coming to this view.
        invalidate();
        return true;
    }
    
    public void setOnCanvasListener(CanvasPanelListener listener) {
    	this.canvasListener = listener;
    }

    /**
     * Read at touch-down by startStroke and again at the end of the stroke by endStroke.
     */
    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    public void setPenSize(float penSize) {
        this.penSize = penSize;
    }
}
